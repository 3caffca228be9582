/*
 * Drives RecorderServiceP under Robolectric by storing a record mode, feeding call states straight
 * into its phone state listener, then checking its recorder, notification 1 and the broadcasts
 * captured by Fixtures. Each test starts from reset preferences with the platform level pinned at
 * 28. play must run before any helper that reads controller or the notification, since it creates
 * the service. Tests cover when the service may start, which calls each mode records, contact
 * matching, the end-of-call broadcast, the notification's stop action, recorder errors and
 * yielding to the accessibility recorder.
 */
package com.mitavel.callrecorder.service;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;


import com.mitavel.callrecorder.Fixtures;
import com.mitavel.callrecorder.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;

import app.support.NumberMatcher;
import app.support.Preferences;
import app.support.Preferences.PrefValues;

@RunWith(RobolectricTestRunner.class)
public class RecorderServicePTest {
	private Application app;
	private ServiceController<RecorderServiceP> controller;
	@Before
	public void setUp() {
		app = (Application) Fixtures.resetPreferences();
		// Build.VERSION.SDK_INT is a static field, so every SDK check the service makes during the
		// test sees 28; tearDown writes 35 back so the value does not leak into later test
		// classes.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
	}
	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}
	private void mode(String mode) {
		Preferences.putString(Preferences.PrefKeys.keyCallRecord, mode);
	}
	private RecorderServiceP play(String mode, String number, int... states) {
		mode(mode);
		// A fresh service is built for each scenario so one scenario's recorder and call state do
		// not carry into the next.
		controller = Robolectric.buildService(RecorderServiceP.class).create();
		// States are delivered in the given order with the same number, e.g. RINGING then OFFHOOK
		// models an answered incoming call and OFFHOOK alone a placed call; idling the main looper
		// then runs any work the service posted before the result is read.
		for (int state : states) controller.get().phoneStateListener.onCallStateChanged(state, number);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}
	private RecorderServiceP placedCall() {
		return play(PrefValues.recordAllValue, "5550101", CALL_STATE_OFFHOOK);
	}
	private String recorded(String mode, String number, int... states) {
		RecorderServiceP service = play(mode, number, states);
		// Null stands for not recorded, so tests can check both the mode's choice and, when
		// recording, the file name the recorder was given.
		return service.recorder.isRecording() ? service.recorder.getOutputFile().getName() : null;
	}
	private Notification notification() {
		// Id 1 carries the recording status; every title and text checked in these tests comes
		// from it.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}
	private String notified(String key) {
		return notification().extras.getString(key);
	}
	@Test
	public void startNeedsAnAutomaticModeAndEveryPermission() {
		// All of RecorderServiceP.PERMISSIONS are granted first, so the first start is refused
		// only because the mode is noRecord.
		shadowOf(app).grantPermissions(RecorderServiceP.PERMISSIONS);
		mode(PrefValues.noRecordValue);
		RecorderServiceP.start(app);
		assertNull(shadowOf(app).getNextStartedService());
		mode(PrefValues.recordIncomingValue);
		// Withholding GET_ACCOUNTS alone is enough to refuse the start even with an automatic
		// mode.
		shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
		RecorderServiceP.start(app);
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		RecorderServiceP.start(app);
		assertEquals(RecorderServiceP.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
	@Test
	public void recordModeChoosesWhichCallsAreRecorded() {
		String number = "5550101";
		// The file name is the number, a direction flag and digits: 1 after RINGING then OFFHOOK,
		// 0 for OFFHOOK alone; a call that rings and goes IDLE is never recorded.
		assertTrue(recorded(PrefValues.recordAllValue, number, CALL_STATE_RINGING, CALL_STATE_OFFHOOK).matches("5550101_1_\\d+\\.mp3"));
		assertNotNull(recorded(PrefValues.recordIncomingValue, number, CALL_STATE_RINGING, CALL_STATE_OFFHOOK));
		assertNull(recorded(PrefValues.recordOutgoingValue, number, CALL_STATE_RINGING, CALL_STATE_OFFHOOK));
		assertTrue(recorded(PrefValues.recordAllValue, number, CALL_STATE_OFFHOOK).matches("5550101_0_\\d+\\.mp3"));
		assertNotNull(recorded(PrefValues.recordOutgoingValue, number, CALL_STATE_OFFHOOK));
		assertNull(recorded(PrefValues.recordIncomingValue, number, CALL_STATE_OFFHOOK));
		assertNull(recorded(PrefValues.recordAllValue, number, CALL_STATE_RINGING, CALL_STATE_IDLE));
	}
	@Test
	public void contactsModeRecordsOnlySelectedNumbers() {
		// The stored contact has no punctuation; the next two numbers still match despite the plus
		// sign, spaces, dash and brackets, while 5550199 differs in its digits and is skipped.
		NumberMatcher.saveContacts(List.of("15550101"));
		assertNotNull(recorded(PrefValues.recordContactsValue, "+1 555-0101", CALL_STATE_RINGING, CALL_STATE_OFFHOOK));
		assertNotNull(recorded(PrefValues.recordContactsValue, "1 (555) 0101", CALL_STATE_OFFHOOK));
		assertNull(recorded(PrefValues.recordContactsValue, "5550199", CALL_STATE_OFFHOOK));
	}
	@Test
	public void endedCallIsBroadcastAndNotified() throws Exception {
		List<Uri> broadcasts = Fixtures.newRecordings(app);
		RecorderServiceP service = placedCall();
		// A file is created under the name the recorder chose, so the end-of-call step has a file
		// to publish and the broadcast path can be compared with it.
		File file = Fixtures.recording(app, service.recorder.getOutputFile().getName(), 1000);
		service.phoneStateListener.onCallStateChanged(CALL_STATE_IDLE, "5550101");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.recorder.isRecording());
		assertEquals(file.getPath(), broadcasts.get(0).getPath());
		assertEquals(app.getString(R.string.recording_finished), notified(Notification.EXTRA_TITLE));
	}
	@Test
	public void tapToStopEndsTheRecordingButKeepsTheService() {
		RecorderServiceP service = placedCall();
		assertEquals(app.getString(R.string.recording_this_call), notified(Notification.EXTRA_TITLE));
		// The notification's content intent is replayed as a start command; the recorder stops
		// while the service does not stop itself.
		controller.withIntent(shadowOf(notification().contentIntent).getSavedIntent()).startCommand(0, 2);
		assertFalse(service.recorder.isRecording());
		assertFalse(shadowOf(service).isStoppedBySelf());
	}
	@Test
	public void recorderErrorDeletesThePartialFile() throws Exception {
		RecorderServiceP service = placedCall();
		File file = Fixtures.recording(app, service.recorder.getOutputFile().getName(), 1000);
		// Called directly, as if the recorder failed mid-call: the partial file is deleted and the
		// notification text switches to the failure message.
		service.onRecordingError();
		assertFalse(file.exists());
		assertEquals(app.getString(R.string.can_not_recoding), notified(Notification.EXTRA_TEXT));
	}
	@Test
	public void nothingIsRecordedWhileTheAccessibilityRecorderIsOn() {
		// Listing RecorderServiceQ as an enabled accessibility service makes this service record
		// nothing, even in record-all mode on a placed call.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				app.getPackageName() + "/" + RecorderServiceQ.class.getName());
		assertNull(recorded(PrefValues.recordAllValue, "5550101", CALL_STATE_OFFHOOK));
	}
}
