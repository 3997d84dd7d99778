/*
 * Builds the whole UI in code: five pages stacked in a FrameLayout, a tab bar that shows one page
 * at a time, and helpers for rows, radio groups and scroll views. A link is typed on the Download
 * page or passed from the Browser page, whose Download button is enabled only while the current
 * URL passes BrowserVideoUrl.isVideoUrl. analyse fetches metadata through DownloadEngine, and
 * Download then passes the link, metadata and preset to DownloadService.enqueue. Between onStart
 * and onStop the activity listens to DownloadService and redraws the Queue page from each
 * snapshot. Library is rebuilt from DownloadHistory when its tab is selected or a new success
 * message arrives.
 */
package com.talvetix;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * The app's start. Five tabs are built in code with literal text: Browser and Download find and
 * analyse a link, Queue follows DownloadService, Library lists DownloadHistory and Settings holds
 * the two settings.
 */
public final class MainActivity extends Activity implements DownloadService.Listener {
    private static final String[] TAB_NAMES = {"Browser", "Download", "Queue", "Library", "Settings"};
    private static final int[] TAB_ICONS = {R.drawable.ic_tab_browser, R.drawable.ic_tab_download,
        R.drawable.ic_tab_queue, R.drawable.ic_tab_library, R.drawable.ic_tab_settings};
    /**
     * These indexes must follow the order in which onCreate fills pages.
     */
    private static final int DOWNLOAD_TAB = 1;
    private static final int QUEUE_TAB = 2;
    private static final int LIBRARY_TAB = 3;
    /**
     * Radio order on the Download page; the labels come from DownloadService.presetLabel.
     */
    private static final String[] PRESETS = {"video_480", "video_720", "video_1080", "video_1440",
        "video_2160", "video_4320", "audio_mp3", "audio_mp3_192", "audio_mp3_128"};
    /**
     * FileProvider.getUriForFile needs this to be the authority of a FileProvider declared for the
     * app.
     */
    private static final String FILE_AUTHORITY = "com.talvetix.files";

