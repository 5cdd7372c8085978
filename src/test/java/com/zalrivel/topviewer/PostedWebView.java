package com.zalrivel.topviewer;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView loads nothing: this one keeps what it was asked to post, and the last post of any. */
@Implements(WebView.class)
public class PostedWebView extends ShadowWebView {
    /**
     * The static pair is shared by every instance, so a later post on any view replaces it.
     */
    static String url, body;
    String postedUrl, postedData;

    @Implementation
    protected void postUrl(String u, byte[] data) {
        url = postedUrl = u;
        // Decoded with the JVM's default charset and compared as plain form text.
        body = postedData = new String(data);
    }
}
