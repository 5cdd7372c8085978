/*
 * Shows a three-column grid of comics for one weekday tab, chosen by a row of radio buttons in a
 * header view that the main activity supplies. The view tree is built once and kept in _root_view.
 * Tapping a tab re-reads the cached items for that tab from AppController, sorts them with
 * ComicItemComparator and pushes them into the adapter. A pull-to-refresh or
 * refreshComics(weekday) asks the server for fresh data; its listener stores the results in
 * AppController and then runs the same sort-and-display path. Tab changes and flips in scroll
 * direction are reported to the main activity's sort button.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Vector;

import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyFragment extends BaseFragment implements View.OnClickListener {

    private View _root_view = null;
    private View _header_view = null;

    private RecyclerView _comic_recycler = null;
    private ComicHeaderRecyclerAdapter _comic_adapter = null;
    private AlphaInAnimationAdapter _animationAdapter = null;

    private RadioButton _up_button = null;
    private RadioButton _monday_button = null;
    private RadioButton _tuesday_button = null;
    private RadioButton _wednesday_button = null;
    private RadioButton _thursday_button = null;
    private RadioButton _friday_button = null;
    private RadioButton _saturday_button = null;
    private RadioButton _sunday_button = null;
    private Vector<RadioButton> _weekday_buttons = null;

    /**
     * Sort key handed to ComicItemComparator: onClick sets 2 for the today tab and 1 for every
     * other tab, while updateBySort can set any value.
     */
    private int _sort_by = 1;

    /**
     * Tab index into _weekday_buttons (0 is button_up, then 1 to 7 for Monday to Sunday) and the
     * key for getWeekdayItems; initHeaderView may replace the starting value with the current day.
     */
    private int _weekday = Globals.WEEKDAY_TODAY;

    /**
     * Last direction sent to the main activity, so it is told only when the direction flips, not
     * on every scroll event.
     */
    private boolean _is_scroll_up = true;

    public WeeklyFragment() {
        super();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The views, adapters and listeners are created only on the first call; later calls return
        // the same root view.
        if (_root_view == null) {
            _root_view = inflater.inflate(R.layout.fragment_recyclerlayout, container, false);

            MainActivity activity = AppController.getInstance().getMainActivity();
            // The weekday header lives in the main activity; initHeaderView must run before the
            // items are loaded because it can change _weekday, which picks the list read below.
            _header_view = activity.getSubCategoryView();
            View common_footer_view = getActivity().getLayoutInflater().inflate(R.layout.footer_copyright, null);

            initHeaderView(_header_view);

            _comic_recycler = (RecyclerView) _root_view.findViewById(R.id.recycler_view);

            // This linear manager is replaced by the grid manager set further down.
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(_comic_recycler.getContext());

            _comic_recycler.setLayoutManager(mLayoutManager);

            // The list may be null; it is passed to the adapter as is, and when present it is
            // sorted in place.
            ArrayList<ComicItem> items = AppController.getInstance().getWeekdayItems(_weekday);

            if (items != null) {
                Collections.sort(items, new ComicItemComparator(_sort_by));
            }
            _comic_adapter = new ComicHeaderRecyclerAdapter(getActivity(), items, ComicHeaderRecyclerAdapter.TYPE_GRID);
            _comic_adapter.setFooterView(common_footer_view);
            // Wrapping in AlphaInAnimationAdapter fades rows in; setFirstOnly(false) repeats the
            // animation each time a row is bound, not only the first time.
            _animationAdapter = new AlphaInAnimationAdapter(_comic_adapter);
            _animationAdapter.setFirstOnly(false);
            _comic_recycler.setAdapter(_animationAdapter);

            // Three spans: a comic takes one, so three comics share a row, while header and footer
            // take all three.
            GridLayoutManager glm = new GridLayoutManager(getActivity(), 3);
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // header and footer rows span the full width
                    switch (_comic_adapter.getItemViewType(position)) {
                        case ComicHeaderRecyclerAdapter.TYPE_HEADER:
                        case ComicHeaderRecyclerAdapter.TYPE_FOOTER:
                            return 3;
                        default:
                            return 1;
                    }
                }
            });

            _comic_recycler.setLayoutManager(glm);

            _comic_recycler.addOnItemTouchListener(new RecyclerItemClickListner(getActivity(), new RecyclerItemClickListner.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Touch positions include the header rows, so getHeaderCount is subtracted to
                    // reach the comic index: with one header, position 1 is item 0. Negative
                    // positions and footer taps are ignored.
                    if (position >= 0 && !_comic_adapter.IsFooterUsed(position)) {
                        ComicItem item = _comic_adapter.getItem(position - _comic_adapter.getHeaderCount());

                        if (item != null) {
                            MainActivity main_activity = AppController.getInstance().getMainActivity();
                            if (main_activity != null) {
                                main_activity.showEpisodeListProc(main_activity, item);
                            }
                        }
                    }
                }
            }));

            _comic_recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    MainActivity main_activity = AppController.getInstance().getMainActivity();
                    if (main_activity != null) {
                        // dy > 0 gives false and dy < 0 gives true; dy == 0 passes both lines
                        // unchanged and counts as scrolling up.
                        boolean is_scroll_up = dy > 0 ? false : true;
                        is_scroll_up = dy < 0 ? true : is_scroll_up;

                        if (_is_scroll_up != is_scroll_up) {
                            _is_scroll_up = is_scroll_up;

                            main_activity.updateSortFabFromRecyclerView(_is_scroll_up);
                        }
                    }
                }
            });

            // Pulling to refresh calls _refreshlistener, which starts refreshComics.
            initRefreshLayout(_root_view, _refreshlistener);
        }

        return _root_view;
    }

    @Override
    public void onResume() {
        // The null check covers a resume before any view was built; rows are rebound only when
        // there is data.
        if (_animationAdapter != null) {
            if (_animationAdapter.getItemCount() > 0) {
                _animationAdapter.notifyDataSetChanged();
            }
        }

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The new tab is the clicked button's index in _weekday_buttons; a view not in the list
        // leaves it unchanged and falls into the same-tab branch, which only scrolls to the top.
        int newWeekday = _weekday;
        for (RadioButton button : _weekday_buttons) {
            if (button.equals(v)) {
                newWeekday = _weekday_buttons.indexOf(button);
                break;
            }
        }

        if (_weekday != newWeekday) {
            _weekday = newWeekday;

            ArrayList<ComicItem> items = AppController.getInstance().getWeekdayItems(_weekday);

            // A tab change resets the sort key, discarding any value set through updateBySort.
            if(_weekday == Globals.WEEKDAY_TODAY) {
                _sort_by = 2;
            } else {
                _sort_by = 1;
            }

            if (items != null) {
                Collections.sort(items, new ComicItemComparator(_sort_by));
            }

            MainActivity mainActivity = AppController.getInstance().getMainActivity();
            if (mainActivity != null) {
                mainActivity.updateSortFab(true);
            }

            updateListItems(items);
        } else {
            initScrollpos();
        }
    }

    private void updateListItems(ArrayList<ComicItem> items) {
        // Scrolls to the top, then replaces the adapter's items; the notification goes to the
        // animation wrapper because that is the adapter the RecyclerView observes.
        _comic_recycler.smoothScrollToPosition(0);

        _comic_adapter.AddItems(items);
        _animationAdapter.notifyDataSetChanged();
    }

    SwipeRefreshLayout.OnRefreshListener _refreshlistener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshComics();
        }
    };

    ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        @Override
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {

            // Every path through this listener hides the progress view shown by refreshComics; a
            // null response changes nothing else.
            if (json == null) {
                detachedProgressView();
                return;
            }

            try {
                // A missing "ret" key throws JSONException and is handled below; when "ret" is
                // false the cache is left alone but updateData still redraws from it.
                boolean is_completed = json.getBoolean("ret");
                if (true == is_completed) {
                    // Both arrays are stored in AppController before updateData reads the current
                    // tab's items.
                    ArrayList<ComicItem> items = requestManager.ParseComicDatas(json, "result");
                    AppController.getInstance().setWebtoonItems(items);

                    ArrayList<ComicItem> todayItems = requestManager.ParseComicDatas(json, "result_today");
                    AppController.getInstance().setWeeklyTodayItems(todayItems);
                }

                updateData();
            } catch (JSONException e) {
                System.out.println(e.getLocalizedMessage());
                detachedProgressView();
            }
        }
    };

    /**
     * Re-reads the current tab's items, sorts them with _sort_by, shows them and hides the
     * progress view; shared by the server callback and updateBySort.
     */
    private void updateData() {
        ArrayList<ComicItem> items = AppController.getInstance().getWeekdayItems(_weekday);

        if (items != null) {
            Collections.sort(items, new ComicItemComparator(_sort_by));
        }

        updateListItems(items);

        detachedProgressView();
    }

    @Override
    public void refreshComics() {
        // _is_updating blocks a second request while one is running; the progress view is attached
        // before the request so the listener can always detach it.
        if (_is_updating == false) {
            attachedProgressView(R.layout.progress_content, getString(R.string.msg_refresh_comic_items), getActivity());

            ToptoonRequestManager server = new ToptoonRequestManager();
            server.RequestComicData(_request_listener, 234);

            super.refreshComics();
        }
    }

    /**
     * A different weekday checks its button (so weekday must be a valid index, 0 to 7) and fetches
     * fresh data; the same weekday only rebinds the rows.
     */
    public void refreshComics(int weekday) {
        if (_weekday != weekday) {
            _weekday = weekday;
            _weekday_buttons.get(_weekday).setChecked(true);
            refreshComics();
        } else {
            _comic_adapter.notifyDataSetChanged();
        }
    }

    private void initHeaderView(View view) {
        _up_button = (RadioButton) view.findViewById(R.id.button_up);
        _monday_button = (RadioButton) view.findViewById(R.id.button_mon);
        _tuesday_button = (RadioButton) view.findViewById(R.id.button_tue);
        _wednesday_button = (RadioButton) view.findViewById(R.id.button_wed);
        _thursday_button = (RadioButton) view.findViewById(R.id.button_thu);
        _friday_button = (RadioButton) view.findViewById(R.id.button_fri);
        _saturday_button = (RadioButton) view.findViewById(R.id.button_sat);
        _sunday_button = (RadioButton) view.findViewById(R.id.button_sun);

        // Insertion order sets the index mapping: 0 for button_up, then 1 to 7 for Monday to
        // Sunday, which _weekday.get relies on.
        _weekday_buttons = new Vector<RadioButton>();
        _weekday_buttons.add(_up_button);
        _weekday_buttons.add(_monday_button);
        _weekday_buttons.add(_tuesday_button);
        _weekday_buttons.add(_wednesday_button);
        _weekday_buttons.add(_thursday_button);
        _weekday_buttons.add(_friday_button);
        _weekday_buttons.add(_saturday_button);
        _weekday_buttons.add(_sunday_button);

        for (RadioButton button : _weekday_buttons) {
            button.setOnClickListener(this);
        }

        // A _weekday at or below WEEKDAY_MONDAY or at or above WEEKDAY_SUNDAY is replaced by
        // today's day from Calendar; DAY_OF_WEEK is always one of the seven constants, so one
        // branch sets it.
        if (Globals.WEEKDAY_MONDAY >= _weekday ||
                Globals.WEEKDAY_SUNDAY <= _weekday) {
            Calendar c = Calendar.getInstance();
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

            if (Calendar.MONDAY == dayOfWeek) {
                _weekday = Globals.WEEKDAY_MONDAY;
            } else if (Calendar.TUESDAY == dayOfWeek) {
                _weekday = Globals.WEEKDAY_TUESDAY;
            } else if (Calendar.WEDNESDAY == dayOfWeek) {
                _weekday = Globals.WEEKDAY_WEDNESDAY;
            } else if (Calendar.THURSDAY == dayOfWeek) {
                _weekday = Globals.WEEKDAY_THURSDAY;
            } else if (Calendar.FRIDAY == dayOfWeek) {
                _weekday = Globals.WEEKDAY_FRIDAY;
            } else if (Calendar.SATURDAY == dayOfWeek) {
                _weekday = Globals.WEEKDAY_SATURDAY;
            } else if (Calendar.SUNDAY == dayOfWeek) {
                _weekday = Globals.WEEKDAY_SUNDAY;
            }
        }

        // setChecked does not fire the click listener, so marking the starting tab triggers no
        // reload.
        _weekday_buttons.get(_weekday).setChecked(true);
    }

    /**
     * Applies a new sort key and redraws the current tab from the cached items without contacting
     * the server.
     */
    public void updateBySort(int sort) {
        _sort_by = sort;
        updateData();
    }

    public void initScrollpos() {
        _comic_recycler.smoothScrollToPosition(0);
    }
}
