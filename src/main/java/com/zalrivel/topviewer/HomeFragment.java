/*
 * Builds the home screen from two chained server replies. refreshComics empties both layouts and
 * asks for banners. The reply handled as type 231 then asks for home data. The type 200 reply
 * fills the static layout with the teaser pager and coin banners, and the dynamic layout with
 * today's comics, theme rows and a footer. Teaser lists are stored on AppController under the keys
 * 9, 8, 3 and 7 and read back when the pager is built. A Timer thread posts to a main-thread
 * Handler every six seconds to advance the pager while the shared teaser-timer flag is true.
 */
package com.zalrivel.topviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.adapter.HomeComicRecylerAdapter;
import com.zalrivel.topviewer.adapter.HomeSwipeViewPagerAdapter;
import com.zalrivel.topviewer.adapter.ThemeRecyclerAdapter;
import com.zalrivel.topviewer.model.BannerItem;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.TeaserItem;
import com.zalrivel.topviewer.model.ThemeItem;
import com.zalrivel.topviewer.util.BannerManager;
import com.zalrivel.topviewer.util.DisplayManager;
import com.zalrivel.topviewer.util.ExtViewPager;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
    public static final double _VIEWPAGER_WIDTH_RATIO_SINGLE_TYPE = 0.1;
    /**
     * Share of the display width used as left and right pager padding, so that neighbouring
     * teasers show at the edges; on a 1080-pixel display this gives (int)(1080 * 0.15) = 162
     * pixels on each side.
     */
    public static final double _VIEWPAGER_WIDTH_RATIO = 0.15;

    /**
     * Teaser tab to open: 9 is completion, 8 preopen, 3 publication and 7 popular, matching the
     * getTeaserItems keys in initSwipeCtrl. It starts at 8 and can be replaced by the server's
     * default_type on the first load.
     */
    private int _sel_teaser_type = 8;
    private View _root_view;
    private NestedScrollView _scroll_home;
    private LinearLayout _static_layout, _dynamic_layout;
    private HomeSwipeViewPagerAdapter _adapter;
    private ExtViewPager _pager;
    private int _old_scrollY;
    private Context _mContext;
    private RadioButton _btn_completion, _btn_preopen, _btn_publication, _btn_popular;
    /**
     * Only an initial value; updateTeaserView sets it again before any data is shown.
     */
    private int _viewpager_padding_size = 220;
    /**
     * Height in pixels of every coin banner view. It is set from the first banner's downloaded
     * image, or reset to 300 when that download fails.
     */
    private int _dynamic_banner_height = 300;
    /**
     * The timer, its Handler and its task are created once by setupTimers, and the timer is
     * cancelled in onDestroy.
     */
    private Timer _teaser_timer;
    private Handler _teaser_handler;
    private TimerTask _teaser_task;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so coming back to this fragment
        // reuses the built screen and only the first creation starts a load.
        if (_root_view == null) {
            _root_view = inflater.inflate(R.layout.fragment_home, container, false);
            // Kept for the display-size lookup in updateTeaserView.
            _mContext = getActivity();
            initCtrl();
            refreshComics();
        }
        return _root_view;
    }

    private void initCtrl() {
        _scroll_home = (NestedScrollView) _root_view.findViewById(R.id.home_scroll);
        _static_layout = (LinearLayout) _root_view.findViewById(R.id.static_layout);
        _dynamic_layout = (LinearLayout) _root_view.findViewById(R.id.dynamic_layout);
        // Only downward scrolling (scrollY growing) hides the recent-comic layout; scrolling up
        // just records the new offset, and the offset is not updated while no MainActivity is
        // available.
        _scroll_home.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = _scroll_home.getScrollY();
                MainActivity activity = AppController.getInstance().getMainActivity();
                if (activity != null) {
                    if (_old_scrollY < scrollY) {
                        activity.showRecentLayoutWithAnimation(false);
                    }
                    _old_scrollY = scrollY;
                }
            }
        });
        initRefreshLayout(_root_view, _refreshlistener);
    }

    @Override
    public void refreshComics() {
        // While the inherited _is_updating flag is true the call does nothing, so overlapping
        // refreshes don't both append views to the same layouts.
        if (!_is_updating) {
            // Pauses the pager auto-advance while the teaser section is torn down; initSwipeCtrl
            // turns it back on.
            AppController.getInstance().set_teaser_timer_run(false);
            MainActivity activity = AppController.getInstance().getMainActivity();
            if (activity != null) {
                activity.showRecentLayoutWithAnimation(false);
            }
            attachedProgressView(R.layout.progress_content, getString(R.string.msg_refresh_comic_items), getActivity());
            // Both layouts are emptied because every later build step only appends views.
            _static_layout.removeAllViews();
            _dynamic_layout.removeAllViews();
            ToptoonRequestManager server = new ToptoonRequestManager();
            // Starts the chain; _request_listener handles both this reply and the home-data reply
            // it triggers.
            server.RequestBanners(_request_listener);
            super.refreshComics();
        }
    }

    /**
     * Redraws the current teaser pages without fetching again, and does nothing before the first
     * home reply has created the adapter.
     */
    public void refreshTeaser() {
        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    private void updateData() {
        addFooterThemeChildView();
        addFooterView();

        MainActivity activity = AppController.getInstance().getMainActivity();
        if (activity != null) {
            activity.updateFloatingBanner();
        }
        detachedProgressView();
    }

    /**
     * Inflates the teaser section, hides the tab button of each empty list, wires tab changes to
     * swap the pager data, clicks the remembered tab to load it and appends the section to the
     * static layout. It reads the lists that the home reply stored on AppController.
     */
    void initSwipeCtrl() {
        final View swipe_view;
        // The listener drops replies that arrive after a detach; should the fragment still have no
        // activity, the current base activity supplies the inflater instead.
        if (getActivity() == null) {
            swipe_view = AppController.getInstance().getCurrentBaseActivity().getLayoutInflater().inflate(R.layout.fragment_home_swipeview, null);
        } else {
            swipe_view = getActivity().getLayoutInflater().inflate(R.layout.fragment_home_swipeview, null);
        }

        RadioGroup teaserRadioGroup = (RadioGroup) swipe_view.findViewById(R.id.teaser_readiogroup);

        // The lists are captured once per build; the tab listener keeps using these same lists
        // until the next refresh builds a new section.
        final ArrayList<TeaserItem> completion_list = AppController.getInstance().getTeaserItems(9);
        final ArrayList<TeaserItem> preopen_list = AppController.getInstance().getTeaserItems(8);
        final ArrayList<TeaserItem> publication_list = AppController.getInstance().getTeaserItems(3);
        final ArrayList<TeaserItem> popular_list = AppController.getInstance().getTeaserItems(7);

        _btn_completion = (RadioButton) swipe_view.findViewById(R.id.button_completion);
        _btn_preopen = (RadioButton) swipe_view.findViewById(R.id.button_preopen);
        _btn_publication = (RadioButton) swipe_view.findViewById(R.id.button_publication);
        _btn_popular = (RadioButton) swipe_view.findViewById(R.id.button_popular);
        _pager = (ExtViewPager) swipe_view.findViewById(R.id.pager);

        // A tab whose list is empty is made GONE so it can't be picked.
        if (Globals.DATA_COUNT_NONE == completion_list.size()) {
            _btn_completion.setVisibility(View.GONE);
        } else {
            _btn_completion.setVisibility(View.VISIBLE);
        }
        if (Globals.DATA_COUNT_NONE == preopen_list.size()) {
            _btn_preopen.setVisibility(View.GONE);
        } else {
            _btn_preopen.setVisibility(View.VISIBLE);
        }
        if (Globals.DATA_COUNT_NONE == publication_list.size()) {
            _btn_publication.setVisibility(View.GONE);
        } else {
            _btn_publication.setVisibility(View.VISIBLE);
        }
        if (Globals.DATA_COUNT_NONE == popular_list.size()) {
            _btn_popular.setVisibility(View.GONE);
        } else {
            _btn_popular.setVisibility(View.VISIBLE);
        }

        // The adapter has to exist before the performClick below, because updateTeaserView passes
        // the data to _adapter.
        initPager();

        teaserRadioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any tab change turns auto-advance back on.
                AppController.getInstance().set_teaser_timer_run(true);
                if (checkedId == R.id.button_completion) {
                    _sel_teaser_type = 9;
                    updateTeaserView(completion_list);
                } else if (checkedId == R.id.button_preopen) {
                    _sel_teaser_type = 8;
                    updateTeaserView(preopen_list);
                } else if (checkedId == R.id.button_publication) {
                    _sel_teaser_type = 3;
                    updateTeaserView(publication_list);
                } else if (checkedId == R.id.button_popular) {
                    _sel_teaser_type = 7;
                    updateTeaserView(popular_list);
                }
            }
        });

        // Clicking the remembered tab fires the listener above, which loads that list into the
        // pager. If _sel_teaser_type holds any value other than these four, for example a
        // default_type of 5, no tab is checked and the pager gets no data.
        if (7 == _sel_teaser_type){
            _btn_popular.performClick();
        } else if (8 == _sel_teaser_type) {
            _btn_preopen.performClick();
        } else if (9 == _sel_teaser_type) {
            _btn_completion.performClick();
        } else if (3 == _sel_teaser_type) {
            _btn_publication.performClick();
        }

        // After the first build, the existing timer keeps running and setupTimers creates nothing
        // new.
        setupTimers();
        _static_layout.addView(swipe_view);
        // Resumes auto-advance, which refreshComics paused.
        AppController.getInstance().set_teaser_timer_run(true);
    }

    @Override
    public void onDestroy()
    {
        // Stops the background timer thread so that no further pager moves are posted once the
        // fragment is destroyed.
        if (_teaser_timer != null) {
            _teaser_timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * An offscreen limit of 1 keeps one page built on each side of the current one. With
     * clipToPadding off, the neighbouring pages draw inside the side padding.
     */
    void initPager() {
        _adapter = new HomeSwipeViewPagerAdapter(getContext(), _pager);
        _pager.setAdapter(_adapter);
        _pager.setOffscreenPageLimit(1);
        _pager.setClipToPadding(false);
    }

    /**
     * An empty list leaves the pager as it is. A single item gets the same padding as several
     * items but is shown directly at position 0; with more items, ExtViewPager.setDefaultPosition
     * receives the item count.
     */
    private void updateTeaserView(ArrayList<TeaserItem> data) {
        if (Globals.DATA_COUNT_NONE != data.size()) {
            int d_width = DisplayManager.getDisplaySize(_mContext).width;
            if (1 == data.size()) {
                _viewpager_padding_size = (int) (d_width * _VIEWPAGER_WIDTH_RATIO);
                _pager.setPadding(_viewpager_padding_size, 0, _viewpager_padding_size, 0);
                _adapter.setData(data);
                _pager.setCurrentItem(0, false);
            } else {
                _viewpager_padding_size = (int) (d_width * _VIEWPAGER_WIDTH_RATIO);
                _pager.setPadding(_viewpager_padding_size, 0, _viewpager_padding_size, 0);
                _adapter.setData(data);
                _pager.setDefaultPosition(data.size());
            }
        }
    }

    /**
     * Adds a horizontal row of today's comics to the dynamic layout. Tapping an item opens its
     * episode list through MainActivity, when one is available.
     */
    private void initTodayCtrl(ArrayList<ComicItem> data) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.footer_home_list_normal, null);

        TextView title_view = (TextView) view.findViewById(R.id.title);
        title_view.setText(getString(R.string.home_today_comic));

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final HomeComicRecylerAdapter comicRecyclerAdapter  =
                new HomeComicRecylerAdapter(getActivity(),
                        data, R.layout.grid_item_home_footer);
        comicRecyclerAdapter.setOnItemClickListener(new HomeComicRecylerAdapter.ComicRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ComicItem item = comicRecyclerAdapter.getItem(position);
                MainActivity main_activity = AppController.getInstance().getMainActivity();
                if ( main_activity != null) {
                    main_activity.showEpisodeListProc(main_activity, item);
                }
            }
        });
        recyclerView.setAdapter(comicRecyclerAdapter);

        _dynamic_layout.addView(view);
    }

    /**
     * Adds one featured row per theme stored on AppController. Each row has a Glide-loaded
     * thumbnail and a horizontal list of the theme's child comics. If an inflation returns null,
     * the loop stops and keeps the rows already added.
     */
    private void addFooterThemeChildView() {
        ArrayList<ThemeItem> items = AppController.getInstance().getHomeThemeItems();
        if (items != null) {
            for (ThemeItem item : items) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.footer_home_list_featured, null);
                if (view != null) {
                    TextView title = (TextView) view.findViewById(R.id.title);
                    title.setText(item.getTitle());
                    TextView desc = (TextView) view.findViewById(R.id.description);
                    desc.setText(item.getDescription());

                    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
                    recyclerView.setHasFixedSize(false);
                    final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext(),
                            LinearLayoutManager.HORIZONTAL, false);
                    recyclerView.setLayoutManager(linearLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());

                    CircleImageView imageView = (CircleImageView) view.findViewById(R.id.thumbnail);
                    // The SOURCE disk cache keeps the downloaded original, and the no_img drawable
                    // shows until the thumbnail arrives.
                    Glide.with(getActivity()).load(item.getUrl_path()).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.no_img).into(imageView);
                    final ThemeRecyclerAdapter themeRecyclerAdapter = new ThemeRecyclerAdapter(getActivity(),
                            item.getChildItems(), R.layout.grid_item_home_footer);
                    themeRecyclerAdapter.setOnItemClickListener(new ThemeRecyclerAdapter.ThemeRecyclerItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            ComicItem item = themeRecyclerAdapter.getItem(position);
                            // The adapter's item is checked for null before the episode list is
                            // opened.
                            if ( null != item) {
                                MainActivity main_activity = AppController.getInstance().getMainActivity();
                                if ( main_activity != null) {
                                    main_activity.showEpisodeListProc(main_activity, item);
                                }
                            }
                        }
                    });
                    recyclerView.setAdapter(themeRecyclerAdapter);
                    _dynamic_layout.addView(view);
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Downloads the first coin banner's image at full size through the Volley queue only to
     * measure its display height, then builds all banner views with it. On failure, 300 is used
     * instead. Because the callback comes after initSwipeCtrl has run, the banners land below the
     * teaser section in the static layout.
     */
    private void setBannerSizeRate(final BannerItem item) {
        ImageRequest req = new ImageRequest(item.getImage_path(),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // The callback can arrive after the fragment has left its activity;
                        // nothing is built then.
                        if (null == getActivity() || getActivity().isFinishing()){
                            return;
                        }
                        int height = Utils.getImageHeight(bitmap, getActivity());
                        _dynamic_banner_height = height;
                        addDynamicBannerView();
                    }
                }, 0, 0,     // pass 0 to get the original image
                Bitmap.Config.RGB_565, new Response.ErrorListener() {     // optional decoder color setting
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (null == getActivity() || getActivity().isFinishing()){
                    return;
                }
                // Fallback height when the first banner can't be loaded; the banner views are
                // still added.
                _dynamic_banner_height = 300;
                addDynamicBannerView();
            }
        });

        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Every coin banner gets the same box, full display width by _dynamic_banner_height, even
     * though that height was measured from the first banner only.
     */
    private void addDynamicBannerView() {
        ArrayList<BannerItem> items = BannerManager.sharedInstance().get_coin_banner();
        if (Globals.DATA_COUNT_NONE != items.size()) {
            for (final BannerItem item: items) {
                final ImageView imageView = new ImageView(getActivity());
                LinearLayout.LayoutParams banner_params = new LinearLayout.LayoutParams(DisplayManager.getDisplaySize(getActivity()).width, _dynamic_banner_height);
                banner_params.setMargins(Globals.DATA_COUNT_NONE,
                        (int) getResources().getDimension(R.dimen.item_spacing_very_very_large),
                        Globals.DATA_COUNT_NONE,
                        (int) getResources().getDimension(R.dimen.item_spacing_large));
                imageView.setLayoutParams(banner_params);
                // The Glide load is posted to the view's queue, so it runs after this loop has
                // added the view. override decodes the image to the banner box, and CENTER_CROP
                // fills that box.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(getActivity()).load(item.getImage_path())
                                .override(DisplayManager.getDisplaySize(getActivity()).width, _dynamic_banner_height).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.no_img_long_height).dontAnimate().into(imageView);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });
                _static_layout.addView(imageView);
                // Each click passes its own banner item, captured per iteration, to the banner
                // action, together with the current activity.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BannerManager.bannerActionProc(AppController.getInstance().getCurrentBaseActivity(), item);
                    }
                });
            }
        }
    }

    private void addFooterView() {
        View common_footer_view = getActivity().getLayoutInflater().inflate(R.layout.footer_copyright, null);
        _dynamic_layout.addView(common_footer_view);
    }

    /**
     * Pull-to-refresh runs the same full reload as refreshComics, including the _is_updating
     * guard.
     */
    final SwipeRefreshLayout.OnRefreshListener _refreshlistener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshComics();
        }
    };

    /**
     * One listener instance handles both replies of the refresh chain and is reused on every
     * refresh.
     */
    final ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        @Override
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject returnObject) {
            // A reply that comes after the fragment left its activity builds nothing either.
            if (null == returnObject || null == getActivity()) {
                detachedProgressView();
                return;
            }
            try {
                Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), returnObject);
                // Banners are parsed only when ret is true, but home data is requested either way,
                // so the page still builds without banners.
                if (231 == requestType) {
                    if (returnObject.getBoolean("ret")) {
                        BannerManager.sharedInstance().parseBanners(requestManager, returnObject);
                        // the notices wait for the next banner reply while no screen is shown
                        BaseActivity current = AppController.getInstance().getCurrentBaseActivity();
                        if (current != null && !AppController.getInstance().isNoticeShown()) {
                            current.showNoticeProc();
                        }
                    }
                    requestManager.RequestHomeData(this);
                } else if (200 == requestType) {
                    // A false "ret" in the home reply builds nothing and only removes the progress
                    // view.
                    if (true == returnObject.getBoolean("ret")) {
                        // Without teaser_data, the lists stored by an earlier load stay on
                        // AppController, and initSwipeCtrl reuses them.
                        if (!returnObject.isNull("teaser_data")) {
                            JSONObject teaser_data = returnObject.getJSONObject("teaser_data");

                            if (!teaser_data.isNull("default_type") && null == _adapter)
                            {
                                // Replaces the initial tab choice, but only on the first load;
                                // a refresh keeps the user's tab.
                                _sel_teaser_type = teaser_data.getInt("default_type");
                            }
                            // getJSONArray throws on a missing key, which jumps to the catch and
                            // drops the rest of the build.
                            ArrayList<TeaserItem> completion_items = requestManager.ParseHomeData(teaser_data.getJSONArray("completion_datas"));
                            AppController.getInstance().set_teaser_completion_items(completion_items);

                            ArrayList<TeaserItem> preopen_items = requestManager.ParseHomeData(teaser_data.getJSONArray("preopen_datas"));
                            AppController.getInstance().set_teaser_preopen_items(preopen_items);

                            ArrayList<TeaserItem> publication_items = requestManager.ParseHomeData(teaser_data.getJSONArray("publication_datas"));
                            AppController.getInstance().set_teaser_publication_items(publication_items);

                            ArrayList<TeaserItem> webtoon_items = requestManager.ParseHomeData(teaser_data.getJSONArray("webtoon_datas"));
                            AppController.getInstance().set_teaser_popular_items(webtoon_items);
                        }

                        // Runs even without teaser_data; tabs with empty lists are then hidden.
                        initSwipeCtrl();

                        // Banner views are added only when the banner reply produced at least one
                        // coin banner.
                        if (Globals.DATA_COUNT_NONE < BannerManager.sharedInstance().get_coin_banner().size()) {
                            setBannerSizeRate(BannerManager.sharedInstance().get_coin_banner().get(0));
                        }

                        // A null result skips today's row; the theme rows and the footer are still
                        // added.
                        ArrayList<ComicItem> today = requestManager.ParseComicDatas(returnObject, "today_webtoon");

                        if (null != today) {
                            initTodayCtrl(today);
                        }

                        ArrayList<ThemeItem> themeItems = requestManager.ParseThemes(returnObject);
                        // Stored before updateData, which reads the themes back from AppController
                        // to build their rows.
                        AppController.getInstance().setHomeThemeITems(themeItems);
                        updateData();
                    } else {
                        detachedProgressView();
                    }
                }
            } catch (JSONException e) {
                System.out.println(e.getLocalizedMessage());
                detachedProgressView();
            }
        }
    };

    /**
     * The task and the timer are created only while _teaser_handler is null, so later refreshes
     * never schedule a second timer. The Handler binds to the looper of the thread that first
     * calls this, and the Timer thread hands each pager move back to it.
     */
    private void setupTimers()
    {
        if(null == _teaser_handler) {
            AppController.getInstance().set_teaser_timer_run(true);
            _teaser_handler = new Handler();
            _teaser_task = new TimerTask() {
                @Override
                public void run() {
                    _teaser_handler.post(new Runnable() {
                        public void run() {
                            if(AppController.getInstance().is_teaser_timer_run()) {
                                moveToNextTeaser();
                            }
                        }
                    });
                }
            };

            _teaser_timer = new Timer();
            // The first advance comes 6000 ms after setup and then every 6000 ms; ticks that come
            // while the shared flag is false are skipped on the main thread.
            _teaser_timer.scheduleAtFixedRate(_teaser_task, 6000L, 6000L);
        }
    }

    /**
     * Steps one page forward with a smooth scroll; there is no bound check or wrap-around in this
     * method.
     */
    private void moveToNextTeaser(){
        _pager.setCurrentItem(_pager.getCurrentItem() + 1);
    }
}
