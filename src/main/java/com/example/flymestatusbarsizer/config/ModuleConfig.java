package com.example.flymestatusbarsizer.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.flymestatusbarsizer.BuildConfig;
import com.example.flymestatusbarsizer.feature.notification.NotificationRules;
import com.example.flymestatusbarsizer.feature.openwith.OpenWithContentType;
import com.example.flymestatusbarsizer.feature.share.ShareContentType;
import com.example.flymestatusbarsizer.feature.share.ShareTargetRules;
import com.example.flymestatusbarsizer.feature.statusbar.BluetoothIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.RingerIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.RingerVectorXml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One immutable snapshot of the settings as the hooks and previews read them. The app reads its
 * own preferences; a hooked process reads the framework's remote preferences that the module entry
 * handed to RemoteSettingsSync.
 */
public final class ModuleConfig {
    /**
     * Action ids whose hooks a process installs only when some gesture slot used the id at its
     * start: the global assistant, the workbench, the task switcher, quick tools, the window panel,
     * welt and ending the current task.
     */
    private static final int[] HOOKED_ACTIONS = {0, 1, 6, 7, 13, 14, 16};

    /**
     * Snapshots by the package name of the context they were parsed with ("" for none). Dropping
     * the map on a change leaves a snapshot still being built out of the new map.
     */
    private static volatile Map<String, ModuleConfig> cache = new ConcurrentHashMap<>();
    /** The first snapshot this hooked process read: the settings its hooks were installed with. */
    private static volatile ModuleConfig startup;

    public final boolean enabled;
    public final boolean assistantGestureEnabled;
    public final boolean launcherSideGestureEnabled;
    public final int sideBackAnimationStyle;
    public final boolean statusBarDoubleTapLockEnabled;
    public final int statusBarIconScalePercent;
    public final boolean statusBarBluetoothVectorIconsEnabled;
    public final BluetoothIconLibrary bluetoothIcons;
    /** Null while no custom icon is selected: the built-in one is drawn. */
    public final RingerVectorXml silentIconVector;
    public final RingerVectorXml vibrateIconVector;
    public final RingerVectorXml alarmIconVector;
    private final boolean silentVectorIconEnabled;
    private final boolean vibrateVectorIconEnabled;
    private final boolean alarmVectorIconEnabled;
    public final boolean batteryChargingPowerEnabled;
    public final boolean batteryPowerAlwaysEnabled;
    public final int batteryChargingPowerTextSizeSp;
    public final int batteryChargingPowerFontWeight;
    public final boolean batteryLevelTextEnabled;
    public final int batteryInnerTextScalePercent;
    public final int batteryIconYOffsetTenthDp;
    public final int batteryBoltYOffsetTenthDp;
    public final boolean batteryHollowEnabled;
    public final boolean batteryHollowFillFollowsLevel;
    public final boolean openWithTargetsEnabled;
    public final ShareTargetRules openWithTargetRules;
    public final TargetProfiles<OpenWithContentType> openWithTargetProfiles;
    public final boolean shareTargetsEnabled;
    public final ShareTargetRules shareTargetRules;
    public final TargetProfiles<ShareContentType> shareTargetProfiles;
    /** The enabled rules while notification rules are on, else none. */
    public final List<NotificationRules.Rule> notificationRules;
    public final boolean workspaceFlowLoggingEnabled;
    public final boolean wifiSharePasswordEnabled;
    public final String sideGestureTargetsJson;
    public final String sideGestureTargetApp;
    public final String sideGestureTargetActivity;
    public final String sideGestureTargetIntentUri;
    public final String sideGestureTargetSchemeUrl;
    /** Indexed [side][boundary], 0 the left edge. */
    public final int[][] sideGestureFanShortBoundaries;
    public final int[][] sideGestureFanLongBoundaries;
    // Bounded as the corner editor bounds them, so a swipe and the editor agree on its tier.
    public final int cornerGestureDistanceDp;
    public final boolean cornerGestureSplitEnabled;
    public final int cornerGestureLongDistanceDp;
    /** The far tier counts only while the tiers are split. */
    public final boolean cornerGestureFarEnabled;
    public final int cornerGestureFarDistanceDp;
    // The side swipe, bounded as the side and fan editors bound it. A tier that is off lies at
    // infinity, so a swipe never reaches it.
    public final int sideGestureDistanceDp;
    public final float sideGestureLongDistanceDp;
    public final float sideGestureFarDistanceDp;
    /** Tenths of a degree. */
    public final int sideGestureUpAngle;
    public final int sideGestureDownAngle;
    public final int sideGestureMinVerticalDp;
    public final boolean sideGestureFanEnabled;
    /** Fan mode: the long ring starts beyond the short one, the corner ring this far beyond the long one. */
    public final int sideGestureFanLongDistanceDp;
    public final int sideGestureFanCornerDistanceDp;
    /** Indexed as SettingsStore's key tables; a far side slot that inherits holds its long action. */
    public final int[][] sideGestureActions;
    public final int[][] sideGestureFanActions;
    public final int assistantGestureZoneRadiusDp;
    public final int assistantGestureZoneCorePercent;
    public final int assistantGestureZoneFillOpacityPercent;
    public final int assistantGestureZoneStrokeOpacityPercent;
    public final int assistantGestureZoneFadeInMs;
    public final int assistantGestureZoneFadeOutMs;
    public final int assistantGestureZoneStrokeWidthTenthDp;
    public final int assistantGestureZoneShortColor;
    public final int assistantGestureZoneLongColor;
    public final int assistantGestureZoneFarColor;
    public final int assistantGestureZoneShortStrokeColor;
    public final int assistantGestureZoneLongStrokeColor;
    public final int assistantGestureZoneFarStrokeColor;
    private final int[][][] gestureActions;

