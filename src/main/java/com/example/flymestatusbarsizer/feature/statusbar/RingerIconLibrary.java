/*
 * Loads a per-target library of user-supplied vector icons from a JSON preference string, parses
 * each entry's XML through RingerVectorXml and records which entry is selected; encode writes the
 * same JSON shape back. Loaded libraries are kept in a small LRU cache keyed by package name plus
 * the raw string, so an unchanged setting returns the same instance. The selection is cleared
 * unless it names an entry whose XML parsed. Target holds each icon kind's labels and preference
 * keys, and builtInXml supplies the fallback drawables.
 */
package com.example.flymestatusbarsizer.feature.statusbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.LruCache;

import com.example.flymestatusbarsizer.config.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RingerIconLibrary {
    // Built-in vector drawables used when no custom icon is selected.
    private static final String ALARM_XML = "<vector android:height=\"17dp\" android:width=\"17dp\" android:viewportWidth=\"24\"\n    android:viewportHeight=\"24\" xmlns:android=\"http://schemas.android.com/apk/res/android\">\n    <path android:fillColor=\"#FFFFFFFF\"\n        android:pathData=\"M13,8h-2v5.41l3.79,3.8 1.42,-1.42 -3.21,-3.2zM12,4c-4.97,0 -9,4.03 -9,9s4.03,9 9,9 9,-4.03 9,-9 -4.03,-9 -9,-9zM12,20c-3.86,0 -7,-3.14 -7,-7s3.14,-7 7,-7 7,3.14 7,7 -3.14,7 -7,7zM16.056,3.346l1.282,-1.535 4.607,3.85 -1.28,1.54zM2.056,5.654L6.663,1.81l1.28,1.536L3.338,7.19z\" />\n</vector>\n";
    private static final String SILENT_XML = "<vector android:height=\"24dp\" android:width=\"24dp\" android:autoMirrored=\"true\"\n    android:viewportWidth=\"24\" android:viewportHeight=\"24\"\n    xmlns:android=\"http://schemas.android.com/apk/res/android\">\n    <path android:fillColor=\"#FFFFFFFF\"\n        android:pathData=\"M19.8,22.6 L16.775,19.575Q16.15,19.975 15.45,20.263Q14.75,20.55 14,20.725V18.675Q14.35,18.55 14.688,18.425Q15.025,18.3 15.325,18.125L12,14.8V20L7,15H3V9H6.2L1.4,4.2L2.8,2.8L21.2,21.2ZM19.6,16.8 L18.15,15.35Q18.575,14.575 18.788,13.725Q19,12.875 19,11.975Q19,9.625 17.625,7.775Q16.25,5.925 14,5.275V3.225Q17.1,3.925 19.05,6.362Q21,8.8 21,11.975Q21,13.3 20.638,14.525Q20.275,15.75 19.6,16.8ZM16.25,13.45 L14,11.2V7.95Q15.175,8.5 15.838,9.6Q16.5,10.7 16.5,12Q16.5,12.375 16.438,12.738Q16.375,13.1 16.25,13.45ZM12,9.2 L9.4,6.6 12,4ZM10,15.15V12.8L8.2,11H5V13H7.85ZM9.1,11.9Z\" />\n</vector>\n";
    private static final String VIBRATE_XML = "<vector android:height=\"19dp\" android:width=\"19dp\" android:viewportWidth=\"24\"\n    android:viewportHeight=\"24\" xmlns:android=\"http://schemas.android.com/apk/res/android\">\n    <path android:fillColor=\"#FFFFFFFF\"\n        android:pathData=\"M1,9h2v6H1V9zM4,17h2V7H4V17zM21,9v6h2V9H21zM18,17h2V7h-2V17zM17,5.5v13c0,0.83 -0.67,1.5 -1.5,1.5h-7C7.67,20 7,19.33 7,18.5v-13C7,4.67 7.67,4 8.5,4h7C16.33,4 17,4.67 17,5.5zM15,6H9v12h6V6z\" />\n</vector>\n";
    /**
     * Holds at most four libraries, evicting the least recently used; a changed preference string
     * produces a new key, so it is reparsed rather than served stale.
     */
    private static final LruCache<String, RingerIconLibrary> CACHE = new LruCache<>(4);

    /**
     * Each constant bundles two display labels, the preference key of its enable switch, the key
     * holding its library JSON, and an onlineType tag.
     */
    public enum Target {
        SILENT("静音图标", "使用静音矢量图标", "status_bar_silent_vector_icon_enabled", "status_bar_silent_icon_library", "ringer_silent"),
        VIBRATE("震动图标", "使用震动矢量图标", "status_bar_vibrate_vector_icon_enabled", "status_bar_vibrate_icon_library", "ringer_vibrate"),
        ALARM("闹钟图标", "使用闹钟矢量图标", "status_bar_alarm_vector_icon_enabled", "status_bar_alarm_icon_library", "ringer_alarm");

        public final String title;
        public final String switchTitle;
        public final String enabledKey;
        public final String key;
        public final String onlineType;

        Target(String title, String switchTitle, String enabledKey, String key, String onlineType) {
            this.title = title;
            this.switchTitle = switchTitle;
            this.enabledKey = enabledKey;
            this.key = key;
            this.onlineType = onlineType;
        }
    }

    public final List<Entry> entries;
    /**
     * Empty string when nothing usable is selected.
     */
    public final String selected;

    /**
     * When the XML failed to parse, vector is null and error holds the parser's message; otherwise
     * vector is set and error is null.
     */
    public record Entry(
            String id,
            String name,
            String xml,
            RingerVectorXml vector,
            String error
    ) {
    }

    public RingerIconLibrary(List<Entry> entries, String selected) {
        // List.copyOf gives an unmodifiable list and rejects null elements.
        this.entries = List.copyOf(entries);
        this.selected = selected;
    }

    /**
     * True maps to SILENT and false to VIBRATE; ALARM is reachable only through the Target
     * overload.
     */
    public static String key(boolean silent) {
        return key(silent ? Target.SILENT : Target.VIBRATE);
    }

    public static String key(Target target) {
        return target.key;
    }

    public static String builtInXml(Target target) {
        return switch (target) {
            case SILENT -> SILENT_XML;
            case VIBRATE -> VIBRATE_XML;
            case ALARM -> ALARM_XML;
        };
    }

    /**
     * Overloads without a Context pass null, which leaves the package part of the cache key empty
     * and parses without a context.
     */
    public static RingerIconLibrary load(SharedPreferences prefs, boolean silent) {
        return load(prefs, silent, null);
    }

    public static RingerIconLibrary load(SharedPreferences prefs, boolean silent, Context context) {
        return load(prefs, silent ? Target.SILENT : Target.VIBRATE, context);
    }

    public static RingerIconLibrary load(SharedPreferences prefs, Target target) {
        return load(prefs, target, null);
    }

    public static RingerIconLibrary load(SharedPreferences prefs, Target target, Context context) {
        String raw = SettingsStore.readString(prefs, key(target), "");
        // The newline separates package name from JSON, e.g. package "a.b" with empty raw gives
        // "a.b\n", so each package gets its own cached result.
        String cacheKey = (context == null ? "" : context.getPackageName()) + "\n" + raw;
        RingerIconLibrary cached = CACHE.get(cacheKey);
        if (cached != null) return cached;

        ArrayList<Entry> entries = new ArrayList<>();
        String selected = "";
        if (!raw.isEmpty()) {
            try {
                JSONObject object = new JSONObject(raw);
                // A missing "items" array, or any item lacking a string id, name or xml, throws
                // JSONException and discards the whole library below.
                JSONArray items = object.getJSONArray("items");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    String id = item.getString("id");
                    String name = item.getString("name");
                    String xml = item.getString("xml");
                    // Skips blank ids, ids with the "builtin:" prefix, blank names and repeated
                    // ids; for two items with id "x" only the first is kept.
                    if (id.isBlank() || id.startsWith("builtin:") || name.isBlank() || entries.stream().anyMatch(entry -> entry.id.equals(id))) {
                        continue;
                    }

                    RingerVectorXml vector = null;
                    String error = null;
                    try {
                        // An IllegalArgumentException from parsing still keeps the entry, with its
                        // message stored in error; other exceptions propagate out of load.
                        vector = RingerVectorXml.parse(xml, context);
                    } catch (IllegalArgumentException exception) {
                        error = exception.getMessage();
                    }
                    entries.add(new Entry(id, name, xml, vector, error));
                }
                selected = object.optString("selected", "");
            } catch (JSONException exception) {
                // Entries gathered before the failure are dropped too, so malformed JSON yields an
                // empty library, which is still cached.
                entries.clear();
                selected = "";
            }
        }

        String finalSelected = selected;
        // finalSelected exists because the lambda needs an effectively final variable; a selection
        // naming an entry with a failed parse is reset to "".
        boolean selectedUsable = entries.stream().anyMatch(entry -> entry.id.equals(finalSelected) && entry.vector != null);
        RingerIconLibrary library = new RingerIconLibrary(entries, selectedUsable ? selected : "");
        CACHE.put(cacheKey, library);
        return library;
    }

    /**
     * Linear search by id; returns null when no entry's id equals selected.
     */
    public Entry selectedEntry() {
        for (Entry entry : entries) if (entry.id.equals(selected)) return entry;
        return null;
    }

    /**
     * Only id, name and xml are written, so vector and error are rebuilt on the next load;
     * "builtin:" ids are skipped, matching what load rejects.
     */
    public String encode() {
        try {
            JSONArray array = new JSONArray();
            for (Entry entry : entries) {
                if (entry.id.startsWith("builtin:")) continue;
                array.put(new JSONObject()
                        .put("id", entry.id)
                        .put("name", entry.name)
                        .put("xml", entry.xml));
            }
            return new JSONObject().put("items", array).put("selected", selected).toString();
        } catch (JSONException exception) {
            // Rethrown unchecked so callers need not handle JSONException.
            throw new IllegalStateException(exception);
        }
    }
}
