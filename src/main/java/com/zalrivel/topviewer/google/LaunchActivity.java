/*
 * Serves as a pass-through activity. It shows activity_launch, forwards the notification_action
 * and url extras from the notification's intent to SplashActivity, and finishes itself so it does
 * not remain in the back stack. shortcutProc and addShortcut add a home-screen shortcut to this
 * activity once per install, guarded by a flag in the "toptoon_google" preferences.
 */
package com.zalrivel.topviewer.google;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.zalrivel.topviewer.SplashActivity;

public class LaunchActivity extends ActionBarActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);

		Intent i = new Intent(getApplicationContext(), SplashActivity.class);
		Bundle extras = this.getIntent().getExtras();
		// A launch without extras, such as from the launcher, sends SplashActivity no action or
		// URL.
		if(null != extras){
	        int notiAction = this.getIntent().getIntExtra("notification_action", 0);
	        // A missing url is forwarded as an empty string rather than null.
	        String noti_url = this.getIntent().getExtras().getString("url", "");
			i.putExtra("notification_action", notiAction);
			i.putExtra("url", noti_url);
		}

    	startActivity(i);
    	// Finishing right after startActivity means Back from SplashActivity does not return to
    	// this screen.
    	finish();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	// 최초 한번만 생성  
	private void shortcutProc()
	{
		// 최초 생성 시퀀스 (package 삭제 전까지는 계속)
		SharedPreferences pref = getApplicationContext().getSharedPreferences("toptoon_google", Activity.MODE_PRIVATE);
		// The flag is committed synchronously before the broadcast, so the shortcut request is
		// sent at most once until the app data is removed.
		boolean isExist = pref.getBoolean("shortcut_installed", false);
		if(false == isExist){
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("shortcut_installed", true);
			editor.commit();

			// 최초 구동시에만 설정 생성
			addShortcut();
		}

	}
	
	
	// 바로가기 스타트 
	private void addShortcut() 
	{
		int icon_id = 0;
		Intent shortcutIntent = new Intent(getApplicationContext(),LaunchActivity.class);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		
		icon_id = R.drawable.icon_origin;

	
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getApplicationContext(), icon_id));
		// Asks the launcher not to add a second copy of a shortcut with the same name.
		addIntent.putExtra("duplicate", false); // dontAllowduplication
		// Only launchers that handle this broadcast create the shortcut, and others ignore it.
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(addIntent);

	}




}
