/*
 * Holds the app's banner lists in one shared instance: parseBanners fills seven lists from a
 * server JSON object through ToptoonRequestManager.ParseBannerData, and the getters later hand out
 * items from them. Most single-item getters pick an item at random, while notices are handed out
 * in order and used up. Alert banners are filtered against a local database when stored.
 * bannerActionProc carries out what a tapped banner asks for, asking the user to log in first when
 * the banner or the action needs it. bannerAction then opens an in-app page, an external viewer,
 * the charge screen or an episode list.
 */
package com.zalrivel.topviewer.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.BaseActivity;
import com.zalrivel.topviewer.Globals;
import com.zalrivel.topviewer.WebpageActivity;
import com.zalrivel.topviewer.model.BannerItem;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class BannerManager {
    /**
     * Created lazily by sharedInstance, and every later caller gets this same object, so the lists
     * below are shared across the app.
     */
    private static BannerManager _instance = null;
    private ArrayList<BannerItem> _home_swipe_banner = new ArrayList<BannerItem>();
    private ArrayList<BannerItem> _alert_banner = new ArrayList<BannerItem>();
    private ArrayList<BannerItem> _coin_banner = new ArrayList<BannerItem>();
    private ArrayList<BannerItem> _bottom_banner = new ArrayList<BannerItem>();
    private ArrayList<BannerItem> _login_banner = new ArrayList<BannerItem>();
    private ArrayList<BannerItem> _notice_list = new ArrayList<BannerItem>();
    private ArrayList<BannerItem> _floating_items = new ArrayList<BannerItem>();


    public static BannerManager sharedInstance() {
        if ( null == _instance ) {
            _instance = new BannerManager();
        }

        return _instance;
    }

    /**
     * Returns the stored list itself, not a copy, so a later parseBanners call changes what a
     * caller holding it sees.
     */
    public ArrayList<BannerItem> getHomeSwipeBanner() {
        return  _home_swipe_banner;
    }

    /**
     * Does nothing if either argument is null, and the earlier lists stay in place. Each key is
     * parsed and handed to its setter. For two lists the JSON key differs from the field name:
     * floating_banner feeds _floating_items and foot_banner feeds _bottom_banner.
     */
    public void parseBanners(ToptoonRequestManager reqManager, JSONObject obj) {
        if (reqManager == null || obj == null) return;

        ArrayList<BannerItem> banner_list = null;

        banner_list = reqManager.ParseBannerData(obj, "home_swipe_banner");
        set_home_swipe_banner(banner_list);

        banner_list = reqManager.ParseBannerData(obj, "alert_banner");
        set_alert_banner(banner_list);

        banner_list = reqManager.ParseBannerData(obj, "coin_banner");
        set_coin_banner(banner_list);

        banner_list = reqManager.ParseBannerData(obj, "floating_banner");
        set_floating_items(banner_list);

        banner_list = reqManager.ParseBannerData(obj, "foot_banner");
        set_bottom_banner(banner_list);

        banner_list = reqManager.ParseBannerData(obj, "login_banner");
        set_login_banner(banner_list);

        banner_list = reqManager.ParseBannerData(obj, "notice_list");
        set_notice_list(banner_list);
    }

    /**
     * Every setter clears its list before copying, so a null list leaves that banner group empty
     * rather than keeping the old items.
     */
    public void set_home_swipe_banner(ArrayList<BannerItem> banner_list) {
        _home_swipe_banner.clear();
        if (banner_list != null) _home_swipe_banner.addAll(banner_list);
    }

    public void set_alert_banner(ArrayList<BannerItem> banner_list) {
        _alert_banner.clear();
        if (banner_list != null) {
            // One DBAdapter connection is opened for the whole loop and closed after it, rather
            // than once per item.
            DBAdapter dbAdapter = new DBAdapter(AppController.getInstance().getApplicationContext());
            dbAdapter.open();
            // 이미 읽은 테이블인 지 검사하고 없는 것만 추가
            for(BannerItem item : banner_list) {
                if ( !dbAdapter.isExistAlertBannerIdx(item.getIdx()) ) {
                    _alert_banner.add(item);
                }
            }
            dbAdapter.close();
        }
    }

    public void set_coin_banner(ArrayList<BannerItem> banner_list) {
        _coin_banner.clear();
        if (banner_list != null) _coin_banner.addAll(banner_list);
    }

    public void set_bottom_banner(ArrayList<BannerItem> banner_list) {
        _bottom_banner.clear();
        if (banner_list != null) _bottom_banner.addAll(banner_list);
    }

    public void set_notice_list(ArrayList<BannerItem> banner_list) {
        _notice_list.clear();
        if (banner_list != null) _notice_list.addAll(banner_list);
    }

    public void set_floating_items(ArrayList<BannerItem> banner_list) {
        _floating_items.clear();
        if (banner_list != null) _floating_items.addAll(banner_list);
    }

    public void set_login_banner(ArrayList<BannerItem> banner_list) {
        _login_banner.clear();
        if (banner_list != null) _login_banner.addAll(banner_list);
    }

    /**
     * Returns null when the list size equals Globals.DATA_COUNT_NONE; otherwise it returns a
     * uniformly random element. The item stays in the list, so repeated calls can return it again.
     * getFloatingBannerItem, getBottomBanner and getLoginBanner pick the same way from their own
     * lists.
     */
    public BannerItem getAlertBanner() {
        if (Globals.DATA_COUNT_NONE == _alert_banner.size()) {
            return null;
        } else {
            Random rnd = new Random();
            int position = rnd.nextInt(_alert_banner.size());

            return _alert_banner.get(position);
        }
    }

    public ArrayList<BannerItem> get_coin_banner() {
        return _coin_banner;
    }

    public BannerItem getFloatingBannerItem(){
        if (Globals.DATA_COUNT_NONE == _floating_items.size()) {
            return null;
        } else {
            Random rnd = new Random();
            int position = rnd.nextInt(_floating_items.size());

            return _floating_items.get(position);
        }
    }

    /**
     * Removes the first entry that is equal to the argument, so later getBottomBanner calls can no
     * longer pick that entry.
     */
    public void deleteBottomBannerItem(BannerItem bannerItem) {
        _bottom_banner.remove(bannerItem);
    }

    public BannerItem getBottomBanner() {
        if (Globals.DATA_COUNT_NONE == _bottom_banner.size()) {
            return null;
        } else {
            Random rnd = new Random();
            int position = rnd.nextInt(_bottom_banner.size());

            return _bottom_banner.get(position);
        }
    }

    /**
     * Unlike the random getters, this uses up the list from front to back: each call removes and
     * returns index 0. For notices [A, B], calls return A, then B, then null. Only a call that
     * finds the list no larger than Globals.DATA_COUNT_NONE marks notices as shown in
     * AppController.
     */
    public BannerItem getNoticeItem(){
        if (Globals.DATA_COUNT_NONE < _notice_list.size()) {
            BannerItem item = _notice_list.get(0);
            _notice_list.remove(0);

            return item;
        } else {
            AppController.getInstance().setNoticeShown(true);
            return null;
        }
    }

    public BannerItem getLoginBanner() {
        if (Globals.DATA_COUNT_NONE == _login_banner.size()) {
            return null;
        } else {
            Random rnd = new Random();
            int position = rnd.nextInt(_login_banner.size());

            return _login_banner.get(position);
        }
    }

    /**
     * Runs only while AppController reports a current base activity, but the activity passed in is
     * the one that shows the login and runs the action. When the banner needs login and the user
     * is logged out, the action runs only from onLoginSucceed, and a failed login does nothing.
     */
    public static void bannerActionProc(final BaseActivity activity, final BannerItem banner) {
        final BaseActivity baseActivity = AppController.getInstance().getCurrentBaseActivity();
        if (baseActivity != null) {
            if (banner.isCheck_login()) {
                if (!AppController.getLoginUser().isLogin()) {
                    activity.showLogin( new BaseActivity.LoginListener() {
                        @Override
                        public void onLoginSucceed(String msg) {
                            bannerAction(activity, banner);
                        }

                        @Override
                        public void onLoginFailed(String msg) {

                        }
                    });
                } else {
                    bannerAction(activity, banner);
                }
            }
            else {
                bannerAction(activity, banner);
            }
        }
    }
    /**
     * Chooses by getAction_type. Type 1 opens getLink_url in WebpageActivity through the "url"
     * extra, type 2 hands it to any app that views the URI, type 3 opens the charge screen after a
     * login if one is needed, and type 4 passes the link to showEpisodeListProc. Any other value,
     * including 0 and 5, does nothing.
     */
    private static void bannerAction(final BaseActivity activity, final BannerItem banner) {
        if (banner.getAction_type() == 0) { // no action
        }
        else if (1 == banner.getAction_type()) { // inside view
            String urlString = banner.getLink_url();
            Intent i = new Intent(activity, WebpageActivity.class);
            i.putExtra("url", urlString);
            activity.startActivity(i);
        }
        else if (2 == banner.getAction_type()) { // outside browse
            String urlString = banner.getLink_url();
            // Uri.parse does not validate; a link that no installed app opens is left unopened.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        else if (3 == banner.getAction_type()) { // coin charge
            if ( !AppController.getLoginUser().isLogin() ) {
                activity.showLogin(new BaseActivity.LoginListener() {
                    @Override
                    public void onLoginSucceed(String msg) {
                        activity.showChargeActivity(null);
                    }

                    @Override
                    public void onLoginFailed(String msg) {

                    }
                });
            } else {
                activity.showChargeActivity(null);
            }
        }
        else if (4 == banner.getAction_type()) { // episode list of a comic
            activity.showEpisodeListProc(activity, banner.getLink_url());
        }
        else if (5 == banner.getAction_type()) {
        }
    }
}
