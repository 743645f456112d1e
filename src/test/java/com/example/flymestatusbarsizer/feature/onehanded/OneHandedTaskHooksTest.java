/*
 * Exercises the one-handed workbench opened by OneHandedTaskHooks.ACTION. Its window lists recent
 * tasks as icons tagged with RecentTaskCard, a tap starts that task from recents in window mode,
 * and a second execute closes it. A shadow of ActivityTaskManager answers getRecentTasks with
 * TASKS for user 0 and records each startActivityFromRecents call in STARTS; both tests read
 * STARTS, and the before/after hook clears it. The second test loads the module into the system
 * process and runs TaskFragment.computeConfigResourceOverrides on bare Task objects. It checks
 * that only the task started from the workbench gets its landscape bounds as max bounds, along
 * with a smallest width.
 */
package com.example.flymestatusbarsizer.feature.onehanded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.app.IActivityTaskManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.window.IWindowContainerToken;
import android.window.WindowContainerToken;

import com.example.flymestatusbarsizer.config.RemoteSettingsSync;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.tasks.RecentTaskCard;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.xposed.XposedHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OneHandedTaskHooksTest.ShadowTaskService.class)
public class OneHandedTaskHooksTest {
    /**
     * The order here is the order the icons appear in, so the first icon, tapped by
     * openWorkbenchAndTapNotes, is Notes with task id 42.
     */
    private static final List<ActivityManager.RecentTaskInfo> TASKS =
            List.of(task(42, "com.example.notes", "Notes"), task(7, "com.example.mail", "Mail"));
    /**
     * Static because the shadow's proxy has no test instance to write to. Each entry is the raw
     * argument array of one start call, with the task id first and the options Bundle second.
     */
    private static final List<Object[]> STARTS = new ArrayList<>();

    @Before
    @After
    public void stopFramework() {
        XposedHost.reset();
        // Cleared with the framework reset, so one test's recorded starts never reach the next.
        STARTS.clear();
    }

    @Test
    public void theGestureOpensTheWorkbenchWithRecentAppsAndATappedAppOpensInTheMainPane() throws Exception {
        View window = openWorkbenchAndTapNotes();
        // Labels come from each card's description, which is filled from the TaskDescription
        // label, so Notes then Mail shows the icons follow the returned order.
        assertEquals(List.of("Notes", "Mail"), cardLabels(views(window, OneHandedTaskHooksTest::isAppIcon)));
        // The tapped task's label shows in exactly one TextView, the main pane.
        assertEquals(1, views(window, view -> view instanceof TextView pane
                && "Notes".contentEquals(pane.getText())).size());
        // The first start asked of the task service is for task 42, with the start_windowmode
        // option set in its Bundle.
        assertEquals(42, STARTS.get(0)[0]);
        assertTrue(((Bundle) STARTS.get(0)[1]).getBoolean("start_windowmode"));

        // Once the side windows show, their button offers to hide them.
        View sideWindows = views(window,
                view -> "显示侧边窗口".equals(String.valueOf(view.getContentDescription()))).get(0);
        sideWindows.performClick();
        assertEquals("隐藏侧边窗口", sideWindows.getContentDescription());
        // A second gesture closes the workbench.
        OneHandedTaskHooks.ACTION.execute(false, 0f, null);
        // A null parent means the workbench window has been taken off the window manager.
        assertNull(window.getParent());
    }

    @Test
    public void inSystemServerOnlyTheWorkbenchTaskGetsTheLandscapeCanvas() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // Switches the module on and binds action 1 to side gesture slot (0, 0) before the system
        // process hooks load.
        SettingsStore.prefs(app).edit()
                .putBoolean("enabled", true)
                .putInt(SettingsStore.sideGestureActionKey(0, 0), 1)
                .commit();
        RemoteSettingsSync.start(app);
        XposedHost.loadModule(XposedHost.SYSTEM);
        // Tapping Notes here is what makes task 42, and not task 7, the workbench task in the
        // checks below.
        openWorkbenchAndTapNotes();

        Class<?> taskFragment = Class.forName("com.android.server.wm.TaskFragment");
        Method compute = taskFragment.getDeclaredMethod("computeConfigResourceOverrides", Configuration.class,
                Configuration.class, Class.forName("com.android.server.wm.TaskFragment$ConfigOverrideHint"));
        Configuration parent = new Configuration();
        parent.densityDpi = 320;
        Configuration workbench = landscapeOverride();
        Configuration other = landscapeOverride();
        // Both tasks get equal overrides and the same parent and differ only in id, so any
        // difference in the results comes from the workbench check.
        XposedHost.invoke(compute, serverTask(42, workbench), workbench, parent, null);
        XposedHost.invoke(compute, serverTask(7, other), other, parent, null);

