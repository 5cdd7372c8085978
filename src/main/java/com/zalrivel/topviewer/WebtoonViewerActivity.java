/*
 * Shows one episode of a vertical comic as a column of downloaded pictures inside an observable
 * scroll view, with a sliding toolbar, a bottom control bar, a half-star rating panel and an
 * episode list. onCreate and updateEpisode ask ToptoonRequestManager for the episode's data.
 * _request_listener stores the episode's metadata, fills _items and starts a chain in which
 * getNextImage requests one image through Volley and WebtoonImageListener draws it, cutting tall
 * bitmaps into strips, before it requests the next. When the last image arrives or fails, a banner
 * web view, a comment web view and the rating state are added below the pictures. Any move to
 * another episode passes through showEpisodeProc's login, adult and coin checks before
 * updateEpisode clears the page and starts the chain again, and scroll callbacks hide or show the
 * controls or move on from the bottom.
 */
package com.zalrivel.topviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.zalrivel.topviewer.adapter.ViewerEpisodeListAdapter;
import com.zalrivel.topviewer.model.ComicImageItem;
import com.zalrivel.topviewer.model.EpisodeItem;
import com.zalrivel.topviewer.util.CoinManageHelper;
import com.zalrivel.topviewer.util.ObservableScrollView;
import com.zalrivel.topviewer.util.ResizableImageView;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.ToptoonWebView;
import com.zalrivel.topviewer.util.Utils;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own ObservableScrollView listener, receiving onScrollChanged and
 * onBottomOverScrolled, and it also receives the button result of ScrollMoveConfirmDialog when a
 * move to the next episode is offered.
 */
public class WebtoonViewerActivity extends BaseActivity implements ObservableScrollView.ScrollViewListener, ScrollMoveConfirmDialog.ScrollMoveConfirmListener
{
	private static String TAG = "Viewer";
	/**
	 * Tallest bitmap, in pixels, that becomes a single view; onResponse cuts taller downloads into
	 * strips of this height, so a 7000-pixel picture becomes strips of 3000, 3000 and 1000.
	 */
	private static final int _bitmap_limit_height = 3000;
	/**
	 * When the summed height of drawn pictures reaches this many pixels, onResponse hides the
	 * progress overlay while the remaining pictures keep loading.
	 */
	private static final int _loading_limit_height = 4000;
	/**
	 * Image entries of the current episode in display order; they are filled by _request_listener,
	 * cleared before each new request, and read one by one through _loading_index.
	 */
	private Vector<ComicImageItem> _items = new Vector<>();
	/**
	 * Shared Volley image loader, used here only to fetch the sticker icon.
	 */
	private ImageLoader _image_loader = AppController.getInstance().getImageLoader();
	private ObservableScrollView _scroll_view = null;
	private LinearLayout _images_layout = null;
	/**
	 * Comic and episode keys sent with RequestEpisodeImages; updateEpisode replaces the episode
	 * key on each switch.
	 */
	private String _comic_key = null;
	private String _episode_key = null;
	/**
	 * Numeric comic index taken from the server's comic_idx and sent with favourite and rating
	 * requests; it is 0 until the first episode reply has been read.
	 */
	private int _comic_index = 0;
	/**
	 * Numeric episode index; it starts from the intent and is overwritten by the server's idx, and
	 * it doubles as the tag image callbacks compare with to drop results of an earlier episode.
	 */
	private int _episode_index = 0;
	private String _episode_name = null;
	/**
	 * Flag bits from the intent; initToolbarLayout shows the comments button only when bit 0x40 is
	 * set.
	 */
	private int _view_status = 0;
	/**
	 * Position in _items of the next entry getNextImage will request; updateImages resets it to 0.
	 */
	private int _loading_index = 0;
	/**
	 * Running sum of the full heights of the bitmaps drawn for this episode, compared with
	 * _loading_limit_height.
	 */
	private int _loading_height = 0;
	// control layout
	private RelativeLayout _control_layout = null;
	private LinearLayout _toolbar_layout = null;
	private TextView _toolbar_title = null;
	private LinearLayout _toolbar_commendts_layout = null;
	private LinearLayout _toolbar_heart_layout = null;
	private ImageView _toolbar_heart_img = null;
	private TextView _toolbar_heart_text = null;
	private RelativeLayout _toolbar_reply_layout = null;
	private LinearLayout _toolbar_show_publication_viewer_layout = null;
	/**
	 * When the intent sets this, the toolbar shows a button that ends the viewer with RESULT_OK
	 * and reopen extras for the caller.
	 */
	private boolean _is_publication = false;
	private LinearLayout _scroll_top_layout = null;
	private LinearLayout _show_list_layout = null;
	private LinearLayout _show_rating_layout = null;
	private LinearLayout _prev_layout = null;
	private LinearLayout _next_layout = null;
	private Animation _anim_toolbar_down = null;
	private Animation _anim_toolbar_up = null;
	private Animation _anim_control_down = null;
	private Animation _anim_control_up = null;
	/**
	 * Target state of the toolbar and control bar; showControlWithAnimation changes it before
	 * starting its animations, so it already holds the new state while they play.
	 */
	private boolean _is_control_shown = true;
	/**
	 * Set once the loaded height passes _loading_limit_height, and reset by updateEpisode.
	 */
	private boolean _is_control_auto_hide = false;
	// rating layout;
	private LinearLayout _rating_layout = null;
	private Button _rating_set_button = null;
	private Button _rating_up_button = null;
	private Button _rating_down_button = null;
	private RatingBar _rating_set = null;
	private Animation _anim_rating_up = null;
	private Animation _anim_rating_down = null;
	// episod layout;
	private LinearLayout _episode_layout = null;
	/**
	 * Adapter over AppController's current episode list; it marks the current episode and is told
	 * again on each switch.
	 */
	private ViewerEpisodeListAdapter _episode_adapter = null;
	private ListView _episode_list = null;
	private Animation _anim_episode_list_show = null;
	private Animation _anim_episode_list_hide = null;
	// etc.
	private ComicImageItem _current_image_item = null;
	/**
	 * True once the last image of the episode has been handled or the activity is being destroyed;
	 * both image callbacks then stop the chain, and over-scroll events are enabled only while it
	 * is true.
	 */
	private boolean _is_image_loading_finished = false;
	/**
	 * Recreated with the current episode index each time an episode reply arrives, and passed to
	 * every ImageRequest of that episode.
	 */
	private WebtoonImageListener _image_listener = null;
	/**
	 * Favourite state of the comic; it is read from the list screen at start, replaced by the
	 * server's f_flag after a toggle, and makes favourite-free episodes cost nothing when true.
	 */
	private boolean _is_favorite = false;
	/**
	 * Which screen opened the viewer, 0 for EpisodeActivity and 1 for EpisodeTabMainActivity; it
	 * selects where favourite state and refreshed episode lists come from.
	 */
	private int _episode_list_type = 0;
	/**
	 * Neighbours of the current episode taken from AppController, null when there is none;
	 * prepareOtherEpisodes refreshes both after every switch or list reload.
	 */
	private EpisodeItem _prev_episode = null;
	private EpisodeItem _next_episode = null;
	private CoinManageHelper _coin_helper = null;
	/**
	 * Release time of the next episode parsed from next_dt; when set, it is shown in place of the
	 * no-next-episode message.
	 */
	private Date _schedule_date = null;
	/**
	 * Guard that keeps one bottom pull from being handled more than once; scrollToEpisodeMoveProc
	 * sets it, and it is cleared after 300 ms, by the dialog callback, or just before a move.
	 */
	private boolean _is_scroll_move_dialog_shown = false;
	/**
	 * True for three seconds after a first bottom pull has shown its hint; a second pull in that
	 * window moves to the next episode, and showCoinConfirm then goes straight to the charge
	 * screen.
	 */
	private boolean _is_auto_scroll_move = false;
	private String _sticker_url = null;
	/**
	 * Position in _items whose picture receives the sticker, drawn at random in updateImages.
	 */
	private int _sticker_position = 0;
	/**
	 * Set when the server sends a sticker URL and cleared by isNeedStickerDisplay once the sticker
	 * has been placed.
	 */
	private boolean _is_need_sticker = false;
	// reply web view
	private String _reply_url_string = null;
	private WebView _reply_view = null;
	private CookieManager _reply_cookie_manager = null;
	/**
	 * True only when the episode has no comment URL; scrollToEpisodeMoveProc does nothing while it
	 * is false, so pulling past the bottom moves episodes only on pages without a comment view.
	 */
	private boolean _is_used_over_scroll = false;
	// banner web view;
	private ToptoonWebView _banner_view = null;
	/**
	 * Banner page address from connect_comic_url; null when the episode has none.
	 */
	private String _banner_url_String = null;
	private String _comic_author = null;
	private String _author_comment = null;

