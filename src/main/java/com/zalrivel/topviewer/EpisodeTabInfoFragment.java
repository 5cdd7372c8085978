/*
 * Shows one comic's details in a list header and its episodes below, and decides for each tapped
 * episode whether to open a viewer or first ask for login, adult status, coins or an unlimited
 * pass. The caller passes data in through setParam and setData. refreshComics then runs
 * updateData, which fills the header from _header_item and hands the sorted episodes to the
 * adapter. A tap goes through showEpisodeProcWithSessionCheck, then showEpisodeProc, then
 * optionally showCoinConfirm or showUnlimitedConfirm, and ends in showViewer. showViewer starts a
 * viewer with request code 1007, deducts coins locally and stores the last-viewed episode, and
 * onActivityResult handles the viewer's return. Most methods read and write the shared
 * _header_item and _episode_items.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.zalrivel.topviewer.adapter.EpisodeRenewalListAdapter;
import com.zalrivel.topviewer.adapter.StillSwipeViewPagerAdapter;
import com.zalrivel.topviewer.model.EpisodeItem;
import com.zalrivel.topviewer.model.EpisodeListHeaderItem;
import com.zalrivel.topviewer.model.StillImageItem;
import com.zalrivel.topviewer.util.CoinManageHelper;
import com.zalrivel.topviewer.util.DisplayManager;
import com.zalrivel.topviewer.util.ExtViewPager;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.ToptoonSessionManager;
import com.zalrivel.topviewer.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every header control; onClick tells them apart by comparing the
 * clicked view with each stored field.
 */
public class EpisodeTabInfoFragment extends EpisodeBaseFragment implements View.OnClickListener {
	/**
	 * Fraction of the display width used as left and right padding of the still pager; a 1080 px
	 * wide display gives (int)(1080 * 0.15) = 162.
	 */
	public final static double _VIEWPAGER_WIDTH_RATIO = 0.15d;

	private RelativeLayout _show_last_layout;
	private LinearLayout _show_more_story;

	private TextView _title;
	private TextView _author;

	private TextView _genre_rommance;
	private TextView _genre_drama;
	private TextView _genre_fantagy;
	private TextView _genre_omnibus;
	private TextView _genre_action;
	private TextView _genre_comic;
	private TextView _genre_horror;
	private TextView _genre_bl;

	private TextView _tag_weekly;
	private TextView _view_count;
	private TextView _pd_count;
	private TextView _user_count;
	private TextView _desc;

	private TextView _show_last_label;
	private TextView _last_episode_label;
	/**
	 * Stays null when no stored episode is found; the continue button then opens the first episode
	 * instead.
	 */
	private EpisodeItem _last_viewed_episode = null;

	private LinearLayout _favor_set_layout;
	private ImageView _favor_icon;
	private TextView _favor_label;

	private RelativeLayout _sort_btn;
	private RelativeLayout _show_type_btn;
	/**
	 * Loaded from preferences in onCreateView and rewritten in onActivityResult; when true,
	 * showViewer opens the webtoon viewer even for publication episodes.
	 */
	private boolean _is_force_vertical = false;
	/**
	 * False means descending by Order; the sort button flips it.
	 */
	private boolean _sort_asc = false;

	private ExtViewPager _still_pager;
	private StillSwipeViewPagerAdapter _still_pager_adapter;
	private RelativeLayout _show_still_img_layout;
	private ImageView _select_still_status_img;
	private ImageView _show_more_arrow_img;
	private boolean _is_thumbnail_type = false;
	/**
	 * Starting values only: updateStillContent recomputes the padding, and the height is replaced
	 * by the measured bitmap height, or reset to 300 on a load error.
	 */
	private int _viewpager_padding_size = 220;
	private int _still_img_height = 300;
	private boolean _is_show_still_img;

	private ListView _episode_list;

	private CoinManageHelper _coin_helper;

	/**
	 * The adapter is built over this same Vector, and setData refills it in place.
	 */
	private Vector<EpisodeItem> _episode_items = new Vector<EpisodeItem>();
	private EpisodeRenewalListAdapter _episode_list_adapter;
	private ImageView _thumbnail;
	private String _comic_id;
	/**
	 * Gives initHeaderView a non-null header to read genre and still items from before setData
	 * supplies real data.
	 */
	private EpisodeListHeaderItem _header_item = new EpisodeListHeaderItem();
	private SwingBottomInAnimationAdapter _ani_adapter;

