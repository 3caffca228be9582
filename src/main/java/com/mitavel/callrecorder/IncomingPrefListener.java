package com.mitavel.callrecorder;

import android.preference.Preference;

/**
 * "Record incoming calls": turning it on first tests the recorder and leaves the box unchecked;
 * the test checks it when it passes. Turning it off is kept at once.
 */
public class IncomingPrefListener implements Preference.OnPreferenceChangeListener {
	private final SettingsActivity activity;

	public IncomingPrefListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (Boolean.TRUE.equals(newValue)) {
			activity.startRecorderTest();
			return false;
		}
		return true;
	}
}
