/*
 * Lists search keywords, recent or related, using a row layout chosen by the caller; each row has
 * a delete area. The base ArrayAdapter receives the caller's list, but the count, the items and
 * the rows all come from the adapter's own copy in _items, so changes go through AddItems, AddItem
 * and RemoveItem. Taps on a delete area go, with the row's position, to the listener set by
 * setOnRemoveItemClickListener.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrivel.topviewer.R;

import java.util.ArrayList;

// 최근 본 검색어 및 연관키워드 리스트를 위한 아답터
public class SearchKeywordListAdapter extends ArrayAdapter<String>{
	private Activity _activty;
	private ArrayList<String> _items;
	private int _res_id;

	public SearchKeywordListAdapter(Activity activity, int resID, ArrayList<String> items) {
		super(activity, resID, items);
		_items = new ArrayList<String>();

		_activty = activity;
		_res_id = resID;
		if(items !=null)
			_items.addAll(items);
	}

	public void AddItems(ArrayList<String> items) {
		_items.clear();
		if(items !=null)
			_items.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Empty strings are ignored; any other keyword is appended at the end.
	 */
	public void AddItem(String item) {
		if (!item.isEmpty()) {
			_items.add(item);
			notifyDataSetChanged();
		}
	}
	/**
	 * Does not call notifyDataSetChanged, so the list view shows the removal only after the next
	 * change notification.
	 */
	public void RemoveItem(int pos) {
		_items.remove(pos);
	}
	/**
	 * Returns the live list, so changes made to it act on the adapter directly.
	 */
	public ArrayList<String> GetItems() {
		return _items;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public String getItem(int location) {
		return _items.get(location);
	}

	@Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View rowView = convertView;
		// Reuses a recycled row when one is given; if inflation throws, the message is printed and
		// null is returned.
		if(rowView == null) {
			try {
				LayoutInflater inflater = _activty.getLayoutInflater();
				rowView = inflater.inflate(_res_id, null, true);
			 } catch (Exception e)
			 {
				 System.out.println(e.getLocalizedMessage());
				 return null;
			 }
		}
		TextView listitem = (TextView) rowView.findViewById(R.id.keyworditem);
		listitem.setText(_items.get(pos));

		RelativeLayout deletebtn = (RelativeLayout) rowView.findViewById(R.id.keyworditem_delete);
		// Kept non-focusable so that the ListView row itself can still be clicked.
		deletebtn.setFocusable(false);

		// The tag is reset on every getView, so a recycled row reports its current position when
		// its delete area is tapped.
		deletebtn.setTag(pos);
		deletebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Integer index = (Integer) v.getTag();
				if(_remove_item_click_listener != null)
					_remove_item_click_listener.onRemoveItemClick(v, index);
			}
		});
    	
		return rowView;
	}

	private SearchKeywordListItemClickListener _remove_item_click_listener;

	public void setOnRemoveItemClickListener(SearchKeywordListItemClickListener _listener) {
		this._remove_item_click_listener = _listener;
	}
	
	public interface SearchKeywordListItemClickListener {
		public abstract void onRemoveItemClick(View v, int position);
	}
}