	private View _root_view;
	private View _header_view;

	public EpisodeTabInfoFragment() {
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// The inflated tree is cached, so a later onCreateView call on this instance reuses the
		// header, the adapter and the still pager instead of rebuilding them.
		if (null == _root_view) {
			_root_view = inflater.inflate(R.layout.fragment_listview, container, false);
			initRefreshLayout(_root_view);
			// Must run before initCtrl, which attaches _header_view to the list.
			initHeaderView();
			initCtrl();

			_coin_helper = new CoinManageHelper();
			_coin_helper.init(AppController.getInstance().getEpisodeTabMainActivity());

			SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
			// Defaults to true when the key was never saved.
			_is_force_vertical = prefs.getBoolean("publication_vertical_view", true);
		}
		return _root_view;
	}

	private void initHeaderView() {
		// Inflated without a parent because initCtrl adds it to the list as a header.
		_header_view = getActivity().getLayoutInflater().inflate(R.layout.header_episode_renewal_info, null);

		_thumbnail = (ImageView) _header_view.findViewById(R.id.header_thumbnail);

		_title = (TextView)_header_view.findViewById(R.id.title);
		_author = (TextView)_header_view.findViewById(R.id.author);

		_genre_rommance = (TextView)_header_view.findViewById(R.id.genre_rommance);
		_genre_drama = (TextView)_header_view.findViewById(R.id.genre_drama);
		_genre_fantagy = (TextView)_header_view.findViewById(R.id.genre_fantagy);
		_genre_omnibus = (TextView)_header_view.findViewById(R.id.genre_omnibus);
		_genre_action = (TextView)_header_view.findViewById(R.id.genre_action);
		_genre_comic = (TextView)_header_view.findViewById(R.id.genre_comic);
		_genre_horror = (TextView)_header_view.findViewById(R.id.genre_horror);
		_genre_bl = (TextView)_header_view.findViewById(R.id.genre_bl);

		_tag_weekly = (TextView)_header_view.findViewById(R.id.tag_weekly);
		_view_count = (TextView)_header_view.findViewById(R.id.view_cnt);
		_pd_count = (TextView)_header_view.findViewById(R.id.pd_count);
		_user_count = (TextView)_header_view.findViewById(R.id.user_count);
		_show_last_layout = (RelativeLayout)_header_view.findViewById(R.id.show_last_layout);
		_show_last_label = (TextView)_header_view.findViewById(R.id.show_last_label);
		_last_episode_label = (TextView)_header_view.findViewById(R.id.last_episode_label);

		_favor_set_layout = (LinearLayout)_header_view.findViewById(R.id.favor_set_layout);
		_favor_icon = (ImageView)_header_view.findViewById(R.id.favor_icon);
		_favor_label = (TextView)_header_view.findViewById(R.id.favor_label);

		_sort_btn = (RelativeLayout)_header_view.findViewById(R.id.btn_sort);
		_show_type_btn = (RelativeLayout)_header_view.findViewById(R.id.btn_show_type);

		_show_still_img_layout = (RelativeLayout)_header_view.findViewById(R.id.show_still_layout);
		_select_still_status_img = (ImageView)_header_view.findViewById(R.id.select_still_img);
		_still_pager = (ExtViewPager)_header_view.findViewById(R.id.pager);
		_desc = (TextView)_header_view.findViewById(R.id.desc);
		_show_more_story = (LinearLayout)_header_view.findViewById(R.id.show_more_story);
		_show_more_arrow_img = (ImageView)_header_view.findViewById(R.id.img_arrow);

		// updateLastViewedEpisode later overwrites this label with the first-episode or continue
		// text.
		if (_sort_asc) {
			_show_last_label.setText(getString(R.string.episode_sort_asc));
		} else {
			_show_last_label.setText(getString(R.string.episode_sort_desc));
		}

		setHeaderViewGenre();
		// The pager adapter is created once here; updateStillContent later only gives it new data
		// and a page height.
		initStillPager(_header_item.getStillImgItems());

		_show_still_img_layout.setOnClickListener(this);
		_favor_set_layout.setOnClickListener(this);
		_show_last_layout.setOnClickListener(this);
		_sort_btn.setOnClickListener(this);
		_show_type_btn.setOnClickListener(this);
		_show_more_story.setOnClickListener(this);
	}

