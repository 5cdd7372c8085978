/*
 * Lists ComicItem rows in the episode genre layout with a thumbnail, title, description and adult
 * and favourite markers, reusing widget lookups through a holder stored in each row's tag. Every
 * override reads the adapter's own copy of the items; AddItems replaces that copy and notifies the
 * view.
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

public class EpisodeGenreAdapter extends ArrayAdapter<ComicItem> {
	private Activity _activity;
	private ArrayList<ComicItem> _items = new ArrayList<ComicItem>();

	public EpisodeGenreAdapter(Activity ac, ArrayList<ComicItem> items) {
		// The list passed to ArrayAdapter is not consulted by the overrides below, which all use
		// _items.
		super(ac, R.layout.list_item_episode_genre, items);
		_activity = ac;
		if (null != items) {
			_items.addAll(items);
		}
	}

	/**
	 * Null clears all rows; the notify call makes the list redraw with the new contents.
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
		// The position doubles as the row id, so ids shift when items are replaced.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ComicItemContainer container;

		// Inflate and cache widget lookups only when there is no row to recycle; otherwise reuse
		// the holder kept in the tag.
		if (rowView == null) {
			try {
				LayoutInflater inflater = _activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.list_item_episode_genre, null, true);
			} catch (Exception e) {
				Log.d("SW", e.getLocalizedMessage());
				// An inflation failure is logged and null is returned instead of a view.
				return null;
			}

			container = new ComicItemContainer();
			container.thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
			container.tag_adult = (TextView) rowView.findViewById(R.id.tag_adult);
			container.tag_favorite = (RelativeLayout) rowView.findViewById(R.id.tag_favorite);
			container.title = (TextView) rowView.findViewById(R.id.title);
			container.desc = (TextView) rowView.findViewById(R.id.desc);

			rowView.setTag(container);
		} else {
			container = (ComicItemContainer) rowView.getTag();
		}

		ComicItem item = _items.get(position);

		// Loading shows no_img first, caches the source data on disk and skips Glide's fade
		// animation.
		Glide.with(_activity)
			.load(item.getThumbnailUrl())
			.placeholder(R.drawable.no_img)
			.dontAnimate()
			.diskCacheStrategy(DiskCacheStrategy.SOURCE)
			.into(container.thumbnail);

		container.title.setText(item.getComic_name());
		container.desc.setText(item.getComic_desc());

		// Both markers are set visible or gone on every call so a recycled row drops the previous
		// item's markers; the adult marker's text is set here rather than taken from the item.
		if (true == item.isAdult()) {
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
		return rowView;
	}

	private class ComicItemContainer {

		public ImageView thumbnail;
		public TextView tag_adult;
		public RelativeLayout tag_favorite;
		public TextView title;
		public TextView desc;
	}
}
