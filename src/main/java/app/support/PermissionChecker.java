/*
 * Requests Android runtime permissions for one activity and reports the outcome through a
 * PermissionCallback. requestPermissions asks only for permissions not yet held and records the
 * set. The activity must forward its permission results to handlePermissionsResult and its
 * activity results to handleSettingsResult. A denial shows a dialog whose OK button opens the
 * app's settings page; on return the recorded permissions are checked again and any still missing
 * are requested once more. Request code Integer.MAX_VALUE marks the system prompt and
 * Integer.MAX_VALUE - 1 the settings screen, tying each result back to its step.
 */
package app.support;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mitavel.callrecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionChecker {
    /**
     * Receives the final outcome: onGranted when every asked permission is held, onDenied when the
     * denial dialog is cancelled or the system prompt is interrupted.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    public final Activity activity;

    /**
     * Title and message of the denial dialog; a null message falls back to the
     * permissions_deny_message string.
     */
    public String title;
    public String message;
    /**
     * Every permission passed to a requestPermissions call that needed a prompt, including ones
     * already held, so handleSettingsResult re-checks the whole set. Entries are appended on each
     * such call and never removed.
     */
    public final List<String> pendingPermissions = new ArrayList<>();
    /**
     * Set by requestPermissions; while it is null both result handlers return false, so the
     * activity can pass the result on elsewhere.
     */
    public PermissionCallback callback;
    public boolean showNegativeButton;
    public PermissionChecker(@NonNull Activity activity) {
        this.activity = activity;
    }

    public static boolean isNotGranted(@NonNull Context context, @NonNull String permission) {
        return !isPermissionGranted(context, permission);
    }

    /**
     * WRITE_SETTINGS and SYSTEM_ALERT_WINDOW are not granted through the runtime prompt, so on API
     * 23 and later they are read from the Settings checks and below API 23 they count as granted;
     * every other permission uses the ordinary self-check.
     */
    public static boolean isPermissionGranted(@NonNull Context context, @NonNull String permission) {
        switch (permission) {
            case Manifest.permission.WRITE_SETTINGS:
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
            default:
                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Stops at the first missing permission; with no arguments it returns true.
     */
    public static boolean areAllGranted(@NonNull Context context, @NonNull String... permissions) {
        for (String permission : permissions) {
            if (isNotGranted(context, permission)) return false;
        }
        return true;
    }
    /**
     * Opens this app's details page in system settings with request code Integer.MAX_VALUE - 1,
     * which handleSettingsResult waits for. If no activity handles the intent the error is only
     * logged and the callback receives neither outcome.
     */
    private void openAppSettings(final DialogInterface dialog, final int which) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, Integer.MAX_VALUE - 1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void onDialogCancelled(final DialogInterface dialog) {
        callback.onDenied();
    }

    /**
     * Cancelling, rather than dismissing, fires the dialog's cancel listener, so the negative
     * button ends in onDenied.
     */
    public static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    public boolean handleSettingsResult(int requestCode) {
        if (callback == null) return false;

        // Re-checks all pendingPermissions with isNotGranted; any still missing go back to
        // the system prompt, whose answer returns through handlePermissionsResult, so the denial
        // dialog can appear again.
        if (requestCode == Integer.MAX_VALUE - 1) {
            List<String> needPermissions = new ArrayList<>();
            for (String permission : pendingPermissions) {
                if (isNotGranted(activity, permission)) {
                    needPermissions.add(permission);
                }
            }

            if (needPermissions.isEmpty()) {
                callback.onGranted();
            } else {
                ActivityCompat.requestPermissions(activity, needPermissions.toArray(new String[0]), Integer.MAX_VALUE);
            }

            return true;
        }
        return false;
    }

    public boolean handlePermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (callback == null) return false;

        if (requestCode == Integer.MAX_VALUE) {
            List<String> deniedPermissions = new ArrayList<>();
            // permissions and grantResults are read as parallel arrays.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }
            }

            if (permissions.length == 0) {
                // An interrupted request delivers an empty pair, which counts as a cancellation.
                callback.onDenied();
            } else if (deniedPermissions.isEmpty()) {
                callback.onGranted();
            } else {
                String msg = message;
                if (msg == null) msg = activity.getString(R.string.permissions_deny_message);

                // setCancelable(false) blocks back-press and outside taps, so the cancel listener,
                // and with it onDenied, runs only from the negative button.
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, (dialog, which)->  openAppSettings(dialog, which))
                        .setCancelable(false)
                        .setOnCancelListener(dialog ->
                                onDialogCancelled(dialog));
                // Without the negative button the only way out of the dialog is OK, which opens
                // settings.
                if (showNegativeButton) {
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> cancelDialog(dialog, which));
                }

                builder.show();
            }

            return true;
        }
        return false;
    }

    public void requestPermissions(PermissionCallback callback, String... permissions) {
        // A null callback is replaced with a no-op, so the rest of the flow can call this.callback
        // without null checks.
        this.callback = callback == null ? new PermissionCallback() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied() {
            }
        } : callback;

        List<String> needPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (isNotGranted(activity, permission)) {
                needPermissions.add(permission);
            }
        }

        // When everything is already held, onGranted fires synchronously and nothing is added to
        // pendingPermissions.
        if (needPermissions.isEmpty()) {
            this.callback.onGranted();
        } else {
            Collections.addAll(pendingPermissions, permissions);

            ActivityCompat.requestPermissions(activity,
                    needPermissions.toArray(new String[0]), Integer.MAX_VALUE);
        }
    }

    public void setShowNegativeButton(boolean show) {
        this.showNegativeButton = show;
    }
}
