package com.mitavel.callrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.mitavel.callrecorder.activity.PermissionsActivity;
import com.mitavel.callrecorder.service.RecorderServiceP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The README's start command, not a test: starts the app in Robolectric from its launcher, with
 * the permissions it asks for allowed, and prints the recordings screen. -Drecordings=DIR copies
 * DIR's files into the records folder first. Robolectric reads no audio, so each copied file is
 * given a duration as a device's media parser would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(RecorderServiceP.PERMISSIONS);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File[] files = System.getProperty("recordings") == null ? new File[0]
				: new File(System.getProperty("recordings")).listFiles();
		for (File file : files) {
			File copy = new File(app.getExternalFilesDir("recordings"), file.getName());
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
			ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		}

		PermissionsActivity launcher = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
		Intent intent;
		while ((intent = shadowOf(launcher).getNextStartedActivity()) != null) {
			System.out.println("Launcher started: " + intent);
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Main.class.getName())) {
				Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
				System.out.println("Recordings screen (" + main.getRecordingAdapter().getCount() + " recordings):");
				for (int i = 0; i < main.getRecordingAdapter().getCount(); i++) {
					View row = main.getRecordingAdapter().getView(i, null, main.getListView());
					System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
							+ " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
				}
			}
		}
	}
}
