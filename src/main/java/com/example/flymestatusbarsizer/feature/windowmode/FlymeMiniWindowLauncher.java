/*
 * Starts recent tasks, activities, launcher activities and shortcuts in the Flyme mini window, and
 * queries mini-window state, by calling hidden flyme.view.WindowManagerExt and ActivityOptions
 * methods through reflection. Each launch first passes the package name to setStartWindowMode on
 * the WindowManagerExt instance. It then launches with an options Bundle carrying the
 * start_windowmode flag, built on a custom task animation when one resolves and on basic options
 * otherwise. Each reflected method is looked up once and cached in a static field paired with a
 * resolved flag.
 */
package com.example.flymestatusbarsizer.feature.windowmode;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;

import java.lang.reflect.Method;

/** 封装 Flyme 系统小窗启动所使用的隐藏 API。 */
public final class FlymeMiniWindowLauncher {
    /**
     * Passed as the window-mode argument to isWindowMode when checking whether a task sits in a
     * mini window.
     */
    private static final int MINI_WINDOW_MODE = 11;
    /**
     * Bundle key set to true in every options bundle built for a mini-window launch.
     */
    private static final String START_WINDOW_MODE_KEY = "start_windowmode";

    /**
     * Each cached Method has a matching resolved flag that is set after the first lookup whether
     * or not it succeeded, so a null Method with its flag true means the lookup failed and will
     * not be retried.
     */
    private static Method windowManagerExtGetInstanceMethod;
    private static boolean windowManagerExtGetInstanceMethodResolved;
    private static Method setStartWindowModeMethod;
    private static boolean setStartWindowModeMethodResolved;
    private static Method isWindowModeMethod;
    private static boolean isWindowModeMethodResolved;
    private static Method getWindowModeBoundMethod;
    private static boolean getWindowModeBoundMethodResolved;
    private static Method makeCustomTaskAnimationMethod;
    private static boolean makeCustomTaskAnimationMethodResolved;

    private FlymeMiniWindowLauncher() {
    }

    /**
     * The caller supplies the recent task service and its open method, which is invoked with the
     * task id and the mini-window options.
     */
    public static void startTaskInMiniWindow(
        Context context,
        Object recentTaskService,
        Method openTaskMethod,
        int taskId,
        String packageName
    ) throws ReflectiveOperationException {
        if (recentTaskService == null || openTaskMethod == null) {
            throw new IllegalStateException("Recent task service is unavailable");
        }
        // Runs before the open call; if WindowManagerExt or setStartWindowMode cannot be resolved,
        // this throws and the task is not opened.
        setStartWindowMode(context, packageName);
        Object result = openTaskMethod.invoke(recentTaskService, taskId, buildMiniWindowTaskOptions(context));
        // Only a negative numeric result counts as failure: -1 throws, while 0 or a null result
        // from a void method passes.
        if (result instanceof Number && ((Number) result).intValue() < 0) {
            throw new IllegalStateException("Cannot open task in Flyme mini window");
        }
    }

    public static void startActivityInMiniWindow(
        Context context,
        Intent intent,
        String packageName
    ) throws ReflectiveOperationException {
        // There are no null checks here, so any exception thrown by startActivity reaches the
        // caller after the start window mode has already been set.
        setStartWindowMode(context, packageName);
        context.startActivity(intent, buildMiniWindowTaskOptions(context));
    }

    public static void startLauncherActivityInMiniWindow(
        Context context,
        LauncherApps launcherApps,
        ComponentName component,
        UserHandle user,
        String packageName
    ) throws ReflectiveOperationException {
        // Checked before setStartWindowMode, so nothing is flagged for the package when
        // LauncherApps is missing.
        if (launcherApps == null) {
            throw new IllegalStateException("Launcher activities are unavailable");
        }
        setStartWindowMode(context, packageName);
        // Null source bounds; only the options bundle carries the mini-window request.
        launcherApps.startMainActivity(component, user, null, buildMiniWindowTaskOptions(context));
    }

