package com.syvovel.teamx.Libs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Asks for one runtime permission under one request code and reports the answer to its callback.
 * The activity hands every onRequestPermissionsResult to handleRequestResult.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    private Activity activity;
    private Context context;
    private String permission;
    private int requestCode;
    private boolean showSettingsOnDenial;
    private String rationaleMessage;
    private String settingsMessage;
    private PermissionCallback callback;
    private boolean settingsOpened = false;

    public PermissionHelper(Activity activity, Context context, String permission, int requestCode, boolean showSettingsOnDenial, String rationaleMessage, String settingsMessage, PermissionCallback callback) {
        this.activity = activity;
        this.context = context;
        this.permission = permission;
        this.requestCode = requestCode;
        this.showSettingsOnDenial = showSettingsOnDenial;
        this.rationaleMessage = rationaleMessage;
        this.settingsMessage = settingsMessage;
        this.callback = callback;
    }

    @SuppressLint("NewApi")
    public void checkPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else if (activity.shouldShowRequestPermissionRationale(permission)) {
            AppUtils.showAlert(activity, "Permission needed", rationaleMessage, "OKAY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestPermission();
                }
            });
        } else {
            requestPermission();
        }
    }

    @SuppressLint("NewApi")
    private void requestPermission() {
        activity.requestPermissions(new String[]{permission}, requestCode);
    }

    @SuppressLint("NewApi")
    public void handleRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode) {
            return;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (!permissions[i].equals(permission)) {
                continue;
            }
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted();
                return;
            }
            callback.onDenied();
            // Without a rationale due, Android asks no more ("Don't ask again"): only settings can grant it.
            if (showSettingsOnDenial && !activity.shouldShowRequestPermissionRationale(permission)) {
                AppUtils.showAlert(activity, "Permission denied", settingsMessage, "SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        settingsOpened = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                });
            }
            return;
        }
    }

    /**
     * Called from onResume: after a visit to the settings page that this helper opened, checks once more.
     */
    public void onSettingsReturned() {
        if (settingsOpened) {
            settingsOpened = false;
            checkPermission();
        }
    }
}
