/*
 * Exercises RecorderServiceQ, an accessibility service that reads the caller number off the
 * in-call screen. Tests fake call states through its phone state listener and fake screens as
 * accessibility events whose source is a tree of view ids and texts. Call state decides whether
 * the screen is read at all, and the number read is prepended to the recording's file name when
 * the call ends. Tests also cover the stop action on notification 1 and the settings observer's
 * warning notification 11.
 */
package com.mitavel.callrecorder.service;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.view.accessibility.*;
import com.mitavel.callrecorder.Fixtures;
import com.mitavel.callrecorder.R;
import com.mitavel.callrecorder.activity.PermissionsActivity;
import app.support.Preferences;
import data.ViewIdLists;
import java.io.File;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderServiceQTest {
	private Context app;
	private RecorderServiceQ service;
	private NotificationManager nm;

	@Before
	public void setUp() {
		app = Fixtures.resetPreferences();
		// setupService only creates the service, so onServiceConnected, normally called by the
		// system when the accessibility service binds, is called here by hand.
		service = Robolectric.setupService(RecorderServiceQ.class);
		service.onServiceConnected();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		// ViewIdLists holds static lists that tests add to; clearing them keeps those ids and
		// keywords from changing other tests' results.
		ViewIdLists.getNumberViewIds().clear();
		ViewIdLists.getExcludedKeywords().clear();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}

	private void state(int... states) {
		// The number passed is empty because this service takes the number from the screen, so
		// file names below start with an underscore until one is read.
		for (int s : states) service.phoneStateListener.onCallStateChanged(s, "");
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String screen(String... idsAndTexts) {
		// Cleared first so the result reflects only this screen, not a number kept from an earlier
		// call.
		service.callerNumber = null;
		AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
		// Arguments come as id and text pairs, so their count must be even; each pair becomes one
		// child of a single root node.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
			node.setViewIdResourceName(idsAndTexts[i]);
			node.setText(idsAndTexts[i + 1]);
			shadowOf(root).addChild(node);
		}
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
		shadowOf(event).setSourceNode(root);
		service.onAccessibilityEvent(event);
		// Null when the service holds no valid number, so tests see rejection and absence alike.
		return service.hasValidNumber() ? service.callerNumber : null;
	}

	private String title(int id) {
		return shadowOf(nm).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void readsCallerNumberFromScreenOnlyDuringCall() {
		// Before any call state the screen is ignored.
		assertNull(screen("x:id/caller_number", "5550100"));
		state(CALL_STATE_RINGING);
		// Non-digits are dropped: '+1 555-0100' becomes 15550100 and '555 0101' becomes 5550101.
		assertEquals("15550100", screen("com.google.android.dialer:id/contactgrid_bottom_text", "+1 555-0100"));
		assertEquals("5550101", screen("x:id/caller_number", "555 0101"));
		// Clock and duration views are never taken as the number.
		assertNull(screen("x:id/clock_number", "5550102", "x:id/call_duration", "5550103"));
		// The first two texts are passed over and the seven-digit text under x:id/name is chosen,
		// so a view that fails validation does not end the search.
		assertEquals("5550104", screen("x:id/caller_number", "12", "x:id/phone", "000123", "x:id/name", "5550104"));
		// An id such as x:id/tv1 is ignored until it is added to the number view ids; the keyword
		// Banner then excludes banner_number despite the different letter case.
		assertNull(screen("x:id/tv1", "5550105"));
		ViewIdLists.getNumberViewIds().add("x:id/tv1");
		assertEquals("5550105", screen("x:id/tv1", "5550105"));
		ViewIdLists.getExcludedKeywords().add("Banner");
		assertNull(screen("x:id/banner_number", "5550106"));
	}

	@Test
	public void recordsByModeAndNamesFileAfterScreenNumber() throws Exception {
		Preferences.putString(Preferences.PrefKeys.keyCallRecord, Preferences.PrefValues.recordIncomingValue);
		state(CALL_STATE_OFFHOOK);
		// Incoming mode skips a call that only goes OFFHOOK.
		assertFalse(service.recorder.isRecording());
		state(CALL_STATE_IDLE, CALL_STATE_RINGING, CALL_STATE_OFFHOOK);
		// The prefix before _1_ is empty because no number was read; 1 marks a call that rang
		// first.
		assertTrue(service.recorder.getOutputFile().getName().startsWith("_1_"));
		state(CALL_STATE_IDLE);
		Preferences.putString(Preferences.PrefKeys.keyCallRecord, Preferences.PrefValues.recordOutgoingValue);
		state(CALL_STATE_RINGING, CALL_STATE_OFFHOOK);
		assertFalse(service.recorder.isRecording());
		// In outgoing mode only OFFHOOK straight from IDLE is recorded.
		state(CALL_STATE_IDLE, CALL_STATE_OFFHOOK);
		File file = service.recorder.getOutputFile();
		assertTrue(file.getName().matches("_0_\\d+\\.mp3"));
		// The file must exist on disk for the end-of-call rename to succeed.
		assertTrue(file.createNewFile());
		screen("x:id/caller_number", "5550100");
		List<Uri> broadcasts = Fixtures.newRecordings(app);
		// Ending the call prepends the screen number to the name, e.g. _0_123.mp3 becomes
		// 5550100_0_123.mp3, and broadcasts only the renamed file.
		state(CALL_STATE_IDLE);
		File renamed = new File(file.getParent(), "5550100" + file.getName());
		assertTrue(renamed.exists());
		assertEquals(List.of(Uri.fromFile(renamed)), broadcasts);
		assertEquals(app.getString(R.string.recording_finished), title(1));
	}

	@Test
	public void missedCallLeavesNoNumberForTheNextCall() {
		state(CALL_STATE_RINGING);
		assertEquals("5550100", screen("x:id/caller_number", "5550100"));
		state(CALL_STATE_IDLE);
		// IDLE after a ring ends the call and, as the next check shows, drops the number read
		// during it.
		assertFalse(service.inCall);
		state(CALL_STATE_OFFHOOK);
		assertTrue(service.recorder.getOutputFile().getName().startsWith("_0_"));
	}

	@Test
	public void recordingNotificationTapStopsRecording() {
		state(CALL_STATE_OFFHOOK);
		Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(RecorderServiceQ.class.getName(), tap.getComponent().getClassName());
		// Replaying the tap stops the recorder and turns notification 1 into the finished notice.
		service.onStartCommand(tap, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.recorder.isRecording());
		assertEquals(app.getString(R.string.recording_finished), title(1));
	}

	@Test
	public void settingsObserverWarnsWhileAccessibilityServiceOff() {
		// With this accessibility service not enabled, a change posts warning 11, which opens
		// PermissionsActivity full screen; at the unset platform level no fallback service is
		// started.
		service.settingsObserver.onChange(false);
		Notification warning = shadowOf(nm).getNotification(11);
		assertEquals(PermissionsActivity.class.getName(),
				shadowOf(warning.fullScreenIntent).getSavedIntent().getComponent().getClassName());
		assertNull(shadowOf(service.getApplication()).getNextStartedService());
		// At level 28, with RecorderServiceP's permissions granted, the same change starts
		// RecorderServiceP.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		shadowOf(service.getApplication()).grantPermissions(RecorderServiceP.PERMISSIONS);
		service.settingsObserver.onChange(false);
		assertEquals(RecorderServiceP.class.getName(),
				shadowOf(service.getApplication()).getNextStartedService().getComponent().getClassName());
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		// The enabled list is colon separated; RecorderServiceQ counts as enabled as the second
		// entry, which clears warning 11.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"a.b/a.b.C:com.mitavel.callrecorder/com.mitavel.callrecorder.service.RecorderServiceQ");
		service.settingsObserver.onChange(false);
		assertNull(shadowOf(nm).getNotification(11));
	}
}
