/*
 * Author tab: a header of author cards (image, name, description) above a grouped list of the
 * authors' comics. setData copies both the authors and the comic groups. refreshComics then
 * rebuilds the cards, loads the groups into the adapter, binds it again, expands the flagged
 * groups and stops the spinner. The root view and controls are created once and reused. Child taps
 * open the comic's episode list through the current base activity, and group header taps are
 * consumed so groups never toggle.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.adapter.EpisodeRecommendAdapter;
import com.zalrivel.topviewer.model.CharacterItem;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.EpisodeRecommendItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Vector;

public class EpisodeTabAuthorFragment extends EpisodeBaseFragment {
    private ExpandableListView _episode_list;
    private View _root_view;
    private View _header_view;
    private LinearLayout _author_list_view;
    private EpisodeRecommendAdapter _episode_adapter;

    private Vector<EpisodeRecommendItem> _author_comic_items = new Vector<>();
    private ArrayList<CharacterItem> _author_items = new ArrayList<>();

    public EpisodeTabAuthorFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating and initCtrl run only on the first call, so the author header is added to the
        // list just once.
        if (_root_view == null) {
            _root_view = inflater.inflate(R.layout.fragment_episode_recommend, null, false);
            initRefreshLayout(_root_view);
            initCtrl();
        }
        return _root_view;
    }

    private void initCtrl() {

        // A separate LinearLayout that holds the author cards; added as a list header, it scrolls
        // with the comic groups.
        _header_view = getActivity().getLayoutInflater().inflate(R.layout.fragment_linearlayout, null, false);
        _author_list_view = (LinearLayout) _header_view.findViewById(R.id.linear_layout);

        _episode_list = (ExpandableListView) _root_view.findViewById(R.id.episode_recommend_list);
        _episode_adapter = new EpisodeRecommendAdapter(getActivity(), null);
        // The header sits above the groups, and ExpandableListView still reports group and child
        // positions without it, so getChild needs no offset.
        _episode_list.addHeaderView(_header_view);
        _episode_list.setAdapter(_episode_adapter);
        _episode_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consumes group header taps, so the expansion set in refreshComics stays fixed.
                return true;
            }
        });

        _episode_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ComicItem item = _episode_adapter.getChild(groupPosition, childPosition);
                if (item != null) {
                    BaseActivity baseActivity = AppController.getInstance().getCurrentBaseActivity();
                    if (baseActivity != null) {
                        baseActivity.showEpisodeListProc(baseActivity, item);
                    }
                }
                return false;
            }
        });
    }

    private void addAuthorList() {
        // Removes the old cards first, so repeated refreshes do not stack duplicates. An empty
        // author list leaves the header empty.
        _author_list_view.removeAllViews();
        for (CharacterItem item : _author_items) {
            // Each author gets a freshly inflated card, added in list order.
            View convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_author, null, false);
            CircleImageView iconView = (CircleImageView) convertView.findViewById(R.id.thumbnail);
            TextView textName = (TextView) convertView.findViewById(R.id.title);
            TextView textDesc = (TextView) convertView.findViewById(R.id.desc);
            // Glide loads the image in the background and shows no_img until it arrives. Animation
            // is turned off, and the SOURCE strategy caches the original downloaded data on disk.
            Glide.with(getActivity()).load(item.getImageUrlString())
                    .placeholder(R.drawable.no_img)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(iconView);

            textName.setText(item.getName());
            textDesc.setText(item.getDesc());

            _author_list_view.addView(convertView);
        }
    }

    @Override
    protected void refreshComics() {
        // Author cards are rebuilt before the comic groups, and the spinner stops last in super.
        addAuthorList();
        _episode_adapter.AddItems(_author_comic_items);
        // The adapter is bound again before the loop, so the groups expanded are those of the
        // items just added.
        _episode_list.setAdapter(_episode_adapter);
        for (int i = 0; i < _episode_adapter.getGroupCount(); i++) {
            if(_episode_adapter.isChildViewNullCheck(i)) {
                _episode_list.expandGroup(i);
            }
        }
        super.refreshComics();
    }

    /**
     * Copies both collections; a null argument empties its collection. The views stay unchanged
     * until refreshComics.
     */
    public void setData(ArrayList<CharacterItem> author_items, Vector<EpisodeRecommendItem> items) {
        _author_items.clear();
        if (author_items != null) {
            _author_items.addAll(author_items);
        }
        _author_comic_items.clear();
        if (items != null) {
            _author_comic_items.addAll(items);
        }
    }

    @Override
    public void onResume() {
        // Runs before super.onResume so the adapter's views are refreshed as the fragment resumes.
        if (_episode_adapter != null || _episode_adapter.getGroupCount() > 0) {
            _episode_adapter.notifyDataSetChanged();
        }
        super.onResume();
    }
}
