/*
 * Binds a ranked list of comics to a RecyclerView, inflating each row from the layout resource
 * passed in. The adapter keeps its own copy of the list; AddItems replaces it and refreshes. Each
 * row shows a thumbnail, title, description, rank number and adult tag.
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
import java.util.Vector;

// Home 화면좌측 탭의 '인기' 리스트를 위한 아답터
public class PopularRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Only TYPE_ITEM is used, because getItemViewType returns it for every row and
	 * onCreateViewHolder always builds a VHItem.
	 */
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_FOOTER = 2;

	private ArrayList<ComicItem> _items = new ArrayList<ComicItem>();
	private Activity _activity;
	private int _res_id;

	public PopularRecyclerAdapter(Activity activity, int resouceId, ArrayList<ComicItem> items) {
		_activity = activity;
		_res_id = resouceId;
		// Copies the given items into the adapter's own list; null leaves the list empty.
		if (items != null)
			_items.addAll(items);
	}

	public ComicItem getItem(int position) {
		return _items.get(position);
	}

	/**
	 * Clears the current rows before copying, so a null argument leaves the list empty.
	 */
	public void AddItems(Vector<ComicItem> items) {
		_items.clear();
		if (items != null)
			_items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return TYPE_ITEM;
	}

	@Override public int getItemCount() {
		return _items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(_res_id, viewGroup, false);
		return new VHItem(view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		ComicItem item = _items.get(position);
		VHItem VHitem = (VHItem)holder;
		String imageUrl = item.getThumbnailUrl();

		// load Image
		Glide.with(_activity).load(imageUrl).placeholder(R.drawable.no_img).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(VHitem.thumbnail);
		VHitem.title.setText(item.getComic_name());
		VHitem.desc.setText(item.getComic_desc());
		// The rank shown is the position plus one, so the first row reads 1.
		VHitem.rank_num.setText(Integer.toString(position + 1));
		// GONE removes the tag and its space for comics that are not adult.
		VHitem.tag_adult.setVisibility(item.isAdult() ? View.VISIBLE : View.GONE);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class VHItem extends RecyclerView.ViewHolder {
		private ImageView thumbnail;
		private TextView title;
		private TextView desc;
		private TextView rank_num;
		private TextView tag_adult;

		public VHItem(View view) {
			super(view);
			thumbnail = (ImageView) view.findViewById(R.id.home_rank_thumbnail);
			title = (TextView) view.findViewById(R.id.home_rank_title);
			desc = (TextView) view.findViewById(R.id.home_rank_desc);
			tag_adult = (TextView) view.findViewById(R.id.tag_adult);
			rank_num = (TextView) view.findViewById(R.id.home_rank_num);
		}
	}
}
