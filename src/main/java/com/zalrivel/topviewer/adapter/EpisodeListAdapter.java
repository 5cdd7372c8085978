/*
 * Shows a vector of EpisodeItem rows in one of two row layouts, a compact list row or a larger
 * thumbnail row, picked on each getView call from _show_episode_type and, in auto mode, from the
 * item count. The adapter keeps its own copy of the items in _items, and getCount, getItem and
 * getView read only that copy, so AddItems replaces it and calls notifyDataSetChanged to redraw.
 * Both row builders inflate a fresh layout and hide every price or status tag. They then reveal at
 * most one tag group by testing the item's flags in a fixed order, and afterwards set the D-day
 * and update tags, the thumbnail and the texts. _is_adult is added to every thumbnail URL, and
 * _is_favoirte decides how favorite-free episodes are tagged.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.EpisodeItem;

import java.util.Vector;

/**
 * Extends ArrayAdapter for its context and layout, but overrides the count, item and id lookups so
 * that they come from _items.
 */
public class EpisodeListAdapter extends ArrayAdapter<EpisodeItem>
{
    /**
     * Private copy of the rows: the caller's Vector is copied here at construction and on
     * AddItems, so later adds or removes on that Vector do not reach the adapter.
     */
    private Vector<EpisodeItem> _items = new Vector<EpisodeItem>();
    private Activity _activity;
    private boolean _is_adult = false;
    private boolean _is_favoirte = false;
    /**
     * Any value other than 0, 1 or 2 makes getView hand back convertView unchanged.
     */
    private int _show_episode_type = 0; // 0: auto, 1: list, 2: thumbnail

    public EpisodeListAdapter(Activity activity, Vector<EpisodeItem> items, boolean is_adult, boolean is_favorite)
    {
        // The items also go to ArrayAdapter, but the overrides below read _items instead.
        super(activity, R.layout.list_item_episode, items);
        _is_adult = is_adult;
        _is_favoirte = is_favorite;
        _activity = activity;

        // Null items leave the adapter empty rather than failing.
        if (null != items) {
            _items.addAll(items);
        }
    }
    
    public void AddItems(Vector<EpisodeItem> items)
    {
        // Clearing first means a null argument empties the list, and the notify makes visible rows
        // redraw from the new contents.
        _items.clear();
        if (null != items) {
            _items.addAll(items);
        }

        notifyDataSetChanged();
    }

    public void setShowEpisodeType( int episode_show_type )
    {
        _show_episode_type = episode_show_type;
        // A redraw is needed because getView reads this value on every call to choose the row
        // layout.
        notifyDataSetChanged();
    }

    public void setFavoriteCheck(boolean isFavoriteCheck)
    {
        // There is no notifyDataSetChanged here, so rows already on screen keep their
        // favorite-free tags until they are next drawn.
        _is_favoirte = isFavoriteCheck;
    }

    public Vector<EpisodeItem> GetItems()
    {
        // Returns the live internal Vector, not a copy, so changes made through it skip
        // notifyDataSetChanged.
        return _items;
    }

    @Override
    public int getCount()
    {
        return _items.size();
    }

    @Override
    public EpisodeItem getItem(int location)
    {
        return _items.get(location);
    }

    @Override
    public long getItemId(int location) {
        // The row position doubles as the id.
        return location;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Starts as convertView, which is what comes back when the mode is not 0, 1 or 2.
        View view = convertView;

        // Auto mode uses the count: 11 items give compact list rows, while 10 or fewer give
        // thumbnail rows.
        if (0 == _show_episode_type){
            if (_items.size() > 10){
                view = getViewTypeList(position, convertView, parent);
            }
            else{
                view = getViewTypeThumbnail(position, convertView, parent);
            }
        }
        else if (1 == _show_episode_type){
            view = getViewTypeList(position, convertView, parent);
        }
        else if (2 == _show_episode_type){
            view = getViewTypeThumbnail(position, convertView, parent);
        }

        return view;
    }

    /**
     * Holder for the list row's views; a new one is filled on each call and is not stored on the
     * row with setTag.
     */
    private static class EpisodeItemContainer
    {
        public ImageView thumbnail;
        public LinearLayout lock_layout;
        public LinearLayout tag_coin_layout;
        public LinearLayout tag_free;
        public LinearLayout tag_event_free;
        public LinearLayout tag_favorite_free_coin_layout;
        public TextView tag_event_coin;
        public TextView tag_favorite_free_coin;
        public TextView title;
        public TextView tag_up;
        public TextView date;
        public RatingBar rating;
        public TextView tag_dday;
        public TextView require_coin;
        public TextView tag_subscription;
        public TextView tag_purchased;
    }

