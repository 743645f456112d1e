/*
 * Draws a status-bar battery ring that widens from a square outline into a capsule as pillFraction
 * goes from 0 to 1. The ring fills with a stroke in proportion to the charge level, and a power
 * label fades in inside it once the fraction passes 0.35. Both measure and draw go through
 * computeLayout, which caches the size for a given label, fraction, text size and weight. draw
 * then gets the outline from ensureRingPath, cached by rectangle and radius, and cuts the charge
 * segment with the shared PathMeasure. Paints, paths and caches are reused fields, so each call
 * overwrites what the previous call cached.
 */
package com.example.flymestatusbarsizer.feature.battery;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

/**
 * 绘制状态栏电量环，胶囊展开时内部功率文字淡入
 */
public final class ChargingPowerIconPainter {

    /**
     * The track has the same colour as the ring at 28% of its alpha; for example, alpha 255
     * becomes round(71.4) = 71.
     */
    private static final float TRACK_ALPHA_RATIO = 0.28f;
    /**
     * Label alpha ramps linearly from this fraction up to 1; for example, a fraction of 0.675
     * gives a reveal of 0.5.
     */
    private static final float TEXT_REVEAL_START_FRACTION = 0.35f;
    private static final int CHARGING_COLOR = 0xFF20D013;

    private static final float CORNER_RADIUS_RATIO = 0.34f;
    private static final float STROKE_HEIGHT_RATIO = 0.13f;
    private static final float MAX_STROKE_RATIO = 0.35f;
    private static final float VERTICAL_PADDING_TEXT_SIZE_RATIO = 0.16f;
    /**
     * The height is measured on this fixed sample rather than on the label, so the ring height and
     * the text baseline stay put as the label's characters change.
     */
    private static final String REFERENCE_HEIGHT_SAMPLE = "0123456789.W";
    /**
     * Used as the fallback glyph height when the sample bounds are empty, and also as the divisor
     * when the stroke width is derived from the inner height.
     */
    private static final float FALLBACK_GLYPH_HEIGHT_RATIO = 0.74f;
    private static final float HORIZONTAL_PADDING_INNER_HEIGHT_RATIO = 0.24f;
    private static final float HORIZONTAL_PADDING_STROKE_MULTIPLIER = 1.6f;
    private static final int MIN_FONT_WEIGHT = 100;
    private static final int MAX_FONT_WEIGHT = 900;
    private static final int DEFAULT_FONT_WEIGHT = 500;

    private final Paint trackPaint;
    private final Paint progressPaint;
    private final Paint textPaint;

    /**
     * NaN never compares equal, so the first computeLayout call always misses the cache.
     */
    private float cachedLayoutPillFraction = Float.NaN;
    private float cachedLayoutTextSizePx = Float.NaN;
    private int cachedLayoutFontWeight = -1;
    private String cachedLayoutLabel;
    private float layoutWidth;
    private float layoutHeight;
    private float layoutStrokeWidth;
    private float layoutTextWidth;

    private final RectF ringRect = new RectF();
    private final RectF arcRect = new RectF();
    private final Path ringPath = new Path();
    private final Path progressPath = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();
    private final Rect refTextBounds = new Rect();

    /**
     * NaN forces the first ensureRingPath call to build the path.
     */
    private float cachedLeft = Float.NaN;
    private float cachedTop;
    private float cachedRight;
    private float cachedBottom;
    private float cachedRadius;
    private float cachedPathLength = 0f;
    /**
     * A value of -1 means progressPath is stale; ensureRingPath sets it back to -1 whenever the
     * outline changes.
     */
    private int cachedLevel = -1;
    /**
     * Stays in sync with the stroke paints' colours so that applyRingColor can skip repeated sets.
     */
    private int cachedRingColor = 0;
    /**
     * A value of -1 lies outside the clamped 100–900 range, so the first applyFontWeight call
     * always sets a typeface.
     */
    private int cachedFontWeight = -1;

    /**
     * applyRingColor runs after both stroke paints exist because it writes to both of them; the
     * progress paint's round cap gives a partial arc rounded ends.
     */
    public ChargingPowerIconPainter() {
        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setStrokeJoin(Paint.Join.ROUND);

        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeCap(Paint.Cap.ROUND);
        this.progressPaint.setStrokeJoin(Paint.Join.ROUND);

        applyRingColor(CHARGING_COLOR);

        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // Tabular figures keep digits the same width, so the label width does not jitter as the
        // value changes.
        this.textPaint.setFontFeatureSettings("tnum");
        applyFontWeight(DEFAULT_FONT_WEIGHT);
    }