    /** With no preferences the snapshot holds the defaults with the module switched off. */
    private ModuleConfig(SharedPreferences prefs, Context context) {
        enabled = prefs != null && readBoolean(prefs, "enabled");
        assistantGestureEnabled = readBoolean(prefs, "assistant_gesture_enabled");
        launcherSideGestureEnabled = readBoolean(prefs, "launcher_side_gesture_enabled");
        sideBackAnimationStyle = readInt(prefs, "side_back_animation_style");
        statusBarDoubleTapLockEnabled = readBoolean(prefs, "status_bar_double_tap_lock_enabled");
        statusBarIconScalePercent = readInt(prefs, "status_bar_icon_scale_percent");
        statusBarBluetoothVectorIconsEnabled = readBoolean(prefs, "status_bar_bluetooth_vector_icons_enabled");
        bluetoothIcons = BluetoothIconLibrary.load(prefs, context);
        silentIconVector = selectedVector(prefs, RingerIconLibrary.Target.SILENT, context);
        vibrateIconVector = selectedVector(prefs, RingerIconLibrary.Target.VIBRATE, context);
        alarmIconVector = selectedVector(prefs, RingerIconLibrary.Target.ALARM, context);
        silentVectorIconEnabled = SettingsStore.readRingerVectorIconEnabled(
                prefs, RingerIconLibrary.Target.SILENT.enabledKey);
        vibrateVectorIconEnabled = SettingsStore.readRingerVectorIconEnabled(
                prefs, RingerIconLibrary.Target.VIBRATE.enabledKey);
        alarmVectorIconEnabled = SettingsStore.readRingerVectorIconEnabled(
                prefs, RingerIconLibrary.Target.ALARM.enabledKey);
        batteryChargingPowerEnabled = readBoolean(prefs, "battery_charging_power_enabled");
        batteryPowerAlwaysEnabled = readBoolean(prefs, "battery_power_always_enabled");
        batteryChargingPowerTextSizeSp = readInt(prefs, "battery_charging_power_text_size_sp");
        batteryChargingPowerFontWeight = readInt(prefs, "battery_charging_power_font_weight");
        batteryLevelTextEnabled = readBoolean(prefs, "battery_level_text_enabled");
        batteryInnerTextScalePercent = readInt(prefs, "battery_inner_text_scale_percent");
        batteryIconYOffsetTenthDp = readInt(prefs, "battery_icon_y_offset_tenth_dp");
        batteryBoltYOffsetTenthDp = readInt(prefs, "battery_bolt_y_offset_tenth_dp");
        batteryHollowEnabled = readBoolean(prefs, "battery_hollow_enabled");
        batteryHollowFillFollowsLevel = readBoolean(prefs, "battery_hollow_fill_follows_level");
        openWithTargetsEnabled = readBoolean(prefs, "open_with_targets_enabled");
        openWithTargetRules = ShareTargetRules.parse(
                readString(prefs, "open_with_target_order"), readString(prefs, "open_with_hidden_targets"));
        openWithTargetProfiles = new TargetProfiles<>(readString(prefs, "open_with_target_profiles"));
        shareTargetsEnabled = readBoolean(prefs, "share_targets_enabled");
        shareTargetRules = ShareTargetRules.parse(
                readString(prefs, "share_target_order"), readString(prefs, "share_hidden_targets"));
        shareTargetProfiles = new TargetProfiles<>(readString(prefs, "share_target_profiles"));
        notificationRules = readBoolean(prefs, "notification_rules_enabled")
                ? NotificationRules.parseEnabled(readString(prefs, NotificationRules.KEY)) : List.of();
        workspaceFlowLoggingEnabled = readBoolean(prefs, "workspace_flow_logging_enabled");
        wifiSharePasswordEnabled = readBoolean(prefs, "wifi_share_password_enabled");
        sideGestureTargetsJson = readString(prefs, "side_gesture_targets_json");
        sideGestureTargetApp = readString(prefs, "side_gesture_target_app");
        sideGestureTargetActivity = readString(prefs, "side_gesture_target_activity");
        sideGestureTargetIntentUri = readString(prefs, "side_gesture_target_intent_uri");
        sideGestureTargetSchemeUrl = readString(prefs, "side_gesture_target_scheme_url");
        sideGestureFanShortBoundaries = new int[2][];
        sideGestureFanLongBoundaries = new int[2][];
        for (int side = 0; side < 2; side++) {
            sideGestureFanShortBoundaries[side] = SettingsStore.readSideGestureFanBoundaries(prefs,
                    SettingsStore.SIDE_GESTURE_FAN_SHORT_BOUNDARY_KEYS[side], SettingsStore.FAN_SHORT_BOUNDARY_DEFAULTS);
            sideGestureFanLongBoundaries[side] = SettingsStore.readSideGestureFanBoundaries(prefs,
                    SettingsStore.SIDE_GESTURE_FAN_LONG_BOUNDARY_KEYS[side], SettingsStore.FAN_LONG_BOUNDARY_DEFAULTS);
        }
        cornerGestureDistanceDp = readBounded(prefs, "corner_gesture_distance_dp", 0, 240);
        cornerGestureSplitEnabled = readBoolean(prefs, "corner_gesture_split_enabled");
        cornerGestureLongDistanceDp = readBounded(prefs, "corner_gesture_long_distance_dp",
                cornerGestureDistanceDp + 1, 480);
        cornerGestureFarEnabled = cornerGestureSplitEnabled && readBoolean(prefs, "corner_gesture_far_enabled");
        cornerGestureFarDistanceDp = readBounded(prefs, "corner_gesture_far_distance_dp",
                cornerGestureLongDistanceDp + 1, 720);
        sideGestureDistanceDp = readBounded(prefs, "assistant_gesture_distance_dp", 0, 240);
        boolean split = readBoolean(prefs, "assistant_gesture_distance_split_enabled");
        boolean far = split && readBoolean(prefs, "assistant_gesture_far_enabled");
        int longDistanceDp = readBounded(prefs, "assistant_gesture_long_distance_dp", 0, 480);
        sideGestureLongDistanceDp = !split ? Float.POSITIVE_INFINITY
                : far ? Math.max(sideGestureDistanceDp + 1, longDistanceDp) : longDistanceDp;
        sideGestureFarDistanceDp = far ? SettingsStore.readSideGestureFarDistance(prefs,
                Math.max(sideGestureDistanceDp + 1, longDistanceDp)) : Float.POSITIVE_INFINITY;
        sideGestureUpAngle = readBounded(prefs, "assistant_gesture_up_angle", 50, 600);
        sideGestureDownAngle = readBounded(prefs, "assistant_gesture_down_angle", 50, 600);
        sideGestureMinVerticalDp = readBounded(prefs, "assistant_gesture_min_vertical_dp", 0, 120);
        sideGestureFanEnabled = readBoolean(prefs, "side_gesture_fan_enabled");
        sideGestureFanLongDistanceDp = Math.max(sideGestureDistanceDp + 1, longDistanceDp);
        sideGestureFanCornerDistanceDp = readBounded(prefs, "side_gesture_fan_corner_distance_dp", 0, 240);
        sideGestureActions = SettingsStore.readSideGestureActions(prefs, true);
        sideGestureFanActions = SettingsStore.readSideGestureFanActions(prefs);
        assistantGestureZoneRadiusDp = readInt(prefs, "assistant_gesture_zone_radius_dp");
        assistantGestureZoneCorePercent = readInt(prefs, "assistant_gesture_zone_core_percent");
        assistantGestureZoneFillOpacityPercent = readInt(prefs, "assistant_gesture_zone_fill_opacity_percent");
        assistantGestureZoneStrokeOpacityPercent = readInt(prefs, "assistant_gesture_zone_stroke_opacity_percent");
        assistantGestureZoneFadeInMs = readInt(prefs, "assistant_gesture_zone_fade_in_ms");
        assistantGestureZoneFadeOutMs = readInt(prefs, "assistant_gesture_zone_fade_out_ms");
        assistantGestureZoneStrokeWidthTenthDp = readInt(prefs, "assistant_gesture_zone_stroke_width_tenth_dp");
        assistantGestureZoneShortColor = readInt(prefs, "assistant_gesture_zone_short_color");
        assistantGestureZoneLongColor = readInt(prefs, "assistant_gesture_zone_long_color");
        assistantGestureZoneFarColor = readInt(prefs, "assistant_gesture_zone_far_color");
        assistantGestureZoneShortStrokeColor = readInt(prefs, "assistant_gesture_zone_short_stroke_color");
        assistantGestureZoneLongStrokeColor = readInt(prefs, "assistant_gesture_zone_long_stroke_color");
        assistantGestureZoneFarStrokeColor = readInt(prefs, "assistant_gesture_zone_far_stroke_color");
        // A far side slot that inherits holds an action its long slot holds already, so the side
        // table read above serves as it is.
        gestureActions = new int[][][]{
                sideGestureActions,
                SettingsStore.readCornerGestureActions(prefs, false),
                sideGestureFanActions
        };
    }

