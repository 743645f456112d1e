package com.example.flymestatusbarsizer.feature.assistant;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.onehanded.OneHandedTaskHooks;
import com.example.flymestatusbarsizer.feature.taskswitcher.RecentTaskSwitcher;
import com.example.flymestatusbarsizer.status.HookStatusReporter;

import io.github.libxposed.api.XposedInterface;

/**
 * The side gestures in SystemUI. A swipe the edge-back view receives from a side edge is sorted by
 * its distance tier and its direction (or, in fan mode, its angle) into the action configured for
 * that slot; the trigger zones and the action show while the finger moves, and the action runs on
 * release. Back stays the host's own gesture; any other action takes the release from it.
 */
public final class AssistantHooks {
    private static final String TAG = "FlymeAssistant";
    private static final String EDGE_BACK_VIEW = "com.flyme.systemui.navigationbar.gestural.EdgeBackView";
    private static final int BACK = 3;
    private static final int HOME = 4;
    private static final int RECENTS = 5;

    // Built from the first edge-back view's context and kept for the process, so the popups keep
    // their windows from one swipe to the next. All of it is used on the main thread only.
    private static Context context;
    private static AssistantGestureZoneOverlay zoneOverlay;
    private static AssistantGestureActionOverlay actionOverlay;
    private static SideGestureActions.Action taskSwitcher;
    private static SideGestureActions.Action quickTools;
    private static SideGestureActions.Action appLauncher;
    private static Swipe swipe;

    private AssistantHooks() {
    }

    /** Safe from any thread; the error may be null. */
    static void warn(String message, Throwable error) {
        FlymeStatusBarSizer.warn(TAG, message, error);
    }

    public static void install(FlymeStatusBarSizer module, ClassLoader systemUiLoader)
            throws ReflectiveOperationException {
        Class<?> viewClass = Class.forName(EDGE_BACK_VIEW, false, systemUiLoader);
        // Hooked before the back animation, so the animation sees the cancel that replaces a
        // release running another action.
        module.intercept(AssistantReflection.method(viewClass, "onMotionEvent", MotionEvent.class),
                AssistantHooks::onMotionEvent);
        HookStatusReporter.installTracked("sideBackAnimation",
                () -> SideBackAnimation.install(module, systemUiLoader));
        // The panel takes the tile host, which is built once at start, for its screen record tile:
        // only a gesture using quick tools then gets the hook. Without it the other tools still work.
        try {
            HookStatusReporter.installIf("quickTools", ModuleConfig.load(null), config -> config.usesGestureAction(7),
                    () -> QuickToolsPanel.install(module, systemUiLoader));
        } catch (ReflectiveOperationException | RuntimeException error) {
            warn("Quick tools tile host unavailable", error);
        }
    }