    /**
     * Writes an empty rect for a null label or a bad text size; otherwise the size is rounded up
     * with a minimum of 1, so a layout width of 23.2 becomes 24.
     */
    public void measure(String powerLabel,
                        float pillFraction,
                        float labelTextSizePx,
                        int fontWeight,
                        Rect outRect) {
        if (outRect == null) {
            return;
        }

        if (!computeLayout(powerLabel, pillFraction, labelTextSizePx, fontWeight)) {
            outRect.setEmpty();
            return;
        }

        int width = Math.max(1, (int) Math.ceil(layoutWidth));
        int height = Math.max(1, (int) Math.ceil(layoutHeight));
        outRect.set(0, 0, width, height);
    }

    /**
     * The ring is drawn at the layout size, centred in bounds and shrunk to fit if needed; the
     * label is drawn only while the capsule is past the reveal threshold.
     */
    public void draw(Canvas canvas,
                     Rect bounds,
                     String powerLabel,
                     float pillFraction,
                     int chargeLevel,
                     float labelTextSizePx,
                     int fontWeight,
                     int color,
                     int alpha,
                     boolean isCharging) {
        if (canvas == null || bounds == null || bounds.isEmpty()) {
            return;
        }

        // Combines the colour's own alpha with the alpha argument; for example, colour alpha 255
        // with alpha 128 gives 128.
        float glyphAlpha = (color >>> 24) * alpha / 255f;
        int glyphAlphaInt = Math.round(glyphAlpha);
        if ((color >>> 24) == 0 || alpha == 0 || !computeLayout(powerLabel, pillFraction, labelTextSizePx, fontWeight)) {
            return;
        }

        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();
        if (boundsWidth <= 0 || boundsHeight <= 0 || layoutWidth <= 0f || layoutHeight <= 0f) {
            return;
        }

        // Only ever shrinks; for example, bounds 20 px tall against a layout 25 px tall gives a
        // scale of 0.8.
        float scale = Math.min(1f, Math.min(boundsWidth / layoutWidth, boundsHeight / layoutHeight));
        float halfStroke = layoutStrokeWidth * 0.5f;

        // Insetting by half the stroke keeps the whole stroke inside the layout box.
        ringRect.set(
                halfStroke,
                halfStroke,
                layoutWidth - halfStroke,
                layoutHeight - halfStroke
        );

        if (ringRect.width() <= 0f || ringRect.height() <= 0f) {
            return;
        }

        float minSide = Math.min(ringRect.width(), ringRect.height());
        float ringRadius = minSide * 0.5f;
        float roundedRadius = minSide * CORNER_RADIUS_RATIO;
        // Interpolates from a full half-side radius to 0.34 of the side; for example, minSide 20
        // gives 10 at fraction 0, 8.4 at 0.5 and 6.8 at 1.
        float radius = ringRadius + (roundedRadius - ringRadius) * pillFraction;

        ensureRingPath(ringRect, radius);

        // The ring is always opaque; transparency comes only from the layer below.
        int ringColor = isCharging ? CHARGING_COLOR : (color | 0xFF000000);
        applyRingColor(ringColor);

        int save = canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        if (scale < 1f) {
            canvas.scale(scale, scale);
        }
        canvas.translate(-layoutWidth * 0.5f, -layoutHeight * 0.5f);

        int layerCount = -1;
        // The track and progress strokes overlap, so they are drawn into one layer and faded once;
        // this keeps the overlap from looking darker. The layer extends one pixel past the layout
        // box on each side.
        if (glyphAlphaInt < 255) {
            layerCount = canvas.saveLayerAlpha(
                    -1f,
                    -1f,
                    layoutWidth + 1f,
                    layoutHeight + 1f,
                    glyphAlphaInt
            );
        }

        int progress = Math.max(0, Math.min(100, chargeLevel));

        // At full charge the whole outline is drawn in the progress colour and the track is
        // skipped.
        if (progress >= 100) {
            progressPaint.setStrokeWidth(layoutStrokeWidth);
            canvas.drawPath(ringPath, progressPaint);
        } else {
            trackPaint.setStrokeWidth(layoutStrokeWidth);
            canvas.drawPath(ringPath, trackPaint);

            // The segment runs clockwise from the top centre, where the path starts, and is
            // rebuilt only when the level or outline changes; for example, a length of 80 at level
            // 25 ends at 20.
            if (progress > 0 && cachedPathLength > 0f) {
                if (cachedLevel != progress) {
                    progressPath.reset();
                    float segmentEnd = cachedPathLength * (progress / 100f);
                    pathMeasure.getSegment(0f, segmentEnd, progressPath, true);
                    cachedLevel = progress;
                }
                progressPaint.setStrokeWidth(layoutStrokeWidth);
                canvas.drawPath(progressPath, progressPaint);
            }
        }

        // The layer is restored before the text, because the text applies its own alpha.
        if (layerCount >= 0) {
            canvas.restoreToCount(layerCount);
        }

        if (pillFraction > TEXT_REVEAL_START_FRACTION && layoutTextWidth > 0f) {
            float revealProgress = (pillFraction - TEXT_REVEAL_START_FRACTION) / (1f - TEXT_REVEAL_START_FRACTION);
            // The room inside the ring minus the stroke and a padding based on the height; a label
            // wider than this is scaled down around its centre.
            float availableWidth = ringRect.width() - layoutStrokeWidth - layoutHeight * HORIZONTAL_PADDING_INNER_HEIGHT_RATIO;
            float textScale = Math.min(1f, availableWidth / layoutTextWidth);

            float textCenterX = ringRect.centerX();
            float textCenterY = ringRect.centerY();
            // Centres the reference sample's bounds on the ring centre so the baseline does not
            // depend on the label; when the bounds are empty it falls back to the ascent/descent
            // midpoint.
            float baselineY = textCenterY - (refTextBounds.isEmpty()
                    ? (textPaint.ascent() + textPaint.descent()) * 0.5f
                    : refTextBounds.exactCenterY());

            textPaint.setColor(color);
            // Caps the text alpha at 224/255 of the glyph alpha, scaled by the reveal; for
            // example, a glyph alpha of 255 at reveal 0.5 gives 112.
            textPaint.setAlpha(Math.round(glyphAlpha * 224f / 255f * revealProgress));

            if (textScale < 1f) {
                // No separate restore is needed, because restoreToCount(save) below undoes this
                // scale.
                canvas.scale(textScale, textScale, textCenterX, textCenterY);
            }
            canvas.drawText(powerLabel, textCenterX, baselineY, textPaint);
        }

        canvas.restoreToCount(save);
    }

