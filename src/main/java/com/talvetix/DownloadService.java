/*
 * Runs a foreground service that keeps an in-memory download queue, hands jobs to DownloadEngine
 * up to a configured concurrency limit, and mirrors each job's state into per-job and summary
 * notifications. The static helpers start the service with an action intent, and onStartCommand
 * turns each intent into a change to the queue. Engine callbacks are posted to the main-thread
 * Handler, so jobs, waiting and the outcome fields are changed only on the main looper. After each
 * change, publishState copies the jobs into an immutable QueueSnapshot, stores it statically and
 * pushes it to registered listeners, and it stops the service once no jobs remain.
 */
package com.talvetix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DownloadService extends Service {
    /**
     * Intent extra keys written by the static helpers and read back by Job and onStartCommand;
     * EXTRA_OPEN_QUEUE is package-visible because it is put on the MainActivity intent in
     * openQueueIntent.
     */
    private static final String EXTRA_JOB_ID = "job_id";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CREATOR = "creator";
    private static final String EXTRA_DURATION = "duration";
    private static final String EXTRA_THUMBNAIL = "thumbnail";
    private static final String EXTRA_PRESET = "preset";
    static final String EXTRA_OPEN_QUEUE = "open_download_queue";

    /**
     * Actions dispatched in onStartCommand; every action other than ENQUEUE and REFRESH is treated
     * as a per-job control that needs EXTRA_JOB_ID.
     */
    private static final String ACTION_ENQUEUE = "com.talvetix.download.ENQUEUE";
    private static final String ACTION_PAUSE = "com.talvetix.download.PAUSE";
    private static final String ACTION_RESUME = "com.talvetix.download.RESUME";
    private static final String ACTION_CANCEL = "com.talvetix.download.CANCEL";
    private static final String ACTION_REFRESH = "com.talvetix.download.REFRESH";

    private static final String CHANNEL_ID = "talvetix_downloads";
    /**
     * Per-job ids from notificationId lie in 2000..6095, so they never equal this summary id.
     */
    private static final int SUMMARY_NOTIFICATION_ID = 1200;
    /**
     * Static so UI code can subscribe without binding; copy-on-write lets publishState iterate
     * while listeners add or remove themselves.
     */
    private static final CopyOnWriteArraySet<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * Last published state, replayed to each new listener in addListener; volatile because
     * publishState writes it on the main thread while addListener may read it from another thread.
     */
    private static volatile QueueSnapshot latestSnapshot =
        new QueueSnapshot(new ArrayList<JobSnapshot>(), "", false);

    interface Listener {
        void onQueueChanged(QueueSnapshot snapshot);
    }

    /**
     * DOWNLOADING, PAUSING and CANCELLING all hold an engine slot and count in runningCount;
     * WAITING and PAUSED do not.
     */
    enum State { WAITING, DOWNLOADING, PAUSING, PAUSED, CANCELLING }

    /**
     * Copy of one Job's fields taken in publishState, so listeners never hold the mutable Job that
     * the main thread keeps updating.
     */
    static final class JobSnapshot {
        final String id;
        final String url;
        final String title;
        final String creator;
        final String duration;
        final String thumbnailUrl;
        final String preset;
        final State state;
        final float progress;
        final long etaSeconds;

        JobSnapshot(Job job) {
            id = job.id;
            url = job.url;
            title = job.title;
            creator = job.creator;
            duration = job.duration;
            thumbnailUrl = job.thumbnailUrl;
            preset = job.preset;
            state = job.state;
            progress = job.progress;
            etaSeconds = job.etaSeconds;
        }
    }

    /**
     * message and success carry the outcome of the latest enqueue, completion, error or
     * cancellation; publishState builds a fresh list for each snapshot, so the unmodifiable
     * wrapper is not changed afterwards.
     */
    static final class QueueSnapshot {
        final List<JobSnapshot> jobs;
        final String message;
        final boolean success;

        QueueSnapshot(List<JobSnapshot> jobs, String message, boolean success) {
            this.jobs = Collections.unmodifiableList(jobs);
            this.message = message;
            this.success = success;
        }
    }

    /**
     * Mutable queue entry owned by the service; its generated id keys the engine calls, the
     * control intents and the notification id.
     */
    private static final class Job {
        final String id = "talvetix-" + UUID.randomUUID();
        final String url;
        final String title;
        final String creator;
        String duration;
        final String thumbnailUrl;
        final String preset;
        State state = State.WAITING;
        float progress;
        long etaSeconds;
        /**
         * Wall-clock millis of the last progress-driven publishState, used to throttle progress
         * publishing to one every 500 ms.
         */
        long lastNotificationUpdate;
        /**
         * Set once by drainQueue and never reset, so metadata is requested at most once per job.
         */
        boolean durationRequested;

        /**
         * Missing extras fall back to defaults, so no field is null; an empty url makes
         * onStartCommand drop the job.
         */
        Job(Intent intent) {
            url = value(intent, EXTRA_URL, "");
            title = value(intent, EXTRA_TITLE, "Media download");
            creator = value(intent, EXTRA_CREATOR, "Unknown creator");
            duration = value(intent, EXTRA_DURATION, "");
            thumbnailUrl = value(intent, EXTRA_THUMBNAIL, "");
            preset = value(intent, EXTRA_PRESET, "video_1080");
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * jobs holds every live job in insertion order and is what snapshots and counts read; waiting
     * only orders the jobs waiting for a slot.
     */
    private final List<Job> jobs = new ArrayList<>();
    private final ArrayDeque<Job> waiting = new ArrayDeque<>();
    private DownloadEngine engine;
    private DownloadHistory history;
    private NotificationManager notifications;
    /**
     * False until the engine reports onReady; until then drainQueue starts nothing, so enqueued
     * jobs stay WAITING.
     */
    private boolean engineReady;
    /**
     * Outcome shown with the next snapshot; enqueue clears it and each removal path overwrites it.
     */
    private String lastMessage = "";
    private boolean lastSuccess;

    /**
     * The immediate replay runs on the caller's thread, so a new listener does not have to wait
     * for the next change.
     */
    static void addListener(Listener listener) {
        LISTENERS.add(listener);
        listener.onQueueChanged(latestSnapshot);
    }

    static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Uses startForegroundService, so the service must promote itself soon after, which
     * onStartCommand does before anything else.
     */
    static void enqueue(Context context, String url, DownloadEngine.MediaMeta meta, String preset) {
        ContextCompat.startForegroundService(context, new Intent(context, DownloadService.class)
            .setAction(ACTION_ENQUEUE)
            .putExtra(EXTRA_URL, url)
            .putExtra(EXTRA_TITLE, meta.title)
            .putExtra(EXTRA_CREATOR, meta.creator)
            .putExtra(EXTRA_DURATION, meta.duration)
            .putExtra(EXTRA_THUMBNAIL, meta.thumbnailUrl)
            .putExtra(EXTRA_PRESET, preset));
    }

    /**
     * Each control carries only the job id; sendControl drops a null or empty id without starting
     * the service.
     */
    static void pause(Context context, String jobId) { sendControl(context, ACTION_PAUSE, jobId); }
    static void resume(Context context, String jobId) { sendControl(context, ACTION_RESUME, jobId); }
    static void cancel(Context context, String jobId) { sendControl(context, ACTION_CANCEL, jobId); }

    /**
     * Reruns drainQueue in the service, which rereads the concurrency setting on every call.
     */
    static void refresh(Context context) {
        ContextCompat.startForegroundService(context,
            new Intent(context, DownloadService.class).setAction(ACTION_REFRESH));
    }

    private static void sendControl(Context context, String action, String jobId) {
        if (jobId == null || jobId.isEmpty()) return;
        ContextCompat.startForegroundService(context, new Intent(context, DownloadService.class)
            .setAction(action)
            .putExtra(EXTRA_JOB_ID, jobId));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Runs in onCreate so the channel exists before onStartCommand posts the foreground
        // notification to CHANNEL_ID.
        createNotificationChannel();
        history = new DownloadHistory(this);
        engine = new DownloadEngine(this);
        // Initialization reports back asynchronously; both outcomes are posted to the main thread
        // before touching state.
        engine.initialize(new DownloadEngine.InitListener() {
            @Override public void onReady(String status) {
                main.post(() -> {
                    engineReady = true;
                    // Jobs enqueued before the engine was ready are started here.
                    drainQueue();
                    publishState();
                });
            }

            @Override public void onError(String message) {
                main.post(() -> {
                    engineReady = false;
                    lastSuccess = false;
                    // Same code errorCode gives for engine messages; clearing engineReady stops
                    // drainQueue from starting further jobs.
                    lastMessage = "SMT-107";
                    publishState();
                });
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every entry point starts the service through startForegroundService, so each command
        // promotes it first; the placeholder text is replaced by publishState below, which instead
        // stops the service if the queue is empty.
        startForeground(SUMMARY_NOTIFICATION_ID, summaryNotification("Preparing downloads…"));
        // With no action there is nothing to apply, so the current state is just republished.
        if (intent == null || intent.getAction() == null) {
            publishState();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_ENQUEUE.equals(action)) {
            Job job = new Job(intent);
            // Accepted jobs join both lists and clear the previous outcome message.
            if (!job.url.isEmpty()) {
                jobs.add(job);
                waiting.addLast(job);
                lastMessage = "";
                lastSuccess = false;
                drainQueue();
            }
        } else if (ACTION_REFRESH.equals(action)) {
            drainQueue();
        } else {
            // Controls for ids that are no longer in jobs, because they finished or were removed,
            // are ignored.
            Job job = findJob(intent.getStringExtra(EXTRA_JOB_ID));
            if (job != null) {
                if (ACTION_PAUSE.equals(action)) pauseJob(job);
                else if (ACTION_RESUME.equals(action)) resumeJob(job);
                else if (ACTION_CANCEL.equals(action)) cancelJob(job);
            }
        }
        publishState();
        // The queue lives only in memory, and START_NOT_STICKY tells the system not to recreate
        // the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients follow the queue through the static listeners instead of binding.
        return null;
    }

    @Override
    public void onDestroy() {
        if (engine != null) engine.shutdown();
        super.onDestroy();
    }

    /**
     * Fills free slots from the front of waiting, then requests metadata for each job whose
     * duration is not a valid m:ss or h:mm:ss value. Example: with limit 2 and one DOWNLOADING
     * plus one PAUSING job, runningCount is 2, so no job starts even if three are waiting.
     */
    private void drainQueue() {
        if (!engineReady) return;
        int limit = configuredConcurrentDownloads();
        while (runningCount() < limit && !waiting.isEmpty()) {
            Job job = waiting.removeFirst();
            // Membership and state are checked again before a dequeued entry is started.
            if (jobs.contains(job) && job.state == State.WAITING) startJob(job);
        }
        for (Job job : jobs) {
            // Skips jobs whose duration is already valid or whose metadata was already requested.
            if (MediaDuration.isKnown(job.duration) || job.durationRequested) continue;
            job.durationRequested = true;
            engine.analyze(job.url, new DownloadEngine.AnalyzeListener() {
                @Override public void onSuccess(DownloadEngine.MediaMeta meta) {
                    main.post(() -> {
                        // Only fills the duration if the job still exists and no valid value, for
                        // example from onDuration, arrived meanwhile.
                        if (jobs.contains(job) && !MediaDuration.isKnown(job.duration)) {
                            job.duration = meta.duration;
                            publishState();
                        }
                    });
                }

                // Failures are ignored; because durationRequested stays true, the request is not
                // repeated.
                @Override public void onError(String message) { }
            });
        }
    }

    /**
     * Marks the job running and shows its notification before handing it to the engine;
     * onDuration, onProgress and onPaused each check that the job is still in jobs, since it may
     * have been removed in the meantime.
     */
    private void startJob(Job job) {
        job.state = State.DOWNLOADING;
        updateJobNotification(job);
        engine.download(job.id, job.url, job.preset, new DownloadEngine.DownloadListener() {
            @Override public void onDuration(String duration) {
                main.post(() -> {
                    // Overwrites any earlier duration, including one filled in from analyze.
                    if (jobs.contains(job)) job.duration = duration;
                });
            }

            @Override public void onProgress(float percent, long etaSeconds, String status) {
                main.post(() -> {
                    // Progress arriving after a pause or cancel was requested is dropped without
                    // publishing.
                    if (!jobs.contains(job) || job.state != State.DOWNLOADING) return;
                    // Keeps the bar from moving backwards: a stored 40 followed by a reported 12
                    // stays 40.
                    job.progress = Math.max(job.progress, percent);
                    job.etaSeconds = etaSeconds;
                    long now = System.currentTimeMillis();
                    // Publishes at most once per 500 ms, but a report of 100 or more always gets
                    // through; reports at 0, 200 and 600 ms after the last publish publish at 0
                    // and 600.
                    if (now - job.lastNotificationUpdate >= 500L || percent >= 100f) {
                        job.lastNotificationUpdate = now;
                        publishState();
                    }
                });
            }

            @Override public void onComplete(File file) {
                // completeJob removes the job and posts the completion notice.
                main.post(() -> completeJob(job, file));
            }

            @Override public void onPaused() {
                main.post(() -> {
                    if (!jobs.contains(job)) return;
                    // A cancel requested while the pause was pending still wins.
                    if (job.state == State.CANCELLING) {
                        // The download stopped as a pause, so its partial data is discarded
                        // explicitly before the job is removed.
                        engine.discardPartial(job.id);
                        removeCancelledJob(job);
                        return;
                    }
                    // PAUSED frees the slot, so the drainQueue call below can start the next
                    // waiting job.
                    job.state = State.PAUSED;
                    job.etaSeconds = 0L;
                    drainQueue();
                    publishState();
                });
            }

            @Override public void onCancelled() {
                main.post(() -> removeCancelledJob(job));
            }

            @Override public void onError(String message) {
                main.post(() -> {
                    // A failed job is removed outright instead of being kept in a failed state,
                    // and the engine message is reduced to a short code for the snapshot.
                    jobs.remove(job);
                    waiting.remove(job);
                    notifications.cancel(notificationId(job));
                    lastSuccess = false;
                    lastMessage = errorCode(message);
                    drainQueue();
                    publishState();
                });
            }
        });
    }

    private void pauseJob(Job job) {
        // Only a running download can be paused; PAUSING keeps the slot until the engine calls
        // onPaused.
        if (job.state != State.DOWNLOADING) return;
        job.state = State.PAUSING;
        engine.pause(job.id);
    }

    private void resumeJob(Job job) {
        // Only PAUSED jobs resume; the job goes to the front of waiting, so it takes the next free
        // slot ahead of newer jobs and stays WAITING until one is free.
        if (job.state != State.PAUSED) return;
        job.state = State.WAITING;
        waiting.addFirst(job);
        drainQueue();
    }

    private void cancelJob(Job job) {
        // A repeated cancel for a job already CANCELLING is ignored.
        if (job.state == State.CANCELLING) return;
        // Removed from waiting first so drainQueue cannot start it.
        waiting.remove(job);
        // A running job is removed only after the engine reports onCancelled, or onPaused for a
        // pause that was pending. WAITING and PAUSED jobs have no live download, so their partial
        // data is discarded and they are removed at once.
        if (job.state == State.DOWNLOADING || job.state == State.PAUSING) {
            job.state = State.CANCELLING;
            engine.cancel(job.id);
        } else {
            engine.discardPartial(job.id);
            removeCancelledJob(job);
        }
    }

    /**
     * Shared by both cancel paths; removing the job frees its slot before the queue is drained
     * again.
     */
    private void removeCancelledJob(Job job) {
        jobs.remove(job);
        waiting.remove(job);
        notifications.cancel(notificationId(job));
        lastSuccess = false;
        lastMessage = "Download cancelled";
        drainQueue();
        publishState();
    }

    private void completeJob(Job job, File file) {
        jobs.remove(job);
        waiting.remove(job);
        // Recorded in history before the notifications change; the timestamp is the completion
        // time.
        history.add(new DownloadHistory.Item(
            job.title,
            presetLabel(job.preset),
            file.getAbsolutePath(),
            System.currentTimeMillis(),
            job.creator,
            job.duration,
            job.thumbnailUrl));
        // The ongoing progress notification is cancelled, then a dismissable completion notice is
        // posted under the same id.
        notifications.cancel(notificationId(job));
        notifications.notify(notificationId(job), completedNotification(job, file.getName()));
        lastSuccess = true;
        // The file name becomes the outcome message, with success set.
        lastMessage = file.getName();
        drainQueue();
        publishState();
    }

    private void publishState() {
        List<JobSnapshot> snapshots = new ArrayList<>();
        for (Job job : jobs) snapshots.add(new JobSnapshot(job));
        QueueSnapshot snapshot = new QueueSnapshot(snapshots, lastMessage, lastSuccess);
        latestSnapshot = snapshot;
        for (Listener listener : LISTENERS) listener.onQueueChanged(snapshot);

        // An empty queue ends the service, and the foreground notification is removed with it.
        if (jobs.isEmpty()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else {
            notifications.notify(SUMMARY_NOTIFICATION_ID, summaryNotification(summaryText()));
            // Each job's notification is rebuilt on every publish, which is why onProgress
            // throttles its calls.
            for (Job job : jobs) updateJobNotification(job);
        }
    }

    private int runningCount() {
        int count = 0;
        for (Job job : jobs) {
            // CANCELLING and PAUSING count because the engine has not yet reported that the
            // download stopped.
            if (job.state == State.DOWNLOADING || job.state == State.PAUSING || job.state == State.CANCELLING) count++;
        }
        return count;
    }

    /**
     * Clamps the stored setting to 1..supported. Example: supported 3 gives fallback 2; a stored 5
     * becomes 3 and a stored 0 becomes 1.
     */
    private int configuredConcurrentDownloads() {
        int supported = DownloadEngine.supportedConcurrentDownloads();
        int fallback = Math.min(2, supported);
        int selected = getSharedPreferences("settings", MODE_PRIVATE)
            .getInt("simultaneous_downloads", fallback);
        return Math.max(1, Math.min(supported, selected));
    }

    private Job findJob(String jobId) {
        if (jobId == null) return null;
        for (Job job : jobs) if (jobId.equals(job.id)) return job;
        return null;
    }

    private String summaryText() {
        int active = 0, paused = 0, waitingCount = 0;
        for (Job job : jobs) {
            // Buckets match runningCount; example: one downloading, one paused and two waiting
            // jobs give "1 active • 1 paused • 2 queued".
            if (job.state == State.DOWNLOADING || job.state == State.PAUSING || job.state == State.CANCELLING) active++;
            else if (job.state == State.PAUSED) paused++;
            else waitingCount++;
        }
        StringBuilder text = new StringBuilder();
        if (active > 0) text.append(active).append(" active");
        if (paused > 0) appendCount(text, paused, "paused");
        if (waitingCount > 0) appendCount(text, waitingCount, "queued");
        return text.length() == 0 ? "Preparing downloads…" : text.toString();
    }

    private static void appendCount(StringBuilder text, int count, String label) {
        // The separator goes only between entries, never before the first.
        if (text.length() > 0) text.append(" • ");
        text.append(count).append(' ').append(label);
    }

    /**
     * Ongoing and silent, so frequent rebuilds do not alert; also posted by startForeground in
     * onStartCommand.
     */
    private Notification summaryNotification(String text) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tab_download)
            .setContentTitle("TalveTix downloads")
            .setContentText(text)
            .setContentIntent(openQueueIntent())
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build();
    }

    /**
     * Buttons follow the state: DOWNLOADING offers Pause and Cancel, PAUSED offers Resume and
     * Cancel, WAITING offers Cancel only, and PAUSING or CANCELLING show an indeterminate bar with
     * no buttons.
     */
    private void updateJobNotification(Job job) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tab_download)
            .setContentTitle(job.title)
            .setContentIntent(openQueueIntent())
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(true);

        if (job.state == State.DOWNLOADING) {
            // The rounded progress is clamped at 0 before it is passed to setProgress.
            builder.setContentText(Math.round(job.progress) + "% • " + presetLabel(job.preset))
                .setProgress(100, Math.max(0, Math.round(job.progress)), false)
                .addAction(android.R.drawable.ic_media_pause, "Pause", controlIntent(ACTION_PAUSE, job))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", controlIntent(ACTION_CANCEL, job));
        } else if (job.state == State.PAUSED) {
            builder.setContentText("Paused • " + presetLabel(job.preset))
                .setProgress(100, Math.max(0, Math.round(job.progress)), false)
                .addAction(android.R.drawable.ic_media_play, "Resume", controlIntent(ACTION_RESUME, job))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", controlIntent(ACTION_CANCEL, job));
        } else if (job.state == State.WAITING) {
            builder.setContentText("Waiting • " + presetLabel(job.preset))
                .setProgress(0, 0, true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", controlIntent(ACTION_CANCEL, job));
        } else {
            builder.setContentText(job.state == State.PAUSING ? "Pausing…" : "Cancelling…")
                .setProgress(0, 0, true);
        }

        notifications.notify(notificationId(job), builder.build());
    }

    private Notification completedNotification(Job job, String fileName) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tab_download)
            .setContentTitle("Download complete")
            .setContentText(!job.title.isEmpty() ? job.title : fileName)
            .setContentIntent(openQueueIntent())
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build();
    }

    private PendingIntent controlIntent(String action, Job job) {
        Intent intent = new Intent(this, DownloadService.class)
            .setAction(action)
            .putExtra(EXTRA_JOB_ID, job.id);
        // The request code is derived from action and job id, so each job's buttons get their own
        // PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would rewrite the job id extra
        // on other jobs' buttons.
        return PendingIntent.getService(this, (action + job.id).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent openQueueIntent() {
        Intent intent = new Intent(this, MainActivity.class)
            .putExtra(EXTRA_OPEN_QUEUE, true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One fixed request code works here because every notification opens the same intent;
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top instead of stacking a new
        // one.
        return PendingIntent.getActivity(this, 1201, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private int notificationId(Job job) {
        // Keeps the low 12 bits of the id hash, giving 2000..6095, clear of
        // SUMMARY_NOTIFICATION_ID.
        return 2000 + (job.id.hashCode() & 0x0FFF);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Download progress and controls");
        channel.setShowBadge(false);
        notifications.createNotificationChannel(channel);
    }

    private static String value(Intent intent, String key, String fallback) {
        String value = intent.getStringExtra(key);
        return value == null ? fallback : value;
    }

    static String presetLabel(String preset) {
        // A switch on a String needs a non-null preset, and Job supplies one through value();
        // unknown presets are labelled "Media".
        switch (preset) {
            case "video_480": return "480p MP4";
            case "video_720": return "720p MP4";
            case "video_1080": return "1080p MP4";
            case "video_1440": return "1440p MP4";
            case "video_2160": return "4K MP4";
            case "video_4320": return "8K MP4";
            case "audio_mp3": return "MP3 320k";
            case "audio_mp3_192": return "MP3 192k";
            case "audio_mp3_128": return "MP3 128k";
            default: return "Media";
        }
    }

    /**
     * Groups are checked in order and the first match wins, so "network format error" yields
     * SMT-101 rather than SMT-104; a null message becomes empty and yields SMT-199. Locale.US
     * keeps the lowercasing independent of the device locale.
     */
    private static String errorCode(String message) {
        String value = message == null ? "" : message.toLowerCase(Locale.US);
        if (value.contains("network") || value.contains("timed out") || value.contains("connection")) return "SMT-101";
        if (value.contains("cookies") || value.contains("sign in") || value.contains("login")) return "SMT-102";
        if (value.contains("format") || value.contains("ffmpeg") || value.contains("merge")) return "SMT-104";
        if (value.contains("space") || value.contains("storage") || value.contains("permission")) return "SMT-105";
        if (value.contains("unsupported")) return "SMT-106";
        if (value.contains("engine") || value.contains("initialized")) return "SMT-107";
        if (value.contains("unavailable") || value.contains("restricted") || value.contains("removed")) return "SMT-103";
        return "SMT-199";
    }

}
