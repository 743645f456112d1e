package com.example.flymestatusbarsizer.feature.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.app.IActivityTaskManager;
import android.app.WindowConfiguration;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.window.IWindowContainerToken;
import android.window.WindowContainerToken;

import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.config.RemoteSettingsSync;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.taskswitcher.RecentTaskSwitcher;
import com.flyme.systemui.navigationbar.gestural.EdgeBackView;

import flyme.view.WindowManagerExt;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.xposed.XposedHost;

/**
 * Side swipes handed to the hooked edge-back view of a SystemUI the module was loaded into under the
 * stand-in framework, each running the action its slot holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SideGestureTest.TaskService.class, SideGestureTest.LauncherService.class})
public class SideGestureTest {
    private Application app;
    private Context systemUi;
    // Replaced by each startSystemUi call; touch and draws always go to the latest view.
    private EdgeBackView edge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // SystemUI's own context: a hooked process reads the framework's settings, not the app's.
        systemUi = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.android.systemui";
            }
        };
        // The shadows' lists are static and would otherwise carry tasks and launches over from an
        // earlier test.
        TaskService.TASKS.clear();
        TaskService.ROOT_TASKS.clear();
        TaskService.STARTED.clear();
        LauncherService.LAUNCHED.clear();
    }

    @Test
    public void aSwipePastTheShortDistanceRunsItsSlotsActionInsteadOfBack() throws Throwable {
        // Slot (0,0) is the straight swipe from the left edge; action 9 launches the app named by
        // side_gesture_target_app.
        startSystemUi(settings().putInt(SettingsStore.sideGestureActionKey(0, 0), 9)
                .putString("side_gesture_target_app", app.getPackageName()));

        touch(MotionEvent.ACTION_DOWN, 2, 200);
        touch(MotionEvent.ACTION_MOVE, 60, 200);
        // A move of 58 px shows only the zones overlay, and the move to 158 px adds the action
        // preview window.
        assertEquals(List.of("FlymeStatusBarSizer:GestureZones"), shownWindows());
        touch(MotionEvent.ACTION_MOVE, 160, 205);
        assertEquals(List.of("FlymeStatusBarSizer:GestureZones", "FlymeStatusBarSizer:GestureAction"), shownWindows());
        touch(MotionEvent.ACTION_UP, 160, 205);
        // The host's view receives a cancel instead of the release, so it performs no back.
        assertEquals(MotionEvent.ACTION_CANCEL, (int) edge.handled.get(edge.handled.size() - 1));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                started.getComponent());

        // Short of the distance the release stays the host's back gesture.
        swipe(2, 100, 0);
        assertEquals(MotionEvent.ACTION_UP, (int) edge.handled.get(edge.handled.size() - 1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void quickToolsOpenTheirPanel() throws Throwable {
        // Slot (0,3) is the swipe from the right edge, started at x 318 and moving 200 px left.
        startSystemUi(settings().putInt(SettingsStore.sideGestureActionKey(0, 3), 7));
        swipe(318, -200, 0);
        assertTrue(shownWindows().toString(), shownWindows().contains("FlymeStatusBarSizer:QuickTools"));
    }

    /** Without SystemUI's flashlight controller the torch tool switches the camera's torch on, then off. */
    @Test
    public void theTorchToolTurnsTheTorchOnAndOffAgain() throws Throwable {
        startSystemUi(settings().putInt(SettingsStore.sideGestureActionKey(0, 3), 7));
        swipe(318, -200, 0);
        // The panel view is reached through the private static instance and its view field.
        View panel = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(QuickToolsPanel.class, "instance"), "view");
        // A camera with a flash unit is added to the panel context's camera manager, so the torch
        // tool has a torch to switch.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = panel.getContext().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", flash);
        // The panel is laid out and drawn at 320 by 300 before its buttons array is read; entry 6
        // is the torch.
        panel.layout(0, 0, 320, 300);
        panel.draw(new Canvas(Bitmap.createBitmap(320, 300, Bitmap.Config.ARGB_8888)));
        RectF torch = ((RectF[]) ReflectionHelpers.getField(panel, "buttons"))[6];

        // Each round taps the torch centre with a down and an up, then lets the main looper run
        // for one second: the first tap turns the torch on and the second turns it off.
        for (boolean expected : new boolean[] {true, false}) {
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, torch.centerX(), torch.centerY(), 0));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(expected, shadowOf(cameras).getTorchMode("0"));
        }
    }

    @Test
    public void theAppLauncherListsTheInstalledAppsAndLaunchesOne() throws Throwable {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        // A second launcher app beside this app, so the launcher lists two apps whose labels begin
        // with c.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, launcherFilter());
        startSystemUi(settings().putInt(SettingsStore.sideGestureActionKey(0, 0), 8));
        swipe(2, 200, 0);

        View root = window("FlymeStatusBarSizer:AppLauncher");
        // Apps are found by the letter keys of their initials; both labels, the package names here,
        // start with c.
        find(root, "CV").performClick();
        // The list fills on worker threads, so the test polls until both labels appear.
        await(() -> find(root, "com.example.mail") != null && find(root, app.getPackageName()) != null);
        // The label's parent is the app cell; a down and then an up 10 ms later launch it, and
        // LauncherService records the launch.
        View cell = (View) find(root, "com.example.mail").getParent();
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        await(() -> !LauncherService.LAUNCHED.isEmpty());
        assertEquals(List.of(mail), LauncherService.LAUNCHED);
    }

    @Test
    public void theTaskSwitcherListsRecentTasksAndLocksOne() throws Throwable {
        // The service answers per user from args[2], so Chat under user 999 shows only if the
        // switcher also asks for that user.
        TaskService.TASKS.add(task(7, 0, new ComponentName("com.example.mail", "com.example.mail.Inbox"), "Mail"));
        TaskService.TASKS.add(task(9, 999, new ComponentName("com.example.chat", "com.example.chat.Main"), "Chat"));
        startSystemUi(settings().putInt(SettingsStore.sideGestureActionKey(0, 0), 6));
        swipe(2, 200, 0);

        View root = window("FlymeStatusBarSizer:RecentTaskSwitcher");
        await(() -> find(root, "Mail") != null && find(root, "Chat") != null);
        // A long press locks Chat, and the lock is stored as the package name in the system
        // setting recent_lock_apps.
        find(root, "Chat").performLongClick();
        assertEquals("com.example.chat", Settings.System.getString(app.getContentResolver(), "recent_lock_apps"));
        // A tap starts the task again from recents by its id, 7.
        find(root, "Mail").performClick();
        await(() -> !TaskService.STARTED.isEmpty());
        assertEquals(List.of(7), TaskService.STARTED);
    }

    @Test
    public void aClosedTaskThatIsStillListedComesBackWithTheReload() throws Throwable {
        TaskService.TASKS.add(task(7, 0, new ComponentName("com.example.mail", "com.example.mail.Inbox"), "Mail"));
        TaskService.TASKS.add(task(9, 0, new ComponentName("com.example.chat", "com.example.chat.Main"), "Chat"));
        // The launcher reports the task closed, yet the system still lists it.
        PackageInfo launcher = new PackageInfo();
        // The launcher package is given a granted REMOVE_TASKS permission and a receiver for the
        // stop action that answers RESULT_OK.
        launcher.packageName = "com.meizu.flyme.launcher";
        launcher.requestedPermissions = new String[] {"android.permission.REMOVE_TASKS"};
        launcher.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(launcher);
        app.createPackageContext(launcher.packageName, 0).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setResultCode(Activity.RESULT_OK);
            }
        }, new IntentFilter("com.fiyme.statusbarsizer.task.STOP"), Context.RECEIVER_EXPORTED);
        startSystemUi(settings().putInt(SettingsStore.sideGestureActionKey(0, 0), 6));
        swipe(2, 200, 0);

        View root = window("FlymeStatusBarSizer:RecentTaskSwitcher");
        await(() -> find(root, "Mail") != null && find(root, "Chat") != null);
        // The number of getRecentTasks calls made so far, counted before the close is tapped.
        int listed = TaskService.LISTED.get();
        // Mail's row is the label's grandparent; each child of the row holds a button as its first
        // child, and only the one described as 关闭任务 is clicked.
        ViewGroup row = (ViewGroup) find(root, "Mail").getParent().getParent();
        for (int index = 0; index < row.getChildCount(); index++) {
            View button = ((ViewGroup) row.getChildAt(index)).getChildAt(0);
            if (TextUtils.equals("关闭任务", button.getContentDescription())) button.performClick();
        }
        // Listed once to check the removal and once more for the reload.
        await(() -> TaskService.LISTED.get() >= listed + 2);
        // After the reload Mail is fully opaque again, and Chat is still listed.
        await(() -> find(root, "Mail") != null && ((View) find(root, "Mail").getParent().getParent()).getAlpha() == 1f
                && find(root, "Chat") != null);
    }

    @Test
    public void theSideWindowSlotMovesTheFocusedTaskToAMiniWindowAndASecondSwipeFlingsIt() throws Throwable {
        // Two fullscreen tasks; getFocusedRootTaskInfo answers with the first one, 31.
        TaskService.ROOT_TASKS.add(TaskService.rootTask(31, "com.example.notes"));
        TaskService.ROOT_TASKS.add(TaskService.rootTask(32, "com.example.mail"));
        startSystemUi(settings().putInt(SettingsStore.sideGestureActionKey(0, 0), 14));
        // WindowManagerExt's instance is cleared in startSystemUi, so this reads the state of the
        // new process.
        WindowManagerExt windows = WindowManagerExt.getInstance(systemUi);

        swipe(2, 200, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only the focused task 31 changes mode, to 11, while task 32 stays at 0.
        assertEquals(11, windows.getVirtualWindowingModeByTask(0, 31));
        assertEquals(0, windows.getVirtualWindowingModeByTask(0, 32));
        Rect mini = windows.getWindowModeBound(0, 31, 11);
        // The mini window starts below the top edge, which lets the next swipe move it.
        assertTrue(mini.toString(), mini.top > 0);

        // Flung up, the mini window slides to the top edge.
        swipe(2, 200, 0);
        // The window keeps its left, right and height and only its top moves to 0.
        assertEquals(new Rect(mini.left, 0, mini.right, mini.height()), windows.getWindowModeBound(0, 31, 11));
    }

    @Test
    public void launchSlotsOpenTheirConfiguredTargets() throws Throwable {
        ComponentName main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent();
        addBrowser();
        // Slot (0,1) is the swipe up from the left edge and (0,2) the swipe down; the custom
        // target with id 1000 is of type 10, and its extras tab=news arrive as the string extra
        // tab.
        startSystemUi(settings()
                .putInt(SettingsStore.sideGestureActionKey(0, 0), 10)
                .putString("side_gesture_target_activity", main.flattenToString())
                .putInt(SettingsStore.sideGestureActionKey(0, 1), 11)
                .putString("side_gesture_target_intent_uri", "intent:#Intent;action=custom.OPEN;component="
                        + main.flattenToShortString() + ";end")
                .putInt(SettingsStore.sideGestureActionKey(0, 2), 12)
                .putString("side_gesture_target_scheme_url", "https://example.com/a")
                .putInt(SettingsStore.sideGestureActionKey(0, 3), 1000)
                .putString("side_gesture_targets_json", "[{\"id\":1000,\"type\":10,\"label\":\"Main\",\"value\":\""
                        + main.flattenToString() + "\",\"extras\":\"tab=news\"}]"));

        swipe(2, 200, 0);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // Moving 120 px up picks slot (0,1), whose intent URI carries the action custom.OPEN.
        swipe(2, 150, -120);
        assertEquals("custom.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        // Moving 120 px down picks slot (0,2), which opens its URL in the browser added above.
        swipe(2, 150, 120);
        assertEquals("https://example.com/a", shadowOf(app).getNextStartedActivity().getDataString());
        swipe(318, -200, 0);
        Intent custom = shadowOf(app).getNextStartedActivity();
        assertEquals(main, custom.getComponent());
        assertEquals("news", custom.getStringExtra("tab"));
    }

    @Test
    public void theSwipeLengthPicksTheTierAndItsAngleTheFanZone() throws Throwable {
        addBrowser();
        String targets = "[" + String.join(",", slotTarget(1000), slotTarget(1001), slotTarget(1002), slotTarget(1003)) + "]";
        startSystemUi(settings().putString("side_gesture_targets_json", targets)
                .putBoolean("assistant_gesture_distance_split_enabled", true)
                .putBoolean("assistant_gesture_far_enabled", true)
                .putInt("assistant_gesture_distance_dp", 100)
                .putInt("assistant_gesture_long_distance_dp", 200)
                .putInt("assistant_gesture_far_distance_dp", 300)
                .putInt(SettingsStore.sideGestureActionKey(0, 0), 1000)
                .putInt(SettingsStore.sideGestureActionKey(1, 0), 1001));
        // Swipes of 150, 250 and 350 px fall in the short, long and far tiers, set at 100, 200 and
        // 300 dp.
        swipe(2, 150, 0);
        assertEquals("https://slot/1000", shadowOf(app).getNextStartedActivity().getDataString());
        swipe(2, 250, 0);
        assertEquals("https://slot/1001", shadowOf(app).getNextStartedActivity().getDataString());
        // The far slot inherits the long one.
        swipe(2, 350, 0);
        assertEquals("https://slot/1001", shadowOf(app).getNextStartedActivity().getDataString());

        // A new process with the fan on; fan row 2 stores -1, so that zone inherits.
        startSystemUi(settings().putString("side_gesture_targets_json", targets)
                .putBoolean("side_gesture_fan_enabled", true)
                .putInt("assistant_gesture_distance_dp", 100)
                .putInt("assistant_gesture_long_distance_dp", 200)
                .putInt("side_gesture_fan_corner_distance_dp", 80)
                .putInt(SettingsStore.SIDE_GESTURE_FAN_ACTION_KEYS[0][0], 1002)
                .putInt(SettingsStore.SIDE_GESTURE_FAN_ACTION_KEYS[1][1], 1003)
                .putInt(SettingsStore.SIDE_GESTURE_FAN_ACTION_KEYS[2][0], -1));
        // 45 degrees up: the top short zone (above -25 degrees), then the long zone between -60
        // and -30 degrees, which the inheriting top corner beyond 280 dp takes as well.
        swipe(2, 106, -106);
        assertEquals("https://slot/1002", shadowOf(app).getNextStartedActivity().getDataString());
        swipe(2, 170, -170);
        assertEquals("https://slot/1003", shadowOf(app).getNextStartedActivity().getDataString());
        swipe(2, 212, -212);
        assertEquals("https://slot/1003", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void bothBackEffectsDrawWhileTheFingerPullsAndHandTheDrawingBackAfterRelease() throws Throwable {
        for (int style : new int[] {0, 1}) {
            startSystemUi(settings().putInt("side_back_animation_style", style));
            // Given a 320 by 470 size to match the canvas that draws() uses.
            edge.layout(0, 0, 320, 470);
            touch(MotionEvent.ACTION_DOWN, 2, 200);
            touch(MotionEvent.ACTION_MOVE, 120, 200);
            // Held 118 px out from the edge, the hooked onDraw paints paths or circles.
            assertTrue("style " + style, draws());
            touch(MotionEvent.ACTION_UP, 120, 200);
            // 400 ms of looper time after the release, the effect draws nothing more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertTrue("style " + style, !draws());
        }
    }

    /** Saves the settings as the app does and loads the module into a new SystemUI process. */
    private void startSystemUi(SharedPreferences.Editor settings) throws Exception {
        // The assistant gesture is always switched on, and commit stores everything before the
        // module loads.
        settings.putBoolean("assistant_gesture_enabled", true).commit();
        XposedHost.reset();
        // The statics of the JVM outlive each process a test starts; a new SystemUI starts without them.
        clear(ModuleConfig.class, "startup");
        clear(AssistantHooks.class, "context");
        clear(QuickToolsPanel.class, "instance");
        clear(RecentTaskSwitcher.class, "taskAccess");
        clear(WindowManagerExt.class, "instance");
        // The app-side sync starts before the module loads, as it would in the app.
        RemoteSettingsSync.start(app);
        XposedHost.loadModule("com.android.systemui");
        edge = new EdgeBackView(systemUi);
    }

    private SharedPreferences.Editor settings() {
        // Every test starts from empty settings; the edits are only committed in startSystemUi.
        return SettingsStore.prefs(app).edit().clear();
    }

    /** One finger from (x, 200), as the host hands its events to the edge-back view. */
    private void swipe(float x, float dx, float dy) throws Throwable {
        // A down, a move halfway, a move to the end point and an up there; idling the main looper
        // afterwards runs the work the release posted, such as starting an activity.
        touch(MotionEvent.ACTION_DOWN, x, 200);
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, 200 + dy / 2);
        touch(MotionEvent.ACTION_MOVE, x + dx, 200 + dy);
        touch(MotionEvent.ACTION_UP, x + dx, 200 + dy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) throws Throwable {
        // Invoked through the host so the module's hooks on onMotionEvent see the event; the down
        // time is 0 and the event time is now.
        XposedHost.invoke(EdgeBackView.class.getDeclaredMethod("onMotionEvent", MotionEvent.class), edge,
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Whether the hooked onDraw drew anything: the stand-in view itself draws nothing. */
    private boolean draws() throws Throwable {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        XposedHost.invoke(EdgeBackView.class.getDeclaredMethod("onDraw", Canvas.class), edge, canvas);
        // True when the canvas recorded at least one path or circle paint.
        return shadowOf(canvas).getPathPaintHistoryCount() + shadowOf(canvas).getCirclePaintHistoryCount() > 0;
    }

    // Only visible window views count, each named by its layout title.
    private static List<String> shownWindows() {
        List<String> titles = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getVisibility() == View.VISIBLE) {
                titles.add(((WindowManager.LayoutParams) view.getLayoutParams()).getTitle().toString());
            }
        }
        return titles;
    }

    // Unlike shownWindows, this also finds a window that is not visible; the error lists the
    // visible titles.
    private static View window(String title) {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (title.equals(((WindowManager.LayoutParams) view.getLayoutParams()).getTitle().toString())) {
                return view;
            }
        }
        throw new AssertionError("No window " + title + " in " + shownWindows());
    }

    // Depth-first in child order, so the first match wins; contentEquals compares the label text
    // of any CharSequence type.
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                TextView found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the panels' worker threads and the main looper run until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each of 10 ms real sleep for worker threads plus 50 ms of looper
        // time; the final assert fails if the condition still does not hold.
        for (int round = 0; round < 200 && !condition.getAsBoolean(); round++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** An activity that opens https links, so scheme URL slots have something to start. */
    private void addBrowser() {
        // The browser registers for ACTION_VIEW with the default category and https data.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    private static String slotTarget(int id) {
        return "{\"id\":" + id + ",\"type\":12,\"label\":\"Slot\",\"value\":\"https://slot/" + id + "\"}";
    }

    private static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    private static ActivityManager.RecentTaskInfo task(int taskId, int userId, ComponentName component, String label) {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.taskId = taskId;
        task.userId = userId;
        task.baseIntent = new Intent().setComponent(component);
        task.taskDescription = new ActivityManager.TaskDescription(label);
        // Each task gets its own token backed by an empty binder stub.
        task.token = new WindowContainerToken(new IWindowContainerToken.Stub() {
        });
        return task;
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        // Reads the private static field by reflection and sets it to null.
        Field value = type.getDeclaredField(field);
        value.setAccessible(true);
        value.set(null, null);
    }

    /**
     * The system's task service as SystemUI reaches it: recent tasks per user, starts from recents, and
     * the root tasks on the screen, the first of them focused.
     */
    @Implements(ActivityTaskManager.class)
    public static class TaskService {
        /**
         * Copy-on-write lists, since the panels' worker threads add to them while the test reads
         * them.
         */
        static final List<ActivityManager.RecentTaskInfo> TASKS = new CopyOnWriteArrayList<>();
        public static final List<ActivityTaskManager.RootTaskInfo> ROOT_TASKS = new CopyOnWriteArrayList<>();
        static final List<Integer> STARTED = new CopyOnWriteArrayList<>();
        /**
         * Counts getRecentTasks calls, so a test can tell that the task list was requested again.
         */
        static final AtomicInteger LISTED = new AtomicInteger();

        /** A fullscreen app task on the default display. */
        public static ActivityTaskManager.RootTaskInfo rootTask(int taskId, String packageName) {
            ActivityTaskManager.RootTaskInfo task = new ActivityTaskManager.RootTaskInfo();
            task.taskId = taskId;
            task.topActivity = new ComponentName(packageName, packageName + ".Main");
            task.configuration.windowConfiguration.setActivityType(WindowConfiguration.ACTIVITY_TYPE_STANDARD);
            task.configuration.windowConfiguration.setWindowingMode(WindowConfiguration.WINDOWING_MODE_FULLSCREEN);
            return task;
        }

        @Implementation
        protected static IActivityTaskManager getService() {
            // The proxy answers by method name: recent tasks filtered by the user in args[2], the
            // first root task as the focused one or null when there are none, all root tasks, and
            // starts from recents recorded by task id with a result of 0.
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[] {IActivityTaskManager.class}, (proxy, method, args) -> switch (method.getName()) {
                        case "getRecentTasks" -> {
                            LISTED.incrementAndGet();
                            yield new ParceledListSlice<>(
                                    TASKS.stream().filter(task -> task.userId == (int) args[2]).toList());
                        }
                        case "getFocusedRootTaskInfo" -> ROOT_TASKS.isEmpty() ? null : ROOT_TASKS.get(0);
                        case "getAllRootTaskInfos" -> ROOT_TASKS;
                        case "startActivityFromRecents" -> {
                            STARTED.add((Integer) args[0]);
                            yield 0;
                        }
                        // The rest answers as Robolectric's own task service, so activities still start.
                        default -> method.invoke(ReflectionHelpers.createDeepProxy(IActivityTaskManager.class), args);
                    });
        }
    }

    /** The launcher service: the launcher activities the package manager holds, and launches. */
    @Implements(LauncherApps.class)
    public static class LauncherService extends ShadowLauncherApps {
        static final List<ComponentName> LAUNCHED = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected List<LauncherActivityInfo> getActivityList(String packageName, UserHandle user) {
            Context context = RuntimeEnvironment.getApplication();
            List<LauncherActivityInfo> activities = new ArrayList<>();
            // Every launcher activity the package manager resolves is returned, whatever
            // packageName is asked for.
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                activities.add(ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                        ClassParameter.from(Context.class, context),
                        ClassParameter.from(LauncherActivityInfoInternal.class,
                                new LauncherActivityInfoInternal(info.activityInfo, null, user))));
            }
            return activities;
        }

        @Implementation
        protected void startMainActivity(ComponentName component, UserHandle user, Rect bounds, Bundle options) {
            // Only records the component; nothing is started.
            LAUNCHED.add(component);
        }
    }
}
