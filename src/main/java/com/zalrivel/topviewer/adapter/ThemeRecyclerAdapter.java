package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.ComicItem;

import java.util.ArrayList;

/**
 * Comic list adapter whose row layout and holder fields depend on the type chosen by setType.
 */
public class ThemeRecyclerAdapter extends RecyclerView.Adapter<ThemeRecyclerAdapter.ThemeRecyclerItemHolder> {

    public final static int TYPE_HORIZONTAL  = 0;
    public final static int TYPE_GRID        = 1;

    private ArrayList<ComicItem>            _items = new ArrayList<ComicItem>();
    private ImageLoader                     _imageLoader = AppController.getInstance().getImageLoader();
    private ThemeRecyclerItemClickListener  _item_click_listener;
    private int                             _res_id = 0;
    private Activity                        _activity;
    private int                             _sel_type = 0;

    // The interface that receives onClick messages.
    public interface ThemeRecyclerItemClickListener {
        public void onItemClick(View v, int position);
    }

    public ThemeRecyclerAdapter(Activity activity, ArrayList<ComicItem> items, int resourceId) {
        _activity           = activity;
        _res_id             = resourceId;

        if (null!=items) {
            _items.addAll(items);
        }

        // This changes the shared loader from AppController, not only this adapter's copy.
        _imageLoader.setBatchedResponseDelay(500);
    }


    public void setOnItemClickListener(ThemeRecyclerItemClickListener itemClickListener) {
        _item_click_listener = itemClickListener;
    }

    /**
     * Only holders created after this call use the new type, so set it before the list is first
     * bound.
     */
    public void setType(int type) {
        _sel_type = type;
    }

    /**
     * Returns the total number of items in the data set hold by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return _items.size();
    }

    /**
     * Called when RecyclerView needs a new ViewHolder to represent an item.
     * The item layout is inflated from the resource id given in the constructor
     * and the holder is created for the currently selected type.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds the inflated view.
     */
    @Override
    public ThemeRecyclerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Choose the layout type
        View view = LayoutInflater.from(parent.getContext()).inflate(_res_id, parent, false);
        return new ThemeRecyclerItemHolder(view, _sel_type);
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     *               item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(ThemeRecyclerItemHolder holder, int position) {
        ComicItem curItem = _items.get(position); //Select a position

        if (_sel_type == TYPE_HORIZONTAL) {
            final String image_url      = curItem.getGridThumbnailUrl();

            Glide.with(_activity).load(image_url).placeholder(R.drawable.no_img).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.thumbnail);
            holder.title.setText(curItem.getComic_name());
            holder.author.setText(curItem.getComic_author());
        } else {
            // The tag is set both ways because recycled holders keep the visibility from earlier
            // rows.
            if (curItem.isAdult() == true)
                holder.tag_adult.setVisibility(View.VISIBLE);
            else
                holder.tag_adult.setVisibility(View.GONE);

            String url = curItem.getGridThumbnailUrl();
            Glide.with(_activity).load(url).placeholder(R.drawable.no_img).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.thumbnail);
            holder.title.setText(curItem.getComic_name());
            // The grid holder does not look up an author view
            if (holder.author != null)
                holder.author.setText(curItem.getComic_author());
        }
    }

    /**
     * Replaces the list and notifies; a null argument clears it.
     */
    public void AddItems(ArrayList<ComicItem> items) {
        _items = new ArrayList<ComicItem>();
        if (null!=items) {
            _items.addAll(items);
        }
        this.notifyDataSetChanged();
    }

    // return adapter items
    public ComicItem getItem(int position) {
        return _items.get(position);
    }

    public class ThemeRecyclerItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView         title;
        public TextView         author;
        public TextView         tag_adult;
        public ImageView        thumbnail;
        public ImageView        tag_favor;

        /**
         * Only horizontal holders register a click listener and look up the author; grid holders
         * look up the adult tag, so the other fields stay null.
         */
        public ThemeRecyclerItemHolder(View itemView, int type) {
            super(itemView);

            if (type == TYPE_HORIZONTAL) {
                itemView.setOnClickListener(this);
                this.thumbnail  = (ImageView) itemView.findViewById(R.id.thumbnail);
                this.title      = (TextView) itemView.findViewById(R.id.title);
                this.author     = (TextView) itemView.findViewById(R.id.author);
            } else {
                this.thumbnail  = (ImageView) itemView.findViewById(R.id.thumbnail);
                this.title      = (TextView) itemView.findViewById(R.id.title);
                this.tag_adult  = (TextView) itemView.findViewById(R.id.tag_adult);
            }
        }

        // Handles the row being being clicked
        @Override
        public void onClick(View view) {
            // getAdapterPosition may be NO_POSITION while the layout is changing; the listener
            // gets it unchanged.
            if (_item_click_listener != null) {
                _item_click_listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
