/*
 * Hooks SystemUI's BatteryMeterView so that the instance whose id name is batteryRemainingIcon
 * paints its battery glyph with ChargingPowerDisplay instead of the stock drawable. Each hooked
 * method runs the original first. The hook then finds or lazily creates a BatteryIcon for that
 * view in a weak map and updates it from the view's private fields and freshly loaded config.
 * refresh repeats that update for every tracked view. BatteryIcon keeps the original drawable and
 * layout params so they can be put back when the display stops showing.
 */
package com.example.flymestatusbarsizer.feature.battery;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

/** Replaces the Quick Settings header battery glyph with the shared charging-power display. */
public final class ShadeChargingPowerHooks {
    /**
     * Weak keys let a discarded meter view, and the BatteryIcon mapped to it, be garbage-collected
     * without explicit removal.
     */
    private static final WeakHashMap<View, BatteryIcon> ICONS = new WeakHashMap<>();

    private ShadeChargingPowerHooks() {
    }

    public static void install(FlymeStatusBarSizer sizer, ClassLoader classLoader) {
        try {
            Class<?> type = Class.forName(
                    "com.android.systemui.battery.BatteryMeterView", false, classLoader);
            // All seven lookups run before any intercept call, so if one method is absent, none
            // are hooked and the failure is only logged below.
            Method[] methods = {
                    type.getDeclaredMethod("onBatteryLevelChanged", int.class, boolean.class),
                    type.getDeclaredMethod("onBatteryUnknownStateChanged", boolean.class),
                    type.getDeclaredMethod("onIsBatteryDefenderChanged", boolean.class),
                    type.getDeclaredMethod("onIsIncompatibleChargingChanged", boolean.class),
                    type.getDeclaredMethod("onConfigurationChanged", Configuration.class),
                    type.getDeclaredMethod("updateColors", int.class, int.class, int.class),
                    type.getDeclaredMethod("scaleBatteryMeterViews")
            };
            for (Method method : methods) {
                sizer.intercept(method, chain -> {
                    // The original runs first so that fields such as mLevel and mPluggedIn, read
                    // afterwards, already hold the new state.
                    Object result = chain.proceed();
                    View batteryView = (View) chain.getThisObject();
                    if ("batteryRemainingIcon".equals(
                            FlymeStatusBarSizer.getSystemUiIdNameCompat(batteryView))) {
                        BatteryIcon icon = ICONS.get(batteryView);
                        // Nothing is cached unless mBatteryIconView is an ImageView, so a failed
                        // lookup is retried on the next hooked call.
                        if (icon == null) {
                            Object iconView = ReflectUtils.getField(batteryView, "mBatteryIconView");
                            if (iconView instanceof ImageView) {
                                icon = new BatteryIcon((ImageView) iconView);
                                ICONS.put(batteryView, icon);
                            }
                        }
                        if (icon != null) {
                            icon.update(batteryView,
                                    ModuleConfig.load(batteryView.getContext()));
                        }
                    }
                    return result;
                });
            }
        } catch (ReflectiveOperationException exception) {
            Log.w("FlymeStatusBarSizer",
                    "Unable to hook the shade header battery", exception);
        }
    }

    public static void refresh() {
        ICONS.forEach((view, icon) -> icon.update(view, ModuleConfig.load(view.getContext())));
    }

    private static final class BatteryIcon {
        private final ChargingPowerDisplay display;
        /**
         * Paints with the level and tint captured by the last update plus its own alpha; color
         * filters are ignored.
         */
        private final Drawable powerDrawable = new Drawable() {
            private int alpha = 255;

            @Override
            public void draw(Canvas canvas) {
                display.draw(canvas, getBounds(), level, textTint, alpha);
            }

            @Override
            public void setAlpha(int alpha) {
                // Invalidating only on a real change avoids redraws when the same alpha is set
                // repeatedly.
                if (this.alpha != alpha) {
                    this.alpha = alpha;
                    invalidateSelf();
                }
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public int getAlpha() {
                return alpha;
            }
        };
        private Drawable originalDrawable;
        private ViewGroup.LayoutParams originalLayout;
        private ViewGroup.LayoutParams powerLayout;
        private int level;
        private int textTint = Color.BLACK;

        BatteryIcon(ImageView view) {
            // The display is handed apply as its callback for the wrapped ImageView.
            display = new ChargingPowerDisplay(view, target -> apply((ImageView) target));
        }

        void update(View meterView, ModuleConfig config) {
            // A missing field yields -1, which fails the level >= 0 check, so the display is not
            // shown.
            level = ReflectUtils.getIntField(meterView, "mLevel", -1);
            textTint = ReflectUtils.getIntField(meterView, "mTextColor", Color.BLACK);
            // Requires the module and feature switches, a known non-negative level, no unknown or
            // incompatible-charging state, and either a plugged-in charger or the always-on
            // option.
            boolean eligible = config.enabled && config.batteryChargingPowerEnabled
                    && level >= 0
                    && !ReflectUtils.getBooleanField(meterView, "mBatteryStateUnknown", false)
                    && !ReflectUtils.getBooleanField(meterView, "mIsIncompatibleCharging", false)
                    && (config.batteryPowerAlwaysEnabled
                    || ReflectUtils.getBooleanField(meterView, "mPluggedIn", false));
            display.update(eligible, config);
            // While showing, the current icon view is re-fetched and re-applied, then invalidated
            // so a new level or tint is repainted.
            if (display.isShowing()) {
                Object iconView = ReflectUtils.getField(meterView, "mBatteryIconView");
                if (iconView instanceof ImageView) {
                    ImageView imageView = (ImageView) iconView;
                    apply(imageView);
                    imageView.invalidate();
                }
            }
        }

        private void apply(ImageView imageView) {
            // Restores only objects this class installed, leaving anything SystemUI set in the
            // meantime. It then clears the saved state so the next show captures fresh originals.
            if (!display.isShowing()) {
                if (imageView.getDrawable() == powerDrawable) {
                    imageView.setImageDrawable(originalDrawable);
                }
                if (powerLayout != null && imageView.getLayoutParams() == powerLayout) {
                    imageView.setLayoutParams(originalLayout);
                }
                originalDrawable = null;
                originalLayout = null;
                powerLayout = null;
                return;
            }
            // Copying the original LinearLayout params keeps margins, gravity and weight while
            // only width and height are overridden. With any other params type, powerLayout stays
            // null and only the drawable is swapped.
            if (imageView.getLayoutParams() != powerLayout
                    && imageView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                originalLayout = imageView.getLayoutParams();
                powerLayout = new LinearLayout.LayoutParams(
                        (LinearLayout.LayoutParams) originalLayout);
            }
            // Params are reassigned only when they were replaced or the display size changed, e.g.
            // a wider reading, which forces a relayout to the new size.
            if (powerLayout != null && (imageView.getLayoutParams() != powerLayout
                    || powerLayout.width != display.width()
                    || powerLayout.height != display.height())) {
                powerLayout.width = display.width();
                powerLayout.height = display.height();
                imageView.setLayoutParams(powerLayout);
            }
            // The original drawable is saved only on the first swap; later calls find
            // powerDrawable already installed and skip this.
            if (imageView.getDrawable() != powerDrawable) {
                originalDrawable = imageView.getDrawable();
                imageView.setImageDrawable(powerDrawable);
            }
        }
    }
}
