/*
 * Lets an input method, a link or a gesture ask SystemUI to move an app task into a Flyme side
 * mini window. install hooks SystemUIApplication.onCreate so that, after the original runs,
 * register adds one broadcast receiver in the SystemUI process. request and requestFromLink send
 * broadcasts to that receiver, while requestFromGesture skips the broadcast and posts straight to
 * the main looper. Every path ends in handleRequest, which picks a task through
 * ActivityTaskManager and reads its mode from the reflected WindowManagerExt. It then either
 * flings an existing mini window or switches a fullscreen task to mini mode and polls the result.
 * The reflected Method objects are looked up on first use and kept in static fields shared by all
 * later calls.
 */
package com.example.flymestatusbarsizer.feature.ime;

import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.status.ModuleStatusReader;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.lang.reflect.Method;
import java.util.List;

public final class ImeWindowModeBridge {

    /**
     * The receiver's filter only holds the actions whose flags were true at install, so request
     * reaches it only with imeWeltEnabled and requestFromLink only with wtModeEnabled; the package
     * extra is optional on both.
     */
    private static final String ACTION_WELT_WINDOW = "com.fiyme.statusbarsizer.action.IME_WELT_WINDOW";
    private static final String ACTION_WELT_WINDOW_LINK = "com.fiyme.statusbarsizer.action.WELT_WINDOW_LINK";
    private static final String EXTRA_TARGET_PACKAGE = "com.fiyme.statusbarsizer.extra.IME_TARGET_PACKAGE";

    private static final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    /**
     * Mode values passed to WindowManagerExt and compared with what it returns; FULLSCREEN is also
     * the value getCurrentWindowMode falls back to when neither source gives a positive mode.
     */
    private static final int FULLSCREEN_WINDOW_MODE = 1;
    private static final int MINI_WINDOW_MODE = 11;
    private static final int PINNED_WINDOW_MODE = 12;
    /**
     * With these values the fullscreen-to-mini check first runs 350 ms after enterWindowMode, then
     * repeats up to 5 more times 220 ms apart while the task still reports fullscreen, so checks
     * run at 350, 570, 790, 1010, 1230 and 1450 ms.
     */
    private static final long MODE_SWITCH_DELAY_MS = 350L;
    private static final long MOVE_DELAY_MS = 220L;
    private static final int MODE_SWITCH_RETRY_COUNT = 5;

    /**
     * Main-looper handler used both for gesture requests and for every delayed follow-up, so all
     * mode polling runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set after the first registration so that a repeated onCreate in the same process does not
     * add a second receiver.
     */
    private static boolean receiverRegistered;
    /**
     * Lazily resolved reflection handles; each is looked up once from the first WindowManagerExt
     * class seen and reused for every later call.
     */
    private static Method windowManagerExtGetInstance;
    private static Method getVirtualWindowingModeByTask;
    private static Method getWindowModeBound;
    private static Method enterWindowMode;
    private static Method flingWindowMode;

    private ImeWindowModeBridge() {}

    public static void request(Context ctx, String packageName) {
        sendRequest(ctx, packageName, ACTION_WELT_WINDOW);
    }

    public static void requestFromLink(Context ctx, String packageName) {
        sendRequest(ctx, packageName, ACTION_WELT_WINDOW_LINK);
    }

    /**
     * Runs in the caller's own process with no target package, so resolveTargetTask prefers the
     * focused task; no sender check applies on this path.
     */
    public static void requestFromGesture(Context ctx) {
        MAIN.post(() -> handleRequest(ctx, null));
    }

