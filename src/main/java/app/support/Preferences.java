/*
 * Gives static access to the app's default SharedPreferences, plus string keys and values loaded
 * once from resources. init must run before any other method, because every getter, putter and
 * listener call dereferences prefs directly. PrefScope holds preference keys read from key_
 * resources. PrefKey holds the option values from value_ resources together with the recording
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
	public static class PrefScope{
		public static String keyCallRecord;
		public static String keyTheme;
		public static String keyIncreaseVolume;
		public static String keyAudioSource;
		public static String keyAudioChannel;
		public static String keyAudioSampleRate;
		public static String keyAudioBitRate;
	}
	public static class PrefKey{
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
			PrefScope.keyCallRecord=context.getString(R.string.key_call_record);
			PrefScope.keyTheme=context.getString(R.string.key_theme);
			PrefScope.keyIncreaseVolume=context.getString(R.string.key_increase_volume);
			PrefScope.keyAudioSource=context.getString(R.string.key_audio_source);
			PrefScope.keyAudioChannel=context.getString(R.string.key_audio_channel);
			PrefScope.keyAudioSampleRate=context.getString(R.string.key_audio_sample_rate);
			PrefScope.keyAudioBitRate=context.getString(R.string.key_audio_bit_rate);
			// Built as the external storage root followed by a slash and the package name.
			PrefKey.recordingDirectory=Environment.getExternalStorageDirectory() + "/" + context.getPackageName();
            PrefKey.recordAllValue= context.getString(R.string.value_record_all);
            PrefKey.recordIncomingValue= context.getString(R.string.value_record_incoming);
            PrefKey.recordOutgoingValue= context.getString(R.string.value_record_outgoing);
            PrefKey.noRecordValue= context.getString(R.string.value_no_record);
            PrefKey.recordContactsValue= context.getString(R.string.value_record_contacts);

            PrefKey.themeDarkValue= context.getString(R.string.value_theme_dark);
            PrefKey.themeLightValue= context.getString(R.string.value_theme_light);
            PrefKey.themeDefaultValue= context.getString(R.string.value_theme_default);
            PrefKey.autoValue= context.getString(R.string.value_auto);

            PrefKey.microphoneValue= context.getString(R.string.value_microphone);
            PrefKey.voiceCallValue= context.getString(R.string.value_voice_call);
            PrefKey.voiceRecognitionValue= context.getString(R.string.value_voice_recognition);
            PrefKey.voiceCommunicationValue= context.getString(R.string.value_voice_communication);
            PrefKey.voicePerformanceValue= context.getString(R.string.value_voice_performance);
		}
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a
     * following get sees the new value but no write failure is reported.
     */
    public static void putBoolean2(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public  static void putInt2(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void putString2(String key, String value) {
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
