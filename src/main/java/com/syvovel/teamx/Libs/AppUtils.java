package com.syvovel.teamx.Libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * Small helpers shared by both screens: a one-button alert and the app's string preferences.
 */
public class AppUtils {

    public static void showAlert(Context context, String title, String message, String button, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .show();
    }

    public static String getPref(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
