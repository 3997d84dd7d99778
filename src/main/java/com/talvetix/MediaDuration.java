/*
 * Validates, formats and reads media durations as m:ss or h:mm:ss strings, using the empty string
 * for an unknown duration; DownloadService relies on isKnown to decide whether to request
 * metadata.
 */
package com.talvetix;

import android.media.MediaMetadataRetriever;

import java.util.Locale;

final class MediaDuration {
    private MediaDuration() { }

    static boolean isKnown(String duration) {
        // Accepts "3:07" and "1:02:03" but rejects "", "7" and "3:7"; the leading field has no
        // upper bound, so "75:00" passes.
        return duration != null && duration.matches("(?:[0-9]+:[0-5][0-9]|[0-9]+):[0-5][0-9]");
    }

    static String label(String duration) {
        return "Playtime: " + (isKnown(duration) ? duration : "unavailable");
    }

    /**
     * Examples: 3725 gives "1:02:05", 59 gives "0:59", and zero or negative gives "".
     */
    static String format(long totalSeconds) {
        if (totalSeconds <= 0) return "";
        if (totalSeconds >= 3_600) {
            return String.format(Locale.US, "%d:%02d:%02d",
                totalSeconds / 3_600, (totalSeconds / 60) % 60, totalSeconds % 60);
        }
        return String.format(Locale.US, "%d:%02d",
            totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Returns "" when the file cannot be read or has no positive duration, and releases the
     * retriever in every case.
     */
    static String readFile(String path) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (millis == null) return "";
            long ms = Long.parseLong(millis);
            // A positive sub-second duration rounds up to 1 second, giving "0:01".
            return ms > 0 ? format(Math.max(1, ms / 1000)) : "";
        } catch (Exception ignored) {
            return "";
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) { }
            }
        }
    }
}