    private View getViewTypeList(int position, View convertView, ViewGroup parent)
    {
        View rowView;

        try
        {
            LayoutInflater inflater = _activity.getLayoutInflater();
            // A new row is inflated on every call and convertView is not consulted; with a null
            // root, the layout's root params are not resolved against the parent.
            rowView = inflater.inflate(R.layout.list_item_episode_type_list, null, true);
        }
        catch (Exception ex) {
            // On inflation failure the message is printed and null is returned through getView.
            System.out.println(ex.getLocalizedMessage());
            return null;
        }

        EpisodeItemContainer holder = new EpisodeItemContainer();
        holder.thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
        holder.tag_free = (LinearLayout)rowView.findViewById(R.id.tag_free);
        holder.tag_purchased = (TextView)rowView.findViewById(R.id.tag_purchased);
        holder.require_coin = (TextView)rowView.findViewById(R.id.require_coin);
        holder.title = (TextView) rowView.findViewById(R.id.episode_title);
        holder.tag_up = (TextView)rowView.findViewById(R.id.tag_up);
        holder.date = (TextView) rowView.findViewById(R.id.date);
        holder.rating = (RatingBar) rowView.findViewById(R.id.episode_rating);
        holder.tag_dday = (TextView)rowView.findViewById(R.id.tag_dday);
        holder.tag_subscription = (TextView)rowView.findViewById(R.id.tag_subscription);
        holder.lock_layout = (LinearLayout)rowView.findViewById(R.id.lock_layout);
        holder.tag_event_coin = (TextView)rowView.findViewById(R.id.tag_event_coin);
        // The flags are OR-ed in, so any paint flags already set on the text stay set.
        holder.tag_event_coin.setPaintFlags(holder.tag_event_coin.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.tag_event_free = (LinearLayout)rowView.findViewById(R.id.tag_event_free);
        holder.tag_coin_layout = (LinearLayout)rowView.findViewById(R.id.tag_coin);
        holder.tag_favorite_free_coin_layout = (LinearLayout)rowView.findViewById(R.id.tag_favorite_free);
        holder.tag_favorite_free_coin = (TextView)rowView.findViewById(R.id.tag_favorite_coin);
        holder.tag_favorite_free_coin.setPaintFlags(holder.tag_event_coin.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // position must be below _items.size(), or Vector.get throws
        // ArrayIndexOutOfBoundsException.
        EpisodeItem item = _items.get(position);

        // Every tag group starts hidden so that only the branch chosen below becomes visible;
        // tag_dday and tag_up are set on their own further down.
        holder.tag_event_free.setVisibility(View.GONE);
        holder.lock_layout.setVisibility(View.GONE);
        holder.tag_purchased.setVisibility(View.GONE);
        holder.tag_coin_layout.setVisibility(View.GONE);
        holder.tag_subscription.setVisibility(View.GONE);
        holder.tag_free.setVisibility(View.GONE);
        holder.tag_favorite_free_coin_layout.setVisibility(View.GONE);

        // The checks run in priority order: unlimited, viewed, free, coin, favorite-free. The
        // first match wins, so a viewed coin episode shows only the purchased tag, and an item
        // matching none shows no tag.
        if (item.isEpisodelimit()) {
            // 무제한 회차 입니다.
            holder.tag_subscription.setVisibility(View.VISIBLE);
        }
        else if (item.Viewed) {  // 구매한 회차 입니다.
            holder.tag_purchased.setVisibility(View.VISIBLE);
        }
        else if (item.IsFreeItem())
        {  //무료 회차 입니다. 무료회차의 코인은 이벤트 코인 이기 때문에 Coin 이 0보다 크면 event coin 보여줍니다.
            // For example, Coin 2 shows the event-free tag with 2 followed by the R.string.coin
            // text, while Coin 0 shows the plain free tag.
            if (item.Coin > 0) {
                // 대기무료 회차 이고 Event Coin 이 0 보다 크면 대기무료회차 이면서 이벤트 코인회차 입니다.
                String event_coin = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
                holder.tag_event_free.setVisibility(View.VISIBLE);
                holder.tag_event_coin.setText(event_coin);
            }
            else{
                // 대기무료 회차 입니다.
                holder.tag_free.setVisibility(View.VISIBLE);
            }
        }
        else if (item.IsCoinItem())
        {   //코인회차 입니다.
            // Coin episodes get both the lock overlay and the price tag; Coin 5 gives 5 followed
            // by the R.string.coin text.
            holder.lock_layout.setVisibility(View.VISIBLE);
            holder.tag_coin_layout.setVisibility(View.VISIBLE);
            String coin = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
            holder.require_coin.setText(coin);
        }
        else if (item.IsFavoriteFreeItem())
        {  //즐겨 찾기시 무료 회차 본문이 이미 구독한 동화 이면
            // With favorite on, the favorite-free layout shows and gets the coin amount only when
            // Coin is above 0. Without favorite, the episode is tagged like a coin episode, with
            // lock and price.
            if (true == _is_favoirte) {
                holder.tag_favorite_free_coin_layout.setVisibility(View.VISIBLE);
                if (item.Coin > 0) {
                    String fav_coin = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
                    holder.tag_favorite_free_coin.setText(fav_coin);
                }
                else{
                    holder.tag_favorite_free_coin_layout.setVisibility(View.VISIBLE);
                }
            }
            else{
                holder.lock_layout.setVisibility(View.VISIBLE);
                holder.tag_coin_layout.setVisibility(View.VISIBLE);
                String coin = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
                holder.require_coin.setText(coin);
            }
        }

        // The D-day tag shows only for unviewed items with a positive D_Day; D_Day 3 gives "D-3",
        // and zero, negative or viewed items hide it.
        if( item.D_Day > 0 ){
            if (item.Viewed) {
                holder.tag_dday.setVisibility(View.GONE);
            }
            else {
                holder.tag_dday.setVisibility(View.VISIBLE);
                holder.tag_dday.setText("D-" + Integer.toString(item.D_Day));
            }
        }
        else{
            holder.tag_dday.setVisibility(View.GONE);
        }

        if (item.isUpdated()) {
            holder.tag_up.setVisibility(View.VISIBLE);
        }
        else{
            holder.tag_up.setVisibility(View.GONE);
        }

        String thumbUrl = item.getThumbnailUrl();
        // The adult flag is appended with '&', so with _is_adult true the URL ends in &adult=1,
        // otherwise &adult=0.
        thumbUrl += "&adult=" + (_is_adult ? "1" : "0");
        // Glide shows no_img until the image arrives, skips the fade-in and caches the downloaded
        // source data on disk.
        Glide.with(_activity).load(thumbUrl).placeholder(R.drawable.no_img).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.thumbnail);

        holder.title.setText(item.Title);
        holder.date.setText(item.getPublishDate());
        // The rating is halved for the bar, so 7 becomes 3.5.
        holder.rating.setRating(item.getRating() / 2.0f);

        return rowView;
    }

    /**
     * Holder for the thumbnail row, which has a color and a gray thumbnail and a RelativeLayout
     * coin tag where the list row uses a LinearLayout.
     */
    private static class EpisodeItemTypeThumbnailContainer
    {
        public ImageView thumbnail_color;
        public ImageView thumbnail_gray;
        public LinearLayout lock_layout;
        public RelativeLayout tag_coin;
        public TextView tag_free;
        public TextView tag_purchased;
        public LinearLayout tag_event_free;
        public TextView tag_event_coin;
        public TextView title;
        public TextView tag_up;
        public TextView date;
        public RatingBar rating;
        public TextView tag_dday;
        public TextView tag_unlimied;
        public TextView require_coin;
        public LinearLayout tag_favorite_free_coin_layout;
        public TextView tag_favorite_free_coin;
    }

    private View getViewTypeThumbnail(int position, View convertView, ViewGroup parent)
    {
        View view;

        try
        {
            LayoutInflater inflater = _activity.getLayoutInflater();
            // Follows the same fresh-inflate pattern as the list row, here with list_item_episode,
            // the same layout handed to the base class.
            view = inflater.inflate(R.layout.list_item_episode, null, true);
        }
        catch (Exception ex) {
            System.out.println(ex.getLocalizedMessage());
            return null;
        }

        EpisodeItemTypeThumbnailContainer holder = new EpisodeItemTypeThumbnailContainer();
        holder.thumbnail_color = (ImageView) view.findViewById(R.id.thumbnail_color);
        holder.thumbnail_gray = (ImageView) view.findViewById(R.id.thumbnail_gray);
        holder.lock_layout = (LinearLayout)view.findViewById(R.id.lock_layout);
        holder.tag_dday = (TextView)view.findViewById(R.id.tag_dday);
        holder.tag_free = (TextView)view.findViewById(R.id.tag_free);
        holder.tag_purchased = (TextView)view.findViewById(R.id.tag_purchased);
        holder.tag_coin = (RelativeLayout)view.findViewById(R.id.tag_coin);
        holder.require_coin = (TextView)view.findViewById(R.id.require_coin);
        holder.tag_event_free = (LinearLayout) view.findViewById(R.id.tag_event_free);
        holder.tag_event_coin = (TextView) view.findViewById(R.id.tag_event_coin);
        holder.tag_event_coin.setPaintFlags(holder.tag_event_coin.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.tag_up = (TextView)view.findViewById(R.id.tag_up);
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.rating = (RatingBar) view.findViewById(R.id.episode_rating);
        holder.tag_unlimied = (TextView)view.findViewById(R.id.tag_unlimited);
        holder.tag_favorite_free_coin_layout = (LinearLayout) view.findViewById(R.id.tag_favorite_free);
        holder.tag_favorite_free_coin = (TextView) view.findViewById(R.id.tag_favorite_coin);
        holder.tag_favorite_free_coin.setPaintFlags(holder.tag_event_coin.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // The URL gets the same adult flag as in the list row.
        EpisodeItem item = _items.get(position);
        String thumbUrl = item.getThumbnailUrl();
        thumbUrl += "&adult=" + (_is_adult ? "1" : "0");

        // Resets the tags as the list row does; here tag_unlimied stands where the list row has
        // tag_subscription.
        holder.lock_layout.setVisibility(View.GONE);
        holder.tag_purchased.setVisibility(View.GONE);
        holder.tag_coin.setVisibility(View.GONE);
        holder.tag_event_free.setVisibility(View.GONE);
        holder.tag_unlimied.setVisibility(View.GONE);
        holder.tag_free.setVisibility(View.GONE);
        holder.tag_favorite_free_coin_layout.setVisibility(View.GONE);

        // Same priority order as the list row, with the coin and favorite-free checks nested
        // inside the final else.
        if (item.isEpisodelimit()) {
            holder.tag_unlimied.setVisibility(View.VISIBLE);
        }
        else if (item.Viewed) { // 구매한 회차
            holder.tag_purchased.setVisibility(View.VISIBLE);
        }
        else if (item.IsFreeItem()) {   //무료 회차 입니다. 무료회차의 코인은 이벤트 코인 이기 때문에 Coin 이 0보다 크면 event coin 보여줍니다.
            if( item.Coin > 0 ){
                // 대기무료 회차 이고 Event Coin 이 0 보다 크면 대기무료회차 이면서 이벤트 코인회차 입니다.
                String event_coin = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
                holder.tag_event_free.setVisibility(View.VISIBLE);
                holder.tag_event_coin.setText(event_coin);
            }
            else{
                holder.tag_free.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (item.IsCoinItem()) {
                holder.lock_layout.setVisibility(View.VISIBLE);
                holder.tag_coin.setVisibility(View.VISIBLE);
                String coin = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
                holder.require_coin.setText(coin);
            }
            else if (item.IsFavoriteFreeItem()) {   //즐겨 찾기시 무료 회차 본문이 이미 구독한 동화 이면
                // Unlike the list row, this branch also sets tag_favorite_free_coin itself: shown
                // with the amount when Coin is above 0 and hidden otherwise, so Coin 0 leaves only
                // the layout visible.
                if (true == _is_favoirte) {
                    holder.tag_favorite_free_coin_layout.setVisibility(View.VISIBLE);
                    if (item.Coin > 0) {
                        holder.tag_favorite_free_coin.setVisibility(View.VISIBLE);
                        String fav_coin = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
                        holder.tag_favorite_free_coin.setText(fav_coin);
                    }
                    else{
                        holder.tag_favorite_free_coin.setVisibility(View.GONE);
                    }
                }
                else {
                    holder.lock_layout.setVisibility(View.VISIBLE);
                    holder.tag_coin.setVisibility(View.VISIBLE);
                    String coin = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
                    holder.require_coin.setText(coin);
                }
            }
        }

        if (item.isUpdated()) {
            holder.tag_up.setVisibility(View.VISIBLE);
        }
        else{
            holder.tag_up.setVisibility(View.GONE);
        }

        if( item.D_Day > 0 ){
            if (item.Viewed) {
                holder.tag_dday.setVisibility(View.GONE);
            }
            else {
                holder.tag_dday.setVisibility(View.VISIBLE);
                holder.tag_dday.setText("D-" + Integer.toString(item.D_Day));
            }
        }
        else{
            holder.tag_dday.setVisibility(View.GONE);
        }

        // Only the color thumbnail is loaded; this adapter only ever sets the gray one to GONE.
        holder.thumbnail_gray.setVisibility(View.GONE);
        Glide.with(_activity).load(thumbUrl).placeholder(R.drawable.no_img).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.thumbnail_color);
        holder.title.setText(item.Title);
        holder.date.setText(item.getPublishDate());
        holder.rating.setRating(item.getRating() / 2.0f);

        return view;
    }
}
