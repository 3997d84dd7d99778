/*
 * Drives the yt-dlp program as a child process for three jobs: reading its version, reading one
 * link's metadata as JSON, and downloading one link with a preset. Each job runs on a worker from
 * a cached thread pool, and its listener is called on that worker. run starts the process with
 * stderr merged into stdout, passes each line to an optional handler and returns the exit code. A
 * download registers its process under its id in running, so pause and cancel can store a reason
 * in stopReasons and destroy it; download then reads that reason to pick which listener method
 * ends the job.
 */
package com.talvetix;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Runs the yt-dlp program as a child process. Every call works on the engine's own threads, and
 * listeners are called there too.
 */
final class DownloadEngine {
    /**
     * Matches --newline progress lines such as "[download]  42.5% of 10MiB ETA 01:05": group 1 is
     * the percent and group 2 the ETA, which stays null when the line does not end in digits and
     * colons.
     */
    private static final Pattern PROGRESS = Pattern.compile(
        "\\[download\\]\\s+([0-9.]+)%.*?(?:ETA ([0-9:]+))?$");

    /**
     * Called once, on a worker thread, with the first line yt-dlp prints for --version, or with a
     * message when that fails.
     */
    interface InitListener {
        void onReady(String status);
        void onError(String message);
    }

    interface AnalyzeListener {
        void onSuccess(MediaMeta meta);
        void onError(String message);
    }

    /**
     * Each download ends in exactly one of onComplete, onPaused, onCancelled or onError;
     * onDuration and onProgress can come any number of times before that.
     */
    interface DownloadListener {
        void onDuration(String duration);
        void onProgress(float percent, long etaSeconds, String status);
        void onComplete(File file);
        void onPaused();
        void onCancelled();
        void onError(String message);
    }

    /**
     * title is "" when the JSON lacks it, and the other fields are "" when their keys are missing,
     * null or empty.
     */
    static final class MediaMeta {
        final String title;
        final String creator;
        final String duration;
        final String thumbnailUrl;

        MediaMeta(String title, String creator, String duration, String thumbnailUrl) {
            this.title = title;
            this.creator = creator;
            this.duration = duration;
            this.thumbnailUrl = thumbnailUrl;
        }
    }

    /**
     * Folder where finished files are written.
     */
    private final File downloads;
    /**
     * Parent of one temp folder per job id, which holds a job's unfinished pieces until
     * discardPartial removes them.
     */
    private final File partials;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Holds only download processes, because only download passes a non-null id to run; each entry
     * is removed when its run ends.
     */
    private final Map<String, Process> running = new ConcurrentHashMap<>();
    /** Why a job's process was ended: "pause" or "cancel". A job ended by neither has failed. */
    private final Map<String, String> stopReasons = new ConcurrentHashMap<>();

    DownloadEngine(Context context) {
        // The folder that res/xml/file_paths shares through the FileProvider.
        downloads = new File(context.getFilesDir(), "downloads");
        partials = new File(context.getCacheDir(), "partial");
    }

    /**
     * MainActivity offers 1 up to this many simultaneous downloads.
     */
    static int supportedConcurrentDownloads() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    void initialize(InitListener listener) {
        workers.execute(() -> {
            try {
                List<String> lines = new ArrayList<>();
                // A non-zero exit or no output at all counts as failure. The exception, like a
                // failure to start the program, ends in the catch below and is reported through
                // onError.
                if (run(null, lines, null, "--version") != 0 || lines.isEmpty()) {
                    throw new IllegalStateException("exit without a version");
                }
                listener.onReady(lines.get(0));
            } catch (Exception e) {
                listener.onError("The download engine could not start: " + e.getMessage());
            }
        });
    }

    void analyze(String url, AnalyzeListener listener) {
        workers.execute(() -> {
            List<String> lines = new ArrayList<>();
            try {
                int exit = run(null, lines, null, "-J", "--no-playlist", url);
                String json = "";
                // The output may hold warning lines as well as the JSON, since stderr is merged
                // in, so the last line that starts with "{" is taken as the JSON document.
                for (String line : lines) if (line.startsWith("{")) json = line;
                if (exit != 0 || json.isEmpty()) {
                    listener.onError(failure(lines, exit));
                    return;
                }
                JSONObject info = new JSONObject(json);
                // creator is the uploader, or the channel when the uploader is missing or empty,
                // or "" when both are.
                listener.onSuccess(new MediaMeta(
                    info.optString("title", ""),
                    text(info, "uploader", text(info, "channel", "")),
                    text(info, "duration_string", ""),
                    text(info, "thumbnail", "")));
            } catch (Exception e) {
                // A JSON parse error or a failed start reports the last ERROR line seen, or
                // "yt-dlp exited with code -1".
                listener.onError(failure(lines, -1));
            }
        });
    }

