/*
 * Draws a full-screen overlay window that shows assistant gesture zones around a touch start
 * point. The zones are bands at short, long and far distances, drawn as direction sectors, as an
 * angle-split fan, or as plain rings for corner gestures. Each of show, showFan and showCorner
 * loads its spec into the inner view, applies appearance from ModuleConfig, tries to attach the
 * window if no attempt is pending, and fades it in. updatePointer then moves a circular reveal
 * area that limits painting to the region around the finger. hide fades out but keeps the window
 * attached; close fades out, removes the window and resets both attach flags.
 */
package com.example.flymestatusbarsizer.feature.assistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Binder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.example.flymestatusbarsizer.config.ModuleConfig;

import java.lang.reflect.Field;

public final class AssistantGestureZoneOverlay {
    /**
     * Title set on the layout params so the overlay window can be told apart from others.
     */
    private static final String TITLE = "FlymeStatusBarSizer:GestureZones";
    // Window types tried in order until one can be attached.
    private static final int[] WINDOW_TYPES = {
            2041,
            2017,
            2040
    };

    private final Context context;
    private final WindowManager windowManager;
    private final ZoneView view;

    /**
     * attempted blocks repeated attach tries after a failure until hide or close clears it;
     * attached records a successful addView and gates every fade.
     */
    private boolean attempted;
    private boolean attached;

    public AssistantGestureZoneOverlay(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.view = new ZoneView(context);
    }

    /**
     * Directional mode: the distances are passed through unchanged, and the three up-direction
     * values go into the AssistantGestureGeometry that shapes the three sectors of each band.
     */
    void show(
            float startX,
            float startY,
            boolean fromLeft,
            float shortDistance,
            float longDistance,
            float farDistance,
            float upDirectionStartDp,
            float upDirectionEndDp,
            float upDirectionFullDp,
            ModuleConfig config
    ) {
        view.setSpec(
                startX,
                startY,
                fromLeft,
                shortDistance,
                longDistance,
                farDistance,
                upDirectionStartDp,
                upDirectionEndDp,
                upDirectionFullDp,
                false
        );
        show(config);
    }

    /**
     * setSpec clears fanMode, so it must run before setFanSpec turns it back on. Boundaries are
     * per side, index 0 for a left-edge start and 1 for a right-edge start. farDistance also
     * becomes the edge between the long fan band and the outermost band.
     */
    void showFan(
            float startX,
            float startY,
            boolean fromLeft,
            float shortDistance,
            float longDistance,
            float farDistance,
            ModuleConfig config
    ) {
        view.setSpec(
                startX,
                startY,
                fromLeft,
                shortDistance,
                longDistance,
                farDistance,
                0f,
                0f,
                0f,
                false
        );
        int side = fromLeft ? 0 : 1;
        view.setFanSpec(
                config.sideGestureFanShortBoundaries[side],
                config.sideGestureFanLongBoundaries[side],
                farDistance
        );
        show(config);
    }

    /**
     * Corner distances are config dp values scaled by density, e.g. 40 dp at density 2.75 gives
     * 110 px. A disabled split or far stage becomes positive infinity, so onDraw draws fewer
     * bands; with both disabled, one ring runs from the short distance outward.
     */
    public void showCorner(float startX, float startY, boolean fromLeft, ModuleConfig config) {
        float density = context.getResources().getDisplayMetrics().density;
        view.setSpec(
                startX,
                startY,
                fromLeft,
                config.cornerGestureDistanceDp * density,
                config.cornerGestureSplitEnabled
                        ? config.cornerGestureLongDistanceDp * density
                        : Float.POSITIVE_INFINITY,
                config.cornerGestureFarEnabled
                        ? config.cornerGestureFarDistanceDp * density
                        : Float.POSITIVE_INFINITY,
                0f,
                0f,
                0f,
                true
        );
        show(config);
    }

    /**
     * Appearance is applied first so colors, radius and fade durations match the current config.
     * After a failed attach, attempted stays set, so later calls skip attaching and show nothing
     * until hide resets it.
     */
    private void show(ModuleConfig config) {
        view.setAppearance(config);
        if (!attached && !attempted) {
            attempted = true;
            attach();
        }
        if (attached) {
            view.fadeIn();
        }
    }

