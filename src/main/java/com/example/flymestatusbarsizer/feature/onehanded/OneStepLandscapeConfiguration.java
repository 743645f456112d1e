/*
 * Reshapes the window configuration of one-step tasks and their activities into a landscape canvas
 * when their bounds are wider than tall. The code looks up hidden window-manager methods by
 * reflection and registers three interceptors on them through the api. Two interceptors let the
 * framework method run first and then rewrite the resulting override Configuration in place with
 * applyCanvas. The third makes providesMaxBounds report true for one-step activities. The
 * isOneStepTask predicate is tested against both Task and ActivityRecord objects, so it must
 * accept either.
 */
package com.example.flymestatusbarsizer.feature.onehanded;

import android.content.res.Configuration;
import android.graphics.Rect;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;

import java.lang.reflect.Method;
import java.util.function.Predicate;

final class OneStepLandscapeConfiguration {
    private static final int WINDOWING_MODE_MULTI_WINDOW = 6;

    private OneStepLandscapeConfiguration() {
    }

    static void install(
            FlymeStatusBarSizer api,
            ClassLoader loader,
            Predicate<Object> isOneStepTask
    ) throws ReflectiveOperationException {
        // Classes are loaded with initialize set to false, so their static initializers are not
        // run here.
        Class<?> taskClass = Class.forName("com.android.server.wm.Task", false, loader);
        Class<?> taskFragmentClass = Class.forName("com.android.server.wm.TaskFragment", false, loader);
        Class<?> hintClass = Class.forName("com.android.server.wm.TaskFragment$ConfigOverrideHint", false, loader);
        Class<?> activityRecordClass = Class.forName("com.android.server.wm.ActivityRecord", false, loader);
        Class<?> windowContainerClass = Class.forName("com.android.server.wm.WindowContainer", false, loader);
        // Every lookup comes before the first api.intercept call, so if a lookup throws, install
        // exits with nothing hooked.
        Method computeOverrides = OneStepReflection.method(
                taskFragmentClass, "computeConfigResourceOverrides",
                Configuration.class, Configuration.class, hintClass
        );
        Method computeScreenLayout = OneStepReflection.method(
                windowContainerClass, "computeScreenLayout", int.class, int.class, int.class
        );
        Method resolveOverride = OneStepReflection.method(
                activityRecordClass, "resolveOverrideConfiguration", Configuration.class
        );
        Method providesMaxBounds = OneStepReflection.method(activityRecordClass, "providesMaxBounds");

        api.intercept(computeOverrides, chain -> {
            // The original computation runs first, and the landscape values are then written over
            // what it produced.
            Object result = chain.proceed();
            Object task = chain.getThisObject();
            // computeOverrides is declared on TaskFragment, so non-Task fragments reach this hook
            // too and are passed through unchanged.
            if (!taskClass.isInstance(task) || !isOneStepTask.test(task)) {
                return result;
            }

            Configuration inheritedCopy = (Configuration) chain.getArg(0);
            Configuration taskOverride = (Configuration)
                    OneStepReflection.call(task, "getResolvedOverrideConfiguration");
            // The rewrite applies only when the Configuration being filled is the task's own
            // resolved override object itself; any other configuration passed in is left alone.
            if (inheritedCopy != taskOverride) {
                return result;
            }

            Object windowing = OneStepReflection.get(inheritedCopy, "windowConfiguration");
            if (((Number) OneStepReflection.call(windowing, "getWindowingMode")).intValue()
                    != WINDOWING_MODE_MULTI_WINDOW) {
                return result;
            }
            Rect taskBounds = new Rect((Rect) OneStepReflection.call(windowing, "getBounds"));
            // Only landscape bounds qualify: 2400x1080 passes, while 1080x2400, a square or an
            // empty rect returns the framework result untouched.
            if (!taskBounds.isEmpty() && taskBounds.width() > taskBounds.height()) {
                Configuration parent = (Configuration) chain.getArg(1);
                applyCanvas(inheritedCopy, parent, taskBounds, computeScreenLayout);
            }
            return result;
        });

        api.intercept(resolveOverride, chain -> {
            Object result = chain.proceed();
            Object activity = chain.getThisObject();
            if (!isOneStepTask.test(activity)) {
                return result;
            }

            // The check uses the parent's windowing mode and bounds, which is the task's
            // configuration as passed into the activity's resolution.
            Configuration parentOverride = (Configuration) chain.getArg(0);
            Object parentWindowing = OneStepReflection.get(parentOverride, "windowConfiguration");
            if (((Number) OneStepReflection.call(parentWindowing, "getWindowingMode")).intValue()
                    != WINDOWING_MODE_MULTI_WINDOW) {
                return result;
            }
            Rect taskBounds = (Rect) OneStepReflection.call(parentWindowing, "getBounds");
            // Activities that report size-compat bounds keep the framework result.
            if (taskBounds.isEmpty() || taskBounds.width() <= taskBounds.height()
                    || Boolean.TRUE.equals(OneStepReflection.call(activity, "hasSizeCompatBounds"))) {
                return result;
            }

            Configuration activityOverride = (Configuration)
                    OneStepReflection.call(activity, "getResolvedOverrideConfiguration");
            Object activityWindowing = OneStepReflection.get(
                    activityOverride, "windowConfiguration"
            );
            Rect bounds = new Rect((Rect) OneStepReflection.call(activityWindowing, "getBounds"));
            // An activity without bounds of its own is sized from the task bounds.
            if (bounds.isEmpty()) {
                bounds.set(taskBounds);
            }
            // The activity's own bounds can differ from the task's, so the landscape test is
            // repeated on the bounds actually applied.
            if (bounds.width() > bounds.height()) {
                applyCanvas(activityOverride, parentOverride, bounds, computeScreenLayout);
            }
            return result;
        });

        // One-step activities always report that they provide max bounds.
        api.intercept(providesMaxBounds, chain -> {
            Object activity = chain.getThisObject();
            if (isOneStepTask.test(activity)) {
                return true;
            }
            return chain.proceed();
        });
    }

