package com.example.flymestatusbarsizer.feature.onehanded;

import static com.example.flymestatusbarsizer.feature.assistant.SideGestureTest.TaskService.ROOT_TASKS;
import static com.example.flymestatusbarsizer.feature.assistant.SideGestureTest.TaskService.rootTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.android.systemui.SystemUIApplication;
import com.example.flymestatusbarsizer.config.RemoteSettingsSync;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.assistant.SideGestureTest;
import com.example.flymestatusbarsizer.feature.ime.ImeWindowModeBridge;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import flyme.view.WindowManagerExt;
import standin.xposed.XposedHost;

/** Links opened in the app, answered by the receiver the module registers when SystemUI starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SideGestureTest.TaskService.class)
public class WorkspaceDeepLinkActivityTest {
    private Application app;
    private SystemUIApplication systemUi;

    @Before
    public void startSystemUi() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        XposedHost.reset();
        // The statics of the JVM outlive each process a test starts; a new SystemUI starts without them.
        ReflectionHelpers.setStaticField(WindowManagerExt.class, "instance", null);
        ReflectionHelpers.setStaticField(ImeWindowModeBridge.class, "receiverRegistered", false);
        ROOT_TASKS.clear();
        ROOT_TASKS.add(rootTask(41, "com.example.notes"));
        ROOT_TASKS.add(rootTask(42, "com.example.mail"));
        SettingsStore.prefs(app).edit().clear().commit();
        RemoteSettingsSync.start(app);
        XposedHost.loadModule("com.android.systemui");
        systemUi = new SystemUIApplication(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.android.systemui";
            }
        });
        XposedHost.invoke(SystemUIApplication.class.getDeclaredMethod("onCreate"), systemUi);
    }

    @After
    public void stopFramework() {
        XposedHost.reset();
    }

    @Test
    public void aLinkMovesItsPackagesTaskToASideMiniWindowAndFinishes() {
        WorkspaceDeepLinkActivity activity = open("package:com.example.mail");
        assertTrue(activity.isFinishing());
        assertEquals(11, WindowManagerExt.getInstance(systemUi).getVirtualWindowingModeByTask(0, 42));
        assertEquals(0, WindowManagerExt.getInstance(systemUi).getVirtualWindowingModeByTask(0, 41));
    }

    /** With no mini window and no task of the package, the focused fullscreen task moves. */
    @Test
    public void aLinkNamingAPackageWithoutATaskMovesTheFocusedTask() {
        open("package:com.example.absent");
        assertEquals(11, WindowManagerExt.getInstance(systemUi).getVirtualWindowingModeByTask(0, 41));
    }

    /**
     * Opens the activity with the link and hands its broadcast to SystemUI's receivers. The host tells
     * a receiver the sender's package, which the module's receiver checks; Robolectric delivers it
     * without one, so the receiver ignores that delivery and the test delivers the broadcast again in
     * the host's place, with the app's package as the sender.
     */
    private WorkspaceDeepLinkActivity open(String link) {
        WorkspaceDeepLinkActivity activity = Robolectric.buildActivity(WorkspaceDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, WindowManagerExt.getInstance(systemUi).getVirtualWindowingModeByTask(0, 41)
                + WindowManagerExt.getInstance(systemUi).getVirtualWindowingModeByTask(0, 42));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.android.systemui", sent.get(0).getPackage());
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(sent.get(0));
        assertEquals(1, receivers.size());
        receivers.get(0).setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 1, false, false,
                false, null, 0, 0, Process.myUid(), app.getPackageName()));
        receivers.get(0).onReceive(systemUi, sent.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }
}
