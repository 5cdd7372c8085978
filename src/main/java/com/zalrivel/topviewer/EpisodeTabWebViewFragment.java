/*
 * Shows one URL in a ToptoonWebView inside the episode tab pager, sending it as a POST with store,
 * adult and version fields. The owning activity sets the URL with setData and calls refreshComics
 * to reload it, and onCreateView loads any URL that was set before the view existed. Web actions
 * from the page are passed to the parent BaseActivity's webBridgeAction; the other callbacks do
 * nothing.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrivel.topviewer.util.ToptoonWebView;

public class EpisodeTabWebViewFragment extends EpisodeBaseFragment {
    private View _root_view;
    private ToptoonWebView _web_view;
    private String _url_string;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is reused across onCreateView calls, so the web view and its loaded page
        // survive page recreation.
        if (null == _root_view) {
            _root_view = inflater.inflate(R.layout.fragment_webview, container, false);
            initWebView();
        }
        return _root_view;
    }

    private void initWebView() {
        _web_view = (ToptoonWebView)_root_view.findViewById(R.id.toptoon_webview);
        _web_view.setUsedProgressFlag(false);
        _web_view.setParentActivity((BaseActivity)getActivity());
        _web_view.setWebViewListener(new ToptoonWebView.ToptoonWebViewListener() {
            @Override
            public void onMobileBillingRequested(String originUrl) {
            }

            @Override
            public void onInAppBillingRequested(int chargeOptIdx) {
            }

            @Override
            public void onWebActionRequested(int kind, int moveSeq, String moveMenu, String redirectUrl) {
                BaseActivity parentActivity = (BaseActivity)getActivity();
                parentActivity.webBridgeAction(kind,moveSeq,moveMenu,redirectUrl);
            }

            @Override
            public void onCloseRequested(String menu) {
            }

            @Override
            public void onAdultResult(boolean isAdult) {
            }
        });

        loadUrl(_url_string);
    }

    private void loadUrl(String urlString) {
        // Skipped when the view isn't built yet or no URL is set. A URL set earlier is loaded
        // later by initWebView.
        if (!((null == _web_view) || (null == urlString))) {
            int adultOpt = AppController.getLoginUser().getUser_adult_type_flag();
            boolean isAdult = AppController.getLoginUser().isAdultUser();
            // An empty URL is not loaded.
            if (Globals.STRING_LENGTH_EMPTY < urlString.length()) {

                // For an adult user with flag 2, the body is
                // "store=<key>&adult=1&adult_opt=2&version=<name>".
                String postData = "store=" + AppController.getInstance().getPackageKeyName();
                postData += "&adult=" + (isAdult? "1" : "0");
                postData += "&adult_opt=" + adultOpt;
                postData += "&version=" + AppController.getInstance().getVersionName();

                _web_view.postUrl(urlString, postData.getBytes());
            }
        }
    }

    public void setData(String url) {
        _url_string = url;
    }

    @Override
    protected void refreshComics() {
        // Each refresh posts the page again with the current login user's flags.
        loadUrl(_url_string);
        super.refreshComics();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
