/*
 * Checks that the module's hooks on the open-with resolver and the share chooser hide and order
 * rows by the saved rules. Each test clears the settings, starts remote sync and loads the module
 * for one package. It then calls BaseResolverHooker.filterResolve through XposedHost on three
 * rows, one viewer each of com.a, com.b and com.c. The open-with test also passes the filtered
 * list through the hooked BaseResolverAdapter.rebuildData and checks the final order. The share
 * test saves its rules straight into the settings and shows the chooser picking a profile by the
 * type of what is sent.
 */
package com.example.flymestatusbarsizer.feature.share;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.android.intentresolver.ChooserActivity;
import com.android.internal.app.ResolverActivity;
import com.android.internal.chooser.BaseResolverHooker;
import com.android.internal.chooser.adapter.BaseResolverAdapter;
import com.android.internal.chooser.bean.DisplayResolveInfo;
import com.example.flymestatusbarsizer.config.RemoteSettingsSync;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.ui.ResolverTargetsUiApi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.xposed.XposedHost;

/**
 * The resolver's vendor classes are test-source stand-ins; the module hooks them as it hooks the
 * host's, and each hooked member is called through the stand-in framework.
 */
@RunWith(RobolectricTestRunner.class)
public class ResolverTargetsHooksTest {

    /**
     * Runs both before and after each test.
     */
    @Before
    @After
    public void resetFramework() throws ReflectiveOperationException {
        XposedHost.reset();
        // The installer hooks each host class once per JVM, whose statics outlive a test.
        Field installed = ResolverTargetsHooks.class.getDeclaredField("INSTALLED");
        installed.setAccessible(true);
        ((Set<?>) installed.get(null)).clear();
    }

    @Test
    public void openWithRulesSavedInTheEditorHideAndOrderTheResolverRows() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.prefs(app).edit().clear().commit();
        RemoteSettingsSync.start(app);
        // Loads the module as the system package, the process that hosts ResolverActivity.
        XposedHost.loadModule(ResolverTargetsHooks.SYSTEM_PACKAGE);
        ResolverTargetsUiApi.Provider editor = ResolverTargetsUiApi.getProvider();
        editor.setEnabled(app, true);
        // The first list orders and the second hides, so com.c should lead and com.a should go.
        editor.saveRules(app, new ResolverTargetsUiApi.SavedState(
                ResolverTargetsUiApi.Rules.parse("com.c/.Viewer", "com.a/.Viewer"), Map.of()));

        // get() without create() gives an activity holding the intent with the viewed type,
        // without running its lifecycle.
        Activity resolver = Robolectric.buildActivity(ResolverActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://media/1"), "image/png")).get();
        List<DisplayResolveInfo> rows = rows();
        Object shown = XposedHost.invoke(filterResolve(), new BaseResolverHooker(resolver), rows);
        Method rebuildData = BaseResolverAdapter.class.getDeclaredMethod("rebuildData", List.class);
        // Traced: rows com.a, com.b, com.c; hiding com.a leaves com.b, com.c; com.c is listed
        // first in the order, so the result is com.c then com.b.
        assertEquals(List.of(rows.get(2), rows.get(1)),
                XposedHost.invoke(rebuildData, new BaseResolverAdapter(resolver), shown));
    }

    @Test
    public void theTypeOfWhatIsSharedPicksItsShareProfile() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // The same rules written straight as settings keys: the feature flag, com.a hidden by
        // default, and an IMAGE profile as JSON that hides com.b instead.
        SettingsStore.prefs(app).edit().clear()
                .putBoolean("share_targets_enabled", true)
                .putString("share_hidden_targets", "com.a/.Viewer")
                .putString("share_target_profiles", "{\"IMAGE\":{\"order\":\"\",\"hidden\":\"com.b/.Viewer\"}}")
                .commit();
        RemoteSettingsSync.start(app);
        // Loads the module for the chooser's package, unlike the open-with test.
        XposedHost.loadModule(ResolverTargetsHooks.PACKAGE);

        List<DisplayResolveInfo> rows = rows();
        Intent picture = new Intent(Intent.ACTION_SEND).setType("*/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/DCIM/cat.jpg"));
        assertEquals(List.of(rows.get(0), rows.get(2)), shared(picture, rows));
        assertEquals(List.of(rows.get(1), rows.get(2)),
                shared(new Intent(Intent.ACTION_SEND).setType("text/plain"), rows));
    }

    /**
     * The send is wrapped in a chooser intent as an app would send it, so the hook has to look
     * inside to the wrapped intent.
     */
    private static Object shared(Intent send, List<DisplayResolveInfo> rows) throws Throwable {
        Activity chooser = Robolectric.buildActivity(ChooserActivity.class, Intent.createChooser(send, null)).get();
        return XposedHost.invoke(filterResolve(), new BaseResolverHooker(chooser), rows);
    }

    /**
     * The hooked filter called on each set of rows.
     */
    private static Method filterResolve() throws NoSuchMethodException {
        return BaseResolverHooker.class.getDeclaredMethod("filterResolve", List.class);
    }

    /** The system's rows: one viewer each of com.a, com.b and com.c. */
    private static List<DisplayResolveInfo> rows() {
        List<DisplayResolveInfo> rows = new ArrayList<>();
        for (String packageName : List.of("com.a", "com.b", "com.c")) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Viewer";
            rows.add(new DisplayResolveInfo(info));
        }
        return rows;
    }
}
