/*
 * Shows the app's preferences from XML and mirrors them into the app-wide SharedPreferences. The
 * data-saving switch is always removed, and adult security is kept only for the TSTORE package.
 * Each onResume reloads the switch states from shared preferences, whose keys do not always match
 * the preference keys (publication_vertical is stored as publication_vertical_view).
 * onPreferenceChange writes each change and returns true to accept it, or false for an unknown
 * preference.
 */
package com.zalrivel.topviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

public class SettingFragment extends PreferenceFragment
	implements Preference.OnPreferenceChangeListener
{
	private SwitchPreference _pref_push_enable;
	private SwitchPreference _pref_publication_vertical;
    private SwitchPreference _pref_data_saving;
    private SwitchPreference _pref_img_quality;

    private SwitchPreference _pref_adult_security_enable;
	private ListPreference _pref_episode_sort_type;
	private Preference _pref_version;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		initPreferences();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updatePreferences();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	private void initPreferences()
	{
		PreferenceCategory pref_category = (PreferenceCategory)findPreference("pref_category");

		// The casts require these keys in the XML to be of these exact preference types.
		_pref_push_enable			= (SwitchPreference)findPreference("push_enable");
		_pref_publication_vertical	= (SwitchPreference)findPreference("publication_vertical");
        _pref_data_saving = (SwitchPreference)findPreference("data_saving");
        _pref_img_quality = (SwitchPreference)findPreference("img_quality");
		_pref_adult_security_enable = (SwitchPreference) findPreference("adult_security_enable");
		_pref_episode_sort_type = (ListPreference)findPreference("episode_sort_type");
		_pref_version = findPreference("version");

		_pref_push_enable.setOnPreferenceChangeListener(this);
		_pref_publication_vertical.setOnPreferenceChangeListener(this);
        _pref_data_saving.setOnPreferenceChangeListener(this);
        _pref_img_quality.setOnPreferenceChangeListener(this);
		_pref_adult_security_enable.setOnPreferenceChangeListener(this);
		_pref_episode_sort_type.setOnPreferenceChangeListener(this);

        // data_saving is removed from the category, but its listener stays attached.
        pref_category.removePreference(_pref_data_saving);
        if(AppController.getInstance().getPackageType() != Globals.PackageType.TSTORE_PACKAGE) {
            pref_category.removePreference(_pref_adult_security_enable);
        }
	}

	private void updatePreferences()
	{
		// Values are re-read on every resume so that changes made in other screens, such as the
		// lock screen, show here.
		SharedPreferences sharedPref = AppController.getInstance().getSharedPreferences();

		boolean checked = sharedPref.getBoolean("push_enable", true);
		_pref_push_enable.setChecked(checked);

		checked = sharedPref.getBoolean("publication_vertical_view", true);
		_pref_publication_vertical.setChecked(checked);

        boolean img_quality = sharedPref.getBoolean("img_quality", false);
        _pref_img_quality.setChecked(img_quality);

		checked = sharedPref.getBoolean("lockscreen_flag", false);
		_pref_adult_security_enable.setChecked(checked);

		// With no list value chosen, a generic description is shown. Otherwise the stored index
		// picks the summary: for example, "2" shows arr[2].
		if(_pref_episode_sort_type.getValue() == null)
			_pref_episode_sort_type.setSummary(getString(R.string.episode_sort_desc));
		else
		{
			String key = sharedPref.getString("episodelist_sort_type_last", "0");
			int idx = Integer.parseInt(key);
			String[] arr= getResources().getStringArray(R.array.arr_episode_sort_type);
			_pref_episode_sort_type.setSummary(arr[idx]);
		}

		_pref_version.setSummary(AppController.getInstance().getVersionName());


	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		SharedPreferences sharedPref = AppController.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		
		if(preference == _pref_episode_sort_type)
		{
			// The position of the chosen value is stored, not the value itself. A value at
			// position 1 is saved as "1".
			int index = _pref_episode_sort_type.findIndexOfValue(newValue.toString());
			String[] arr= getResources().getStringArray(R.array.arr_episode_sort_type);
			_pref_episode_sort_type.setSummary(arr[index]);
			editor.putString("episodelist_sort_type_last", String.valueOf(index));
		}
		else
		{
			// Every preference except the sort list is a switch, so newValue is cast to Boolean.
			boolean checked = (Boolean) newValue;
			if( preference == _pref_push_enable )
			{
				editor.putBoolean("push_enable", checked);
			}
			else if( preference == _pref_publication_vertical )
			{
				editor.putBoolean("publication_vertical_view", checked);
			}
			else if( preference == _pref_data_saving ) {
                editor.putBoolean("data_saving", checked);
			}
			else if( preference == _pref_img_quality ) {
				editor.putBoolean("img_quality", checked);
				// Any change to image quality also records img_quality_user_flag as true.
				editor.putBoolean("img_quality_user_flag", true);
			}
            else if( preference == _pref_adult_security_enable )
			{
				if( checked )
				{
					// Turning the switch on only opens LockscreenActivity in MODE_SET;
					// lockscreen_flag is not written here.
					Intent intent = new Intent(getActivity().getApplicationContext(), LockscreenActivity.class);
					intent.putExtra("lockscreen_mode", LockscreenActivity.MODE_SET);
					startActivity(intent);
				}
				else
				{

					// Turning it off clears the password to "" and the flag to false, using a
					// separate editor committed at once.
					SharedPreferences pref = AppController.getInstance().getSharedPreferences();
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("lockscreen_password", "");
					edit.putBoolean("lockscreen_flag", false);
					edit.commit();
				}
			}
			else
			{
				// An unknown preference is rejected, and nothing is committed.
				return false;
			}
		}
		
		// commit writes synchronously before the change is accepted.
		editor.commit();
		return true;
	}
}