    /**
     * The cached snapshot, rebuilt after a change. The settings app, known by its package, reads its
     * own preferences; any other context, or none, means a hooked process.
     */
    public static ModuleConfig load(Context context) {
        boolean app = context != null && BuildConfig.APPLICATION_ID.equals(context.getPackageName());
        Map<String, ModuleConfig> snapshots = cache;
        String packageName = context == null ? "" : context.getPackageName();
        ModuleConfig config = snapshots.get(packageName);
        if (config == null) {
            SharedPreferences prefs = app ? SettingsStore.prefs(context) : RemoteSettingsSync.hookedPrefs();
            config = new ModuleConfig(prefs, context);
            snapshots.put(packageName, config);
            if (!app && prefs != null && startup == null) startup = config;
        }
        return config;
    }

    /** A fresh snapshot of the remote preferences, or null while there are none. */
    public static ModuleConfig readDesiredHookSettings() {
        SharedPreferences prefs = RemoteSettingsSync.hookedPrefs();
        return prefs == null ? null : new ModuleConfig(prefs, null);
    }

    static void invalidate() {
        cache = new ConcurrentHashMap<>();
    }

    /**
     * False when the action needs hooks this process did not install at its start, because no
     * gesture slot used it then. Outside a hooked process every action counts as ready.
     */
    public static boolean hasGestureHookDependencies(int actionId) {
        ModuleConfig installed = startup;
        if (installed == null) return true;
        for (int hooked : HOOKED_ACTIONS) {
            if (hooked == actionId) return installed.usesGestureAction(actionId);
        }
        return true;
    }

