/*
 * Swaps the drawing of an edge-back view for a pluggable animation while a back swipe is in
 * progress. Two intercepts on that view class share a weak map from view to its current gesture.
 * The motion-event hook starts a session on ACTION_DOWN when the module and assistant gesture
 * settings are on. It feeds that session move and up events, then ends it on up, cancel or a
 * second pointer. The draw hook paints the session instead of the original drawing while the
 * gesture is active and the session has started. Entries leave the map when the session reports
 * completion, when replaced, or when the settings turn off.
 */
package com.example.flymestatusbarsizer.feature.assistant;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.util.Map;
import java.util.WeakHashMap;

final class SideBackAnimation {
    /**
     * Weak keys let a discarded view drop out without explicit removal; every read and write locks
     * on the map itself.
     */
    private static final Map<View, ActiveGesture> GESTURES = new WeakHashMap<>();

    private SideBackAnimation() {
    }

    static void install(FlymeStatusBarSizer module, ClassLoader classLoader) throws ReflectiveOperationException {
        // Passing false loads the class without running its static initializers.
        Class<?> viewClass = Class.forName("com.flyme.systemui.navigationbar.gestural.EdgeBackView", false,
                classLoader);
        module.intercept(AssistantReflection.method(viewClass, "onDraw", Canvas.class), chain -> {
            View view = (View) chain.getThisObject();
            ActiveGesture gesture;
            synchronized (GESTURES) {
                gesture = GESTURES.get(view);
            }
            // Until the session reports it has started, or once the gesture is no longer active,
            // the original onDraw runs.
            if (gesture != null && gesture.active && gesture.animation.hasStarted()) {
                gesture.animation.draw(view, (Canvas) chain.getArg(0));
                return null;
            }
            return chain.proceed();
        });

        module.intercept(AssistantReflection.method(viewClass, "onMotionEvent", MotionEvent.class), chain -> {
            View view = (View) chain.getThisObject();
            MotionEvent event = (MotionEvent) chain.getArg(0);
            ActiveGesture gesture = gestureFor(view, event);
            if (gesture == null) {
                return chain.proceed();
            }

            int action = event.getActionMasked();
            // Move and up reach the session before the original handler runs, so the animation
            // tracks the same event the view is about to handle.
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                gesture.animation.move(view, event);
            }

            Object result = chain.proceed();
            // A second pointer going down ends the gesture as well.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN) {
                // mTriggerBack is read after proceed, so it reflects the original handler's
                // decision on this up event; cancel and pointer-down always count as not
                // committed.
                boolean backCommitted = action == MotionEvent.ACTION_UP
                        && ReflectUtils.getBooleanField(view, "mTriggerBack", false);
                gesture.finish(view, backCommitted);
            }
            return result;
        });
    }

    /**
     * Non-down events only look up the stored gesture. So if the settings were off at the down
     * event, every later event of that swipe finds nothing and falls through to the original
     * handler.
     */
    private static ActiveGesture gestureFor(View view, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            synchronized (GESTURES) {
                return GESTURES.get(view);
            }
        }
        ModuleConfig config = ModuleConfig.load(view.getContext());
        if (!config.enabled || !config.assistantGestureEnabled) {
            clear(view);
            return null;
        }
        SideBackAnimationEffect effect = createEffect(config.sideBackAnimationStyle, config);
        ActiveGesture gesture = new ActiveGesture(effect.start(view, event));
        synchronized (GESTURES) {
            // Only one gesture per view: a session left over from an earlier swipe is cancelled
            // when a new down replaces it.
            ActiveGesture previous = GESTURES.put(view, gesture);
            if (previous != null) {
                previous.cancel();
            }
        }
        return gesture;
    }

    private static SideBackAnimationEffect createEffect(int style, ModuleConfig config) {
        // Style 1 is the floating arrow; everything else uses the ribbon.
        if (style == 1) {
            return new FloatingBackArrowEffect(config);
        }
        return new RibbonSideBackAnimationEffect();
    }

    private static void clear(View view) {
        ActiveGesture gesture;
        synchronized (GESTURES) {
            gesture = GESTURES.remove(view);
        }
        if (gesture != null) {
            gesture.cancel();
        }
    }

    /**
     * Removal happens only if the map still holds this exact gesture. A newer swipe that started
     * before this session's completion callback keeps its entry.
     */
    private static void finish(View view, ActiveGesture gesture) {
        synchronized (GESTURES) {
            if (GESTURES.get(view) == gesture) {
                GESTURES.remove(view);
            }
        }
        gesture.active = false;
    }

    private static final class ActiveGesture {
        private final SideBackAnimationEffect.Session animation;
        /**
         * Read by the draw hook; cleared by cancel or by the finish callback, after which drawing
         * reverts to the original.
         */
        private boolean active = true;

        ActiveGesture(SideBackAnimationEffect.Session animation) {
            this.animation = animation;
        }

        void finish(View view, boolean backCommitted) {
            // The session decides when to run the callback; until it does, the entry stays mapped
            // and the draw hook keeps painting the animation.
            animation.finish(view, backCommitted, () -> SideBackAnimation.finish(view, this));
        }

        void cancel() {
            active = false;
            animation.cancel();
        }
    }
}