    /**
     * Returns false for a null label or a non-finite or non-positive size, and returns true at
     * once when all four inputs exactly match the last call. It fills refTextBounds as a side
     * effect, and draw uses those bounds for the baseline.
     */
    private boolean computeLayout(String powerLabel,
                                  float pillFraction,
                                  float labelTextSizePx,
                                  int fontWeight) {
        if (powerLabel == null || !Float.isFinite(labelTextSizePx) || labelTextSizePx <= 0f) {
            return false;
        }

        if (powerLabel.equals(cachedLayoutLabel)
                && pillFraction == cachedLayoutPillFraction
                && labelTextSizePx == cachedLayoutTextSizePx
                && fontWeight == cachedLayoutFontWeight) {
            return true;
        }

        applyFontWeight(fontWeight);
        textPaint.setTextSize(labelTextSizePx);
        textPaint.getTextBounds(REFERENCE_HEIGHT_SAMPLE, 0, REFERENCE_HEIGHT_SAMPLE.length(), refTextBounds);

        float glyphHeight = refTextBounds.isEmpty()
                ? labelTextSizePx * FALLBACK_GLYPH_HEIGHT_RATIO
                : refTextBounds.height();
        // For example, text size 20 with a 14 px glyph gives an inner height of 20.4, a stroke of
        // about 3.58 and a height of about 27.57.
        float innerHeight = glyphHeight + labelTextSizePx * VERTICAL_PADDING_TEXT_SIZE_RATIO * 2f;
        float rawStroke = Math.max(1f, innerHeight / FALLBACK_GLYPH_HEIGHT_RATIO * STROKE_HEIGHT_RATIO);
        float measuredHeight = innerHeight + rawStroke * 2f;
        // With these ratios the cap only takes effect when the 1 px floor has raised the stroke,
        // at an inner height below about 0.86 px.
        float measuredStroke = Math.min(rawStroke, measuredHeight * MAX_STROKE_RATIO);
        // When collapsed, the width equals the height, giving a square box.
        float measuredWidth = measuredHeight;
        float textWidth = 0f;

        // The width grows linearly toward the capsule width, which includes padding on each side
        // and strokes on both sides; it is never narrower than the square.
        if (!powerLabel.isEmpty() && pillFraction > 0f) {
            textWidth = textPaint.measureText(powerLabel);
            float horizontalPadding = Math.max(
                    measuredStroke * HORIZONTAL_PADDING_STROKE_MULTIPLIER,
                    innerHeight * HORIZONTAL_PADDING_INNER_HEIGHT_RATIO
            );
            float capsuleWidth = textWidth + horizontalPadding * 2f + measuredStroke * 2f;
            float targetWidth = Math.max(measuredHeight, capsuleWidth);
            measuredWidth = measuredHeight + (targetWidth - measuredHeight) * pillFraction;
        }

        cachedLayoutLabel = powerLabel;
        cachedLayoutPillFraction = pillFraction;
        cachedLayoutTextSizePx = labelTextSizePx;
        cachedLayoutFontWeight = fontWeight;
        layoutWidth = measuredWidth;
        layoutHeight = measuredHeight;
        layoutStrokeWidth = measuredStroke;
        layoutTextWidth = textWidth;
        return true;
    }

