// Stand-in for Fabric's kit loader io.fabric.sdk.android.Fabric: logs only.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        // No kit is started here.
        Log.d("Fabric", "started with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
