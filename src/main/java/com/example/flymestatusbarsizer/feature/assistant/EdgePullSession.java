package com.example.flymestatusbarsizer.feature.assistant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The pull that both back effects draw: how far the finger has come in from the edge it started
 * nearer to, and the exit animation that shrinks the drawing away once, after release.
 */
abstract class EdgePullSession implements SideBackAnimationEffect.Session {
    protected final float density;
    protected final boolean fromLeft;
    private final float touchSlop;
    private final float startX;
    protected float pull;
    protected float y;
    protected float exitFraction = 1f;
    private boolean started;
    private boolean finishing;
    private boolean cancelled;
    private ValueAnimator exit;

    EdgePullSession(View view, MotionEvent down) {
        density = view.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        fromLeft = down.getX() < view.getWidth() / 2f;
        startX = down.getX();
        y = down.getY();
    }

    @Override
    public boolean hasStarted() {
        return started;
    }

    @Override
    public void move(View view, MotionEvent event) {
        if (finishing) {
            return;
        }
        pull = Math.max(0f, (event.getX() - startX) * (fromLeft ? 1f : -1f));
        y = event.getY();
        started |= pull > touchSlop;
        view.invalidate();
    }

    @Override
    public void finish(View view, boolean backCommitted, Runnable onFinished) {
        // A second pointer and the following up both finish the gesture; only the first one
        // counts.
        if (finishing) {
            return;
        }
        finishing = true;
        if (!started) {
            onFinished.run();
            return;
        }
        exit = ValueAnimator.ofFloat(1f, 0f).setDuration(backCommitted ? 160 : 240);
        exit.addUpdateListener(animation -> {
            exitFraction = (float) animation.getAnimatedValue();
            view.invalidate();
        });
        exit.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    onFinished.run();
                }
            }
        });
        exit.start();
    }

    @Override
    public void cancel() {
        finishing = true;
        cancelled = true;
        if (exit != null) {
            exit.cancel();
        }
    }
}