    /** Whether a side, corner or fan slot holds the action; the installers of its hooks ask this. */
    public boolean usesGestureAction(int actionId) {
        for (int[][] table : gestureActions) {
            for (int[] row : table) {
                for (int action : row) {
                    if (action == actionId) return true;
                }
            }
        }
        return false;
    }

    public boolean isRingerVectorIconEnabled(RingerIconLibrary.Target target) {
        return switch (target) {
            case SILENT -> silentVectorIconEnabled;
            case VIBRATE -> vibrateVectorIconEnabled;
            case ALARM -> alarmVectorIconEnabled;
        };
    }

    private static RingerVectorXml selectedVector(SharedPreferences prefs, RingerIconLibrary.Target target,
            Context context) {
        RingerIconLibrary.Entry entry = RingerIconLibrary.load(prefs, target, context).selectedEntry();
        return entry == null ? null : entry.vector();
    }

    private static boolean readBoolean(SharedPreferences prefs, String key) {
        return SettingsStore.readBoolean(prefs, key, SettingsStore.defaultBoolean(key));
    }

    private static int readInt(SharedPreferences prefs, String key) {
        return SettingsStore.readInt(prefs, key, SettingsStore.defaultInt(key));
    }

    private static int readBounded(SharedPreferences prefs, String key, int min, int max) {
        return Math.max(min, Math.min(max, readInt(prefs, key)));
    }

    private static String readString(SharedPreferences prefs, String key) {
        return SettingsStore.readString(prefs, key, SettingsStore.defaultString(key));
    }

    /**
     * Per content type rules that replace the default ones: a JSON object keyed by the type's name,
     * each value {"order": text, "hidden": text}. DEFAULT, and a value that is not two strings,
     * never count; unparseable JSON gives no overrides.
     */
    public static final class TargetProfiles<T extends Enum<T>> {
        private final Map<String, ShareTargetRules> overrides = new HashMap<>();

        TargetProfiles(String json) {
            if (json.isEmpty()) return;
            try {
                JSONObject profiles = new JSONObject(json);
                for (Iterator<String> names = profiles.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONObject profile = profiles.optJSONObject(name);
                    if (!"DEFAULT".equals(name) && profile != null
                            && profile.opt("order") instanceof String && profile.opt("hidden") instanceof String) {
                        overrides.put(name, ShareTargetRules.parse(profile.getString("order"), profile.getString("hidden")));
                    }
                }
            } catch (JSONException ignored) {
            }
        }

        /** The type's own rules, else fallback itself. */
        public ShareTargetRules rulesFor(T type, ShareTargetRules fallback) {
            return overrides.getOrDefault(type.name(), fallback);
        }
    }
}
