/*
 * Shows a dialog with an HTML description in a WebView and a favorite button that asks the server
 * to add the comic at _index to favorites. Users who are not logged in go through login first. The
 * dialog closes when the favorite reply reports success, when login fails, or when the close
 * button is tapped.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class InduceOpenDialog extends DialogFragment implements View.OnClickListener {

    private WebView _web_view;
    private Button _favorit_btn;
    private ImageButton _close_btn;

    private String _induce_desc;
    private InduceOpenDialogListener _listner;
    private int _index;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_induce_open, container);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        _web_view = (WebView) view.findViewById(R.id.induce_web_view);
        _favorit_btn = (Button) view.findViewById(R.id.favorit_btn);
        _close_btn = (ImageButton) view.findViewById(R.id.close_btn);

        _web_view.getSettings().setJavaScriptEnabled(true);
        _web_view.getSettings().setDefaultTextEncodingName("UTF-8");
        _web_view.setClickable(false);
        _web_view.loadData(_induce_desc, "text/html; charset=UTF-8", null);
        // Move events are consumed so the description can't be scrolled or dragged, while other
        // touch events still reach the WebView.
        _web_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        _favorit_btn.setOnClickListener(this);
        _close_btn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // The listener is told before login or the request, so setFavorite runs even when login
        // fails or the server refuses.
        if(_favorit_btn.equals(v)) {
            if (_listner != null) {
                _listner.setFavorite();
            }
            // After a successful login the favorite request is sent; a failed login only closes
            // the dialog.
            if (!AppController.getLoginUser().isLogin()) {
                BaseActivity activity = AppController.getInstance().getCurrentBaseActivity();
                activity.showLogin(new BaseActivity.LoginListener() {
                    @Override
                    public void onLoginSucceed(String token) {
                        requestFavorit();
                    }

                    @Override
                    public void onLoginFailed(String msg) {
                        InduceOpenDialog.this.dismiss();
                    }
                });
            } else {
                requestFavorit();
            }
        } else if (_close_btn.equals(v)) {
            this.dismiss();
        }
    }

    private void requestFavorit() {
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestFavoriteItem(new ToptoonRequestManager.ToptoonRequestListener() {
            @Override
            public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject returnObject) {
                if (returnObject != null) {
                    try {
                    	Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), returnObject);
                        // Only a 210 reply whose result is true closes the dialog; otherwise it
                        // stays open, and a JSON error is only printed.
                        if (210 == requestType) {
                            if (returnObject.getBoolean("result")) {
                                InduceOpenDialog.this.dismiss();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, _index, true);
    }

    /**
     * Call this before the dialog is shown, because onCreateView loads desc into the WebView as
     * HTML; idx is the index sent with the favorite request.
     */
    public void setComicItem(int idx, String desc) {
        _index = idx;
        _induce_desc = desc;
    }

    public void setDialogListener(InduceOpenDialogListener listener) {
        _listner = listener;
    }

    public interface InduceOpenDialogListener {
        void setFavorite();
    }
}
