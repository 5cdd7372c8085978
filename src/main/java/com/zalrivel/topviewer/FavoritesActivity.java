/*
 * Shows the user's favorite comics in a grid split between two tabs, with the list fetched once
 * from the server when the activity is created. The request listener splits the parsed response
 * into two cached lists by content type, sorts both with the current sort settings, and loads the
 * checked tab's list into the single shared adapter. Tab clicks and the sort bottom sheet then
 * swap or re-sort those same cached lists without a new request. _sort_by and _sort_by_name_asc
 * hold the sort choice across all three paths.
 */
package com.zalrivel.topviewer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.zalrivel.topviewer.adapter.ComicGridAdapter;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.util.ComicItemComparator;
import com.zalrivel.topviewer.util.GridViewWithHeaderAndFooter;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends BaseActivity implements View.OnClickListener {

    private RadioGroup _main_group;
    private RadioButton _webtoon_button;
    private RadioButton _subscription_button;
    /**
     * Sort direction handed to ComicItemComparator together with _sort_by; choosing the favorite
     * order also resets it to true.
     */
    private boolean _sort_by_name_asc = true;
    // 9: by favorite, 4: by name
    private int _sort_by = 9;
    private RelativeLayout _sort_by_layout;
    private TextView _sort_by_name;
    private GridViewWithHeaderAndFooter _comic_grid;
    private ComicGridAdapter _comic_adapter;
    /**
     * Both cached lists are filled only by the request listener, which clears them first, so each
     * response fully replaces the previous contents.
     */
    private ArrayList<ComicItem> _result_webtoon_items = new ArrayList<>();
    private ArrayList<ComicItem> _result_subscription_items = new ArrayList<>();
    private TextView _title_label;
    private ImageView _back_arrow_btn;
    private TextView _no_data_text_label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_favorites_list);
        Globals.sharedInstance().sendGoogleAnalyticsScreenName("FavoritesActivity");

        _progress_layout = (RelativeLayout) findViewById(R.id.progress_layout);
        _no_data_text_label = (TextView) findViewById(R.id.no_data_msg_text);
        _main_group = (RadioGroup) findViewById(R.id.main_tab);
        _webtoon_button = (RadioButton) findViewById(R.id.favorite_tab_webtoon_btn);
        _subscription_button = (RadioButton) findViewById(R.id.favorite_tab_subsription_btn);
        _webtoon_button.setOnClickListener(this);
        _subscription_button.setOnClickListener(this);
        // Starts empty; its contents are swapped through AddItems whenever data arrives, a tab is
        // clicked or the sort changes.
        this._comic_adapter = new ComicGridAdapter(this, new ArrayList<ComicItem>(), R.layout.grid_item_purchase, true);
        this._comic_grid = (GridViewWithHeaderAndFooter) findViewById(R.id.comic_grid);
        View common_footer_view = getLayoutInflater().inflate(R.layout.footer_copyright, null);
        _comic_grid.addFooterView(common_footer_view, null, false);
        this._comic_grid.setAdapter(this._comic_adapter);
        this._comic_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                ComicItem comic_item = FavoritesActivity.this._comic_adapter.getItem(position);
                showEpisodeListProc(FavoritesActivity.this, comic_item);
            }
        });

        _title_label = (TextView) findViewById(R.id.favorite_title);
        _title_label.setText(R.string.top_menu_marked);
        this._back_arrow_btn = (ImageView) findViewById(R.id.title_back_arrow_btn);
        this._back_arrow_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Sort controls are wired before the request starts, so the sheet works even while the
        // progress view is shown.
        initSortControls();
        // The progress view stays until the listener calls hideProgress, which every branch does:
        // null response, false result, success, and JSONException.
        showProgress();
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestFavorites(this._request_listener);
    }


    private void initSortControls() {
        this._sort_by_layout = (RelativeLayout) findViewById(R.id.sort_by_layout);
        this._sort_by_name = (TextView) findViewById(R.id.sort_by_title);
        this._sort_by_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomSheet.Builder sheet_builder = new BottomSheet.Builder(FavoritesActivity.this, R.style.BottomSheetStyleDialog);
                sheet_builder.sheet(R.menu.favorite_sort_menu);
                sheet_builder.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the tapped item matches none of the three ids, sort_to stays 0 and
                        // the title stays empty, and both values are still stored and applied
                        // below.
                        int sort_to = 0;
                        String sort_title = "";
                        if (R.id.sort_by_favorite == which) {
                            sort_to = 9;
                            FavoritesActivity.this._sort_by_name_asc = true;
                            sort_title = getString(R.string.sort_by_favorite);
                        } else if (R.id.sort_by_name_asc == which) {
                            sort_to = 4;
                            FavoritesActivity.this._sort_by_name_asc = true;
                            sort_title = getString(R.string.sort_by_name_asc);
                        } else if (R.id.sort_by_name_desc == which) {
                            sort_to = 4;
                            FavoritesActivity.this._sort_by_name_asc = false;
                            sort_title = getString(R.string.sort_by_name_desc);
                        }
                        FavoritesActivity.this._sort_by = sort_to;
                        FavoritesActivity.this._sort_by_name.setText(sort_title);
                        // Only the checked tab's list is re-sorted now; the other list keeps its
                        // order until a later response sorts both. If neither tab is checked,
                        // nothing is loaded but the adapter is still notified.
                        if(_webtoon_button.isChecked()) {
                            Collections.sort(FavoritesActivity.this._result_webtoon_items,
                                    new ComicItemComparator(_sort_by, _sort_by_name_asc));
                            _comic_adapter.AddItems(_result_webtoon_items);
                        }else if(_subscription_button.isChecked()){
                            Collections.sort(FavoritesActivity.this._result_subscription_items,
                                    new ComicItemComparator(_sort_by, _sort_by_name_asc));
                            _comic_adapter.AddItems(_result_subscription_items);
                        }
                        FavoritesActivity.this._comic_adapter.notifyDataSetChanged();
                    }
                });

                sheet_builder.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Switches the adapter to the cached list for the clicked tab as it stands, without
        // sorting it again.
        if(_webtoon_button.equals(v)){
            _comic_adapter.AddItems(_result_webtoon_items);
        }else if(_subscription_button.equals(v)){
            _comic_adapter.AddItems(_result_subscription_items);
        }
        _comic_adapter.notifyDataSetChanged();

    }

    private ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        @Override
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
            if (json == null) {
                hideProgress();
            } else {
                try {
                    // Global server messages are handled for whichever base activity is current,
                    // before the result flag is even checked.
                    Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
                    // getBoolean throws JSONException when "ret" is missing or not a boolean; the
                    // catch below then hides the progress view.
                    boolean request_result = json.getBoolean("ret");
                    if (!request_result) {
                        Toast.makeText(getApplicationContext(), "server return false." + json.getString("message"), Toast.LENGTH_SHORT).show();
                        hideProgress();
                    } else {
                        ArrayList<ComicItem> result_items = requestManager.ParseFavoriteDatas(json);
                        // Cleared before the empty check, so an empty response leaves no stale
                        // items from an earlier load in either tab.
                        _result_webtoon_items.clear();
                        _result_subscription_items.clear();
                        // A null list or one whose size is at or below Globals.DATA_COUNT_NONE
                        // shows the no-data message instead of the grid.
                        if (result_items == null || Globals.DATA_COUNT_NONE >= result_items.size()) {
                            _comic_grid.setVisibility(View.GONE);
                            _no_data_text_label.setVisibility(View.VISIBLE);
                            _no_data_text_label.setText(getString(R.string.msg_favor_list_no_data));
                        } else {
                            // Items of any other content type are dropped and appear in neither
                            // tab.
                            for (ComicItem item : result_items){
                                // content type 1: webtoon, 4: subscription
                                if (item.getContent_type() == 1) {
                                    _result_webtoon_items.add(item);
                                } else if (item.getContent_type() == 4) {
                                    _result_subscription_items.add(item);
                                }
                            }
                            _comic_grid.setVisibility(View.VISIBLE);
                            _no_data_text_label.setVisibility(View.GONE);
                        }

                        // With no subscription items the tab bar is hidden, so only the webtoon
                        // list can be reached.
                        if(_result_subscription_items == null || _result_subscription_items.size() <= 0){
                            _main_group.setVisibility(View.GONE);
                        }else{
                            _main_group.setVisibility(View.VISIBLE);
                        }

                        // Both lists are sorted with the current choice so that a later tab click,
                        // which does not sort, still shows ordered items.
                        Collections.sort(_result_webtoon_items, new ComicItemComparator(FavoritesActivity.this._sort_by, FavoritesActivity.this._sort_by_name_asc));
                        Collections.sort(_result_subscription_items, new ComicItemComparator(FavoritesActivity.this._sort_by, FavoritesActivity.this._sort_by_name_asc));
                        if(_webtoon_button.isChecked()){
                            _comic_adapter.AddItems(_result_webtoon_items);
                        }else if(_subscription_button.isChecked()){
                            _comic_adapter.AddItems(_result_subscription_items);
                        }
                        hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgress();
                }
            }
        }
    };
}
