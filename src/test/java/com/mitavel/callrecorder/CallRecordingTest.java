/*
 * Robolectric checks of the call-recording path, from the call broadcast to the finished file.
 * CallBroadcastReceiver keeps the number and starts MyService. MyService turns call-state changes
 * into a RecorderService start whose recording_type is 0 for a placed call and 1 for an answered
 * one. RecorderService names the file, raises call volume, notifies and, once destroyed, announces
 * the file and restores volume. Each test starts from fresh Preferences, SDK_INT 27 and a
 * voice-call volume of 3.
 */
package com.mitavel.callrecorder;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;


import com.mitavel.callrecorder.receiver.CallBroadcastReceiver;
import com.mitavel.callrecorder.service.RecorderService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;

import app.support.Preferences;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
	private static final int VOICE_CALL = AudioManager.STREAM_VOICE_CALL;
	private Application app;
	private AudioManager audio;
	@Before
	public void setUp() {
		app = (Application) Fixtures.resetPreferences();
		// SDK_INT is a static that outlives the test, so tearDown puts it back to 35.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// 3 is the baseline that the finish and error cases expect to get back after recording
		// raised the volume.
		audio.setStreamVolume(VOICE_CALL, 3, 0);
	}
	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}
	/**
	 * Writes the two switches the receiver and MyService read: recording enabled, and recording of
	 * incoming calls.
	 */
	private void settings(boolean enabled, boolean incoming) {
		Preferences.putBoolean(app.getString(R.string.key_enabled), enabled);
		Preferences.putBoolean(app.getString(R.string.key_records_incoming), incoming);
	}
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Delivery is queued on the main looper; without idling, the assertions would run before
		// the receiver does.
		shadowOf(Looper.getMainLooper()).idle();
	}
	/**
	 * Drives one call through a fresh MyService and returns the first service it started, or null.
	 * The queue is cleared and the state set to IDLE before create, so the service starts from a
	 * quiet line; the states are then fed in order. For example, RINGING then OFFHOOK yields a
	 * RecorderService intent with recording_type 1.
	 */
	private Intent callStarted(int... states) {
		shadowOf(app).clearStartedServices();
		telephony().setCallState(CALL_STATE_IDLE);
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create();
		for (int state : states) telephony().setCallState(state);
		controller.destroy();
		return shadowOf(app).getNextStartedService();
	}
	private ShadowTelephonyManager telephony() {
		return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	}
	/**
	 * Makes ActivityManager list RecorderService as running, which the drop and stop cases depend
	 * on.
	 */
	private void running() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, RecorderService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
	}
	/**
	 * Creates RecorderService with the given recording_type and delivers one start command with
	 * startId 1, then drains posted work.
	 */
	private ServiceController<RecorderService> recorder(int type) {
		ServiceController<RecorderService> controller = Robolectric.buildService(RecorderService.class,
				new Intent(app, RecorderService.class).putExtra("recording_type", type)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(13);
	}
	private String notified(String key) {
		return notification().extras.getString(key);
	}
	@Test
	public void receiverKeepsTheCallNumberAndStartsMyServiceWhenEnabled() {
		settings(true, false);
		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550101"));
		assertEquals("5550101", CallBroadcastReceiver.getPhoneNumber());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyService.class.getName(), started.getComponent().getClassName());
		assertEquals("5550101", started.getStringExtra("phoneNumber"));
		settings(false, false);
		broadcast(new Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, EXTRA_STATE_RINGING).putExtra(EXTRA_INCOMING_NUMBER, "5550202"));
		assertEquals("5550202", CallBroadcastReceiver.getPhoneNumber());
		assertNull(shadowOf(app).getNextStartedService());
	}
	@Test
	public void placedCallIsRecordedUnderTheDialledNumberUntilItEnds() {
		settings(true, false);
		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550101"));
		Robolectric.setupService(MyService.class);
		// Drops the MyService start the outgoing-call broadcast queued, so the next started
		// service is the one OFFHOOK causes.
		shadowOf(app).clearStartedServices();
		telephony().setCallState(CALL_STATE_OFFHOOK);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
		assertEquals(0, started.getIntExtra("recording_type", -1));
		File file = Robolectric.buildService(RecorderService.class, started).create().startCommand(0, 1).get().recorder.getOutputFile();
		assertEquals(app.getExternalFilesDir("recordings"), file.getParentFile());
		// For the dialled 5550101 and a placed call, a name like 5550101_0_ followed by digits and
		// .mp3 is expected.
		assertTrue(file.getName(), file.getName().matches("5550101_0_\\d+\\.mp3"));
		// Without the service listed as running, going IDLE would not be expected to stop it.
		running();
		telephony().setCallState(CALL_STATE_IDLE);
		assertEquals(RecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
	@Test
	public void answeredCallIsRecordedOnlyWithIncomingRecordingOn() {
		settings(true, true);
		assertEquals(1, callStarted(CALL_STATE_RINGING, CALL_STATE_OFFHOOK).getIntExtra("recording_type", -1));
		assertNull(callStarted(CALL_STATE_RINGING, CALL_STATE_IDLE));
		settings(true, false);
		assertNull(callStarted(CALL_STATE_RINGING, CALL_STATE_OFFHOOK));
		settings(false, true);
		assertNull(callStarted(CALL_STATE_RINGING, CALL_STATE_OFFHOOK));
		assertNull(callStarted(CALL_STATE_OFFHOOK));
	}
	@Test
	public void secondStartWhileRecordingIsDropped() {
		// With RecorderService already listed as running, a second start queues nothing.
		running();
		RecorderService.start(app, 1);
		assertNull(shadowOf(app).getNextStartedService());
	}
	@Test
	public void recordingNotifiesTapToStopRaisesVolumeAndBroadcastsTheFinishedFile() throws Exception {
		List<Uri> broadcasts = Fixtures.newRecordings(app);
		ServiceController<RecorderService> controller = recorder(1);
		RecorderService service = controller.get();
		assertEquals(app.getString(R.string.recording_this_call), notified(Notification.EXTRA_TITLE));
		assertEquals(audio.getStreamMaxVolume(VOICE_CALL), audio.getStreamVolume(VOICE_CALL));
		// Replays the notification's PendingIntent as a second start command (startId 2), which is
		// expected to make the service stop itself.
		controller.withIntent(shadowOf(notification().contentIntent).getSavedIntent()).startCommand(0, 2);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Robolectric records no audio, so a 600-byte file with a 1000 ms duration is written
		// under the service's own output name.
		File file = Fixtures.recording(app, service.recorder.getOutputFile().getName(), 1000);
		assertTrue(file.getName().contains("_1_"));
		controller.destroy();
		// The finished-file broadcast goes through the looper, so it is drained before the list of
		// announced Uris is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(Uri.fromFile(file)), broadcasts);
		assertEquals(app.getString(R.string.recording_finished), notified(Notification.EXTRA_TITLE));
		assertEquals(3, audio.getStreamVolume(VOICE_CALL));
	}
	@Test
	public void recorderErrorDeletesThePartialFileAndNotifies() throws Exception {
		// A type 0 recording; after an error its partial file is expected gone, the notification
		// text set and the volume back to 3.
		RecorderService service = recorder(0).get();
		File file = Fixtures.recording(app, service.recorder.getOutputFile().getName(), 1000);
		service.onRecordingError();
		assertFalse(file.exists());
		assertEquals(app.getString(R.string.can_not_recoding), notified(Notification.EXTRA_TEXT));
		assertEquals(3, audio.getStreamVolume(VOICE_CALL));
	}
}
