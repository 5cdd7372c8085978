/*
 * Feeds a carousel of teaser cards to a ViewPager and makes it look endless. The page count is
 * three times the item list, and each page maps to an item by its position modulo the list size. A
 * page-change listener jumps back toward the middle copy when the pager nears either end, then
 * replays an appear animation. Each card shows artwork, text and badges from its item. Tapping a
 * card routes by the item's link target, and the heart button toggles a favourite on the server,
 * asking the user to log in first when needed. setData replaces the list and rebuilds every page.
 */
package com.zalrivel.topviewer.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.BaseActivity;
import com.zalrivel.topviewer.EpisodeActivity;
import com.zalrivel.topviewer.EpisodeBaseActivity;
import com.zalrivel.topviewer.EpisodeTabMainActivity;
import com.zalrivel.topviewer.HomeFragment;
import com.zalrivel.topviewer.InduceOpenDialog;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.WebpageActivity;
import com.zalrivel.topviewer.model.TeaserItem;
import com.zalrivel.topviewer.util.DisplayManager;
import com.zalrivel.topviewer.util.ExtViewPager;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// Home 추천 작품 리스트를 위한 아답터
public class HomeSwipeViewPagerAdapter extends PagerAdapter {
	/**
	 * True while the appear animation runs; startAnim checks it so that a wrap jump or a data
	 * reset during an animation does not start a second one.
	 */
	boolean _pager_anim_flag = false;
	/**
	 * Attached to the pager by the constructor and again by setData; only onPageScrolled does any
	 * work.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// For a list of 4, the middle copy starts at page 4 and the last page is 11, since
			// getCount returns 12.
			int defaultPosition = _data.size() * 1;// 초기위치 ( 리스트 사이즈 )
			int lastPosition = _data.size() * 3 - 1;// 마지막 위치

			int dataSize = _data.size();

			// 양 끝에 도달하면 가운데 영역으로 되돌려 무한 스크롤처럼 보이게 함
			if(dataSize == 0){
				return;
			}
			else if(dataSize == 1){
				// getCount returns 1 for a single item, so the pager is held on its only page.
				_pager.setCurrentItem(0,false);
				return;
			}
			else if(dataSize > 1){
				if (position == 0) {
					// Reaching page 0 jumps without animation into the middle copy; with 4 items
					// this is page 5, which shows item 5 % 4 = 1.
					_pager.setCurrentItem(dataSize * 1 + position + 1, false);
					startAnim();
				} else if (position >= lastPosition) {
					// At the last page (11 for 4 items) it jumps to page 3, which shows the same
					// item, because 11 % 4 and 3 % 4 are both 3.
					_pager.setCurrentItem(defaultPosition - 1, false);
					startAnim();
				}
			}
		}
	};
	

	Context _mContext;
	ExtViewPager _pager;
	/**
	 * The adapter's own copy of the teasers; every page index is reduced modulo its size.
	 */
	ArrayList<TeaserItem> _data = new ArrayList<TeaserItem>();
	/**
	 * Card size in pixels. It is set once here and applied to every page's layout and to the image
	 * request.
	 */
	int _i_width, _i_height;

	public HomeSwipeViewPagerAdapter(Context context, ExtViewPager pager) {
		_mContext = context;
		_pager = pager;
		addPageChangeListener();

		int d_width = DisplayManager.getDisplaySize(context).width;
		// Takes a margin of screen width times HomeFragment's ratio off each side; for example, a
		// 1080 px screen with a ratio of 0.1 gives 1080 - 108 * 2 = 864 px, and the height becomes
		// 864 * 1.2 = 1036 px after truncation.
		_i_width = d_width - (int) (d_width * HomeFragment._VIEWPAGER_WIDTH_RATIO) * 2;//사이즈 조정
		_i_height = (int) (_i_width * 1.2);
	}

