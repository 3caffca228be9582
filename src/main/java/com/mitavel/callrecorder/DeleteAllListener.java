package com.mitavel.callrecorder;

import android.content.DialogInterface;
import android.widget.CheckBox;

/**
 * OK of the "delete all" dialog: every recording goes, the locked ones only when the box is
 * checked.
 */
public class DeleteAllListener implements DialogInterface.OnClickListener {
	private final Main main;
	private final CheckBox checkBox;

	public DeleteAllListener(Main main, CheckBox checkBox) {
		this.main = main;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		RecordingAdapter adapter = main.getRecordingAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			DeleteConfirmListener.delete(main, adapter.getItem(i), checkBox.isChecked());
		}
		adapter.load(main.recordingStore);
	}
}
