/*
 * Shows publication comics for the category picked from radio buttons in the main activity's
 * sub-category header, sorted by a sort code, in a RecyclerView wrapped by an alpha-in animation
 * adapter. onCreateView builds the list once and reuses the root view. Category clicks, sort
 * changes and swipe refreshes all lead to the same reload: read the items for _category_key from
 * AppController, sort them with ComicItemComparator(_sort_by) and hand them to the adapter. A
 * swipe refresh first asks the server for comic data and stores the parsed response in
 * AppController before that reload runs. Changes in scroll direction are passed to the main
 * activity for its sort button.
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

public class PublicationCategoryFragment extends BaseFragment implements View.OnClickListener {
    private View _root_view;

    /**
     * Header owned by MainActivity, not inflated from this fragment's layout; the nine radio
     * buttons below are looked up inside it.
     */
    private View _header_view;
    private RadioButton _all_button;
    private RadioButton _rommance_button;
    private RadioButton _drama_button;
    private RadioButton _fantagy_button;
    private RadioButton _omnibus_button;
    private RadioButton _action_button;
    private RadioButton _comic_button;
    private RadioButton _horror_button;
    private RadioButton _bl_button;

    private RecyclerView _comic_recycler;
    private ComicHeaderRecyclerAdapter _comic_adapter;
    private AlphaInAnimationAdapter _animationAdapter;

    /**
     * Sort code passed to ComicItemComparator on every reload; updateBySort replaces it.
     */
    private int _sort_by = 1;
    /**
     * Category currently shown; the all button sets 0 and the other buttons set the powers of two
     * from 1 to 128 in onClick.
     */
    private int _category_key = 0;
    /**
     * Last scroll direction reported to the main activity, starting as up, so only a change of
     * direction causes a call.
     */
    private boolean _is_scroll_up = true;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view is built once and returned again on later calls, so the adapter, the
        // listeners and the header bindings are not set up a second time when the view is
        // recreated.
        if(_root_view == null) {
            _root_view = inflater.inflate(R.layout.fragment_recyclerlayout,container,false);
            MainActivity activity = AppController.getInstance().getMainActivity();
            _header_view = activity.getSubCategoryView();

            View common_footer_view = getActivity().getLayoutInflater().inflate(R.layout.footer_copyright, null);
            initHeaderView(_header_view);
            _comic_recycler = (RecyclerView) _root_view.findViewById(R.id.recycler_view);
            _comic_recycler.setLayoutManager(new LinearLayoutManager(_comic_recycler.getContext()));
            // Collections.sort reorders the returned list in place; a null list skips sorting and
            // goes to the adapter as it is.
            ArrayList<ComicItem>items = AppController.getInstance().getPublicationCategoryItems(_category_key);
            if(null != items)
            {
                Collections.sort(items, new ComicItemComparator(_sort_by));
            }
            _comic_adapter = new ComicHeaderRecyclerAdapter(getActivity(), items, ComicHeaderRecyclerAdapter.TYPE_LIST);
            _comic_adapter.setFooterView(common_footer_view);
            // The RecyclerView sees only the animation wrapper, so data goes into _comic_adapter
            // while change notifications go through _animationAdapter. setFirstOnly(false)
            // animates rows every time they bind, not only the first time.
            _animationAdapter = new AlphaInAnimationAdapter(_comic_adapter);
            _animationAdapter.setFirstOnly(false);
            _comic_recycler.setAdapter(_animationAdapter);
            _comic_recycler.addOnItemTouchListener(new RecyclerItemClickListner(getActivity(), new RecyclerItemClickListner.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Negative positions and the footer row are ignored. The adapter position is
                    // shifted by the header count to get the data index; for example, position 3
                    // with one header reads item 2.
                    if(0 <= position && false == _comic_adapter.IsFooterUsed(position)) {
                        ComicItem item = _comic_adapter.getItem(position - _comic_adapter.getHeaderCount());
                        if (null != item) {
                            MainActivity main_activity = AppController.getInstance().getMainActivity();
                            if (null != main_activity) {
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
                    if(null != main_activity)
                    {
                        // A zero dy keeps the default of true, so a purely horizontal or zero
                        // scroll counts as upward.
                        boolean is_scroll_up = true;
                        if(dy > 0)
                        {
                            is_scroll_up = false;
                        }
                        else if(dy < 0)
                        {
                            is_scroll_up = true;
                        }
                        // Only a change of direction is forwarded, so the main activity is not
                        // called on every scroll frame.
                        if(_is_scroll_up != is_scroll_up)
                        {
                            _is_scroll_up = is_scroll_up;
                            main_activity.updateSortFabFromRecyclerView(_is_scroll_up);
                        }
                    }
                }
            });
            // Swipe-to-refresh is wired through the inherited initRefreshLayout to
            // _refreshlistener, which calls refreshComics.
            initRefreshLayout(_root_view, _refreshlistener);
        }


        return _root_view;
    }

    @Override
    public void onResume()
    {

        // Rebinds the rows on return to the screen, but only when the list has content.
        if(null != _animationAdapter && 0 < _animationAdapter.getItemCount()) {
            _animationAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    SwipeRefreshLayout.OnRefreshListener _refreshlistener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshComics();
        }
    };

    ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json)
        {
            // A null response only removes the progress view; the list keeps its current items.
            if(json == null)
            {
                detachedProgressView();
            }
            else
            {
                try {
                    // Items are stored only when ret is true, but updateData runs either way, so
                    // the list is rebuilt from whatever AppController holds and the progress view
                    // is removed there. A missing ret key throws and ends in the catch block.
                    if(true == json.getBoolean("ret"))
                    {
                        ArrayList<ComicItem> items = requestManager.ParseComicDatas(json,"result");
                        AppController.getInstance().setPublicationItems(items);
                    }
                    updateData();
                }catch(JSONException e)
                {
                    System.out.println(e.getLocalizedMessage());
                    detachedProgressView();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Starts from the current key, so a click on a view that matches no button leaves the
        // category unchanged and falls through to the scroll-to-top branch.
        int newCategoryKey = _category_key;
        if(_all_button.equals(v))
        {
            newCategoryKey = 0;
        }
        else if(_rommance_button.equals(v))
        {
            newCategoryKey = 1;
        }
        else if(_drama_button.equals(v))
        {
            newCategoryKey = 2;
        }
        else if(_fantagy_button.equals(v))
        {
            newCategoryKey = 4;
        }
        else if(_omnibus_button.equals(v))
        {
            newCategoryKey = 8;
        }
        else if(_action_button.equals(v))
        {
            newCategoryKey = 16;
        }
        else if(_comic_button.equals(v))
        {
            newCategoryKey = 32;
        }
        else if(_horror_button.equals(v))
        {
            newCategoryKey = 64;
        }
        else if(_bl_button.equals(v))
        {
            newCategoryKey = 128;
        }

        // A new category reloads and re-sorts its items, calls updateSortFab(true) on the main
        // activity and refreshes the list; tapping the category already shown only scrolls back to
        // the top.
        if(_category_key != newCategoryKey)
        {
            _category_key = newCategoryKey;
            ArrayList<ComicItem> items = AppController.getInstance().getPublicationCategoryItems(_category_key);
            if(null != items)
            {
                Collections.sort(items, new ComicItemComparator(_sort_by));
            }
            MainActivity mainActivity = AppController.getInstance().getMainActivity();
            if(null != mainActivity)
            {
                mainActivity.updateSortFab(true);
            }
            updateListItems(items);
        }
        else
        {
            initScrollpos();
        }
    }

    /**
     * Scrolls to the top first, then gives the items to the adapter and notifies through the
     * animation wrapper so the RecyclerView sees the change.
     */
    private void updateListItems(ArrayList<ComicItem> items)
    {
        _comic_recycler.smoothScrollToPosition(0);
        _comic_adapter.AddItems(items);
        _animationAdapter.notifyDataSetChanged();
    }

    /**
     * Shared reload path for refresh responses and sort changes: it reads the current category
     * from AppController, sorts it in place by _sort_by and ends by removing the progress view.
     */
    private void updateData()
    {
        ArrayList<ComicItem>items = AppController.getInstance().getPublicationCategoryItems(_category_key);
        if(null != items)
        {
            Collections.sort(items,new ComicItemComparator(_sort_by));
        }
        updateListItems(items);
        detachedProgressView();
    }

    /**
     * The inherited _is_updating flag keeps a second swipe from starting another request while one
     * is running. The method shows progress, starts the server request answered by
     * _request_listener, then calls the base implementation.
     */
    public void refreshComics()
    {
        if (!_is_updating) {
            attachedProgressView(R.layout.progress_content, getString(R.string.msg_refresh_comic_items),getActivity());
            ToptoonRequestManager server = new ToptoonRequestManager();
            server.RequestComicData(_request_listener,236);
            super.refreshComics();
        }
    }

    /**
     * Looks up the nine category buttons in the given header and routes all of their clicks to
     * onClick; it must run before any click, because onClick dereferences every button field.
     */
    private void initHeaderView(View view)
    {
        _all_button = (RadioButton)view.findViewById(R.id.publication_button_all);
        _rommance_button = (RadioButton)view.findViewById(R.id.publication_button_rommance);
        _drama_button = (RadioButton)view.findViewById(R.id.publication_button_drama);
        _fantagy_button = (RadioButton)view.findViewById(R.id.publication_button_fantagy);
        _omnibus_button = (RadioButton)view.findViewById(R.id.publication_button_omnibus);
        _action_button = (RadioButton)view.findViewById(R.id.publication_button_action);
        _comic_button = (RadioButton)view.findViewById(R.id.publication_button_comic);
        _horror_button = (RadioButton)view.findViewById(R.id.publication_button_horror);
        _bl_button = (RadioButton)view.findViewById(R.id.publication_button_bl);

        _all_button.setOnClickListener(this);
        _rommance_button.setOnClickListener(this);
        _drama_button.setOnClickListener(this);
        _fantagy_button.setOnClickListener(this);
        _omnibus_button.setOnClickListener(this);
        _action_button.setOnClickListener(this);
        _comic_button.setOnClickListener(this);
        _horror_button.setOnClickListener(this);
        _bl_button.setOnClickListener(this);
    }
    /**
     * Stores the new sort code and reloads at once; onCreateView must have run first, because
     * updateData uses the recycler and both adapters.
     */
    public void updateBySort(int sort)
    {
        _sort_by = sort;
        updateData();
    }
    public void initScrollpos()
    {
        _comic_recycler.smoothScrollToPosition(0);
    }

}
