/*
 * Holds a list of Bluetooth status-bar icon packs, with one pack selected, and turns the selected
 * pack's vector XML into drawables for each BluetoothIconState. A fixed built-in pack is built
 * once from embedded vector XML, rescaled to a shared viewport. Packs read from preferences start
 * from the built-in icons, and a drawable that fails to build falls back to the built-in icon for
 * that state. load reads saved JSON in the current or older format and caches the result, and
 * encode writes the current format back. The with and without methods return new libraries instead
 * of changing this one, while parseOnlinePack and encodeOnline share a versioned JSON shape for a
 * single pack.
 */
package com.example.flymestatusbarsizer.feature.statusbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.example.flymestatusbarsizer.config.SettingsStore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances never change after construction and every modifier returns a new library, so a cached
 * instance can be handed to several callers.
 */
public final class BluetoothIconLibrary {
    /**
     * Id of the built-in pack: builtIn() tests against it, encode leaves that pack out, and load
     * skips a saved pack that reuses it.
     */
    public static final String DEFAULT_PACK = "default:bluetooth";
    /**
     * In the legacy path of load, saved items whose id starts with this prefix or with builtin:
     * are skipped.
     */
    private static final String DEFAULT_PREFIX = DEFAULT_PACK + ":";
    /**
     * Keyed by package name, format flag and raw JSON text, so the same saved text returns the
     * same instance; at most four entries are kept, and failed or empty loads are never stored.
     */
    private static final LruCache<String, BluetoothIconLibrary> CACHE = new LruCache<>(4);

    /**
     * Keeps the source XML beside its parsed vector: the XML is what gets saved and checked for
     * animated-vector, and the vector is what draws.
     */
    public record Icon(String xml, RingerVectorXml vector) {}

    public record Pack(String id, String name, Map<BluetoothIconState, Icon> icons) {
        /**
         * Copies icons into an unmodifiable map so a Pack cannot change after construction;
         * Map.copyOf also rejects null keys or values.
         */
        public Pack {
            icons = Map.copyOf(icons);
        }

        public boolean builtIn() {
            return DEFAULT_PACK.equals(id);
        }

        /**
         * Writes one entry per state, keyed by state.id, and expects every state to have an icon.
         * Packs built here meet that, because readPack starts from the full built-in set and
         * parseOnlinePack demands all states.
         */
        private JSONObject encodeIcons() throws JSONException {
            var values = new JSONObject();
            for (var state : BluetoothIconState.values()) values.put(state.id, icons.get(state).xml());
            return values;
        }

        /**
         * Produces an object with version 1 and the icons map, which is the shape parseOnlinePack
         * accepts; a JSONException is rethrown unchecked.
         */
        public String encodeOnline() {
            try {
                return new JSONObject().put("version", 1).put("icons", encodeIcons()).toString();
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }

        /**
         * Returns a new Pack with one icon replaced or added and the same id and name; the EnumMap
         * copy is needed because the record's own map is unmodifiable.
         */
        public Pack withIcon(BluetoothIconState state, Icon icon) {
            var copy = new EnumMap<BluetoothIconState, Icon>(BluetoothIconState.class);
            copy.putAll(icons);
            copy.put(state, icon);
            return new Pack(id, name, copy);
        }

        /**
         * Builds a drawable for one state of this pack, with a fallback to the built-in icon and a
         * looping animation for transfer states.
         */
        public Drawable newDrawable(Context context, BluetoothIconState state) {
            var icon = icons.get(state);
            Drawable drawable;
            try {
                drawable = icon.vector().newDrawable(context);
            } catch (IllegalArgumentException error) {
                icon = DEFAULTS.selectedPack().icons().get(state);
                drawable = icon.vector().newDrawable(context);
            }
            // Non-transfer states, and icons already written as animated-vector, are returned as
            // they are. Other transfer icons become a looping two-frame animation that alternates
            // with this pack's CONNECTED icon at 500 ms each, so one cycle lasts one second.
            if (!state.isTransfer() || icon.xml().contains("<animated-vector")) return drawable;
            var animation = new AnimationDrawable();
            animation.setOneShot(false);
            animation.addFrame(drawable, 500);
            animation.addFrame(newDrawable(context, BluetoothIconState.CONNECTED), 500);
            return animation;
        }
    }

