/*
 * Shows a web page in a WebView, with a URL built from the KEY and UID extras, and lets that page
 * open native screens through a JavaScript bridge named taproad. The page's go_app and run_app
 * calls pass four values to TaploadTrecvActivity or TaploadRunActivity and set a flag that a free
 * coin charge was used. Leaving by the back arrow or the back key returns RESULT_OK with that flag
 * to the caller. Between onStart and onStop, an App Indexing view action is reported through a
 * GoogleApiClient.
 */
package com.zalrivel.topviewer.taproad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zalrivel.topviewer.BaseActivity;
import com.zalrivel.topviewer.R;

public class TaploadAgentActivity extends BaseActivity {
    /**
     * Created along with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    private ImageView _back_img;
    /**
     * Set by either bridge call and never cleared, so it tells whether the page opened a native
     * screen at least once during this visit.
     */
    private boolean _is_free_coin_charge = false;
    private GoogleApiClient client;

    private class TapRoadFunc {
        @JavascriptInterface
        public void go_app(final String sup,final String ckey,final String afi,final String usn) {
            _is_free_coin_charge = true;

            handler.post(new Runnable() {
                public void run() {
                    Context context = getApplicationContext();
                    Intent call_activity = new Intent(context,TaploadTrecvActivity.class);
                    call_activity.putExtra("sup", sup);
                    call_activity.putExtra("ckey",ckey );
                    call_activity.putExtra("afi", afi);
                    call_activity.putExtra("usn", usn);
                    call_activity.putExtra("browser","default");
                    // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target and clears
                    // anything above it in the task.
                    call_activity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(call_activity);
                }
            });
        }

        @JavascriptInterface
        public void run_app(final String sup,final String ckey,final String afi,final String usn) {
            _is_free_coin_charge = true;

            handler.post(new Runnable() {
                public void run() {
                    Context context = getApplicationContext();
                    Intent call_activity = new Intent(context,TaploadRunActivity.class);
                    call_activity.putExtra("sup", sup);
                    call_activity.putExtra("ckey",ckey );
                    call_activity.putExtra("afi", afi);
                    call_activity.putExtra("usn", usn);
                    call_activity.putExtra("browser","default");
                    call_activity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Started from the application context rather than the activity, which works
                    // only because NEW_TASK is set.
                    context.startActivity(call_activity);
                }
            });
        }
    }

    private WebView mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_taproad_agent);
        _back_img = (ImageView)findViewById(R.id.title_back_arrow_btn);
        _back_img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                // Returns the same result as onBackPressed, so both ways out report the flag.
                i.putExtra("is_used_free_coin_charge",_is_free_coin_charge);
                setResult(RESULT_OK, i);
                finish();
            }
        });
        Intent intent = getIntent();
        // A missing extra is concatenated into the page URL as the text null.
        String tkey = intent.getStringExtra("KEY");
        String uid = intent.getStringExtra("UID");

        // App Indexing API client
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        mWebView = (WebView) findViewById(R.id.webView);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Registered before the load, so the page can see the taproad object from its first
        // script.
        mWebView.addJavascriptInterface(new TapRoadFunc(), "taproad");

        mWebView.loadUrl("http://agent.example/?affiliate="+ tkey +"&id="+ uid + "&app=true");
        mWebView.setWebViewClient(new wWebViewClient());
    }

    /**
     * Loads every link in this same WebView and returns true, so navigation stays in the activity
     * instead of opening a browser.
     */
    private class wWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the view is reported; onStop ends the same action before
        // disconnecting.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "agent Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.zalrivel.topviewer.tstore/com.zalrivel.topviewer.taproad/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Built with the same arguments as in onStart, so end matches the view that start opened.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "agent Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.zalrivel.topviewer.tstore/com.zalrivel.topviewer.taproad/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("is_used_free_coin_charge", _is_free_coin_charge);
        setResult(RESULT_OK, i);
        finish();
    }
}
