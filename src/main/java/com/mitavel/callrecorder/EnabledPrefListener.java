/*
 * Ties MyService's lifetime to the preference through an explicit intent.
 */
package com.mitavel.callrecorder;

import android.content.Intent;
import android.preference.Preference;

/**
 * "Record calls": on starts MyService, which follows the calls; off stops it.
 */
public class EnabledPrefListener implements Preference.OnPreferenceChangeListener {
	private final SettingsActivity activity;

	public EnabledPrefListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Intent intent = new Intent(activity, MyService.class);
		// Null or any non-Boolean value counts as off and stops the service.
		if (Boolean.TRUE.equals(newValue)) {
			activity.startService(intent);
		} else {
			activity.stopService(intent);
		}
		// True lets the preference save the new value.
		return true;
	}
}
