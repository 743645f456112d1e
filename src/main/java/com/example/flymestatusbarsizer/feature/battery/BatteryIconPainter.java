/*
 * Paints a battery icon from a pack's vector parts so that the pack's visual band fits the given
 * bounds. measureWidth gets a width from the same ratio that draw uses for its scale: band height
 * over the pack's visual height. draw sets one canvas transform, then paints in an order where
 * later parts cover earlier ones: the level-clipped background and fill, the shell, the charging
 * overlay, and the number. drawRange turns a start/end fraction into a clip over the pack's fill
 * bounds along its fill direction.
 */
package com.example.flymestatusbarsizer.feature.battery;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.example.flymestatusbarsizer.feature.statusbar.IconMetrics;
import com.example.flymestatusbarsizer.feature.statusbar.RingerVectorXml;

/**
 * Draws a battery icon as a cropped, scaled view of its XML's authored frame.
 * The background and fill bands draw first, clipped to the level, then the
 * shell in the battery colour and the charging overlay; the percentage draws
 * on top, or knocks out of the icon (CLEAR over a layer) when transparent.
 */
public final class BatteryIconPainter {
    /**
     * Both paints are static and shared by every call, so draw resets each text property it
     * depends on before drawing, including the transfer mode.
     */
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint TEXT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final PorterDuffXfermode CLEAR = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private static final RectF CLIP = new RectF();

    private BatteryIconPainter() {
    }

    public static int measureWidth(BatteryIconPack pack, int height, boolean charging) {
        // Width is the band height times the layout width over the visual height, rounded up and
        // at least 1. For example, a band of 12, layout width 30 and visual height 15 gives 24.
        return Math.max(1, (int) Math.ceil(IconMetrics.resolveVisualBandHeight(height) * pack.layoutBounds(charging).width() / pack.visualBounds.height()));
    }

