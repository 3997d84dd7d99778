/*
 * Robolectric tests that start a separate Java process running stubs/BackendStandIn.java, point
 * the app's backend_url setting at the address it prints, and collect each later line it prints
 * into calls. Each test starts MainActivity through startApp, which waits for a new "update" line
 * and, when the last line contains "true", also for an alert dialog. The assertions check those
 * recorded lines, the backend_state preferences and the update dialog's title, text, cancel
 * behaviour and Download button.
 */
package com.talvetix;

import static com.talvetix.TestMedia.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Telemetry and the update check, against stubs/BackendStandIn.java on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * Passed to the process as the release link, so tests can compare it with the intent the
     * Download button starts.
     */
    private static final String DOWNLOAD_URL = "http://127.0.0.1/talvetix-2.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preference file names the app reads: "settings" for user settings and "backend_state"
     * for the installation id, registration flag and last heartbeat.
     */
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    private final SharedPreferences state = app.getSharedPreferences("backend_state", Context.MODE_PRIVATE);
    /**
     * Copy-on-write, because the reader thread appends lines while the test thread reads them.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private Process standIn;
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() {
        // Stops the process and the current activity after each test.
        standIn.destroy();
        screen.pause().stop();
    }

    @Test
    public void startRegistersTheInstallThenShowsTheNewerRelease() throws Exception {
        startStandIn(1);
        AlertDialog dialog = startApp();
        // The first recorded line must be the install call carrying the id the app stored, and the
        // next line checks that it ended with an ok reply.
        assertTrue(calls.get(0).startsWith("install installation_id=" + state.getString("installation_id", "")));
        assertTrue(calls.get(0).endsWith("{\"ok\":true}"));
        assertTrue(state.getBoolean("registered", false));
        assertEquals("Update 2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("Faster queue", shadowOf(dialog).getMessage().toString());
        // minCode 1 is below release code 2, so the update is optional and the dialog can be
        // cancelled.
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(DOWNLOAD_URL, open.getDataString());
    }

    @Test
    public void heartbeatGoesAtMostOncePerDay() throws Exception {
        startStandIn(1);
        startApp();
        startApp();
        assertEquals(0, count("heartbeat"));
        // 25 × 3,600,000 ms = 90,000,000 ms, which is 25 hours ago, so the next start is due a
        // heartbeat. Across three starts, install is sent only once.
        state.edit().putLong("last_heartbeat", System.currentTimeMillis() - 25L * 3_600_000L).apply();
        startApp();
        assertEquals(1, count("heartbeat installation_id=" + state.getString("installation_id", "")));
        assertEquals(1, count("install"));
    }

    @Test
    public void analyticsOffSendsNothingAndNoInstallationId() throws Exception {
        startStandIn(1);
        settings.edit().putBoolean("analytics_enabled", false).apply();
        startApp();
        // With analytics off, the update check is the only call; it carries an empty
        // installation_id and no id is stored.
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("update version_code=1 installation_id= ->"));
        assertFalse(state.contains("installation_id"));

        // Switching to Settings and tapping the switch turns analytics on, which sends install and
        // saves the setting as true.
        TestMedia.find(screen.get().getWindow().getDecorView(), "Settings").performClick();
        TestMedia.find(screen.get().getWindow().getDecorView(), "Share anonymous").performClick();
        await(() -> count("install") == 1);
        assertTrue(settings.getBoolean("analytics_enabled", false));
    }

    @Test
    public void requiredUpdateCannotBeDismissed() throws Exception {
        // minCode 2 equals the release code, so the update is required: it cannot be cancelled,
        // Later is GONE, and Download leaves the dialog showing.
        startStandIn(2);
        AlertDialog dialog = startApp();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
    }

    /** Starts the stand-in as the README does, with release 2.0 and the given lowest version. */
    private void startStandIn(int minCode) throws Exception {
        // The java launcher of the running JVM, which runs the single source file directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        standIn = new ProcessBuilder(java, "stubs/BackendStandIn.java", "0", "2", "2.0",
            "Faster queue", DOWNLOAD_URL, "abc123", String.valueOf(minCode)).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        // The first line reads "listening on <address>", and the address becomes backend_url
        // before the app starts.
        String address = out.readLine().replace("listening on ", "");
        settings.edit().putString("backend_url", address).apply();
        // Every later line is collected on a background thread for the life of the process.
        new Thread(() -> out.lines().forEach(calls::add)).start();
    }

    /** Starts MainActivity and waits for its update check; the update dialog, if one shows. */
    private AlertDialog startApp() throws Exception {
        // Counted before the start, so the wait below needs a new update line.
        int updates = count("update");
        // The permission is granted first, so onCreate does not request it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The previous activity is stopped so that only one activity is started at a time.
        if (screen != null) screen.pause().stop();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> count("update") > updates);
        // The dialog returned is null when no dialog was shown.
        await(() -> !calls.get(calls.size() - 1).contains("true") || ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private int count(String prefix) {
        int count = 0;
        for (String call : calls) if (call.startsWith(prefix)) count++;
        return count;
    }
}
