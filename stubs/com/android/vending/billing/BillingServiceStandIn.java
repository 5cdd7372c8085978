// Stand-in for Google Play's in-app billing service: billing supported, nothing owned and every purchase unpaid, unless a test calls setPurchase.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private final Context _context;
    // sku -> order id of each purchase a test has set and nobody has consumed yet
    private final Map<String, String> _purchases = new LinkedHashMap<String, String>();

    public BillingServiceStandIn(Context context) {
        _context = context.getApplicationContext();
    }

    /**
     * Test hook: the next buy of sku succeeds with this order id, and getPurchases lists it until
     * it is consumed. The purchase data is unsigned (the stand-in holds no signing key).
     */
    public synchronized void setPurchase(String sku, String orderId) {
        _purchases.put(sku, orderId);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent intent = new Intent(_context, BuyActivity.class);
        if (_purchases.containsKey(sku)) {
            intent.putExtra("INAPP_PURCHASE_DATA", purchaseData(packageName, sku, _purchases.get(sku), developerPayload));
            // Google Play puts an RSA signature of the purchase data here; this stub puts an empty
            // string, so a signature check finds nothing to verify.
            intent.putExtra("INAPP_DATA_SIGNATURE", "");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESPONSE_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (Map.Entry<String, String> purchase : _purchases.entrySet()) {
                skus.add(purchase.getKey());
                data.add(purchaseData(packageName, purchase.getKey(), purchase.getValue(), ""));
                signatures.add("");
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESPONSE_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<Map.Entry<String, String>> it = _purchases.entrySet().iterator(); it.hasNext(); ) {
            if (token(it.next().getValue()).equals(purchaseToken)) {
                it.remove();
                return RESPONSE_OK;
            }
        }
        return RESPONSE_ITEM_NOT_OWNED;
    }

    private static String token(String orderId) {
        return "token." + orderId;
    }

    private static String purchaseData(String packageName, String sku, String orderId, String developerPayload) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload);
            json.put("purchaseToken", token(orderId));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Google Play's purchase screen: pays only what getBuyIntent put in its intent, otherwise the user cancels. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent data = new Intent();
            if (getIntent().hasExtra("INAPP_PURCHASE_DATA")) {
                data.putExtras(getIntent());
                data.putExtra("RESPONSE_CODE", RESPONSE_OK);
                setResult(Activity.RESULT_OK, data);
            } else {
                data.putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED);
                setResult(Activity.RESULT_CANCELED, data);
            }
            finish();
        }
    }
}
