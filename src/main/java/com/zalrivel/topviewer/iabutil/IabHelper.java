/*
 * Wraps Google Play's in-app billing service. startSetup binds the service and, once the service
 * reports v3 support, marks setup done; each purchase, query and consume first checks that the
 * helper is set up and not disposed. A purchase starts in launchPurchaseFlow and ends when the
 * activity passes its result to handleActivityResult. Inventory queries and consumes run on worker
 * threads and post their listener calls through a Handler made on the calling thread. A shared
 * in-progress flag spans each operation, and dispose unbinds the service and marks the helper
 * unusable.
 */
package com.zalrivel.topviewer.iabutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing v3 helper in the shape of Google's TrivialDrive sample (before 2016): binds
 * Google Play's billing service, buys and consumes in-app items, and verifies each purchase's
 * signature with the app's base64 public key. One asynchronous operation at a time; starting a
 * second one throws IllegalStateException. Listeners are called on the thread that started the
 * operation (the UI thread).
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/**
	 * Google Play's own response codes, 0 and up; getResponseDesc names 0 to 8.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The helper's own codes run from -1001 down to -1008, below this base, so getResponseDesc can
	 * index their names by their distance from it.
	 */
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Keys of the bundles and intent extras the billing service returns.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	/**
	 * Every call to the service passes this type, so subscriptions are never bought, queried or
	 * consumed here.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * _setup_done turns true only after isBillingSupported answers OK, and back to false in
	 * dispose; _disposed is set by dispose and never cleared.
	 */
	private boolean _setup_done = false;
	private boolean _disposed = false;
	/**
	 * Read and written only through the synchronized methods below, since worker threads clear
	 * them while the UI thread may test them.
	 */
	private boolean _async_in_progress = false;
	private String _async_operation = "";
	private Context _context;
	private IInAppBillingService _service;
	private ServiceConnection _service_conn;
	/**
	 * Request code of the last launched purchase; handleActivityResult ignores results carrying
	 * any other code.
	 */
	private int _request_code;
	private String _signature_base64;
	/**
	 * Kept from launchPurchaseFlow until handleActivityResult reports to it; dispose drops it.
	 */
	private OnIabPurchaseFinishedListener _purchase_listener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Only the application context is kept, and it is what binds and unbinds the service.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		_context = ctx.getApplicationContext();
		_signature_base64 = base64PublicKey;
	}

	/**
	 * Binds the billing service and checks in-app billing v3 support. Without a billing service
	 * the listener gets BILLING_UNAVAILABLE at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		// A second call throws; setup is not redone on a helper that is already set up.
		if (_setup_done) throw new IllegalStateException("IAB helper is already set up.");

		_service_conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After the connection drops, _service is null until onServiceConnected runs
				// again.
				_service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is dropped, and the listener is never
				// called.
				if (_disposed) return;
				_service = IInAppBillingService.Stub.asInterface(service);
				try {
					// Asks whether API version 3 supports inapp items for this package; any
					// non-zero answer is passed to the listener as the result code.
					int response = _service.isBillingSupported(3, _context.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						if (listener != null) listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Only this path sets the flag, so after either failure return above, later
					// operations throw IllegalStateException.
					_setup_done = true;
				}
				catch (RemoteException e) {
					if (listener != null) listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The bind is attempted only when Google Play's billing service resolves; otherwise the
		// listener gets code 3 before startSetup returns.
		List<ResolveInfo> services = _context.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty()) {
			_context.bindService(serviceIntent, _service_conn, Context.BIND_AUTO_CREATE);
		}
		else {
			// Nothing is bound, so dispose has nothing to unbind.
			_service_conn = null;
			if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds only when startSetup actually bound a connection. Afterwards the checks in each
	 * operation throw, and worker threads still running finish but skip their listeners.
	 */
	public void dispose() {
		_setup_done = false;
		if (_service_conn != null && _context != null) {
			_context.unbindService(_service_conn);
		}
		_disposed = true;
		_context = null;
		_service_conn = null;
		_service = null;
		_purchase_listener = null;
	}

	public synchronized boolean isAsyncInProgress() {
		return _async_in_progress;
	}

	/**
	 * Starts Google Play's purchase screen for the SKU; its result must be passed to
	 * handleActivityResult, which calls the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		// Throws when another operation runs. From here on, every early exit below clears the flag
		// itself; on success the flag stays set until handleActivityResult.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;

		try {
			// extraData is handed to Google Play as the purchase's developer payload.
			Bundle buyIntentBundle = _service.getBuyIntent(3, _context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Log.e(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
				flagEndAsync();
				result = new IabResult(response, "Unable to buy item");
				if (listener != null) listener.onIabPurchaseFinished(result, null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Saved only once a buy intent exists, so a failed start never leaves a listener
			// waiting for handleActivityResult.
			_request_code = requestCode;
			_purchase_listener = listener;
			// Google Play's screen reports to the activity's onActivityResult under requestCode,
			// which must forward it to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (SendIntentException e) {
			Log.e(TAG, "SendIntentException while launching purchase flow for sku " + sku);
			flagEndAsync();
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			if (listener != null) listener.onIabPurchaseFinished(result, null);
		}
		catch (RemoteException e) {
			Log.e(TAG, "RemoteException while launching purchase flow for sku " + sku);
			flagEndAsync();
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			if (listener != null) listener.onIabPurchaseFinished(result, null);
		}
	}

	/**
	 * Returns false when requestCode is not the purchase flow's. Otherwise reads the purchase
	 * screen's result, verifies the purchase's signature and calls the purchase listener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		IabResult result;
		// Checked before any state test, so an activity can pass every result here and act on the
		// false return itself.
		if (requestCode != _request_code) return false;

		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		// Cleared before any listener call, so a listener may start the next operation, such as
		// consumeAsync, without being refused.
		flagEndAsync();

		if (data == null) {
			Log.e(TAG, "Null data in IAB activity result.");
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
			if (_purchase_listener != null) _purchase_listener.onIabPurchaseFinished(result, null);
			return true;
		}

		// A missing RESPONSE_CODE extra counts as 0, so a RESULT_OK intent without it goes down
		// the success path.
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// Outcomes: RESULT_OK with code 0 goes on to signature checking; RESULT_OK with code 7
		// reaches the listener as code 7, Item Already Owned; RESULT_CANCELED becomes -1005
		// whatever the code; any other result code becomes -1006.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				Log.e(TAG, "BUG: either purchaseData or dataSignature is null.");
				result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				if (_purchase_listener != null) _purchase_listener.onIabPurchaseFinished(result, null);
				return true;
			}

			Purchase purchase;
			try {
				purchase = new Purchase(purchaseData);
				String sku = purchase.getSku();
				// A bad signature still hands the parsed purchase to the listener, but with result
				// -1003, so isSuccess is false.
				if (!Security.verifyPurchase(_signature_base64, purchaseData, dataSignature)) {
					Log.e(TAG, "Purchase signature verification FAILED for sku " + sku);
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku);
					if (_purchase_listener != null) _purchase_listener.onIabPurchaseFinished(result, purchase);
					return true;
				}
			}
			catch (JSONException e) {
				// Unparseable JSON gives -1002 and no purchase.
				Log.e(TAG, "Failed to parse purchase data.");
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				if (_purchase_listener != null) _purchase_listener.onIabPurchaseFinished(result, null);
				return true;
			}

			if (_purchase_listener != null) {
				_purchase_listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		}
		else if (resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
			if (_purchase_listener != null) {
				result = new IabResult(responseCode, "Problem purchashing item.");
				_purchase_listener.onIabPurchaseFinished(result, null);
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			Log.d(TAG, "Purchase canceled - Response: " + getResponseDesc(responseCode));
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			if (_purchase_listener != null) _purchase_listener.onIabPurchaseFinished(result, null);
		}
		else {
			Log.e(TAG, "Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			if (_purchase_listener != null) _purchase_listener.onIabPurchaseFinished(result, null);
		}
		return true;
	}

	/**
	 * Queries the owned in-app items on a background thread. Items whose signature does not
	 * verify are left out and make the result VERIFICATION_FAILED; on failure the inventory is
	 * null.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Made on the calling thread before any check, so listener calls are posted back to that
		// thread; it needs a Looper, or this constructor throws.
		final Handler handler = new Handler();
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// Copied before the thread starts, so a later dispose that nulls the fields does not
		// change what the worker uses.
		final IInAppBillingService service = _service;
		final String packageName = _context.getPackageName();
		(new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(service, packageName, inv);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
					}
					else {
						result = new IabResult(response, "Error refreshing inventory (querying owned items).");
					}
				}
				catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}

				// Cleared on the worker before posting, so isAsyncInProgress is already false by
				// the time the listener runs.
				flagEndAsync();

				final IabResult result_f = result;
				// Any failure, including -1003 when only some signatures failed, yields a null
				// inventory even if verified items were added.
				final Inventory inv_f = result.isSuccess() ? inv : null;
				// A helper disposed while the query ran skips the listener.
				if (!_disposed && listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onQueryInventoryFinished(result_f, inv_f);
						}
					});
				}
			}
		})).start();
	}

	/** Consumes the purchase on a background thread, so the item can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final Handler handler = new Handler();
		checkNotDisposed();
		checkSetupDone("consume");
		flagStartAsync("consume");
		final IInAppBillingService service = _service;
		final String packageName = _context.getPackageName();
		(new Thread(new Runnable() {
			public void run() {
				// Runs the blocking consume on this worker thread.
				final IabResult result = consume(service, packageName, purchase);

				flagEndAsync();

				if (!_disposed && listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onConsumeFinished(purchase, result);
						}
					});
				}
			}
		})).start();
	}

	/**
	 * Worked cases: 7 gives "7:Item Already Owned"; -1003 gives index 3, "-1003:Purchase signature
	 * verification failed"; -1000 gives index 0, "0:OK"; -1009 gives index 9, past the list, so
	 * "-1009:Unknown IAB Helper Error"; 12 or -5 give "12:Unknown" or "-5:Unknown".
	 */
	public static String getResponseDesc(int code) {
		String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
				"3:Billing Unavailable/4:Item unavailable/" +
				"5:Developer Error/6:Error/7:Item Already Owned/" +
				"8:Item not owned").split("/");
		String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
				"-1002:Bad response received/" +
				"-1003:Purchase signature verification failed/" +
				"-1004:Send intent failed/" +
				"-1005:User cancelled/" +
				"-1006:Unknown purchase response/" +
				"-1007:Missing token/" +
				"-1008:Unknown error").split("/");

		if (code <= IABHELPER_ERROR_BASE) {
			int index = IABHELPER_ERROR_BASE - code;
			if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
			else return String.valueOf(code) + ":Unknown IAB Helper Error";
		}
		else if (code < 0 || code >= iab_msgs.length) {
			return String.valueOf(code) + ":Unknown";
		}
		else {
			return iab_msgs[code];
		}
	}

	private IabResult consume(IInAppBillingService service, String packageName, Purchase purchase) {
		String token = purchase.getToken();
		String sku = purchase.getSku();
		// Without a token the service is never called, and the result is -1007.
		if (token == null || token.equals("")) {
			Log.e(TAG, "Can't consume " + sku + ". No token.");
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku + " " + purchase);
		}
		try {
			// Consumption goes by purchase token, not by SKU; a non-zero answer is returned as the
			// result code.
			int response = service.consumePurchase(3, packageName, token);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku);
			}
			Log.d(TAG, "Error consuming consuming sku " + sku + ". " + getResponseDesc(response));
			return new IabResult(response, "Error consuming sku " + sku);
		}
		catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
	}

	/**
	 * Fetches owned items page by page, adding each purchase whose signature verifies and skipping
	 * the rest. Example: two pages holding three items, one badly signed, leave two in the
	 * inventory and return -1003. A non-zero service answer or a page missing a list stops at
	 * once, keeping the items from earlier pages.
	 */
	private int queryPurchases(IInAppBillingService service, String packageName, Inventory inv) throws JSONException, RemoteException {
		boolean verificationFailed = false;
		String continueToken = null;

		do {
			Bundle ownedItems = service.getPurchases(3, packageName, ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Log.d(TAG, "getPurchases() failed: " + getResponseDesc(response));
				return response;
			}
			// All three lists must be present; a page lacking any of them returns -1002.
			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				Log.e(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
				return IABHELPER_BAD_RESPONSE;
			}

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The data and signature lists are matched by index: item i of one goes with item i of
			// the other.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				if (Security.verifyPurchase(_signature_base64, purchaseData, signatureList.get(i))) {
					inv.addPurchase(new Purchase(purchaseData));
				}
				else {
					Log.w(TAG, "Purchase signature verification **FAILED**. Not adding item.");
					verificationFailed = true;
				}
			}

			// A missing or empty continuation token ends the loop; otherwise the loop requests the
			// next page.
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));

		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	private void checkNotDisposed() {
		if (_disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	private void checkSetupDone(String operation) {
		// Throws IllegalStateException when setup never succeeded or dispose has reset the flag.
		if (!_setup_done) {
			Log.e(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	// Some service versions send the response code as a Long.
	private int getResponseCodeFromBundle(Bundle b) {
		return responseCode(b.get(RESPONSE_CODE));
	}

	private int getResponseCodeFromIntent(Intent i) {
		return responseCode(i.getExtras().get(RESPONSE_CODE));
	}

	/**
	 * A missing code counts as 0 (OK); a Long is cast down to int; any other type throws
	 * RuntimeException.
	 */
	private int responseCode(Object o) {
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		else if (o instanceof Integer) return ((Integer) o).intValue();
		else if (o instanceof Long) return (int) ((Long) o).longValue();
		throw new RuntimeException("Unexpected type for response code: " + o.getClass().getName());
	}

	/**
	 * Throws an exception naming both the refused and the running operation, leaving the running
	 * one's flag untouched.
	 */
	private synchronized void flagStartAsync(String operation) {
		if (_async_in_progress) throw new IllegalStateException("Can't start async operation (" +
				operation + ") because another async operation(" + _async_operation + ") is in progress.");
		_async_operation = operation;
		_async_in_progress = true;
	}

	private synchronized void flagEndAsync() {
		_async_operation = "";
		_async_in_progress = false;
	}
}
