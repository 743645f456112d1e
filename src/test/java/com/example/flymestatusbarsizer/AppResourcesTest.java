/*
 * Runs under Robolectric against the application object and checks that the app's own resources
 * load: a drawable fetched through the generated R, and the manifest theme resolving attributes
 * defined by the Material library.
 */
package com.example.flymestatusbarsizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void projectDrawableLoadsThroughGeneratedR() {
        Context context = RuntimeEnvironment.getApplication();
        // Checks that the runtime package is the build's application id before any resource is
        // read by its R id.
        assertEquals(BuildConfig.APPLICATION_ID, context.getPackageName());
        Drawable back = context.getDrawable(R.drawable.ic_settings_back);
        assertNotNull(back);
        // A width of 48 shows the vector's own size came through, not just a non-null drawable.
        assertEquals(48, back.getIntrinsicWidth());
        assertEquals("ic_settings_back", context.getResources().getResourceEntryName(R.drawable.ic_settings_back));
    }

    @Test
    public void appThemeResolvesMaterialAttribute() {
        Context context = RuntimeEnvironment.getApplication();
        // Zero here would mean the manifest sets no application theme, and the wrapper below would
        // resolve nothing.
        int theme = context.getApplicationInfo().theme;
        assertNotEquals(0, theme);
        TypedValue value = new TypedValue();
        Context themed = new ContextThemeWrapper(context, theme);
        assertTrue(themed.getTheme().resolveAttribute(
                com.google.android.material.R.attr.colorPrimary, value, true));
        assertTrue(themed.getTheme().resolveAttribute(
                com.google.android.material.R.attr.materialAlertDialogTheme, value, true));
    }
}
