/*
 * Runs the main screen: a seven-tab ViewPager of comic lists under a collapsible toolbar, a side
 * drawer with the signed-in user's coins and menu, a sort sheet behind a floating button, a
 * sliding strip of recently viewed comics and an optional floating banner. onCreate wires the
 * views in a fixed order. After that, login changes reported through AppController, page
 * selections and activity results all flow into updateUserInfo, RefreshItems and updateFragment,
 * which asks a tab's fragment to reload only when AppController's cached list for that tab is
 * empty. Tab positions are found by name in _tab_names and fragments by tag through
 * getFragmentTag, so both must agree with the pager adapter. Server replies for coins and recent
 * comics arrive through the shared _request_listener, while push registration runs in AsyncTasks
 * and is limited to once a day through shared preferences.
 */
package com.zalrivel.topviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener;
import com.zalrivel.topviewer.adapter.DrawerListAdapter;
import com.zalrivel.topviewer.adapter.RecentListRecyclerAdapter;
import com.zalrivel.topviewer.adapter.TabsPagerAdapter;
import com.zalrivel.topviewer.model.BannerItem;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.DrawerItem;
import com.zalrivel.topviewer.util.BannerManager;
import com.zalrivel.topviewer.util.ControllableAppBarLayout;
import com.zalrivel.topviewer.util.Fab;
import com.zalrivel.topviewer.util.PagerSlidingTabStrip;
import com.zalrivel.topviewer.util.RecyclerItemClickListner;
import com.zalrivel.topviewer.util.RoundedImageView;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.ToptoonSessionManager;
import com.zalrivel.topviewer.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with AppController in onCreate as both the main activity and the login-state
 * listener, so the four listener callbacks below can arrive at any time after creation.
 */
public class MainActivity extends BaseActivity implements AppController.LoginStateChangeListener {
	private Toolbar _main_toolbar;

	private LinearLayout _recent_layout;
	private RecyclerView _recent_list;
	private RecentListRecyclerAdapter _recent_adapter;
	private TextView _recent_show_not_list;

	private LinearLayout _sort_item_name;
	private LinearLayout _sort_item_popular;
	private LinearLayout _sort_item_weekly_sales;
	private LinearLayout _sort_item_update;

	private TabsPagerAdapter _main_pager_adpater;
	private PagerSlidingTabStrip _pagerSlidingTabStrip;
	private ViewPager _main_pager;
	private ControllableAppBarLayout _appbar_layout;

	private MaterialSheetFab _sortSheetFab;

	private View _main_sub_category;
	private View _weekly_category;
	private View _genre_category;
	private View _publication_category;
	private View _subscription_category_layout;
	private View _free_category_layout;

	private DrawerLayout _drawer_layout;
	private ActionBarDrawerToggle _drawer_toggle;

	private ListView _drawer_list;
	private LinearLayout _drawer_header;

	/**
	 * Highest number of consecutive autoLoginProc attempts allowed while auto login is on; the
	 * next attempt logs out instead of retrying.
	 */
	private static int auto_login_retry_limit = 3;
	/**
	 * Counts autoLoginProc calls made while auto login is enabled. It is reset only when the limit
	 * is passed, so successful logins do not clear it.
	 */
	private int _login_retry_count;

	private ArrayList<DrawerItem> _drawer_items = new ArrayList<>();
	private DrawerListAdapter _drawer_adapter;

	private ImageView _toolbar_menu_logo;
	private ImageView _toolbar_menu_search;
	private ImageView _toolbar_menu_recent;
	private ImageView _toolbar_menu_layout;

	private RadioGroup _toolbar_user_adult_type_layout;
	private RadioButton _toolbar_user_adult_type_normal;
	private RadioButton _toolbar_user_adult_type_completion;
	private RadioButton _toolbar_user_adult_type_adult;

	private GoogleCloudMessaging _gcm;
	/**
	 * GCM registration id for this device. It is empty until read from preferences or returned by
	 * gcmRegisterTask, and it is written from that task's background thread.
	 */
	private String _push_device_id = new String();

	// floating banner
	private RelativeLayout _floating_banner_layout;
	private ImageButton _floating_banner_close_btn;
	private ImageView _floating_banner_img;
	/**
	 * Banner fetched from BannerManager on the last Home update; the image click handler acts on
	 * it only when it is non-null.
	 */
	private BannerItem _floating_banner_item;

	/**
	 * Tab titles in pager order. Every tab decision in this class compares against these strings,
	 * and indexOf on them gives the position used to build fragment tags.
	 */
	private Vector<String> _tab_names = new Vector<>();

	// Recent list layout animation start,stop
	private boolean _is_launch_counted = false;
	/**
	 * Records the state the recent strip is animating toward, so repeated requests for the same
	 * state start no new animation.
	 */
	private boolean _is_show_recent_layout = false;
	/**
	 * Set when the user logs out while the Normal radio button is not checked.
	 * setUserAdultTypeFlag reads it once to skip the login prompt, then clears it.
	 */
	private boolean _is_logout = false;
	/**
	 * True only while RefreshItems is running updateFragment. setUserAdultTypeFlag checks it so a
	 * flag change does not start a second refresh.
	 */
	private boolean _is_check_force_refresh = false;
	private Animation _anim_top_show;
	private Animation _anim_top_hide;

	// Drawer List 선언
	private LinearLayout _user_info_layout;
	private TextView _login_email;
	private LinearLayout _login_tab_button;
	private TextView _login_tab_button_text;
	private TextView _grade_text;
	private RoundedImageView _login_type_icon;
	private TextView _coin_text;
	private TextView _bcoin_text;
	private TextView _bcoin_day_text;
	private TextView _mcoin_text;
	private TextView _unlimited_day_text;
	private Button _mile_exchange_btn;
	private ImageView _grade_img;

	/**
	 * Setup order matters: the progress layout must exist before showProgress, initToolbar must
	 * run before initRecentListLayout (which sets the recent menu icon's visibility), and
	 * initSubCategory and initSortFab must run before the pager's page listener or updateUserInfo
	 * can touch their views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("test","onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Globals.sharedInstance().sendGoogleAnalyticsScreenName("MainActivity");

		AppController.getInstance().setMainActivity(this);
		AppController.getInstance().setOnLoginStateChangeListener(this);

		_progress_layout = (RelativeLayout)findViewById(R.id.progress_layout);
		showProgress();

		initGoogleCloudMessage();
		initToolbar();
		initSubCategory();
		initMainPager();
		initSortFab();
		initRecentListLayout();
		initFloatingBanner();
		initSharedPreferences();

		updateUserInfo();

		// The first tab is Home, where no sort button is shown, so the sheet and the button start
		// hidden.
		_sortSheetFab.hideSheetThenFab();

		hideProgress();
		// Handles any notification action carried by the launch intent, once the views exist.
		pushActionProc();

		// Any event AppController holds (filled by onEvent) is processed only for a signed-in
		// user.
		if (AppController.getLoginUser().isLogin()) {
			eventProc(AppController.getInstance().getEventItem(), _request_listener);
		}
	}
	
	/**
	 * Throws a RuntimeException on every call; the View parameter lets it be bound as a layout
	 * onClick handler.
	 */
	public void forceCrash(View view) {
		throw new RuntimeException("This is a crash");
	}

	/**
	 * Back never reaches super.onKeyDown here. It opens an exit confirmation dialog instead and
	 * returns false, while every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("test","key code" + event.getAction());
		boolean ret = false;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(MainActivity.this != null && !MainActivity.this.isFinishing()) {
				AlertDialog.Builder exitDlg = new AlertDialog.Builder(MainActivity.this);

				exitDlg.setCancelable(true);
				exitDlg.setTitle(R.string.app_name);
				exitDlg.setMessage(R.string.msg_exit);
				exitDlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears the notice flag and AppController's activity references before
						// finishing, so nothing keeps pointing at this closing activity.
						AppController.getInstance().setNoticeShown(false);
						AppController.getInstance().setMainActivity(null);
						AppController.getInstance().setCurrentBaseActivity(null);
						finish();
						moveTaskToBack(true);
					}
				});
				exitDlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				exitDlg.show();
			}
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Episode state in AppController is cleared on every result, whatever the request code. Codes
	 * handled here: 1003 refreshes the Home teaser, 1006 applies a successful adult check, 1009
	 * reloads coins and 1010 redraws user info. Any other code, including 1012 from settings, goes
	 * to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppController.getInstance().setEpisodeActivity(null);
		AppController.getInstance().setCurrentEpisodeItems(null);
		
		// Home에서 헤드라인 새로고침을 돌림
		if(1003 == requestCode) {
			// The teaser is refreshed only if Home is still the visible page; on any other page
			// the result is ignored.
			int pos = _main_pager.getCurrentItem();
			// Home
			if (pos == 0) {
				HomeFragment fragment = (HomeFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, pos));
				if (fragment != null) {
					fragment.refreshTeaser();
				}
			}
		}
		else if(1006 == requestCode) {
			if(RESULT_OK == resultCode) {
				// Marks the user adult and sets type flag 2, the value that updateUserInfo maps to
				// the Completion radio button. onLoginChanged then clears cached lists and reloads
				// the current tab.
				AppController.getLoginUser().setAdultState(true);
				AppController.getLoginUser().setUser_adult_type_flag(2);
				onLoginChanged();
			}
		}
		else if(1009 == requestCode) {
			requestUserCoins();
		}
		else if(1010 == requestCode) {
			if(RESULT_OK == resultCode)
				updateUserInfo();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * When AppController reports that a daily refresh is due, every cached list is dropped before
	 * RefreshItems, so updateFragment finds the current tab empty and asks it to reload.
	 */
	@Override
	protected void onResume() {
		Log.d("test","onResume");

		if(AppController.getInstance().isNeedDailyRefresh()) {
			AppController.getInstance().removeAllItems();
			RefreshItems();
		}

		super.onResume();
	}