    /**
     * Unmodifiable and in insertion order; pack(id) returns the first match, so order decides
     * which of two equal ids wins.
     */
    private final List<Pack> packs;
    /**
     * Either an id found in packs or DEFAULT_PACK.
     */
    private final String selected;
    /**
     * Largest width, relative to a 1×1 box, that any icon of the selected pack occupies after
     * IconMetrics fits it by aspect ratio; it is computed once here.
     */
    private final float iconWidthRatio;

    public BluetoothIconLibrary(List<Pack> packs, String selected) {
        this.packs = List.copyOf(packs);
        // An unknown or null id falls back to DEFAULT_PACK instead of failing, since
        // pack.id.equals(null) is false.
        this.selected = this.packs.stream().anyMatch(pack -> pack.id.equals(selected)) ? selected : DEFAULT_PACK;
        float widest = 0f;
        var box = new RectF(0f, 0f, 1f, 1f);
        var rect = new IconMetrics.VisualCanvas();
        // Only the selected pack is measured, which is why withSelection rebuilds the library. For
        // the built-in library, selectedPack finds its own pack, so the DEFAULTS fallback in
        // pack() is not reached while DEFAULTS is still being assigned.
        for (var icon : selectedPack().icons.values()) {
            var bounds = icon.vector().iconDrawingBounds();
            // An icon with no drawing bounds counts as full width 1. Otherwise only the bounds'
            // width-to-height ratio is passed on; for example, bounds 10 wide and 20 tall pass
            // 0.5.
            var size = bounds == null
                    ? 1f
                    : IconMetrics.resolveCenteredVisualCanvas(box, bounds.width() / bounds.height(), rect).rect.width();
            widest = Math.max(widest, size);
        }
        this.iconWidthRatio = widest;
    }

    float iconWidthRatio() {
        return iconWidthRatio;
    }

    /**
     * Returns the shared built-in library; load returns this same instance when nothing is saved
     * or the saved JSON is malformed.
     */
    public static BluetoothIconLibrary defaults() {
        return DEFAULTS;
    }

    /**
     * Builds the built-in pack by wrapping every embedded XML in one common scale-and-translate
     * group, then parsing the wrapped result.
     */
    private static BluetoothIconLibrary createDefaults() {
        var box = new RectF();
        // Unions the drawing bounds of every embedded XML into one box, so all built-in icons get
        // exactly the same transform.
        for (var xml : DEFAULT_XMLS) RingerVectorXml.parse(xml).unionDrawingBounds(box);
        // Scale the combined bounds of all default icons to the 24-unit viewport height and center them.
        var scale = 24f / box.height();
        // With a union box 20 tall centered at (12, 12), scale is 1.2 and each translate is 12 −
        // 12 × 1.2 = −2.4, which maps the box center back onto the viewport center (12, 12).
        var transform = "<group android:scaleX=\"" + scale + "\" android:scaleY=\"" + scale
                + "\" android:translateX=\"" + (12f - box.centerX() * scale)
                + "\" android:translateY=\"" + (12f - box.centerY() * scale) + "\">";
        var icons = new EnumMap<BluetoothIconState, Icon>(BluetoothIconState.class);
        for (var state : BluetoothIconState.values()) {
            // DEFAULT_XMLS is indexed by enum ordinal, so its order and length must follow the
            // declaration order of BluetoothIconState.
            var xml = DEFAULT_XMLS[state.ordinal()];
            // The first '>' closes the opening vector tag, because none of the embedded attribute
            // values contain '>'. The group opens right after that tag and closes just before
            // </vector>.
            var start = xml.indexOf('>') + 1;
            var wrapped = xml.substring(0, start) + transform
                    + xml.substring(start).replace("</vector>", "</group></vector>");
            // The wrapped text is parsed again, so both the saved XML and the parsed vector
            // include the transform.
            icons.put(state, new Icon(wrapped, RingerVectorXml.parse(wrapped)));
        }
        // The single pack is both listed and selected.
        return new BluetoothIconLibrary(
                List.of(new Pack(DEFAULT_PACK, "内置图标包", icons)), DEFAULT_PACK);
    }