	public void setData(ArrayList<TeaserItem> data) {
		// Skips the copy when the caller passes this adapter's own list, since clearing it first
		// would also empty the source.
		if (_data != data) {
			_data.clear();
			_data.addAll(data);
		}

		// Clears the pager's listeners and then adds the wrap listener again, so repeated setData
		// calls re-register it instead of adding more copies.
		removePageChangeListener();
		addPageChangeListener();


		// Because getItemPosition always returns POSITION_NONE, this destroys every live page and
		// builds it again from the new data.
		super.notifyDataSetChanged();

		startAnim();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The pager only asks for pages when getCount is above zero, so the divisor is never zero;
		// with 4 items, page 6 shows item 2.
		final int realPos = position % _data.size();
		// Inflated without a parent; the page is attached to the pager by addView at the end of
		// this method.
		View view = LayoutInflater.from(_mContext).inflate(R.layout.fragment_home_swipeview_contents,
				null);

		final ImageView teaser_img = (ImageView) view.findViewById(R.id.imageView_thumb);
		final ImageButton favor = (ImageButton) view.findViewById(R.id.button_heart);

		final TeaserItem item = _data.get(realPos);
		final String image_url = item.getImage_url();
		String sTitle = item.getTitle();
		String sDescription = item.getDescription();
		boolean isAdult = item.isAdult();
		String sFavorCountText = item.getFavor_count_text();
		int iComic_genre = item.getComic_genre();
		String sRating = item.getRating();
		String sD_day = item.getD_day_text();

		FrameLayout rounded_view = (FrameLayout) view.findViewById(R.id.thumb_layout);
		ViewGroup.LayoutParams f_Params = rounded_view.getLayoutParams();
		f_Params.height = _i_height;
		rounded_view.setLayoutParams(f_Params);

		ViewGroup.LayoutParams teaser_Params = teaser_img.getLayoutParams();// set Image height
		teaser_Params.height = _i_height;
		teaser_img.setLayoutParams(teaser_Params);

		// Posted to run later on the UI thread, and skipped if the main activity is gone or
		// finishing, so no image load starts for a closed screen.
		teaser_img.post(new Runnable() {
			@Override
			public void run() {
				if (AppController.getInstance().getMainActivity() == null
						|| AppController.getInstance().getMainActivity().isFinishing()) {
					return;
				}
				// Requests the image at the card size, caches the source download on disk, and
				// shows a placeholder until the image arrives.
				Glide.with(_mContext).load(image_url).override(_i_width, _i_height).diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.placeholder(R.drawable.no_img_long_height).dontAnimate().into(teaser_img);
				teaser_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		});

		TextView title = (TextView) view.findViewById(R.id.textView_title);
		TextView description = (TextView) view.findViewById(R.id.textView_description);
		TextView category = (TextView) view.findViewById(R.id.textView_category);
		ImageView adultIcon = (ImageView) view.findViewById(R.id.imageView_adult_icon);

		adultIcon.setVisibility(true == isAdult ? View.VISIBLE : View.INVISIBLE);

		title.setText(sTitle);
		description.setText(sDescription);

		String categoryName = item.getItemCategory(_mContext, iComic_genre);
		// getItemCategory can return the literal text "null"; the label is then hidden but keeps
		// its space in the layout.
		if (!categoryName.equals("null")) {
			category.setText(categoryName);
		} else {
			category.setVisibility(View.INVISIBLE);
		}

		View popular_comics = view.findViewById(R.id.popular_comic);
		View cominsoon_comics = view.findViewById(R.id.comingsoon_comic);

		// Event teasers hide both badge groups and the heart, and no favourite click handler is
		// attached to them.
		if(item.isEvent()){
            popular_comics.setVisibility(View.INVISIBLE);
            cominsoon_comics.setVisibility(View.INVISIBLE);
            favor.setVisibility(View.INVISIBLE);
		}
		else {
			// Banner type 8 shows the coming-soon badge, and only when a D-day text exists; every
			// other type shows the popularity badge with the favourite count and the rating.
			if (8 == item.getBanner_type2()) {
				popular_comics.setVisibility(View.INVISIBLE);
				if (sD_day == null) {
					cominsoon_comics.setVisibility(View.INVISIBLE);
				} else {
					cominsoon_comics.setVisibility(View.VISIBLE);
					TextView d_day = (TextView) view.findViewById(R.id.textView_d_day);
					d_day.setText(sD_day);
				}
			} else {
				popular_comics.setVisibility(View.VISIBLE);
				cominsoon_comics.setVisibility(View.INVISIBLE);
				TextView view_cnt = (TextView) view.findViewById(R.id.textView_view_cnt);
				TextView rating = (TextView) view.findViewById(R.id.textView_rating);
				view_cnt.setText(sFavorCountText);
				rating.setText(sRating);
			}

			if (item.isFavor()) {
				favor.setImageResource(R.drawable.ic_teaser_favor_on);
			} else {
				favor.setImageResource(R.drawable.ic_teaser_favor_off);
			}

			favor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does nothing unless there is a current BaseActivity to host the login
					// prompt.
					final BaseActivity baseActivity = AppController.getInstance().getCurrentBaseActivity();
					if (baseActivity != null) {
						if(!AppController.getLoginUser().isLogin()){
							// If the user is not logged in, the favourite toggle is sent once after
							// login, after an open episode list has reloaded.
							baseActivity.showLogin(new BaseActivity.LoginListener() {
								@Override
								public void onLoginSucceed(String message) {
									// Update EpisodeActivity
									EpisodeActivity listActivity = AppController.getInstance().getEpisodeActivity();
									if(listActivity != null) {
										listActivity.requestEpisodeItems(new EpisodeBaseActivity.EpisodeListUpdateListener() {
											@Override
											public void onEpisodeListUpdated() {
												requestFavor(realPos, favor);
											}
										});
									}
									// Update EpisodeTabActivty
                                    EpisodeTabMainActivity activity = AppController.getInstance().getEpisodeTabMainActivity();
									if(activity != null) {
										activity.requestEpisodeItems(new EpisodeBaseActivity.EpisodeListUpdateListener() {
											@Override
											public void onEpisodeListUpdated() {
												// Sends the request only when there is no episode
												// list screen, because that screen already sends it
												// from its own callback.
												if(listActivity == null) requestFavor(realPos, favor);
											}
										});
									}
									// When neither episode screen is open, the toggle is sent
									// right after login.
									if(listActivity == null && activity == null) requestFavor(realPos, favor);
								}
								@Override
								public void onLoginFailed(String message) { }
							});
						}
						else {
							requestFavor(realPos, favor);
						}
					}
				}
			});
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turns off the teaser timer through AppController before acting on the tap.
				AppController.getInstance().set_teaser_timer_run(false);
				teaserActionProc(item);
			}
		});

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A drag also turns off the teaser timer; returning false leaves the event to the
				// click handler and to the pager's own swipe handling.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					AppController.getInstance().set_teaser_timer_run(false);
				}
				return false;
			}
		});

		((ViewPager) container).addView(view);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	// for removing cache, return position_none on getItemPosition
	@Override
	public int getItemPosition(Object object) {
		// Marks every page as changed, so notifyDataSetChanged recreates all pages instead of
		// keeping views bound to old items.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		//아이템이 하나일때는 count에서만 예외처리 이외 처리 기존동일
		return _data.size() != 1 ? _data.size() * 3 : 1;
	}

	/**
	 * pos is the real item index captured when the page was built. Sends the opposite of the
	 * item's current favourite state for its comic. The reply then updates the item, the heart
	 * icon and AppController's favourite record, keyed by link URL.
	 */
	private void requestFavor(final int pos, final ImageButton favor) {
		ToptoonRequestManager server = new ToptoonRequestManager();
		server.RequestFavoriteItem(new ToptoonRequestManager.ToptoonRequestListener(){
			@Override
			public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
				if(json != null){
					try {
						// Server messages in the reply go to Utils.GlobalMessageProc before the
						// result is checked.
						Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);

						// Only a reply of request type 210 with result true changes local state.
						// f_flag is applied only when present; otherwise the icon is redrawn from
						// the unchanged flag.
						if(210 == requestType){
							if(json.getBoolean("result")){
								if(!json.isNull("f_flag")) {
									_data.get(pos).setFavor(json.getInt("f_flag"));
								}
								if (_data.get(pos).isFavor()) {
									favor.setImageResource(R.drawable.ic_teaser_favor_on);
								} else {
									favor.setImageResource(R.drawable.ic_teaser_favor_off);
								}

								AppController.getInstance().setFavorComicItems(_data.get(pos).getLink_url(), _data.get(pos).isFavor());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, _data.get(pos).getComic_idx(), !_data.get(pos).isFavor());// 좋아요 상태값 변경
	}

	/**
	 * Routes a tapped teaser by its link target. 1 opens the URL in WebpageActivity, 2 hands it to
	 * an outside app through ACTION_VIEW, 3 opens the charge screen after a login if one is
	 * needed, and 4 opens the comic's episode list or an induce dialog. Target 0, any other value,
	 * or no current BaseActivity does nothing.
	 */
	public void teaserActionProc(final TeaserItem item) {
		final BaseActivity baseActivity = AppController.getInstance().getCurrentBaseActivity();
		if (baseActivity == null || item.getLink_target() == 0) {
			return;
		}

		int nLinkTarget = item.getLink_target();
		if (1 == nLinkTarget) {// 내부
			String urlString = item.getLink_url();
			Intent i = new Intent(baseActivity, WebpageActivity.class);
			i.putExtra("url", urlString);
			baseActivity.startActivity(i);
		} else if (2 == nLinkTarget) {// 외부
			String urlString = item.getLink_url();
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			baseActivity.startActivity(i);
		} else if (3 == nLinkTarget) {// 이용권 충전페이지
			if(!AppController.getLoginUser().isLogin()){
				baseActivity.showLogin(new BaseActivity.LoginListener() {
					@Override
					public void onLoginSucceed(String message) {
						baseActivity.showChargeActivity(null);
					}
					@Override
					public void onLoginFailed(String message) { }
				});
			}
			else{
				baseActivity.showChargeActivity(null);
			}
		} else if (4 == nLinkTarget) {// DB 웹툰내부페이지
			// Induce status 3 or 5 shows InduceOpenDialog for the comic instead of going straight
			// to its episode list.
			if (3 == item.getInduce_status() || 5 == item.getInduce_status()) {
				FragmentManager fragmentManager = AppController.getInstance().getCurrentBaseActivity()
						.getSupportFragmentManager();
				final InduceOpenDialog dlg = new InduceOpenDialog();
				dlg.setCancelable(true);
				dlg.setComicItem(item.getComic_idx(), item.getInduce_desc());
				dlg.show(fragmentManager, "INDUCEOPEN");
				dlg.setDialogListener(new InduceOpenDialog.InduceOpenDialogListener() {
					@Override
					public void setFavorite() {
						AppController.getInstance().setFavorComicItems(item.getLink_url(), true);
						// After marking the comic as a favourite in AppController, rebuilds every
						// page.
						notifyDataSetChanged();
					}
				});
			} else {
				baseActivity.showEpisodeListProc(baseActivity, item.getLink_url());
			}
		}
	}

	/**
	 * Plays the appear animation on the whole pager, and does nothing while _pager_anim_flag shows
	 * that one is already running.
	 */
	private void startAnim() {
		if (_pager_anim_flag)
			return;
		Animation anim = AnimationUtils.loadAnimation(_mContext, R.anim.pager_appear_anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				_pager_anim_flag = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				_pager_anim_flag = false;
			}
		});

		_pager.startAnimation(anim);
	}

	public void addPageChangeListener(){
		_pager.addOnPageChangeListener(pageChangeListener);
	}

	public void removePageChangeListener(){
		_pager.clearAllPageChangeListener();
	}

}
