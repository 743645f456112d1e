/*
 * Builds and restores a versioned JSON backup of module settings, grouped into selectable
 * features. At class load it maps each key from SettingsStore's boolean, int and string arrays to
 * the first Feature whose key patterns match, and records the key's type. Export walks that map
 * for the chosen features and files each current value under its feature's backup group.
 * readBackup checks the schema, version, group shape and battery icon library. includedFeatures
 * reports which features a file carries, and importSettings writes the chosen ones through a
 * single editor, then maps the older battery style and shared ringer keys onto their current keys.
 */
package com.example.flymestatusbarsizer.config;

import android.content.SharedPreferences;

import com.example.flymestatusbarsizer.feature.battery.BatteryIconLibrary;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Typed import/export for every setting owned by the independently toggleable modules. */
public final class ConfigBackup {
    /**
     * readBackup requires the schema string and version to match exactly; a file with no version
     * reads as 0 and is refused.
     */
    public static final String SCHEMA = "flyme_status_bar_sizer_config";
    public static final int VERSION = 1;

    /**
     * These are the JSON object names under "groups". A feature's keys are stored and looked up
     * only under its own group, so renaming a group leaves backups written with the old name
     * unreadable for its features.
     */
    private static final String ICONS_BATTERY = "icons_battery";
    private static final String TIME_NETWORK = "time_network";
    private static final String SYSTEM_APPEARANCE = "system_appearance";
    private static final String SYSTEM_INTERACTION = "system_interaction";
    private static final String RECENT_TASKS = "recent_tasks";
    private static final String TOOLS_DEBUG = "tools_debug";
    /**
     * Only readBackup uses this list, to require that each of these groups is a JSON object
     * whenever it is present.
     */
    private static final String[] BACKUP_GROUPS = {
            ICONS_BATTERY, TIME_NETWORK, SYSTEM_APPEARANCE, SYSTEM_INTERACTION,
            RECENT_TASKS, TOOLS_DEBUG
    };

    private ConfigBackup() {}

    /**
     * restoreLegacyIcons spreads the shared ringer toggle onto these per-icon keys.
     */
    private static final String[] RINGER_TOGGLES = {
            "status_bar_silent_vector_icon_enabled",
            "status_bar_vibrate_vector_icon_enabled",
            "status_bar_alarm_vector_icon_enabled"
    };

    /**
     * A display grouping of features; it has no effect on where values are stored in the JSON.
     */
    public record Category(String label, List<Feature> features) {
    }

    /**
     * These categories set only display order and grouping, and they can differ from backupGroup.
     * For example, STATUS_BAR_COLOR is listed under system appearance here but is stored under
     * icons_battery.
     */
    public static final List<Category> CATEGORIES = Collections.unmodifiableList(Arrays.asList(
            category("状态栏图标与电池", Feature.ICON_APPEARANCE, Feature.HIDDEN_ICONS, Feature.RINGER_ICONS,
                    Feature.BLUETOOTH_ICON, Feature.BATTERY_ICON, Feature.CIRCLE_BATTERY,
                    Feature.BATTERY_POWER, Feature.NOTIFICATION_ICON, Feature.NOTIFICATION_RULES,
                    Feature.MOBILE_SIGNAL,
                    Feature.WIFI_ICON, Feature.NETWORK_ICON_ORDER),
            category("时间与网速", Feature.CLOCK_FORMAT, Feature.CLOCK_INTERACTION,
                    Feature.STATUS_BAR_TEXT, Feature.LOCKSCREEN_CLOCK,
                    Feature.NETWORK_SPEED, Feature.WIFI_PASSWORD),
            category("系统外观", Feature.CAMERA_CUTOUT, Feature.STATUS_BAR_COLOR, Feature.NOTIFICATION_CORNERS,
                    Feature.NOTIFICATION_BLUR, Feature.ASSISTANT_BACKGROUND,
                    Feature.LAUNCHER_AICY, Feature.LAUNCHER_FOLDER,
                    Feature.LAUNCHER_PAGE_INDICATOR),
            category("手势与系统交互", Feature.SIDE_GESTURE, Feature.CORNER_GESTURE, Feature.GESTURE_ZONE,
                    Feature.BACK_ARROW, Feature.DOUBLE_TAP_LOCK,
                    Feature.ONE_HANDED, Feature.WORKSPACE, Feature.MBACK_ACTION, Feature.MBACK_NAVIGATION,
                    Feature.SMALL_WINDOW, Feature.IME_TOOLBAR, Feature.IME_VERIFICATION_CODE,
                    Feature.CARLINK, Feature.SHARING, Feature.OPEN_WITH),
            category("最近任务", Feature.STACKED_RECENTS, Feature.RECENTS_CORNERS, Feature.RECENTS_LAYOUT,
                    Feature.RECENTS_ANIMATION, Feature.RECENTS_GESTURES, Feature.RECENTS_VISUALS),
            category("工具与调试", Feature.MODULE_SWITCH, Feature.TELEPHONY_DEBUG, Feature.WIFI_LOGGING,
                    Feature.WORKSPACE_LOGGING, Feature.ONEMIND, Feature.MZ_SAFE)));

