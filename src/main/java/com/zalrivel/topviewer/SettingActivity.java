/*
 * Hosts the settings screen: it sets up a toolbar with an up arrow that closes the screen and
 * reports the screen name to analytics. It also registers a lock-screen callback that marks the
 * first-time flag once enabling the lock screen succeeds.
 */
package com.zalrivel.topviewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalrivel.topviewer.model.LockscreenListener;

public class SettingActivity extends BaseActivity
{
	protected Toolbar _toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        InitToolbar();

		Globals.sharedInstance().sendGoogleAnalyticsScreenName("SettingActivity");

		// The listener is set on the LockscreenListener singleton. Only isEnableSuccess does
		// anything: it stores "lockscreen_is_first_time" as true and commits synchronously.
		LockscreenListener.getInstance().setMListener(new LockscreenListener.onSuccessListener() {
			@Override
			public void onUnlockSuccess() {

			}

			@Override
			public void isEnableSuccess() {
				SharedPreferences pref = AppController.getInstance().getSharedPreferences();
				SharedPreferences.Editor edit = pref.edit();

				edit.putBoolean("lockscreen_is_first_time", true);
				edit.commit();
			}

			@Override
			public void onCancel() {

			}
		});
	}

	@Override
    protected void onDestroy()
	{
		super.onDestroy();
	}

    private void InitToolbar()
    {
		_toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(_toolbar != null)
		{
			setSupportActionBar(_toolbar);
			_toolbar.setTitle(R.string.app_name_en);
			// The up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		} // End of if
    } // End of private void InitToolbar()

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int id = item.getItemId();
        boolean nResult = false;
        if (id == android.R.id.home)
        {
            finish();
            nResult = true;
        } // end of if (id == android.R.id.home)
        else
        {
            // Any other menu item is passed on to the base class.
            nResult = super.onOptionsItemSelected(item);
        }
        return nResult;
  	}
}
