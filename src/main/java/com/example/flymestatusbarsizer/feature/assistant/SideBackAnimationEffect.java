/*
 * Contract for a back-swipe animation. start builds a per-swipe session from the down event, and
 * the session then receives moves and draws. It ends through finish with a completion callback, or
 * through cancel.
 */
package com.example.flymestatusbarsizer.feature.assistant;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

interface SideBackAnimationEffect {
    Session start(View view, MotionEvent event);

    interface Session {
        boolean hasStarted();

        void move(View view, MotionEvent event);

        void draw(View view, Canvas canvas);

        void finish(View view, boolean backCommitted, Runnable onFinished);

        void cancel();
    }
}
