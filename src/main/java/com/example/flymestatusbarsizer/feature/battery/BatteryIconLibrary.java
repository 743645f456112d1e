/*
 * Keeps the list of battery icon packs the user can pick from: three built-in packs generated once
 * from vector XML when the class loads, followed by user packs read from the
 * "battery_icon_library" preference JSON. load reads that preference. When it is empty, load maps
 * the older integer "battery_icon_style" to a built-in id instead, and it memoizes the result per
 * key. parse validates user items and appends them after the built-ins, while encode writes back
 * only the user items, so parse(encode()) rebuilds the same list. Instances are immutable, and the
 * selected id is forced to one that is present in the list.
 */
package com.example.flymestatusbarsizer.feature.battery;

import android.content.SharedPreferences;
import android.util.LruCache;

import com.example.flymestatusbarsizer.config.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 内置与用户图标包共同组成的电池图标库。 */
public final class BatteryIconLibrary {

    /**
     * Ids starting with "builtin:" are reserved: parse rejects user ids with this prefix, and
     * Entry.builtIn tests for it.
     */
    public static final String IOS = "builtin:ios";
    public static final String ONEUI = "builtin:oneui";
    public static final String IOS_LEGACY = "builtin:ios_legacy";

    static final int BUILT_IN_TEXT_ALPHA = 224;

    /**
     * Keyed by the raw library JSON, or by the legacy built-in id when that JSON is empty. It
     * holds at most four libraries, and fallback libraries from failed parses are cached too, so a
     * bad string is not reparsed on every load.
     */
    private static final LruCache<String, BatteryIconLibrary> CACHE = new LruCache<>(4);
    /**
     * Built once at class load, with the iOS-like pack at index 0, which defaultPack and
     * selectedEntry fall back to. A failure while building surfaces as an error initialising the
     * class.
     */
    private static final List<Entry> BUILT_INS = createBuiltIns();

    public final List<Entry> entries;

    public final String selected;

    /**
     * Message of the parse failure that made load fall back to the built-ins, or null when loading
     * succeeded.
     */
    public final String error;

    public BatteryIconLibrary(final List<Entry> entries, final String selected) {
        this(entries, selected, null);
    }

    private BatteryIconLibrary(
            final List<Entry> entries, final String selected, final String error) {
        this.entries = List.copyOf(entries);
        // An unknown id falls back to IOS, for example a stored user id whose pack is no longer in
        // the list. The check runs over the given list, which holds the same items as the copy.
        this.selected = entries.stream().anyMatch(entry -> entry.id().equals(selected))
                ? selected : IOS;
        this.error = error;
    }

    public static String legacyId(final int style) {
        // 1 maps to the One UI-like pack, 2 to legacy iOS, and 0 or any other value to iOS.
        return style == 1 ? ONEUI : style == 2 ? IOS_LEGACY : IOS;
    }

    public static BatteryIconPack defaultPack() { return BUILT_INS.get(0).pack(); }

    public static BatteryIconLibrary load(final SharedPreferences preferences) {
        final String json = SettingsStore.readString(
                preferences, "battery_icon_library", "");
        // When the library JSON is empty, the legacy style id doubles as the cache key. For
        // example, style 2 gives the key "builtin:ios_legacy" and a library of built-ins with that
        // pack selected.
        final String key = json.isEmpty()
                ? legacyId(SettingsStore.readInt(
                        preferences, "battery_icon_style", 0)) : json;
        final BatteryIconLibrary cached = CACHE.get(key);
        if (cached != null) return cached;
        BatteryIconLibrary loaded;
        try {
            loaded = json.isEmpty()
                    ? new BatteryIconLibrary(BUILT_INS, key) : parse(json);
        } catch (final IllegalArgumentException exception) {
            // Invalid stored JSON is not thrown to the caller: the library falls back to the
            // built-ins with IOS selected and keeps the message in error.
            loaded = new BatteryIconLibrary(BUILT_INS, IOS, exception.getMessage());
        }
        CACHE.put(key, loaded);
        return loaded;
    }

    public static BatteryIconLibrary parse(final String json) {
        try {
            final JSONObject root = new JSONObject(json);
            if (root.getInt("version") != 1) {
                throw new IllegalArgumentException("不支持的电池图标库版本");
            }
            // Starting from the built-ins makes the duplicate checks below also reject user ids
            // and names that clash with a built-in, such as a pack named "类 iOS".
            final ArrayList<Entry> entries = new ArrayList<>(BUILT_INS);
            final JSONArray items = root.getJSONArray("items");
            for (int index = 0; index < items.length(); index++) {
                final JSONObject item = items.getJSONObject(index);
                final String id = item.getString("id");
                if (id.isBlank() || id.startsWith("builtin:")
                        || entries.stream().anyMatch(entry -> entry.id().equals(id))) {
                    throw new IllegalArgumentException("图标包标识重复或无效");
                }
                // The pack object is turned back into a string because BatteryIconPack.parse takes
                // text. Its IllegalArgumentException is not caught here and reaches the handler in
                // load.
                final BatteryIconPack pack =
                        BatteryIconPack.parse(item.getJSONObject("pack").toString());
                if (entries.stream().anyMatch(entry -> entry.pack().name.equals(pack.name))) {
                    throw new IllegalArgumentException("图标包名称重复：" + pack.name);
                }
                entries.add(new Entry(id, pack));
            }
            // A selected id that matches no entry becomes IOS in the constructor rather than
            // failing.
            return new BatteryIconLibrary(entries, root.getString("selected"));
        } catch (final JSONException exception) {
            // JSON errors are rethrown as IllegalArgumentException, so callers handle one
            // exception type for every kind of invalid input.
            throw new IllegalArgumentException("电池图标库格式错误：" + exception.getMessage(), exception);
        }
    }

