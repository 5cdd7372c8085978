/*
 * Drives the app's start-up path in Robolectric: the launcher activity, then SplashActivity, then
 * MainActivity, including a refused permission, an offered update, stored auto-login and server
 * replies that lack fields. follow and start move from one activity to the next by waiting for a
 * pending start, and waitForDialog and tap drive the splash dialogs. Each test begins with
 * Host.prepareDevice and ends by cancelling every queued request. Server behaviour is switched
 * through Host.server(), and the update flag is reset in a finally block so later tests see the
 * default reply.
 */
package com.zalrivel.topviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.zalrivel.topviewer.google.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    /** Replies still on their way would reach the next test's app. */
    @After
    public void tearDown() {
        // The predicate accepts every request, so nothing is filtered by tag and the whole queue
        // is emptied.
        AppController.getInstance().getRequestQueue().cancelAll(request -> true);
    }

    /** Waits until the activity starts another, then starts that one as the system would. */
    static Activity follow(Activity from) throws Exception {
        // Both the activity and the application are checked, because a start issued through either
        // context is recorded only on that context's shadow.
        Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Host.next(from);
    }

    static MainActivity start(Intent intent) throws Exception {
        // The launcher must hand over to SplashActivity first; the assertion fails the test if it
        // jumps straight elsewhere.
        Activity splash = follow(Host.launch(LaunchActivity.class, intent));
        assertTrue(splash instanceof SplashActivity);
        // The cast throws ClassCastException if the splash leads to any screen other than
        // MainActivity.
        return (MainActivity) follow(splash);
    }

    static AlertDialog waitForDialog() throws Exception {
        // Requiring isShowing keeps a dialog that was already dismissed from ending the wait.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted, such as a dismissal or a
        // startActivity, before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherReachesMainScreenWithTabs() throws Exception {
        MainActivity main = start(new Intent());
        // The session cookie is later read from this default handler by sessionCookie, which casts
        // it to CookieManager.
        assertTrue(CookieHandler.getDefault() instanceof CookieManager);
        assertTrue(AppController.getInstance().getTrackerForCommon().getScreens().contains("MainActivity"));
        assertEquals(7, ((ViewPager) main.findViewById(R.id.main_pager)).getAdapter().getCount());
    }

    @Test
    public void refusedPermissionOpensAppSettingsOrEnds() throws Exception {
        // With GET_ACCOUNTS denied, the splash has to ask for permissions and report the result to
        // onRequestPermissionsResult.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        SplashActivity splash = Host.launch(SplashActivity.class, new Intent());
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so the first two requested
        // permissions are granted and the third is refused.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0, 0, -1 });
        AlertDialog dialog = waitForDialog();
        assertEquals(splash.getString(R.string.msg_google_permission_acquired_check), shadowOf(dialog).getMessage());
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = null;
        // Drains every recorded start and keeps the last one with the application-details action.
        // If none is found, settings stays null and the next assertion throws.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
            settings = Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction()) ? i : settings;
        }
        // The package URI names the installed application id, which ends in .google and differs
        // from the Java package.
        assertEquals("package:com.zalrivel.topviewer.google", settings.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The result comes back cancelled, as it does when the user leaves the settings screen
        // with back. Because the permission is now granted, the splash still continues to the main
        // screen.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(follow(splash) instanceof MainActivity);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        splash = Host.launch(SplashActivity.class, new Intent());
        asked = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0, 0, -1 });
        // In the second round the negative button is tapped instead, and the splash finishes
        // without starting anything.
        tap(waitForDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void updateOfferedByVersionCheckShowsUpdateDialog() throws Exception {
        Host.server().setUpdate(true);
        try {
            SplashActivity splash = Host.launch(SplashActivity.class, new Intent());
            AlertDialog dialog = waitForDialog();
            assertEquals("A new version is available.", shadowOf(dialog).getMessage());
            // A visible negative button means the update can be declined; the second launch below
            // relies on that.
            assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            tap(dialog, DialogInterface.BUTTON_POSITIVE);
            Intent store = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The positive button opens the update page with ACTION_VIEW and finishes the splash.
            assertEquals("http://comics.example/web/update", store.getDataString());
            assertTrue(splash.isFinishing());

            splash = Host.launch(SplashActivity.class, new Intent());
            tap(waitForDialog(), DialogInterface.BUTTON_NEGATIVE);
            assertTrue(follow(splash) instanceof MainActivity);
        } finally {
            Host.server().setUpdate(false);
        }
    }

    @Test
    public void storedLoginRunsAtStartAndAgainWhenSessionEnded() throws Exception {
        // commit writes synchronously, so the stored login exists before the splash reads it.
        AppController.getInstance().getSharedPreferences().edit().putBoolean("auto_login", true).putInt("login_type", 1)
                .putString("user_email", "adult@comics.example").putString("user_password", "adult1234").commit();
        MainActivity main = start(new Intent());
        assertTrue(AppController.getLoginUser().isLogin());
        // The coin count arrives only after the login reply, so the test waits for it rather than
        // reading it at once.
        assertTrue(Host.waitFor(() -> AppController.getLoginUser().getCoin() == 50));
        String session = sessionCookie();

        Host.server().expireSessions();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // The position getHeaderViewsCount() is the first drawer item after any headers. Opening
        // it with an expired session must log in again, and a new SID is expected.
        drawer.performItemClick(null, drawer.getHeaderViewsCount(), 0);
        Activity favorites = follow(main);
        assertTrue(favorites instanceof FavoritesActivity);
        assertNotEquals(session, sessionCookie());
    }

    @Test
    public void incompleteVersionOrLoginReplyStillReachesMainScreen() throws Exception {
        // The version reply carries only result and no other fields; the splash must still move on
        // to the main screen.
        Host.server().setReply("version", "{\"result\":true}");
        assertTrue(follow(Host.launch(SplashActivity.class, new Intent())) instanceof MainActivity);
        Host.server().setReply("version", null);

        Host.server().setReply("member/login", "{}");
        AppController.getInstance().getSharedPreferences().edit().putBoolean("auto_login", true).putInt("login_type", 1)
                .putString("user_email", "adult@comics.example").putString("user_password", "adult1234").commit();
        start(new Intent());
        assertFalse(AppController.getLoginUser().isLogin());
        // The default passed here is true, so the assertion passes only if the app stored false
        // after the empty login reply.
        assertFalse(AppController.getInstance().getSharedPreferences().getBoolean("auto_login", true));
    }

    /**
     * Returns the value of the first cookie named SID in the default CookieManager's store, or
     * null when there is none. The cast throws if another CookieHandler is installed.
     */
    static String sessionCookie() {
        for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies()) {
            if ("SID".equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
