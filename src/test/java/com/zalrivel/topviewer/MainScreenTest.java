/*
 * Robolectric tests for the main screen's extras: the adult-type switch, the drawer, the review
 * prompt, push registration, offline taps and Back. Static helpers start the app through the
 * launch screen, with auto-login stored in shared preferences when credentials are given. Started
 * intents are taken off the application's queue in order, so each test must consume them in the
 * order the app starts them. Dialog and drawer helpers wait or let simulated time pass before
 * reading state, because the app posts that work to the main looper.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalrivel.topviewer.google.LaunchActivity;
import com.zalrivel.topviewer.model.DrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's extras: adult switch (J21), drawer (J22), review prompt (J24), push (J25), Back (J26). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Credentials the test server accepts: an adult account, and a reader whom the app treats as
     * not adult-verified, as the verification tests show.
     */
    static final String ADULT = "adult@comics.example", ADULT_PW = "adult1234";
    static final String READER = "reader@comics.example", READER_PW = "reader1234";

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    /** Starts the app from the launcher; with an id, as a user whose auto-login is stored. */
    static MainActivity start(String id, String pw) throws Exception {
        if (id != null) {
            // Written with commit, which is synchronous, so the app reads the stored auto-login
            // when it starts.
            AppController.getInstance().getSharedPreferences().edit().putBoolean("auto_login", true).putInt("login_type", 1)
                    .putString("user_email", id).putString("user_password", pw).commit();
        }
        Host.next(Host.launch(LaunchActivity.class, new Intent()));
        // The launch screen is driven first. The main activity is then built from the next started
        // intent, which must be a MainActivity or the cast fails.
        return (MainActivity) launch(started());
    }

    /** The tstore build: the same code run under the tstore package type, which AppController takes from the package name. */
    static void tstoreBuild() throws Exception {
        // The package type lives in a private field of the AppController singleton, so reflection
        // sets it for the rest of the test. It is called before start so the screens are built as
        // the tstore build.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
        Field type = AppController.class.getDeclaredField("_package_type");
        type.setAccessible(true);
        type.set(AppController.getInstance(), Globals.PackageType.TSTORE_PACKAGE);
    }

    static Activity launch(Intent intent) throws Exception {
        // The intent must name an explicit component, or getComponent returns null and this
        // throws.
        return Host.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Waits for the next activity start and takes it off the queue. */
    static Intent started() throws Exception {
        // Peeking polls without consuming; only once an intent is queued is it taken off, so a
        // slow start isn't missed.
        assertTrue(Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent started(Class<?> cls) throws Exception {
        Intent i = started();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Lets simulated time pass, with frames drawn (scrollers and drawers settle). */
    static void frames(BaseActivity activity, int ms) throws Exception {
        // Time moves in 20 ms steps: 600 ms gives 30 steps, and a value that is not a multiple of
        // 20 rounds up. computeScroll is called each step because no real frames are drawn to
        // advance the drawer's scroller.
        for (int t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            if (drawer != null)
                drawer.computeScroll();
        }
        Host.settle();
    }

    static DialogFragment dialog(BaseActivity activity, String tag) throws Exception {
        // If the fragment never appears, this returns null and the cast passes it on to the
        // caller.
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Fills and sends the LoginDialog the activity shows. */
    static void login(BaseActivity activity, String id, String pw) throws Exception {
        View view = dialog(activity, "LOGIN").getView();
        ((EditText) view.findViewById(R.id.login_id)).setText(id);
        ((EditText) view.findViewById(R.id.login_pw)).setText(pw);
        view.findViewById(R.id.login_button).performClick();
        // Fails unless the login actually succeeds; settling afterwards lets the screens react to
        // the new user.
        assertTrue(Host.waitFor(() -> AppController.getLoginUser().isLogin()));
        Host.settle();
    }

    static AlertDialog alert() throws Exception {
        // After a timeout, this may return a dialog that isn't showing, or null.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        Host.settle();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void openDrawer(MainActivity main) throws Exception {
        main.findViewById(R.id.toolbar_menu).performClick();
        // 600 ms of frames lets the drawer finish sliding before its open state is asserted.
        frames(main, 600);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    /**
     * Matches rows by menu type, not by position, and skips rows that aren't DrawerItem. It fails
     * with an AssertionError if no row has that type.
     */
    static void tapDrawerItem(MainActivity main, int menuType) {
        ListView list = (ListView) main.findViewById(R.id.drawer_list);
        for (int pos = 0; pos < list.getCount(); pos++) {
            Object item = list.getItemAtPosition(pos);
            if (item instanceof DrawerItem && ((DrawerItem) item).getMenu_type() == menuType) {
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
                return;
            }
        }
        throw new AssertionError("no drawer item " + menuType);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void adultSwitchAsksGuestToLogInAndNonAdultToVerify() throws Exception {
        // The tstore build is set before start, so the adult-type radio bar is shown.
        tstoreBuild();
        MainActivity main = start(null, null);
        RadioButton normal = (RadioButton) main.findViewById(R.id.btn_adult_type_normal);
        RadioButton completion = (RadioButton) main.findViewById(R.id.btn_adult_type_completion);
        RadioButton adult = (RadioButton) main.findViewById(R.id.btn_adult_type_adult);
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_adult_type).getVisibility());

        // A guest tapping adult stays on normal and gets the login dialog, which the reader then
        // fills in.
        adult.performClick();
        assertTrue(normal.isChecked());
        login(main, READER, READER_PW);

        // For a non-adult user, completion also stays on normal and opens the adult-verification
        // page.
        completion.performClick();
        assertTrue(normal.isChecked());
        Intent auth = started(WebpageActivity.class);
        assertEquals(Globals.sharedInstance().urlAdultAuth(), auth.getStringExtra("url"));
        WebpageActivity page = Host.launch(WebpageActivity.class, auth);
        // The page's script bridge reports a verified result, then asks to close. The page's
        // result code is then fed back to the main screen, which marks the user as adult.
        PagesTest.bridge(page, "setAndroidAdultResult", "1");
        PagesTest.bridge(page, "setAndroidClose", "");
        assertTrue(page.isFinishing());
        shadowOf(main).receiveResult(auth, shadowOf(page).getResultCode(), null);
        assertTrue(AppController.getLoginUser().isAdultUser());
        // The flags from these asserts: completion is 2, adult is 1 and normal is 3. Each switch
        // to completion or adult empties the home themes and then reloads them.
        assertEquals(2, AppController.getLoginUser().getUser_adult_type_flag());
        assertTrue(AppController.getInstance().getHomeThemeItems().isEmpty());
        assertTrue(Host.waitFor(() -> !AppController.getInstance().getHomeThemeItems().isEmpty()));

        adult.performClick();
        assertEquals(1, AppController.getLoginUser().getUser_adult_type_flag());
        assertTrue(AppController.getInstance().getHomeThemeItems().isEmpty());
        assertTrue(Host.waitFor(() -> !AppController.getInstance().getHomeThemeItems().isEmpty()));
        normal.performClick();
        assertEquals(3, AppController.getLoginUser().getUser_adult_type_flag());
    }

    @Test
    public void drawerCouponOnTheTstoreBuildAsksANonAdultToVerify() throws Exception {
        tstoreBuild();
        MainActivity main = start(READER, READER_PW);
        openDrawer(main);
        // Drawer menu type 2 on the tstore build asks a non-adult to verify before going on.
        tapDrawerItem(main, 2);
        AlertDialog ask = alert();
        assertEquals(main.getString(R.string.msg_need_adult_question), message(ask));
        click(ask, DialogInterface.BUTTON_POSITIVE);
        Intent auth = started(WebpageActivity.class);
        assertEquals(Globals.sharedInstance().urlAdultAuth(), auth.getStringExtra("url"));
        assertTrue(auth.getBooleanExtra("is_adult_authorize", false));
    }

    @Test
    public void drawerShowsTheUserAndEachItemDoesItsAction() throws Exception {
        MainActivity main = start(ADULT, ADULT_PW);
        // Sessions are expired and the mileage is zeroed locally, so the wait below passes only
        // once the drawer shows the server's value of 120.
        Host.server().expireSessions();
        AppController.getLoginUser().setMileage(0);
        main.updateUserInfo();
        openDrawer(main);
        assertTrue(Host.waitFor(() -> "120".equals(text(main, R.id.text_mile_coin))));
        assertEquals(ADULT, text(main, R.id.login_email));
        assertEquals("Gold", text(main, R.id.grade_text));

        ListView list = (ListView) main.findViewById(R.id.drawer_list);
        // Row 0 is clicked by position and must start no activity; otherwise the favourites check
        // below would take the wrong intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        tapDrawerItem(main, 9);
        assertNotNull(started(FavoritesActivity.class));
        tapDrawerItem(main, 10);
        assertNotNull(started(PurchasedActivity.class));
        tapDrawerItem(main, 11);
        assertNotNull(started(CoinChargeActivity.class));
        // Each drawer menu type is paired with the page url at the same index in the array below.
        int[] pages = { 12, 7, 5, 6 };
        String[] urls = { Globals.sharedInstance().urlMessage(), Globals.sharedInstance().urlWebMyPage(),
                Globals.sharedInstance().urlFaq(), Globals.sharedInstance().urlEmail() };
        for (int i = 0; i < pages.length; i++) {
            tapDrawerItem(main, pages[i]);
            assertEquals(urls[i], started(WebpageActivity.class).getStringExtra("url"));
        }
        tapDrawerItem(main, 4);
        assertNotNull(dialog(main, "COMMENT"));
        tapDrawerItem(main, 8);
        assertNotNull(started(SettingActivity.class));
        Host.settle();
        // After settling, nothing else is queued, so each tap started at most one screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void reviewPromptOnEveryThirdLoginLaunchWritesAReview() throws Exception {
        // The counter starts at 2, so this login makes it 3 and brings up the rating prompt.
        AppController.getInstance().getSharedPreferences().edit().putInt("launch_and_login", 2).commit();
        MainActivity main = start(null, null);
        main.findViewById(R.id.login_tab_button).performClick();
        login(main, ADULT, ADULT_PW);
        frames(main, 1200);
        assertEquals(3, AppController.getInstance().getSharedPreferences().getInt("launch_and_login", 0));
        AlertDialog prompt = alert();
        assertEquals("Would you rate the app?", message(prompt));
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        View review = dialog(main, "REVIEW").getView();
        ((EditText) review.findViewById(R.id.content)).setText("A fine app to read comics with.");
        review.findViewById(R.id.yes_button).performClick();
        // The review counts as sent once review_finished is stored; only then does the thank-you
        // alert show.
        assertTrue(Host.waitFor(() -> AppController.getInstance().getSharedPreferences().getBoolean("review_finished", false)));
        assertEquals("Thank you for your review.", message(alert()));
    }

    @Test
    public void reviewPromptOpensBrowserOrWebPage() throws Exception {
        MainActivity main = start(READER, READER_PW);
        String address = "http://comics.example/web/review_app";
        // Review type 2 makes a positive answer open the address in a browser intent. Type 3 opens
        // the same address in WebpageActivity instead.
        Host.server().setReviewType(2);
        main.reviewWriteProc();
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(address, browser.getDataString());
        Host.server().setReviewType(3);
        main.reviewWriteProc();
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(address, started(WebpageActivity.class).getStringExtra("url"));
        Host.server().setReviewType(1);
    }

    @Test
    public void pushIdIsSentAtMostOnceADay() throws Exception {
        MainActivity main = start(ADULT, ADULT_PW);
        android.content.SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
        assertTrue(Host.waitFor(() -> prefs.getBoolean("registed_device", false)));
        assertEquals(GoogleCloudMessaging.getInstance(main).register(), prefs.getString("registration_id", ""));
        // Times are stored in seconds; the first registration must be stamped within a minute of
        // now.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(prefs.getLong("device_registed_seconds", 0) - now) < 60);

        // One hour ago (3600 s) is within a day, so the second start keeps the stamp. 90000 s is
        // more than a day (86400 s), so the third start sends the id again and moves the stamp up
        // to now.
        prefs.edit().putLong("device_registed_seconds", now - 3600).commit();
        start(ADULT, ADULT_PW);
        Host.settle();
        assertEquals(now - 3600, prefs.getLong("device_registed_seconds", 0));
        prefs.edit().putLong("device_registed_seconds", now - 90000).commit();
        start(ADULT, ADULT_PW);
        assertTrue(Host.waitFor(() -> prefs.getLong("device_registed_seconds", 0) >= now));
    }

    @Test
    public void comicTappedWhileOfflineStillEndsTheSessionCheck() throws Exception {
        MainActivity main = start(ADULT, ADULT_PW);
        ViewGroup dynamic = (ViewGroup) HomeTabTest.home(main).getView().findViewById(R.id.dynamic_layout);
        assertTrue(Host.waitFor(() -> dynamic.getChildCount() > 0));
        // The server is stopped after the home sections load. Tapping the first comic of the first
        // section then shows the invalid-response alert and still starts the episode screen.
        Host.server().stop();
        ((ViewGroup) dynamic.getChildAt(0).findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        assertEquals(main.getString(R.string.msg_invalid_server_response), message(alert()));
        assertEquals(EpisodeLoadingActivity.class.getName(), HomeTabTest.started(main).getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        MainActivity main = start(null, null);
        // Only a key-down event is sent; it is enough to bring up the exit question. Negative
        // keeps the activity and positive finishes it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = alert();
        assertEquals(main.getString(R.string.msg_exit), message(ask));
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
