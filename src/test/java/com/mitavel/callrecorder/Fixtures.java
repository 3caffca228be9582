package com.mitavel.callrecorder;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mitavel.callrecorder.receiver.LocalActionReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

	/** The phone's contacts: Ann +1 555-0101, Bob 222 and Alice +1 555-1234. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			if (!uri.equals(Phone.CONTENT_URI)) return null;
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.newRow().add(Phone.DISPLAY_NAME, "Ann").add(Phone.NUMBER, "+1 555-0101");
			cursor.newRow().add(Phone.DISPLAY_NAME, "Bob").add(Phone.NUMBER, "222");
			cursor.newRow().add(Phone.DISPLAY_NAME, "Alice").add(Phone.NUMBER, "+1 555-1234");
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	public static void contacts() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** The Uris of the recordings that LocalActionReceiver announces from now on. */
	public static List<Uri> newRecordings(Context context) {
		List<Uri> uris = new ArrayList<>();
		IntentFilter filter = new IntentFilter(LocalActionReceiver.ACTION_NEW_RECORDING);
		filter.addDataScheme("file");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				uris.add(intent.getData());
			}
		}, filter);
		return uris;
	}
}
