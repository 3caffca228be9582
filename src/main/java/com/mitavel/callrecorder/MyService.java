/*
 * Background service that listens to the phone's call state through CallStateListener. It stores
 * the phoneNumber extra of each start intent in a package-visible field.
 */
package com.mitavel.callrecorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class MyService extends Service {
	static final String TAG = MyService.class.getSimpleName();
	private PhoneStateListener callStateListener = new CallStateListener(this);
	String phoneNumber;
	CallTracker callTracker = new CallTracker();
	boolean recordingEnabled = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Call state updates start when the service is created and are switched off with LISTEN_NONE
	 * in onDestroy.
	 */
	@Override
	public void onCreate() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart may deliver a null intent, which clears the stored number.
		phoneNumber = intent != null ? intent.getStringExtra("phoneNumber") : null;
		return START_STICKY;
	}
}
