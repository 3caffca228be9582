/*
 * Robolectric checks of SettingsActivity's preference rows: row 0 starts or stops MyService, row 1
 * turns on incoming recording only after RecorderTestTask succeeds, and row 2 writes the record
 * mode. AsyncTask work is captured in tasks instead of run, so each test decides when the recorder
 * check finishes and in what order it meets a cancel.
 */
package com.mitavel.callrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import app.support.Preferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	Application app;
	SettingsActivity activity;
	CheckBoxPreference incoming;
	List<Runnable> tasks = new ArrayList<>();

	@Before
	public void setUp() {
		app = (Application) Fixtures.resetPreferences();
		// Submitted AsyncTask runnables are queued in tasks instead of being executed.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		incoming = (CheckBoxPreference) activity.findPreference(activity.getString(R.string.key_records_incoming));
	}

	void click(int position) {
		activity.getListView().performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The click only starts the check: a progress dialog shows while the box and its preference
	 * stay off.
	 */
	Dialog clickIncomingOn() {
		click(1);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertFalse(incoming.isChecked() || Preferences.getBoolean(incoming.getKey(), false));
		return progress;
	}

	/**
	 * Runs the oldest queued task, then drains the main looper so its result is posted.
	 */
	void finishTest() {
		tasks.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void enabledStartsAndStopsTheService() {
		click(0);
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(Preferences.getBoolean(activity.getString(R.string.key_enabled), false));
		click(0);
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(Preferences.getBoolean(activity.getString(R.string.key_enabled), true));
	}

	@Test
	public void incomingIsCheckedOnlyWhenTheRecorderTestPasses() {
		clickIncomingOn();
		finishTest();
		assertTrue(incoming.isChecked() && Preferences.getBoolean(incoming.getKey(), false));
		click(1);
		assertFalse(incoming.isChecked());
		clickIncomingOn();
		// Calls onPostExecute(false) directly to model a failed check, which is expected to show
		// the dont_support message.
		new RecorderTestTask(activity).onPostExecute(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.dont_support), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(incoming.isChecked());
	}

	@Test
	public void cancelledRecorderTestChangesNothing() {
		// After a cancel, neither the queued check running nor a failing result should tick the
		// box, and no alert replaces the progress dialog.
		clickIncomingOn().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		finishTest();
		new RecorderTestTask(activity).onPostExecute(false);
		assertFalse(incoming.isChecked());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void recordModeIsWhatPreferencesRead() {
		// recordAllValue is the default; choosing item 1 in the list dialog stores
		// recordIncomingValue.
		assertEquals(Preferences.PrefValues.recordAllValue, Preferences.getString(Preferences.PrefKeys.keyCallRecord, null));
		click(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Preferences.PrefValues.recordIncomingValue, Preferences.getString(Preferences.PrefKeys.keyCallRecord, null));
	}
}
