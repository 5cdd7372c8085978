/*
 * Runs the launch screen: it closes any earlier main screen, checks runtime permissions by install
 * package type, tries an automatic login from saved preferences, then asks the server for a
 * version check. Control flows from checkPermission, through a permission request or the settings
 * screen and back, into autoLoginProc, then a login call whose listener starts
 * requestVersionCheck, and ends in versionCheckProc or finishSplash, which opens MainActivity and
 * closes this screen. Login state is shared through the AppController preferences (auto_login,
 * login_type, user_email, user_password) and the retry counter field.
 */
package com.zalrivel.topviewer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity
{
	/**
	 * Overwritten from the saved auto_login preference at each autoLoginProc call, so it only
	 * reflects the most recent read.
	 */
	private boolean _is_auto_login = false;
	// 자동 로그인 시도 횟수
	private int _login_retry_count = 0;
	/**
	 * With the counter raised before the check, attempts one to three log in and the fourth calls
	 * requestLogout and resets the count to zero.
	 */
	private static int auto_login_retry_limit = 3; 
	
	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult
	 * to tell which permission set was asked for.
	 */
	private final int MY_PERMISSION_REQUEST_GOOGLE = 100;  
	private final int MY_PERMISSION_REQUEST_TSTORE = 101;
	private static final String TAG = "AppPermission"; 
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		// A main screen still running from an earlier launch is closed, with the notice flag
		// cleared, before finishSplash starts the new one.
		MainActivity activity = AppController.getInstance().getMainActivity();

		if(activity != null) {
			AppController.getInstance().setNoticeShown(false);
			activity.finish();
		}
		
		int intentFlag = getIntent().getFlags();
		Log.d("DBG", "recevied intent flag: " + intentFlag);

		// Starts the whole permission, login and version check chain, which can finish after
		// onCreate returns, for example once the user answers the permission prompt.
		checkPermission();
		checkedAppStarting();
		
		set_lockscreen_disable(true);
		SharedPreferences pref = AppController.getInstance().getSharedPreferences();
		SharedPreferences.Editor edit = pref.edit();
		// commit writes synchronously, so the flag is stored before onCreate returns.
		edit.putBoolean("lockscreen_is_first_time", false);
		edit.commit();
	}
	
	/**
	 * Common end point of the splash flow, reached on a version check failure, a null or
	 * unparsable reply, a missing version field or a cancelled update dialog. It refreshes the
	 * comics date, clears hide_floating_banner and starts MainActivity with CLEAR_TOP before
	 * finishing this activity.
	 */
	private void finishSplash() {

		AppController.getInstance().updateLastComicsRefreshDate();

		SharedPreferences pref = AppController.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("hide_floating_banner", false);
		editor.apply();
		
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Bundle extras = getIntent().getExtras();
		if (extras !=null)
		{
		    	// notification_action defaults to 0 and url to an empty string; only a positive
		    	// action value clears the notification action state.
		    	int notiAction = getIntent().getIntExtra("notification_action", 0);
			i.putExtra("notification_action", notiAction);
			i.putExtra("url", getIntent().getExtras().getString("url", ""));
			if( notiAction > 0 )
				AppController.getInstance().setNotificationActionState(false);
		}
		startActivity(i);
		set_lockscreen_disable(false);
		finish();
	}

	void addCrashTracker(int uniqueId){
		// Called only after a successful login, and only with a positive user index.
		Crashlytics.setUserIdentifier("user idx : " + uniqueId);
	}
	
	/**
	 * With auto_login false it goes straight to the version check. Otherwise the retry counter
	 * rises; past the limit it logs out instead of logging in. login_type 2, 3 and 4 use the other
	 * login methods, and an unknown type skips to the version check. Both listener outcomes call
	 * requestVersionCheck, but the logout branch starts none here.
	 */
	public void autoLoginProc(final BaseActivity.AutoLoginListener listener) 
	{
		final SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
		BaseActivity.LoginListener autoLoginListener = new BaseActivity.LoginListener() {
			@Override
			public void onLoginSucceed(String message) {
				if(listener != null) {
					listener.onAutoLoginSuccess();
				}
				requestVersionCheck();

				int idx = AppController.getLoginUser().getIndex();

				if(idx > 0) {
					addCrashTracker(idx);
				}
			}

			@Override
			public void onLoginFailed(String message) {
				// Turning auto_login off makes the next autoLoginProc skip the login and go
				// straight to the version check.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("auto_login", false);
				editor.apply();
				if(listener != null) {
					listener.onAutoLoginFail();
				}
				requestVersionCheck();
			}
		};

		int login_type = prefs.getInt("login_type", 0);
		_is_auto_login = prefs.getBoolean("auto_login", false);
		if( _is_auto_login == true )
		{
			_login_retry_count++;
			//3회 이 상 실패하면 로그아웃 처리
			if ( _login_retry_count > auto_login_retry_limit )
			{
				requestLogout();
				_login_retry_count = 0;
			} 
			else
			{
				// login_type 0 is handled like 1, so a missing type uses the saved email and
				// password, which are empty strings if never stored.
				if ( 1 == login_type || 0 == login_type )
				{
					String user_email = prefs.getString("user_email", "");
					String user_pwd = prefs.getString("user_password", "");
					toptoonLogin(user_email, user_pwd, autoLoginListener);
				} 
				else if ( 2 == login_type )
					naverLogin(autoLoginListener);
				else if ( 3 == login_type )
					googlePlusLogin(autoLoginListener);
				else if ( 4 == login_type )
					facebookLogin(autoLoginListener);
				else
					requestVersionCheck();
			}
		} 
		else
		{
			requestVersionCheck();
		}
	}
	
	/**
	 * The reply is first passed to Utils.GlobalMessageProc; logoutCompleteProc runs only for
	 * request type 101 with result true, and a null reply only hides the progress indicator.
	 */
	@Override
	public void requestLogout() {

		ToptoonRequestManager server = new ToptoonRequestManager();
		server.RequestLogout( new ToptoonRequestManager.ToptoonRequestListener() {
			@Override
			public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
				hideProgress();
				
				if ( json != null ) 
				{
					try 
					{
						Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
						if( 101 == requestType && json.getBoolean("result") == true)
						{
							logoutCompleteProc();
						}
					} 
					catch (JSONException e) { System.out.println( e.getLocalizedMessage() );}
				}
			}
		});
	}
	
	/**
	 * The request is issued from doInBackground and its outcome is handled in the request
	 * listener, not in onPostExecute, which does nothing.
	 */
	private void requestVersionCheck() {
		RequestVersionCheckTask task = new RequestVersionCheckTask();
		task.execute();
	}

	private class RequestVersionCheckTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			ToptoonRequestManager server = new ToptoonRequestManager();
			server.RequestVersionCheck(new ToptoonRequestManager.ToptoonRequestListener() {

				@Override
				public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
					// A null reply, a false result or a JSON parse error all fall back to
					// finishSplash, while a reply with a request type other than 212 ends here
					// without action.
					if (json != null) {
						try {
							Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);

							if (212 == requestType) {
								if(json.getBoolean("result") == true) {
									versionCheckProc(json);
								}
								else {
									finishSplash();
								}

							}
						} catch (JSONException e) {
							System.out.println(e.getLocalizedMessage());
							finishSplash();
						}
					}
					else {
						finishSplash();
					}
				}
			});
			return null;
		}

		protected void onPostExecute(Void v)
		{
		}
	}

	/**
	 * Optional reply fields fill the dialog, with the close and cancel strings as default labels.
	 * A dialog appears only when both versionName and address are present. It cannot be dismissed
	 * by back or an outside tap: its button opens address in a browser and finishes this screen
	 * without reaching the main screen. A cancel button leading to finishSplash is added only when
	 * cancellable is true. Otherwise finishSplash runs directly.
	 */
	private void versionCheckProc(JSONObject json) throws JSONException {

		String ver_name = null;
		String msg = null;
		String button_msg = getString(R.string.close);
		String address = null;
		String cancel_btn_msg = getString(R.string.cancel);
		boolean cancellable = false;

		if (json.has("versionName"))
			ver_name = json.getString("versionName");
		if (json.has("message"))
			msg = json.getString("message");
		if (json.has("button_message"))
			button_msg = json.getString("button_message");
		if (json.has("address"))
			address = json.getString("address");
		if (json.has("cancellable"))
			cancellable = json.getBoolean("cancellable");
		if (json.has("type")) {
			// getInt throws JSONException when type is not numeric, which the version check
			// listener catches and turns into finishSplash.
			json.getInt("type");
		}

		if (ver_name != null && address != null) {
			final String url = address;
			// If the activity is already finishing, no dialog is shown and nothing further happens
			// on this path.
			if (this != null && !isFinishing()) {
				final AlertDialog.Builder confirmDlg = new AlertDialog.Builder(this);
				confirmDlg.setCancelable(false);
				confirmDlg.setTitle(R.string.app_name);
				confirmDlg.setMessage(msg);
				confirmDlg.setPositiveButton(button_msg, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
						finish();
					}
				});
				if (cancellable) {
					confirmDlg.setNegativeButton(cancel_btn_msg, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finishSplash();
						}
					});
				}
				confirmDlg.show();
			}
		}
		else {
			finishSplash();
		}
	}
	
	/**
	 * One listener serves several request types. For type 100, a false result reports failure with
	 * the server message. A true result resets the retry counter, updates the login user, reports
	 * success, stores login_type 1 with the credentials, notifies login change and requests the
	 * user's coin with this same listener. A type 104 reply updates user info. A null reply shows
	 * an error dialog and reports failure; a parse error reports failure only for type 100.
	 */
	@Override
	public void toptoonLogin(final String email, final String password, final BaseActivity.LoginListener listener) 
	{
		ToptoonRequestManager server = new ToptoonRequestManager();
		server.RequestToptoonLogin(new ToptoonRequestManager.ToptoonRequestListener() {
			@Override
			public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
				if (json == null) 
				{
					Utils.ShowMessageDialog(AppController.getInstance().getCurrentBaseActivity(), R.string.msg_invalid_server_response);
					if(listener != null) {
						listener.onLoginFailed(null);
					}
				}
				else
				{
					try 
					{
						Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
						
						if (100 == requestType)
						{
							String msg = null;
							if (json.has("message"))
								msg = json.getString("message");
							if(json.getBoolean("result") == false)
							{
								if(listener != null) {
									listener.onLoginFailed(msg);
								}
							}
							else
							{
								// Resetting here lets a later autoLoginProc start counting from
								// one again.
								_login_retry_count = 0;
								AppController.getLoginUser().updateLoginInfo(json);
								AppController.getLoginUser().setDisplayId(email);
								if(listener != null) {
									listener.onLoginSucceed(null);
								}

								SharedPreferences.Editor editor = AppController.getInstance().getSharedPreferences().edit();
								editor.putInt("login_type", 1);
								editor.putString("user_email", email);
								editor.putString("user_password", password);
								editor.apply();

								AppController.getInstance().notifyLoginStateChanged();

								// Passing this listener means the coin reply comes back through
								// the same onFinishRequest, handled by the type 104 branch.
								requestManager.RequestUserCoin(this);
							}
						} 
						else if ( 104 == requestType )
						{
							AppController.getLoginUser().updateUserInfo(json);
							AppController.getInstance().notifyUserInfoChanged();
						}
					} 
					catch (JSONException e) {
						System.out.println( e.getLocalizedMessage() );
						if (100 == requestType && listener != null) {
							listener.onLoginFailed(null);
						}
					}
				}
			}
		}, email, password);
		
	}
	
	/**
	 * Downloads the file at params[0] into download/toptoon.apk under external storage, copying
	 * 1024 bytes at a time, then opens it with the package-archive view intent in a new task. An
	 * IOException at any step shows an update error toast instead.
	 */
	@SuppressWarnings("unused")
	private class UpdateApkTask extends AsyncTask<String, Void, Void>
	{

		protected Void doInBackground(String... params)
		{
			try 
			{
				URL url = new URL(params[0]);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(true);
				c.connect();
				
				String PATH = Environment.getExternalStorageDirectory() + "/download/";
				File file = new File(PATH);
				file.mkdirs();
				File outputFile = new File(file, "toptoon.apk");
				FileOutputStream fos = new FileOutputStream(outputFile);

				InputStream is = c.getInputStream();

				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) 
				{
					fos.write(buffer, 0, len);
				}
				fos.close();
				is.close();
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/toptoon.apk")), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(intent);

			} 
			catch (IOException e) 
			{
				Toast.makeText(getApplicationContext(), "Update error!", Toast.LENGTH_LONG).show();
			}
			return null;
		}

		protected void onPostExecute(Void v)
		{
		}
	}
	
	/**
	 * The Google set holds three permissions and the TStore set four. Auto login continues only
	 * when every index of that set is granted; otherwise the permission dialog is shown. Other
	 * request codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSION_REQUEST_GOOGLE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "Permission always Google confirm");
				autoLoginProc(null);
			} else {
				Log.d(TAG, "Permission always Google fail");
				showCheckPermissionDlg();
			}
			return;
		}

		case MY_PERMISSION_REQUEST_TSTORE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "Permission always TStore confirm");
				autoLoginProc(null);
			} else {
				Log.d(TAG, "Permission always TStore fail");
				showCheckPermissionDlg();
			}

			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Below Android 6.0, or for a package type that is neither Google nor TStore, no runtime check
	 * is made and auto login starts at once. It runs again after returning from the settings
	 * screen.
	 */
	private void checkPermission() {
		if (AppController.getInstance().isMarshamallowOver() == false) {
			autoLoginProc(null);
		} else { //Android 6.0
			if(Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType()){
				checkPermissionFromGoogle();
			} else if(Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType()){
				checkPermissionFromTStore();
			}else{
				autoLoginProc(null);
			}
		}
	}


	/**
	 * When phone state, external storage write and account access are all granted, auto login
	 * starts at once. Otherwise all three are requested together, and the answer arrives in
	 * onRequestPermissionsResult under MY_PERMISSION_REQUEST_GOOGLE. The rationale checks do not
	 * change this flow.
	 */
	@SuppressLint("NewApi")
	private void checkPermissionFromGoogle() {
		int m_phone = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
		int m_write_data = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int m_get_account = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
		if (m_phone == PackageManager.PERMISSION_GRANTED && m_write_data == PackageManager.PERMISSION_GRANTED && m_get_account == PackageManager.PERMISSION_GRANTED) {
			autoLoginProc(null);
		} else { // 최초 실행이거나 permission 허용을 않한 후
			// 디바이스 정보 권한을 확인
			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
			}
			// 저장소 권한을 확인한다.
			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			}
			if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
			}
			requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS},  MY_PERMISSION_REQUEST_GOOGLE);
		}
	}

	/**
	 * Same flow as the Google check with SMS receive added, so four permissions are requested
	 * together and answered under MY_PERMISSION_REQUEST_TSTORE.
	 */
	@SuppressLint("NewApi")
	private void checkPermissionFromTStore() {
		int m_phone = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
		int m_receive_sms = checkSelfPermission(Manifest.permission.RECEIVE_SMS);
		int m_write_data = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int m_get_account = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
		if (m_phone == PackageManager.PERMISSION_GRANTED && m_receive_sms == PackageManager.PERMISSION_GRANTED && m_write_data == PackageManager.PERMISSION_GRANTED && m_get_account == PackageManager.PERMISSION_GRANTED) {
			autoLoginProc(null);
		} else { // 최초 실행이거나 permission 허용을 않한 후
			// 디바이스 정보 권한을 확인
			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
			}
			if (shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS)) {
			}
			// 저장소 권한을 확인한다.
			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			}
			if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
			}
			requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS},  MY_PERMISSION_REQUEST_TSTORE);
		}
	}

	/**
	 * The message follows the package type, and other types get no message. The positive button
	 * opens this app's settings page with request code 1013. If no settings screen exists, the No
	 * button is pressed or building the dialog throws, the activity finishes.
	 */
	private void showCheckPermissionDlg()
	{
		try {
			if (this != null && !isFinishing()) {
				final AlertDialog.Builder permissionDlg = new AlertDialog.Builder(this);
				permissionDlg.setCancelable(false);
				permissionDlg.setTitle(R.string.app_name);
				if (Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType()) {
					permissionDlg.setMessage(getString(R.string.msg_google_permission_acquired_check));
				} else if (Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType()) {
					permissionDlg.setMessage(getString(R.string.msg_tstore_permission_acquired_check));
				}

				permissionDlg.setPositiveButton(R.string.set_permission, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							String packageName = AppController.getInstance().getPackageName();
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + packageName));
							startActivityForResult(intent, 1013);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							finish();
						}
					}
				});

				permissionDlg.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				permissionDlg.show();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * The result code is ignored: returning from settings always re-runs checkPermission, which
	 * can lead back to the permission dialog if access is still refused.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (1013 == requestCode) {
			checkPermission();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