    /** A restorable group of related settings; every value keeps its native type. */
    public enum Feature {
        /**
         * Declaration order matters because indexPreferences gives each key to the first feature
         * that matches it, so narrower patterns must come before broader prefixes. For example,
         * "battery_power_always_enabled" goes to BATTERY_POWER only because it precedes
         * BATTERY_ICON's "battery_", and WIFI_PASSWORD and WIFI_LOGGING precede WIFI_ICON's
         * "wifi_". Moving a constant below a broader one silently moves its keys.
         */
        ICON_APPEARANCE("图标外观", ICONS_BATTERY,
                "status_bar_icon_scale_percent", "status_bar_system_color_opacity_tenth_percent"),
        HIDDEN_ICONS("隐藏状态图标", ICONS_BATTERY, "status_bar_hide_"),
        RINGER_ICONS("静音、震动与闹钟", ICONS_BATTERY, "status_bar_silent_", "status_bar_vibrate_",
                "status_bar_alarm_"),
        BLUETOOTH_ICON("蓝牙图标", ICONS_BATTERY, "status_bar_bluetooth_"),
        BATTERY_POWER("电池功率", ICONS_BATTERY, "battery_charging_power_",
                "battery_power_always_enabled"),
        BATTERY_ICON("电池图标与图标库", ICONS_BATTERY, "battery_"),
        CIRCLE_BATTERY("环形电池", ICONS_BATTERY, "camera_circle_"),
        NOTIFICATION_ICON("应用通知图标与 ANIP", ICONS_BATTERY, "notification_app_icon_", "anip_"),
        NOTIFICATION_RULES("通知规则", ICONS_BATTERY, "notification_rules_enabled", "notification_visibility_rules"),
        NETWORK_ICON_ORDER("移动网络与 Wi-Fi 图标顺序", ICONS_BATTERY, "signal_wifi_swap_enabled"),
        /**
         * "signal_" would also match "signal_wifi_swap_enabled"; that key stays with
         * NETWORK_ICON_ORDER only because NETWORK_ICON_ORDER is declared first.
         */
        MOBILE_SIGNAL("移动网络图标", ICONS_BATTERY, "signal_"),
        WIFI_PASSWORD("显示 Wi-Fi 密码", ICONS_BATTERY, "wifi_share_password_enabled"),
        WIFI_LOGGING("Wi-Fi 性能日志", TOOLS_DEBUG, "wifi_perf_logging_enabled"),
        WIFI_ICON("Wi-Fi 图标", ICONS_BATTERY, "wifi_"),
        CLOCK_FORMAT("时间显示格式", TIME_NETWORK, "clock_custom_format", "clock_expression_token_order",
                "control_center_clock_seconds_enabled"),
        CLOCK_INTERACTION("时钟点击交互", TIME_NETWORK, "clock_detail_"),
        STATUS_BAR_TEXT("状态栏文字", TIME_NETWORK, "clock_bold_enabled", "clock_font_weight",
                "clock_and_carrier_text_size_percent", "clock_lockscreen_carrier_text",
                "clock_right_padding_offset_dp"),
        LOCKSCREEN_CLOCK("锁屏大时钟", TIME_NETWORK, "lockscreen_canvas_clock_enabled"),
        NETWORK_SPEED("实时网速显示", TIME_NETWORK, "connection_rate_"),
        CAMERA_CUTOUT("摄像头挖孔显示", SYSTEM_APPEARANCE, "hide_idle_camera_cutout"),
        STATUS_BAR_COLOR("状态栏图标颜色", ICONS_BATTERY, "status_bar_tint_"),
        NOTIFICATION_CORNERS("通知卡片圆角", SYSTEM_APPEARANCE, "notification_card_"),
        NOTIFICATION_BLUR("通知栏模糊与文字", SYSTEM_APPEARANCE, "notification_system_blur_",
                "notification_text_"),
        ASSISTANT_BACKGROUND("全局负一屏背景效果", SYSTEM_APPEARANCE, "assistant_background_"),
        LAUNCHER_AICY("桌面 Aicy 入口", SYSTEM_APPEARANCE, "launcher_aicy_"),
        LAUNCHER_FOLDER("桌面文件夹外观", SYSTEM_APPEARANCE, "launcher_folder_"),
        LAUNCHER_PAGE_INDICATOR("桌面页码指示条滑动", SYSTEM_APPEARANCE, "launcher_page_indicator_"),
        /**
         * This prefix extends SIDE_GESTURE's "assistant_gesture_", so GESTURE_ZONE must stay above
         * SIDE_GESTURE. The same holds for WORKSPACE_LOGGING over WORKSPACE, MBACK_ACTION over
         * MBACK_NAVIGATION and IME_VERIFICATION_CODE over IME_TOOLBAR.
         */
        GESTURE_ZONE("触发区域外观", SYSTEM_INTERACTION, "assistant_gesture_zone_"),
        SIDE_GESTURE("侧边手势", SYSTEM_INTERACTION, "assistant_gesture_", "side_gesture_",
                "launcher_side_gesture_"),
        CORNER_GESTURE("底角手势", SYSTEM_INTERACTION, "corner_gesture_"),
        BACK_ARROW("返回动画与悬浮箭头", SYSTEM_INTERACTION, "side_back_"),
        DOUBLE_TAP_LOCK("双击状态栏锁屏", ICONS_BATTERY, "status_bar_double_tap_lock_enabled"),
        ONE_HANDED("单手模式", SYSTEM_INTERACTION, "one_handed_"),
        WORKSPACE_LOGGING("多应用工作台日志", TOOLS_DEBUG, "workspace_flow_logging_enabled"),
        WORKSPACE("多应用工作台", SYSTEM_INTERACTION, "workspace_"),
        MBACK_ACTION("MBack 长按动作", SYSTEM_INTERACTION, "mback_long_touch_"),
        MBACK_NAVIGATION("MBack 导航", SYSTEM_INTERACTION, "mback_"),
        SMALL_WINDOW("小窗选择面板", SYSTEM_INTERACTION, "windowmode_"),
        IME_VERIFICATION_CODE("验证码自动复制", SYSTEM_INTERACTION, "ime_verification_code_"),
        IME_TOOLBAR("输入法工具栏", SYSTEM_INTERACTION, "ime_"),
        CARLINK("CarLink 增强", SYSTEM_INTERACTION, "carlink_"),
        SHARING("分享面板", SYSTEM_INTERACTION, "share_"),
        OPEN_WITH("打开方式面板", SYSTEM_INTERACTION, "open_with_"),
        STACKED_RECENTS("堆叠式最近任务", SYSTEM_INTERACTION, "launcher_ios_stack_recents_"),
        RECENTS_ANIMATION("最近任务进出与回弹动画", RECENT_TASKS,
                "launcher_stack_entry_lift_percent", "launcher_stack_entry_initial_spread_percent",
                "launcher_stack_release_initial_spread_percent", "launcher_stack_desktop_entry_",
                "launcher_stack_blank_exit_", "launcher_stack_task_launch_",
                "launcher_stack_current_app_centered", "launcher_stack_gesture_release_duration_ms"),
        RECENTS_GESTURES("最近任务滑动与删除手势", RECENT_TASKS, "launcher_stack_horizontal_",
                "launcher_stack_dismiss_", "launcher_stack_menu_pull_"),
        RECENTS_VISUALS("最近任务模糊、阴影与淡出", RECENT_TASKS, "launcher_stack_content_",
                "launcher_stack_shadow_", "launcher_stack_left_fade_", "launcher_stack_title_fade_",
                "launcher_stack_left_release_alpha_"),
        /**
         * "launcher_stack_" takes every stack key that the three recents features declared above
         * it do not claim.
         */
        RECENTS_LAYOUT("最近任务卡片布局", RECENT_TASKS, "launcher_stack_"),
        RECENTS_CORNERS("最近任务卡片圆角", SYSTEM_APPEARANCE, "launcher_recents_card_corner_radius_"),
        /**
         * This is an exact match, so only the key "enabled" itself belongs here, not the many keys
         * that end in it.
         */
        MODULE_SWITCH("模块总开关", TOOLS_DEBUG, "enabled"),
        TELEPHONY_DEBUG("移动网络状态模拟", TOOLS_DEBUG, "telephony_debug_"),
        ONEMIND("OneMind 性能设置", TOOLS_DEBUG, "onemind_"),
        MZ_SAFE("手机管家后台优化", TOOLS_DEBUG, "mz_safe_");