    /**
     * Index i of pages and of tabs both belong to TAB_NAMES[i].
     */
    private final View[] pages = new View[TAB_NAMES.length];
    private final TextView[] tabs = new TextView[TAB_NAMES.length];
    private SharedPreferences settings;
    private DownloadHistory history;
    private DownloadEngine engine;
    private AppBackendClient backend;
    private Button browserDownload;
    /**
     * The last URL the WebView reported; "" when it reported null.
     */
    private String pageUrl = "";
    private EditText link;
    private TextView analysis;
    private Button download;
    /**
     * Metadata from the last successful analysis. Download queues this together with metaLink, not
     * the current text of link, so editing the field after analysing does not change what is
     * queued.
     */
    private DownloadEngine.MediaMeta meta;
    private String metaLink;
    /**
     * Also picks the radio button that starts checked.
     */
    private String preset = "video_1080";
    private TextView queueMessage;
    private LinearLayout queueRows;
    private LinearLayout libraryRows;
    /**
     * The last success message for which the library was rebuilt.
     */
    private String finishedShown = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        history = new DownloadHistory(this);
        engine = new DownloadEngine(this);
        backend = new AppBackendClient(this);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setIcon(R.drawable.ic_brand_mark);
            bar.setDisplayShowHomeEnabled(true);
        }

        // All pages are built before the first selectTab, which touches every page and tab.
        pages[0] = browserPage();
        pages[1] = downloadPage();
        pages[2] = queuePage();
        libraryRows = vertical();
        pages[3] = scroll(libraryRows);
        pages[4] = settingsPage();
        FrameLayout content = new FrameLayout(this);
        LinearLayout tabBar = new LinearLayout(this);
        for (int i = 0; i < TAB_NAMES.length; i++) {
            content.addView(pages[i]);
            TextView tab = new TextView(this);
            tab.setText(TAB_NAMES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setCompoundDrawablesWithIntrinsicBounds(0, TAB_ICONS[i], 0, 0);
            int index = i;
            tab.setOnClickListener(v -> selectTab(index));
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            tabs[i] = tab;
        }
        LinearLayout root = vertical();
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(tabBar);
        setContentView(root);
        // An intent carrying EXTRA_OPEN_QUEUE opens on Queue; any other intent opens on Browser,
        // index 0.
        selectTab(getIntent().getBooleanExtra(DownloadService.EXTRA_OPEN_QUEUE, false) ? QUEUE_TAB : 0);

        // Success is ignored. A failure message is posted to the UI thread, because engine
        // listeners run on worker threads.
        engine.initialize(new DownloadEngine.InitListener() {
            @Override public void onReady(String status) { }

            @Override public void onError(String message) {
                runOnUiThread(() -> analysis.setText(message));
            }
        });
        // Update info is posted to the UI thread before the dialog is built.
        backend.start(info -> runOnUiThread(() -> showUpdate(info)));
        // Without this permission, Android 13 and up hides the download notifications.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            // Asked only on a fresh start, not when the activity is recreated with saved state.
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent.
        setIntent(intent);
        if (intent.getBooleanExtra(DownloadService.EXTRA_OPEN_QUEUE, false)) selectTab(QUEUE_TAB);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so queue updates reach the activity only while it
        // is started.
        DownloadService.addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. BackendTest shows that a heartbeat is still sent at most once a
        // day.
        backend.heartbeat();
    }

    @Override
    protected void onStop() {
        DownloadService.removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        backend.shutdown();
        engine.shutdown();
        super.onDestroy();
    }

    @Override
    public void onQueueChanged(DownloadService.QueueSnapshot snapshot) {
        queueMessage.setText(snapshot.message);
        // 0xFFFF8A80 is an opaque light red, used for failure messages.
        queueMessage.setTextColor(snapshot.success ? getColor(R.color.mint) : 0xFFFF8A80);
        // The whole list is rebuilt from each snapshot.
        queueRows.removeAllViews();
        for (DownloadService.JobSnapshot job : snapshot.jobs) {
            TextView text = new TextView(this);
            // The ETA is shown only when it is above 0, and DownloadEngine reports 0 when the ETA
            // is unknown.
            text.setText(job.title + "\n" + job.creator + " • " + MediaDuration.label(job.duration)
                + "\n" + job.state + " • " + Math.round(job.progress) + "%"
                + (job.etaSeconds > 0 ? " • ETA " + MediaDuration.format(job.etaSeconds) : ""));
            LinearLayout buttons = new LinearLayout(this);
            // DOWNLOADING gets Pause and Cancel, PAUSED gets Resume and Cancel, WAITING gets only
            // Cancel, and any other state gets no buttons.
            if (job.state == DownloadService.State.DOWNLOADING) {
                buttons.addView(button("Pause", v -> DownloadService.pause(this, job.id)));
            } else if (job.state == DownloadService.State.PAUSED) {
                buttons.addView(button("Resume", v -> DownloadService.resume(this, job.id)));
            }
            if (job.state == DownloadService.State.WAITING || job.state == DownloadService.State.DOWNLOADING
                    || job.state == DownloadService.State.PAUSED) {
                buttons.addView(button("Cancel", v -> DownloadService.cancel(this, job.id)));
            }
            queueRows.addView(text);
            queueRows.addView(buttons);
        }
        // A new success message names a newly finished file, so the library has a new entry.
        // Later snapshots keep that message, and the library is not rebuilt for them.
        if (snapshot.success && !snapshot.message.equals(finishedShown)) {
            finishedShown = snapshot.message;
            showLibrary();
        }
    }

    private View browserPage() {
        EditText address = new EditText(this);
        address.setHint("Address");
        address.setSingleLine(true);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // All three hooks report the URL, so the Download button follows redirects and history
        // changes within a page as well as full page loads.
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                offerDownload(url);
            }

            @Override public void onPageFinished(WebView view, String url) {
                offerDownload(url);
            }

            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                offerDownload(url);
            }
        });
        Button go = button("Go", v -> {
            String typed = address.getText().toString().trim();
            web.loadUrl(typed.contains("://") ? typed : "https://" + typed);
        });
        // Copies the page URL into the link field, switches to the Download tab and starts the
        // analysis at once.
        browserDownload = button("Download", v -> {
            link.setText(pageUrl);
            selectTab(DOWNLOAD_TAB);
            analyse();
        });
        browserDownload.setEnabled(false);
        LinearLayout page = vertical();
        page.addView(row(address, go, browserDownload));
        page.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return page;
    }

    private void offerDownload(String url) {
        pageUrl = url == null ? "" : url;
        browserDownload.setEnabled(BrowserVideoUrl.isVideoUrl(pageUrl));
    }

    private View downloadPage() {
        link = new EditText(this);
        link.setHint("Video link");
        link.setSingleLine(true);
        analysis = new TextView(this);
        String[] labels = new String[PRESETS.length];
        for (int i = 0; i < PRESETS.length; i++) labels[i] = DownloadService.presetLabel(PRESETS[i]);
        download = button("Download", v -> {
            DownloadService.enqueue(this, metaLink, meta, preset);
            selectTab(QUEUE_TAB);
        });
        download.setEnabled(false);
        LinearLayout page = vertical();
        page.addView(row(link, button("Analyse", v -> analyse())));
        page.addView(analysis);
        // The initially checked index comes from preset, and each choice maps its index back to
        // PRESETS.
        page.addView(choices(labels, Arrays.asList(PRESETS).indexOf(preset), i -> preset = PRESETS[i]));
        page.addView(download);
        return scroll(page);
    }

    private void analyse() {
        String url = link.getText().toString().trim();
        // The old result is cleared and Download disabled before the check, so the button stays
        // off while a new analysis runs or after one fails.
        meta = null;
        download.setEnabled(false);
        // An invalid link is rejected here without starting yt-dlp.
        if (!BrowserVideoUrl.isVideoUrl(url)) {
            analysis.setText("This link does not point at a single video.");
            return;
        }
        analysis.setText("Analysing…");
        engine.analyze(url, new DownloadEngine.AnalyzeListener() {
            @Override public void onSuccess(DownloadEngine.MediaMeta result) {
                runOnUiThread(() -> {
                    meta = result;
                    // The URL captured when analyse began, so that it matches result.
                    metaLink = url;
                    analysis.setText(result.title + "\n" + result.creator + "\n"
                        + MediaDuration.label(result.duration));
                    download.setEnabled(true);
                });
            }

            @Override public void onError(String message) {
                runOnUiThread(() -> analysis.setText(message));
            }
        });
    }

    private View queuePage() {
        queueMessage = new TextView(this);
        queueMessage.setBackgroundColor(getColor(R.color.ink));
        queueRows = vertical();
        LinearLayout page = vertical();
        page.addView(queueMessage);
        page.addView(queueRows);
        return scroll(page);
    }

    private void showLibrary() {
        libraryRows.removeAllViews();
        for (DownloadHistory.Item item : history.items()) {
            // The stored duration is used when MediaDuration accepts it; otherwise the duration is
            // read from the file.
            String duration = MediaDuration.isKnown(item.duration)
                ? item.duration : MediaDuration.readFile(item.path);
            TextView row = new TextView(this);
            row.setText(item.title + "\n" + item.creator + " • " + item.presetLabel + "\n"
                + MediaDuration.label(duration));
            row.setPadding(0, 16, 0, 16);
            row.setOnClickListener(v -> openFile(new File(item.path)));
            libraryRows.addView(row);
        }
    }

    private void openFile(File file) {
        // A history entry can outlive its file, so a missing file shows a message instead of
        // opening.
        if (!file.isFile()) {
            Toast.makeText(this, "This file is no longer there.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file is shared as a content URI, and the viewer gets a read grant through the flag
        // below.
        Uri uri = FileProvider.getUriForFile(this, FILE_AUTHORITY, file);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, URLConnection.guessContentTypeFromName(file.getName()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can open this file.", Toast.LENGTH_SHORT).show();
        }
    }

    private View settingsPage() {
        Switch analytics = new Switch(this);
        analytics.setText("Share anonymous usage statistics");
        // Analytics is on until the user turns it off.
        analytics.setChecked(settings.getBoolean("analytics_enabled", true));
        analytics.setOnCheckedChangeListener((view, enabled) -> {
            settings.edit().putBoolean("analytics_enabled", enabled).apply();
            backend.analyticsPreferenceChanged(enabled);
        });
        int supported = DownloadEngine.supportedConcurrentDownloads();
        // Choices "1" up to the supported count; choice i means i + 1 downloads.
        String[] counts = new String[supported];
        for (int i = 0; i < supported; i++) counts[i] = String.valueOf(i + 1);
        // Unset, the setting shows DownloadService's default of 2, or fewer if fewer are supported.
        int selected = settings.getInt("simultaneous_downloads", Math.min(2, supported));
        TextView label = new TextView(this);
        label.setText("Simultaneous downloads");
        LinearLayout page = vertical();
        page.addView(analytics);
        page.addView(label);
        // The stored value is index + 1, so the third choice stores 3, and DownloadService.refresh
        // is called after the write.
        page.addView(choices(counts, selected - 1, i -> {
            settings.edit().putInt("simultaneous_downloads", i + 1).apply();
            DownloadService.refresh(this);
        }));
        return scroll(page);
    }

    private void showUpdate(AppBackendClient.UpdateInfo info) {
        // The update check finishes asynchronously, so the activity may already be finishing or
        // destroyed.
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("Update " + info.versionName)
            .setMessage(info.releaseNotes)
            .setCancelable(!info.required)
            .setPositiveButton("Download", null);
        if (!info.required) builder.setNegativeButton("Later", null);
        AlertDialog dialog = builder.show();
        // Set after show, so that Download opens the link without closing a required update.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))));
    }

    private void selectTab(int index) {
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
            // The selected tab gets mint text on ink; the other tabs get ink text on a transparent
            // background.
            tabs[i].setTextColor(getColor(i == index ? R.color.mint : R.color.ink));
            tabs[i].setBackgroundColor(i == index ? getColor(R.color.ink) : Color.TRANSPARENT);
        }
        // The library is read again from DownloadHistory on every visit.
        if (index == LIBRARY_TAB) showLibrary();
    }

    private RadioGroup choices(String[] labels, int checked, IntConsumer onChoice) {
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < labels.length; i++) {
            RadioButton choice = new RadioButton(this);
            // Radio ids are index + 1; check and the listener convert between id and index with ±
            // 1.
            choice.setId(i + 1);
            choice.setText(labels[i]);
            group.addView(choice);
        }
        group.check(checked + 1);
        group.setOnCheckedChangeListener((view, id) -> onChoice.accept(id - 1));
        return group;
    }

    private Button button(String text, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(onClick);
        return button;
    }

    private LinearLayout row(View main, View... buttons) {
        LinearLayout row = new LinearLayout(this);
        // Weight 1 with width 0 gives the main view all the width the buttons leave.
        row.addView(main, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        for (View button : buttons) row.addView(button);
        return row;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }
}