	// ////////// Login Change Listener ///////////
	@Override
	public void onLoginChanged() {
		// Cleared first so a stale value from an earlier logout never carries into this change.
		_is_logout = false;
		if (AppController.getLoginUser().isLogin()) {
			reviewConfirmProc();
			_toolbar_menu_recent.setVisibility(View.VISIBLE);
		}
		else {
			showRecentLayoutWithAnimation(false);

			if(_show_logout_message)
				Toast.makeText(this, getString(R.string.msg_logout), Toast.LENGTH_SHORT).show();

			// Remembers a logout that happened while a non-Normal view was selected, so the next
			// adult-type tap does not open the login screen right away.
			if (!_toolbar_user_adult_type_normal.isChecked())
				_is_logout = true;
			else
				_is_logout = false;

			_toolbar_menu_recent.setVisibility(View.GONE);
			// Turns auto login off so later drawer openings or registrations do not sign the user
			// back in.
			AppController.getInstance().setAutoLogin(false);
		}

		updateUserInfo();
		// Whether the user logged in or out, every cached list is dropped and the visible tab
		// reloads with the new user's rights.
		AppController.getInstance().removeAllItems();
		RefreshItems();
	}

	@Override
	public void onUserInfoChanged() {
		updateUserInfo();
	}

	/**
	 * A completed push registration tries auto login with no callback; this does nothing unless
	 * the auto_login preference is true.
	 */
	@Override
	public void onRegistrationSuccessed() {
		autoLoginProc(null);
	}

	/**
	 * Only stores the event on AppController's event item; onCreate reads it back and passes it to
	 * eventProc for signed-in users.
	 */
	@Override
	public void onEvent(int id, String message, String url, String comic) {
		AppController.getInstance().getEventItem().setData(id, message, url, comic);
	}

	/**
	 * Replaces the action bar with the toolbar, builds the drawer with its header and list, and
	 * binds every toolbar icon and the three adult-type radio buttons to one click listener. The
	 * radio group is visible only for the T-store package type.
	 */
	@Override
	protected void initToolbar() {
		// ActionBar를 사용하지 않고 Toolbar를 사용해서 세팅하는 부분
		_appbar_layout = (ControllableAppBarLayout)findViewById(R.id.id_appbar);
		_main_toolbar = (Toolbar)findViewById(R.id.main_toolbar);
		setSupportActionBar(_main_toolbar);

		/*
		* Drawer layout 세팅 , 초기화 부분 START
		* */
		_drawer_layout	= (DrawerLayout)findViewById(R.id.drawer_layout);
		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		_drawer_toggle = new ActionBarDrawerToggle(
				this,                  /* host Activity */
				_drawer_layout,         /* DrawerLayout object */
				R.string.app_name,  /* "open drawer" description for accessibility */
				R.string.app_name  /* "close drawer" description for accessibility */
		) {
			// Each time the drawer opens, the session is checked: an active or restored session
			// reloads the coin counts shown in the header, and a failed restore falls back to
			// autoLoginProc.
			@Override
			public void onDrawerOpened(View drawerView) {
				ToptoonSessionManager sess = new ToptoonSessionManager(MainActivity.this);
				sess.checkSession(new ToptoonSessionManager.ToptoonSessionListener() {
					@Override
					public void onSessionActivated() {
						requestUserCoins();
					}

					@Override
					public void onSessionDeactivated() {
					}

					@Override
					public void onSessionRestoreSuccess() {
						requestUserCoins();
					}

					@Override
					public void onSessionRestoreFail() {
						autoLoginProc(null);
					}

					@Override
					public void onSessionCheckFinished() {
					}
				});

				super.onDrawerOpened(drawerView);
			}
		};
		// The toggle is the drawer's only listener, so its onDrawerOpened override is what runs on
		// open.
		_drawer_layout.setDrawerListener(_drawer_toggle);
		_toolbar_menu_layout = (ImageView)findViewById(R.id.toolbar_menu);
		_drawer_items = getDefaultDrawerItem();

		_drawer_list = (ListView)findViewById(R.id.drawer_list);
		// The header's child views are looked up by initDrawerListItem, so it must be inflated
		// first.
		_drawer_header	= (LinearLayout)getLayoutInflater().inflate(R.layout.header_drawer, null, false);
		_drawer_adapter = new DrawerListAdapter(this,R.layout.list_item_drawer, _drawer_items);
		initDrawerListItem();
		// The header is added before setAdapter because older ListView versions reject
		// addHeaderView once an adapter is set. It takes list position 0, which the item click
		// listener subtracts.
		_drawer_list.addHeaderView(_drawer_header);
		_drawer_list.setAdapter(_drawer_adapter);
		_drawer_list.setOnItemClickListener(_drawer_list_click_listener);
		/*
		* Drawer layout 세팅 , 초기화 부분 END
		* */

		_toolbar_menu_logo = (ImageView)findViewById(R.id.toptoon_logo);
		_toolbar_menu_search = (ImageView)findViewById(R.id.search_menu);
		_toolbar_menu_recent = (ImageView)findViewById(R.id.recent_menu);
		_toolbar_user_adult_type_layout = (RadioGroup)findViewById(R.id.user_adult_type);
		_toolbar_user_adult_type_normal = (RadioButton)findViewById(R.id.btn_adult_type_normal);
		_toolbar_user_adult_type_completion = (RadioButton)findViewById(R.id.btn_adult_type_completion);
		_toolbar_user_adult_type_adult = (RadioButton)findViewById(R.id.btn_adult_type_adult);

		// 티스토어 패키지일 경우만 틱버튼 보여줌
		if (Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType()) {
			_toolbar_user_adult_type_layout.setVisibility(View.VISIBLE);
		}
		else {
			_toolbar_user_adult_type_layout.setVisibility(View.INVISIBLE);
		}

		_toolbar_menu_logo.setOnClickListener(_toolbar_menu_click_listener);
		_toolbar_menu_search.setOnClickListener(_toolbar_menu_click_listener);
		_toolbar_menu_recent.setOnClickListener(_toolbar_menu_click_listener);
		_toolbar_user_adult_type_normal.setOnClickListener(_toolbar_menu_click_listener);
		_toolbar_user_adult_type_completion.setOnClickListener(_toolbar_menu_click_listener);
		_toolbar_user_adult_type_adult.setOnClickListener(_toolbar_menu_click_listener);
		// The menu icon uses a separate listener that only opens or closes the drawer.
		_toolbar_menu_layout.setOnClickListener(_toolbar_btn_click_listener);
	}

	/**
	 * Builds the MaterialSheetFab linking the floating button, the sort sheet and the dim overlay,
	 * and routes all four sort rows to _sort_item_click_listener.
	 */
	private void initSortFab() {
		Fab fab = (Fab) findViewById(R.id.fab_sort_btn);
		View sheetView = findViewById(R.id.fab_sheet);
		View overay = findViewById(R.id.overlay_frame);
		int sheetColor = ContextCompat.getColor(this, R.color.toptoon_white);
		int fabColor = ContextCompat.getColor(this, R.color.toptoon_black);

		// White is the sheet color and black the button color; MaterialSheetFab animates between
		// them when the sheet morphs out of the button.
		_sortSheetFab = new MaterialSheetFab<Fab>(fab, sheetView, overay, sheetColor, fabColor);
		_sortSheetFab.setEventListener(new MaterialSheetFabEventListener() {
			@Override
			public void onShowSheet() {
				// Called when the material sheet's "show" animation starts.
				super.onShowSheet();
			}

			@Override
			public void onHideSheet() {
				// Called when the material sheet's "hide" animation starts.
				super.onHideSheet();
			}
		});

		_sort_item_name = (LinearLayout)findViewById(R.id.sort_by_item_name);
		_sort_item_popular = (LinearLayout)findViewById(R.id.sort_by_item_popular);
		_sort_item_weekly_sales = (LinearLayout)findViewById(R.id.sort_by_item_weekly_sales);
		_sort_item_update = (LinearLayout)findViewById(R.id.sort_by_item_update);

		_sort_item_name.setOnClickListener(_sort_item_click_listener);
		_sort_item_popular.setOnClickListener(_sort_item_click_listener);
		_sort_item_weekly_sales.setOnClickListener(_sort_item_click_listener);
		_sort_item_update.setOnClickListener(_sort_item_click_listener);

		// The button starts GONE, and updateSortFab shows it later for tabs that support sorting.
		fab.setVisibility(View.GONE);
	}

