package com.syvovel.teamx.Storysaver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.syvovel.teamx.Libs.AdManager;
import com.syvovel.teamx.Libs.AppUtils;
import com.syvovel.teamx.Libs.PermissionHelper;
import com.syvovel.teamx.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists status files from the WhatsApp and GBWhatsApp status folders and copies a tapped one into
 * a "Whatsapp Status" folder on external storage.
 */
public class Storysaver extends Activity {
    ListView listView;
    Activity activity;
    List<StatusItem> statuses;
    StatusAdapter adapter;
    private PermissionHelper permissionHelper;

    /**
     * Set when the user is sent to app settings, so onResume asks the permission helper to check
     * again after the user returns.
     */
    Boolean pendingPermissionRequest=false;


    /**
     * Builds a new list on each call. Only names ending in .mp4 or .jpg, in any letter case, are
     * kept; other files in the folders are skipped.
     */
    private void loadStatuses() {
        statuses = new ArrayList<>();
        File whatsappDir = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        File gbWhatsappDir = new File(Environment.getExternalStorageDirectory(), "GBWhatsApp/Media/.Statuses");
        // One existing folder is enough to go on; the alert shows only when both are absent.
        if (!whatsappDir.exists() && !gbWhatsappDir.exists() ) {
            AppUtils.showAlert(this, "No Status Found !", "First open status in WhatsApp that you want to download , then you can see here for download !", "OKAY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            return;
        }

        try {
            File[] whatsappFiles =whatsappDir.listFiles();
            File[] gbFiles =gbWhatsappDir.listFiles();
            List<File> allStatuses = new ArrayList<>();

            // listFiles returns null for a folder that is missing or unreadable, so each result is
            // checked before it is added.
            if (whatsappFiles != null) Collections.addAll(allStatuses, whatsappFiles);
            if (gbFiles != null) Collections.addAll(allStatuses, gbFiles);

            // Folders that exist but are empty end here, with the same alert as missing folders.
            if (allStatuses.size()==0)
            {   AppUtils.showAlert(this,"No Status Found !", "First open status in WhatsApp that you want to download , then you can see here for download !", "OKAY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
                return;
            }

            for (File file : allStatuses) {
                if (!file.getName().toLowerCase().endsWith(".mp4")  && !file.getName().toLowerCase().endsWith(".jpg")) {
                    continue;
                }
                // The video flag uses the same lowercase suffix test, so "CLIP.MP4" counts as a
                // video.
                StatusItem statusItem = new StatusItem(file.getAbsolutePath(), file.getName().toLowerCase().endsWith(".mp4"));
                statuses.add(statusItem);
            }

            // The adapter and the click listener are set only when at least one file matched.
            if(statuses.size()>0) {
                adapter = new StatusAdapter(getApplicationContext(), R.layout.list_item, statuses);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                      // The position indexes statuses directly. This holds because the adapter was
                      // built on this same list.
                      String statusPath =statuses.get(position).getPath();
                      saveStatus(activity,statusPath,statuses.get(position).getVideo());
                    }
                });
            }
            else
            {
                // The folders were read, so no file matched: there is no status to show.
                AppUtils.showAlert(this, "No Status Found !", "First open status in WhatsApp that you want to download , then you can see here for download !", "OKAY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }

        } catch (Exception exception) {
            // Any failure while listing, such as a SecurityException, is answered as a missing
            // storage permission.
            exception.printStackTrace();
            AppUtils.showAlert(this, "Please allow Storage permission !2", "We need storage permission for downloading all whatsapp status !", "OKAY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    pendingPermissionRequest=true;
                    openAppSettings();
                    dialog.cancel();
                }
            });
        }


    }

    /**
     * Copies the file byte for byte under its own name, so saving the same status twice overwrites
     * the first copy. Does nothing if the source is gone. The video flag is not read.
     */
    public static void saveStatus(Context context, String filePath,Boolean video) {
        File file = new File(filePath);

        if (file.exists()) {
            try {

                File outputDir = new File(Environment.getExternalStorageDirectory(), "Whatsapp Status");
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }

                File outputFile = new File(outputDir, file.getName());

                InputStream in = new FileInputStream(filePath);
                OutputStream out = new FileOutputStream(outputFile.getAbsolutePath());

                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of file. Only the bytes actually read are written, so a
                // last chunk of 300 out of 1024 is not padded.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

                in.close();
                out.flush();
                out.close();

                Toast.makeText(context.getApplicationContext(), "Status saved to \"Phone Memory/Whatsapp status\" !", Toast.LENGTH_LONG).show();

                // Asks the media scanner to index the new file so gallery apps can see it. Older
                // releases get a mounted broadcast instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(outputFile);
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);
                } else {
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(outputFile)));
                }

            } catch (Exception e) {
                // Any error while creating folders or copying ends with this one failure message.
                Toast.makeText(context.getApplicationContext(), "Failed to save status !", Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storysaver);

        activity=this;
        listView = (ListView) findViewById(R.id.ListView);
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setTitle("Story Saver");
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
        }

        // Request code 10 goes to the helper, and onRequestPermissionsResult passes results back
        // to it. Statuses load only on grant; a denial leaves the list empty.
        permissionHelper = new PermissionHelper(
                this,
                getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                10,
                true,
                "We need storage permission for downloading all whatsapp status !",
                "We need storage permission for downloading all whatsapp status !",
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                       loadStatuses();
                    }

                    @Override
                    public void onDenied() {

                    }
                }
        );

        permissionHelper.checkPermission();

        AdManager adManager=new AdManager(this);
        adManager.loadAds();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menustorysaver, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Story_Saver:
               AppUtils.showAlert(this, "How it works ?", "Open your WhatsApp, then Open status stories that you want to save , once that status loaded you can see here in this app , click that status and that will saved to \"Whatsapp Status\" folder in your Phone memory !", "OKAY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.handleRequestResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is never cleared, so once it is set every later resume checks again.
        if (pendingPermissionRequest) {
            permissionHelper.checkPermission();
        }
        if (permissionHelper != null) {
            permissionHelper.onSettingsReturned();
        }
    }

}
