/*
 * Runs a long-lived foreground service that watches the phone's call state and records calls
 * automatically, as the recording mode in Preferences allows. phoneStateListener compares each new
 * state with callState, the last state seen, and calls startIncomingRecording,
 * startOutgoingRecording or stopRecording. The start methods check the mode; startRecording then
 * saves and raises the voice-call volume and gives CallRecorder a new file. The RecorderListener
 * callbacks restore the volume and post notifications with id 1, grouped under the id-13
 * foreground notification, which stays up between calls. A tap on the recording notification sends
 * stop_record to onStartCommand, which ends only the current recording.
 */
package com.mitavel.callrecorder.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mitavel.callrecorder.R;
import com.mitavel.callrecorder.activity.PermissionsActivity;
import com.mitavel.callrecorder.receiver.LocalActionReceiver;

import app.support.CallRecorder;
import app.support.FileUris;
import app.support.NumberMatcher;
import app.support.NumberNormalizer;
import app.support.PermissionChecker;
import app.support.Preferences;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class RecorderServiceP extends Service implements CallRecorder.RecorderListener {

    /**
     * Last known call state, one of the {@link TelephonyManager} CALL_STATE_* values
     */
    public int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Voice-call volume from before the current recording; 0 means nothing is saved.
     * startRecording sets it once, and only the finished and error callbacks put it back to 0.
     */
    public int savedVolume;
    public CallRecorder recorder;
    /**
     * The permissions that watching and recording calls needs
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECORD_AUDIO};
    /**
     * Monitors the phone call state
     */
    public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Traces: an answered incoming call goes IDLE, RINGING, OFFHOOK and starts type 1. A
        // dialled call goes IDLE, OFFHOOK and starts type 0. Hanging up from OFFHOOK stops the
        // recording. RINGING then IDLE, a missed call, records nothing.
        @Override
        public void onCallStateChanged(int phoneState, String incomingNumber) {
            //call state is same as before
            if (callState == phoneState) return;
            //switch phone state
            switch (phoneState) {
                case TelephonyManager.CALL_STATE_IDLE:  //hang state(no call/hang up/reject)
                    //a call going from ringing straight to idle was never answered
                    if (callState != TelephonyManager.CALL_STATE_RINGING)
                        stopRecording();
                    break;
                // Any OFFHOOK reached from a state other than RINGING counts as outgoing,
                // including the first event seen while callState still holds its IDLE default.
                case TelephonyManager.CALL_STATE_OFFHOOK:   //outgoing call/incoming call answer

                    //last phone state is Ringing, is incoming call answer

                    if (callState == TelephonyManager.CALL_STATE_RINGING)
                        startIncomingRecording(incomingNumber);
                        //last phone state is idle: a call is being made
                    else
                        startOutgoingRecording(incomingNumber);

                    break;
            }
            //setup callState to current state
            callState = phoneState;
        }
    };

    /**
     * Check if phone version is 9 (Android Pie)
     *
     * @return {@link Boolean}
     */
    public static boolean isAndroidPie() {
        // True only for API 28; later versions give false.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    /**
     * Check if this service is running
     *
     * @param context {@link Context}
     * @return True or False
     */
    public static boolean isServiceRunning(Context context) {
        // Searches the running services for this class's fully qualified name and stops at the
        // first match.
        boolean isServiceRunning = false;
        String className = RecorderServiceP.class.getName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("ConstantConditions")
        List<ActivityManager.RunningServiceInfo> list =
                manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : list) {
            if (className.equals(info.service.getClassName())) {
                isServiceRunning = true;
                break;
            }
        }
        return isServiceRunning;
    }

    /**
     * Start this service if is not already running
     *
     * @param context {@link Context}
     */
    public static void start(@NonNull Context context) {
        // With no stored mode the default record-all is used, so only an explicit no-record keeps
        // the service off.
        if (Preferences.PrefValues.noRecordValue.equals(Preferences.getString(Preferences.PrefKeys.keyCallRecord, Preferences.PrefValues.recordAllValue))) {
            return; //manual recording
        }
        // If any permission in PERMISSIONS is missing, the service is not started at all.
        if (!PermissionChecker.areAllGranted(context, PERMISSIONS)) {
            return;
        }
        // A service that is already running is left alone; this intent carries no extras.
        if (!isServiceRunning(context)) {
            Intent intent = new Intent(context, RecorderServiceP.class);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Stop the {@link RecorderServiceP} or instances of it
     *
     * @param context {@link Context};
     */
    public static void stop(@NonNull Context context) {
        if (isServiceRunning(context)) {
            Intent intent = new Intent(context, RecorderServiceP.class);
            context.stopService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The listener is set before the phone-state listener is registered below, so any
        // recording started by a call reports back here.
        recorder = new CallRecorder(this, new Handler());
        recorder.setListener(this);

        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                mNM.getNotificationChannel("com.mitavel.callrecorder.channel") == null) {
            //create notification channel
            NotificationChannel channel = new NotificationChannel("com.mitavel.callrecorder.channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.app_desc));
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            mNM.createNotificationChannel(channel);
        }

        // This notification is the group summary for the per-call notifications. Tapping it opens
        // PermissionsActivity in a cleared new task. Its request code 2 differs from the 1 used by
        // the finished notification; because extras are not compared when PendingIntents are
        // matched, the distinct codes keep the play_last_recording version separate.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "com.mitavel.callrecorder.channel")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_desc))
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 2,
                        new Intent(getApplicationContext(), PermissionsActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK), 0))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setGroup("com.mitavel.callrecorder.group")
                .setGroupSummary(true)
                .build();

        // Id 13 belongs to this persistent notification. The call notifications use id 1, so they
        // appear beside it and do not replace it.
        startForeground(13, notification);
        mNM.notify(13, notification);

        //monitor phone call activities
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // From here the listener receives every call-state change until onDestroy unregisters it
        // with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public void onDestroy() {
        //stop monitoring phone call activities
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Listening ends before the final stopRecording, so a state change that comes afterwards
        // cannot start a new recording.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // A call being recorded is finished, and its volume restored, before the service goes.
        stopRecording();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            boolean stopRecord = intent.getBooleanExtra("stop_record", false);
            if (stopRecord) {
                // Only the current recording ends; the service keeps watching for the next call.
                // stopRecording also resets callState to IDLE, so the IDLE event at hang-up then
                // matches callState and is ignored.
                stopRecording();
            }
        }
        // Returns the base Service's result, not START_NOT_STICKY.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRecordingStarted() {
        Intent intent = new Intent(getApplicationContext(), RecorderServiceP.class);
        intent.putExtra("stop_record", true);
        // This PendingIntent sends stop_record back to onStartCommand when the recording
        // notification is tapped.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent,
                0);

        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "com.mitavel.callrecorder.channel")
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.recording_this_call))
                .setContentText(getString(R.string.tap_to_stop))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup("com.mitavel.callrecorder.group")
                .build();
        // Id 1 is shared by the recording, finished and error notifications, so each replaces the
        // last while the id-13 summary stays.
        mNM.notify(1, notification);
    }

    @Override
    public void onRecordingFinished() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
        // Cleared so that the next call's startRecording saves a fresh volume.
        savedVolume = 0;

        if (recorder.getOutputFile() != null && recorder.getOutputFile().exists()) {
            LocalActionReceiver.broadcastNewRecording(getApplicationContext(), FileUris.getUri(getApplicationContext(), recorder.getOutputFile()));
        }

        // The service stays in the foreground and keeps listening. This result notification opens
        // PermissionsActivity with play_last_recording set.
        Intent intent = new Intent(getApplicationContext(), PermissionsActivity.class);
        intent.putExtra("play_last_recording", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent, 0);

        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "com.mitavel.callrecorder.channel")
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.recording_finished))
                .setContentText(getString(R.string.tap_to_view))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup("com.mitavel.callrecorder.group")
                .build();
        mNM.notify(1, notification);
    }

    @Override
    public void onRecordingError() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
        savedVolume = 0;

        // The partial file of a failed recording is removed; the result of delete is not checked.
        if (recorder.getOutputFile() != null && recorder.getOutputFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            recorder.getOutputFile().delete();
        }

        // No foreground change here either, so the service is still watching for the next call
        // after an error.
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "com.mitavel.callrecorder.channel")
                .setContentTitle(getString(R.string.error))
                .setContentText(getString(R.string.can_not_recoding))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setOngoing(false)
                .setAutoCancel(true)
                .setGroup("com.mitavel.callrecorder.group")
                .build();
        mNM.notify(1, notification);
    }

    /**
     * Restores the saved volume before stopping the recorder, but leaves savedVolume set; only the
     * finished or error callback clears it. callState is reset even when nothing was recording.
     * When the listener calls this method, it then overwrites callState with the new state.
     */
    public final void stopRecording() {
        if (recorder.isRecording()) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
            recorder.stopRecording();
        }
        callState = TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Start a recording of call type 0 if the recording mode allows it
     *
     * @param number String
     */
    public final void startOutgoingRecording(String number) {
        // The default mode is record-all, the same default start() uses, so outgoing calls are
        // recorded when no mode is stored. Type 0 is recorded under record-all, record-outgoing,
        // or contacts mode when the normalized number is a contact.
        String type = Preferences.getString(Preferences.PrefKeys.keyCallRecord, Preferences.PrefValues.recordAllValue);
        // Numbers are normalized before matching, so the contacts list is compared in one
        // format.
        if (Preferences.PrefValues.recordAllValue.equals(type) || Preferences.PrefValues.recordOutgoingValue.equals(type) || (Preferences.PrefValues.recordContactsValue.equals(type) && NumberMatcher.isContact(NumberNormalizer.normalize(number)))) {
            startRecording(number, 0);
        }
    }

    /**
     * Start a recording of call type 1 if the recording mode allows it
     *
     * @param number String
     */
    public final void startIncomingRecording(String number) {
        // Same test as the outgoing case, but with the incoming mode; under record-outgoing these
        // calls are skipped.
        String type = Preferences.getString(Preferences.PrefKeys.keyCallRecord, Preferences.PrefValues.recordAllValue);
        if (Preferences.PrefValues.recordAllValue.equals(type) || Preferences.PrefValues.recordIncomingValue.equals(type) || (Preferences.PrefValues.recordContactsValue.equals(type) && NumberMatcher.isContact(NumberNormalizer.normalize(number)))) {
            startRecording(number, 1);
        }
    }

    /**
     * Start call recording
     *
     * @param number String
     * @param callType Integer
     */
    public final void startRecording(String number, int callType) {
        // When RecorderServiceQ.isAccessibilityServiceEnabled reports true, this service changes
        // neither the volume nor the recording.
        if (RecorderServiceQ.isAccessibilityServiceEnabled(this)) return;
        AudioManager audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));

        // The volume is saved only while savedVolume is 0, which keeps the user's level if another
        // start comes during a recording. The raise to maximum below runs each time, even when a
        // recording is already running.
        if (savedVolume == 0) {
            //noinspection ConstantConditions
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
        //noinspection ConstantConditions
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

        //Only start recording if not already recording.
        if (!recorder.isRecording()) {
            // Example: number 123 on an incoming call at time 5000 gives 123_1_5000.mp3 in the
            // app's recordings folder. A null number is concatenated as the text null.
            File file = new File(getExternalFilesDir("recordings"), number + "_" + callType + "_" + Calendar.getInstance().getTimeInMillis() + ".mp3");
            recorder.setOutputFile(file);
            recorder.startRecording();
        }
    }

}
