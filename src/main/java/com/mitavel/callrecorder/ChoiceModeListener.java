/*
 * Adds three items with ids 1, 2 and 3 to the action mode, and sends each click to Main's share,
 * lock toggle or delete dialog. It keeps the mode's title at the number of checked rows. It holds
 * no state of its own beyond the Main it acts on.
 */
package com.mitavel.callrecorder;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

/**
 * The action mode of a long press on the recordings list: share, lock/unlock and delete the
 * checked recordings.
 */
public class ChoiceModeListener implements AbsListView.MultiChoiceModeListener {
	private final Main main;

	public ChoiceModeListener(Main main) {
		this.main = main;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The ids 1, 2 and 3 given here are the cases onActionItemClicked switches on, so a change
		// to one side must be made on both.
		menu.add(0, 1, 0, R.string.share).setIcon(android.R.drawable.ic_menu_share);
		menu.add(0, 2, 0, R.string.lock).setIcon(android.R.drawable.ic_lock_lock);
		menu.add(0, 3, 0, R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False tells the framework the menu was left as it is, so the items added at creation
		// stay.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			main.shareSelected();
			return true;
		case 2:
			main.toggleLock();
			// Redraws the rows so getView shows each row's lock mark again after the toggle.
			main.getRecordingAdapter().notifyDataSetChanged();
			return true;
		case 3:
			// The mode is handed on so the dialog can finish it once it has deleted, as
			// DeleteConfirmListener does.
			main.showDeleteDialog(mode);
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// Reads the list's own checked count instead of using position or checked, so three checks
		// then one uncheck show 2.
		mode.setTitle(String.valueOf(main.getListView().getCheckedItemCount()));
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
