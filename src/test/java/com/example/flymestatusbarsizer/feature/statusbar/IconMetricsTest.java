package com.example.flymestatusbarsizer.feature.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconMetricsTest {
    private static final String SQUARE = filled(24, 24);

    @Test
    public void ringerPreviewIsSignalBoxSizedAndCentredInWideTallAndEmptyBounds() {
        Context context = RuntimeEnvironment.getApplication();
        Drawable icon = RingerVectorXml.parse(SQUARE).newDrawable(context);
        assertEquals(IconMetrics.resolveSignalBoxHeight(context, 1), icon.getIntrinsicHeight());

        assertEquals(new RectF(50, 0, 150, 100), drawnViewport(icon, 200, 100));
        assertEquals(new RectF(0, 50, 100, 150), drawnViewport(icon, 100, 200));
        assertTrue(drawnViewport(icon, 0, 0).isEmpty());
    }

    @Test
    public void wideViewportIsCentredInTheUnitSquare() {
        assertEquals(new RectF(0, 0.25f, 1, 0.75f), RingerVectorXml.parse(filled(24, 12)).iconDrawingBounds());
    }

    private static String filled(int width, int height) {
        return "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " android:width=\"24dp\" android:height=\"24dp\""
                + " android:viewportWidth=\"" + width + "\" android:viewportHeight=\"" + height + "\">"
                + "<path android:fillColor=\"#FFFFFFFF\" android:pathData=\"M0,0h" + width + "v" + height
                + "h-" + width + "z\"/></vector>";
    }

    /** Where the 24 x 24 viewport lands on the canvas, or an empty rect when nothing is drawn. */
    private static RectF drawnViewport(Drawable icon, int width, int height) {
        icon.setBounds(0, 0, width, height);
        RecordingCanvas canvas = new RecordingCanvas();
        icon.draw(canvas);
        RectF viewport = new RectF();
        if (canvas.drawn) {
            viewport.set(0, 0, 24, 24);
            canvas.transform.mapRect(viewport);
        }
        return viewport;
    }

    private static final class RecordingCanvas extends Canvas {
        final Matrix transform = new Matrix();
        boolean drawn;

        @Override
        public void translate(float dx, float dy) {
            transform.preTranslate(dx, dy);
        }

        @Override
        public void scale(float sx, float sy) {
            transform.preScale(sx, sy);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            drawn = true;
        }
    }
}