    /**
     * An attached window is kept for reuse. When it never attached, clearing attempted lets the
     * next show try again.
     */
    void hide() {
        if (attached) {
            view.fadeOut(null);
            return;
        }
        attempted = false;
    }

    public void close() {
        if (!attached) {
            return;
        }
        // Removal and flag reset run in the fade-out end action; if the view is already invisible,
        // fadeOut runs the action immediately.
        view.fadeOut(() -> {
            windowManager.removeViewImmediate(view);
            attached = false;
            attempted = false;
        });
    }

    /**
     * Only the clip square and shader offsets follow the pointer; the zone shapes stay anchored at
     * the start point.
     */
    public void updatePointer(float x, float y) {
        view.setPointer(x, y);
    }

    private void attach() {
        // Without a window manager, attached stays false and nothing is drawn.
        if (windowManager == null) {
            return;
        }

        Throwable last = null;
        for (int windowType : WINDOW_TYPES) {
            WindowManager.LayoutParams params = buildLayoutParams(windowType);
            try {
                // The view stays invisible until fadeIn, and fadeOut relies on this visibility to
                // decide whether to animate.
                view.setVisibility(View.INVISIBLE);
                windowManager.addView(view, params);
                attached = true;
                return;
            } catch (Throwable throwable) {
                last = throwable;
                try {
                    // Clears any partly added view before the next type is tried; errors are
                    // ignored because the view may never have been added.
                    windowManager.removeViewImmediate(view);
                } catch (Throwable ignored) {}
            }
        }
        // Only the last failure is reported, after every window type has been tried.
        AssistantHooks.warn("Cannot attach gesture zone overlay", last);
    }

    private WindowManager.LayoutParams buildLayoutParams(int windowType) {
        // The window is neither focusable nor touchable, so input passes to the windows below. It
        // is laid out in screen coordinates, which onDraw assumes when it uses startX and startY
        // directly as view coordinates.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        params.token = new Binder();
        params.gravity = Gravity.TOP | Gravity.START;
        // No inset fitting and a cutout mode of ALWAYS keep the window covering the status bar and
        // cutout areas, so view coordinates line up with the screen.
        params.setFitInsetsTypes(0);
        params.setTitle(TITLE);
        params.packageName = context.getPackageName();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        applyTrustedOverlay(params);
        return params;
    }

    /**
     * Both steps use reflection and are best-effort: first the setTrustedOverlay method if it
     * exists, then OR-ing bit 29 into the privateFlags field. Every failure is swallowed, so the
     * params are still returned.
     */
    private static void applyTrustedOverlay(WindowManager.LayoutParams params) {
        try {
            WindowManager.LayoutParams.class.getMethod("setTrustedOverlay").invoke(params);
        } catch (Throwable ignored) {}
        try {
            Field field = WindowManager.LayoutParams.class.getDeclaredField("privateFlags");
            field.setAccessible(true);
            field.setInt(params, field.getInt(params) | (1 << 29));
        } catch (Throwable ignored) {}
    }

    /**
     * Builds each shape in a local space anchored at the start point, mirrors it for right-edge
     * starts, and paints it through radial gradients centered on the pointer, so the zones fade
     * out past the reveal radius.
     */
    private final class ZoneView extends View {
        private final float density;
        private final Paint shortFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint farFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint farStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint longFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shortStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint longStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Order matters: setAppearanceColors gives the first three entries fill opacity and the
         * rest stroke opacity.
         */
        private final Paint[] revealPaints = new Paint[] {
                shortFill, longFill, farFill, shortStroke, longStroke, farStroke
        };
        /**
         * Shared by all reveal shaders; setPointer translates it so gradients built at the origin
         * center on the pointer.
         */
        private final Matrix revealMatrix = new Matrix();

        private float startX;
        private float startY;
        private float pointerX;
        private float pointerY;
        private float shortDistance;
        private float longDistance;
        private float farDistance;
        private boolean fromLeft;
        private boolean cornerMode;
        private boolean fanMode;
        private int[] fanShortBoundaries;
        private int[] fanLongBoundaries;
        private float fanCornerDistance;
        private AssistantGestureGeometry geometry;
        /**
         * Defaults used until the first setAppearance call.
         */
        private float fadeInDurationMs = 120f;
        private float fadeOutDurationMs = 120f;
        private int revealRadiusDp = 100;
        private int corePercent = 45;
        private int fillOpacityPercent = 30;
        private int strokeOpacityPercent = 65;

