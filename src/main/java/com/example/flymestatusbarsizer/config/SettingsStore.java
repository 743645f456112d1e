package com.example.flymestatusbarsizer.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.flymestatusbarsizer.feature.statusbar.StatusBarIconVisibility;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's settings: its local preferences, the typed readers every side uses, the keys a backup
 * carries with the defaults the readers fall back to, and the gesture key tables.
 */
public final class SettingsStore {
    /** The local preferences file, and the group of the framework's remote preferences. */
    public static final String NAME = "settings";
    /** The old shared switch of the three ringer icons; read only when a per-type switch is unset. */
    static final String LEGACY_RINGER_VECTOR_ICONS_KEY = "status_bar_ringer_vector_icons_enabled";

    /**
     * Indexed [tier][slot]. Tiers are near, long and far; slots are left straight, up and down,
     * then right straight, up and down.
     */
    public static final String[][] SIDE_GESTURE_ACTION_KEYS = actionKeys("assistant_gesture_",
            "left", "left_up", "left_down", "right", "right_up", "right_down");
    /** Indexed [tier][slot]; slot 0 is the left bottom corner and 1 the right. */
    public static final String[][] CORNER_GESTURE_ACTION_KEYS = actionKeys("corner_gesture_", "left", "right");
    /**
     * Indexed [tier][fan slot]. Each row holds the left zones, then the right ones: 3 per side
     * near, 5 per side long and 2 corners per side far, zone 0 the top one.
     */
    public static final String[][] SIDE_GESTURE_FAN_ACTION_KEYS = {
            fanActionKeys("short", 3), fanActionKeys("long", 5), fanActionKeys("corner", 2)
    };
    /** Indexed [side][boundary], in signed tenths of a degree; negative points up. */
    public static final String[][] SIDE_GESTURE_FAN_SHORT_BOUNDARY_KEYS = boundaryKeys("short", 2);
    public static final String[][] SIDE_GESTURE_FAN_LONG_BOUNDARY_KEYS = boundaryKeys("long", 4);
    /** The boundaries of either side while none is saved. */
    static final int[] FAN_SHORT_BOUNDARY_DEFAULTS = {-250, 250};
    static final int[] FAN_LONG_BOUNDARY_DEFAULTS = {-600, -300, 0, 300};

    /**
     * The default of each key, in export order. A runtime reader uses the same default, so a backup
     * of untouched settings restores them unchanged.
     */
    private static final Map<String, Boolean> BOOLEAN_DEFAULTS = new LinkedHashMap<>();
    private static final Map<String, Integer> INT_DEFAULTS = new LinkedHashMap<>();
    private static final Map<String, String> STRING_DEFAULTS = new LinkedHashMap<>();

