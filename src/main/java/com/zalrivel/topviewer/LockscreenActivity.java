/*
 * Sets or checks the app's passcode. onCreate keeps the listener left by the opening screen, reads
 * the mode and wires the OK button to confirmPassword. That method either stores the passcode with
 * the lock flag in the shared preferences or compares the input with the stored one. The listener
 * hears of success before the screen finishes; a wrong entry keeps the screen open.
 */
package com.zalrivel.topviewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrivel.topviewer.model.LockscreenListener;

/**
 * Passcode screen. Extra "lockscreen_mode": 1 sets a new passcode and turns the lock on, 2 asks
 * for the passcode. The listener registered when it starts is told the outcome; Back cancels.
 */
public class LockscreenActivity extends BaseActivity {
	public static final int MODE_SET = 1;
	public static final int MODE_UNLOCK = 2;

	private int _mode;
	private TextView _message;
	private EditText _password;
	private LockscreenListener.onSuccessListener _listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate registers its own listener: keep the one of the screen that opened this
		_listener = LockscreenListener.getInstance().getMListener();
		super.onCreate(savedInstanceState);
		LockscreenListener.getInstance().setMListener(_listener);
		set_lockscreen_disable(true);
		setContentView(R.layout.activity_lockscreen);

		// A missing extra means unlock, and confirmPassword treats every mode other than MODE_SET
		// as unlock.
		_mode = getIntent().getIntExtra("lockscreen_mode", MODE_UNLOCK);
		_message = (TextView) findViewById(R.id.lockscreen_message);
		_password = (EditText) findViewById(R.id.lockscreen_password);
		_message.setText(_mode == MODE_SET ? R.string.lockscreen_msg_set : R.string.lockscreen_msg_unlock);
		findViewById(R.id.lockscreen_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPassword(_password.getText().toString());
			}
		});
	}

	private void confirmPassword(String password) {
		// Empty input is ignored: nothing is stored, compared or shown.
		if (password.length() == Globals.STRING_LENGTH_EMPTY) {
			return;
		}

		SharedPreferences pref = AppController.getInstance().getSharedPreferences();
		if (_mode == MODE_SET) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("lockscreen_password", password);
			edit.putBoolean("lockscreen_flag", true);
			// commit writes both values before returning, so they are saved by the time the
			// listener runs.
			edit.commit();
			if (_listener != null)
				_listener.isEnableSuccess();
			finish();
		} else if (password.equals(pref.getString("lockscreen_password", ""))) {
			if (_listener != null)
				_listener.onUnlockSuccess();
			finish();
		} else {
			// Clears the field and shows the wrong-passcode message; the screen stays open for
			// another try.
			_password.setText("");
			_message.setText(R.string.lockscreen_msg_wrong);
		}
	}

	@Override
	public void onBackPressed() {
		if (_listener != null)
			_listener.onCancel();
		super.onBackPressed();
	}
}
