package com.mitavel.callrecorder.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Announces app events within the app's own process.
 */
public class LocalActionReceiver {
    public static final String ACTION_NEW_RECORDING = "com.mitavel.callrecorder.action.NEW_RECORDING";

    /**
     * Broadcasts a finished recording; the intent's data is the recording's Uri.
     */
    public static void broadcastNewRecording(Context context, Uri uri) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_NEW_RECORDING, uri));
    }
}
