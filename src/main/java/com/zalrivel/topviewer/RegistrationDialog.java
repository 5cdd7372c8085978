/*
 * Collects an email and a password for sign-up and suggests email domains from a string array once
 * '@' is typed. Input is validated locally, and a registration request goes out with this dialog
 * as listener. On a successful reply it stores the credentials and login flags in shared
 * preferences, notifies the app controller, shows a confirmation and closes. The same dialog opens
 * the terms and privacy pages in WebpageActivity, offers a help-center phone call behind a
 * confirmation, and can hand over to the host activity's login screen.
 */
package com.zalrivel.topviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationDialog extends DialogFragment implements View.OnClickListener, ToptoonRequestManager.ToptoonRequestListener
{
  /**
   * Backs the suggestion adapter. It is first filled with every hint, then cleared and refilled by
   * updateEmailAssist. The item click handler indexes into it by position, so it must match the
   * list currently shown.
   */
  private ArrayList<String> _email_domains      = new ArrayList<>();
  private ListView          _email_assist_list;
  private Button            _registration_button;
  private Button            _login_button;
  private Button            _close_button;
  private CheckBox          _agree_check;
  private TextView          _terms;
  private TextView          _privacy;
  private TextView          _call;
  private EditText          _login_id_field;
  private EditText          _login_pw_field;
  private ToptoonRequestManager _server;

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.dialog_registration, container);
    // A window feature has to be requested before the dialog's content is set, which is why this
    // runs in onCreateView.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    _registration_button  = (Button)view.findViewById(R.id.registration_button);
    _login_button         = (Button)view.findViewById(R.id.login_button);
    _close_button         = (Button)view.findViewById(R.id.close_button);
    _agree_check          = (CheckBox)view.findViewById(R.id.agree_check);

    _registration_button.setOnClickListener(this);
    _login_button.setOnClickListener(this);
    _close_button.setOnClickListener(this);

    _terms = (TextView)view.findViewById(R.id.terms);
    _privacy = (TextView)view.findViewById(R.id.privacy);
    _call = (TextView)view.findViewById(R.id.help_call);
    _terms.setOnClickListener(this);
    _privacy.setOnClickListener(this);
    _call.setOnClickListener(this);

    _login_id_field = (EditText)view.findViewById(R.id.login_id);
    _login_pw_field = (EditText)view.findViewById(R.id.login_pw);
    _login_id_field.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // The text after the first '@' is the typed domain prefix, for example "kim@ex" gives
        // "ex". Typing just "kim@" gives an empty prefix, which matches every hint.
        String input = s.toString();
        if (input.contains("@"))
        {
          int pos = input.indexOf("@");
          String input_domain = input.substring(pos + 1, input.length());
          Log.d("DBG", "input domain: " + input_domain);
          updateEmailAssist(input_domain);
        }
        else
        {
          // The suggestion list is assigned by initEmailAssistControls below, which runs before
          // the user can type, so it is set by the time this fires.
          _email_assist_list.setVisibility(View.GONE);
        }
      }

      @Override
      public void afterTextChanged(Editable s)
      {
      }
    });

    initEmailAssistControls(view);

    _server = new ToptoonRequestManager();
    return view;
  }

  private void initEmailAssistControls(View view)
  {
    // Starts with the full hint list; the adapter shares this same list object.
    String[] arr = getResources().getStringArray(R.array.arr_email_hints);
    for (String string : arr)
    {
      _email_domains.add(string);
    }

    _email_assist_list = (ListView)view.findViewById(R.id.email_assist_list);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.email_assist_item, _email_domains);
    _email_assist_list.setAdapter(adapter);
    _email_assist_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        _email_assist_list.setVisibility(View.GONE);
        String inputs = _login_id_field.getText().toString();
        String input_id = inputs.substring(0, inputs.indexOf("@")+1) + _email_domains.get(position);
        _login_id_field.setText(input_id);
        _login_pw_field.requestFocus();
      }
    });
  }

  /**
   * Keeps hints that start with the typed prefix, ignoring case, but are not equal to it. For
   * example, "ex" keeps "example.com", while a fully typed "example.com" drops it, so the list
   * hides once the domain is complete. The length check keeps substring in range.
   */
  private void updateEmailAssist(String user_input)
  {
    _email_domains.clear();
    String[] arr = getResources().getStringArray(R.array.arr_email_hints);
    for (String string : arr)
    {
      if ((string.length() >= user_input.length()) &&
          (string.substring(0, user_input.length())).equalsIgnoreCase(user_input) &&
          (true != string.equalsIgnoreCase(user_input))) {
        _email_domains.add(string);
      }
    }

    if (0 < _email_domains.size())
    {
      // A new adapter is built over the refilled list each time the matches change.
      _email_assist_list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.email_assist_item, _email_domains));
      // Visibility is only changed when it differs from the wanted state, in both branches.
      if (View.VISIBLE != _email_assist_list.getVisibility())
      {
        _email_assist_list.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (View.GONE != _email_assist_list.getVisibility())
      {
        _email_assist_list.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onClick(View v)
  {
    if (_registration_button.equals(v))
    {
      registrationProc();
    }
    else if (_login_button.equals(v))
    {
      showLoginDialog();
    }
    else if (_close_button.equals(v))
    {
      dismiss();
    }
    else if (_terms.equals(v))
    {
      // Terms and privacy both open WebpageActivity with the page address in the "url" extra.
      String url = Globals.sharedInstance().urlTerms();
      Intent i = new Intent(getActivity().getApplicationContext(), WebpageActivity.class);
      i.putExtra("url", url);
      startActivity(i);
    }
    else if (_privacy.equals(v))
    {
      String url = Globals.sharedInstance().urlPrivacy();
      Intent i = new Intent(getActivity().getApplicationContext(), WebpageActivity.class);
      i.putExtra("url", url);
      startActivity(i);
    }
    else if (_call.equals(v))
    {
      String uri = Globals.sharedInstance().uriHelpCenter();

      // The call intent is built up front but only started from the confirmation's positive
      // button. The confirmation is skipped when no activity is attached or it is finishing.
      final Intent callIntent = new Intent(Intent.ACTION_CALL);
      callIntent.setData(Uri.parse(uri));

      if (null != getActivity() && !getActivity().isFinishing())
      {
        AlertDialog.Builder callDlg = new AlertDialog.Builder(getActivity());
        callDlg.setCancelable(true);
        callDlg.setTitle(R.string.app_name);
        callDlg.setMessage(R.string.msg_phone_call);
        callDlg.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            startActivity(callIntent);
          }
        });

        callDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
        callDlg.show();
      }

    }
  }

  /**
   * The checks run in a fixed order, and only the first failure is shown: empty email, empty
   * password, password under 6 characters, then terms not agreed. For example, a 5-character
   * password with terms unchecked reports only the length rule. The request is sent only when all
   * pass.
   */
  private void registrationProc()
  {
    String uid = _login_id_field.getText().toString();
    String pwd = _login_pw_field.getText().toString();

    if (null == uid || 0 == uid.length())
    {
      Utils.ShowMessageDialog(getActivity(), R.string.msg_empty_email);
    }
    else if (null == pwd || 0 == pwd.length())
    {
      Utils.ShowMessageDialog(getActivity(), R.string.msg_empty_password);
    }
    else if (6 > pwd.length())
    {
      Utils.ShowMessageDialog(getActivity(), R.string.msg_minimum_password_length);
    }
    else if (!_agree_check.isChecked())
    {
      Utils.ShowMessageDialog(getActivity(), R.string.msg_terms_agree);
    }
    else
    {
      _server.RequestRegistration(this, uid, pwd);
    }
  }

  @Override
  public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json)
  {
    // A null response is ignored here with no message, and the dialog stays open.
    if (null != json)
    {
      try
      {
        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
        // A false result shows the server's "message" and keeps the dialog open for another
        // attempt.
        if (!json.getBoolean("result"))
        {
          Utils.ShowMessageDialog(getActivity(), json.getString("message"));
        }
        else
        {
          // The email and password are read back from the fields and saved with all three remember
          // and auto-login flags set to true. commit writes synchronously, so the values are
          // stored before the controller is notified.
          SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("user_email", _login_id_field.getText().toString());
          editor.putString("user_password", _login_pw_field.getText().toString());
          editor.putBoolean("save_email", true);
          editor.putBoolean("save_password", true);
          editor.putBoolean("auto_login", true);
          editor.commit();

          AppController.getInstance().notifyRegistrationSuccessed();

          Utils.ShowMessageDialog(getActivity(), R.string.msg_join_success_confirm);
          dismiss();
        }
      }
      catch (JSONException e)
      {
        // Parse failures are only printed; the user sees no message.
        System.out.println(e.getLocalizedMessage());
      }
    }
  }

  /**
   * Requires the host activity to be a BaseActivity, since the cast would fail otherwise. The
   * login screen is opened with a null argument and this dialog then closes.
   */
  private void showLoginDialog()
  {
    ((BaseActivity)getActivity()).showLogin(null);
    dismiss();
  }

}
