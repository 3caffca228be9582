package com.mitavel.callrecorder;

import android.os.Build;
import android.telephony.PhoneStateListener;

import com.mitavel.callrecorder.service.RecorderService;

import app.support.Preferences;

/**
 * MyService's listener: starts RecorderService when a call that the settings allow connects, and
 * stops it when that call ends. From Android 9 on RecorderServiceP and RecorderServiceQ record.
 */
public class CallStateListener extends PhoneStateListener {
	private final MyService service;

	public CallStateListener(MyService service) {
		this.service = service;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		int event = service.callTracker.onCallStateChanged(state);

		if (event == CallTracker.ENDED && service.recordingEnabled) {
			RecorderService.stop(service);
			service.recordingEnabled = false;
		} else if ((event == CallTracker.OUTGOING || event == CallTracker.INCOMING)
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.P
				&& Preferences.getBoolean(service.getString(R.string.key_enabled), false)
				&& (event == CallTracker.OUTGOING
				|| Preferences.getBoolean(service.getString(R.string.key_records_incoming), false))) {
			service.recordingEnabled = true;
			RecorderService.start(service, event);
		}
	}
}
