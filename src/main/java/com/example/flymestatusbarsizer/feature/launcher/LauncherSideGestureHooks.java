/*
 * Hooks the launcher root view's back-gesture toggle so that, after the original runs, the view's
 * system gesture exclusion rectangles are cleared when three config switches are all on. If the
 * class or method cannot be found, a warning is logged and nothing is hooked.
 */
package com.example.flymestatusbarsizer.feature.launcher;

import android.view.View;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.config.ModuleConfig;

import java.lang.reflect.Method;
import java.util.Collections;

public final class LauncherSideGestureHooks {
    private LauncherSideGestureHooks() {
    }

    public static void install(FlymeStatusBarSizer module, ClassLoader classLoader) {
        if (module == null || classLoader == null) {
            return;
        }
        try {
            Class<?> rootView = Class.forName(
                    "com.android.launcher3.LauncherRootView", false, classLoader);
            Method method = rootView.getDeclaredMethod(
                    "setDisallowBackGesture", boolean.class);
            method.setAccessible(true);
            module.intercept(method, chain -> {
                // The original runs first, so the clear below is the last change this call makes
                // to the exclusion rects.
                Object result = chain.proceed();
                View view = (View) chain.getThisObject();
                // Config is read on each call, so a change to the switches takes effect on the
                // next toggle.
                ModuleConfig config = ModuleConfig.load(view.getContext());
                if (config.enabled
                        && config.assistantGestureEnabled
                        && config.launcherSideGestureEnabled) {
                    // An empty list removes every exclusion area, letting system edge gestures
                    // reach the launcher's sides.
                    view.setSystemGestureExclusionRects(Collections.emptyList());
                }
                return result;
            });
        } catch (ReflectiveOperationException error) {
            FlymeStatusBarSizer.logLauncherWarning(
                    "Failed to hook launcher side gesture exclusion", error);
        }
    }
}
