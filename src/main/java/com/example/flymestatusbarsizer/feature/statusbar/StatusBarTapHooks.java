/*
 * Intercepts the SystemUI status bar's scrollBack touch handler so that two quick taps on the
 * unlocked default-display status bar send a lock-screen broadcast. install resolves the view's
 * private fields and doScrollBack by reflection once. On each intercepted event it reads the
 * module config and, if the feature is on, passes the event to a per-view Gesture kept in a weak
 * map. A first tap's scroll-back is held back and posted to the main thread after the double-tap
 * timeout, unless a matching second tap arrives; then the scroll-back is dropped and the broadcast
 * sent.
 */
package com.example.flymestatusbarsizer.feature.statusbar;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.config.ModuleConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class StatusBarTapHooks {
    private static final String TAG = "StatusBarTapHooks";
    /**
     * Read once and used both as the window for a matching second tap and as the delay before a
     * held scroll-back runs.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
    /**
     * postAtTime on this handler uses the uptime clock, the same base as MotionEvent event times,
     * so a tap's up time can be used directly as a schedule time.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One Gesture per status bar view; entries are also removed explicitly when the view detaches.
     */
    private static final WeakHashMap<View, Gesture> GESTURES = new WeakHashMap<>();

    private StatusBarTapHooks() {
    }

    public static void install(FlymeStatusBarSizer module, ClassLoader classLoader) {
        try {
            final Class<?> type = Class.forName(
                    "com.android.systemui.statusbar.phone.PhoneStatusBarView", false, classLoader);
            // If any of these members is missing, the lookup throws and the catch below leaves the
            // status bar without the hook.
            final Binding binding = new Binding(
                    type.getDeclaredField("mScrollBackEnabled"),
                    type.getDeclaredField("mScrollTriggered"),
                    type.getDeclaredMethod("doScrollBack"));
            module.deoptimize(type.getDeclaredMethod("onTouchEvent", MotionEvent.class));

            final Method scrollBackMethod = type.getDeclaredMethod("scrollBack", MotionEvent.class);
            module.intercept(scrollBackMethod, chain -> {
                final View statusBar = (View) chain.getThisObject();
                final MotionEvent event = (MotionEvent) chain.getArg(0);
                Gesture gesture = GESTURES.get(statusBar);
                // The config is loaded on every event, so toggling the feature takes effect on the
                // next touch.
                final ModuleConfig config = ModuleConfig.load(statusBar.getContext());
                if (!config.enabled || !config.statusBarDoubleTapLockEnabled) {
                    // Turning the feature off mid-gesture flushes a held first tap and runs its
                    // scroll-back, so the scroll-back is not lost.
                    if (gesture != null) gesture.disable();
                    return chain.proceed();
                }

                // A Gesture is only created on a DOWN, so tracking never starts mid-stream; the
                // listener lets a detach clear its state.
                if (gesture == null && event.getActionMasked() == MotionEvent.ACTION_DOWN
                        && isUnlockedStatusBar(statusBar)) {
                    gesture = new Gesture(statusBar, binding);
                    GESTURES.put(statusBar, gesture);
                    statusBar.addOnAttachStateChangeListener(gesture);
                }

                // Returning null skips the original scrollBack, either because a double tap was
                // consumed or because a first tap's scroll-back is deferred.
                if (gesture != null && gesture.handle(statusBar, event)) return null;

                return chain.proceed();
            });
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w(TAG, "Status bar double-tap lock unavailable", error);
        }
    }

    /**
     * getDisplay is null for a detached view, so a detached bar never counts; a locked keyguard
     * also excludes it.
     */
    private static boolean isUnlockedStatusBar(View statusBar) {
        final Display display = statusBar.getDisplay();
        return display != null
                && display.getDisplayId() == Display.DEFAULT_DISPLAY
                && !statusBar.getContext()
                .getSystemService(KeyguardManager.class)
                .isKeyguardLocked();
    }

    private static boolean withinSlop(float dx, float dy, float slop) {
        // Squared distances avoid a square root; for example dx 3, dy 4 and slop 5 give 25 <= 25,
        // so the point is within slop.
        return dx * dx + dy * dy <= slop * slop;
    }

    /**
     * Reflective handles resolved once in install and shared by every Gesture.
     */
    private static final class Binding {
        private final Field scrollBackEnabled;
        private final Field scrollTriggered;
        private final Method doScrollBack;

        private Binding(
                Field scrollBackEnabled, Field scrollTriggered, Method doScrollBack) {
            this.scrollBackEnabled = scrollBackEnabled;
            this.scrollTriggered = scrollTriggered;
            this.doScrollBack = doScrollBack;
        }

        /**
         * Decides whether a completed first tap is handled as a scroll-back: raw Y truncated to
         * int at or above the view's bottom, and both flags true.
         */
        boolean wouldScrollBack(View statusBar, MotionEvent event)
                throws IllegalAccessException {
            return (int) event.getRawY() <= statusBar.getBottom()
                    && scrollBackEnabled.getBoolean(statusBar)
                    && scrollTriggered.getBoolean(statusBar);
        }

        /**
         * Runs later from a posted Runnable, so unlock state and the enabled flag are checked
         * again, and errors are logged rather than thrown.
         */
        void scrollBack(View statusBar) {
            try {
                if (isUnlockedStatusBar(statusBar) && scrollBackEnabled.getBoolean(statusBar)) {
                    doScrollBack.invoke(statusBar);
                }
            } catch (ReflectiveOperationException error) {
                Log.w(TAG, "Cannot scroll back", error);
            }
        }
    }

    /**
     * tracking marks a press that can still become a tap; firstTap holds a completed first tap
     * that is waiting for a second one.
     */
    private static final class Gesture implements View.OnAttachStateChangeListener {
        private final Binding binding;
        private final ViewConfiguration configuration;
        private final int[] location = new int[2];
        private float downX;
        private float downY;
        private boolean tracking;
        private Tap firstTap;
        /**
         * A single Runnable instance, so removeCallbacks cancels exactly this pending post.
         */
        private final Runnable finishFirstTap = () -> clearFirstTap(true);

        Gesture(View statusBar, Binding binding) {
            this.binding = binding;
            configuration = ViewConfiguration.get(statusBar.getContext());
        }

        boolean handle(View statusBar, MotionEvent event)
                throws IllegalAccessException {
            final Context context = statusBar.getContext();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    // A DOWN that cannot start a tap, or that comes too late or too far from the
                    // first tap, flushes the held tap now instead of waiting.
                    tracking = isUnlockedStatusBar(statusBar) && isInsideStatusBar(statusBar, event);
                    downX = event.getRawX();
                    downY = event.getRawY();
                    if (firstTap != null && (!tracking || !firstTap.matches(event,
                            configuration.getScaledDoubleTapSlop()))) {
                        clearFirstTap(true);
                    }
                }
                case MotionEvent.ACTION_UP -> {
                    final boolean completeTap = tracking && isShortTap(event)
                            && isInsideStatusBar(statusBar, event)
                            && isUnlockedStatusBar(statusBar);
                    tracking = false;
                    if (!completeTap) {
                        clearFirstTap(true);
                        return false;
                    }

                    if (firstTap != null && firstTap.matches(
                            event, configuration.getScaledDoubleTapSlop())) {
                        // The buffered scroll-back is dropped so the bar does not scroll as the
                        // screen locks.
                        clearFirstTap(false);
                        context.sendBroadcast(
                                new Intent("SYSTEM_ACTION_LOCK_SCREEN")
                                        .setPackage(context.getPackageName())
                                        .addFlags(Intent.FLAG_RECEIVER_FOREGROUND),
                                "com.android.systemui.permission.SELF");
                        return true;
                    }

                    // Any earlier first tap reaching here did not match, so its scroll-back is
                    // flushed before this tap takes its place.
                    clearFirstTap(true);
                    // Hold back the scroll-back of a first tap until it is clear no second tap follows.
                    final boolean wouldScrollBack = binding.wouldScrollBack(statusBar, event);
                    final Runnable command = wouldScrollBack
                            ? () -> binding.scrollBack(statusBar) : null;
                    firstTap = new Tap(
                            event.getEventTime(), event.getRawX(), event.getRawY(), command);
                    // For example, an up at 10000 ms with a 300 ms timeout runs the held
                    // scroll-back at 10300 unless a second tap clears it first.
                    MAIN.postAtTime(
                            finishFirstTap, firstTap.upTime() + DOUBLE_TAP_TIMEOUT);
                    // True suppresses the original scroll-back now; false lets it proceed, since
                    // nothing was buffered.
                    return wouldScrollBack;
                }
                case MotionEvent.ACTION_MOVE -> {
                    // Moving past touch slop or holding past the long-press timeout stops the
                    // press from counting as a tap.
                    if (tracking && !isShortTap(event)) {
                        tracking = false;
                        clearFirstTap(true);
                    }
                }
                case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                    tracking = false;
                    clearFirstTap(true);
                }
            }
            return false;
        }

        private boolean isShortTap(MotionEvent event) {
            // The duration comes from the event's own down time, while downX and downY come from
            // the DOWN that handle saw.
            final long duration = event.getEventTime() - event.getDownTime();
            return event.getPointerCount() == 1
                    && duration < ViewConfiguration.getLongPressTimeout()
                    && withinSlop(event.getRawX() - downX, event.getRawY() - downY,
                    configuration.getScaledTouchSlop());
        }

        private boolean isInsideStatusBar(View statusBar, MotionEvent event) {
            // The shared array avoids an allocation per event; the bounds check is done in screen
            // coordinates.
            statusBar.getLocationOnScreen(location);
            final float x = event.getRawX() - location[0];
            final float y = event.getRawY() - location[1];
            return x >= 0f && x < statusBar.getWidth() && y >= 0f && y < statusBar.getHeight();
        }

        /**
         * The flag decides whether the buffered scroll-back runs (timeout or broken gesture) or is
         * dropped (second tap or detach).
         */
        private void clearFirstTap(boolean applyBufferedScroll) {
            final Tap tap = firstTap;
            if (tap == null) return;

            firstTap = null;
            MAIN.removeCallbacks(finishFirstTap);
            if (applyBufferedScroll && tap.scrollBack() != null) {
                tap.scrollBack().run();
            }
        }

        void disable() {
            tracking = false;
            clearFirstTap(true);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // The held scroll-back is dropped; removing the map entry means a DOWN after
            // reattaching builds a fresh Gesture.
            clearFirstTap(false);
            GESTURES.remove(view);
            view.removeOnAttachStateChangeListener(this);
        }
    }

    private record Tap(long upTime, float x, float y, Runnable scrollBack) {
        boolean matches(MotionEvent event, int slop) {
            // Measured from the first tap's up time, and checked on both the second DOWN and UP;
            // for example, an up at 1000 with a DOWN at 1150 and an UP at 1250 matches a 300 ms
            // timeout, while a negative delta is rejected.
            final long delta = event.getEventTime() - upTime;
            return delta >= 0 && delta <= DOUBLE_TAP_TIMEOUT
                    && withinSlop(event.getRawX() - x, event.getRawY() - y, slop);
        }
    }
}
