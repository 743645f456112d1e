/*
 * Checks that the system-server hook on the resolver query applies open-with rules that the editor
 * saves after the module has loaded. The test loads the module for the system process and saves
 * default and IMAGE rules through the editor's provider. It finds the hooked query among
 * XposedHost's hooked members and adds an innermost interceptor that returns three fixed targets.
 * Queries then run through the whole hook chain under two calling uids, and the rules show in the
 * result only when the caller is not the test's own uid.
 */
package com.example.flymestatusbarsizer.feature.resolver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.config.RemoteSettingsSync;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.ui.ResolverTargetsUiApi;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import standin.xposed.XposedHost;

@RunWith(RobolectricTestRunner.class)
public class ResolverQueryHooksTest {

    /**
     * Runs both before and after each test, so hooks and loaded modules from one test never reach
     * the next.
     */
    @Before
    @After
    public void resetFramework() {
        XposedHost.reset();
    }

    @Test
    public void openWithRulesSavedInTheEditorFilterTheSystemResolverQuery() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.prefs(app).edit().clear().commit();
        RemoteSettingsSync.start(app);
        // The module instance is kept because the test adds its own interceptor to the hooked
        // query through it.
        FlymeStatusBarSizer module = (FlymeStatusBarSizer) XposedHost.loadModule("system").get(0);
        // The editor saves after the module started: the default rules hide one viewer, images hide
        // another instead.
        ResolverTargetsUiApi.Provider editor = ResolverTargetsUiApi.getProvider();
        editor.setEnabled(app, true);
        editor.saveRules(app, new ResolverTargetsUiApi.SavedState(
                ResolverTargetsUiApi.Rules.parse("", "com.a/.Viewer"),
                Map.of("IMAGE", ResolverTargetsUiApi.Rules.parse("", "com.b/.Viewer"))));

        // Stays null if no hooked member has this name; if several do, the last one found wins.
        Executable query = null;
        for (Executable hooked : XposedHost.hooked()) {
            if (hooked.getName().equals("queryIntentActivitiesInternal")) query = hooked;
        }
        // ComputerEngine's own lookup needs a running package manager service, so the innermost
        // interceptor stands in for it and answers with the system's list.
        module.hook(query).intercept(chain -> new ArrayList<>(List.of(
                target("com.a", "com.a.Viewer"), target("com.b", "com.b.Viewer"), target("com.c", "com.c.Viewer"))));

        // A uid one above the test's own makes the query look as if it came from another process,
        // the case the rules are applied to.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        // For image/png the IMAGE profile hides com.b, so com.a and com.c remain; text/plain has
        // no profile and falls to the default rules, which hide com.a.
        assertEquals(List.of("com.a/com.a.Viewer", "com.c/com.c.Viewer"), query(query, "image/png"));
        assertEquals(List.of("com.b/com.b.Viewer", "com.c/com.c.Viewer"), query(query, "text/plain"));
        // The system server's own queries, such as resolving a start, keep every target.
        ShadowBinder.setCallingUid(Process.myUid());
        assertEquals(3, query(query, "image/png").size());
    }

    /**
     * Invokes the hooked query with a view intent of the given MIME type, also passed as the
     * resolved type, and returns each result as package/class.
     */
    private static List<String> query(Executable query, String type) throws Throwable {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/1"), type);
        List<String> components = new ArrayList<>();
        for (Object info : (List<?>) XposedHost.invoke(
                query, null, view, type, 0L, 0L, Process.myUid(), 0, 0, false, false)) {
            ActivityInfo activity = ((ResolveInfo) info).activityInfo;
            components.add(activity.packageName + "/" + activity.name);
        }
        return components;
    }

    /**
     * Only the package and class name are set, since those are what the rules match on.
     */
    private static ResolveInfo target(String packageName, String className) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        return info;
    }
}