    public static void draw(BatteryIconPack pack, Canvas canvas, Rect bounds, int level, boolean pluggedIn, boolean charging, boolean showLightning, int outlineColor, int levelColor, boolean showNumber, float textScale, float iconOffsetY, float chargingOffsetY, boolean transparentNumber, boolean showOutlineIdle) {
        if (bounds.isEmpty()) {
            return;
        }
        RectF icon = pack.layoutBounds(charging || pluggedIn);
        // The smaller of the two ratios wins, so the icon fits both the band height and the bounds
        // width without distortion.
        float scale = Math.min(IconMetrics.resolveVisualBandHeight(bounds.height()) / pack.visualBounds.height(), bounds.width() / icon.width());
        // Level is clamped to 0..100 and mapped to 0..1. A level of 150 fills fully, and -5 fills
        // nothing.
        float fill = Math.max(0, Math.min(100, level)) / 100f;
        if (transparentNumber && !showOutlineIdle) {
            fill = 1f;
        }
        // Charging green takes precedence over the low-level colours: red at 10 or below, orange
        // at 20 or below, otherwise the outline colour.
        int colour = charging ? Color.rgb(0, 205, 85) : level <= 10 ? Color.rgb(255, 59, 48) : level <= 20 ? Color.rgb(255, 149, 0) : outlineColor;
        int restore = canvas.save();
        // Vertically centres the scaled visual band in bounds and then shifts it up by iconOffsetY
        // in device pixels, before scaling applies.
        canvas.translate(bounds.left, bounds.top + (bounds.height() - pack.visualBounds.height() * scale) / 2f - iconOffsetY);
        canvas.scale(scale, scale);
        // After scaling, moves the icon's layout left edge and visual top to the origin, so the
        // vector parts draw in their authored coordinates.
        canvas.translate(-icon.left, -pack.visualBounds.top);
        // An offscreen layer is needed only for the knocked-out number. Without it, CLEAR would
        // erase whatever lies beneath the icon on the canvas, not just the icon.
        int layer = transparentNumber && showNumber ? canvas.saveLayer(null, null) : -1;
        // Background covers the empty span from the fill fraction to 1, and the fill covers 0 to
        // the fill fraction, so together they tile the fill bounds once.
        drawRange(pack, pack.background, canvas, outlineColor, fill, 1f);
        drawRange(pack, pack.fill, canvas, colour, 0f, fill);
        pack.shell.drawRaw(canvas, PAINT, outlineColor);
        RingerVectorXml overlay = pack.charging;
        if (showLightning && charging) {
            overlay = pack.quickCharging;
        }
        if ((charging || pluggedIn) && overlay != null) {
            int overlayRestore = canvas.save();
            // The offset is divided by scale because the canvas is already scaled, keeping
            // chargingOffsetY in device pixels.
            canvas.translate(0f, -chargingOffsetY / scale);
            overlay.drawRaw(canvas, PAINT, charging ? Color.rgb(0, 205, 85) : outlineColor);
            canvas.restoreToCount(overlayRestore);
        }
        if (showNumber) {
            String text = Integer.toString(Math.max(0, Math.min(100, level)));
            TEXT.setFakeBoldText(true);
            TEXT.setTextAlign(Paint.Align.CENTER);
            TEXT.setTextSize(pack.textSize * textScale);
            float x = pack.fillBounds.centerX() + pack.textOffsetX;
            // Subtracting half of ascent plus descent centres the glyphs on the fill centre. For
            // example, ascent -10 and descent 3 move the baseline down 3.5.
            float y = pack.fillBounds.centerY() + pack.textOffsetY - (TEXT.ascent() + TEXT.descent()) / 2f;
            TEXT.setXfermode(null);
            if (pack.textOutline > 0f) {
                TEXT.setStyle(Paint.Style.STROKE);
                TEXT.setStrokeWidth(pack.textOutline * textScale);
                TEXT.setColor(outlineColor);
                // The stroke outline is drawn first and partly transparent, so the filled text
                // sits on top of it.
                TEXT.setAlpha(160);
                canvas.drawText(text, x, y, TEXT);
            }
            TEXT.setStyle(Paint.Style.FILL);
            TEXT.setColor(levelColor);
            // With CLEAR, alpha 255 erases the glyphs fully from the layer. Otherwise the pack's
            // textAlpha, from 0 to 1, sets the text opacity.
            TEXT.setAlpha(transparentNumber ? 255 : Math.round(pack.textAlpha * 255));
            TEXT.setXfermode(transparentNumber ? CLEAR : null);
            canvas.drawText(text, x, y, TEXT);
            // Resets the shared paint so CLEAR cannot carry into a later draw.
            TEXT.setXfermode(null);
        }
        if (layer != -1) {
            canvas.restoreToCount(layer);
        }
        canvas.restoreToCount(restore);
    }

    /**
     * Draws vector only inside the band of fillBounds between the start and end fractions along
     * pack.direction. Nothing is drawn for a null vector or an empty or reversed range.
     */
    private static void drawRange(BatteryIconPack pack, RingerVectorXml vector, Canvas canvas, int colour, float start, float end) {
        if (vector == null || end <= start) {
            return;
        }
        CLIP.set(pack.fillBounds);
        switch (pack.direction) {
            case LEFT_TO_RIGHT:
                // For example, a left-to-right fill with left 2 and width 20, start 0 and end 0.4,
                // clips to 2..10.
                CLIP.left += pack.fillBounds.width() * start;
                CLIP.right = pack.fillBounds.left + pack.fillBounds.width() * end;
                break;
            case RIGHT_TO_LEFT:
                // Reversed directions measure from the far edge, so a 0..fill band grows from the
                // right or the bottom.
                CLIP.left = pack.fillBounds.right - pack.fillBounds.width() * end;
                CLIP.right -= pack.fillBounds.width() * start;
                break;
            case BOTTOM_TO_TOP:
                CLIP.top = pack.fillBounds.bottom - pack.fillBounds.height() * end;
                CLIP.bottom -= pack.fillBounds.height() * start;
                break;
            case TOP_TO_BOTTOM:
                CLIP.top += pack.fillBounds.height() * start;
                CLIP.bottom = pack.fillBounds.top + pack.fillBounds.height() * end;
                break;
        }
        int restore = canvas.save();
        canvas.clipRect(CLIP);
        vector.drawRaw(canvas, PAINT, colour);
        canvas.restoreToCount(restore);
    }
}
