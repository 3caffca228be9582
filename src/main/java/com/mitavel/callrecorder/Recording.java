package com.mitavel.callrecorder;

/**
 * One row of the recordings list.
 */
public class Recording {
	/** File name within StorageUtil.getRecordsDir. */
	String fileName;
	String phoneNumber;
	/** Contact name; empty when the number is not a known contact. */
	String name;
	/** Date of the call, formatted for display. */
	String date;
	boolean locked;
}