    public static void startShortcutInMiniWindow(
        Context context,
        LauncherApps launcherApps,
        String packageName,
        String shortcutId,
        UserHandle user
    ) throws ReflectiveOperationException {
        if (launcherApps == null) {
            throw new IllegalStateException("Launcher shortcuts are unavailable");
        }
        setStartWindowMode(context, packageName);
        // Same pattern as the launcher activity case, but goes through startShortcut with the
        // shortcut id.
        launcherApps.startShortcut(packageName, shortcutId, null, buildMiniWindowTaskOptions(context), user);
    }

    /**
     * Throws instead of returning false when the hidden API is missing, so callers can tell an
     * unknown state from a task that is not in a mini window.
     */
    public static boolean isTaskInMiniWindow(
        Context context,
        int taskId,
        int userId
    ) throws ReflectiveOperationException {
        Object windowManagerExt = resolveWindowManagerExtInstance(context);
        Method isWindowMode = resolveIsWindowModeMethod();
        if (windowManagerExt == null || isWindowMode == null) {
            throw new IllegalStateException("Flyme mini window state is unavailable");
        }
        // The fourth argument is a null IBinder; any result other than Boolean.TRUE, including
        // null, gives false.
        return Boolean.TRUE.equals(isWindowMode.invoke(windowManagerExt, taskId, userId, MINI_WINDOW_MODE, null));
    }

    /**
     * Returns null when getWindowModeBound cannot be resolved or returns no Rect, but still throws
     * when the WindowManagerExt class or its getInstance method is missing.
     */
    public static Rect getWindowModeBound(
        Context context,
        int taskId,
        int userId,
        int windowMode
    ) throws ReflectiveOperationException {
        Object windowManagerExt = resolveWindowManagerExtInstance(context);
        Method getWindowModeBound = resolveGetWindowModeBoundMethod();
        if (windowManagerExt == null || getWindowModeBound == null) {
            return null;
        }
        Object value = getWindowModeBound.invoke(windowManagerExt, taskId, userId, windowMode);
        // Returns a copy, so callers can change the Rect without touching the object the hidden
        // API returned.
        return value instanceof Rect ? new Rect((Rect) value) : null;
    }

    /**
     * Catches every Throwable, so any reflection or invocation failure yields null rather than an
     * exception.
     */
    public static Bundle buildTaskAnimationOptions(Context context) {
        try {
            Method makeCustomTaskAnimation = resolveMakeCustomTaskAnimationMethod();
            if (makeCustomTaskAnimation == null) {
                return null;
            }
            // Invoked as a static method with the context, two zero ints and null for the
            // remaining three arguments.
            Object options = makeCustomTaskAnimation.invoke(null, context, 0, 0, null, null, null);
            if (options instanceof ActivityOptions) {
                return ((ActivityOptions) options).toBundle();
            }
        } catch (Throwable ignored) {
            // Callers fall back to basic options when the custom task animation is unavailable.
        }
        return null;
    }

    /**
     * Falls back to ActivityOptions.makeBasic when no custom animation bundle is available, so the
     * result is never null.
     */
    private static Bundle buildMiniWindowTaskOptions(Context context) {
        Bundle options = buildTaskAnimationOptions(context);
        if (options == null) {
            options = ActivityOptions.makeBasic().toBundle();
        }
        // Added after the fallback, so the flag is present whichever base bundle was used.
        options.putBoolean(START_WINDOW_MODE_KEY, true);
        return options;
    }

    private static void setStartWindowMode(Context context, String packageName)
        throws ReflectiveOperationException {
        Object windowManagerExt = resolveWindowManagerExtInstance(context);
        Method setStartWindowMode = resolveSetStartWindowModeMethod();
        if (windowManagerExt == null || setStartWindowMode == null) {
            throw new IllegalStateException("Flyme mini window mode is unavailable");
        }
        setStartWindowMode.invoke(windowManagerExt, packageName);
    }

