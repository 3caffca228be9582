package com.mitavel.callrecorder;

import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.widget.CheckBox;

import java.io.File;

/**
 * OK of the dialog that confirms deleting the checked recordings: locked ones go only when the
 * box is checked.
 */
public class DeleteConfirmListener implements DialogInterface.OnClickListener {
	private final Main main;
	private final CheckBox checkBox;
	private final SparseBooleanArray checkedItemPositions;
	private final RecordingAdapter adapter;
	private final ActionMode mode;

	public DeleteConfirmListener(Main main, CheckBox checkBox, SparseBooleanArray checkedItemPositions,
			RecordingAdapter adapter, ActionMode mode) {
		this.main = main;
		this.checkBox = checkBox;
		this.checkedItemPositions = checkedItemPositions;
		this.adapter = adapter;
		this.mode = mode;
	}

	/**
	 * Deletes the recording's file unless it is locked and deleteLocked is false; a deleted locked
	 * recording is unlocked.
	 */
	static void delete(Main main, Recording recording, boolean deleteLocked) {
		if (recording.locked && !deleteLocked) return;
		if (new File(StorageUtil.getRecordsDir(main), recording.fileName).delete() && recording.locked) {
			main.recordingStore.unlock(recording.fileName);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The checked positions are read before finishing the action mode, which clears them.
		for (int i = 0; i < checkedItemPositions.size(); i++) {
			if (checkedItemPositions.valueAt(i)) {
				delete(main, adapter.getItem(checkedItemPositions.keyAt(i)), checkBox.isChecked());
			}
		}
		mode.finish();
		adapter.load(main.recordingStore);
	}
}
