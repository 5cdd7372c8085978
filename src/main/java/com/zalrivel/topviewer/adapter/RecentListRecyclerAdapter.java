/*
 * Shows recently viewed comics in a RecyclerView; each row from list_item_recent holds a round
 * thumbnail and a title. The adapter copies the list it is given, and AddItems replaces that copy
 * and refreshes.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.ComicItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Vector;

// Home 화면좌측 탭의 '최근 본 작품 목록' 리스트를 위한 아답터
public class RecentListRecyclerAdapter extends RecyclerView.Adapter<RecentListRecyclerAdapter.ViewHolder> {

    private ArrayList<ComicItem> _items = new ArrayList<ComicItem>();
    private ViewHolder _sel_holder;
    private Activity _activity;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ComicItem item;
        private CircleImageView image_view;
        private TextView title_view;

        public ViewHolder(View view) {
            super(view);
            image_view = (CircleImageView)view.findViewById(R.id.thumbnail);
            title_view = (TextView)view.findViewById(R.id.title);
        }

        /**
         * Loads only the thumbnail through Glide, with a placeholder; onBindViewHolder sets the
         * title.
         */
        public void setItem(ComicItem item, Activity activity)
        {
            Glide.with(activity).load(item.getThumbnailUrl()).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.no_img).into(image_view);
        }
    }


    /**
     * Copies the vector into the adapter's own list; null gives an empty list.
     */
    public RecentListRecyclerAdapter(Activity activity, Vector<ComicItem> items) {
        _activity = activity;
        if(items != null)
            _items.addAll(items);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_recent, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ComicItem item = _items.get(position);

        holder.setItem(item, _activity);

        // Keeps the holder bound most recently, which after scrolling is not necessarily the first
        // visible row.
        _sel_holder = holder;

        holder.title_view.setText(item.getComic_name());
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses RecyclerView's default, which returns NO_ID.
        return super.getItemId(position);
    }

    public ComicItem getItem(int position) {
        return _items.get(position);
    }

    /**
     * Clears before copying, so a null argument leaves the list empty.
     */
    public void AddItems(ArrayList<ComicItem> items) {
        _items.clear();
        if(items != null)
            _items.addAll(items);
        notifyDataSetChanged();
    }
}
