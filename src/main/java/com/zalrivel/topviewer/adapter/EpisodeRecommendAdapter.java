/*
 * Feeds an expandable list where each group is an EpisodeRecommendItem, shown by its header title,
 * and each child is a ComicItem from that group's getItems list. The adapter copies the given
 * vector into _items, and AddItems swaps that copy and notifies the list. Group and child views
 * are inflated once and then reused through a holder stored with setTag, so later calls only
 * rebind texts, tag visibility and the Glide thumbnail. Group and child ids are their positions.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.EpisodeRecommendItem;

import java.util.ArrayList;
import java.util.Vector;

public class EpisodeRecommendAdapter extends BaseExpandableListAdapter {

    /**
     * Own copy of the groups; the constructor and AddItems both copy the caller's vector, and a
     * null vector gives zero groups.
     */
    private Vector<EpisodeRecommendItem> _items = new Vector<EpisodeRecommendItem>();
    private Activity _activity;

    public EpisodeRecommendAdapter(Activity activity, Vector<EpisodeRecommendItem> items)
    {
        _activity = activity;

        if (null != items) {
            _items.addAll(items);
        }
    }

    public void AddItems(Vector<EpisodeRecommendItem> items)
    {
        _items.clear();
        if (null != items) {
            _items.addAll(items);
        }

        notifyDataSetChanged();
    }

    @Override
    public ComicItem getChild(int groupPosition, int childPosition)
    {
        // childPosition is expected to be below getChildrenCount for the group; ArrayList.get
        // throws past the end.
        EpisodeRecommendItem item = _items.get(groupPosition);

        return item.getItems().get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        EpisodeRecommendItem item = _items.get(groupPosition);
        // A group without a child list has no children.
        return item.getItems() == null ? 0 : item.getItems().size();
    }

    @Override
    public long getChildId(int grouopPosition, int childPosition) {
        // The child position is the id within its group, as the group position is the group's.
        return childPosition;
    }

    /**
     * Returns false when the group has no child list. getChildrenCount counts such a group as
     * empty; getChild does not handle it.
     */
    public boolean isChildViewNullCheck( int groupPosition ) {
        // groupPosition must be below getGroupCount, or Vector.get throws.
        EpisodeRecommendItem epi_item = _items.get(groupPosition);
        ArrayList<ComicItem> items = epi_item.getItems();
        if (null == items) {
            return false;
        }
        return true;
    }

    /**
     * Holder for a child row's views, kept on the row with setTag so that recycled rows skip
     * findViewById.
     */
    class viewChild
    {
        public ImageView thumbnail;
        public TextView title;
        public TextView author;
        public TextView description;
        public TextView popular_count;
        public TextView tag_up;
        public TextView tag_new;
        public TextView tag_adult;
        public RelativeLayout tag_favorite;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View view = convertView;
        viewChild v;

        // Only a fresh row is inflated and wired up; a recycled convertView brings its holder back
        // through getTag.
        if (view == null) {
            try {
                LayoutInflater inflater = _activity.getLayoutInflater();
                view = inflater.inflate(R.layout.list_item_episode_recommend, null, true);
            }
            catch (Exception ex) {
                // The failure is logged and null is returned to the list.
                Log.d("SW",ex.getLocalizedMessage());

                return null;
            }

            v = new viewChild();
            v.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            v.title = (TextView) view.findViewById(R.id.title);
            v.author = (TextView) view.findViewById(R.id.author);
            v.description = (TextView) view.findViewById(R.id.desc);
            v.tag_adult = (TextView) view.findViewById(R.id.tag_adult);
            v.tag_favorite = (RelativeLayout)view.findViewById(R.id.tag_favorite);
            v.tag_up = (TextView)view.findViewById(R.id.tag_up);
            v.tag_new = (TextView)view.findViewById(R.id.tag_new);
            v.popular_count = (TextView)view.findViewById(R.id.popular_count);

            view.setTag(v);
        }
        else {
            v = (viewChild) view.getTag();
        }

        ComicItem item = getChild(groupPosition, childPosition);

        // Each tag is set both ways because a recycled row still has the visibility left by its
        // previous child.
        if( item.isAdult() ) {
            v.tag_adult.setVisibility(View.VISIBLE);
        }
        else{
            v.tag_adult.setVisibility(View.GONE);
        }

        if (item.isFavor()) {
            v.tag_favorite.setVisibility(View.VISIBLE);
        }
        else {
            v.tag_favorite.setVisibility(View.GONE);
        }

        if( item.isUpdated() ){
            v.tag_up.setVisibility(View.VISIBLE);
        }
        else{
            v.tag_up.setVisibility(View.GONE);
        }

        if( item.isNew() ){
            v.tag_new.setVisibility(View.VISIBLE);
        }
        else{
            v.tag_new.setVisibility(View.GONE);
        }

        // The label text is fixed; the visibility set above decides whether it shows.
        v.tag_adult.setText("19"); //Ratings

        String thumbUrl = item.getThumbnailUrl();
        // Uses the same Glide setup as the episode rows, but the URL gets no adult flag.
        Glide.with(_activity).load(thumbUrl).placeholder(R.drawable.no_img).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(v.thumbnail);
        v.title.setText(item.getComic_name());
        v.author.setText(item.getComic_author());
        v.description.setText(item.getComic_desc());
        // A missing view count is shown as "0" instead, so a recycled row does not keep the
        // previous child's count.
        if( item.getView_cnt_text() != null )
            v.popular_count.setText(item.getView_cnt_text());
        else
            v.popular_count.setText("0");

        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come straight from positions through getGroupId and getChildId.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected.
        return true;
    }

    @Override
    public String getGroup(int groupPosition)
    {
        EpisodeRecommendItem item = _items.get(groupPosition);

        return item.getHeader_title();
    }

    @Override
    public int getGroupCount()
    {
        return _items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    class viewHeader
    {
        public TextView _title;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View view = convertView;
        viewHeader v;

        if (view == null) {
            try {
                LayoutInflater inflater = _activity.getLayoutInflater();
                // Header rows are inflated against parent without attaching, so the header
                // layout's root params apply, unlike the child rows, which are inflated with a
                // null root.
                view = inflater.inflate(R.layout.header_text_view, parent, false);
            }
            catch (Exception ex) {
                Log.d("SW",ex.getLocalizedMessage());

                return null;
            }

            v = new viewHeader();
            v._title = (TextView) view.findViewById(R.id.header_title);

            view.setTag(v);
        }
        else{
            v = (viewHeader)view.getTag();
        }

        // The title is rebound on every call because header rows are recycled between groups.
        v._title.setText(getGroup(groupPosition));

        return view;
    }

}
