/*
 * Builds the icons-and-battery settings page by appending cards to a vertical container in a fixed
 * order. The activity supplies the sizing, battery, notification and signal cards, and this class
 * builds the other four from switch rows and editor rows. In the bluetooth and ringer cards, each
 * switch sits above a details panel. The panel's starting visibility comes from the saved
 * preference, and the switch listener shows or hides it after that.
 */
package com.example.flymestatusbarsizer.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.statusbar.RingerIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.StatusBarIconVisibility;

public final class IconsBatteryPageController {
    private IconsBatteryPageController() {}

    /**
     * The order of the addView calls is the order on screen. Only the first card uses matchWrap;
     * every later card uses matchWrapWithTop(activity, 8) to leave a gap above it.
     */
    public static void bind(MainActivity activity, LinearLayout container) {
        container.addView(activity.createIconSizingCard(), PageViewUtils.matchWrap());
        addIconVisibilityCard(activity, container);
        addRingerIconCard(activity, container);
        addBluetoothIconCard(activity, container);
        addVectorDrawableEditorCard(activity, container);
        container.addView(activity.createBatterySettingsCard(), PageViewUtils.matchWrapWithTop(activity, 8));
        container.addView(activity.createNotificationSettingsCard(), PageViewUtils.matchWrapWithTop(activity, 8));
        container.addView(activity.createSignalSettingsCard(), PageViewUtils.matchWrapWithTop(activity, 8));
    }

    private static void addBluetoothIconCard(MainActivity activity, LinearLayout container) {
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);

        LinearLayout details = new LinearLayout(activity);
        details.setOrientation(LinearLayout.VERTICAL);
        BluetoothIconLibraryEditor.addSettingsRows(activity, details);
        // The default here is true, the same default passed to the switch row below, so on first
        // run the panel and the switch agree.
        details.setVisibility(SettingsStore.readBoolean(
                activity.prefs(),
                "status_bar_bluetooth_vector_icons_enabled",
                true
        ) ? View.VISIBLE : View.GONE);

        // The listener only shows or hides the details panel; this lambda does not write the
        // preference itself.
        activity.addSwitchRow(
                section,
                "使用矢量图标",
                null,
                "status_bar_bluetooth_vector_icons_enabled",
                true,
                (buttonView, isChecked) -> details.setVisibility(isChecked ? View.VISIBLE : View.GONE)
        );
        // The details panel is added after the switch row, so it appears directly below its
        // switch.
        section.addView(details);

        container.addView(
                activity.buildSectionCard("蓝牙图标", null, section),
                PageViewUtils.matchWrapWithTop(activity, 8)
        );
    }

    private static void addRingerIconCard(MainActivity activity, LinearLayout container) {
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);

        // Builds one switch-and-details block for each enum constant, in declaration order; the i
        // > 0 check puts dividers only between blocks, never before the first one.
        RingerIconLibrary.Target[] targets = RingerIconLibrary.Target.values();
        for (int i = 0; i < targets.length; i++) {
            if (i > 0) {
                activity.addDivider(section);
            }
            RingerIconLibrary.Target target = targets[i];
            // Each pass creates its own details panel, so every lambda captures the panel for its
            // own target only.
            LinearLayout details = new LinearLayout(activity);
            details.setOrientation(LinearLayout.VERTICAL);
            RingerIconLibraryEditor.addSettingsRow(activity, details, target);
            // The starting visibility is read through readRingerVectorIconEnabled for this
            // target's key, while the switch's default comes from defaultBoolean for the same key.
            details.setVisibility(SettingsStore.readRingerVectorIconEnabled(
                    activity.prefs(),
                    target.enabledKey
            ) ? View.VISIBLE : View.GONE);
            activity.addSwitchRow(
                    section,
                    target.switchTitle,
                    null,
                    target.enabledKey,
                    SettingsStore.defaultBoolean(target.enabledKey),
                    (buttonView, isChecked) -> details.setVisibility(isChecked ? View.VISIBLE : View.GONE)
            );
            section.addView(details);
        }

        container.addView(
                activity.buildSectionCard("静音、震动与闹钟", null, section),
                PageViewUtils.matchWrapWithTop(activity, 8)
        );
    }

    private static void addVectorDrawableEditorCard(MainActivity activity, LinearLayout container) {
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);
        VectorIconLibraryController.addSettingsRow(activity, section);
        container.addView(
                activity.buildSectionCard(
                        "矢量图标编辑器",
                        "解析 Android Vector Drawable 代码，修改属性并保存到图标库。",
                        section
                ),
                PageViewUtils.matchWrapWithTop(activity, 8)
        );
    }

    private static void addIconVisibilityCard(MainActivity activity, LinearLayout container) {
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);

        // lastGroup starts as null, so the first icon always gets a header. For example, groups A,
        // A, B produce: header A, row, divider, row, header B, row. A group that shows up again
        // later, after other groups, gets a second header.
        String lastGroup = null;
        for (StatusBarIconVisibility.Icon icon : StatusBarIconVisibility.ICONS) {
            if (!icon.group.equals(lastGroup)) {
                activity.addProfileSectionHeader(section, icon.group, "");
                lastGroup = icon.group;
            } else {
                activity.addDivider(section);
            }
            // Each hide switch defaults to false, so an icon stays shown until the user turns its
            // switch on.
            activity.addSwitchRow(
                    section,
                    "隐藏" + icon.title,
                    icon.description,
                    icon.key,
                    false
            );
        }

        // The card description tells the user that SystemUI must restart before a change takes
        // effect; nothing on this page triggers that restart.
        container.addView(
                activity.buildSectionCard(
                        "隐藏状态图标",
                        "开启后隐藏对应图标并释放占位，作用于状态栏、锁屏和下拉面板。" +
                                "时间、电池、网速、通知和权限提示仍由各自设置控制。" +
                                "切换后需重启 SystemUI 生效。",
                        section
                ),
                PageViewUtils.matchWrapWithTop(activity, 8)
        );
    }
}
