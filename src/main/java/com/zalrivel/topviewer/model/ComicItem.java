/*
 * Holds one comic title's listing data as received from the server, with a setter for each field
 * and getters that derive values from them. The fields comic_icon, comic_type, view_status and
 * comic_genre are bit masks that the is* methods test with the private constants, while
 * ep_last_upd and ep_last_type are compared for exact values. The three image URL builders share
 * one pattern: an absolute http or https path is used as is, a relative path gets
 * Globals.sharedInstance().uriServer() in front, and a null path falls back to a fixed folder.
 * Each then appends idx, the AppController image suffix and an adult flag. Date strings use the
 * yyyy-MM-dd HH:mm:ss pattern and are parsed when set or when read.
 */
package com.zalrivel.topviewer.model;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.Globals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ComicItem {

	/**
	 * Bits of comic_icon; isNew and isAdult mask out the first two, and the adult bit decides the
	 * adult flag on every image URL.
	 */
	private final static int COMIC_ICON_TYPE_NEW = 0x01;
	private final static int COMIC_ICON_TYPE_ADULT = 0x02;
	private final static int COMIC_ICON_TYPE_MD_RECOMMEND = 0x04;
	private final static int COMIC_ICON_TYPE_TENDY = 0x40; // COMIC_TYPE_FREETOON 과 같은 값. 쓰이지는 않음.
	
	/**
	 * Bits of comic_type, tested one by one by isPublication, isRanking and isCompletion.
	 */
	private final static int COMIC_TYPE_WEEKLY = 0x01;
	private final static int COMIC_TYPE_PUBLICATION = 0x08;
	private final static int COMIC_TYPE_RANKING = 0x10;
	private final static int COMIC_TYPE_COMPLETION = 0x20;
	private final static int COMIC_TYPE_FREETOON = 0x40;
	
	/**
	 * Values of ep_last_type, compared for equality rather than as bits; only the delay and stop
	 * notice values are checked in this class.
	 */
	private final static int LAST_EP_TYPE_NORMAL = 0x01;
	private final static int LAST_EP_TYPE_PROLOGUE = 0x02;
	private final static int LAST_EP_TYPE_EPILOGUE = 0x03;
	private final static int LAST_EP_TYPE_SHOW_ALL = 0x04;	// 통합보기(구독) 전용
	private final static int LAST_EP_TYPE_AD = 0x05;	// 광고 최신화(구독) 전용
	private final static int LAST_EP_TYPE_DELAY_NOTICE = 0x60;
	private final static int LAST_EP_TYPE_STOP_NOTICE = 0x61;
	private final static int LAST_EP_TYPE_NOTICE = 0x62;
	private final static int LAST_EP_TYPE_UPDATE = 0x63;
	
	/**
	 * Bits of view_status; isReply masks out VIEW_STATUS_TYPE_REPLY.
	 */
	private final static int VIEW_STATUS_TYPE_NORMAL = 0x01;
	private final static int VIEW_STATUS_TYPE_APP_CONTENT = 0x04;	// 콘텐츠가 앱인 경우 해당
	private final static int VIEW_STATUS_TYPE_WEB_CONTENT = 0x08;	// 콘텐츠가 웹뷰인 경우 해당
	private final static int VIEW_STATUS_TYPE_REPLY = 0x20;		// 불량댓글 감지 표시
	
	/**
	 * Value of ep_last_upd that marks the latest episode as new; it is static but not final, so
	 * isUpdated and both notice checks compare against whatever it holds at call time.
	 */
	private static int UPDATEED = 0x01;
	
	private int idx;								// 서비스 번호
	
	private boolean favor;
	private int view_cnt;							// 열람횟수
	private int sum_coin;							// 총 코인수
	private int ep_last_upd;						// 최신 연재 여부
	private int ep_last_type;						// 최신 회차 타입 ( 1:연재, 2:prologue, 3:epilogue )
	/**
	 * Starts as the object's creation time and is replaced only by a successful parse, so
	 * getEp_last_upd_dt does not return null.
	 */
	private Date ep_last_upd_dt = new Date();				// 최신 연재 날짜
	private int total_count;						// 전체회차
	private int collect_count;						// 열람회차
	public int Order;
	private int comic_genre; 						// 장르 비트 플래그
	private int induce_status;
	
	private int comic_icon;							// 성인/신규 비트 플래그
	private int comic_type;							// 연재/랭킹/완결 비트 플래그
	private int view_status;
	private int comic_weekly;						// 요일별 코믹
	private int content_type;

	private String comic_id;						// 서비스명
	private String comic_name;						// 라인업명
	private String thumbnail_path;					// 썸네일
	private String thumbnail_grid_path;
	private String banner_path;
	private String wide_banner_path;
	private String favor_date;						// 관심설정 날짜
	private String view_cnt_text;					// 열람카운트
	private String comic_desc;						// 작품소개글
	private String comic_author;
	private String induce_desc;
	
	public float Rating;
	
	public long Reg_dt;						
	
	/**
	 * idx has no setter, so the value given here is the one appended to every image URL.
	 */
	public ComicItem(int _idx)
	{
		idx = _idx;
	}
	
	public void setFavor(boolean _favor) {this.favor = _favor;}
	public void setView_cnt(int _view_cnt) {this.view_cnt = _view_cnt;}
	public void setSum_coin(int _sum_coin) {this.sum_coin = _sum_coin;}
	public void setEp_last_upd(int _ep_last_upd) {this.ep_last_upd = _ep_last_upd;}
	public void setTotal_count(int _total_count) {this.total_count = _total_count;}
	public void setCollect_count(int _collect_count) {this.collect_count = _collect_count;}
	public void setComic_genre(int _comic_genre) {this.comic_genre = _comic_genre;}
	public void setInduce_status(int _induce_status) {this.induce_status = _induce_status;}
	public void setComic_icon(int _comic_icon) {this.comic_icon = _comic_icon;}
	public void setComic_type(int _comic_type) {this.comic_type = _comic_type;}
	public void setView_status(int _view_status) {this.view_status = _view_status;}
	public void setComic_weekly(int _comic_weekly) {this.comic_weekly = _comic_weekly;}
	public void setContent_type(int _content_type) {this.content_type = _content_type;}
	public void setEp_last_type(int _ep_last_type) {this.ep_last_type = _ep_last_type;}
	public void setComic_id(String _comic_id) {this.comic_id = _comic_id;}
	public void setComic_name(String _comic_name) {this.comic_name = _comic_name;}
	public void setThumbnail_grid_path(String _grid_thumb_img_path) {this.thumbnail_grid_path = _grid_thumb_img_path;}
	public void setThumbnail_path(String _thumbnail_path) {this.thumbnail_path = _thumbnail_path;}
	public void setBanner_path(String _banner_path) {this.banner_path = _banner_path;}
	public void setWide_banner_path(String _wide_banner_path) {this.wide_banner_path = _wide_banner_path;}
	public void setFavor_date(String _favor_date) {this.favor_date = _favor_date;}
	public void setView_cnt_text(String _view_cnt_text) { this.view_cnt_text = _view_cnt_text; }
	public void setComic_desc(String _comic_desc) { this.comic_desc = _comic_desc; }
	public void setComic_author(String _comic_author) { this.comic_author = _comic_author; }
	public void setInduce_desc(String _induce_desc) { this.induce_desc = _induce_desc; }
	/**
	 * Skips parsing when the string is null or its length equals Globals.STRING_LENGTH_EMPTY; if
	 * parsing fails, the stack trace is printed and the earlier date is kept.
	 */
	public void setEp_last_upd_dt(String _ep_last_upd_dt) {
		if (_ep_last_upd_dt != null && Globals.STRING_LENGTH_EMPTY != _ep_last_upd_dt.length()) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				ep_last_upd_dt = formatter.parse(_ep_last_upd_dt);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public int getIdx() { return this.idx; }
	public int getComic_weekly() {return this.comic_weekly;}
	public int getContent_type() {return this.content_type;}
	public int getInduce_status() { return this.induce_status; }
	public int getView_cnt() {return this.view_cnt;}
	public int getSum_coin() {return this.sum_coin;}
	/**
	 * Total episodes minus episodes read, for example 10 - 4 = 6.
	 */
	public int getUnreadCount() {return this.total_count- this.collect_count;}
	/**
	 * Rounds the read share to a whole percent by adding 0.5 before the int cast, for example 3 of
	 * 7 gives 42.857 + 0.5 = 43.357, which becomes 43.
	 */
	public int getCollectPercent() {return (int)((float)this.collect_count / (float)this.total_count * 100f + 0.5);}
	public String getComic_id() {return this.comic_id;}
	public String getComic_name() {return this.comic_name;}
	public String getComic_desc() {return this.comic_desc; }
	public String getComic_author() {return this.comic_author; }
	public String getInduce_desc() {return this.induce_desc; }
	public String getView_cnt_text() {return this.view_cnt_text;}
	public String getFavor_date() {return this.favor_date;}
	
	public Date getEp_last_upd_dt() {return this.ep_last_upd_dt;}
	
	/**
	 * Parses favor_date again on each call with a new formatter; it returns null when the string
	 * is null, has the empty length, or fails to parse.
	 */
	public Date getFavoriteDate() {
		Date dt = null;
		
		if(null != getFavor_date() && Globals.STRING_LENGTH_EMPTY != getFavor_date().length() ) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			try {
				dt = formatter.parse(getFavor_date());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return dt;
	}
	
	/**
	 * For example, thumbnail_path "/img/t/" and idx 42 give uriServer() + "/img/t/42" + suffix +
	 * "&adult=0" for a non-adult comic; a null path uses "/img/co_thumb1/" instead.
	 */
	public String getThumbnailUrl() {
		String thumb_img;

		if(null != thumbnail_path){
			if(thumbnail_path.startsWith("http://") || thumbnail_path.startsWith("https://")){
				thumb_img = thumbnail_path + idx + AppController.getInstance().getImageUrlSuffix();
			}
			else{
				thumb_img = Globals.sharedInstance().uriServer() + thumbnail_path + idx + AppController.getInstance().getImageUrlSuffix();
			}
		}
		else {
			thumb_img = Globals.sharedInstance().uriServer() + "/img/co_thumb1/" + idx + AppController.getInstance().getImageUrlSuffix();
		}

		String adultParam = "&adult=";

		if (isAdult()) {
			adultParam += "1";
		} else {
			adultParam += "0";
		}

		thumb_img += adultParam;

		return thumb_img;
	}
	
	/**
	 * Builds its own adult flag only in the grid-path branch, because the fallback to
	 * getThumbnailUrl already returns a URL ending in the flag, so the flag is never added twice.
	 */
	public String getGridThumbnailUrl() {
		String grid_thumb_img;

		if (thumbnail_grid_path != null) {
			if (thumbnail_grid_path.startsWith("http://") || thumbnail_grid_path.startsWith("https://")) {
				grid_thumb_img = thumbnail_grid_path + idx + AppController.getInstance().getImageUrlSuffix();
			} else {
				grid_thumb_img = Globals.sharedInstance().uriServer() + thumbnail_grid_path + idx + AppController.getInstance().getImageUrlSuffix();
			}
			String adultParam = "&adult=";
			
			if (isAdult()) {
				adultParam += "1";
			} else {
				adultParam += "0";
			}

			grid_thumb_img += adultParam;
		} else {
			grid_thumb_img = getThumbnailUrl();
		}

		return grid_thumb_img;
	}
	
	/**
	 * Same pattern as getThumbnailUrl with "/img/co_thumb2/" as the fallback folder; the
	 * parentheses in the absolute branch still yield plain string concatenation of idx and the
	 * suffix.
	 */
	public String getBannerUrl() {
		String banner_img;

		if(null != this.banner_path){
			if(this.banner_path.startsWith("http://") || this.banner_path.startsWith("https://")){
				banner_img = banner_path + (idx + AppController.getInstance().getImageUrlSuffix());
			}
			else{
				banner_img = Globals.sharedInstance().uriServer() + banner_path + idx + AppController.getInstance().getImageUrlSuffix();
			}
		}
		else {
			banner_img = Globals.sharedInstance().uriServer() + "/img/co_thumb2/"  + idx + AppController.getInstance().getImageUrlSuffix();
		}

		String adultParam = "&adult=";

		if (isAdult()) {
			adultParam += "1";
		} else {
			adultParam += "0";
		}

		banner_img += adultParam;

		return banner_img;
	}
	
	public boolean isPublication() {
		return COMIC_TYPE_PUBLICATION == (this.comic_type & COMIC_TYPE_PUBLICATION);
	}

	public boolean isRanking() {
		return COMIC_TYPE_RANKING == (this.comic_type & COMIC_TYPE_RANKING);
	}

	public boolean isCompletion() {
		return COMIC_TYPE_COMPLETION == (this.comic_type & COMIC_TYPE_COMPLETION);
	}

	public boolean isReply() {
		return VIEW_STATUS_TYPE_REPLY == (this.view_status & VIEW_STATUS_TYPE_REPLY);
	}

	/**
	 * Tests ep_last_upd for exact equality, not as a bit, so a value such as 3 counts as not
	 * updated.
	 */
	public boolean isUpdated() {
		return UPDATEED == this.ep_last_upd;
	}

	/**
	 * Requires both the updated marker and an exact ep_last_type of 0x60; the stop-notice check
	 * below works the same way with 0x61.
	 */
	public boolean isDelayNotice() {
		return UPDATEED == this.ep_last_upd && LAST_EP_TYPE_DELAY_NOTICE == this.ep_last_type;
	}

	public boolean isStopNotice() {
		return UPDATEED == this.ep_last_upd && LAST_EP_TYPE_STOP_NOTICE == this.ep_last_type;
	}
	
	/**
	 * Every bit of flag must be set, for example genre 0x05 matches flag 0x04 but not flag 0x06; a
	 * flag of 0 always matches.
	 */
	public boolean isCategory(int flag) { // 장르 비트 플래그에 flag 가 모두 포함되는지
		return ((comic_genre & flag) == flag);
	}

	
	public boolean isNew() {
		return COMIC_ICON_TYPE_NEW == (this.comic_icon & COMIC_ICON_TYPE_NEW);
	}

	public boolean isAdult() {
		return COMIC_ICON_TYPE_ADULT == (this.comic_icon & COMIC_ICON_TYPE_ADULT);
	}

	public boolean isFavor() {
		return this.favor;
	}
}
