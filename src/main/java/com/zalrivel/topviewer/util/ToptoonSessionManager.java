/*
 * Checks whether the logged-in user's server session is still valid and, when it is not, tries to
 * restore it by running an auto-login on the main activity. checkSession stores the listener in a
 * field that the async request callback and restoreSession later read, so a new call replaces the
 * listener for any check still running. Each path that notifies the listener calls one outcome
 * method and then onSessionCheckFinished.
 */
package com.zalrivel.topviewer.util;

import android.content.SharedPreferences;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.BaseActivity;
import com.zalrivel.topviewer.MainActivity;
import com.zalrivel.topviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 세션 관리 클래스
 */
public class ToptoonSessionManager {
    //세션 체크 리스너
    public interface ToptoonSessionListener {
        void onSessionCheckFinished();
        void onSessionActivated();
        void onSessionDeactivated();
        void onSessionRestoreSuccess();
        void onSessionRestoreFail();
    }

    private ToptoonSessionListener _listener;       //세션 체크 리스너
    private BaseActivity _activity;
    /**
     * The activity is used only as the parent for the invalid-response dialog.
     */
    public ToptoonSessionManager(BaseActivity activity) {
        _activity = activity;
    }

    public void checkSession(ToptoonSessionListener listener) {
        _listener = listener;

        //비로그인 사용자는 세션 체크 하지 않는다.
        if(AppController.getLoginUser().isLogin() == false) {
            if(_listener != null) {
                _listener.onSessionDeactivated();
                _listener.onSessionCheckFinished();
            }
            return;
        }

        //서버에서 세션검사 시도
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestSessionCheck(new ToptoonRequestManager.ToptoonRequestListener(){
            @Override
            public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {

                if(json == null) {
                    // A null response shows the error and ends the check as deactivated; on a JSON
                    // error no listener method fires.
                    Utils.ShowMessageDialog(_activity, R.string.msg_invalid_server_response);
                    if(_listener != null) {
                        _listener.onSessionDeactivated();
                        _listener.onSessionCheckFinished();
                    }
                    return;
                }

                //세션 체크 응답
                if(221 == requestType) {
                    try {
                        //세션 체크 결과 성공
                        if(true == json.getBoolean("result")) {
                            if(_listener != null) {
                                _listener.onSessionActivated();
                                _listener.onSessionCheckFinished();
                            }
                        }
                        //세션 복구 시도함
                        else {
                            restoreSession();
                        }
                    }
                    catch (JSONException e) {
                        System.out.println(e.getLocalizedMessage());
                    }
                }
            }
        });
    }

    private void restoreSession() {
        MainActivity main_activity = AppController.getInstance().getMainActivity();
        //메인엑티비티 접근 실패
        if(main_activity == null) {
            if(_listener != null) {
                _listener.onSessionRestoreFail();
                _listener.onSessionCheckFinished();
            }
            return;
        }

        final SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
        // The user's own auto_login setting, saved so it can be put back once the attempt ends;
        // false when unset.
        final boolean auto_login = prefs.getBoolean("auto_login", false);

        //일시적으로 자동로그인을 활성화 시킨다!
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto_login",true);
        // commit writes synchronously, so the forced true is stored before autoLoginProc starts.
        editor.commit();
        main_activity.autoLoginProc(new BaseActivity.AutoLoginListener(){

            @Override
            public void onAutoLoginSuccess() {
                if(_listener != null) {
                    _listener.onSessionRestoreSuccess();
                    _listener.onSessionCheckFinished();
                }
                //자동 로그인 상태를 되돌려 놓는다.
                SharedPreferences.Editor editor = prefs.edit();
                // Put back only after the listener has been notified, on both success and failure.
                editor.putBoolean("auto_login", auto_login);
                editor.commit();
            }

            @Override
            public void onAutoLoginFail() {
                if(_listener != null) {
                    _listener.onSessionRestoreFail();
                    _listener.onSessionCheckFinished();
                }
                //자동 로그인 상태를 되돌려 놓는다.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("auto_login", auto_login);
                editor.commit();
            }
        });
    }
}
