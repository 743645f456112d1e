/*
 * Keeps user-defined side-gesture targets as a JSON array string and converts between that string
 * and immutable Target objects. parse keeps only entries whose id is at least DYNAMIC_ACTION_BASE,
 * whose type passes isTargetType, and whose trimmed label and value are non-empty; encode writes
 * all ten fields back. nextId hands out ids at or above the base, which is the range
 * isDynamicAction treats as a stored target. find reparses the whole string on each call, and
 * readRaw supplies the string from preferences.
 */
package com.example.flymestatusbarsizer.config;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SideGestureTargetStore {
    /**
     * Action ids from this value upward refer to stored targets, and parse drops any entry with a
     * lower id.
     */
    public static final int DYNAMIC_ACTION_BASE = 1000;

    public static final class Target {
        public final int id;
        public final int type;
        public final String label;
        public final String customName;
        public final String value;
        public final String dataUri;
        public final String extras;
        public final String action;
        public final boolean newTask;
        public final boolean root;

        /**
         * Short form defaults dataUri, extras and action to empty strings, newTask to true and
         * root to false.
         */
        public Target(int id, int type, String label, String value, String customName) {
            this(id, type, label, value, "", "", "", true, false, customName);
        }

        public Target(int id, int type, String label, String value, String dataUri, String extras,
                String action, boolean newTask, boolean root, String customName) {
            this.id = id;
            this.type = type;
            this.label = label;
            this.customName = customName;
            this.value = value;
            this.dataUri = dataUri;
            this.extras = extras;
            this.action = action;
            this.newTask = newTask;
            this.root = root;
        }
    }

    private SideGestureTargetStore() {
    }

    public static List<Target> parse(String rawJson) {
        ArrayList<Target> targets = new ArrayList<>();
        // Null, empty or whitespace-only input returns an empty mutable list instead of attempting
        // to parse.
        if (rawJson == null || rawJson.trim().isEmpty()) {
            return targets;
        }
        try {
            JSONArray array = new JSONArray(rawJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                // A missing id or type becomes -1, which fails the filter below, so such entries
                // are skipped without error.
                int id = object.optInt("id", -1);
                int type = object.optInt("type", -1);
                String label = object.optString("label", "").trim();
                String value = object.optString("value", "").trim();
                if (id < DYNAMIC_ACTION_BASE || !isTargetType(type) || label.isEmpty() || value.isEmpty()) {
                    continue;
                }
                // Missing optional keys get the same defaults as the short constructor; extras is
                // kept untrimmed while the other strings are trimmed.
                targets.add(new Target(
                        id,
                        type,
                        label,
                        value,
                        object.optString("dataUri", "").trim(),
                        object.optString("extras", ""),
                        object.optString("action", "").trim(),
                        object.optBoolean("newTask", true),
                        object.optBoolean("root", false),
                        object.optString("customName", "").trim()
                ));
            }
        } catch (Exception ignored) {
            // Malformed JSON discards everything parsed so far.
            return new ArrayList<>();
        }
        return targets;
    }

    /**
     * Each target becomes one object with every field; if a put throws, that target is left out
     * and the rest are still written.
     */
    public static String encode(List<Target> targets) {
        JSONArray array = new JSONArray();
        for (Target target : targets) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", target.id);
                object.put("type", target.type);
                object.put("label", target.label);
                object.put("customName", target.customName);
                object.put("value", target.value);
                object.put("dataUri", target.dataUri);
                object.put("extras", target.extras);
                object.put("action", target.action);
                object.put("newTask", target.newTask);
                object.put("root", target.root);
                array.put(object);
            } catch (Exception ignored) {
            }
        }
        return array.toString();
    }

    public static boolean isDynamicAction(int action) {
        return action >= DYNAMIC_ACTION_BASE;
    }

    // Only action types 9 to 12 are stored as dynamic targets.
    public static boolean isTargetType(int type) {
        return type == 9
                || type == 10
                || type == 11
                || type == 12;
    }

    /**
     * Parses the full string on every call; with duplicate ids the first match in array order
     * wins, and null means no match.
     */
    public static Target find(String rawJson, int id) {
        for (Target target : parse(rawJson)) {
            if (target.id == id) {
                return target;
            }
        }
        return null;
    }

    /**
     * Returns one more than the largest id, never below the base: ids 1000 and 1004 give 1005, and
     * an empty list gives 1000.
     */
    public static int nextId(List<Target> targets) {
        int next = DYNAMIC_ACTION_BASE;
        for (Target target : targets) {
            next = Math.max(next, target.id + 1);
        }
        return next;
    }

    public static String shortLabel(Target target) {
        if (target.type == 10) {
            // Keep only the part before the " / " separator.
            int separator = target.label.indexOf(" / ");
            // For example, "Camera / Photo" gives "Camera"; because separator must be above zero,
            // a label starting with " / " is returned unchanged.
            return separator > 0 ? target.label.substring(0, separator) : target.label;
        }
        if (target.type == 11) {
            return "Intent";
        }
        if (target.type == 12) {
            return "Scheme URL";
        }
        return target.label;
    }

    public static String readRaw(SharedPreferences prefs) {
        // Passes "[]" as the fallback, which parse turns into an empty list.
        return SettingsStore.readString(prefs, "side_gesture_targets_json", "[]");
    }
}
