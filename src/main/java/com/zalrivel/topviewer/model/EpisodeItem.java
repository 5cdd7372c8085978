package com.zalrivel.topviewer.model;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.Globals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One episode of a comic; pay_type chooses among free, coin and free-when-favorited.
 */
public class EpisodeItem {

	private final static int	PAY_TYPE_FREE = 0;
	private final static int	PAY_TYPE_COIN = 1;
	private final static int	PAY_TYPE_FAVOR_FREE = 2; // 관심 설정 시 무료 회차

	private int ep_idx;										//회차번호
	private int comic_idx;
	private int episode_limit;
	private int pay_type;
	private Date publish_date;
	private boolean updated;
	private boolean packaged;
	
	public String Title;									//회차 타이틀
	public String Name;										//회차 제목
	public int Order;										//회차 정렬
	public String EpisodeId;								//회차 ID
	public String ComicId;									//코믹아이디
	public String AuthorComment;							//작가 코멘트
	public int EpisodeType;									//회차 타입
	public int Coin;										//회차가격
	
	public boolean Viewed;									//열람 회차
	public boolean Alive;									//생존 회차
	public boolean Publication;								//유료 회차
	public boolean NeedLogin;								//로그인 필요 회차
	public boolean NeedAdult;
	public boolean RightToLeft;								//오른쪽 에서 왼쪽으로 보기
	public boolean Show;									//노출
	
	public int D_Day;										/** 다음 회차 D-Day 표시 */
	
	private float rating;
	
	private String thumbnail_path;				// 썸네일 경로
	
	public EpisodeItem() {
		
	}
	
	public EpisodeItem(int _index, int _comic_idx) {
		this.ep_idx = _index;
		this.comic_idx = _comic_idx;
	}
	
	public void setUpdated(boolean _updated) {
		updated = _updated;
	}
	
	public void setPackaged(boolean _packaged) {
		packaged = _packaged;
	}
	
	public void setRating(float _rating) {
		rating = _rating;
	}
	
	public void setPayType(int iValue) {
		pay_type = iValue;
	}
	
	/**
	 * A string that fails to parse leaves the previous publish_date, which stays null if it was
	 * never set. A null argument is not checked here.
	 */
	public void setPublishDate(String _publish_date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		
		try {
			publish_date = sdf.parse(_publish_date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public int getComicIndex() {
		return comic_idx;
	}
	
	public int getEpisodeIndex() {
		return ep_idx;
	}
	
	public float getRating() {
		return rating;
	}
	
	public void setThumbnailPath(String iValue) {
		thumbnail_path = iValue;
	}
	
	
	/**
	 * 회차 제한 값 설정
	 * 
	 * @param iValue
	 *            set
	 */
	public void setEpisodeLimit(int iValue) {
		episode_limit = iValue;
	}

	/**
	 * 배포 날짜 스트링 반환
	 * 
	 * @return 배포 날짜를 String 타입으로 반환한다.
	 */
	public String getPublishDate() {
		// Formats as "yyyy.MM.dd"; publish_date must have been set first, since it is not
		// null-checked.
		SimpleDateFormat fmtDefault = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
		return fmtDefault.format(publish_date);
	}
	
	public String getThumbnailUrl() {
		String thumb_img;

		// thumbnail_path must be set before this call, since it is not null-checked. The URL is
		// path + comic_idx + "/" + ep_idx + suffix, e.g. 7 and 3 give ".../7/3" + suffix.
		if(thumbnail_path.startsWith("http://") || thumbnail_path.startsWith("https://")){
			thumb_img = thumbnail_path + comic_idx + "/" + ep_idx + AppController.getInstance().getImageUrlSuffix();
		}
		else{
			thumb_img = Globals.sharedInstance().uriServer() + thumbnail_path + comic_idx + "/" + ep_idx + AppController.getInstance().getImageUrlSuffix();
		}
		return thumb_img;
	}
	
	public boolean IsFreeItem() {
		return PAY_TYPE_FREE == pay_type ;
	}
	
	public boolean IsCoinItem() {
		return PAY_TYPE_COIN == pay_type ;
	}
	
	public boolean IsFavoriteFreeItem() {
		return PAY_TYPE_FAVOR_FREE == pay_type ;
	}
	
	public boolean isUpdated() {
		return updated;
	}
	
	public boolean isPackaged() {
		return packaged;
	}
	
	/**
	 * 회차 제한 여부
	 * 
	 * @return 제한 값이 1 이면 true
	 */
	public boolean isEpisodelimit() {
		// Only the exact value 1 counts; any other value means no limit.
		return episode_limit == 1;
	}
}
