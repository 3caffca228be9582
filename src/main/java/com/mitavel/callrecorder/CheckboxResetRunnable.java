package com.mitavel.callrecorder;

/**
 * Checks "record incoming calls" once the recorder test has passed.
 */
public class CheckboxResetRunnable implements Runnable {
	private final SettingsActivity activity;

	public CheckboxResetRunnable(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.checkIncomingPreference();
	}
}
