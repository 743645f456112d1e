/*
 * Makes activities and tasks of system apps report themselves as resizable and multi-window
 * capable by intercepting five window-manager methods in the system server, and forces the
 * service's global multi-window flag on after its settings are read. install resolves every class
 * and method first, then registers the interceptors. Each interceptor checks its receiver through
 * shared helpers that reach the owning ApplicationInfo reflectively and test its system flags. A
 * match returns true without calling the original; any other receiver gets the framework's own
 * answer.
 */
package com.example.flymestatusbarsizer.feature.onehanded;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 面向系统应用的分屏恢复策略。
 *
 * <p>挂钩 ActivityTaskManagerService、ActivityRecord、Task 和 TaskFragment，
 * 让系统应用始终可调整大小并支持多窗口。</p>
 */
public final class OneStepSystemResizePolicy {
    private static final String TAG = "FlymeOneStep";
    /**
     * Set only after every interceptor is registered, so repeated install calls in the same
     * process do not register the hooks twice.
     */
    private static boolean installed;
    private OneStepSystemResizePolicy() {
    }

    public static void install(FlymeStatusBarSizer hook, ClassLoader classLoader) {
        if (installed) {
            return;
        }
        // All five classes and five methods are resolved before any intercept call. A missing
        // member therefore throws into the catch with nothing hooked and installed still false, so
        // a later call can try again.
        try {
            Class<?> atm = Class.forName("com.android.server.wm.ActivityTaskManagerService", false, classLoader);
            Class<?> activityRecord = Class.forName("com.android.server.wm.ActivityRecord", false, classLoader);
            Class<?> task = Class.forName("com.android.server.wm.Task", false, classLoader);
            Class<?> taskFragment = Class.forName("com.android.server.wm.TaskFragment", false, classLoader);
            Class<?> taskDisplayArea = Class.forName("com.android.server.wm.TaskDisplayArea", false, classLoader);

            // Each lookup names the exact parameter types, for example two booleans for
            // Task.isResizeable, so a framework whose signature differs fails here rather than
            // hooking the wrong overload.
            Method retrieveSettings = OneStepReflection.method(atm, "retrieveSettings", ContentResolver.class);
            Method activityResizeable = OneStepReflection.method(activityRecord, "isResizeable");
            Method taskResizeable = OneStepReflection.method(task, "isResizeable", boolean.class, boolean.class);
            Method activitySupportsMultiWindow = OneStepReflection.method(activityRecord, "supportsMultiWindowInDisplayArea", taskDisplayArea);
            Method taskFragmentSupportsMultiWindow = OneStepReflection.method(taskFragment, "supportsMultiWindowInDisplayArea", taskDisplayArea);

            hook.intercept(retrieveSettings, chain -> {
                OneStepFlowLog.hookTriggered("ActivityTaskManagerService.retrieveSettings");
                // The original runs first, so the forced flag is written after whatever it stores,
                // and its return value passes through unchanged.
                Object result = chain.proceed();
                forceMultiWindowEnabled(chain.getThisObject(), atm);
                OneStepFlowLog.hookEffective("ActivityTaskManagerService.retrieveSettings",
                    true, "multi_window_flag_forced");
                return result;
            });
            hook.intercept(activityResizeable, chain -> {
                OneStepFlowLog.hookTriggered("ActivityRecord.isResizeable");
                boolean systemActivity = isSystemActivity(chain.getThisObject(), activityRecord);
                OneStepFlowLog.hookMatched("ActivityRecord.isResizeable", systemActivity,
                    systemActivity ? "system_activity" : "ordinary_activity");
                OneStepFlowLog.hookEffective("ActivityRecord.isResizeable", systemActivity,
                    systemActivity ? "resize_enabled" : "native_result_preserved");
                // For a system activity the original method is skipped entirely; for any other
                // activity the framework's own result is returned.
                return systemActivity ? true : chain.proceed();
            });
            hook.intercept(taskResizeable, chain -> {
                OneStepFlowLog.hookTriggered("Task.isResizeable");
                boolean systemTask = isSystemTask(chain.getThisObject(), task);
                OneStepFlowLog.hookMatched("Task.isResizeable", systemTask,
                    systemTask ? "system_task" : "ordinary_task");
                OneStepFlowLog.hookEffective("Task.isResizeable", systemTask,
                    systemTask ? "resize_enabled" : "native_result_preserved");
                return systemTask ? true : chain.proceed();
            });
            hook.intercept(activitySupportsMultiWindow, chain -> {
                OneStepFlowLog.hookTriggered("ActivityRecord.supportsMultiWindowInDisplayArea");
                boolean systemActivity = isSystemActivity(chain.getThisObject(), activityRecord);
                OneStepFlowLog.hookMatched("ActivityRecord.supportsMultiWindowInDisplayArea", systemActivity,
                    systemActivity ? "system_activity" : "ordinary_activity");
                OneStepFlowLog.hookEffective("ActivityRecord.supportsMultiWindowInDisplayArea", systemActivity,
                    systemActivity ? "multi_window_enabled" : "native_result_preserved");
                return systemActivity ? true : chain.proceed();
            });
            hook.intercept(taskFragmentSupportsMultiWindow, chain -> {
                OneStepFlowLog.hookTriggered("TaskFragment.supportsMultiWindowInDisplayArea");
                // The receiver is a TaskFragment but is tested against Task, so a fragment that is
                // not a Task fails isInstance and keeps the native result.
                boolean systemTask = isSystemTask(chain.getThisObject(), task);
                OneStepFlowLog.hookMatched("TaskFragment.supportsMultiWindowInDisplayArea", systemTask,
                    systemTask ? "system_task" : "ordinary_task");
                OneStepFlowLog.hookEffective("TaskFragment.supportsMultiWindowInDisplayArea", systemTask,
                    systemTask ? "multi_window_enabled" : "native_result_preserved");
                return systemTask ? true : chain.proceed();
            });
            installed = true;
            OneStepFlowLog.i(TAG, "global system-app multi-window policy installed");
        } catch (Throwable error) {
            OneStepFlowLog.w(TAG, "global system-app multi-window policy unavailable", error);
        }
    }

