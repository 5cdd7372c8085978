/*
 * Binds comic items to a RecyclerView using an item layout chosen by the caller, so one adapter
 * class can serve different home-screen grids or lists. onCreateViewHolder inflates that layout
 * into a ComicRecyclerItemHolder, which looks up its views once and passes row clicks, with the
 * adapter position, to the listener set through setOnItemClickListener. onBindViewHolder loads the
 * grid thumbnail with Glide and sets the title, author and the update, adult, reply and
 * unread-count tags. AddItems replaces the whole list and redraws.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.ComicItem;

import java.util.ArrayList;

public class HomeComicRecylerAdapter extends RecyclerView.Adapter<HomeComicRecylerAdapter.ComicRecyclerItemHolder>
{
    private Activity _activity;
    private ArrayList<ComicItem> _items = new ArrayList<ComicItem>();
    private ComicRecyclerItemClickListener _item_click_listener;
    /**
     * Layout resource inflated for every row; it has to contain every view id the holder looks up,
     * since onBindViewHolder uses those views without null checks.
     */
    private int _res_id = 0;

    public interface ComicRecyclerItemClickListener
    {
        void onItemClick(View view, int position);
    }


    /**
     * A non-static inner class, so a click reads the adapter's current listener.
     */
    public class ComicRecyclerItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public ImageView thumbnail;
        public TextView title;
        public TextView author;
        public TextView tag_reply;
		public TextView tag_update;
		public TextView tag_adult;
		public TextView tag_collect;

        public ComicRecyclerItemHolder(View v)
        {
            super(v);
            v.setOnClickListener(this);

            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            title = (TextView) v.findViewById(R.id.title);
            author = (TextView) v.findViewById(R.id.author);
            tag_reply = (TextView) v.findViewById(R.id.tag_reply);
            tag_update = (TextView) v.findViewById(R.id.tag_update);
			tag_adult = (TextView) v.findViewById(R.id.tag_adult);
			tag_collect = (TextView) v.findViewById(R.id.tag_collect);
        }

        @Override
        public void onClick(View v)
        {
            if (_item_click_listener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION while the adapter is
                // being updated, so the listener may receive -1.
                _item_click_listener.onItemClick(v, this.getAdapterPosition());
            }

        }
    }

    public HomeComicRecylerAdapter(Activity activity, ArrayList<ComicItem> items, int resource_id)
    {
        _activity = activity;
        _res_id = resource_id;

        if (items != null) {
            _items.addAll(items);
        }
    }

    public void setOnItemClickListener(final ComicRecyclerItemClickListener item_click_listener)
    {
        // The listener can be set or replaced at any time because holders read this field at click
        // time; while it is null, clicks are ignored.
        this._item_click_listener = item_click_listener;
    }


    @Override
    public int getItemCount()
    {
        return _items.size();
    }

    @Override
    public ComicRecyclerItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        // Inflating against the parent without attaching gives the row the parent's layout params,
        // and RecyclerView adds the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(_res_id, parent, false);
        return new ComicRecyclerItemHolder(v);
    }

    @Override
    public void onBindViewHolder(ComicRecyclerItemHolder holder, int position)
    {
        ComicItem item = _items.get(position);

        String url = item.getGridThumbnailUrl();
        Glide.with(_activity)
                .load(url)
                .placeholder(R.drawable.no_img)
				.dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.thumbnail);

        holder.title.setText(item.getComic_name());
        holder.author.setText(item.getComic_author());
		
		// Each tag's visibility is set on every bind, because holders are recycled and would
		// otherwise keep the previous item's state.
		holder.tag_update.setVisibility(item.isUpdated() ? View.VISIBLE : View.GONE);
		holder.tag_adult.setVisibility(item.isAdult() ? View.VISIBLE : View.GONE);
		holder.tag_reply.setVisibility(item.isReply() ? View.VISIBLE : View.GONE);

		// The unread tag shows the count only when it is positive, so 5 shows "5" and zero hides
		// the tag.
		if(0 < item.getUnreadCount()){
			holder.tag_collect.setVisibility(View.VISIBLE);
            holder.tag_collect.setText("" + item.getUnreadCount());
		}
		else {
			holder.tag_collect.setVisibility(View.GONE);
		}
		
		
    }

    public void AddItems(ArrayList<ComicItem> list)
    {
        // Clearing first means a null list empties the adapter instead of keeping the old items.
        _items.clear();

        if (list != null)
            _items.addAll(list);

        notifyDataSetChanged();
    }

    public ComicItem getItem(int index)
    {
        // The index is an adapter position, such as the one handed to the click listener.
        return _items.get(index);
    }
}