    static {
        BOOLEAN_DEFAULTS.put("enabled", true);
        BOOLEAN_DEFAULTS.put("status_bar_silent_vector_icon_enabled", false);
        BOOLEAN_DEFAULTS.put("status_bar_vibrate_vector_icon_enabled", false);
        BOOLEAN_DEFAULTS.put("status_bar_alarm_vector_icon_enabled", false);
        BOOLEAN_DEFAULTS.put("status_bar_bluetooth_vector_icons_enabled", true);
        BOOLEAN_DEFAULTS.put("battery_charging_power_enabled", false);
        BOOLEAN_DEFAULTS.put("battery_power_always_enabled", false);
        BOOLEAN_DEFAULTS.put("battery_level_text_enabled", true);
        BOOLEAN_DEFAULTS.put("battery_hollow_enabled", false);
        BOOLEAN_DEFAULTS.put("battery_hollow_fill_follows_level", false);
        BOOLEAN_DEFAULTS.put("notification_rules_enabled", false);
        BOOLEAN_DEFAULTS.put("signal_wifi_swap_enabled", false);
        BOOLEAN_DEFAULTS.put("wifi_share_password_enabled", false);
        BOOLEAN_DEFAULTS.put("wifi_perf_logging_enabled", false);
        BOOLEAN_DEFAULTS.put("control_center_clock_seconds_enabled", false);
        BOOLEAN_DEFAULTS.put("clock_bold_enabled", false);
        BOOLEAN_DEFAULTS.put("lockscreen_canvas_clock_enabled", false);
        BOOLEAN_DEFAULTS.put("hide_idle_camera_cutout", false);
        BOOLEAN_DEFAULTS.put("assistant_gesture_enabled", false);
        BOOLEAN_DEFAULTS.put("assistant_gesture_distance_split_enabled", false);
        BOOLEAN_DEFAULTS.put("assistant_gesture_far_enabled", false);
        // The side swipe reads the fan table instead of the direction table.
        BOOLEAN_DEFAULTS.put("side_gesture_fan_enabled", false);
        BOOLEAN_DEFAULTS.put("launcher_side_gesture_enabled", false);
        BOOLEAN_DEFAULTS.put("corner_gesture_split_enabled", false);
        BOOLEAN_DEFAULTS.put("corner_gesture_far_enabled", false);
        BOOLEAN_DEFAULTS.put("status_bar_double_tap_lock_enabled", false);
        // FlymeStatusBarSizer.ImeConfigSnapshot.imeVerificationCodeAutoCopyEnabled.
        BOOLEAN_DEFAULTS.put("ime_verification_code_auto_copy_enabled", false);
        BOOLEAN_DEFAULTS.put("workspace_flow_logging_enabled", false);
        BOOLEAN_DEFAULTS.put("share_targets_enabled", false);
        BOOLEAN_DEFAULTS.put("open_with_targets_enabled", false);
        BOOLEAN_DEFAULTS.put("open_with_read_manifest_entries", false);
        BOOLEAN_DEFAULTS.put("launcher_stack_current_app_centered", false);
        // Every status icon shows until its hide switch is turned on.
        for (StatusBarIconVisibility.Icon icon : StatusBarIconVisibility.ICONS) BOOLEAN_DEFAULTS.put(icon.key, false);

        INT_DEFAULTS.put("status_bar_icon_scale_percent", 100);
        INT_DEFAULTS.put("status_bar_system_color_opacity_tenth_percent", 1000);
        INT_DEFAULTS.put("battery_charging_power_text_size_sp", 10);
        INT_DEFAULTS.put("battery_charging_power_font_weight", 500);
        INT_DEFAULTS.put("battery_inner_text_scale_percent", 100);
        INT_DEFAULTS.put("battery_icon_y_offset_tenth_dp", 0);
        INT_DEFAULTS.put("battery_bolt_y_offset_tenth_dp", 0);
        INT_DEFAULTS.put("clock_and_carrier_text_size_percent", 100);
        INT_DEFAULTS.put("clock_right_padding_offset_dp", 0);
        INT_DEFAULTS.put("assistant_gesture_zone_radius_dp", 100);
        INT_DEFAULTS.put("assistant_gesture_zone_core_percent", 45);
        INT_DEFAULTS.put("assistant_gesture_zone_fill_opacity_percent", 30);
        INT_DEFAULTS.put("assistant_gesture_zone_stroke_opacity_percent", 65);
        INT_DEFAULTS.put("assistant_gesture_zone_fade_in_ms", 120);
        INT_DEFAULTS.put("assistant_gesture_zone_fade_out_ms", 120);
        INT_DEFAULTS.put("assistant_gesture_zone_stroke_width_tenth_dp", 15);
        INT_DEFAULTS.put("assistant_gesture_zone_short_color", 0xFF3F8CFF);
        INT_DEFAULTS.put("assistant_gesture_zone_long_color", 0xFFFFAA55);
        INT_DEFAULTS.put("assistant_gesture_zone_far_color", 0xFF61C69B);
        INT_DEFAULTS.put("assistant_gesture_zone_short_stroke_color", 0xFF69A9FF);
        INT_DEFAULTS.put("assistant_gesture_zone_long_stroke_color", 0xFFFFB45F);
        INT_DEFAULTS.put("assistant_gesture_zone_far_stroke_color", 0xFF6DE1AD);
        INT_DEFAULTS.put("assistant_gesture_distance_dp", 140);
        INT_DEFAULTS.put("assistant_gesture_long_distance_dp", 280);
        INT_DEFAULTS.put("assistant_gesture_far_distance_dp", 420);
        INT_DEFAULTS.put("assistant_gesture_up_angle", 242);
        INT_DEFAULTS.put("assistant_gesture_down_angle", 242);
        INT_DEFAULTS.put("assistant_gesture_min_vertical_dp", 24);
        INT_DEFAULTS.put("side_gesture_fan_corner_distance_dp", 80);
        INT_DEFAULTS.put("corner_gesture_distance_dp", 80);
        INT_DEFAULTS.put("corner_gesture_long_distance_dp", 180);
        INT_DEFAULTS.put("corner_gesture_far_distance_dp", 280);
        INT_DEFAULTS.put("side_back_animation_style", 0);
        // Near and long slots default to back and the global assistant, corners to the window
        // panel. Far slots, and corner slots above near, inherit (-1), as an absent key does.
        putActionDefaults(SIDE_GESTURE_ACTION_KEYS, 3, 0);
        putActionDefaults(CORNER_GESTURE_ACTION_KEYS, 13, -1);
        putActionDefaults(SIDE_GESTURE_FAN_ACTION_KEYS, 3, 0);
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < FAN_SHORT_BOUNDARY_DEFAULTS.length; i++) {
                INT_DEFAULTS.put(SIDE_GESTURE_FAN_SHORT_BOUNDARY_KEYS[side][i], FAN_SHORT_BOUNDARY_DEFAULTS[i]);
            }
            for (int i = 0; i < FAN_LONG_BOUNDARY_DEFAULTS.length; i++) {
                INT_DEFAULTS.put(SIDE_GESTURE_FAN_LONG_BOUNDARY_KEYS[side][i], FAN_LONG_BOUNDARY_DEFAULTS[i]);
            }
        }

        STRING_DEFAULTS.put("status_bar_bluetooth_icon_packs", "");
        STRING_DEFAULTS.put("status_bar_silent_icon_library", "");
        STRING_DEFAULTS.put("status_bar_vibrate_icon_library", "");
        STRING_DEFAULTS.put("status_bar_alarm_icon_library", "");
        STRING_DEFAULTS.put("battery_icon_library", "");
        STRING_DEFAULTS.put("notification_visibility_rules", "");
        STRING_DEFAULTS.put("clock_custom_format", "");
        STRING_DEFAULTS.put("clock_expression_token_order", "");
        STRING_DEFAULTS.put("clock_lockscreen_carrier_text", "");
        STRING_DEFAULTS.put("clock_detail_assistant_action_cache_json", "");
        STRING_DEFAULTS.put("assistant_background_image", "");
        STRING_DEFAULTS.put("side_gesture_targets_json", "[]");
        STRING_DEFAULTS.put("side_gesture_target_app", "");
        STRING_DEFAULTS.put("side_gesture_target_activity", "");
        STRING_DEFAULTS.put("side_gesture_target_intent_uri", "");
        STRING_DEFAULTS.put("side_gesture_target_scheme_url", "");
        STRING_DEFAULTS.put("share_target_order", "");
        STRING_DEFAULTS.put("share_hidden_targets", "");
        STRING_DEFAULTS.put("share_target_profiles", "");
        STRING_DEFAULTS.put("open_with_target_order", "");
        STRING_DEFAULTS.put("open_with_hidden_targets", "");
        STRING_DEFAULTS.put("open_with_target_profiles", "");
    }

    /** The settings a backup carries and the app mirrors to hooked processes, by type. */
    public static final String[] BOOLEAN_KEYS = BOOLEAN_DEFAULTS.keySet().toArray(new String[0]);
    public static final String[] INT_KEYS = INT_DEFAULTS.keySet().toArray(new String[0]);
    public static final String[] STRING_KEYS = STRING_DEFAULTS.keySet().toArray(new String[0]);

    private SettingsStore() {
    }

    private static String[][] actionKeys(String prefix, String... slots) {
        String[] tiers = {"", "long_", "far_"};
        String[][] keys = new String[tiers.length][slots.length];
        for (int tier = 0; tier < tiers.length; tier++) {
            for (int slot = 0; slot < slots.length; slot++) {
                keys[tier][slot] = prefix + tiers[tier] + slots[slot] + "_action";
            }
        }
        return keys;
    }

    private static String[] fanActionKeys(String tier, int zones) {
        String[] keys = new String[zones * 2];
        for (int zone = 0; zone < zones; zone++) {
            keys[zone] = "side_gesture_fan_" + tier + "_left_action_" + zone;
            keys[zones + zone] = "side_gesture_fan_" + tier + "_right_action_" + zone;
        }
        return keys;
    }

    private static String[][] boundaryKeys(String band, int count) {
        String[][] keys = new String[2][count];
        for (int i = 0; i < count; i++) {
            keys[0][i] = "side_gesture_fan_left_" + band + "_boundary_" + i;
            keys[1][i] = "side_gesture_fan_right_" + band + "_boundary_" + i;
        }
        return keys;
    }

    private static void putActionDefaults(String[][] keys, int near, int middle) {
        for (int tier = 0; tier < keys.length; tier++) {
            for (String key : keys[tier]) {
                INT_DEFAULTS.put(key, tier == 0 ? near : tier == 1 ? middle : -1);
            }
        }
    }

    /** The app's own preferences; null only for a null context. */
    public static SharedPreferences prefs(Context context) {
        return context == null ? null : context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Called after each write has been applied: the app's next snapshot is rebuilt, and the
     * framework's remote preferences, when connected, get the change so hooked processes see it.
     */
    public static void notifyChanged(Context context) {
        ModuleConfig.invalidate();
        RemoteSettingsSync.sync(prefs(context));
    }

    // The readers return the fallback for missing preferences, a missing key, and a value stored
    // with another type.
    public static boolean readBoolean(SharedPreferences prefs, String key, boolean fallback) {
        try {
            return prefs == null ? fallback : prefs.getBoolean(key, fallback);
        } catch (ClassCastException exception) {
            return fallback;
        }
    }

    public static int readInt(SharedPreferences prefs, String key, int fallback) {
        try {
            return prefs == null ? fallback : prefs.getInt(key, fallback);
        } catch (ClassCastException exception) {
            return fallback;
        }
    }

    public static String readString(SharedPreferences prefs, String key, String fallback) {
        try {
            String value = prefs == null ? null : prefs.getString(key, fallback);
            return value == null ? fallback : value;
        } catch (ClassCastException exception) {
            return fallback;
        }
    }

    // Unregistered keys give false, 0 and "".
    public static boolean defaultBoolean(String key) {
        return BOOLEAN_DEFAULTS.getOrDefault(key, false);
    }

    public static int defaultInt(String key) {
        return INT_DEFAULTS.getOrDefault(key, 0);
    }

    public static String defaultString(String key) {
        return STRING_DEFAULTS.getOrDefault(key, "");
    }

    public static String sideGestureActionKey(int tier, int slot) {
        return SIDE_GESTURE_ACTION_KEYS[tier][slot];
    }

    public static String cornerGestureActionKey(int tier, int slot) {
        return CORNER_GESTURE_ACTION_KEYS[tier][slot];
    }

    /**
     * A new [3][6] table the caller may change. Inherit (-1) is kept unless resolveInherited, which
     * gives a far slot its long action, as the editor shows it.
     */
    public static int[][] readSideGestureActions(SharedPreferences prefs, boolean resolveInherited) {
        int[][] actions = readActions(prefs, SIDE_GESTURE_ACTION_KEYS);
        if (resolveInherited) {
            for (int slot = 0; slot < actions[2].length; slot++) {
                if (actions[2][slot] == -1) actions[2][slot] = actions[1][slot];
            }
        }
        return actions;
    }

    /** A new [3][2] table; resolveInherited gives an inheriting tier the action of the one below. */
    public static int[][] readCornerGestureActions(SharedPreferences prefs, boolean resolveInherited) {
        int[][] actions = readActions(prefs, CORNER_GESTURE_ACTION_KEYS);
        if (resolveInherited) {
            for (int tier = 1; tier < actions.length; tier++) {
                for (int slot = 0; slot < actions[tier].length; slot++) {
                    if (actions[tier][slot] == -1) actions[tier][slot] = actions[tier - 1][slot];
                }
            }
        }
        return actions;
    }

    /** A new jagged table shaped as SIDE_GESTURE_FAN_ACTION_KEYS, inherit (-1) kept. */
    public static int[][] readSideGestureFanActions(SharedPreferences prefs) {
        return readActions(prefs, SIDE_GESTURE_FAN_ACTION_KEYS);
    }

    // A stored -1 reads the same as an absent key, whose default is -1 wherever inheriting is offered.
    private static int[][] readActions(SharedPreferences prefs, String[][] keys) {
        int[][] actions = new int[keys.length][];
        for (int tier = 0; tier < keys.length; tier++) {
            actions[tier] = new int[keys[tier].length];
            for (int slot = 0; slot < keys[tier].length; slot++) {
                actions[tier][slot] = readInt(prefs, keys[tier][slot], defaultInt(keys[tier][slot]));
            }
        }
        return actions;
    }

    /**
     * A new array the caller may change, never defaults itself. Boundaries outside ±85 degrees or
     * less than 1 degree apart, which the editor never saves, give a copy of the defaults.
     */
    public static int[] readSideGestureFanBoundaries(SharedPreferences prefs, String[] keys, int[] defaults) {
        int[] boundaries = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            boundaries[i] = readInt(prefs, keys[i], defaults[i]);
            if (boundaries[i] < -850 || boundaries[i] > 850 || (i > 0 && boundaries[i] < boundaries[i - 1] + 10)) {
                return defaults.clone();
            }
        }
        return boundaries;
    }

    /** The far distance kept beyond the long one and at most 720 dp, as the editor bounds it. */
    public static int readSideGestureFarDistance(SharedPreferences prefs, int longDistanceDp) {
        String key = "assistant_gesture_far_distance_dp";
        return Math.max(longDistanceDp + 1, Math.min(720, readInt(prefs, key, defaultInt(key))));
    }

    /** 2 from the far threshold on, 1 from the long one on, else 0; a disabled tier passes infinity. */
    public static int sideGestureTier(float distance, float longThreshold, float farThreshold) {
        return distance >= farThreshold ? 2 : distance >= longThreshold ? 1 : 0;
    }

    /** The fan sector of an angle: the number of ascending boundaries (tenths of a degree) it reaches. */
    public static int sideGestureFanZone(float angleDegrees, int[] boundariesTenths) {
        int zone = 0;
        for (int boundary : boundariesTenths) {
            if (angleDegrees >= boundary / 10f) zone++;
        }
        return zone;
    }

    public static float positionOffsetTenthDpToPx(Context context, int tenthDp) {
        return tenthDp * context.getResources().getDisplayMetrics().density / 10f;
    }

    /**
     * Records in the caller's editor, which the caller applies, that the *_offset_tenth_dp keys hold
     * tenths of a dp.
     */
    public static void markPositionOffsetStorageVersion(SharedPreferences.Editor editor) {
        editor.putInt("position_offset_storage_version", 2);
    }

    /** An unset per-type switch follows the old shared switch, else its registered default. */
    public static boolean readRingerVectorIconEnabled(SharedPreferences prefs, String enabledKey) {
        return readBoolean(prefs, enabledKey,
                readBoolean(prefs, LEGACY_RINGER_VECTOR_ICONS_KEY, defaultBoolean(enabledKey)));
    }
}