        // For the workbench task, the 2000x1000 px bounds become its max bounds. Its smallest
        // width is the shorter side, 1000 px, times 160 / 320 dpi, which is 500 dp.
        assertEquals(new Rect(0, 0, 2000, 1000), workbench.windowConfiguration.getMaxBounds());
        assertEquals(500, workbench.smallestScreenWidthDp);
        // The other task keeps empty max bounds and an undefined smallest width, as a new
        // Configuration has them.
        assertTrue(other.windowConfiguration.getMaxBounds().isEmpty());
        assertEquals(Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED, other.smallestScreenWidthDp);
        // The second execute closes the workbench opened above.
        OneHandedTaskHooks.ACTION.execute(false, 0f, null);
    }

    /** Runs action 1 as the side gesture does, then taps the newest app once the bar lists it. */
    private static View openWorkbenchAndTapNotes() throws InterruptedException {
        boolean[] done = new boolean[1];
        // The callback has already run by the time execute returns, as the next assertion
        // requires.
        OneHandedTaskHooks.ACTION.execute(false, 900f, () -> done[0] = true);
        assertTrue(done[0]);
        WindowManager windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // The workbench is taken to be the most recently added window.
        View window = windows.get(windows.size() - 1);
        // Icons may appear only after looper work, so the test polls until both tasks are shown
        // before tapping.
        waitFor(() -> views(window, OneHandedTaskHooksTest::isAppIcon).size() == TASKS.size());
        views(window, OneHandedTaskHooksTest::isAppIcon).get(0).performClick();
        waitFor(() -> !STARTS.isEmpty());
        return window;
    }

    private static List<View> views(View view, Predicate<View> wanted) {
        List<View> found = new ArrayList<>();
        if (wanted.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                found.addAll(views(group.getChildAt(index), wanted));
            }
        }
        return found;
    }

    private static boolean isAppIcon(View view) {
        // Icons are recognised by their tag alone: any view tagged with a RecentTaskCard counts.
        return view.getTag() instanceof RecentTaskCard;
    }

    private static List<String> cardLabels(List<View> icons) {
        List<String> labels = new ArrayList<>();
        for (View icon : icons) {
            labels.add(((RecentTaskCard) icon.getTag()).description);
        }
        return labels;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each time. The
        // final assertTrue fails the test if the condition never held.
        for (int attempt = 0; attempt < 500 && !condition.getAsBoolean(); attempt++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A multi-window task override 2000x1000 px at 320 dpi, as the task's resolved override. */
    private static Configuration landscapeOverride() {
        Configuration configuration = new Configuration();
        configuration.windowConfiguration.setWindowingMode(6);
        configuration.windowConfiguration.setBounds(new Rect(0, 0, 2000, 1000));
        configuration.densityDpi = 320;
        return configuration;
    }

    /**
     * A system_server Task with its id and resolved override: allocated bare, since it lives in no
     * window hierarchy here, with the scratch rects the platform computation uses.
     */
    private static Object serverTask(int taskId, Configuration resolvedOverride) throws Exception {
        // Unsafe.allocateInstance makes the Task without running any constructor, so every field
        // keeps its default value except the ones set below.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Class<?> taskClass = Class.forName("com.android.server.wm.Task");
        Object task = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), taskClass);
        set(taskClass, task, "mTaskId", taskId);
        set(Class.forName("com.android.server.wm.ConfigurationContainer"), task,
                "mResolvedOverrideConfiguration", resolvedOverride);
        // These rects are declared on Task's direct superclass, so they are set through that
        // class; on a bare instance they would otherwise be null.
        for (String name : new String[]{"mTmpFullBounds", "mTmpNonDecorBounds", "mTmpStableBounds"}) {
            set(taskClass.getSuperclass(), task, name, new Rect());
        }
        return task;
    }

    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at fields declared on owner itself, which is why callers
        // pass the declaring class.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static ActivityManager.RecentTaskInfo task(int taskId, String packageName, String label) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.taskId = taskId;
        info.baseIntent = new Intent().setComponent(new ComponentName(packageName, packageName + ".Main"));
        info.taskDescription = new ActivityManager.TaskDescription(label);
        // An empty binder stub gives each task a non-null token.
        info.token = new WindowContainerToken(new IWindowContainerToken.Stub() {});
        return info;
    }

    /** The system task service: the current user's recent tasks, and the starts asked of it. */
    @Implements(ActivityTaskManager.class)
    public static class ShadowTaskService {
        @Implementation
        protected static IActivityTaskManager getService() {
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getRecentTasks":
                                // args[2] is read as the user id: user 0 gets TASKS, any other
                                // user an empty list.
                                return new ParceledListSlice<>((int) args[2] == 0 ? TASKS : List.of());
                            case "startActivityFromRecents":
                                // 0 is returned as the start's result code.
                                STARTS.add(args);
                                return 0;
                            default:
                                // Every other service method answers null.
                                return null;
                        }
                    });
        }
    }
}