	/**
	 * Offers the favorite dialog only when the induce status equals 4 and the comic is not already
	 * a favorite; the dialog's setFavorite callback updates the header and adapter through
	 * updateFavorLayout(true).
	 */
	private void showInduceDailog() {
		//즐겨찾기 유도 다이얼로그.
		if (4 == _header_item.getInduceStatus() &&
				!_header_item.isFavor()) {
			FragmentManager fragmentManager = AppController.getInstance().getCurrentBaseActivity().getSupportFragmentManager();
			InduceOpenDialog dlg = new InduceOpenDialog();
			dlg.setCancelable(true);
			dlg.setComicItem(_header_item.getComicIdx(), _header_item.getInduceDesc());
			dlg.show(fragmentManager, "INDUCEOPEN");
			dlg.setDialogListener(new InduceOpenDialog.InduceOpenDialogListener() {
				@Override
				public void setFavorite() {
					updateFavorLayout(true);
				}
			});
		}
	}

	private void initCtrl() {
		_episode_list = (ListView)_root_view.findViewById(R.id.list_view);

		View bottom_view = getActivity().getLayoutInflater().inflate(R.layout.footer_copyright, null, false);
		// The header is added as non-selectable, but it still counts in the positions passed to
		// onItemClick.
		_episode_list.addHeaderView(_header_view, null, false);
		_episode_list.addFooterView(bottom_view);

		//adapter.
		_episode_list_adapter = new EpisodeRenewalListAdapter(getActivity(), _episode_items, false, false);
		// The animation wrapper is what the list displays, while item lookups and change
		// notifications go to _episode_list_adapter directly.
		_ani_adapter = new SwingBottomInAnimationAdapter(_episode_list_adapter);
		_ani_adapter.setAbsListView(_episode_list);
		_episode_list.setAdapter(_ani_adapter);

		_episode_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Removes the header offset; with one header, list position 3 maps to adapter
				// index 2.
				int sel_position = position - _episode_list.getHeaderViewsCount();
				final EpisodeItem item = _episode_list_adapter.getItem(sel_position);

				showEpisodeProcWithSessionCheck(item);
			}
		});
	}

	/**
	 * Orders episodes by their Order field, smallest first when ascending and reversed otherwise.
	 * Equal Orders return 0, and because Collections.sort is stable, tied items keep their
	 * relative order.
	 */
	public class EpisodeItemComparator implements Comparator<EpisodeItem> {
		private boolean _asc;

		public EpisodeItemComparator(boolean ascending) {
			super();
			_asc = ascending;
		}

		@Override
		public int compare(EpisodeItem lhs, EpisodeItem rhs) {
			if (_asc) {
				if (lhs.Order > rhs.Order) {
					return 1;
				} else if (lhs.Order < rhs.Order) {
					return -1;
				} else {
					return 0;
				}
			} else {
				if (lhs.Order < rhs.Order) {
					return 1;
				} else if (lhs.Order > rhs.Order) {
					return -1;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * A null header keeps the previous header item, and null items leave the list empty. Only the
	 * backing data changes here; nothing is displayed until refreshComics runs updateData.
	 */
	public void setData(EpisodeListHeaderItem headerItem, Vector<EpisodeItem> items) {
		if (null != headerItem) {
			_header_item = headerItem;
		}

		_episode_items.clear();
		if (null != items) {
			_episode_items.addAll(items);
		}
	}

	/**
	 * Each session outcome except a failed restore continues to showEpisodeProc. A failed restore
	 * opens login with no listener, so the episode is not opened afterwards, and a null item is
	 * ignored.
	 */
	private void showEpisodeProcWithSessionCheck(final EpisodeItem item) {
		if (null != item) {
			ToptoonSessionManager sessionManager = new ToptoonSessionManager(AppController.getInstance().getCurrentBaseActivity());
			sessionManager.checkSession(new ToptoonSessionManager.ToptoonSessionListener() {
				@Override
				public void onSessionCheckFinished() {

				}

				@Override
				public void onSessionActivated() {
					showEpisodeProc(item);
				}

				@Override
				public void onSessionDeactivated() {
					showEpisodeProc(item);
				}

				@Override
				public void onSessionRestoreSuccess() {
					showEpisodeProc(item);
				}

				@Override
				public void onSessionRestoreFail() {
					showLogin(null);
				}
			});
		}
	}

	/**
	 * Limited episodes are always rechecked. Viewed or login-free episodes open at once.
	 * Logged-out users go through login and then a list reload. Logged-in users face an adult
	 * check when required, then either the unlimited-pass path for limited episodes or the free,
	 * favorite-free or coin path for the rest.
	 */
	private void showEpisodeProc(final EpisodeItem item) {
		if (item.isEpisodelimit()) {
			item.Viewed = false;	//제한 회차는 열람 여부를 무시하고 다시 확인한다.
		}

		if(item.Viewed) {
			showViewer(item);
		} else {
			if(item.NeedLogin) {
				//로그인이 되어있는지 확인.
				if( AppController.getLoginUser().isLogin() ) {
					if( item.NeedAdult ) {
						//성인유저인지 확인, 확인후 구매가격 사용자 동의.
						if(AppController.getLoginUser().isAdultUser()) {
							if(item.isEpisodelimit()) {
								showUnlimitedConfirm(item);
							} else {
								// An episode that is free only for favorites opens without coins
								// only while _header_item marks the comic as a favorite.
								if( (item.IsFavoriteFreeItem() && true == _header_item.isFavor()) ||
										item.IsFreeItem()) {
									showViewer(item);
								} else {
									showCoinConfirm(item);
								}
							}
						} else {
							Utils.ShowMessageDialog(getActivity(), R.string.msg_need_adult);
						}
					} else {
						//에피소드에 금액이 설정되어 있으면 사용자에게 동의를 받는다.
						if(item.isEpisodelimit()) {
							showUnlimitedConfirm(item);
						} else {
							if( item.IsFavoriteFreeItem() && true == _header_item.isFavor() ) {
								showViewer(item);
							} else if(!item.IsFreeItem()) {
								showCoinConfirm(item);
							} else {
								showViewer(item);
							}
						}
					}
				} else {
					//로그인을 시키도록, 로그인이 되면 현재 구매해야할 에피소드의 구매를 이어서 진행하도록 한다.
					final String tempEpisodeId = item.EpisodeId;
					showLogin(new BaseActivity.LoginListener() {
						@Override
						public void onLoginSucceed(String message) {
							//에피소드 리스트를 다시 로딩한다.
							final EpisodeTabMainActivity activity = AppController.getInstance().getEpisodeTabMainActivity();
							if( null != activity ) {
								activity.requestEpisodeItems(new EpisodeBaseActivity.EpisodeListUpdateListener() {
									@Override
									public void onEpisodeListUpdated() {
										// If the id is not in the reloaded list, getCurrentEpisode
										// yields null and nothing opens.
										AppController.getInstance().setCurrentEpisode(tempEpisodeId);
										final EpisodeItem newEpisodeItem = AppController.getInstance().getCurrentEpisode();
										if( null != newEpisodeItem ) {
											showEpisodeProc(newEpisodeItem);
										}
									}
								});
							}
						}

						@Override
						public void onLoginFailed(String message) {

						}
					});
				}
			} else {
				showViewer(item);
			}
		}
	}

	/**
	 * With too few coins, the charge flow starts, and a successful charge re-runs this method
	 * after 1000 ms so the new balance is checked again. With enough coins, the confirm dialog
	 * appears only when the app setting asks for it; otherwise the viewer opens directly.
	 */
	private void showCoinConfirm(final EpisodeItem item) {
		final AppController.BillingListener billingListener = new AppController.BillingListener() {
			@Override
			public void onBillingFinished(boolean isSucceed) {
				//충전이 성공하면 구매창 다시 띄우기.
				if (isSucceed) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showCoinConfirm(item);
						}
					}, 1000);
				}
			}
		};
		// Strict less-than, so a balance exactly equal to the price counts as enough; for example,
		// 5 coins against a price of 7 starts charging.
		if (AppController.getLoginUser().getCoin() < item.Coin) {
			_coin_helper.showChargeConfirmProc(billingListener);
		} else {
			if (AppController.getInstance().isNeedCoinConfirm()) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				CoinConfirmDialog dlg = new CoinConfirmDialog();
				dlg.setCancelable(true);
				dlg.setEpisodeItem(item);
				dlg.setConfirmListener(new CoinConfirmDialog.CoinConfirmDialogListener() {
					@Override
					public void onFinishConfirm(EpisodeItem item) {
						showViewer(item);
					}
				});
				dlg.show(fragmentManager, "COIN_CONFIRM");
			} else {
				showViewer(item);
			}
		}
	}

	/**
	 * A positive unlimited-day count opens the viewer. Otherwise the unlimited-pass purchase
	 * starts, and on a successful billing result showCoinConfirm runs for the item after 1000 ms.
	 */
	private void showUnlimitedConfirm(final EpisodeItem item) {
		AppController.BillingListener billingListener = new AppController.BillingListener() {
			@Override
			public void onBillingFinished(boolean isSucceed) {
				//충전이 성공하면 구매창 다시 띄우기.
				if (isSucceed) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showCoinConfirm(item);
						}
					}, 1000);
				}
			}
		};
		//무제한 관련..
		if (0 < AppController.getLoginUser().getUnlimitedDay()) {
			//무제한 이용권이 있는 경우
			showViewer(item);
		} else {
			//무제한 이용권 구매.
			_coin_helper.showUnliimitedChargeConfirmProc(billingListener);
		}
	}

	/**
	 * Non-publication episodes, or any episode while vertical viewing is forced, open in
	 * WebtoonViewerActivity with the publication flag attached; other publication episodes open in
	 * PublicationViewerActivity.
	 */
	private void showViewer(EpisodeItem item) {
		Intent viewIntent;

		//is_publication_comic 이 false 이면 웹툰 뷰어를 실행.
		if (false == item.Publication || true == _is_force_vertical) {
			viewIntent = new Intent(getActivity().getApplicationContext(), WebtoonViewerActivity.class);
			viewIntent.putExtra("is_publication_comic", item.Publication);
		} else {
			//is_publication_comic 이 true 이면 출판물 뷰어를 실행.
			if (true == item.Publication) {
				viewIntent = new Intent(getActivity().getApplicationContext(), PublicationViewerActivity.class);
			} else {
				return;
			}
		}

		viewIntent.putExtra("episode_list_type", 1);

		Utils.setIntentDataForEpisode(viewIntent, _comic_id, _header_item.getComicName(), item, _header_item.getViewStatus());

		// Request code 1007 is matched in onActivityResult when the viewer closes.
		startActivityForResult(viewIntent, 1007);
		AppController.getInstance().setCurrentEpisode(item);

		// Same free rule as in showEpisodeProc, so the local deduction below matches what the user
		// was asked to pay.
		boolean isFreeEpisode = (item.IsFavoriteFreeItem() && true == _header_item.isFavor()) ||
				item.IsFreeItem();

		// Only the first opening of a paid, non-limited episode deducts coins; for example, 20
		// coins minus a price of 3 leaves 17. Setting Viewed stops a reopen from deducting again.
		if( !item.Viewed && !item.isEpisodelimit() && !isFreeEpisode ) {
			int coin = AppController.getLoginUser().getCoin();
			coin -= item.Coin;
			AppController.getLoginUser().setCoin(coin);
			AppController.getInstance().notifyUserInfoChanged();
			item.Viewed = true;
		}

		//최종 열람정보 저장..
		if (AppController.getLoginUser().isLogin()) {
			BaseActivity activity = AppController.getInstance().getCurrentBaseActivity();
			if (null != activity) {
				activity.setLastEpisodeInfoInTheDB(item.getComicIndex(), item.EpisodeId, AppController.getLoginUser().getIndex());
			}
		}

		_episode_list_adapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the limited or free episodes in their current order; used when the comic is a
	 * subscription title.
	 */
	private Vector<EpisodeItem> getOnlyUnLimitedEpisdoeItem() {
		Vector<EpisodeItem> items = new Vector<EpisodeItem>();
		for (EpisodeItem item : _episode_items) {
			if (true == item.isEpisodelimit() || true == item.IsFreeItem()) {
				items.add(item);
			}
		}

		return items;
	}

	/**
	 * Downloads the first still's thumbnail at full size, because 0 and 0 as the maximum
	 * dimensions tell Volley not to downscale. The resulting height, or 300 on error, then sizes
	 * every page through updateStillContent. Both callbacks return early if the activity is gone
	 * or finishing.
	 */
	private void setSillImgSizeRate(StillImageItem item) {
		ImageRequest req = new ImageRequest(item.getThumbnailUrlString(),
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap bitmap) {
						if (null == getActivity() || getActivity().isFinishing()) {
							return;
						}

						_still_img_height = Utils.getImageHeight(bitmap, getActivity());
						updateStillContent(_header_item.getStillImgItems());
					}
				}, 0, 0,
				Bitmap.Config.RGB_565,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						if (null == getActivity() || getActivity().isFinishing()) {
							return;
						}

						_still_img_height = 300;
						updateStillContent(_header_item.getStillImgItems());
					}
				});

		AppController.getInstance().addToRequestQueue(req);
	}

	/**
	 * Runs from refreshComics; it fills every header part from _header_item and finally loads the
	 * episode list.
	 */
	private void updateData() {
		updateLastViewedEpisode();

		//썸네일 설정.
		Glide.with(getActivity()).load(_header_item.getThumbnailString())
				.placeholder(R.drawable.no_img).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(_thumbnail);

		_title.setText(_header_item.getComicName());
		_author.setText(_header_item.getComicAuthor());

		//줄거리가 3줄 이상이면 더보기 표시.
		_desc.setLines(50);
		_desc.setText(_header_item.getComicDesc());

		_desc.post(new Runnable() {
			@Override
			public void run() {
				int count = _desc.getLineCount();
				_desc.setLines(2);

                if( count > 2 ) {
					_show_more_story.setVisibility(View.VISIBLE);
                } else {
					_show_more_story.setVisibility(View.GONE);
                }
			}
		});

		//weekly 표시.
		if (0 < _header_item.getWeekly()) {
			_tag_weekly.setVisibility(View.VISIBLE);

			String tag_weekly = Utils.getWeeklyTag(_header_item.getWeekly(), getActivity());
			tag_weekly += getString(R.string.tab_weekly);
			if (!tag_weekly.isEmpty()) {
				_tag_weekly.setVisibility(View.VISIBLE);
				_tag_weekly.setText(tag_weekly);
			} else {
				_tag_weekly.setVisibility(View.GONE);
			}
		} else {
			_tag_weekly.setVisibility(View.GONE);
		}
		setHeaderViewGenre();

		_user_count.setText(_header_item.getRating());
		_pd_count.setText(_header_item.getPdRating());
		_view_count.setText(_header_item.getViewCnt());

		// 스틸컷이 없다면 스틸컷 레이아웃 자체를 날려버린다.
		if(Globals.DATA_COUNT_NONE == _header_item.getStillImgItems().size()){
			_show_still_img_layout.setVisibility(View.GONE);
		} else {
			_show_still_img_layout.setVisibility(View.VISIBLE);
			// 스틸컷 이미지는 첫번째 요소만 가져와서 사이즈를 조정 한다.
			setSillImgSizeRate(_header_item.getStillImgItems().get(0));
		}

		updateFavorLayout(_header_item.isFavor());
		showInduceDailog();

		// 월정액 작품인 경우 -> 무제한 이용가능한 회차만 노출 시켜준다.
		if(_header_item.isSubscription()){
			setEpisodeListItem(getOnlyUnLimitedEpisdoeItem());
		} else{
			setEpisodeListItem(_episode_items);
		}
	}

	/**
	 * Returns early for subscription titles, leaving the genre views at whatever visibility they
	 * already had.
	 */
	private void setHeaderViewGenre() {
		// 월정액 작품인 경우 -> 장르 태그를 안 보여준다.
		if(_header_item.isSubscription()){
			return;
		}

		setHeaderViewGenre(_genre_rommance, 1);
		setHeaderViewGenre(_genre_drama, 2);
		setHeaderViewGenre(_genre_fantagy, 4);
		setHeaderViewGenre(_genre_omnibus, 8);
		setHeaderViewGenre(_genre_action, 16);
		setHeaderViewGenre(_genre_comic, 32);
		setHeaderViewGenre(_genre_horror, 64);
		setHeaderViewGenre(_genre_bl, 128);
	}

	/**
	 * A view is visible only when its bit is set in the genre type; a type of 6 (2 | 4) shows the
	 * views passed with 2 and 4.
	 */
	private void setHeaderViewGenre(TextView textView, int genre) {
		if ( genre == (_header_item.getGenreType() & genre) ) {
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * The list is sorted ascending before it is handed to AppController, then sorted again in
	 * place into the chosen display direction before it reaches the adapter.
	 */
	private void setEpisodeListItem(Vector<EpisodeItem> items) {
		Collections.sort(items, new EpisodeItemComparator(true));
		AppController.getInstance().setCurrentEpisodeItems(items);
		Collections.sort(items, new EpisodeItemComparator(_sort_asc));
		_episode_list_adapter.AddItems(items);
	}

	/**
	 * Starts from null on each call; the stored episode id is looked up through AppController, and
	 * the labels switch between the show-first text and the continue text plus the episode title.
	 */
	private void updateLastViewedEpisode() {
		_last_viewed_episode = null;
		//최종 열람한 에피소드.
		if( AppController.getLoginUser().isLogin() ) {
			final BaseActivity activity = AppController.getInstance().getCurrentBaseActivity();
			if( null != activity) {
				String episode_id = activity.getLastEpisodeInfoInTheDB(_header_item.getComicIdx(), AppController.getLoginUser().getIndex());
				EpisodeItem item = AppController.getInstance().findEpisodeItem(episode_id);
				if( null != item ) {
					_last_viewed_episode = item;
				}
			}
		}

		if( null == _last_viewed_episode ) {
			_show_last_label.setText(getString(R.string.show_first));
			_last_episode_label.setVisibility(View.GONE);
		} else {
			_show_last_label.setText(getString(R.string.show_continue));
			_last_episode_label.setText(_last_viewed_episode.Title);
			_last_episode_label.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The adapter gets the flag too, because it affects how favorite-free episodes are shown; the
	 * button colours follow the state.
	 */
	public void updateFavorLayout(boolean isFavor) {
		_header_item.setFavor(isFavor);
		_episode_list_adapter.setFavorCheck(isFavor);
		_episode_list_adapter.notifyDataSetChanged();

		if( isFavor ) {
			_favor_set_layout.setBackgroundResource(R.drawable.toptoon_login_button_bg_selector);
			_favor_icon.setImageResource(R.drawable.ic_favor_on);
			_favor_label.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
		} else {
			_favor_set_layout.setBackgroundResource(R.drawable.white_fill_red_stroke_rounded_rect_selector);
			_favor_icon.setImageResource(R.drawable.ic_favor_off);
			_favor_label.setTextColor(ContextCompat.getColor(getActivity(), R.color.toptoon_light_red));
		}
	}

	/**
	 * Requests the opposite of the current favorite state. On a type 210 response with result
	 * true, f_flag 1 means favorite; the layout is updated and either the subscription list or the
	 * comic list is told. A null json or a JSONException changes nothing.
	 */
	public void requestFavorit() {
		final ToptoonRequestManager server = new ToptoonRequestManager();
		server.RequestFavoriteItem(new ToptoonRequestManager.ToptoonRequestListener() {
			@Override
			public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
				if (null != json) {
					try {
						Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
						if (210 == requestType) {
							if (json.getBoolean("result")) {
								boolean isFavor = true;
								if (1 == json.getInt("f_flag")) {
									isFavor = true;
								} else {
									isFavor = false;
								}

								updateFavorLayout(isFavor);

								//월정액 작품인 경우 -> 월정액 작품리스트에 즐겨찾기 설정 알려준다.
								if(_header_item.isSubscription()){
									AppController.getInstance().setFavorSubscription(_comic_id, isFavor);
								} else{
									AppController.getInstance().setFavorComicItems(_comic_id, isFavor);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, _header_item.getComicIdx(), !_header_item.isFavor());
	}

    public void setParam(String id) {
		_comic_id = id;
    }

	private void initStillPager(ArrayList<StillImageItem> data) {
		_still_pager_adapter = new StillSwipeViewPagerAdapter(getContext(), data);
		_still_pager.setAdapter(_still_pager_adapter);
		// Turning off padding clipping lets neighbouring pages show inside the padding set in
		// updateStillContent.
		_still_pager.setOffscreenPageLimit(1);
		_still_pager.setClipToPadding(false);
	}

	/**
	 * Does nothing for an empty list. Each page's height is the measured height minus the padding;
	 * for a 1080 px display and a 600 px image, padding is 162 and the height is 438. With several
	 * images, paging starts at index size*3, which is 12 for 4 images.
	 */
	private void updateStillContent(ArrayList<StillImageItem> data) {
		if(Globals.DATA_COUNT_NONE != data.size()) {

			int d_width = DisplayManager.getDisplaySize(getActivity()).width;
			if(1==data.size()){
				_viewpager_padding_size = (int) (d_width * _VIEWPAGER_WIDTH_RATIO);
				_still_pager.setPadding(_viewpager_padding_size, 0, _viewpager_padding_size, 0);
				_still_pager_adapter.setData(data, _still_img_height - _viewpager_padding_size);
			} else{
				_viewpager_padding_size = (int) (d_width * _VIEWPAGER_WIDTH_RATIO);
				_still_pager.setPadding(_viewpager_padding_size, 0, _viewpager_padding_size, 0);
				_still_pager_adapter.setData(data, _still_img_height - _viewpager_padding_size);
				_still_pager.setCurrentItem(data.size()*3);
			}
		}
	}

	@Override
	protected void refreshComics() {
		// The header and list are refreshed before the base class refresh runs.
		updateData();
		super.refreshComics();
	}

	@Override
	public void onResume() {
		if (null != _episode_list_adapter || Globals.DATA_COUNT_NONE < _episode_list_adapter.getCount()) {
			_episode_list_adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	/**
	 * An OK result that asks for a reopen saves the chosen orientation to preferences and reopens
	 * the current episode in the matching viewer. Any other result from the viewer refreshes the
	 * favorite state and the last-viewed label.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (1007 == requestCode) {
			// 뷰어를 종료한 결과가 넘어왔을때.
			if (Activity.RESULT_OK == resultCode) {
				//강제 이펍 or 그렇지 않은 경우.
				if (data.getBooleanExtra("is_reopen", false)) {
					if (data.getBooleanExtra("is_vertical", false)) {
						_is_force_vertical = true;
					} else {
						_is_force_vertical = false;
					}

					SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("publication_vertical_view", _is_force_vertical);
					editor.apply();

					//강제 처리.
					EpisodeItem current = AppController.getInstance().getCurrentEpisode();
					if (null != current) {
						showViewer(current);
					}
				}
			} else {
				_episode_list_adapter.setFavorCheck(_header_item.isFavor());
				_episode_list_adapter.notifyDataSetChanged();
				updateLastViewedEpisode();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		// A logged-out user is sent to login and the screen is refreshed on success; a logged-in
		// user toggles the favorite on the server.
		if (_favor_set_layout.equals(v)) {
			//로그인 시도
			if (!AppController.getLoginUser().isLogin()) {
				showLogin(new BaseActivity.LoginListener() {
					@Override
					public void onLoginSucceed(String message) {
						//정보 갱신을 시도한다..
						refreshComics();
					}

					@Override
					public void onLoginFailed(String message) {

					}
				});
			} else {
				requestFavorit();
			}
		} else if (_show_last_layout.equals(v)) {
			// With no stored last episode, AppController's first episode is opened through the
			// same session and payment checks.
			if( null != _last_viewed_episode ) {
				showEpisodeProcWithSessionCheck(_last_viewed_episode);
			} else {
				//첫화
				showEpisodeProcWithSessionCheck(AppController.getInstance().getFirstEpisode());
			}
		}  else if (_sort_btn.equals(v)) {
			// Re-sorts the adapter's own list in place, so the new direction shows without
			// reloading data.
			_sort_asc = !_sort_asc;
			Collections.sort(_episode_list_adapter.GetItems(), new EpisodeItemComparator(_sort_asc));
			_episode_list_adapter.notifyDataSetChanged();
		} else if (_show_type_btn.equals(v)) {
			_is_thumbnail_type = !_is_thumbnail_type;
			_episode_list_adapter.set_show_episode_type(_is_thumbnail_type);
		} else if (_show_still_img_layout.equals(v)) {
			// Toggles the still pager and its arrow; the flag starts false, so the first tap shows
			// the pager.
			_is_show_still_img = !_is_show_still_img;

			if(true == _is_show_still_img){
				_select_still_status_img.setImageResource(R.drawable.ic_select_info_arrow_up_black);
				_still_pager.setVisibility(View.VISIBLE);
			} else{
				_select_still_status_img.setImageResource(R.drawable.ic_select_info_arrow_down_black);
				_still_pager.setVisibility(View.GONE);
			}
		} else if (_show_more_story.equals(v)) {
			// Two maximum lines means collapsed, matching the setLines(2) call in updateData; a
			// tap expands to unlimited lines or collapses back to 2.
			if(2 == _desc.getMaxLines()){
				_desc.setMaxLines(Integer.MAX_VALUE);
				_show_more_arrow_img.setImageResource(R.drawable.ic_arrow_up_red);
			} else{
				_desc.setMaxLines(2);
				_show_more_arrow_img.setImageResource(R.drawable.ic_arrow_down_red);
			}
		}
	}
}
