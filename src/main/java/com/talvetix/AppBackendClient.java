/*
 * Talks to the app backend on one background thread. It registers the installation and then sends
 * at most one heartbeat per day while analytics is on. It also asks the server whether a newer
 * build exists. start queues telemetry and then the update check, so they run in that order, while
 * heartbeat and analyticsPreferenceChanged queue only telemetry. Registration, heartbeat time and
 * the installation id persist in the backend_state preferences, and the analytics switch and
 * server address come from settings. Network and parse errors are swallowed, so a failed call is
 * simply tried again on the next trigger.
 */
package com.talvetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppBackendClient {
    private static final String API = "https://backend.example/api/v1/";
    /**
     * This is 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the minimum gap between heartbeats
     * once the installation is registered.
     */
    private static final long HEARTBEAT_INTERVAL = 24L * 60L * 60L * 1000L;

    interface UpdateListener {
        void onUpdate(UpdateInfo info);
    }

    static final class UpdateInfo {
        final boolean required;
        final int versionCode;
        final String versionName;
        final String releaseNotes;
        final String downloadUrl;
        final String sha256;

        UpdateInfo(boolean required, int versionCode, String versionName, String releaseNotes,
                   String downloadUrl, String sha256) {
            this.required = required;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.releaseNotes = releaseNotes;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
        }
    }

    private final Context context;
    private final SharedPreferences settings;
    private final SharedPreferences state;
    /**
     * One thread runs all work in the order it was submitted, so telemetry's preference reads and
     * writes never overlap. After shutdown the executor rejects new tasks, so start and heartbeat
     * calls made then throw from execute.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    AppBackendClient(Context context) {
        // Keeping the application context means the client does not hold a passed-in activity
        // alive.
        this.context = context.getApplicationContext();
        this.settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.state = context.getSharedPreferences("backend_state", Context.MODE_PRIVATE);
    }

    void start(UpdateListener listener) {
        worker.execute(() -> {
            sendTelemetryIfDue();
            checkForUpdate(listener);
        });
    }

    void heartbeat() {
        worker.execute(this::sendTelemetryIfDue);
    }

    void analyticsPreferenceChanged(boolean enabled) {
        // Turning analytics off queues nothing, and any later telemetry run returns at the
        // analyticsEnabled check.
        if (enabled) worker.execute(this::sendTelemetryIfDue);
    }

    void shutdown() {
        worker.shutdownNow();
    }

    private boolean analyticsEnabled() {
        // Analytics counts as on when the user has never set the preference.
        return settings.getBoolean("analytics_enabled", true);
    }

    /** The "backend_url" setting points the client at another server, such as a stand-in. */
    private String api() {
        return settings.getString("backend_url", API);
    }

    private String installationId() {
        String id = state.getString("installation_id", "");
        // A missing or malformed id is replaced by a fresh random UUID and stored, which keeps the
        // id stable across runs. Any value whose length is not 36, the length of a UUID's text
        // form, counts as malformed.
        if (id == null || id.length() != 36) {
            id = UUID.randomUUID().toString();
            state.edit().putString("installation_id", id).apply();
        }
        return id;
    }

    private void sendTelemetryIfDue() {
        if (!analyticsEnabled()) return;
        long now = System.currentTimeMillis();
        boolean installed = state.getBoolean("registered", false);
        long lastBeat = state.getLong("last_heartbeat", 0L);
        // An unregistered install always posts, and a registered one posts only after a full
        // interval. For example, with the last beat at 10:00 yesterday and now 09:59 today, the
        // difference is under 24 h and the method returns early.
        if (installed && now - lastBeat < HEARTBEAT_INTERVAL) return;

        try {
            JSONObject payload = devicePayload();
            // Until the first success the payload goes to install, and after that to heartbeat.
            JSONObject response = postJson(api() + (installed ? "heartbeat" : "install"), payload);
            // State advances only when the server answers with ok set to true. A rejected or
            // failed call leaves registration and the timestamp unchanged, so the post is repeated
            // on the next trigger.
            if (response.optBoolean("ok", false)) {
                state.edit().putBoolean("registered", true).putLong("last_heartbeat", now).apply();
            }
        } catch (Exception ignored) {
            // Telemetry failures are ignored.
        }
    }

    private void checkForUpdate(UpdateListener listener) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // getLongVersionCode exists only from API 28. The cast to int keeps its low 32 bits,
            // which hold versionCode.
            int versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            // The installation id is sent only while analytics is on, and otherwise the parameter
            // goes out empty.
            String endpoint = api() + "update?version_code=" + versionCode +
                    "&installation_id=" + URLEncoder.encode(
                            analyticsEnabled() ? installationId() : "",
                            StandardCharsets.UTF_8.name());
            JSONObject response = getJson(endpoint);
            if (!response.optBoolean("update_available", false)) return;
            // Missing response fields fall back to defaults, and version_code falls back to the
            // installed build's code.
            UpdateInfo info = new UpdateInfo(
                    response.optBoolean("required", false),
                    response.optInt("version_code", versionCode),
                    response.optString("version_name", ""),
                    response.optString("release_notes", ""),
                    response.optString("download_url", ""),
                    response.optString("sha256", ""));
            // An update without a download URL is dropped. The listener is called on the worker
            // thread, not the main thread.
            if (!info.downloadUrl.isEmpty()) listener.onUpdate(info);
        } catch (Exception ignored) {
            // Update check failures are ignored.
        }
    }

    private JSONObject devicePayload() throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
        JSONObject payload = new JSONObject();
        payload.put("installation_id", installationId());
        payload.put("version_code", versionCode);
        payload.put("version_name", packageInfo.versionName == null ? "" : packageInfo.versionName);
        // trim drops the stray space when either MANUFACTURER or MODEL is empty.
        payload.put("device_model", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        payload.put("android_version", Build.VERSION.RELEASE);
        return payload;
    }

    private static JSONObject postJson(String endpoint, JSONObject payload) throws Exception {
        HttpURLConnection conn = open(endpoint);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        // Declaring the exact length up front sends the body without chunked encoding and without
        // buffering it all first.
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        return readResponse(conn);
    }

    private static JSONObject getJson(String endpoint) throws Exception {
        HttpURLConnection conn = open(endpoint);
        conn.setRequestMethod("GET");
        return readResponse(conn);
    }

    private static HttpURLConnection open(String endpoint) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        conn.setConnectTimeout(7000);
        conn.setReadTimeout(7000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "TalveTix-Android");
        return conn;
    }

    private static JSONObject readResponse(HttpURLConnection conn) throws Exception {
        int status = conn.getResponseCode();
        // For a non-2xx status the body is read from the error stream. The status is turned into
        // an exception only after the body has been drained and the connection closed.
        InputStream stream = status >= 200 && status < 300
                ? conn.getInputStream()
                : conn.getErrorStream();
        if (stream == null) throw new IllegalStateException("Empty backend response");
        // Lines are joined without separators. This leaves valid JSON intact, because raw newlines
        // can only appear between tokens.
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) response.append(line);
        } finally {
            conn.disconnect();
        }
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("Backend status " + status);
        }
        return new JSONObject(response.toString());
    }
}
