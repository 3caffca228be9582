package com.mitavel.callrecorder;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import app.support.NumberNormalizer;
import app.support.RecordLoadTask;
import com.mitavel.callrecorder.model.Contact;
import com.mitavel.callrecorder.model.Record;

/**
 * The recordings in the records folder, newest first. A row shows the contact name, or the number
 * when there is none, and the date, marked when the recording is locked.
 */
public class RecordingAdapter extends ArrayAdapter<Recording> {
	private final Main main;

	public RecordingAdapter(Main main) {
		super(main, android.R.layout.simple_list_item_activated_2, android.R.id.text1);
		this.main = main;
	}

	/**
	 * Reads the folder again, synchronously, so the count is right as soon as this returns.
	 */
	void load(LockStore store) {
		clear();
		// RecordLoadTask's loading run on this thread, which reads the contacts once for all files.
		for (Record record : new RecordLoadTask(main, null).doInBackground()) {
			Recording recording = new Recording();
			recording.fileName = new File(record.getPath()).getName();
			recording.phoneNumber = record.getContact().getNumber();
			recording.name = record.getContact().getName();
			recording.date = DateFormat.getDateFormat(main).format(record.getDate()) + " "
					+ DateFormat.getTimeFormat(main).format(record.getDate());
			recording.locked = store.isLocked(recording.fileName);
			add(recording);
		}
	}

	/**
	 * Looks the contact names up again, once contacts may be read.
	 */
	void reloadContacts() {
		List<Contact> contacts = NumberNormalizer.loadContacts(main, null);
		for (int i = 0; i < getCount(); i++) {
			Recording recording = getItem(i);
			recording.name = NumberNormalizer.matchContact(contacts, recording.phoneNumber).getName();
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Recording recording = getItem(position);
		((TextView) view.findViewById(android.R.id.text1))
				.setText(TextUtils.isEmpty(recording.name) ? recording.phoneNumber : recording.name);
		((TextView) view.findViewById(android.R.id.text2)).setText(recording.locked
				? main.getString(R.string.locked_date, recording.date) : recording.date);
		return view;
	}
}
