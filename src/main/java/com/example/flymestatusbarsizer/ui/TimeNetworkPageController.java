/*
 * Fills the time-and-network page with five settings cards stacked in call order: four are built
 * by the activity and one Wi-Fi password switch card is built here, each added with
 * matchWrapWithTop(activity, 8) parameters.
 */
package com.example.flymestatusbarsizer.ui;

import android.widget.LinearLayout;

import com.example.flymestatusbarsizer.MainActivity;

//子控制器。
public final class TimeNetworkPageController {
    private TimeNetworkPageController() {
    }

    public static void bind(MainActivity activity, LinearLayout page) {
        page.addView(activity.createConnectionRateSettingsCard(), PageViewUtils.matchWrapWithTop(activity, 8));
        page.addView(createWifiSharePasswordCard(activity), PageViewUtils.matchWrapWithTop(activity, 8));
        page.addView(activity.createTimeExpressionSettingsCard(), PageViewUtils.matchWrapWithTop(activity, 8));
        page.addView(activity.createTimeInteractionSettingsCard(), PageViewUtils.matchWrapWithTop(activity, 8));
        page.addView(activity.createTimeTypographySettingsCard(), PageViewUtils.matchWrapWithTop(activity, 8));
    }

    /**
     * Builds a soft-surface card holding one switch row bound to the wifi_share_password_enabled
     * key, passing false as its last argument; the subtitle tells the user the change applies
     * after connection settings restart.
     */
    private static LinearLayout createWifiSharePasswordCard(MainActivity activity) {
        LinearLayout card = activity.card(activity.surfaceSoftColor(), 20);
        activity.addSwitchRow(
                card,
                "在网络信息中显示 Wi-Fi 密码",
                "重启连接设置后生效",
                "wifi_share_password_enabled",
                false
        );
        return card;
    }
}
