/*
 * Drives DownloadService end to end under Robolectric against the local TestMedia server. Each
 * test starts the service with the intents that its static helpers or the screens send, then polls
 * the queue snapshots the service publishes to a static listener. The helpers at the bottom keep
 * one service per test: it is built from the first enqueue intent, and every later intent goes
 * through onStartCommand with a rising start id. Assertions read the newest snapshot,
 * DownloadHistory, files under the cache and files directories, and the notifications Robolectric
 * recorded.
 */
package com.talvetix;

import static com.talvetix.TestMedia.await;
import static com.talvetix.TestMedia.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Downloads followed through DownloadService and the real engine, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DownloadService.QueueSnapshot> snapshots = new ArrayList<>();
    /**
     * Held in a field so tearDown removes the very object that setUp registered; the listener list
     * is static on DownloadService, so a leftover listener would keep collecting from later tests.
     */
    private final DownloadService.Listener listener = snapshots::add;
    private TestMedia media;
    /**
     * Null until the first enqueue builds the service from its intent; tearDown destroys it only
     * if it was built.
     */
    private ServiceController<DownloadService> service;
    /**
     * Raised before every delivered command, so each onStartCommand call sees a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        media = new TestMedia();
        TestMedia.offline(app);
        DownloadService.addListener(listener);
    }

    @After
    public void tearDown() {
        // Removed before the service is destroyed, so snapshots sent during destruction are not
        // collected.
        DownloadService.removeListener(listener);
        if (service != null) service.destroy();
        media.close();
    }

    @Test
    public void videoAndAudioPresetsSaveTheirFilesWithHistoryAndNotice() throws Exception {
        enqueue(media.url("/clip.mp4"), "video_720");
        // The first job finishes before the second is queued, so history order follows queue
        // order.
        await(() -> last().success);
        enqueue(media.url("/clip.mp4"), "audio_mp3_128");
        await(() -> new DownloadHistory(app).items().size() == 2);

        // History lists newest first, so index 1 is the video and index 0 the MP3.
        List<DownloadHistory.Item> items = new DownloadHistory(app).items();
        assertTrue(items.get(1).path.endsWith(".mp4"));
        assertArrayEquals(TestMedia.CLIP, Files.readAllBytes(new File(items.get(1).path).toPath()));
        assertEquals("720p MP4", items.get(1).presetLabel);
        assertTrue(items.get(0).path.endsWith(".mp3"));
        assertEquals("MP3 128k", items.get(0).presetLabel);
        assertEquals(new File(app.getFilesDir(), "downloads"), new File(items.get(0).path).getParentFile());
        assertTrue(last().jobs.isEmpty());
        List<Notification> notices = notifications("Download complete");
        // One completion notice per job, and both stay posted side by side.
        assertEquals(2, notices.size());
        // Tapping a notice opens the Queue tab.
        Intent tap = shadowOf(notices.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(DownloadService.EXTRA_OPEN_QUEUE, false));
    }

    @Test
    public void onlyTheSetNumberOfJobsRunUntilTheSettingChanges() throws Exception {
        // Whole-file requests now hang at half the clip, so jobs stay DOWNLOADING until the server
        // is closed.
        media.stalling = true;
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("simultaneous_downloads", 1).apply();
        enqueue(media.url("/clip.mp4"), "video_1080");
        enqueue(media.url("/clip.mp4"), "video_1080");
        // With one slot, the second job waits behind the stalled first.
        await(() -> states().equals("[DOWNLOADING, WAITING]"));

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        find(screen.get().getWindow().getDecorView(), "Settings").performClick();
        // Choosing 2 on the Settings tab saves the value and starts the service with a refresh
        // intent, which Robolectric only records.
        find(screen.get().getWindow().getDecorView(), "2").performClick();
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(2, app.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getInt("simultaneous_downloads", 0));
        deliver(refresh);
        // No await: the second job starts and its snapshot is published within the delivered
        // command itself.
        assertEquals("[DOWNLOADING, DOWNLOADING]", states());
        screen.destroy();
    }

    @Test
    public void pauseAndResumeFromTheQueueFinishTheSameFile() throws Exception {
        media.stalling = true;
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        enqueue(media.url("/clip.mp4"), "video_480");
        // Progress above zero means the first half of the clip has arrived and the request is now
        // stalled.
        await(() -> !last().jobs.isEmpty() && last().jobs.get(0).progress > 0);

        find(screen.get().getWindow().getDecorView(), "Queue").performClick();
        // The row starts with the title and author that enqueue put in MediaMeta, here the preset
        // name and Tester.
        assertTrue(find(screen.get().getWindow().getDecorView(), "video_480\nTester")
            .getText().toString().contains("DOWNLOADING • "));
        find(screen.get().getWindow().getDecorView(), "Pause").performClick();
        deliver(shadowOf(app).getNextStartedService());
        await(() -> states().equals("[PAUSED]"));
        // Paused data lives in cache/partial/<job id>, as one file holding the bytes received so
        // far.
        File[] partial = new File(app.getCacheDir(), "partial/" + last().jobs.get(0).id).listFiles();
        assertEquals(1, partial.length);
        long saved = partial[0].length();
        assertTrue(saved > 0);

        find(screen.get().getWindow().getDecorView(), "Resume").performClick();
        deliver(shadowOf(app).getNextStartedService());
        await(() -> last().success);
        // The resume asked for the rest from exactly the saved length; a Range request never
        // stalls, so it runs to the end.
        assertTrue(media.ranges.contains("bytes=" + saved + "-"));
        // The saved piece and the resumed rest join into the exact clip.
        assertArrayEquals(TestMedia.CLIP,
            Files.readAllBytes(new File(new DownloadHistory(app).items().get(0).path).toPath()));
        screen.destroy();
    }

    @Test
    public void cancelRemovesWaitingAndRunningJobsWithTheirPartialData() throws Exception {
        media.stalling = true;
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("simultaneous_downloads", 1).apply();
        enqueue(media.url("/clip.mp4"), "video_1080");
        enqueue(media.url("/clip.mp4"), "audio_mp3");
        await(() -> !last().jobs.isEmpty() && last().jobs.get(0).progress > 0);
        File partial = new File(app.getCacheDir(), "partial/" + last().jobs.get(0).id);
        assertTrue(partial.isDirectory());

        // Cancelling the waiting job only records an intent; once it is delivered, the state drops
        // at once.
        DownloadService.cancel(app, last().jobs.get(1).id);
        deliver(shadowOf(app).getNextStartedService());
        assertEquals("[DOWNLOADING]", states());
        // The running job is cancelled through its notification's action.
        Notification notice = notifications("video_1080").get(0);
        assertEquals("Pause", notice.actions[0].title.toString());
        // actions[1] is the action beside Pause; its saved intent goes straight into the service.
        deliver(shadowOf(notice.actions[1].actionIntent).getSavedIntent());
        await(() -> last().jobs.isEmpty());
        assertFalse(partial.exists());
        assertEquals("Download cancelled", last().message);

        // A cancel sent while a pause is pending still ends the job, after the engine's pause.
        enqueue(media.url("/clip.mp4"), "video_1080");
        await(() -> !last().jobs.isEmpty() && last().jobs.get(0).progress > 0);
        File paused = new File(app.getCacheDir(), "partial/" + last().jobs.get(0).id);
        DownloadService.pause(app, last().jobs.get(0).id);
        deliver(shadowOf(app).getNextStartedService());
        ProcessHandle.current().children().forEach(process -> process.onExit().join());
        Thread.sleep(500);
        DownloadService.cancel(app, last().jobs.get(0).id);
        deliver(shadowOf(app).getNextStartedService());
        // The loop ends on any state other than CANCELLING, which must then be an empty queue.
        await(() -> !states().equals("[CANCELLING]"));
        assertEquals("[]", states());
        assertFalse(paused.exists());
    }

    @Test
    public void failedDownloadsLeaveTheQueueWithTheirCode() throws Exception {
        // Port 1 on loopback has no listener, so the connection fails and the job leaves the queue
        // with SMT-101.
        enqueue("http://127.0.0.1:1/clip.mp4", "video_1080");
        await(() -> last().message.startsWith("SMT-"));
        assertEquals("SMT-101", last().message);
        assertTrue(last().jobs.isEmpty());

        // An HTML answer instead of media gives SMT-106.
        enqueue(media.url("/page.html"), "video_1080");
        await(() -> last().message.startsWith("SMT-"));
        assertEquals("SMT-106", last().message);
        assertTrue(last().jobs.isEmpty());
    }

    /** Enqueues as the Download tab does, and starts the service from the intent it sent. */
    private void enqueue(String url, String preset) {
        // The preset doubles as the title in MediaMeta, which is why notices and queue rows are
        // found by the preset name.
        DownloadService.enqueue(app, url,
            new DownloadEngine.MediaMeta(preset, "Tester", "", ""), preset);
        // Robolectric records started services without running them, so the intent is fetched and
        // handed over by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            // The first intent both creates the service and is its first start command.
            service = Robolectric.buildService(DownloadService.class, intent).create();
            service.startCommand(0, ++startId);
        } else {
            deliver(intent);
        }
    }

    private void deliver(Intent intent) {
        service.get().onStartCommand(intent, 0, ++startId);
    }

    private DownloadService.QueueSnapshot last() {
        // Needs at least one snapshot; on an empty list get(-1) throws IndexOutOfBoundsException.
        return snapshots.get(snapshots.size() - 1);
    }

    private String states() {
        List<DownloadService.State> states = new ArrayList<>();
        for (DownloadService.JobSnapshot job : last().jobs) states.add(job.state);
        // List.toString gives, for example, [DOWNLOADING, WAITING], or [] for an empty queue.
        return states.toString();
    }

    private List<Notification> notifications(String title) {
        List<Notification> found = new ArrayList<>();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The whole title must match exactly, so a job is found by its preset name.
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                found.add(notification);
            }
        }
        return found;
    }
}
