package com.mitavel.callrecorder;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.support.Preferences;

/** Shared test setup. */
public final class Fixtures {
	/**
	 * Robolectric gives every test a new application and preferences, while Preferences keeps the
	 * first one's in a static: point it at this test's.
	 */
	public static Context resetPreferences() {
		Context app = RuntimeEnvironment.getApplication();
		Preferences.prefs = null;
		Preferences.init(app);
		return app;
	}

	/**
	 * A recording file of 600 bytes in the records folder, modified at the given time, with a
	 * duration as a device's media parser would read it (Robolectric reads no audio).
	 */
	public static File recording(Context context, String name, long modified) throws IOException {
		File file = new File(context.getExternalFilesDir("recordings"), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[600]);
		}
		file.setLastModified(modified);
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		return file;
	}
}
