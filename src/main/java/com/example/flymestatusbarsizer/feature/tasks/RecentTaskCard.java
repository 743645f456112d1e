/*
 * Holds a snapshot of one recents entry: its task and user ids, an opaque token, a description,
 * its component, a home flag, a lock package name and a mutable temporary flag. The three public
 * constructors all lead to one private constructor. Where a constructor takes no lock package, it
 * uses the component's package, and where it takes no home flag, home is false.
 */
package com.example.flymestatusbarsizer.feature.tasks;

import android.content.ComponentName;

public final class RecentTaskCard {
    public final int taskId;
    public final int userId;
    public final Object token;
    public final String description;
    public final ComponentName component;
    public final boolean home;
    /**
     * This is the only non-final field, so callers can flip it after construction; every
     * constructor leaves it false.
     */
    public boolean temporary;
    public final String lockPackageName;

    public RecentTaskCard(
            int taskId,
            int userId,
            Object token,
            String description,
            ComponentName component) {
        // The component must be non-null here, because its package name is read to fill
        // lockPackageName.
        this(
                taskId,
                userId,
                token,
                description,
                component,
                component.getPackageName(),
                false);
    }

    public RecentTaskCard(
            int taskId,
            int userId,
            Object token,
            String description,
            ComponentName component,
            boolean home) {
        this(taskId, userId, token, description, component, component.getPackageName(), home);
    }

    public RecentTaskCard(
            int taskId,
            int userId,
            Object token,
            String description,
            ComponentName component,
            String lockPackageName) {
        this(taskId, userId, token, description, component, lockPackageName, false);
    }

    private RecentTaskCard(
            int taskId,
            int userId,
            Object token,
            String description,
            ComponentName component,
            String lockPackageName,
            boolean home) {
        this.taskId = taskId;
        this.userId = userId;
        this.token = token;
        this.description = description;
        this.component = component;
        this.lockPackageName = lockPackageName;
        this.home = home;
    }

    public boolean sameTask(RecentTaskCard other) {
        // An entry with a null token never matches, not even itself. The description, component
        // and flags take no part in the comparison.
        return other != null
                && taskId == other.taskId
                && userId == other.userId
                && token != null
                && token.equals(other.token);
    }
}
