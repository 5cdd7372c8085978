/*
 * Tests how push messages become notifications, for two service classes. message builds a GCM
 * RECEIVE intent whose extras set the style (type), the tap target (action, url) and the texts. In
 * the first test, deliver broadcasts that intent, lets the receiver start google.GcmIntentService,
 * runs that service until it stops itself, and then checks the total number of posted
 * notifications. In the second test, the other build's GcmIntentService is run directly, with no
 * receiver. Notifications, the badge count in shared preferences and the push_enable setting all
 * persist between calls within one test. So each expected count is a running total, and muting
 * affects every later message.
 */
package com.zalrivel.topviewer;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.zalrivel.topviewer.google.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application _app;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        _app = RuntimeEnvironment.getApplication();
    }

    /**
     * The texts are derived from the title, so each notification can be found by title and its
     * body checked. For example, "Long" gives the big text "Long long text". A null title becomes
     * "null contents" through string concatenation.
     */
    static Intent message(String type, String title, String action, String url) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zalrivel.topviewer.google")
                .putExtra("type", type).putExtra("title", title).putExtra("contents", title + " contents")
                .putExtra("icon", "http://comics.example/img/push/icon.png").putExtra("img", "http://comics.example/img/push/event.png")
                .putExtra("message", title + " long text").putExtra("action", action).putExtra("url", url)
                .putExtra("priority", "1").putExtra("btn_text", "Open");
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Runs the service the way the system would for an intent it was started with, until it stops. */
    static void runService(Class<? extends Service> cls, Intent intent) throws Exception {
        // Start flags 0 and start id 1 are what the system passes on a first start. The wait also
        // covers services that finish on another thread before calling stopSelf.
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        assertTrue(Host.waitFor(() -> shadowOf(service).isStoppedBySelf()));
    }

    /**
     * posted is the total expected after this delivery, not the number added. For example, the
     * third delivery in a row expects 3.
     */
    void deliver(Intent message, int posted) throws Exception {
        _app.sendBroadcast(message);
        // Running the main looper lets the broadcast reach the receiver, which starts the service,
        // before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(_app).getNextStartedService();
        assertEquals(com.zalrivel.topviewer.google.GcmIntentService.class.getName(), started.getComponent().getClassName());
        runService(com.zalrivel.topviewer.google.GcmIntentService.class, started);
        assertEquals(posted, notifications().size());
    }

    /**
     * Returns the first notification whose title matches, or null if none does. String.valueOf
     * turns a missing title into "null" instead of throwing.
     */
    Notification posted(String title) {
        for (Notification notification : notifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    static String style(Notification notification) {
        // Holds the class name of the notification's style, or null when no style was set.
        return notification.extras.getString(Notification.EXTRA_TEMPLATE);
    }

    // J46
    @Test
    public void pushPostsNotificationsCountsBadgeAndShowsPopupWhenLocked() throws Exception {
        deliver(message("1", "Plain", "0", null), 1);
        deliver(message("2", "Long", "0", null), 2);
        deliver(message("3", "Picture", "3", "http://comics.example/web/event"), 3);
        // While the device is unlocked, no push starts an activity.
        assertNull(shadowOf(_app).getNextStartedActivity());
        // Puts the keyguard into restricted input mode, which makes the device look locked, so the
        // next push also starts the popup.
        shadowOf((KeyguardManager) _app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        deliver(message("3", "Locked", "3", "http://comics.example/web/notice"), 4);

        // Type 1 has no style, type 2 has big text, and type 3 has a big picture downloaded from
        // its img extra.
        assertNull(style(posted("Plain")));
        assertEquals("Long long text", posted("Long").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.BigPictureStyle.class.getName(), style(posted("Picture")));
        assertNotNull(posted("Picture").extras.getParcelable(Notification.EXTRA_PICTURE));
        // One badge count per posted push: 4 after four notifications.
        assertEquals(4, AppController.getInstance().getSharedPreferences().getInt("badge_count", 0));

        // The popup is started with the intent the service produced for the locked push.
        PushPopupActivity popup = Host.launch(PushPopupActivity.class, shadowOf(_app).getNextStartedActivity());
        assertEquals("Locked", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        ((Button) popup.findViewById(R.id.btn_event)).performClick();
        // The popup's button opens LaunchActivity with the locked push's action 3 and its own URL.
        assertOpensLaunch(shadowOf(popup).getNextStartedActivity(), 3, "http://comics.example/web/notice");

        // the older notification keeps its own address
        posted("Picture").contentIntent.send();
        // Android treats PendingIntents that differ only in extras as the same intent. This check
        // catches the two pushes' intents collapsing into one that carries the newer address.
        assertOpensLaunch(shadowOf(_app).getNextStartedActivity(), 3, "http://comics.example/web/event");

        AppController.getInstance().getSharedPreferences().edit().putBoolean("push_enable", false).commit();
        // With push_enable false, nothing is posted and the badge count stays at 4.
        deliver(message("1", "Muted", "0", null), 4);
        assertEquals(4, AppController.getInstance().getSharedPreferences().getInt("badge_count", 0));
        // a muted push, and one without a title, still let the receiver's wake lock go
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppController.getInstance().getSharedPreferences().edit().putBoolean("push_enable", true).commit();
        // A push with no title is not posted either, so the count stays at 4.
        deliver(message("1", null, "0", null), 4);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    static void assertOpensLaunch(Intent intent, int action, String url) {
        assertEquals(LaunchActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check, instead of matching a real
        // action.
        assertEquals(action, intent.getIntExtra("notification_action", -1));
        assertEquals(url, intent.getStringExtra("url"));
    }

    // J47
    @Test
    public void otherBuildsPushServicePostsNotifications() throws Exception {
        // This test starts the service directly with the push intent, as in builds without the
        // google receiver.
        runService(GcmIntentService.class, message("2", "Long", "0", "http://comics.example/web/event"));
        runService(GcmIntentService.class, message("3", "Picture", "4", "http://comics.example/web/notice"));
        // a newer push to the same screen with another address; Long keeps its own
        runService(GcmIntentService.class, message("1", "Plain", "0", "http://comics.example/web/notice"));
        // Three notifications prove the third push did not replace the first, even though both
        // open the same screen.
        assertEquals(3, notifications().size());
        assertEquals(Notification.BigTextStyle.class.getName(), style(posted("Long")));
        assertEquals(Notification.BigPictureStyle.class.getName(), style(posted("Picture")));
        assertNotNull(posted("Picture").extras.getParcelable(Notification.EXTRA_PICTURE));

        Intent main = shadowOf(posted("Long").contentIntent).getSavedIntent();
        // Action 0 opens MainActivity with the push's URL.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://comics.example/web/event", main.getStringExtra("url"));
        Intent splash = shadowOf(posted("Picture").contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Action 4 goes through SplashActivity instead, with the action passed as an extra.
        assertEquals(4, splash.getIntExtra("notification_action", -1));

        AppController.getInstance().getSharedPreferences().edit().putBoolean("push_enable", false).commit();
        runService(GcmIntentService.class, message("1", "Muted", "0", null));
        // Muting also applies in this service, so the count stays at 3.
        assertEquals(3, notifications().size());
    }
}