	/**
	 * One listener serves the picture column, the bottom-bar buttons and the rating buttons,
	 * telling them apart by identity; the bottom-bar buttons act only while the controls are meant
	 * to be shown, so taps during a hide animation are ignored.
	 */
	private View.OnClickListener _click_listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// A tap anywhere on the pictures toggles the toolbar and the control bar.
			if (_images_layout.equals(view))
			{
				if (_is_control_shown)
				{
					showControlWithAnimation(false);
				}
				else
				{
					showControlWithAnimation(true);
				}
			}
			else if (_scroll_top_layout.equals(view))
			{
				if (_is_control_shown)
				{
					_scroll_view.smoothScrollTo(0, 0);
				}
			}
			else if (_show_list_layout.equals(view))
			{
				if (_is_control_shown)
				{
					if (_episode_layout.getVisibility() == View.VISIBLE)
					{
						showEpisodeLayoutWithAnimation(false);
					}
					else
					{
						showEpisodeLayoutWithAnimation(true);
					}
				}
			}
			else if (_prev_layout.equals(view))
			{
				if (_is_control_shown)
				{
					if (_prev_episode == null)
					{
						Toast.makeText(getApplicationContext(), R.string.msg_prev_episode_not_exist, Toast.LENGTH_SHORT).show();
					}
					else
					{
						showEpisodeProc(_prev_episode);
					}
				}
			}
			else if (_next_layout.equals(view))
			{
				if (_is_control_shown)
				{
					if (_next_episode == null)
					{
						// With no next episode, the reader sees either a plain message or the next
						// release time formatted from _schedule_date.
						if (_schedule_date == null)
						{
							Toast.makeText(getApplicationContext(), R.string.msg_next_episode_not_exist, Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The pattern comes from a string resource, and Locale.US keeps the
							// output independent of the device locale.
							SimpleDateFormat df = new SimpleDateFormat(getResources().getString(R.string.format_episode_schedule), Locale.US);
							String scheduleMsg = df.format(_schedule_date);
							Toast.makeText(getApplicationContext(), scheduleMsg, Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						showEpisodeProc(_next_episode);
					}
				}
			}
			else if (_show_rating_layout.equals(view))
			{
				if (_rating_layout.getVisibility() == View.VISIBLE)
				{
					showRatingLayoutWithAnimation(false);
				}
				else
				{
					showRatingLayoutWithAnimation(true);
				}
			}
			else if (_rating_up_button.equals(view))
			{
				// Each press adds half a star up to 5.0; 4.5 becomes 5.0, while at 5.0 the value
				// stays and updateRatingButtons disables this button.
				float need_val = _rating_set.getRating() + 0.5f;
				if (5.0f >= need_val)
				{
					_rating_set.setRating(need_val);
				}
				updateRatingButtons();
			}
			else if (_rating_down_button.equals(view))
			{
				// The lowest rating allowed is 3.0, so from 3.5 a press gives 3.0 and a further
				// press changes nothing.
				float need_val = _rating_set.getRating() - 0.5f;
				if (need_val >= 3.0f)
				{
					_rating_set.setRating(need_val);
				}
				updateRatingButtons();
			}
			else if (_rating_set_button.equals(view))
			{
				// The server takes the rating doubled, so 4.5 stars is sent as 9 and the allowed
				// 3.0 to 5.0 becomes 6 to 10.
				float rating = _rating_set.getRating() * 2;
				requestRating(rating);
			}
			else if (_control_layout.equals(view))
			{

			}
		}
	};
	/**
	 * Tapping the sticker sends RequestStickerCallback for the current episode index; on reply
	 * type 224 it shows the server's message, offering the web my-page when result is true, and
	 * hides the sticker in both cases.
	 */
	private View.OnClickListener _sticker_listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			final View stickerView = view;
			ToptoonRequestManager server = new ToptoonRequestManager();
			server.RequestStickerCallback(new ToptoonRequestManager.ToptoonRequestListener()
			{
				@Override
				public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json)
				{
					// A null reply shows the invalid-response message and leaves the sticker
					// visible for another try.
					if (json == null)
					{
						Utils.ShowMessageDialog(WebtoonViewerActivity.this, R.string.msg_invalid_server_response);
						return;
					}
					try
					{
						// Every reply in this class is first handed to Utils.GlobalMessageProc
						// with the activity in front, before its request-specific handling.
						Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
						if (224 == requestType)
						{
							String message = null;
							// When the server sends no message, the plain OK string is shown
							// instead.
							if (json.isNull("message") == false)
								message = json.getString("message");
							else
							{
								message = getString(R.string.ok);
							}
							if (json.getBoolean("result"))
							{
								// The dialog is built only while the activity is not finishing,
								// because the reply arrives asynchronously and may come after the
								// reader has left.
								if (WebtoonViewerActivity.this != null && !WebtoonViewerActivity.this.isFinishing())
								{
									AlertDialog.Builder confirmDlg = new AlertDialog.Builder(WebtoonViewerActivity.this);
									confirmDlg.setCancelable(true);
									confirmDlg.setTitle(R.string.app_name);
									confirmDlg.setMessage(message);
									confirmDlg.setPositiveButton(R.string.my_page, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											String url = Globals.sharedInstance().urlWebMyPage();
											Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
											i.putExtra("url", url);
											startActivity(i);
										}
									});
									confirmDlg.setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									});
									confirmDlg.show();
								}
							}
							else
							{
								Utils.ShowMessageDialog(WebtoonViewerActivity.this, message);
							}
							// Hiding the view removes the sticker, so it can be tapped once per
							// episode.
							stickerView.setVisibility(View.GONE);
						}
					}
					catch (JSONException e)
					{
						hideProgress();
						System.out.println(e.getLocalizedMessage());
					}
				}
			}, _episode_index);
		}
	};

	/**
	 * Reads the episode from the intent, builds the toolbar, controls and animations, takes the
	 * neighbouring episodes from AppController and requests the episode's data; the pictures start
	 * arriving through _request_listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window's content out of screenshots and the recent-apps preview.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_webtoon_viewer);
		// The coin helper is set up here, before any episode switch can ask it for a charge or
		// pass dialog.
		_coin_helper = new CoinManageHelper();
		_coin_helper.init(this);
		_coin_helper.setAutoMove(true);
		_comic_key = getIntent().getStringExtra("comic_key");
		_episode_key = getIntent().getStringExtra("episode_key");
		_episode_index = getIntent().getIntExtra("episode_idx", 0);
		_view_status = getIntent().getIntExtra("view_status", 0);
		_is_publication = getIntent().getBooleanExtra("is_publication_comic", false);
		_episode_list_type = getIntent().getIntExtra("episode_list_type", 0);
		// Reports a screen name built from the comic key for analytics.
		Globals.sharedInstance().sendGoogleAnalyticsScreenName("WebtoonViewerActivity/" + _comic_key);
		_progress_layout = (RelativeLayout) findViewById(R.id.progress_layout);
		_scroll_view = (ObservableScrollView) findViewById(R.id.scroll_view);
		_scroll_view.setScrollViewListener(this);
		_images_layout = (LinearLayout) findViewById(R.id.images_layout);
		_images_layout.setOnClickListener(_click_listener);
		// Toolbar setup reads _view_status, _is_publication and _episode_list_type, so the intent
		// extras must be read before it.
		initToolbarLayout();
		// The control layout creates the episode adapter and rating views that initAnimations'
		// listeners and setToolbarClickable use.
		initControlLayout();
		initAnimations();
		prepareOtherEpisodes();
		showProgress();
		_items.clear();
		ToptoonRequestManager server = new ToptoonRequestManager();
		server.RequestEpisodeImages(_request_listener, _comic_key, _episode_key);
	}

	@Override
	protected void onDestroy()
	{
		// Marking loading as finished makes image callbacks still in flight stop the chain instead
		// of adding views to a closing screen.
		_is_image_loading_finished = true;
		// The web views are taken out of the layout before they are destroyed.
		_images_layout.removeAllViews();
		if (_reply_view != null)
			_reply_view.destroy();
		if (_banner_view != null)
			_banner_view.destroy();
		super.onDestroy();
	}

	/**
	 * Finds the toolbar views and wires the back, comments, favourite, publication-viewer and
	 * reply buttons, with visibility decided from the intent extras.
	 */
	private void initToolbarLayout()
	{
		_toolbar_layout = (LinearLayout) findViewById(R.id.toolbar_layout);
		_toolbar_title = (TextView) findViewById(R.id.toolbar_title);
		LinearLayout backButton = (LinearLayout) findViewById(R.id.toolbar_back_button);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		_toolbar_commendts_layout = (LinearLayout) findViewById(R.id.toolbar_idea_layout);
		_toolbar_heart_layout = (LinearLayout) findViewById(R.id.toolbar_favor_layout);
		_toolbar_heart_img = (ImageView) findViewById(R.id.toolbar_favor_img);
		_toolbar_heart_text = (TextView) findViewById(R.id.toolbar_favor_button);
		_toolbar_reply_layout = (RelativeLayout) findViewById(R.id.toolbar_reply_layout);
		_toolbar_reply_layout.setVisibility(View.GONE);
		_toolbar_heart_layout.setVisibility(View.VISIBLE);
		_toolbar_show_publication_viewer_layout = (LinearLayout) findViewById(R.id.toolbar_show_publication_viewer);
		if (_is_publication)
		{
			_toolbar_show_publication_viewer_layout.setVisibility(View.VISIBLE);
		}
		else
		{
			_toolbar_show_publication_viewer_layout.setVisibility(View.GONE);
		}
		// Only this bit of the status flags decides whether the comments button is offered.
		if ((_view_status & 0x40) == 0x40)
		{
			_toolbar_commendts_layout.setVisibility(View.VISIBLE);
			_toolbar_commendts_layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					sendCommendts(_comic_key, _episode_index);
				}
			});
		}
		else
		{
			_toolbar_commendts_layout.setVisibility(View.GONE);
		}
		// Favourite state is taken from whichever list screen is alive; when none is, _is_favorite
		// stays false.
		if(_episode_list_type == 0)// EPISODE_ACTIVITY
		{
			EpisodeActivity listActivity = AppController.getInstance().getEpisodeActivity();
			if (listActivity != null)
			{
				_is_favorite = listActivity.isFavorit();
			}
		}
		else if(1 == _episode_list_type)// EPISODE_TAB_MAIN_ACTIVITY
		{
			EpisodeTabMainActivity activity = AppController.getInstance().getEpisodeTabMainActivity();
			if (activity != null)
			{
				_is_favorite = activity.isFavorit();
			}
		}
		setFavoriteColor(_is_favorite);
		// A logged-out user is sent through login first; after a successful login the list screen
		// reloads its episodes and the viewer re-reads its neighbours and heart colour, without
		// toggling the favourite.
		_toolbar_heart_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (AppController.getLoginUser().isLogin() == false)
				{
					// The heart is redrawn from the stored state before the login prompt opens.
					setFavoriteColor(_is_favorite);
					showLogin(new LoginListener()
					{
						@Override
						public void onLoginSucceed(String message)
						{
							if(_episode_list_type == 0)// EPISODE_ACTIVITY
							{
								EpisodeActivity listActivity = AppController.getInstance().getEpisodeActivity();
								if (listActivity != null)
								{
									listActivity.requestEpisodeItems(new EpisodeBaseActivity.EpisodeListUpdateListener()
									{
										@Override
										public void onEpisodeListUpdated()
										{
											// The current episode is marked again by key in the
											// reloaded list before prepareOtherEpisodes reads its
											// neighbours from it.
											AppController.getInstance().setCurrentEpisode(_episode_key);
											prepareOtherEpisodes();
											setFavoriteColor(AppController.getInstance().getEpisodeActivity().isFavorit());
										}
									});
								}
							}
							else if(1 == _episode_list_type)// EPISODE_TAB_MAIN_ACTIVITY
							{
								EpisodeTabMainActivity activity = AppController.getInstance().getEpisodeTabMainActivity();
								if (activity != null)
								{
									activity.requestEpisodeItems(new EpisodeBaseActivity.EpisodeListUpdateListener()
									{
										@Override
										public void onEpisodeListUpdated()
										{
											AppController.getInstance().setCurrentEpisode(_episode_key);
											prepareOtherEpisodes();
											setFavoriteColor(AppController.getInstance().getEpisodeTabMainActivity().isFavorit());
										}
									});
								}
							}
						}
	
						@Override
						public void onLoginFailed(String message)
						{
							setFavoriteColor(_is_favorite);
						}
					});
				}
				else
					requestFavorite();
			}
		});
		// Ends this viewer with RESULT_OK and extras is_reopen true and is_vertical false, for the
		// opening screen to act on.
		_toolbar_show_publication_viewer_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.putExtra("is_reopen", true);
				i.putExtra("is_vertical", false);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		// Opens the comment page full screen with request code 1009.
		_toolbar_reply_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
				i.putExtra("url", _reply_url_string);
				i.putExtra("is_url_load_type", true);
				startActivityForResult(i, 1009);
			}
		});
	}
	/**
	 * A favourite gets a filled red heart with light-red text, anything else an outlined heart
	 * with white text; this only repaints and changes no state.
	 */
	private void setFavoriteColor(boolean isChecked)
	{
		if (true == isChecked)
		{
			_toolbar_heart_img.setImageResource(R.drawable.ic_heart_red_fill);
			_toolbar_heart_text.setTextColor(ContextCompat.getColor(this, R.color.toptoon_light_red));
		}
		else
		{
			_toolbar_heart_img.setImageResource(R.drawable.ic_heart_red_stroke);
			_toolbar_heart_text.setTextColor(ContextCompat.getColor(this, R.color.white));
		}
	}
	/**
	 * Asks the server to set the comic's favourite flag to the opposite of its current state, and
	 * applies the answer only when the reply's result is true.
	 */
	private void requestFavorite()
	{
		// Without the list screen, this viewer's own favourite state is the one turned over.
		boolean isFavor = !_is_favorite;
		// For example, when _is_favorite is false but EpisodeActivity now reports true, false is
		// sent.
		if(_episode_list_type == 0 && null != AppController.getInstance().getEpisodeActivity())// EPISODE_ACTIVITY
		{
			if (AppController.getInstance().getEpisodeActivity().isFavorit() == false)
				isFavor = true;
			else
				isFavor = false;
		}
		else if(1 == _episode_list_type && null != AppController.getInstance().getEpisodeTabMainActivity())// EPISODE_TAB_MAIN_ACTIVITY
		{
			if (AppController.getInstance().getEpisodeTabMainActivity().isFavorit() == false)
				isFavor = true;
			else
				isFavor = false;
		}
		ToptoonRequestManager server = new ToptoonRequestManager();
		server.RequestFavoriteItem(new ToptoonRequestManager.ToptoonRequestListener()
		{
			@Override
			public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json)
			{
				if (json != null)
				{
					try
					{
						Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
						// Request type 210 is the favourite reply; other types are ignored here.
						if (210 == requestType)
						{
							if (json.getBoolean("result") == true)
							{
								// The server's f_flag holds the new favourite state; 1 means
								// favourite. The list screen if there is one, this toolbar and
								// the shared favourites are all updated from it.
								_is_favorite = 1 == json.getInt("f_flag") ? true : false;
								if(_episode_list_type == 0 && null != AppController.getInstance().getEpisodeActivity())// EPISODE_ACTIVITY
								{
									AppController.getInstance().getEpisodeActivity().updateFavorLayout(_is_favorite);
								}
								else if(1 == _episode_list_type && null != AppController.getInstance().getEpisodeTabMainActivity())// EPISODE_TAB_MAIN_ACTIVITY
								{
									AppController.getInstance().getEpisodeTabMainActivity().updateFavorLayout(_is_favorite);
								}
								setFavoriteColor(_is_favorite);
								AppController.getInstance().setFavorComicItems(_comic_key, _is_favorite);
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}, _comic_index, isFavor);
	}

	/**
	 * Finds the bottom-bar and rating views and routes their clicks to _click_listener, then
	 * builds the episode list.
	 */
	private void initControlLayout()
	{
		_control_layout = (RelativeLayout) findViewById(R.id.control_layout);
		_control_layout.setOnClickListener(_click_listener);
		_prev_layout = (LinearLayout) findViewById(R.id.prev_layout);
		_next_layout = (LinearLayout) findViewById(R.id.next_layout);
		_scroll_top_layout = (LinearLayout) findViewById(R.id.scroll_top_layout);
		_show_list_layout = (LinearLayout) findViewById(R.id.show_list_layout);
		_show_rating_layout = (LinearLayout) findViewById(R.id.show_rating_layout);
		_prev_layout.setOnClickListener(_click_listener);
		_next_layout.setOnClickListener(_click_listener);
		_scroll_top_layout.setOnClickListener(_click_listener);
		_show_list_layout.setOnClickListener(_click_listener);
		_show_rating_layout.setOnClickListener(_click_listener);
		_rating_layout = (LinearLayout) findViewById(R.id.rating_layout);
		_rating_set = (RatingBar) findViewById(R.id.rating_set);
		_rating_set_button = (Button) findViewById(R.id.rating_set_button);
		_rating_down_button = (Button) findViewById(R.id.rating_down_button);
		_rating_up_button = (Button) findViewById(R.id.rating_up_button);
		_rating_set_button.setOnClickListener(_click_listener);
		_rating_down_button.setOnClickListener(_click_listener);
		_rating_up_button.setOnClickListener(_click_listener);
		// The rating panel starts hidden with unclickable buttons; _anim_rating_up makes them
		// clickable when it starts.
		_rating_layout.setVisibility(View.GONE);
		setRatingClickable(false);
		_show_list_layout.setVisibility(View.VISIBLE);
		initEpisodeLayout();
	}

	/**
	 * The list container and the list both start GONE; setEpisodeLayoutClickable switches their
	 * visibility together with their clickability.
	 */
	private void initEpisodeLayout()
	{
		_episode_layout = (LinearLayout) findViewById(R.id.episode_layout);
		_episode_layout.setVisibility(View.GONE);
		_episode_list = (ListView) findViewById(R.id.list_view);
		_episode_list.setVisibility(View.GONE);
		// The adapter shows AppController's current episode items, the same list the neighbours
		// are read from.
		_episode_adapter = new ViewerEpisodeListAdapter(this, R.layout.list_item_viewer_episode, AppController.getInstance().getCurrentEpisodeItems());
		_episode_adapter.setCurrentEpisode(AppController.getInstance().getCurrentEpisode());
		_episode_list.setAdapter(_episode_adapter);
		_episode_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				EpisodeItem item = _episode_adapter.getItem(position);
				// Choosing the episode already shown does nothing; the check compares object
				// identity with AppController's current episode.
				if (AppController.getInstance().getCurrentEpisode() != item)
				{
					showEpisodeProc(item);
				}
			}
		});
	}

	/**
	 * Loads the slide animations and attaches listeners that make views visible and clickable when
	 * a show animation starts, and hide them when a hide animation ends, so a view stays visible
	 * while it slides out.
	 */
	private void initAnimations()
	{
		_anim_toolbar_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.toolbar_move_down);
		_anim_toolbar_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.toolbar_move_up);
		_anim_toolbar_down.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				// The toolbar becomes visible and clickable as it starts sliding in.
				setToolbarClickable(true);
				_toolbar_layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{


			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				_toolbar_layout.clearAnimation();
			}
		});
		_anim_toolbar_up.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{


			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The toolbar disappears and stops taking clicks only once it has slid out.
				_toolbar_layout.setVisibility(View.GONE);
				setToolbarClickable(false);
				_toolbar_layout.clearAnimation();
			}
		});
		_anim_control_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.control_move_down);
		_anim_control_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.control_move_up);
		_anim_control_down.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{


			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Hiding the control bar also turns off clicks on the toolbar and every bottom-bar
				// button.
				_control_layout.setVisibility(View.GONE);
				setToolbarClickable(false);
				_control_layout.clearAnimation();
			}
		});
		_anim_control_up.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				setToolbarClickable(true);
				_control_layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{


			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				_control_layout.clearAnimation();
			}
		});
		// The rating panel uses the control bar's up and down resources but as separate Animation
		// objects, so its listeners do not touch the control bar.
		_anim_rating_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.control_move_up);
		_anim_rating_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.control_move_down);
		_anim_rating_up.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
				_rating_layout.setVisibility(View.VISIBLE);
				setRatingClickable(true);
			}
		});
		_anim_rating_down.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				_rating_layout.setVisibility(View.GONE);
				setRatingClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
			}
		});
		_anim_episode_list_show = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.viewer_episode_list_show);
		_anim_episode_list_hide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.viewer_episode_list_hide);
		_anim_episode_list_show.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				setEpisodeLayoutClickable(true);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Once the list has slid in, it is moved to the current episode's row.
				int currentPosition = _episode_adapter.getCurrentEpisodePosition();
				_episode_list.setSelection(currentPosition);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		_anim_episode_list_hide.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The list is made GONE and unclickable only after it has slid out.
				setEpisodeLayoutClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});
	}

	/**
	 * Sends the doubled rating for this comic and episode; on reply type 211 it shows the server's
	 * error or a success message and slides the rating panel away if it is open.
	 */
	private void requestRating(float rating)
	{
		ToptoonRequestManager server = new ToptoonRequestManager();
		server.RequestEpisodeRating(new ToptoonRequestManager.ToptoonRequestListener()
		{
			@Override
			public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json)
			{
				if (json != null)
				{
					try
					{
						Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
						if (211 == requestType)
						{
							if (json.getBoolean("result") == false)
							{
								Utils.ShowMessageDialog(WebtoonViewerActivity.this, json.getString("message"));
							}
							else
							{
								Utils.ShowMessageDialog(WebtoonViewerActivity.this, R.string.msg_rating_success);
							}
							if (_rating_layout.getVisibility() == View.VISIBLE)
							{
								showRatingLayoutWithAnimation(false);
							}
						}
					}
					catch (JSONException e)
					{
						hideProgress();
						System.out.println(e.getLocalizedMessage());
					}
				}
			}
		}, _comic_index, _episode_index, rating);
	}

	/**
	 * Turns clicks on or off for the toolbar and each bottom-bar button; turning them off also
	 * disables the rating buttons and the episode list, while turning them on leaves those to
	 * their own animations.
	 */
	private void setToolbarClickable(boolean clickable)
	{
		_toolbar_layout.setClickable(clickable);
		_rating_layout.setClickable(clickable);
		_prev_layout.setClickable(clickable);
		_next_layout.setClickable(clickable);
		_show_rating_layout.setClickable(clickable);
		_show_list_layout.setClickable(clickable);
		_scroll_top_layout.setClickable(clickable);
		if (clickable == false)
		{
			setRatingClickable(false);
			_episode_list.setClickable(false);
		}
	}

	private void setRatingClickable(boolean clickable)
	{
		_rating_down_button.setClickable(clickable);
		_rating_up_button.setClickable(clickable);
		_rating_set_button.setClickable(clickable);
	}

	/**
	 * Visibility follows clickability, so a clickable list is always shown and an unclickable one
	 * is GONE.
	 */
	private void setEpisodeLayoutClickable(boolean clickable)
	{
		_episode_layout.setClickable(clickable);
		_episode_layout.setVisibility(clickable == true ? View.VISIBLE : View.GONE);
		_episode_list.setClickable(clickable);
		_episode_list.setVisibility(clickable == true ? View.VISIBLE : View.GONE);
	}

	/**
	 * The action bar's home item closes the viewer; other items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Refreshes the logged-in user's coin balance and, when the reply contains coin, tries to open
	 * the next episode; for a logged-out user no request is made.
	 */
	private void requestUserCoin()
	{
		if (AppController.getLoginUser().isLogin())
		{
			ToptoonRequestManager server = new ToptoonRequestManager();
			server.RequestUserCoin(new ToptoonRequestManager.ToptoonRequestListener()
			{
				@Override
				public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json)
				{
					if (json != null)
					{
						try
						{
							Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
							if (104 == requestType)
							{
								if (json.has("coin"))
								{
									AppController.getLoginUser().setCoin(json.getInt("coin"));
									AppController.getInstance().notifyUserInfoChanged();
									showEpisodeProc(_next_episode);
								}
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * Starts the image chain for the current _items, resetting the counters and choosing where the
	 * sticker goes; with no items it returns before any request.
	 */
	private void updateImages()
	{
		if (_items.size() == 0)
		{
			return;
		}

		_loading_index = 0;
		_loading_height = 0;
		if (_is_need_sticker == true)
		{
			Random random = new Random();
			// The bound is one less than the item count and at least 1, so with two or more items
			// the sticker never goes on the last one: 5 items give a position of 0 to 3, and 1
			// item gives 0.
			_sticker_position = random.nextInt(Math.max(1, _items.size() - 1));
		}
		getNextImage();
	}

	/**
	 * Requests one picture through Volley at the chosen quality; the picture after it is requested
	 * from this request's success or error callback, so pictures are fetched one after another in
	 * order.
	 */
	private void getNextImage()
	{
		// Takes the item at _loading_index and then advances the index; callers must make sure
		// _loading_index is below _items.size(), which updateImages, the end check in onResponse
		// and the error listener below do.
		_current_image_item = _items.get(_loading_index++);
		SharedPreferences share_prf = AppController.getInstance().getSharedPreferences();
		// A true img_quality means low quality was chosen, which decodes with RGB_565 at two bytes
		// per pixel instead of four for ARGB_8888.
		boolean is_quality_low = share_prf.getBoolean("img_quality", false);
		Bitmap.Config qualit_config;
		if (false == is_quality_low)
		{
			qualit_config = Bitmap.Config.ARGB_8888;
		}
		else
		{
			qualit_config = Bitmap.Config.RGB_565;
		}
		// Captured so the error callback can tell whether the episode changed while the request
		// was out.
		final int target_episode = _episode_index;
		// Width and height limits of 0 make Volley decode the picture at full size.
		ImageRequest req = new ImageRequest(_current_image_item.getImageUrl(), _image_listener, 0, 0, qualit_config, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				hideProgress();
				// A picture that fails is skipped, unless the episode has changed meanwhile: the
				// chain goes on with the next one, or ends with the banner, reply view and rating.
				if ((target_episode != _episode_index) || _is_image_loading_finished)
					return;
				if (_loading_index < _items.size())
					getNextImage();
				else
				{
					_is_image_loading_finished = true;
					attachBannerWebView();
					attachReplyWebView();
					updateRatingView();
				}
			}
		});
		AppController.getInstance().addToRequestQueue(req);
	}

	/**
	 * Resets the bar to 5.0 stars at the end of each episode's pictures, which leaves the up
	 * button disabled.
	 */
	private void updateRatingView()
	{
		_rating_set.setRating(5.0f);
		updateRatingButtons();
	}

	/**
	 * Inflates one picture row, places the sticker on a random side when this is its position, and
	 * appends the row to the column; split pictures call this once per strip.
	 */
	private void displayBitmap(Bitmap bitmap)
	{
		if ((bitmap == null) || (_current_image_item == null))
		{
			return;
		}
		RelativeLayout image_layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.webtoon_image_item, null);
		ResizableImageView toon_image = (ResizableImageView) image_layout.findViewById(R.id.toon_image);
		// displayBitmap is called after getNextImage has advanced _loading_index, so the item's
		// index is one less, and every strip of a split image is checked
		// against the same value. isNeedStickerDisplay clears the flag on its first match, so at
		// most one sticker is shown per episode.
		if (isNeedStickerDisplay(_loading_index - 1) && _sticker_url != null && _sticker_url.length() > 0)
		{
			Random random = new Random();
			boolean isLeft = random.nextBoolean();
			// Each sticker goes left or right at random, and the other side's icon stays as the
			// layout defines it.
			NetworkImageView sticker_icon = (NetworkImageView) image_layout.findViewById(isLeft?R.id.sticker_icon_left:R.id.sticker_icon_right);
			sticker_icon.setVisibility(View.VISIBLE);
			sticker_icon.setImageUrl(_sticker_url, _image_loader);
			sticker_icon.setOnClickListener(_sticker_listener);
		}
		toon_image.setImageBitmap(bitmap);
		_images_layout.addView(image_layout);
	}

	/**
	 * Enables both buttons, then disables down at exactly 3.0 or up at exactly 5.0; half steps are
	 * exact in float, so the equality checks match.
	 */
	private void updateRatingButtons()
	{
		_rating_down_button.setEnabled(true);
		_rating_up_button.setEnabled(true);
		float cur_val = _rating_set.getRating();
		if (3.0f == cur_val)
		{
			_rating_down_button.setEnabled(false);
		}
		else if (5.0f == cur_val)
		{
			_rating_up_button.setEnabled(false);
		}
	}

	/**
	 * Slides the toolbar and control bar in or out when the requested state differs from
	 * _is_control_shown; while the episode list is open it hides the list instead and leaves the
	 * controls as they are.
	 */
	private void showControlWithAnimation(boolean visible)
	{
		if (_episode_layout.getVisibility() != View.VISIBLE)
		{
			if (visible && _is_control_shown == false)
			{
				_is_control_shown = true;
				_toolbar_layout.clearAnimation();
				_control_layout.clearAnimation();
				_toolbar_layout.startAnimation(_anim_toolbar_down);
				_control_layout.startAnimation(_anim_control_up);
				_toolbar_layout.setClickable(false);
				_control_layout.setClickable(false);
			}
			else if (visible == false && _is_control_shown)
			{
				_is_control_shown = false;
				_toolbar_layout.clearAnimation();
				_control_layout.clearAnimation();
				_toolbar_layout.startAnimation(_anim_toolbar_up);
				_control_layout.startAnimation(_anim_control_down);
				_toolbar_layout.setClickable(true);
				_control_layout.setClickable(true);
				// Hiding the controls also slides away the rating panel if it is open.
				if (_rating_layout.getVisibility() == View.VISIBLE)
				{
					_rating_layout.clearAnimation();
					_rating_layout.startAnimation(_anim_rating_down);
				}
			}
			// The control bar is enabled exactly when it is meant to be shown.
			_control_layout.setEnabled(_is_control_shown);
		}
		else
		{
			_episode_layout.clearAnimation();
			_episode_layout.startAnimation(_anim_episode_list_hide);
		}
	}

	private void showRatingLayoutWithAnimation(boolean visible)
	{
		if (visible)
		{
			_rating_layout.clearAnimation();
			_rating_layout.startAnimation(_anim_rating_up);
		}
		else
		{
			_rating_layout.clearAnimation();
			_rating_layout.startAnimation(_anim_rating_down);
		}
	}

	/**
	 * Slides the episode list in or out; opening it hides the controls first.
	 */
	private void showEpisodeLayoutWithAnimation(boolean visible)
	{
		if (visible)
		{
			// At this point the list is still GONE, so the call hides the controls instead of
			// taking its list-hiding branch.
			showControlWithAnimation(false);
			_episode_layout.clearAnimation();
			_episode_layout.startAnimation(_anim_episode_list_show);
		}
		else
		{
			_episode_layout.clearAnimation();
			_episode_layout.startAnimation(_anim_episode_list_hide);
		}
	}

	/**
	 * Decides from the new and old vertical offsets whether to hide or show the controls, and at
	 * the bottom whether to enable the over-scroll event that leads to the next episode.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy)
	{
		// Largest reachable offset, taken as the content height minus the scroll view's bottom
		// edge; the cases below compare y and oldy with 0 and with this value.
		final int scroll_height = scrollView.getChildAt(0).getHeight() - scrollView.getBottom();
		// Leaving the very top hides the controls.
		if (y >= 1 && oldy == 0 && _is_control_shown)
		{
			showControlWithAnimation(false);
		}
		else if ((y == 0 && (oldy >= 1)) && (_is_control_shown == false) || (oldy < 0))
		{
			showControlWithAnimation(true);
		}
		else if ((scroll_height == y && (scroll_height - oldy >= 1)) && (_is_control_shown == false) || (oldy > scroll_height))
		{
			if (_is_image_loading_finished)
				_scroll_view.setEnableOverScrollEvent(true);
		}
		else if ((scroll_height - y >= 1) && (scroll_height == oldy) && (_is_control_shown))
		{
			showControlWithAnimation(false);
		}
		else if (Math.abs(y - oldy) >= 8)// diff control
		{
			if ((oldy <= y) && (y != 0) || (y >= scroll_height))
			{
				showControlWithAnimation(false);
			}
			else
			{
				showControlWithAnimation(true);
			}
		}
	}

	/**
	 * Reported by the scroll view when it is pulled past its bottom while over-scroll events are
	 * enabled.
	 */
	@Override
	public void onBottomOverScrolled()
	{
		scrollToEpisodeMoveProc();
	}

	/**
	 * Decides how to open an episode: a viewed item opens at once, as does one needing no login,
	 * and the rest go through login, adult, unlimited-pass, favourite-free and coin checks in that
	 * order.
	 */
	private void showEpisodeProc(final EpisodeItem item)
	{
		// An item for which isEpisodelimit is true has Viewed cleared, so it goes through the
		// checks each time it is opened.
		if (item.isEpisodelimit())
		{
			item.Viewed = false;
		}
		if (item.Viewed)
		{
			showEpisode(item);
		}
		else
		{
			if (item.NeedLogin)
			{
				if (AppController.getLoginUser().isLogin())
				{
					if (item.NeedAdult)
					{
						if (AppController.getLoginUser().isAdultUser())
						{
							if (item.isEpisodelimit())
								showUnlimitedConfirm(item);
							else if (item.IsFavoriteFreeItem() && (true == _is_favorite))
							{
								showEpisode(item);
							}
							else if (!item.IsFreeItem())
								showCoinConfirm(item);
							else
								showEpisode(item);
						}
						else
						{
							// A logged-in user without adult status gets only a message, and the
							// episode stays closed.
							Utils.ShowMessageDialog(this, R.string.msg_need_adult);
						}
					}
					else if (item.isEpisodelimit())
						showUnlimitedConfirm(item);
					else if (item.IsFavoriteFreeItem() && (true == _is_favorite))
					{
						showEpisode(item);
					}
					else if (!item.IsFreeItem())
						showCoinConfirm(item);
					else
						showEpisode(item);
				}
				else
				{
					// After login the list screen reloads its episodes, and the checks run again
					// on the item found by this id in the reloaded list.
					final String tempEpisodeId = item.EpisodeId;
					showLogin(new LoginListener()
					{
						@Override
						public void onLoginSucceed(String message)
						{
							if(_episode_list_type == 0)// EPISODE_ACTIVITY
							{
								EpisodeActivity listActivity = AppController.getInstance().getEpisodeActivity();
								if (listActivity != null)
								{
									listActivity.requestEpisodeItems(new EpisodeBaseActivity.EpisodeListUpdateListener()
									{
										@Override
										public void onEpisodeListUpdated()
										{
											AppController.getInstance().setCurrentEpisode(_episode_key);
											prepareOtherEpisodes();
											EpisodeItem newItem = AppController.getInstance().findEpisodeItem(tempEpisodeId);
											showEpisodeProc(newItem);
										}
									});
								}
							}
							else if(1 == _episode_list_type)// EPISODE_TAB_MAIN_ACTIVITY
							{
								EpisodeTabMainActivity activity = AppController.getInstance().getEpisodeTabMainActivity();
								if (activity != null)
								{
									activity.requestEpisodeItems(new EpisodeBaseActivity.EpisodeListUpdateListener()
									{
										@Override
										public void onEpisodeListUpdated()
										{
											AppController.getInstance().setCurrentEpisode(_episode_key);
											prepareOtherEpisodes();
											EpisodeItem newItem = AppController.getInstance().findEpisodeItem(tempEpisodeId);
											showEpisodeProc(newItem);
										}
									});
								}
							}
						}
	
						// A failed or cancelled login leaves the current episode on screen.
						@Override
						public void onLoginFailed(String message)
						{
	
						}
					});
				}
			}
			else
			{
				showEpisode(item);
			}
		}
	}

	/**
	 * Opens the episode when the user has unlimited days left; otherwise the coin helper offers
	 * the pass, and after a successful purchase the coin check runs one second later.
	 */
	private void showUnlimitedConfirm(final EpisodeItem item)
	{
		AppController.BillingListener billingListener = new AppController.BillingListener()
		{
			@Override
			public void onBillingFinished(boolean isSucceed)
			{
				if (isSucceed == true)
				{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							showCoinConfirm(item);
						}
					}, 1000);
				}
			}
		};
		if (AppController.getLoginUser().getUnlimitedDay() > 0)
		{
			showEpisode(item);
		}
		else
		{
			_coin_helper.showUnliimitedChargeConfirmProc(billingListener);
		}
	}

	/**
	 * Compares the balance with item.Coin: too few coins leads to a charge screen and a retry of
	 * this method on success; a packaged episode asks yes or no with its price; otherwise the coin
	 * confirm dialog appears when AppController asks for it, else the episode opens.
	 */
	private void showCoinConfirm(final EpisodeItem item)
	{
		if (AppController.getLoginUser().getCoin() < item.Coin)
		{
			// During an automatic move, a toast is shown and the charge screen opens two seconds
			// later, without the coin helper's confirmation.
			if (_is_auto_scroll_move)
			{
				LayoutInflater inflater = getLayoutInflater();
				View toastLayout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.cutsom_toast_root));
				TextView text = (TextView) toastLayout.findViewById(R.id.toast_text);
				text.setText(R.string.msg_billing_move);
				Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.BOTTOM, 0, 100);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(toastLayout);

				toast.show();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						showChargeActivity(new AppController.BillingListener()
						{
							@Override
							public void onBillingFinished(boolean isSucceed)
							{
								if (isSucceed == true)
								{
									showCoinConfirm(item);
								}
							}
						});
					}
				}, 2000);
			}
			else
			{
				// Outside an automatic move, the coin helper asks first; after a successful charge
				// the balance is checked again one second later.
				_coin_helper.showChargeConfirmProc(new AppController.BillingListener()
				{
					@Override
					public void onBillingFinished(boolean isSucceed)
					{
						if (isSucceed == true)
						{
							Handler handler = new Handler();
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									showCoinConfirm(item);
								}
							}, 1000);
						}
					}
				});
			}
		}
		else if (item.isPackaged() == true)
		{
			String fmt = getResources().getString(R.string.msg_format_confirm_packaged_episode);
			// The format string receives the episode's coin price.
			String msg = String.format(fmt, item.Coin);
			AlertDialog.Builder confirmDlg = new AlertDialog.Builder(this);
			confirmDlg.setCancelable(true);
			confirmDlg.setTitle(R.string.app_name);
			confirmDlg.setMessage(msg);
			confirmDlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showEpisode(item);
				}
			});
			confirmDlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			confirmDlg.show();
		}
		else if (AppController.getInstance().isNeedCoinConfirm())
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			CoinConfirmDialog dlg = new CoinConfirmDialog();
			dlg.setCancelable(true);
			dlg.setEpisodeItem(item);
			dlg.setConfirmListener(new CoinConfirmDialog.CoinConfirmDialogListener()
			{
				@Override
				public void onFinishConfirm(EpisodeItem item)
				{
					showEpisode(item);
				}
			});
			dlg.show(fragmentManager, "COIN_CONFIRM");
		}
		else
		{
			showEpisode(item);
		}
	}

	/**
	 * show episode item
	 *
	 * @param item
	 *            episode item
	 */
	private void showEpisode(final EpisodeItem item)
	{
		// No checks happen here; callers must already have passed showEpisodeProc's tests.
		updateEpisode(item);
	}

	/**
	 * Makes item the current episode: charges coins locally when needed, updates keys, adapter and
	 * AppController, closes the panels, clears the old page and web views, and requests the new
	 * episode's data.
	 */
	private void updateEpisode(EpisodeItem item)
	{
		_is_control_auto_hide = false;
		// Free when the comic is a favourite and the item is favourite-free, or when the item is
		// free; && binds tighter than ||, so a free item is free whatever the favourite state.
		int isFreeToView = true == _is_favorite && item.IsFavoriteFreeItem() || item.IsFreeItem() ? 1 : 0;
		// The local balance drops by item.Coin the first time a paid item opens: a balance of 10
		// and a price of 3 give 7, and Viewed is set so reopening costs nothing.
		if (!item.Viewed && (0 == isFreeToView))
		{
			int coin = AppController.getLoginUser().getCoin();
			coin -= item.Coin;
			AppController.getLoginUser().setCoin(coin);
			AppController.getInstance().notifyUserInfoChanged();
			item.Viewed = true;
		}
		_episode_key = item.EpisodeId;
		// The index changes here, before a new listener exists, so callbacks still carrying the
		// old index are dropped from now on.
		_episode_index = item.getEpisodeIndex();
		_episode_name = item.Title;
		AppController.getInstance().setCurrentEpisode(item);
		_episode_adapter.setCurrentEpisode(item);
		_episode_adapter.notifyDataSetChanged();
		if (_episode_layout.getVisibility() == View.VISIBLE)
			showEpisodeLayoutWithAnimation(false);
		if (_rating_layout.getVisibility() == View.VISIBLE)
			showRatingLayoutWithAnimation(false);
		// Flags are reset so the new episode's image chain and bottom-pull handling start fresh.
		_is_image_loading_finished = false;
		_is_scroll_move_dialog_shown = false;
		_is_auto_scroll_move = false;
		// Old pictures, banner and reply view are removed, the web views destroyed, and the scroll
		// position reset before the new episode's images arrive.
		_images_layout.removeAllViews();
		if (_reply_view != null)
			_reply_view.destroy();
		if (_banner_view != null)
			_banner_view.destroy();
		_scroll_view.scrollTo(0, 0);
		_toolbar_title.setText(_episode_name);
		// Neighbours are read after AppController's current episode was set above, since they are
		// taken from it.
		prepareOtherEpisodes();
		showProgress();
		_items.clear();
		// set last episode id
		if (AppController.getLoginUser().isLogin())
			setLastEpisodeInfoInTheDB(item.getComicIndex(), item.EpisodeId, AppController.getLoginUser().getIndex());
		ToptoonRequestManager server = new ToptoonRequestManager();
		// The reply goes to _request_listener, which starts the new episode's image chain.
		server.RequestEpisodeImages(_request_listener, _comic_key, _episode_key);
	}

	/**
	 * Both neighbours come from AppController's current episode, so that must be set before this
	 * runs.
	 */
	private void prepareOtherEpisodes()
	{
		_prev_episode = AppController.getInstance().getPreviousEpisode();
		_next_episode = AppController.getInstance().getNextEpisode();
	}

	/**
	 * Handles a pull past the bottom, acting only when no earlier pull is being handled and the
	 * page has no comment view; with no next episode it shows a toast, otherwise a confirm dialog
	 * or, with the dialog switched off, a two-pull scheme where a second pull within three seconds
	 * moves on.
	 */
	private void scrollToEpisodeMoveProc()
	{
		if (!_is_scroll_move_dialog_shown  && _is_used_over_scroll)
		{
			_is_scroll_move_dialog_shown = true;
			if (_next_episode == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				View toastLayout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.cutsom_toast_root));
				TextView text = (TextView) toastLayout.findViewById(R.id.toast_text);
				text.setText(R.string.msg_scroll_move_last_episode);
				// The next release time, when known, replaces the last-episode message.
				if (_schedule_date != null)
				{
					SimpleDateFormat df = new SimpleDateFormat(getResources().getString(R.string.format_episode_schedule), Locale.US);
					String scheduleMsg = df.format(_schedule_date);
					text.setText(scheduleMsg);
				}
				Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.BOTTOM, 0, 100);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(toastLayout);
				toast.show();

				// The guard lifts after 300 ms, so a later pull can show the toast again.
				Handler eventBlockHandler = new Handler();
				eventBlockHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						_is_scroll_move_dialog_shown = false;
					}
				}, 300);
			}
			else
			{
				// With no saved value the confirm dialog is skipped; it appears only when the
				// preference holds false.
				boolean isConfirmHide = AppController.getInstance().getSharedPreferences().getBoolean("scroll_move_confirm_hide", true);
				if (isConfirmHide == false)
				{
					FragmentManager fragmentManager = getSupportFragmentManager();
					ScrollMoveConfirmDialog dlg = new ScrollMoveConfirmDialog();
					dlg.setOnScrollMoveDialogListener(this);
					dlg.setCancelable(true);
					dlg.show(fragmentManager, "COIN_CONFIRM");
				}
				else
				{
					if (!_is_auto_scroll_move)
					{
						LayoutInflater inflater = getLayoutInflater();
						View toastLayout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.cutsom_toast_root));
						TextView text = (TextView) toastLayout.findViewById(R.id.toast_text);
						text.setText(R.string.msg_scroll_move);
						Toast toast = new Toast(getApplicationContext());
						toast.setGravity(Gravity.BOTTOM, 0, 100);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(toastLayout);
						toast.show();
						// Over-scroll events stay on so the second pull is reported.
						_scroll_view.setEnableOverScrollEvent(true);
						_is_auto_scroll_move = true;
						Handler eventBlockHandler = new Handler();
						eventBlockHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								_is_scroll_move_dialog_shown = false;
							}
						}, 300);
						// The window for the second pull closes three seconds after the first.
						Handler moveCancelHandler = new Handler();
						moveCancelHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								_is_auto_scroll_move = false;
							}
						}, 3000);
					}
					else
					{
						_scroll_view.setEnableOverScrollEvent(false);
						// Cleared before the move, so a declined coin or login prompt leaves later
						// pulls working; over-scroll events stay off until the next scroll.
						_is_scroll_move_dialog_shown = false;
						showEpisodeProc(_next_episode);
					}
				}
			}
		}
	}

	/**
	 * Clears the guard first so later pulls work whichever button was pressed; "don't show" saves
	 * true, which makes later pulls skip the dialog, and decide moves to the next episode.
	 */
	@Override
	public void onScrollMoveButtonPressed(boolean decide, boolean dontShow)
	{
		_is_scroll_move_dialog_shown = false;
		if (dontShow)
		{
			SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("scroll_move_confirm_hide", dontShow);
			editor.commit();
		}
		if (decide == true)
		{
			showEpisodeProc(_next_episode);
		}
	}

	/**
	 * Receives each downloaded bitmap of one episode; the index given at creation lets it ignore
	 * bitmaps requested for an episode no longer shown.
	 */
	private class WebtoonImageListener implements Response.Listener<Bitmap>
	{
		private int _target_episode = 0;
		public WebtoonImageListener(int target_episode)
		{
			_target_episode = target_episode;
		}
		@Override
		public void onResponse(Bitmap response)
		{
			if (_target_episode != _episode_index)
			{
				Log.d("DBG", "old episode image loaded.");
				return;
			}
			// Drawing also stops once loading is marked finished, as on destroy, or when there is
			// no current item or bitmap.
			if ((_is_image_loading_finished == false) && (_current_image_item != null) && (response != null))
			{

				Bitmap recvBmp = response;
				int bmpWidth = recvBmp.getWidth();
				int bmpHeight = recvBmp.getHeight();
				String msg = "bmp size: " + bmpWidth + "x" + bmpHeight;
				Log.d(TAG, msg);
				// webtoon image is too large to use as a single image
				if (WebtoonViewerActivity._bitmap_limit_height < recvBmp.getHeight())
				{
					// Strips are cut from the top: for 7000 pixels, strips at 0 and 3000 are 3000
					// high, remainHeight drops to 1000, the strip at 6000 is 1000 high, and the
					// loop ends with posY at 9000; exactly 6000 gives two full strips.
					int posY = 0;
					int pieceHeight = WebtoonViewerActivity._bitmap_limit_height;
					int remainHeight = bmpHeight;
					while (posY < bmpHeight)
					{
						Bitmap pieceBmp = Bitmap.createBitmap(recvBmp, 0, posY, bmpWidth, pieceHeight);
						displayBitmap(pieceBmp);
						posY += WebtoonViewerActivity._bitmap_limit_height;
						remainHeight -= WebtoonViewerActivity._bitmap_limit_height;
						if (remainHeight < WebtoonViewerActivity._bitmap_limit_height)
						{
							pieceHeight = remainHeight;
						}
					}
				}
				else
				{
					displayBitmap(recvBmp);
				}
				// The full height counts once, however many strips it was cut into.
				_loading_height += bmpHeight;
				// _loading_index has already moved past this item, so reaching the item count
				// means this picture was the last.
				if (_loading_index >= _items.size())
				{
					_is_image_loading_finished = true;
					hideProgress();
					attachBannerWebView();
					attachReplyWebView();
					updateRatingView();
					Log.d(TAG, "total height: " + Integer.toString(_loading_height));
				}
				else
				{
					// if total height for loading webtoon's image has reached
					// at limit height for control auto hiding,
					// progress dialog will be removed.
					if (_loading_height >= WebtoonViewerActivity._loading_limit_height)
					{
						// The setting of _is_control_auto_hide happens once per episode, at the
						// first picture that pushes the total past the limit.
						hideProgress();
						if (_is_control_auto_hide == false)
						{
							_is_control_auto_hide = true;
						}
					}
					// The next picture is requested only after this one is drawn, which keeps the
					// column in order.
					getNextImage();
				}
			}
		}
	}

	/**
	 * Adds a ToptoonWebView for the episode's banner page under the pictures; billing, close and
	 * adult callbacks do nothing, and web actions go to whichever BaseActivity is in front.
	 */
	private void attachBannerWebView()
	{
		if(_banner_url_String == null || _banner_url_String.length() == 0)
			return;
		// create web view with parent layout's width, and attach it
		_banner_view = new ToptoonWebView(WebtoonViewerActivity.this);
		_banner_view.setParentActivity(this);
		_banner_view.setScrollContainer(false);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		_banner_view.setLayoutParams(layoutParams);
		_banner_view.setUsedProgressFlag(false);
		_banner_view.setWebViewListener(new ToptoonWebView.ToptoonWebViewListener()
		{
			@Override
			public void onMobileBillingRequested(String billingUrlString)
			{
			}

			@Override
			public void onInAppBillingRequested(int chargeItemIndex)
			{
			}

			@Override
			public void onWebActionRequested(int type, int value, String keyName, String urlString)
			{
				BaseActivity baseActivity = AppController.getInstance().getCurrentBaseActivity();
				baseActivity.webBridgeAction(type, value, keyName, urlString);
			}

			@Override
			public void onCloseRequested(String message)
			{

			}

			@Override
			public void onAdultResult(boolean flag)
			{
			}

		});
		// The banner is added before attachReplyWebView runs, so it sits between the pictures and
		// the comment page.
		_images_layout.addView(_banner_view);
		_banner_view.loadUrl(_banner_url_String);
	}

	/**
	 * Adds a web view for the comment page under the banner, with JavaScript, script-opened
	 * windows and DOM storage enabled, copies the app's cookies into it and then loads the page.
	 */
	private void attachReplyWebView()
	{
		if(_reply_url_string == null || _reply_url_string.length() == 0)
			return;
		// create web view with parent layout's width, and attach it
		_reply_view = new WebView(WebtoonViewerActivity.this);
		_reply_view.setScrollContainer(false);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		_reply_view.setLayoutParams(layoutParams);
		_images_layout.addView(_reply_view);
		// setup web settings
		WebSettings webSettings = _reply_view.getSettings();
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		_reply_view.setWebViewClient(new ReplyViewCallback());
		_reply_view.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				// A script alert becomes a short toast and is confirmed at once so the page's
				// script continues.
				Toast.makeText(WebtoonViewerActivity.this, message, Toast.LENGTH_SHORT).show();
				result.confirm();
				return true;
			}
			// close window callback(window.close() is called)
			@Override
			public void onCloseWindow(WebView window)
			{
				// A window.close() from the comment page closes the whole viewer, not only this
				// web view.
				finish();
			}
		});
		// only for cookie sync
		syncCookies(webSettings);
		// Loading comes after the cookie copy, so the first request already carries the app's
		// cookies.
		_reply_view.loadUrl(_reply_url_string);
	}

	/**
	 * Copies each cookie of the app's java.net store into the WebView cookie manager, using the
	 * cookie's domain as both target and domain attribute: a cookie named s with value v on domain
	 * d is set on d as "s=v; domain=d".
	 */
	private void syncCookies(WebSettings webSettings)
	{
		// setup cookes sync
		if (AppController.getInstance().isLollipopOver())
		{
			// Compatibility mode lets an https comment page load some http content.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// sync cookies manually on Lollipop and later
			_reply_cookie_manager = CookieManager.getInstance();
			_reply_cookie_manager.setAcceptCookie(true);
			// Third-party cookies are allowed for this web view as well.
			_reply_cookie_manager.setAcceptThirdPartyCookies(_reply_view, true);
		}
		else
		{
			// sync cookies manually on older versions
			CookieSyncManager.createInstance(this);
			_reply_cookie_manager = CookieManager.getInstance();
			_reply_cookie_manager.setAcceptCookie(true);
		}
		// The default CookieHandler is cast to java.net.CookieManager, so one must be installed
		// before this runs.
		java.net.CookieManager app_cookie_manager = (java.net.CookieManager) CookieHandler.getDefault();
		List<HttpCookie> app_cookies = app_cookie_manager.getCookieStore().getCookies();
		if (app_cookies != null)
		{
			for (HttpCookie session_cookie : app_cookies)
			{
				String cookie = session_cookie.getName() + "=" + session_cookie.getValue() + "; domain=" + session_cookie.getDomain();
				_reply_cookie_manager.setCookie(session_cookie.getDomain(), cookie);
			}
		}
		// The copied cookies are written out with the API that matches the platform version.
		if (AppController.getInstance().isLollipopOver())
			_reply_cookie_manager.flush();
		else
			CookieSyncManager.getInstance().sync();
	}

	/**
	 * Keeps links opened from the comment page inside the same web view.
	 */
	private class ReplyViewCallback extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean handled = false;
			// about:blank is reported as handled and never loaded.
			if (url.equalsIgnoreCase("about:blank") == false)
			{
				// Web links load in this view instead of leaving the app.
				if (url.startsWith("http:") || url.startsWith("https:"))
				{
					handled = true;
					view.loadUrl(url);
				}
				else
				{
					// Other schemes fall back to the default WebViewClient behaviour.
					handled = super.shouldOverrideUrlLoading(view, url);
				}
			}
			else
			{
				handled = true;
			}
			return handled;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
		}
	}

	/**
	 * Appends a view with the author's name in parentheses and the author's comment, adding
	 * nothing unless both strings are non-null and their lengths differ from
	 * Globals.STRING_LENGTH_EMPTY.
	 */
	private void attachAuthorComment()
	{
		if ((_comic_author == null) || (Globals.STRING_LENGTH_EMPTY == _comic_author.length()))
		{
				return;
		}
		if ((_author_comment == null) || (Globals.STRING_LENGTH_EMPTY == _author_comment.length()))
		{
				return;
		}
		View view = getLayoutInflater().inflate(R.layout.fragment_author_comment, null);
		TextView authorView = (TextView)view.findViewById(R.id.author_name);
		TextView commentView = (TextView)view.findViewById(R.id.author_comment);
		String authrString = "("+_comic_author +")";
		authorView.setText(authrString);
		commentView.setText(_author_comment);
		_images_layout.addView(view);
	}

	/**
	 * Returns true for the first call whose position equals _sticker_position while a sticker is
	 * pending, and clears the pending flag so every later call returns false.
	 */
	private boolean isNeedStickerDisplay(int position)
	{
		boolean needed = false;
		if (_is_need_sticker)
		{
			if (_sticker_position == position)
			{
				_is_need_sticker = false;
				needed = true;
			}
		}
		return needed;
	}

	/**
	 * Handles the episode-data reply for the first episode and for every switch: it stores the
	 * metadata, collects the image entries and starts the image chain.
	 */
	private ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener()
	{
		@Override
		public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json)
		{
			// A null reply shows a dialog that cannot be cancelled and whose button closes the
			// viewer, since there is nothing to show.
			if (json == null)
			{
				if (WebtoonViewerActivity.this != null && !WebtoonViewerActivity.this.isFinishing())
				{
					String msg = getString(R.string.msg_invalid_server_response);
					String button_msg = getString(R.string.close);

					AlertDialog.Builder confirmDlg = new AlertDialog.Builder(WebtoonViewerActivity.this);
					confirmDlg.setCancelable(false);
					confirmDlg.setTitle(R.string.app_name);
					confirmDlg.setMessage(msg);
					confirmDlg.setPositiveButton(button_msg, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							finish();
						}
					});
					confirmDlg.show();
				}
				hideProgress();
			}
			else
			{
				try
				{
					Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
					if (205 == requestType)
					{
						// A false "return" only hides the progress overlay, and the page stays
						// empty.
						if (json.getBoolean("return") == false)
						{
							hideProgress();
						}
						else
						{
							if (json.isNull("episode_data") == false)
							{
								JSONObject episodeData = json.getJSONObject("episode_data");
								if(episodeData != null)
								{
									// Each field is read only when present and non-null, so a
									// missing comic_idx or idx keeps the earlier value.
									if (episodeData.isNull("comic_idx") == false)
										_comic_index = episodeData.getInt("comic_idx");
									if (episodeData.isNull("idx") == false)
										_episode_index = episodeData.getInt("idx");
									if (episodeData.isNull("episode_title") == false)
									{
										_episode_name = episodeData.getString("episode_title");
										_toolbar_title.setText(_episode_name);
									}
									// next_dt is parsed as year-month-day hours:minutes:seconds; a
									// value that fails to parse leaves the earlier _schedule_date
									// as it was.
									if (episodeData.isNull("next_dt") == false)
									{
										String nextVal = episodeData.getString("next_dt");
										SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
										try
										{
											_schedule_date = df.parse(nextVal);
										}
										catch (ParseException e)
										{
											e.printStackTrace();
										}
									}
									if (episodeData.isNull("event_tgirl") == false)
									{
										// A non-empty event_tgirl value sets the sticker URL and
										// marks a sticker as pending for this episode.
										String stickerUrl = episodeData.getString("event_tgirl");
										if (stickerUrl != null && stickerUrl.length() > 0)
										{
											_sticker_url = stickerUrl;
											_is_need_sticker = true;
										}
									}
									// The banner and comment addresses are reset to null when
									// absent, so a page from an earlier episode is not attached
									// again.
									if (episodeData.isNull("connect_comic_url") == false)
									{
										_banner_url_String = episodeData.getString("connect_comic_url");
									}
									else
									{
										_banner_url_String = null;
									}
									if (episodeData.isNull("comment_url") == false)
									{
										_reply_url_string = episodeData.getString("comment_url");
									}
									else
									{
										_reply_url_string = null;
									}
									if (episodeData.isNull("comment_cnt") == false)
									{
										episodeData.getInt("comment_cnt");
									}
									// Pull-to-next is allowed only on pages without a comment
									// view.
									if ((_reply_url_string == null) || (_reply_url_string.length() == 0))
									{
										_is_used_over_scroll = true;
									}
									else
									{
										_is_used_over_scroll = false;
									}
									if (episodeData.isNull("comic_author") == false)
									{
										_comic_author = episodeData.getString("comic_author");
									}
									else
									{
										_comic_author = null;
									}
									if (episodeData.isNull("author_comment") == false)
									{
										_author_comment  = episodeData.getString("author_comment");
									}
									else
									{
										_author_comment = null;
									}
								}
							}
							// When parsing gives null, nothing is added and updateImages returns
							// without requesting anything.
							Vector<ComicImageItem> items = requestManager.ParseEpisodeImageData(json);
							if (items != null)
								_items.addAll(items);
							// Created after idx has been read, so its tag equals the index that
							// getNextImage and the callbacks compare against.
							_image_listener = new WebtoonImageListener(_episode_index);
							updateImages();
						}
					}
				}
				catch (JSONException e)
				{
					hideProgress();
					System.out.println(e.getLocalizedMessage());
				}
			}
		}
	};
}