    public Entry selectedEntry() {
        for (final Entry entry : entries) {
            if (entry.id().equals(selected)) return entry;
        }
        // Reached only when the list lacks the selected id, which the constructor allows only when
        // the list also lacks IOS.
        return BUILT_INS.get(0);
    }

    public String encode() {
        try {
            final JSONArray items = new JSONArray();
            for (final Entry entry : entries) {
                // Built-ins are regenerated by code, so only user entries are stored, each with
                // its pack's normalised version 2 json.
                if (entry.builtIn()) continue;
                items.put(new JSONObject()
                        .put("id", entry.id())
                        .put("pack", new JSONObject(entry.pack().json)));
            }
            return new JSONObject()
                    .put("version", 1).put("selected", selected).put("items", items)
                    .toString();
        } catch (final JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Every built-in layer uses a viewport height of 50 and the given width, so all layers of one
     * pack share the canvas size that BatteryIconPack requires.
     */
    private static String vector(final int width, final String body) {
        return "<vector xmlns:android='http://schemas.android.com/apk/res/android' android:width='"
                + width + "dp' android:height='50dp' android:viewportWidth='" + width
                + "' android:viewportHeight='50'>" + body + "</vector>";
    }

    private static List<Entry> createBuiltIns() {
        final ArrayList<Entry> entries = new ArrayList<>();
        try {
            for (int index = 0; index < 3; index++) {
                // Widths 150, 151 and 164 go to the iOS-like, One UI-like and legacy iOS packs,
                // and each pack passes the same width to every one of its layers.
                final int width = index == 0 ? 150 : index == 1 ? 151 : 164;
                final String name = index == 0 ? "类 iOS" : index == 1 ? "类 One UI" : "iOS 旧版";
                final String outline = index == 0
                        ? "M14,0H65.5Q79.5,0 79.5,14V36Q79.5,50 65.5,50H14Q0,50 0,36V14Q0,0 14,0ZM85.7,14H87.1Q90,14 90,16.9V33.1Q90,36 87.1,36H85.7Q82.8,36 82.8,33.1V16.9Q82.8,14 85.7,14Z"
                        : index == 1 ? "M25,0H61A25,25 0,0 1,61,50H25A25,25 0,0 1,25,0Z"
                        : "M19.6,8.125H72.1Q83.575,8.125 83.575,19.6V30.4Q83.575,41.875 72.1,41.875H19.6Q8.125,41.875 8.125,30.4V19.6Q8.125,8.125 19.6,8.125Z";
                final String fill = "<path android:fillColor='#E0FFFFFF' android:pathData='"
                        + outline + "'/>";
                // The legacy pack gets an empty background string, which BatteryIconPack treats as
                // having no background layer.
                final String background = index == 2 ? "" : vector(width,
                        "<path android:fillColor='#4DFFFFFF' android:pathData='" + outline + "'/>");
                final JSONObject definition = new JSONObject()
                        .put("version", 2).put("name", name)
                        .put("fillDirection", "left_to_right")
                        .put("textOffsetX", index == 0 ? -5.25 : 0).put("textOffsetY", 0)
                        .put("textSize", index == 2 ? 29 : 31)
                        .put("textAlpha", 0.8784313797950745)
                        .put("textOutline", index == 2 ? 2.9D : 0D)
                        .put("shellXml", vector(width, index == 2
                                ? "<path android:fillColor='#00000000' android:strokeColor='#73FFFFFF' android:strokeWidth='6.5' android:pathData='M19,3.25H72.7Q88.45,3.25 88.45,19V31Q88.45,46.75 72.7,46.75H19Q3.25,46.75 3.25,31V19Q3.25,3.25 19,3.25Z'/><path android:fillColor='#73FFFFFF' android:pathData='M97.5,17.5H99Q105,17.5 105,25Q105,32.5 99,32.5H97.5Z'/>"
                                : "<path android:fillColor='#00FFFFFF' android:pathData='M0,0L1,0L1,1Z'/>"))
                        .put("fillXml", vector(width, fill))
                        .put("backgroundXml", background);
                // Writes both chargingXml and quickChargingXml with the same group transform, and
                // only the path differs between them. The legacy pack translates the group to 106
                // on the x axis instead of 91.
                for (final boolean quick : new boolean[]{false, true}) {
                    definition.put(quick ? "quickChargingXml" : "chargingXml", vector(width,
                            "<group android:scaleX='0.0597222' android:scaleY='0.0597222' android:translateX='"
                                    + (index == 2 ? 106 : 91)
                                    + "' android:translateY='-3.66667'>"
                                    + "<path android:fillColor='#E0FFFFFF' android:pathData='"
                                    + (quick ? "M520,840L560,560L319,560L640,120L680,120L640,400L881,400L560,840L520,840ZM120,720L120,640L468,640L456,720L120,720ZM80,520L80,440L308,440L250,520L80,520ZM160,320L160,240L454,240L396,320L160,320Z"
                                    : "M520,840L560,560L319,560L640,120L680,120L640,400L881,400L560,840L520,840Z")
                                    + "'/></group>"));
                }
                // Each definition goes through BatteryIconPack.parse, so built-ins pass the same
                // validation as user packs.
                entries.add(new Entry(index == 0 ? IOS : index == 1 ? ONEUI : IOS_LEGACY,
                        BatteryIconPack.parse(definition.toString())));
            }
        } catch (final JSONException exception) {
            throw new IllegalStateException(exception);
        }
        return List.copyOf(entries);
    }

    public record Entry(String id, BatteryIconPack pack) {
        /**
         * In a library built by parse, this is true only for the three built-ins, since user ids
         * with this prefix are rejected.
         */
        public boolean builtIn() { return id.startsWith("builtin:"); }
    }
}