    private static Object resolveWindowManagerExtInstance(Context context)
        throws ReflectiveOperationException {
        Method getInstance = resolveWindowManagerExtGetInstanceMethod();
        if (getInstance == null) {
            // Thrown both when the class is absent and when it lacks getInstance(Context), since
            // the lookup caches null in either case.
            throw new ClassNotFoundException("flyme.view.WindowManagerExt");
        }
        // Static call with a null target; may return null, which callers check after this returns.
        return getInstance.invoke(null, context);
    }

    private static Method resolveWindowManagerExtGetInstanceMethod() {
        if (!windowManagerExtGetInstanceMethodResolved) {
            try {
                windowManagerExtGetInstanceMethod = Class.forName("flyme.view.WindowManagerExt")
                    .getMethod("getInstance", Context.class);
                // The catch below turns a missing class, a missing method or a failing
                // setAccessible into a cached null.
                windowManagerExtGetInstanceMethod.setAccessible(true);
            } catch (Throwable ignored) {
                windowManagerExtGetInstanceMethod = null;
            }
            windowManagerExtGetInstanceMethodResolved = true;
        }
        return windowManagerExtGetInstanceMethod;
    }

    private static Method resolveSetStartWindowModeMethod() {
        if (!setStartWindowModeMethodResolved) {
            try {
                setStartWindowModeMethod = Class.forName("flyme.view.WindowManagerExt")
                    .getMethod("setStartWindowMode", String.class);
                setStartWindowModeMethod.setAccessible(true);
            } catch (Throwable ignored) {
                setStartWindowModeMethod = null;
            }
            setStartWindowModeMethodResolved = true;
        }
        return setStartWindowModeMethod;
    }

    private static Method resolveIsWindowModeMethod() {
        if (!isWindowModeMethodResolved) {
            try {
                isWindowModeMethod = Class.forName("flyme.view.WindowManagerExt")
                    .getMethod("isWindowMode", int.class, int.class, int.class, IBinder.class);
                isWindowModeMethod.setAccessible(true);
            } catch (Throwable ignored) {
                isWindowModeMethod = null;
            }
            isWindowModeMethodResolved = true;
        }
        return isWindowModeMethod;
    }

    private static Method resolveGetWindowModeBoundMethod() {
        if (!getWindowModeBoundMethodResolved) {
            try {
                getWindowModeBoundMethod = Class.forName("flyme.view.WindowManagerExt")
                    .getMethod("getWindowModeBound", int.class, int.class, int.class);
                getWindowModeBoundMethod.setAccessible(true);
            } catch (Throwable ignored) {
                getWindowModeBoundMethod = null;
            }
            getWindowModeBoundMethodResolved = true;
        }
        return getWindowModeBoundMethod;
    }

    private static Method resolveMakeCustomTaskAnimationMethod() {
        if (!makeCustomTaskAnimationMethodResolved) {
            try {
                // Scans by name and the first four parameter types only, because the last two
                // types are left unchecked; the first matching method wins.
                for (Method method : ActivityOptions.class.getDeclaredMethods()) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    if ("makeCustomTaskAnimation".equals(method.getName())
                        && parameterTypes.length == 6
                        && parameterTypes[0] == Context.class
                        && parameterTypes[1] == int.class
                        && parameterTypes[2] == int.class
                        && parameterTypes[3] == Handler.class) {
                        method.setAccessible(true);
                        makeCustomTaskAnimationMethod = method;
                        break;
                    }
                }
            } catch (Throwable ignored) {
                // A failed scan and a scan with no match both leave the cached method null, and
                // the flag below stops any further scans.
                makeCustomTaskAnimationMethod = null;
            }
            makeCustomTaskAnimationMethodResolved = true;
        }
        return makeCustomTaskAnimationMethod;
    }
}
