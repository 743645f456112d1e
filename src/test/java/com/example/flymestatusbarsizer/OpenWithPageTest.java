/*
 * Tests the 打开方式 page's target editor from start to finish. It registers three exported activities
 * that open content of any type with ACTION_VIEW, turns on the page's first switch and opens the
 * editor dialog. It then waits for the grid to list the three apps, hides one entry, moves another
 * to the top and saves. Last, it reads the saved rules back through ResolverTargetsUiApi's
 * provider, the same rules the module reads.
 */
package com.example.flymestatusbarsizer;

import static com.example.flymestatusbarsizer.GesturePageTest.tapRowButton;
import static com.example.flymestatusbarsizer.GesturePageTest.withText;
import static com.example.flymestatusbarsizer.MainActivityTest.find;
import static com.example.flymestatusbarsizer.MainActivityTest.open;
import static com.example.flymestatusbarsizer.MainActivityTest.pageContent;
import static com.example.flymestatusbarsizer.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;

import com.example.flymestatusbarsizer.ui.ResolverTargetsUiApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OpenWithPageTest {

    @Test
    public void targetsEditorHidesAndReordersAndSavesTheRulesTheModuleReads() throws Exception {
        MainActivity activity = start();
        // Three apps that open any content.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        for (String app : new String[]{"viewer.a", "viewer.b", "viewer.c"}) {
            ActivityInfo activityInfo = new ActivityInfo();
            activityInfo.packageName = app;
            activityInfo.name = app + ".Open";
            activityInfo.exported = true;
            packages.addOrUpdateActivity(activityInfo);
            ComponentName component = new ComponentName(app, app + ".Open");
            // The filter (view, default category, content scheme, any type) makes each app a
            // candidate for content of any type.
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("content");
            filter.addDataType("*/*");
            packages.addIntentFilterForActivity(component, filter);
        }
        open(activity, "打开方式");
        // Turning on the first switch is what isEnabled confirms at the end.
        find(pageContent(activity), Switch.class).get(0).performClick();
        tapRowButton(pageContent(activity), "入口与排序");
        View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        GridView list = find(editor, GridView.class).get(0);
        // The scan runs on its own thread and hands the catalog to the main looper.
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s, idling the main looper every 10 ms so the catalog posted by the
        // scan thread reaches the adapter.
        while (list.getAdapter().getCount() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, list.getAdapter().getCount());

        // getView with no view to reuse builds a fresh item view, and clicking it selects that
        // entry for the action text that follows. Going by the assertions, the second tap at index
        // 1 lands on viewer.c and moves it to the top, while viewer.b, now hidden, ends up last.
        list.getAdapter().getView(1, null, list).performClick();
        withText(editor, "隐藏此入口").performClick();
        list.getAdapter().getView(1, null, list).performClick();
        withText(editor, "移到顶部").performClick();
        // The save control has only an icon, so it is found by its content description.
        for (ImageView button : find(editor, ImageView.class)) {
            if ("保存所有类型的修改".contentEquals(String.valueOf(button.getContentDescription()))) button.performClick();
        }

        // Saved targets are keyed as package/class strings, and order and hidden are checked on
        // the default rules.
        ResolverTargetsUiApi.Rules rules = ResolverTargetsUiApi.getProvider().loadRules(activity).defaultRules;
        assertEquals(List.of("viewer.c/viewer.c.Open", "viewer.a/viewer.a.Open", "viewer.b/viewer.b.Open"), rules.order);
        assertEquals(Set.of("viewer.b/viewer.b.Open"), rules.hidden);
        assertTrue(ResolverTargetsUiApi.getProvider().isEnabled(activity));
    }
}
