// Stand-in for Google Play services' App Indexing Action.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        // All arguments are dropped here.
        return new Action();
    }
}