	/**
	 * Sets up the horizontal recent-comics strip and its show and hide animations. The strip's
	 * visibility is changed only by those animation callbacks.
	 */
	private void initRecentListLayout()
	{
		_recent_layout = (LinearLayout)findViewById(R.id.recent_comic_layout);
		_recent_list	= (RecyclerView)findViewById(R.id.recent_comic_list);
		_recent_show_not_list = (TextView)findViewById(R.id.recent_not_show_msg);
		// Recycler View Setting
		_recent_list.setHasFixedSize(false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
		_recent_list.setLayoutManager(layoutManager);
		// The adapter starts with no items; items are added when a 233 recent-list reply reaches
		// _request_listener.
		_recent_adapter = new RecentListRecyclerAdapter(this, null);
		_recent_list.setAdapter(_recent_adapter);

		// A tap opens the episode list for the comic at that position; a null item from the
		// adapter is ignored.
		_recent_list.addOnItemTouchListener(new RecyclerItemClickListner(this, new RecyclerItemClickListner.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				ComicItem comic = _recent_adapter.getItem(position);
				if(comic != null)
					showEpisodeListProc(MainActivity.this, comic);
			}
		}));

		// The recent icon is offered only to signed-in users, matching showRecentLayoutProc, which
		// does nothing for guests.
		if(AppController.getLoginUser().isLogin()) {
			_toolbar_menu_recent.setVisibility(View.VISIBLE);
		} else
			_toolbar_menu_recent.setVisibility(View.GONE);

