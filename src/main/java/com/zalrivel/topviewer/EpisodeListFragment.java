/*
 * Shows one comic's episode list below a header with the thumbnail, title, tags, a favorite
 * toggle, and sort and display-type controls. When an episode is tapped, it checks the session,
 * login, adult status, unlimited pass and coins before opening a viewer activity. Data comes in
 * through setParam and setEpisodeItem, and refreshComics then runs updateData, which fills the
 * header, picks the visible episodes and finishes with refreshCtrl. onCreateView must run before
 * setEpisodeItem, because that call uses the adapter that onCreateView builds. Viewers are started
 * with request code 1007, and onActivityResult either reopens the current episode in a new
 * orientation or refreshes the favorite and last-viewed state.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.zalrivel.topviewer.adapter.EpisodeListAdapter;
import com.zalrivel.topviewer.model.EpisodeItem;
import com.zalrivel.topviewer.model.EpisodeListHeaderItem;
import com.zalrivel.topviewer.util.CoinManageHelper;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.ToptoonSessionManager;
import com.zalrivel.topviewer.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeListFragment extends EpisodeBaseFragment
{
    private View _root_view;
    private ListView _episode_list;
    private SwingBottomInAnimationAdapter _ani_adapter;
	private View _episode_list_bottom_view;
    private EpisodeListAdapter _episode_list_adapter;
    /**
     * Full episode list as last passed to setEpisodeItem. For subscription comics the adapter may
     * show only a filtered subset of it.
     */
    Vector<EpisodeItem> _episode_items = new Vector<EpisodeItem>();

    /**
     * False sorts episodes by descending Order and true by ascending Order. The starting value
     * comes from the stored sort preference in initListHeader.
     */
    private boolean _sort_asc = false;
    /**
     * When true, publication episodes also open in WebtoonViewerActivity. It is stored under
     * "publication_vertical_view", which defaults to true.
     */
    private boolean _is_force_vertical = false;
    
    /**
     * For subscription comics this tells whether some episodes are being held back behind the
     * footer button.
     */
    private boolean _show_coin_episdoe_list = false;

    private View _header_view;

    private ImageView _thumbnail_image;
    private ImageView _favor_icon;
    private ImageView _tag_today_free;
    private TextView _title_label;
    private TextView _author_label;
    private TextView _description_label;
    private TextView _comic_count_label;
    private TextView _favor_label;
    private TextView _tag_weekly;

    private TextView  _episode_sort_label;
    private RadioButton _episode_show_type_list;
    private RadioButton _episode_show_type_thumbnail;

    private LinearLayout _count_line_layout;
    private LinearLayout _episode_sort_type_layout;

    private LinearLayout _today_free_line_layout;

    private RelativeLayout _show_last_layout;
    private TextView _show_last_label;
    private TextView _last_episode_label;
    private LinearLayout _favor_set_layout;

    /**
     * Stays null when no last-read episode was found, so the header button means "show first"
     * instead of "continue".
     */
    private EpisodeItem _last_viewed_episode = null;

    private CoinManageHelper _coin_helper;
    private ImageLoader _image_loader = AppController.getInstance().getImageLoader();

    private String _comic_id;
    private boolean _isAdult;
    private EpisodeListHeaderItem _header_item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across calls, so header, footers and adapter are built only once and
        // are not added to the list again.
        if( null == _root_view)
        {
            _root_view = inflater.inflate(R.layout.fragment_listview, container, false);
            // The header must exist before initControllers adds it to the ListView.
            initListHeader();
            initControllers();
            initRefreshLayout(_root_view);

            _coin_helper = new CoinManageHelper();
            // The coin helper is bound to the episode activity that AppController holds at this
            // moment.
            _coin_helper.init(AppController.getInstance().getEpisodeActivity());

            _is_force_vertical = AppController.getInstance().getSharedPreferences().getBoolean("publication_vertical_view", true);
        }

        return _root_view;
    }

    /**
     * Only changes the adapter's display mode (1 list, 2 thumbnail) for this session; the choice
     * is not saved.
     */
    private View.OnClickListener  _headerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if( _episode_show_type_list.equals(v) ) {
                _episode_list_adapter.setShowEpisodeType(1);
            }
            else if( _episode_show_type_thumbnail.equals(v)) {
                _episode_list_adapter.setShowEpisodeType(2);
            }
        }
    };

    private void initListHeader()
    {
        // Inflated without a parent because initControllers attaches it as a non-selectable
        // ListView header.
        _header_view = getActivity().getLayoutInflater().inflate(R.layout.header_episode_list, null);
        _thumbnail_image = (ImageView) _header_view.findViewById(R.id.header_thumbnail);
        _tag_today_free = (ImageView)_header_view.findViewById(R.id.tag_today_free);
        _title_label = (TextView) _header_view.findViewById(R.id.title);
        _author_label = (TextView)_header_view.findViewById(R.id.author);
        _description_label = (TextView)_header_view.findViewById(R.id.description);
        _show_last_layout = (RelativeLayout)_header_view.findViewById(R.id.show_last_layout);
        _show_last_label = (TextView)_header_view.findViewById(R.id.show_last_label);
        _last_episode_label = (TextView)_header_view.findViewById(R.id.last_episode_label);
        _favor_set_layout = (LinearLayout)_header_view.findViewById(R.id.favor_set_layout);
        _favor_icon = (ImageView)_header_view.findViewById(R.id.favor_icon);
        _favor_label = (TextView)_header_view.findViewById(R.id.favor_label);
        _count_line_layout = (LinearLayout)_header_view.findViewById(R.id.view_count_line_layout);
        _comic_count_label = (TextView)_header_view.findViewById(R.id.view_count);
        _today_free_line_layout = (LinearLayout)_header_view.findViewById(R.id.today_free_line_layout);
        _tag_weekly = (TextView)_header_view.findViewById(R.id.tag_weekly);

        _episode_sort_type_layout = (LinearLayout)_header_view.findViewById(R.id.episode_sort_type_layout);
        _episode_sort_label = (TextView)_header_view.findViewById(R.id.episode_sort_type);

        _episode_show_type_list = (RadioButton)_header_view.findViewById(R.id.episode_show_type_list);
        _episode_show_type_thumbnail = (RadioButton)_header_view.findViewById(R.id.episode_show_type_thumbnail);
        _episode_show_type_list.setOnClickListener(_headerClickListener);
        _episode_show_type_thumbnail.setOnClickListener(_headerClickListener);

        // The preference is stored as a string, so a value that is not numeric would throw
        // NumberFormatException. Any value above 0 means ascending, so "1" gives ascending and "0"
        // gives descending.
        int index = Integer.parseInt(AppController.getInstance()
                .getSharedPreferences().getString("episodelist_sort_type_last", "0"));
        if(index <=0)
        {
            _sort_asc = false;
        }
        else
        {
            _sort_asc = true;
        }
        if(_sort_asc)
        {
            _episode_sort_label.setText(getString(R.string.episode_sort_asc));
        }
        else
        {
            _episode_sort_label.setText(getString(R.string.episode_sort_desc));
        }
        _episode_sort_type_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle changes only the in-memory flag and then re-sorts the list the
                // adapter already has, so no network or rebuild is needed.
                _sort_asc = !_sort_asc;
                if(_sort_asc)
                {
                    _episode_sort_label.setText(getString(R.string.episode_sort_asc));
                }
                else
                {
                    _episode_sort_label.setText(getString(R.string.episode_sort_desc));
                }

                Collections.sort(_episode_list_adapter.GetItems(), new EpisodeItemComparator(_sort_asc));
                _episode_list_adapter.notifyDataSetChanged();
            }
        });

        _show_last_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no last-read episode was found, AppController's first episode is used; a null
                // first episode ends the call with nothing shown.
                if( null != _last_viewed_episode )
                {
                    showEpisodeProcWithSessionCheck(_last_viewed_episode);
                }
                else
                {
                    showEpisodeProcWithSessionCheck(AppController.getInstance().getFirstEpisode());
                }
            }
        });

        _favor_set_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A signed-out user is sent to login. On success the header is reloaded through
                // refreshComics instead of toggling the favorite, so a second tap does the toggle.
                if( false == AppController.getLoginUser().isLogin() )
                {
                    showLogin(new BaseActivity.LoginListener() {
                        @Override
                        public void onLoginSucceed(String message) {
                            refreshComics();
                        }

                        @Override
                        public void onLoginFailed(String message) {

                        }
                    });
                }
                else {
                    requestFavorit();
                }
            }
        });
    }

    private void initControllers()
    {
        // Volley groups image responses that arrive within 500 ms before delivering them.
        _image_loader.setBatchedResponseDelay(500);

        _episode_list = (ListView)_root_view.findViewById(R.id.list_view);
        // The header is marked not selectable, and item positions passed to the click listener
        // include it, which is why onItemClick subtracts the header count.
        _episode_list.addHeaderView(_header_view, null, false);

        _episode_list_bottom_view = getActivity().getLayoutInflater().inflate(R.layout.footer_episodelist_next_show, null);
        View common_footer_view = getActivity().getLayoutInflater().inflate(R.layout.footer_copyright, null);
        _episode_list.addFooterView(_episode_list_bottom_view, null, false);
        _episode_list.addFooterView(common_footer_view, null, false);
        Button coin_used_next_episdoe_list_btn = (Button)_episode_list_bottom_view.findViewById(R.id.episodelist_next);
        coin_used_next_episdoe_list_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(null == getActivity() || true == getActivity().isFinishing())
                {
                    return;
                }

                // Confirming reveals the coin episodes of a subscription comic. It only changes
                // the local list here and charges nothing.
                AlertDialog.Builder confirmDlg = new AlertDialog.Builder(getActivity());
                confirmDlg.setCancelable(true);
                confirmDlg.setTitle(R.string.app_name);
                confirmDlg.setMessage(R.string.msg_used_coin_episodelist);

                confirmDlg.setPositiveButton(R.string.action_show, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppController.getInstance().setNoticeShown(false);
                        // The adapter is rebuilt from the full list. The footer is then removed
                        // and nulled, and getOnlyUnLimitedEpisdoeItem reads that null as a sign to
                        // keep the full list on later refreshes.
                        _show_coin_episdoe_list = true;
                        setEpisodeListItem(_episode_items);
                        _episode_list.removeFooterView(_episode_list_bottom_view);
                        _episode_list_bottom_view = null;
                    }
                });
                confirmDlg.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                confirmDlg.show();
            }
        });

        // The adapter starts with no items and takes _isAdult as it stands now, so setParam must
        // be called before onCreateView for the adult flag to take effect.
        _episode_list_adapter = new EpisodeListAdapter(getActivity(), null, _isAdult, false);
        _ani_adapter = new SwingBottomInAnimationAdapter(_episode_list_adapter);
        _ani_adapter.setAbsListView(_episode_list);
        _episode_list.setAdapter(_ani_adapter);

        _episode_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
            {
                // Converts a ListView position into an adapter index. With one header, tapping
                // position 3 selects adapter item 2.
                int sel_position = position - _episode_list.getHeaderViewsCount();
                EpisodeItem item = _episode_list_adapter.getItem(sel_position);

                showEpisodeProcWithSessionCheck(item);
            }
        });
    }

    /**
     * Null items are ignored. An active, inactive or restored session all go on to
     * showEpisodeProc. A failed restore only shows login with no listener, so the episode is not
     * opened afterwards.
     */
    private void  showEpisodeProcWithSessionCheck(final EpisodeItem item) {
        if(null == item)
        {
            return;
        }

        ToptoonSessionManager sessionManager = new ToptoonSessionManager(AppController.getInstance().getCurrentBaseActivity());
        sessionManager.checkSession(new ToptoonSessionManager.ToptoonSessionListener() {
            @Override
            public void onSessionCheckFinished() {

            }

            @Override
            public void onSessionActivated() {
                showEpisodeProc(item);
            }

            @Override
            public void onSessionDeactivated() {
                showEpisodeProc(item);
            }

            @Override
            public void onSessionRestoreSuccess() {
                showEpisodeProc(item);
            }

            @Override
            public void onSessionRestoreFail() {
                showLogin(null);
            }
        });
    }

    /**
     * Picks what to do with a tapped episode. Viewed items, and items that need no login, open
     * directly. A signed-in user must pass the adult check where it is needed. Then limited items
     * go to the unlimited-pass check, favorite-free items open when the comic is favorited, paid
     * items go to the coin check and free items open. A signed-out user logs in first, and the
     * episode list is reloaded before the decision is run again.
     */
    private void showEpisodeProc( final EpisodeItem item) {
        if( true == item.isEpisodelimit() )
        {
            // Limited episodes are always checked again, so a Viewed flag from the server never
            // skips the pass check for them.
            item.Viewed = false;
        }

        if( true == item.Viewed )
        {
            showViewer(item  );
        }
        else if( true == item.NeedLogin )
        {
            if( AppController.getLoginUser().isLogin() )
            {
                if( true == item.NeedAdult )
                {
                    if( AppController.getLoginUser().isAdultUser() )
                    {
                        if( true == item.isEpisodelimit() )
                        {
                            showUnlimitedConfirm(item);
                        }
                        else if( true == item.IsFavoriteFreeItem() && true == _header_item.isFavor() )
                        {
                            showViewer(item  );
                        }
                        else if( false == item.IsFreeItem() )
                        {
                            showCoinConfirm(item);
                        }
                        else
                        {
                            showViewer(item  );
                        }
                    }else{
                        Utils.ShowMessageDialog( getActivity(), R.string.msg_need_adult);
                    }
                }
                else
                {
                    if( true == item.isEpisodelimit() )
                    {
                        showUnlimitedConfirm(item);
                    }
                    else
                    {
                        if( item.IsFavoriteFreeItem()
                            && true == _header_item.isFavor() )
                            showViewer(item  );

                        else if( false == item.IsFreeItem() )
                        {
                            showCoinConfirm(item);
                        }
                        else
                        {
                            showViewer(item  );
                        }
                    }
                }

            }
            else
            {
                // Only the id is kept, because the reload replaces the episode objects. The
                // refreshed item is looked up by this id so its flags match the logged-in user.
                final String tempEpisodeId = item.EpisodeId;
                showLogin(new BaseActivity.LoginListener() {
                    @Override
                    public void onLoginSucceed(String message) {
                        EpisodeActivity activity = AppController.getInstance().getEpisodeActivity();
                        if( null != activity )
                        {
                            activity.requestEpisodeItems(new EpisodeBaseActivity.EpisodeListUpdateListener() {
                                @Override
                                public void onEpisodeListUpdated() {
                                    AppController.getInstance().setCurrentEpisode(tempEpisodeId);
                                    EpisodeItem newEpisodeItem = AppController.getInstance().getCurrentEpisode();
                                    if( null != newEpisodeItem )
                                    {
                                        showEpisodeProc(newEpisodeItem);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoginFailed(String message) {

                    }
                });
            }
        }
        else
        {
            showViewer(item  );
        }
    }

    /**
     * Compares the user's coins with the episode price. With 3 coins and a price of 5 the charge
     * flow starts. With enough coins, either the confirm dialog opens or, if AppController says no
     * confirmation is needed, the viewer opens at once.
     */
    private void showCoinConfirm( final EpisodeItem item )
    {
        final AppController.BillingListener _billingListener = new AppController.BillingListener() {
            @Override
            public void onBillingFinished(boolean isSucceed) {

                if( true == isSucceed )
                {
                    // After a successful charge the same check runs again one second later, so it
                    // sees the updated coin balance. A failed or cancelled charge does nothing.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCoinConfirm(item);
                        }
                    }, 1000);
                }
            }
        };

        // Compares with less-than, so a balance equal to the price counts as enough.
        if( AppController.getLoginUser().getCoin() < item.Coin )
        {   //need coin
            _coin_helper.showChargeConfirmProc(_billingListener);
        }
        else	//enough coin
        {
            if( AppController.getInstance().isNeedCoinConfirm() )
            {
                // The dialog's confirm callback opens the viewer with the item the dialog hands
                // back.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                CoinConfirmDialog  dlg = new CoinConfirmDialog();
                dlg.setCancelable(true);
                dlg.setEpisodeItem(item);
                dlg.setConfirmListener(new CoinConfirmDialog.CoinConfirmDialogListener() {
                    @Override
                    public void onFinishConfirm(EpisodeItem item) {
                        showViewer(item);
                    }
                });
                dlg.show(fragmentManager, "COIN_CONFIRM");
            }
            else
            {
                showViewer(item);
            }
        }
    }

    /**
     * A positive count of remaining unlimited days opens the episode. Otherwise the unlimited-pass
     * charge flow starts, and after a successful charge the retry goes through the coin check one
     * second later.
     */
    private void showUnlimitedConfirm( final EpisodeItem item )
    {
        final AppController.BillingListener _billingListener = new AppController.BillingListener() {
            @Override
            public void onBillingFinished(boolean isSucceed) {

                if( true == isSucceed )
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCoinConfirm(item);
                        }
                    }, 1000);
                }
            }
        };

        if( AppController.getLoginUser().getUnlimitedDay() > 0)
        {
            showViewer(item  );
        }
        else
        {
            _coin_helper.showUnliimitedChargeConfirmProc(_billingListener);
        }
    }

    /**
     * Non-publication episodes, or any episode while forced vertical mode is on, open in the
     * webtoon viewer, which is told whether the episode is a publication. Other publication
     * episodes open in the publication viewer.
     */
    private void showViewer(EpisodeItem item)
    {
        Intent viewIntent;
        if( false == item.Publication || _is_force_vertical){
            viewIntent = new Intent(getActivity().getApplicationContext(), WebtoonViewerActivity.class);
            viewIntent.putExtra("is_publication_comic", item.Publication);
        }
        else if( true == item.Publication ){
            viewIntent = new Intent(getActivity().getApplicationContext(), PublicationViewerActivity.class);
        }
        else {
            return;
        }

        viewIntent.putExtra("episode_list_type", 0);
        Utils.setIntentDataForEpisode(viewIntent, _comic_id, _header_item.getComicName(), item, _header_item.getViewStatus());
        // 1007 is the request code that onActivityResult matches to handle the viewer's result.
        startActivityForResult(viewIntent, 1007);

        // Recorded so that the orientation reopen in onActivityResult can find this episode again.
        AppController.getInstance().setCurrentEpisode(item);

        boolean is_Free = false;
        // An episode counts as free if it is free in itself, or if it is favorite-free and the
        // comic is currently favorited.
        if(
                        (true == item.IsFavoriteFreeItem() && true == _header_item.isFavor() )
                        ||  true == item.IsFreeItem()
            )
        {
            is_Free = true;
        }


        // The coins are taken off the local user only once per episode. For example, 10 coins and
        // a price of 3 leave 7, and marking the item viewed stops a second deduction. Limited and
        // free episodes never cost coins here.
        if( false == item.Viewed
                && false == item.isEpisodelimit()
                && false == is_Free
                )
        {
            int coin = AppController.getLoginUser().getCoin();
            coin -= item.Coin;
            AppController.getLoginUser().setCoin( coin );
            AppController.getInstance().notifyUserInfoChanged();
            item.Viewed = true;
        }

        // The last episode read is stored only for signed-in users, keyed by comic and user index,
        // and updateLastViewedEpisode reads it back.
        if( AppController.getLoginUser().isLogin() )
        {
            BaseActivity activity = AppController.getInstance().getCurrentBaseActivity();
            if( null != activity )
            {
                activity.setLastEpisodeInfoInTheDB( item.getComicIndex(), item.EpisodeId, AppController.getLoginUser().getIndex() );
            }
        }

        // Redraws the rows so the viewed state and coin-dependent labels are current.
        _episode_list_adapter.notifyDataSetChanged();
    }

    /**
     * Needs _header_item to be set; the last-viewed label, weekly tag and display type all come
     * from it.
     */
    private void refreshCtrl()
    {
        updateLastViewedEpisode();
        setWeeklyTag();
        setShowEpisodeType(_header_item.getEpShowType());
    }

    /**
     * Cleared first so a failed lookup or a signed-out user falls back to "show first" instead of
     * keeping an old episode. The stored id is only used if AppController can still find an
     * episode for it.
     */
    private void updateLastViewedEpisode()
    {
        //set last showing episode
        _last_viewed_episode = null;
        if( AppController.getLoginUser().isLogin() )
        {
            BaseActivity activity = AppController.getInstance().getCurrentBaseActivity();
            if( null != activity )
            {
                String episode_id = activity.getLastEpisodeInfoInTheDB(_header_item.getComicIdx(), AppController.getLoginUser().getIndex() );
                EpisodeItem item = AppController.getInstance().findEpisodeItem( episode_id );
                if( null != item )
                {
                    _last_viewed_episode = item;
                }
            }
        }

        if( null == _last_viewed_episode )
        {
            _show_last_label.setText(getString(R.string.show_first));
            _last_episode_label.setVisibility(View.GONE);
        }
        else
        {
            _show_last_label.setText(getString(R.string.show_continue));
            _last_episode_label.setText(_last_viewed_episode.Title);
            _last_episode_label.setVisibility(View.VISIBLE);
        }
    }

    private Vector<EpisodeItem> getOnlyUnLimitedEpisdoeItem()
    {
        Vector<EpisodeItem> items = new Vector<EpisodeItem>();

        // A subscription comic shows only limited-use or free episodes by default. The footer
        // button reveals the rest. The flag is worked out afresh on each call: finding even one
        // such item sets it, and the checks below clear it again.
        _show_coin_episdoe_list = false;
        for( EpisodeItem item : _episode_items)
        {
            if( true == item.isEpisodelimit()
                    || true == item.IsFreeItem() )
            {
                _show_coin_episdoe_list = true;
                items.add(item);
            }
        }

        // When every episode already qualifies, nothing is hidden. The footer "show coin episodes"
        // button is removed and the full list is used. If no episode qualifies, the flag stays
        // false and the full list is shown as well. Once the footer is gone, because it was used
        // or was not needed, the full list is kept on later refreshes.
        if( _episode_items.size() == items.size() || null == _episode_list_bottom_view )
        {
            _show_coin_episdoe_list = false;
        }

        if( false == _show_coin_episdoe_list)
        {
            if(null != _episode_list_bottom_view) {
                _episode_list.removeFooterView(_episode_list_bottom_view);
                // Nulling the view makes later removals no-ops, as the footer click handler does.
                _episode_list_bottom_view = null;
            }

            // The full list is returned as the same Vector object, so the sort in
            // setEpisodeListItem also reorders _episode_items. For example, with 10 episodes of
            // which 3 are free, the 3 are returned and the footer stays; with all 10 free, all 10
            // are returned and the footer is removed.
            items = _episode_items;
        }

        return items;
    }

    /**
     * Needs setEpisodeItem to have supplied _header_item and the episodes. Afterwards it rebuilds
     * the whole header and list from them.
     */
    private void updateData()
    {
        _title_label.setText(_header_item.getComicName());
        _author_label.setText(_header_item.getComicAuthor());
        _description_label.setText(_header_item.getComicDesc());

        boolean isFreeToday = _header_item.isFreeToday();
        if(isFreeToday) {
            _today_free_line_layout.setVisibility(isFreeToday ? View.VISIBLE : View.GONE);
            _tag_today_free.setVisibility(isFreeToday ? View.VISIBLE : View.GONE);
        }
        else
        {
            _today_free_line_layout.setVisibility(View.GONE);
            _tag_today_free.setVisibility(View.GONE);
        }

        // A null view count hides the whole count row instead of showing empty text.
        if( null == _header_item.getViewCnt() )
        {
            _count_line_layout.setVisibility(View.GONE);
        }
        else
        {
            _comic_count_label.setText(_header_item.getViewCnt());
            _count_line_layout.setVisibility(View.VISIBLE);
        }


        // Subscription comics may hide coin episodes behind the footer. Other comics drop the
        // footer and always show every episode.
        if( true == _header_item.isSubscription() )
        {
            setEpisodeListItem(getOnlyUnLimitedEpisdoeItem());
        }
        else
        {
            if(null != _episode_list_bottom_view) {
                _episode_list.removeFooterView(_episode_list_bottom_view);
                _episode_list_bottom_view = null;
            }

            setEpisodeListItem(_episode_items);
        }

        // The favorite layout runs before refreshCtrl, so the adapter already has the current
        // favorite state when the display type is applied.
        showInduceDailog();
        updateThumbnail();
        updateFavorLayout(_header_item.isFavor());
        refreshCtrl();
    }

    private void showInduceDailog()
    {
    	// The dialog appears only for comics whose induce status is 4 and that are not favorited
    	// yet. Its setFavorite callback only switches the local favorite UI on.
    	if ( _header_item.getInduceStatus() == 4 && !_header_item.isFavor() )
    	{
            FragmentManager fragmentManager = AppController.getInstance().getCurrentBaseActivity().getSupportFragmentManager();
            InduceOpenDialog dlg = new InduceOpenDialog();
            dlg.setCancelable(true);
            dlg.setComicItem( _header_item.getComicIdx(), _header_item.getInduceDesc() );
            dlg.show(fragmentManager, "INDUCEOPEN");
            dlg.setDialogListener( new InduceOpenDialog.InduceOpenDialogListener() {

                @Override
                public void setFavorite() {
                    updateFavorLayout(true);
                }
            } );
        }
    }

    /**
     * Tags take priority in this order: ten-day, then completion, then weekly day. Only one tag is
     * shown, and none if no flag is set.
     */
    private void setWeeklyTag() {
        _tag_weekly.setVisibility(View.GONE);
        if( _header_item.isTendy() ) {
            _tag_weekly.setText(getString(R.string.tag_tenday));
            _tag_weekly.setVisibility(View.VISIBLE);
        } else if( _header_item.isCompletion() ) {
            _tag_weekly.setText(getString(R.string.tag_completion));
            _tag_weekly.setVisibility(View.VISIBLE);
        } else if( _header_item.isWeekly() ) {
            _tag_weekly.setText(Utils.getWeeklyTag(_header_item.getWeekly(), getActivity()));
            _tag_weekly.setVisibility(View.VISIBLE);
        } else {
            _tag_weekly.setVisibility(View.GONE);
        }
    }

    /**
     * Both sorts reorder the passed Vector in place. It is sorted ascending before it goes to
     * AppController, then into the chosen display order before the adapter receives it.
     */
    private void setEpisodeListItem(Vector<EpisodeItem> items)
    {
        Collections.sort(items, new EpisodeItemComparator(true));
        AppController.getInstance().setCurrentEpisodeItems(items);
        Collections.sort(items, new EpisodeItemComparator(_sort_asc));
        _episode_list_adapter.AddItems(items);
    }

    /**
     * Type 0 lets the adapter choose, and the radio buttons then show list for more than 10
     * episodes and thumbnail otherwise. So 12 episodes check "list" and 10 check "thumbnail". Type
     * 1 forces list, and any other value forces thumbnail (2).
     */
    private void setShowEpisodeType(int type) {
        if(type == 0) {
            _episode_list_adapter.setShowEpisodeType(0);
            if(_episode_items.size() > 10) {
                _episode_show_type_list.setChecked(true);
                _episode_show_type_thumbnail.setChecked(false);
            } else {
                _episode_show_type_list.setChecked(false);
                _episode_show_type_thumbnail.setChecked(true);
            }
        }
        else if(1 == type) {
            _episode_show_type_list.setChecked(true);
            _episode_show_type_thumbnail.setChecked(false);
            _episode_list_adapter.setShowEpisodeType(1);
        }
        else {
            _episode_show_type_list.setChecked(false);
            _episode_show_type_thumbnail.setChecked(true);
            _episode_list_adapter.setShowEpisodeType(2);

        }

    }

    /**
     * Asks the server to set the favorite to the opposite of the current state. The server message
     * is handled first, and then only a response of request type 210 with result true is applied.
     * An f_flag of 1 means favorited, and the result is also written to AppController's
     * subscription or comic favorite list.
     */
    public void requestFavorit()
    {
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestFavoriteItem(new ToptoonRequestManager.ToptoonRequestListener() {
            @Override
            public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
                try {
                    if( null != json )
                    {
                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json );
                        if( 210 == requestType )
                        {
                            if( true == json.getBoolean("result") )
                            {
                                boolean isFavor = false;
                                if( 1 == json.getInt("f_flag") )
                                    isFavor = true;

                                updateFavorLayout(isFavor);

                                if( _header_item.isSubscription() )
                                {
                                    AppController.getInstance().setFavorSubscription(_comic_id, isFavor);
                                }
                                else
                                {
                                    AppController.getInstance().setFavorComicItems(_comic_id, isFavor);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, _header_item.getComicIdx(), ! _header_item.isFavor());

    }

    /**
     * Updates the header item and the adapter's favorite check first, because favorite-free
     * episodes count as free only while the comic is favorited. Then it restyles the button.
     */
    public void updateFavorLayout(boolean isFavor) {
        _header_item.setFavor(isFavor);
        _episode_list_adapter.setFavoriteCheck(isFavor);
        _episode_list_adapter.notifyDataSetChanged();

        if( isFavor )
        {
            _favor_set_layout.setBackgroundResource(R.drawable.toptoon_login_button_bg_selector );
            _favor_icon.setImageResource(R.drawable.ic_favor_on);
            _favor_label.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        }
        else
        {
            _favor_set_layout.setBackgroundResource(R.drawable.white_fill_red_stroke_rounded_rect_selector);
            _favor_icon.setImageResource(R.drawable.ic_favor_off);
            _favor_label.setTextColor(ContextCompat.getColor(getActivity(), R.color.toptoon_light_red));
        }
    }


    /**
     * A null thumbnail URL hides the image. Otherwise Glide loads it with a placeholder and no
     * fade, and caches the source data on disk.
     */
    private void updateThumbnail() {
        if( null == _header_item.getThumbnailString() ) {
            _thumbnail_image.setVisibility(View.GONE);
        } else {
            _thumbnail_image.setVisibility(View.VISIBLE);
            Glide.with(getActivity()).load(_header_item.getThumbnailString())
                    .placeholder(R.drawable.no_img)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into( _thumbnail_image );
        }
    }

    /**
     * The header and list are rebuilt before the base class refreshes.
     */
    @Override
    protected void refreshComics() {
        updateData();
        super.refreshComics();
    }


    @Override
    public void onResume() {
        // The adapter is null if onCreateView has not run yet. Redrawing a non-empty list on
        // return picks up viewed or coin changes made elsewhere.
        if( null != _episode_list_adapter )
        {
            if( _episode_list_adapter.getCount() > 0)
                _episode_list_adapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if( 1007 == requestCode )
        {
            if( Activity.RESULT_OK == resultCode )
            {
                // the viewer asks to be reopened in the chosen orientation mode
                if( data.getBooleanExtra("is_reopen", false) )
                {
                    if( data.getBooleanExtra("is_vertical", false) )
                    {
                        _is_force_vertical = true;
                    }
                    else
                    {
                        _is_force_vertical = false;
                    }

                    SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("publication_vertical_view", _is_force_vertical);
                    editor.apply();

                    EpisodeItem current = AppController.getInstance().getCurrentEpisode();
                    if( null != current ) {
                        showViewer(current);
                    }
                }

            }
            else
            {
                // Any other result, such as back from the viewer, reapplies the favorite check and
                // reloads the "continue" label, since the viewer may have changed either.
                if( null != _header_item )
                {
                    _episode_list_adapter.setFavoriteCheck(_header_item.isFavor());
                    _episode_list_adapter.notifyDataSetChanged();
                }

                updateLastViewedEpisode();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Orders episodes by their Order field using plain comparisons. Ascending puts Order 3 before
     * 5, descending puts 5 before 3, and equal Orders compare as 0.
     */
    public class EpisodeItemComparator implements Comparator<EpisodeItem> {
        private boolean _asc;

        public EpisodeItemComparator(boolean ascending) {
            _asc = ascending;
        }

        @Override
        public int compare(EpisodeItem lhs, EpisodeItem rhs) {
            if( _asc ) {
                if (lhs.Order > rhs.Order) {
                    return 1;
                }
                if (lhs.Order < rhs.Order) {
                    return -1;
                }
            } else {
                if (lhs.Order < rhs.Order) {
                    return 1;
                }
                if (lhs.Order > rhs.Order) {
                    return -1;
                }
            }


            return 0;
        }
    }

    /**
     * Must be called before onCreateView, because the adult flag is handed to the adapter when it
     * is created.
     */
    public void setParam( final String id, final boolean adult) {
        _comic_id = id;
        _isAdult = adult;
    }

    /**
     * Clearing first means repeated calls replace the list instead of appending to it. The adapter
     * must already exist, and nothing is shown until refreshComics runs updateData.
     */
    public void setEpisodeItem(EpisodeListHeaderItem headerItem, Vector<EpisodeItem> items) {
        _episode_items.clear();
        _header_item = headerItem;
        _episode_list_adapter.setFavoriteCheck(_header_item.isFavor());
        _episode_items.addAll(items);
    }
}
