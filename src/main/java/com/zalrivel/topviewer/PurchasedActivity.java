/*
 * Lists the user's purchased comics in a grid, split into webtoon and subscription tabs by content
 * type. onCreate wires up the grid, the tabs, the back arrow and the sort control, shows progress
 * and requests the purchase list. The response listener splits the result into two cached lists,
 * sorts both and loads the selected tab's list into the adapter. The sort bottom sheet and the tab
 * buttons reuse those cached lists, re-sorting them or swapping them into the adapter without a
 * new request. The tab group is shown only when there are subscription items.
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

public class PurchasedActivity extends BaseActivity implements View.OnClickListener{

    private GridViewWithHeaderAndFooter _purchased_grid;
    private ComicGridAdapter _purchased_adapter;
    private TextView _title_label;
    private ImageView _back_arrow_btn;
    private RadioButton _webtoon_button;
    private RadioButton _subscription_button;
    private RadioGroup _main_group;
    private TextView _no_data_title_label;

    /**
     * Direction flags passed to ComicItemComparator; the name flag applies to sort codes 1 and 2
     * and the purchase flag to codes 3 and 4.
     */
    private boolean _sort_by_name_asc = true;
    private boolean _sort_by_purchase_asc = false;
    private RelativeLayout _sort_by_layout;
    private TextView _sort_by_name;

    /**
     * Starts at 4, which matches _sort_by_purchase_asc being false and the purchase-descending
     * title set in initSortControls.
     */
    private int _sort_by = 4;//2:name desc 4:purchase desc

    /**
     * Cached split of the last server result; each response replaces both with new lists, and
     * re-sorting and tab switching read from them.
     */
    private ArrayList<ComicItem> _result_webtoon_items = new ArrayList<>();
    private ArrayList<ComicItem> _result_subscription_items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_list);

        Globals.sharedInstance().sendGoogleAnalyticsScreenName("PurchasedActivity");
        _progress_layout = (RelativeLayout)findViewById(R.id.progress_layout);
        _main_group = (RadioGroup)findViewById(R.id.main_tab);
        // The tabs stay hidden until a response shows that subscription items exist.
        _main_group.setVisibility(View.GONE);
        _no_data_title_label = (TextView)findViewById(R.id.no_data_msg_text);
        _webtoon_button = (RadioButton)findViewById(R.id.favorite_tab_webtoon_btn);
        _subscription_button = (RadioButton)findViewById(R.id.favorite_tab_subsription_btn);
        _webtoon_button.setOnClickListener(this);
        _subscription_button.setOnClickListener(this);
        // The adapter starts empty and is filled only when the purchase response arrives.
        _purchased_adapter = new ComicGridAdapter(this, new ArrayList<ComicItem>(),R.layout.grid_item_purchase, false);
        _purchased_grid = (GridViewWithHeaderAndFooter) findViewById(R.id.comic_grid);
        View common_footer_view = getLayoutInflater().inflate(R.layout.footer_copyright, null);
        _purchased_grid.addFooterView(common_footer_view, null, false);

        _purchased_grid.setAdapter(_purchased_adapter);
        _purchased_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index,
                                    long id) {
                if(0 <= index) {
                    ComicItem item = _purchased_adapter.getItem(index);
                    showEpisodeListProc(PurchasedActivity.this,item);
                }
            }
        });
        _title_label = (TextView)findViewById(R.id.favorite_title);
        _title_label.setText(R.string.top_menu_purchased);

        _back_arrow_btn = (ImageView) findViewById(R.id.title_back_arrow_btn);
        _back_arrow_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchasedActivity.this.finish();
            }
        });

        initSortControls();
        showProgress();
        ToptoonRequestManager server = new ToptoonRequestManager();
        // The request starts last, after every view and the progress overlay are set up, because
        // the response listener uses them.
        server.RequestPurchased(_request_listener);
    }

    private void initSortControls()
    {
        _sort_by_layout = (RelativeLayout) findViewById(R.id.sort_by_layout);
        _sort_by_name = (TextView) findViewById(R.id.sort_by_title);
        _sort_by_name.setText(getString(R.string.sort_by_purchase_desc));
        _sort_by_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomSheet.Builder sheet_builder = new BottomSheet.Builder(PurchasedActivity.this, R.style.BottomSheetStyleDialog);
                sheet_builder.sheet(R.menu.purchased_sort_menu);
                sheet_builder.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the id of the chosen menu item. The sort codes are 1 for name
                        // ascending, 2 for name descending, 3 for purchase ascending and 4 for
                        // purchase descending. An id that matches none of them leaves newSort at 0
                        // and the title empty.
                        int newSort = 0;
                        String sort_title = "";
                        if(R.id.sort_by_name_asc == which)
                        {
                            newSort = 1;
                            _sort_by_name_asc = true;
                            sort_title = getString(R.string.sort_by_name_asc);
                        }
                        else if(R.id.sort_by_name_desc == which)
                        {
                            newSort = 2;
                            _sort_by_name_asc = false;
                            sort_title = getString(R.string.sort_by_name_desc);
                        }
                        else if(R.id.sort_by_purchased_asc == which)
                        {
                            newSort = 3;
                            _sort_by_purchase_asc = true;
                            sort_title = getString(R.string.sort_by_purchase_asc);
                        }
                        else if(R.id.sort_by_purchased_desc == which)
                        {
                            newSort = 4;
                            _sort_by_purchase_asc = false;
                            sort_title = getString(R.string.sort_by_purchase_desc);
                        }

                        // Choosing the current order again does nothing; a new order updates the
                        // label and re-sorts the cached lists locally, with no server request.
                        if(_sort_by != newSort)
                        {
                            _sort_by = newSort;
                            _sort_by_name.setText(sort_title);
                            refreshComics();
                        }
                    }
                });
                sheet_builder.show();
            }
        });
    }
    /**
     * Sorts both cached lists in place for the current sort code and loads the checked tab's list
     * into the adapter. With neither tab checked the adapter keeps its contents, and a code
     * outside 1 to 4 skips sorting.
     */
    public void refreshComics()
    {
        if(1 == _sort_by || 2 == _sort_by)
        {
            Collections.sort(_result_webtoon_items,new ComicItemComparator(4,_sort_by_name_asc));
            Collections.sort(_result_subscription_items,new ComicItemComparator(4,_sort_by_name_asc));
        }
        else if(3 == _sort_by || 4 == _sort_by)
        {
            Collections.sort(_result_webtoon_items,new ComicItemComparator(5,_sort_by_purchase_asc));
            Collections.sort(_result_subscription_items,new ComicItemComparator(5,_sort_by_purchase_asc));
        }
        if(true == _webtoon_button.isChecked())
        {
            _purchased_adapter.AddItems(_result_webtoon_items);
        }
        else if(true == _subscription_button.isChecked())
        {
            _purchased_adapter.AddItems(_result_subscription_items);
        }
        _purchased_adapter.notifyDataSetChanged();
    }

    ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json)
        {
            if(json == null)
            {
                hideProgress();
            }
            else
            {
                try {
                    // The response goes through the shared global message handling before its
                    // return flag is checked.
                    Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
                    // getBoolean and getString throw JSONException when a key is missing, which
                    // ends in the catch block with the progress hidden.
                    if(false == json.getBoolean("return"))
                    {
                        Toast.makeText(getApplicationContext(), "server return false." + json.getString("message"), Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                    else {
                        ArrayList<ComicItem> result_items = requestManager.ParseComicDatas(json,"result");
                        _result_webtoon_items = new ArrayList<>();
                        _result_subscription_items = new ArrayList<>();

                        // Items with a content type other than 1 or 4 go into neither list, so
                        // they appear only through the fallback below, when no tab is checked.
                        if (null != result_items && Globals.DATA_COUNT_NONE < result_items.size()) {
                            // content type 1: webtoon, 4: subscription
                            for (ComicItem item : result_items) {
                                if (1 == item.getContent_type()) {
                                    _result_webtoon_items.add(item);
                                } else if (4 == item.getContent_type()) {
                                    _result_subscription_items.add(item);
                                }
                            }
                            _no_data_title_label.setVisibility(View.GONE);
                            _purchased_grid.setVisibility(View.VISIBLE);
                        }
                        else {
                            _purchased_grid.setVisibility(View.GONE);
                            _no_data_title_label.setVisibility(View.VISIBLE);
                            _no_data_title_label.setText(getString(R.string.msg_purchased_list_no_data));
                        }
                        // The tabs appear only when at least one subscription item exists; with
                        // webtoon items alone the grid shows without tabs.
                        if(null != _result_subscription_items && 0 < _result_subscription_items.size())
                        {
                            _main_group.setVisibility(View.VISIBLE);
                        }
                        else {
                            _main_group.setVisibility(View.GONE);
                        }

                        // Same sort as refreshComics, applied to the freshly split lists so the
                        // first display already follows the chosen order.
                        if(1 == _sort_by || 2 == _sort_by)
                        {
                            Collections.sort(_result_webtoon_items,new ComicItemComparator(4,_sort_by_name_asc));
                            Collections.sort(_result_subscription_items,new ComicItemComparator(4,_sort_by_name_asc));
                        }
                        else if(3 == _sort_by || 4 == _sort_by)
                        {
                            Collections.sort(_result_webtoon_items,new ComicItemComparator(5,_sort_by_purchase_asc));
                            Collections.sort(_result_subscription_items,new ComicItemComparator(5,_sort_by_purchase_asc));
                        }
                        if(true == _webtoon_button.isChecked())
                        {
                            _purchased_adapter.AddItems(_result_webtoon_items);
                        }
                        else if(true == _subscription_button.isChecked())
                        {
                            _purchased_adapter.AddItems(_result_subscription_items);
                        }
                        else {
                            // With no tab checked, the whole unsplit result is shown, including
                            // items of other content types, and it is not sorted.
                            _purchased_adapter.AddItems(result_items);
                        }

                        hideProgress();
                    }
                }catch(JSONException e)
                {
                    e.printStackTrace();
                    hideProgress();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Switching tabs swaps the matching cached list into the adapter without a new request; a
        // click on any other view still notifies the adapter.
        if(_webtoon_button.equals(v))
        {
            _purchased_adapter.AddItems(_result_webtoon_items);
        }
        else if(_subscription_button.equals(v))
        {
            _purchased_adapter.AddItems(_result_subscription_items);
        }
        _purchased_adapter.notifyDataSetChanged();
    }
}
