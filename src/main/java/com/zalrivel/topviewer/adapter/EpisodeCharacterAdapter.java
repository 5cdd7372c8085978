/*
 * Lists character entries, each row showing a Glide-loaded portrait, a name and a description,
 * with widget lookups cached in the row's tag. The adapter's own list backs every override, and
 * AddItems replaces its contents and notifies the view.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.CharacterItem;

import java.util.ArrayList;

public class EpisodeCharacterAdapter extends ArrayAdapter<CharacterItem> {
	private Activity _activity;
	private ArrayList<CharacterItem> _items = new ArrayList<CharacterItem>();

	public EpisodeCharacterAdapter(Activity ac, ArrayList<CharacterItem> items) {
		// No list is passed to ArrayAdapter, so its internal storage stays empty; getCount,
		// getItem and getView read _items instead.
		super(ac, R.layout.list_item_episode_character);
		_activity = ac;
		if (null != items) {
			_items.addAll(items);
		}
	}

	public void AddItems(ArrayList<CharacterItem> items) {
		_items.clear();
		if (null != items) {
			_items.addAll(items);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the backing list itself, not a copy, so changes made through it affect this adapter.
	 */
	public ArrayList<CharacterItem> GetItems() {
		return _items;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public CharacterItem getItem(int location) {
		return _items.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		CharacterItemContainer container;

		// New rows are inflated and their widgets cached; recycled rows reuse the holder in their
		// tag.
		if (rowView == null) {
			try {
				LayoutInflater inflater = _activity.getLayoutInflater();
				// Inflated without a parent, so layout params declared on the root of the XML
				// layout are not applied.
				rowView = inflater.inflate(R.layout.list_item_episode_character, null, false);
			} catch (Exception e) {
				System.out.println(e.getLocalizedMessage());
				// A failed inflation is printed to standard output and yields null instead of a
				// row.
				return null;
			}

			container = new CharacterItemContainer();
			container.thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
			container.name = (TextView) rowView.findViewById(R.id.name);
			container.desc = (TextView) rowView.findViewById(R.id.desc);

			rowView.setTag(container);
		} else {
			container = (CharacterItemContainer) rowView.getTag();
		}

		CharacterItem item = _items.get(position);

		// Shows no_img until the portrait loads, keeps the source data in Glide's disk cache and
		// skips the fade animation.
		Glide.with(_activity)
			.load(item.getImageUrlString())
			.placeholder(R.drawable.no_img)
			.dontAnimate()
			.diskCacheStrategy(DiskCacheStrategy.SOURCE)
			.into(container.thumbnail);

		container.name.setText(item.getName());
		container.desc.setText(item.getDesc());

		return rowView;
	}

	private static class CharacterItemContainer {
		public ImageView thumbnail;
		public TextView name;
		public TextView desc;
	}
}