    /**
     * Reads the saved library from preferences, preferring the current key and falling back to the
     * older one, and returns DEFAULTS when neither holds usable JSON.
     */
    public static BluetoothIconLibrary load(SharedPreferences preferences, Context context) {
        var encoded = SettingsStore.readString(preferences, "status_bar_bluetooth_icon_packs", "");
        var legacy = false;
        // An empty current key means nothing has been saved in that format yet, so the older key
        // is tried.
        if (encoded.isEmpty()) {
            encoded = SettingsStore.readString(preferences, "status_bar_bluetooth_icon_library", "");
            legacy = true;
        }
        if (encoded.isEmpty()) return DEFAULTS;
        // A null context gives an empty package part. The legacy flag is part of the key, so the
        // same text read under the two keys is cached separately.
        var cacheKey = (context == null ? "" : context.getPackageName()) + "\n" + legacy + "\n" + encoded;
        var cached = CACHE.get(cacheKey);
        if (cached != null) return cached;
        // Every loaded library starts with the built-in pack, so saved packs are additions to it
        // and a DEFAULT_PACK selection resolves here.
        var packs = new ArrayList<>(DEFAULTS.packs);
        String selected = DEFAULT_PACK;
        try {
            var root = new JSONObject(encoded);
            if (!legacy) {
                var packItems = root.getJSONArray("packs");
                for (var index = 0; index < packItems.length(); index++) {
                    var item = packItems.getJSONObject(index);
                    var id = item.getString("id");
                    var name = item.getString("name").trim();
                    // Names are trimmed before the empty test, while ids are only tested for being
                    // blank. An id already present, such as DEFAULT_PACK or an earlier saved pack,
                    // keeps the first entry and drops this one.
                    if (id.isBlank() || name.isEmpty() || packs.stream().anyMatch(pack -> pack.id.equals(id))) continue;
                    packs.add(readPack(id, name, item.getJSONObject("icons"), context));
                }
                // A selected id that names a skipped or missing pack is replaced with DEFAULT_PACK
                // by the constructor.
                selected = root.optString("selected", DEFAULT_PACK);
            } else {
                // The older format stores a flat list of id and xml items plus a selection object
                // that maps each state id to an item id; the code below folds these into one pack.
                var xmlById = new HashMap<String, String>();
                var imageItems = root.optJSONArray("items");
                if (imageItems != null) {
                    for (var index = 0; index < imageItems.length(); index++) {
                        var item = imageItems.getJSONObject(index);
                        var id = item.getString("id");
                        // Built-in items are skipped because the built-in pack already supplies
                        // them; putIfAbsent keeps the first XML when an id repeats.
                        if (!id.isBlank() && !id.startsWith("builtin:") && !id.startsWith(DEFAULT_PREFIX)) {
                            xmlById.putIfAbsent(id, item.getString("xml"));
                        }
                    }
                }
                var legacySelection = root.optJSONObject("selected");
                var icons = new JSONObject();
                if (legacySelection != null) {
                    for (var state : BluetoothIconState.values()) {
                        // A state whose chosen item is missing, blank or built-in gets no entry
                        // here, so readPack keeps the built-in icon for it.
                        var xml = xmlById.get(legacySelection.optString(state.id));
                        if (xml != null) icons.put(state.id, xml);
                    }
                }
                var migrated = readPack("legacy:bluetooth", "原有配置", icons, context);
                // The migrated pack is added and selected only when its icons differ from the
                // built-in set by Icon record equality; otherwise the built-in pack stays
                // selected.
                if (!migrated.icons().equals(DEFAULTS.selectedPack().icons())) {
                    packs.add(migrated);
                    selected = migrated.id();
                }
            }
        } catch (JSONException ignored) {
            // Malformed JSON in either format throws away every saved pack and returns the
            // built-in library, and nothing is cached.
            return DEFAULTS;
        }
        var loaded = new BluetoothIconLibrary(packs, selected);
        CACHE.put(cacheKey, loaded);
        return loaded;
    }

