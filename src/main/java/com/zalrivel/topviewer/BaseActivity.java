/*
 * Serves as the common base for the app's screens: it tracks which activity is in front, raises
 * the lock screen on return, and offers progress indicators, login dialogs and navigation helpers
 * that open web pages, episode lists, search, purchases and favorites. Four login routes (email
 * and password, Facebook, Google+ and Naver) each end in a ToptoonRequestManager call, and each
 * success path stores the session in AppController, writes a login_type to shared preferences (1
 * email, 2 Naver, 3 Google, 4 Facebook), notifies listeners and reuses the same request listener
 * to fetch the user's coins. Many helpers act on AppController's current BaseActivity, which
 * onResume sets to this and onPause clears, so dialogs raised by late callbacks appear on
 * whichever activity is then in front, or on none. The Google client and its last connection
 * result are static and so shared by every instance.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.zalrivel.topviewer.model.BannerItem;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.DrawerItem;
import com.zalrivel.topviewer.model.EventItem;
import com.zalrivel.topviewer.model.LockscreenListener;
import com.zalrivel.topviewer.model.ThemeItem;
import com.zalrivel.topviewer.service.RecoveryIntentService;
import com.zalrivel.topviewer.taproad.TaploadAgentActivity;
import com.zalrivel.topviewer.util.BannerManager;
import com.zalrivel.topviewer.util.DBAdapter;
import com.zalrivel.topviewer.util.NaverXMLParser;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.ToptoonSessionManager;
import com.zalrivel.topviewer.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NoticeDialog.NoticeDialogListener so notice dialogs report taps and closes back here,
 * where a close chains on to the next pending notice through showNoticeProc.
 */
