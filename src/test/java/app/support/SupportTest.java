/*
 * Robolectric tests for the support code: a Record carried through parcelled intents, reading a
 * recording file into a Record, NumberMatcher's favourites and saved numbers, the load task's
 * order, auto-delete and cancellation, and matching numbers to contacts. setUp resets preferences,
 * grants contact reading, calls Fixtures.contacts(), whose three contacts include Ann and Bob, and
 * runs AsyncTask work inline.
 */
package app.support;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.mitavel.callrecorder.Fixtures;
import com.mitavel.callrecorder.model.Contact;
import com.mitavel.callrecorder.model.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
	Application app;
	RecordLoadTask task;
	/**
	 * Each RecordLoadTask callback appends its list here, so the size counts callbacks.
	 */
	final List<ArrayList<Record>> results = new ArrayList<>();
	@Before
	public void setUp() {
		app = (Application) Fixtures.resetPreferences();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		Fixtures.contacts();
		// doInBackground runs on the calling thread; the callback still waits until the main
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}
	static String show(Contact c) {
		// An empty name shows as a leading '|', as in "|999|999".
		return c.name + "|" + c.number + "|" + c.normalizedNumber;
	}
	static String show(Record r) {
		// Needs a non-null contact, since it calls show(Contact).
		return new File(r.getPath()).getName() + "|" + r.getDuration() + "|" + show(r.getContact()) + "|"
				+ r.getCallType() + "|" + r.getDate() + "|" + r.isFavorite();
	}
	static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds to the start before reading, so the Record extra is rebuilt through its
		// Parcelable code.
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}
	File write(String name, int size, long modified) throws Exception {
		File file = new File(app.getExternalFilesDir("recordings"), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The file holds only zero bytes, so it carries no readable audio.
			out.write(new byte[size]);
		}
		file.setLastModified(modified);
		return file;
	}
	@Test
	public void recordSurvivesIntentParcelling() {
		Record record = new Record();
		record.setPath("/r/15550101_1_5000.mp3");
		record.setDuration(1000);
		record.setCallType(1);
		record.setDate(5000);
		Record plain = FileUris.getRecordExtra(parcelled(FileUris.createRecordIntent(record)));
		// With no contact set, flag 0 is written and the copy's contact stays null.
		assertNull(plain.getContact());
		assertEquals(record.getPath(), plain.getPath());
		record.setContact(new Contact("Ann", "+1 555-0101", "15550101"));
		record.setFavorite(true);
		Intent action = parcelled(FileUris.createActionIntent("play", record));
		assertEquals("play", action.getAction());
		// Every field, the contact and favourite included, must survive the parcelled action
		// intent.
		assertEquals(show(record), show(FileUris.getRecordExtra(action)));
	}
	@Test
	public void loadRecordReadsFileNameTitleAndFallsBack() throws Exception {
		File file = Fixtures.recording(app, "15550101_1_5000.mp3", 9000);
		// The name 15550101_1_5000 gives number 15550101, type 1 and date 5000, and the number
		// matches Ann; the date comes from the name, not from 9000.
		assertEquals("15550101_1_5000.mp3|1000|Ann|+1 555-0101|15550101|1|5000|false", show(FileUris.loadRecord(app, file)));
		File titled = Fixtures.recording(app, "15550101_0_6000.mp3", 9000);
		addMetadata(titled.getPath(), METADATA_KEY_TITLE, "777_1_123");
		// A title of number_type_date overrides the name: 777 matches no contact, so the name is
		// empty, with type 1 and date 123.
		assertEquals("15550101_0_6000.mp3|1000||777|777|1|123|false", show(FileUris.loadRecord(app, titled)));
		File noNumber = Fixtures.recording(app, "222_0_7000.mp3", 9000);
		addMetadata(noNumber.getPath(), METADATA_KEY_TITLE, "_1_456");
		// A title with an empty number keeps 222 from the file name, which matches Bob, but takes
		// type 1 and date 456 from the title.
		assertEquals("222_0_7000.mp3|1000|Bob|222|222|1|456|false", show(FileUris.loadRecord(app, noNumber)));
		File unreadable = write("333_1_8000.mp3", 600, 9000);
		// An unreadable file ignores its name's 333, 1 and 8000: duration 0, three empty contact
		// strings, type 0, and the modified time 9000 as date.
		assertEquals("333_1_8000.mp3|0||||0|9000|false", show(FileUris.loadRecord(app, unreadable)));
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
		// With contacts denied, the number stays but the name is empty.
		assertEquals("15550101_1_5000.mp3|1000||15550101|15550101|1|5000|false", show(FileUris.loadRecord(app, file)));
	}
	@Test
	public void numberMatcherKeepsFavouritesAndSelectedNumbers() {
		Record record = new Record();
		record.setPath("/r/A_1_5.mp3");
		// This path differs from the record's only where the record has underscores.
		NumberMatcher.insertFavorite("/r/Ax1x5.mp3");
		NumberMatcher.addFavorite(record);
		assertTrue(NumberMatcher.isFavorite(record));
		// Favourite paths compare case-sensitively.
		assertFalse(NumberMatcher.isFavoritePath("/r/a_1_5.mp3"));
		NumberMatcher.removeFavorite(record);
		assertFalse(NumberMatcher.isFavorite(record));
		// removeFavorite removed only the exact path, so the look-alike stays.
		assertTrue(NumberMatcher.isFavoritePath("/r/Ax1x5.mp3"));
		NumberMatcher.saveContacts(Arrays.asList("111", "222"));
		assertEquals(new HashSet<>(Arrays.asList("111", "222")), new HashSet<>(NumberMatcher.getContacts()));
		assertTrue(NumberMatcher.isContact("222"));
		assertFalse(NumberMatcher.isContact("333"));
		NumberMatcher.clearContacts();
		assertTrue(NumberMatcher.getContacts().isEmpty());
		assertFalse(NumberMatcher.isContact("111"));
	}
	@Test
	public void loadTaskListsValidRecordingsNewestFirstAndDeletesOld() throws Exception {
		// Dates relative to now put the 7-day auto_delete limit between the 6-day and 8-day files
		// on any day.
		long now = System.currentTimeMillis(), day = 86400000L;
		Preferences.putInt("auto_delete", 7);
		File recent = Fixtures.recording(app, "15550101_1_" + (now - day) + ".mp3", 2000000);
		File favorite = Fixtures.recording(app, "333_0_" + (now - 6 * day) + ".MP3", 3000000);
		File old = Fixtures.recording(app, "444_1_" + (now - 8 * day) + ".mp3", 4000000);
		// Neither this 512-byte file nor the .wav below is listed, while the upper-case .MP3 above
		// is.
		write("555_1_" + now + ".mp3", 512, now);
		write("666_1_" + now + ".wav", 600, now);
		NumberMatcher.insertFavorite(favorite.getPath());
		new RecordLoadTask(app, results::add).execute();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(old.exists());
		List<Record> list = results.get(0);
		// One callback with two records: old is deleted and the two written files are left out.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(results.size(), list.size()));
		// The favourite comes first though its name date is older, because the order follows
		// Fixtures.recording's third argument: 3000000 before 2000000.
		assertEquals(favorite.getName() + "|1000||333|333|0|" + (now - 6 * day) + "|true", show(list.get(0)));
		assertEquals(recent.getName() + "|1000|Ann|+1 555-0101|15550101|1|" + (now - day) + "|false", show(list.get(1)));
	}
	@Test
	public void cancelledLoadTaskCallsBackWithWhatItCollected() throws Exception {
		Fixtures.recording(app, "111_1_5000.mp3", 2000000);
		Fixtures.recording(app, "222_1_5000.mp3", 1000000);
		// Cancels the running task from inside the load when it first reads the database; it then
		// delivers only 111, the file with the larger third argument.
		NumberMatcher.instance = new NumberMatcher(app) {
			public SQLiteDatabase getReadableDatabase() {
				task.cancel(false);
				return super.getReadableDatabase();
			}
		};
		(task = new RecordLoadTask(app, results::add)).execute();
		// Cancelled before it runs, this task still calls back, with an empty list.
		RecordLoadTask early = new RecordLoadTask(app, results::add);
		early.cancel(true);
		early.execute();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, results.size());
		assertEquals(1, results.get(0).size());
		assertTrue(results.get(0).get(0).getPath().endsWith("/111_1_5000.mp3"));
		assertEquals(new ArrayList<>(), results.get(1));
	}
	@Test
	public void unmatchedOrEmptyNumberStandsForItself() {
		// 999 matches no contact, so the name is empty and both number fields are 999.
		assertEquals("|999|999", show(NumberNormalizer.findContact(app, "999")));
		// An empty number never matches, even a contact whose normalized number is also empty.
		assertEquals("||", show(NumberNormalizer.matchContact(Arrays.asList(new Contact("Voicemail", "n/a", "")), "")));
		(task = new RecordLoadTask(app, null)).cancel(false);
		// A task cancelled beforehand stops the cursor loop before its first row; with no task,
		// all three contacts are read.
		assertTrue(NumberNormalizer.loadContacts(app, task).isEmpty());
		assertEquals(3, NumberNormalizer.loadContacts(app, null).size());
	}
}
