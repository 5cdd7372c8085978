/*
 * Describes one navigation drawer entry: its index, menu type, title text or image resource, title
 * color, web URL and an optional tag count. The tag count marks itself as used when it is set, and
 * the title color getter substitutes black for an unset marker value.
 */
package com.zalrivel.topviewer.model;

import com.zalrivel.topviewer.Globals;
import com.zalrivel.topviewer.R;

public class DrawerItem {
	
	private int idx;
	private int menu_type;			//메뉴타입
	private int tag_cnt;			//태그 카운트
	private int title_img_id;		//타이틀 이미지 ID
	private int title_color_id;
	private boolean tag_cnt_used;	//태그 카운트 사용여부
	private String title;			//메뉴 타이틀
	private String web_url;
	
	public boolean isTag_cnt_used() {
		return tag_cnt_used;
	}
	public void setTag_cnt_used(boolean tag_cnt_used) {
		this.tag_cnt_used = tag_cnt_used;
	}
	public int getIdx() {
		return idx;
	}
	public void setIdx(int idx) {
		this.idx = idx;
	}
	public int getTag_cnt() {
		return tag_cnt;
	}
	public int getMenu_type() {
		return menu_type;
	}
	public void setMenu_type(int menu_type) {
		this.menu_type = menu_type;
	}
	public int getTitle_img_id() {
		return title_img_id;
	}
	public void setTitle_img_id(int title_img_id) {
		this.title_img_id = title_img_id;
	}
	public void setTitle_color_id(int title_color_id) {this.title_color_id = title_color_id; }
	public String getTitle() {return title; }
	public void setTitle(String title) {
		this.title = title;
	}
	public String getWeb_url() {
		return web_url;
	}


	public void setWeb_url(String web_url) {
		this.web_url = web_url;
	}


	public DrawerItem(int idx)
	{
		this.idx = idx;
	}
	
	/**
	 * Also sets tag_cnt_used to true, so any count set here, even zero, is flagged as in use until
	 * setTag_cnt_used(false) is called.
	 */
	public void setTag_cnt(int tag_cnt) 
	{ 
		tag_cnt_used = true;
		this.tag_cnt = tag_cnt;
	}
	
	/**
	 * When the stored id equals Globals.DATA_COUNT_NONE, it is overwritten with R.color.black and
	 * kept, so this getter changes the field on first read.
	 */
	public int getTitle_color_id() { 
		if (Globals.DATA_COUNT_NONE == this.title_color_id) {this.title_color_id = R.color.black;} 
		return this.title_color_id;
	}
}
