/*
 * Displays a comic episode as a horizontally paged image viewer and lets the reader move between
 * episodes, rate them and toggle the comic as a favourite. onCreate reads the intent extras, wires
 * the top toolbar, bottom controls, rating panel and episode list, then requests the episode
 * images; the shared _request_listener fills the pager when the reply arrives. Switching episodes
 * goes through showEpisodeProc, which applies the viewed, login, adult, time-limit and coin rules
 * before showEpisode updates AppController's current episode and requests images again with the
 * same listener. Slide animations and their listeners set the visibility and clickability of the
 * panels, and _is_control_shown tracks the intended state. Right-to-left reading reverses image
 * order, page numbering and seekbar direction.
 */
package com.zalrivel.topviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivel.topviewer.adapter.PublicationPagerAdapter;
import com.zalrivel.topviewer.adapter.ViewerEpisodeListAdapter;
import com.zalrivel.topviewer.model.ComicImageItem;
import com.zalrivel.topviewer.model.EpisodeItem;
import com.zalrivel.topviewer.util.CoinManageHelper;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own click handling, the activity is the coin confirm listener and the image click
 * target of the page fragments, so taps on a comic page toggle the toolbars through
 * onComicImageClicked.
 */
public class PublicationViewerActivity extends BaseActivity implements View.OnClickListener, CoinConfirmDialog.CoinConfirmDialogListener, PublicationPageFragment.ComicImageClickListener {
    private LinearLayout _toolbar_layout;
    private TextView _toolbar_title;
    private LinearLayout _toolbar_heart_layout;
    private ImageView _toolbar_heart_img;
    private TextView _toolbar_heart_text;
    private LinearLayout _toolbar_show_webtoon_viewer_layout;
    private LinearLayout _toolbar_idea_layout;

    private ViewPager _pager;
    private PublicationPagerAdapter _pager_adapter;
    private TextView _page_count_text;
    private RelativeLayout _control_layout;
    private LinearLayout _rating_layout;
    private LinearLayout _prev_layout;
    private LinearLayout _next_layout;
    private LinearLayout _show_rating_layout;
    private LinearLayout _show_list_layout;
    private SeekBar _seekbar;
    private RatingBar _rating_set;
    private Button _rating_set_button;
    private Button _rating_down_button;
    private Button _rating_up_button;

    private LinearLayout _episode_layout;
    private ListView _episode_list;
    private ViewerEpisodeListAdapter _episode_adapter;

    private Animation _anim_toolbar_down;
    private Animation _anim_toolbar_up;
    private Animation _anim_control_down;
    private Animation _anim_control_up;
    private Animation _anim_episode_list_show;
    private Animation _anim_episode_list_hide;
    private Animation _anim_rating_up;
    private Animation _anim_rating_down;
    /**
     * Starts true, so the first hide request animates the toolbars away, while a show request does
     * nothing until they have been hidden.
     */
    private boolean _is_control_shown = true;

    private CoinManageHelper _coin_helper = null;

    /**
     * Read once from the intent. When set, it reverses image order, page numbering and the seekbar
     * drawable.
     */
    private boolean _right_to_left;

    private String _comic_key;
    private String _comic_name;
    private String _episode_key;
    private float _episode_rating;
    /**
     * The comic and episode indexes are filled from the server's episode_data or from a chosen
     * EpisodeItem. They are the ids passed to the rating and favourite requests.
     */
    private int _comic_index;
    private int _episode_index;
    /**
     * Bit flags from the intent. Bit 0x40 decides whether the idea button in the top toolbar is
     * shown.
     */
    private int _view_status;
    /**
     * Selects which list screen is asked for favourite state and episode reloads: 0 for
     * EpisodeActivity, 1 for EpisodeTabMainActivity. Any other value skips both.
     */
    private int _episode_list_type;

    private String _episode_name;
    /**
     * Set when the seekbar moves the pager, so the next onPageSelected clears it instead of
     * toggling the controls.
     */
    private boolean _seekbar_used = false;

    /**
     * Release time of the next episode, parsed from next_dt. The next button shows it in a toast
     * when there is no next episode.
     */
    private Date _schedule_date;

    private boolean _is_favorite;

    /**
     * Neighbours of the current episode as reported by AppController. Null means there is none in
     * that direction.
     */
    private EpisodeItem _prev_episode;
    private EpisodeItem _next_episode;