    /**
     * Starts from a full copy of the built-in icons and overrides each state whose XML is
     * non-blank and parses. Blank or invalid entries quietly keep the built-in icon, so the result
     * covers every state.
     */
    private static Pack readPack(String id, String name, JSONObject source, Context context) {
        var icons = new EnumMap<BluetoothIconState, Icon>(BluetoothIconState.class);
        icons.putAll(DEFAULTS.selectedPack().icons());
        for (var state : BluetoothIconState.values()) {
            var xml = source.optString(state.id, "");
            if (xml.isBlank()) continue;
            try {
                icons.put(state, parseIcon(xml, context));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return new Pack(id, name, icons);
    }

    /**
     * Unlike readPack, this is strict: the version must be 1 and every state must have a valid
     * icon. Otherwise an IllegalArgumentException is thrown that names the failing state's title
     * and carries the cause.
     */
    public static Pack parseOnlinePack(Context context, String id, String name, String encoded) {
        try {
            var root = new JSONObject(encoded);
            if (root.getInt("version") != 1) throw new IllegalArgumentException("不支持的蓝牙图标包版本");
            var source = root.getJSONObject("icons");
            var icons = new EnumMap<BluetoothIconState, Icon>(BluetoothIconState.class);
            for (var state : BluetoothIconState.values()) {
                try {
                    icons.put(state, parseIcon(source.getString(state.id), context));
                } catch (JSONException | IllegalArgumentException error) {
                    throw new IllegalArgumentException(state.title + "图标无效", error);
                }
            }
            return new Pack(id, name, icons);
        } catch (JSONException error) {
            throw new IllegalArgumentException("蓝牙图标包格式错误", error);
        }
    }

    /**
     * Parsing checks the XML. With a context it also builds one drawable, so a problem that only
     * appears at that step is raised to the caller now instead of in newDrawable.
     */
    private static Icon parseIcon(String xml, Context context) {
        var vector = RingerVectorXml.parse(xml, context);
        if (context != null) vector.newDrawable(context);
        return new Icon(xml, vector);
    }

    public List<Pack> packs() {
        return packs;
    }

    public String selectedId() {
        return selected;
    }

    public Pack selectedPack() {
        return pack(selected);
    }

    /**
     * Returns the first pack with that id, or the built-in pack from DEFAULTS when none matches,
     * so callers always get a pack.
     */
    public Pack pack(String id) {
        return packs.stream().filter(pack -> pack.id.equals(id)).findFirst().orElseGet(() -> DEFAULTS.packs.get(0));
    }

    /**
     * Draws with the selected pack, which is the built-in pack from DEFAULTS when the selected id
     * is not in this library's list.
     */
    public Drawable newDrawable(Context context, BluetoothIconState state) {
        return selectedPack().newDrawable(context, state);
    }

    /**
     * Keeps the same packs. An unknown id leaves DEFAULT_PACK selected, and the width ratio is
     * measured again for the new selection.
     */
    public BluetoothIconLibrary withSelection(String id) {
        return new BluetoothIconLibrary(packs, id);
    }

    /**
     * Replaces the pack that has the same id in place, keeping its position, or appends a new one.
     * The selection is kept and measured again, since the replaced pack may be the selected one.
     */
    public BluetoothIconLibrary withPack(Pack pack) {
        var next = new ArrayList<>(packs);
        var index = -1;
        for (var current = 0; current < next.size(); current++) {
            if (next.get(current).id.equals(pack.id)) {
                index = current;
                break;
            }
        }
        if (index < 0) next.add(pack);
        else next.set(index, pack);
        return new BluetoothIconLibrary(next, selected);
    }

    /**
     * If the removed pack was selected, the constructor falls back to DEFAULT_PACK.
     */
    public BluetoothIconLibrary withoutPack(String id) {
        var next = new ArrayList<>(packs);
        next.removeIf(pack -> pack.id.equals(id));
        return new BluetoothIconLibrary(next, selected);
    }

    /**
     * Writes the current format that load reads. Built-in packs are left out because load adds
     * them back, and the selection is saved even when it is DEFAULT_PACK.
     */
    public String encode() {
        try {
            var values = new JSONArray();
            for (var pack : packs) {
                if (pack.builtIn()) continue;
                values.put(new JSONObject().put("id", pack.id).put("name", pack.name)
                        .put("icons", pack.encodeIcons()));
            }
            return new JSONObject().put("packs", values).put("selected", selected).toString();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Embedded vector XML for the built-in pack, one entry per state in BluetoothIconState ordinal
     * order; createDefaults wraps each entry in the shared scaling group before use.
     */
    private static final String[] DEFAULT_XMLS = {
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M17.5 12 V10 A1.5 1.5 0 0 1 20.5 10 V12 M17.5 14 V16 A1.5 1.5 0 0 0 20.5 16 V14 M19 11.5 V14.5" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" android:strokeLineCap="round" android:strokeLineJoin="round" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M17.95 5.5 H20.05 A0.6 0.6 0 0 1 20.65 6.1 V6.7 A0.6 0.6 0 0 1 20.05 7.3 H17.95 A0.6 0.6 0 0 1 17.35 6.7 V6.1 A0.6 0.6 0 0 1 17.95 5.5 Z" android:fillColor="#FFFFFFFF" /><path android:pathData="M16.45 7.3 H21.55 A1.2 1.2 0 0 1 22.75 8.5 V18.1 A1.2 1.2 0 0 1 21.55 19.3 H16.45 A1.2 1.2 0 0 1 15.25 18.1 V8.5 A1.2 1.2 0 0 1 16.45 7.3 Z" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M17.95 5.5 H20.05 A0.6 0.6 0 0 1 20.65 6.1 V6.7 A0.6 0.6 0 0 1 20.05 7.3 H17.95 A0.6 0.6 0 0 1 17.35 6.7 V6.1 A0.6 0.6 0 0 1 17.95 5.5 Z" android:fillColor="#FFFFFFFF" /><path android:pathData="M16.45 7.3 H21.55 A1.2 1.2 0 0 1 22.75 8.5 V18.1 A1.2 1.2 0 0 1 21.55 19.3 H16.45 A1.2 1.2 0 0 1 15.25 18.1 V8.5 A1.2 1.2 0 0 1 16.45 7.3 Z" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" /><path android:pathData="M17.05 16.9 H20.95 A0.3 0.3 0 0 1 21.25 17.2 V17.5 A0.3 0.3 0 0 1 20.95 17.8 H17.05 A0.3 0.3 0 0 1 16.75 17.5 V17.2 A0.3 0.3 0 0 1 17.05 16.9 Z" android:fillColor="#FFFFFFFF" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M17.95 5.5 H20.05 A0.6 0.6 0 0 1 20.65 6.1 V6.7 A0.6 0.6 0 0 1 20.05 7.3 H17.95 A0.6 0.6 0 0 1 17.35 6.7 V6.1 A0.6 0.6 0 0 1 17.95 5.5 Z" android:fillColor="#FFFFFFFF" /><path android:pathData="M16.45 7.3 H21.55 A1.2 1.2 0 0 1 22.75 8.5 V18.1 A1.2 1.2 0 0 1 21.55 19.3 H16.45 A1.2 1.2 0 0 1 15.25 18.1 V8.5 A1.2 1.2 0 0 1 16.45 7.3 Z" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" /><path android:pathData="M17.05 16 H20.95 A0.3 0.3 0 0 1 21.25 16.3 V17.5 A0.3 0.3 0 0 1 20.95 17.8 H17.05 A0.3 0.3 0 0 1 16.75 17.5 V16.3 A0.3 0.3 0 0 1 17.05 16 Z" android:fillColor="#FFFFFFFF" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M17.95 5.5 H20.05 A0.6 0.6 0 0 1 20.65 6.1 V6.7 A0.6 0.6 0 0 1 20.05 7.3 H17.95 A0.6 0.6 0 0 1 17.35 6.7 V6.1 A0.6 0.6 0 0 1 17.95 5.5 Z" android:fillColor="#FFFFFFFF" /><path android:pathData="M16.45 7.3 H21.55 A1.2 1.2 0 0 1 22.75 8.5 V18.1 A1.2 1.2 0 0 1 21.55 19.3 H16.45 A1.2 1.2 0 0 1 15.25 18.1 V8.5 A1.2 1.2 0 0 1 16.45 7.3 Z" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" /><path android:pathData="M17.05 15.1 H20.95 A0.3 0.3 0 0 1 21.25 15.4 V17.5 A0.3 0.3 0 0 1 20.95 17.8 H17.05 A0.3 0.3 0 0 1 16.75 17.5 V15.4 A0.3 0.3 0 0 1 17.05 15.1 Z" android:fillColor="#FFFFFFFF" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M17.95 5.5 H20.05 A0.6 0.6 0 0 1 20.65 6.1 V6.7 A0.6 0.6 0 0 1 20.05 7.3 H17.95 A0.6 0.6 0 0 1 17.35 6.7 V6.1 A0.6 0.6 0 0 1 17.95 5.5 Z" android:fillColor="#FFFFFFFF" /><path android:pathData="M16.45 7.3 H21.55 A1.2 1.2 0 0 1 22.75 8.5 V18.1 A1.2 1.2 0 0 1 21.55 19.3 H16.45 A1.2 1.2 0 0 1 15.25 18.1 V8.5 A1.2 1.2 0 0 1 16.45 7.3 Z" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" /><path android:pathData="M17.05 14.2 H20.95 A0.3 0.3 0 0 1 21.25 14.5 V17.5 A0.3 0.3 0 0 1 20.95 17.8 H17.05 A0.3 0.3 0 0 1 16.75 17.5 V14.5 A0.3 0.3 0 0 1 17.05 14.2 Z" android:fillColor="#FFFFFFFF" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M17.95 5.5 H20.05 A0.6 0.6 0 0 1 20.65 6.1 V6.7 A0.6 0.6 0 0 1 20.05 7.3 H17.95 A0.6 0.6 0 0 1 17.35 6.7 V6.1 A0.6 0.6 0 0 1 17.95 5.5 Z" android:fillColor="#FFFFFFFF" /><path android:pathData="M16.45 7.3 H21.55 A1.2 1.2 0 0 1 22.75 8.5 V18.1 A1.2 1.2 0 0 1 21.55 19.3 H16.45 A1.2 1.2 0 0 1 15.25 18.1 V8.5 A1.2 1.2 0 0 1 16.45 7.3 Z" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" /><path android:pathData="M17.05 13.3 H20.95 A0.3 0.3 0 0 1 21.25 13.6 V17.5 A0.3 0.3 0 0 1 20.95 17.8 H17.05 A0.3 0.3 0 0 1 16.75 17.5 V13.6 A0.3 0.3 0 0 1 17.05 13.3 Z" android:fillColor="#FFFFFFFF" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M17.95 5.5 H20.05 A0.6 0.6 0 0 1 20.65 6.1 V6.7 A0.6 0.6 0 0 1 20.05 7.3 H17.95 A0.6 0.6 0 0 1 17.35 6.7 V6.1 A0.6 0.6 0 0 1 17.95 5.5 Z" android:fillColor="#FFFFFFFF" /><path android:pathData="M16.45 7.3 H21.55 A1.2 1.2 0 0 1 22.75 8.5 V18.1 A1.2 1.2 0 0 1 21.55 19.3 H16.45 A1.2 1.2 0 0 1 15.25 18.1 V8.5 A1.2 1.2 0 0 1 16.45 7.3 Z" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" /><path android:pathData="M17.05 12.4 H20.95 A0.3 0.3 0 0 1 21.25 12.7 V17.5 A0.3 0.3 0 0 1 20.95 17.8 H17.05 A0.3 0.3 0 0 1 16.75 17.5 V12.7 A0.3 0.3 0 0 1 17.05 12.4 Z" android:fillColor="#FFFFFFFF" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M17.95 5.5 H20.05 A0.6 0.6 0 0 1 20.65 6.1 V6.7 A0.6 0.6 0 0 1 20.05 7.3 H17.95 A0.6 0.6 0 0 1 17.35 6.7 V6.1 A0.6 0.6 0 0 1 17.95 5.5 Z" android:fillColor="#FFFFFFFF" /><path android:pathData="M16.45 7.3 H21.55 A1.2 1.2 0 0 1 22.75 8.5 V18.1 A1.2 1.2 0 0 1 21.55 19.3 H16.45 A1.2 1.2 0 0 1 15.25 18.1 V8.5 A1.2 1.2 0 0 1 16.45 7.3 Z" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" /><path android:pathData="M17.05 11.5 H20.95 A0.3 0.3 0 0 1 21.25 11.8 V17.5 A0.3 0.3 0 0 1 20.95 17.8 H17.05 A0.3 0.3 0 0 1 16.75 17.5 V11.8 A0.3 0.3 0 0 1 17.05 11.5 Z" android:fillColor="#FFFFFFFF" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M17.95 5.5 H20.05 A0.6 0.6 0 0 1 20.65 6.1 V6.7 A0.6 0.6 0 0 1 20.05 7.3 H17.95 A0.6 0.6 0 0 1 17.35 6.7 V6.1 A0.6 0.6 0 0 1 17.95 5.5 Z" android:fillColor="#FFFFFFFF" /><path android:pathData="M16.45 7.3 H21.55 A1.2 1.2 0 0 1 22.75 8.5 V18.1 A1.2 1.2 0 0 1 21.55 19.3 H16.45 A1.2 1.2 0 0 1 15.25 18.1 V8.5 A1.2 1.2 0 0 1 16.45 7.3 Z" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" /><path android:pathData="M17.05 10.6 H20.95 A0.3 0.3 0 0 1 21.25 10.9 V17.5 A0.3 0.3 0 0 1 20.95 17.8 H17.05 A0.3 0.3 0 0 1 16.75 17.5 V10.9 A0.3 0.3 0 0 1 17.05 10.6 Z" android:fillColor="#FFFFFFFF" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M17.95 5.5 H20.05 A0.6 0.6 0 0 1 20.65 6.1 V6.7 A0.6 0.6 0 0 1 20.05 7.3 H17.95 A0.6 0.6 0 0 1 17.35 6.7 V6.1 A0.6 0.6 0 0 1 17.95 5.5 Z" android:fillColor="#FFFFFFFF" /><path android:pathData="M16.45 7.3 H21.55 A1.2 1.2 0 0 1 22.75 8.5 V18.1 A1.2 1.2 0 0 1 21.55 19.3 H16.45 A1.2 1.2 0 0 1 15.25 18.1 V8.5 A1.2 1.2 0 0 1 16.45 7.3 Z" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" /><path android:pathData="M17.05 8.8 H20.95 A0.3 0.3 0 0 1 21.25 9.1 V17.5 A0.3 0.3 0 0 1 20.95 17.8 H17.05 A0.3 0.3 0 0 1 16.75 17.5 V9.1 A0.3 0.3 0 0 1 17.05 8.8 Z" android:fillColor="#FFFFFFFF" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="2.4" android:strokeLineCap="round" android:strokeLineJoin="round" /><path android:pathData="M19 9 V17 M16.5 14.5 L19 17 L21.5 14.5" android:fillColor="#00000000" android:strokeColor="#FFFFFFFF" android:strokeWidth="1" android:strokeLineCap="round" android:strokeLineJoin="round" /></vector>""",
            """
                    <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="24" android:viewportHeight="24" android:alpha="0.8778"><path android:pathData="M3 7 L13 17 L8 22 V2 L13 7 L3 17" android:strokeWidth="2.4" android:strokeColor="#FFFFFFFF" android:strokeLineCap="round" android:strokeLineJoin="round" android:fillColor="#00000000" /><path android:pathData="M19 17 V9 M16.5 11.5 L19 9 L21.5 11.5" android:strokeWidth="1" android:strokeColor="#FFFFFFFF" android:strokeLineCap="round" android:strokeLineJoin="round" android:fillColor="#00000000" /></vector>""",
    };

    /**
     * Declared after DEFAULT_XMLS because static fields initialize in text order; createDefaults
     * reads that array, which would still be null if this field came first.
     */
    private static final BluetoothIconLibrary DEFAULTS = createDefaults();
}
