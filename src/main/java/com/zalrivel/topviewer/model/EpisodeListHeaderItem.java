/*
 * Holds the header data of one comic's episode list: names, description, ratings kept as strings,
 * still images and several flag fields. getThumbnailString and getBannerUrlString build image URLs
 * from comicIdx the same way: an absolute path is used as is, a relative one is prefixed with
 * Globals.sharedInstance().uriServer(), a null one falls back to a fixed folder, and the
 * AppController suffix plus an adult flag taken from comicIconFlag are appended. The is* checks
 * read three different fields: comicIconFlag, contentType and comicType.
 */
package com.zalrivel.topviewer.model;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.Globals;

import java.util.ArrayList;

public class EpisodeListHeaderItem {
	/**
	 * The weekly, completion and TENDY tags are bits of comicType, the adult flag is a bit of
	 * comicIconFlag, and EPISODE_TYPE_PUBLICATION is compared against the whole of contentType;
	 * all are public static but not final.
	 */
	public static int EPISODE_HEADER_TAG_WEEKLY = 0x0001;
	public static int EPISODE_HEADER_TAG_COMPLETION = 0x0020;
	public static int EPISODE_HEADER_TAG_TENDY = 0x0040;
	public static int EPISODE_TYPE_PUBLICATION = 0x0004;
	public static int EPISODE_ADULT_FLAG = 0x0002;
	
	private int viewStatus;
	private int comicIdx;	// pk
	private int epShowType;
	private int weekly;
	private int contentType;
	
	/**
	 * 뷰에 바인딩되는 데이터
	 */
	private String comicName;
	private String comicAuthor;
	private String comicDesc;
	private String induceDesc;
	private String viewCnt;
	private String pdRating; // pd 평점 (string 값으로 사용 중)
	private String rating; // 일반 평점 (string 값으로 사용 중)

	private String epThumbnailPath;
	
	private String epBannerPath;
	
	/**
	 * Starts as an empty list, but setStillImgItems swaps in the caller's list object, so later
	 * changes the caller makes to that list show up here.
	 */
	private ArrayList<StillImageItem> stillImgItems = new ArrayList<StillImageItem>();
	
	private int genreType;
	
	private int induceStatus;
	
	private int comicIconFlag;
	private int comicType;

	public boolean isFreeToday() {return freeToday;}
	public void setFreeToday(boolean freeToday) {this.freeToday = freeToday;}

	private boolean freeToday;

	private boolean favor;
	public boolean isFavor() {
		return favor;
	}

	public void setFavor(boolean favor) {
		this.favor = favor;
	}

	/**
	 * 생성자
	 */
	public EpisodeListHeaderItem() {
		
	}
	
	public int getComicIdx() {
		return comicIdx;
	}
	public void setComicIdx(int comicIdx) {
		this.comicIdx = comicIdx;
	}
	public void setComicType(int iValue) {this.comicType = iValue;}
	public int getViewStatus() {return viewStatus;}
	public void setViewStatus(int viewStatus) {
		this.viewStatus = viewStatus;
	}
	public int getEpShowType() {return epShowType;}
	public void setEpShowType(int epShowType) {
		this.epShowType = epShowType;
	}
	public int getWeekly() {return weekly;}
	public void setWeekly(int iValue) {this.weekly = iValue;}
	public void setComicIconFlag(int iValue) {this.comicIconFlag = iValue;}
	public void setContentType(int iValue) {this.contentType = iValue;}
	
	public int getInduceStatus() {return induceStatus;}
	public void setInduceStatus(int induceStatus) {
		this.induceStatus = induceStatus;
	}
	
	public int getGenreType() {return genreType;}

	public void setGenreType(int iValue) {this.genreType = iValue;}
	
	public String getComicName() {return comicName;}
	public void setComicName(String comicName) {
		this.comicName = comicName;
	}
	public String getComicAuthor() {return comicAuthor;}
	public void setComicAuthor(String comicAuthor) {
		this.comicAuthor = comicAuthor;
	}
	
	public String getComicDesc() {return comicDesc;}
	public void setComicDesc(String comicDesc) {
		this.comicDesc = comicDesc;
	}
	
	public String getViewCnt() {return viewCnt;}
	public void setViewCnt(String viewCnt) {
		this.viewCnt = viewCnt;
	}
	public void setEpThumbnailPath(String epThumbnailPath) {
		this.epThumbnailPath = epThumbnailPath;
	}
	public void setEpBannerPath(String epBannerPath) {
		this.epBannerPath = epBannerPath;
	}
	
	public String getInduceDesc() {return induceDesc;}
	
	public void setInduceDesc(String induceDesc) {
		this.induceDesc = induceDesc;
	}
	
	public String getPdRating() {return pdRating;}
	public void setPdRating(String pdRating) {
		this.pdRating = pdRating;
	}
	
	public String getRating() {return rating;}
	public void setRating(String rating) {
		this.rating = rating;
	}

	public ArrayList<StillImageItem> getStillImgItems() {return stillImgItems;}
	public void setStillImgItems(ArrayList<StillImageItem> stillImgItems) {
		this.stillImgItems = stillImgItems;
	}

	public String getThumbnailString() {
		String thumb_img;
		if (null != epThumbnailPath){
			if (epThumbnailPath.startsWith("http://") || epThumbnailPath.startsWith("https://")) {
				thumb_img = epThumbnailPath + comicIdx + AppController.getInstance().getImageUrlSuffix();
			} else {
				thumb_img = Globals.sharedInstance().uriServer() + epThumbnailPath + comicIdx + AppController.getInstance().getImageUrlSuffix();
			}
		}
		else{
			thumb_img = Globals.sharedInstance().uriServer() + "/img/co_thumb1/"  + comicIdx + AppController.getInstance().getImageUrlSuffix();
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
	 * Same steps as getThumbnailString but built from epBannerPath, with "/img/co_thumb2/" as the
	 * null fallback.
	 */
	public String getBannerUrlString() {
		String banner_img;
		if (null != epBannerPath){
			if (epBannerPath.startsWith("http://") || epBannerPath.startsWith("https://")) {
				banner_img = epBannerPath + comicIdx + AppController.getInstance().getImageUrlSuffix();
			} else {
				banner_img = Globals.sharedInstance().uriServer() + epBannerPath + comicIdx + AppController.getInstance().getImageUrlSuffix();
			}
		} else{
			banner_img = Globals.sharedInstance().uriServer() + "/img/co_thumb2/" + comicIdx + AppController.getInstance().getImageUrlSuffix();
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
	
	
	
	
	public boolean isAdult() {
		return EPISODE_ADULT_FLAG == (this.comicIconFlag & EPISODE_ADULT_FLAG);
	}
	
	/**
	 * Compares the whole contentType for equality, so a value of 0x05 is false even though it
	 * contains the 0x04 bit.
	 */
	public boolean isSubscription() {
		return EPISODE_TYPE_PUBLICATION == (this.contentType);
	}
	
	public boolean isWeekly() {
		return EPISODE_HEADER_TAG_WEEKLY == (this.comicType & EPISODE_HEADER_TAG_WEEKLY);
	}
	
	public boolean isCompletion() {
		return EPISODE_HEADER_TAG_COMPLETION == (this.comicType & EPISODE_HEADER_TAG_COMPLETION);
	}
	
	public boolean isTendy() {
		return EPISODE_HEADER_TAG_TENDY == (this.comicType & EPISODE_HEADER_TAG_TENDY);
	}
}
