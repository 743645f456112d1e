package com.example.flymestatusbarsizer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.example.flymestatusbarsizer.feature.notification.NotificationRules;
import com.example.flymestatusbarsizer.feature.statusbar.BluetoothIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.RingerIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.RingerVectorXml;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.xposed.XposedHost;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsSyncTest {
    /**
     * A single 24 by 24 square path, enough for RingerVectorXml.parse to give a vector for the
     * silent ringer entry.
     */
    private static final String XML = "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " android:width=\"24dp\" android:height=\"24dp\" android:viewportWidth=\"24\""
            + " android:viewportHeight=\"24\"><path android:fillColor=\"#FFFFFFFF\""
            + " android:pathData=\"M4,4h16v16H4z\"/></vector>";

    /**
     * Reset both before and after, so no test starts or leaves behind a running framework.
     */
    @Before
    @After
    public void stopFramework() {
        XposedHost.reset();
    }

    @Test
    public void aChangeSavedInTheAppReachesTheHookedSnapshot() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SettingsStore.prefs(app);
        prefs.edit().clear().commit();
        // Started from the app side while the framework is still down, so the first save has
        // nowhere to go yet.
        RemoteSettingsSync.start(app);
        // Saved before the framework runs, it reaches the framework once its service binds.
        prefs.edit().putBoolean("status_bar_double_tap_lock_enabled", true).apply();
        SettingsStore.notifyChanged(app);
        // With the framework not yet started there are no remote prefs, so the value must wait for
        // the service to bind.
        assertNull(RemoteSettingsSync.remotePrefs());
        XposedHost.start();
        AtomicInteger changes = new AtomicInteger();
        // Each change the hooked side receives bumps the counter; the check after the second batch
        // needs it above zero.
        RemoteSettingsSync.attachHooked(RemoteSettingsSync.remotePrefs(), changes::incrementAndGet);
        ModuleConfig before = ModuleConfig.load(null);
        assertTrue(before.statusBarDoubleTapLockEnabled);
        // Loading again with nothing changed returns the very same snapshot object.
        assertSame(before, ModuleConfig.load(null));

        NotificationRules.save(app, List.of(
                new NotificationRules.Rule(NotificationRules.Action.BLOCK, "com.example", null, null, null, null)));
        RingerIconLibrary.Target silent = RingerIconLibrary.Target.SILENT;
        RingerIconLibrary ringer = new RingerIconLibrary(List.of(
                new RingerIconLibrary.Entry("mine", "Mine", XML, RingerVectorXml.parse(XML), null)), "mine");
        BluetoothIconLibrary defaults = BluetoothIconLibrary.defaults();
        // The new pack reuses the icons of the default selected pack under the id mine, and is
        // then selected.
        BluetoothIconLibrary bluetooth = defaults.withPack(new BluetoothIconLibrary.Pack(
                "mine", "Mine", defaults.selectedPack().icons())).withSelection("mine");
        // One apply carries every edit, including removing the double-tap key, which must fall
        // back to false in the new snapshot.
        prefs.edit()
                .putBoolean("notification_rules_enabled", true)
                .putBoolean(silent.enabledKey, true)
                .putString(silent.key, ringer.encode())
                .putString("status_bar_bluetooth_icon_packs", bluetooth.encode())
                .remove("status_bar_double_tap_lock_enabled")
                .apply();
        // Signalled after the whole batch, so the hooked side gets all of it in one go.
        SettingsStore.notifyChanged(app);

        ModuleConfig after = ModuleConfig.load(null);
        assertTrue(changes.get() > 0);
        assertFalse(after.statusBarDoubleTapLockEnabled);
        assertEquals(NotificationRules.load(app), after.notificationRules);
        assertTrue(after.isRingerVectorIconEnabled(silent));
        assertNotNull(after.silentIconVector);
        assertEquals("mine", after.bluetoothIcons.selectedId());
    }
}
