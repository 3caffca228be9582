package com.mitavel.callrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavel.callrecorder.Main;
import com.mitavel.callrecorder.service.RecorderServiceP;
import com.mitavel.callrecorder.service.RecorderServiceQ;

import java.io.File;

import app.support.PermissionChecker;
import app.support.RecordLoadTask;

/**
 * The app's start, and where every notification of the recorders leads: asks for the permissions
 * that recording needs, sets the recorder of this Android version going, then plays the newest
 * recording ("play_last_recording") or opens the recordings list.
 */
// A framework Activity: FragmentActivity refuses request codes above 16 bits, and PermissionChecker
// uses Integer.MAX_VALUE and Integer.MAX_VALUE - 1.
public class PermissionsActivity extends Activity implements PermissionChecker.PermissionCallback {
    private PermissionChecker permissionChecker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionChecker = new PermissionChecker(this);
        permissionChecker.setShowNegativeButton(true);
        permissionChecker.requestPermissions(this, RecorderServiceP.PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionChecker.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissionChecker.handleSettingsResult(requestCode);
    }

    @Override
    public void onGranted() {
        if (RecorderServiceP.isAndroidPie()) {
            RecorderServiceP.start(this);
        } else if (RecorderServiceQ.isAndroid10OrLater() && !RecorderServiceQ.isAccessibilityServiceEnabled(this)) {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }

        if (getIntent().getBooleanExtra("play_last_recording", false)) {
            new RecordLoadTask(this, records -> {
                if (records.isEmpty()) {
                    startActivity(new Intent(this, Main.class));
                } else {
                    // Played as Main plays a recording.
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(new File(records.get(0).getPath())), "audio/*")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                finish();
            }).execute();
        } else {
            startActivity(new Intent(this, Main.class));
            finish();
        }
    }

    @Override
    public void onDenied() {
        finish();
    }
}
