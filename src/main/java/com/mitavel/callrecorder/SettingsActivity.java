/*
 * Preference screen for the recorder, with a check of whether the device can record from the
 * voice-call audio source. startRecorderTest shows the progress dialog built by onCreateDialog,
 * sets testing and runs RecorderTestTask, which is handed this activity. testRecorder does a short
 * record-and-stop to a temporary file and throws when the device refuses. onCreate attaches change
 * listeners to the enabled and incoming preferences, and other helpers re-check the incoming box
 * or show an unsupported-device message.
 */
package com.mitavel.callrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.Time;

import java.io.File;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper.
	 */
	final Handler handler = new Handler();
	boolean testing = false;
	final Runnable resetCheckboxRunnable = new CheckboxResetRunnable(this);

	final void startRecorderTest() {
		// Id 0 is the only id onCreateDialog builds a dialog for.
		showDialog(0);
		testing = true;

		new RecorderTestTask(this).execute();
	}
	
	final void testRecorder() throws Exception {
		final File storageDir = Environment.getExternalStorageDirectory();
		final Time time = new Time();

		time.setToNow();

		// The name is the current time as twelve digits, from year to second, followed by .3gp.
		final String fileName = time.format("%y%m%d%H%M%S") + ".3gp";
		final File filePath = new File(storageDir, fileName);
		MediaRecorder mediaRecorder = null;

		try {
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			mediaRecorder.setOutputFile(filePath.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
			// Starting and then stopping at once is enough to learn whether the VOICE_CALL source
			// is accepted. No audio is kept.
			mediaRecorder.stop();
			mediaRecorder.reset();
			mediaRecorder.release();
		} catch (Throwable t) {
			// On failure the recorder is still reset and released, with any errors from that
			// swallowed. The original cause is then rethrown wrapped in an Exception.
			if (mediaRecorder != null)
				try {
					mediaRecorder.reset();
					mediaRecorder.release();
				} catch (Throwable t1) {
				}

			throw new Exception(t);
		} finally {
			try {
				// The finally block deletes the test file whether the test passed or failed.
				filePath.delete();
			} catch (Throwable t2) {
			}
		}
	}

	final void checkIncomingPreference() {
		final String key = getString(R.string.key_records_incoming);
		final CheckBoxPreference pref
		= (CheckBoxPreference) getPreferenceScreen().findPreference(key);

		// Assumes the settings XML defines this key as a CheckBoxPreference; otherwise the cast or
		// setChecked fails.
		pref.setChecked(true);
	}

	final void showUnsupportedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(getString(R.string.dont_support));
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		Preference enabledPref = findPreference(getString(R.string.key_enabled));

		enabledPref.setOnPreferenceChangeListener(new EnabledPrefListener(this));

		Preference incomingPref = findPreference(getString(R.string.key_records_incoming));

		incomingPref.setOnPreferenceChangeListener(new IncomingPrefListener(this));
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
	    switch (dialogId) {
	    case 0:
			final ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.wait_testing));
			progressDialog.setIndeterminate(true);
			// Cancelable, so the user can leave the wait, and DialogDismissListener is told when
			// the dialog closes.
			progressDialog.setCancelable(true);
			progressDialog.setOnDismissListener(new DialogDismissListener(this));

			return progressDialog;
	    }
	    // Any other id gets no dialog.
	    return null;
	}
}
