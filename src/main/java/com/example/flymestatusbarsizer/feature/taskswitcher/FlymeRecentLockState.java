package com.example.flymestatusbarsizer.feature.taskswitcher;

import android.content.Context;
import android.provider.Settings;

import com.example.flymestatusbarsizer.feature.tasks.RecentTaskCard;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The recent-task locks shared with Flyme Launcher: the recent_lock_apps system setting, a
 * semicolon-separated list of locked package names that RecentLockSyncHooks copies into the
 * launcher's lock manager.
 */
final class FlymeRecentLockState {
    private static final String SETTING = "recent_lock_apps";

    private FlymeRecentLockState() {
    }

    /** The launcher keys a lock by the package of the task's base intent, the card's lock package. */
    static String key(RecentTaskCard card) {
        return card.lockPackageName;
    }

    /**
     * A new set the caller may change, in stored order. Empty pieces are dropped, e.g. "a;;b;"
     * gives {a, b}, and a missing setting gives an empty set, as the launcher side parses it.
     */
    static Set<String> read(Context context) {
        Set<String> packages = new LinkedHashSet<>();
        String setting = Settings.System.getString(context.getContentResolver(), SETTING);
        if (setting != null) {
            for (String value : setting.split(";")) {
                if (!value.isEmpty()) {
                    packages.add(value);
                }
            }
        }
        return packages;
    }

    /** Needs the privileged settings access SystemUI holds; observers of the setting then fire. */
    static void write(Context context, Set<String> packages) {
        Settings.System.putString(context.getContentResolver(), SETTING, String.join(";", packages));
    }

    /**
     * No older lock store is known to this module, so nothing is carried over into the setting.
     */
    static void migrateLegacy(Context context) {
    }
}
