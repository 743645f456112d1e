/*
 * Keeps a Flyme launcher lock manager's recents lock list in step with the recent_lock_apps system
 * setting. A hook on the manager factory copies the setting into the manager's locked-package set
 * and its preferences, then registers one settings observer that repeats this copy on each change.
 * A second hook runs before each TaskView lock query and writes every task's lock flag from the
 * manager's current set, so the original method reads fresh flags. A failure anywhere during
 * installation is logged and leaves installed false.
 */
package com.example.flymestatusbarsizer.feature.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class RecentLockSyncHooks {
    private static final String TAG = "FlymeStatusBarSizer";
    private static final String SETTING = "recent_lock_apps";
    /**
     * Set only after both hooks are in place; later install calls then return early.
     */
    private static boolean installed;
    /**
     * Guards registerObserver so the settings observer is added once, for the first manager and
     * context seen.
     */
    private static boolean observerRegistered;

    private RecentLockSyncHooks() {
    }

    public static void install(FlymeStatusBarSizer module, ClassLoader loader) {
        if (module == null || loader == null || installed) {
            return;
        }
        try {
            Class<?> lockClass = Class.forName(
                    "com.meizu.systemui.shared.model.LockTaskManager", false,
                    loader);
            Method factory = lockClass.getDeclaredMethod(
                    "getAndCreateManager", Context.class);
            factory.setAccessible(true);
            module.intercept(factory, chain -> {
                Object manager = chain.proceed();
                // A non-Context argument leaves context null, and the manager is returned without
                // syncing or observing.
                Context context = chain.getArg(0) instanceof Context
                        ? (Context) chain.getArg(0) : null;
                if (context != null) {
                    // The application context is used because the observer below captures it and
                    // is never unregistered.
                    context = context.getApplicationContext();
                    sync(manager, context);
                    registerObserver(module, manager, context);
                }
                return manager;
            });

            Class<?> taskViewClass = Class.forName(
                    "com.android.quickstep.views.TaskView", false, loader);
            Method isTaskLocked = taskViewClass.getDeclaredMethod(
                    "isTaskLocked");
            isTaskLocked.setAccessible(true);
            module.intercept(isTaskLocked, chain -> {
                try {
                    // Flags are refreshed before proceeding so the original isTaskLocked reads
                    // values matching the current set; a failed refresh is only logged and the
                    // original still runs.
                    refreshTaskFlags(chain.getThisObject(), lockClass);
                } catch (Exception error) {
                    FlymeStatusBarSizer.logLauncherWarning(
                            "Failed to refresh Flyme recent lock flags", error);
                }
                return chain.proceed();
            });
            installed = true;
        } catch (Throwable error) {
            module.log(Log.WARN, TAG,
                    "Recent lock synchronization unavailable", error);
        }
    }

    /**
     * Only the first call registers; the observer captures this manager and context, so managers
     * from later factory calls are not re-synced when the setting changes.
     */
    private static void registerObserver(
            FlymeStatusBarSizer module, Object manager, Context context) {
        if (observerRegistered) {
            return;
        }
        Uri uri = Settings.System.getUriFor(SETTING);
        context.getContentResolver().registerContentObserver(uri, false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri changedUri) {
                        sync(manager, context);
                    }
                });
        observerRegistered = true;
    }

    private static void sync(Object manager, Context context) {
        try {
            // Example: a setting of "a;;b" splits into a, an empty piece and b, and the empty
            // piece is dropped, giving {a, b}; a missing setting gives an empty set that clears
            // all locks.
            Set<String> values = new HashSet<>();
            String setting = Settings.System.getString(
                    context.getContentResolver(), SETTING);
            if (setting != null) {
                for (String value : setting.split(";")) {
                    if (!value.isEmpty()) {
                        values.add(value);
                    }
                }
            }
            Field lockedField = field(manager.getClass(), "mLockedPackage");
            Set<String> lockedPackages = (Set<String>) lockedField.get(manager);
            // The set is cleared and refilled in place rather than replaced, so any other holder
            // of the same set object sees the new contents.
            lockedPackages.clear();
            lockedPackages.addAll(values);
            Field preferencesField = field(
                    manager.getClass(), "mSharedPreferences");
            SharedPreferences preferences =
                    (SharedPreferences) preferencesField.get(manager);
            // The same values go to the manager's preferences under packageList; apply writes them
            // asynchronously.
            preferences.edit().putStringSet("packageList", values).apply();
        } catch (Exception error) {
            FlymeStatusBarSizer.logLauncherWarning(
                    "Failed to synchronize Flyme recent locks", error);
        }
    }

    /**
     * Looks up the manager through the static getManager; if none exists yet, the flags are left
     * unchanged.
     */
    private static void refreshTaskFlags(Object taskView, Class<?> lockClass)
            throws Exception {
        Object manager = lockClass.getDeclaredMethod("getManager")
                .invoke(null);
        if (manager == null) {
            return;
        }
        Set<String> locked = (Set<String>) field(lockClass, "mLockedPackage").get(manager);
        Object containers = taskView.getClass()
                .getMethod("getTaskContainers").invoke(taskView);
        // Anything other than an Iterable, including null, ends the refresh without changes.
        if (!(containers instanceof Iterable)) {
            return;
        }
        for (Object container : (Iterable<?>) containers) {
            Object task = container.getClass().getMethod("getTask")
                    .invoke(container);
            String packageName = (String) field(task.getClass(), "keyName")
                    .get(task);
            // A task whose keyName is missing from the set, or is null, gets false.
            field(task.getClass(), "isMzLocked")
                    .setBoolean(task, locked.contains(packageName));
        }
    }

    /**
     * Searches the class, then each superclass in turn, for a declared field of that name and
     * makes it accessible; throws if no class in the chain declares it.
     */
    private static Field field(Class<?> type, String name)
            throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}
