/*
 * Lets a caller ask the launcher process to remove one recent task, or to clear all tasks, using
 * an ordered broadcast as the channel. installLauncher hooks the launcher application's onCreate.
 * In the process whose name equals LAUNCHER, it registers a receiver that requires the status bar
 * permission and runs the launcher's own task-removal methods by reflection on a worker thread.
 * remove and clearAll build the request intent and pass it to request. request sends the intent to
 * the current user with a result receiver and blocks until the launcher answers or five seconds
 * pass. The launcher reports success as RESULT_OK and failure as RESULT_CANCELED with a message in
 * the result data, which request turns into an exception.
 */
package com.example.flymestatusbarsizer.feature.tasks;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.TaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Log;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class TaskProcessStopper {
    /**
     * Both sides use this one string: the receiver's IntentFilter and every request intent, so it
     * must stay identical for the two to meet.
     */
    private static final String ACTION = "com.fiyme.statusbarsizer.task.STOP";
    /**
     * Used three ways: as the target package of requests, in the process-name check before
     * registering, and as a target that single-task requests refuse.
     */
    private static final String LAUNCHER = "com.meizu.flyme.launcher";
    private static final String TAG = "FlymeTaskStopper";

    private TaskProcessStopper() {}

    /** Registers a task-stop receiver inside Flyme Launcher's process that drives TaskKillAlgorithm. */
    public static void installLauncher(FlymeStatusBarSizer module, ClassLoader classLoader) {
        // Every class and method is resolved here, before the hook is installed. If any lookup
        // fails, the catch at the end logs it and onCreate is never hooked, so no receiver runs
        // with methods left unresolved.
        try {
            Class<?> algorithmClass =
                    Class.forName(
                            "com.meizu.flyme.launcher.quickstep.TaskKillAlgorithm",
                            false,
                            classLoader);
            Method getInstance = algorithmClass.getMethod("getInstance", Context.class);
            // Resolved by its exact parameter list (int, String, Context, String). Below, it is
            // called with the task id, the package name, the context and a "package:user" key when
            // the process may go as well.
            Method removeTask =
                    algorithmClass.getDeclaredMethod(
                            "lambda$removeTaskById$0",
                            int.class,
                            String.class,
                            Context.class,
                            String.class);
            // Takes only the task id. It is used below when the task must go but other tasks of
            // the same package still need the process.
            Method removeAppOnly =
                    algorithmClass.getDeclaredMethod("lambda$removeTaskNotKillProcess$1", int.class);
            // Used only by the clear-all path. It receives the context, a null callback, the
            // two-slot visible-task array built there, and false.
            Method killAllTasks =
                    algorithmClass.getDeclaredMethod(
                            "killAllTasks",
                            Context.class,
                            Runnable.class,
                            int[].class,
                            boolean.class);
            // setAccessible lets invoke reach these methods even if they are not public;
            // getDeclaredMethod finds them whatever their access.
            removeTask.setAccessible(true);
            removeAppOnly.setAccessible(true);
            killAllTasks.setAccessible(true);
            // Invoked with a null receiver, so it must be a static method. Its return value is
            // discarded and it runs on every accepted request before the algorithm instance is
            // fetched.
            Method lockManager =
                    Class.forName(
                                    "com.meizu.systemui.shared.model.LockTaskManager",
                                    false,
                                    classLoader)
                            .getMethod("getAndCreateManager", Context.class);
            // Only the Class is kept here. Its getInstance, getRunningTasks and isHomeTask methods
            // are looked up again on each clear-all request.
            Class<?> activityManagerWrapper =
                    Class.forName(
                            "com.android.systemui.shared.system.ActivityManagerWrapper",
                            false,
                            classLoader);

            Method onCreate =
                    Class.forName(
                                    "com.meizu.flyme.launcher.LauncherApplication",
                                    false,
                                    classLoader)
                            .getDeclaredMethod("onCreate");
            module.intercept(
                    onCreate,
                    chain -> {
                        // The real onCreate runs first, so the application context is fully set up
                        // before the receiver is registered with it.
                        Object result = chain.proceed();
                        // This class can also be loaded in other processes of the same package.
                        // Only the process named LAUNCHER registers the receiver; the others
                        // return the original result untouched.
                        if (!LAUNCHER.equals(Application.getProcessName())) {
                            return result;
                        }
                        Context context = (Context) chain.getThisObject();
                        // Removal work runs on this thread rather than on the main looper, where
                        // onReceive is delivered.
                        HandlerThread worker = new HandlerThread(TAG);
                        worker.start();
                        Handler workerHandler = new Handler(worker.getLooper());
                        // The receiver is exported but requires the status bar permission, so only
                        // broadcasters holding that permission reach onReceive, which runs on the
                        // main looper.
                        context.registerReceiver(
                                new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context receiverContext, Intent intent) {
                                        // Missing extras default to false, null and -1. A request
                                        // without the all flag therefore needs a non-empty package
                                        // and non-negative user and task ids to pass the check
                                        // below.
                                        boolean all = intent.getBooleanExtra("all", false);
                                        String target = intent.getStringExtra("package");
                                        int target_user_id = intent.getIntExtra("user", -1);
                                        int target_task_id = intent.getIntExtra("task", -1);
                                        // Validation applies only to single-task requests; the
                                        // clear-all path never reads package, user or task. A
                                        // request naming the launcher itself or the system UI
                                        // package is refused here.
                                        if (!all
                                                && (target == null
                                                        || target.isEmpty()
                                                        || target_user_id < 0
                                                        || target_task_id < 0
                                                        || LAUNCHER.equals(target)
                                                        || "com.android.systemui".equals(target))) {
                                            // This is the ordered broadcast's result, returned at
                                            // once; the sender's result receiver reads the data
                                            // string as its failure message.
                                            setResult(Activity.RESULT_CANCELED, "Invalid task target", null);
                                            return;
                                        }
                                        try {
                                            // Both reflective calls run on the main thread before
                                            // anything is posted. If either throws, the outer
                                            // catch answers at once with RESULT_CANCELED.
                                            lockManager.invoke(null, receiverContext);
                                            Object algorithm = getInstance.invoke(null, receiverContext);
                                            // goAsync keeps the ordered broadcast open until
                                            // result.finish() runs in the worker's finally block.
                                            // From here on, outcomes must be set on this
                                            // PendingResult, so the ones set on the worker thread
                                            // still reach the sender.
                                            PendingResult result = goAsync();
                                            workerHandler.post(
                                                    () -> {
                                                        try {
                                                            if (all) {
                                                                Object wrapper =
                                                                        activityManagerWrapper
                                                                                .getMethod("getInstance")
                                                                                .invoke(null);
                                                                ActivityManager.RunningTaskInfo[] tasks =
                                                                        (ActivityManager.RunningTaskInfo[])
                                                                                activityManagerWrapper
                                                                                        .getMethod(
                                                                                                "getRunningTasks",
                                                                                                boolean.class)
                                                                                        .invoke(wrapper, true);
                                                                // Both slots start at -1 and only the tasks listed
                                                                // before the home task are scanned. Example: running
                                                                // tasks [A visible, B hidden, C visible, home] give
                                                                // {A, C}, while a list that starts with home leaves
                                                                // {-1, -1}.
                                                                int[] visibleTasks = new int[] {-1, -1};
                                                                int visibleCount = 0;
                                                                // Remember up to two visible tasks above the home task.
                                                                for (ActivityManager.RunningTaskInfo task :
                                                                        tasks) {
                                                                    // isHomeTask is invoked with a null receiver, so it
                                                                    // is static. Its Boolean is unboxed directly, so a
                                                                    // null result would throw NullPointerException,
                                                                    // which the RuntimeException catch below reports.
                                                                    boolean home =
                                                                            (Boolean)
                                                                                    activityManagerWrapper
                                                                                            .getMethod(
                                                                                                    "isHomeTask",
                                                                                                    ActivityManager
                                                                                                            .RunningTaskInfo
                                                                                                            .class)
                                                                                            .invoke(null, task);
                                                                    // Every task after the home task is ignored.
                                                                    if (home) {
                                                                        break;
                                                                    }
                                                                    if (visibleCount < 2 && task.isVisible()) {
                                                                        visibleTasks[visibleCount++] =
                                                                                task.taskId;
                                                                    }
                                                                }
                                                                // Runs synchronously on the worker thread. Anything
                                                                // thrown inside arrives as an
                                                                // InvocationTargetException, which is a
                                                                // ReflectiveOperationException, so it is reported as
                                                                // RESULT_CANCELED.
                                                                killAllTasks.invoke(
                                                                        algorithm,
                                                                        receiverContext,
                                                                        null,
                                                                        visibleTasks,
                                                                        false);
                                                                Log.i(TAG, "Finished launcher global cleanup");
                                                                result.setResult(
                                                                        Activity.RESULT_OK,
                                                                        null,
                                                                        null);
                                                                return;
                                                            }
                                                            // Single-task path: recent tasks of the target user
                                                            // are listed, up to the platform's static maximum,
                                                            // to find the target task and count tasks of the
                                                            // same package.
                                                            Object tasksManager =
                                                                    Class.forName(
                                                                                    "android.app.ActivityTaskManager")
                                                                            .getMethod("getInstance")
                                                                            .invoke(null);
                                                            int maximum =
                                                                    ((Number)
                                                                            Class.forName(
                                                                                            "android.app.ActivityTaskManager")
                                                                                    .getMethod(
                                                                                            "getMaxRecentTasksStatic")
                                                                                    .invoke(null))
                                                                            .intValue();
                                                            @SuppressWarnings("unchecked")
                                                            List<TaskInfo> tasks =
                                                                    (List<TaskInfo>)
                                                                            Class.forName(
                                                                                            "android.app.ActivityTaskManager")
                                                                                    .getMethod(
                                                                                            "getRecentTasks",
                                                                                            int.class,
                                                                                            int.class,
                                                                                            int.class)
                                                                                    .invoke(
                                                                                            tasksManager,
                                                                                            maximum,
                                                                                            15,
                                                                                            target_user_id);
                                                            TaskInfo current = null;
                                                            int samePackage = 0;
                                                            // Entries of other users are skipped, based on their
                                                            // userId field read by reflection. Every remaining
                                                            // task whose base component has the target package
                                                            // increments samePackage, including the target task
                                                            // itself.
                                                            for (TaskInfo task : tasks) {
                                                                if (ReflectUtils.getIntField(
                                                                                task, "userId", -1)
                                                                        != target_user_id) {
                                                                    continue;
                                                                }
                                                                if (task.taskId == target_task_id) {
                                                                    current = task;
                                                                }
                                                                ComponentName component =
                                                                        task.baseIntent.getComponent();
                                                                if (component != null
                                                                        && target.equals(
                                                                                component.getPackageName())) {
                                                                    samePackage++;
                                                                }
                                                            }
                                                            // A task missing from the recents list is looked for
                                                            // among running tasks with the same id and user.
                                                            if (current == null) {
                                                                for (ActivityManager.RunningTaskInfo task :
                                                                        receiverContext.getSystemService(
                                                                                        ActivityManager.class)
                                                                                .getRunningTasks(
                                                                                        Integer.MAX_VALUE)) {
                                                                    if (task.taskId == target_task_id
                                                                            && ReflectUtils.getIntField(
                                                                                            task,
                                                                                            "userId",
                                                                                            -1)
                                                                                    == target_user_id) {
                                                                        current = task;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            // If the task is found in neither list, nothing is
                                                            // removed and the request still reports RESULT_OK
                                                            // below.
                                                            if (current != null) {
                                                                ComponentName component =
                                                                        current.baseIntent.getComponent();
                                                                if (component == null
                                                                        || !target.equals(
                                                                                component.getPackageName())) {
                                                                    // Stops a task id from being removed under another
                                                                    // package's name. The exception is caught below and
                                                                    // sent back as RESULT_CANCELED with its message.
                                                                    throw new IllegalArgumentException(
                                                                            "Task target does not match its base application");
                                                                }
                                                                // Keep the process alive while other tasks of the same package remain.
                                                                int sameInSet =
                                                                        tasks.contains(current) ? 1 : 0;
                                                                // sameInSet removes the target's own count when it
                                                                // was counted in samePackage. Example: recents hold
                                                                // tasks 5 and 8 of the package and the target is 5,
                                                                // so 2 > 1 and only the task is removed. If 5 is the
                                                                // package's only task, 1 > 1 fails and removeTask
                                                                // gets the key, e.g. "pkg:0" for user 0.
                                                                if (samePackage > sameInSet) {
                                                                    removeAppOnly.invoke(
                                                                            algorithm, target_task_id);
                                                                } else {
                                                                    removeTask.invoke(
                                                                            algorithm,
                                                                            target_task_id,
                                                                            component.getPackageName(),
                                                                            receiverContext,
                                                                            component.getPackageName()
                                                                                    + ":"
                                                                                    + target_user_id);
                                                                }
                                                            }
                                                            Log.i(
                                                                    TAG,
                                                                    "Finished launcher cleanup task="
                                                                            + target_task_id
                                                                            + " package="
                                                                            + target
                                                                            + " user="
                                                                            + target_user_id);
                                                            // Success is reported even when no task was found.
                                                            result.setResult(
                                                                    Activity.RESULT_OK,
                                                                    null,
                                                                    null);
                                                        } catch (ReflectiveOperationException
                                                                | RuntimeException error) {
                                                            // This catch also covers exceptions thrown inside
                                                            // the invoked launcher methods, so every failure
                                                            // still reaches the sender as a result.
                                                            Log.w(TAG, "Launcher task cleanup failed", error);
                                                            result.setResult(
                                                                    Activity.RESULT_CANCELED,
                                                                    error.toString(),
                                                                    null);
                                                        } finally {
                                                            // finish always runs, so the sender's result
                                                            // receiver is called after both success and failure;
                                                            // without it the ordered broadcast would stay
                                                            // pending and the sender would time out.
                                                            result.finish();
                                                        }
                                                    });
                                        } catch (ReflectiveOperationException | RuntimeException error) {
                                            Log.w(TAG, "Cannot start launcher task cleanup", error);
                                            // Covers failures before the work is posted. The error
                                            // text becomes the result data, which the sender turns
                                            // into its exception message.
                                            setResult(Activity.RESULT_CANCELED, error.toString(), null);
                                        }
                                    }
                                },
                                new IntentFilter(ACTION),
                                "android.permission.STATUS_BAR_SERVICE",
                                new Handler(Looper.getMainLooper()),
                                Context.RECEIVER_EXPORTED);
                        // Returns the original onCreate result whether or not a receiver was
                        // registered.
                        return result;
                    });
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Any lookup failure leaves onCreate unhooked, and the launcher runs without task
            // control.
            Log.w(TAG, "Cannot install launcher task control", error);
        }
    }

    /** Asks Flyme Launcher's process to remove one task and waits for its result. */
    public static void remove(Context context, int taskId, String packageName, int userId)
            throws Exception {
        // The extras use the same keys the launcher receiver reads: task, package and user.
        request(
                context,
                new Intent(ACTION)
                        .setPackage(LAUNCHER)
                        .putExtra("task", taskId)
                        .putExtra("package", packageName)
                        .putExtra("user", userId));
    }

    /**
     * Only the all flag is sent, so the receiver skips target validation and takes its clear-all
     * path.
     */
    public static void clearAll(Context context) throws Exception {
        request(context, new Intent(ACTION).setPackage(LAUNCHER).putExtra("all", true));
    }

    private static void request(Context context, Intent intent) throws Exception {
        // The latch and the one-slot array carry the outcome from the main-looper result receiver
        // to the calling thread. request must not run on the main thread: await would block the
        // looper that has to deliver the result, so the call would end in a timeout.
        CountDownLatch done = new CountDownLatch(1);
        // Starts as a default message, so any outcome other than RESULT_OK that carries no data
        // still fails with this text.
        String[] failure = new String[] {"Launcher task control unavailable"};
        BroadcastReceiver receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent result) {
                        // The initial code sent below is RESULT_CANCELED. If no launcher receiver
                        // changes it, the default message remains.
                        if (getResultCode() == Activity.RESULT_OK) {
                            failure[0] = null;
                        } else if (getResultData() != null) {
                            failure[0] = getResultData();
                        }
                        done.countDown();
                    }
                };
        // This overload takes a required receiver permission as its String argument. The call
        // below passes REMOVE_TASKS, so only receivers holding that permission get the intent.
        Method send =
                Context.class.getMethod(
                        "sendOrderedBroadcastAsUser",
                        Intent.class,
                        UserHandle.class,
                        String.class,
                        BroadcastReceiver.class,
                        Handler.class,
                        int.class,
                        String.class,
                        Bundle.class);
        // Uid of the current user's first app: user id times the per-user uid range.
        int currentUserUid =
                ((Number) ActivityManager.class.getMethod("getCurrentUser").invoke(null)).intValue()
                        * 100000;
        // The call starts with result code RESULT_CANCELED, null data and null extras. The result
        // receiver is delivered on the main looper.
        send.invoke(
                context,
                intent,
                UserHandle.getUserHandleForUid(currentUserUid),
                "android.permission.REMOVE_TASKS",
                receiver,
                new Handler(Looper.getMainLooper()),
                Activity.RESULT_CANCELED,
                null,
                null);
        // Waits at most five seconds. If the launcher never finishes the broadcast in time, this
        // throws; if it has no matching receiver, the result receiver still fires with the default
        // message.
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Launcher task control timed out");
        }
        // failure[0] is null only after RESULT_OK; otherwise it holds the launcher's message or
        // the default text.
        if (failure[0] != null) {
            throw new IllegalStateException(failure[0]);
        }
    }
}
