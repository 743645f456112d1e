/*
 * Fills the position tuning page with the one settings card built by MainActivity, sized by
 * PageViewUtils.matchWrap().
 */
package com.example.flymestatusbarsizer.ui;

import android.widget.LinearLayout;

import com.example.flymestatusbarsizer.MainActivity;

public final class PositionTuningPageController {
    private PositionTuningPageController() {}

    public static void bind(MainActivity activity, LinearLayout container) {
        container.addView(activity.createPositionTuningSettingsCard(), PageViewUtils.matchWrap());
    }
}
