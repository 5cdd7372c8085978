/*
 * Binds ComicItem rows into a list widget using the episode recommend row layout, reusing each
 * row's widget lookups through a holder stored in the view tag. The adapter keeps its own copy of
 * the items, and getCount, getItem and getView all read that copy rather than the list handed to
 * ArrayAdapter. AddItems swaps the contents and notifies the widget to redraw.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.ComicItem;

import java.util.ArrayList;

public class ComicListAdapter extends ArrayAdapter<ComicItem> {
	private Activity _activity;
	/**
	 * Backing list for every override; GetItems returns this same object, so changes made through
	 * it show after the next notify.
	 */
	private ArrayList<ComicItem> _items = new ArrayList<ComicItem>();

	public ComicListAdapter(Activity ac, ArrayList<ComicItem> items) {
		// The list is also handed to ArrayAdapter, but the overridden getters here never read the
		// base adapter's storage.
		super(ac, R.layout.list_item_episode_recommend, items);
		_activity = ac;
		if (null != items) {
			_items.addAll(items);
		}
	}

	/**
	 * Null clears the adapter; the notify call makes the attached list query getCount and getView
	 * again.
	 */
	public void AddItems(ArrayList<ComicItem> items) {
		_items.clear();
		if (null != items) {
			_items.addAll(items);
		}
		notifyDataSetChanged();
	}

	public ArrayList<ComicItem> GetItems() {
		return _items;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public ComicItem getItem(int location) {
		return _items.get(location);
	}

	@Override
	public long getItemId(int location) {
		// The row id is the position itself, so ids shift when items are replaced.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ComicItemContainer container;

		// A null convertView means there is no row to recycle, so one is inflated and its widget
		// lookups cached in the tag; otherwise the cached holder is reused.
		if (rowView == null) {
			try {
				LayoutInflater inflater = _activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.list_item_episode_recommend, null, true);
			} catch (Exception e) {
				Log.d("SW", e.getLocalizedMessage());
				// On inflation failure the message is logged and null is returned in place of a
				// row.
				return null;
			}

			container = new ComicItemContainer();
			container.thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
			container.title = (TextView) rowView.findViewById(R.id.title);
			container.author = (TextView) rowView.findViewById(R.id.author);
			container.description = (TextView) rowView.findViewById(R.id.desc);
			container.tag_adult = (TextView) rowView.findViewById(R.id.tag_adult);
			container.tag_favorite = (RelativeLayout) rowView.findViewById(R.id.tag_favorite);
			container.tag_up = (TextView) rowView.findViewById(R.id.tag_up);
			container.tag_new = (TextView) rowView.findViewById(R.id.tag_new);
			container.popular_count = (TextView) rowView.findViewById(R.id.popular_count);

			rowView.setTag(container);
		} else {
			container = (ComicItemContainer) rowView.getTag();
		}

		ComicItem item = _items.get(position);

		// Every tag is set visible or gone on each call because recycled rows keep the previous
		// item's state.
		if (true == item.isAdult()) {
			// The adult marker's text is written here rather than taken from the item.
			container.tag_adult.setText("19");
			container.tag_adult.setVisibility(View.VISIBLE);
		} else {
			container.tag_adult.setVisibility(View.GONE);
		}
		if (true == item.isFavor()) {
			container.tag_favorite.setVisibility(View.VISIBLE);
		} else {
			container.tag_favorite.setVisibility(View.GONE);
		}
		if (true == item.isUpdated()) {
			container.tag_up.setVisibility(View.VISIBLE);
		} else {
			container.tag_up.setVisibility(View.GONE);
		}
		if (true == item.isNew()) {
			container.tag_new.setVisibility(View.VISIBLE);
		} else {
			container.tag_new.setVisibility(View.GONE);
		}

		Glide.with(_activity)
			.load(item.getThumbnailUrl())
			.placeholder(R.drawable.no_img)
			.dontAnimate()
			.diskCacheStrategy(DiskCacheStrategy.SOURCE)
			.into(container.thumbnail);
		
		container.title.setText(item.getComic_name());
		container.author.setText(item.getComic_author());
		container.description.setText(item.getComic_desc());

        // A missing view count displays 0.
        if (null != item.getView_cnt_text()) {
        	container.popular_count.setText(item.getView_cnt_text());
        } else {
        	container.popular_count.setText("0");
		}
		
		return rowView;
	}

	private class ComicItemContainer {
		public ImageView thumbnail;
		public TextView title;
		public TextView author;
		public TextView description;

		public TextView tag_adult;
		public RelativeLayout tag_favorite;
		public TextView tag_new;
		public TextView tag_up;
		public TextView popular_count;
	}
}
