/*
 * Runs the comic search screen: the user types a keyword or picks a saved one, a search request
 * goes out, and the results are split by content type into webtoon and subscription lists.
 * ExcuteSearch is the shared entry point for the toolbar button, the keyboard search key, a tap on
 * a history entry and a keyword passed in the launch intent. The reply arrives asynchronously in
 * onFinishRequest, which rebuilds both lists and picks the tab to show. Search history is kept in
 * the local database through DBAdapter and mirrored, sorted, in the keyword adapter. A text
 * watcher switches between the history list and the result list.
 */
package com.zalrivel.topviewer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivel.topviewer.adapter.ComicListAdapter;
import com.zalrivel.topviewer.adapter.SearchKeywordListAdapter;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.util.DBAdapter;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity  implements ToptoonRequestManager.ToptoonRequestListener,View.OnClickListener
{
	protected SwipeRefreshLayout    _refresh_layout;
	private InputMethodManager _imm;
	private EditText _keyword;
	private ListView _keyword_list;
	private SearchKeywordListAdapter _keyword_list_adapter;
	
	private ListView _result_list;
	private ComicListAdapter _result_adapter;
	
	private RadioButton _webtoon_button;
	private RadioButton _subscription_button;
	private LinearLayout _search_type_layout;
	
	/**
	 * Both lists are rebuilt on each successful response; the radio buttons switch the adapter
	 * between them without a new request.
	 */
	private ArrayList<ComicItem> _result_webtoon_items = new ArrayList<ComicItem>();
	private ArrayList<ComicItem> _result_subscription_items = new ArrayList<ComicItem>();

	private ToptoonRequestManager		_server;
	
	private String _old_search_text;
	
	private DBAdapter _dbadapter;
	
	/**
	 * Tapping the toolbar search area runs the same path as the keyboard search key.
	 */
	private View.OnClickListener _toobar_button_search_listener = new View.OnClickListener()
	{
        @Override
        public void onClick(View v)
        {
        	ExcuteSearch();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
		
		_server = new ToptoonRequestManager();
		_dbadapter = new DBAdapter(this);
		
        InitToolbar();
		initControls();
		initRefreshLayout();

		// 1: webtoon, 4: subscription
		int type= getIntent().getIntExtra("action_type", 1);
		// The keyword extra is read under the key "keywrod". When it is present, the tab is
		// preselected and a search starts at once. A missing action_type defaults to 1, which
		// selects webtoon. Any type other than 1 or 4 leaves both buttons as they are.
		String keyword= getIntent().getStringExtra("keywrod");
		if(keyword!= null)
		{
			if(1==type)
				_webtoon_button.setChecked(true);
			else if(4==type)
				_subscription_button.setChecked(true);
			
			_keyword.setText(keyword);
			// Must come after initControls, because ExcuteSearch uses the keyword list and its
			// adapter.
			ExcuteSearch();
		}
	}

	@Override
    public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject response)
	{
		// With a null response, only the progress view is hidden, and the previous results stay on
		// screen.
		if( response == null )
		{
			hideProgress();
			return;
		}
		
		try
		{
			// Global message handling runs on the current base activity before the "ret" flag is
			// checked.
			Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), response);

			if( response.getBoolean("ret") )
			{
				ArrayList<ComicItem> return_result = _server.ParseComicDatas(response, "result");

				// Both lists are cleared first so that results from an earlier search never mix
				// with the new ones.
				_result_webtoon_items.clear();
				_result_subscription_items.clear();
				if (return_result != null) {
					for (ComicItem item : return_result) {
						// Items whose content type is neither 1 nor 4 are dropped from both lists.
						if (item.getContent_type() == 1) {
							_result_webtoon_items.add(item);
						} else if (item.getContent_type() == 4) {
							_result_subscription_items.add(item);
						}
					}
				}
				
				// The type selector row is shown only when there are subscription results;
				// webtoon-only results hide it.
				if(_result_subscription_items== null ||  _result_subscription_items.size()==0)
				{
					_search_type_layout.setVisibility(View.GONE);
				}
				else
					_search_type_layout.setVisibility(View.VISIBLE);
				
				// The checked tab wins unless it is empty. For example, with webtoon checked, 0
				// webtoon items and 3 subscription items, the 3 subscription items are shown and
				// the subscription button is checked. If both lists are empty, AddItems receives
				// null.
				if(_webtoon_button.isChecked()== true)
				{
					if(_result_webtoon_items!= null &&  _result_webtoon_items.size()>0)
						_result_adapter.AddItems(_result_webtoon_items);
					else
					{
						if( _result_subscription_items!= null &&  _result_subscription_items.size()>0)
						{
							_result_adapter.AddItems(_result_subscription_items);
							_subscription_button.setChecked(true);
						}
						else
							_result_adapter.AddItems(null);
					}
				}
				else
				{
					if( _result_subscription_items!= null &&  _result_subscription_items.size()>0)
					{
						_result_adapter.AddItems(_result_subscription_items);
					}
					else
					{
						if(_result_webtoon_items!= null &&  _result_webtoon_items.size()>0)
						{
							_result_adapter.AddItems(_result_webtoon_items);
							_webtoon_button.setChecked(true);
						}
						else
							_result_adapter.AddItems(null);
					}
				}
				_result_adapter.notifyDataSetChanged();
				
				// Counts the adapter after the update. An empty result hides the selector and
				// shows the custom toast with the keyword in quotes.
				if(_result_adapter.getCount()<= 0)
				{
					_search_type_layout.setVisibility(View.GONE);
					
					String toast = "'" + _keyword.getText().toString() + "'" + getResources().getString(R.string.msg_search_result_no_data);
					showToastMessage(toast);
				}
				hideProgress();
			}
			else
			{
				// When "ret" is false, the server's "message" field is shown in a plain toast.
				Toast.makeText(getApplicationContext(), "server return false. " + response.getString("message"), Toast.LENGTH_SHORT).show();
				hideProgress();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			hideProgress();
		}
	}

    @Override
    protected void onDestroy()
    {
        // Cancels pending requests through AppController before the activity is torn down.
        AppController.getInstance().cancelPendingRequests();
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // Only swaps in the lists kept from the last response; no request is sent.
        if(_webtoon_button.equals(v)) {
            _result_adapter.AddItems(_result_webtoon_items);
        } else if(_subscription_button.equals(v)) {
            _result_adapter.AddItems(_result_subscription_items);
        }
        _result_adapter.notifyDataSetChanged();
    }

    protected void initRefreshLayout()
    {
        // The swipe container is optional; without it there is no pull-to-refresh.
        _refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if(_refresh_layout != null){
            _refresh_layout.setColorSchemeResources(R.color.toptoon_gray);
            _refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    refreshSearchResult();
                }
            });
        }
    }

    protected void refreshSearchResult()
    {
        if( this == null ){
            _refresh_layout.setRefreshing(false);
            return;
        }
        if(_keyword.getText().toString().isEmpty() ) {
            _refresh_layout.setRefreshing(false);
            return;
        }
        // Repeats the current keyword with 0 as the last argument, and the reply goes to
        // onFinishRequest. The spinner is stopped right away instead of waiting for the reply. No
        // progress view is shown, and nothing is added to history.
        _server.RequestSearchResult(this, _keyword.getText().toString(), 0);
        _refresh_layout.setRefreshing(false);
    }

    private void InitToolbar()
    {
		ImageView toolbarBack = (ImageView)findViewById(R.id.toolbar_back_button);
		toolbarBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		RelativeLayout toolbarsearch = (RelativeLayout)findViewById(R.id.toolbar_search_layout);
		toolbarsearch.setOnClickListener(_toobar_button_search_listener);
	}
	
	private void initControls()
	{
		// _progress_layout is not declared here and comes from BaseActivity; the inherited
		// progress helpers work against it.
		_progress_layout			= (RelativeLayout)findViewById(R.id.progress_layout);
		
		_keyword = (EditText)findViewById(R.id.search_src_text);
		_webtoon_button = (RadioButton)findViewById(R.id.tab_webtoon_btn);
		_subscription_button = (RadioButton)findViewById(R.id.tab_subsription_btn);
		_webtoon_button.setOnClickListener(this);
        _subscription_button.setOnClickListener(this);
		_search_type_layout = (LinearLayout)findViewById(R.id.search_type_tag);
		
		_result_list = (ListView)findViewById(R.id.result_list);
		// The result adapter starts with an empty list and is filled by onFinishRequest.
		_result_adapter = new ComicListAdapter(this, new ArrayList<ComicItem>());
		_result_list.setAdapter(_result_adapter);
		_result_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ComicItem item =_result_adapter.getItem(position);
				showEpisodeListProc(SearchActivity.this, item);
			}
		});
		
		_keyword_list = (ListView)findViewById(R.id.keyworad_list);
		
		// Saved keywords are loaded from the database, then sorted and bound by
		// setKeywordListData.
		ArrayList<String> keywordlist = new ArrayList<String>();
		getSearchList(keywordlist);
		_keyword_list_adapter = new SearchKeywordListAdapter(this, R.layout.list_item_search, keywordlist);
		setKeywordListData();
		
		_keyword_list_adapter.setOnRemoveItemClickListener(new SearchKeywordListAdapter.SearchKeywordListItemClickListener() {
			@Override
			public void onRemoveItemClick(View v, int index) {
				String item = _keyword_list_adapter.getItem(index);
				// A non-empty keyword is deleted from the database first, then from the adapter;
				// an empty one is ignored.
				if(item.isEmpty()==false)
				{
					deleteSearchItems(item);
					_keyword_list_adapter.RemoveItem(index);
					_keyword_list_adapter.notifyDataSetChanged();
				}
			}
		});
		
		// Hides the history list when nothing is saved. Clearing the text box later makes it
		// visible again through the text watcher.
		if(_keyword_list_adapter.getCount()<= 0)
		{
			_keyword_list.setVisibility(View.GONE);
		}
		
		_keyword_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_keyword_list.setVisibility(View.GONE);
				
				String item = _keyword_list_adapter.getItem(position);
				// setText triggers the text watcher, which shows the result list before the search
				// starts.
				_keyword.setText(item);

				ExcuteSearch();
			}
		});
		
		_keyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// An empty box shows history; any text shows results.
				String keyword = _keyword.getText().toString();
				if(keyword.isEmpty())
				{
					_keyword_list.setVisibility(View.VISIBLE);
					_result_list.setVisibility(View.GONE);
				}
				else
				{
					_keyword_list.setVisibility(View.GONE);
					_result_list.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					ExcuteSearch();
				}
				// Returning false keeps the default IME handling after the search.
				return false;
			}
		});
		
		// hidekeyboard depends on this manager, so it must be set before any search runs.
		_imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
	}
	
	private boolean ExcuteSearch()
	{
		// Returns true only when a request was sent; an empty keyword only hides the history list.
		_keyword_list.setVisibility(View.GONE);
		
		String keyword =_keyword.getText().toString();
		if( !keyword.isEmpty() )
		{
			showProgress();
			
			// Only new keywords are added to the adapter and the database. contains is an exact,
			// case-sensitive match, so "Abc" and "abc" are both kept.
			if(_keyword_list_adapter.GetItems().contains(keyword)== false)
			{
				_keyword_list_adapter.AddItem(keyword);
				// Re-sorts and rebinds so the new keyword appears in order.
				setKeywordListData();
				
				_dbadapter.open();
				_dbadapter.insertDataTypeSearchList(keyword);
				_dbadapter.close();
			}
			_keyword_list.setVisibility(View.GONE);
			_server.RequestSearchResult(this, keyword, 0);
			hidekeyboard();
			return true;
		}
		return false;
	}
	
	private void setKeywordListData()
	{
		// Sorts the adapter's own list in place using natural String order, which puts upper case
		// first, so "Zed" sorts before "apple".
		sort(_keyword_list_adapter.GetItems());
		_keyword_list.setAdapter(_keyword_list_adapter);
		_keyword_list_adapter.notifyDataSetChanged();
	}
	
	private void sort(ArrayList<String> item)
	{
		Collections.sort(item, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		});
	}
	
	private void hidekeyboard()
	{
		_imm.hideSoftInputFromWindow(_keyword.getWindowToken(), 0);
	}
	
	private void showToastMessage(String msg)
	{
		LayoutInflater inflater = getLayoutInflater();
    	// Inflates the custom toast layout, shown for a short time at the bottom, 200 pixels up.
    	View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)findViewById(R.id.cutsom_toast_root));

        // set a message
        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText(msg);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
	}
	
	/**
	 * Wipes every stored keyword and empties the adapter; it does not call notifyDataSetChanged.
	 */
	private void clearSearchItem()
	{
		_dbadapter.open();
		_dbadapter.clearDataTypeSearchList();
		_dbadapter.close();
		
		_keyword_list_adapter.clear();
	}
	
	private void deleteSearchItems(String keyword)
	{
		_dbadapter.open();
		_dbadapter.deleteDataTypeSearchList(keyword);
		_dbadapter.close();
	}
	
	/**
	 * A null list is skipped. Otherwise the database stays open only while the cursor is read, and
	 * the cursor is closed before the database.
	 */
	private void getSearchList(ArrayList<String> keyowrdlist)
	{
		if( keyowrdlist!= null)
		{
			_dbadapter.open();

			Cursor c = _dbadapter.getSearchList();
			// moveToFirst returns false on an empty table, which leaves the list empty.
			if( c.moveToFirst())
			{
				do{
					// The keyword text is taken from column index 1 of each row.
					String keyword = c.getString(1);
					keyowrdlist.add(keyword);
				}while(c.moveToNext());
			}
			c.close();
			_dbadapter.close();
		}
	}
}
