package com.example.flymestatusbarsizer.feature.onehanded;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.example.flymestatusbarsizer.feature.tasks.RecentTaskCard;
import com.example.flymestatusbarsizer.feature.tasks.TaskProcessStopper;
import com.example.flymestatusbarsizer.feature.windowmode.FlymeMiniWindowLauncher;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Recent tasks read from the system task service, for the current user and for the secondary space
 * (user 999), and what can be done to one of them: bring it to front, open it in a Flyme mini
 * window, or have the launcher remove it. Runs in SystemUI, off the main thread.
 */
public final class OneStepTaskAccess {
    private static final int SECONDARY_USER_ID = 999;

    private final Context context;
    private final Object service;
    private final Method getRecentTasks;
    private final Method startActivityFromRecents;

    public OneStepTaskAccess(Context context) throws ReflectiveOperationException {
        this.context = context;
        service = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null);
        Class<?> serviceClass = Class.forName("android.app.IActivityTaskManager");
        getRecentTasks = serviceClass.getMethod("getRecentTasks", int.class, int.class, int.class);
        // Called as (taskId, options Bundle), the form FlymeMiniWindowLauncher expects.
        startActivityFromRecents = serviceClass.getMethod("startActivityFromRecents", int.class, Bundle.class);
    }

    /** A new, modifiable list each call, newest task first. */
    public List<RecentTaskCard> currentUserRecentTasks() throws ReflectiveOperationException {
        int currentUser = ((Number) ActivityManager.class.getMethod("getCurrentUser").invoke(null)).intValue();
        return recentTasks(currentUser, new ArrayList<>());
    }

    /** Secondary-space tasks that primary does not already hold. */
    public List<RecentTaskCard> secondaryTasks(List<RecentTaskCard> primary) throws ReflectiveOperationException {
        return recentTasks(SECONDARY_USER_ID, primary);
    }

    public void activate(RecentTaskCard card) throws ReflectiveOperationException {
        startActivityFromRecents.invoke(service, card.taskId, FlymeMiniWindowLauncher.buildTaskAnimationOptions(context));
    }

    public void openMiniWindow(RecentTaskCard card) throws ReflectiveOperationException {
        FlymeMiniWindowLauncher.startTaskInMiniWindow(
                context, service, startActivityFromRecents, card.taskId, card.lockPackageName);
    }

    /** Blocks until the launcher answers, up to five seconds. */
    public void remove(RecentTaskCard card) throws Exception {
        TaskProcessStopper.remove(context, card.taskId, card.lockPackageName, card.userId);
    }

    /**
     * The system already leaves out home, recents and excluded tasks. A task is keyed by its window
     * container token, which stays equal for as long as the task lives, and its card takes the
     * package of the base intent, the package the launcher locks and removes by.
     */
    private List<RecentTaskCard> recentTasks(int userId, List<RecentTaskCard> known)
            throws ReflectiveOperationException {
        int maximum = ((Number) Class.forName("android.app.ActivityTaskManager")
                .getMethod("getMaxRecentTasksStatic").invoke(null)).intValue();
        Object slice = getRecentTasks.invoke(service, maximum, ActivityManager.RECENT_IGNORE_UNAVAILABLE, userId);
        List<RecentTaskCard> cards = new ArrayList<>();
        for (Object task : (List<?>) slice.getClass().getMethod("getList").invoke(slice)) {
            ActivityManager.RecentTaskInfo info = (ActivityManager.RecentTaskInfo) task;
            ComponentName component = info.baseIntent == null ? null : info.baseIntent.getComponent();
            if (component == null) {
                continue;
            }
            CharSequence label = info.taskDescription == null ? null : info.taskDescription.getLabel();
            RecentTaskCard card = new RecentTaskCard(
                    info.taskId,
                    ReflectUtils.getIntField(info, "userId", userId),
                    ReflectUtils.getField(info, "token"),
                    label == null || label.length() == 0 ? component.getPackageName() : label.toString(),
                    component);
            if (!contains(known, card)) {
                cards.add(card);
            }
        }
        return cards;
    }

    private static boolean contains(List<RecentTaskCard> cards, RecentTaskCard card) {
        for (RecentTaskCard known : cards) {
            if (known.sameTask(card)) {
                return true;
            }
        }
        return false;
    }
}
