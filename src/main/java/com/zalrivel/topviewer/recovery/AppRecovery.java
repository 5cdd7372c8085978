/*
 * Sends one locally stored purchase to the billing callback server so the server can record it.
 * recoveryPurchaseData builds a form from the first item of the caller's Realm results, using
 * Base64-encoded item fields plus the store key and app version. It posts that form with a
 * blocking OkHttp call to a URL chosen by the app's package type. A 200 reply hands the item to
 * the RecoveryCallback that recoveryPurchaseData saved in a field, so that method must run before
 * any request is made. One instance is shared app-wide.
 */
package com.zalrivel.topviewer.recovery;

import android.util.Base64;
import android.util.Log;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.Globals;
import com.zalrivel.topviewer.database.model.PurchaseItems;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AppRecovery {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one stored callback.
     */
    private static AppRecovery ourInstance = new AppRecovery();

    /**
     * Receives the item whose upload got a 200 reply, on the same thread that called
     * recoveryPurchaseData, since the request blocks there.
     */
    public interface RecoveryCallback {
        void onSuccess(PurchaseItems selectItem);
    }

    private RecoveryCallback recoveryCallback;
    public static AppRecovery getInstance() {
        return ourInstance;
    }

    private AppRecovery() {
    }

    /**
     * Closes the Realm whose change it reports, then logs; that Realm must not be used after this.
     */
    RealmChangeListener<Realm> itemRemoveCallback = new RealmChangeListener<Realm>() {
        @Override
        public void onChange(Realm element) {
            element.close();

            Log.d("test", "task is done");
        }
    };

    /**
     * Handles enqueued requests; failures are only logged. Any status outside 200–299 throws from
     * onResponse. Within that range, 200 logs the body, and for example 204 takes the else branch
     * and logs only the response.
     */
    Callback requestHttpCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("test", "recovery request is fail : " + e.toString());
            e.printStackTrace();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            if(response.code() == 200) {
                // body().string() reads the whole body and closes it, so the body can be read only
                // once.
                Log.d("test", "request success : " + response.body().string());
            } else {
                Log.d("test", "request fail : " + response.toString());
            }
        }
    };

    /**
     * Only the first element is sent, in whatever order the caller's query produced; empty results
     * send nothing and never call the callback.
     */
    public void recoveryPurchaseData(RecoveryCallback recoveryCallback, RealmResults<PurchaseItems> recoveryItems) {
        this.recoveryCallback = recoveryCallback;

        if( recoveryItems.size() != 0 ) {
            final PurchaseItems recoveryItem = recoveryItems.first();

            Map<String, String> params = new HashMap<>();
            // Flag 0 is Base64.DEFAULT, which ends each encoded value with a line break. Each
            // getter here and below must return non-null, since only the SKU is checked.
            params.put("user_id", Base64.encodeToString(recoveryItem.getUser_id().getBytes(), 0)); //사용자 아이디
            params.put("googleid", Base64.encodeToString(recoveryItem.getAccount_name().getBytes(), 0)); //사용자 구글 플레이 계정
            params.put("ptype", "0");
            params.put("pn", Base64.encodeToString(recoveryItem.getPhone_number().getBytes(), 0)); //전화번호
            params.put("orderid", Base64.encodeToString(recoveryItem.getOrder_id().getBytes(), 0)); //주문 아이디
            params.put("deviceid", Base64.encodeToString(recoveryItem.getDevice_id().getBytes(), 0)); //안드로이드 아이디
            params.put("pidx", Base64.encodeToString(Integer.toString(recoveryItem.getBilling_index()).getBytes(), 0)); //상품 SKU 인덱스

            // A null SKU still sends the pcode field, as an empty string.
            if(recoveryItem.getSku() != null) {
                params.put("pcode", Base64.encodeToString(recoveryItem.getSku().getBytes(), 0)); //상품 코드
            } else {
                params.put("pcode", "");
            }

            params.put("store", AppController.getInstance().getPackageKeyName()); // 스토어 타입
            params.put("version", AppController.getInstance().getVersionName()); // 버전 name

            // Fields are added in HashMap iteration order, so their order in the body does not
            // follow the put calls above.
            FormBody.Builder builder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }

            RequestBody formBody = builder.build();

            // Errors are logged and swallowed here, so the caller gets no result and the callback
            // is not called.
            try {
                requestRecoverySynchrous(recoveryItem, formBody);
            } catch (Exception e) {
                Log.d("test", "request error : " + e.toString());
            }
        }
    }

    /**
     * Google packages post to the callback base plus /google, T store packages to the base plus
     * /tstore, and any other type to the base alone. execute() blocks until the reply arrives, and
     * only status 200 reaches the callback.
     */
    private void requestRecoverySynchrous(PurchaseItems selectItem, RequestBody requestBody) throws IOException {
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
            recoveryCallback.onSuccess(selectItem);
        }
    }

    /**
     * Uses the same endpoint choice, but enqueue returns at once; the reply goes to
     * requestHttpCallback on an OkHttp thread and never to RecoveryCallback.
     */
    private void requestRecoveryAsynchrous(RequestBody requestBody) throws IOException {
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

        client.newCall(request).enqueue(requestHttpCallback);
    }
}
