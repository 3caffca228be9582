package com.mitavel.callrecorder;

import android.app.ListActivity;

/**
 * Base of the app's list screens: a framework ListActivity, whose list view, adapter, item clicks
 * and selection Main uses.
 */
public abstract class BaseListActivity extends ListActivity {
}