        ZoneView(Context context) {
            super(context);
            setAlpha(0f);
            density = getResources().getDisplayMetrics().density;
            shortFill.setColor(0xFF3F8CFF);
            longFill.setColor(0xFFFFAA55);
            farFill.setColor(0xFF61C69B);
            shortStroke.setColor(0xFF69A9FF);
            longStroke.setColor(0xFFFFB45F);
            farStroke.setColor(0xFF6DE1AD);
            shortStroke.setStyle(Paint.Style.STROKE);
            longStroke.setStyle(Paint.Style.STROKE);
            farStroke.setStyle(Paint.Style.STROKE);
            // Shaders must exist before setSpec, because setPointer dereferences every paint's
            // shader.
            setAppearanceColors();
        }

        void fadeIn() {
            // Canceling also drops the end action of a running fade-out, because
            // ViewPropertyAnimator runs end actions only on normal completion. A show right after
            // hide or close therefore keeps the view visible and attached.
            animate().cancel();
            setAlpha(0f);
            setVisibility(View.VISIBLE);
            animate()
                    .alpha(1f)
                    .setDuration((long) fadeInDurationMs)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        void fadeOut(Runnable end) {
            // An already hidden view runs the callback at once, so close can detach without
            // waiting.
            if (getVisibility() != View.VISIBLE) {
                if (end != null) {
                    end.run();
                }
                return;
            }
            animate().cancel();
            animate()
                    .alpha(0f)
                    .setDuration((long) fadeOutDurationMs)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                        setVisibility(View.INVISIBLE);
                        if (end != null) {
                            end.run();
                        }
                    })
                    .start();
        }

        /**
         * Resets fanMode, so fan drawing needs a following setFanSpec. Corner mode needs no
         * geometry object. The pointer is reset to the start point, which rebuilds the shader
         * offsets and schedules a redraw.
         */
        void setSpec(
                float startX,
                float startY,
                boolean fromLeft,
                float shortDistance,
                float longDistance,
                float farDistance,
                float upDirectionStartDp,
                float upDirectionEndDp,
                float upDirectionFullDp,
                boolean cornerMode
        ) {
            this.startX = startX;
            this.startY = startY;
            this.fromLeft = fromLeft;
            this.shortDistance = shortDistance;
            this.longDistance = longDistance;
            this.farDistance = farDistance;
            this.cornerMode = cornerMode;
            this.fanMode = false;
            this.geometry = cornerMode ? null : new AssistantGestureGeometry(
                    shortDistance,
                    upDirectionStartDp,
                    upDirectionEndDp,
                    upDirectionFullDp
            );
            setPointer(startX, startY);
        }