    /**
     * The density comes from the configuration, or from the parent when undefined; a non-positive
     * density throws rather than dividing by zero. Dp sizes use bounds * 160 / density, at least
     * 1: with 2400x1080 at 480 dpi, screenWidthDp is 800, screenHeightDp is 360 and
     * smallestScreenWidthDp is 360. App and max bounds are both set to the given rect.
     * computeScreenLayout is invoked with a null receiver, so it is called as a static method.
     */
    private static void applyCanvas(
            Configuration configuration,
            Configuration parent,
            Rect bounds,
            Method computeScreenLayout
    ) throws ReflectiveOperationException {
        final int density;
        if (configuration.densityDpi != Configuration.DENSITY_DPI_UNDEFINED) {
            density = configuration.densityDpi;
        } else {
            density = parent.densityDpi;
        }
        if (density <= 0) {
            throw new IllegalStateException("Landscape task has no display density");
        }

        Object windowing = OneStepReflection.get(configuration, "windowConfiguration");
        OneStepReflection.call(windowing, "setAppBounds", new Class<?>[]{Rect.class}, bounds);
        OneStepReflection.call(windowing, "setMaxBounds", new Class<?>[]{Rect.class}, bounds);
        configuration.densityDpi = density;
        configuration.screenWidthDp = Math.max(1, Math.round(bounds.width() * 160f / density));
        configuration.screenHeightDp = Math.max(1, Math.round(bounds.height() * 160f / density));
        configuration.smallestScreenWidthDp = Math.min(
                configuration.screenWidthDp, configuration.screenHeightDp
        );
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        configuration.screenLayout = ((Number) computeScreenLayout.invoke(
                null, parent.screenLayout, configuration.screenWidthDp, configuration.screenHeightDp
        )).intValue();
    }
}
