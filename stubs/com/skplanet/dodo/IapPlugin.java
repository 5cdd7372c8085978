// Stand-in for the T-store IAP SDK's IapPlugin: every payment request ends unpaid, reported through onError.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.PaymentParams;

import java.util.UUID;

public class IapPlugin {
    private IapPlugin() {
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    /**
     * Nothing is charged here: onError is always posted to the main thread, and onResponse is
     * never called.
     */
    public Bundle sendPaymentRequest(final RequestCallback callback, final PaymentParams params) {
        final String requestId = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(requestId, "-1", "T-store payment is not available: " + params.getProductId() + " not paid");
            }
        });
        Bundle request = new Bundle();
        request.putString("req.id", requestId);
        return request;
    }

    public void exit() {
    }

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String reqid, String errcode, String errmsg);
    }
}
