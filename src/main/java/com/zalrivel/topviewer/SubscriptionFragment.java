/*
 * Shows the subscription comic list for one category key in a recycler, built once in onCreateView
 * and reused after that. Items are read from the AppController store and sorted with
 * ComicItemComparator using _sort_by. The category radio buttons live in a header view owned by
 * the main activity, and their clicks come to onClick, which swaps the key and reloads. A swipe or
 * refreshComics sends a server request; the listener stores the parsed list in AppController, and
 * updateData then re-reads it, sorts it, shows it and hides the progress view. Changes in scroll
 * direction are passed to the main activity for its sort button.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.zalrivel.topviewer.adapter.ComicHeaderRecyclerAdapter;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.util.ComicItemComparator;
import com.zalrivel.topviewer.util.RecyclerItemClickListner;
import com.zalrivel.topviewer.util.ToptoonRequestManager;

import java.util.ArrayList;
import java.util.Collections;

import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Cached across onCreateView calls, so the list, adapters and listeners are built only once
     * per fragment instance.
     */
    private View                            _root_view;
    private View                            _header_view;
    private RecyclerView                    _comic_recycler;
    private AlphaInAnimationAdapter         _animationAdapter;
    private ComicHeaderRecyclerAdapter      _comic_adapter;

    private RadioButton _all_button;
    private RadioButton _webtoon_button;
    private RadioButton _drama_button;
    private RadioButton _action_button;
    private RadioButton _comic_button;
    private RadioButton _martial_arts_button;
    private RadioButton _sports_button;

    /**
     * Comparator mode used on every reload; starts at 1 and changes only through updateBySort.
     */
    private int  _sort_by = 1;
    /**
     * Key passed to getSubscriptionItems; 0 is the value the all button selects.
     */
    private int  _category_key = 0;
    /**
     * Last scroll direction reported to the main activity; starting at true means the first
     * downward scroll is reported.
     */
    private boolean _is_scroll_up = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // When the fragment's view is requested again, the cached view is returned as is, so
        // listeners are not added twice.
        if( _root_view == null) {
            _root_view = inflater.inflate(R.layout.fragment_recyclerlayout, container, false);

            MainActivity activity = AppController.getInstance().getMainActivity();
            // The header is taken from the main activity rather than inflated here, so the button
            // fields point at views that activity owns.
            _header_view = activity.getSubCategoryView();

            View common_footer_view = getActivity().getLayoutInflater().inflate(R.layout.footer_copyright, null);

            initHeaderView( _header_view );

            _comic_recycler = (RecyclerView)_root_view.findViewById(R.id.recycler_view);
            _comic_recycler.setLayoutManager(new LinearLayoutManager(_comic_recycler.getContext()));

            // A null list skips sorting and is handed to the adapter unchanged.
            ArrayList<ComicItem> items = AppController.getInstance().getSubscriptionItems( _category_key );
            if( items != null ) {
                // Collections.sort reorders the list in place, so the list held by AppController
                // is reordered too.
                Collections.sort(items, new ComicItemComparator(_sort_by));
            }
            _comic_adapter = new ComicHeaderRecyclerAdapter(getActivity(), items, ComicHeaderRecyclerAdapter.TYPE_LIST);
            _comic_adapter.setFooterView(common_footer_view);

            _animationAdapter = new AlphaInAnimationAdapter(_comic_adapter);
            // With setFirstOnly(false) the fade-in runs every time a row is bound, not only on its
            // first appearance.
            _animationAdapter.setFirstOnly(false);

            _comic_recycler.setAdapter(_animationAdapter);

            _comic_recycler.addOnItemTouchListener(new RecyclerItemClickListner(getActivity(), new RecyclerItemClickListner.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // A negative position and the footer row are ignored, so getItem is only asked
                    // for comic rows.
                    if( position >= 0 && !_comic_adapter.IsFooterUsed(position)) {
                        ComicItem item = _comic_adapter.getItem(position);
                        if (item != null) {
                            MainActivity main_activity = AppController.getInstance().getMainActivity();
                            if( main_activity != null ) {
                                main_activity.showEpisodeListProc(main_activity, item);
                            }
                        }
                    }
                }
            }));

            _comic_recycler.addOnScrollListener( new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    MainActivity main_activity = AppController.getInstance().getMainActivity();
                    if( main_activity != null ) {
                        boolean is_scroll_up = true;
                        // A dy of zero leaves the value true, so it counts as upward; for example
                        // dy = 12 gives false and dy = -5 gives true.
                        if( dy > 0 ) is_scroll_up = false;
                        else if( dy < 0 ) is_scroll_up = true;

                        // Only a change of direction is forwarded, so the main activity is not
                        // called on every scroll event.
                        if( _is_scroll_up != is_scroll_up ) {
                            _is_scroll_up = is_scroll_up;

                            main_activity.updateSortFabFromRecyclerView(_is_scroll_up);
                        }
                    }
                }
            });

            // The pull-to-refresh gesture goes through _refreshlistener to refreshComics.
            initRefreshLayout(_root_view, _refreshlistener);
        }

        return _root_view;
    }

    @Override
    public void onResume() {

        // The null check covers a resume before onCreateView built the adapter; rows are rebound
        // only when the adapter reports at least one item.
        if( _animationAdapter != null ) {
            if( _animationAdapter.getItemCount() > 0 ) {
                _animationAdapter.notifyDataSetChanged();
            }
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Starting from the current key means a view matching no button leaves the key unchanged
        // and falls through to the scroll-to-top branch.
        int new_key = _category_key;

        // Each button maps to a fixed key; for example, tapping the drama button gives 2 and the
        // sports button gives 512.
        if( _all_button.equals(v) ) {
            new_key = 0;
        } else if( _webtoon_button.equals(v)) {
            new_key = 1;
        } else if( _drama_button.equals(v)) {
            new_key = 2;
        } else if( _action_button.equals(v)) {
            new_key = 16;
        } else if( _comic_button.equals(v)) {
            new_key = 32;
        } else if( _martial_arts_button.equals(v)) {
            new_key = 256;
        } else if( _sports_button.equals(v)) {
            new_key = 512;
        }

        // Tapping the category that is already selected does not reload; it only scrolls back to
        // the first row.
        if( _category_key != new_key ) {
            _category_key = new_key;

            ArrayList<ComicItem> items = AppController.getInstance().getSubscriptionItems( _category_key );
            if( items != null ) {
                Collections.sort(items, new ComicItemComparator(_sort_by));
            }

            MainActivity mainActivity = AppController.getInstance().getMainActivity();
            if( mainActivity != null ) {
                // The main activity's sort button is put into the same state an upward scroll
                // would give it.
                mainActivity.updateSortFab(true);
            }
            updateListItems( items );
        } else {
            initScrollpos();
        }

    }

    private void updateListItems(ArrayList<ComicItem> items) {
        // The scroll to the top is started before the rows are replaced, so the new list is seen
        // from its first item.
        _comic_recycler.smoothScrollToPosition(0);

        _comic_adapter.AddItems(items);
        _animationAdapter.notifyDataSetChanged();
    }

    /**
     * Always re-reads from the AppController store, so it shows whatever the request listener
     * stored last, and it ends the progress view that refreshComics attached.
     */
    private void updateData() {
        ArrayList<ComicItem> items = AppController.getInstance().getSubscriptionItems( _category_key );
        if( items != null ) {
            Collections.sort(items, new ComicItemComparator(_sort_by));
        }

        updateListItems( items );
        detachedProgressView();
    }

    @Override
    public void refreshComics()
    {
        // _is_updating comes from the base class and is only read here; while it is true, a
        // refresh shows no progress view and sends no request.
        if (!_is_updating) {
            attachedProgressView(R.layout.progress_content, getString(R.string.msg_refresh_comic_items), getActivity());

            ToptoonRequestManager server = new ToptoonRequestManager();
            server.RequestComicData(_request_listener, 239);

            super.refreshComics();
        }
    }

    SwipeRefreshLayout.OnRefreshListener _refreshlistener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshComics();
        }
    };

    ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        @Override
        public void onFinishRequest(ToptoonRequestManager serverManager, int req_type, JSONObject comic_datas) {
            // A null response only hides the progress view and leaves the list untouched.
            if( comic_datas == null ) {
                detachedProgressView();
            } else {
                try {
                    // When "ret" is false the store is not replaced, but updateData still
                    // redisplays the stored list and hides progress; a missing "ret" throws
                    // JSONException and goes to the catch.
                    if (true == comic_datas.getBoolean("ret")) {
                        ArrayList<ComicItem> item_list = serverManager.ParseComicDatas(comic_datas, "result");

                        AppController.getInstance().setSubScriptionItems(item_list);
                    }

                    updateData();
                } catch (JSONException e) {
                    // On a parse error the message is printed and progress hidden without
                    // reloading the list.
                    System.out.println(e.getLocalizedMessage());
                    detachedProgressView();
                }
            }
        }
    };

    /**
     * Must run before any category click can arrive; all seven buttons share this fragment as
     * their click listener.
     */
    private void initHeaderView( View header_view ) {
        _all_button                 = (RadioButton)header_view.findViewById(R.id.subscription_button_all);
        _webtoon_button             = (RadioButton)header_view.findViewById(R.id.subscription_button_webtoon);
        _drama_button               = (RadioButton)header_view.findViewById(R.id.subscription_button_drama);
        _action_button              = (RadioButton)header_view.findViewById(R.id.subscription_button_action);
        _comic_button               = (RadioButton)header_view.findViewById(R.id.subscription_button_comic);
        _martial_arts_button        = (RadioButton)header_view.findViewById(R.id.subscription_button_martial_arts);
        _sports_button              = (RadioButton)header_view.findViewById(R.id.subscription_button_sports);

        _all_button.setOnClickListener( this );
        _webtoon_button.setOnClickListener( this );
        _drama_button.setOnClickListener( this );
        _action_button.setOnClickListener( this );
        _comic_button.setOnClickListener( this );
        _martial_arts_button.setOnClickListener( this );
        _sports_button.setOnClickListener( this );
    }

    /**
     * Stores the new comparator mode and rebuilds the list from the store; this also calls
     * detachedProgressView, even when no progress view was attached.
     */
    public void updateBySort(int sortby) {
        _sort_by = sortby;

        updateData();
    }

    /**
     * Also used by onClick when the already selected category is tapped again.
     */
    public void initScrollpos() {
        _comic_recycler.smoothScrollToPosition(0);
    }
}