    /**
     * Shared by onCreate and showEpisode for every image request, so each reply replaces the pager
     * contents, whichever episode asked for it.
     */
    private ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {

        @Override
        public void onFinishRequest(ToptoonRequestManager manager, int requestType, JSONObject json) {
            // With no JSON at all, a non-cancelable dialog appears, and its only button closes the
            // viewer.
            if (json == null) {
                hideProgress();
                if (PublicationViewerActivity.this != null && !PublicationViewerActivity.this.isFinishing()) {
                    String msg = getString(R.string.msg_invalid_server_response);
                    String button_msg = getString(R.string.close);

                    AlertDialog.Builder confirmDlg = new AlertDialog.Builder(PublicationViewerActivity.this);
                    confirmDlg.setCancelable(false);
                    confirmDlg.setTitle(R.string.app_name);
                    confirmDlg.setMessage(msg);
                    confirmDlg.setPositiveButton(button_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    confirmDlg.show();
                }
            } else {
                try {
                    Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
                    // A false "return" only hides the progress. The pager keeps whatever it showed
                    // before.
                    if (json.getBoolean("return") == false) {
                        hideProgress();
                    } else {
                        if (json.has("episode_data")) {
                            JSONObject episodeData = json.getJSONObject("episode_data");
                            if (episodeData != null) {
                                // Each field is copied only when present, so a partial
                                // episode_data keeps the earlier index or title.
                                if (episodeData.has("comic_idx")) _comic_index = episodeData.getInt("comic_idx");
                                if (episodeData.has("idx")) _episode_index = episodeData.getInt("idx");
                                if (episodeData.has("episode_title")) {
                                    _episode_name = episodeData.getString("episode_title");
                                    _toolbar_title.setText(_episode_name);
                                }
                            }
                            if (episodeData.isNull("next_dt") == false) {
                                String nextVal = episodeData.getString("next_dt");
                                // The server time uses a fixed Locale.US pattern. A parse failure
                                // is only printed, and _schedule_date keeps its previous value.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                                try {
                                    _schedule_date = df.parse(nextVal);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Images are parsed and the pager is rebuilt for any successful reply,
                        // whether or not episode_data was present.
                        Vector<ComicImageItem> items = manager.ParseEpisodeImageData(json);
                        updateImages(items);
                        hideProgress();
                    }
                } catch (JSONException e) {
                    // A JSON error here is only printed to standard output.
                    System.out.println(e.getLocalizedMessage());
                }
            }
        }
    };

    /**
     * Handles the three rating panel buttons. The bar moves in half-star steps between 3 and 5
     * stars.
     */
    private View.OnClickListener _rating_action_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_rating_up_button.equals(v)) {
                float need_val = _rating_set.getRating() + 0.5f;
                // Example: from 4.5 the step gives 5.0, which is applied. From 5.0 it gives 5.5,
                // which is ignored.
                if (5.f >= need_val) {
                    _rating_set.setRating(need_val);
                }
                updateRatingButtons();
            } else if (_rating_down_button.equals(v)) {
                float need_val = _rating_set.getRating() - 0.5f;
                if (3.f <= need_val) {
                    _rating_set.setRating(need_val);
                }
                updateRatingButtons();
            } else if (_rating_set_button.equals(v)) {
                // Stars are sent on a doubled scale. For example, 4.5 stars is sent as 9.0.
                float rating = _rating_set.getRating() * 2;
                requestRating(rating);
            }
        }
    };

