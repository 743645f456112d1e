/*
 * Turns numeric side-gesture action ids into runnable actions and display names. The resolve
 * overloads fill omitted actions with null, except the shortest one, which supplies the one-handed
 * task action, and all reach the full form. That form checks ModuleConfig's hook dependencies
 * first and returns a caller-supplied action for ids 0, 1, 6, 7 and 8. Ids 9–14 and dynamic ids
 * get launch or window-mode actions when a context is given, and ids 15 and 16 get inline
 * lock-screen and end-task actions. Names come from a fixed table, or for dynamic ids from the
 * stored target list.
 */
package com.example.flymestatusbarsizer.feature.assistant;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.config.SideGestureTargetStore;
import com.example.flymestatusbarsizer.feature.onehanded.OneHandedTaskHooks;
import com.example.flymestatusbarsizer.feature.tasks.TaskProcessStopper;
import com.example.flymestatusbarsizer.feature.windowmode.WindowModeSideGestureHooks;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SideGestureActions {
    public static final String ACTION_CORNER_GESTURE = "com.fiyme.statusbarsizer.action.CORNER_GESTURE";
    /**
     * One worker thread runs task removals one after another, away from the thread that executes
     * the gesture.
     */
    private static final ExecutorService TASK_WORKER = Executors.newSingleThreadExecutor();

    private SideGestureActions() {
    }

    /**
     * Because the shorter overloads pass null for the actions they omit, an id that maps to one of
     * those slots resolves to null.
     */
    static Action resolve(int actionId, Action back) {
        return resolve(actionId, back, OneHandedTaskHooks.ACTION);
    }

    static Action resolve(int actionId, Action back, Action oneHandedTask) {
        return resolve(actionId, back, oneHandedTask, null);
    }

    static Action resolve(int actionId, Action back, Action oneHandedTask, Action fullscreenWindow) {
        return resolve(actionId, back, oneHandedTask, fullscreenWindow, null);
    }

    static Action resolve(int actionId, Action back, Action oneHandedTask, Action fullscreenWindow,
                          Action freeformWindow) {
        return resolve(actionId, back, oneHandedTask, fullscreenWindow, freeformWindow, null);
    }

    static Action resolve(int actionId, Action back, Action oneHandedTask, Action fullscreenWindow,
                          Action freeformWindow, Action runningTasks) {
        return resolve(actionId, back, oneHandedTask, fullscreenWindow, freeformWindow, runningTasks, null);
    }

    static Action resolve(int actionId, Action back, Action oneHandedTask, Action fullscreenWindow,
                          Action freeformWindow, Action runningTasks, Context context) {
        // The dependency check comes before the switch, so even id 0 can resolve to null.
        if (!ModuleConfig.hasGestureHookDependencies(actionId)) {
            return null;
        }
        switch (actionId) {
            case 0:
                return back;
            case 1:
                return oneHandedTask;
            case 6:
                return fullscreenWindow;
            case 7:
                return freeformWindow;
            case 8:
                return runningTasks;
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
                // These ids need a context to build their launch action; without one the id
                // resolves to null.
                if (context == null) {
                    return null;
                }
                return SideGestureLaunchAction.action(context, actionId);
            case 13:
                if (context == null) {
                    return null;
                }
                return WindowModeSideGestureHooks.action(context);
            case 15:
            case 16:
                if (context == null) {
                    return null;
                }
                // Ids 15 and 16 share one anonymous action that branches on the captured id each
                // time it executes.
                return new Action() {
                    @Override
                    public void execute(boolean fromLeft, Runnable onDone) {
                        try {
                            if (actionId == 15) {
                                // Lock the screen through the hidden PowerManager#goToSleep(long).
                                PowerManager powerManager = context.getSystemService(PowerManager.class);
                                // A failure here, such as the method being absent, lands in the
                                // outer catch: it is logged and onDone does not run.
                                PowerManager.class.getMethod("goToSleep", long.class)
                                        .invoke(powerManager, SystemClock.uptimeMillis());
                                if (onDone != null) {
                                    onDone.run();
                                }
                                return;
                            }
                            List<ActivityManager.RunningTaskInfo> tasks = context
                                    .getSystemService(ActivityManager.class).getRunningTasks(1);
                            if (tasks.isEmpty()) {
                                return;
                            }
                            ActivityManager.RunningTaskInfo info = tasks.get(0);
                            ComponentName component = info.baseIntent.getComponent();
                            // Only end a standard app task on the default display, never SystemUI itself.
                            if (info.taskId < 0 || component == null
                                    || ReflectUtils.getIntField(info, "displayId", -1) != 0
                                    || ReflectUtils.invokeNoArgInt(info, "getActivityType", -1) != 1
                                    || "com.android.systemui".equals(component.getPackageName())) {
                                return;
                            }
                            // A missing userId field yields -1, which also skips the task.
                            int userId = ReflectUtils.getIntField(info, "userId", -1);
                            if (userId < 0) {
                                return;
                            }
                            // The main-looper handler makes onDone and the failure toast run on
                            // the main thread, although the removal runs on the worker.
                            Handler handler = new Handler(Looper.getMainLooper());
                            // execute returns before the removal finishes; onDone runs later, and
                            // only if remove throws nothing.
                            TASK_WORKER.execute(() -> {
                                try {
                                    TaskProcessStopper.remove(context, info.taskId, component.getPackageName(),
                                            userId);
                                    if (onDone != null) {
                                        handler.post(onDone);
                                    }
                                } catch (Exception e) {
                                    AssistantHooks.warn("Cannot end current task", e);
                                    handler.post(() -> Toast.makeText(context,
                                            "\u7ed3\u675f\u4efb\u52a1\u5931\u8d25", Toast.LENGTH_SHORT).show());
                                }
                            });
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            AssistantHooks.warn("Cannot execute gesture action: " + label(actionId), e);
                        }
                    }

                    @Override
                    public boolean isReady() {
                        // Both ids report ready without any check, unlike the launch actions.
                        return true;
                    }
                };
            default:
                // Any other id becomes a launch action only when the target store recognizes it as
                // dynamic and a context is available; everything else resolves to null.
                if (context != null && SideGestureTargetStore.isDynamicAction(actionId)) {
                    return SideGestureLaunchAction.action(context, actionId);
                }
                return null;
        }
    }

    /**
     * Fixed table; any id not listed, including 2, gets the default name.
     */
    public static String label(int actionId) {
        switch (actionId) {
            case 0:
                return "\u5168\u5c40\u8d1f\u4e00\u5c4f";
            case 1:
                return "\u591a\u5e94\u7528\u5de5\u4f5c\u53f0";
            case 3:
                return "\u8fd4\u56de";
            case 4:
                return "\u8fd4\u56de\u684c\u9762";
            case 5:
                return "\u6700\u8fd1\u4efb\u52a1";
            case 6:
                return "\u4efb\u52a1\u5207\u6362\u5668";
            case 7:
                return "\u5feb\u6377\u5de5\u5177";
            case 8:
                return "\u5e94\u7528\u542f\u52a8\u5668";
            case 9:
                return "\u6253\u5f00\u6307\u5b9a\u5e94\u7528";
            case 10:
                return "\u6253\u5f00 Activity";
            case 11:
                return "\u6253\u5f00 Intent URI";
            case 12:
                return "\u6253\u5f00 Scheme URL";
            case 13:
                return "\u5c0f\u7a97\u9009\u62e9\u9762\u677f";
            case 14:
                return "\u8d34\u8fb9";
            case 15:
                return "\u9501\u5c4f";
            case 16:
                return "\u7ed3\u675f\u5f53\u524d\u4efb\u52a1\uff08App\uff09";
            default:
                return "\u65e0\u52a8\u4f5c";
        }
    }

    /**
     * For a dynamic id with a stored target, a non-empty custom name wins. An empty custom name
     * gives a prefix plus the target's short label, and no target falls back to the fixed table.
     */
    static String label(int actionId, Context context) {
        if (context != null && SideGestureTargetStore.isDynamicAction(actionId)) {
            SideGestureTargetStore.Target target = SideGestureTargetStore.find(
                    ModuleConfig.load(context).sideGestureTargetsJson, actionId);
            if (target != null) {
                if (target.customName.isEmpty()) {
                    return "\u6253\u5f00\uff1a" + SideGestureTargetStore.shortLabel(target);
                }
                return target.customName;
            }
        }
        return label(actionId);
    }

    public interface Action {
        /**
         * Actions that do not override this drop the anchor Y value.
         */
        default void execute(boolean fromLeft, float anchorY, Runnable onDone) {
            execute(fromLeft, onDone);
        }

        /**
         * onDone may be null; each implementation here checks for null before running it.
         */
        void execute(boolean fromLeft, Runnable onDone);

        boolean isReady();

        default void prepare() {
        }

        default void release() {
        }
    }
}