    private static Object onMotionEvent(XposedInterface.Chain chain) throws Throwable {
        View view = (View) chain.getThisObject();
        MotionEvent event = (MotionEvent) chain.getArg(0);
        int actionId = -1;
        Swipe current = swipe;
        // The host's gesture goes on whatever fails here.
        try {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> begin(view, event);
                case MotionEvent.ACTION_MOVE -> {
                    if (current != null) current.move(event);
                }
                case MotionEvent.ACTION_UP -> {
                    if (current != null) actionId = current.classify(event.getRawX(), event.getRawY());
                    end();
                }
                // A second finger or a cancel ends the swipe without an action.
                default -> end();
            }
        } catch (RuntimeException error) {
            warn("Side gesture failed", error);
            swipe = null;
        }
        if (actionId < 0 || actionId == BACK) {
            return chain.proceed();
        }
        // The host sees a cancel instead of the release, so it does not go back as well.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        Object result;
        try {
            result = chain.proceed(new Object[] {cancel});
        } finally {
            cancel.recycle();
        }
        run(actionId, current.fromLeft, event.getRawY());
        return result;
    }

    private static void begin(View view, MotionEvent event) {
        end();
        ModuleConfig config = ModuleConfig.load(view.getContext());
        if (!config.enabled || !config.assistantGestureEnabled) {
            return;
        }
        if (context == null) {
            context = view.getContext();
            zoneOverlay = new AssistantGestureZoneOverlay(context);
            actionOverlay = new AssistantGestureActionOverlay(context);
            taskSwitcher = RecentTaskSwitcher.action(context);
            quickTools = QuickToolsPanel.action(context);
            appLauncher = AppLauncherPanel.action(context);
            context.getApplicationContext().registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration configuration) {
                    RecentTaskSwitcher.refreshActivePopup(configuration);
                    AppLauncherPanel.refreshActivePopup(configuration);
                }

                @Override
                public void onLowMemory() {
                }
            });
        }
        // The popups attach their hidden windows and load their lists while the finger moves.
        if (config.usesGestureAction(6)) taskSwitcher.prepare();
        if (config.usesGestureAction(8)) appLauncher.prepare();
        boolean fromLeft = event.getRawX() < context.getResources().getDisplayMetrics().widthPixels / 2f;
        swipe = new Swipe(config, context.getResources().getDisplayMetrics().density,
                event.getRawX(), event.getRawY(), fromLeft);
    }

    private static void end() {
        Swipe current = swipe;
        swipe = null;
        if (current != null && current.shown) {
            zoneOverlay.hide();
            actionOverlay.hideAll();
        }
    }

    /** Runs the action with the side and the screen Y the finger left at. */
    private static void run(int actionId, boolean fromLeft, float anchorY) {
        try {
            if (actionId == HOME || actionId == RECENTS) {
                pressKey(actionId == HOME ? KeyEvent.KEYCODE_HOME : KeyEvent.KEYCODE_APP_SWITCH);
                return;
            }
            // The global minus-one screen (0) has no host entry this module knows, so it stays
            // without an action.
            SideGestureActions.Action action = SideGestureActions.resolve(actionId, null,
                    OneHandedTaskHooks.ACTION, taskSwitcher, quickTools, appLauncher, context);
            if (action != null && action.isReady()) {
                action.execute(fromLeft, anchorY, null);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            warn("Cannot run side gesture action: " + SideGestureActions.label(actionId), error);
        }
    }

    /** Home and recents are the system's keys, pressed as SystemUI may. */
    private static void pressKey(int keyCode) throws ReflectiveOperationException {
        InputManager input = context.getSystemService(InputManager.class);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            InputManager.class.getMethod("injectInputEvent", InputEvent.class, int.class)
                    .invoke(input, new KeyEvent(now, now, action, keyCode, 0), 0);
        }
    }

    private static final class Swipe {
        private final ModuleConfig config;
        private final float density;
        private final float startX;
        private final float startY;
        private final boolean fromLeft;
        private final AssistantGestureGeometry geometry;
        private boolean shown;

        Swipe(ModuleConfig config, float density, float startX, float startY, boolean fromLeft) {
            this.config = config;
            this.density = density;
            this.startX = startX;
            this.startY = startY;
            this.fromLeft = fromLeft;
            // Distances in pixels, angles in degrees.
            geometry = new AssistantGestureGeometry(config.sideGestureDistanceDp * density,
                    config.sideGestureUpAngle / 10f, config.sideGestureDownAngle / 10f,
                    config.sideGestureMinVerticalDp * density);
        }

        void move(MotionEvent event) {
            float x = event.getRawX();
            float y = event.getRawY();
            if (!shown) {
                shown = true;
                float shortDistance = config.sideGestureDistanceDp * density;
                if (config.sideGestureFanEnabled) {
                    zoneOverlay.showFan(startX, startY, fromLeft, shortDistance,
                            config.sideGestureFanLongDistanceDp * density,
                            (config.sideGestureFanLongDistanceDp + config.sideGestureFanCornerDistanceDp) * density,
                            config);
                } else {
                    zoneOverlay.show(startX, startY, fromLeft, shortDistance,
                            config.sideGestureLongDistanceDp * density, config.sideGestureFarDistanceDp * density,
                            config.sideGestureUpAngle / 10f, config.sideGestureDownAngle / 10f,
                            config.sideGestureMinVerticalDp * density, config);
                }
            }
            zoneOverlay.updatePointer(x, y);
            int actionId = classify(x, y);
            if (actionId < 0) {
                actionOverlay.hideAll();
                return;
            }
            actionOverlay.show(SideGestureActions.label(actionId, context), x, y);
            actionOverlay.showIcon(actionId, config);
        }

        /** The configured action for a finger at (x, y), or -1 while the swipe is too short. */
        int classify(float x, float y) {
            float right = (x - startX) * (fromLeft ? 1f : -1f);
            float vertical = y - startY;
            float distance = (float) Math.hypot(right, vertical) / density;
            int side = fromLeft ? 0 : 1;
            if (config.sideGestureFanEnabled) {
                if (right <= 0f || distance < config.sideGestureDistanceDp) {
                    return -1;
                }
                float angle = (float) Math.toDegrees(Math.atan2(vertical, right));
                int longZone = SettingsStore.sideGestureFanZone(angle, config.sideGestureFanLongBoundaries[side]);
                int actionId;
                // Each row holds the left zones, then the right: 3, 5 and 2 per side.
                if (distance >= config.sideGestureFanLongDistanceDp + config.sideGestureFanCornerDistanceDp) {
                    actionId = config.sideGestureFanActions[2][side * 2 + (angle < 0f ? 0 : 1)];
                    // An inheriting corner takes the long ring's action at the same angle.
                    if (actionId != -1) return actionId;
                }
                if (distance >= config.sideGestureFanLongDistanceDp) {
                    return config.sideGestureFanActions[1][side * 5 + longZone];
                }
                return config.sideGestureFanActions[0][side * 3
                        + SettingsStore.sideGestureFanZone(angle, config.sideGestureFanShortBoundaries[side])];
            }
            if (!geometry.ready(right, vertical)) {
                return -1;
            }
            int tier = SettingsStore.sideGestureTier(distance, config.sideGestureLongDistanceDp,
                    config.sideGestureFarDistanceDp);
            return config.sideGestureActions[tier][side * 3 + geometry.direction(right, vertical)];
        }
    }
}