        void setFanSpec(int[] shortBoundaries, int[] longBoundaries, float farDistance) {
            fanMode = true;
            fanShortBoundaries = shortBoundaries;
            fanLongBoundaries = longBoundaries;
            fanCornerDistance = farDistance;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            // Width available in the gesture direction, e.g. view width 1080 and startX 1000 gives
            // 80 for a left start and 1000 for a right start.
            float clipWidth = fromLeft ? getWidth() - startX : startX;
            if (clipWidth <= 0f) {
                return;
            }
            // In local space x grows away from the edge and y is relative to the start; top and
            // bottom are the extents above and below it.
            int sign = fromLeft ? 1 : -1;
            float top = startY;
            float bottom = getHeight() - startY;
            canvas.save();
            // Clipping to the square around the pointer matches the gradient radius, and the
            // gradient is transparent at that radius, so the square's corners draw nothing.
            float radius = dp(revealRadiusDp);
            canvas.clipRect(
                    pointerX - radius,
                    pointerY - radius,
                    pointerX + radius,
                    pointerY + radius
            );

            float[] boundaries = {shortDistance, longDistance, farDistance};
            Paint[] fills = {shortFill, longFill, farFill};
            Paint[] strokes = {shortStroke, longStroke, farStroke};
            // Infinite boundaries drop bands, e.g. short 60, long 150 and far infinite gives two
            // bands: 60 to 150, and 150 outward.
            int bandCount = Float.isFinite(farDistance) ? 3 : Float.isFinite(longDistance) ? 2 : 1;
            // Maps local to view space by mirroring x for right starts and then translating; a
            // right start at x 1000 maps local (100, 0) to (900, 0).
            Matrix matrix = new Matrix();
            matrix.setScale(sign, 1f);
            matrix.postTranslate(startX, startY);
            // Fan mode draws three bands: short to long, long to fanCornerDistance, and beyond
            // that two sectors split at 0 degrees.
            if (fanMode) {
                drawFanBand(
                        canvas,
                        matrix,
                        shortDistance,
                        longDistance,
                        fanShortBoundaries,
                        shortFill,
                        shortStroke,
                        clipWidth
                );
                drawFanBand(
                        canvas,
                        matrix,
                        longDistance,
                        fanCornerDistance,
                        fanLongBoundaries,
                        longFill,
                        longStroke,
                        clipWidth
                );
                drawFanBand(
                        canvas,
                        matrix,
                        fanCornerDistance,
                        Float.POSITIVE_INFINITY,
                        new int[]{0},
                        farFill,
                        farStroke,
                        clipWidth
                );
                canvas.restore();
                return;
            }
            for (int band = 0; band < bandCount; band++) {
                // The last drawn band has no outer limit.
                float outerDistance = band + 1 < bandCount
                        ? boundaries[band + 1]
                        : Float.POSITIVE_INFINITY;
                // Corner mode draws one sector per band; the other modes draw three sectors from
                // the geometry.
                for (int sector = 0; sector < (cornerMode ? 1 : 3); sector++) {
                    Path normalized;
                    if (cornerMode) {
                        normalized = new Path();
                        // A corner band is the half-plane rectangle minus the inner disc, cut to
                        // the outer disc when that boundary is finite.
                        normalized.addRect(0f, -top, clipWidth, bottom, Path.Direction.CW);
                        Path innerCircle = new Path();
                        innerCircle.addCircle(0f, 0f, boundaries[band], Path.Direction.CW);
                        normalized.op(innerCircle, Path.Op.DIFFERENCE);
                        if (Float.isFinite(outerDistance)) {
                            Path outerCircle = new Path();
                            outerCircle.addCircle(0f, 0f, outerDistance, Path.Direction.CW);
                            normalized.op(outerCircle, Path.Op.INTERSECT);
                        }
                    } else {
                        normalized = geometry.region(sector, boundaries[band], outerDistance, clipWidth, top, bottom);
                    }
                    normalized.transform(matrix);
                    canvas.drawPath(normalized, fills[band]);
                    canvas.drawPath(normalized, strokes[band]);
                }
            }
            canvas.restore();
        }

        /**
         * Angles are tenths of a degree in local space: -90 points up, since y grows downward, 0
         * points straight away from the edge, and 90 points down. n boundaries give n + 1 sectors,
         * e.g. {-300, 300} gives -90 to -30, -30 to 30, and 30 to 90.
         */
        private void drawFanBand(
                Canvas canvas,
                Matrix matrix,
                float innerRadius,
                float outerRadius,
                int[] boundaries,
                Paint fill,
                Paint stroke,
                float clipWidth
        ) {
            // The outer radius is capped at clipWidth and infinity becomes clipWidth, so the last
            // band stops at the screen edge; a band lying wholly past that width is skipped.
            outerRadius = Math.min(clipWidth, Float.isFinite(outerRadius) ? outerRadius : clipWidth);
            if (outerRadius <= innerRadius) {
                return;
            }
            int sectorCount = boundaries.length + 1;
            for (int sector = 0; sector < sectorCount; sector++) {
                float startAngle = sector == 0 ? -90f : boundaries[sector - 1] / 10f;
                float endAngle = sector == boundaries.length ? 90f : boundaries[sector] / 10f;
                Path normalized = new Path();
                normalized.moveTo(
                        innerRadius * (float) Math.cos(Math.toRadians(startAngle)),
                        innerRadius * (float) Math.sin(Math.toRadians(startAngle))
                );
                normalized.lineTo(
                        outerRadius * (float) Math.cos(Math.toRadians(startAngle)),
                        outerRadius * (float) Math.sin(Math.toRadians(startAngle))
                );
                normalized.arcTo(
                        new RectF(-outerRadius, -outerRadius, outerRadius, outerRadius),
                        startAngle,
                        endAngle - startAngle
                );
                normalized.lineTo(
                        innerRadius * (float) Math.cos(Math.toRadians(endAngle)),
                        innerRadius * (float) Math.sin(Math.toRadians(endAngle))
                );
                // A reverse inner arc closes the ring sector; with zero inner radius the sector
                // becomes a wedge that returns to the start point.
                if (innerRadius > 0f) {
                    normalized.arcTo(
                            new RectF(-innerRadius, -innerRadius, innerRadius, innerRadius),
                            endAngle,
                            startAngle - endAngle
                    );
                } else {
                    normalized.lineTo(0f, 0f);
                }
                normalized.close();
                normalized.transform(matrix);
                canvas.drawPath(normalized, fill);
                canvas.drawPath(normalized, stroke);
            }
        }

