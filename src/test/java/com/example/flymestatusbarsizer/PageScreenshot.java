package com.example.flymestatusbarsizer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Not one of the tests (its name keeps it out of the default run): starts the settings app, opens the
 * home entry named by -Dpage (the home list when empty) and writes the window to target/page-NAME.png.
 * Run: mvn -B test -Dtest=PageScreenshot -Dpage=时间与网速
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class PageScreenshot {

    @Test
    public void writePng() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page = System.getProperty("page", "");
        if (!page.isEmpty()) {
            LinearLayout home = activity.findViewById(R.id.page_content);
            for (int i = 0; i < home.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) home.getChildAt(i);
                if (((TextView) row.getChildAt(0)).getText().toString().equals(page)) row.performClick();
            }
        }
        // The module status page shows its snapshot 1.5 s after it asks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "page-" + (page.isEmpty() ? "home" : page) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }
}
