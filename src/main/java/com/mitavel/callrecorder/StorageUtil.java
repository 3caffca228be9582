package com.mitavel.callrecorder;

import android.content.Context;

import java.io.File;

/**
 * The folder that holds the recordings: the one the recorder services write to unless init was
 * given another.
 */
public class StorageUtil {
	private static File recordsDir;

	/**
	 * @param dir the records folder, or null for the default getExternalFilesDir("recordings")
	 */
	public static void init(Context context, File dir) {
		recordsDir = dir != null ? dir : context.getExternalFilesDir("recordings");
	}

	public static File getRecordsDir(Context context) {
		return recordsDir != null ? recordsDir : context.getExternalFilesDir("recordings");
	}
}
