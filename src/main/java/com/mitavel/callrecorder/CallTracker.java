package com.mitavel.callrecorder;

import android.telephony.TelephonyManager;

/**
 * Follows the call state and tells what a change means: a call placed from idle is OUTGOING, a
 * call answered after ringing is INCOMING, idle after a connected call is ENDED.
 */
public class CallTracker {
	static final int NONE = -1;
	/** The values of OUTGOING and INCOMING are the call types in recording file names. */
	static final int OUTGOING = 0;
	static final int INCOMING = 1;
	static final int ENDED = 2;

	private int lastState = TelephonyManager.CALL_STATE_IDLE;

	int onCallStateChanged(int state) {
		int previous = lastState;
		lastState = state;
		if (state == previous) return NONE;
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
			return previous == TelephonyManager.CALL_STATE_RINGING ? INCOMING : OUTGOING;
		case TelephonyManager.CALL_STATE_IDLE:
			// Ringing then idle is a call never answered.
			return previous == TelephonyManager.CALL_STATE_OFFHOOK ? ENDED : NONE;
		default:
			return NONE;
		}
	}
}