    /**
     * setPackage limits delivery to SystemUI; a null or empty package leaves the extra out, so the
     * receiver reads null and falls back to the focused task.
     */
    private static void sendRequest(Context ctx, String packageName, String action) {
        if (ctx == null) return;
        Intent intent = new Intent(action)
            .setPackage(SYSTEM_UI_PACKAGE);
        if (packageName != null && !packageName.isEmpty()) {
            intent.putExtra(EXTRA_TARGET_PACKAGE, packageName);
        }
        // Android 14+ 上共享发送方身份，供接收方校验发送者包名。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Sharing identity lets the receiving side read this app's package through
            // getSentFromPackage, which isAuthorizedSender compares against its allowed names.
            BroadcastOptions opts = BroadcastOptions.makeBasic()
                .setShareIdentityEnabled(true);
            ctx.sendBroadcast(intent, null, opts.toBundle());
        } else {
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * The flags are captured by the hook and fixed for that process, deciding which actions the
     * receiver will accept; hook and registration failures are only logged so SystemUI start-up
     * goes on.
     */
    public static void install(FlymeStatusBarSizer owner, ClassLoader classLoader,
                               boolean imeWeltEnabled, boolean wtModeEnabled) {
        if (owner == null || classLoader == null) return;
        try {
            Class<?> appClass = Class.forName("com.android.systemui.SystemUIApplication", false, classLoader);
            Method onCreate = appClass.getDeclaredMethod("onCreate");
            onCreate.setAccessible(true);
            owner.intercept(onCreate, chain -> {
                // The original onCreate runs first, so the application context exists before
                // register asks for it.
                Object result = chain.proceed();
                try {
                    register((Context) chain.getThisObject(), imeWeltEnabled, wtModeEnabled);
                } catch (Throwable t) {
                    FlymeStatusBarSizer.logWindowModeWarning(
                        "Failed to register IME welt request receiver", t);
                }
                return result;
            });
        } catch (Throwable t) {
            FlymeStatusBarSizer.logWindowModeWarning(
                "Failed to hook SystemUI application for IME welt requests", t);
        }
    }

    /**
     * Prefers the application context so the receiver is tied to the application rather than to
     * the passed object; if both flags are false the filter has no actions and the registered
     * receiver never fires.
     */
    private static void register(Context context, boolean imeWeltEnabled, boolean wtModeEnabled) {
        if (context == null || receiverRegistered) return;
        Context appContext = context.getApplicationContext() != null
            ? context.getApplicationContext()
            : context;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With no scheduler given at registration, onReceive runs on the main thread, the
                // same thread the gesture path and the delayed steps use.
                if (intent == null) return;
                // 只处理白名单发送方的广播。
                if (!isAuthorizedSender(this)) {
                    return;
                }
                // A missing extra yields null, which makes resolveTargetTask treat the request as
                // having no named package.
                String packageName = intent.getStringExtra(EXTRA_TARGET_PACKAGE);
                handleRequest(context, packageName);
            }
        };
        IntentFilter filter = new IntentFilter();
        if (imeWeltEnabled) {
            filter.addAction(ACTION_WELT_WINDOW);
        }
        if (wtModeEnabled) {
            filter.addAction(ACTION_WELT_WINDOW_LINK);
        }
        // Android 14 之前取不到发送方包名，只收持有本模块签名权限的发送方的广播。
        String senderPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ? ModuleStatusReader.PERMISSION
            : null;
        // On API 33 and later the export flag is passed explicitly so broadcasts from other apps
        // can still be delivered to this runtime receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, senderPermission, null, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter, senderPermission, null);
        }
        receiverRegistered = true;
    }

    /**
     * 允许的发送方：若干输入法包名与本模块自身。
     *
     * <p>Android 14 之前无法取得发送方包名，此处放行，由注册时的签名权限限定发送方；之后通过
     * getSentFromPackage 取得发送方包名，拒绝不在白名单中的广播。
     */
    private static boolean isAuthorizedSender(BroadcastReceiver receiver) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        // A sender that did not share its identity gives null here, which matches none of the
        // names, so the broadcast is rejected.
        String sender = receiver.getSentFromPackage();
        return "com.android.inputmethod.latin".equals(sender)
            || "com.google.android.inputmethod.latin".equals(sender)
            || "com.tencent.wetype".equals(sender)
            || "flyme.inputmethod".equals(sender)
            || "com.fiyme.statusbarsizer".equals(sender);
    }

    /**
     * 选出目标 task，并将其转为侧边小窗。
     */
    private static void handleRequest(Context context, String requestedPackage) {
        // Any reflective or WindowManagerExt failure anywhere in the chain, including the
        // IllegalStateException from invoke or method, is caught here and logged, so a request
        // never throws into the receiver or the handler.
        try {
            Object windowManagerExt = windowManagerExt(context);
            if (windowManagerExt == null) {
                return;
            }
            Object target = resolveTargetTask(requestedPackage, windowManagerExt);
            if (target == null || !isApplicationTask(target)) {
                return;
            }

            int taskId = ReflectUtils.getIntField(target, "taskId", -1);
            int displayId = ReflectUtils.getIntField(target, "displayId", -1);
            // The -1 fallbacks mean a field that could not be read; such a task, a non-positive
            // task id or a negative display ends the request.
            if (taskId <= 0 || displayId < 0) {
                return;
            }

            int windowMode = getCurrentWindowMode(windowManagerExt, target, displayId, taskId);
            if (windowMode <= 0) {
                return;
            }
            // Only mini and fullscreen tasks are acted on; moveTargetToSideMini ignores any other
            // mode.
            moveTargetToSideMini(context, windowManagerExt, displayId, taskId, windowMode);
        } catch (Throwable t) {
            FlymeStatusBarSizer.logWindowModeWarning(
                "Failed to convert focused task to welt window", t);
        }
    }

    /**
     * 在焦点所在屏幕上寻找要移动的目标 task，依次为：
     *  1) 未指定包名时的焦点 task
     *  2) 包名匹配的小窗，其次是第一个小窗
     *  3) 包名匹配的全屏 task，其次是焦点全屏 task
     *  4) 未指定包名时的第一个全屏 task
     */
    private static Object resolveTargetTask(String operatorPackage, Object windowManagerExt)
        throws ReflectiveOperationException {
        // ActivityTaskManager.getService and the IActivityTaskManager calls are hidden APIs, so
        // they are reached by reflection and their checked exceptions pass up to handleRequest.
        Class<?> atmClass = Class.forName("android.app.ActivityTaskManager");
        Object iAtm = atmClass.getMethod("getService").invoke(null);
        Class<?> iAtmClass = Class.forName("android.app.IActivityTaskManager");

        Object focusedTask = iAtmClass.getMethod("getFocusedRootTaskInfo").invoke(iAtm);
        Object allTasks = iAtmClass.getMethod("getAllRootTaskInfos").invoke(iAtm);

        Object focusedTaskOnDisplay = null;
        Object operatorMatchOnDisplay = null;
        Object firstMiniOnDisplay = null;
        Object operatorMiniOnDisplay = null;
        Object firstFullscreenOnDisplay = null;
        Object focusedFullscreenOnDisplay = null;

        // The focused task's display and id come from getIntField with fallbacks 0 and -1, so only
        // tasks on that display are candidates.
        int focusedDisplayId = ReflectUtils.getIntField(focusedTask, "displayId", 0);
        int focusedTaskId = ReflectUtils.getIntField(focusedTask, "taskId", -1);
        if (allTasks instanceof List) {
            for (Object rootTaskInfo : (List<?>) allTasks) {
                int rootDisplay = ReflectUtils.getIntField(rootTaskInfo, "displayId", -1);
                int rootTaskId = ReflectUtils.getIntField(rootTaskInfo, "taskId", -1);
                // Skips tasks on other displays, tasks without a positive id and tasks that
                // isApplicationTask rejects.
                if (rootDisplay != focusedDisplayId || rootTaskId <= 0) continue;
                if (!isApplicationTask(rootTaskInfo)) continue;
                // Recorded before the package check, so the focused task can still be returned
                // when neither its top nor its base activity is known.
                if (rootTaskId == focusedTaskId) {
                    focusedTaskOnDisplay = rootTaskInfo;
                }
                int windowMode = getCurrentWindowMode(windowManagerExt, rootTaskInfo, rootDisplay, rootTaskId);
                String targetPackage = taskPackage(rootTaskInfo);
                if (targetPackage == null) continue;
                // Tasks in any other mode can only be chosen as the focused task; repeated
                // assignments mean the last package match wins, while the null checks keep the
                // first mini and first fullscreen task.
                if (windowMode == MINI_WINDOW_MODE) {
                    if (firstMiniOnDisplay == null) firstMiniOnDisplay = rootTaskInfo;
                    if (operatorPackage != null && operatorPackage.equals(targetPackage)) {
                        operatorMiniOnDisplay = rootTaskInfo;
                    }
                } else if (windowMode == FULLSCREEN_WINDOW_MODE) {
                    if (firstFullscreenOnDisplay == null) firstFullscreenOnDisplay = rootTaskInfo;
                    if (rootTaskId == focusedTaskId) {
                        focusedFullscreenOnDisplay = rootTaskInfo;
                    }
                    if (operatorPackage != null && operatorPackage.equals(targetPackage)) {
                        operatorMatchOnDisplay = rootTaskInfo;
                    }
                }
            }
        }
        // Example: with package "p" given, no mini windows and no fullscreen task of "p", the
        // focused fullscreen task is still returned; with none of those either, the result is
        // null, because the first fullscreen task is only used when no package was named.
        if (operatorPackage == null && focusedTaskOnDisplay != null) {
            return focusedTaskOnDisplay;
        }
        if (operatorMiniOnDisplay != null) return operatorMiniOnDisplay;
        if (firstMiniOnDisplay != null) return firstMiniOnDisplay;
        if (operatorMatchOnDisplay != null) return operatorMatchOnDisplay;
        if (focusedFullscreenOnDisplay != null) return focusedFullscreenOnDisplay;
        if (operatorPackage == null) return firstFullscreenOnDisplay;
        return null;
    }

    private static void moveTargetToSideMini(Context context, Object windowManagerExt,
                                             int displayId, int taskId, int windowMode) {
        // A task already in mini mode is flung into the side position; a fullscreen task is first
        // switched to mini mode.
        if (windowMode == MINI_WINDOW_MODE) {
            flingMiniWindowUp(context, windowManagerExt, displayId, taskId);
        } else if (windowMode == FULLSCREEN_WINDOW_MODE) {
            enterWindowMode(
                windowManagerExt,
                displayId,
                taskId,
                FULLSCREEN_WINDOW_MODE,
                MINI_WINDOW_MODE,
                null
            );
            // enterWindowMode gives no completion signal, so the task's mode is checked again
            // after a delay, starting at retry 0.
            MAIN.postDelayed(() -> {
                finishFullscreenToMini(windowManagerExt, displayId, taskId, 0);
            }, MODE_SWITCH_DELAY_MS);
        }
    }

    /**
     * Prefers the top activity over the base activity; returns null when neither is a
     * ComponentName.
     */
    private static String taskPackage(Object taskInfo) {
        Object topActivity = ReflectUtils.getField(taskInfo, "topActivity");
        if (topActivity instanceof ComponentName) {
            return ((ComponentName) topActivity).getPackageName();
        }
        Object baseActivity = ReflectUtils.getField(taskInfo, "baseActivity");
        if (baseActivity instanceof ComponentName) {
            return ((ComponentName) baseActivity).getPackageName();
        }
        return null;
    }

    /**
     * Accepts only standard activity types, which leaves out home, recents and other special
     * tasks, and then rejects SystemUI, the launcher, the listed input methods and this module's
     * deep-link activity; without a ComponentName top activity, only the type check applies.
     */
    private static boolean isApplicationTask(Object taskInfo) {
        Object configuration = ReflectUtils.getField(taskInfo, "configuration");
        Object windowConfiguration = ReflectUtils.getField(configuration, "windowConfiguration");
        int activityType = ReflectUtils.invokeNoArgInt(windowConfiguration, "getActivityType", -1);
        if (activityType != ACTIVITY_TYPE_STANDARD) {
            return false;
        }
        Object topActivity = ReflectUtils.getField(taskInfo, "topActivity");
        if (topActivity instanceof ComponentName) {
            ComponentName componentName = (ComponentName) topActivity;
            String targetPackage = componentName.getPackageName();
            if (SYSTEM_UI_PACKAGE.equals(targetPackage)
                || "com.meizu.flyme.launcher".equals(targetPackage)
                || "com.android.inputmethod.latin".equals(targetPackage)
                || "com.google.android.inputmethod.latin".equals(targetPackage)
                || "com.tencent.wetype".equals(targetPackage)
                || "flyme.inputmethod".equals(targetPackage)
                || ("com.fiyme.statusbarsizer".equals(targetPackage)
                && "com.example.flymestatusbarsizer.feature.onehanded.WorkspaceDeepLinkActivity"
                .equals(componentName.getClassName()))) {
                return false;
            }
        }
        return true;
    }

    private static final int ACTIVITY_TYPE_STANDARD = 1;

    /**
     * Uses the Flyme virtual mode when it is positive, otherwise the standard windowing mode, and
     * otherwise FULLSCREEN, so the result is always positive.
     */
    private static int getCurrentWindowMode(Object windowManagerExt, Object taskInfo, int displayId, int taskId) {
        Object virtualMode = invoke(
            windowManagerExt,
            getVirtualWindowingModeByTask(windowManagerExt.getClass()),
            displayId,
            taskId
        );
        int mode = ((Number) virtualMode).intValue();
        if (mode > 0) {
            return mode;
        }

        Object configuration = ReflectUtils.getField(taskInfo, "configuration");
        Object windowConfiguration = ReflectUtils.getField(configuration, "windowConfiguration");
        mode = ReflectUtils.invokeNoArgInt(windowConfiguration, "getWindowingMode", -1);
        return mode > 0 ? mode : FULLSCREEN_WINDOW_MODE;
    }

    /**
     * Does nothing when the mini bounds are missing or empty or when the display can't be found.
     */
    private static void flingMiniWindowUp(Context context, Object windowManagerExt, int displayId, int taskId) {
        Rect miniBounds = windowModeBound(windowManagerExt, displayId, taskId, MINI_WINDOW_MODE);
        if (miniBounds == null || miniBounds.isEmpty()) {
            return;
        }
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        Display display = displayManager == null ? null : displayManager.getDisplay(displayId);
        if (display == null) {
            return;
        }
        int rotation = display.getRotation();
        // 横屏时直接切换模式，竖屏时向上甩动小窗。
        if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
            enterWindowMode(windowManagerExt, displayId, taskId, MINI_WINDOW_MODE, PINNED_WINDOW_MODE, null);
            return;
        }

        // The fling starts at the bottom centre of the mini window; for bounds (100, 800)-(500,
        // 1400) that is (300, 1400), with velocity 0 across and -2000 down, meaning upward.
        Point bottomCenter = new Point(miniBounds.centerX(), miniBounds.bottom);
        invoke(
            windowManagerExt,
            flingWindowMode(windowManagerExt.getClass()),
            displayId,
            taskId,
            MINI_WINDOW_MODE,
            0.0f,
            -2000.0f,
            bottomCenter
        );
    }

    /**
     * Only re-reads the task's mode and reschedules itself; it stops once the task is mini,
     * reports any mode other than fullscreen, the retry count reaches 5, or the query fails, which
     * is logged rather than thrown because this runs from the handler.
     */
    private static void finishFullscreenToMini(Object windowManagerExt, int displayId, int taskId, int retry) {
        int mode;
        try {
            Object virtualMode = invoke(
                windowManagerExt,
                getVirtualWindowingModeByTask(windowManagerExt.getClass()),
                displayId,
                taskId
            );
            mode = ((Number) virtualMode).intValue();
        } catch (Throwable t) {
            FlymeStatusBarSizer.logWindowModeWarning(
                "Failed to query task window mode", t);
            return;
        }
        if (mode == MINI_WINDOW_MODE) {
            return;
        }
        if (mode == FULLSCREEN_WINDOW_MODE && retry < MODE_SWITCH_RETRY_COUNT) {
            MAIN.postDelayed(() -> {
                finishFullscreenToMini(windowManagerExt, displayId, taskId, retry + 1);
            }, MOVE_DELAY_MS);
        }
    }

    /**
     * The getInstance handle is cached, but the instance is fetched again with the given context
     * on each call.
     */
    private static Object windowManagerExt(Context context)
        throws ReflectiveOperationException {
        Method getInstance = windowManagerExtGetInstance;
        if (getInstance == null) {
            Class<?> clazz = Class.forName("flyme.view.WindowManagerExt");
            getInstance = clazz.getMethod("getInstance", Context.class);
            getInstance.setAccessible(true);
            windowManagerExtGetInstance = getInstance;
        }
        return getInstance.invoke(null, context);
    }

    /**
     * Passes the bound, 0f and true through unchanged to WindowManagerExt.enterWindowMode.
     */
    private static void enterWindowMode(Object windowManagerExt, int displayId, int taskId,
                                        int fromMode, int toMode, Rect bound) {
        invoke(
            windowManagerExt,
            enterWindowMode(windowManagerExt.getClass()),
            displayId,
            taskId,
            fromMode,
            toMode,
            bound,
            0.0f,
            true
        );
    }

    /**
     * Returns a copy of the Rect so callers hold their own object, or null when the call returns
     * anything else.
     */
    private static Rect windowModeBound(Object windowManagerExt, int displayId, int taskId, int mode) {
        Object returned = invoke(
            windowManagerExt,
            getWindowModeBound(windowManagerExt.getClass()),
            displayId,
            taskId,
            mode
        );
        return returned instanceof Rect ? new Rect((Rect) returned) : null;
    }

    /**
     * Each of these accessors fills its static field once, so the same Method is reused for every
     * WindowManagerExt instance after that.
     */
    private static Method getVirtualWindowingModeByTask(Class<?> windowManagerExtClass) {
        if (getVirtualWindowingModeByTask == null) {
            getVirtualWindowingModeByTask = method(windowManagerExtClass, "getVirtualWindowingModeByTask", int.class, int.class);
        }
        return getVirtualWindowingModeByTask;
    }

    private static Method getWindowModeBound(Class<?> windowManagerExtClass) {
        if (getWindowModeBound == null) {
            getWindowModeBound = method(windowManagerExtClass, "getWindowModeBound", int.class, int.class, int.class);
        }
        return getWindowModeBound;
    }

    private static Method enterWindowMode(Class<?> windowManagerExtClass) {
        if (enterWindowMode == null) {
            enterWindowMode = method(
                windowManagerExtClass,
                "enterWindowMode",
                int.class,
                int.class,
                int.class,
                int.class,
                Rect.class,
                float.class,
                boolean.class
            );
        }
        return enterWindowMode;
    }

    private static Method flingWindowMode(Class<?> windowManagerExtClass) {
        if (flingWindowMode == null) {
            flingWindowMode = method(
                windowManagerExtClass,
                "flingWindowMode",
                int.class,
                int.class,
                int.class,
                float.class,
                float.class,
                Point.class
            );
        }
        return flingWindowMode;
    }

    /**
     * Turns a failed lookup into an IllegalStateException naming the method; handleRequest and
     * finishFullscreenToMini catch it.
     */
    private static Method method(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            Method method = clazz.getMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            throw new IllegalStateException("Flyme window method unavailable: " + name, t);
        }
    }

    /**
     * Also wraps exceptions thrown inside the target method, which arrive as
     * InvocationTargetException, into an IllegalStateException naming that method.
     */
    private static Object invoke(Object target, Method method, Object... args) {
        if (target == null || method == null) {
            throw new IllegalStateException("Flyme window service is unavailable");
        }
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Flyme window call failed: " + method.getName(), e);
        }
    }
}
