/*
 * Checks that FlymeRecentLockState reads the launcher's semicolon-separated package list from the
 * Settings.System key recent_lock_apps and writes it back in the same form.
 */
package com.example.flymestatusbarsizer.feature.taskswitcher;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlymeRecentLockStateTest {
    @Test
    public void theLauncherListParsesAndWritesBackInTheSameForm() {
        Application app = RuntimeEnvironment.getApplication();
        // With the key unset, read returns an empty set.
        assertEquals(Set.of(), FlymeRecentLockState.read(app));

        // Empty entries between and after the semicolons are dropped, and the two packages keep
        // their written order.
        Settings.System.putString(app.getContentResolver(), "recent_lock_apps", "com.a;;com.b;");
        Set<String> locked = FlymeRecentLockState.read(app);
        assertEquals(List.of("com.a", "com.b"), List.copyOf(locked));

        // read returns a set the caller can change and pass back to write.
        locked.remove("com.a");
        locked.add("com.c");
        FlymeRecentLockState.write(app, locked);
        // Written in set order and joined by semicolons, with no trailing separator.
        assertEquals("com.b;com.c", Settings.System.getString(app.getContentResolver(), "recent_lock_apps"));
        assertEquals(locked, FlymeRecentLockState.read(app));
    }
}
