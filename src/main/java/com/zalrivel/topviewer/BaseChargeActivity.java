/*
 * Runs an in-app coin purchase through either Google billing (IabHelper) or the T store plugin,
 * picked by the app's package type, and then reports the purchase to the app server. For Google,
 * billingProc launches the purchase flow. The purchase listener writes a Realm tracker row and
 * consumes the item, and the consume listener fills a BillingSuccessInfo and calls
 * requestCurrentBillingCallback. T store responses go straight to that same server call. The
 * server reply reaches one of two listeners, chosen by _is_purchased_restored: fresh purchases end
 * in a web view, an event dialog or a toast, while restored purchases query the inventory again
 * for further unconsumed items. _current_success_info is shared state between the builder methods,
 * the server call and its retry path.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.PaymentParams;
import com.zalrivel.topviewer.adapter.BaseChargeAdapter;
import com.zalrivel.topviewer.database.model.PurchaseItems;
import com.zalrivel.topviewer.iabutil.IabHelper;
import com.zalrivel.topviewer.iabutil.IabResult;
import com.zalrivel.topviewer.iabutil.Inventory;
import com.zalrivel.topviewer.iabutil.Purchase;
import com.zalrivel.topviewer.model.CoinChargeItem;
import com.zalrivel.topviewer.model.TstoreIAPResponse;
import com.zalrivel.topviewer.model.TstroreProduct;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseChargeActivity extends BaseActivity {
	/**
	 * Milliseconds to wait before resending the success call after the server reply fails to parse
	 * as expected JSON.
	 */
	private static final int _success_call_back_retry_delay = 2000;
	/**
	 * Number of delayed resends allowed; with 3, one purchase gets at most four success calls in
	 * total.
	 */
	private static final int _success_callback_retry_limit = 3;

	final String TAG_GOOGLE_IAP = "GIAP";
	final String TAG_SK_IAP = "TIAP";

	private Realm realm;
	/**
	 * Holds the values sent in the server success call, so that a retry resends exactly the same
	 * data; verify holds Google's original purchase JSON or the T store receipt.
	 */
	protected class BillingSuccessInfo {
		public String deviceId;
		public String userId;
		public String orderId;
		public int itemIndex;
		public String itemCode;
		public String verify;
	}
	
	protected ImageLoader _image_loader = AppController.getInstance().getImageLoader();
	protected IabHelper _google_iap_helper;
	protected BaseChargeAdapter _charge_adapter;
	protected ListView _charge_list;
	protected Purchase _google_current_purchase = null;
	/**
	 * Set by the requestBillingCallbackFor* methods and cleared once the server confirms;
	 * requestCurrentBillingCallback sends nothing while it is null.
	 */
	private BillingSuccessInfo _current_success_info = null;
	private Purchase _google_purchase = null;
	/**
	 * True while purchases come from an inventory query and false after a fresh purchase
	 * completes; it chooses which listener gets the server reply and gates the "nothing to
	 * restore" toast.
	 */
	private boolean _is_purchased_restored = false;
	/**
	 * Set by setPurchasedBtnFlag; it stays set only while an inventory check has found nothing,
	 * and the inventory listener clears it in every other case.
	 */
	private boolean _is_click_purchased_btn = false;
	/**
	 * Item passed to billingProc; the tracker, event URL and tracker-removal steps all read it
	 * later.
	 */
	private CoinChargeItem _current_charge_item = null;
	protected String _phone_number;
	protected String _account_name;
	/**
	 * Delayed resends made so far; reset to 0 on a confirmed result or a null reply.
	 */
	private int _success_callback_retry_count;
	
	/**
	 * Writes one PurchaseItems row in a Realm transaction, keyed by the current time in
	 * milliseconds, with the device id from shared preferences, the login user, the order id, and
	 * the index and SKU of _current_charge_item, so billingProc must have run first.
	 */
	void addIABTracker(Purchase purchase) {
		SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
		realm.beginTransaction();
		PurchaseItems tracker = realm.createObject(PurchaseItems.class, System.currentTimeMillis());
		tracker.setAccount_name(_account_name);
		tracker.setPhone_number(_phone_number);
		tracker.setDevice_id(prefs.getString("device_id", ""));
		tracker.setUser_id(AppController.getLoginUser().getLoginUserId());
		tracker.setOrder_id(purchase.getOrderId());
		tracker.setBilling_index(_current_charge_item.getIndex());
		tracker.setSku(_current_charge_item.ItemCode);

		realm.commitTransaction();
	}

	/**
	 * Deletes, inside a transaction, every tracker row whose billing_index equals the item's
	 * index; for example, two recorded purchases of index 5 both go in one call.
	 */
	void removeIABTracker(CoinChargeItem validItem) {
		RealmQuery<PurchaseItems> query = realm.where(PurchaseItems.class);
		query.equalTo("billing_index", validItem.getIndex());
		RealmResults<PurchaseItems> resultPurchases = query.findAll();

			resultPurchases = resultPurchases.sort("time_idx", Sort.ASCENDING);

		realm.beginTransaction();
		Log.d("test", "delete item");
		resultPurchases.deleteAllFromRealm();
		realm.commitTransaction();
		Log.d("test", "items size : " + resultPurchases.size());

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened here and closed in onDestroy; both tracker methods use it in between.
		realm = Realm.getDefaultInstance();

		// Phone number and account name are read once and go into every tracker row and server
		// success call.
		TelephonyManager telephone_mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		_phone_number = telephone_mgr.getLine1Number();
		_account_name = AppController.getInstance().getAccountName();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		realm.close();
		// Only the helper that matches the current package type is released.
		if (Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType()) {
			if (_google_iap_helper != null) {
				_google_iap_helper.dispose();
				_google_iap_helper = null;
			}
		}
		else if (Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType()) {
			if (_tstore_iap_helper != null) {
				_tstore_iap_helper.exit();
				_tstore_iap_helper = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1001 is handled here: the coin balance is refreshed whatever the result,
		// and on RESULT_OK the global billing listener is told and the activity closes. Other
		// codes go to the Google helper, whose purchase flow billingProc starts with code 1002.
		if (1001 == requestCode) {
			requestUserCoins();
			if (Activity.RESULT_OK == resultCode) {
				if (AppController.getInstance().getBillingListener() != null) {
					AppController.getInstance().getBillingListener().onBillingFinished(true);
				}
				finish();
			}
		}
		else {
			if (Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType()) {
				Log.d("IAB", "onActivityResult("+requestCode+","+resultCode+","+data);
				if (_google_iap_helper != null) {
					// The helper returns false for results it did not start, and those go on to
					// the default handling.
					if (!_google_iap_helper.handleActivityResult(requestCode, resultCode, data)) {
						super.onActivityResult(requestCode, resultCode, data);
					} else {
						Log.d("IAB", "onActivityResult handled by IABUtil.");
					}
				}
			}
		}
	}

	/**
	 * Creates the Google helper and starts its setup asynchronously; on success it queries the
	 * inventory at once, which marks the flow as a restore and may offer to consume leftover
	 * purchases.
	 */
	protected void initGoogleBillingHelper()
	{
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		_google_iap_helper = new IabHelper(this, base64EncodedPublicKey);
		_google_iap_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Toast.makeText(getApplicationContext(), "Problem setting up In-app Billing: " + result, Toast.LENGTH_LONG).show();
				}
				else {
					queryInventoryAsyncGoogle();
				}
			}
		});
	}

	protected void queryInventoryAsyncGoogle(){
		// The flag is set before querying, so a purchase found here and confirmed later is
		// reported through _restored_callback_listner.
		_is_purchased_restored = true;
		if (_google_iap_helper != null) {
			_google_iap_helper.queryInventoryAsync(_google_query_finished_listener);
		}
	}
	
	protected boolean isAsyncInProgressFromGoogle() {
		// Returns false when no helper has been created.
		return (_google_iap_helper == null)?false:_google_iap_helper.isAsyncInProgress();
	}
	
	protected void setPurchasedBtnFlag() {
		_is_click_purchased_btn = true;
	}

	/**
	 * Handles the server reply for a restored purchase. A non-true result shows the server message
	 * and stops. On success it clears the pending info, refreshes coins and queries the inventory
	 * again, so the next unconsumed purchase, if any, is offered in turn. JSON errors here are
	 * only logged, with no retry.
	 */
	protected ToptoonRequestManager.ToptoonRequestListener _restored_callback_listner = new ToptoonRequestManager.ToptoonRequestListener() {

		@Override
		public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject result) {
			try {
				Utils.GlobalMessageProc(BaseChargeActivity.this, result);

				// Only request type 207 is handled; any other type shows a toast with its number.
				if (207 == requestType) {
					boolean ret = false;
					// A reply without a result key counts as a failure.
					if (result.has("result")) {
						ret = result.getBoolean("result");
					}

					if (!ret) {
						String msg = "[RequestBillingSuccess Call] RESTORED result is Fail";
						Utils.requestApiLog(3, 1, msg, "");
						hideProgress();
						Utils.requestApiLog(2, 1, "[RequestBillingSuccess Call] _restored_callback_listner","");
						Utils.ShowMessageDialog(BaseChargeActivity.this, result.getString("message"));
						return;
					} else{
						String msg = "[RequestBillingSuccess Call] RESTORED result is Success";
						Utils.requestApiLog(3, 1, msg, "");
						_current_success_info = null;
						requestUserCoins();
						hideProgress();
						queryInventoryAsyncGoogle();
					}
				}
				else {
					Toast.makeText(BaseChargeActivity.this, "unknown request:" + Integer.toString(requestType), Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				String msg = "[RequestBillingSuccess Call] JSONException: " + e.getMessage();
				Utils.requestApiLog(2, 1, msg, "");
			} catch (NullPointerException e) {
				e.printStackTrace();
				String msg = "[RequestBillingSuccess Call] NullPointerException: " + e.getMessage();
				Utils.requestApiLog(2, 1, msg, "");
			}

		}
	};

	/**
	 * Handles the server reply for a freshly bought item. A null reply shows an error dialog, and
	 * a non-true result shows the server message. On success one ending is picked: a non-empty
	 * complete_url opens a web view, an item with an event URL opens it (after a confirmation
	 * dialog when an event message exists), and otherwise the tracker rows are removed and a
	 * success toast shown.
	 */
	protected ToptoonRequestManager.ToptoonRequestListener _billing_callback_listener = new ToptoonRequestManager.ToptoonRequestListener() {
		@Override
		public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject result) {
			if (result == null) {
				hideProgress();
				String msg = "[RequestBillingSuccess Call] json is Null";
				Utils.requestApiLog(2, 1, msg, "");
				Utils.ShowMessageDialog(BaseChargeActivity.this, R.string.msg_invalid_server_response);
				_success_callback_retry_count = 0;
				return;
			}

			try {
                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), result);

                        if (207 == requestType) {
                            boolean ret = false;
                            if (result.has("result")) {
                                ret = result.getBoolean("result");
                            }
                            if (!ret) {
                                hideProgress();
                                Utils.requestApiLog(2, 1, "[RequestBillingSuccess Call] success callback retry limit exceed", "");
                                Utils.ShowMessageDialog(BaseChargeActivity.this, result.getString("message"));
                                return;
                            }
                            else {
                                String msg = "[RequestBillingSuccess Call] result is Success";
                                Utils.requestApiLog(3, 1, msg, "");
                            }

                            // Reset so a later purchase in this activity gets the full retry
                            // allowance.
                            _success_callback_retry_count = 0;

                            String complete_url = null;
                            // isNull is true both for a missing key and for JSON null, and either
                            // leaves complete_url null.
                            if (!result.isNull("complete_url")) {
                                complete_url = result.getString("complete_url");
                            }
                            _current_success_info = null;
                            hideProgress();
                            requestUserCoins();

                            // Only a URL longer than Globals.DATA_COUNT_NONE opens; the activity
                            // closes right after handing it to the web view.
                            if (complete_url != null && Globals.DATA_COUNT_NONE < complete_url.length()) {
                                showWebview(complete_url);
                                finish();
                            }

                            else if (_current_charge_item != null && _current_charge_item.hasEventUrlString()) {

                                // With an event message the user chooses: "move" opens the event
                                // URL and "no" does not, and both buttons close the activity.
                                if (_current_charge_item.hasEventMessage()) {
                                    if (BaseChargeActivity.this != null && !BaseChargeActivity.this.isFinishing()) {
                                        AlertDialog.Builder alertDlg = new AlertDialog.Builder(BaseChargeActivity.this);
                                        alertDlg.setCancelable(true);
                                        alertDlg.setTitle(R.string.app_name);
                                        alertDlg.setMessage(_current_charge_item.getEventMessage());
                                        alertDlg.setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showWebview(_current_charge_item.getEventUrlString());
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                                        alertDlg.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                                        alertDlg.show();
                                    }
                                }
                                else {
                                    showWebview(_current_charge_item.getEventUrlString());
                                    finish();
                                }
                            }
                            else{
                                // The purchase is confirmed, so its local tracking record is no longer needed.
                                removeIABTracker(_current_charge_item);
                                Toast.makeText(getApplicationContext(), R.string.msg_billing_success, Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        }
                        else {
                            Toast.makeText(BaseChargeActivity.this, "unknown request:" + Integer.toString(requestType), Toast.LENGTH_SHORT).show();
                            return;
                        }

            } catch (JSONException e) {
				// A reply that cannot be read as expected triggers delayed resends of the same
				// _current_success_info. Trace: count 0, 1 and 2 each schedule a resend and become
				// 1, 2 and 3. At count 3 the progress is hidden and nothing more is sent. The coin
				// balance is refreshed on every such failure.
				e.printStackTrace();
				String msg = "[RequestBillingSuccess Call] JSONException: " + e.getMessage();
				Utils.requestApiLog(2, 1, msg, "");
				if (_success_callback_retry_limit <= _success_callback_retry_count) {
					hideProgress();
				}
				else {
					new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The count rises inside the runnable, just before the
                                            // resend, so it matches the number of resends actually
                                            // made.
                                            _success_callback_retry_count++;
                                            requestCurrentBillingCallback();
                                        }
					}, _success_call_back_retry_delay);
				}

				requestUserCoins();
			}

		}
	};

	/**
	 * Collects each adapter item that the inventory still holds as a purchase, but consumeItems
	 * offers only the first. After that one is consumed and confirmed, the restored listener
	 * queries again, so several leftovers are handled one at a time.
	 */
	protected IabHelper.QueryInventoryFinishedListener _google_query_finished_listener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (!result.isFailure()) {
				ArrayList<Purchase> purchases = new ArrayList<Purchase>();

				for (CoinChargeItem item : _charge_adapter.GetItems()) {
					Purchase purchase = inventory.getPurchase(item.ItemCode);
					if (purchase != null) purchases.add(purchase);
				}

				int missPurchaseCount = purchases.size();

				// The toast appears only when the check was a restore, found nothing, and came
				// after the restore button. For example, the automatic query after setup with
				// nothing found takes the else branch, clears the flag and consumes nothing.
				if ((true == _is_purchased_restored && missPurchaseCount == 0) && (true == _is_click_purchased_btn)){
					Toast.makeText(getApplicationContext(), getString(R.string.msg_not_purchased_list) , Toast.LENGTH_LONG).show();
				}

				else {
					_is_click_purchased_btn = false;
					if (purchases.size() > 0)
						consumeItems(purchases);
				}
			}
		}
	};

	/**
	 * A failed purchase is only logged. A successful one clears the restore flag, so the server
	 * reply goes to _billing_callback_listener, writes a tracker row and starts consumption.
	 */
	protected IabHelper.OnIabPurchaseFinishedListener _google_purchase_finished_listener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				String msg = "[IabPurchaeFinished Call] result State : Fail";
				String detail = "";
				if (purchase != null)
				{
					detail = purchase.getOrderId();
				}
				Utils.requestApiLog(2, 1, msg, detail);
				return;
			}
			else {
				String msg = "[IabPurchaeFinished Call] result State : Success";
				String detail = "";
				if (purchase != null)
				{
					detail = purchase.getOrderId();
				}
				Utils.requestApiLog(3, 1, msg, detail);
				_is_purchased_restored = false;
			}

			// The tracker row exists from here until removeIABTracker deletes it on the
			// plain-success ending of _billing_callback_listener.
			addIABTracker(purchase);

			requestComsumeAsyncWithLock(purchase);
		}
	};

	/**
	 * Returns early when the helper is already gone, as after onDestroy. A successful consume maps
	 * the SKU to an adapter item and starts the server success call with the user and device ids.
	 * An unknown SKU shows a dialog, and a failed consume is only logged, with no server call.
	 */
	protected IabHelper.OnConsumeFinishedListener _google_consume_finished_listener =
			new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					if (_google_iap_helper == null) {
						String msg = "[ConsumeFinished Call] google iap helper is Null";
						String detail = "";
						if (purchase != null)
						{
							detail = purchase.getOrderId();
						}
						Utils.requestApiLog(2, 1, msg, detail);
						return;
					}

					if (result.isSuccess()) {

						CoinChargeItem charge_item = _charge_adapter.findItem(purchase.getSku());
						if (charge_item != null) {
							SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
							String user_id = AppController.getLoginUser().getLoginUserId();
							String device_id = prefs.getString("device_id", "");
							String msg = "[requestBillingCallbackForGoogle Start] request";
							String detail = "";
							if (purchase != null)
							{
								detail = purchase.getOrderId();
							}
							Utils.requestApiLog(3, 1, msg, detail);
							requestBillingCallbackForGoogle(purchase, charge_item, user_id, device_id);
						}
						else{
							String msg = "[ConsumeFinished] charge_item is Null";
							String detail = "";
							if (purchase != null)
							{
								detail = purchase.getOrderId();
							}
							Utils.requestApiLog(2, 1, msg, detail);
							Utils.ShowMessageDialog(BaseChargeActivity.this, R.string.msg_billing_item_not_found);
						}
					}
					else {
						String msg = "[ConsumeFinished] result is Fail";
						String detail = "";
						if (purchase != null)
						{
							detail = purchase.getOrderId();
						}
						Utils.requestApiLog(3, 1, msg, detail);
					}
				}
			};
	
	protected IapPlugin _tstore_iap_helper;
	protected String _tstore_receipt;
	protected String _tstore_txid;
	/**
	 * The plugin created here is released by exit() in onDestroy.
	 */
	protected void initTStoreBillingHelper() {
		_tstore_iap_helper = IapPlugin.getPlugin(this, "release");
	}

	/**
	 * Parses the plugin's content string into TstoreIAPResponse with Gson. Only a "purchase"
	 * response with result code "0000" goes on: txid and receipt are kept in fields and the first
	 * product's id is reported. Other methods, codes or an empty product list are ignored.
	 */
	protected IapPlugin.RequestCallback _tstore_request_callback = new IapPlugin.RequestCallback() {
		@Override
		public void onResponse(IapResponse response) {
			Log.d("test", "tstore response: " + response.getContentToString());

			TstoreIAPResponse response_data = new Gson().fromJson(response.getContentToString(), TstoreIAPResponse.class);
			Log.d("test", "method : " + response_data.getMethod());
			if(response_data.getMethod().equals("purchase")){
				if(response_data.getResult() != null) {
					Log.d("test", "code : " + response_data.getResult().getCode());
					if (response_data.getResult().getCode().equals("0000")) {
						_tstore_txid = response_data.getResult().getTxid();
						_tstore_receipt = response_data.getResult().getReceipt();
						if (response_data.getResult().getProduct().size() > 0)
							billingResultCallbackForTstore(((TstroreProduct) response_data.getResult().getProduct().get(0)).getId(), _tstore_txid, _tstore_receipt);
					}
				}
			}
		}

		@Override
		public void onError(String requestid, String errcode, String errmsg) {
			// Errors are only logged; no server call or user message follows.
			Log.d(TAG_SK_IAP, "tstore request error: " + errmsg);
		}
	};

	/**
	 * Needs a non-null item code and txid and an item the adapter knows; anything else is dropped
	 * with no message. The txid becomes the order id of the success call and the receipt its
	 * verify value.
	 */
	protected void billingResultCallbackForTstore(String item_code, String txid, String receipt) {
		if (item_code != null && txid != null) {
			CoinChargeItem charge_item = _charge_adapter.findItem(item_code);
			if (charge_item != null) {
				SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
				String user_id = AppController.getLoginUser().getLoginUserId();
				String device_id = prefs.getString("device_id", "");
				requestBillingCallbackForTStore(txid, receipt, charge_item, user_id, device_id);
			}
		}
	}

	/**
	 * Runs only for a logged-in user. A type 104 reply updates the login user and notifies
	 * listeners of the change, a null reply shows a dialog, and both hide the progress.
	 */
	protected void requestUserCoins() {
		if(AppController.getLoginUser().isLogin()){
			ToptoonRequestManager server = new ToptoonRequestManager();
			server.RequestUserCoin(new ToptoonRequestManager.ToptoonRequestListener() {
				@Override
				public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject result) {
					if (result == null) {
						hideProgress();
						Utils.ShowMessageDialog(BaseChargeActivity.this, "json value is null.");
					}
					else {
						Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), result);
						if (104 == requestType) {
							hideProgress();
							AppController.getLoginUser().updateUserInfo(result);
							AppController.getInstance().notifyUserInfoChanged();
						}
						else {
							Toast.makeText(BaseChargeActivity.this, "unknown request:" + Integer.toString(requestType), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}

	/**
	 * Fills the success info from the Google purchase, with its order id and original JSON as
	 * verification. The progress shown here is hidden by whichever listener gets the reply.
	 */
	protected void requestBillingCallbackForGoogle(Purchase purchase, CoinChargeItem charge_item, String user_id, String device_id) {
		showProgress();
		_current_success_info = new BillingSuccessInfo();
		_current_success_info.deviceId = device_id;
		_current_success_info.userId = user_id;
		_current_success_info.orderId = purchase.getOrderId();
		_current_success_info.itemIndex = charge_item.getIndex();
		_current_success_info.itemCode = charge_item.ItemCode;
		_current_success_info.verify = purchase.getOriginalJson();

		requestCurrentBillingCallback();
	}

	/**
	 * Same as the Google version, but the T store txid serves as order id and the receipt as
	 * verification.
	 */
	protected void requestBillingCallbackForTStore(String order_id, String receipt, CoinChargeItem charge_item, String user_id, String device_id) {
		showProgress();
		_current_success_info = new BillingSuccessInfo();
		_current_success_info.deviceId = device_id;
		_current_success_info.userId = user_id;
		_current_success_info.orderId = order_id;
		_current_success_info.itemIndex = charge_item.getIndex();
		_current_success_info.itemCode = charge_item.ItemCode;
		_current_success_info.verify = receipt;

		requestCurrentBillingCallback();
	}

	/**
	 * Sends the stored success info, and the restore flag picks the listener. The builders and the
	 * retry runnable all go through here, so every resend carries identical data; a null info is
	 * logged and nothing is sent.
	 */
	protected void requestCurrentBillingCallback()
	{
		if (null == _current_success_info) {
			String msg = "[requestCurrentBillingCallback Call] _current_success_info is Null";
			Utils.requestApiLog(2, 1, msg, "");
		}
		else{
			String msg = "[RequestBillingSuccess Start] Request";
			Utils.requestApiLog(3, 1, msg, "");
			ToptoonRequestManager server = new ToptoonRequestManager();
			if (false == _is_purchased_restored)
				server.RequestBillingSuccess(_billing_callback_listener, _account_name, _phone_number,
											_current_success_info.deviceId, _current_success_info.userId, _current_success_info.orderId,
											_current_success_info.itemIndex, _current_success_info.itemCode, _current_success_info.verify);
			else
				server.RequestBillingSuccess(_restored_callback_listner, _account_name, _phone_number,
						_current_success_info.deviceId, _current_success_info.userId, _current_success_info.orderId,
						_current_success_info.itemIndex, _current_success_info.itemCode, _current_success_info.verify);
		}
	}

	protected PaymentParams getTStoreRequestPaymentParams(CoinChargeItem item) {
		// A null item gives a null request instead of a payment request.
		return (item == null) ? null : new PaymentParams.Builder("YOUR_TSTORE_APP_ID", item.ItemCode).build();
	}

	/**
	 * Builds "appid=...&product_id=<code>&product_name=<name>". For example, code A1 and name
	 * Coins give "...&product_id=A1&product_name=Coins". A null item gives an empty string.
	 */
	@Deprecated
	protected String getTStoreRequestParameters(CoinChargeItem item) {
		String result = "";
		if (item != null) {
			String appid = "YOUR_TSTORE_APP_ID";
			String product_id = "&product_id=" + item.ItemCode;
			String product_name = "&product_name=" + item.Name;
			result = "appid=" + appid + product_id + product_name;
		}

		return result;
	}

	/**
	 * Builds {"method":"request_product_info","param":{"appid":...}} as a string, and returns null
	 * if building the JSON throws.
	 */
	protected String getTStoreLookupParameters() {
		String result = null;
		try {
			JSONObject json = new JSONObject();
			JSONObject param = new JSONObject();
			json.put("method", "request_product_info");
			param.put("appid", "YOUR_TSTORE_APP_ID");
			json.put("param", param);
			result = json.toString();
		} catch (JSONException exception) {
			exception.printStackTrace();
		}

		return result;
	}

	/**
	 * Stores the item for the later listeners, then starts the purchase for the current package
	 * type. A null item or any other package type starts nothing. The Google result returns
	 * through onActivityResult under request code 1002.
	 */
	protected void billingProc(CoinChargeItem charge_item) {
		if (charge_item != null) {
			_current_charge_item = charge_item;
			if (Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType()) {
				_google_iap_helper.launchPurchaseFlow(this, charge_item.ItemCode, 1002, _google_purchase_finished_listener, "");
			}
			else if (Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType()) {
				PaymentParams tstore_request_params = getTStoreRequestPaymentParams(charge_item);
				_tstore_iap_helper.sendPaymentRequest(_tstore_request_callback, tstore_request_params);
			}

		}
	}
	
	/**
	 * Only the first purchase is offered; the others wait for the next inventory query after this
	 * one is confirmed.
	 */
	void consumeItems(ArrayList<Purchase> purchases) {
		showConsumeItemUpdate(purchases.get(0));
	}
	
	/**
	 * Shows progress and starts consumption, whose result arrives in
	 * _google_consume_finished_listener.
	 */
	void requestComsumeAsyncWithLock(Purchase purchase) {
		showProgress();
		String msg = "[consumeAsync Start] request";
		String detail = "";
		if (purchase != null)
		{
			detail = purchase.getOrderId();
		}
		Utils.requestApiLog(3, 1, msg, detail);
		_google_iap_helper.consumeAsync(purchase, _google_consume_finished_listener);
	}
	
	/**
	 * Asks the user to restore the item, and the positive button starts consumption. The message
	 * set by dialogInstance is replaced here, and nothing shows once the activity is finishing.
	 */
	void showConsumeItemUpdate(final Purchase item) {
		AlertDialog.Builder dialog = dialogInstance(R.string.app_name);
		dialog.setMessage(getString(R.string.msg_need_restored_item));
		dialog.setPositiveButton(getString(R.string.restored), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestComsumeAsyncWithLock(item);
				dialog.dismiss();
			}
		});
		
		if (!isFinishing()) {
			dialog.show();
		}
		
	}
	/**
	 * Returns a cancelable builder titled with the app name, whose message is the given string
	 * resource.
	 */
	AlertDialog.Builder dialogInstance(int msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(getString(msg));
		
		return dialog;
	}
}
