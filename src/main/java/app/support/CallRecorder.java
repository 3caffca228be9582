/*
 * Records one call at a time with MediaRecorder into the output file, from the voice call source
 * in 3GPP/AMR, the format SettingsActivity's recorder test checks. Every outcome reaches the
 * listener through the given Handler; a start or stop that fails reports onRecordingError.
 */
package app.support;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.File;

public class CallRecorder {
    public interface RecorderListener {
        void onRecordingStarted();

        void onRecordingFinished();

        void onRecordingError();
    }

    private static final String TAG = CallRecorder.class.getSimpleName();
    public final Context context;
    public final Handler handler;
    private RecorderListener listener;
    private File outputFile;
    private MediaRecorder mediaRecorder;

    public CallRecorder(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public boolean isRecording() {
        return mediaRecorder != null;
    }

    public void startRecording() {
        if (isRecording()) return;
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            mediaRecorder = recorder;
            handler.post(() -> listener.onRecordingStarted());
        } catch (Exception e) {
            Log.e(TAG, "start", e);
            recorder.release();
            handler.post(() -> listener.onRecordingError());
        }
    }

    public void stopRecording() {
        if (!isRecording()) return;
        MediaRecorder recorder = mediaRecorder;
        mediaRecorder = null;
        try {
            recorder.stop();
            handler.post(() -> listener.onRecordingFinished());
        } catch (RuntimeException e) {
            // stop() throws when no valid audio was received; the file is then unusable.
            Log.e(TAG, "stop", e);
            handler.post(() -> listener.onRecordingError());
        } finally {
            recorder.release();
        }
    }
}
