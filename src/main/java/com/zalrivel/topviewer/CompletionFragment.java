package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class CompletionFragment extends BaseFragment implements View.OnClickListener {
    private View                        _root_view;
    private RecyclerView                _comic_recycler;
    private ComicHeaderRecyclerAdapter  _comic_adapter;
    private AlphaInAnimationAdapter     _animationAdapter;
    /**
     * Sort key for ComicItemComparator; updateBySort changes it and re-sorts the list without
     * contacting the server.
     */
    private int                         _sort_by = 1;
    /**
     * Last reported scroll direction. The main activity is told only when the direction flips, not
     * on every scroll event.
     */
    private boolean                     _is_scroll_up = true;
    SwipeRefreshLayout.OnRefreshListener _refreshlistener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshComics();
        }
    };

    ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        @Override
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject data) {
            // On a failed request the progress view is hidden and the list stays as it was.
            if(null == data) {
                //TODO : 데이터 가져오기 실패 에러처리
                detachedProgressView();
            }
            else {
                try {
                    // When ret is false the stored items are not replaced, but updateData still
                    // runs: it re-sorts and redraws the old items and hides the progress view. A
                    // missing ret key throws, and then only the progress view is hidden.
                    boolean isRet = data.getBoolean("ret");
                    if(true == isRet) {
                        ArrayList<ComicItem> comic_items = requestManager.ParseComicDatas(data, "result");
                        AppController.getInstance().setCompletionItems(comic_items);
                    }
                    updateData();
                } catch (JSONException e) {
                    System.out.println(e.getLocalizedMessage());
                    detachedProgressView();
                }
            }
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated only once. Later calls return the same root with its adapter and
        // listeners already attached.
        if(null == _root_view) {
            _root_view = inflater.inflate(R.layout.fragment_recyclerlayout, container, false);

            View common_footer_view = getActivity().getLayoutInflater().inflate(R.layout.footer_copyright, null);

            _comic_recycler = (RecyclerView) _root_view.findViewById(R.id.recycler_view);

            // This linear manager is replaced by the grid manager set further down.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(_comic_recycler.getContext());
            _comic_recycler.setLayoutManager(layoutManager);

            ArrayList<ComicItem> comic_items = AppController.getInstance().getCompletionItems();
            // Sorts the list object returned by AppController in place. A null list is passed to
            // the adapter as it is.
            if(null != comic_items)
                Collections.sort(comic_items, new ComicItemComparator(_sort_by));

            _comic_adapter = new ComicHeaderRecyclerAdapter(getActivity(), comic_items, ComicHeaderRecyclerAdapter.TYPE_GRID);
            _comic_adapter.setFooterView(common_footer_view);

            _animationAdapter = new AlphaInAnimationAdapter(_comic_adapter);
            // With setFirstOnly(false) the fade runs each time an item is bound, not only the
            // first time it appears.
            _animationAdapter.setFirstOnly(false);
            _comic_recycler.setAdapter(_animationAdapter);

            // Three columns. The lookup below gives header and footer rows all 3 spans and every
            // comic 1 span.
            GridLayoutManager gridManager = new GridLayoutManager(getActivity(), 3);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // header and footer take the full row
                    switch (_comic_adapter.getItemViewType(position)) {
                        case ComicHeaderRecyclerAdapter.TYPE_HEADER:
                        case ComicHeaderRecyclerAdapter.TYPE_FOOTER:
                            return 3;
                        default:
                            return 1;
                    }
                }
            });
            _comic_recycler.setLayoutManager(gridManager);

            _comic_recycler.addOnItemTouchListener(new RecyclerItemClickListner(getActivity(), new RecyclerItemClickListner.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (position >= 0) {
                        if (!_comic_adapter.IsFooterUsed(position)) {
                            // Adapter positions count header rows, so subtracting getHeaderCount
                            // gives the data index. With one header, position 4 maps to item 3.
                            // Footer taps and negative positions are ignored.
                            ComicItem clicked_item = _comic_adapter.getItem(position - _comic_adapter.getHeaderCount());
                            if (null != clicked_item) {
                                MainActivity main_activity = AppController.getInstance().getMainActivity();
                                if (null != main_activity)
                                    main_activity.showEpisodeListProc(main_activity, clicked_item);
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
                    if (null != main_activity) {
                        // A dy of 0 counts as scrolling up, so a scroll with no vertical movement
                        // reports up.
                        boolean isScrollUp = true;
                        if (dy > 0) {
                            isScrollUp = false;
                        } else if (dy < 0) {
                            isScrollUp = true;
                        }

                        if (_is_scroll_up != isScrollUp) {
                            _is_scroll_up = isScrollUp;
                            main_activity.updateSortFabFromRecyclerView(_is_scroll_up);
                        }
                    }

                }
            });

            initRefreshLayout(_root_view, _refreshlistener);
        }
        return _root_view;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onResume() {
        // Redraws all rows on resume, but only when the animation adapter reports at least one
        // row.
        if (null != _animationAdapter) {
            if(0 < _animationAdapter.getItemCount())
                _animationAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    private void updateListItems(ArrayList<ComicItem> comic_items) {
        // Scrolls back to the top before the new items go in.
        _comic_recycler.smoothScrollToPosition(0);

        _comic_adapter.AddItems(comic_items);

        _animationAdapter.notifyDataSetChanged();
    }

    /**
     * Re-reads the items from AppController, so it shows whatever the last successful response
     * stored.
     */
    private void updateData() {
        ArrayList<ComicItem> comic_items = AppController.getInstance().getCompletionItems();
        if(null != comic_items)
            Collections.sort(comic_items, new ComicItemComparator(_sort_by));

        updateListItems(comic_items);
        detachedProgressView();
    }

    @Override
    public void refreshComics() {
        // While _is_updating is true the call does nothing, so a refresh already in progress is
        // not repeated. The progress view attached here is hidden by the listener.
        if(!_is_updating) {
            attachedProgressView(R.layout.progress_content, getString(R.string.msg_refresh_comic_items), getActivity());

            ToptoonRequestManager server = new ToptoonRequestManager();
            // The reply is delivered to _request_listener, which stores the items and calls
            // updateData.
            server.RequestComicData(_request_listener, 235);

            super.refreshComics();
        }
    }

    /**
     * Re-sorts the current items with the new key and redraws them without a server request.
     */
    public void updateBySort(int sort) {
        _sort_by = sort;
        updateData();
    }

}
