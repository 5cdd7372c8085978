/*
 * Shows one comic's episodes and recommended comics on two ViewPager pages, each selected by a
 * radio button. onCreate finishes any open EpisodeTabMainActivity, registers this activity with
 * AppController, reads the intent and requests the episode data. _request_listener drives a chain
 * of requests. The type 204 reply fills the header, the episode list and the same-genre
 * recommendations. requestAuthorRecommendItems then splits the author field into names and sends
 * one search (type 202) per name, and each successful reply removes that name and appends the
 * author's other comics. When no keyword is left, requestAuthorRecommendCheckProc updates the
 * recommend page, hides progress and calls the stored update listener once.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalrivel.topviewer.adapter.EpisodeTabPagerAdapter;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.EpisodeItem;
import com.zalrivel.topviewer.model.EpisodeListHeaderItem;
import com.zalrivel.topviewer.model.EpisodeRecommendItem;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeActivity extends EpisodeBaseActivity implements View.OnClickListener {
    /**
     * Page indices in the pager. They match the order in which _tabName and _tab_group are filled
     * in initControls.
     */
    public static final int CATEGORY_EPISODE_LIST = 0;
    public static final int CATEGORY_RECOMMEND_LIST = 1;

    private EpisodeTabPagerAdapter _episode_adapter;
    private ViewPager _episode_view_pager;
    private Vector<RadioButton> _tab_group = new Vector<>();
    private RelativeLayout _episode_back_layout;

    /**
     * Titles for the pager adapter; updateItems finds a page's index by looking up its title
     * string here.
     */
    Vector<String> _tabName = new Vector<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode);

        // An existing EpisodeTabMainActivity is finished, so this screen replaces it rather than
        // stacking on top of it.
        EpisodeTabMainActivity activity = AppController.getInstance().getEpisodeTabMainActivity();

        if (null != activity) {
            activity.finish();
        }

        AppController.getInstance().setEpisodeActivity(this);

        // Has to run before the analytics call and the request below, because both use _comic_id.
        getIntentParam();

        Globals.sharedInstance().sendGoogleAnalyticsScreenName("EpisodeActivity/" + _comic_id);

        initControls();
        requestEpisodeItems(null);

    }

    private void initControls() {
        _episode_back_layout = (RelativeLayout) findViewById(R.id.episode_back_layout);

        RadioButton btn_episode = (RadioButton) findViewById(R.id.button_episode);
        RadioButton btn_recommend_comic = (RadioButton) findViewById(R.id.button_recommend_comic);

        btn_episode.setChecked(true);

        _tab_group.clear();
        _tab_group.add(btn_episode);
        _tab_group.add(btn_recommend_comic);

        for (RadioButton btn : _tab_group) {
            btn.setOnClickListener(this);
        }

        _episode_view_pager = (ViewPager) findViewById(R.id.episode_view_pager);
        _progress_layout = (RelativeLayout) findViewById(R.id.progress_layout);

        _tabName.add(getString(R.string.episode));
        _tabName.add(getString(R.string.recommend_comic));

        _episode_adapter = new EpisodeTabPagerAdapter(this, getSupportFragmentManager(), _tabName);
        _episode_view_pager.setAdapter(_episode_adapter);

        _episode_view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the radio buttons in step with swipes. The indices match because buttons
                // and pages were added in the same order.
                RadioButton btn = _tab_group.get(position);
                if (btn != null) {
                    btn.setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        _episode_back_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (_episode_back_layout.equals(v)) {
            finish();
        } else {
            // A tab button's position in _tab_group is its page index.
            int idx = _tab_group.indexOf(v);
            _episode_view_pager.setCurrentItem(idx);
        }


    }

    public void RefreshItems() {
        requestEpisodeItems(null);
    }

    private void updateItems(int category_idx) {
        if (category_idx == _tabName.indexOf(getString(R.string.episode))) {
            // Page fragments are found by the tag from getFragmentTag. A page whose fragment has
            // not been created yet returns null and is skipped, so it gets its data only on a
            // later update.
            EpisodeListFragment episodelist = (EpisodeListFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.episode_view_pager, category_idx));
            if (episodelist != null) {
                episodelist.setEpisodeItem(_header_item, _episode_items);
                episodelist.refreshComics();
            }
        } else if (category_idx == _tabName.indexOf(getString(R.string.recommend_comic))) {
            EpisodeRecommendFragment recommend = (EpisodeRecommendFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.episode_view_pager, category_idx));
            if (recommend != null) {
                recommend.setRecommendItems(_episode_recommend_items);
                recommend.refreshComics();
            }
        }
    }

    public void updateFavorLayout(boolean isFavor) {
        int category_idx = _tabName.indexOf(getString(R.string.episode));

        EpisodeListFragment episodelist = (EpisodeListFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.episode_view_pager, category_idx));
        if (episodelist != null) {
            episodelist.updateFavorLayout(isFavor);
        }
    }

    /**
     * Builds the tag the support FragmentPagerAdapter gives its page fragments, for example
     * "android:switcher:" plus the pager id, ":" and 1 for the recommend page.
     */
    private String getFragmentTag(int viewPagerId, int fragmentPosition) {
        return "android:switcher:" + viewPagerId + ":" + fragmentPosition;

    }

    /**
     * Starts the whole load chain. The listener, which may be null, is kept and called once when
     * the author chain ends; calling again before then replaces it.
     */
    public void requestEpisodeItems(EpisodeListUpdateListener updatelistener) {
        showProgress();

        _update_listener = updatelistener;

        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestEpisodeItems(_request_listener, _comic_id);
    }

    public void requestAuthorRecommendItems() {
        // Resets the author chain so that names from an earlier load are not searched again.
        _current_keyworld = null;
        _author_list.clear();

        // With no author text the keyword stays null, so the check below ends the chain at once.
        if (!Utils.isNotEmptyString(_header_item.getComicAuthor())) {
            requestAuthorRecommendCheckProc();
        } else {
            // If splitting yields no names, the whole author string is used as the only name. The
            // first name becomes the first search keyword.
            Vector<String> item = Utils.divideString(_header_item.getComicAuthor());

            if ((null != item) && (Globals.DATA_COUNT_NONE != item.size())) {
                _author_list.addAll(item);
            } else {
                _author_list.add(_header_item.getComicAuthor());
            }

            _current_keyworld = _author_list.get(0);

            requestAuthorRecommendCheckProc();
        }
    }

    private void requestAuthorRecommendCheckProc() {
        // A null or empty keyword ends the chain. Otherwise a search for the current name is sent,
        // and its reply arrives as type 202.
        if (!Utils.isNotEmptyString(_current_keyworld)) {
            updateItems(CATEGORY_RECOMMEND_LIST);
            hideProgress();
            if (_update_listener != null) {
                _update_listener.onEpisodeListUpdated();
                _update_listener = null;
            }
        } else {
            ToptoonRequestManager server = new ToptoonRequestManager();
            server.RequestSearchResult(_request_listener, _current_keyworld, 1);
        }
    }

    private ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        @Override
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject data) {
            if (data != null) {
                try {
                    // The app-wide message handling runs on every non-null reply before its type
                    // is checked.
                    Utils.GlobalMessageProc(EpisodeActivity.this, data);

                    if (204 == requestType) {
                        boolean isRet = data.getBoolean("ret");

                        // A false ret hides progress and stops here. The author chain is not
                        // started and the update listener is not called.
                        if (false == isRet) {
                            hideProgress();
                            Toast.makeText(getApplicationContext(), "server return false.", Toast.LENGTH_SHORT).show();
                        } else {
                            _header_item = new EpisodeListHeaderItem();
                            // The parsed header replaces the empty one from the previous line only
                            // when the response has comic data, so _header_item is never null.
                            EpisodeListHeaderItem header_item = requestManager.ParseEpisodeHeaderData(data);
                            if (header_item != null)
                                _header_item = header_item;

                            // The favorite flag is true only when f_comic_data equals 1.
                            if ((_header_item != null) && (false == data.isNull("f_comic_data")))
                                _header_item.setFavor((1 == data.getInt("f_comic_data")));

                            // Fresh collections on each load, so items from an earlier load are
                            // dropped rather than added to.
                            _episode_items = new Vector<EpisodeItem>();
                            Vector<EpisodeItem> episode_items = requestManager.ParseEpisodeData(data);
                            if (episode_items != null) {
                                _episode_items.addAll(episode_items);
                            }
                            updateItems(CATEGORY_EPISODE_LIST);

                            // check genre items
                            _episode_recommend_items = new Vector<EpisodeRecommendItem>();
                            // Same-genre comics become the first recommendation group if any are
                            // returned. The recommend page is updated here only when the key is
                            // present, and again when the author chain ends.
                            if (!data.isNull("result_genre")) {
                                ArrayList<ComicItem> comic_items = requestManager.ParseComicDatas(data, "result_genre");
                                if ((null != comic_items) && (Globals.DATA_COUNT_NONE < comic_items.size())) {
                                    EpisodeRecommendItem item = new EpisodeRecommendItem(getString(R.string.same_genre_comics_popular), comic_items);

                                    _episode_recommend_items.add(item);
                                }

                                updateItems(CATEGORY_RECOMMEND_LIST);
                            }

                            // get author recommand items
                            requestAuthorRecommendItems();

                        }
                    } else if (202 == requestType) {
                        boolean isRet = data.getBoolean("ret");

                        if (false == isRet) {
                            Toast.makeText(getApplicationContext(), "server return false. " + data.getString("message"), Toast.LENGTH_SHORT).show();
                            hideProgress();
                            // The chain ends here, with the recommendations gathered so far.
                            _current_keyworld = null;
                            requestAuthorRecommendCheckProc();
                        } else {
                            // The name just searched is always the head of _author_list. It is
                            // removed, kept in current_keyworld for the group title, and the next
                            // name, if any, becomes the keyword.
                            _author_list.remove(0);

                            String current_keyworld = _current_keyworld;

                            if ((null != _author_list) && (Globals.DATA_COUNT_NONE != _author_list.size())) {
                                _current_keyworld = _author_list.get(0);
                            } else {
                                // not exist list
                                _current_keyworld = null;
                            }

                            ArrayList<ComicItem> comic_items = requestManager.ParseComicDatas(data, "result");
                            if ((null != comic_items) && (Globals.DATA_COUNT_NONE != comic_items.size())) {
                                // getRecommendItems may reduce the results to none, and in that
                                // case no group is added for this author.
                                comic_items = getRecommendItems(comic_items);
                                if ((null != comic_items) && (Globals.DATA_COUNT_NONE != comic_items.size())) {
                                    try {
                                        // The group title is the searched name followed by the
                                        // localized "other comics by author" text.
                                        EpisodeRecommendItem item = new EpisodeRecommendItem(current_keyworld + getString(R.string.other_comics_by_author), comic_items);
                                        _episode_recommend_items.add(item);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Every branch moves on to the next name; the finally
                                        // block keeps the chain going even if building the group
                                        // throws.
                                        requestAuthorRecommendCheckProc();
                                    }
                                } else {
                                    requestAuthorRecommendCheckProc();
                                }
                            } else {
                                requestAuthorRecommendCheckProc();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error hides progress and stops the chain without calling the update
                    // listener.
                    e.printStackTrace();
                    hideProgress();
                }

            } else {
                // TODO : not update. visualize error message

                if (202 == requestType) {
                    // A failed search ends the chain with the groups collected so far, and any
                    // remaining names are not searched.
                    updateItems(CATEGORY_RECOMMEND_LIST);
                    if (_update_listener != null) {
                        _update_listener.onEpisodeListUpdated();
                        _update_listener = null;
                    }
                } else {
                    // For other request types a null reply only shows a toast; the update listener
                    // is not called.
                    Toast.makeText(getApplicationContext(), R.string.msg_invalid_server_response, Toast.LENGTH_SHORT).show();
                }
                hideProgress();
            }
        }
    };
}
