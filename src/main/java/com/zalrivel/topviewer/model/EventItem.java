/*
 * Holds one event's id, message, URL and comic string; setData sets all four together, and only
 * the id has its own setter.
 */
package com.zalrivel.topviewer.model;

public class EventItem {
	
	private int event_id;
	private String event_message;
	private String event_url;
	private String event_comic;
	
	public int getEvent_id() {
		return event_id;
	}
	public void setEvent_id(int event_id) {
		this.event_id = event_id;
	}
	public String getEvent_message() {
		return event_message;
	}
	public String getEvent_url() {
		return event_url;
	}
	public String getEvent_comic() {return event_comic;}
	
	public void setData(int _id, String _message, String _url, String _comic)
	{
		this.event_id = _id;
		this.event_message = _message;
		this.event_url = _url;
		this.event_comic = _comic;
	}
}
