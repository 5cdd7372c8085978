/*
 * Shows comic rankings in a three-column grid, with a banner row for the top comic and a shared
 * footer. Category radio buttons live in a header view owned by MainActivity. Lists come from
 * AppController per category key and are sorted by ComicItemComparator using _sort_by. updateData
 * and onClick push the result through updateListItems, which also resets the banner.
 * Pull-to-refresh requests fresh data from the server and then goes through updateData. Scroll
 * direction is reported to MainActivity so it can update its sort button. The root view is built
 * once and reused on later onCreateView calls.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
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

public class RankingFragment extends BaseFragment implements View.OnClickListener{
    private View _root_view;
    private View _header_view;
    private View _header_banner;

    private RadioButton _all_button;
    private RadioButton _rommance_button;
    private RadioButton _drama_button;
    private RadioButton _fantagy_button;
    private RadioButton _omnibus_button;
    private RadioButton _action_button;
    private RadioButton _comic_button;
    private RadioButton _horror_button;
    private RadioButton _bl_button;

    private RelativeLayout _banner_layout;
    private NetworkImageView _banner_image;
    private TextView _banner_title;
    private TextView _banner_desc;

    /**
     * Sort mode handed to ComicItemComparator; changed only through updateBySort, which re-sorts
     * immediately.
     */
    private int _sort_by = 1;
    /**
     * Category key chosen in onClick: 0 for all, otherwise one of 1, 2, 4, 8, 16, 32, 64 or 128
     * per genre button.
     */
    private int _category_key = 0;

    private RecyclerView _comic_recycler;
    private ComicHeaderRecyclerAdapter _comic_adapter;
    private AlphaInAnimationAdapter _animationAdapter;
    /**
     * First item of the list last passed to updateListItems; shown in the banner and opened when
     * the banner row is tapped.
     */
    private ComicItem _banner_item;
    private ImageLoader _image_loader = AppController.getInstance().getImageLoader();
    /**
     * Last scroll direction sent to MainActivity, so the sort button is only updated when the
     * direction actually flips.
     */
    private boolean _is_scroll_up = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached, so all setup below runs once per fragment instance and
        // later calls return the same view.
        if(_root_view==null) {
            _root_view = inflater.inflate(R.layout.fragment_recyclerlayout, container, false);
            MainActivity activity = AppController.getInstance().getMainActivity();

            // Volley's image loader waits this long (500 ms) to batch responses before delivering
            // them.
            _image_loader.setBatchedResponseDelay(500); // delay 값 줄임

            // The category buttons come from a view MainActivity provides, so their listeners are
            // wired here by initHeaderView.
            _header_view = activity.getSubCategoryView(); //랭킹 헤더 통일.

            _header_banner = inflater.inflate(R.layout.header_ranking_banner, container, false);
            initHeaderBannerView();


            View common_footer_view = getActivity().getLayoutInflater().inflate(R.layout.footer_copyright, null);

            initHeaderView(_header_view);

            _comic_recycler = (RecyclerView)_root_view.findViewById(R.id.recycler_view);
            _comic_recycler.setLayoutManager(new LinearLayoutManager(_comic_recycler.getContext()));

            // The initial list is sorted before the adapter gets it; an absent list is passed on
            // as null.
            ArrayList<ComicItem> items = AppController.getInstance().getRankingCategoryItems(_category_key);
            if (items != null) {
                Collections.sort(items, new ComicItemComparator(_sort_by));
            }
            //아이템 어댑터 선언 및 헤더, 푸터뷰 설정.
            _comic_adapter = new ComicHeaderRecyclerAdapter(getActivity(), items, ComicHeaderRecyclerAdapter.TYPE_RANKING);
            _comic_adapter.setHeaderView(_header_banner);
            _comic_adapter.setFooterView(common_footer_view);

            _animationAdapter = new AlphaInAnimationAdapter(_comic_adapter);
            // With firstOnly false, items fade in every time they are bound, not just on first
            // display.
            _animationAdapter.setFirstOnly(false);
            //view 설정.
            _comic_recycler.setAdapter(_animationAdapter);

            //레이아웃 매니저 설정.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
            _comic_recycler.setLayoutManager(layoutManager);
            // Header and footer take all 3 columns and each comic takes 1, so with one header the
            // comics at positions 1 to 3 fill the first grid row.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 헤더 타입은 한 줄 전체 사용.
                    switch (_comic_adapter.getItemViewType(position)) {
                        case ComicHeaderRecyclerAdapter.TYPE_HEADER:
                        case ComicHeaderRecyclerAdapter.TYPE_FOOTER:
                            return 3;
                        default:
                            return 1;
                    }
                }
            });
            //이벤트 리스너 설정.
            _comic_recycler.addOnItemTouchListener(new RecyclerItemClickListner(getActivity(), new RecyclerItemClickListner.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Negative positions, meaning no item was hit, and footer taps are ignored.
                    if (position >= 0) {
                        if (!_comic_adapter.IsFooterUsed(position)) {
                            ComicItem item;
                            // The last header slot is the banner; other positions are shifted by
                            // the header count. With one header, position 0 opens _banner_item and
                            // position 4 opens adapter item 3.
                            if (position == (_comic_adapter.getHeaderCount()-1)) {
                                item = _banner_item;
                            } else {
                                item = _comic_adapter.getItem(position - _comic_adapter.getHeaderCount());
                            }
                            if (item != null) {
                                MainActivity main_activity = AppController.getInstance().getMainActivity();
                                if (main_activity != null) {
                                    main_activity.showEpisodeListProc(main_activity, item);
                                }
                            }
                        }
                    }
                }
            }));

            //소팅플롯 처리.
            _comic_recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    MainActivity main_activity = AppController.getInstance().getMainActivity();
                    if (main_activity != null) {
                        boolean is_scroll_up = true;
                        // A dy of 0 counts as scrolling up, so the default state is reported as
                        // up.
                        if (dy > 0) {
                            is_scroll_up = false;
                        } else if (dy < 0) {
                            is_scroll_up = true;
                        }
                        if (_is_scroll_up != is_scroll_up) {
                            _is_scroll_up = is_scroll_up;
                            main_activity.updateSortFabFromRecyclerView(_is_scroll_up);
                        }
                    }
                }
            });

            initRefreshLayout(_root_view, _refreshlistener);

        }
        return _root_view;
    }

    public void onResume() {
        // Re-binds on resume so fade-in and item state refresh, but only when the adapter holds
        // something.
        if (_animationAdapter != null && _animationAdapter.getItemCount() > 0)
            _animationAdapter.notifyDataSetChanged();

        super.onResume();
    }
    public void initScrollpos(){
        _comic_recycler.smoothScrollToPosition(0);
    }
    //서브카테고리 버튼 체크 처리.
    public void CheckSSulCategoryBtn() {
        ArrayList<ComicItem> items = AppController.getInstance().getRankingCategoryItems(1);
        if (items == null || items.size() == 0) {
            _rommance_button.setVisibility(View.GONE);
        }else{
            _rommance_button.setVisibility(View.VISIBLE);
            _rommance_button.setOnClickListener(this);
        }
    }
    //버튼 클릭 이벤트 처리. - 카테고리 변경.
    @Override
    public void onClick(View v) {
        // Starting from the current key means a view matching no button leaves the category
        // unchanged and falls into the scroll-to-top branch.
        int newCategoryKey = _category_key;
        if (_all_button.equals(v)) {//all
            newCategoryKey = 0;
        } else if (_rommance_button.equals(v)) {//로맨스장르
            newCategoryKey = 1;
        } else if (_drama_button.equals(v)) {// 드라마장르
            newCategoryKey = 2;
        } else if (_fantagy_button.equals(v)) {//판타지장르
            newCategoryKey = 4;
        } else if (_omnibus_button.equals(v)) {//옴니버스장르
            newCategoryKey = 8;
        } else if (_action_button.equals(v)) {// 액션장르
            newCategoryKey = 16;
        } else if (_comic_button.equals(v)) {// 개그장르
            newCategoryKey = 32;
        } else if (_horror_button.equals(v)) {// 공포/공상장르
            newCategoryKey = 64;
        } else if (_bl_button.equals(v)) {// BL장르
            newCategoryKey = 128;
        }

        // A new category copies the stored list into a fresh ArrayList before sorting, so the list
        // AppController returned is not reordered here. Tapping the current category only scrolls
        // back to the top.
        if (_category_key != newCategoryKey) {
            _category_key = newCategoryKey;
            ArrayList<ComicItem> items = new ArrayList<ComicItem>();
            if (AppController.getInstance().getRankingCategoryItems(_category_key) != null) {
                items.addAll(AppController.getInstance().getRankingCategoryItems(_category_key));
                if (items.size() > 0) {
                    Collections.sort(items, new ComicItemComparator(_sort_by));
                }
            }
            MainActivity mainActivity = AppController.getInstance().getMainActivity();
            if (mainActivity != null) {
                // Tells MainActivity the sort button should be shown again after the category
                // switch.
                mainActivity.updateSortFab(true);
            }

            updateListItems(items);

        } else {
            initScrollpos();
        }
    }
    //화면 갱신 처리.
    private void updateListItems(ArrayList<ComicItem> items){
        _comic_recycler.smoothScrollToPosition(0);
        // The banner always shows the first item of the list; a null or empty list hides the
        // banner row.
        updateBannerItems(items != null && items.size() > 0 ? items.get(0) : null);
        _comic_adapter.AddItems(items);
        _animationAdapter.notifyDataSetChanged();
    }
    //헤더 배너 아이템 갱신 처리.
    private void updateBannerItems(ComicItem item){
        if(item != null) {
            _banner_layout.setVisibility(View.VISIBLE);
            _banner_item = item;
            _banner_image.setImageUrl(_banner_item.getBannerUrl(), _image_loader);
            // Besides setImageUrl, a direct request with _image_listener sets the bitmap itself
            // once the URL still matches the current banner.
            _image_loader.get(_banner_item.getBannerUrl(), _image_listener);
            _banner_title.setText(_banner_item.getComic_name());
            _banner_desc.setText(_banner_item.getComic_desc());
        }else{
            _banner_layout.setVisibility(View.GONE);
        }
    }

    private ImageLoader.ImageListener _image_listener = new ImageLoader.ImageListener() {
        @Override
        public void onResponse(final ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
            // Only a response for the current banner's URL is applied, so late responses
            // for an earlier banner are ignored.
            if (_banner_item != null && _banner_item.getBannerUrl().equalsIgnoreCase(imageContainer.getRequestUrl())) {
                if (imageContainer.getBitmap() != null) {
                    _banner_image.setImageBitmap(imageContainer.getBitmap());
                }
            }
        }

        // Load errors are ignored; the banner keeps whatever image it had.
        @Override
        public void onErrorResponse(final VolleyError volleyError) {
        }
    };

    //데이터 갱신 처리. 데이터를 정렬 및 갱신.
    private void updateData() {
        // Re-checks the romance button, sorts the current category's list, refreshes the grid and
        // banner, then removes the refresh progress view.
        CheckSSulCategoryBtn();

        ArrayList<ComicItem> items = AppController.getInstance().getRankingCategoryItems(_category_key);
        if (items != null) {
            Collections.sort(items, new ComicItemComparator(_sort_by));
        }
        updateListItems(items);
        detachedProgressView();
    }

    SwipeRefreshLayout.OnRefreshListener _refreshlistener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshComics();
        }
    };
    public void refreshComics() {
        // _is_updating, kept by BaseFragment, stops a second refresh from starting while one is
        // running. 237 is passed to RequestComicData as is, and the base refresh runs after the
        // request is issued.
        if (_is_updating != true) {
            attachedProgressView(R.layout.progress_content, getString(R.string.msg_refresh_comic_items), getActivity());
            ToptoonRequestManager server = new ToptoonRequestManager();
            server.RequestComicData(_request_listener, 237);
            super.refreshComics();
        }
    }
    //서버 데이터 응답 리스너.
    ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        @Override
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject jsonObject) {
            try {
                // A null response only removes the progress view; the current list stays on
                // screen.
                if (jsonObject == null) {
                    detachedProgressView();
                    return;
                }

                //update items
                boolean ret = jsonObject.getBoolean("ret");
                // When ret is false the stored items are left alone, yet updateData still redraws
                // the list and removes the progress view.
                if (true == ret) {
                    ArrayList<ComicItem> comic_items = requestManager.ParseComicDatas(jsonObject, "result");
                    AppController.getInstance().setRankingItems(comic_items);
                }
                updateData();
            } catch (JSONException e) {
                System.out.println(e.getLocalizedMessage());
                detachedProgressView();
            }
        }
    };

    private void initHeaderBannerView(){
        TextView rank = (TextView)_header_banner.findViewById(R.id.rank);
        // The banner always holds the first item, so its rank label is fixed to 1 plus the rank
        // unit.
        rank.setText("1"+getString(R.string.rank_unit));

        _banner_layout = (RelativeLayout)_header_banner.findViewById(R.id.ranking_banner_layout);
        _banner_image = (NetworkImageView)_header_banner.findViewById(R.id.ranking_banner);
        _banner_title = (TextView)_header_banner.findViewById(R.id.title);
        _banner_desc = (TextView)_header_banner.findViewById(R.id.desc);
    }
    //서브카테고리 버튼 초기화.
    private void initHeaderView(View view) {

        _all_button = (RadioButton) view.findViewById(R.id.button_all);
        _rommance_button = (RadioButton) view.findViewById(R.id.button_rommance);
        _drama_button = (RadioButton) view.findViewById(R.id.button_drama);
        _fantagy_button = (RadioButton) view.findViewById(R.id.button_fantagy);
        _omnibus_button = (RadioButton) view.findViewById(R.id.button_omnibus);
        _action_button = (RadioButton) view.findViewById(R.id.button_action);
        _comic_button = (RadioButton) view.findViewById(R.id.button_comic);
        _horror_button = (RadioButton) view.findViewById(R.id.button_horror);
        _bl_button = (RadioButton) view.findViewById(R.id.button_bl);

        CheckSSulCategoryBtn();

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
     * Stores the new sort mode and re-sorts and redraws the current category at once.
     */
    public void updateBySort(int sort) {
        _sort_by = sort;
        updateData();
    }
}
