/*
 * Starts MainActivity under Robolectric with the backend offline and notifications permitted, then
 * drives the tabs by clicking views found by their text or hint. The tab strip is reached by
 * position, and the Queue tab is judged by its label colour. Enqueuing is checked through the
 * service intent Robolectric records, so DownloadService itself never runs here.
 */
package com.talvetix;

import static com.talvetix.TestMedia.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Each tab through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestMedia.offline(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // Every test must have called start; otherwise controller is still null here.
        controller.destroy();
    }

    @Test
    public void browserOffersDownloadOnlyForAVideoPage() {
        start(new Intent(app, MainActivity.class));
        // A plain page keeps Download disabled, and a short video link enables it.
        assertFalse(load("example.com/about"));
        assertTrue(load("https://youtu.be/dQw4w9WgXcQ"));
        // Download hands the link to the Download tab, which starts analysing it at once.
        find("Download").performClick();
        assertEquals("https://youtu.be/dQw4w9WgXcQ", find("Video link").getText().toString());
        assertEquals("Analysing…", find("Analysing").getText().toString());
    }

    @Test
    public void analyseRefusesALinkThatIsNoSingleVideo() {
        start(new Intent(app, MainActivity.class));
        tab(1).performClick();
        find("Video link").setText("https://www.youtube.com/");
        find("Analyse").performClick();
        assertEquals("This link does not point at a single video.", find("This link").getText());
        assertFalse(find("Download").isEnabled());
    }

    @Test
    public void analysedLinkIsEnqueuedWithItsPresetAndTheQueueShows() throws Exception {
        try (TestMedia media = new TestMedia()) {
            start(new Intent(app, MainActivity.class));
            tab(1).performClick();
            find("Video link").setText(media.url("/clip.mp4"));
            find("Analyse").performClick();
            // await keeps idling the main looper until the result row, which starts with the
            // title, appears.
            await(() -> find("clip\n") != null);
            // No playtime is known for the served clip, so the label falls back to unavailable.
            assertEquals("clip\n\nPlaytime: unavailable", find("clip\n").getText().toString());
            find("MP3 192k").performClick();
            find("Download").performClick();

            // The Download click only records a start request.
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals("com.talvetix.download.ENQUEUE", intent.getAction());
            assertEquals(media.url("/clip.mp4"), intent.getStringExtra("url"));
            assertEquals("clip", intent.getStringExtra("title"));
            // Choosing the MP3 192k label sends the preset key audio_mp3_192.
            assertEquals("audio_mp3_192", intent.getStringExtra("preset"));
            assertTrue(queueShown());
        }
    }

    @Test
    public void libraryListsNewestFirstAndOpensTheFile() throws Exception {
        // Only this entry's path exists on disk; the other points at a missing file.
        File file = new File(app.getFilesDir(), "downloads/old.mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        DownloadHistory history = new DownloadHistory(app);
        history.add(new DownloadHistory.Item("Old", "720p MP4", file.getPath(), 1000L, "A", "3:07", ""));
        history.add(new DownloadHistory.Item("New", "MP3 320k", "/gone.mp3", 2000L, "B", "7", ""));
        start(new Intent(app, MainActivity.class));
        tab(3).performClick();

        TextView newest = find("New");
        // The newest entry is the first row of its list.
        assertEquals(newest, ((ViewGroup) newest.getParent()).getChildAt(0));
        assertEquals("New\nB • MP3 320k\nPlaytime: unavailable", newest.getText().toString());
        assertEquals("Old\nA • 720p MP4\nPlaytime: 3:07", find("Old").getText().toString());
        newest.performClick();
        assertEquals("This file is no longer there.", ShadowToast.getTextOfLatestToast());
        find("Old").performClick();
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is shared through a content URI under the app's authority, not as a file path.
        assertEquals("content://com.talvetix.files/downloads/old.mp4", view.getDataString());
        assertEquals("video/mp4", view.getType());
    }

    @Test
    public void openQueueExtraSelectsTheQueueTab() {
        start(new Intent(app, MainActivity.class));
        assertFalse(queueShown());
        // newIntent reaches the running activity, while the later start passes the extra at
        // creation; both select the Queue tab.
        controller.newIntent(new Intent(app, MainActivity.class)
            .putExtra(DownloadService.EXTRA_OPEN_QUEUE, true));
        assertTrue(queueShown());
        controller.destroy();
        start(new Intent(app, MainActivity.class).putExtra(DownloadService.EXTRA_OPEN_QUEUE, true));
        assertTrue(queueShown());
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Types the address, presses Go and lets the page load; tells whether Download is offered. */
    private boolean load(String address) {
        TextView field = find("Address");
        field.setText(address);
        find("Go").performClick();
        // The WebView is the second child of the address field's grandparent; Robolectric loads no
        // pages, so the success callbacks are fired by hand.
        shadowOf((WebView) ((ViewGroup) field.getParent().getParent()).getChildAt(1))
            .performSuccessfulPageLoadClientCallbacks();
        // Runs whatever the callbacks posted before Download is read.
        shadowOf(Looper.getMainLooper()).idle();
        return find("Download").isEnabled();
    }

    private TextView find(String text) {
        return TestMedia.find(controller.get().getWindow().getDecorView(), text);
    }

    private TextView tab(int index) {
        ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // The second child of the content root holds the tab labels; index picks one, with 2 the
        // Queue tab and 3 the Library.
        return (TextView) ((ViewGroup) root.getChildAt(1)).getChildAt(index);
    }

    private boolean queueShown() {
        // The Queue tab counts as shown when its label is mint and the browser's Go button is not
        // visible.
        return tab(2).getCurrentTextColor() == app.getColor(R.color.mint) && find("Go") == null;
    }
}
