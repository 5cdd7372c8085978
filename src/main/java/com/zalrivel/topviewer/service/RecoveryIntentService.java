/*
 * Uploads every locally stored purchase to the billing callback server, oldest first, and deletes
 * each one the server accepts. Each start of the service launches a background task that opens the
 * default Realm and sends the first item by time_idx. On a 200 reply the task deletes that item in
 * a transaction and calls itself again. The chain ends when the table is empty, or when a request
 * fails or returns another code, which leaves the unsent items stored for a later start.
 */
package com.zalrivel.topviewer.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.Globals;
import com.zalrivel.topviewer.database.model.PurchaseItems;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RecoveryIntentService extends IntentService {
    public RecoveryIntentService() {
        super("RecoveryIntentService");
    }

    /**
     * Left empty because the upload runs in RecoveryAsyncTask, started from onStart, and not on
     * the IntentService worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Each start request starts its own task over the same table.
        new RecoveryAsyncTask().execute();
    }


    private class RecoveryAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            recoveryPurchaseData();
            return null;
        }

        /**
         * Example: items with time_idx 5, 2 and 9 are sent as 2, then 5, then 9, each after the
         * previous one is deleted. The fourth pass finds none and closes the Realm. Each success
         * adds one level of recursion, so stack depth grows with the number of items sent.
         */
        public void recoveryPurchaseData() {
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<PurchaseItems> queryPurchaseItems = realm.where(PurchaseItems.class);
            RealmResults<PurchaseItems> recoveryItems = queryPurchaseItems.findAll().sort("time_idx", Sort.ASCENDING);

            if( recoveryItems.size() == 0 ) {
                Log.d("test","data none");
                realm.close();
            } else {
                Crashlytics.log("복원 할 아이템 : " + recoveryItems.size());

                final PurchaseItems recoveryItem = recoveryItems.first();

                Map<String, String> params = new HashMap<>();
                // Flag 0 is Base64.DEFAULT, which ends each value with a line break. Every getter
                // used here without a null check must return non-null.
                params.put("user_id", Base64.encodeToString(recoveryItem.getUser_id().getBytes(), 0)); //사용자 아이디
                params.put("googleid", Base64.encodeToString(recoveryItem.getAccount_name().getBytes(), 0)); //사용자 구글 플레이 계정
                params.put("ptype", "0");
                params.put("pn", Base64.encodeToString(recoveryItem.getPhone_number().getBytes(), 0)); //전화번호
                params.put("orderid", Base64.encodeToString(recoveryItem.getOrder_id().getBytes(), 0)); //주문 아이디
                params.put("deviceid", Base64.encodeToString(recoveryItem.getDevice_id().getBytes(), 0)); //안드로이드 아이디
                params.put("pidx", Base64.encodeToString(Integer.toString(recoveryItem.getBilling_index()).getBytes(), 0)); //상품 SKU 인덱스

                // A null SKU sends pcode as an empty string instead of omitting it.
                if (recoveryItem.getSku() != null) {
                    params.put("pcode", Base64.encodeToString(recoveryItem.getSku().getBytes(), 0)); //상품 코드
                } else {
                    params.put("pcode", "");
                }

                params.put("store", AppController.getInstance().getPackageKeyName()); // 스토어 타입
                params.put("version", AppController.getInstance().getVersionName()); // 버전 name

                FormBody.Builder builder = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.add(entry.getKey(), entry.getValue());
                }

                RequestBody formBody = builder.build();

                // A thrown request is only logged, which ends the chain and keeps the item stored.
                try {
                    requestRecoverySynchrous(realm, recoveryItem, formBody);
                } catch (Exception e) {
                    Log.d("test", "request error : " + e.toString());
                }
            }
        }

        /**
         * The endpoint is the callback base plus /google or /tstore, chosen by package type, or
         * else the base alone. The call blocks this background thread, and any status other than
         * 200 leaves the item in place and stops the chain.
         */
        private void requestRecoverySynchrous(Realm realm, PurchaseItems selectItem, RequestBody requestBody) throws IOException {
            String urlString = "";
            if(Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType()) {
                urlString = Globals.sharedInstance().urlBillingCallback() + "/google";
            } else if(Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType()) {
                urlString = Globals.sharedInstance().urlBillingCallback() + "/tstore";
            } else {
                urlString = Globals.sharedInstance().urlBillingCallback();
            }

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(urlString)
                    .post(requestBody)
                    .build();

            Response response = client.newCall(request).execute();

            if(response.code() == 200) {
                // Remove the delivered item and continue with the next one
                realm.beginTransaction();
                // The time index is read before deleteFromRealm, because the object is invalid
                // afterwards and reading it would throw.
                Log.d("test", "del item : " + selectItem.getTime_idx());
                // Realm accepts this delete only inside the transaction begun just above.
                selectItem.deleteFromRealm();
                realm.commitTransaction();
                // Re-queries from scratch, so the next oldest item is read after this delete has
                // been committed.
                recoveryPurchaseData();
            }
        }
    }
}
