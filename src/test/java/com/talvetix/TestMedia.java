/*
 * Serves a generated clip and an HTML page from an HttpServer on a free loopback port, and holds
 * the polling and view-search helpers that the Robolectric tests share. CLIP is built once per JVM
 * by running ffmpeg, so ffmpeg must be on the PATH. Each test owns one instance and closes it,
 * which also releases any response held by the stall latch.
 */
package com.talvetix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The tests' own server on 127.0.0.1: /clip.mp4 is a short clip that ffmpeg makes, with byte
 * ranges; /page.html is no media. While stalled, a whole-file request stops after half the clip.
 */
final class TestMedia implements AutoCloseable {
    /**
     * Built once when the class loads; if ffmpeg fails, the class cannot initialise and every test
     * that uses it errors.
     */
    static final byte[] CLIP = makeClip();
    /**
     * Each Range header received, written by server threads while the test reads the list.
     */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * One-shot: once close counts it down, no later response waits.
     */
    final CountDownLatch stall = new CountDownLatch(1);
    volatile boolean stalling;
    private final HttpServer server;

    TestMedia() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so a stalled response does not hold up later requests such as a resume; the
        // default executor runs handlers one at a time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html><body>No media here</body></html>".getBytes());
            }
        });
        server.createContext("/clip.mp4", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // For bytes=1000-, from is 1000, and the reply is a 206 with CLIP.length - 1000 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                ranges.add(range);
                exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (CLIP.length - 1) + "/" + CLIP.length);
            }
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(range == null ? 200 : 206, CLIP.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only a whole-file request made while stalling stops at the middle; otherwise
                // half equals from, nothing is written first and nothing waits.
                int half = range == null && stalling ? CLIP.length / 2 : from;
                out.write(CLIP, from, half - from);
                out.flush();
                // Blocks until close; meanwhile the client has only half of the declared length.
                if (half > from) stall.await();
                out.write(CLIP, half, CLIP.length - half);
            } catch (Exception ignored) {
                // The download was ended while the server waited.
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Released first, so handlers blocked on the latch end before the server stops.
        stall.countDown();
        server.stop(0);
    }

    /** Points the backend at a closed port of this machine, with analytics off. */
    static void offline(Context context) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("backend_url", "http://127.0.0.1:1/").putBoolean("analytics_enabled", false)
            .apply();
    }

    /** Runs the main looper until the condition holds, for a minute at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 1200 rounds of 50 ms give about a minute.
        for (int i = 0; i < 1200; i++) {
            // Idling first runs posted main-thread work, so the condition sees its results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The first visible view under root whose text or hint starts with the given text. */
    static TextView find(View root, String text) {
        // A hidden view is skipped together with all its children.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && (((TextView) root).getText().toString().startsWith(text)
                || String.valueOf(((TextView) root).getHint()).startsWith(text))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static byte[] makeClip() {
        try {
            File clip = File.createTempFile("clip", ".mp4");
            // Makes a two-second test pattern with a sine tone, cut to the shorter input; -y
            // overwrites the empty temp file.
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest", clip.getPath())
                .inheritIO().start();
            if (ffmpeg.waitFor() != 0) throw new IllegalStateException("ffmpeg failed");
            return Files.readAllBytes(clip.toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
