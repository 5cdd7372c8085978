/*
 * Shows recommended comics in a grouped list whose group headers ignore taps. The host passes data
 * to setRecommendItems, which copies it, and then calls refreshComics. refreshComics loads the
 * copy into the adapter, binds the adapter again, expands the flagged groups and stops the
 * spinner. The root view is inflated once and reused on later onCreateView calls, so the controls
 * and adapter from initCtrl survive. Tapping a child opens that comic's episode list through the
 * current base activity.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zalrivel.topviewer.adapter.EpisodeRecommendAdapter;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.EpisodeRecommendItem;

import java.util.Vector;

public class EpisodeRecommendFragment extends EpisodeBaseFragment {

    private ExpandableListView _episode_list;
    private EpisodeRecommendAdapter _episode_adapter;
    private View _root_view;

    private Vector<EpisodeRecommendItem> _episode_recommend_items = new Vector<>();

    public EpisodeRecommendFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only the first time; later calls return the same view with its
        // listeners and adapter in place.
        if (_root_view == null) {
            _root_view = inflater.inflate(R.layout.fragment_episode_recommend, container, false);
            initRefreshLayout(_root_view);
            initCtrl();
        }
        return _root_view;
    }

    private void initCtrl() {
        _episode_list = (ExpandableListView) _root_view.findViewById(R.id.episode_recommend_list);
        _episode_adapter = new EpisodeRecommendAdapter(getActivity(), null);
        _episode_list.setAdapter(_episode_adapter);
        _episode_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the tap, so a group header never toggles; groups open
                // only through expandGroup in refreshComics.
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
                // Returning false leaves the child click unconsumed after the episode list has
                // been requested.
                return false;
            }
        });
    }

    @Override
    protected void refreshComics() {
        _episode_adapter.AddItems(_episode_recommend_items);
        // The adapter is bound again before the expansion loop, so the groups expanded are those
        // of the newly loaded items.
        _episode_list.setAdapter(_episode_adapter);
        for (int i = 0; i < _episode_adapter.getGroupCount(); i++) {
            // Only groups that the adapter's check flags are expanded; the others stay collapsed.
            if(_episode_adapter.isChildViewNullCheck(i)) {
                _episode_list.expandGroup(i);
            }
        }
        super.refreshComics();
    }

    public void setRecommendItems(Vector<EpisodeRecommendItem> items) {
        // Clears first, so a null argument leaves the list empty. Nothing on screen changes until
        // refreshComics.
        _episode_recommend_items.clear();
        if (items != null) {
            _episode_recommend_items.addAll(items);
        }
    }

    @Override
    public void onResume() {
        if (_episode_adapter != null || _episode_adapter.getGroupCount() > 0) {
            _episode_adapter.notifyDataSetChanged();
        }
        super.onResume();
    }
}
