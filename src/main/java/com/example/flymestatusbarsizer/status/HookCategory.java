/*
 * Gives each hook category a readable title and the title of the settings page it belongs to, and
 * maps string install-group keys to the set of categories each group serves. Each constant is
 * built from a private Page value, but only that page's title string is kept, so callers read
 * plain strings. forInstallGroup is a stateless lookup that builds a new set on every call. Keys
 * it does not know fall back to OTHER, whose page title is empty.
 */
package com.example.flymestatusbarsizer.status;

import java.util.EnumSet;

/**
 * EnumSet iterates in ordinal order, so the order of these constants is the order callers see when
 * they walk a set from forInstallGroup. Reordering the constants changes that iteration order.
 */
enum HookCategory {
    /**
     * A category's page comes only from its Page argument, not from where the constant sits in the
     * list. For example, DESKTOP_ORGANIZER and DESKTOP_USAGE_SORT sit between APPEARANCE entries
     * but land on the DESKTOP page.
     */
    ICON_APPEARANCE(Page.ICONS, "图标外观"),
    ICON_VISIBILITY(Page.ICONS, "隐藏状态图标"),
    RINGER_ICONS(Page.ICONS, "静音、震动与闹钟"),
    BLUETOOTH_ICON(Page.ICONS, "蓝牙图标"),
    BATTERY_ICON(Page.ICONS, "电池图标"),
    CIRCLE_BATTERY(Page.ICONS, "环形电池"),
    CHARGING_POWER(Page.ICONS, "显示电池功率"),
    NOTIFICATION_ICONS(Page.ICONS, "通知图标"),
    NOTIFICATION_RULES(Page.ICONS, "通知规则"),
    MOBILE_ICON(Page.ICONS, "接管移动网络图标绘制"),
    WIFI_ICON(Page.ICONS, "接管 Wi-Fi 图标绘制"),
    SIGNAL_POSITION(Page.ICONS, "调换 Wi-Fi 和移动网络位置"),
    CONNECTION_RATE(Page.TIME, "实时网速显示"),
    TIME_FORMAT(Page.TIME, "时间显示格式"),
    CONTROL_CENTER_CLOCK(Page.TIME, "控制中心时钟显示秒数"),
    CLOCK_INTERACTION(Page.TIME, "时钟点击交互"),
    TYPOGRAPHY(Page.TIME, "状态栏文字"),
    CARRIER_TEXT(Page.TIME, "锁屏运营商文字"),
    LOCKSCREEN_CLOCK(Page.TIME, "锁屏大时钟"),
    CAMERA_CUTOUT(Page.APPEARANCE, "摄像头挖孔显示"),
    STATUS_BAR_COLOR(Page.APPEARANCE, "状态栏图标颜色"),
    DESKTOP_ORGANIZER(Page.DESKTOP, "AI 桌面整理"),
    DESKTOP_USAGE_SORT(Page.DESKTOP, "按使用情况排序"),
    NOTIFICATION_CORNERS(Page.APPEARANCE, "自定义通知卡片圆角"),
    RECENTS_CORNERS(Page.APPEARANCE, "自定义最近任务卡片圆角"),
    NOTIFICATION_BACKGROUND(Page.APPEARANCE, "通知背景"),
    NOTIFICATION_TEXT(Page.APPEARANCE, "通知文字跟随状态栏"),
    LAUNCHER_PAGE_SWIPE(Page.APPEARANCE, "桌面分页切换"),
    LAUNCHER_AICY(Page.APPEARANCE, "桌面 Aicy 入口"),
    LAUNCHER_FOLDER(Page.APPEARANCE, "桌面文件夹"),
    /**
     * Categories in the same area are split across INTERACTION, GESTURES and CORNER_GESTURES by
     * their Page argument. For example, GESTURES resolves its page to "手势与系统交互 · 手势增强", while
     * MBACK_ACTION gets the plain "手势与系统交互".
     */
    MBACK_ACTION(Page.INTERACTION, "MBack 长按动作"),
    GESTURES(Page.GESTURES, "侧边手势"),
    CORNER_GESTURES(Page.CORNER_GESTURES, "底角手势"),
    BACK_ANIMATION(Page.GESTURES, "返回动画"),
    GLOBAL_ASSISTANT(Page.GESTURES, "全局负一屏"),
    QUICK_TOOLS(Page.GESTURES, "快捷工具"),
    TASK_SWITCHER(Page.GESTURES, "任务切换器"),
    END_TASK(Page.GESTURES, "结束当前任务（App）"),
    STATUS_BAR_LOCK(Page.INTERACTION, "双击状态栏锁屏"),
    BOTTOM_SWIPE(Page.INTERACTION, "底部下滑模式"),
    WORKBENCH(Page.INTERACTION, "多应用工作台"),
    WORKBENCH_LINK(Page.INTERACTION, "工作台链接"),
    WELT_LINK(Page.INTERACTION, "贴边链接"),
    WINDOW_PANEL(Page.INTERACTION, "小窗选择面板"),
    WINDOW_PREWARM(Page.INTERACTION, "预热原生小窗面板"),
    WINDOW_HOVER(Page.INTERACTION, "长停全屏打开"),
    WINDOW_RINGS(Page.INTERACTION, "小窗环数扩展"),
    WINDOW_RECENTS(Page.INTERACTION, "最内环显示最近使用应用"),
    SHARE_PANEL(Page.INTERACTION, "分享面板"),
    OPEN_WITH(Page.INTERACTION, "打开方式"),
    NAVIGATION_BAR(Page.INTERACTION, "导航栏背景与抬高"),
    IME_TOOLBAR(Page.INTERACTION, "输入法工具栏"),
    VERIFICATION_CODE(Page.INTERACTION, "短信验证码自动复制"),
    RECENTS_STACK(Page.INTERACTION, "iOS 式堆叠最近任务"),
    PACKAGE_INSTALLER(Page.INTERACTION, "纯净安装器"),
    CARLINK_APPS(Page.CARLINK, "扩展可流转应用"),
    CARLINK_NETEASE(Page.CARLINK, "修复网易云首次加载"),
    CARLINK_DAY_NIGHT(Page.CARLINK, "忽略车机昼夜样式"),
    CARLINK_PERIODIC_REDRAW(Page.CARLINK, "停止周期性界面重绘"),
    CARLINK_TOUCH_LOGS(Page.CARLINK, "减少触摸调试日志"),
    CARLINK_TASK_LISTENER(Page.CARLINK, "清理任务监听器"),
    POSITION_TUNING(Page.TOOLS, "状态栏位置微调"),
    TELEPHONY_DEBUG(Page.TOOLS, "移动网络状态模拟"),
    WORKBENCH_LOGS(Page.TOOLS, "多应用工作台日志"),
    WIFI_LOGS(Page.TOOLS, "Wi-Fi 性能日志"),
    ONEMIND(Page.TOOLS, "OneMind 性能设置"),
    BACKGROUND_OPTIMIZATION(Page.TOOLS, "手机管家后台优化"),
    /**
     * Only the default branch of forInstallGroup produces this constant. Page.NONE gives it an
     * empty page string, which callers can check for.
     */
    OTHER(Page.NONE, "其他 Hook");

