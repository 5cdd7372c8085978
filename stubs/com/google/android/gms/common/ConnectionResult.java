// Stand-in for Google Play services' ConnectionResult.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int _status_code;

    public ConnectionResult(int statusCode) {
        _status_code = statusCode;
    }

    /**
     * Always false here, unlike the real one, which is true when a resolution intent exists.
     */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution for status " + _status_code);
    }
}
