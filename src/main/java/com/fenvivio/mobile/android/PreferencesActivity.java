/*
 * Shows the preference screen from R.xml.preferences and listens for changes to the app's default
 * shared preferences. When "ringtone_prefs" changes, the list's summary is set to the label of the
 * chosen entry. Opening the screen and each ringtone change are recorded as non-fatal Crashlytics
 * exceptions.
 */
package com.fenvivio.mobile.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	@SuppressWarnings({ "deprecation" })
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		super.setTheme(android.R.style.Theme_Light);
		
		addPreferencesFromResource(R.xml.preferences);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
    FirebaseCrashlytics.getInstance().recordException(new Exception("I/" + this.getClass().getSimpleName() + ": Ringtone prefs opened"));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("ringtone_prefs")){
			Preference pref = findPreference(key);
			// Despite its name, this is the value just saved, because the listener runs after the
			// change is stored; it is "" if the key is absent.
			String oldValue = sharedPreferences.getString(key, "");
			ListPreference listPref = (ListPreference) pref;

			int index = listPref.findIndexOfValue(oldValue);

			// findIndexOfValue returns -1 for a value not in the list, so the summary then stays
			// unchanged.
			if (index >= 0){
				listPref.setSummary((String) listPref.getEntries()[index]);
			}

			FirebaseCrashlytics.getInstance().recordException(new Exception("I/" + this.getClass().getSimpleName() + ": Ringtone prefs changed: " + oldValue));
		}
	}
}
