package com.syvovel.teamx.Whatsweb;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhatscanTest {

    private static whatscan start() {
        return Robolectric.buildActivity(whatscan.class).setup().get();
    }

    private static ShadowWebView web(whatscan activity) {
        return shadowOf(activity.webView);
    }

    /** The page's side of a permission request: records what the app grants. */
    private static class PageRequest extends PermissionRequest {
        String[] resources;
        String[] granted;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        public Uri getOrigin() {
            return Uri.parse("https://web.whatsapp.com/");
        }

        public String[] getResources() {
            return resources;
        }

        public void grant(String[] resources) {
            granted = resources;
        }

        public void deny() {
        }
    }

    /** The page's file input: asks for any file. */
    private static class FileInput extends WebChromeClient.FileChooserParams {
        public int getMode() {
            return MODE_OPEN;
        }

        public String[] getAcceptTypes() {
            return new String[]{"*/*"};
        }

        public boolean isCaptureEnabled() {
            return false;
        }

        public CharSequence getTitle() {
            return null;
        }

        public String getFilenameHint() {
            return null;
        }

        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }
    }

    @Test
    public void startShowsWebClientAndPageLoadInjectsScript() {
        whatscan activity = start();

        assertEquals("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2227.1 Safari/537.36",
                activity.webView.getSettings().getUserAgentString());
        assertSame(activity, web(activity).getJavascriptInterface("HTMLOUT"));
        assertTrue(activity.progressDialog.isShowing());
        assertEquals("Loading Services..", shadowOf(activity.progressDialog).getMessage().toString());

        web(activity).getWebViewClient().onPageFinished(activity.webView, "https://web.whatsapp.com/");

        assertEquals("javascript:" + activity.afterPageLoadJs, web(activity).getLastLoadedUrl());
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void storedScriptsReplaceBuiltInOnes() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("JS_Main", "main();")
                .putString("JS_AfterpPageLoad", "after();")
                .putString("JS_Download", "fetchBlob('REPLACE_HERE_BLOB_NEW_URL_SSSSSSSSSSSSSSSSSSSSS');")
                .putString("JS_Goback", "back();")
                .commit();
        whatscan activity = start();
        assertEquals("javascript:main();", web(activity).getLastLoadedUrl());

        web(activity).getWebViewClient().onPageFinished(activity.webView, "https://web.whatsapp.com/");
        assertEquals("javascript:after();", web(activity).getLastLoadedUrl());

        web(activity).getDownloadListener().onDownloadStart("blob:https://web.whatsapp.com/1", "", "", "", 1);
        assertEquals("javascript:fetchBlob('blob:https://web.whatsapp.com/1');", web(activity).getLastLoadedUrl());

        activity.onBackPressed();
        assertEquals("javascript:back();", web(activity).getLastLoadedUrl());
    }

    @Test
    public void backRunsScriptAndSecondCallWithinDelayExits() {
        whatscan activity = start();
        activity.onBackPressed();
        assertEquals("javascript: goback_ifawailable(); ", web(activity).getLastLoadedUrl());

        activity.No_Popup_left_goback();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        activity.No_Popup_left_goback();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.No_Popup_left_goback();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blobDownloadIsSavedToDownloadsWithNotification() throws Exception {
        // As on a device, Downloads lies in external storage (Robolectric puts the two apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        whatscan activity = start();
        String blob = "blob:https://web.whatsapp.com/3f1c-77";
        web(activity).getDownloadListener().onDownloadStart(blob, "", "", "image/png", 4);
        String script = web(activity).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:var DTU = \"" + blob + "\";"));
        assertFalse(script.contains("REPLACE_HERE_BLOB_NEW_URL"));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        activity.createAndSaveFileFromBase64Url("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertFalse(downloads.exists() && downloads.list().length > 0);

        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d+\\.png"));
        assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(85851);
        assertEquals("File Downloaded", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("com.syvovel.teamx.mypackage.provider", open.getData().getAuthority());
        assertEquals("image/*", open.getType());
    }

    @Test
    public void pageMicrophoneAndCameraRequestsAreGrantedOnConsent() {
        whatscan activity = start();
        WebChromeClient chrome = web(activity).getWebChromeClient();

        PageRequest microphone = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(microphone);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertNull(microphone.granted);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, microphone.granted);

        PageRequest camera = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(11, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(11, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, camera.granted);
    }

    @Test
    public void fileInputOpensChooserForResult() {
        whatscan activity = start();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
            }
        };

        assertTrue(chrome.onShowFileChooser(activity.webView, callback, new FileInput()));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(activity.webView, callback, new FileInput()));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastShowsPageText() {
        whatscan activity = start();
        activity.toast("Message from the page");
        assertEquals("Message from the page", ShadowToast.getTextOfLatestToast());
    }
}