        private final String label;
        private final String backupGroup;
        /**
         * Patterns ending in "_" are prefixes and all others are exact keys; a feature may mix
         * both kinds.
         */
        private final String[] keys;

        Feature(String label, String backupGroup, String... keys) {
            this.label = label;
            this.backupGroup = backupGroup;
            this.keys = keys;
        }

        public String label() {
            return label;
        }

        // Keys ending in "_" are prefixes; all others must match exactly.
        private boolean matches(String key) {
            for (String candidate : keys) {
                // For example, the prefix "battery_" matches "battery_icon_library", while
                // "clock_font_weight" matches only that exact key.
                if (candidate.endsWith("_") ? key.startsWith(candidate) : key.equals(candidate)) return true;
            }
            return false;
        }
    }

    /**
     * Selects which SharedPreferences reader and Editor writer a key uses during export and
     * import.
     */
    private enum ValueType {
        BOOLEAN,
        INTEGER,
        STRING;
    }

    private record Preference(Feature feature, ValueType type) {
    }

    /**
     * Built once when the class loads. The LinkedHashMap keeps booleans first, then ints, then
     * strings, each in SettingsStore's order, and that is the order of keys in an export. Keys
     * that match no feature are left out, so they are never exported, counted or imported.
     */
    private static final Map<String, Preference> PREFERENCES = indexPreferences();

