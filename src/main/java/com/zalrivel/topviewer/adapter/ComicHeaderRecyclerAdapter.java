/*
 * Feeds a RecyclerView from a list of ComicItem rows, optionally framed by one header view and one
 * footer view supplied by the caller. The constructor picks one of three row layouts from the
 * style constant, and that same style decides which widgets VHItem looks up and which fields
 * onBindViewHolder fills. Adapter positions run header first (if set), then the items in list
 * order, then the footer (if set). getItemViewType, getItemCount and the index arithmetic in
 * onBindViewHolder all depend on the two count fields matching that order. Header and footer rows
 * are shown as given and never bound.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.Globals;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.ComicItem;

import java.util.ArrayList;

public class ComicHeaderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Row styles chosen at construction; they share numeric values with the view types below but
	 * are only ever compared against _childe_view_resource_type, never against getItemViewType
	 * results.
	 */
	public static final int TYPE_LIST = 0;
    public static final int TYPE_GRID = 1;
    public static final int TYPE_RANKING = 2;

    /**
     * View types returned by getItemViewType and handed back to onCreateViewHolder.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_FOOTER = 2;
	
    private Activity _activity;
    /**
     * Row style fixed at construction; VHItem and onBindViewHolder both branch on it, so widget
     * lookups and binding stay in step.
     */
    private int _childe_view_resource_type;
    
    private View _header_view;
    private View _footer_view;
    private ArrayList<ComicItem> _items = new ArrayList<>();
    /**
     * One once a non-null header/footer view is set; a later call replaces the view, keeping one
     * row.
     */
    private int _header_view_count = 0;
    private int _footer_view_count = 0;
       
    /**
     * Layout inflated for every item row, derived from the row style in the constructor.
     */
    private int _res_id;
    
    public ComicHeaderRecyclerAdapter(Activity ac, ArrayList<ComicItem> items, int child_view_resource_type){
        _activity = ac;
        _childe_view_resource_type = child_view_resource_type;
    	// Ranking style uses the recommend grid layout, grid style the comic grid layout, and
    	// every other value falls back to the list layout.
    	if(TYPE_RANKING == child_view_resource_type){
    		_res_id = R.layout.grid_item_recommend;
    	} else if(TYPE_GRID == child_view_resource_type){
    		_res_id = R.layout.grid_item_comic;
    	} else {
    		_res_id = R.layout.list_item_comic;
    	}
    	// A null list leaves the adapter empty; otherwise the elements are copied into the
    	// adapter's own list, so later changes to the caller's list object are not seen here.
    	if(null != items){
    		_items.addAll(items);
            notifyDataSetChanged();
    	}
    }

    /**
     * Takes a data index, not an adapter position, since no header offset is subtracted. Returns
     * null when the list is empty or the index is past the last item, e.g. index 5 with 5 items.
     */
    public ComicItem getItem(int position){
        ComicItem item = null;
        if(Globals.DATA_COUNT_NONE != _items.size()){
            if(position <= _items.size() - 1){
                item = _items.get(position);
            }
        }
        return item;
    }
    
	/**
	 * Replaces all items, and null clears them. It sends no change notification itself, so the
	 * RecyclerView shows the new rows only after a notify call made elsewhere.
	 */
	public void AddItems(ArrayList<ComicItem> items) {
		_items.clear();
        if(null != items){
		    _items.addAll(items);
        }
	}
	
    public int getHeaderCount(){
    	return _header_view_count;
    }
    
    /**
     * A null view is ignored, so a header once set cannot be removed through this method.
     */
    public void setHeaderView(View view){
    	if(null != view){
    		_header_view = view;
    		_header_view_count = 1;
    	}    	
    }
    
    public void setFooterView(View view){
    	if(null != view){
    		_footer_view = view;
    		_footer_view_count = 1;
    	}    	
    }
	
    /**
     * With one header only position 0 counts as the header; with no header the result is always
     * false.
     */
    private boolean IsHeaderUsed(int position){
    	boolean rv = false;
    	if(0 != _header_view_count){
    		if(_header_view_count - 1 >= position){
    			rv = true;
    		} 
    	}
    	return rv;
    }
    
    /**
     * The footer follows the last item: with 10 items and a header, footer_position is 11, which
     * is also the last position because getItemCount is 12.
     */
    public boolean IsFooterUsed(int position){
    	boolean rv = false;
    	if(0 != _footer_view_count){
    		int footer_position;
    		footer_position = _items.size() + _header_view_count;
    		if(footer_position <= position){
    			rv = true;
    		} 
    	}
    	return rv;
    }   
    
    @Override
    public int getItemViewType(int position){
    	// The header is tested first, so position 0 is the header even when a footer exists and
    	// the item list is empty.
    	return IsHeaderUsed(position) ? TYPE_HEADER : IsFooterUsed(position) ? TYPE_FOOTER: TYPE_ITEM;
    }
        
    @Override
    public int getItemCount(){
        // Counts both optional rows, e.g. 10 items plus a header and a footer gives 12.
        return _items.size() + _header_view_count + _footer_view_count;
    }
    
    @Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
    	RecyclerView.ViewHolder vh = null;
		
       	// Header and footer holders wrap the single view instances given to the setters instead of
       	// inflating new ones.
       	if(viewType == TYPE_HEADER){
       		vh = new VHeader(_header_view);
       	} else if(viewType == TYPE_ITEM){
       		// Inflated against the parent so its layout params apply, but not attached;
       		// RecyclerView attaches it itself.
       		View view = LayoutInflater.from(parent.getContext()).inflate(_res_id, parent, false);
       		vh = new VHItem(view, _childe_view_resource_type);
       	} else if(viewType == TYPE_FOOTER){
       		vh = new VHFooter(_footer_view);
       	}
		return vh;
	}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
    	// Header and footer rows need no binding.
    	if(holder instanceof VHeader){
		} else if(holder instanceof VHFooter){
		} else {
        	// Converts the adapter position to a data index; with a header, position 3 reads item
        	// 2.
        	ComicItem item = _items.get(position - _header_view_count);
        	VHItem VHitem = (VHItem)holder;

        	if(TYPE_LIST == _childe_view_resource_type){
        		// One-based number shown beside each row: with a header position 1 shows 1,
        		// without one position 0 shows 1.
        		int num = (position + 1) - _header_view_count;
        		VHitem.num.setText(num + "");
        		
        		// Each tag is set visible or gone on every bind because holders are recycled and
        		// would otherwise keep an earlier row's state.
        		VHitem.tag_adult.setVisibility((item.isAdult() ? View.VISIBLE : View.GONE));
        		VHitem.tag_favorit.setVisibility((item.isFavor() ? View.VISIBLE : View.GONE));
        		VHitem.tag_new.setVisibility((item.isNew() ?  View.VISIBLE : View.GONE));
        		VHitem.tag_up.setVisibility((item.isUpdated() ?  View.VISIBLE : View.GONE));
        		
        		// Glide ties the request to the activity's lifecycle, shows no_img until the image
        		// arrives, caches the source data on disk and skips the fade animation.
        		Glide.with(_activity)
        			.load(item.getThumbnailUrl())
        			.placeholder(R.drawable.no_img)
        			.diskCacheStrategy(DiskCacheStrategy.SOURCE)
        			.dontAnimate()
        			.into(VHitem.image_view);
        		
        	    VHitem.title.setText(item.getComic_name());
        	    VHitem.author.setText(item.getComic_author());
        	    VHitem.description.setText(item.getComic_desc());
        		
                // A missing view count is shown as 0.
                if (null != item.getView_cnt_text()) {
					 VHitem.popular_view.setText(item.getView_cnt_text());
                } else {
				     VHitem.popular_view.setText("0");
		        }
        	} else {
        		if(TYPE_RANKING == _childe_view_resource_type){
        			int num = (position + 1) - _header_view_count;
        			// Rank number followed by the localized unit string.
        			VHitem.rank_num.setText(num + _activity.getResources().getString(R.string.rank_unit));
        		} else {
        			// Plain grid style shows the favourite icon instead of a rank; the ranking
        			// layout has no such view, so tag_favorite stays null there.
        			VHitem.tag_favorite.setVisibility((item.isFavor() ? View.VISIBLE : View.GONE));
        		}
        		Glide.with(_activity)
	        		.load(item.getGridThumbnailUrl())
	    			.placeholder(R.drawable.no_img)
	    			.dontAnimate()
	    			.diskCacheStrategy(DiskCacheStrategy.SOURCE)
	    			.into(VHitem.image_view);
	
					
        		VHitem.tag_reply.setVisibility((item.isReply() ? View.VISIBLE : View.GONE));
        		
        	    VHitem.title.setText(item.getComic_name());
        	    VHitem.description.setText(item.getComic_desc());
        	    VHitem.tag_adult.setVisibility((item.isAdult() ? View.VISIBLE : View.GONE));       	  
        	    
        	    // All three status tags are hidden first so a recycled holder starts blank; at
        	    // most one is then shown, with delay notice taking precedence over stop notice and
        	    // stop notice over updated.
        	    VHitem.tag_up.setVisibility(View.GONE);
			    VHitem.tag_delay.setVisibility(View.GONE);
			    VHitem.tag_stop.setVisibility(View.GONE);
        	    
        	    // 미리 설정된 정보 외에는 노출 하지 않는다. 
			    if(item.isDelayNotice()){
	        	    VHitem.tag_delay.setVisibility(View.VISIBLE);
			    } else if(item.isStopNotice()){
	    			VHitem.tag_stop.setVisibility(View.VISIBLE);
	    		} else if(item.isUpdated()){
	    			VHitem.tag_up.setVisibility(View.VISIBLE);
	    		}
			    
			    if (null != item.getView_cnt_text()) {
					 VHitem.popular_view.setText(item.getView_cnt_text());
			    } else {
					 VHitem.popular_view.setText("0");
			    }
        	}    		
        }
    }
	
	@Override
	public long getItemId(int position){
        // Defers to the base implementation, which returns RecyclerView.NO_ID.
        return super.getItemId(position);
    }
    
	/**
	 * Holds the caller's header view; nothing is bound to it.
	 */
	private static class VHeader extends RecyclerView.ViewHolder {
		public VHeader(View itemView) {
			super(itemView);
		}
	}
	
	private static class VHFooter extends RecyclerView.ViewHolder {
		public VHFooter(View itemView) {
			super(itemView);
		}
	}
	 
	/**
	 * Looks up only the widgets of the layout for its row style, leaving fields of other styles
	 * null, so binding for a style may touch only that style's fields; author and num exist only
	 * in list rows, rank_num only in ranking rows.
	 */
	private static class VHItem extends RecyclerView.ViewHolder {
		
		private TextView num;
		private ImageView image_view;
		private TextView title;
		private TextView author;
		private TextView description;
		private TextView tag_adult;
		private RelativeLayout tag_favorit;
		private TextView tag_up;
		private TextView tag_new;
		private TextView popular_view;

		private TextView rank_num;
		private TextView tag_reply;
		private TextView tag_delay;
		private TextView tag_stop;

		private ImageView tag_favorite;
		
	    public VHItem(View view, int child_view_resource_type) {
	    	super(view);
			// List rows carry the favourite marker as a RelativeLayout in tag_favorit, while grid
			// rows use the ImageView tag_favorite.
			if(child_view_resource_type == TYPE_LIST){
		        num = (TextView) view.findViewById(R.id.num);
		        image_view = (ImageView) view.findViewById(R.id.thumbnail);
		        title = (TextView) view.findViewById(R.id.title);
		        author = (TextView) view.findViewById(R.id.author);
		        description = (TextView) view.findViewById(R.id.desc);
		        tag_adult = (TextView) view.findViewById(R.id.tag_adult);
		        tag_favorit = (RelativeLayout) view.findViewById(R.id.tag_favorite);
		        tag_up = (TextView) view.findViewById(R.id.tag_up);
		        tag_new = (TextView) view.findViewById(R.id.tag_new);
			    popular_view = (TextView)view.findViewById(R.id.popular_count);
			} else {
				if(TYPE_RANKING == child_view_resource_type){
			        image_view = (ImageView) view.findViewById(R.id.thumbnail_recommend_img);
			        
			        rank_num = (TextView) view.findViewById(R.id.rank_recommend_num);
			        title = (TextView) view.findViewById(R.id.title_recommend);
			        tag_up = (TextView) view.findViewById(R.id.tag_update);
					tag_delay = (TextView) view.findViewById(R.id.tag_delay_notice);
					tag_stop = (TextView) view.findViewById(R.id.tag_stop_notice);
					tag_reply = (TextView) view.findViewById(R.id.tag_reply);
			        description = (TextView) view.findViewById(R.id.desc_recommend);
					popular_view = (TextView)view.findViewById(R.id.popular_recommend_count);
			        
			        tag_adult = (TextView) view.findViewById(R.id.tag_adult);
				} else {
			        image_view = (ImageView) view.findViewById(R.id.thumbnail_comic_img);

			        tag_adult = (TextView) view.findViewById(R.id.tag_adult);
			        tag_favorite = (ImageView) view.findViewById(R.id.comic_favorit);
			        tag_up = (TextView) view.findViewById(R.id.tag_update);
					tag_delay = (TextView) view.findViewById(R.id.tag_delay_notice);
					tag_stop = (TextView) view.findViewById(R.id.tag_stop_notice);
					tag_reply = (TextView) view.findViewById(R.id.tag_reply);
					
			        title = (TextView) view.findViewById(R.id.title_comic);
			        description = (TextView) view.findViewById(R.id.desc_comic);

					popular_view = (TextView)view.findViewById(R.id.popular_comic_count);
				}
			}
	    }   
	}
}
