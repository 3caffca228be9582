package com.mitavel.callrecorder.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.mitavel.callrecorder.R;

import java.util.ArrayList;
import java.util.List;

import app.support.PermissionChecker;

/**
 * Asks a framework activity for those of its permissions not yet granted, and reads the answer:
 * the granted ones are returned, the refused ones are told to the user.
 */
public class PermissionRequester {
	static final int REQUEST_CODE = 1;
	private final Activity activity;
	private final View view;
	private final String[] permissions;

	public PermissionRequester(Activity activity, View view, String[] permissions) {
		this.activity = activity;
		this.view = view;
		this.permissions = permissions;
	}

	public void request() {
		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (PermissionChecker.isNotGranted(activity, permission)) missing.add(permission);
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
		}
	}

	/**
	 * @return the permissions granted by this requester's request; empty for another request code
	 */
	public List<String> handleResult(int requestCode, String[] permissions, int[] grantResults) {
		List<String> granted = new ArrayList<>();
		if (requestCode != REQUEST_CODE) return granted;
		StringBuilder refused = new StringBuilder();
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				granted.add(permissions[i]);
			} else {
				refused.append(refused.length() == 0 ? "" : ", ")
						.append(permissions[i].substring(permissions[i].lastIndexOf('.') + 1));
			}
		}
		if (refused.length() > 0) {
			Toast.makeText(view.getContext(), view.getContext().getString(R.string.permissions_refused, refused),
					Toast.LENGTH_LONG).show();
		}
		return granted;
	}
}
