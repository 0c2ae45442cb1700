package com.syvovel.teamx.Whatsweb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syvovel.teamx.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check at whatscan's start, against a server on this machine at the update_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatscanUpdateTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private void serve(final String document) throws IOException {
        URL address = new URL(RuntimeEnvironment.getApplication().getString(R.string.update_url));
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext(address.getPath(), new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = document.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts whatscan as Android does and waits until its update check has ended. */
    private static whatscan startAndCheck() throws InterruptedException {
        whatscan activity = Robolectric.buildActivity(whatscan.class).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("UpdateChecker".equals(thread.getName())) thread.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertNothingChanged(whatscan activity) {
        assertSame(activity.progressDialog, ShadowDialog.getLatestDialog());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getAll().isEmpty());
    }

    @Test
    public void newerVersionOffersUpdateAndServedScriptAppliesFromNextStart() throws Exception {
        serve("{\"versionCode\": 2, \"JS_Goback\": \"served_back();\"}");
        whatscan first = startAndCheck();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update available", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(first).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.syvovel.teamx"), store.getData());
        first.onBackPressed();
        assertEquals("javascript: goback_ifawailable(); ", shadowOf(first.webView).getLastLoadedUrl());

        whatscan next = startAndCheck();
        next.onBackPressed();
        assertEquals("javascript:served_back();", shadowOf(next.webView).getLastLoadedUrl());
    }

    @Test
    public void installedVersionShowsNoAlert() throws Exception {
        serve("{\"versionCode\": 1}");
        assertNothingChanged(startAndCheck());
    }

    @Test
    public void noServerOrNoUpdateDocumentChangesNothing() throws Exception {
        assertNothingChanged(startAndCheck());

        serve("<html>not an update document</html>");
        assertNothingChanged(startAndCheck());
    }
}
