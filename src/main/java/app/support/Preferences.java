/*
 * Gives static access to the app's default SharedPreferences, plus string keys and values loaded
 * once from resources. init must run before any other method, because every getter, putter and
 * listener call dereferences prefs directly. PrefKeys holds preference keys read from key_
 * resources. PrefValues holds the option values from value_ resources together with the recording
 * directory path. Both stay null until init.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.mitavel.callrecorder.R;

public class Preferences {
	public static class PrefKeys{
		public static String keyCallRecord;
		public static String keyTheme;
		public static String keyIncreaseVolume;
		public static String keyAudioSource;
		public static String keyAudioChannel;
		public static String keyAudioSampleRate;
		public static String keyAudioBitRate;
	}
	public static class PrefValues{
		public static String recordingDirectory;
		public static String recordAllValue;
		public static String recordIncomingValue;
		public static String recordOutgoingValue;
		public static String recordContactsValue;
		public static String noRecordValue;
		public static String themeDarkValue;
		public static String themeLightValue;
		public static String themeDefaultValue;
		public static String autoValue;
		public static String microphoneValue;
		public static String voiceCallValue;
		public static String voiceRecognitionValue;
		public static String voiceCommunicationValue;
		public static String voicePerformanceValue;
	}

    /**
     * Shared by all methods; null until init has run.
     */
    public static SharedPreferences prefs;

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * The null check makes init run once per process, so later calls with another context change
     * nothing. The application context is used so the stored preferences object does not keep the
     * passed activity alive.
     */
    public static void init(@NonNull Context context) {
		if (prefs==null){
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			PrefKeys.keyCallRecord=context.getString(R.string.key_call_record);
			PrefKeys.keyTheme=context.getString(R.string.key_theme);
			PrefKeys.keyIncreaseVolume=context.getString(R.string.key_increase_volume);
			PrefKeys.keyAudioSource=context.getString(R.string.key_audio_source);
			PrefKeys.keyAudioChannel=context.getString(R.string.key_audio_channel);
			PrefKeys.keyAudioSampleRate=context.getString(R.string.key_audio_sample_rate);
			PrefKeys.keyAudioBitRate=context.getString(R.string.key_audio_bit_rate);
			// Built as the external storage root followed by a slash and the package name.
			PrefValues.recordingDirectory=Environment.getExternalStorageDirectory() + "/" + context.getPackageName();
            PrefValues.recordAllValue= context.getString(R.string.value_record_all);
            PrefValues.recordIncomingValue= context.getString(R.string.value_record_incoming);
            PrefValues.recordOutgoingValue= context.getString(R.string.value_record_outgoing);
            PrefValues.noRecordValue= context.getString(R.string.value_no_record);
            PrefValues.recordContactsValue= context.getString(R.string.value_record_contacts);

            PrefValues.themeDarkValue= context.getString(R.string.value_theme_dark);
            PrefValues.themeLightValue= context.getString(R.string.value_theme_light);
            PrefValues.themeDefaultValue= context.getString(R.string.value_theme_default);
            PrefValues.autoValue= context.getString(R.string.value_auto);

            PrefValues.microphoneValue= context.getString(R.string.value_microphone);
            PrefValues.voiceCallValue= context.getString(R.string.value_voice_call);
            PrefValues.voiceRecognitionValue= context.getString(R.string.value_voice_recognition);
            PrefValues.voiceCommunicationValue= context.getString(R.string.value_voice_communication);
            PrefValues.voicePerformanceValue= context.getString(R.string.value_voice_performance);
		}
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a
     * following get sees the new value but no write failure is reported.
     */
    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public  static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * SharedPreferences keeps listeners only weakly, so the caller must hold its own reference or
     * the listener may stop firing.
     */
    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * All removals share one editor and are written with a single apply; keys that are not present
     * are ignored.
     */
    public static void removeKeys(String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
