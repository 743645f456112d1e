package com.example.flymestatusbarsizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.example.flymestatusbarsizer.config.RemoteSettingsSync;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.status.HookStatusReporter;
import com.example.flymestatusbarsizer.status.ModuleStatusReader;

import java.io.InputStream;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.xposed.XposedHost;

/**
 * Starts the module under the stand-in framework in every package of its scope.list. The first test
 * is the README's run command: it prints, per package, the hook points installed and the warnings
 * logged. Classes android-all holds are hooked for real; the vendor classes it lacks give one warning
 * per installer.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {
    private final Map<String, Set<String>> points = new LinkedHashMap<>();
    private final Map<String, String> warnings = new LinkedHashMap<>();

    @Before
    @After
    public void resetFramework() throws ReflectiveOperationException {
        XposedHost.reset();
        // Every test starts its processes anew in this JVM, whose statics outlive a test, and the
        // reporter registers its status receiver once per process.
        Field registering = HookStatusReporter.class.getDeclaredField("REGISTERING");
        registering.setAccessible(true);
        ((AtomicBoolean) registering.get(null)).set(false);
    }

    @Test
    public void eachScopedPackageGetsItsInstallersAndTheStatusPageSeesTheirHooks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every switch a hook group waits for at start: gestures using the workbench (1), the task
        // switcher (6) and ending a task (16), the Wi-Fi password row, and the workbench log that
        // carries the workbench installer's warning.
        start(app, SettingsStore.prefs(app).edit().clear()
                .putInt(SettingsStore.sideGestureActionKey(0, 0), 1)
                .putInt(SettingsStore.sideGestureActionKey(0, 1), 6)
                .putInt(SettingsStore.sideGestureActionKey(1, 0), 16)
                .putBoolean("wifi_share_password_enabled", true)
                .putBoolean("workspace_flow_logging_enabled", true), scopes());

        assertEquals(Set.of("ComputerEngine.queryIntentActivitiesInternal",
                "NotificationManagerService.checkDisqualifyingFeatures",
                "NotificationManagerService.isVisibleToListener",
                "NotificationAttentionHelper.buzzBeepBlinkLocked",
                "TaskFragment.computeConfigResourceOverrides", "ActivityRecord.resolveOverrideConfiguration",
                "ActivityRecord.providesMaxBounds"), points.get("system"));
        assertEquals(Set.of("InboundSmsHandler.dispatchSmsDeliveryIntent"), points.get("com.android.phone"));
        // SystemUI's host classes stand in the test sources.
        assertEquals(Set.of("EdgeBackView.onMotionEvent", "EdgeBackView.onDraw", "SystemUIApplication.onCreate"),
                points.get("com.android.systemui"));
        assertWarnings("system", "multi-window_policy_unavailable");
        // The resolver's vendor classes stand in the test sources (see ResolverTargetsHooksTest).
        assertWarnings("android");
        assertWarnings("com.android.intentresolver");
        assertWarnings("com.android.systemui", "Status bar double-tap lock unavailable",
                "Ringer vector icons unavailable", "Unable to hook the shade header battery",
                "Notification shade filtering unavailable", "Notification icon filtering unavailable");
        assertWarnings("com.meizu.flyme.launcher", "Recent lock synchronization unavailable",
                "Cannot install launcher task control", "Failed to hook launcher side gesture exclusion");
        assertWarnings("com.android.phone");
        assertWarnings("com.meizu.connectivitysettings", "Unable to install Wi-Fi password hooks");

        // The status page's query reaches the reporter the module started.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicReference<ModuleStatusReader.Snapshot> status = new AtomicReference<>();
        ModuleStatusReader.request(app, Set.of(app.getPackageName()), status::set);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Set<String> reported = new HashSet<>();
        for (ModuleStatusReader.HookGroup group : status.get().installedHookGroups()) {
            reported.addAll(group.signatures());
        }
        Set<String> hooked = new HashSet<>();
        for (Executable executable : XposedHost.hooked()) hooked.add(executable.toString());
        assertEquals(hooked, reported);
    }

    @Test
    public void groupsOffAtStartAreNotInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start(app, SettingsStore.prefs(app).edit().clear(),
                List.of("com.meizu.flyme.launcher", "com.meizu.connectivitysettings"));
        // No gesture uses the task switcher, ending a task or the workbench, and the password row
        // is off: only the side gesture hook is tried in the launcher.
        assertWarnings("com.meizu.flyme.launcher", "Failed to hook launcher side gesture exclusion");
        assertWarnings("com.meizu.connectivitysettings");

        XposedHost.reset();
        start(app, SettingsStore.prefs(app).edit().putBoolean("enabled", false), scopes());
        for (String scope : scopes()) {
            assertEquals(scope, Set.of(), points.get(scope));
            assertWarnings(scope);
        }
    }

    /**
     * Saves the settings as the app does, then loads the module into each scope in turn. All the
     * processes share this JVM, so an installer that keeps itself from installing twice is started
     * once per test class.
     */
    private void start(Application app, SharedPreferences.Editor settings, List<String> scopes)
            throws Exception {
        settings.commit();
        RemoteSettingsSync.start(app);
        points.clear();
        warnings.clear();
        for (String scope : scopes) {
            Set<Executable> before = XposedHost.hooked();
            int logged = XposedHost.logs().size();
            ShadowLog.clear();
            XposedHost.loadModule(scope);

            Set<String> installed = new TreeSet<>();
            for (Executable executable : XposedHost.hooked()) {
                if (!before.contains(executable)) {
                    installed.add(executable.getDeclaringClass().getSimpleName() + "." + executable.getName());
                }
            }
            List<String> lines = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.type >= Log.WARN) lines.add(item.tag + ": " + item.msg);
            }
            for (XposedHost.LogLine line : XposedHost.logs().subList(logged, XposedHost.logs().size())) {
                if (line.priority() >= Log.WARN) lines.add(line.tag() + ": " + line.message());
            }
            points.put(scope, installed);
            warnings.put(scope, String.join("\n", lines));
            System.out.println(scope);
            for (String point : installed) System.out.println("  hooked  " + point);
            for (String line : lines) System.out.println("  warning " + line);
        }
    }

    /** One warning per installer that ran in the package, each naming what was unavailable. */
    private void assertWarnings(String scope, String... expected) {
        String logged = warnings.get(scope);
        assertEquals(logged, expected.length, logged.isEmpty() ? 0 : logged.split("\n").length);
        for (String warning : expected) assertTrue(logged, logged.contains(warning));
    }

    private static List<String> scopes() throws Exception {
        try (InputStream in = ModuleStartTest.class.getClassLoader()
                .getResourceAsStream("META-INF/xposed/scope.list")) {
            return List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+"));
        }
    }
}
