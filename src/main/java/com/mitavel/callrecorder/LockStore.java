/*
 * Turns a bare file name into its full path under the records folder and passes that path to
 * NumberMatcher. Lock state is therefore shared with whatever marks favourites by path.
 */
package com.mitavel.callrecorder;

import android.content.Context;

import java.io.File;

import app.support.NumberMatcher;

/**
 * Locked recordings are the favourites that NumberMatcher keeps, keyed by the file's full path.
 */
public class LockStore {
	private final Context context;

	public LockStore(Context context) {
		this.context = context;
	}

	/**
	 * Follows getRecordsDir at each call, so a folder set by StorageUtil.init changes the keys.
	 */
	private String path(String fileName) {
		return new File(StorageUtil.getRecordsDir(context), fileName).getPath();
	}

	void lock(String fileName) {
		NumberMatcher.insertFavorite(path(fileName));
	}

	void unlock(String fileName) {
		NumberMatcher.deleteFavorite(path(fileName));
	}

	boolean isLocked(String fileName) {
		return NumberMatcher.isFavoritePath(path(fileName));
	}

	void close() {
		NumberMatcher.instance.close();
	}
}
