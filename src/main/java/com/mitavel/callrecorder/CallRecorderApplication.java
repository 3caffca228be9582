package com.mitavel.callrecorder;

import android.app.Application;

import app.support.NumberMatcher;
import app.support.Preferences;

/**
 * Sets up the preferences and the numbers database once per process: services and receivers run
 * without any activity, and every one of them reads these.
 */
public class CallRecorderApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Preferences.init(this);
		NumberMatcher.init(this);
	}
}
