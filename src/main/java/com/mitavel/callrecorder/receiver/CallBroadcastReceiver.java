package com.mitavel.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mitavel.callrecorder.MyService;
import com.mitavel.callrecorder.R;

import app.support.Preferences;

/**
 * Keeps the number of the current call: the dialled one of an outgoing call, the caller's of a
 * ringing one. Before Android 9, with recording on, it hands the number to MyService, which
 * follows the call.
 */
public class CallBroadcastReceiver extends BroadcastReceiver {
    private static String phoneNumber;

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                && Preferences.getBoolean(context.getString(R.string.key_enabled), false)) {
            context.startService(new Intent(context, MyService.class).putExtra("phoneNumber", phoneNumber));
        }
    }
}
