/*
 * Shows the recorded calls as a list and lets the user play, share, lock or delete them. onCreate
 * builds the LockStore and the RecordingAdapter. Each onStart reloads the adapter from that store,
 * restores the last clicked row and builds a new permission request. The multi-select actions read
 * the ListView's checked positions and map them to Recording rows through the adapter, and lock
 * changes go through the shared LockStore. Deletes are confirmed in dialogs whose OK buttons hand
 * off to DeleteConfirmListener or DeleteAllListener, and granted permissions lead to a reload of
 * contacts or recordings.
 */
package com.mitavel.callrecorder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.mitavel.callrecorder.permission.PermissionRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main extends BaseListActivity {
	private static final String TAG = Main.class.getSimpleName();
	private PermissionRequester permissionRequester;
	private AdsHelper adsHelper;
	private AdView adView;
	/**
	 * Created in onCreate and closed in onDestroy. onStart and onRequestPermissionsResult load the
	 * adapter from it, and toggleLock writes lock changes to it.
	 */
	LockStore recordingStore;
	/**
	 * Last clicked row, reapplied in onStart only while it is within the adapter's count.
	 */
	private int selectedPosition = 0;

	// Deleting multiple files at once. Confirm the delete action.
	void showDeleteDialog(final ActionMode mode) {
		final RecordingAdapter adapter = getRecordingAdapter();
		final SparseBooleanArray checkedItemPositions
		= getListView().getCheckedItemPositions();
		
		
		int lockedCount = 0;
		int checkedCount = 0;

		// The sparse array can keep entries whose value is false, such as rows checked and then
		// unchecked, so only true entries are counted.
		for (int i = 0; i < checkedItemPositions.size(); i++) {
			if (checkedItemPositions.valueAt(i)) {
				checkedCount++;
				final Recording recording
				= adapter.getItem(checkedItemPositions.keyAt(i));

				if (recording.locked) {
				lockedCount++;
				}
			}
		}

		// Count shown in the message. For example, 5 checked rows with 2 locked gives 3.
		int deleteCount = checkedCount - lockedCount;

		Resources resources = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.delete);
		builder.setMessage(String.format(resources
				.getString(R.string.records_will_be_deleted), deleteCount));

		CheckBox checkBox = new CheckBox(this);

		// The checkbox is shown only when at least one locked row is selected. Otherwise it stays
		// unchecked and unattached, but it is still passed to the listener.
		if (lockedCount != 0) {
			checkBox.setText(String.format(resources
					.getString(R.string.locked_records_will_be_deleted),
					lockedCount));
			builder.setView(checkBox);
		}

		builder.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this, checkBox, checkedItemPositions, adapter, mode));
						
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}

	// Playing back the audio recording file
	private void playRecording(final Recording recording) {
		// Declared outside the try so the toast can name the path. If getRecordsDir throws, the
		// message ends with an empty name.
		String fileName = "";

		try {
			final File storageDir = StorageUtil.getRecordsDir(this);
			final File file = new File(storageDir, recording.fileName);
			fileName = file.getPath();

			final Uri fileUri = Uri.fromFile(file);
			final Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setDataAndType(fileUri, "audio/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);
		} catch (final Exception t) {
			Toast.makeText(this, "Can't playback file " + fileName,
					Toast.LENGTH_LONG).show();
		}
	}
	// Opening contact details
	private void openContact(final Recording recording) {
		try {
			final Intent intent = new Intent();

			intent.setAction(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
			// A tel: Uri makes the contacts app show the matching contact or offer to create one.
			// Errors are only logged.
			intent.setData(Uri.fromParts("tel", recording.phoneNumber, null));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);
		} catch (final Throwable t) {
			Log.e(TAG, "OpenContact", t);
		}
	}

	// Call log ListView multiple selection
	private void configureChoiceMode() {
		final ListView listView = getListView();

		// Modal multi-choice keeps the checked positions that the delete, share and lock methods
		// read. ChoiceModeListener receives the action mode callbacks.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new ChoiceModeListener(this));
	}


	
	// Call log ListView share selection
	final void shareSelected() {
		try {
			final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

			intent.setType("audio/3gp");

			String text = "";
			final File storageDir = StorageUtil.getRecordsDir(this);
			final ArrayList<Uri> streams = new ArrayList<Uri>();
			final SparseBooleanArray checkedItemPositions
			= getListView().getCheckedItemPositions();
			final RecordingAdapter adapter = getRecordingAdapter();

			// Each checked row adds one line of name, number and date to the text and one file Uri
			// to the streams, so both stay in the same order.
			for (int i = 0; i < checkedItemPositions.size(); i++) {
				if (checkedItemPositions.valueAt(i)) {
					final Recording recording
					= adapter.getItem(checkedItemPositions.keyAt(i));

					text += recording.name;
					text += " ";
					text += recording.phoneNumber;
					text += " ";
					text += recording.date;
					text += "\n";

					final String storePath = recording.fileName;
					final Uri streamUri = Uri.fromFile(new File(storageDir, storePath));

					streams.add(streamUri);
				}
			}

			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
			// An empty selection still sends the intent, with no streams and only the appended
			// suffix as text.
			intent.putExtra(Intent.EXTRA_TEXT, text + "\nRecorded by AllCallRecorder");
			startActivity(intent);
		} catch (final Throwable t) {
			// Any failure, including no app able to take the share, shows the exception message.
			Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	// Call log ListView lock/unlock selection
	final void toggleLock() {
		final RecordingAdapter adapter = getRecordingAdapter();
		final SparseBooleanArray checkedItemPositions
		= getListView().getCheckedItemPositions();
		// The first checked row decides the direction: if it is unlocked, every checked row gets
		// locked; otherwise all get unlocked. With nothing checked this stays true and the second
		// loop changes nothing.
		boolean lock = true;

		// Determine whether we should lock or unlock
		for (int i = 0; i < checkedItemPositions.size(); i++) {
			if (checkedItemPositions.valueAt(i)) {
				final Recording recording
				= adapter.getItem(checkedItemPositions.keyAt(i));

				if (!recording.locked) {
				lock = true;
				} else {
					lock = false;
				}

				break;
			}
		}
		// Lock/unlock
		for (int i = 0; i < checkedItemPositions.size(); i++) {
			if (checkedItemPositions.valueAt(i)) {
				final Recording recording
				= adapter.getItem(checkedItemPositions.keyAt(i));

				// Rows already in the target state are skipped, so the store only sees real
				// changes. The in-memory Recording is updated after the store call.
				if (lock != recording.locked) {
					if (lock) {
					recordingStore.lock(recording.fileName);
					} else {
					recordingStore.unlock(recording.fileName);
					}

					recording.locked = lock;
				}
			}
		}
	}
	// Request the permissions the app needs
	private void requestPermissions() {
		String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE};

		// READ_CONTACTS is added only when the list has rows. For example, an empty list asks for
		// 3 permissions and a list with one row asks for 4.
		if (getRecordingAdapter().getCount() > 0) {
			List<String> permissionList = new ArrayList<String>(Arrays.asList(permissions));

			permissionList.add(Manifest.permission.READ_CONTACTS);
			// The 3-slot array is too small for 4 entries, so toArray returns a new array.
			permissions = permissionList.toArray(permissions);
		}

		// A new requester replaces the old one on each onStart, and onRequestPermissionsResult
		// uses whichever one was set last.
		permissionRequester = new PermissionRequester(this, findViewById(android.R.id.content), permissions);

		permissionRequester.request();
	}

	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		// Stored so onStart can scroll back to this row after the player returns.
		selectedPosition = position;
		playRecording(getRecordingAdapter().getItem(position));
	}

	@Override
	public ListAdapter getListAdapter() {
		return getRecordingAdapter();
	}

	public RecordingAdapter getRecordingAdapter() {
		// The cast relies on onCreate having installed a RecordingAdapter.
		return (RecordingAdapter) super.getListAdapter();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		StorageUtil.init(getApplicationContext(), null);
		recordingStore = new LockStore(this);
		// Installed before onStart runs, since onStart loads this adapter from recordingStore.
		setListAdapter(new RecordingAdapter(this));
		configureChoiceMode();

		adsHelper = new AdsHelper(this);
		adView = findViewById(R.id.adView);
		adView.loadAd(adsHelper.buildAdRequest());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Delete all is offered only when the list has rows at the time the menu is built.
		if (!getRecordingAdapter().isEmpty()) {
			(menu.add(0, 3, 0, R.string.delete))
			.setIcon(android.R.drawable.ic_menu_delete);
		}

		(menu.add(0, 1, 0, R.string.settings)).setIcon(
				android.R.drawable.ic_menu_preferences);
		(menu.add(0, 2, 0, R.string.more)).setIcon(
				android.R.drawable.ic_menu_help);

		return true;
	}

	@Override
	public void onDestroy() {
		if (adView != null) adView.destroy();
		// The store opened in onCreate is closed here, which ends its use by the adapter loads and
		// lock changes.
		recordingStore.close();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids 1 to 3 match those added in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case 1:
			startActivity(new Intent(this, SettingsActivity.class));
			adsHelper.onSettingsOpened();
			break;

		case 2:
			Uri uri = Uri.parse("market://search?q=pub:\"Starbox\"");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;

		case 3:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.delete);
			builder.setMessage(R.string.all_delete);

			CheckBox checkBox = new CheckBox(this);

			checkBox.setText(R.string.delete_locked);
			builder.setView(checkBox);
			builder.setPositiveButton(android.R.string.ok, new DeleteAllListener(this, checkBox));
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.create().show();
			break;

		default:
			return false;
		}

		// Handled items also return false, the same as the default branch.
		return false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Set when contacts or storage access comes back in the result, so the list is loaded once
		// after the loop rather than once per permission.
		boolean audioPermissions = false;

		for (String permission : permissionRequester.handleResult(requestCode, permissions, grantResults)) {
			if (permission.equals(Manifest.permission.READ_CONTACTS)) {
				getRecordingAdapter().reloadContacts();
				// The recordings are reloaded as well
				audioPermissions = true;
				break;
			}

			if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				audioPermissions = true;
			}
		}

		if (audioPermissions) {
			getRecordingAdapter().load(recordingStore);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		final RecordingAdapter adapter = getRecordingAdapter();
		adapter.load(recordingStore);
		// The bound check keeps a stale position out of setSelection. For example, position 7 is
		// ignored after the list shrinks to 5 rows.
		if (selectedPosition >= 0 && selectedPosition < adapter.getCount()) {
			setSelection(selectedPosition);
		}

		// Called after the load, so the READ_CONTACTS check sees the current row count.
		requestPermissions();
	}
}
