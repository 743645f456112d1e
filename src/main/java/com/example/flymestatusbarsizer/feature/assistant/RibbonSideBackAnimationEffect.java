package com.example.flymestatusbarsizer.feature.assistant;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dark ribbon that bulges out of the screen edge under the finger, with a back chevron that
 * shows once the bulge is full; on release the ribbon sinks back into the edge.
 */
final class RibbonSideBackAnimationEffect implements SideBackAnimationEffect {
    @Override
    public Session start(View view, MotionEvent event) {
        return new RibbonSession(view, event);
    }

    private static final class RibbonSession extends EdgePullSession {
        private final Paint ribbon = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint chevron = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        RibbonSession(View view, MotionEvent down) {
            // The edge the finger started nearer to is the edge the ribbon grows from.
            super(view, down);
            ribbon.setColor(0xB3000000);
            chevron.setColor(Color.WHITE);
            chevron.setStyle(Paint.Style.STROKE);
            chevron.setStrokeCap(Paint.Cap.ROUND);
            chevron.setStrokeJoin(Paint.Join.ROUND);
            chevron.setStrokeWidth(2.5f * density);
        }

        @Override
        public void draw(View view, Canvas canvas) {
            // The bulge follows a third of the pull, up to 32 dp, over a 240 dp tall ribbon.
            float bulge = Math.min(pull / 3f, 32f * density) * exitFraction;
            if (bulge <= 0f) {
                return;
            }
            float edge = fromLeft ? 0f : view.getWidth();
            float sign = fromLeft ? 1f : -1f;
            float half = 120f * density;
            path.reset();
            path.moveTo(edge, y - half);
            path.cubicTo(edge, y - half / 2f, edge + sign * bulge, y - half / 3f, edge + sign * bulge, y);
            path.cubicTo(edge + sign * bulge, y + half / 3f, edge, y + half / 2f, edge, y + half);
            path.close();
            canvas.drawPath(path, ribbon);
            // The chevron fades in over the second half of the bulge.
            float shown = Math.max(0f, Math.min(1f, bulge / (16f * density) - 1f));
            if (shown > 0f) {
                float size = 6f * density;
                float tip = edge + sign * (bulge / 2f - size / 2f);
                chevron.setAlpha(Math.round(255 * shown));
                canvas.drawLine(tip + sign * size, y - size, tip, y, chevron);
                canvas.drawLine(tip, y, tip + sign * size, y + size, chevron);
            }
        }
    }
}