    private static Category category(String label, Feature... features) {
        return new Category(label, Collections.unmodifiableList(Arrays.asList(features)));
    }

    private static Map<String, Preference> indexPreferences() {
        LinkedHashMap<String, Preference> result = new LinkedHashMap<>();
        indexPreferences(result, SettingsStore.BOOLEAN_KEYS, ValueType.BOOLEAN);
        indexPreferences(result, SettingsStore.INT_KEYS, ValueType.INTEGER);
        indexPreferences(result, SettingsStore.STRING_KEYS, ValueType.STRING);
        return result;
    }

    /**
     * If a key appears in more than one array, it keeps the type of the array indexed last,
     * because put replaces the earlier entry.
     */
    private static void indexPreferences(Map<String, Preference> result, String[] keys, ValueType type) {
        Feature[] features = Feature.values();
        for (String key : keys) {
            // These keys are never part of a backup.
            if ("assistant_background_image".equals(key)
                    || "clock_detail_assistant_action_cache_json".equals(key)) {
                continue;
            }
            // Stopping at the first match means enum order decides ownership when patterns
            // overlap.
            for (Feature feature : features) {
                if (feature.matches(key)) {
                    result.put(key, new Preference(feature, type));
                    break;
                }
            }
        }
    }

    /**
     * Writes every indexed key of each chosen feature, using the stored value or SettingsStore's
     * default when the key is unset. An empty feature set gives a root whose groups object is
     * empty.
     */
    public static JSONObject exportSettings(SharedPreferences prefs, Set<Feature> features)
            throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject groups = new JSONObject();
        root.put("schema", SCHEMA);
        root.put("version", VERSION);
        root.put("groups", groups);

