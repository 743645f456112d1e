/*
 * Fills the launcher stack parameters page with the one settings card built by MainActivity, sized
 * by PageViewUtils.matchWrap().
 */
package com.example.flymestatusbarsizer.ui;

import android.widget.LinearLayout;

import com.example.flymestatusbarsizer.MainActivity;

public final class LauncherStackParamsPageController {
    private LauncherStackParamsPageController() {}

    public static void bind(MainActivity activity, LinearLayout container) {
        container.addView(activity.createLauncherStackParamsSettingsCard(), PageViewUtils.matchWrap());
    }
}
