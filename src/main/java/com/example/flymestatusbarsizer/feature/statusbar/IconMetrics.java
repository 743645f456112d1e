package com.example.flymestatusbarsizer.feature.statusbar;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.Nullable;

/**
 * Sizes shared by the status bar icon hooks and the settings app's previews. The canvas math needs
 * no Context, because BluetoothIconLibrary uses it in its static initializer.
 */
public final class IconMetrics {
    /**
     * Height of the status bar signal box at scale 1. At density 3 this is 48 px.
     */
    private static final float SIGNAL_BOX_HEIGHT_DP = 16f;

    private IconMetrics() {
    }

    /**
     * A reusable output buffer; callers read rect at once and pass the same canvas again.
     */
    public static final class VisualCanvas {
        public final RectF rect = new RectF();

        public boolean isEmpty() {
            return rect.isEmpty();
        }
    }

    /**
     * Fits a rectangle of the given width / height aspect into box, as large as it fits, and
     * centres it. Aspect 2 in a 1 x 1 box gives 0..1 wide and 0.25..0.75 high; a square aspect
     * gives the whole square box. The result goes into out, or into a new canvas when out is
     * null. An empty box, or an aspect that is not a positive finite number, gives an empty rect.
     */
    public static VisualCanvas resolveCenteredVisualCanvas(
            RectF box, float aspect, @Nullable VisualCanvas out) {
        VisualCanvas canvas = out == null ? new VisualCanvas() : out;
        fit(box.left, box.top, box.width(), box.height(), aspect, canvas.rect);
        return canvas;
    }

    public static VisualCanvas resolveCenteredVisualCanvas(
            Rect box, float aspect, @Nullable VisualCanvas out) {
        VisualCanvas canvas = out == null ? new VisualCanvas() : out;
        fit(box.left, box.top, box.width(), box.height(), aspect, canvas.rect);
        return canvas;
    }

    /**
     * Pixel height of the signal box times scale, where scale 1 is the unscaled size. Never less
     * than 1, because it becomes an intrinsic drawable size.
     */
    public static int resolveSignalBoxHeight(Context context, float scale) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(SIGNAL_BOX_HEIGHT_DP * density * scale));
    }

    /**
     * Height of the band that a glyph's visual bounds fill in an icon box of the given height.
     * The glyphs fill the whole box height.
     */
    public static float resolveVisualBandHeight(int height) {
        return height;
    }

    private static void fit(float left, float top, float width, float height, float aspect, RectF out) {
        // The negated test also rejects NaN.
        if (!(aspect > 0f) || Float.isInfinite(aspect) || !(width > 0f) || !(height > 0f)) {
            out.setEmpty();
            return;
        }
        float fittedWidth = Math.min(width, height * aspect);
        float fittedHeight = Math.min(height, width / aspect);
        float x = left + (width - fittedWidth) / 2f;
        float y = top + (height - fittedHeight) / 2f;
        out.set(x, y, x + fittedWidth, y + fittedHeight);
    }
}
