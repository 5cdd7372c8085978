// Stand-in for Google Play services' AdvertisingIdClient: one advertising id for the process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * The id here is random for each process, while the real one persists across launches until the
 * user resets it.
 */
public class AdvertisingIdClient {
    private static final String AD_ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info(AD_ID);
    }

    public static final class Info {
        private final String _id;

        public Info(String advertisingId) {
            _id = advertisingId;
        }

        public String getId() {
            return _id;
        }
    }
}
