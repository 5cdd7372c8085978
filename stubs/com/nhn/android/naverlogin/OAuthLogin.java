// Stand-in for the Naver login SDK's OAuthLogin: signs in a test account, hands back a token and gives that account's profile XML for it.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

import java.util.UUID;

public class OAuthLogin {
    private static final String PROFILE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><data>"
            + "<result><resultcode>00</resultcode><message>success</message></result>"
            + "<response><email>naver.reader@example.com</email><nickname>naverreader</nickname>"
            + "<enc_id>naver-test-0001</enc_id><id>10000001</id></response></data>";
    private static final String AUTH_FAILED_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><data>"
            + "<result><resultcode>024</resultcode><message>Authentication failed</message></result></data>";

    private static OAuthLogin _instance;
    private String _access_token;
    private String _refresh_token;

    public static synchronized OAuthLogin getInstance() {
        if (_instance == null) {
            _instance = new OAuthLogin();
        }
        return _instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName, String callbackIntent) {
    }

    public void setMarketLinkWorking(boolean enable) {
    }

    /**
     * No login screen appears here: fresh tokens are made at once and success is posted to the
     * handler.
     */
    public synchronized void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        _access_token = "AAAA" + UUID.randomUUID().toString().replace("-", "");
        _refresh_token = "RRRR" + UUID.randomUUID().toString().replace("-", "");
        handler.sendEmptyMessage(1);
    }

    public synchronized String getAccessToken(Context context) {
        return _access_token;
    }

    public synchronized String getRefreshToken(Context context) {
        return _refresh_token;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return OAuthErrorCode.NONE;
    }

    public String getLastErrorDesc(Context context) {
        return "";
    }

    /**
     * No request is made here: url is ignored, and the fixed profile comes back only for the
     * current access token.
     */
    public synchronized String requestApi(Context context, String accessToken, String url) {
        return (accessToken != null && accessToken.equals(_access_token)) ? PROFILE_XML : AUTH_FAILED_XML;
    }

    public synchronized void logout(Context context) {
        _access_token = null;
        _refresh_token = null;
    }
}
