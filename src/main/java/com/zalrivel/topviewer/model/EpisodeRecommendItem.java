/*
 * Pairs a header title with a list of comics; the constructor copies a non-null list into its own,
 * while setItems keeps the caller's list itself.
 */
package com.zalrivel.topviewer.model;

import java.util.ArrayList;

public class EpisodeRecommendItem {
	private String header_title;
	private ArrayList<ComicItem> items = new ArrayList<ComicItem>();
	
	public String getHeader_title() 
	{
		return header_title;
	}
	
	public EpisodeRecommendItem(String title, ArrayList<ComicItem> _items) {
		header_title = title;
		if (null != _items) {
			items.addAll( _items );
		}
	}
	
	public ArrayList<ComicItem> getItems()
	{
		return items;
	}
	public void setItems(ArrayList<ComicItem> items) 
	{
		this.items = items;
	}
}
