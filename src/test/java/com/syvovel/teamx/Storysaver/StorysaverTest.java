package com.syvovel.teamx.Storysaver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.syvovel.teamx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class StorysaverTest {
    private static final String WHATSAPP = "WhatsApp/Media/.Statuses/";
    private static final String GB_WHATSAPP = "GBWhatsApp/Media/.Statuses/";

    private static File makeFile(String path, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    /** A real picture: Robolectric's image decoder fails on bytes that are none. */
    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Storysaver startGranted() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(Storysaver.class).setup().get();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String latestAlertTitle() {
        return shadowOf(latestAlert()).getTitle().toString();
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertSettingsOpened(Storysaver activity) {
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.syvovel.teamx"), settings.getData());
    }

    private static int rowFor(Storysaver activity, File file) {
        for (int i = 0; i < activity.statuses.size(); i++) {
            if (activity.statuses.get(i).getPath().equals(file.getAbsolutePath())) return i;
        }
        throw new AssertionError("no row for " + file);
    }

    private static int videoIndicator(Storysaver activity, int position) {
        View row = activity.listView.getAdapter().getView(position, null, activity.listView);
        return row.findViewById(R.id.ll_of_image_2).getVisibility();
    }

    @Test
    public void listsJpgAndMp4OfBothFoldersWithVideoIndicator() throws Exception {
        File photo = makeFile(WHATSAPP + "a.jpg", jpeg());
        File video = makeFile(WHATSAPP + "CLIP.MP4", new byte[]{2});
        File gbPhoto = makeFile(GB_WHATSAPP + "b.JPG", jpeg());
        makeFile(WHATSAPP + "notes.txt", new byte[]{4});
        makeFile(GB_WHATSAPP + "x.jpeg", new byte[]{5});

        Storysaver activity = startGranted();

        assertEquals(3, activity.listView.getAdapter().getCount());
        assertEquals(View.GONE, videoIndicator(activity, rowFor(activity, photo)));
        assertEquals(View.VISIBLE, videoIndicator(activity, rowFor(activity, video)));
        assertEquals(View.GONE, videoIndicator(activity, rowFor(activity, gbPhoto)));
    }

    @Test
    public void noStatusAlertWhenFoldersAreMissingEmptyOrHoldNoStatus() throws Exception {
        Storysaver missing = startGranted();
        assertEquals("No Status Found !", latestAlertTitle());
        assertNull(missing.listView.getAdapter());

        new File(Environment.getExternalStorageDirectory(), WHATSAPP).mkdirs();
        new File(Environment.getExternalStorageDirectory(), GB_WHATSAPP).mkdirs();
        ShadowAlertDialog.reset();
        Storysaver empty = startGranted();
        assertEquals("No Status Found !", latestAlertTitle());
        assertNull(empty.listView.getAdapter());

        // A readable folder with no .jpg or .mp4 has no status; permission is not in question.
        makeFile(WHATSAPP + ".nomedia", new byte[]{4});
        ShadowAlertDialog.reset();
        Storysaver noStatus = startGranted();
        assertEquals("No Status Found !", latestAlertTitle());
        clickOk(latestAlert());
        assertNull(shadowOf(noStatus).getNextStartedActivity());
    }

    @Test
    public void tapCopiesFileByteForByteAndAsksForMediaScan() throws Exception {
        byte[] content = new byte[2500];
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        makeFile(GB_WHATSAPP + "s.jpg", content);
        Storysaver activity = startGranted();

        activity.listView.performItemClick(null, 0, 0);

        File copy = new File(Environment.getExternalStorageDirectory(), "Whatsapp Status/s.jpg");
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        assertEquals("Status saved to \"Phone Memory/Whatsapp status\" !", ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());
    }

    @Test
    public void howItWorksShowsAlertAndUpFinishes() {
        Storysaver activity = startGranted();

        shadowOf(activity).clickMenuItem(R.id.Story_Saver);
        assertEquals("How it works ?", latestAlertTitle());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionAskedAtStartAndGrantLoadsStatuses() throws Exception {
        makeFile(WHATSAPP + "a.jpg", jpeg());
        Storysaver activity = Robolectric.buildActivity(Storysaver.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertNull(activity.listView.getAdapter());

        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, activity.listView.getAdapter().getCount());
    }

    @Test
    public void finalDenialLeavesListEmptyAndSettingsReturnChecksAgain() throws Exception {
        makeFile(WHATSAPP + "a.jpg", jpeg());
        ActivityController<Storysaver> controller = Robolectric.buildActivity(Storysaver.class).setup();
        Storysaver activity = controller.get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Another helper's request code, or another permission under this code, is not this helper's answer.
        activity.onRequestPermissionsResult(11, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(activity.listView.getAdapter());

        activity.onRequestPermissionsResult(10, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(activity.listView.getAdapter());
        clickOk(latestAlert());
        assertSettingsOpened(activity);

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.pause().resume();
        assertEquals(1, activity.listView.getAdapter().getCount());
    }

    @Test
    public void rationaleIsShownBeforeTheRequest() {
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Storysaver activity = Robolectric.buildActivity(Storysaver.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        clickOk(latestAlert());
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void removeDropsRowFromActivityList() throws Exception {
        makeFile(WHATSAPP + "a.jpg", jpeg());
        makeFile(WHATSAPP + "b.mp4", new byte[]{2});
        Storysaver activity = startGranted();
        StatusItem first = activity.statuses.get(0);

        activity.adapter.remove(first);

        assertEquals(1, activity.statuses.size());
        assertEquals(1, activity.adapter.getCount());
        assertTrue(!activity.statuses.contains(first));
    }
}
