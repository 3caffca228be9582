/*
 * Records one call per service run. The static start() launches the service in the foreground with
 * a recording type. onStartCommand raises the voice-call volume and gives CallRecorder a new
 * output file. CallRecorder reports back through the RecorderListener methods, which replace the
 * shared notification with id 13 with recording, finished or error content. A tap on the recording
 * notification sends a stop_record intent, which ends the service; onDestroy then stops the
 * recorder. savedVolume carries the user's call volume from the start of a recording to the
 * finished or error callback that restores it.
 */
package com.mitavel.callrecorder.service;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mitavel.callrecorder.R;
import com.mitavel.callrecorder.activity.PermissionsActivity;
import com.mitavel.callrecorder.receiver.CallBroadcastReceiver;
import com.mitavel.callrecorder.receiver.LocalActionReceiver;

import app.support.CallRecorder;
import app.support.FileUris;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class RecorderService extends Service implements CallRecorder.RecorderListener {

    /**
     * Voice-call volume from before recording. 0 means nothing is saved, so onStartCommand saves
     * it only once, and the finished and error callbacks put it back to 0 after restoring it.
     */
    public int savedVolume;
    public CallRecorder recorder;

    /**
     * Read only from the first start intent that reaches onStartCommand. An intent without a
     * recording_type extra gives -1. Later intents leave it unchanged, because -2 is never
     * assigned again.
     */
    public int recordingType = -2; //not read from the start intent yet

    /**
     * Check if this service is running
     * @param context {@link Context}
     * @return True or False
     */
    public static boolean isServiceRunning(Context context) {
        // Searches the ActivityManager's list of running services for this class's fully qualified
        // name, and stops at the first match.
        boolean isServiceRunning = false;
        String className = RecorderService.class.getName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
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
     * @param context {@link Context}
     * @param recordingType {@link Integer}
     */
    public static void start(@NonNull Context context, final int recordingType) {
        // When the service is already running this does nothing, so the recordingType passed here
        // is dropped and the current recording keeps its own.
        if (!isServiceRunning(context)) {
            Intent intent = new Intent(context.getApplicationContext(), RecorderService.class);
            intent.putExtra("recording_type", recordingType);
            // On API 26 and later, this start requires the service to call startForeground soon
            // after, which onCreate does.
            ContextCompat.startForegroundService(context.getApplicationContext(), intent);
        }
    }

    /**
     * Stop the {@link RecorderService} or instances of it
     * @param context {@link Context};
     */
    public static void stop(@NonNull Context context) {
        if (isServiceRunning(context)) {
            context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), RecorderService.class));
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The listener is set before any recording can start, so the started, finished and error
        // callbacks reach this service.
        recorder = new CallRecorder(this, new Handler());
        recorder.setListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only the first time; later runs find it and keep its existing
            // settings.
            if (mNM.getNotificationChannel("com.mitavel.callrecorder.channel") == null) {
                NotificationChannel channel = new NotificationChannel("com.mitavel.callrecorder.channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(getString(R.string.app_desc));
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                mNM.createNotificationChannel(channel);
            }
        }

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "com.mitavel.callrecorder.channel")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_desc))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();

        // Every notification the callbacks post reuses id 13, so each one replaces the previous
        // content in place.
        startForeground(13, notification);
    }

    @Override
    public void onDestroy() {
        // Covers the stop_record path too, since stopSelf there leads here, where the recorder is
        // actually stopped.
        recorder.stopRecording();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no recording type and no stop request, so nothing is started.
        if (intent == null) return Service.START_NOT_STICKY;

        boolean stopRecord = intent.getBooleanExtra("stop_record", false);
        if (stopRecord) {
            // Only stopSelf is called here; the recorder is stopped later in onDestroy.
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        if (recordingType == -2) {
            recordingType = intent.getIntExtra("recording_type", -1);
        }

        AudioManager audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        // Because the volume is saved only once, another start intent during a recording keeps the
        // user's own level and not the raised one.
        if (savedVolume == 0) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }

        if (!recorder.isRecording()) {
            // The stream is set to its maximum only when a new recording begins; flag 0 shows no
            // volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

            // Names the file number_type_millis.mp3 in the app's recordings folder. For example,
            // number 123 with type 1 at time 5000 gives 123_1_5000.mp3.
            File file = new File(getExternalFilesDir("recordings"), CallBroadcastReceiver.getPhoneNumber() + "_" + recordingType + "_" + Calendar.getInstance().getTimeInMillis() + ".mp3");
            recorder.setOutputFile(file);
            recorder.startRecording();
        }

        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRecordingStarted() {
        Intent intent = new Intent(getApplicationContext(), RecorderService.class);
        intent.putExtra("stop_record", true);
        // Tapping this notification sends the intent back to onStartCommand, where stop_record
        // ends the service.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent,
                0);

        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "com.mitavel.callrecorder.channel")
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.recording_this_call))
                .setContentText(getString(R.string.tap_to_stop))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
        mNM.notify(13, notification);
    }

    @Override
    public void onRecordingFinished() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
        savedVolume = 0;

        if (recorder.getOutputFile() != null && recorder.getOutputFile().exists()) {
            LocalActionReceiver.broadcastNewRecording(getApplicationContext(), FileUris.getUri(getApplicationContext(), recorder.getOutputFile()));
        }

        // The foreground notification is removed first. The id-13 notification posted below then
        // outlives the service and can be dismissed.
        stopForeground(true);

        Intent intent = new Intent(getApplicationContext(), PermissionsActivity.class);
        intent.putExtra("play_last_recording", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Opens PermissionsActivity in a cleared new task with play_last_recording set.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 2, intent, 0);

        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "com.mitavel.callrecorder.channel")
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.recording_finished))
                .setContentText(getString(R.string.tap_to_view))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setOngoing(false)
                .setAutoCancel(true)
                .build();
        mNM.notify(13, notification);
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

        // Leaves the foreground first, so the dismissable error notice posted below under the same
        // id stays visible.
        stopForeground(true);

        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "com.mitavel.callrecorder.channel")
                .setContentTitle(getString(R.string.error))
                .setContentText(getString(R.string.can_not_recoding))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setOngoing(false)
                .setAutoCancel(true)
                .build();
        mNM.notify(13, notification);
    }

}