        for (Map.Entry<String, Preference> entry : PREFERENCES.entrySet()) {
            String key = entry.getKey();
            Preference preference = entry.getValue();
            if (!features.contains(preference.feature)) continue;
            String group = preference.feature.backupGroup;
            // Groups are created on first use, so a group with no selected feature is left out of
            // the output entirely.
            JSONObject values = groups.optJSONObject(group);
            if (values == null) {
                values = new JSONObject();
                groups.put(group, values);
            }
            Object value;
            switch (preference.type) {
                case BOOLEAN:
                    value = SettingsStore.readBoolean(prefs, key, SettingsStore.defaultBoolean(key));
                    break;
                case INTEGER:
                    value = SettingsStore.readInt(prefs, key, SettingsStore.defaultInt(key));
                    break;
                case STRING:
                    // The battery icon library is exported through BatteryIconLibrary.load and
                    // encode rather than as the raw stored string.
                    value = "battery_icon_library".equals(key)
                            ? BatteryIconLibrary.load(prefs).encode()
                            : SettingsStore.readString(prefs, key, SettingsStore.defaultString(key));
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            values.put(key, value);
        }
        return root;
    }

    /**
     * The checks run in this order, and each failure throws a JSONException carrying a user-facing
     * message. On success the parsed root is returned unchanged, ready for includedFeatures and
     * importSettings.
     */
    public static JSONObject readBackup(String text) throws JSONException {
        JSONObject root = new JSONObject(text);
        if (!SCHEMA.equals(root.optString("schema")) || root.optInt("version", 0) != VERSION) {
            throw new JSONException("不支持的配置文件格式");
        }
        JSONObject groups = root.optJSONObject("groups");
        if (groups == null) throw new JSONException("配置文件缺少分组数据");
        for (String group : BACKUP_GROUPS) {
            // A missing group is allowed, but a group that is present and not an object is
            // rejected.
            if (groups.has(group) && groups.optJSONObject(group) == null) {
                throw new JSONException("配置分组格式错误");
            }
        }
        // Rejects a well-formed file that carries no key of any known feature, counting the legacy
        // keys as well.
        if (includedFeatures(root).isEmpty()) throw new JSONException("配置文件没有可恢复的功能");
        JSONObject icons = groups.optJSONObject(ICONS_BATTERY);
        // optString returns "" for an absent key, so the parse check runs only when a library
        // value exists. A parse failure is rethrown as a JSONException with the same message.
        String library = icons != null ? icons.optString("battery_icon_library") : "";
        if (!library.isEmpty()) {
            try {
                BatteryIconLibrary.parse(library);
            } catch (IllegalArgumentException exception) {
                throw new JSONException(exception.getMessage());
            }
        }
        return root;
    }