    /**
     * Holds the Page's title string rather than the Page constant, which lets Page stay private to
     * this enum.
     */
    final String page;
    final String title;

    HookCategory(Page page, String title) {
        // Copies the title at construction, so reading page later needs no access to Page. Page is
        // initialized on first use, which happens while these constants are being built.
        this.page = page.title;
        this.title = title;
    }

    /**
     * Matching is exact and case-sensitive. Any key not listed, including the empty string,
     * returns a set containing only OTHER. A null key throws NullPointerException, because a
     * switch on a String dereferences it. Each call returns a newly created mutable set, so one
     * caller can modify its result without affecting another caller.
     */
    static EnumSet<HookCategory> forInstallGroup(String group) {
        switch (group) {
            // One group can feed several categories, and one category can be reached from several
            // groups. "statusBarIcons" yields ICON_VISIBILITY then SIGNAL_POSITION, in declaration
            // order.
            case "statusBarIcons": return EnumSet.of(ICON_VISIBILITY, SIGNAL_POSITION);
            case "statusBarVectorIcons": return EnumSet.of(RINGER_ICONS, BLUETOOTH_ICON);
            case "recentsStack": return EnumSet.of(RECENTS_STACK);
            case "statusBarIconConstructors": return EnumSet.of(ICON_APPEARANCE);
            case "statusBarTint": return EnumSet.of(STATUS_BAR_COLOR);
            case "statusBarSystemTint": return EnumSet.of(ICON_APPEARANCE, STATUS_BAR_COLOR);
            case "lockscreenCarrier": return EnumSet.of(CARRIER_TEXT);
            case "batteryText": return EnumSet.of(BATTERY_ICON, TYPOGRAPHY);
            case "notificationAppIcons": return EnumSet.of(NOTIFICATION_ICONS);
            case "mobileActivity": return EnumSet.of(MOBILE_ICON);
            case "carrierTypography": return EnumSet.of(TYPOGRAPHY);
            // This key spans three pages. Iteration gives CLOCK_INTERACTION and TYPOGRAPHY (both
            // TIME) and then POSITION_TUNING (TOOLS), following constant order rather than
            // argument order.
            case "clockView": return EnumSet.of(CLOCK_INTERACTION, TYPOGRAPHY, POSITION_TUNING);
            case "resolverTargets": return EnumSet.of(SHARE_PANEL, OPEN_WITH);
            case "batteryDrawing": return EnumSet.of(BATTERY_ICON, POSITION_TUNING);
            // The battery meter group touches the plain battery, the ring battery and the
            // charging-power options together. "batteryWindowState" below covers only the last
            // two.
            case "batteryMeter": return EnumSet.of(BATTERY_ICON, CIRCLE_BATTERY, CHARGING_POWER);
            case "batteryWindowState": return EnumSet.of(CIRCLE_BATTERY, CHARGING_POWER);
            case "packageInstaller": return EnumSet.of(PACKAGE_INSTALLER);
            case "galleryShare": return EnumSet.of(SHARE_PANEL);
            case "resolverQuery": return EnumSet.of(SHARE_PANEL, OPEN_WITH);
            case "imeWindowMode": return EnumSet.of(WELT_LINK, IME_TOOLBAR);
            case "assistantGestures": return EnumSet.of(GESTURES);
            case "imeToolbar": return EnumSet.of(IME_TOOLBAR);
            case "notificationCorners": return EnumSet.of(NOTIFICATION_CORNERS);
            case "recentsCorners": return EnumSet.of(RECENTS_CORNERS);
            case "notificationBlur": return EnumSet.of(NOTIFICATION_BACKGROUND);
            case "notificationTextTint": return EnumSet.of(NOTIFICATION_TEXT);
            // A group can span categories on one page: both NOTIFICATION_BACKGROUND and
            // NOTIFICATION_CORNERS are on APPEARANCE.
            case "notificationBlurMask": return EnumSet.of(NOTIFICATION_BACKGROUND, NOTIFICATION_CORNERS);
            case "launcherSideGesture": return EnumSet.of(GESTURES);
            case "launcherOrganizer": return EnumSet.of(DESKTOP_ORGANIZER, DESKTOP_USAGE_SORT);
            case "launcherAppearance": return EnumSet.of(LAUNCHER_FOLDER);
            case "windowModePanel": return EnumSet.of(WINDOW_PANEL);
            case "windowModeTwoRing": return EnumSet.of(WINDOW_RINGS);
            case "windowModeRecentRing": return EnumSet.of(WINDOW_RECENTS);
            case "windowModeHover": return EnumSet.of(WINDOW_HOVER);
            case "windowModePrewarm": return EnumSet.of(WINDOW_PREWARM);
            case "windowModeCornerGesture": return EnumSet.of(CORNER_GESTURES, WINDOW_PANEL);
            case "globalAssistant": return EnumSet.of(GLOBAL_ASSISTANT);
            case "quickTools": return EnumSet.of(QUICK_TOOLS);
            case "connectionRate": return EnumSet.of(CONNECTION_RATE, TYPOGRAPHY);
            case "lockscreenClock": return EnumSet.of(LOCKSCREEN_CLOCK);
            case "verificationCode": return EnumSet.of(VERIFICATION_CODE);
            case "statusBarDoubleTap": return EnumSet.of(STATUS_BAR_LOCK);
            case "bottomSwipeWorkspace": return EnumSet.of(BOTTOM_SWIPE);
            // The comma-separated labels let five keys share one result. Each of these keys
            // returns a separate new set holding WORKBENCH and WORKBENCH_LINK.
            case "workspaceSystemUi", "workspaceLauncher", "workspaceIme",
                 "workspaceEdgeTracking", "workspacePolicy": return EnumSet.of(WORKBENCH, WORKBENCH_LINK);
            case "workspaceDiagnostics": return EnumSet.of(WORKBENCH_LOGS);
            case "signalImages": return EnumSet.of(MOBILE_ICON, WIFI_ICON, POSITION_TUNING);
            case "wifiActivity": return EnumSet.of(WIFI_ICON);
            case "wifiSignalController": return EnumSet.of(WIFI_ICON, WIFI_LOGS);
            case "wifiPerfLogging": return EnumSet.of(WIFI_LOGS);
            case "pageIndicatorSwipe": return EnumSet.of(LAUNCHER_PAGE_SWIPE);
            case "aicyEntry": return EnumSet.of(LAUNCHER_AICY);
            // Reaches three categories: TASK_SWITCHER and END_TASK (GESTURES page) and WORKBENCH
            // (INTERACTION page).
            case "taskStopper": return EnumSet.of(TASK_SWITCHER, END_TASK, WORKBENCH);
            case "chargingPower": return EnumSet.of(CHARGING_POWER);
            case "notificationRules": return EnumSet.of(NOTIFICATION_RULES);
            case "clockExpression": return EnumSet.of(TIME_FORMAT);
            case "controlCenterClock": return EnumSet.of(CONTROL_CENTER_CLOCK);
            case "cameraCutout": return EnumSet.of(CAMERA_CUTOUT);
            case "carLinkApps": return EnumSet.of(CARLINK_APPS);
            case "carLinkNetease": return EnumSet.of(CARLINK_NETEASE);
            case "carLinkDayNight": return EnumSet.of(CARLINK_DAY_NIGHT);
            case "carLinkPeriodicRedraw": return EnumSet.of(CARLINK_PERIODIC_REDRAW);
            case "carLinkTouchLogs": return EnumSet.of(CARLINK_TOUCH_LOGS);
            case "carLinkTaskListener": return EnumSet.of(CARLINK_TASK_LISTENER);
            case "backgroundOptimization": return EnumSet.of(BACKGROUND_OPTIMIZATION);
            case "oneMind": return EnumSet.of(ONEMIND);
            // These three keys return only NAVIGATION_BAR. "mbackButton" adds MBACK_ACTION as
            // well.
            case "mbackNavigation", "mbackTransparency", "mbackTouchArea":
                return EnumSet.of(NAVIGATION_BAR);
            case "mbackButton": return EnumSet.of(MBACK_ACTION, NAVIGATION_BAR);
            case "mbackLongTouch": return EnumSet.of(MBACK_ACTION);
            case "sideBackAnimation": return EnumSet.of(BACK_ANIMATION);
            case "recentTaskLock": return EnumSet.of(TASK_SWITCHER, WORKBENCH);
            case "cameraCircleBattery": return EnumSet.of(CIRCLE_BATTERY);
            case "signalClockTint": return EnumSet.of(MOBILE_ICON);
            // Both keys combine an icon category (ICONS page) with a debugging category (TOOLS
            // page). "telephonyNetworkType" returns only the debugging one.
            case "telephonyState", "telephonySignal": return EnumSet.of(MOBILE_ICON, TELEPHONY_DEBUG);
            case "telephonyNetworkType": return EnumSet.of(TELEPHONY_DEBUG);
            // This is the fallback for every key not listed above.
            default: return EnumSet.of(OTHER);
        }
    }

    /**
     * Titles form a path joined by " · ": a sub-page repeats its parent's title as a prefix.
     * CORNER_GESTURES nests two levels under INTERACTION's title. The constructor copies only this
     * string, so the title is all that reaches HookCategory.
     */
    private enum Page {
        ICONS("状态栏图标与电池"),
        TIME("时间与网速"),
        APPEARANCE("系统外观"),
        DESKTOP("系统外观 · 桌面整理"),
        INTERACTION("手势与系统交互"),
        GESTURES("手势与系统交互 · 手势增强"),
        CORNER_GESTURES("手势与系统交互 · 手势增强 · 底角手势设置"),
        CARLINK("手势与系统交互 · CarLink"),
        TOOLS("工具与调试"),
        /**
         * Its empty title is used only by OTHER. It marks a category that has no settings page.
         */
        NONE("");

        final String title;
        Page(String title) { this.title = title; }
    }
}
