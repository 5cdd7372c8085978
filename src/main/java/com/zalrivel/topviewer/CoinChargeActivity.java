/*
 * Screen for buying coins. It loads a charge web page and, in parallel, asks the server for
 * billable items, which go into the adapter before the Google or TStore billing helper is set up.
 * The web page drives purchases through ToptoonWebView callbacks: an in-app item request goes to
 * billingProc, mobile billing opens WebpageActivity, other actions go to webBridgeAction, and
 * close requests finish the activity. The server request and the page load both start only when
 * there is a logged-in user id. The purchase_restored_btn button is shown only for Google
 * packages, and it re-queries the Google inventory when no query is running.
 */
package com.zalrivel.topviewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalrivel.topviewer.adapter.CoinChargeAdapter;
import com.zalrivel.topviewer.model.CoinChargeItem;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.ToptoonWebView;
import com.zalrivel.topviewer.util.Utils;

import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class CoinChargeActivity extends BaseChargeActivity {

    private ToptoonWebView _charge_web;
    private CookieManager _webview_cookie_manager;
    private Button purchase_restored_btn;


    // Shared handler for the billing info reply. A null reply shows a dialog, a reply whose "ret"
    // is false shows a toast, and a JSON error hides the progress and calls requestUserCoins. Any
    // other request type only shows a toast with its number.
    ToptoonRequestManager.ToptoonRequestListener _request_listener = new ToptoonRequestManager.ToptoonRequestListener() {
        @Override
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
			if (json == null) {
                hideProgress();
				Utils.ShowMessageDialog(CoinChargeActivity.this, "json value is null.");
            }else {
                try {
                    // Runs before the type check, so global server messages are handled for every
                    // non-null reply.
                    Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);

                    // 206: billing info request
                    if (206 == requestType) {
                        if (!json.getBoolean("ret")) {
                            hideProgress();
                            Toast.makeText(getApplicationContext(), "server return false.", Toast.LENGTH_SHORT).show();
                        } else {
                            // The API-log setting and the items are both taken from this reply
                            // before progress is hidden.
                            AppController.getInstance().setSendApiLogUsed(requestManager.ParseBillingApiLogUsed(json));
                            Vector<CoinChargeItem> items = requestManager.ParseBillingItems(json);
                            _charge_adapter.AddItems(items);
                            hideProgress();

                            // The billing helper is set up only after a successful reply. Package
                            // types other than Google and TStore get the items but no helper.
                            if(Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType()) {
                                initGoogleBillingHelper();
                            }else if (Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType()){
                                initTStoreBillingHelper();
                            }
                        }
                    } else {
                        Toast.makeText(CoinChargeActivity.this, "unknown request:" + Integer.toString(requestType), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    hideProgress();
					requestUserCoins();
                }
            }
		}
    };

    @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coin_charge);
        Globals.sharedInstance().sendGoogleAnalyticsScreenName("CoinChargeActivity");

        InitToolbar();

        _progress_layout = (RelativeLayout)findViewById(R.id.progress_layout);
        _charge_web = (ToptoonWebView)findViewById(R.id.charge_web);
        _charge_web.setParentActivity(this);
        _charge_web.setWebViewListener(new ToptoonWebView.ToptoonWebViewListener() {

            @Override
            public void onMobileBillingRequested(final String billingUrlString) {
                // Two posts follow. The first opens WebpageActivity for the billing url with
                // is_billing set and request code 1001. The second passes the same url back to the
                // page's setMessage function.
                final String url = billingUrlString;
                // new Handler() binds to the looper of the calling thread, so this callback must
                // arrive on a thread that has one; the second handler names the main looper
                // explicitly.
                Handler _realHandler = new Handler();
                _realHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Open the billing page in a separate web page activity.
                        Intent webpage_intent = new Intent(getApplicationContext(), WebpageActivity.class);
                        webpage_intent.putExtra("url", url);
                        webpage_intent.putExtra("is_billing", true);
                        startActivityForResult(webpage_intent, 1001);
                    }
                });

				// Pass the billing url back to the web page on the main thread.
				Handler handler = new Handler(getMainLooper());
				handler.post(new Runnable() {
				       @Override
				       public void run() {
                           _charge_web.loadUrl("javascript:setMessage(" + toJsStringLiteral(url) + ")");
				       }
				});

            }

            @Override
            public void onInAppBillingRequested(int chargeItemIndex) {
                // The index comes from the page, and findItemByIndex maps it to an item in the
                // adapter filled by the billing info reply.
                CoinChargeItem chargeItem = _charge_adapter.findItemByIndex(chargeItemIndex);
                billingProc(chargeItem);
            }

            @Override
            public void onAdultResult(boolean isAdult) {

            }

            @Override
            public void onWebActionRequested(int actionType, int actionValue, String actionStr, String actionUrl) {
                webBridgeAction(actionType, actionValue, actionStr, actionUrl);
            }

			@Override
			public void onCloseRequested(String message) {

                // A null or empty message closes the screen at once. Otherwise a dialog that
                // cannot be cancelled must be confirmed with OK before the screen finishes.
                if(null == message || message.length() == 0) {
                    finish();
                }else{
                    // The dialog is skipped when the activity is already finishing.
                    if (null != CoinChargeActivity.this && !CoinChargeActivity.this.isFinishing()) {
                        new AlertDialog.Builder(CoinChargeActivity.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                }
			}
        });


        // Created empty before the request so that the reply can add items to it; with no
        // logged-in user it stays empty and no page is loaded.
        _charge_adapter = new CoinChargeAdapter(this, new Vector<CoinChargeItem>());
        String user_id = AppController.getLoginUser().getLoginUserId();
        if( null != user_id) {

            showProgress();
            ToptoonRequestManager server = new ToptoonRequestManager();
            server.RequestBillingInfos(_request_listener, user_id);

            // The base charge url gets a store suffix by package type; other package types load
            // the base url as it is.
            String chargeUrl = Globals.sharedInstance().urlWebCharge();
            if(Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType()) {
                chargeUrl += "/google";
            }else if (Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType()){
                chargeUrl += "/tstore";
            }
            // The POST body carries user_id, Base64-encoded from the platform's default-charset
            // bytes with Base64.DEFAULT, then the app version name.
            String params = "user_id=" + Base64.encodeToString(user_id.getBytes(), Base64.DEFAULT);
            params += "&version="+ AppController.getInstance().getVersionName();
            _charge_web.postUrl(chargeUrl, params.getBytes());


        }
    }

    private static String toJsStringLiteral(String value) {
        String text = String.valueOf(value);
        // Only a starting size; each escaped character adds six characters, and the builder grows
        // as needed.
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // Works on UTF-16 units one at a time, so a surrogate pair becomes two escapes,
                // which JavaScript joins back into one character.
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    // Runs the base class's initToolbar first, then sets up the button that the toolbar layout
    // provides.
    private void InitToolbar(){

        initToolbar();

        // 구글결제가 아니면 상태복원버튼 노출안함.
        purchase_restored_btn = (Button)findViewById(R.id.purchase_restored_btn);
        if(Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType()) {
            purchase_restored_btn.setVisibility(View.VISIBLE);
        }else {
            purchase_restored_btn.setVisibility(View.GONE);
        }
        purchase_restored_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 진행중이면 클릭금지.
                if(!isAsyncInProgressFromGoogle()) {
                    setPurchasedBtnFlag();
                    queryInventoryAsyncGoogle();
                }
            }
        });

    }



}