    /**
     * Handles the four bottom-bar buttons. The rating and list buttons toggle their panels
     * according to current visibility.
     */
    private View.OnClickListener _bottom_toolbar_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_show_rating_layout.equals(v)) {
                if (_rating_layout.getVisibility() == View.VISIBLE) {
                    showRatingLayoutWithAnimation(false);
                } else {
                    showRatingLayoutWithAnimation(true);
                }
            } else if (_prev_layout.equals(v)) {
                if(_prev_episode == null) {
                    Toast.makeText(getApplicationContext(), R.string.msg_prev_episode_not_exist, Toast.LENGTH_SHORT).show();
                } else {
                    showEpisodeProc(_prev_episode);
                }
            } else if (_next_layout.equals(v)) {
                if(_next_episode == null) {
                    // With no next episode, the toast shows the scheduled release date when one
                    // was parsed. The date is formatted with the pattern from
                    // R.string.format_episode_schedule.
                    if(_schedule_date == null) {
                        Toast.makeText(getApplicationContext(), R.string.msg_next_episode_not_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        SimpleDateFormat df = new SimpleDateFormat(getResources().getString(R.string.format_episode_schedule), Locale.US);
                        String scheduleMsg = df.format(_schedule_date);
                        Toast.makeText(getApplicationContext(), scheduleMsg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showEpisodeProc(_next_episode);
                }
            } else if (_show_list_layout.equals(v)) {
                if (_episode_layout.getVisibility() == View.VISIBLE) {
                    showEpisodeLayoutWithAnimation(false);
                } else {
                    showEpisodeLayoutWithAnimation(true);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE stops screenshots of the window and keeps its content off non-secure
        // displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_publication_viewer);

        // This inherited field is assigned before showProgress is called below.
        _progress_layout = (RelativeLayout)findViewById(R.id.progress_layout);

        // Intent params must come first, because the toolbar reads _view_status and
        // _episode_list_type, and the controls read _right_to_left.
        getIntentParams();
        initToptoolbar();
        initAnimationData();
        Globals.sharedInstance().sendGoogleAnalyticsScreenName("PublicationViewerActivity/" + _comic_key);

        _toolbar_title.setText(_episode_name);

        // Loads the neighbours before the bottom bar can be tapped, so prev and next work before
        // the image reply arrives.
        prepareOtherEpisodes();

        InitControls();

        // Controls exist by now, so updateImages can safely touch the pager and seekbar when the
        // reply comes back.
        showProgress();
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestEpisodeImages(_request_listener, _comic_key, _episode_key);
    }

    /**
     * Enables both buttons, then disables only the one at the 3-star or 5-star bound. For example,
     * 3.0 disables the down button and 4.0 leaves both enabled.
     */
    private void updateRatingButtons()
    {
        _rating_down_button.setEnabled(true);
        _rating_up_button.setEnabled(true);

        float cur_val = _rating_set.getRating();
        if (3.f == cur_val) {
            _rating_down_button.setEnabled(false);
        } else if (5.f == cur_val) {
            _rating_up_button.setEnabled(false);
        }
    }

    /**
     * Each loadAnimation call yields its own Animation instance. That is why the rating panel can
     * reuse the control slide resources with its own listeners without clashing with the control
     * listeners.
     */
    private void initAnimationData()
    {
        _anim_toolbar_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.toolbar_move_down);
        _anim_toolbar_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.toolbar_move_up);
        _anim_control_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.control_move_down);
        _anim_control_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.control_move_up);
        _anim_episode_list_show = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.viewer_episode_list_show);
        _anim_episode_list_hide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.viewer_episode_list_hide);
        _anim_rating_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.control_move_up);
        _anim_rating_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.control_move_down);

        // Showing sets the view VISIBLE when the slide starts, so the motion is seen. Hiding sets
        // GONE only when the slide ends.
        _anim_toolbar_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setToolbarClickable(true);
                _toolbar_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _toolbar_layout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        _anim_toolbar_up.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _toolbar_layout.setVisibility(View.GONE);
                setToolbarClickable(false);
                _toolbar_layout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        _anim_control_up.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The control slide-in also calls setToolbarClickable, which re-enables the
                // toolbar and bottom buttons together.
                setToolbarClickable(true);
                _control_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _control_layout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        _anim_control_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _control_layout.setVisibility(View.GONE);
                // On hide, setToolbarClickable(false) also disables the rating buttons and the
                // episode list.
                setToolbarClickable(false);
                _control_layout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        _anim_episode_list_show.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The list becomes visible and clickable as the slide begins. When it ends, the
                // list scrolls to the current episode's row.
                setEpisodeLayoutClickable(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int currentPosition = _episode_adapter.getCurrentEpisodePosition();
                _episode_list.setSelection(currentPosition);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        _anim_episode_list_hide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The hide animation makes the list GONE only at its end, so the slide-out remains
                // visible.
                setEpisodeLayoutClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        _anim_rating_up.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _rating_layout.setVisibility(View.VISIBLE);
                setRatingClickable(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        _anim_rating_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _rating_layout.setVisibility(View.GONE);
                setRatingClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Missing extras fall back to null keys, left-to-right reading, rating 0 and status and list
     * type 0.
     */
    private void getIntentParams() {
        _comic_key = getIntent().getStringExtra("comic_key");
        _comic_name = getIntent().getStringExtra("comic_name");
        _episode_key = getIntent().getStringExtra("episode_key");
        _right_to_left = getIntent().getBooleanExtra("right_to_left", false);
        _episode_rating = getIntent().getFloatExtra("episode_rating", 0.f);
        _view_status = getIntent().getIntExtra("view_status", 0);
        _episode_list_type = getIntent().getIntExtra("episode_list_type", 0);
    }

    private void initToptoolbar() {
        _toolbar_layout = (LinearLayout) findViewById(R.id.toolbar_layout);
        _toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        LinearLayout backButton = (LinearLayout) findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        _toolbar_idea_layout = (LinearLayout) findViewById(R.id.toolbar_idea_layout);

        // 아이디어 정보
        if ((_view_status & 0x40) == 0x40) {
            _toolbar_idea_layout.setVisibility(View.VISIBLE);
            _toolbar_idea_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCommendts(_comic_key, _episode_index);
                }
            });
        } else {
            _toolbar_idea_layout.setVisibility(View.GONE);
        }

        _toolbar_heart_layout = (LinearLayout) findViewById(R.id.toolbar_favor_layout);
        _toolbar_heart_img = (ImageView) findViewById(R.id.toolbar_favor_img);
        _toolbar_heart_text = (TextView) findViewById(R.id.toolbar_favor_button);
        _toolbar_show_webtoon_viewer_layout = (LinearLayout) findViewById(R.id.toolbar_show_webtoon_viewer);

        _toolbar_heart_layout.setVisibility(View.VISIBLE);
        _toolbar_show_webtoon_viewer_layout.setVisibility(View.VISIBLE);

        // The initial heart state is copied from the list screen that opened the viewer. If that
        // screen is null, _is_favorite stays false.
        if (_episode_list_type == 0) {
            EpisodeActivity listActivity = AppController.getInstance().getEpisodeActivity();
            if (listActivity != null) {
                _is_favorite = listActivity.isFavorit();
                setFavoriteColor(_is_favorite);
            }
        } else if(1 == _episode_list_type) {
            EpisodeTabMainActivity activity = AppController.getInstance().getEpisodeTabMainActivity();
            if(activity != null) {
                _is_favorite = activity.isFavorit();
                setFavoriteColor(_is_favorite);
            }
        }

        _toolbar_heart_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out tap repaints the heart to the unchanged state and asks for login. A
                // successful login does not send a favourite request; it only reloads the list
                // screen's episodes and then syncs state.
                if (AppController.getLoginUser().isLogin() == false) {
                    setFavoriteColor(_is_favorite);
                    showLogin(new LoginListener() {
                        @Override
                        public void onLoginSucceed(String message) {
                            if (_episode_list_type == 0) {
                                EpisodeActivity listActivity = AppController.getInstance().getEpisodeActivity();
                                if (listActivity != null) {
                                    listActivity.requestEpisodeItems(new EpisodeBaseActivity.EpisodeListUpdateListener() {
                                        @Override
                                        public void onEpisodeListUpdated() {
                                            //에피소드 목록 데이터가 업데이트된 후
                                            //현재 에피소드 설정
                                            AppController.getInstance().setCurrentEpisode(_episode_key);
                                            //업데이트된 에피소드 목록 데이터를 뷰어에 적용
                                            prepareOtherEpisodes();
                                            //관심 등록 여부 설정
                                            _is_favorite = listActivity.isFavorit();
                                            setFavoriteColor(_is_favorite);
                                        }
                                    });
                                }
                            } else if (1 == _episode_list_type) {
                                EpisodeTabMainActivity activity = AppController.getInstance().getEpisodeTabMainActivity();
                                if (activity != null) {
                                    activity.requestEpisodeItems(new EpisodeBaseActivity.EpisodeListUpdateListener() {
                                        @Override
                                        public void onEpisodeListUpdated() {
                                            //에피소드 목록 데이터가 업데이트된 후
                                            //현재 에피소드 설정
                                            AppController.getInstance().setCurrentEpisode(_episode_key);
                                            //업데이트된 에피소드 목록 데이터를 뷰어에 적용
                                            prepareOtherEpisodes();
                                            //관심 등록 여부 설정
                                            _is_favorite = activity.isFavorit();
                                            setFavoriteColor(_is_favorite);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onLoginFailed(String message) {
                            setFavoriteColor(_is_favorite);
                        }
                    });
                } else {
                    requestFavorite();
                }
            }
        });

        // Ends the viewer with RESULT_OK and is_reopen and is_vertical set to true, leaving the
        // caller to open the episode in its other viewer.
        _toolbar_show_webtoon_viewer_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("is_reopen", true);
                i.putExtra("is_vertical", true);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    private void InitControls() {
        _pager = (ViewPager) findViewById(R.id.publication_pager);
        _pager_adapter = new PublicationPagerAdapter(getSupportFragmentManager());
        _pager.setAdapter(_pager_adapter);
        // ViewPager keeps this many pages alive on each side of the current one.
        _pager.setOffscreenPageLimit(7); // 미리 로딩하기 위한 페이지 수.
        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePagerText();

                // The seekbar follows every page change, whether it came from a swipe or from the
                // seekbar itself.
                _seekbar.setProgress(_pager.getCurrentItem());
                if (_seekbar_used) {
                    _seekbar_used = false;
                } else {
                    int nowindex = _pager.getCurrentItem();
                    // After a swipe, the controls are hidden on inner pages and shown on the first
                    // and last page. For example, with 10 pages, pages 0 and 9 show them and pages
                    // 1 to 8 hide them.
                    if(nowindex != 0 && nowindex != _pager_adapter.getCount() - 1) {
                        showControlWithAnimation(false);
                    } else {
                        showControlWithAnimation(true);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The pager itself is routed to onClick, which hides the controls for it.
        _pager.setOnClickListener(this);

        initBottomToolbar();
        initRatingControlls();

        _coin_helper = new CoinManageHelper();
        _coin_helper.init(this);
    }

    private void initBottomToolbar() {
        _page_count_text = (TextView) findViewById(R.id.page_count_text);
        _control_layout = (RelativeLayout) findViewById(R.id.control_layout);

        _prev_layout = (LinearLayout) findViewById(R.id.prev_layout);
        _next_layout = (LinearLayout) findViewById(R.id.next_layout);
        _show_rating_layout = (LinearLayout) findViewById(R.id.show_rating_layout);
        _show_list_layout = (LinearLayout) findViewById(R.id.show_list_layout);

        _seekbar = (SeekBar) findViewById(R.id.page_seekbar);
        // The progress drawable follows the reading direction. The page index mapping itself is
        // handled in updateImages and updatePagerText.
        if (_right_to_left) {
            _seekbar.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.seekbar_progress_to_left));
        }
        else {
            _seekbar.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.seekbar_progress_to_right));
        }
        _seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The pager moves only when the user lets go of the thumb. The flag tells
                // onPageSelected not to toggle the controls for this jump.
                _seekbar_used = true;
                _pager.setCurrentItem(seekBar.getProgress());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        _prev_layout.setOnClickListener(_bottom_toolbar_click_listener);
        _show_rating_layout.setOnClickListener(_bottom_toolbar_click_listener);
        _show_list_layout.setOnClickListener(_bottom_toolbar_click_listener);
        _next_layout.setOnClickListener(_bottom_toolbar_click_listener);

        initEpisodeControlls();
    }

    private void initRatingControlls()
    {
        _rating_layout = (LinearLayout) findViewById(R.id.rating_layout);
        _rating_set = (RatingBar) findViewById(R.id.rating_set);
        _rating_set_button = (Button) findViewById(R.id.rating_set_button);
        _rating_down_button = (Button) findViewById(R.id.rating_down_button);
        _rating_up_button = (Button) findViewById(R.id.rating_up_button);

        _rating_set_button.setOnClickListener(_rating_action_click_listener);
        _rating_down_button.setOnClickListener(_rating_action_click_listener);
        _rating_up_button.setOnClickListener(_rating_action_click_listener);

        // The rating buttons start unclickable. They become clickable only when the rating panel's
        // slide-in starts.
        setRatingClickable(false);
    }

    private void initEpisodeControlls() {
        _episode_layout = (LinearLayout) findViewById(R.id.episode_layout);
        _episode_layout.setVisibility(View.GONE);
        _episode_list = (ListView) findViewById(R.id.list_view);
        _episode_list.setVisibility(View.GONE);

        // The adapter shares AppController's current episode list and marks its current episode.
        _episode_adapter = new ViewerEpisodeListAdapter(this, R.layout.list_item_viewer_episode, AppController.getInstance().getCurrentEpisodeItems());
        _episode_adapter.setCurrentEpisode(AppController.getInstance().getCurrentEpisode());
        _episode_list.setAdapter(_episode_adapter);
        _episode_list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final EpisodeItem item = _episode_adapter.getItem(position);
                // Tapping the episode already being read is ignored, by reference comparison with
                // AppController's current item.
                if (AppController.getInstance().getCurrentEpisode() != item) {
                    showEpisodeProc(item);
                }
            }
        });
    }

    /**
     * Visibility is tied to clickability, so a hidden list never takes touches.
     */
    private void setEpisodeLayoutClickable(boolean clickable) {
        _episode_layout.setClickable(clickable);
        _episode_layout.setVisibility(clickable ? View.VISIBLE : View.GONE);
        _episode_list.setClickable(clickable);
        _episode_list.setVisibility(clickable ? View.VISIBLE : View.GONE);
    }

    private void showEpisodeLayoutWithAnimation(boolean visible)
    {
        if (visible) {
            // Opening the episode list first calls showControlWithAnimation(false) before sliding
            // the list in.
            showControlWithAnimation(false);
            _episode_layout.clearAnimation();
            _episode_layout.startAnimation(_anim_episode_list_show);
        } else {
            _episode_layout.clearAnimation();
            _episode_layout.startAnimation(_anim_episode_list_hide);
        }
    }

    private void showRatingLayoutWithAnimation(boolean visible)
    {
        if (visible) {
            _rating_layout.clearAnimation();
            _rating_layout.startAnimation(_anim_rating_up);
        } else {
            _rating_layout.clearAnimation();
            _rating_layout.startAnimation(_anim_rating_down);
        }
    }

    /**
     * Passing false also disables the rating buttons and the episode list. Passing true leaves
     * them alone, and their own animations re-enable them.
     */
    private void setToolbarClickable(boolean clickable) {
        _toolbar_layout.setClickable(clickable);
        _rating_layout.setClickable(clickable);
        _prev_layout.setClickable(clickable);
        _next_layout.setClickable(clickable);
        _show_rating_layout.setClickable(clickable);
        _show_list_layout.setClickable(clickable);
        if (!clickable) {
            setRatingClickable(false);
            _episode_list.setClickable(false);
        }
    }

    /**
     * A filled red heart with light red text marks a favourite. A stroked heart with white text
     * marks the other state.
     */
    private void setFavoriteColor(boolean isChecked) {
        if (true == isChecked) {
            _toolbar_heart_img.setImageResource(R.drawable.ic_heart_red_fill);
            _toolbar_heart_text.setTextColor(ContextCompat.getColor(PublicationViewerActivity.this, R.color.toptoon_light_red));
        } else {
            _toolbar_heart_img.setImageResource(R.drawable.ic_heart_red_stroke);
            _toolbar_heart_text.setTextColor(ContextCompat.getColor(PublicationViewerActivity.this, R.color.white));
        }
    }

    /**
     * Sends the doubled rating for the current comic and episode index. Only replies tagged 211
     * are handled.
     */
    private void requestRating(float rating) {
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestEpisodeRating(new ToptoonRequestManager.ToptoonRequestListener() {
            @Override
            public void onFinishRequest(ToptoonRequestManager manager, int requestType, JSONObject json) {
                if (json != null) {
                    try {
                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
                        if (requestType == 211) {
                            // This reply uses the "result" key. A failure shows the server's
                            // message, and success shows a fixed string.
                            if (json.getBoolean("result") == false) {
                                Utils.ShowMessageDialog(PublicationViewerActivity.this, json.getString("message"));
                            } else {
                                Utils.ShowMessageDialog(PublicationViewerActivity.this, R.string.msg_rating_success);
                            }
                            // The rating panel slides away after the reply, whatever the result.
                            if (_rating_layout.getVisibility() == View.VISIBLE) {
                                showRatingLayoutWithAnimation(false);
                            }
                        }
                    } catch (JSONException e) {
                        hideProgress();
                        System.out.println(e.getLocalizedMessage());
                    }
                }
            }
        }, _comic_index, _episode_index, rating);
    }

    /**
     * Asks the server for the opposite of the favourite state held by the list screen, or by this
     * viewer when the list screen is gone. Only a successful reply changes the local state. That
     * state is then pushed back to the list screen if there is one, the heart and the app-wide
     * favourites.
     */
    private void requestFavorite() {
        // By default it asks for the opposite of this viewer's state. If the matching list screen
        // exists, its state wins. For example, a list screen reporting a favourite makes the
        // request false.
        boolean isfavor = !_is_favorite;
        if(_episode_list_type == 0 && null != AppController.getInstance().getEpisodeActivity()) {
            if (AppController.getInstance().getEpisodeActivity().isFavorit() == false) {
                isfavor = true;
            } else {
                isfavor = false;
            }
        } else if(1 == _episode_list_type && null != AppController.getInstance().getEpisodeTabMainActivity()) {
            if (AppController.getInstance().getEpisodeTabMainActivity().isFavorit() == false) {
                isfavor = true;
            } else {
                isfavor = false;
            }
        }
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestFavoriteItem(new ToptoonRequestManager.ToptoonRequestListener() {
            @Override
            public void onFinishRequest(ToptoonRequestManager manager, int requestType, JSONObject json) {
                if (json != null) {
                    try {
                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
                        // Only replies tagged 210 with result true change state. f_flag equal to 1
                        // means favourite, and any other number means not.
                        if (requestType == 210) {
                            if (json.getBoolean("result") == true) {
                                _is_favorite = json.getInt("f_flag") == 1 ? true : false;
                                if (_episode_list_type == 0 && null != AppController.getInstance().getEpisodeActivity()) {
                                    AppController.getInstance().getEpisodeActivity().updateFavorLayout(_is_favorite);
                                } else if(1 == _episode_list_type && null != AppController.getInstance().getEpisodeTabMainActivity()) {
                                    AppController.getInstance().getEpisodeTabMainActivity().updateFavorLayout(_is_favorite);
                                }
                                setFavoriteColor(_is_favorite);
                                AppController.getInstance().setFavorComicItems(_comic_key, _is_favorite);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, _comic_index, isfavor);
    }


    /**
     * Only the rating buttons are changed. The panel's visibility is handled by its animations.
     */
    private void setRatingClickable(boolean clickable)
    {
        _rating_down_button.setClickable(clickable);
        _rating_up_button.setClickable(clickable);
        _rating_set_button.setClickable(clickable);
    }

    /**
     * Reads the neighbours from AppController, so it must run after the current episode there is
     * set.
     */
    private void prepareOtherEpisodes()
    {
        _prev_episode = AppController.getInstance().getPreviousEpisode();
        _next_episode = AppController.getInstance().getNextEpisode();
    }

    /**
     * Shows a 1-based page number counted in reading order. For example, with 12 pages,
     * left-to-right position 0 shows 1/12, and right-to-left position 11 shows 12 - 11 = 1, which
     * is also 1/12.
     */
    private void updatePagerText() {
        int nowindex;
        int totalcount = _pager_adapter.getCount();

        if (_right_to_left == false)
            nowindex = _pager.getCurrentItem() + 1;
        else
            nowindex = _pager_adapter.getCount() - _pager.getCurrentItem();

        _page_count_text.setText(nowindex + "/" + totalcount + getString(R.string.page_count));
    }

    private void updateImages(Vector<ComicImageItem> items) {
        // Left-to-right starts on the first image, with the seekbar at 0 and its maximum at size -
        // 1.
        if (_right_to_left == false) {
            _pager_adapter.clearPages();
            _pager_adapter.setPageImages(items);
            _pager.setCurrentItem(0, false);
            _seekbar.setMax(items.size() - 1);
            _seekbar.setProgress(0);
        } else {
            // Right-to-left sorts images by descending image_idx. For example, images 1, 2, 3
            // become 3, 2, 1, so the first image sits at the last position; the pager and seekbar
            // then start from the end.
            Collections.sort(items, new ComicImageComparator(false));
            _pager_adapter.clearPages();
            _pager_adapter.setPageImages(items);
            _pager.setCurrentItem(items.size(), false);
            _seekbar.setMax(items.size() - 1);
            _seekbar.setProgress(items.size() - 1);
        }

        // The page text is refreshed here because setCurrentItem on an unchanged index does not
        // trigger onPageSelected.
        updatePagerText();
    }

    @Override
    public void onClick(View v) {
        // A click on the pager hides the controls. Any other view routed here shows them.
        if (_pager.equals(v)) {
            showControlWithAnimation(false);
        } else {
            showControlWithAnimation(true);
        }
    }

    private void showControlWithAnimation(boolean visible) {
        // While the episode list is visible, this call only slides the list away, and the toolbar
        // state is left unchanged.
        if (_episode_layout.getVisibility() == View.VISIBLE) {
            _episode_layout.clearAnimation();
            _episode_layout.startAnimation(_anim_episode_list_hide);
        } else {
            // _is_control_shown blocks repeated requests, so a show while already shown, or a hide
            // while hidden, starts no animation.
            if (visible && !_is_control_shown) {
                _is_control_shown = true;
                _toolbar_layout.clearAnimation();
                _control_layout.clearAnimation();
                _toolbar_layout.startAnimation(_anim_toolbar_down);
                _control_layout.startAnimation(_anim_control_up);
                _toolbar_layout.setClickable(false);
                _control_layout.setClickable(false);
            } else if (!visible && _is_control_shown) {
                _is_control_shown = false;
                _toolbar_layout.clearAnimation();
                _control_layout.clearAnimation();
                _toolbar_layout.startAnimation(_anim_toolbar_up);
                _control_layout.startAnimation(_anim_control_down);
                _toolbar_layout.setClickable(true);
                _control_layout.setClickable(true);

                // Hiding the controls also slides down an open rating panel, so it does not float
                // without its toolbar.
                if (_rating_layout.getVisibility() == View.VISIBLE) {
                    _rating_layout.clearAnimation();
                    _rating_layout.startAnimation(_anim_rating_down);
                }
            }
            // The control layout is enabled only while the controls are meant to be shown.
            _control_layout.setEnabled(_is_control_shown);
        }
    }

    /**
     * Chooses how to open an episode. Viewed episodes and those without a login requirement open
     * at once. Others need login, then adult status if flagged, and then, in order, the time-limit
     * flow, free for favourites, coin payment, or free.
     */
    private void showEpisodeProc(final EpisodeItem item) {
        // Time-limited episodes are always treated as unviewed, so they go through the
        // confirmation path again.
        if (item.isEpisodelimit()) {
            item.Viewed = false;
        }

        if (item.Viewed) {
            showEpisode(item);
        } else {
            if (item.NeedLogin) {
                if (AppController.getLoginUser().isLogin()) {
                    if (item.NeedAdult) {
                        if (AppController.getLoginUser().isAdultUser()) {
                            if (item.isEpisodelimit()) {
                                showUnlimitedConfirm(item);
                            } else if (item.IsFavoriteFreeItem() && _is_favorite == true) {
                                showEpisode(item);
                            } else if (!item.IsFreeItem()) {
                                showCoinConfirm(item);
                            } else {
                                showEpisode(item);
                            }
                        } else {
                            Utils.ShowMessageDialog(PublicationViewerActivity.this, R.string.msg_need_adult);
                        }
                    } else {
                        if (item.isEpisodelimit()) {
                            showUnlimitedConfirm(item);
                        } else if (item.IsFavoriteFreeItem() && _is_favorite == true) {
                            showEpisode(item);
                        } else if (!item.IsFreeItem()) {
                            showCoinConfirm(item);
                        } else {
                            showEpisode(item);
                        }
                    }
                } else {
                    // With no listener passed, a successful login does not resume opening this
                    // episode. The user has to tap again.
                    showLogin(null);
                }
            } else {
                showEpisode(item);
            }
        }
    }

    /**
     * Users with unlimited days left open the episode at once. Otherwise the charge flow runs, and
     * after a successful purchase showCoinConfirm runs one second later.
     */
    private void showUnlimitedConfirm(final EpisodeItem item) {
        AppController.BillingListener billingListener = new AppController.BillingListener() {
            @Override
            public void onBillingFinished(boolean isSucceed) {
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

        if (AppController.getLoginUser().getUnlimitedDay() > 0) {
            showEpisode(item);
        } else {
            _coin_helper.showUnliimitedChargeConfirmProc(billingListener);
        }
    }

    private void showCoinConfirm(final EpisodeItem item) {
        AppController.BillingListener billingListener;

        // A balance below the price starts the charge flow, then re-enters this method one second
        // after success so the balance is checked again. For example, with 3 coins and a price of
        // 5, charging runs first.
        if (AppController.getLoginUser().getCoin() < item.Coin) {
            billingListener = new AppController.BillingListener() {
                @Override
                public void onBillingFinished(boolean isSucceed) {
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
            _coin_helper.showChargeConfirmProc(billingListener);
        } else {
            // Packaged episodes get a plain yes/no dialog showing the price. "No" only dismisses
            // it.
            if (item.isPackaged()) {
                String fmt = getString(R.string.msg_format_confirm_packaged_episode);
                String msg = String.format(fmt, item.Coin);

                if (PublicationViewerActivity.this != null && !PublicationViewerActivity.this.isFinishing()) {
                    AlertDialog.Builder confirmDlg = new AlertDialog.Builder(PublicationViewerActivity.this);
                    confirmDlg.setCancelable(true);
                    confirmDlg.setTitle(R.string.app_name);
                    confirmDlg.setMessage(msg);
                    confirmDlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showEpisode(item);
                        }
                    });
                    confirmDlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    confirmDlg.show();
                }
            } else if (AppController.getInstance().isNeedCoinConfirm()) {
                FragmentManager fragmentManager = getSupportFragmentManager();

                CoinConfirmDialog dlg = new CoinConfirmDialog();
                dlg.setCancelable(true);
                dlg.setEpisodeItem(item);
                dlg.setConfirmListener(new CoinConfirmDialog.CoinConfirmDialogListener() {
                    @Override
                    public void onFinishConfirm(final EpisodeItem episodeItem) {
                        showEpisode(episodeItem);
                    }
                });
                dlg.show(fragmentManager, "COIN_CONFIRM");
            } else {
                showEpisode(item);
            }
        }
    }

    private void showEpisode(final EpisodeItem item) {
        // Pending requests are cancelled before the new image request is sent.
        AppController.getInstance().cancelPendingRequests();

        // The price is deducted locally only the first time, and Viewed then prevents a second
        // charge. For example, 10 coins and a price of 3 leave 7.
        if (item.Viewed == false) {
            int coin = AppController.getLoginUser().getCoin();
            coin -= item.Coin;
            AppController.getLoginUser().setCoin(coin);
            AppController.getInstance().notifyUserInfoChanged();
            item.Viewed = true;
        }

        // The current episode is set in AppController before the neighbour lookups below, so prev
        // and next are relative to the new episode.
        AppController.getInstance().setCurrentEpisode(item);

        _episode_adapter.setCurrentEpisode(item);
        _episode_adapter.notifyDataSetChanged();

        _episode_name = item.Title;
        _episode_index = item.getEpisodeIndex();
        _episode_key = item.EpisodeId;

        _toolbar_title.setText(_episode_name);

        _prev_episode = AppController.getInstance().getPreviousEpisode();
        _next_episode = AppController.getInstance().getNextEpisode();

        // An open episode list closes once a new episode is chosen.
        if (_episode_layout.getVisibility() == View.VISIBLE) {
            showEpisodeLayoutWithAnimation(false);
        }

        showProgress();

        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestEpisodeImages(_request_listener, _comic_key, _episode_key);
    }

    /**
     * Orders images by image_idx, ascending or descending as chosen in the constructor. Equal
     * indexes compare as 0, and updateImages uses it descending.
     */
    public class ComicImageComparator implements Comparator<ComicImageItem> {
        private boolean _asc;

        public ComicImageComparator(boolean ascending) {
            _asc = ascending;
        }

        @Override
        public int compare(ComicImageItem lhs, ComicImageItem rhs) {
            if (_asc) {
                if (lhs.getImage_idx() > rhs.getImage_idx()) return 1;
                else if (lhs.getImage_idx() < rhs.getImage_idx()) return -1;
            } else {
                if (lhs.getImage_idx() < rhs.getImage_idx()) return 1;
                else if (lhs.getImage_idx() > rhs.getImage_idx()) return -1;
            }

            return 0;
        }
    }

    /**
     * Called as a CoinConfirmDialog listener, it opens the confirmed episode.
     */
    @Override
    public void onFinishConfirm(EpisodeItem item) {
        showEpisode(item);
    }

    /**
     * A tap on a comic page toggles the toolbars based on _is_control_shown. Taps on the left or
     * right edge do nothing.
     */
    @Override
    public void onComicImageClicked() {
        if(_is_control_shown) {
            showControlWithAnimation(false);
        } else {
            showControlWithAnimation(true);
        }
    }

    @Override
    public void onComicImageLeftClicked() {

    }

    @Override
    public void onComicImageRightClicked() {

    }
}