		_anim_top_show = AnimationUtils.loadAnimation(this, R.anim.recent_layout_show);
		_anim_top_hide = AnimationUtils.loadAnimation(this, R.anim.recent_layout_hide);
		// Showing makes the strip visible as the animation starts and clickable only once it ends,
		// so taps during the slide-in are ignored.
		_anim_top_show.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				_recent_layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				_recent_layout.setClickable(true);
				_recent_layout.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// Hiding turns clicks off at the start and removes the strip from layout only at the end,
		// so it stays drawn while sliding out.
		_anim_top_hide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				_recent_layout.setClickable(false);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				_recent_layout.setVisibility(View.GONE);
				_recent_layout.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * The close button hides the banner for good by saving hide_floating_banner; nothing in this
	 * class sets that preference back to false.
	 */
	private void initFloatingBanner() {
		// initialize floating banner
		_floating_banner_layout = (RelativeLayout)findViewById(R.id.floating_banner_layout);
		_floating_banner_close_btn = (ImageButton)findViewById(R.id.floating_banner_close_btn);
		_floating_banner_img = (ImageView)findViewById(R.id.floating_banner_img);

		_floating_banner_close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_floating_banner_layout.setVisibility(View.GONE);

				SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
				SharedPreferences.Editor editor = prefs.edit();

				// apply writes the preference asynchronously; the banner is already hidden on
				// screen, so the write need not finish first.
				editor.putBoolean("hide_floating_banner", true);
				editor.apply();
			}
		});

		_floating_banner_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The banner action runs against AppController's current base activity, and the
				// banner is hidden afterward so it does not show again in this session.
				if (_floating_banner_item != null) {
					BannerManager.bannerActionProc(AppController.getInstance().getCurrentBaseActivity(), _floating_banner_item);
					_floating_banner_layout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Does anything only while the Home page is current. The banner shows only if the user has not
	 * closed it for good, BannerManager has an item, and that item has a non-empty image path. In
	 * every other case on Home it is hidden.
	 */
	public void updateFloatingBanner() {
		int pos = _main_pager.getCurrentItem();
		// Home
		if (pos == _tab_names.indexOf(getString(R.string.tab_home))) {
			SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
			boolean is_hide = prefs.getBoolean("hide_floating_banner", false);
			_floating_banner_item = BannerManager.sharedInstance().getFloatingBannerItem();

			if (is_hide || (_floating_banner_item == null)) {
				_floating_banner_layout.setVisibility(View.GONE);
			}
			else {
				if (_floating_banner_item.getImage_path() != null && _floating_banner_item.getImage_path().length() != 0) {
					_floating_banner_layout.setVisibility(View.VISIBLE);
					// Glide shows no_img until the picture loads, skips the cross-fade, and caches
					// the downloaded source data on disk.
					Glide.with(this).load(_floating_banner_item.getImage_path()).
							placeholder(R.drawable.no_img).
							dontAnimate().
							diskCacheStrategy(DiskCacheStrategy.SOURCE).
							into(_floating_banner_img);
				}
				else {
					_floating_banner_layout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Looks up the container and the five sub-category rows; each row belongs to one tab.
	 */
	private void initSubCategory()
	{
		_main_sub_category = findViewById(R.id.main_sub_category_layout);
		_weekly_category = findViewById(R.id.weekday_button_layout);
		_genre_category = findViewById(R.id.genre_category_layout);
		_publication_category = findViewById(R.id.publication_genre_category_layout);
		_subscription_category_layout = findViewById(R.id.subscription_category_layout);
		_free_category_layout = findViewById(R.id.free_button_layout);

		hideSubCategory();
	}

	public View getSubCategoryView() {
		return _main_sub_category;
	}

	/**
	 * Resets to a visible container with every row GONE. setOnSubCategory then turns on at most
	 * one row, or hides the container.
	 */
	public void hideSubCategory()
	{
		_main_sub_category.setVisibility(View.VISIBLE);
		_weekly_category.setVisibility(View.GONE);
		_genre_category.setVisibility(View.GONE);
		_publication_category.setVisibility(View.GONE);
		_subscription_category_layout.setVisibility(View.GONE);
		_free_category_layout.setVisibility(View.GONE);
	}

	/**
	 * Maps the selected tab title to its row: Webtoon to weekdays, Ranking to genres, Publication
	 * to publication genres, Subscription and Free to their own rows. Home and Completion have no
	 * row, so the whole container is hidden.
	 */
	private void setOnSubCategory(int pos)
	{
		String selname = _tab_names.get(pos);
		hideSubCategory();

		if(selname.equalsIgnoreCase(getString(R.string.webtoon))) {
			_weekly_category.setVisibility(View.VISIBLE);
		}
		else if(selname.equalsIgnoreCase(getString(R.string.ranking))) {
		    _genre_category.setVisibility(View.VISIBLE);
		}
		else if(selname.equalsIgnoreCase(getString(R.string.publication))) {
			_publication_category.setVisibility(View.VISIBLE);
		}
		else if(selname.equalsIgnoreCase(getString(R.string.subscription))) {
			_subscription_category_layout.setVisibility(View.VISIBLE);
		}
		else if(selname.equalsIgnoreCase(getString(R.string.free))) {
			_free_category_layout.setVisibility(View.VISIBLE);
		}
		else {
			_main_sub_category.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the drawer header's user fields. The email text, the login/logout button and the
	 * mileage exchange button share _drawer_click_listener.
	 */
	private void initDrawerListItem() {
		_user_info_layout = (LinearLayout)_drawer_header.findViewById(R.id.user_info_layout);
		_login_tab_button = (LinearLayout)_drawer_header.findViewById(R.id.login_tab_button);
		_login_email = (TextView)_drawer_header.findViewById(R.id.login_email);
		_grade_text = (TextView)_drawer_header.findViewById(R.id.grade_text);
		_coin_text = (TextView)_drawer_header.findViewById(R.id.text_coin);
		_unlimited_day_text = (TextView)_drawer_header.findViewById(R.id.text_unlimited_day);
		_mcoin_text = (TextView)_drawer_header.findViewById(R.id.text_mile_coin);
		_bcoin_text = (TextView)_drawer_header.findViewById(R.id.text_bronze_coin);
		_bcoin_day_text = (TextView)_drawer_header.findViewById(R.id.text_bronze_coin_day);
		_login_tab_button_text = (TextView)_drawer_header.findViewById(R.id.login_tab_button_text);
		_login_type_icon = (RoundedImageView)_drawer_header.findViewById(R.id.login_type_icon);
		_mile_exchange_btn = (Button) _drawer_header.findViewById(R.id.btn_mile_exchange);
		_grade_img = (ImageView)_drawer_header.findViewById(R.id.grade_img);

		_login_email.setOnClickListener(_drawer_click_listener);
		_login_tab_button.setOnClickListener(_drawer_click_listener);
		_mile_exchange_btn.setOnClickListener(_drawer_click_listener);
	}

	/**
	 * Fills _tab_names in display order: Home, Webtoon, Completion, Publication, Ranking, Free,
	 * Subscription. That order sets each fragment's position and tag.
	 */
	private void initMainPager()
	{
		_tab_names.clear();
		_tab_names.add(getString(R.string.tab_home));
		_tab_names.add(getString(R.string.webtoon));
		_tab_names.add(getString(R.string.completion));
		_tab_names.add(getString(R.string.publication));
		_tab_names.add(getString(R.string.ranking));
		_tab_names.add(getString(R.string.free));
		_tab_names.add(getString(R.string.subscription));

		_pagerSlidingTabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabstrip);
		_main_pager = (ViewPager)findViewById(R.id.main_pager);

		_main_pager_adpater = new TabsPagerAdapter(this, getSupportFragmentManager(), _tab_names);
		// With the offscreen limit equal to the tab count (7), every page stays alive, so tag
		// lookups for other tabs usually find their fragment.
		_main_pager.setOffscreenPageLimit(_tab_names.size());

		_main_pager.setAdapter(_main_pager_adpater);
		_pagerSlidingTabStrip.setViewPager(_main_pager);

		// Hides the first child of the strip's first child, which, with the order above, is the
		// view at Home's position.
		LinearLayout header = (LinearLayout)_pagerSlidingTabStrip.getChildAt(0);
		TextView textView = (TextView)header.getChildAt(0);
		textView.setVisibility(View.GONE);

		_pagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// On each page change, this sets the sub-category row, expands the app bar, hides the
			// recent strip, runs the teaser timer only for Home, chooses whether the sort button
			// and its weekly-sales row are shown, and finally lets updateFragment reload the tab
			// if its cache is empty.
			@Override
			public void onPageSelected(int position)
			{
				// expand app bar
				setOnSubCategory(position);
				_appbar_layout.expandToolbar(true);
				// The recent strip is tied to the toolbar's recent icon, so it is closed whenever
				// the page changes.
				showRecentLayoutWithAnimation(false);

				// free 탭 fragment
				int freePos = _tab_names.indexOf(getResources().getString(R.string.free));
				FreeFragment free = (FreeFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, freePos));
				int homePos = _tab_names.indexOf(getString(R.string.tab_home));

				// The teaser timer is stopped on every change and restarted only in the Home
				// branch, so it never runs on another tab.
				AppController.getInstance().set_teaser_timer_run(false);
				if (getString(R.string.tab_home).equalsIgnoreCase(_tab_names.get(position))) {
					updateSortFab(false);
					_toolbar_menu_recent.setVisibility(View.VISIBLE);

					// timer 동작 (Teasers)
					AppController.getInstance().set_teaser_timer_run(true);
				}
				else if (getString(R.string.free).equalsIgnoreCase(_tab_names.get(position))) {
					_toolbar_menu_recent.setVisibility(View.GONE);
					_floating_banner_layout.setVisibility(View.GONE);

					// On Free, sorting is offered only when the fragment's selection index is not
					// 0, and weekly-sales sort is always hidden there. If the fragment is not
					// found, the button is hidden.
					if (free != null) {
						if (free.getSelIdx() == 0)
							updateSortFab(false);
						else {
							updateSortFab(true);
							showSortItemWeeklySales(false);
						}
					}
					else
						updateSortFab(false);
				}
				else {
					_toolbar_menu_recent.setVisibility(View.GONE);
					_floating_banner_layout.setVisibility(View.GONE);
					// Subscription gets every sort option except weekly sales; all remaining tabs
					// get all four.
					if (getString(R.string.subscription).equalsIgnoreCase(_tab_names.get(position))) {
						showSortItemWeeklySales(false);
					}
					else {
						showSortItemWeeklySales(true);
					}
					updateSortFab(true);
				}

				// Run last so the reload request goes to the newly selected tab.
				updateFragment(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	/**
	 * For the tab at pos, checks one representative cached list in AppController: Monday for
	 * Webtoon, category 0 for Publication, Ranking and Subscription, item 1 for Free. If it is
	 * empty, the tab's fragment reloads. When Home already has theme items, only the floating
	 * banner is refreshed.
	 */
	private void updateFragment(int pos) {
		if (getString(R.string.tab_home).equalsIgnoreCase(_tab_names.get(pos))) {
			// When the fragment isn't found by tag, nothing reloads and the list stays empty until
			// the next call.
			if (Globals.DATA_COUNT_NONE == AppController.getInstance().getHomeThemeItems().size()) {
				HomeFragment fragment = (HomeFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, pos));
				if (fragment != null)
					fragment.refreshComics();
			}
			else
				updateFloatingBanner();
		}
		else if (getString(R.string.webtoon).equalsIgnoreCase(_tab_names.get(pos))) {
			if (Globals.DATA_COUNT_NONE == AppController.getInstance().getWeekdayItems(Globals.WEEKDAY_MONDAY).size()) {
				WeeklyFragment fragment = (WeeklyFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, pos));
				if (fragment != null)
					fragment.refreshComics();
			}
		}
		else if (getString(R.string.completion).equalsIgnoreCase(_tab_names.get(pos))) {
			if (Globals.DATA_COUNT_NONE == AppController.getInstance().getCompletionItems().size()) {
				CompletionFragment fragment = (CompletionFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, pos));
				if (fragment != null)
					fragment.refreshComics();
			}
		}
		else if (getString(R.string.publication).equalsIgnoreCase(_tab_names.get(pos))) {
			if (Globals.DATA_COUNT_NONE == AppController.getInstance().getPublicationCategoryItems(0).size()) {
				PublicationCategoryFragment fragment = (PublicationCategoryFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, pos));
				if (fragment != null)
					fragment.refreshComics();
			}
		}
		else if (getString(R.string.ranking).equalsIgnoreCase(_tab_names.get(pos))) {
			if (Globals.DATA_COUNT_NONE == AppController.getInstance().getRankingCategoryItems(0).size()) {
				RankingFragment fragment = (RankingFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, pos));
				if (fragment != null)
					fragment.refreshComics();
			}
		}
		else if (getString(R.string.free).equalsIgnoreCase(_tab_names.get(pos))) {
			if (Globals.DATA_COUNT_NONE == AppController.getInstance().getFreeComicItems(1).size()) {
				FreeFragment fragment = (FreeFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, pos));
				if (fragment != null)
					fragment.refreshComics();
			}
		}
		else if (getString(R.string.subscription).equalsIgnoreCase(_tab_names.get(pos))) {
			if (Globals.DATA_COUNT_NONE == AppController.getInstance().getSubscriptionItems(0).size()) {
				SubscriptionFragment fragment = (SubscriptionFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, pos));
				if (fragment != null)
					fragment.refreshComics();
			}
		}

		// Always cleared on the way out, so the force-refresh window lasts only for this call.
		_is_check_force_refresh = false;
	}

	/**
	 * Turns touch handling on or off for all three adult-type radio buttons together.
	 */
	private void setUserAdultLayoutClicktable(boolean isFlag) {
		_toolbar_user_adult_type_normal.setClickable(isFlag);
		_toolbar_user_adult_type_completion.setClickable(isFlag);
		_toolbar_user_adult_type_adult.setClickable(isFlag);
	}

	/**
	 * Sets image quality to true unless the user has already chosen a quality, clears the launcher
	 * icon badge, and removes the stored badge count. Both edits are saved by a single apply.
	 */
	private void initSharedPreferences()
	{
		// 이미지 화질 '최초' 설정
		boolean img_quality_user_flag = AppController.getInstance().getSharedPreferences().getBoolean("img_quality_user_flag", false);
		SharedPreferences.Editor pref_edit = AppController.getInstance().getSharedPreferences().edit();
		// img_quality is set only while img_quality_user_flag is false, so a user's own choice is
		// never overwritten.
		if(!img_quality_user_flag) {
			pref_edit.putBoolean("img_quality", true);
		}

		// remove shortcutbadger badge number & badger_count
		try {
			// Any exception from the badge library is only logged, so an unsupported launcher
			// can't stop startup.
			ShortcutBadger.removeCount(getApplicationContext());
		}
		catch(Exception e) {
			Log.d("test", "error "+e.toString());
		}

		pref_edit.remove("badge_count");
		pref_edit.apply();
	}

	public void showAppbar(boolean isshow)
	{
		if(isshow)
			_appbar_layout.expandToolbar(true);
		else
			_appbar_layout.collapseToolbar(true);
	}

	/**
	 * Hides only the sheet; the floating button itself stays as it is.
	 */
	public void hideSheetFab()
	{
		if(_sortSheetFab.isSheetVisible())
			_sortSheetFab.hideSheet();
	}

	/**
	 * Always hides the sheet and button first, so an open sheet never stays on screen when the tab
	 * changes, then shows the button again if asked.
	 */
	public void updateSortFab(boolean isshow)
	{
		_sortSheetFab.hideSheetThenFab();
		if(isshow)
			_sortSheetFab.showFab();
	}

	public void showSortItemWeeklySales(boolean isShow) {
		if (isShow) {
			_sort_item_weekly_sales.setVisibility(View.VISIBLE);
		}
		else {
			_sort_item_weekly_sales.setVisibility(View.GONE);
		}
	}


	/**
	 * Follows scroll direction: scrolling up brings the button back, and scrolling down hides any
	 * open sheet together with the button.
	 */
	public void updateSortFabFromRecyclerView(boolean isScrollingUP)
	{
		if(isScrollingUP)
		{
			_sortSheetFab.showFab();
		}
		else
		{
			_sortSheetFab.hideSheetThenFab();
		}
	}

	// recent layout에 animaiton을 적용.
	public void showRecentLayoutWithAnimation(boolean visible) {
		// Starts an animation only when the target state changes. For example, onPageSelected asks
		// to hide on every page change, but the hide animation plays only if the strip was shown.
		if(visible != _is_show_recent_layout) {
			_is_show_recent_layout = visible;
			System.out.println("recent layout animation change: " + visible);

			if (visible) {
				_recent_layout.startAnimation(_anim_top_show);
			} else {
				_recent_layout.startAnimation(_anim_top_hide);
			}
		}
	}

	/**
	 * For signed-in users, toggles the strip. Only opening it sends a recent-list request, whose
	 * 233 reply fills the adapter. Guests get no response.
	 */
	public void showRecentLayoutProc() {
		if(AppController.getLoginUser().isLogin()) {
			if(_is_show_recent_layout) {
				showRecentLayoutWithAnimation(false);
			}
			else {
				showRecentLayoutWithAnimation(true);
				ToptoonRequestManager server = new ToptoonRequestManager();
				server.RequestRecentDatas(_request_listener);
			}
		}
	}

	/**
	 * Asks the server whether to prompt for a review. On a true result, a dialog shows the
	 * message, target address, button labels and action type, each of which the reply can override
	 * (defaults are the local strings, an empty address and type 0).
	 */
	public void reviewWriteProc() {
		ToptoonRequestManager server = new ToptoonRequestManager();

		server.RequestReviewCheck(new ToptoonRequestManager.ToptoonRequestListener() {
			@Override
			public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
				if (json != null) {
					try {
						Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);

						// getBoolean throws JSONException when "result" is missing; the catch
						// below then drops the reply without a dialog.
						if (json.getBoolean("result")) {
							String message = getResources().getString(R.string.msg_review_write_content);
							String address = "";
							String positive_text = getResources().getString(R.string.yes);
							String negative_text = getResources().getString(R.string.no);
							int recv_action = 0;

							if(json.has("message"))
								message = json.getString("message");

							if(json.has("address"))
								address = json.getString("address");

							if(json.has("yes_msg"))
								positive_text = json.getString("yes_msg");

							if(json.has("no_msg"))
								negative_text = json.getString("no_msg");

							if(json.has("type"))
								recv_action = json.getInt("type");

							// Copied into final locals so the dialog's click handler can use them
							// after this callback returns.
							final String url = address;
							final int action_type = recv_action;

							if(MainActivity.this != null && !MainActivity.this.isFinishing()) {
								// The dialog is built on AppController's current base activity, so
								// it shows over whichever screen is in front.
								AlertDialog.Builder confirmDlg = new AlertDialog.Builder(AppController.getInstance().getCurrentBaseActivity());

								confirmDlg.setCancelable(true);
								confirmDlg.setTitle(R.string.app_name);
								confirmDlg.setMessage(message);
								confirmDlg.setPositiveButton(positive_text, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										// 1: 리뷰 작성, 2: 외부 브라우저, 3: 웹뷰
										if(1 == action_type) {
											// Type 1 opens the in-app review dialog, which cannot
											// be cancelled; a successful registration reloads coin
											// counts.
											FragmentManager fm = getSupportFragmentManager();
											ReviewWriteDialog writeDlg = new ReviewWriteDialog();
											writeDlg.setCancelable(false);
											writeDlg.setReviewWriteDialogListener(new ReviewWriteDialog.ReviewWriteDialogListener() {
												@Override
												public void onReviewRegisted(boolean isSuccess) {
													if(isSuccess)
														requestUserCoins();
												}
											});
											writeDlg.show(fm, "REVIEW");
										}
										else if(2 == action_type) {
											// Type 2 hands the address to any app that handles
											// ACTION_VIEW, such as an external browser.
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse(url));
											startActivity(intent);
										}
										else if(3 == action_type) {
											// Type 3 opens the address in the in-app
											// WebpageActivity. Any other type does nothing when
											// the positive button is pressed.
											Intent webview_intent = new Intent(AppController.getInstance().getCurrentBaseActivity(), WebpageActivity.class);
											webview_intent.putExtra("url", url);
											AppController.getInstance().getCurrentBaseActivity().startActivity(webview_intent);
										}
									}
								});
								confirmDlg.setNegativeButton(negative_text, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								confirmDlg.show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * One second after a login, signed-in adult users are counted once per activity instance
	 * toward a review prompt. The stored count grows by one each time, a prompt runs at every
	 * third count, and review_finished is set once the count passes 9.
	 */
	public void reviewConfirmProc() {
		Handler reviewHandler = new Handler();
		reviewHandler.postDelayed(new Runnable() {
			@Override public void run() {
				if (AppController.getLoginUser().isLogin() && AppController.getLoginUser().isAdultUser()) {
					// The flag stops further login changes in this activity from counting the same
					// launch twice.
					if (!_is_launch_counted) {
						_is_launch_counted = true;

						SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
						int launchInterval = 3;
						int launchCount = prefs.getInt("launch_and_login", 0);
						boolean isReviewed = prefs.getBoolean("review_finished", false);

						if (!isReviewed) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("launch_and_login", ++launchCount);
							// Example: counts 3, 6 and 9 prompt; at count 10, review_finished is
							// saved, so later launches skip counting altogether.
							if (9 < launchCount) {
								editor.putBoolean("review_finished", true);
							}
							editor.commit();

							// commit runs before the prompt check, so the new count is saved even
							// if the request fails.
							if (launchCount % launchInterval == 0) {
								reviewWriteProc();
							}
						}
					}
				}
			}
		}, 1000);
	}

	/**
	 * Applies a toolbar adult-type choice; flags are 3 Normal, 2 Completion, 1 Adult. The Google
	 * package type skips it entirely. Non-adult users are sent back to Normal and on to adult
	 * authorization or login. For adult users, a changed flag is stored, and the cache is cleared
	 * and reloaded unless a forced refresh is already running.
	 */
	public void setUserAdultTypeFlag(int userFlag) {
		// 구글 앱일 경우는 성인용 스위치가 UI에서 노출되지 않기 때문에 UI에서 성인용 전환이 될 수 없음.
		// 하지만 이 부분에서 체크해서 다른 패키지명을 가진 상태로 생성된 apk 앱의 경우를 체크.
		if(Globals.PackageType.GOOGLE_PACKAGE != AppController.getInstance().getPackageType()) {
			// The recent strip is closed before any list or login change.
			showRecentLayoutWithAnimation(false);

			// 성인인증 안되어있을 때는 주의상태로 돌려야 함.
			if(!AppController.getLoginUser().isAdultUser()) {

				// setChecked does not fire the click listener, so resetting to Normal here doesn't
				// call this method again.
				_toolbar_user_adult_type_normal.setChecked(true);

				// 바로 리스트 refresh 하지 말고 성인인증 프로세스를 먼저 진행.
				if(AppController.getLoginUser().isLogin())
					adultAuthorizeProc();
				else {
					// Right after a logout made while a non-Normal view was chosen, no login
					// screen opens; the flag is cleared so the next tap does prompt.
					if(!_is_logout)
						showLogin(null);

					_is_logout = false;
				}
				_drawer_layout.closeDrawers();
			}
			else {
				// Example: the stored flag is 3 and the user taps Adult (1); the flag changes to 1
				// and the lists reload. Tapping Adult again finds no change and does nothing.
				boolean is_changed = false;
				if(userFlag != AppController.getLoginUser().getUser_adult_type_flag())
					is_changed = true;

				if(is_changed) {
					AppController.getLoginUser().setUser_adult_type_flag(userFlag);
				}

				// 현재 플래그 상태와 다른 플래그 타입을 요청했을 때만 Refresh 진행
				if(is_changed && !_is_check_force_refresh) {
					// Clearing every list makes updateFragment see the current tab as empty and
					// reload it under the new flag.
					AppController.getInstance().removeAllItems();
					RefreshItems();
				}
			}
		}
	}

	/**
	 * Lets other screens lock or unlock the adult-type buttons and the recent strip together.
	 * Nothing in this class turns the buttons back on after RefreshItems disables them.
	 */
	public void setToolbarClicktable(boolean flag) {
		setUserAdultLayoutClicktable(flag);
		_recent_layout.setClickable(flag);
	}

	/**
	 * Updates the count tags on the drawer's favorite (type 9), purchased (type 10) and message
	 * (type 12) items. It skips an empty adapter and relies on the caller to call
	 * notifyDataSetChanged.
	 */
	public void setSideMenuCountTagFlag() {
		if(_drawer_adapter != null && Globals.DATA_COUNT_NONE != _drawer_adapter.getCount()) {
			DrawerItem favorite = _drawer_adapter.getItemFromType(9);
			DrawerItem purchased = _drawer_adapter.getItemFromType(10);
			DrawerItem message = _drawer_adapter.getItemFromType(12);

			// Guests see no counts; signed-in users get the bookmark, library and message counts
			// from the login user.
			if(!AppController.getLoginUser().isLogin()) {
				// 관심작품
				favorite.setTag_cnt_used(false);

				// 구매작품
				purchased.setTag_cnt_used(false);

				// 메시지
				message.setTag_cnt_used(false);
			}
			else {
				// 관심작품
				favorite.setTag_cnt(AppController.getLoginUser().getBookmarkCount());

				// 구매작품
				purchased.setTag_cnt(AppController.getLoginUser().getLibraryCount());

				// 메시지
				message.setTag_cnt(AppController.getLoginUser().getMessageCount());
			}
		}
	}

	/**
	 * Acts on a launch intent from a notification at most once while AppController's notification
	 * state stays set. notification_action 1 opens charging, 2 the episode list, 3 a web view, 4
	 * the external browser, and 5 a theme list. Actions 1 to 4 first require a login, which also
	 * turns auto login on.
	 */
	private void pushActionProc()
	{
		// The state is set before the action runs, so a recreated activity with the same intent
		// doesn't repeat it.
		if (!AppController.getInstance().getNotificationActionState()) {
			Intent noti_intent = getIntent();
			if(noti_intent != null) {
				Bundle extras = getIntent().getExtras();

				if (extras != null) {
					int notiAction = extras.getInt("notification_action", 0);
					final String notiUrl = extras.getString("url", "");

					AppController.getInstance().setNotificationActionState(true);

					// 1: 충전, 2: 에피소드 목록, 3: 웹뷰, 4: 외부 브라우저, 5: 테마 목록
					if (0 == notiAction) {

					} else if (1 == notiAction) {
						if (!AppController.getLoginUser().isLogin()) {
							AppController.getInstance().setAutoLogin(true);
							showLogin(new LoginListener() {
								@Override
								public void onLoginSucceed(String message) {
									showChargeActivity(null);
								}

								@Override
								public void onLoginFailed(String message) {
								}
							});
						} else
							showChargeActivity(null);
					} else if (2 == notiAction) {
						if (!AppController.getLoginUser().isLogin()) {
							AppController.getInstance().setAutoLogin(true);
							showLogin(new LoginListener() {
								@Override
								public void onLoginSucceed(String message) {
									showEpisodeListProc(MainActivity.this, notiUrl);
								}

								@Override
								public void onLoginFailed(String message) {
								}
							});
						} else {
							// A signed-in user with an empty url gets no episode list; a url is
							// needed to choose the comic.
							if (notiUrl.length() > 0)
								showEpisodeListProc(this, notiUrl);
						}
					} else if (3 == notiAction) {
						if (!AppController.getLoginUser().isLogin()) {
							AppController.getInstance().setAutoLogin(true);
							showLogin(new LoginListener() {
								@Override
								public void onLoginSucceed(String message) {
									showWebview(notiUrl);
								}

								@Override
								public void onLoginFailed(String message) {
								}
							});
						} else
							showWebview(notiUrl);
					} else if (4 == notiAction) {
						if (!AppController.getLoginUser().isLogin()) {
							AppController.getInstance().setAutoLogin(true);
							showLogin(new LoginListener() {
								@Override
								public void onLoginSucceed(String message) {
									Utils.OpenWebBrowser(MainActivity.this, notiUrl);
								}

								@Override
								public void onLoginFailed(String message) {
								}
							});
						} else
							Utils.OpenWebBrowser(this, notiUrl);
					} else if (5 == notiAction) {
						// Action 5 needs no login, and the url extra must hold a decimal integer
						// theme id for parseInt.
						showThemeListProc(Integer.parseInt(notiUrl));
					}
				}
			}
		}
	}

	/**
	 * Signs in again with the method saved in login_type, but only when the auto_login preference
	 * is true. Failure clears that preference so later calls stop trying. The optional listener
	 * hears success or failure, and a null listener is allowed.
	 */
	public void autoLoginProc(AutoLoginListener listener)
	{
		final SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
		final AutoLoginListener _listener = listener;

		LoginListener login_listener = new LoginListener() {

			@Override
			public void onLoginSucceed(String message) {
				hideProgress();
				updateUserInfo();

				if(_listener != null)
					_listener.onAutoLoginSuccess();
			}

			@Override
			public void onLoginFailed(String message) {
				// Auto login is disabled for good here; only a manual login that sets auto login
				// turns it back on.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("auto_login", false);
				editor.apply();
				hideProgress();

				if(_listener != null)
					_listener.onAutoLoginFail();
			}
		};
		// A missing login_type reads as 0 and is treated like 1, an email login with the stored
		// credentials.
		int login_type = prefs.getInt("login_type", 0);

		// The preference is copied into AppController on every call, so its in-memory auto-login
		// state follows what was last saved.
		AppController.getInstance().setAutoLogin(prefs.getBoolean("auto_login", false));

		if(AppController.getInstance().isAutoLogin()) {
			// Progress bar show or hide.
			showProgress();

			// 로그인 재시도 3번이 넘어가면 일단 로그아웃을 시키고 자동로그인을 해제.
			_login_retry_count++;
			// Example: with a limit of 3, calls one to three try to log in and the fourth logs out
			// and resets the counter, so the cycle can start again.
			if(_login_retry_count > auto_login_retry_limit) {
				requestLogout();
				_login_retry_count = Globals.DATA_COUNT_NONE;
			}
			// 0, 1: 이메일 로그인, 2: 네이버, 3: 구글+, 4: 페이스북
			else if(1 == login_type || 0 == login_type) {
				// Empty strings are passed when no credentials were saved, and the login then
				// fails through login_listener.
				String user_email = prefs.getString("user_email", "");
				String user_pwd = prefs.getString("user_password", "");

				toptoonLogin(user_email, user_pwd, login_listener);
			} else if(2 == login_type) {
				naverLogin(login_listener);
			} else if(3 == login_type) {
				googlePlusLogin(login_listener);
			} else if(4 == login_type) {
				facebookLogin(login_listener);
			}
		}
	}

	////////// ////////// 요청처리 리스너, 함수
	private void requestUserCoins() {
		// Guests are skipped; the 104 reply updates the login user and notifies listeners, which
		// leads back to updateUserInfo.
		if(AppController.getLoginUser().isLogin())
		{
			ToptoonRequestManager server = new ToptoonRequestManager();
			server.RequestUserCoin(_request_listener);
		}
	}

	// Refreshing items of the current tab
	public void RefreshItems() {
		// Sets the force-refresh flag and locks the adult-type buttons before reloading the
		// visible tab, so a tap during the reload can't trigger another reload.
		_is_check_force_refresh = true;
		setUserAdultLayoutClicktable(false);
		updateFragment(_main_pager.getCurrentItem());
	}

	/**
	 * Redraws the drawer header from the login user: underlined id, coin, mileage and bronze coin
	 * counts, grade, free-coin days and login-type icon. Guests get zeros and a login prompt. For
	 * the T-store package, the toolbar radio button is also matched to the stored flag. Any
	 * exception is printed and the rest of the update is skipped.
	 */
	public void updateUserInfo()
	{
		try {
			if(AppController.getLoginUser().isLogin()) {
				_user_info_layout.setVisibility(View.VISIBLE);

				//Login Email
				String email = AppController.getLoginUser().getDisplayId();
				SpannableString content = new SpannableString(email);
				// The span covers the whole string, from 0 to its length, so the entire id shows
				// underlined as a link.
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				_login_email.setText(content);

				// Login Tab Button
				_login_tab_button_text.setText(getString(R.string.logout));

				// Coin Count Text
				_coin_text.setText("" + AppController.getLoginUser().getUserCoin());

				// Unlimited use day
				_unlimited_day_text.setText(AppController.getLoginUser().getUnlimitedText());

				// Mileage Coin Count
				_mcoin_text.setText("" + AppController.getLoginUser().getMileage());

				// Toptoon(BronzeCoin) Count
				_bcoin_text.setText("" + AppController.getLoginUser().getBronzeCoin());

				_grade_text.setText(AppController.getLoginUser().getGrade_name());
				Glide.with(this).load(AppController.getLoginUser().getGrade_img_url()).
						placeholder(R.drawable.no_img).
						dontAnimate().
						diskCacheStrategy(DiskCacheStrategy.SOURCE).
						into(_grade_img);

				// 무료보유
				if(AppController.getLoginUser().isUsedBcoin()) {
					_bcoin_day_text.setVisibility(View.VISIBLE);
					_bcoin_day_text.setText(AppController.getLoginUser().getBcoinDayText());
				}
				else
					_bcoin_day_text.setVisibility(View.GONE);

				// Uses the same login_type values as autoLoginProc; 0 and 1 both show the app's
				// own icon, and values above 4 leave the icon unchanged.
				int login_type = AppController.getInstance().getSharedPreferences().getInt("login_type", 0);

				if (1 == login_type || 0 == login_type) {
					_login_type_icon.setImageResource(R.drawable.sns_toptoon);
				} else if (2 == login_type) {
					_login_type_icon.setImageResource(R.drawable.sns_naver_128);
				} else if (3 == login_type) {
					_login_type_icon.setImageResource(R.drawable.sns_google_128);
				} else if (4 == login_type) {
					_login_type_icon.setImageResource(R.drawable.sns_facebook_128);
				}
			}
			else
			{
				_user_info_layout.setVisibility(View.GONE);

				// Login Email
				SpannableString content = new SpannableString(getString(R.string.msg_please_login));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				_login_email.setText(content);

				// Login Tab Button
				_login_tab_button_text.setText(getString(R.string.login));

				// Coin Count Text
				_coin_text.setText("0");

				// Bronze Coin Count
				_bcoin_text.setText("0");
				
				// Mileage Coin Count
				_mcoin_text.setText("0");
				_grade_text.setText("");

				// Login type
				_unlimited_day_text.setText(R.string.unused);
				_login_type_icon.setImageResource(R.drawable.ic_human);

				// 무료보유
				_bcoin_day_text.setVisibility(View.GONE);
			}

			// Count tags are set before notifyDataSetChanged so the drawer list redraws with them.
			setSideMenuCountTagFlag();
			_drawer_adapter.notifyDataSetChanged();

			// tstore 패키지 인경우
			// 로그인, 로그아웃이 될 경우 tick 버튼도 변경.
			if (AppController.getInstance().getPackageName().equalsIgnoreCase("com.zalrivel.topviewer.tstore")) {
				// 비로그인 상태일 경우 normal 사용자처럼 보여줌.
				if(!AppController.getLoginUser().isLogin()) {
					// Guests are reset to flag 0 and shown as Normal.
					AppController.getLoginUser().setUser_adult_type_flag(0);
					_toolbar_user_adult_type_normal.setChecked(true);
				}
				else {
					// Flags 0 and 3 both show as Normal, 2 as Completion and 1 as Adult; these are
					// the values the toolbar buttons pass to setUserAdultTypeFlag.
					if (AppController.getLoginUser().getUser_adult_type_flag() == 0) {
						_toolbar_user_adult_type_normal.setChecked(true);
					}
					else if (3 == AppController.getLoginUser().getUser_adult_type_flag()) {
						_toolbar_user_adult_type_normal.setChecked(true);
					} else if (2 == AppController.getLoginUser().getUser_adult_type_flag()) {
						_toolbar_user_adult_type_completion.setChecked(true);
					} else if (1 == AppController.getLoginUser().getUser_adult_type_flag()) {
						_toolbar_user_adult_type_adult.setChecked(true);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opening coupons needs a login and then adult status; a non-adult user is asked whether to
	 * start adult authorization. The check runs after login succeeds, or right away if already
	 * signed in.
	 */
	public void showCouponActivityProc() {
		if(!AppController.getLoginUser().isLogin()) {
			showLogin(new LoginListener() {
				@Override
				public void onLoginSucceed(String message) {
					if(AppController.getLoginUser().isAdultUser())
						showCouponActivity();
					else {
						AlertDialog.Builder alertDlg = new AlertDialog.Builder(MainActivity.this);
						alertDlg.setCancelable(true);
						alertDlg.setTitle(R.string.app_name);
						alertDlg.setMessage(R.string.msg_need_adult_question);
						alertDlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								adultAuthorizeProc();
							}
						});
						alertDlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						alertDlg.show();
					}
				}

				@Override
				public void onLoginFailed(String message) {

				}
			});
		}
		else {
			if(AppController.getLoginUser().isAdultUser())
				showCouponActivity();
			else {
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(MainActivity.this);
				alertDlg.setCancelable(true);
				alertDlg.setTitle(R.string.app_name);
				alertDlg.setMessage(R.string.msg_need_adult_question);
				alertDlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						adultAuthorizeProc();
					}
				});
				alertDlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				alertDlg.show();
			}
		}
    }

	////////// ////////// 기타처리 리스너, 함수
	private String getFragmentTag(int viewPagerId, int fragmentPosition)
	{
		// Builds tags in the form FragmentPagerAdapter gives its fragments, so lookups succeed
		// only if the pager adapter adds pages that way and uses positions as item ids.
		return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
	}

	////////// Google Cloud Message 관련 함수 구현 START
	private void initGoogleCloudMessage()
	{
		// Check device for Play Services APK.
		if (checkPlayServices()) {
			_gcm = GoogleCloudMessaging.getInstance(this);
			_push_device_id = getRegistrationId(this);

			// Without a stored id for this app version, a new registration starts in the
			// background; otherwise the existing id is sent again at most once a day.
			if (_push_device_id.isEmpty()) {
				registerInBackground();
			}
			else {
				pushDeviceRegistrationProc();
			}
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Returns false whenever Play Services is unavailable, so GCM setup is skipped. A fixable
		// problem shows Google's error dialog with request code 9000; an unfixable one finishes
		// the activity.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				Log.i("PlayServices", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.i("GCM", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, treat the registration ID as missing.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		// A stored id belongs to one version code. After an update, the versions differ, so "" is
		// returned and registration runs again. The Integer.MIN_VALUE default makes a missing
		// stored version count as a mismatch.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("GCM", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			// Looks up this app's own package, so NameNotFoundException is unexpected; it is
			// rethrown unchecked rather than returning a false version.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		(new gcmRegisterTask()).execute(null, null, null);
	}

	/**
	 * Sends the registration ID to the server.
	 */
	private void sendRegistrationIdToBackend() {
		// Sending goes through the same once-a-day check as startup, so a fresh id may wait for
		// that window.
		pushDeviceRegistrationProc();
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
		int appVersion = getAppVersion(context);
		Log.i("GCM", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		// commit writes synchronously, which is acceptable here because it runs on
		// gcmRegisterTask's background thread.
		editor.commit();
	}

	private void pushDeviceRegistrationProc()
	{
		// A missing id starts registration again instead of sending an empty id to the server.
		if(_push_device_id == null || _push_device_id.length() == 0)
		{
			// Possibly registration failed. request gcm registration again.
			registerInBackground();
		}
		else
		{
			final SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
			// Compares whole seconds. Example: registered at 1,000,000 s, now 1,086,401 s, a
			// difference of 86,401 above 86,400, so it registers again. A missing timestamp reads
			// as 0, so the first run always registers.
			long current_seconds = System.currentTimeMillis() / 1000;
			long registed_seconds = prefs.getLong("device_registed_seconds", 0);

			if(current_seconds - registed_seconds > 86400)	// one day
			{
				requestPushDeviceRegistration();
			}
		}
	}

	private void requestPushDeviceRegistration() {
		// A new task is built each time, because an AsyncTask instance can run only once.
		RequestPushDeviceRegistrationTask task = new RequestPushDeviceRegistrationTask();
		task.execute();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Request Functions
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {

		// Shared reply handler for coin requests (type 104) and recent-list requests (type 233).
		// Every reply first goes to Utils.GlobalMessageProc. A null reply is ignored, and a JSON
		// error is only printed.
		@Override
		public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
			if(json != null) {
				try {
					Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);

					// 104: 사용자 코인 상태, 233: 최근 본 작품 목록
					if(104 == requestType) {
						AppController.getLoginUser().updateUserInfo(json);
						AppController.getInstance().notifyUserInfoChanged();
					}
					else if(233 == requestType) {
						// Items are shown only when "ret" is true. A null or empty parsed list
						// shows the no-list message in place of the strip.
						if(json.getBoolean("ret")) {
							ArrayList<ComicItem> array = requestManager.ParseRecentComicDatas(json, "recent");
							if(array != null) {
								if(array.size() == 0) {
									_recent_list.setVisibility(View.GONE);
									_recent_show_not_list.setVisibility(View.VISIBLE);
								}
								else {
									_recent_list.setVisibility(View.VISIBLE);
									_recent_show_not_list.setVisibility(View.GONE);

									// Items are passed to the adapter with AddItems each time the
									// strip opens and the request returns.
									_recent_adapter.AddItems(array);
								}
							}
							else {
								_recent_list.setVisibility(View.GONE);
								_recent_show_not_list.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (JSONException e) {
					System.out.println(e.getLocalizedMessage());
				}
			}
		}
	};

	/**
	 * Sends the device id, account name and app version name to the server in the background.
	 * Nothing is sent while AppController has no account name.
	 */
	private class RequestPushDeviceRegistrationTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String ver_name = "";
			final String accountName = AppController.getInstance().getAccountName();
			// If the version name can't be read, the request still goes out with an empty version
			// string.
			if(null !=  accountName) {
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					ver_name = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				ToptoonRequestManager server = new ToptoonRequestManager();
				server.RequestDeviceRegistration(new ToptoonRequestManager.ToptoonRequestListener() {
					@Override
					public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
						if (json != null) {
							try {
								Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);

								// 208: 디바이스 등록
								if(208 == requestType) {
									// Request type 208 counts as successful only when "result" is
									// the string "1". The timestamp that starts the 24-hour wait
									// is saved only for a signed-in user.
									if(true == json.getString("result").equalsIgnoreCase("1")) {
										if (AppController.getLoginUser().isLogin()) {
											SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
											SharedPreferences.Editor editor = prefs.edit();

											editor.putBoolean("registed_device", true);

											// 등록 성공한 시간 초단위로 기록. (24시간동안 재등록 방지)
											long currentSeconds = System.currentTimeMillis() / 1000;
											editor.putLong("device_registed_seconds", currentSeconds);
											editor.apply();
										}
									}
								}
							} catch (JSONException e) {
								System.out.println(e.getLocalizedMessage());
							}
						}
					}
				}, accountName, _push_device_id, ver_name);
			}
			// Nothing is passed on; all results are handled in the request callback.
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
		}
	}

	/**
	 * Gets a GCM id in the background, sends it to the server and stores it with the app version.
	 * An IOException skips both steps, so the id stays unsaved and the next launch tries again.
	 */
	private class gcmRegisterTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String msg;
			String SENDER_ID = "YOUR_GCM_SENDER_ID";
			try {
				if (_gcm == null) {
					_gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
				}
				// register blocks until GCM answers, which is why it runs on this task's worker
				// thread.
				_push_device_id = _gcm.register(SENDER_ID);
				msg = "Device registered";

				// Send the registration ID to the server.
				sendRegistrationIdToBackend();

				// Persist the regID - no need to register again.
				storeRegistrationId(getApplicationContext(), _push_device_id);
			} catch (IOException ex) {
				// The outcome is only logged in onPostExecute; failure is not shown to the user.
				msg = "Error :" + ex.getMessage();
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			Log.i("GCM", msg);
		}
	}


	////////// View callback function e.g, OnClickListener, AnimationListener, .... START
	// 타이틀 생성하는 토글 버튼에 붙일 클릭 리스너
	private View.OnClickListener _toolbar_menu_click_listener = new View.OnClickListener() {
		// Shared by the logo (jumps to Home), search, the recent icon and the three adult-type
		// buttons. Normal passes flag 3 and works only for adult users; Completion passes 2 and
		// Adult passes 1.
		@Override
		public void onClick(View v) {
			if(_toolbar_menu_logo.equals(v)) {
				_main_pager.setCurrentItem(0);
			}
			else if(_toolbar_menu_search.equals(v)) {
				showSearchProc();
			}
			else if(_toolbar_menu_recent.equals(v)) {
				showRecentLayoutProc();
			}
			else if(_toolbar_user_adult_type_normal.equals(v)) {
				// 성인 계정이고 현재 상태가 normal이 아닐 경우에만 normal로 전환 가능
				if(AppController.getLoginUser().isAdultUser())
					setUserAdultTypeFlag(3);
			}
			else if(_toolbar_user_adult_type_completion.equals(v)) {
				setUserAdultTypeFlag(2);
			}
			else if(_toolbar_user_adult_type_adult.equals(v)) {
				setUserAdultTypeFlag(1);
			}
		}
	};

	private View.OnClickListener _toolbar_btn_click_listener = new View.OnClickListener() {
		// Opens the left-side drawer if it is closed, otherwise closes it.
		@Override
		public void onClick(View v) {
			if(_drawer_layout.isDrawerOpen(GravityCompat.START))
				_drawer_layout.closeDrawers();
			else
				_drawer_layout.openDrawer(GravityCompat.START);
		}
	};

	private View.OnClickListener _sort_item_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sort codes: 4 name, 1 popular, 6 weekly sales, 2 update; 1 is kept if no row
			// matches. The code goes to the current tab's fragment, and Home has no branch, so
			// nothing is sorted there.
			int sort = 1;
			int currentpos = _main_pager.getCurrentItem();

			// 4: 이름순, 1: 인기순, 6: 주간 판매순, 2: 업데이트순
			if(_sort_item_name.equals(v)) {
				sort = 4;
			} else if(_sort_item_popular.equals(v)) {
				sort = 1;
			} else if(_sort_item_weekly_sales.equals(v)) {
				sort = 6;
			} else if(_sort_item_update.equals(v)) {
				sort = 2;
			}

			// 현재 탭의 fragment에 정렬 적용
			if(getString(R.string.webtoon).equalsIgnoreCase(_tab_names.get(currentpos))) {
				// Uses the tab's index from _tab_names to rebuild the fragment tag; while titles
				// are unique this equals currentpos.
				int index = _tab_names.indexOf(getString(R.string.webtoon));
				WeeklyFragment weeklyFragment = (WeeklyFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, index));
				if(weeklyFragment != null)
					weeklyFragment.updateBySort(sort);
			}
			else if(getString(R.string.completion).equalsIgnoreCase(_tab_names.get(currentpos))) {
				int index = _tab_names.indexOf(getString(R.string.completion));
				CompletionFragment completionFragment = (CompletionFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, index));
				if(completionFragment != null)
					completionFragment.updateBySort(sort);

			}
			else if(getString(R.string.publication).equalsIgnoreCase(_tab_names.get(currentpos))) {
				int index = _tab_names.indexOf(getString(R.string.publication));
				PublicationCategoryFragment publicationCategoryFragment = (PublicationCategoryFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, index));
				if(publicationCategoryFragment != null)
					publicationCategoryFragment.updateBySort(sort);
			}
			else if(getString(R.string.ranking).equalsIgnoreCase(_tab_names.get(currentpos))) {
				int index = _tab_names.indexOf(getString(R.string.ranking));
				RankingFragment rankingFragment = (RankingFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, index));
				if(rankingFragment != null)
					rankingFragment.updateBySort(sort);
			}
			else if(getString(R.string.free).equalsIgnoreCase(_tab_names.get(currentpos))) {
				int index = _tab_names.indexOf(getString(R.string.free));
				FreeFragment fragment = (FreeFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, index));
				if(fragment != null)
					fragment.updateBySort(sort);
			}
			else if(getString(R.string.subscription).equalsIgnoreCase(_tab_names.get(currentpos))) {
				int index = _tab_names.indexOf(getString(R.string.subscription));
				SubscriptionFragment subscriptionFragment = (SubscriptionFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.main_pager, index));
				if(subscriptionFragment != null)
					subscriptionFragment.updateBySort(sort);
			}

			// The sheet closes after every sort tap, even when no fragment was found.
			hideSheetFab();
		}
	};

	private View.OnClickListener _drawer_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Login button: logs out a signed-in user, otherwise opens login with auto login on.
			// The email text opens My Page or login. Mileage exchange requires a login first.
			if(_login_tab_button.equals(view)) {
				if(AppController.getLoginUser().isLogin()) {
					// 로그아웃
					requestLogout();
				}
				else {
					// 로그인을 하면 자동로그인으로 간주
					AppController.getInstance().setAutoLogin(true);

					// Login success only shows a toast; the user info redraw comes from
					// onLoginChanged.
					showLogin(new LoginListener() {
						@Override
						public void onLoginSucceed(String message) {
							Toast.makeText(MainActivity.this, getString(R.string.msg_login), Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onLoginFailed(String message) {

						}
					});
				}
			} else if(_login_email.equals(view)) {
				// 로그인된 상태가 아니 때는 로그인 해야 함.
				if(AppController.getLoginUser().isLogin()) {
					// 계정 관리 activity
					showMyPage();
				}
				else {
					// 로그인을 하면 자동로그인으로 간주
					AppController.getInstance().setAutoLogin(true);

					showLogin(new LoginListener() {
						@Override
						public void onLoginSucceed(String message) {
							Toast.makeText(MainActivity.this, getString(R.string.msg_login), Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onLoginFailed(String message) {
						}
					});
				}
			} else if(_mile_exchange_btn.equals(view)) {
				if(!AppController.getLoginUser().isLogin()) {
					// 로그인을 하면 자동로그인으로 간주
					AppController.getInstance().setAutoLogin(true);

					showLogin(new LoginListener() {
						@Override
						public void onLoginSucceed(String message) {
							mileageExchangeProc();
						}

						@Override
						public void onLoginFailed(String message) {
						}
					});
				}
				else {
					mileageExchangeProc();
				}
			}

			// The drawer closes after every header tap, whichever action ran.
			_drawer_layout.closeDrawers();
		}
	};

	private AdapterView.OnItemClickListener _drawer_list_click_listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			DrawerItem item_obj = null;
			try {
				// Subtracts the header count, because the header view takes list position 0. A tap
				// on the header gives -1, which ArrayList reports as IndexOutOfBoundsException.
				item_obj = _drawer_items.get(position - _drawer_list.getHeaderViewsCount());
			}
			catch (IndexOutOfBoundsException e) {
				Crashlytics.log("error : " + e.toString());
				return;
			}

			// Dispatches on menu_type: 0 none, 1 external url, 2 coupon, 3 free charge, 4
			// feedback, 5 FAQ page, 6 email page, 7 My Page, 8 settings, 9 favorites, 10
			// purchased, 11 charge, 12 messages, 13 point park. Types 3, 6 and 11 log in first
			// when needed.
			if(0 == item_obj.getMenu_type())
			{
				// Nothing to do...

			}
			else if(1 == item_obj.getMenu_type()) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item_obj.getWeb_url()));
				startActivity(i);
			} else if(2 == item_obj.getMenu_type()) {
				// 쿠폰 입력창으로
				showCouponActivityProc();
			} else if(13 == item_obj.getMenu_type()) {
				// 포인트 파크
				showPointPark();
			} else if(3 == item_obj.getMenu_type()) {
				// 무료보유로
				if(!AppController.getLoginUser().isLogin()) {
					showLogin(new LoginListener() {
						@Override
						public void onLoginSucceed(String message) {
							showFreeChargeActivity();
						}

						@Override
						public void onLoginFailed(String message) {

						}
					});
				}
				else
					showFreeChargeActivity();
			} else if(8 == item_obj.getMenu_type()) {
				Intent i = new Intent(getApplicationContext(), SettingActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// CLEAR_TOP removes any settings screen already on the stack above it. Its request
				// code 1012 has no branch in onActivityResult and goes to the superclass.
				startActivityForResult(i, 1012);
			} else if(4 == item_obj.getMenu_type()) {
				// 고객의 소리로
				_drawer_layout.closeDrawers();

				sendCommendts(null, 0);
			} else if(5 == item_obj.getMenu_type()) {
				// 자주묻는질문으로
				String url = Globals.sharedInstance().urlFaq();

				Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
				i.putExtra("url", url);
				startActivity(i);
			} else if(7 == item_obj.getMenu_type()) {
				showMyPage();
				_drawer_layout.closeDrawers();
			} else if(6 == item_obj.getMenu_type()) {
				// The Taiwan package type gets a not-ready message; the return skips the closing
				// call, so the drawer stays open.
				if(Globals.PackageType.TAIWAN_PACKAGE == AppController.getInstance().getPackageType()) {
					Utils.ShowMessageDialog(MainActivity.this, R.string.msg_not_ready);
					return;
				}

				if(AppController.getLoginUser().isLogin()) {
					String url = Globals.sharedInstance().urlEmail();

					Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
					i.putExtra("url", url);
					startActivity(i);
				}
				else {
					// 로그인 화면으로 이동
					showLogin(new LoginListener() {
						@Override
						public void onLoginSucceed(String message) {
							String url = Globals.sharedInstance().urlEmail();

							Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
							i.putExtra("url", url);
							startActivity(i);
						}

						@Override
						public void onLoginFailed(String message) {
						}
					});
				}
			} else if(9 == item_obj.getMenu_type()) {
				// 관심작품으로
				showFavoriteProc();
			} else if(10 == item_obj.getMenu_type()) {
				// 구매작품으로
				showPurchasedProc();
			} else if(12 == item_obj.getMenu_type()) {
				// 메시지로
				showMessageProc();
				// 충전하기로
			} else if(11 == item_obj.getMenu_type()) {
				if(!AppController.getLoginUser().isLogin()) {
					// 로그인을 하면 자동로그인으로 간주
					AppController.getInstance().setAutoLogin(true);

					showLogin(new LoginListener() {
						@Override
						public void onLoginSucceed(String message) {
							showChargeActivity(null);
						}

						@Override
						public void onLoginFailed(String message) {
						}
					});
				}
				else {
					showChargeActivity(null);
				}
			}

			// Reached by every menu type except the Taiwan early return, so the drawer closes even
			// after an index error would have returned.
			_drawer_layout.closeDrawers();
		}
	};
}
