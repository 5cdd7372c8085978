/*
 * Exercises the main screen's home tab under Robolectric, end to end against the local server that
 * Host restarts before each test. Each test reaches MainActivity by launching LaunchActivity and
 * following the activities it starts. It then drives the home fragment through clicks, synthetic
 * touches and direct refresh-listener calls, and reads results back from view trees, fragment
 * tags, stored preferences and the intents that activities asked to start. Between steps the main
 * looper is run with Host.waitFor or Host.settle, so server replies arriving on other threads get
 * delivered. The static helpers are package-visible, so other test classes in the package can use
 * them.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalrivel.topviewer.adapter.HomeSwipeViewPagerAdapter;
import com.zalrivel.topviewer.google.LaunchActivity;
import com.zalrivel.topviewer.model.BannerItem;
import com.zalrivel.topviewer.model.TeaserItem;
import com.zalrivel.topviewer.util.BannerManager;
import com.zalrivel.topviewer.util.PagerSlidingTabStrip;
import com.zalrivel.topviewer.util.ToptoonRequestManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    @Before
    public void setUp() throws Exception {
        // Restarts the server with its shipped replies and clears the static login user, so a
        // reply override or login from one test never leaks into the next.
        Host.prepareDevice();
    }

    // ---- helpers shared with ListTabsTest ----

    static MainActivity startMain() throws Exception {
        // LaunchActivity starts another activity, which Host.next launches and returns; that
        // activity in turn must ask for MainActivity.
        final Activity splash = Host.next(Host.launch(LaunchActivity.class, new Intent()));
        // peek leaves the intent queued, because Host.next takes it with getNextStartedActivity.
        assertTrue(Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        // Host.next returns null if no start was requested within its wait, so the cast would then
        // yield null rather than throw.
        MainActivity main = (MainActivity) Host.next(splash);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    static MainActivity startMainLoggedIn(String id, String pw) throws Exception {
        // Seeds auto-login before the app starts so MainActivity logs in by itself; commit writes
        // synchronously, so the values are stored before startMain reads them.
        AppController.getInstance().getSharedPreferences().edit().putBoolean("auto_login", true)
                .putInt("login_type", 0).putString("user_email", id).putString("user_password", pw).commit();
        MainActivity main = startMain();
        // Login must already be complete when startMain returns; no extra wait is made for it.
        assertTrue(AppController.getLoginUser().isLogin());
        return main;
    }

    static <T extends Fragment> T tab(final MainActivity main, int pos, Class<T> cls) throws Exception {
        // The strip's first child holds one view per tab, so child pos of that container is the
        // tab at index pos.
        PagerSlidingTabStrip strip = (PagerSlidingTabStrip) main.findViewById(R.id.tabstrip);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(pos).performClick();
        Host.settle();
        // The tag has FragmentPagerAdapter's form, e.g. pos 0 gives "android:switcher:" +
        // R.id.main_pager + ":0"; cast throws if the fragment has another class and returns null
        // if none exists.
        return cls.cast(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + pos));
    }

    /** The intent the activity asked to start (after the session check's reply). */
    static Intent started(final Activity from) throws Exception {
        // Fails the test if nothing was started within Host.waitFor's 500 rounds; the intent is
        // then removed, so a second call returns the next request.
        assertTrue(Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        return shadowOf(from).getNextStartedActivity();
    }

    static void tapRow(RecyclerView list, int child) throws Exception {
        View row = list.getChildAt(child);
        // getLeft and getTop are relative to the list, which is the coordinate space
        // dispatchTouchEvent on the list expects; the point is the row's center.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP at the same point 50 ms after DOWN reads as a tap, not a drag, so the row's click
        // handling runs through the list's own touch path.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A pull gesture ends by calling the listener the fragment set on its refresh layout. */
    static void pull(View root) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        // mListener is SwipeRefreshLayout's private listener field; reading it by reflection skips
        // the drag and spinner animation and calls exactly what a finished pull would call.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    static ArrayList<String> texts(ViewGroup list, int id) {
        ArrayList<String> out = new ArrayList<>();
        // Only rows the list currently holds as children are visited, in child order; rows without
        // a view of that id are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(id);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    static void login(final MainActivity main, String id, String pw) throws Exception {
        // Fails if the login dialog, tagged "LOGIN", does not appear within the wait.
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("LOGIN") != null));
        DialogFragment dlg = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LOGIN");
        assertNotNull(dlg);
        View v = dlg.getView();
        ((EditText) v.findViewById(R.id.login_id)).setText(id);
        ((EditText) v.findViewById(R.id.login_pw)).setText(pw);
        v.findViewById(R.id.login_button).performClick();
        // Settling after login lets replies that follow the login (rebuilt pages, queued actions)
        // land before the caller checks them.
        assertTrue(Host.waitFor(() -> AppController.getLoginUser().isLogin()));
        Host.settle();
    }

    static View teaserPage(HomeFragment home, String title) {
        ViewGroup pager = (ViewGroup) home.getView().findViewById(R.id.pager);
        // Only pages the pager has already created are its children, so a teaser outside the
        // pager's offscreen range is not found and null is returned.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView t = (TextView) pager.getChildAt(i).findViewById(R.id.textView_title);
            // contentEquals compares the displayed CharSequence, so styled text still matches.
            if (title.contentEquals(t.getText())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** Cursors a DBAdapter method opened and left open (Robolectric keeps each open cursor's close guard). */
    static int openCursors(String dbMethod) {
        int open = 0;
        // Each close-guard error carries the stack of the code that opened the resource and did
        // not close it before it was collected.
        for (Throwable t : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // endsWith matches DBAdapter in any package; break counts each error once even if
                // the method appears twice in its stack.
                if (e.getClassName().endsWith(".DBAdapter") && e.getMethodName().equals(dbMethod)) {
                    open++;
                    break;
                }
            }
        }
        return open;
    }

    static HomeFragment home(MainActivity main) {
        // Page 0 of the main pager; no wait is made, so this is null before the pager has created
        // it.
        return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":0");
    }

    // ---- J10 ----

    @Test
    public void homeBuildsTeasersBannersRowsAndReloadsOnPull() throws Exception {
        MainActivity main = startMain();
        final HomeFragment home = home(main);
        final View root = home.getView();
        final LinearLayout statics = (LinearLayout) root.findViewById(R.id.static_layout);
        // The static area holds two children once home data is built: the teaser pager at 0 and
        // the coin banner image at 1.
        assertTrue(Host.waitFor(() -> statics.getChildCount() == 2));

        // teaser pager: server's default type (7, popular) is checked; the type radios refill it
        final ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        assertTrue(((RadioButton) root.findViewById(R.id.button_popular)).isChecked());
        assertEquals(6, pager.getAdapter().getCount());
        // Auto-advance is checked by waiting for one step past the starting page; the wait of
        // about ten seconds covers one timer period.
        final int first = pager.getCurrentItem();
        assertTrue(Host.waitFor(() -> pager.getCurrentItem() == first + 1));
        root.findViewById(R.id.button_completion).performClick();
        Host.settle();
        // The completion radio reloads the pager with that type's teasers, one item here.
        assertEquals(1, pager.getAdapter().getCount());
        assertNotNull(teaserPage(home, "Finished: Last Summer"));

        // coin banner under the pager, today row, theme rows
        assertTrue(statics.getChildAt(1) instanceof ImageView);
        ViewGroup dynamic = (ViewGroup) root.findViewById(R.id.dynamic_layout);
        // Four dynamic rows: child 0 is the today list, child 1 a header, child 2 a theme list;
        // child 3 is only counted.
        assertEquals(4, dynamic.getChildCount());
        assertEquals("[달빛 정원, Iron Wolves]", texts((ViewGroup) dynamic.getChildAt(0).findViewById(R.id.recycler_view), R.id.title).toString());
        assertEquals("Night reads", ((TextView) dynamic.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("[Last Summer, Old Letters]", texts((ViewGroup) dynamic.getChildAt(2).findViewById(R.id.recycler_view), R.id.title).toString());
        ((ViewGroup) dynamic.getChildAt(0).findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        assertEquals("iron_wolves", started(main).getStringExtra("comic_key"));
        ((ViewGroup) dynamic.getChildAt(2).findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        assertEquals("old_letters", started(main).getStringExtra("comic_key"));

        // floating banner shows; its close hides it and keeps it hidden
        View floating = main.findViewById(R.id.floating_banner_layout);
        assertEquals(View.VISIBLE, floating.getVisibility());
        main.findViewById(R.id.floating_banner_close_btn).performClick();
        assertEquals(View.GONE, floating.getVisibility());
        // The close state is stored in preferences, which is what keeps the banner hidden after a
        // reload.
        assertTrue(AppController.getInstance().getSharedPreferences().getBoolean("hide_floating_banner", false));

        // pull to refresh asks banners and home again and rebuilds the page
        final View oldTeasers = statics.getChildAt(0);
        pull(root);
        assertTrue(Host.waitFor(() -> statics.getChildCount() == 2 && statics.getChildAt(0) != oldTeasers));
        assertEquals(4, dynamic.getChildCount());
        // Called directly after the reload so the stored hide flag, not the earlier click, is what
        // keeps the banner gone.
        main.updateFloatingBanner();
        assertEquals(View.GONE, floating.getVisibility());
        // No cursor opened by isExistAlertBannerIdx may be left open after the reloads.
        assertEquals(0, openCursors("isExistAlertBannerIdx"));
    }

    @Test
    public void failedHomeReplyLeavesThePageReadyToPullAgain() throws Exception {
        // A reply with ret false makes the home build fail; startMain still completes and the
        // static area stays empty.
        Host.server().setReply("home", "{\"ret\":false}");
        MainActivity main = startMain();
        final LinearLayout statics = (LinearLayout) home(main).getView().findViewById(R.id.static_layout);
        assertEquals(0, statics.getChildCount());
        // null drops the override, so the pull gets the served home data and fills the page.
        Host.server().setReply("home", null);
        pull(home(main).getView());
        assertTrue(Host.waitFor(() -> statics.getChildCount() == 2));
    }

    @Test
    public void teaserTimerAndHomeRepliesStopWithTheScreen() throws Exception {
        // Built directly rather than through startMain, so the controller can drive the lifecycle
        // down to destroy.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        final View root = home(main.get()).getView();
        assertTrue(Host.waitFor(() -> ((LinearLayout) root.findViewById(R.id.static_layout)).getChildCount() == 2));
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        int shown = pager.getCurrentItem();
        main.pause().stop().destroy();
        // Sleeping one timer period after destroy, then settling, gives a still-running timer the
        // chance to move the pager; an unchanged page means it stopped.
        Thread.sleep(6500); // the timer's period
        Host.settle();
        assertEquals(shown, pager.getCurrentItem());

        // a pull whose replies come after the screen is gone
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        final View again = home(main.get()).getView();
        assertTrue(Host.waitFor(() -> ((LinearLayout) again.findViewById(R.id.static_layout)).getChildCount() == 2));
        // With the queue stopped, the pull's requests wait until the screen is destroyed, so their
        // replies arrive for a screen that is gone.
        AppController.getInstance().getRequestQueue().stop();
        pull(again);
        main.pause().stop().destroy();
        AppController.getInstance().getRequestQueue().start();
        // The count is taken after the queue restarts; the settle that follows delivers the late
        // replies, which must not fail the run.
        assertEquals(3, AccountTest.requests("banners"));
        Host.settle();
    }

    // ---- J23 ----

    @Test
    public void noticeShowsAfterBannersAndDontShowAgainIsStored() throws Exception {
        MainActivity main = startMain();
        // The notice dialog, tagged "NOTICE", is already showing when startMain returns, after the
        // banners reply.
        DialogFragment notice = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NOTICE");
        assertNotNull(notice);
        View v = notice.getView();
        ((CheckBox) v.findViewById(R.id.notice_check)).setChecked(true);
        ((Button) v.findViewById(R.id.notice_close_button)).performClick();
        Host.settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("NOTICE"));
        // Checking the box before closing stores the notice's value under refused_notice2.
        assertEquals("8", AppController.getInstance().getSharedPreferences().getString("refused_notice2", ""));
        assertTrue(AppController.getInstance().isNoticeShown());

        // leave the app through Back and start it again: the stored notice is not shown
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(main.isFinishing());
        // Preferences survive within the test, so a second start finds the stored refusal and
        // shows no notice, though it still marks the notice as handled.
        MainActivity again = startMain();
        assertTrue(Host.waitFor(() -> AppController.getInstance().isNoticeShown()));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("NOTICE"));
    }

    // ---- J11 ----

    @Test
    public void teaserTapsOpenTheirTargetsAndHeartAsksLoginFirst() throws Exception {
        MainActivity main = startMain();
        final HomeFragment home = home(main);
        assertTrue(Host.waitFor(() -> teaserPage(home, "Moonlight every Monday") != null));

        // 4: episode list of the teaser's comic
        teaserPage(home, "Moonlight every Monday").performClick();
        assertEquals("moon_garden", started(main).getStringExtra("comic_key"));

        // heart as a guest: login first, then the heart's toggle is sent (no episode list is open)
        final View guestPage = teaserPage(home, "Moonlight every Monday");
        guestPage.findViewById(R.id.button_heart).performClick();
        login(main, "reader@comics.example", "reader1234");
        assertTrue(Host.waitFor(() -> teaserPage(home, "Moonlight every Monday") != null
                && teaserPage(home, "Moonlight every Monday") != guestPage));
        // First teaser of type 7, the popular list checked by default; its favor flag is what the
        // heart toggles.
        final TeaserItem moon = AppController.getInstance().getTeaserItems(7).get(0);
        assertTrue(Host.waitFor(() -> moon.isFavor()));
        final View heart = teaserPage(home, "Moonlight every Monday").findViewById(R.id.button_heart);
        heart.performClick();
        assertTrue(Host.waitFor(() -> !moon.isFavor()));
        // The heart's drawable is checked through the resource it was made from, off after the
        // first toggle.
        assertEquals(R.drawable.ic_teaser_favor_off, shadowOf(((ImageView) heart).getDrawable()).getCreatedFromResId());
        heart.performClick();
        assertTrue(Host.waitFor(() -> moon.isFavor()));
        assertEquals(R.drawable.ic_teaser_favor_on, shadowOf(((ImageView) heart).getDrawable()).getCreatedFromResId());

        // 3: coin charge
        teaserPage(home, "Charge event").performClick();
        assertEquals(CoinChargeActivity.class.getName(), started(main).getComponent().getClassName());

        // 1 web page, 2 browser (the served teasers have none: items as the home parser makes them)
        ArrayList<TeaserItem> links = new ToptoonRequestManager().ParseHomeData(new JSONArray(
                "[{\"link_target\":1,\"link_url\":\"http://comics.example/web/event\"},{\"link_target\":2,\"link_url\":\"http://comics.example/web/out\"}]"));
        HomeSwipeViewPagerAdapter adapter = (HomeSwipeViewPagerAdapter) ((ViewPager) home.getView().findViewById(R.id.pager)).getAdapter();
        adapter.teaserActionProc(links.get(0));
        Intent page = started(main);
        assertEquals(WebpageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://comics.example/web/event", page.getStringExtra("url"));
        adapter.teaserActionProc(links.get(1));
        Intent browser = started(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://comics.example/web/out", browser.getDataString());
    }

    // ---- J12 ----

    @Test
    public void bannerTapsRunTheirTargetsAndAskLoginWhenMarked() throws Exception {
        MainActivity main = startMain();
        final LinearLayout statics = (LinearLayout) home(main).getView().findViewById(R.id.static_layout);
        // Waiting for the home build ensures the banners reply has also arrived.
        assertTrue(Host.waitFor(() -> statics.getChildCount() == 2));

        // floating banner: _self opens the web page and the banner goes
        main.findViewById(R.id.floating_banner_img).performClick();
        Intent page = started(main);
        assertEquals(WebpageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://comics.example/web/event", page.getStringExtra("url"));
        // Tapping the floating banner also hides its layout.
        assertEquals(View.GONE, main.findViewById(R.id.floating_banner_layout).getVisibility());

        // coin banner: _payment with check_login, so login first, then the charge screen
        statics.getChildAt(1).performClick();
        Host.settle();
        // As a guest, the login-marked banner starts nothing and opens the login dialog instead.
        assertNull(shadowOf(main).peekNextStartedActivity());
        login(main, "reader@comics.example", "reader1234");
        // After login, the pending banner action goes on to the charge screen without a second
        // tap.
        assertEquals(CoinChargeActivity.class.getName(), started(main).getComponent().getClassName());

        // _webtoon_eplist (the served home swipe banner, whose pager nothing shows) and _blank
        BannerItem eplist = BannerManager.sharedInstance().getHomeSwipeBanner().get(0);
        BannerManager.bannerActionProc(main, eplist);
        assertEquals("moon_garden", started(main).getStringExtra("comic_key"));
        // ParseBannerData takes the object and the key under result ("b" here) and returns that
        // key's banners.
        BannerItem blank = new ToptoonRequestManager().ParseBannerData(new JSONObject(
                "{\"result\":{\"b\":[{\"idx\":9,\"link_url\":\"http://comics.example/web/out\",\"target\":\"_blank\",\"check_login\":0,"
                        + "\"description\":{\"desc\":\"\",\"color\":1,\"icon1\":false,\"icon2\":false,\"icon3\":false,\"icon4\":false}}]}}"), "b").get(0);
        BannerManager.bannerActionProc(main, blank);
        Intent browser = started(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://comics.example/web/out", browser.getDataString());
    }

    @Test
    public void outsideBannerWhoseLinkNoAppOpensStaysOnTheMainScreen() throws Exception {
        // A floating banner whose link is empty, with target _blank, so the browser intent it
        // builds resolves to no activity.
        Host.server().setReply("banners", "{\"ret\":true,\"result\":{\"floating_banner\":[{\"idx\":5,\"img_path\":\"/img/banner/float.png\","
                + "\"link_url\":\"\",\"target\":\"_blank\",\"check_login\":0,\"description\":{\"desc\":\"Event\",\"color\":1}}]}}");
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.floating_banner_layout).getVisibility());
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent no
        // activity resolves, so the banner tap must handle that and keep the main screen alive.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // as on a device: an intent no app takes is refused
        main.findViewById(R.id.floating_banner_img).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.floating_banner_layout).getVisibility());
        assertFalse(main.isFinishing());
    }

    // ---- J20 ----

    @Test
    public void recentStripListsReadComicsAndOpensOne() throws Exception {
        // Logged in, the recent menu must be visible; its list fills from a server reply, hence
        // the wait for two rows.
        final MainActivity main = startMainLoggedIn("adult@comics.example", "adult1234");
        View recentButton = main.findViewById(R.id.recent_menu);
        assertEquals(View.VISIBLE, recentButton.getVisibility());
        recentButton.performClick();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recent_comic_list);
        assertTrue(Host.waitFor(() -> list.getChildCount() == 2));
        assertEquals("[Iron Wolves, 달빛 정원]", texts(list, R.id.title).toString());
        // A synthetic tap goes through the list's touch path; the first row here is the comic read
        // most recently, as the order checked above shows.
        tapRow(list, 0);
        assertEquals("iron_wolves", started(main).getStringExtra("comic_key"));
    }
}
