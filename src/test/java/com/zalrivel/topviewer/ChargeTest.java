/*
 * Exercises the coin charge flow end to end: the charge screen's web page and its JS bridge,
 * Google Play purchases through the billing service Host exposes, restore of owned purchases, the
 * mobile billing web page, replay of tracked purchases by RecoveryIntentService, and the prompts
 * that lead to the charge screen. Static helpers start the app to MainActivity, open the charge
 * screen, call bridge methods as page script would, finish the purchase screen and read billing
 * and Realm state. Each test chains them in order, so every step expects the screen the step
 * before left open. Coins are checked both on Host.server() and on the login user, against a
 * balance read at the start.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.zalrivel.topviewer.database.model.PurchaseItems;
import com.zalrivel.topviewer.google.LaunchActivity;
import com.zalrivel.topviewer.iabutil.IabHelper;
import com.zalrivel.topviewer.iabutil.IabResult;
import com.zalrivel.topviewer.iabutil.Purchase;
import com.zalrivel.topviewer.iabutil.VerifiedInventory;
import com.zalrivel.topviewer.service.RecoveryIntentService;
import com.zalrivel.topviewer.util.CoinManageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PostedWebView is registered as the WebView shadow, which is what lets posted() extract one from
 * any WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedWebView.class)
public class ChargeTest {
    /**
     * The account every logged-in test uses; the same string is the user id addTracker writes and
     * the key coins are read by on Host.server().
     */
    private static final String USER = "reader@comics.example";

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    /** Starts the app to its main screen, logged in through the app's auto-login when an e-mail is given. */
    static MainActivity startToMain(String email, String password) throws Exception {
        // commit writes the preferences synchronously, so they are in place before the app starts.
        if (email != null) {
            AppController.getInstance().getSharedPreferences().edit().putBoolean("auto_login", true).putInt("login_type", 1)
                    .putString("user_email", email).putString("user_password", password).commit();
        }
        // Host.next takes the launcher to the screen it opens; the intent that screen starts next
        // is used to build MainActivity directly.
        Activity splash = Host.next(Host.launch(LaunchActivity.class, new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // With no e-mail the condition holds at once; otherwise it waits for auto-login to finish.
        assertTrue(Host.waitFor(() -> email == null || AppController.getLoginUser().isLogin()));
        return main;
    }

    static CoinChargeActivity openCharge(MainActivity main, AppController.BillingListener listener) throws Exception {
        main.showChargeActivity(listener);
        // The cast fails the test if showChargeActivity started any other screen.
        CoinChargeActivity charge = (CoinChargeActivity) Host.next(main);
        // Three items in the charge adapter mean the product list has loaded; the tests buy from
        // it.
        assertTrue(Host.waitFor(() -> charge._charge_adapter.GetItems().size() == 3));
        return charge;
    }

    /** Calls a method of the JS object a web view registered, as the page's script would. */
    static void callBridge(Activity activity, int webViewId, String object, String name, String... args) throws Exception {
        // ShadowWebView keeps each object passed to addJavascriptInterface under its name, e.g.
        // "android".
        Object bridge = shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface(object);
        // Every bridge method called here takes only Strings, so the signature is one String per
        // argument; a wrong name or count makes getMethod throw NoSuchMethodException.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        // Lets invoke run even when the bridge's class is not public.
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
        // Settles so work the bridge posted has run before the caller asserts.
        Host.settle();
    }

    static PostedWebView posted(Activity activity, int webViewId) {
        // Shadow.extract returns the PostedWebView shadow because @Config registers it for
        // WebView; its postedUrl and postedData fields are what the tests compare.
        return Shadow.extract(activity.findViewById(webViewId));
    }

    /** Runs Google Play's purchase screen the charge screen asked for and hands its result back. */
    static void finishPurchaseScreen(CoinChargeActivity charge) throws Exception {
        // The request code of the startIntentSenderForResult call is what the charge screen
        // matches the result against.
        ShadowActivity.IntentSenderRequest request = shadowOf(charge).getLastIntentSenderRequest();
        // Builds the purchase activity from the intent the charge screen started; setup runs its
        // create, start and resume, and its result is read right after.
        Activity screen = Robolectric.buildActivity(BillingServiceStandIn.BuyActivity.class, shadowOf(charge).getNextStartedActivity()).setup().get();
        // Delivers that result as Android would on return, with the original request code.
        shadowOf(charge).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.settle();
    }

    /** The purchase of the sku that Google Play's billing stand-in holds, or null once it is consumed. */
    static Purchase heldPurchase(String sku) throws Exception {
        // Version 3 of the in-app billing API, "inapp" items, no continuation token.
        Bundle owned = Host.billing.getPurchases(3, RuntimeEnvironment.getApplication().getPackageName(), "inapp", null);
        // The item list and the data list are parallel, so the sku's index in one picks its
        // purchase JSON in the other; -1 means not owned.
        int i = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").indexOf(sku);
        return i < 0 ? null : new Purchase(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(i));
    }

    static int trackerRows() {
        // Counts every PurchaseItems row in the default Realm, whoever it belongs to.
        return Realm.getDefaultInstance().where(PurchaseItems.class).findAll().size();
    }

    // J41
    @Test
    public void chargeScreenBuysThroughPlayBillingAndRefusesUnsignedPurchase() throws Exception {
        MainActivity main = startToMain(USER, "reader1234");
        // Server balance before any charge; every later coin check compares against it.
        int coins = Host.server().coin(USER);
        // A null listener: nothing waits on the outcome of this charge.
        CoinChargeActivity charge = openCharge(main, null);
        assertEquals(Globals.sharedInstance().urlWebCharge() + "/google", posted(charge, R.id.charge_web).postedUrl);
        // Base64.DEFAULT ends its output with a newline, so the posted data must carry the encoded
        // e-mail with that newline unchanged.
        assertTrue(posted(charge, R.id.charge_web).postedData.startsWith("user_id=" + Base64.encodeToString(USER.getBytes(), Base64.DEFAULT)));

        // With nothing owned yet, restore only shows the no-purchase toast.
        charge.findViewById(R.id.purchase_restored_btn).performClick();
        assertTrue(Host.waitFor(() -> charge.getString(R.string.msg_not_purchased_list).equals(ShadowToast.getTextOfLatestToast())));

        // The first buy is for coin_10, which this test has not called setPurchase for; the second
        // is for coin_30 after setPurchase.
        callBridge(charge, R.id.charge_web, "android", "setLocalPayment", "google", "11", "coin_10");
        finishPurchaseScreen(charge);
        Host.billing.setPurchase("coin_30", "GPA.4100");
        callBridge(charge, R.id.charge_web, "android", "setLocalPayment", "google", "12", "coin_30");
        finishPurchaseScreen(charge);
        // Neither buy changes the balance on the server or locally, writes a tracker row or closes
        // the screen.
        assertEquals(coins, Host.server().coin(USER));
        assertEquals(coins, AppController.getLoginUser().getCoin());
        assertEquals(0, trackerRows());
        assertFalse(charge.isFinishing());

        // the unsigned purchase stays owned: neither offered for restore at start nor by the button
        charge.finish();
        ShadowToast.reset();
        // Reopening runs the start-up inventory check again; waiting for
        // isAsyncInProgressFromGoogle to clear lets it end before the button is pressed.
        CoinChargeActivity again = openCharge(main, null);
        assertTrue(Host.waitFor(() -> !again.isAsyncInProgressFromGoogle()));
        again.findViewById(R.id.purchase_restored_btn).performClick();
        Host.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A toast count of 0 after ShadowToast.reset shows the button gave no message at all, not
        // even the no-purchase one it gave when nothing was owned.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(coins, Host.server().coin(USER));
    }

    // J41 behind IabHelper's signature check, which no purchase of this build passes: the test hands the
    // screen's listeners what the check gives a verified purchase and a verified inventory
    @Test
    public void verifiedPurchaseIsCreditedAndAnOwnedOneRestored() throws Exception {
        MainActivity main = startToMain(USER, "reader1234");
        int coins = Host.server().coin(USER);
        // The result the signature check gives a verified item; it is paired below with the
        // purchase and inventory read from Host.billing.
        IabResult verified = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success");
        CoinChargeActivity charge = openCharge(main, null);
        // The purchase must not start while the start-up inventory query is still running.
        assertTrue(Host.waitFor(() -> !charge.isAsyncInProgressFromGoogle()));
        Host.billing.setPurchase("coin_30", "GPA.4200");
        callBridge(charge, R.id.charge_web, "android", "setLocalPayment", "google", "12", "coin_30");
        finishPurchaseScreen(charge);
        // Called by hand with the held coin_30 purchase, as it would be after a passed check.
        charge._google_purchase_finished_listener.onIabPurchaseFinished(verified, heldPurchase("coin_30"));
        // A tracker row exists right after the listener returns; it is gone below once the
        // purchase is consumed.
        assertEquals(1, trackerRows());
        assertTrue(Host.waitFor(charge::isFinishing));
        assertEquals(charge.getString(R.string.msg_billing_success), ShadowToast.getTextOfLatestToast());
        assertNull(heldPurchase("coin_30"));
        assertEquals(0, trackerRows());
        assertEquals(coins + 33, Host.server().coin(USER)); // 30 coins and 3 more, as the product list gives
        // The login user's balance catches up later, so this waits instead of asserting at once.
        assertTrue(Host.waitFor(() -> AppController.getLoginUser().getCoin() == coins + 33));

        CoinChargeActivity again = openCharge(main, null);
        assertTrue(Host.waitFor(() -> !again.isAsyncInProgressFromGoogle()));
        Host.billing.setPurchase("coin_10", "GPA.4201");
        // An inventory holding the coin_10 purchase, as the start-up query reports one left
        // unconsumed.
        again._google_query_finished_listener.onQueryInventoryFinished(verified, VerifiedInventory.holding(heldPurchase("coin_10")));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.msg_need_restored_item), shadowOf(prompt).getMessage().toString());
        // Confirming the restore credits coin_10: 33 + 10 makes 43 above the starting balance, and
        // the purchase is consumed.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> AppController.getLoginUser().getCoin() == coins + 43));
        assertEquals(coins + 43, Host.server().coin(USER));
        assertNull(heldPurchase("coin_10"));
        // Unlike a purchase, a restore leaves the charge screen open.
        assertFalse(again.isFinishing());
    }

    // J42
    @Test
    public void mobileBillingPageReturnRefreshesCoinsAndTellsTheWaitingScreen() throws Exception {
        MainActivity main = startToMain(USER, "reader1234");
        // A one-element array so the lambda can store the value it is given.
        boolean[] told = new boolean[1];
        CoinChargeActivity charge = openCharge(main, ok -> told[0] = ok);

        // Asking the bridge for this path starts the web page screen for a result.
        callBridge(charge, R.id.charge_web, "android", "setMessage", "/web/mobile_billing");
        ShadowActivity.IntentForResult billing = shadowOf(charge).getNextStartedActivityForResult();
        // 1001 is the request code the charge screen uses for it; receiveResult below reuses the
        // same intent so the screen can match it.
        assertEquals(1001, billing.requestCode);
        WebpageActivity page = Host.launch(WebpageActivity.class, billing.intent);
        assertEquals("http://comics.example/web/mobile_billing", posted(page, R.id.webpage).postedUrl);
        assertTrue(posted(page, R.id.webpage).postedData.endsWith("&store=google"));

        // A local balance that differs from the server's, so the final wait shows it was
        // refreshed.
        AppController.getLoginUser().setCoin(99);
        callBridge(page, R.id.webpage, "android", "setAndroidAdultResult", "1");
        callBridge(page, R.id.webpage, "android", "setAndroidClose", "");
        // setAndroidClose finishes the page; its result code and intent are then handed to the
        // charge screen.
        assertTrue(page.isFinishing());
        shadowOf(charge).receiveResult(billing.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The listener given to openCharge was told true, and the charge screen closed itself.
        assertTrue(told[0]);
        assertTrue(charge.isFinishing());
        assertTrue(Host.waitFor(() -> AppController.getLoginUser().getCoin() == Host.server().coin(USER)));
    }

    // J43
    @Test
    public void recoveryServiceResendsTrackedPurchasesOldestFirst() throws Exception {
        int coins = Host.server().coin(USER);
        long now = System.currentTimeMillis();
        // the same order twice: the server credits an order once, so the coins tell which row went first
        addTracker(now - 2000, "GPA.4300", 11, "coin_10");
        addTracker(now - 1000, "GPA.4300", 13, "coin_100");

        // Moving past the launcher screen is enough for the app to start the recovery service; no
        // log-in is done here.
        Host.next(Host.launch(LaunchActivity.class, new Intent()));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecoveryIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records a started service, so it is built here and sent one start
        // command with start id 1.
        Robolectric.buildService(RecoveryIntentService.class, service).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> trackerRows() == 0));
        // The coin_10 row is 1000 ms older, so oldest-first replay credits 10; had the coin_100
        // row gone first, the credit would have been that row's.
        assertEquals(coins + 10, Host.server().coin(USER));
    }

    /** A tracker row as BaseChargeActivity.addIABTracker writes it. */
    static void addTracker(long time, String orderId, int index, String sku) {
        Realm realm = Realm.getDefaultInstance();
        // Realm writes must sit inside a transaction.
        realm.beginTransaction();
        // The creation time is the primary key, so the rows of one test need distinct times; the
        // recovery test also relies on them for order.
        PurchaseItems tracker = realm.createObject(PurchaseItems.class, time);
        tracker.setAccount_name(AppController.getInstance().getAccountName());
        tracker.setPhone_number("01000000001");
        tracker.setDevice_id("");
        tracker.setUser_id(USER);
        tracker.setOrder_id(orderId);
        tracker.setBilling_index(index);
        tracker.setSku(sku);
        realm.commitTransaction();
    }

    // J44
    @Test
    public void outOfCoinsAndDailyLimitPromptsOpenTheChargeScreen() throws Exception {
        // Starts without logging in.
        MainActivity main = startToMain(null, null);
        CoinManageHelper helper = new CoinManageHelper();
        helper.init(main);
        // A no-op listener whose identity alone is checked, by assertSame.
        AppController.BillingListener listener = ok -> { };

        helper.showChargeConfirmProc(listener);
        assertPromptOpensCharge(main, R.string.msg_no_coin_confirm, listener);
        helper.showUnliimitedChargeConfirmProc(listener);
        assertPromptOpensCharge(main, R.string.msg_limit_day, listener);
    }

    static void assertPromptOpensCharge(MainActivity main, int message, AppController.BillingListener listener) {
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The charge screen may be started from a posted task, so the main looper is run before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CoinChargeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The listener passed to the prompt is the one AppController keeps for the charge screen.
        assertSame(listener, AppController.getInstance().getBillingListener());
    }
}
