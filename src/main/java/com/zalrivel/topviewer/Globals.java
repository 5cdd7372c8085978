/*
 * Holds app-wide constants, a lazily created shared instance and the server addresses. Each API
 * address is built by api() and each web page by web(), and both prefix uriServer(), so the base
 * address is set in one place. sendGoogleAnalyticsScreenName reports one screen view to the common
 * tracker and to the package tracker that AppController hands out, skipping any tracker that is
 * null.
 */
package com.zalrivel.topviewer;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * App-wide constants and the server's addresses: every API and web page the app calls is
 * built here from uriServer().
 */
public class Globals {
    /**
     * Distribution variants; declaration order fixes their ordinal values, from GOOGLE_PACKAGE at
     * 0 to JAPAN_PACKAGE at 3.
     */
    public enum PackageType {
        GOOGLE_PACKAGE,
        TSTORE_PACKAGE,
        TAIWAN_PACKAGE,
        JAPAN_PACKAGE
    }

    /**
     * Zero markers for counts and string lengths; LockscreenActivity compares a typed passcode's
     * length with STRING_LENGTH_EMPTY to ignore empty input.
     */
    public static final int DATA_COUNT_NONE = 0;
    public static final int STRING_LENGTH_EMPTY = 0;

    // indexes of the weekday buttons (today, monday .. sunday), also the server's comic_weekly codes
    public static final int WEEKDAY_TODAY = 0;
    public static final int WEEKDAY_MONDAY = 1;
    public static final int WEEKDAY_TUESDAY = 2;
    public static final int WEEKDAY_WEDNESDAY = 3;
    public static final int WEEKDAY_THURSDAY = 4;
    public static final int WEEKDAY_FRIDAY = 5;
    public static final int WEEKDAY_SATURDAY = 6;
    public static final int WEEKDAY_SUNDAY = 7;

    /**
     * Created by the first sharedInstance call and kept in this static field from then on.
     */
    private static Globals _instance = null;

    public static Globals sharedInstance() {
        if ( null == _instance ) {
            _instance = new Globals();
        }

        return _instance;
    }

    /**
     * Each tracker is handled separately, so a null common tracker still lets the package tracker
     * get the hit, and the other way round.
     */
    public void sendGoogleAnalyticsScreenName(String screenName) {
        AppController controller = AppController.getInstance();
        sendScreenName(controller.getTrackerForCommon(), screenName);
        sendScreenName(controller.getTrackerForPackage(), screenName);
    }

    private void sendScreenName(Tracker tracker, String screenName) {
        if(tracker == null) {
            return;
        }
        // The screen name is set on the tracker first because the screen view hit built next
        // carries the tracker's current screen name.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Base of every address below except uriHelpCenter; changing it moves all API and web URLs
     * together.
     */
    public String uriServer() { return "http://comics.example"; }
    public String uriHelpCenter() { return "tel:15880000"; }
    /**
     * Built by hand, but equal to what api("log") would return.
     */
    public String uriApiLogServer() { return uriServer() + "/api/log"; }

    /**
     * For example urlLogin() passes member/login and gets the base followed by /api/member/login;
     * web() does the same with /web/.
     */
    private String api(String path) { return uriServer() + "/api/" + path; }
    private String web(String path) { return uriServer() + "/web/" + path; }

    // member
    public String urlLogin() { return api("member/login"); }
    public String urlSocialLogin() { return api("member/social_login"); }
    public String urlLogout() { return api("member/logout"); }
    public String urlCheckSession() { return api("member/check_session"); }
    public String urlJoin() { return api("member/join"); }
    public String urlUserCoin() { return api("member/coin"); }
    public String urlDeviceRegist() { return api("member/device"); }
    public String urlEventCoin() { return api("member/event_coin"); }
    public String urlAdultAuthMsg() { return api("member/adult_auth_msg"); }

    // lists
    public String urlHome() { return api("home"); }
    public String urlBanners() { return api("banners"); }
    public String urlNotices() { return api("notices"); }
    public String urlRecent() { return api("recent"); }
    public String urlWebtoon() { return api("webtoon"); }
    public String urlCompletion() { return api("completion"); }
    public String urlPublication() { return api("publication"); }
    public String urlRanking() { return api("ranking"); }
    public String urlFree() { return api("free"); }
    public String urlSubscription() { return api("subscription"); }
    /**
     * The trailing slash leaves the path open for a segment added after it, as do urlEpisodeList,
     * urlEpisodeList_v2 and urlEpisodeImages.
     */
    public String urlSearch() { return api("search/"); }
    public String urlPurchased() { return api("purchased"); }
    public String urlFavorites() { return api("favorites"); }
    public String urlFavoriteSet() { return api("favorite_set"); }

    // episodes
    public String urlEpisodeList() { return api("episode_list/"); }
    public String urlEpisodeList_v2() { return api("episode_list_v2/"); }
    public String urlEpisodeImages() { return api("episode_images/"); }
    public String urlRating() { return api("rating"); }
    /**
     * The episode index goes into the path: index 42 gives the base followed by /api/sticker/42.
     */
    public String urlStickerCallback(int episodeIdx) { return api("sticker/" + episodeIdx); }
    public String urlEpisodeRegistFeedback() { return api("episode_feedback"); }

    // etc
    public String urlVersionCheck() { return api("version"); }
    public String urlReviewCheck() { return api("review_check"); }
    public String urlRegistReview() { return api("review"); }
    public String urlRegistFeedback() { return api("feedback"); }

    // billing: the store name is appended by the callers
    public String urlBillingInfo() { return api("billing/info"); }
    public String urlBillingEventInfo() { return api("billing/event_info"); }
    public String urlBillingVerifyCallback() { return api("billing/verify"); }
    public String urlBillingCallback() { return api("billing/callback"); }

    // web pages
    public String urlWebCharge() { return web("charge"); }
    public String urlWebViewFree() { return web("free"); }
    public String urlWebMyPage() { return web("mypage"); }
    public String urlTerms() { return web("terms"); }
    public String urlPrivacy() { return web("privacy"); }
    public String urlMobileCoupon() { return web("coupon"); }
    public String urlMCoinCharge() { return web("mileage"); }
    public String urlPointPark() { return web("point_park"); }
    public String urlAdultAuth() { return web("adult_auth"); }
    public String urlMessage() { return web("message"); }
    public String urlFaq() { return web("faq"); }
    public String urlEmail() { return web("email"); }
}