public class BaseActivity extends AppCompatActivity
        implements NoticeDialog.NoticeDialogListener {
    /**
     * Action codes read by webBridgeAction; each value picks one navigation branch there, and a
     * value matching none of them has no effect.
     */
    protected static final int ANDROID_BRIDGE_TYPE_NONE = 0;
    protected static final int ANDROID_BRIDGE_TYPE_EPISODE_LIST = 1;
    protected static final int ANDROID_BRIDGE_TYPE_COIN_CHARGE = 2;
    protected static final int ANDROID_BRIDGE_TYPE_BROWSER = 3;
    protected static final int ANDROID_BRIDGE_TYPE_WEBVIEW = 4;
    protected static final int ANDROID_BRIDGE_TYPE_MYPAGE = 5;
    protected static final int ANDROID_BRIDGE_TYPE_FREE_COIN_CHARGE = 6;
    protected static final int ANDROID_BRIDGE_TYPE_MOVE_CATEGORY = 7;
    protected static final int ANDROID_BRIDGE_TYPE_SEARCH_RESULT = 8;
    protected static final int ANDROID_BRIDGE_MOVE_TYPE_WEBTOON_HOME = 0;
    protected static final int ANDROID_BRIDGE_MOVE_TYPE_SUBSCRIPTION_HOME = 1;
    protected static final int ANDROID_BRIDGE_MOVE_TYPE_TEASER = 2;
    protected static final int ANDROID_BRIDGE_MOVE_TYPE_PLANING = 3;

    /**
     * Callback for every login route; onLoginFailed often gets null when there is no server
     * message, as on cancel, SDK error or an empty server reply, and onLoginSucceed may also get
     * null.
     */
    public interface LoginListener {
        void onLoginSucceed(String message);
        void onLoginFailed(String message);
    }

    public interface AutoLoginListener {
        void onAutoLoginFail();
        void onAutoLoginSuccess();
    }

    /**
     * One instance per activity receives Facebook SDK login results; its listener is replaced on
     * each facebookLogin call, so only the latest caller hears the outcome.
     */
    private class MyFacebookCallback implements FacebookCallback<LoginResult> {
        private LoginListener _login_listener;

        public void setLoginListener(LoginListener listener) {
            _login_listener = listener;
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // Uses the SDK's current token rather than the token inside loginResult; if that is
            // null the attempt is reported as a failure with no message.
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token == null) {
                if (_login_listener != null) {
                    _login_listener.onLoginFailed(null);
                }
            } else {
                requestProfile(token);
            }
        }

        /**
         * Asks the Graph API for the user's own profile, then sends email, id and name to the
         * server as a social login; also called directly by facebookLogin when a cached token
         * exists, skipping the login screen.
         */
        public void requestProfile(AccessToken token) {
            GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                    try {
                        if (jsonObject == null) {
                            // Shown on AppController's current activity, which is null whenever no
                            // BaseActivity is resumed at the moment the Graph reply arrives.
                            Utils.ShowMessageDialog(AppController.getInstance().getCurrentBaseActivity(),
                                    R.string.msg_invalid_server_response);
                            if (_login_listener != null) {
                                _login_listener.onLoginFailed(null);
                            }
                            return;
                        }

                        // isNull is true both when the email key is absent and when it holds JSON
                        // null, so a user who withheld the email permission fails here with a
                        // specific message.
                        if(jsonObject.isNull("email")){
                            if (_login_listener != null) {
                                _login_listener.onLoginFailed(getString(R.string.msg_facebook_login_not_email));
                            }
                            return;
                        }

                        // id and name are read with getString, which throws JSONException when
                        // either is missing; that lands in the outer catch below and the listener
                        // is then not called.
                        final String email = jsonObject.getString("email");
                        final String key = jsonObject.getString("id");
                        final String name = jsonObject.getString("name");
                        ToptoonRequestManager server = new ToptoonRequestManager();
                        // This listener serves two replies: the social-login reply, and later
                        // replies from RequestUserCoin, which is handed this same listener on
                        // success.
                        server.RequestLoginWithSocial(new ToptoonRequestManager.ToptoonRequestListener() {
                            @Override
                            public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
                                if (json == null) {
                                    Utils.ShowMessageDialog(AppController.getInstance().getCurrentBaseActivity(),
                                            R.string.msg_invalid_server_response);
                                    if (_login_listener != null) {
                                        _login_listener.onLoginFailed(null);
                                    }
                                    return;
                                }

                                // Runs before the request-type check, so server-wide messages in
                                // the reply are processed whether or not the login itself
                                // succeeded.
                                Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
                                try {
                                    // 217 is the request type this listener treats as the
                                    // social-login reply; any type other than 217 or 104 is
                                    // ignored.
                                    if (217 == requestType) {
                                        String message = null;
                                        if (json.has("message"))    message = json.getString("message");
                                        // getBoolean throws when result is absent, which sends
                                        // control to the catch below without telling the listener.
                                        if (!json.getBoolean("result")) {
                                            if (_login_listener != null) {
                                                _login_listener.onLoginFailed(message);
                                            }
                                        } else {
                                            // The session and login_type are stored before the
                                            // listener and the global login-state change are
                                            // notified, so anything reacting to those
                                            // notifications already sees the new login.
                                            _login_retry_count = 0;
                                            AppController.getLoginUser().updateLoginInfo(json);
                                            AppController.getLoginUser().setDisplayId(email);
                                            SharedPreferences.Editor editor = AppController.getInstance().getSharedPreferences().edit();
                                            // 4 marks a Facebook login; the other routes in this
                                            // class write 1 for email, 2 for Naver and 3 for
                                            // Google.
                                            editor.putInt("login_type", 4);
                                            editor.apply();
                                            if (_login_listener != null) {
                                                _login_listener.onLoginSucceed(message);
                                            }
                                            AppController.getInstance().notifyLoginStateChanged();
                                            // Passing this makes the coin reply return through
                                            // this same onFinishRequest; replies of type 104 then
                                            // update the stored user info and notify observers.
                                            requestManager.RequestUserCoin(this);
                                        }
                                    }
                                    else if (104 == requestType) {
                                        AppController.getLoginUser().updateUserInfo(json);
                                        AppController.getInstance().notifyUserInfoChanged();
                                    }
                                } catch (JSONException e) {
                                    // Clears any progress indicator the caller left up, since a
                                    // parse failure here does not reach the listener.
                                    hideProgress();
                                    System.out.println(e.getLocalizedMessage());
                                }
                            }
                        }, 4, email, key, name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // executeBatchAsync sends the request in the background; the callback above runs once
            // the Graph reply arrives.
            GraphRequest.executeBatchAsync(request);
        }

        @Override
        public void onCancel() {
            // Cancel and error both end the attempt with a null message, so the caller cannot tell
            // them apart.
            if (_login_listener != null) {
                _login_listener.onLoginFailed(null);
            }
        }

        @Override
        public void onError(FacebookException e) {
            if (_login_listener != null) {
                _login_listener.onLoginFailed(null);
            }
        }
    }

    /**
     * Set by initToolbar; stays null when the layout has no R.id.toolbar.
     */
    protected Toolbar _toolbar;
    protected View _title_view;
    protected ProgressDialog _progress;
    /**
     * Subclasses may assign this overlay; when it is set, showProgress() shows it instead of
     * creating a ProgressDialog.
     */
    protected RelativeLayout _progress_layout;

    /**
     * Created lazily by facebookLogin; onActivityResult forwards non-Google results to it only
     * after it exists.
     */
    private CallbackManager _facebook_callback_manager;
    private MyFacebookCallback _facebook_callback = new MyFacebookCallback();
    private AccessTokenTracker _facebook_token_tracker;

    /**
     * Created lazily by naverLogin from OAuthLogin.getInstance and initialized once per activity;
     * naverLogout does nothing while it is null.
     */
    protected OAuthLogin _naver_login_helper = null;
    private MyNaverCallback _naver_callback = new MyNaverCallback();
    /**
     * Receives the Naver login activity's outcome in run; on success it fetches the profile in the
     * background and then logs in to the server with login_type 2, on failure it passes the
     * library's error description on.
     */
    private class MyNaverCallback extends OAuthLoginHandler {
        private BaseActivity.LoginListener _login_listener;

        public void setLoginListener(LoginListener listener) {
            _login_listener = listener;
        }

        @Override
        public void run(boolean success) {
            if (success) {
                _naver_login_helper.getAccessToken(getApplicationContext());
                _naver_login_helper.getRefreshToken(getApplicationContext());

                new NaverLoginProfileTask().execute();
            } else {
                _naver_login_helper.getLastErrorCode(getApplicationContext()).getCode();
                // The library's last error description becomes the failure message, so the
                // listener can show the SDK's own reason.
                String errorDesc = _naver_login_helper.getLastErrorDesc(getApplicationContext());

                if (_login_listener != null) {
                    _login_listener.onLoginFailed(errorDesc);
                }
            }
        }

        /**
         * doInBackground does the network call off the main thread, and onPostExecute parses the
         * result and starts the server login on the main thread, where listeners and dialogs may
         * be touched.
         */
        private class NaverLoginProfileTask extends AsyncTask<Void, Void, String> {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                String url = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";
                // The access token is read again here, in the background thread, and sent with the
                // profile request.
                String at = _naver_login_helper.getAccessToken(getApplicationContext());
                return _naver_login_helper.requestApi(getApplicationContext(), at, url);
            }

            @Override
            protected void onPostExecute(String content) {
                NaverXMLParser parser = new NaverXMLParser(content);
                final NaverXMLParser.NaverProfile profile = parser.GetNaverProfile();
                // An unparsable or empty profile ends the flow with no server call and no listener
                // callback, so any progress the caller showed stays up.
                if (profile == null) {
                    return;
                }

                final String email = profile.Email;
                final String key = profile.Key;
                final String name = profile.Name;
                ToptoonRequestManager server = new ToptoonRequestManager();
                // Reply handling matches the Facebook route; the 2 passed after the listener
                // matches the login_type stored on success.
                server.RequestLoginWithSocial(new ToptoonRequestManager.ToptoonRequestListener() {
                    @Override
                    public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
                        if (json == null) {
                            Utils.ShowMessageDialog(AppController.getInstance().getCurrentBaseActivity(),
                                    R.string.msg_invalid_server_response);
                            if (_login_listener != null) {
                                _login_listener.onLoginFailed(null);
                            }
                            return;
                        }

                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
                        try {
                            if (217 == requestType) {
                                String message = null;
                                if (json.has("message"))    message = json.getString("message");
                                if (!json.getBoolean("result")) {
                                    if (_login_listener != null) {
                                        _login_listener.onLoginFailed(message);
                                    }
                                } else {
                                    _login_retry_count = 0;
                                    AppController.getLoginUser().updateLoginInfo(json);
                                    AppController.getLoginUser().setDisplayId(email);
                                    SharedPreferences.Editor editor = AppController.getInstance().getSharedPreferences().edit();
                                    // 2 marks a Naver login.
                                    editor.putInt("login_type", 2);
                                    editor.apply();
                                    if (_login_listener != null) {
                                        _login_listener.onLoginSucceed(message);
                                    }
                                    AppController.getInstance().notifyLoginStateChanged();
                                    // The coin reply comes back through this listener and takes
                                    // the 104 branch below.
                                    requestManager.RequestUserCoin(this);
                                }
                            }
                            else if (104 == requestType) {
                                AppController.getLoginUser().updateUserInfo(json);
                                AppController.getInstance().notifyUserInfoChanged();
                            }
                        } catch (JSONException e) {
                            hideProgress();
                            System.out.println(e.getLocalizedMessage());
                        }
                    }
                }, 2, email, key, name);
            }
        }
    }

    private static int auto_login_retry_limit = 3;
    /**
     * Reset to zero by every successful login path in this class.
     */
    private int _login_retry_count = 0;

    /**
     * Static, so one Google client is shared by all BaseActivity instances; googlePlusLogin
     * replaces it and any instance's onDestroy disconnects it.
     */
    protected static GoogleApiClient _google_api_client;
    /**
     * Kept so resolveSignInError can act on the most recent failed connection.
     */
    protected static ConnectionResult _google_connection_result;
    /**
     * Handles the Google client's connection events: a connection sends the Plus profile to the
     * server as a social login, a failure starts the user-facing resolution flow, and a suspension
     * reconnects.
     */
    private class MyGoogleCallback
            implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener{
        private LoginListener _login_listener;

        public void setLoginListener(LoginListener listener) {
            _login_listener = listener;
        }

        @Override
        public void onConnected(Bundle bundle) {
            // When no Plus profile is available person is null and nothing further happens: no
            // server call and no listener callback.
            final Person person = Plus.PeopleApi.getCurrentPerson(_google_api_client);
            final String accountName = Plus.AccountApi.getAccountName(_google_api_client);
            if (person != null) {
                // The Google account name serves as the email, and the Plus person id as the key.
                final String email = accountName;
                // Family and given names are joined with no separator, e.g. "Doe" and "Jane" give
                // "DoeJane".
                final String name = person.getName().getFamilyName() + person.getName().getGivenName();
                final String key = person.getId();

                ToptoonRequestManager server = new ToptoonRequestManager();
                server.RequestLoginWithSocial(new ToptoonRequestManager.ToptoonRequestListener() {
                    @Override
                    public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
                        if (json == null) {
                            Utils.ShowMessageDialog(AppController.getInstance().getCurrentBaseActivity(),
                                    R.string.msg_invalid_server_response);
                            if (_login_listener != null) {
                                _login_listener.onLoginFailed(null);
                            }
                            return;
                        }

                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
                        try {
                            if (217 == requestType) {
                                String message = null;
                                if (json.has("message"))    message = json.getString("message");
                                if (!json.getBoolean("result")) {
                                    if (_login_listener != null) {
                                        _login_listener.onLoginFailed(message);
                                    }
                                } else {
                                    _login_retry_count = 0;
                                    AppController.getLoginUser().updateLoginInfo(json);
                                    AppController.getLoginUser().setDisplayId(email);
                                    SharedPreferences.Editor editor = AppController.getInstance().getSharedPreferences().edit();
                                    // 3 marks a Google login.
                                    editor.putInt("login_type", 3);
                                    editor.apply();
                                    if (_login_listener != null) {
                                        _login_listener.onLoginSucceed(message);
                                    }
                                    AppController.getInstance().notifyLoginStateChanged();
                                    requestManager.RequestUserCoin(this);
                                }
                            }
                            else if (104 == requestType) {
                                AppController.getLoginUser().updateUserInfo(json);
                                AppController.getInstance().notifyUserInfoChanged();
                            }
                        } catch (JSONException e) {
                            hideProgress();
                            System.out.println(e.getLocalizedMessage());
                        }
                    }
                }, 3, email, key, name);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // A suspended connection is retried at once.
            _google_api_client.connect();
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // Stored in the static field before resolving, so the resolution step reads the latest
            // result.
            _google_connection_result = connectionResult;
            resolveSignInError();
        }

        /**
         * Starts the resolution on the current activity with request code 1, so the result reaches
         * that activity's onActivityResult, which reconnects on RESULT_OK; with no resolution
         * available nothing happens and the listener is not called.
         */
        private void resolveSignInError() {
            if (_google_connection_result.hasResolution()) {
                try {
                    _google_connection_result.startResolutionForResult(AppController.getInstance().getCurrentBaseActivity(), 1);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, a fresh connect is tried instead.
                    _google_api_client.connect();
                    Log.w("DBG", "Error sending the resolution Intent, connect() again.");
                }
            }
        }
    }
    private MyGoogleCallback _google_callback = new MyGoogleCallback();
    protected boolean _show_logout_message = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The resource locale is applied before super.onCreate so the activity is created with the
        // locale chosen in the app.
        AppController.getInstance().setResourceLocale();
        super.onCreate(savedInstanceState);

        // The guard keeps SDK initialization to once per process, even though every BaseActivity
        // runs this.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

        registerLockscreenListener();
        // RecoveryIntentService is started each time any BaseActivity is created.
        Intent intent = new Intent(this, RecoveryIntentService.class);
        startService(intent);
    }

    /**
     * Registers this activity's callbacks on the shared LockscreenListener instance; cancelling
     * the lock screen closes this activity, while enable and unlock events are ignored.
     */
    void registerLockscreenListener(){
        LockscreenListener.getInstance().setMListener(new LockscreenListener.onSuccessListener() {
            @Override
            public void isEnableSuccess() {

            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onUnlockSuccess() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 2 are treated as Google sign-in resolution results; 1 is the code
        // resolveSignInError uses. Every other code goes to the Facebook callback manager and then
        // the superclass.
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // Requires a Google client to exist; it reconnects only when neither connected nor
                // connecting, so a pending connect is not started twice.
                if (!_google_api_client.isConnected() && !_google_api_client.isConnecting()) {
                    _google_api_client.connect();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled resolution only hides the progress indicator; the login listener is
                // not called.
                hideProgress();
            }
            else {
                Log.w("DBG", "Error during resolving recoverable error.");
            }
        }
        else {
            if ( _facebook_callback_manager != null) {
                // Only after facebookLogin has created the manager are Facebook results delivered
                // to MyFacebookCallback.
                _facebook_callback_manager.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Call after setContentView, since it looks up R.id.toolbar in the inflated layout; without a
     * toolbar nothing is set up and _toolbar stays null.
     */
    protected void initToolbar() {
        // Find the Toolbar and set it as the Action Bar for the Activity
        _toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(_toolbar != null) {
            setSupportActionBar(_toolbar);
            _toolbar.setTitle(R.string.app_name_en);
            // Get a support ActionBar corresponding to this toolbar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled( true );
        }
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled through AppController, and the shared Google client is
        // disconnected whenever any BaseActivity is destroyed.
        AppController.getInstance().cancelPendingRequests();
        if (_google_api_client != null) {
            _google_api_client.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so callbacks arriving while no activity is resumed find
        // null rather than this paused activity; the transition timer starts only after the pause.
        AppController.getInstance().setCurrentBaseActivity(null);
        super.onPause();
        AppController.getInstance().startActivityTransitionTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered as current before the lock-screen check, so anything it opens is tied to this
        // activity.
        AppController.getInstance().setCurrentBaseActivity(this);
        SharedPreferences pref = AppController.getInstance().getSharedPreferences();
        boolean exit_flag = pref.getBoolean("app_exit_flag", false);
        boolean isBackground = AppController.getInstance().wasInBackground;
        boolean _is_first_time = pref.getBoolean("lockscreen_is_first_time", false);
        // The lock screen is considered only after a return from background or when app_exit_flag
        // is set, and only if this activity has not disabled it and lockscreen_is_first_time is
        // false; e.g. background true, exit false, disabled false, first false leads to
        // enableLockscreen.
        if ((isBackground || exit_flag) && !_lockscreen_disable && !_is_first_time) {
            enableLockscreen();
        }
        // Stopped only after wasInBackground has been read above.
        AppController.getInstance().stopActivityTransitionTimer();
    }

    /**
     * Acts only when lockscreen_flag is on: it opens LockscreenActivity in unlock mode and clears
     * app_exit_flag, so that flag alone does not raise the lock screen again on the next resume.
     */
    public void enableLockscreen(){
        SharedPreferences pref = AppController.getInstance().getSharedPreferences();
        boolean is_enable = pref.getBoolean("lockscreen_flag", false);
        if(is_enable) {
            Intent i = new Intent(getApplicationContext(), LockscreenActivity.class);
            i.putExtra("lockscreen_mode", LockscreenActivity.MODE_UNLOCK);
            startActivity(i);
            checkedAppExit();
        }
    }
    /**
     * commit writes synchronously, so app_exit_flag is stored before this method returns;
     * enableLockscreen resets it.
     */
    public void checkedAppStarting(){
        SharedPreferences pref = AppController.getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("app_exit_flag", true);
        edit.commit();
    }
    void checkedAppExit(){
        SharedPreferences pref = AppController.getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("app_exit_flag", false);
        edit.commit();
    }

    /**
     * Shows the overlay when a subclass supplied one, otherwise a plain ProgressDialog on this
     * activity.
     */
    public void showProgress() {
        // Clears any current indicator first so at most one dialog or overlay is up.
        hideProgress();
        if (_progress_layout != null) {
            // Making the overlay clickable lets it take the touches meant for views beneath it
            // while work is running.
            _progress_layout.setClickable(true);
            _progress_layout.setVisibility(View.VISIBLE);
        } else {
            _progress = new ProgressDialog(this);
            _progress.show();
        }
    }
    public void showProgress(int res_id){
        showProgress(getResources().getString(res_id));
    }
    public void showProgress(String message) {
        hideProgress();
        // Unlike showProgress(), this always builds a dialog, and on the current BaseActivity
        // rather than necessarily this one.
        _progress = new ProgressDialog(AppController.getInstance().getCurrentBaseActivity());
        _progress.setMessage(message);
        _progress.show();
    }
    /**
     * Works when nothing is showing: both branches check for null, and _progress is reset so a
     * later call does not dismiss the same dialog twice.
     */
    public void hideProgress() {
        if (_progress_layout != null) {
            _progress_layout.setClickable(false);
            _progress_layout.setVisibility(View.GONE);
        }
        if (_progress != null) {
            if (_progress.isShowing()) {
                _progress.dismiss();
            }
            _progress = null;
        }
    }

    /**
     * The login dialog receives the listener and reports its outcome to it; it is cancelable, so
     * closing it may call neither method.
     */
    public void showLogin(LoginListener listener) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LoginDialog dlg = new LoginDialog();
        dlg.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.LoginDialog);
        dlg.setLoginListener(listener);
        dlg.setCancelable(true);
        dlg.show(fragmentManager, "LOGIN");
    }

    /**
     * Shows the next notice from BannerManager; with no notice left, notices are marked as shown
     * in AppController.
     */
    public void showNoticeProc() {
        BannerItem noticeItem = BannerManager.sharedInstance().getNoticeItem();
        if (noticeItem == null) {
            AppController.getInstance().setNoticeShown(true);
        } else {
            if (AppController.getInstance().isRefusedNotice(noticeItem)) {
                // A notice the user refused is not displayed; the method runs again from the
                // start.
                showNoticeProc();
            }
            else {
                // The dialog goes on the current activity's fragment manager, not necessarily this
                // one.
                FragmentManager fragmentManager = AppController.getInstance().
                        getCurrentBaseActivity().getSupportFragmentManager();
                NoticeDialog dlg = new NoticeDialog();
                dlg.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ToptoonFullScreenDialog);
                dlg.setCancelable(true);
                dlg.setNotice(noticeItem);
                dlg.show(fragmentManager, "NOTICE");
            }
        }
    }

    /**
     * The listener is stored on AppController before CoinChargeActivity starts so the charge
     * screen can report back; webBridgeAction passes null.
     */
    public void showChargeActivity(AppController.BillingListener listener) {
        AppController.getInstance().setBillingListener(listener);
        Intent i = new Intent(getApplicationContext(), CoinChargeActivity.class);
        AppController.getInstance().getCurrentBaseActivity().startActivity(i);
    }
    public void setLogoutMessageFlag(boolean enable){
        _show_logout_message = enable;
    }
    /**
     * Local half of logout: marks the user logged out, turns auto_login off and notifies
     * observers; social SDK sessions are not touched here.
     */
    public void logoutCompleteProc(){
        AppController.getLoginUser().setLoginState(false);

        SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto_login", false);
        editor.apply();
        AppController.getInstance().notifyLoginStateChanged();
    }

    //NoticeDialog call back..
    @Override
    public void onNoticeAction(BannerItem notice) {
        BannerManager.sharedInstance().bannerActionProc(AppController.getInstance().getCurrentBaseActivity(), notice);
        AppController.getInstance().setNoticeShown(true);
    }
    @Override
    public void onNoticeClose(BannerItem notice, boolean is_end) {
        // A null notice ends the chain; otherwise, with is_end the notice is flagged not to show
        // again before showNoticeProc looks for the next one.
        if (notice != null) {
            if (is_end)
                notice.setDontShowAgain();
            showNoticeProc();
        }
    }

    /**
     * Content type 1 searches the main comic list and 4 the subscription list; any other type, or
     * a key found in neither, opens by key alone. E.g. (4, key) with no subscription match takes
     * the key-only path.
     */
    public void showEpisodeListProc(int contentType, String keyName) {
        ComicItem targetItem = null;
        if(1 == contentType) targetItem = AppController.getInstance().findComicItem(keyName);
        else if(4 == contentType) targetItem = AppController.getInstance().findComicItemFromSubscription(keyName);
        if(targetItem != null) {
            showEpisodeListProc(this, targetItem);
        }
        else{
            showEpisodeListProc(this, keyName);
        }
    }
    /**
     * Opens the episode loader once the session check finishes, whatever its outcome; the other
     * session events are ignored, and the request code 1003 result goes to the given activity.
     */
    public void showEpisodeListProc(final Activity activity, final String keyName) {
        ToptoonSessionManager sessionManager = new ToptoonSessionManager(this);
        sessionManager.checkSession(new ToptoonSessionManager.ToptoonSessionListener() {
            @Override
            public void onSessionRestoreSuccess() {
            }

            @Override
            public void onSessionRestoreFail() {
            }

            @Override
            public void onSessionActivated() {
            }

            @Override
            public void onSessionDeactivated() {
            }

            @Override
            public void onSessionCheckFinished() {
                Intent i = new Intent(getApplicationContext(), EpisodeLoadingActivity.class);
                // CLEAR_TOP reuses an EpisodeLoadingActivity already in the task, clearing the
                // activities above it, instead of stacking a second one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.putExtra("comic_key", keyName);
                activity.startActivityForResult(i, 1003);
            }
        });
    }
    public void showEpisodeListProc(final Activity activity, final ComicItem item) {
        // A null item is ignored, so callers need not check first.
        if (item == null) return;
        // induce status 3 or 5 shows the open-induce dialog instead of the episode list
        if (3 == item.getInduce_status() || 5 == item.getInduce_status()) {
            FragmentManager fragmentManager;
            fragmentManager = AppController.getInstance().getCurrentBaseActivity().getSupportFragmentManager();
            InduceOpenDialog dlg = new InduceOpenDialog();
            dlg.setCancelable(true);
            dlg.setComicItem(item.getIdx(), item.getInduce_desc());
            dlg.show(fragmentManager, "INDUCEOPEN");
        }
        else {
            ToptoonSessionManager sessionManager = new ToptoonSessionManager(this);
            sessionManager.checkSession(new ToptoonSessionManager.ToptoonSessionListener() {
                @Override
                public void onSessionRestoreSuccess() {
                }

                @Override
                public void onSessionRestoreFail() {
                }

                @Override
                public void onSessionActivated() {
                }

                @Override
                public void onSessionDeactivated() {
                }

                @Override
                public void onSessionCheckFinished() {
                    Intent i = new Intent(getApplicationContext(), EpisodeLoadingActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Utils fills the intent extras from the item, where the key-only overload
                    // passes just comic_key.
                    Utils.setIntentDataForEpisodeList(i, item);
                    activity.startActivityForResult(i, 1003);
                }
            });
        }
    }

    /**
     * Requires login: a logged-out user sees the login dialog first and the comment dialog opens
     * only after success, while a failed login does nothing.
     */
    public void sendCommendts(final String comicKey, final int episodeidx) {
        if (!AppController.getLoginUser().isLogin()) {
            showLogin(new BaseActivity.LoginListener() {
                @Override
                public void onLoginSucceed(String message) {
                    FragmentManager fragmentManager = AppController.getInstance().
                            getCurrentBaseActivity().getSupportFragmentManager();
                    CommentDialog dlg = new CommentDialog();
                    dlg.setCancelable(true);
                    dlg.setEpisodeRegistData(comicKey, episodeidx);
                    dlg.show(fragmentManager, "COMMENT");
                }

                @Override
                public void onLoginFailed(String message) {
                }
            });
        } else {
            FragmentManager fragmentManager = AppController.getInstance().
                    getCurrentBaseActivity().getSupportFragmentManager();
            CommentDialog dlg = new CommentDialog();
            dlg.setCancelable(true);
            dlg.setEpisodeRegistData(comicKey, episodeidx);
            dlg.show(fragmentManager, "COMMENT");
        }
    }

    public void requestLogout() {
        // Progress is hidden as soon as any reply arrives; logout completes locally only for a
        // type 101 reply whose result is true, and a null reply is ignored.
        showProgress();
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestLogout(new ToptoonRequestManager.ToptoonRequestListener() {
            @Override
            public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
                hideProgress();
                if (json != null) {
                    try {
                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);

                        if (101 == requestType) {
                            if (true == json.getBoolean("result")  ) {
                                logoutCompleteProc();
                            }
                        }
                    } catch (JSONException e) {
                        System.out.println(e.getLocalizedMessage());
                    }
                }
            }
        });
    }
    /**
     * Email login: on a type 100 reply with result true it stores the session, persists the
     * credentials and login_type 1, then fetches coins through the same listener.
     */
    public void toptoonLogin(final String email, final String password, final LoginListener listener) {
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestToptoonLogin(new ToptoonRequestManager.ToptoonRequestListener() {
            @Override
            public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
                if (json == null) {
                    Utils.ShowMessageDialog(AppController.getInstance().getCurrentBaseActivity(),
                            R.string.msg_invalid_server_response);
                    if (listener != null) {
                        listener.onLoginFailed(null);
                    }
                    return;
                }

                try {
                    Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);

                    if (100 == requestType) {
                        String message = null;
                        if (json.has("message"))    message = json.getString("message");
                        if (!json.getBoolean("result")) {
                            if (listener != null) {
                                listener.onLoginFailed(message);
                            }
                        } else {
                            _login_retry_count = 0;
                            AppController.getLoginUser().updateLoginInfo(json);
                            AppController.getLoginUser().setDisplayId(email);
                            if (listener != null) {
                                // Unlike the social routes, the listener is told of success with a
                                // null message and before preferences are written.
                                listener.onLoginSucceed(null);
                            }
                            SharedPreferences.Editor editor = AppController.getInstance().getSharedPreferences().edit();
                            // user_email saved here is the value requestEventCoins later sends.
                            editor.putInt("login_type", 1);
                            editor.putString("user_email", email);
                            editor.putString("user_password", password);
                            editor.apply();

                            AppController.getInstance().notifyLoginStateChanged();
                            requestManager.RequestUserCoin(this);
                        }
                    } else if (104 == requestType) {
                        AppController.getLoginUser().updateUserInfo(json);
                        AppController.getInstance().notifyUserInfoChanged();
                    }
                } catch (JSONException e) {
                    hideProgress();
                    System.out.println(e.getLocalizedMessage());
                    // A parse failure reaches the listener only for the login reply, not for a 104
                    // user-info reply.
                    if (100 == requestType && listener != null) {
                        listener.onLoginFailed(null);
                    }
                }
            }
        }, email, password);
    }
    public void facebookLogin(LoginListener listener) {
        _facebook_callback.setLoginListener(listener);
        // The callback manager is created and registered once per activity; later calls only swap
        // the listener.
        if (_facebook_callback_manager == null) {
            _facebook_callback_manager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(_facebook_callback_manager, _facebook_callback);
        }

        AccessToken saved_token = AccessToken.getCurrentAccessToken();
        // A cached token skips the SDK login screen and goes straight to the profile request.
        if (saved_token != null) {
            _facebook_callback.requestProfile(saved_token);
        } else {
            String[] permissions = {"email"};
            List<String> permissionList = new ArrayList<>(Arrays.asList(permissions));
            // The login screen's result returns through onActivityResult to the callback manager,
            // then to MyFacebookCallback.
            LoginManager.getInstance().logInWithReadPermissions(this, permissionList);
        }
    }
    public void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Builds a new shared client on every call and connects; login continues in
     * MyGoogleCallback.onConnected or, on failure, onConnectionFailed.
     */
    public void googlePlusLogin(LoginListener listener) {
        _google_callback.setLoginListener(listener);

        String[] activity_types = {"http://schemas.google.com/AddActivity"};
        _google_api_client = new GoogleApiClient.Builder(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().addActivityTypes(activity_types).build())
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(_google_callback)
                .addOnConnectionFailedListener(_google_callback)
                .build();
        _google_api_client.connect();
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    }
    public void googlePlusLogout() {
        // Requires googlePlusLogin to have built the client; only a connected client has its
        // default account cleared and is disconnected.
        if (_google_api_client.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(_google_api_client);
            _google_api_client.disconnect();
        }
    }

    /**
     * The helper is initialized on first use only; the listener is swapped on every call and the
     * outcome arrives in MyNaverCallback.run.
     */
    public void naverLogin(LoginListener listener) {
        if (_naver_login_helper == null) {
            _naver_login_helper = OAuthLogin.getInstance();
            _naver_login_helper.init(getApplicationContext(), "YOUR_NAVER_CLIENT_ID",
                    "YOUR_NAVER_CLIENT_SECRET", "toptoon",
                    "com.zalrivel.topviewer.NAVER_LOGIN");
            _naver_login_helper.setMarketLinkWorking(false);
        }

        _naver_callback.setLoginListener(listener);
        _naver_login_helper.startOauthLoginActivity(this, _naver_callback);
    }
    public void naverLogout() {
        if (_naver_login_helper != null) {
            _naver_login_helper.logout(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; search is left to subclasses.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_search) {
            // nothing to do here
        } else if (item.getItemId() == R.id.action_comment) {
            // The comment action opens a comment dialog without episode data, gated by login like
            // sendCommendts.
            if (!AppController.getLoginUser().isLogin()) {
                showLogin(new BaseActivity.LoginListener() {
                    @Override
                    public void onLoginSucceed(String message) {
                        FragmentManager fragmentManager = AppController.getInstance().
                                getCurrentBaseActivity().getSupportFragmentManager();
                        CommentDialog dlg = new CommentDialog();
                        dlg.setCancelable(true);
                        dlg.show(fragmentManager, "COMMENT");
                    }

                    @Override
                    public void onLoginFailed(String message) {
                    }
                });
            } else {
                FragmentManager fragmentManager = AppController.getInstance().
                        getCurrentBaseActivity().getSupportFragmentManager();
                CommentDialog dlg = new CommentDialog();
                dlg.setCancelable(true);
                dlg.show(fragmentManager, "COMMENT");
                return super.onOptionsItemSelected(item);
            }
        } else {
            // For any other menu item, let the superclass determine the appropriate action
            return super.onOptionsItemSelected(item);
        }

        // Return true, meaning that we've handled the menu click
        return true;
    }

    /**
     * Builds the side-menu entries in display order; the optional coupon and free-charge entries
     * depend on the package type, and the three count badges come from the login user.
     */
    public ArrayList<DrawerItem> getDefaultDrawerItem() {
        ArrayList<DrawerItem> items = new ArrayList<>();
        // idx grows only for entries actually added, so ids stay contiguous: with neither optional
        // entry there are 9 items indexed 0 to 8, and with both 11 indexed 0 to 10.
        int idx = 0;

        DrawerItem item_favorite = new DrawerItem(idx++);
        item_favorite.setMenu_type(9);
        item_favorite.setTitle_img_id(R.drawable.ic_heart_black);
        item_favorite.setTitle(getString(R.string.top_menu_marked));
        item_favorite.setTag_cnt(AppController.getLoginUser().getBookmarkCount());
        items.add(item_favorite);

        DrawerItem item_purchased = new DrawerItem(idx++);
        item_purchased.setMenu_type(10);
        item_purchased.setTitle_img_id(R.drawable.ic_favorite_black);
        item_purchased.setTitle(getString(R.string.top_menu_purchased));
        item_purchased.setTag_cnt(AppController.getLoginUser().getLibraryCount());
        items.add(item_purchased);

        DrawerItem item_msg = new DrawerItem(idx++);
        item_msg.setMenu_type(12);
        item_msg.setTitle_img_id(R.drawable.ic_note_gray);
        item_msg.setTitle(getString(R.string.top_menu_message));
        item_msg.setTag_cnt(AppController.getLoginUser().getMessageCount());
        items.add(item_msg);

        DrawerItem item_coin = new DrawerItem(idx++);
        item_coin.setMenu_type(11);
        item_coin.setTitle_img_id(R.drawable.ic_charge);
        item_coin.setTitle(getString(R.string.coin_charge));
        item_coin.setTitle_color_id(R.color.toptoon_light_red);
        items.add(item_coin);

        DrawerItem item_mypage = new DrawerItem(idx++);
        item_mypage.setMenu_type(7);
        item_mypage.setTitle_img_id(R.drawable.ic_human_invert);
        item_mypage.setTitle(getString(R.string.my_page));
        items.add(item_mypage);


        // The coupon entry appears for every package type except the Google package.
        if(Globals.PackageType.GOOGLE_PACKAGE != AppController.getInstance().getPackageType()) {
            DrawerItem item_coupon = new DrawerItem(idx++);
            item_coupon.setMenu_type(2);
            item_coupon.setTitle_img_id(R.drawable.ic_drawer_coupon_img);
            item_coupon.setTitle(getString(R.string.side_menu_coupon));
            item_coupon.setWeb_url(Globals.sharedInstance().urlMobileCoupon());
            items.add(item_coupon);
        }

        // The free-charge entry appears only for the TSTORE package.
        if(Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType()){
            DrawerItem item_freecharge = new DrawerItem(idx++);
            item_freecharge.setMenu_type(3);
            item_freecharge.setTitle_img_id(R.drawable.ic_drawer_free_charge);
            item_freecharge.setTitle(getString(R.string.side_menu_free_charge));
            items.add(item_freecharge);
        }

        DrawerItem item_often_request = new DrawerItem(idx++);
        item_often_request.setMenu_type(5);
        item_often_request.setTitle_img_id(R.drawable.ic_drawer_often_reqeust_commend);
        item_often_request.setTitle(getString(R.string.side_menu_often_request_commend));
        items.add(item_often_request);

        DrawerItem item_online = new DrawerItem(idx++);
        item_online.setMenu_type(6);
        item_online.setTitle_img_id(R.drawable.ic_drawer_online_question);
        item_online.setTitle(getString(R.string.side_menu_online_question));
        items.add(item_online);

        DrawerItem item_commend = new DrawerItem(idx++);
        item_commend.setMenu_type(4);
        item_commend.setTitle_img_id(R.drawable.ic_pencil);
        item_commend.setTitle(getString(R.string.side_menu_commend));
        items.add(item_commend);

        DrawerItem item_setting = new DrawerItem(idx++);
        item_setting.setMenu_type(8);
        item_setting.setTitle_img_id(R.drawable.ic_drawer_settings);
        item_setting.setTitle(getString(R.string.side_menu_setting));
        items.add(item_setting);

        return items;
    }

    public void showWebview(String urlString) {
        // A null URL is ignored; otherwise the page opens with request code 1009, the code shared
        // by the web-page helpers here.
        if (urlString != null) {
            Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
            i.putExtra("url", urlString);
            startActivityForResult(i, 1009);
        }
    }
    public void showMyPage() {
       // The Taiwan package only gets a not-ready message; other packages require login before the
       // web my-page opens.
       if(Globals.PackageType.TAIWAN_PACKAGE == AppController.getInstance().getPackageType()){
            Utils.ShowMessageDialog(this, R.string.msg_not_ready);
        }
        else if (!AppController.getLoginUser().isLogin()) {
            showLogin(new BaseActivity.LoginListener() {
                @Override
                public void onLoginSucceed(String message) {
                    String url = Globals.sharedInstance().urlWebMyPage();
                    Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
                    i.putExtra("url", url);
                    startActivityForResult(i, 1009);
                }
                @Override
                public void onLoginFailed(String message) {
                }
            });
        } else {
            String url = Globals.sharedInstance().urlWebMyPage();
            Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
            i.putExtra("url", url);
            startActivityForResult(i, 1009);
        }
    }
    public void showFreeChargeActivity() {
        // Nothing happens unless the user is logged in with a non-empty login id.
        if (AppController.getLoginUser().isLogin()) {
            String loginId = AppController.getLoginUser().getLoginUserId();
            if(loginId.length() != 0) {
                Intent taploadAgent = new Intent(getApplicationContext(), TaploadAgentActivity.class);
                taploadAgent.putExtra("KEY", "6");
                // The login user's index is turned into a string by concatenation, e.g. index 42
                // becomes "42".
                taploadAgent.putExtra("UID", "" + AppController._login_user.getIndex());
                startActivityForResult(taploadAgent, 1010);
            }
        }
    }

    public void mileageExchangeProc() {
        // Opens the coin-charge URL through showWebview, so a null URL is ignored.
        showWebview(Globals.sharedInstance().urlMCoinCharge());
    }
    public void showCouponActivity() {
        // No login check here, unlike the other web-page helpers.
        String url = Globals.sharedInstance().urlMobileCoupon();
        Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
        i.putExtra("url", url);
        startActivityForResult(i, 1009);
    }


    public void showPointPark() {
        // Login-gated: a logged-out user logs in first, and a failed login opens nothing.
        if (!AppController.getLoginUser().isLogin()) {
            showLogin(new BaseActivity.LoginListener() {
                @Override
                public void onLoginSucceed(String message) {
                    String url = Globals.sharedInstance().urlPointPark();
                    Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
                    i.putExtra("url", url);
                    startActivityForResult(i, 1009);
                }

                @Override
                public void onLoginFailed(String message) {
                }
            });
        } else {
            String url = "http://comics.example/payment/point_park/request";
            Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
            i.putExtra("url", url);
            startActivityForResult(i, 1009);
        }
    }

    public void adultAuthorizeProc() {
        String urlString = Globals.sharedInstance().urlAdultAuth();
        Intent i = new Intent(this, WebpageActivity.class);
        i.putExtra("url", urlString);
        // is_adult_authorize marks the page as the adult check; the result returns under request
        // code 1006.
        i.putExtra("is_adult_authorize", true);
        startActivityForResult(i, 1006);
    }

    public void showSearchActivity(int type, String keyWord) {
        Intent i = new Intent(getApplicationContext(), SearchActivity.class);
        // Extra keys, including the spelling keywrod, must match exactly what SearchActivity
        // reads.
        i.putExtra("action_type", type);
        i.putExtra("keywrod", keyWord);
        startActivityForResult(i, 1008);
    }
    public void showSearchProc() {
        // Opens search with no extras, so SearchActivity starts without a type or keyword.
        Intent i = new Intent(getApplicationContext(), SearchActivity.class);
        startActivityForResult(i, 1008);
    }
    public void showMessageProc() {
        // Login-gated: the message page opens after a successful login or at once when already
        // logged in.
        if(!AppController.getLoginUser().isLogin()) {
            showLogin(new BaseActivity.LoginListener() {
                @Override
                public void onLoginSucceed(String message) {
                    Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
                    i.putExtra("url", Globals.sharedInstance().urlMessage());
                    startActivityForResult(i, 1009);
                }

                @Override
                public void onLoginFailed(String message) {
                }
            });
        }
        else {
            Intent i = new Intent(getApplicationContext(), WebpageActivity.class);
            i.putExtra("url", Globals.sharedInstance().urlMessage());
            startActivityForResult(i, 1009);
        }
    }
    public void showPurchasedProc() {
        // Login-gated entry to showPurchased; a failed login does nothing.
        if( !AppController.getLoginUser().isLogin() ) {
            showLogin(new BaseActivity.LoginListener() {
                @Override
                public void onLoginSucceed(String message) {
                    showPurchased();
                }
                @Override
                public void onLoginFailed(String message) { }
            });
        }
        else {
            showPurchased();
        }
    }
    public void showPurchased() {
        // The purchased screen opens when the session is restored or already active; restore
        // failure, deactivation and the finish event do nothing.
        ToptoonSessionManager sessionManager = new ToptoonSessionManager(this);
        sessionManager.checkSession(new ToptoonSessionManager.ToptoonSessionListener() {
            @Override
            public void onSessionRestoreSuccess() {
                Intent i = new Intent(getApplicationContext(), PurchasedActivity.class);
                startActivityForResult(i, 1004);
            }

            @Override
            public void onSessionRestoreFail() { }

            @Override
            public void onSessionActivated() {
                Intent i = new Intent(getApplicationContext(), PurchasedActivity.class);
                startActivityForResult(i, 1004);
            }

            @Override
            public void onSessionDeactivated() { }

            @Override
            public void onSessionCheckFinished() { }
        });
    }
    public void showFavorite() {
        // Same session rule as showPurchased, opening FavoritesActivity with request code 1005.
        ToptoonSessionManager sessionManager = new ToptoonSessionManager(this);
        sessionManager.checkSession(new ToptoonSessionManager.ToptoonSessionListener() {
            @Override
            public void onSessionRestoreSuccess() {
                Intent i = new Intent(getApplicationContext(), FavoritesActivity.class);
                startActivityForResult(i, 1005);
            }

            @Override
            public void onSessionRestoreFail() { }

            @Override
            public void onSessionActivated() {
                Intent i = new Intent(getApplicationContext(), FavoritesActivity.class);
                startActivityForResult(i, 1005);
            }

            @Override
            public void onSessionDeactivated() { }

            @Override
            public void onSessionCheckFinished() { }
        });
    }
    public void showFavoriteProc() {
        // Login-gated entry to showFavorite; a failed login does nothing.
        if( !AppController.getLoginUser().isLogin() ) {
            showLogin(new BaseActivity.LoginListener() {
                @Override
                public void onLoginSucceed(String message) {
                    showFavorite();
                }
                @Override
                public void onLoginFailed(String message) { }
            });
        }
        else {
            showFavorite();
        }
    }

    public void showThemeListProc(int idx) {
        // The theme is looked up only to check it exists; ThemeListActivity receives the position,
        // not the item.
        ThemeItem item = AppController.getInstance().getSelThemeItems(idx);
        if (item != null) {
            Intent i = new Intent(getApplicationContext(), ThemeListActivity.class);
            i.putExtra("theme_list_pos", idx);
            startActivity(i);
        }
    }

    /**
     * actionValue is the content type for the episode-list action and the search type for the
     * search action; other actions ignore it, and an unmatched action type has no effect.
     */
    protected void webBridgeAction(final int actionType, final int actionValue, final String keyName, final String urlString) {
        if (ANDROID_BRIDGE_TYPE_NONE == actionType) {
            ;   // do nothing
        } else if (ANDROID_BRIDGE_TYPE_EPISODE_LIST == actionType) {
            showEpisodeListProc(actionValue, keyName);
        } else if (ANDROID_BRIDGE_TYPE_COIN_CHARGE == actionType) {
            showChargeActivity(null);
        } else if (ANDROID_BRIDGE_TYPE_BROWSER == actionType) {
            Utils.OpenWebBrowser(this, urlString);
        } else if (ANDROID_BRIDGE_TYPE_WEBVIEW == actionType) {
            showWebview(urlString);
        } else if (ANDROID_BRIDGE_TYPE_MYPAGE == actionType) {
            showMyPage();
        }
        else if (ANDROID_BRIDGE_TYPE_FREE_COIN_CHARGE == actionType) {
                showFreeChargeActivity();
        }
        else if (ANDROID_BRIDGE_TYPE_MOVE_CATEGORY == actionType) {
            ;   // do nothing
        } else if (ANDROID_BRIDGE_TYPE_SEARCH_RESULT == actionType) {
            showSearchActivity(actionValue, keyName);
        }
    }

    protected void eventProc(EventItem eventItem, ToptoonRequestManager.ToptoonRequestListener listener) {
        if (eventItem != null) {
            final int event_id = eventItem.getEvent_id();
            // The event id is cleared before any dialog, so passing the same item again does
            // nothing.
            eventItem.setEvent_id(0);
            if(1 == event_id) {/* 1: show the event message */
                eventItem.setEvent_id(0);
                Utils.ShowMessageDialog(this, eventItem.getEvent_message());
            }
            else if(2 == event_id) {/* 2: confirm, then request the event coins */
                eventItem.setEvent_id(0);
                // Both message and URL must be non-empty; otherwise no dialog appears.
                if((eventItem.getEvent_message().length() > 0) && (eventItem.getEvent_url().length() > 0)) {
                    if (this != null && !this.isFinishing()) {
                        AlertDialog.Builder confirmDlg = new AlertDialog.Builder(this);
                        confirmDlg.setCancelable(true);
                        confirmDlg.setTitle(R.string.app_name);
                        confirmDlg.setMessage(eventItem.getEvent_message());
                        confirmDlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The event-coin reply goes to the caller's listener.
                                requestEventCoins(listener);
                            }
                        });
                        confirmDlg.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        confirmDlg.show();
                    }
                }
            }
            else if(3 == event_id) {/* 3: confirm, then move to the event comic */
                // Both message and comic key must be non-empty; otherwise no dialog appears.
                if((eventItem.getEvent_message().length() > 0) && (eventItem.getEvent_comic().length() > 0)) {
                    if (this != null && !this.isFinishing()) {
                        AlertDialog.Builder confirmDlg = new AlertDialog.Builder(this);
                        confirmDlg.setCancelable(true);
                        confirmDlg.setTitle(R.string.app_name);
                        confirmDlg.setMessage(eventItem.getEvent_message());
                        confirmDlg.setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The comic key is read from eventItem when the button is tapped
                                // and opened by key alone.
                                moveEventComic(eventItem.getEvent_comic());
                            }
                        });
                        confirmDlg.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        confirmDlg.show();
                    }
                }
            }
        }
    }
    protected void requestEventCoins(ToptoonRequestManager.ToptoonRequestListener listener) {
        // Empty strings are sent when either preference was never stored.
        String email = AppController.getInstance().getSharedPreferences().getString("user_email", "");
        String device_id = AppController.getInstance().getSharedPreferences().getString("device_id", "");
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestEventCoins(listener, email, device_id);
    }
    protected void moveEventComic(String event_comic) {
        // Opens the episode list by comic key alone, after a session check.
        showEpisodeListProc(this, event_comic);
    }


    public void setLastEpisodeInfoInTheDB(int comic_idx, String episode_id, int user_idx){
        // Opens and closes a DBAdapter on every call.
        DBAdapter dbAdapter = new DBAdapter(this);
        dbAdapter.open();
        dbAdapter.insertDataTypeLastEpisodeList(comic_idx, episode_id, user_idx);
        dbAdapter.close();
    }
    public String getLastEpisodeInfoInTheDB(int comic_idx, int user_idx){
        DBAdapter dbAdapter = new DBAdapter(this);
        dbAdapter.open();
        // All matching rows are walked and column 3 of the last row wins; the result is null when
        // the cursor is null or empty.
        Cursor c = dbAdapter.getLastEpisodeIdx(comic_idx, user_idx);
        String episode_id = null;
        if(c != null){
            if(c.moveToFirst()){
                do{
                    episode_id = c.getString(3);
                } while (c.moveToNext());
            }
            c.close();
        }
        dbAdapter.close();
        return episode_id;
    }

    /**
     * Per-instance switch read by onResume; while true, this activity never raises the lock screen
     * on resume.
     */
    private boolean _lockscreen_disable = false;
    public boolean is_lockscreen_disable() {
        return _lockscreen_disable;
    }
    public void set_lockscreen_disable(boolean _lockscreen_disable) {
        this._lockscreen_disable = _lockscreen_disable;
    }
}
