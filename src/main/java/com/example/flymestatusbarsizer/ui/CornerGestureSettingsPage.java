/*
 * Builds the bottom-corner gesture settings into the given container. One card holds a button that
 * opens the zone editor, and a second card holds switches for distance-based actions. The
 * far-distance switch is added only when the split flag reads true at build time. Toggling either
 * switch calls bind again, which rebuilds the whole page from the stored preferences.
 */
package com.example.flymestatusbarsizer.ui;

import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.config.SettingsStore;

public final class CornerGestureSettingsPage {
    private CornerGestureSettingsPage() {}

    public static void bind(MainActivity activity, LinearLayout content) {
        // Clears the earlier views, so a rebind triggered from a switch replaces the cards instead
        // of stacking new ones.
        content.removeAllViews();
        SharedPreferences prefs = activity.prefs();
        activity.notifySideGestureActionsChanged();

        LinearLayout actionCard = new LinearLayout(activity);
        actionCard.setOrientation(LinearLayout.VERTICAL);
        activity.addActionButtonRow(actionCard, "动作与触发区域", null, "编辑", activity::openCornerGestureZoneOverlay);
        content.addView(activity.buildSectionCard("底角手势", null, actionCard, true), PageViewUtils.matchWrap());

        LinearLayout slideCard = new LinearLayout(activity);
        slideCard.setOrientation(LinearLayout.VERTICAL);
        // Read once per bind; a change to this switch calls bind again, and the new bind reads the
        // value again to decide whether the far-distance switch is shown.
        boolean distanceEnabled = SettingsStore.readBoolean(prefs, "corner_gesture_split_enabled", false);
        activity.addSwitchRow(slideCard, "按距离设置不同动作", null, "corner_gesture_split_enabled",
                false, (buttonView, isChecked) -> bind(activity, content));
        if (distanceEnabled) {
            activity.addSwitchRow(slideCard, "增加远距离动作", null, "corner_gesture_far_enabled",
                    false, (buttonView, isChecked) -> bind(activity, content));
        }
        content.addView(activity.buildSectionCard("滑动距离", null, slideCard, true),
                activity.matchWrapWithTop(8));
    }
}
