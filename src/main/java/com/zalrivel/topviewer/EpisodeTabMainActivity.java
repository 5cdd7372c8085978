/*
 * Shows one comic's detail screen as five swipeable tabs and fills them from server replies.
 * onCreate builds the tabs and requests the episode data for _comic_id. The shared request
 * listener parses the type-204 reply into a header, episodes, characters, genre recommendations
 * and authors, and refreshes each tab's fragment as its data lands. It then walks the author names
 * one at a time with type-202 searches, each reply starting the next. When the chain ends, the
 * author tab is refreshed and the one-shot update listener fires. Fragments are found by a pager
 * tag built from view id and position, so a tab whose fragment isn't found keeps its old data.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivel.topviewer.adapter.EpisodeRenewalTabPagerAdapter;
import com.zalrivel.topviewer.model.CharacterItem;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.EpisodeItem;
import com.zalrivel.topviewer.model.EpisodeListHeaderItem;
import com.zalrivel.topviewer.model.EpisodeRecommendItem;
import com.zalrivel.topviewer.model.StillImageItem;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeTabMainActivity extends EpisodeBaseActivity implements View.OnClickListener{

    /**
     * Radio buttons in page order. A button's index here is the page it selects, and
     * onPageSelected checks the button at the page's index.
     */
    private ArrayList<RadioButton> _category_group = new ArrayList<>();
    /**
     * Button labels in the same order as the buttons. indexOf with a label string resource gives
     * that tab's page index, or -1 if no button carries exactly that text.
     */
    private ArrayList<String> _tab_names = new ArrayList<>();
    private RelativeLayout _back_layout;
    private RadioButton _btn_review;
    private ViewPager _view_pager;
    private EpisodeRenewalTabPagerAdapter _pager_adapter;
    private ArrayList<CharacterItem> _author_items = new ArrayList<>();
    /**
     * One recommendation row per author whose search returned items to show. Cleared at the start
     * of each author chain.
     */
    private Vector<EpisodeRecommendItem> _author_comic_list = new Vector<>();
    private ArrayList<CharacterItem> _character_items = new ArrayList<>();
    private ArrayList<ComicItem> _recommend_items = new ArrayList<>();
    private TextView _back_layout_title;
    /**
     * Taken from review_data.review_url. If a later reply lacks it, the earlier URL is kept.
     */
    private String _review_url_string;
    private int _review_cnt;
    /**
     * True from onCreate until the first requestEpisodeItems, so only that first load shows the
     * progress layout.
     */
    private boolean _is_started_activity;

    protected LinearLayout mProgress_layout;

    /**
     * Maps a tapped button to its page by the button's position in _category_group.
     */
    private View.OnClickListener _category_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = _category_group.indexOf(v);
            _view_pager.setCurrentItem(index);
        }
    };

    /**
     * One listener serves both request kinds. Type 204 carries the comic's header, episodes,
     * characters, reviews, recommendations and authors. Type 202 is the reply to one author-name
     * search in the author chain.
     */
    private ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        @Override
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject result) {
            // A null reply to a 202 search ends the author chain with the rows gathered so far and
            // still fires the update listener. A null reply to any other request only shows a
            // toast.
            if (result == null) {
                if (202 == requestType) {
                    updateItems(_tab_names.indexOf(getString(R.string.episode_author)));
                    if (null != _update_listener) {
                        _update_listener.onEpisodeListUpdated();
                        _update_listener = null;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.msg_invalid_server_response, Toast.LENGTH_SHORT).show();
                }
                hideProgress();
            } else {
                try {
                    // Runs before the type dispatch, so every non-null reply gets global message
                    // handling.
                    Utils.GlobalMessageProc(EpisodeTabMainActivity.this, result);
                    if (204 == requestType) {
                        if (!result.getBoolean("ret")) {
                            hideProgress();
                            Toast.makeText(getApplicationContext(), "server return false.", Toast.LENGTH_SHORT).show();
                        } else {
                            // Replaced by the parsed header when the response has comic data;
                            // otherwise the empty header is kept, so _header_item is never null.
                            _header_item = new EpisodeListHeaderItem();
                            EpisodeListHeaderItem header_item = requestManager.ParseEpisodeHeaderData(result);
                            if (null != header_item) {
                                _header_item = header_item;
                            }
                            // Sets the screen title. This step relies on _header_item having just
                            // been set to a non-null value.
                            _back_layout_title.setText(_header_item.getComicName());

                            if (null != _header_item && !result.isNull("f_comic_data")) {
                                // An f_comic_data of 1 means favored; any other integer means not
                                // favored.
                                _header_item.setFavor(1 == result.getInt("f_comic_data"));
                            }
                            if (!result.isNull("still_images")) {
                                ArrayList<StillImageItem> still_items = requestManager.ParseStillImgData(result);
                                if ((null != still_items)) {
                                    _header_item.setStillImgItems(still_items);
                                }
                            }

                            if (!result.isNull("review_data")) {
                                JSONObject review_obj = result.getJSONObject("review_data");
                                if (!review_obj.isNull("review_count")) {
                                    _review_cnt = review_obj.getInt("review_count");
                                    String review_string = getString(R.string.episode_review);
                                    // For a count of 12 the label becomes the review text followed
                                    // by "(12)". A count not above DATA_COUNT_NONE leaves the
                                    // plain label.
                                    if (Globals.DATA_COUNT_NONE < _review_cnt) {
                                        review_string = getString(R.string.episode_review) + "(" + _review_cnt + ")";
                                    }
                                    _btn_review.setText(review_string);
                                }
                                if (!review_obj.isNull("review_url")) {
                                    _review_url_string = review_obj.getString("review_url");
                                }
                            }
                            // Each section refreshes its own tab as soon as its data is in place,
                            // so tabs fill in the order review, info, member, recommend. The
                            // author tab waits for the search chain to finish.
                            updateItems(_tab_names.indexOf(getString(R.string.episode_review)));

                            // Cleared before parsing so a refresh replaces the list instead of
                            // appending to it. A null parse result leaves the list empty.
                            _episode_items.clear();
                            Vector<EpisodeItem> episode_items = requestManager.ParseEpisodeData(result);
                            if ((null != episode_items)) {
                                _episode_items.addAll(episode_items);
                            }
                            updateItems(_tab_names.indexOf(getString(R.string.episode_info)));

                            _character_items.clear();
                            ArrayList<CharacterItem> character_items = requestManager.ParseCharacterData(result, "character_data");
                            if ((null != character_items)) {
                                _character_items.addAll(character_items);
                            }
                            updateItems(_tab_names.indexOf(getString(R.string.episode_member)));

                            _recommend_items.clear();
                            ArrayList<ComicItem> recommend_items = requestManager.ParseComicDatas(result, "result_genre");
                            if ((null != recommend_items)) {
                                _recommend_items.addAll(recommend_items);
                            }
                            updateItems(_tab_names.indexOf(getString(R.string.episode_recommend)));

                            _author_items.clear();
                            ArrayList<CharacterItem> author_items = requestManager.ParseCharacterData(result, "author_data");
                            if ((null != author_items)) {
                                _author_items.addAll(author_items);
                            }
                            // Starts the author chain. The header's author string must already be
                            // set by the code above.
                            requestAuthorRecommendItems();
                        }
                    } else if (202 == requestType) {
                        if (!result.getBoolean("ret")) {
                            Toast.makeText(getApplicationContext(), "server return false. " + result.getString("message"), Toast.LENGTH_SHORT).show();
                            hideProgress();
                            // The chain ends here, with the author lists gathered so far.
                            _current_keyworld = null;
                            requestAuthorRecommendCheckProc();
                        } else {
                            // The head of _author_list is the name just searched. It is dropped,
                            // the next name becomes the keyword, and the searched name is kept for
                            // the row title. With [A, B] while searching A, the list becomes [B],
                            // the next search is B, and the row is titled "A" plus the
                            // other_comics_by_author text.
                            _author_list.remove(0);
                            String recommend_title_name = _current_keyworld;
                            if ((null == _author_list) || (Globals.DATA_COUNT_NONE == _author_list.size())) {
                                _current_keyworld = null;
                            } else {
                                _current_keyworld = _author_list.get(0);
                            }

                            ArrayList<ComicItem> recommend_comics = requestManager.ParseComicDatas(result, "result");
                            if ((null != recommend_comics) && (Globals.DATA_COUNT_NONE != recommend_comics.size())) {
                                // A row is added only when getRecommendItems returns a non-empty
                                // list. Otherwise the chain moves straight to the next author.
                                ArrayList<ComicItem> result_items = getRecommendItems(recommend_comics);
                                if ((null != result_items) && (Globals.DATA_COUNT_NONE != result_items.size())) {
                                    try {
                                        EpisodeRecommendItem recommend_item = new EpisodeRecommendItem(recommend_title_name + getString(R.string.other_comics_by_author), result_items);
                                        _author_comic_list.add(recommend_item);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Placed in finally so the next search starts even if
                                        // building the row throws.
                                        requestAuthorRecommendCheckProc();
                                    }
                                    return;
                                } else {
                                    // 띄울 리스트가 없다. 다음거를 받아라
                                    requestAuthorRecommendCheckProc();
                                }
                            } else {
                                // 데이터가 없다. 다음거를 받아라
                                requestAuthorRecommendCheckProc();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // On a JSON error the progress layout is hidden, and the author chain does not
                    // continue from this reply.
                    e.printStackTrace();
                    hideProgress();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode_renewal);
        _is_started_activity = true;
        mProgress_layout = (LinearLayout) findViewById(R.id.progress_layout);
        // Finishes the EpisodeActivity the app controller holds, if any, before registering this
        // activity in its place.
        EpisodeActivity activity = AppController.getInstance().getEpisodeActivity();
        if ((null != activity)) {
            activity.finish();
        }

        AppController.getInstance().setEpisodeTabMainActivity(this);
        // Must run before the analytics call and the request, since both use _comic_id.
        this.getIntentParam();
        Globals.sharedInstance().sendGoogleAnalyticsScreenName("EpisodeTabMainActivity/" + _comic_id);
        initLayoutCtrl();
        // The first load passes no listener.
        requestEpisodeItems(null);
    }

    /**
     * The order of the adds below defines the page order. The adapter gets _tab_names, so the
     * buttons, the labels and the pages must stay in the same order.
     */
    private void initLayoutCtrl() {
        _view_pager = (ViewPager) findViewById(R.id.view_pager);
        _back_layout = (RelativeLayout) findViewById(R.id.episode_back_layout);
        _back_layout_title = (TextView) findViewById(R.id.back_arrow_text);
        RadioButton btn_episode_info = (RadioButton) findViewById(R.id.btn_episode_info);
        RadioButton btn_member = (RadioButton) findViewById(R.id.btn_member);
        _btn_review = (RadioButton) findViewById(R.id.btn_review);
        RadioButton btn_author = (RadioButton) findViewById(R.id.btn_author);
        RadioButton btn_genre = (RadioButton) findViewById(R.id.btn_genre);

        btn_episode_info.setOnClickListener(_category_click_listener);
        btn_member.setOnClickListener(_category_click_listener);
        _btn_review.setOnClickListener(_category_click_listener);
        btn_author.setOnClickListener(_category_click_listener);
        btn_genre.setOnClickListener(_category_click_listener);

        _category_group.add(btn_episode_info);
        _category_group.add(btn_member);
        _category_group.add(_btn_review);
        _category_group.add(btn_author);
        _category_group.add(btn_genre);

        _tab_names.add(btn_episode_info.getText().toString());
        _tab_names.add(btn_member.getText().toString());
        _tab_names.add(_btn_review.getText().toString());
        _tab_names.add(btn_author.getText().toString());
        _tab_names.add(btn_genre.getText().toString());

        _pager_adapter = new EpisodeRenewalTabPagerAdapter(getSupportFragmentManager(), this, _tab_names);
        // The offscreen limit equals the tab count (5), which keeps every tab's fragment alive so
        // updateItems can find each one by tag.
        _view_pager.setOffscreenPageLimit(_category_group.size());
        _view_pager.setAdapter(_pager_adapter);
        _view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the checked button in step with a swiped page.
                _category_group.get(position).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        _back_layout.setOnClickListener(this);
    }

    /**
     * For view id V and position 2, this gives "android:switcher:V:2". Every fragment lookup here
     * depends on the adapter tagging its pages this way.
     */
    private String getFragmentTag(int view_id, int position) {
        return "android:switcher:" + view_id + ":" + position;
    }

    @Override
    public void onClick(View v) {
        // Only the back layout is registered with this listener, and it closes the screen.
        if (_back_layout.equals(v)) {
            finish();
        }
    }

    /**
     * Forwards the favorite state to the episode-info fragment, if that fragment is currently
     * attached.
     */
    public void updateFavorLayout(boolean is_favor) {
        int idx = _tab_names.indexOf(getString(R.string.episode_info));
        EpisodeTabInfoFragment episodelist = (EpisodeTabInfoFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.view_pager, idx));
        if (null != episodelist) {
            episodelist.updateFavorLayout(is_favor);
        }
    }

    /**
     * An empty or null keyword means the chain is done: the author tab is refreshed, and the
     * listener is called once and cleared. Otherwise the current keyword is searched, requesting
     * page 1, and the reply returns to _request_listener.
     */
    private void requestAuthorRecommendCheckProc() {
        if (false == Utils.isNotEmptyString(_current_keyworld)) {
            updateItems(_tab_names.indexOf(getString(R.string.episode_author)));
            if(null != _update_listener) {
                _update_listener.onEpisodeListUpdated();
                _update_listener = null;
            }
        } else {
            ToptoonRequestManager server = new ToptoonRequestManager();
            server.RequestSearchResult(_request_listener, _current_keyworld, 1);
        }
    }

    /**
     * The listener is called and then cleared once the author chain ends; the progress layout is
     * shown only on the first call after onCreate.
     */
    public void requestEpisodeItems(EpisodeBaseActivity.EpisodeListUpdateListener listener) {
        if (_is_started_activity) {
            showProgress();
            _is_started_activity = false;
        }
        // The listener is kept in a shared field, so a second call before the chain ends replaces
        // the first caller's listener.
        _update_listener = listener;
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestEpisodeItems_v2(_request_listener, _comic_id);
    }

    /**
     * Resets the chain state, then seeds _author_list from the header's author string. The string
     * is split with Utils.divideString; if that yields nothing, the whole string is used as one
     * name. With no author at all, it goes straight to the finish branch. The method needs
     * _header_item to be set by a 204 reply first.
     */
    public void requestAuthorRecommendItems() {
        _current_keyworld = null;
        _author_list.clear();
        _author_comic_list.clear();
        if (!Utils.isNotEmptyString(_header_item.getComicAuthor())) {
            requestAuthorRecommendCheckProc();
        } else {
            Vector<String> result = Utils.divideString(_header_item.getComicAuthor());
            if ((null != result) && (Globals.DATA_COUNT_NONE != result.size())) {
                _author_list.addAll(result);
            } else {
                _author_list.add(_header_item.getComicAuthor());
            }
            _current_keyworld = _author_list.get(0);
            requestAuthorRecommendCheckProc();
        }
    }

    /**
     * Reloads everything with no listener. After the first load, no progress layout is shown.
     */
    public void RefreshItems() {
        requestEpisodeItems(null);
    }

    /**
     * Pushes all five data sets to whichever fragments exist. Unlike updateItems(int), it leaves
     * the progress layout as it is.
     */
    public void updateItems() {
        int idx = _tab_names.indexOf(getString(R.string.episode_info));
        EpisodeTabInfoFragment episodeTabInfoFragment = (EpisodeTabInfoFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.view_pager, idx));
        if (null != episodeTabInfoFragment) {
            episodeTabInfoFragment.setData(_header_item, _episode_items);
            episodeTabInfoFragment.refreshComics();
        }
        idx = _tab_names.indexOf(getString(R.string.episode_member));
        EpisodeTabCharacterFragment episodeTabCharacterFragment = (EpisodeTabCharacterFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.view_pager, idx));
        if (null != episodeTabCharacterFragment) {
            episodeTabCharacterFragment.setData(_character_items);
            episodeTabCharacterFragment.refreshComics();
        }

        idx = _tab_names.indexOf(getString(R.string.episode_review));
        EpisodeTabWebViewFragment episodeTabWebViewFragment = (EpisodeTabWebViewFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.view_pager, idx));
        if (null != episodeTabWebViewFragment) {
            episodeTabWebViewFragment.setData(_review_url_string);
            episodeTabWebViewFragment.refreshComics();
        }

        idx = _tab_names.indexOf(getString(R.string.episode_author));
        EpisodeTabAuthorFragment episodeTabAuthorFragment = (EpisodeTabAuthorFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.view_pager, idx));
        if (null != episodeTabAuthorFragment) {
            episodeTabAuthorFragment.setData(_author_items, _author_comic_list);
            episodeTabAuthorFragment.refreshComics();
        }

        idx = _tab_names.indexOf(getString(R.string.episode_recommend));
        EpisodeTabGenreFragment episodeTabGenreFragment = (EpisodeTabGenreFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.view_pager, idx));
        if (null != episodeTabGenreFragment) {
            episodeTabGenreFragment.setData(_header_item.getGenreType(), _recommend_items);
            episodeTabGenreFragment.refreshComics();
        }
    }

    /**
     * Refreshes only the tab whose page index equals idx. An index matching no label updates
     * nothing, but still hides the progress layout.
     */
    public void updateItems(int idx) {
        if (idx == _tab_names.indexOf(getString(R.string.episode_info))) {
            EpisodeTabInfoFragment episodeTabInfoFragment = (EpisodeTabInfoFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.view_pager, idx));
            if (null != episodeTabInfoFragment) {
                episodeTabInfoFragment.setData(_header_item, _episode_items);
                episodeTabInfoFragment.refreshComics();
            }
        } else if (idx == _tab_names.indexOf(getString(R.string.episode_member))) {
            EpisodeTabCharacterFragment episodeTabCharacterFragment = (EpisodeTabCharacterFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.view_pager, idx));
            if (null != episodeTabCharacterFragment) {
                episodeTabCharacterFragment.setData(_character_items);
                episodeTabCharacterFragment.refreshComics();
            }
        } else if (idx == _tab_names.indexOf(getString(R.string.episode_review))) {
            EpisodeTabWebViewFragment episodeTabWebViewFragment = (EpisodeTabWebViewFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.view_pager, idx));
            if (null != episodeTabWebViewFragment) {
                episodeTabWebViewFragment.setData(_review_url_string);
                episodeTabWebViewFragment.refreshComics();
            }
        } else if (idx == _tab_names.indexOf(getString(R.string.episode_author))) {
            EpisodeTabAuthorFragment episodeTabAuthorFragment = (EpisodeTabAuthorFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.view_pager, idx));
            if (null != episodeTabAuthorFragment) {
                episodeTabAuthorFragment.setData(_author_items, _author_comic_list);
                episodeTabAuthorFragment.refreshComics();
            }
        } else if (idx == _tab_names.indexOf(getString(R.string.episode_recommend))) {
            EpisodeTabGenreFragment episodeTabGenreFragment = (EpisodeTabGenreFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.view_pager, idx));
            if (null != episodeTabGenreFragment) {
                episodeTabGenreFragment.setData(_header_item.getGenreType(), _recommend_items);
                episodeTabGenreFragment.refreshComics();
            }
        }
        // The progress layout is hidden after any single-tab update, so in the 204 path it
        // disappears after the review tab, the first one updated.
        hideProgress();
    }

    @Override
    public void showProgress() {
        hideProgress();
        // Made clickable while visible so taps land on the overlay.
        mProgress_layout.setClickable(true);
        mProgress_layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        mProgress_layout.setClickable(false);
        mProgress_layout.setVisibility(View.GONE);
    }
}
