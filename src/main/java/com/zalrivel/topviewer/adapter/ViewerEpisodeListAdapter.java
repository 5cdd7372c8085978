/*
 * Feeds a ListView of episodes, showing each episode's thumbnail and title. The row for the
 * current episode gets a different title background. Counts and rows come from the adapter's own
 * vector, not the one handed to the superclass. setCurrentEpisode and AddItems both notify the
 * list so rows redraw.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.EpisodeItem;

import java.util.Vector;

public class ViewerEpisodeListAdapter extends ArrayAdapter<EpisodeItem> {
	
	/**
	 * AddItems clears and refills this vector in place.
	 */
	private Vector<EpisodeItem>	_items  = new Vector<EpisodeItem>();
	private Activity        _activity;
	private int             _res_id;
	/**
	 * Matched by reference, not by equals, so it must be the same instance that is held in _items.
	 */
	private EpisodeItem		_current_episode;
	
    public ViewerEpisodeListAdapter(Activity activity, int resourceId, Vector<EpisodeItem> items) {
        super(activity, resourceId, items);
        this._activity 		= activity;
        this._res_id        = resourceId;
        if (null!=items) {
        	_items.addAll(items);
        }
        
        
    }
    
	public void setCurrentEpisode(EpisodeItem current_episode) {
		this._current_episode = current_episode;
		// Redraws rows so the highlight moves to the new episode.
		this.notifyDataSetChanged();
	}	

    public void AddItems(Vector<EpisodeItem> items) {
        _items.clear();
        if (null!=items) {
            _items.addAll(items);
        }
        this.notifyDataSetChanged();
    }    
    
     
    private static class EpisodeItemContainer {
        public ImageView thumbnail;
        public TextView	 title;
    }

    /**
     * Linear search by identity; for example, if the current episode is the third element, it
     * returns 2.
     */
    public int getCurrentEpisodePosition() {
    	
    	for(int i = 0; i<_items.size(); i++)
    	{
    		if(this._current_episode == _items.get(i))
    			return i;
    	}
    	
    	// Also returned when no episode is set or it is not in the list, so this is
    	// indistinguishable from the first row.
    	return 0;
    }
	/**
	 * Returns the live vector, not a copy, so caller changes show up in getCount and getView.
	 */
	public Vector<EpisodeItem> GetItems() {
        return _items;
    }

    
    @Override
    public int getCount() {
        return _items.size();
    }
 
    @Override
    public EpisodeItem getItem(int location) {
        return _items.get(location);
    }
 
    @Override
    public long getItemId(int location) {
        // Row ids are simply positions and change when the list is replaced.
        return location;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the ListView offers one. Its view references are cached in
        // the tag, so findViewById runs only once per row.
        View rowView            = convertView;
        EpisodeItemContainer container         = null;
 
        if (rowView==null) {
            try {
                LayoutInflater inflater = _activity.getLayoutInflater();
                // With a null root, attachToRoot is ignored and the inflated layout itself is
                // returned.
                rowView                 = inflater.inflate(_res_id, null, true);
            } catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
                // On inflation failure the error is printed and no row view is returned.
                return null;
            }
            container                   = new EpisodeItemContainer();
           
            container.thumbnail         = (ImageView) rowView.findViewById(R.id.thumbnail);
            container.title             = (TextView) rowView.findViewById(R.id.title);
            rowView.setTag(container);
        } else {
            container                   = (EpisodeItemContainer) rowView.getTag();
        }
 
        EpisodeItem item                = _items.get(position); //Select a position
        final String image_url          = item.getThumbnailUrl();
        
        // Reloads on every bind, replacing whatever image a recycled row was showing.
        Glide.with(getContext()).load(image_url).placeholder(R.drawable.no_image).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(container.thumbnail);
        container.title.setText(item.Title);        
        
        
        
        // The else branch is needed because a recycled row may still carry the highlight colour
        // from another episode.
        if(_current_episode!=null && item == _current_episode)
        {
        	container.title.setBackgroundColor(ContextCompat.getColor(_activity, R.color.viewer_episode_item_bg_current));
        }
        else
            container.title.setBackgroundColor(ContextCompat.getColor(_activity, R.color.viewer_episode_item_bg_normal));
        
        return rowView;
    }
    
}
