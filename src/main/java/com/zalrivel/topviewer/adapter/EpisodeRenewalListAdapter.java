/*
 * Builds the rows of an episode list, either as a text row or as a thumbnail card depending on a
 * display-mode flag. getView inflates a row, gathers its views in EpisodeItemContainer and hides
 * every price tag. It then shows at most one tag, chosen from the item's limit, viewed, free, coin
 * and favorite-free state, before loading the thumbnail with Glide and filling in the title, date
 * and rating. AddItems and set_show_episode_type both redraw the list, while the favorite setters
 * only change state that the next getView reads.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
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
import com.zalrivel.topviewer.Globals;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.EpisodeItem;

import java.util.Vector;

import jp.wasabeef.glide.transformations.GrayscaleTransformation;

public class EpisodeRenewalListAdapter extends ArrayAdapter<EpisodeItem>
{
	private Activity _activity;
	/**
	 * Backing list for getCount, getItem and getView; ArrayAdapter's own list stays empty because
	 * the constructor gives super no objects.
	 */
	private Vector<EpisodeItem> _items = new Vector<EpisodeItem>();
	private boolean _is_adult = false;
	private boolean _is_favor = false;

	/**
	 * True selects the thumbnail-card layout and false the list layout; it is changed through
	 * set_show_episode_type.
	 */
	private boolean _is_thumbnail_type = false;

	public EpisodeRenewalListAdapter(Activity activity, Vector<EpisodeItem> episode_items, boolean is_adult, boolean is_favor)
	{
		// This layout id is only ArrayAdapter's default; getView picks its own layout from
		// _is_thumbnail_type.
		super(activity, R.layout.list_item_episode_renewal_type_list);

		_is_favor = is_favor;
		_is_adult = is_adult;
		_activity = activity;

		if (episode_items != null) {
			// Element references are copied into the adapter's own Vector, so later additions or
			// removals on the caller's Vector do not change the adapter.
			_items.addAll(episode_items);
		}
	}

	/**
	 * Replaces all rows and redraws; null clears the list.
	 */
	public void AddItems(Vector<EpisodeItem> items)
	{
		_items.clear();
		if (items != null) {
			_items.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void setFavorCheck(boolean bFavor)
	{
		// getView is the only reader, so the new value appears only when rows are redrawn; no
		// notifyDataSetChanged is made here.
		_is_favor = bFavor;
	}

	public void set_show_episode_type(boolean is_thumbnail)
	{
		_is_thumbnail_type = is_thumbnail;
		// Redraws because every row must be inflated again with the other layout.
		notifyDataSetChanged();
	}

	public void set_is_favor(boolean set_is_favor)
	{
		_is_favor = set_is_favor;
	}

	public Vector<EpisodeItem> GetItems()
	{
		// Returns the live backing Vector; changes made through it reach the screen only after the
		// next notifyDataSetChanged.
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
	public long getItemId(int position)
	{
		// The id is just the position, so it does not follow an item when AddItems replaces the
		// rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int resource_number = -1;

		if (true == _is_thumbnail_type) {
		    // THUMBNAIL TYPE
		    resource_number = R.layout.list_item_episode_renewal_type_thumbnail;
		} else {
		    // LIST TYPE
		    resource_number = R.layout.list_item_episode_renewal_type_list;
		}

		View rowView = null;
		try {
			rowView = _activity.getLayoutInflater().inflate(resource_number, null, true);

		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
			return null;
		}

		// The holder collects each view of the row once, so the tag logic below works on named
		// fields.
		EpisodeItemContainer episode_item = new EpisodeItemContainer();
		episode_item.thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
		episode_item.title = (TextView) rowView.findViewById(R.id.episode_title);

		episode_item.tag_purchased = (TextView) rowView.findViewById(R.id.tag_purchased);
		episode_item.tag_coin_layout = (LinearLayout) rowView.findViewById(R.id.tag_coin);
		episode_item.require_coin = (TextView) rowView.findViewById(R.id.require_coin);

		episode_item.tag_free_layout = (LinearLayout) rowView.findViewById(R.id.tag_free);
		episode_item.tag_favor_free_coin_layout = (LinearLayout) rowView.findViewById(R.id.tag_favorite_free);
		episode_item.tag_favorite_free_coin = (TextView) rowView.findViewById(R.id.tag_favorite_coin);

		episode_item.tag_event_free_layout = (LinearLayout) rowView.findViewById(R.id.tag_event_free);
		episode_item.tag_event_coin = (TextView) rowView.findViewById(R.id.tag_event_coin);
		
		episode_item.tag_subscription = (TextView) rowView.findViewById(R.id.tag_subscription);
		
		episode_item.rating_text = (TextView) rowView.findViewById(R.id.rating_number);

		episode_item.date = (TextView) rowView.findViewById(R.id.date);
		episode_item.background_layout = (RelativeLayout) rowView.findViewById(R.id.background_layout);
        episode_item.rating = (RatingBar) rowView.findViewById(R.id.episode_rating);
        episode_item.tag_dday = (TextView) rowView.findViewById(R.id.tag_dday);
        // The event tag shows the normal price struck through next to its free label.
        episode_item.tag_event_coin.setPaintFlags(episode_item.tag_event_coin.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		// All price tags start hidden, so after the branch chain below at most one of them is
		// visible.
		episode_item.tag_coin_layout.setVisibility(View.GONE);
		episode_item.tag_free_layout.setVisibility(View.GONE);
		episode_item.tag_purchased.setVisibility(View.GONE);
		episode_item.tag_event_free_layout.setVisibility(View.GONE);
		episode_item.tag_favor_free_coin_layout.setVisibility(View.GONE);
		episode_item.tag_subscription.setVisibility(View.GONE);

		EpisodeItem item = _items.get(position);
		// Tag precedence: a limited episode shows only the subscription tag; otherwise a viewed
		// episode shows purchased; otherwise free, coin and favorite-free are checked in that
		// order.
		if(item.isEpisodelimit()){
			episode_item.tag_subscription.setVisibility(View.VISIBLE);
		}
		else {
		
			if (item.Viewed) {
				// purchased
				episode_item.tag_purchased.setVisibility(View.VISIBLE);
			} else {
				// not purchased yet.
	            if (item.IsFreeItem()) {
	            	// A free item whose Coin is above Globals.DATA_COUNT_NONE is shown as an event
	            	// freebie with its price, so Coin 3 gives "3" followed by the coin string;
	            	// otherwise the plain free tag shows.
	            	if(Globals.DATA_COUNT_NONE < item.Coin){
	            		episode_item.tag_event_free_layout.setVisibility(View.VISIBLE);
	            		String event_coin = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
	            		episode_item.tag_event_coin.setText(event_coin);
	            	}
	            	else {
	            		// free item.
	            		episode_item.tag_free_layout.setVisibility(View.VISIBLE);
	            	}
	            }
	            else if (item.IsCoinItem()) {
	                // coin
	            	episode_item.tag_coin_layout.setVisibility(View.VISIBLE);
	            	String coin_number = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
	            	episode_item.require_coin.setText(coin_number);
	            }
	            else if (item.IsFavoriteFreeItem()) {
	                // Favorite-free episodes appear free only while _is_favor is set; otherwise
	                // they fall back to the regular coin tag with the price.
	                if (_is_favor) {
	                    // favorite free item.
	                	episode_item.tag_favor_free_coin_layout.setVisibility(View.VISIBLE);
	                	if(Globals.DATA_COUNT_NONE < item.Coin){
	                		String fav_coin = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
	                		episode_item.tag_favorite_free_coin.setText(fav_coin);
	                	}
	                	else {
	                		// free item.
	                		episode_item.tag_favor_free_coin_layout.setVisibility(View.VISIBLE);
	                	}
	                } else {
	                    // if it not favorited.
		                // coin
	                	episode_item.tag_coin_layout.setVisibility(View.VISIBLE);
	                	String coin_number = Integer.toString(item.Coin) + _activity.getResources().getString(R.string.coin);
	                	episode_item.require_coin.setText(coin_number);
	                }
	            }
			}
		}

		// Thumbnail mode greys the image of viewed episodes, while list mode keeps the image and
		// marks viewed rows with a gray background instead.
		if (_is_thumbnail_type) {
			if (item.Viewed) {
				// DiskCacheStrategy.SOURCE caches the downloaded original, so the grayscale and
				// plain requests for the same URL can share one cached file.
				Glide.with(_activity)
						.load(item.getThumbnailUrl())
						.dontAnimate()
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.bitmapTransform(new GrayscaleTransformation(Glide.get(_activity).getBitmapPool()))
						.into(episode_item.thumbnail);
			} else {
				Glide.with(_activity)
						.load(item.getThumbnailUrl())
						.placeholder(R.drawable.no_img)
						.dontAnimate()
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.into(episode_item.thumbnail);
			}

		} else {
			Glide.with(_activity)
					.load(item.getThumbnailUrl())
					.placeholder(R.drawable.no_img)
					.dontAnimate()
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.into(episode_item.thumbnail);
			
			if (item.Viewed) {
				episode_item.background_layout.setBackgroundColor(ContextCompat.getColor(_activity, R.color.toptoon_gray));
			} else {
				episode_item.background_layout.setBackgroundColor(ContextCompat.getColor(_activity, R.color.white));
			}
		}
		
		// The D-day tag shows only for a positive D_Day on an unviewed episode; D_Day 3 shows "3"
		// plus the episode_d_day string, and zero, negative or viewed hides it.
		if(0 < item.D_Day){
			if(item.Viewed){
				episode_item.tag_dday.setVisibility(View.GONE);
			}
			else {
				episode_item.tag_dday.setVisibility(View.VISIBLE);
				episode_item.tag_dday.setText(Integer.toString(item.D_Day) + _activity.getString(R.string.episode_d_day));
			}
		}
		else {
			episode_item.tag_dday.setVisibility(View.GONE);
		}

		episode_item.title.setText(item.Title);
		episode_item.date.setText(item.getPublishDate());
		// The bar gets half the rating, so a rating of 9 sets it to 4.5, while the text beside it
		// shows the unhalved value.
		episode_item.rating.setRating(item.getRating() / 2.f);
		episode_item.rating_text.setText("" + item.getRating());
		return rowView;
	}

	/**
	 * Per-row holder of view references; getView fills a new one for each inflated row and does
	 * not store it on the view.
	 */
	private static class EpisodeItemContainer
	{
		public ImageView thumbnail;
		public TextView title;
		public TextView tag_purchased;
		public LinearLayout tag_coin_layout;
		public TextView require_coin;

		public LinearLayout tag_free_layout;
		public LinearLayout tag_favor_free_coin_layout;
		public TextView tag_favorite_free_coin;
		public LinearLayout tag_event_free_layout;
		public TextView tag_event_coin;

		public TextView tag_subscription;
		
		public TextView rating_text;
		public TextView date;
        public TextView tag_dday;
        public RelativeLayout background_layout;
        public RatingBar rating;
	}
}
