/*
 * A dialog fragment that collects an email and password, switches between a login tab and a join
 * tab, and passes the actual login work to the current BaseActivity. onCreateView binds the views
 * and wires two click listeners. It then prepares the email-domain dropdown, fills in saved
 * credentials, loads the fade animations and shows a banner. Every login path reports back through
 * _login_listener, which re-enables the social buttons, dismisses on success and forwards the
 * outcome to the listener given to setLoginListener. Joining first sends a registration request
 * and, if the server reports success, logs in with the same credentials.
 */
package com.zalrivel.topviewer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.zalrivel.topviewer.model.BannerItem;
import com.zalrivel.topviewer.util.BannerManager;
import com.zalrivel.topviewer.util.DynamicHeightImageView;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends DialogFragment {
    
    // animation
    private Animation _anim_fade_in;
    private Animation _anim_fade_out;

    /**
     * Backs the dropdown adapter and is read by position on item clicks, so it must hold exactly
     * the rows currently shown. initEmailAssistControls fills it with every hint, and
     * updateEmailAssist replaces its contents with the matches.
     */
    private ArrayList<String> _email_domains = new ArrayList<String>();

    private View _root_view;
    private ListView _email_assist_list;
    private RelativeLayout _email_assist_layout;

    private RadioButton _login_tab_button;
    private RadioButton _join_tab_button;
    private EditText _login_id_field;
    private EditText _login_pw_field;
    private CheckBox _auto_login_check;
    private Button _login_button;
    private RelativeLayout _naver_login;
    private RelativeLayout _google_login;
    private RelativeLayout _facebook_login;
    private LinearLayout _login_option_layout;

    private CheckBox _all_confirm_check;
    private TextView _terms_of_confirm_text;
    private TextView _privacay_of_confirm_text;
    private LinearLayout _confirm_option_layout;

    /**
     * Outside callback set through setLoginListener; it may stay null, so each use checks it
     * first.
     */
    private BaseActivity.LoginListener _listener = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // re-enables the google login button after a short delay
    private CountDownTimer _countDownTimer = new CountDownTimer(2000, 1000) {
        public void onTick(long millisUntilFinished) {

        }

        // Runs 2000 ms after the latest Google click and unlocks that button even if no login
        // result ever arrives; onTick does nothing.
        public void onFinish() {
            if(_google_login != null) _google_login.setClickable(true);
        }
    };

    /**
     * Passed to every login path: email, Naver, Google, Facebook and the login after registration.
     * Both outcomes make all three social buttons clickable again because the click handler
     * disabled whichever one was pressed. On success the dialog closes before forwarding; on
     * failure it stays open so the user can retry.
     */
    BaseActivity.LoginListener _login_listener = new BaseActivity.LoginListener() {
        @Override
        public void onLoginSucceed(String message) {
            _facebook_login.setClickable(true);
            _google_login.setClickable(true);
            _naver_login.setClickable(true);

            LoginDialog.this.dismiss();
            if(_listener != null) _listener.onLoginSucceed(message);
        }

        @Override
        public void onLoginFailed(String message) {
            _facebook_login.setClickable(true);
            _google_login.setClickable(true);
            _naver_login.setClickable(true);

            // The failure message is shown only when a current BaseActivity exists, but it is
            // forwarded to _listener in either case.
            BaseActivity activity = AppController.getInstance().getCurrentBaseActivity();
            if(activity != null) Utils.ShowMessageDialog(activity, message);
            if(_listener != null) _listener.onLoginFailed(message);
        }
    };
    
    /**
     * Opens the privacy or terms page in the activity's webview. It is also attached to
     * _all_confirm_check, which matches neither branch, so that checkbox only toggles its own
     * checked state.
     */
    private View.OnClickListener _confirm_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseActivity activity = AppController.getInstance().getCurrentBaseActivity();
            if(activity == null) return;
            if(_privacay_of_confirm_text.equals(v)) {
                activity.showWebview(Globals.sharedInstance().urlPrivacy());
            } else if(_terms_of_confirm_text.equals(v)) {
                activity.showWebview(Globals.sharedInstance().urlTerms());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _root_view = inflater.inflate(R.layout.dialog_login, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);             // hide title bar
        
        _login_tab_button = (RadioButton) _root_view.findViewById(R.id.login_tab_btn);
        _join_tab_button = (RadioButton) _root_view.findViewById(R.id.join_tab_btn);
        _login_id_field = (EditText) _root_view.findViewById(R.id.login_id);
        _login_pw_field = (EditText) _root_view.findViewById(R.id.login_pw);
        _auto_login_check = (CheckBox) _root_view.findViewById(R.id.auto_login_check);
        _login_button = (Button) _root_view.findViewById(R.id.login_button);
        _naver_login = (RelativeLayout) _root_view.findViewById(R.id.naver_login_button);
        _google_login = (RelativeLayout) _root_view.findViewById(R.id.google_login);
        _facebook_login = (RelativeLayout) _root_view.findViewById(R.id.facebook_login);

        _all_confirm_check = (CheckBox) _root_view.findViewById(R.id.all_confirm_check_btn);
        _terms_of_confirm_text = (TextView) _root_view.findViewById(R.id.terms_of_confirm);
        _privacay_of_confirm_text = (TextView) _root_view.findViewById(R.id.privacy_confirm);

        // Re-parses each label's layout text wrapped in <u> tags so the two links render
        // underlined.
        _terms_of_confirm_text.setText(Html.fromHtml("<u>" + _terms_of_confirm_text.getText() + "</u>"));
        _privacay_of_confirm_text.setText(Html.fromHtml("<u>" + _privacay_of_confirm_text.getText() + "</u>"));

        _login_tab_button.setOnClickListener(_click_listener);
        _join_tab_button.setOnClickListener(_click_listener);

        _login_button.setOnClickListener(_click_listener);
        _naver_login.setOnClickListener(_click_listener);
        _google_login.setOnClickListener(_click_listener);
        _facebook_login.setOnClickListener(_click_listener);

        _all_confirm_check.setOnClickListener(_confirm_click_listener);
        _terms_of_confirm_text.setOnClickListener(_confirm_click_listener);
        _privacay_of_confirm_text.setOnClickListener(_confirm_click_listener);

        // add listener to show dropdown for email assist
        _login_id_field.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String input = s.toString();
                // Everything after the first '@' counts as the domain typed so far: "kim@ex" gives
                // "ex", and "kim@" gives "", which matches every hint. Text with no '@' hides the
                // dropdown.
                if(input.contains("@")) {
                    int pos = input.indexOf("@");
                    String input_domain = input.substring(pos + 1, input.length());
                    Log.d("DBG", "input domain: " + input_domain);
                    updateEmailAssist(input_domain);
                } else {
                    _email_assist_layout.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        
        // Must run before loadLoginData, because setting a saved email fires the text watcher
        // above, which needs the dropdown views bound here.
        initEmailAssistControls(_root_view);
        loadLoginData();
        initLoginOptionControls();

        // banner
        updateBanner();
        
        return _root_view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Window animations are applied in onStart, after the dialog's window exists; the null
        // check covers a fragment shown without a dialog.
        if(getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.ToptoonNoticeAnimations);
        }

    }

    /**
     * Every click first stores "save_email" as true and the auto-login checkbox state, even for a
     * plain tab switch. It then dispatches on which view was clicked.
     */
    private View.OnClickListener _click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("save_email", true);
            editor.putBoolean("auto_login", _auto_login_check.isChecked());
            editor.apply();

            // The tabs change only the main button's label and which option panel fades in. The
            // action a later button press takes is decided by which radio button is checked at
            // that moment.
            if(_login_tab_button.equals(view)) {
                _login_button.setText(R.string.login);
                showLoginOptionWithAnimation(true);
            } else if (_join_tab_button.equals(view)) {
                _login_button.setText(R.string.join);
                showLoginOptionWithAnimation(false);
            } else {
                BaseActivity activity = AppController.getInstance().getCurrentBaseActivity();
                if(activity == null) {
                    Toast.makeText(getActivity().getApplicationContext(), "BaseActivity instance error.", Toast.LENGTH_SHORT).show();
                } else {
                    if(_login_button.equals(view)) {
                        String uid = _login_id_field.getText().toString();
                        String pwd = _login_pw_field.getText().toString();
                        // Empty fields stop here with a message before any request is made; the
                        // email is checked before the password.
                        if(uid == null || uid.length() == 0) {
                            Utils.ShowMessageDialog(getActivity(), R.string.msg_empty_email);
                            return;
                        }
                        if(pwd == null || pwd.length() == 0) {
                            Utils.ShowMessageDialog(getActivity(), R.string.msg_empty_password);
                            return;
                        }

                        // If neither radio button is checked, pressing the button does nothing.
                        if(_login_tab_button.isChecked()) {
                            activity.toptoonLogin(uid, pwd, _login_listener);
                        } else if(_join_tab_button.isChecked()){

                            // Registration is sent only after the all-agree checkbox is checked.
                            if(!_all_confirm_check.isChecked()) {
                                Utils.ShowMessageDialog(getActivity(), getString(R.string.msg_all_terms_agree));
                                return;
                            }

                            requestUserRegistration(uid, pwd);
                        }
                    } else if(_naver_login.equals(view)) {
                        // disable button to prevent multiple clicks
                        _naver_login.setClickable(false);
                        activity.naverLogin(_login_listener);
                    } else if(_google_login.equals(view)) {
                        // disable button to prevent multiple clicks
                        _google_login.setClickable(false);
                        activity.googlePlusLogin(_login_listener);
                        // Cancelling before starting restarts the two-second window, so the Google
                        // button re-enables two seconds after the latest click. Naver and Facebook
                        // have no timer and stay disabled until _login_listener fires.
                        _countDownTimer.cancel();
                        _countDownTimer.start();
                    } else if(_facebook_login.equals(view)) {
                        // disable button to prevent multiple clicks
                        _facebook_login.setClickable(false);
                        activity.facebookLogin(_login_listener);
                    }
                }
            }
        }
    };
    
    /**
     * A cancel (back key or outside touch) reports a failure with a null message, so the caller
     * learns that the dialog closed without a login. The dismiss() call on success does not come
     * through here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        
        if(_listener != null) {
            _listener.onLoginFailed(null);
        }
    }
    
    /**
     * Prefills the fields only when the stored login_type is 1; the default of 0 leaves both
     * fields empty, and so does a missing stored value.
     */
    private void loadLoginData() {
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences();

        // email
        int login_type = prefs.getInt("login_type", 0);
        if(1 == login_type) {
            String email = prefs.getString("user_email", null);
            if(email != null) {
                _login_id_field.setText(email);
            }
        }
        
        // password
        if(1 == login_type) {
            String password = prefs.getString("user_password", null);
            if(password != null) {
                _login_pw_field.setText(password);
            }
        }
    }
    
    /**
     * Loads the full hint array once; the adapter is built over _email_domains, the same list that
     * updateEmailAssist later rewrites.
     */
    private void initEmailAssistControls(View view) {
        String []arr = getResources().getStringArray(R.array.arr_email_hints);
        for(String string: arr) {
            _email_domains.add(string);
        }
        
        _email_assist_layout = (RelativeLayout) view.findViewById(R.id.email_assist_layout);
        
        _email_assist_list = (ListView) view.findViewById(R.id.email_assist_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.email_assist_item, _email_domains);
        _email_assist_list.setAdapter(adapter);
        _email_assist_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _email_assist_layout.setVisibility(View.GONE);

                String inputs = _login_id_field.getText().toString();
                String input_id = inputs.substring(0, inputs.indexOf("@") + 1) + _email_domains.get(position);
                _login_id_field.setText(input_id);
                _login_pw_field.requestFocus();
            }
        });
    }
    
    /**
     * Rebuilds the matches from the full hint array on every keystroke. A hint qualifies when it
     * starts with the typed domain, ignoring case, and is not exactly equal to it. For example,
     * "EXA" keeps "example.com", while a fully typed "example.com" drops that hint because nothing
     * remains to suggest.
     */
    private void updateEmailAssist(String user_input) {
        _email_domains.clear();
        
        String []arr = getResources().getStringArray(R.array.arr_email_hints);
        for(String string: arr) {
            if(string.length() >= user_input.length()) {
                String s = string.substring(0, user_input.length());
                if(s.equalsIgnoreCase(user_input) && !string.equalsIgnoreCase(user_input)) {
                    _email_domains.add(string);
                }
            }
        }
        
        if(_email_domains.size() > 0) {
            // A new adapter is set over the rebuilt list so the dropdown shows the current
            // matches.
            _email_assist_list.setAdapter(new ArrayAdapter(getActivity(), R.layout.email_assist_item, _email_domains));
            if(_email_assist_layout.getVisibility() != View.VISIBLE) {
                _email_assist_layout.setVisibility(View.VISIBLE);
            }
        } else {
            // When no hint matches, the dropdown layout is hidden.
            if(View.GONE != _email_assist_list.getVisibility()) {
                _email_assist_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both animations read the join radio button when they end, not when they start. Fade-in ends
     * by showing the confirm panel if join is checked, otherwise the login panel. Fade-out ends by
     * hiding the login panel if join is checked, otherwise the confirm panel. Panel visibility
     * therefore always follows the checked tab.
     */
    private void initLoginOptionControls() {
        _login_option_layout = (LinearLayout) _root_view.findViewById(R.id.login_option_layout);
        _confirm_option_layout = (LinearLayout) _root_view.findViewById(R.id.confirm_check_option_layout);

        _anim_fade_in = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in);
        _anim_fade_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(_join_tab_button.isChecked()) {
                    _confirm_option_layout.setVisibility(View.VISIBLE);
                } else {
                    _login_option_layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        _anim_fade_out = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_out);
        _anim_fade_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(_join_tab_button.isChecked()) {
                    _login_option_layout.setVisibility(View.GONE);
                } else {
                    _confirm_option_layout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * true fades the confirm panel out and the login panel in, and false does the reverse. The
     * visibility changes themselves happen in the listeners set by initLoginOptionControls, which
     * must run before any tab click.
     */
    private void showLoginOptionWithAnimation(boolean isShow) {

        if(isShow) {
            _confirm_option_layout.startAnimation(_anim_fade_out);
            _login_option_layout.startAnimation(_anim_fade_in);
        } else {
            _login_option_layout.startAnimation(_anim_fade_out);
            _confirm_option_layout.startAnimation(_anim_fade_in);
        }
    }

    /**
     * Every non-null reply first goes through Utils.GlobalMessageProc. A false "result" shows the
     * server's message. A true "result" logs in with the same id and password through
     * _login_listener, so a successful join ends with the user logged in. A null reply does
     * nothing, and JSON errors are only printed.
     */
    private void requestUserRegistration(final String userId, final String password) {
        ToptoonRequestManager server = new ToptoonRequestManager();

        server.RequestRegistration(new ToptoonRequestManager.ToptoonRequestListener() {
            @Override
            public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
                if(json != null) {
                    try {
                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);

                        if(!json.getBoolean("result")) {
                            Utils.ShowMessageDialog(getActivity(), json.getString("message"));
                        } else {
                            BaseActivity activity = AppController.getInstance().getCurrentBaseActivity();
                            if(activity == null) {
                                Toast.makeText(getActivity().getApplicationContext(), "BaseActivity instance error.", Toast.LENGTH_SHORT).show();
                            } else {
                                activity.toptoonLogin(userId, password, _login_listener);
                            }
                        }
                    } catch (JSONException e) {
                        System.out.println(e.getLocalizedMessage());
                    }
                }
            }
        }, userId, password);
    }

    /**
     * banner
     */
    private void updateBanner() {
        // With no login banner available, the view is hidden. Otherwise its image is loaded
        // through the shared Volley ImageLoader, and the banner is left unclickable.
        DynamicHeightImageView img_view = (DynamicHeightImageView) _root_view.findViewById(R.id.banner);
        if(img_view != null) {
            BannerItem item = BannerManager.sharedInstance().getLoginBanner();
            if(item == null) {
                img_view.setVisibility(View.GONE);
            } else {
                String bannerUrlString = item.getImage_path();
                System.out.println("login banner url: " + bannerUrlString);

                ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                img_view.setImageUrl(bannerUrlString, imageLoader);

                img_view.setClickable(false);
            }

        }
    }
    
    /**
     * Must be set before the dialog is shown to receive success, failure and cancel.
     */
    public void setLoginListener(BaseActivity.LoginListener listener) {
        this._listener = listener;
    }
}