    /**
     * Precondition: root must have a "groups" object, as readBackup ensures; otherwise groups is
     * null and the lookup below throws. A feature counts when any one of its keys is present in
     * its group. For example, a file holding only "clock_bold_enabled" under time_network yields
     * STATUS_BAR_TEXT.
     */
    public static Set<Feature> includedFeatures(JSONObject root) {
        JSONObject groups = root.optJSONObject("groups");
        EnumSet<Feature> result = EnumSet.noneOf(Feature.class);
        for (Map.Entry<String, Preference> entry : PREFERENCES.entrySet()) {
            Feature feature = entry.getValue().feature;
            JSONObject values = groups.optJSONObject(feature.backupGroup);
            if (values != null && values.has(entry.getKey())) result.add(feature);
        }
        // The older battery style and ringer keys are checked directly, so backups that carry only
        // those still offer BATTERY_ICON or RINGER_ICONS.
        JSONObject legacyIcons = groups.optJSONObject(ICONS_BATTERY);
        if (legacyIcons != null) {
            if (legacyIcons.has("battery_icon_style")) result.add(Feature.BATTERY_ICON);
            if (legacyIcons.has("status_bar_ringer_vector_icons_enabled")) {
                result.add(Feature.RINGER_ICONS);
            }
        }
        return result;
    }

    /**
     * Has the same groups precondition as includedFeatures. Only keys present in the backup for
     * the chosen features are written, and every other setting keeps its current value. All writes
     * go through one editor that is applied once at the end, so nothing is stored if an earlier
     * step throws.
     */
    public static void importSettings(SharedPreferences prefs, JSONObject root, Set<Feature> features) {
        JSONObject groups = root.optJSONObject("groups");
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Preference> entry : PREFERENCES.entrySet()) {
            String key = entry.getKey();
            Preference preference = entry.getValue();
            if (!features.contains(preference.feature)) continue;
            JSONObject values = groups.optJSONObject(preference.feature.backupGroup);
            if (values == null || !values.has(key)) continue;
            // org.json's opt getters do not throw on a mismatched value. A non-boolean becomes
            // false (the string "true" is accepted), a non-numeric value becomes 0, and any value
            // is stored as its string form.
            switch (preference.type) {
                case BOOLEAN:
                    editor.putBoolean(key, values.optBoolean(key));
                    break;
                case INTEGER:
                    editor.putInt(key, values.optInt(key));
                    break;
                case STRING:
                    editor.putString(key, values.optString(key));
                    break;
            }
        }
        // The legacy mapping runs after the main loop in the same editor. Its conditions skip any
        // key that the backup already carries in current form, so it never overrides those values.
        JSONObject icons = groups.optJSONObject(ICONS_BATTERY);
        if (icons != null) restoreLegacyIcons(prefs, editor, icons, features);
        // This marker is written in the same edit, so it is stored together with the imported
        // values.
        SettingsStore.markPositionOffsetStorageVersion(editor);
        editor.apply();
    }

    // Maps the single battery icon style and the shared ringer toggle onto their current keys.
    private static void restoreLegacyIcons(SharedPreferences prefs, SharedPreferences.Editor editor,
            JSONObject icons, Set<Feature> features) {
        // Runs only for backups that have a style number and no library. It keeps the library
        // entries already stored on this device and changes only the selection, to the id that
        // legacyId returns for the old style number.
        if (features.contains(Feature.BATTERY_ICON)
                && !icons.has("battery_icon_library") && icons.has("battery_icon_style")) {
            BatteryIconLibrary library = BatteryIconLibrary.load(prefs);
            String selectedId = BatteryIconLibrary.legacyId(icons.optInt("battery_icon_style"));
            editor.putString("battery_icon_library",
                    new BatteryIconLibrary(library.entries, selectedId).encode());
        }
        if (features.contains(Feature.RINGER_ICONS)
                && icons.has("status_bar_ringer_vector_icons_enabled")) {
            // The shared toggle fills in each of the three per-icon keys the backup lacks. For
            // example, with the toggle true and "status_bar_alarm_vector_icon_enabled" false in
            // the file, silent and vibrate become true while alarm is left to the main loop's
            // imported value.
            boolean enabled = icons.optBoolean("status_bar_ringer_vector_icons_enabled", false);
            for (String key : RINGER_TOGGLES) if (!icons.has(key)) editor.putBoolean(key, enabled);
        }
    }
}
