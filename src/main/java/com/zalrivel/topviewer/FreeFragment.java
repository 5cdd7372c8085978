/*
 * Shows the free-comics section either as a web page or as a comic list, switched by three radio
 * buttons that belong to MainActivity's sub-category header. Index 0 shows the web view, which is
 * loaded by POSTing user parameters; indexes 1 and 2 hide it and fill the recycler with items
 * AppController holds for that category, sorted by ComicItemComparator. refreshComics requests
 * fresh data, stores the parsed lists back into AppController, and updateData then redraws
 * whichever category is current. Scroll direction in the list is reported to MainActivity only
 * when it flips.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.zalrivel.topviewer.util.ToptoonWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeFragment extends BaseFragment{

    /**
     * The order of adding in initCategory sets each button's index: today is 0, wait is 1,
     * completion is 2.
     */
    private Vector<RadioButton> _category_group = new Vector<>();

    /**
     * Category 0 means the web view is shown; any other value means the list is shown. It starts
     * at 0, matching the page loaded in initWebview.
     */
    private int _category = 0;
    /**
     * Last clicked category index; onResume reads it to decide whether the list is on screen.
     */
    private int _sel_idx = 0;

    private View _root_view;
    private RecyclerView _comic_recycler;
    private ComicHeaderRecyclerAdapter _comic_adapter;
    private View _header_view;

    private ToptoonWebView _web_view;
    private AlphaInAnimationAdapter  _animationAdapter;

    /**
     * Last scroll direction sent to MainActivity, starting as up, so repeated scrolls in one
     * direction send only one update.
     */
    private boolean _is_scroll_up = true;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is cached in a field, so the init methods run only once and later calls
        // return the same view with its listeners intact.
        if(this._root_view == null) {
            this._root_view = inflater.inflate(R.layout.fragment_free, container, false);
            initCategory();
            initWebview();
            initList();
        }
        return this._root_view;
    }


    @Override
    public void onResume() {
        // Rebinds the list on resume only when a list category is selected and the animation
        // adapter holds more than Globals.DATA_COUNT_NONE items.
        if(_sel_idx != 0) {
            if (_animationAdapter != null && Globals.DATA_COUNT_NONE < _animationAdapter.getItemCount()) {
                _animationAdapter.notifyDataSetChanged();
            }
        }
        super.onResume();
    }

    private void initCategory(){
        // The radio buttons live in a header view owned by MainActivity, so this needs
        // MainActivity to exist already; the fragment only attaches listeners and keeps
        // references.
        MainActivity activity = AppController.getInstance().getMainActivity();
        this._header_view = activity.getSubCategoryView();
        RadioButton free_today = (RadioButton) _header_view.findViewById(R.id.button_today_free);
        RadioButton free_wait = (RadioButton) _header_view.findViewById(R.id.button_wait_free);
        RadioButton free_completion = (RadioButton) _header_view.findViewById(R.id.button_completion_free);

        free_today.setOnClickListener(_category_listener);
        free_wait.setOnClickListener(_category_listener);
        free_completion.setOnClickListener(_category_listener);

        this._category_group.add(free_today);
        this._category_group.add(free_wait);
        this._category_group.add(free_completion);
    }

    private void initWebview(){
        this._web_view = (ToptoonWebView) _root_view.findViewById(R.id.web_view);
        this._web_view.setUsedProgressFlag(false);
        // Requires the host activity to be a BaseActivity, as the cast here and in the bridge
        // callback both assume.
        this._web_view.setParentActivity((BaseActivity)getActivity());
        this._web_view.setWebViewListener(new ToptoonWebView.ToptoonWebViewListener() {
            @Override
            public void onWebActionRequested(int type, int value, String keyName, String urlString) {
                // Only bridge actions are forwarded; the billing, close and adult callbacks are
                // left empty, so those requests are ignored by this page.
                BaseActivity baseActivity = (BaseActivity)getActivity();
                baseActivity.webBridgeAction(type, value, keyName, urlString);
            }

            @Override
            public void onMobileBillingRequested(String billingUrlString) {

            }

            @Override
            public void onInAppBillingRequested(int chargeItemIndex) {

            }

            @Override
            public void onCloseRequested(String closeUrlString) {

            }

            @Override
            public void onAdultResult(boolean value) {

            }
        });
        this.loadUrl(Globals.sharedInstance().urlWebViewFree());
    }

    private void initList(){
        this._comic_recycler = (RecyclerView) _root_view.findViewById(R.id.recycler_view);
        this._comic_recycler.setLayoutManager(new LinearLayoutManager(_comic_recycler.getContext()));
        // The first items come from AppController for _category, which is still 0 here; the list
        // stays hidden until a list category is chosen.
        ArrayList<ComicItem> items = AppController.getInstance().getFreeComicItems(_category);

        View copyrightView = getActivity().getLayoutInflater().inflate(R.layout.footer_copyright, null);

        this._comic_adapter = new ComicHeaderRecyclerAdapter(getActivity(), items, ComicHeaderRecyclerAdapter.TYPE_LIST);
        this._comic_adapter.setFooterView(copyrightView);
        // Notifications go through this wrapper, as in updateListItems. With setFirstOnly(false)
        // the fade-in runs on every bind, not just on first appearance.
        this._animationAdapter = new AlphaInAnimationAdapter(_comic_adapter);
        this._animationAdapter.setFirstOnly(false);
        this._comic_recycler.setAdapter(_animationAdapter);

        this._comic_recycler.addOnItemTouchListener(new RecyclerItemClickListner(getActivity(), new RecyclerItemClickListner.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(_comic_adapter.IsFooterUsed(position)){
                    return;
                }
                ComicItem comic_item = _comic_adapter.getItem(position);
                if (comic_item != null) {
                    MainActivity main_activity = AppController.getInstance().getMainActivity();
                    if (main_activity != null) {
                        main_activity.showEpisodeListProc(main_activity, comic_item);
                    }
                }
            }
        }));
        this._comic_recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                MainActivity main_activity = AppController.getInstance().getMainActivity();
                if (main_activity != null) {
                    // A dy of 0 counts as scrolling up. Example: with _is_scroll_up true, dy = 12
                    // gives false, so MainActivity is told once; further positive dy values change
                    // nothing until a negative dy arrives.
                    boolean is_scroll_up = true;
                    if (0 < dy) {
                        is_scroll_up = false;
                    } else if (0 > dy) {
                        is_scroll_up = true;
                    }
                    if (_is_scroll_up != is_scroll_up) {
                        _is_scroll_up = is_scroll_up;
                        main_activity.updateSortFabFromRecyclerView(_is_scroll_up);
                    }
                }
            }
        });
    }

    public void loadUrl(String urlString) {
        // Does nothing before the web view exists or for a null URL; an empty URL is skipped by
        // the length check below.
        if(_web_view == null || urlString == null){
            return;
        }
        int prefAdult = AppController.getLoginUser().getUser_adult_type_flag();
        boolean userAdult = AppController.getLoginUser().isAdultUser();
        if (Globals.STRING_LENGTH_EMPTY < urlString.length()) {
            // Builds a form body such as
            // "store=<key>&adult=1&adult_opt=<flag>&version=<name>&adult_opt_changed=0", which
            // postUrl sends as the POST body.
            String params = "store=" + AppController.getInstance().getPackageKeyName();
            params += "&adult=" + (userAdult ? "1" : "0");
            params += "&adult_opt=" + prefAdult;
            params += "&version=" + AppController.getInstance().getVersionName();
            params += "&adult_opt_changed="+( AppController.getLoginUser().isAdult_flag_changed() ? "1"  : "0");

            this._web_view.postUrl(urlString, params.getBytes());
        }
    }


    /**
     * Stores the index as the category, sets the sort button and which view is visible, then
     * reloads the data for that category.
     */
    private void refreshFragment(int idx){
        MainActivity activity = AppController.getInstance().getMainActivity();
        this._category = idx;
        if( idx == 0) {
            if(activity != null) {
                // The web category turns the sort button off; both list categories turn it on and
                // call showSortItemWeeklySales(false).
                activity.updateSortFab(false);
            }
            this._web_view.setVisibility(View.VISIBLE);
            this._comic_recycler.setVisibility(View.GONE);

        }else {
            if(activity != null) {
                activity.updateSortFab(true);
                activity.showSortItemWeeklySales(false);
            }

        if(1 == idx) {
            this._web_view.setVisibility(View.GONE);
            this._comic_recycler.setVisibility(View.VISIBLE);

        }else if(2 == idx){
            this._web_view.setVisibility(View.GONE);
            this._comic_recycler.setVisibility(View.VISIBLE);
        }
        }
        // For category 0 this posts the web URL again on every click, reloading the page.
        updateData();
    }

    private void updateListItems(ArrayList<ComicItem> items){
        // Scrolls back to the top so the replaced list does not open in the middle.
        this._comic_recycler.smoothScrollToPosition(0);

        this._comic_adapter.AddItems(items);
        this._animationAdapter.notifyDataSetChanged();
    }

    private void updateData(){
        if(_category == 0){
            loadUrl(Globals.sharedInstance().urlWebViewFree());
        }else {
            ArrayList<ComicItem> items = AppController.getInstance().getFreeComicItems(_category);
            if (items != null) {
                // Sorts the list in place with comparator mode 1 before it reaches the adapter; a
                // null list is passed on unsorted.
                Collections.sort(items, new ComicItemComparator(1));
            }
            updateListItems(items);
        }
        // Removes the progress view attached by refreshComics; this also runs for plain category
        // switches.
        detachedProgressView();
    }

    View.OnClickListener _category_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // indexOf returns the position set by the order of adding in initCategory, and that
            // position becomes the new category.
            FreeFragment.this._sel_idx = _category_group.indexOf(v);
            refreshFragment(_sel_idx);
        }
    };

    @Override
    public void refreshComics() {
        // This progress view is removed by updateData or by the listener's null and exception
        // branches.
        attachedProgressView(R.layout.progress_content, getString(R.string.msg_refresh_comic_items), getActivity());
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestComicData(this._request_listener, 238);
        super.refreshComics();
    }
    ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        @Override
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
            if (json == null) {
                detachedProgressView();
            } else {
                try {
                    // When "ret" is false nothing is stored, but updateData still redraws from the
                    // existing data and removes the progress view.
                    boolean request_result = json.getBoolean("ret");
                    if (request_result) {
                        ArrayList<ComicItem> result_free_full = requestManager.ParseComicDatas(json, "result_free_full");
                        // A null parse result leaves the previously stored list in place rather
                        // than clearing it.
                        if (result_free_full != null) {
                            AppController.getInstance().setFreeFullItems(result_free_full);
                        }

                        ArrayList<ComicItem> result_free_wait = requestManager.ParseComicDatas(json, "result_free_wait");
                        if (result_free_wait != null) {
                            AppController.getInstance().setFreeWaitItems(result_free_wait);
                        }
                    }
                    updateData();
                } catch (JSONException e) {
                    System.out.println(e.getLocalizedMessage());
                    detachedProgressView();
                }
            }
        }
    };

    /**
     * Re-sorts the current list category with the given comparator mode and shows it from the top;
     * in the web category it does nothing.
     */
    public void updateBySort(int sort){
        if(this._category != 0){
            ArrayList<ComicItem> items = AppController.getInstance().getFreeComicItems(_category);
            if (items != null) {
                Collections.sort(items, new ComicItemComparator(sort));
            }
            updateListItems(items);
        }
    }

    public int getSelIdx(){
        return this._sel_idx;
    }

    public void setProgressFlag(boolean value){
        // Needs onCreateView to have run, because _web_view is only assigned in initWebview.
        this._web_view.setUsedProgressFlag(value);
    }
}
