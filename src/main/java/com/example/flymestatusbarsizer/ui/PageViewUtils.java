/*
 * Lets pages build full-width or wrap-sized LinearLayout params and convert dp to pixels with the
 * context's display density.
 */
package com.example.flymestatusbarsizer.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** Layout params and sizes shared by the settings pages. Every call returns new params. */
public final class PageViewUtils {
    private PageViewUtils() {}

    public static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams matchWrapWithTop(Context context, int topDp) {
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = dp(context, topDp);
        return params;
    }

    /**
     * Rounds to the nearest pixel, e.g. 8 dp at density 2.75 gives 22 px; 0 dp stays 0.
     */
    public static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