    /**
     * Errors are logged and swallowed so that the intercepted retrieveSettings still returns its
     * result.
     */
    private static void forceMultiWindowEnabled(Object activityTaskManagerService, Class<?> atm) {
        try {
            Field field = OneStepReflection.field(atm, "mSupportsMultiWindow");
            field.setBoolean(activityTaskManagerService, true);
        } catch (Throwable error) {
            OneStepFlowLog.w(TAG, "cannot force ActivityTaskManager multi-window support", error);
        }
    }

    /**
     * A null receiver or one of another class yields false, which makes the caller fall back to
     * the original method.
     */
    private static boolean isSystemActivity(Object activityRecord, Class<?> activityRecordClass) {
        if (activityRecord == null || !activityRecordClass.isInstance(activityRecord)) {
            return false;
        }
        // Follows ActivityRecord.info to its applicationInfo; anything that is not an
        // ApplicationInfo ends as false in isSystemApplication.
        Object info = ReflectUtils.getField(activityRecord, "info");
        return isSystemApplication(ReflectUtils.getField(info, "applicationInfo"));
    }

    private static boolean isSystemTask(Object task, Class<?> taskClass) {
        if (task == null || !taskClass.isInstance(task)) {
            return false;
        }
        // The activity stays null if neither lookup yields one or if a reflective call throws.
        Object activity = null;
        try {
            // Asks for the top activity with both boolean arguments true, and falls back to the
            // root activity only when that returns null.
            activity = OneStepReflection.call(task, "getTopActivity",
                new Class[]{boolean.class, boolean.class}, true, true);
            if (activity == null) {
                activity = OneStepReflection.call(task, "getRootActivity");
            }
        } catch (Throwable ignored) {
            // Top activity resolution is best-effort.
        }
        // Uses the same info and applicationInfo path as isSystemActivity, applied to whichever
        // activity was found.
        Object info = ReflectUtils.getField(activity, "info");
        return isSystemApplication(ReflectUtils.getField(info, "applicationInfo"));
    }

    private static boolean isSystemApplication(Object applicationInfo) {
        if (!(applicationInfo instanceof ApplicationInfo)) {
            return false;
        }
        ApplicationInfo typed = (ApplicationInfo) applicationInfo;
        // Either flag is enough: flags carrying only FLAG_UPDATED_SYSTEM_APP, as for an updated
        // preinstalled app, give true, while a user-installed app with neither bit gives false.
        return (typed.flags & ApplicationInfo.FLAG_SYSTEM) != 0
            || (typed.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }
}
