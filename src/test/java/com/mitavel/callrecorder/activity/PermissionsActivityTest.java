/*
 * Robolectric checks of the PermissionsActivity launcher and PermissionChecker. With every
 * permission in PERMS granted, the launcher opens Main and finishes, or plays the newest recording
 * when asked to. A refusal offers the app settings and asks again only for what is still missing.
 * The permission request uses code Integer.MAX_VALUE and the settings screen Integer.MAX_VALUE -
 * 1. SDK_INT is restored to 35 after the Pie case.
 */
package com.mitavel.callrecorder.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import com.mitavel.callrecorder.Fixtures;
import com.mitavel.callrecorder.Main;
import com.mitavel.callrecorder.service.RecorderServiceP;
import app.support.PermissionChecker;
import java.io.File;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
	/**
	 * At least five entries are expected, since PERMS[0] through PERMS[4] are used.
	 */
	private static final String[] PERMS = RecorderServiceP.PERMISSIONS;
	private Application app;

	@Before
	public void setUp() {
		app = (Application) Fixtures.resetPreferences();
		// AsyncTask work runs inline, so the launcher's background steps finish within launch.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}

	private Activity launch(Intent intent) {
		Activity activity = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private Activity launchGranted() {
		shadowOf(app).grantPermissions(PERMS);
		return launch(null);
	}

	/**
	 * Gives the started activity's class name, or its action when it has no component, or null
	 * when nothing was started.
	 */
	private String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
	}

	@Test
	public void launchWithPermissionsOpensRecordings() {
		Activity activity = launchGranted();
		assertEquals(Main.class.getName(), next(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playLastRecordingPlaysNewest() throws Exception {
		// With no recordings the launcher still opens Main. Among the three files, 5550101 is
		// modified latest at 3,000,000 ms while 5550102 has the larger name number, so the newest
		// is chosen by modified time.
		Intent play = new Intent(app, PermissionsActivity.class).putExtra("play_last_recording", true);
		shadowOf(app).grantPermissions(PERMS);
		assertEquals(Main.class.getName(), next(launch(play)));
		Fixtures.recording(app, "5550100_0_1000.mp3", 1_000_000L);
		File newest = Fixtures.recording(app, "5550101_1_2000.mp3", 3_000_000L);
		Fixtures.recording(app, "5550102_0_3000.mp3", 2_000_000L);
		Activity activity = launch(play);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(newest), intent.getData());
		assertEquals("audio/*", intent.getType());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Checks that the request covered exactly these permissions with code Integer.MAX_VALUE, then
	 * answers the started request activity with every permission denied.
	 */
	private void deny(Activity activity, String... perms) {
		ShadowActivity shadow = shadowOf(activity);
		assertArrayEquals(perms, shadow.getLastRequestedPermission().requestedPermissions);
		assertEquals(Integer.MAX_VALUE, shadow.getLastRequestedPermission().requestCode);
		int[] denied = new int[perms.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
	}

	private void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refusalOffersSettingsAndAsksAgain() {
		Activity activity = launch(null);
		deny(activity, PERMS);
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals(Integer.MAX_VALUE - 1, settings.requestCode);
		shadowOf(app).grantPermissions(PERMS[0], PERMS[1], PERMS[2], PERMS[3]);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		deny(activity, PERMS[4]);
		assertFalse(activity.isFinishing());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void overlayAllowedInSettingsCountsAsGranted() {
		// A counter in an array so the anonymous callback can increment it.
		int[] granted = {0};
		PermissionChecker checker = new PermissionChecker(Robolectric.buildActivity(Activity.class).setup().get());
		PermissionChecker.PermissionCallback callback = new PermissionChecker.PermissionCallback() {
			public void onGranted() {
				granted[0]++;
			}

			public void onDenied() {
			}
		};
		checker.requestPermissions(callback, Manifest.permission.SYSTEM_ALERT_WINDOW);
		assertEquals(0, granted[0]);
		ShadowSettings.setCanDrawOverlays(true);
		// Returning from settings with overlays allowed is handled (returns true) and counts as
		// one grant; the next request is then granted at once, making two.
		assertTrue(checker.handleSettingsResult(Integer.MAX_VALUE - 1));
		checker.requestPermissions(callback, Manifest.permission.SYSTEM_ALERT_WINDOW);
		assertEquals(2, granted[0]);
	}

	@Test
	public void androidPieStartsCallStateRecorder() {
		// At SDK 28 RecorderServiceP is started and nothing follows Main.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		Activity activity = launchGranted();
		assertEquals(RecorderServiceP.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(Main.class.getName(), next(activity));
		assertNull(next(activity));
	}

	@Test
	public void accessibilitySettingsOpenOnlyWhileServiceOff() {
		Activity activity = launchGranted();
		assertEquals(Main.class.getName(), next(activity));
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next(activity));
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.mitavel.callrecorder/com.mitavel.callrecorder.service.RecorderServiceQ");
		activity = launch(null);
		assertEquals(Main.class.getName(), next(activity));
		assertNull(next(activity));
	}
}
