/*
 * Checks the sizes and placement of the preview drawables for ringer vectors, Bluetooth icons and
 * battery packs. RecordingCanvas collects translate and scale calls into one matrix and notes
 * whether a path was drawn. Mapping a vector's viewport or a shell rectangle through that matrix
 * shows where it landed on the canvas. The vector XML is built in code from a viewport size and
 * path data.
 */
package com.example.flymestatusbarsizer.feature.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.example.flymestatusbarsizer.feature.battery.BatteryIconPack;
import com.example.flymestatusbarsizer.feature.battery.BatteryIconPainter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconMetricsTest {
    /**
     * A path filling the whole 24 x 24 viewport.
     */
    private static final String SQUARE = filled(24, 24);

    @Test
    public void ringerPreviewIsSignalBoxSizedAndCentredInWideTallAndEmptyBounds() {
        Context context = RuntimeEnvironment.getApplication();
        Drawable icon = RingerVectorXml.parse(SQUARE).newDrawable(context);
        // The preview's intrinsic height equals resolveSignalBoxHeight for the same context and
        // argument 1.
        assertEquals(IconMetrics.resolveSignalBoxHeight(context, 1), icon.getIntrinsicHeight());

        // In 200 x 100 bounds the square fits the 100 high side, so it is 100 x 100 and centred
        // from x 50 to 150; the next line is the same case turned on its side.
        assertEquals(new RectF(50, 0, 150, 100), drawnViewport(icon, 200, 100));
        assertEquals(new RectF(0, 50, 100, 150), drawnViewport(icon, 100, 200));
        // Zero-sized bounds draw no path, so drawnViewport returns its empty rect.
        assertTrue(drawnViewport(icon, 0, 0).isEmpty());
    }

    @Test
    public void wideViewportIsCentredInTheUnitSquare() {
        // A 24 x 12 viewport is half as tall as wide: in the unit square it spans the full width
        // and half the height, centred from 0.25 to 0.75.
        assertEquals(new RectF(0, 0.25f, 1, 0.75f), RingerVectorXml.parse(filled(24, 12)).iconDrawingBounds());
    }

    @Test
    public void bluetoothAndBatteryPreviewsTakeTheSizesTheirClassesGive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(IconMetrics.resolveSignalBoxHeight(context, 1), BluetoothIconLibrary.defaults()
                .newDrawable(context, BluetoothIconState.CONNECTED).getIntrinsicHeight());

        // A 30 x 15 shell inside a 40 x 20 viewport: a band 20 high takes it 40 wide.
        BatteryIconPack pack = BatteryIconPack.parse(new JSONObject().put("version", 2).put("name", "box")
                .put("shellXml", vector(40, 20, "M5,2H35V17H5z")).put("fillXml", vector(40, 20, "M6,3H30V16H6z"))
                .put("fillDirection", "left_to_right").put("textSize", 10).toString());
        assertEquals(40, BatteryIconPainter.measureWidth(pack, 20, false));
        RecordingCanvas canvas = new RecordingCanvas();
        // Draws into a 40 x 20 rect with the level at 50 and the remaining flags and colours
        // fixed.
        BatteryIconPainter.draw(pack, canvas, new Rect(0, 0, 40, 20), 50, false, false, false,
                Color.WHITE, Color.BLACK, false, 1, 0, 0, false, false);
        RectF shell = new RectF(5, 2, 35, 17);
        canvas.transform.mapRect(shell);
        Rect drawn = new Rect();
        shell.round(drawn);
        // Traced: the 30 x 15 shell scaled by 4/3 in both axes becomes 40 x 20, and shifted by its
        // 5, 2 corner it covers the whole rect.
        assertEquals(new Rect(0, 0, 40, 20), drawn);
    }

    /**
     * Draws a rectangle over the full viewport: right by its width, down by its height, back left,
     * then closed.
     */
    private static String filled(int width, int height) {
        return vector(width, height, "M0,0h" + width + "v" + height + "h-" + width + "z");
    }

    /**
     * Always declares 24dp by 24dp, with the given viewport and one white filled path.
     */
    private static String vector(int width, int height, String pathData) {
        return "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " android:width=\"24dp\" android:height=\"24dp\""
                + " android:viewportWidth=\"" + width + "\" android:viewportHeight=\"" + height + "\">"
                + "<path android:fillColor=\"#FFFFFFFF\" android:pathData=\"" + pathData + "\"/></vector>";
    }

    /** Where the 24 x 24 viewport lands on the canvas, or an empty rect when nothing is drawn. */
    private static RectF drawnViewport(Drawable icon, int width, int height) {
        icon.setBounds(0, 0, width, height);
        RecordingCanvas canvas = new RecordingCanvas();
        icon.draw(canvas);
        RectF viewport = new RectF();
        // Without a drawn path the rect stays at zero, which is empty.
        if (canvas.drawn) {
            viewport.set(0, 0, 24, 24);
            canvas.transform.mapRect(viewport);
        }
        return viewport;
    }

    /**
     * Records only translate and scale, pre-concatenated as Canvas applies them, so the matrix
     * maps drawing coordinates to canvas coordinates.
     */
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
            // Nothing is painted; the flag only records that a path was drawn.
            drawn = true;
        }
    }
}
