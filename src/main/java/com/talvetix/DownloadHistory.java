/*
 * Keeps finished downloads across restarts as one JSON array string under a single key in a
 * private preferences file. add reads the whole array, appends one object and writes the array
 * back with apply. items parses the array again and sorts it by finish time, newest first.
 * Failures are swallowed: a failed add drops its entry, and a failed read stops at the bad entry
 * and returns what was read so far.
 */
package com.talvetix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finished downloads, kept across restarts as one JSON array in the app's preferences.
 */
final class DownloadHistory {
    private static final String KEY = "items";

    /**
     * Stored under different key names: presetLabel as "preset", finishedAt as "finished_at" and
     * thumbnailUrl as "thumbnail".
     */
    static final class Item {
        final String title;
        final String presetLabel;
        final String path;
        final long finishedAt;
        final String creator;
        final String duration;
        final String thumbnailUrl;

        Item(String title, String presetLabel, String path, long finishedAt, String creator,
             String duration, String thumbnailUrl) {
            this.title = title;
            this.presetLabel = presetLabel;
            this.path = path;
            this.finishedAt = finishedAt;
            this.creator = creator;
            this.duration = duration;
            this.thumbnailUrl = thumbnailUrl;
        }
    }

    private final SharedPreferences store;

    DownloadHistory(Context context) {
        store = context.getSharedPreferences("download_history", Context.MODE_PRIVATE);
    }

    void add(Item item) {
        try {
            // "[]" starts an empty array when nothing has been stored yet.
            JSONArray items = new JSONArray(store.getString(KEY, "[]"));
            items.put(new JSONObject()
                .put("title", item.title)
                .put("preset", item.presetLabel)
                .put("path", item.path)
                .put("finished_at", item.finishedAt)
                .put("creator", item.creator)
                .put("duration", item.duration)
                .put("thumbnail", item.thumbnailUrl));
            store.edit().putString(KEY, items.toString()).apply();
        } catch (Exception ignored) {
            // A history entry that cannot be written is dropped; the file itself is kept.
        }
    }

    /** Newest first. */
    List<Item> items() {
        List<Item> items = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(store.getString(KEY, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject entry = stored.getJSONObject(i);
                // optString gives "" and optLong gives 0 for a missing key, so entries that lack a
                // field still load.
                items.add(new Item(entry.optString("title"), entry.optString("preset"),
                    entry.optString("path"), entry.optLong("finished_at"),
                    entry.optString("creator"), entry.optString("duration"),
                    entry.optString("thumbnail")));
            }
        } catch (Exception ignored) {
            // Unreadable history shows as empty.
        }
        // Compares b to a, so larger finishedAt values come first. List.sort is stable, so entries
        // with the same time keep their stored order.
        items.sort((a, b) -> Long.compare(b.finishedAt, a.finishedAt));
        return items;
    }
}
