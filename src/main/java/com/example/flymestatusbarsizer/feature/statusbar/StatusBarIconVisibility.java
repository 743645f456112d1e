package com.example.flymestatusbarsizer.feature.statusbar;

import java.util.List;

/**
 * The status icons the icons page offers to hide. Clock, battery, network speed, notifications
 * and privacy indicators have their own settings and are not listed. Each key is
 * "status_bar_hide_" followed by the SystemUI slot the icon occupies, so backups of the
 * hidden-icons feature cover every key.
 */
public final class StatusBarIconVisibility {
    /**
     * Icons of one group must stay adjacent, or the page repeats the group header.
     */
    public static final List<Icon> ICONS = List.of(
            new Icon("status_bar_hide_mobile", "移动信号", "信号格与网络类型", "网络"),
            new Icon("status_bar_hide_wifi", "WLAN", null, "网络"),
            new Icon("status_bar_hide_airplane", "飞行模式", null, "网络"),
            new Icon("status_bar_hide_vpn", "VPN", null, "网络"),
            new Icon("status_bar_hide_hotspot", "个人热点", null, "网络"),
            new Icon("status_bar_hide_bluetooth", "蓝牙", "包括蓝牙设备电量", "连接"),
            new Icon("status_bar_hide_nfc", "NFC", null, "连接"),
            new Icon("status_bar_hide_headset", "耳机", null, "连接"),
            new Icon("status_bar_hide_cast", "投屏", null, "连接"),
            new Icon("status_bar_hide_volume", "静音与震动", null, "声音与提醒"),
            new Icon("status_bar_hide_zen", "勿扰模式", null, "声音与提醒"),
            new Icon("status_bar_hide_alarm_clock", "闹钟", null, "声音与提醒"),
            new Icon("status_bar_hide_location", "定位", null, "系统"),
            new Icon("status_bar_hide_rotate", "屏幕旋转", null, "系统"),
            new Icon("status_bar_hide_data_saver", "省流模式", null, "系统"),
            new Icon("status_bar_hide_managed_profile", "工作资料", null, "系统"));

    private StatusBarIconVisibility() {
    }

    public static final class Icon {
        public final String key;
        public final String title;
        /**
         * Shown under the switch; null when the title says enough.
         */
        public final String description;
        public final String group;

        Icon(String key, String title, String description, String group) {
            this.key = key;
            this.title = title;
            this.description = description;
            this.group = group;
        }
    }
}
