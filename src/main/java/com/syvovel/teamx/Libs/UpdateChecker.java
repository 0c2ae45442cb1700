package com.syvovel.teamx.Libs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.syvovel.teamx.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the update document from the update server (string resource update_url): stores the scripts
 * it holds for the next start and offers the store page when its versionCode is newer.
 */
public class UpdateChecker {
    private static final String[] SCRIPT_KEYS = {"JS_Main", "JS_AfterpPageLoad", "JS_Download", "JS_Goback"};

    private static Context context;
    private Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
    }

    public void checkForUpdates() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    applyUpdate(new JSONObject(download(context.getString(R.string.update_url))));
                } catch (Exception e) {
                    // No server, or no update document: nothing changes.
                    e.printStackTrace();
                }
            }
        }, "UpdateChecker").start();
    }

    private static String download(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private void applyUpdate(JSONObject update) throws Exception {
        int versionCode = update.getInt("versionCode");
        int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        if (versionCode > installed) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpdateAlert();
                }
            });
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String key : SCRIPT_KEYS) {
            if (update.has(key)) {
                editor.putString(key, update.getString(key));
            }
        }
        editor.commit();
    }

    private void showUpdateAlert() {
        AppUtils.showAlert(activity, "Update available", "A new version of this app is available. Please update it !", "UPDATE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
