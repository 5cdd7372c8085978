/*
 * Hosts a ToptoonWebView that opens the URL from the "url" intent extra, by POST with version and
 * store fields unless "is_url_load_type" is true, in which case loadUrl is used. The web view
 * listener passes bridge actions to webBridgeAction, closes the screen on request, with an
 * optional message dialog first, and sets RESULT_OK for an adult result; the two billing callbacks
 * do nothing. With "is_billing" set, a back press reports RESULT_CANCELED.
 */
package com.zalrivel.topviewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

import com.zalrivel.topviewer.util.ToptoonWebView;

@SuppressLint("SetJavaScriptEnabled")
public class WebpageActivity
    extends BaseActivity
{
    private ToptoonWebView      _web_view;

    private CookieManager 		_webview_cookie_manager;

    private boolean             _is_used_load_type = false;
    private boolean             _is_billing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpage);

        initToolbar();

        Globals.sharedInstance().sendGoogleAnalyticsScreenName("WebpageActivity");

        // _progress_layout is inherited and assigned here from this activity's layout.
        _progress_layout = (RelativeLayout)findViewById(R.id.progress_layout);
        _web_view = (ToptoonWebView) findViewById(R.id.webpage);
        _web_view.setParentActivity(this);
        _web_view.setWebViewListener(new ToptoonWebView.ToptoonWebViewListener()
        {
            @Override
            public void onWebActionRequested(int actionType, int actionValue, String keyName, String urlString)
            {
                webBridgeAction(actionType, actionValue, keyName, urlString);
            }

            @Override
            public void onMobileBillingRequested(String billing_data) { }

            @Override
            public void onInAppBillingRequested(int item_index) { }

            @Override
            public void onCloseRequested(String message)
            {
                // A null or empty message closes at once; otherwise a dialog waits for OK before
                // finishing.
                if (null == message || message.length() == 0)
                {
                    finish(); // Activity Finish
                }
                else
                {
                    // The dialog is shown only while the activity is not finishing; if it is
                    // finishing, nothing is shown.
                    if (null != WebpageActivity.this && !WebpageActivity.this.isFinishing())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WebpageActivity.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                finish(); // Activity Finish
                            }
                        });

                        // Not cancelable, so the back key or an outside tap cannot dismiss it; OK
                        // is the only way out, and it closes the activity.
                        builder.setCancelable(false);

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }


            @Override
            public void onAdultResult(boolean is_adult)
            {
                if (is_adult == true)
                {
                    // RESULT_OK is reported only when the result is adult; a non-adult result sets
                    // nothing.
                    setResult(RESULT_OK);
                }
            }
        });

        String url_string = getIntent().getStringExtra("url");
        _is_used_load_type = getIntent().getBooleanExtra("is_url_load_type", false);
        _is_billing = getIntent().getBooleanExtra("is_billing", false);
        if( _is_used_load_type == false ) {
            // Form-encoded body, for example "version=<name>&store=<key>", turned into bytes with
            // the platform's default charset by getBytes.
            String post_data = "version=" + AppController.getInstance().getVersionName() + "&store=" + AppController.getInstance().getPackageKeyName();
            _web_view.postUrl(url_string, post_data.getBytes());
        } else {
            _web_view.loadUrl(url_string);
        }
    }

    @Override
    public void onBackPressed() {
        // Outside billing mode the result is left as it was, which may already be RESULT_OK from
        // an adult result.
        if( _is_billing ) {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Loading is stopped and the WebView destroyed before super.onDestroy, so its resources
        // are released along with the activity.
        _web_view.stopLoading();
        _web_view.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishes without setting RESULT_CANCELED, unlike the back key in billing mode.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