    private void applyRingColor(int color) {
        if (color == cachedRingColor) return;
        cachedRingColor = color;
        progressPaint.setColor(color);
        trackPaint.setColor(
                Color.argb(
                        Math.round((color >>> 24) * TRACK_ALPHA_RATIO),
                        (color >> 16) & 0xFF,
                        (color >> 8) & 0xFF,
                        color & 0xFF
                )
        );
    }

    private void ensureRingPath(RectF rect, float radius) {
        // The radius is clamped to half the shorter side, so corners never overlap.
        float clampedRadius = Math.max(0f, Math.min(radius, Math.min(rect.width(), rect.height()) * 0.5f));
        if (rect.left == cachedLeft
                && rect.top == cachedTop
                && rect.right == cachedRight
                && rect.bottom == cachedBottom
                && clampedRadius == cachedRadius) {
            return;
        }

        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;
        // Starting at the top centre and going clockwise makes the progress segment grow clockwise
        // from the top.
        float topStartX = rect.centerX();
        float diameter = clampedRadius * 2f;

        ringPath.reset();
        ringPath.moveTo(topStartX, top);

        float topLineEnd = right - clampedRadius;
        // Straight edges are added only when they have length; at the full radius on a square the
        // outline is four arcs, a circle.
        if (topLineEnd > topStartX) {
            ringPath.lineTo(topLineEnd, top);
        }
        if (clampedRadius > 0f) {
            arcRect.set(right - diameter, top, right, top + diameter);
            ringPath.arcTo(arcRect, -90f, 90f, false);
        }

        float rightLineEnd = bottom - clampedRadius;
        float rightLineStart = top + clampedRadius;
        if (rightLineEnd > rightLineStart) {
            ringPath.lineTo(right, rightLineEnd);
        }
        if (clampedRadius > 0f) {
            arcRect.set(right - diameter, bottom - diameter, right, bottom);
            ringPath.arcTo(arcRect, 0f, 90f, false);
        }

        float bottomLineEnd = left + clampedRadius;
        // This condition holds exactly when the width exceeds the diameter, the same test that
        // decides whether the top edge exists.
        if (topLineEnd > bottomLineEnd) {
            ringPath.lineTo(bottomLineEnd, bottom);
        }
        if (clampedRadius > 0f) {
            arcRect.set(left, bottom - diameter, left + diameter, bottom);
            ringPath.arcTo(arcRect, 90f, 90f, false);
        }

        if (rightLineEnd > rightLineStart) {
            ringPath.lineTo(left, rightLineStart);
        }
        if (clampedRadius > 0f) {
            arcRect.set(left, top, left + diameter, top + diameter);
            ringPath.arcTo(arcRect, 180f, 90f, false);
        }

        ringPath.close();
        // The path is already closed, so the measured length covers the full loop once.
        pathMeasure.setPath(ringPath, false);
        cachedPathLength = pathMeasure.getLength();
        cachedLeft = left;
        cachedTop = top;
        cachedRight = right;
        cachedBottom = bottom;
        cachedRadius = clampedRadius;
        // Changing the outline invalidates the cached progress segment.
        cachedLevel = -1;
    }

    private void applyFontWeight(int fontWeight) {
        // The weight is clamped to 100–900, and the typeface is rebuilt only when the clamped
        // weight changes.
        int clamped = Math.max(MIN_FONT_WEIGHT, Math.min(MAX_FONT_WEIGHT, fontWeight));
        if (clamped == cachedFontWeight) {
            return;
        }

        cachedFontWeight = clamped;
        textPaint.setTypeface(createSansSerifTypeface(clamped));
    }

    private static Typeface createSansSerifTypeface(int fontWeight) {
        // API 28 and later support any weight; older versions map 500 to the medium family and
        // weights of 600 or more to bold, otherwise normal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Typeface.create(Typeface.SANS_SERIF, fontWeight, false);
        }
        if (fontWeight == DEFAULT_FONT_WEIGHT) {
            return Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return Typeface.create(
                Typeface.SANS_SERIF,
                fontWeight >= 600 ? Typeface.BOLD : Typeface.NORMAL
        );
    }
}
