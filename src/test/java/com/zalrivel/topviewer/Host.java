package com.zalrivel.topviewer;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import com.android.vending.billing.BillingServiceStandIn;

import server.ComicsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: the replacement server behind the proxy setting,
 * the device's id, phone number and Google account, the granted permissions, and a main looper
 * that runs until the screen settles.
 */
public final class Host {
    /**
     * Started lazily, one per test; prepareDevice stops the previous one.
     */
    private static ComicsServer _server;
    /** Google Play's billing service as this device has it: unpaid unless a test sets a purchase. */
    public static BillingServiceStandIn billing;

    public static ComicsServer server() throws Exception {
        if (_server == null) {
            // Port 0 lets the system pick a free port. The proxy properties send every plain-HTTP
            // request, whatever its host, to this server.
            _server = ComicsServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(_server.port()));
        }
        return _server;
    }

    /** A device for one test, against a server with its data as shipped. */
    public static void prepareDevice() throws Exception {
        // Stopping the old server gives each test a server with its data as shipped.
        if (_server != null) {
            _server.stop();
            _server = null;
        }
        server();
        AppController._login_user = null; // kept in a static, which outlives each test's application
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations(); // likewise a former test's animations
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted up front, so the app's checks pass without a request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("350000000000001");
        shadowOf(telephony).setLine1Number("01000000001");
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@comics.example", "com.google"));

        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        billing = new BillingServiceStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), billing);
    }

    /** Runs the main looper until the condition holds (background replies come in meanwhile). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds with 20 ms sleeps, about ten seconds. The result is false rather than
        // an exception, so callers assert on it.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper until nothing has come in for half a second. */
    public static void settle() throws Exception {
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 25; i++) {
            // A round counts as quiet only if nothing was queued since the last idle: 25 quiet
            // rounds in a row are 500 ms. Any busy round resets the count, and after 500 rounds
            // the method returns anyway.
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the activity the given one asks for, as the system would, and lets it settle. */
    public static Activity next(Activity from) throws Exception {
        Intent[] intent = new Intent[1];
        // The one-element array lets the lambda store the intent. Starts made through the
        // application context are checked as well.
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null
                || (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (intent[0] == null) {
            return null;
        }
        // The intent must name its component, since the class is loaded from that name.
        return launch(Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class), intent[0]);
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        // setup() runs the whole start through resume before settling.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller.get();
    }
}
