/*
 * Fills the telephony debug page with one card built by the activity, added with
 * PageViewUtils.matchWrap layout parameters.
 */
package com.example.flymestatusbarsizer.ui;

import android.widget.LinearLayout;

import com.example.flymestatusbarsizer.MainActivity;

//子控制器。
public final class TelephonyDebugPageController {
    private TelephonyDebugPageController() {
    }

    public static void bind(MainActivity activity, LinearLayout page) {
        page.addView(activity.createTelephonyDebugSettingsCard(), PageViewUtils.matchWrap());
    }
}
