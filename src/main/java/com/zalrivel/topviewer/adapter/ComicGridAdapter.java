/*
 * Fills comic grid cells from the caller's layout resource, loading thumbnails with Glide and
 * reusing cell views through a holder kept in the view's tag. In favorites mode a cell shows an
 * unread-count badge; otherwise it shows how much of the comic is collected. AddItems swaps the
 * whole list and tells the grid to redraw.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.ComicItem;

import java.util.ArrayList;

public class ComicGridAdapter extends ArrayAdapter<ComicItem> {

    private Activity _activity = null;

    /**
     * The adapter's own copy; getCount, getItem and getView read only this list.
     */
    private ArrayList<ComicItem> _items = new ArrayList<ComicItem>();

    private boolean _is_favorite = false;

    /**
     * Layout resource inflated for each cell, chosen by the caller, so it must contain the views
     * looked up below.
     */
    private int _res_id = 0;

    private class ComicGridItemContainer {
        public ImageView thumbnail;
        public TextView title;
        public TextView author;
        public TextView tag_unread;
        public TextView tag_collect;
    }

    public ComicGridAdapter(Activity activity, ArrayList<ComicItem> items, int resource, boolean isFavorite) {
        super(activity, resource, items);

        _activity = activity;
        _res_id = resource;
        _is_favorite = isFavorite;

        _items.addAll(items);
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public ComicItem getItem(int position) {
        return _items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        ComicGridItemContainer container;
        if (rowView == null) {
            try {
                LayoutInflater inflater = _activity.getLayoutInflater();
                // Inflated with no parent; if inflation throws, the cell is logged and returned as
                // null.
                rowView = inflater.inflate(_res_id, null, true);
            } catch (Exception e) {
                Log.d("SW", e.getLocalizedMessage());
                return null;
            }

            container = new ComicGridItemContainer();
            container.thumbnail = (ImageView)rowView.findViewById(R.id.thumbnail);
            container.title = (TextView)rowView.findViewById(R.id.title);
            container.author = (TextView)rowView.findViewById(R.id.author);
            container.tag_unread = (TextView)rowView.findViewById(R.id.tag_unread);
            container.tag_collect = (TextView)rowView.findViewById(R.id.tag_collect);
            rowView.setTag(container);
        } else {
            container = (ComicGridItemContainer)rowView.getTag();
        }

        ComicItem item = _items.get(position);

        String imageUrl = item.getThumbnailUrl();
        // A placeholder shows until the image loads, dontAnimate avoids a fade on recycled cells,
        // and DiskCacheStrategy.SOURCE caches the downloaded original.
        Glide.with(_activity)
                .load(imageUrl)
                .placeholder(R.drawable.no_img)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(container.thumbnail);

        container.title.setText(item.getComic_name());
        container.author.setText(item.getComic_author());

        // Favorites show the unread badge unless the content type is 4 or nothing is unread; 3
        // unread episodes show "3". The collect tag is hidden here and the unread tag hidden in
        // the other branch, so recycled cells never show both.
        if (_is_favorite) {
            container.tag_unread.setVisibility(View.VISIBLE);
            container.tag_collect.setVisibility(View.GONE);

            int content_type = item.getContent_type();
            if (content_type == 4) {
                container.tag_unread.setVisibility(View.GONE);
            } else if(item.getUnreadCount() == 0) {
                container.tag_unread.setVisibility(View.GONE);
            } else {
                container.tag_unread.setText(Integer.toString(item.getUnreadCount()));
            }
        } else {
            container.tag_unread.setVisibility(View.GONE);
            container.tag_collect.setVisibility(View.VISIBLE);

            // The collected value is followed by the format string's text, e.g. the percent then
            // its label.
            String percentString = item.getCollectPercent() + _activity.getResources().getString(R.string.format_episode_collected);
            container.tag_collect.setText(percentString);
        }

        return rowView;
    }

    /**
     * Replaces every item; a null list leaves the grid empty instead of throwing.
     */
    public void AddItems(ArrayList<ComicItem> items) {
        _items.clear();
        if (items != null) {
            _items.addAll(items);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy; changes made to it reach the grid only after
     * notifyDataSetChanged.
     */
    public ArrayList<ComicItem> GetItems() {
        return _items;
    }
}
