/*
 * Robolectric tests of the account flows reached from the main screen's drawer: e-mail login with
 * its checks and failure messages, joining with the terms check, Naver, Google and Facebook login,
 * and logout. Each test starts MainActivity, drives the login dialog by clicking views and idling
 * the main looper, and waits on AppController's login user. The test server's reply for a path can
 * be swapped and then reset with null. Requests are counted from the REQ log lines.
 */
package com.zalrivel.topviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    /** Replies still on their way would reach the next test's app. */
    @After
    public void tearDown() {
        AppController.getInstance().getRequestQueue().cancelAll(request -> true);
    }

    /** Taps the drawer header's login button and returns the login dialog's view. */
    static View openLogin(MainActivity main) throws Exception {
        // While logged out this button opens the dialog; logOut below clicks the same button to
        // log out.
        main.findViewById(R.id.login_tab_button).performClick();
        Host.settle();
        // The dialog fragment is looked up by its tag after Host.settle has run.
        return ((LoginDialog) main.getSupportFragmentManager().findFragmentByTag("LOGIN")).getView();
    }

    static void tap(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as message dialogs, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void fill(View root, String id, String password) {
        ((EditText) root.findViewById(R.id.login_id)).setText(id);
        ((EditText) root.findViewById(R.id.login_pw)).setText(password);
    }

    /** The message of the next message dialog shown, closed after reading. */
    static String message() throws Exception {
        AlertDialog dialog = StartTest.waitForDialog();
        // Dismissed so it does not stay over the login view; the shadow still holds the message
        // afterwards.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    static int requests(String path) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("REQ")) {
            // Only exact URL matches count, so the same path with a query string or another base
            // is not counted.
            n += item.msg.equals("[req-url]http://comics.example/api/" + path) ? 1 : 0;
        }
        return n;
    }

    static void logIn(View login, String id, String password) throws Exception {
        fill(login, id, password);
        tap(login, R.id.login_button);
        // Waits until the user is logged in and the coin count reads 50, the value the e-mail test
        // account carries.
        assertTrue(Host.waitFor(() -> AppController.getLoginUser().isLogin() && AppController.getLoginUser().getCoin() == 50));
    }

    static void logOut(MainActivity main) throws Exception {
        main.findViewById(R.id.login_tab_button).performClick();
        assertTrue(Host.waitFor(() -> !AppController.getLoginUser().isLogin()));
    }

    static WebView webView(View view) {
        // Depth-first: children are searched before the view itself, and the first WebView found
        // is returned, or null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void emailLoginFromDrawerShowsUserAndStoresAutoLogin() throws Exception {
        MainActivity main = StartTest.start(new Intent());
        View login = openLogin(main);
        tap(login, R.id.login_button);
        // A blank e-mail is checked first, then a blank password. Neither check sends a request,
        // as the zero count below confirms.
        assertEquals(main.getString(R.string.msg_empty_email), message());
        fill(login, "adult@comics.example", "");
        tap(login, R.id.login_button);
        assertEquals(main.getString(R.string.msg_empty_password), message());
        assertEquals(0, requests("member/login"));

        fill(login, "adult@comics.example", "wrong");
        tap(login, R.id.login_button);
        // The server's message for wrong credentials is shown as it came.
        assertEquals("Wrong e-mail or password.", message());
        // An empty JSON reply still ends in a dialog; setting null afterwards restores the
        // server's normal answer.
        Host.server().setReply("member/login", "{}");
        tap(login, R.id.login_button);
        AlertDialog failed = StartTest.waitForDialog();
        assertTrue(failed.isShowing());
        failed.dismiss();
        Host.server().setReply("member/login", null);

        // Ticked before the successful login so the e-mail and password are stored for automatic
        // login.
        tap(login, R.id.auto_login_check);
        logIn(login, "adult@comics.example", "adult1234");
        Host.settle();
        // On success the login dialog removes itself.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LOGIN"));
        assertEquals("adult@comics.example", text(main, R.id.login_email));
        assertEquals("50", text(main, R.id.text_coin));
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
        assertTrue(prefs.getBoolean("auto_login", false));
        assertEquals("adult@comics.example", prefs.getString("user_email", null));
        assertEquals("adult1234", prefs.getString("user_password", null));
    }

    @Test
    public void joinTabNeedsTermsRegistersAndLogsIn() throws Exception {
        MainActivity main = StartTest.start(new Intent());
        View login = openLogin(main);
        tap(login, R.id.join_tab_btn);
        // One simulated second lets the switch to the join tab finish before visibilities are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, login.findViewById(R.id.confirm_check_option_layout).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_option_layout).getVisibility());
        // the terms link while no screen is registered as current (paused) opens nothing
        AppController.getInstance().setCurrentBaseActivity(null);
        // With both screens cleared, the terms tap starts nothing; with the main screen set again,
        // it opens the terms url.
        AppController.getInstance().setMainActivity(null);
        tap(login, R.id.terms_of_confirm);
        assertNull(shadowOf(main).getNextStartedActivity());
        AppController.getInstance().setMainActivity(main);
        tap(login, R.id.terms_of_confirm);
        assertEquals(Globals.sharedInstance().urlTerms(), shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        AppController.getInstance().setCurrentBaseActivity(main);
        fill(login, "reader@comics.example", "secret12");
        tap(login, R.id.login_button);
        // Joining with the terms unchecked is refused with a message.
        assertEquals(main.getString(R.string.msg_all_terms_agree), message());

        tap(login, R.id.all_confirm_check_btn);
        tap(login, R.id.login_button);
        assertEquals("This e-mail is already registered.", message());

        // nanoTime makes the address unique on each run, so it is never already registered like
        // the one above.
        String id = "new" + System.nanoTime() + "@comics.example";
        fill(login, id, "secret12");
        tap(login, R.id.login_button);
        assertTrue(Host.waitFor(() -> AppController.getLoginUser().isLogin()));
        // The new member is logged in right after joining, under the entered address.
        assertEquals(id, AppController.getLoginUser().getDisplayId());
    }

    @Test
    public void socialLoginThroughNaverGoogleAndFacebook() throws Exception {
        MainActivity main = StartTest.start(new Intent());
        tap(openLogin(main), R.id.naver_login_button);
        assertTrue(Host.waitFor(() -> AppController.getLoginUser().isLogin()));
        assertEquals("naver.reader@example.com", AppController.getLoginUser().getDisplayId());
        assertEquals("nv", AppController.getLoginUser().getLoginTypeKey());
        // Exactly one social login request is sent for the Naver sign-in.
        assertEquals(1, requests("member/social_login"));
        // The grade text can fill in after the login flag, so it is awaited separately.
        assertTrue(Host.waitFor(() -> "Basic".equals(text(main, R.id.grade_text))));

        // Logging out between providers lets each sign-in start from a guest user.
        logOut(main);
        tap(openLogin(main), R.id.google_login);
        assertTrue(Host.waitFor(() -> AppController.getLoginUser().isLogin()));
        assertEquals("reader@comics.example", AppController.getLoginUser().getDisplayId());
        assertEquals("gg", AppController.getLoginUser().getLoginTypeKey());

        logOut(main);
        // A device grants INTERNET at install, has no ad-id service here, and starts the SDK's screen for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        tap(openLogin(main), R.id.facebook_login);
        // The SDK's screen is built from the intent the tap started, and is told the main screen
        // is its caller, as a start for result would.
        ActivityController<FacebookActivity> facebook = Robolectric.buildActivity(FacebookActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(facebook.get()).setCallingActivity(main.getComponentName());
        facebook.setup();
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Only the dialog's web page is checked: the Facebook mobile host with this app's id as
        // client_id.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://m.facebook.com/"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("client_id=" + main.getString(R.string.facebook_app_id) + "&"));
    }

    @Test
    public void logoutFromDrawerMakesGuestAndReloads() throws Exception {
        MainActivity main = StartTest.start(new Intent());
        logIn(openLogin(main), "adult@comics.example", "adult1234");
        Host.settle();
        // Home loads counted after login settles, used as the baseline for the reload check.
        int homeLoads = requests("home");

        logOut(main);
        assertEquals(main.getString(R.string.msg_logout), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.login), text(main, R.id.login_tab_button_text));
        // A default of true would fail the check if the key were missing, so passing proves false
        // was stored.
        assertFalse(AppController.getInstance().getSharedPreferences().getBoolean("auto_login", true));
        // Logging out makes home load at least once more.
        assertTrue(Host.waitFor(() -> requests("home") > homeLoads));
    }
}
