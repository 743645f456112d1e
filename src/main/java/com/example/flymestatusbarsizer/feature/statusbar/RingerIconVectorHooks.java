/*
 * Replaces the drawables that SystemUI's StatusBarIconView shows for the mute, volume, alarm_clock
 * and bluetooth slots with module vector drawables sized to the signal box, and keeps their tint
 * in step with the status bar. install hooks getIcon to swap the drawable, onMeasure to size views
 * whose drawable is a SizedIconDrawable, and three tint paths that record and reapply a color.
 * ICON_VIEWS is the state these hooks share. getIcon registers a view in it, the tint hooks store
 * the last color there, and updateDrawable reapplies that color. refresh makes every attached
 * tracked view rerun updateDrawable on the main handler.
 */
package com.example.flymestatusbarsizer.feature.statusbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.Icon;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class RingerIconVectorHooks {
    private static final String TAG = "RingerIconVector";
    /**
     * Weak keys let detached views be collected. A null value means the view is tracked but has no
     * color recorded yet. The map is synchronized because refresh copies its keys on the main
     * handler while the hooks write to it.
     */
    private static final Map<View, Integer> ICON_VIEWS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Resolved resource ids for the fallback drawables, cached across calls. Zero means not found
     * yet, so the lookup repeats on every call until it succeeds.
     */
    private static int silentDrawableId;
    private static int vibrateDrawableId;
    private static int alarmDrawableId;
    private static int alarmDimDrawableId;

    private RingerIconVectorHooks() {
    }

    /**
     * Any failure while resolving classes or methods is caught and logged. Hooks registered before
     * the failure stay in place.
     */
    public static void install(FlymeStatusBarSizer sizer, ClassLoader classLoader) {
        try {
            Class<?> iconViewClass = Class.forName(
                    "com.android.systemui.statusbar.StatusBarIconView", false, classLoader);
            Class<?> statusBarIconClass = Class.forName(
                    "com.android.internal.statusbar.StatusBarIcon", false, classLoader);
            sizer.intercept(iconViewClass.getDeclaredMethod(
                    "getIcon", Context.class, Context.class, statusBarIconClass), chain -> {
                View view = (View) chain.getThisObject();
                // Notification icons keep their original drawable; only slot icons are candidates.
                if (ReflectUtils.getField(view, "mNotification") != null) {
                    return chain.proceed();
                }
                String slot = (String) ReflectUtils.getField(view, "mSlot");
                if (!"mute".equals(slot)
                        && !"volume".equals(slot)
                        && !"alarm_clock".equals(slot)
                        && !"bluetooth".equals(slot)) {
                    return chain.proceed();
                }
                // bluetooth maps to a null target, but that slot returns from its own branch
                // before target is read.
                RingerIconLibrary.Target target = switch (slot) {
                    case "mute" -> RingerIconLibrary.Target.SILENT;
                    case "volume" -> RingerIconLibrary.Target.VIBRATE;
                    case "alarm_clock" -> RingerIconLibrary.Target.ALARM;
                    default -> null;
                };
                // Registers the view before the enabled check, so the tint hooks track it even
                // while the module is off.
                ICON_VIEWS.putIfAbsent(view, null);
                ModuleConfig cfg = ModuleConfig.load(view.getContext());
                if (!cfg.enabled) {
                    return chain.proceed();
                }
                Context context = (Context) chain.getArg(0);
                // Bluetooth is only replaced when the icon is a resource whose entry name
                // BluetoothIconState recognizes; otherwise the original icon is kept.
                if ("bluetooth".equals(slot)) {
                    if (!cfg.statusBarBluetoothVectorIconsEnabled) {
                        return chain.proceed();
                    }
                    Object statusBarIcon = chain.getArg(2);
                    Icon icon = (Icon) ReflectUtils.getField(statusBarIcon, "icon");
                    if (icon == null || icon.getType() != Icon.TYPE_RESOURCE) {
                        return chain.proceed();
                    }
                    BluetoothIconState state;
                    try {
                        state = BluetoothIconState.fromResourceName(
                                context.getResources().getResourceEntryName(icon.getResId()));
                    } catch (Resources.NotFoundException ignored) {
                        return chain.proceed();
                    }
                    if (state == null) {
                        return chain.proceed();
                    }
                    // Width is the unscaled signal box height times the configured ratio, then
                    // padded by 4dp. For example, a box of 40px, a ratio of 0.5 and a density of 3
                    // give 20 + 12 = 32px.
                    float iconWidth = IconMetrics.resolveSignalBoxHeight(
                            context, 1.0f) * cfg.bluetoothIcons.iconWidthRatio();
                    return resizeDrawable(
                            cfg.bluetoothIcons.newDrawable(context, state),
                            paddedIconWidth(context, iconWidth));
                }
                if (!cfg.isRingerVectorIconEnabled(target)) {
                    return chain.proceed();
                }
                RingerVectorXml vector = switch (target) {
                    case SILENT -> cfg.silentIconVector;
                    case VIBRATE -> cfg.vibrateIconVector;
                    case ALARM -> cfg.alarmIconVector;
                };
                // A dim alarm is recognized only by its resource id matching stat_sys_alarm_dim.
                // Alpha 77 out of 255 draws it at about 30% opacity.
                boolean alarmDim = target == RingerIconLibrary.Target.ALARM
                        && isAlarmDim(context, chain.getArg(2));
                // A custom vector wins over the built-in resource. If it throws
                // IllegalArgumentException, the code falls through to the SystemUI resource path
                // instead.
                if (vector != null) {
                    try {
                        Drawable drawable = vector.newDrawable(context);
                        if (alarmDim) {
                            drawable.setAlpha(77);
                        }
                        return compactDrawable(
                                drawable, context, vector.iconDrawingBounds());
                    } catch (IllegalArgumentException exception) {
                        Log.w(TAG, "Ignoring unsupported custom ringer icon", exception);
                    }
                }
                String resourceName = switch (target) {
                    case SILENT -> "ic_legacy_speaker_mute";
                    case VIBRATE -> "ic_legacy_volume_ringer_vibrate";
                    case ALARM -> "ic_alarm";
                };
                int resourceId;
                if (target == RingerIconLibrary.Target.SILENT) {
                    if (silentDrawableId == 0) {
                        silentDrawableId = context.getResources().getIdentifier(
                                resourceName, "drawable", "com.android.systemui");
                    }
                    resourceId = silentDrawableId;
                } else if (target == RingerIconLibrary.Target.VIBRATE) {
                    if (vibrateDrawableId == 0) {
                        vibrateDrawableId = context.getResources().getIdentifier(
                                resourceName, "drawable", "com.android.systemui");
                    }
                    resourceId = vibrateDrawableId;
                } else {
                    if (alarmDrawableId == 0) {
                        alarmDrawableId = context.getResources().getIdentifier(
                                resourceName, "drawable", "com.android.systemui");
                    }
                    resourceId = alarmDrawableId;
                }
                // If the SystemUI resource cannot be found by name, the original icon is used.
                if (resourceId == 0) {
                    return chain.proceed();
                }
                RingerVectorDrawable drawable = new RingerVectorDrawable(
                        context.getDrawable(resourceId), context, target);
                if (alarmDim) {
                    drawable.setAlpha(77);
                }
                // The visual canvas is computed inside the unit square from the glyph's aspect
                // ratio. For vibrate that ratio is 22/16 = 1.375. If the result is the whole unit
                // square, compactDrawable returns the drawable unchanged.
                return compactDrawable(drawable, context, IconMetrics.resolveCenteredVisualCanvas(
                        new RectF(0f, 0f, 1f, 1f),
                        drawable.pathBounds.width() / drawable.pathBounds.height(),
                        null).rect);
            });
            // Only views showing a SizedIconDrawable, directly or as the first animation frame,
            // are resized, and only when the parent fixes the height. Height becomes padding plus
            // the scaled signal box. Width keeps the drawable's intrinsic aspect: with size 30 and
            // a 32×24 drawable, ceil(40) plus the horizontal padding.
            sizer.intercept(iconViewClass.getDeclaredMethod("onMeasure", int.class, int.class), chain -> {
                ImageView view = (ImageView) chain.getThisObject();
                Drawable drawable = view.getDrawable();
                if (drawable instanceof AnimationDrawable animationDrawable
                        && animationDrawable.getNumberOfFrames() > 0) {
                    drawable = animationDrawable.getFrame(0);
                }
                int sourceHeightMeasureSpec = (int) chain.getArg(1);
                if (!(drawable instanceof SizedIconDrawable)
                        || View.MeasureSpec.getMode(sourceHeightMeasureSpec) != View.MeasureSpec.EXACTLY) {
                    return chain.proceed();
                }
                ModuleConfig cfg = ModuleConfig.load(view.getContext());
                int size = IconMetrics.resolveSignalBoxHeight(
                        view.getContext(), cfg.statusBarIconScalePercent / 100f);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        view.getPaddingTop() + size + view.getPaddingBottom(), View.MeasureSpec.EXACTLY);
                int width = (int) Math.ceil((double) size
                        * drawable.getIntrinsicWidth()
                        / drawable.getIntrinsicHeight())
                        + view.getPaddingLeft() + view.getPaddingRight();
                int sourceWidthMeasureSpec = (int) chain.getArg(0);
                // A bounded parent width caps the result; UNSPECIFIED leaves it uncapped.
                if (View.MeasureSpec.getMode(sourceWidthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                    width = Math.min(width, View.MeasureSpec.getSize(sourceWidthMeasureSpec));
                }
                return chain.proceed(new Object[]{
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        heightMeasureSpec});
            });
            sizer.intercept(iconViewClass.getDeclaredMethod(
                    "setStaticDrawableColor", int.class), chain -> {
                // The original runs first, so the recorded tint overrides whatever it applied.
                Object result = chain.proceed();
                ImageView view = (ImageView) chain.getThisObject();
                if (ICON_VIEWS.containsKey(view)) {
                    applyTint(view, (int) chain.getArg(0));
                }
                return result;
            });
            sizer.intercept(iconViewClass.getDeclaredMethod(
                    "onDarkChanged", ArrayList.class, float.class, int.class), chain -> {
                Object result = chain.proceed();
                ImageView view = (ImageView) chain.getThisObject();
                if (ICON_VIEWS.containsKey(view)) {
                    // Resolves the view's tint list for its current drawable state, falling back
                    // to the default color.
                    ColorStateList tint = view.getImageTintList();
                    if (tint != null) {
                        applyTint(view, tint.getColorForState(
                                view.getDrawableState(), tint.getDefaultColor()));
                    }
                }
                return result;
            });
            sizer.intercept(iconViewClass.getDeclaredMethod(
                    "updateDrawable", boolean.class), chain -> {
                // After the drawable is rebuilt, the last recorded color is reapplied. Views with
                // no recorded color are left alone.
                Object result = chain.proceed();
                ImageView view = (ImageView) chain.getThisObject();
                Integer tint = ICON_VIEWS.get(view);
                if (tint != null) {
                    applyTint(view, tint);
                }
                return result;
            });
            Class<?> displayableClass = Class.forName(
                "com.android.systemui.statusbar.StatusIconDisplayable", false, classLoader);
        sizer.deoptimize(displayableClass.getDeclaredMethod(
                "setStaticDrawableColor", int.class, int.class));
            Class<?> tintedIconManagerClass = Class.forName(
                    "com.android.systemui.statusbar.phone.ui.TintedIconManager", false, classLoader);
            for (Method method : tintedIconManagerClass.getDeclaredMethods()) {
                if ("setTint".equals(method.getName()) || "onIconAdded".equals(method.getName())) {
                    sizer.deoptimize(method);
                }
            }
            sizer.deoptimize(iconViewClass.getDeclaredMethod("updateDrawable"));
        } catch (Throwable t) {
            Log.w(TAG, "Ringer vector icons unavailable", t);
        }
    }

    /**
     * The color is stored before the type check, so a later updateDrawable can still apply it even
     * if the current drawable is not a module type. The color filter is cleared so only the tint
     * list colors the icon.
     */
    private static void applyTint(ImageView imageView, int color) {
        ICON_VIEWS.put(imageView, color);
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof RingerVectorXml.VectorIcon
                || drawable instanceof RingerVectorXml.NativeIcon
                || drawable instanceof SizedIconDrawable
                || drawable instanceof AnimationDrawable) {
            drawable.clearColorFilter();
            drawable.setTintList(ColorStateList.valueOf(color));
        }
    }

    public static void refresh() {
        // Keys are copied under the map's lock because iterating a synchronized map needs it, and
        // updateDrawable can write to the map through applyTint during the loop.
        FlymeStatusBarSizer.postToMainHandler(() -> {
            ArrayList<View> views;
            synchronized (ICON_VIEWS) {
                views = new ArrayList<>(ICON_VIEWS.keySet());
            }
            for (View view : views) {
                if (view == null || !view.isAttachedToWindow()) {
                    continue;
                }
                String slot = (String) ReflectUtils.getField(view, "mSlot");
                if ("mute".equals(slot)
                        || "volume".equals(slot)
                        || "alarm_clock".equals(slot)
                        || "bluetooth".equals(slot)) {
                    FlymeStatusBarSizer.invokeNoArgCompat(view, "updateDrawable");
                }
            }
        });
    }

    /**
     * Boolean form of the preview: true gives silent, false gives vibrate.
     */
    public static Drawable builtInPreview(Context context, boolean silent) {
        return builtInPreview(
                context, silent ? RingerIconLibrary.Target.SILENT : RingerIconLibrary.Target.VIBRATE);
    }

    /**
     * Builds the preview from the module's own bundled drawables rather than SystemUI resources,
     * wrapped the same way as the live fallback icon.
     */
    public static Drawable builtInPreview(Context context, RingerIconLibrary.Target target) {
        int resource = switch (target) {
            case SILENT -> R.drawable.ringer_builtin_silent;
            case VIBRATE -> R.drawable.ringer_builtin_vibrate;
            case ALARM -> R.drawable.ringer_builtin_alarm;
        };
        return new RingerVectorDrawable(context.getDrawable(resource), context, target);
    }

    /**
     * Returns false when SystemUI has no dim alarm resource or no icon object was passed.
     */
    private static boolean isAlarmDim(Context context, Object statusBarIcon) {
        if (alarmDimDrawableId == 0) {
            alarmDimDrawableId = context.getResources().getIdentifier(
                    "stat_sys_alarm_dim", "drawable", "com.android.systemui");
        }
        if (alarmDimDrawableId == 0 || statusBarIcon == null) return false;
        Icon icon = (Icon) ReflectUtils.getField(statusBarIcon, "icon");
        return icon != null
                && icon.getType() == Icon.TYPE_RESOURCE
                && icon.getResId() == alarmDimDrawableId;
    }

    /**
     * A null rect or the full unit square means there is nothing to trim. Otherwise the width
     * comes from a canvas fitted to the intrinsic size at the rect's aspect ratio, plus padding.
     * The drawable is wrapped only when that width is narrower than the intrinsic width.
     */
    private static Drawable compactDrawable(Drawable drawable, Context context, RectF bounds) {
        if (bounds == null
                || (bounds.left == 0f
                        && bounds.top == 0f
                        && bounds.right == 1f
                        && bounds.bottom == 1f)) {
            return drawable;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        float logicalAspect = bounds.width() / bounds.height();
        int intrinsicWidth = paddedIconWidth(
                context,
                IconMetrics.resolveCenteredVisualCanvas(
                        new RectF(0f, 0f, width, height),
                        logicalAspect,
                        null).rect.width());
        return intrinsicWidth < width
                ? new SizedIconDrawable(drawable, intrinsicWidth)
                : drawable;
    }

    /**
     * Adds 4dp and rounds up. For example, 10.5px at density 2.75 gives ceil(21.5) = 22.
     */
    private static int paddedIconWidth(Context context, float iconWidth) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) Math.ceil(iconWidth + 4f * density);
    }

    /**
     * Animations are rebuilt frame by frame, keeping each duration and the one-shot flag, so every
     * frame reports the same narrowed width.
     */
    private static Drawable resizeDrawable(Drawable drawable, int width) {
        if (drawable instanceof AnimationDrawable animationDrawable) {
            AnimationDrawable resized = new AnimationDrawable();
            resized.setOneShot(animationDrawable.isOneShot());
            for (int frame = 0; frame < animationDrawable.getNumberOfFrames(); frame++) {
                resized.addFrame(new SizedIconDrawable(
                        animationDrawable.getFrame(frame), width),
                        animationDrawable.getDuration(frame));
            }
            return resized;
        }
        return new SizedIconDrawable(drawable, width);
    }

    /**
     * Reports a chosen intrinsic width but keeps the source height. The inner drawable always
     * stays laid out at its source size, whatever bounds the wrapper gets.
     */
    private static final class SizedIconDrawable extends DrawableWrapper {
        private final int width;
        private final int sourceWidth;
        private final int sourceHeight;

        SizedIconDrawable(Drawable drawable, int width) {
            super(drawable.mutate());
            this.width = width;
            sourceWidth = drawable.getIntrinsicWidth();
            sourceHeight = drawable.getIntrinsicHeight();
            getDrawable().setBounds(0, 0, sourceWidth, sourceHeight);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            getDrawable().setBounds(0, 0, sourceWidth, sourceHeight);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Scales by height only and centers horizontally, so content wider than the bounds
            // spills equally past both sides. For example, a 48×48 source in 30×36 bounds scales
            // by 0.75 to 36 wide, starting 18px left of the center.
            float scale = (float) bounds.height() / sourceHeight;
            int saveCount = canvas.save();
            canvas.translate(
                    bounds.exactCenterX() - sourceWidth * scale / 2f,
                    bounds.top);
            canvas.scale(scale, scale);
            getDrawable().draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return sourceHeight;
        }

        /**
         * Returning null means callers cannot clone this wrapper through a constant state.
         */
        @Override
        public ConstantState getConstantState() {
            return null;
        }
    }

    /**
     * Wraps a 24-unit vector and maps just the glyph's extent (pathBounds) onto a centered canvas
     * within its bounds. The intrinsic size is the unscaled signal box height, in both dimensions.
     */
    private static final class RingerVectorDrawable extends DrawableWrapper {
        private final RectF pathBounds;
        private final int intrinsicSize;
        private final IconMetrics.VisualCanvas visualCanvas =
                new IconMetrics.VisualCanvas();

        RingerVectorDrawable(
                Drawable drawable, Context context, RingerIconLibrary.Target target) {
            super(drawable.mutate());
            intrinsicSize = IconMetrics.resolveSignalBoxHeight(context, 1f);
            pathBounds = switch (target) {
                case SILENT -> new RectF(1.4f, 2.8f, 21.2f, 22.6f);
                case VIBRATE -> new RectF(1f, 4f, 23f, 20f);
                case ALARM -> new RectF(2f, 1.8f, 22f, 22f);
            };
        }

        @Override
        public void draw(Canvas canvas) {
            // Reuses one VisualCanvas instance per drawable, so each draw does not allocate.
            IconMetrics.resolveCenteredVisualCanvas(
                    getBounds(), pathBounds.width() / pathBounds.height(), visualCanvas);
            if (visualCanvas.isEmpty()) return;
            // Translates to the canvas origin, scales, then shifts the path's top-left to the
            // origin. For example, the vibrate glyph is 16 units tall, so a 32px canvas gives
            // scale 2 and an offset of (-2, -8) in pixels.
            float scale = visualCanvas.rect.height() / pathBounds.height();
            int saveCount = canvas.save();
            canvas.translate(visualCanvas.rect.left, visualCanvas.rect.top);
            canvas.scale(scale, scale);
            canvas.translate(-pathBounds.left, -pathBounds.top);
            // Reset on every draw because DrawableWrapper passes the outer bounds to the inner
            // drawable; the glyph math assumes a 0..24 viewport.
            getDrawable().setBounds(0, 0, 24, 24);
            super.draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicSize;
        }
    }
}
