package com.example.flymestatusbarsizer.feature.assistant;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.example.flymestatusbarsizer.config.ModuleConfig;

/**
 * A round arrow button that floats in from the edge beside the finger. It fills as the swipe
 * nears the side gesture's trigger distance; on release it shrinks away.
 */
final class FloatingBackArrowEffect implements SideBackAnimationEffect {
    private final ModuleConfig config;

    FloatingBackArrowEffect(ModuleConfig config) {
        this.config = config;
    }

    @Override
    public Session start(View view, MotionEvent event) {
        return new ArrowSession(view, event, config.sideGestureDistanceDp);
    }

    private static final class ArrowSession extends EdgePullSession {
        private final float triggerDistance;
        private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arrow = new Paint(Paint.ANTI_ALIAS_FLAG);

        ArrowSession(View view, MotionEvent down, int triggerDistanceDp) {
            super(view, down);
            // A zero distance would fill the arrow at once; one dp keeps the ratio finite.
            triggerDistance = Math.max(1, triggerDistanceDp) * density;
            arrow.setColor(Color.WHITE);
            arrow.setStyle(Paint.Style.STROKE);
            arrow.setStrokeCap(Paint.Cap.ROUND);
            arrow.setStrokeWidth(2.5f * density);
        }

        @Override
        public void draw(View view, Canvas canvas) {
            float progress = Math.min(1f, pull / triggerDistance);
            float scale = progress * exitFraction;
            if (scale <= 0f) {
                return;
            }
            // The button travels up to 40 dp in from the edge, with a 20 dp radius at full size.
            float sign = fromLeft ? 1f : -1f;
            float radius = 20f * density * scale;
            float centerX = (fromLeft ? 0f : view.getWidth()) + sign * (8f * density + 40f * density * progress);
            // Grey while the swipe is short of the trigger distance, blue once it reaches it.
            circle.setColor(progress >= 1f ? 0xE63F8CFF : 0xCC444444);
            circle.setAlpha(Math.round(circle.getAlpha() * exitFraction));
            canvas.drawCircle(centerX, y, radius, circle);
            float size = radius * 0.4f;
            arrow.setAlpha(Math.round(255 * exitFraction));
            canvas.drawLine(centerX + sign * size / 2f, y - size, centerX - sign * size / 2f, y, arrow);
            canvas.drawLine(centerX - sign * size / 2f, y, centerX + sign * size / 2f, y + size, arrow);
        }
    }
}
