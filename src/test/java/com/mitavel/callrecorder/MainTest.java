/*
 * Robolectric checks of Main's recordings list: ordering, contact names, lock marker, playback,
 * share, lock, delete and permission requests. Fixtures supplies the contacts Ann, Bob and Alice
 * and writes the recording files. The helpers start Main, read row text, check rows to reach the
 * list's action mode, and confirm the delete dialog. Menu identifiers used are 1 share, 2 lock and
 * 3 delete in the action mode; in the options menu they are 1 settings, 2 more and 3 delete all.
 */
package com.mitavel.callrecorder;

import static android.Manifest.permission.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Date;

import app.support.NumberMatcher;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	Application app;
	/**
	 * Room for at most four recordings, indexed by creation order.
	 */
	File[] files = new File[4];

	@Before
	public void setUp() throws Exception {
		app = (Application) Fixtures.resetPreferences();
		Fixtures.contacts();
	}

	@After
	public void tearDown() {
		// StorageUtil keeps recordsDir in a static; clearing it keeps one test's folder from
		// carrying into the next test's application.
		ReflectionHelpers.setStaticField(StorageUtil.class, "recordsDir", null);
	}

	void recordings(int count) throws Exception {
		// Example: i = 0 gives 15551234_1_1000000000000.mp3 modified at 90000; i = 1 gives
		// 15551235_1_2000000000000.mp3 modified at 89000. Each later file is 1000 ms older, so
		// files[0] is the newest and comes first in the list.
		for (int i = 0; i < count; i++) files[i] = Fixtures.recording(app, "155512" + (34 + i) + "_1_" + (i + 1) + "000000000000.mp3", 90000 - i * 1000);
	}

	Main start() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	String text(Main main, int row, int id) {
		// A null convertView makes the adapter build a fresh row for the given position.
		View view = main.getRecordingAdapter().getView(row, null, main.getListView());
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	ActionMode select(Main main, int... rows) {
		for (int row : rows) main.getListView().setItemChecked(row, true);
		// The list keeps its multi-choice action mode in the private field mChoiceActionMode, so
		// it is read by reflection once rows are checked.
		return ReflectionHelpers.getField(main.getListView(), "mChoiceActionMode");
	}

	AlertDialog confirm(boolean deleteLocked) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is a CheckBox; checking it asks for locked recordings to be
		// deleted too.
		if (deleteLocked) ((CheckBox) shadowOf(dialog).getView()).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void listsRecordingsNewestFirstWithContactNameAndLockMarker() throws Exception {
		shadowOf(app).grantPermissions(READ_CONTACTS);
		recordings(2);
		Fixtures.recording(app, "15550000_1_3000.txt", 95000);
		new File(files[0].getParent(), "15550001_1_3000.mp3").createNewFile();
		NumberMatcher.insertFavorite(files[1].getPath());
		Main main = start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
		assertEquals(2, main.getRecordingAdapter().getCount());
		assertEquals("Alice", text(main, 0, android.R.id.text1));
		assertEquals("15551235", text(main, 1, android.R.id.text1));
		assertFalse(text(main, 0, android.R.id.text2).endsWith("(locked)"));
		String date = text(main, 1, android.R.id.text2);
		assertTrue(date.startsWith(DateFormat.getDateFormat(app).format(new Date(2000000000000L))) && date.endsWith("(locked)"));
	}

	@Test
	public void tapPlaysRecordingOrToastsWhenNoPlayer() throws Exception {
		recordings(2);
		Main main = start();
		// With activity checking on, an intent no activity resolves fails, and a toast naming the
		// file is expected; with it off, the VIEW intent is recorded.
		shadowOf(app).checkActivities(true);
		main.getListView().performItemClick(null, 1, 0);
		assertEquals("Can't playback file " + files[1].getPath(), ShadowToast.getTextOfLatestToast());
		shadowOf(app).checkActivities(false);
		main.getListView().performItemClick(null, 1, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("audio/*", intent.getType());
		assertEquals(Uri.fromFile(files[1]), intent.getData());
	}

	@Test
	public void sharesTheCheckedRecordings() throws Exception {
		recordings(3);
		Main main = start();
		// Rows 0, 1 and 2 are checked and row 1 is unchecked again, so only files[0] and files[2]
		// should be shared.
		ActionMode mode = select(main, 0, 1, 2);
		main.getListView().setItemChecked(1, false);
		shadowOf(app).checkActivities(true);
		mode.getMenu().performIdentifierAction(1, 0);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		shadowOf(app).checkActivities(false);
		mode.getMenu().performIdentifierAction(1, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
		assertEquals(asList(Uri.fromFile(files[0]), Uri.fromFile(files[2])),
				intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void lockTogglesFollowingTheFirstCheckedRow() throws Exception {
		recordings(2);
		NumberMatcher.insertFavorite(files[1].getPath());
		Main main = start();
		ActionMode mode = select(main, 0, 1);
		mode.getMenu().performIdentifierAction(2, 0);
		assertTrue(NumberMatcher.isFavoritePath(files[0].getPath()) && NumberMatcher.isFavoritePath(files[1].getPath()));
		assertTrue(text(main, 0, android.R.id.text2).endsWith("(locked)"));
		mode.getMenu().performIdentifierAction(2, 0);
		assertFalse(NumberMatcher.isFavoritePath(files[0].getPath()) || NumberMatcher.isFavoritePath(files[1].getPath()));
		assertFalse(text(main, 0, android.R.id.text2).endsWith("(locked)"));
		assertFalse(text(main, 1, android.R.id.text2).endsWith("(locked)"));
	}

	@Test
	public void deleteConfirmsCountAndKeepsLockedUnlessBoxChecked() throws Exception {
		recordings(4);
		NumberMatcher.insertFavorite(files[1].getPath());
		Main main = start();
		ListView list = main.getListView();
		ActionMode mode = select(main, 0, 1, 2, 3);
		list.setItemChecked(3, false);
		mode.getMenu().performIdentifierAction(3, 0);
		assertEquals(app.getString(R.string.records_will_be_deleted, 2), shadowOf(confirm(false)).getMessage());
		assertFalse(files[0].exists() || files[2].exists());
		assertTrue(files[1].exists() && files[3].exists());
		assertEquals(2, main.getRecordingAdapter().getCount());
		assertEquals(0, list.getCheckedItemCount());
		select(main, 0).getMenu().performIdentifierAction(3, 0);
		confirm(true);
		assertFalse(files[1].exists() || NumberMatcher.isFavoritePath(files[1].getPath()));
		assertEquals(1, main.getRecordingAdapter().getCount());
	}

	@Test
	public void menuOpensSettingsAndMoreAndDeletesAll() throws Exception {
		// An empty list offers no delete-all item; settings and the market search open from items
		// 1 and 2.
		Main empty = start();
		assertNull(shadowOf(empty).getOptionsMenu().findItem(3));
		shadowOf(empty).clickMenuItem(1);
		assertEquals(SettingsActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
		shadowOf(empty).clickMenuItem(2);
		Intent more = shadowOf(empty).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertTrue(more.getDataString().startsWith("market://search?"));
		recordings(2);
		NumberMatcher.insertFavorite(files[1].getPath());
		Main main = start();
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(3));
		shadowOf(main).clickMenuItem(3);
		confirm(false);
		assertFalse(files[0].exists());
		assertEquals(1, main.getRecordingAdapter().getCount());
		shadowOf(main).clickMenuItem(3);
		confirm(true);
		assertFalse(files[1].exists());
		assertEquals(0, main.getRecordingAdapter().getCount());
	}

	@Test
	public void asksPermissionsAndReloadsOnGrant() throws Exception {
		// Without RECORD_AUDIO the first request has three permissions, without READ_CONTACTS;
		// once RECORD_AUDIO is granted the next start asks for the other three.
		ShadowActivity.PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
		assertEquals(asList(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE), asList(request.requestedPermissions));
		shadowOf(app).grantPermissions(RECORD_AUDIO);
		recordings(1);
		Main main = start();
		request = shadowOf(main).getLastRequestedPermission();
		assertEquals(asList(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, READ_CONTACTS), asList(request.requestedPermissions));
		// A second recording is written after Main loaded one, so a reload shows up as a count of
		// 2.
		recordings(2);
		// -1 is PERMISSION_DENIED; a full refusal only toasts the names and does not reload, and
		// later grants (0) reload the list and contact names.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1, -1});
		assertEquals(app.getString(R.string.permissions_refused, "WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, READ_CONTACTS"),
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, main.getRecordingAdapter().getCount());
		main.onRequestPermissionsResult(request.requestCode, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {0});
		assertEquals(2, main.getRecordingAdapter().getCount());
		shadowOf(app).grantPermissions(READ_CONTACTS);
		main.onRequestPermissionsResult(request.requestCode, new String[] {READ_CONTACTS}, new int[] {0});
		assertEquals("Alice", text(main, 0, android.R.id.text1));
	}
}