    void download(String id, String url, String preset, DownloadListener listener) {
        workers.execute(() -> {
            // The two -O templates print "duration ..." before downloading and "file <path>" after
            // the final move, and the line handler below keys on those prefixes. "-P temp:" keeps
            // partial pieces in this job's own folder.
            List<String> args = new ArrayList<>(Arrays.asList("--no-playlist", "--newline",
                "--progress", "-O", "video:duration %(duration_string)s",
                "-O", "after_move:file %(filepath)s", "-P", downloads.getAbsolutePath(),
                "-P", "temp:" + partialFolder(id).getAbsolutePath(),
                // The preset in the name keeps one preset's files from being taken, and
                // converted away, by another's.
                "-o", "%(title)s [%(id)s] " + preset + ".%(ext)s"));
            // "audio_mp3_192" gives 192K and "audio_mp3_128" gives 128K. Plain "audio_mp3", or any
            // other name with that prefix, gives 320K.
            if (preset.startsWith("audio_mp3")) {
                String rate = preset.equals("audio_mp3_192") ? "192K"
                    : preset.equals("audio_mp3_128") ? "128K" : "320K";
                args.addAll(Arrays.asList("-f", "ba/b", "-x", "--audio-format", "mp3",
                    "--audio-quality", rate));
            } else {
                // "video_1080" gives the format "bv*[height<=?1080]+ba/b": the best video no
                // taller than 1080 (the ? also accepts an unknown height) merged with the best
                // audio, or else the best single file.
                String height = preset.replace("video_", "");
                args.addAll(Arrays.asList("-f", "bv*[height<=?" + height + "]+ba/b",
                    "--merge-output-format", "mp4"));
            }
            args.add(url);
            List<String> lines = new ArrayList<>();
            // A one-element array, because the lambda can only capture effectively final locals
            // but still has to record the final path.
            File[] file = new File[1];
            int exit;
            try {
                // The progress pattern is tried first. "duration NA" is skipped when the duration
                // is unknown. substring(9) drops "duration " and substring(5) drops "file ".
                exit = run(id, lines, line -> {
                    Matcher progress = PROGRESS.matcher(line);
                    if (progress.find()) {
                        listener.onProgress(Float.parseFloat(progress.group(1)),
                            seconds(progress.group(2)), line);
                    } else if (line.startsWith("duration ") && !line.equals("duration NA")) {
                        listener.onDuration(line.substring(9));
                    } else if (line.startsWith("file ")) {
                        file[0] = new File(line.substring(5));
                    }
                }, args.toArray(new String[0]));
            } catch (Exception e) {
                // Stored as an ERROR line so that failure() reports the exception message.
                exit = -1;
                lines.add("ERROR: " + e.getMessage());
            }
            // remove, not get, so no stale reason is left for a later run of the same id. A
            // recorded pause or cancel takes priority over the exit code.
            String reason = stopReasons.remove(id);
            if ("pause".equals(reason)) {
                listener.onPaused();
            } else if ("cancel".equals(reason)) {
                discardPartial(id);
                listener.onCancelled();
            } else if (exit == 0 && file[0] != null && file[0].isFile()) {
                discardPartial(id);
                listener.onComplete(file[0]);
            } else {
                listener.onError(failure(lines, exit));
            }
        });
    }

    void pause(String id) {
        stop(id, "pause");
    }

    void cancel(String id) {
        stop(id, "cancel");
    }

    /**
     * Deletes the files directly inside the job's temp folder and then the folder. If the folder
     * does not exist, listFiles returns null and nothing is deleted.
     */
    void discardPartial(String id) {
        File folder = partialFolder(id);
        File[] files = folder.listFiles();
        if (files != null) for (File file : files) file.delete();
        folder.delete();
    }

    /**
     * Destroys every process still registered and then interrupts the workers.
     */
    void shutdown() {
        for (Process process : running.values()) process.destroy();
        workers.shutdownNow();
    }

    private interface LineHandler {
        void onLine(String line);
    }

    /**
     * Does nothing when no process is registered for the id, either because the job has not
     * started or because it has ended, so no reason is stored to be read by a later run.
     */
    private void stop(String id, String reason) {
        Process process = running.get(id);
        if (process == null) return;
        stopReasons.put(id, reason);
        process.destroy();
    }

    private File partialFolder(String id) {
        return new File(partials, id);
    }

    /** Runs yt-dlp, collects its output lines and returns its exit code. */
    private int run(String id, List<String> lines, LineHandler handler, String... args)
            throws Exception {
        List<String> command = new ArrayList<>();
        command.add("yt-dlp");
        command.addAll(Arrays.asList(args));
        // stderr is merged so that ERROR lines reach lines and failure().
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Registered before reading so that pause and cancel can reach the process while it runs.
        if (id != null) running.put(id, process);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                if (handler != null) handler.onLine(line);
            }
            // Reached only once the output stream has ended. The exit code is then read.
            return process.waitFor();
        } finally {
            // In finally, so the id is unregistered even if reading fails.
            if (id != null) running.remove(id);
        }
    }

    /** yt-dlp's last ERROR line, or the exit code when it printed none. */
    private static String failure(List<String> lines, int exit) {
        // Walks backwards so that the last ERROR line is returned.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith("ERROR:")) return lines.get(i);
        }
        return "yt-dlp exited with code " + exit;
    }

    private static String text(JSONObject info, String key, String fallback) {
        // isNull is true for a missing key and for a JSON null, so a null value gives the fallback
        // rather than the text "null".
        String value = info.isNull(key) ? "" : info.optString(key, "");
        return value.isEmpty() ? fallback : value;
    }

    /** "01:05" gives 65; a missing or unknown ETA gives 0. */
    private static long seconds(String eta) {
        if (eta == null) return 0L;
        long total = 0L;
        // "1:02:03" gives (1 × 60 + 2) × 60 + 3 = 3723.
        for (String part : eta.split(":")) total = total * 60L + Long.parseLong(part);
        return total;
    }
}