        private float dp(float value) {
            return value * density;
        }

        /**
         * Translates all six shaders to the pointer and posts a redraw for the next animation
         * frame.
         */
        void setPointer(float x, float y) {
            pointerX = x;
            pointerY = y;
            revealMatrix.setTranslate(x, y);
            for (Paint paint : revealPaints) {
                paint.getShader().setLocalMatrix(revealMatrix);
            }
            postInvalidateOnAnimation();
        }

        /**
         * setAppearanceColors replaces every shader, and new shaders lose the pointer translation,
         * so setPointer has to run last.
         */
        void setAppearance(ModuleConfig config) {
            revealRadiusDp = config.assistantGestureZoneRadiusDp;
            corePercent = config.assistantGestureZoneCorePercent;
            fillOpacityPercent = config.assistantGestureZoneFillOpacityPercent;
            strokeOpacityPercent = config.assistantGestureZoneStrokeOpacityPercent;
            fadeInDurationMs = config.assistantGestureZoneFadeInMs;
            fadeOutDurationMs = config.assistantGestureZoneFadeOutMs;
            // Width is configured in tenths of a dp, e.g. 15 gives 1.5 dp, which is 4.5 px at
            // density 3.
            shortStroke.setStrokeWidth(dp(config.assistantGestureZoneStrokeWidthTenthDp / 10f));
            longStroke.setStrokeWidth(dp(config.assistantGestureZoneStrokeWidthTenthDp / 10f));
            farStroke.setStrokeWidth(dp(config.assistantGestureZoneStrokeWidthTenthDp / 10f));
            shortFill.setColor(config.assistantGestureZoneShortColor);
            longFill.setColor(config.assistantGestureZoneLongColor);
            farFill.setColor(config.assistantGestureZoneFarColor);
            shortStroke.setColor(config.assistantGestureZoneShortStrokeColor);
            longStroke.setColor(config.assistantGestureZoneLongStrokeColor);
            farStroke.setColor(config.assistantGestureZoneFarStrokeColor);
            setAppearanceColors();
            setPointer(pointerX, pointerY);
        }

        private void setAppearanceColors() {
            // Each gradient holds the color at the configured opacity from the center out to the
            // core stop, then fades to transparent RGB at the reveal radius. For example, radius
            // 100 dp and core 45 keep a solid disc out to 45 dp.
            for (int index = 0; index < revealPaints.length; index++) {
                Paint paint = revealPaints[index];
                int color = paint.getColor();
                int alpha = index < 3 ? fillOpacityPercent : strokeOpacityPercent;
                // The alpha byte is replaced, not combined: only the RGB of the stored color is
                // kept. For example, opacity 30 gives round(76.5) = 77.
                int colorWithAlpha = (Math.round(255f * alpha / 100f) << 24) | (color & 0x00FFFFFF);
                float radius = dp(revealRadiusDp);
                // The floor keeps the middle stop just above the first when core is 0.
                float stop = Math.max(0.001f, corePercent / 100f);
                RadialGradient shader = new RadialGradient(
                        0f,
                        0f,
                        radius,
                        new int[] {colorWithAlpha, colorWithAlpha, color & 0x00FFFFFF},
                        new float[] {0f, stop, 1f},
                        Shader.TileMode.CLAMP
                );
                paint.setShader(shader);
            }
        }
    }
}
