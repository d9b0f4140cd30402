/*
 * Preference click handler that flips the boolean stored under the clicked preference's key. A
 * missing value reads as false and so becomes true. It commits synchronously and returns true so
 * the click counts as handled.
 */
package com.vallalin.tinyplayer.misc;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.Log;

public class TogglePreferenceListener implements Preference.OnPreferenceClickListener {

	@Override
	public boolean onPreferenceClick(Preference preference) {
		SharedPreferences.Editor prefs = preference.getEditor();
		
		boolean value = !preference.getSharedPreferences().getBoolean(preference.getKey(), false);
		
		prefs.putBoolean(preference.getKey(), value);
		prefs.commit();
		// Reads the value back after commit, so the log shows what was actually stored.
		Log.d("TogglePrefOCListener", "toggling setting " + preference.getTitle().toString() + "  " + preference.getSharedPreferences().getBoolean(preference.getKey(), false));
		return true;
	}

}
