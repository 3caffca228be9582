package com.mitavel.callrecorder;

import android.os.AsyncTask;

/**
 * Runs SettingsActivity's recorder test off the main thread. Unless the progress dialog was
 * dismissed meanwhile, a pass checks "record incoming calls" and a failure says the device can't
 * record calls.
 */
public class RecorderTestTask extends AsyncTask<Void, Void, Boolean> {
	private final SettingsActivity activity;

	public RecorderTestTask(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			activity.testRecorder();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean passed) {
		// Read before removing the dialog: its dismiss listener clears testing.
		boolean cancelled = !activity.testing;
		activity.removeDialog(0);
		if (cancelled) return;

		if (passed) {
			activity.handler.post(activity.resetCheckboxRunnable);
		} else {
			activity.showUnsupportedDialog();
		}
	}
}
