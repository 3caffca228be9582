package com.mitavel.callrecorder;

import android.content.DialogInterface;

/**
 * The recorder test's progress dialog gone, by cancel or dismiss, ends the test: a result that
 * comes later changes nothing.
 */
public class DialogDismissListener implements DialogInterface.OnDismissListener {
	private final SettingsActivity activity;

	public DialogDismissListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.testing = false;
	}
}
