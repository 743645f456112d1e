/*
 * Checks that the notification rule hooks, loaded into the system process through XposedHost,
 * reject posts that match a saved block rule while the rules switch is on. It also checks that a
 * post goes through once the switch is off. The test finds the hooked checkDisqualifyingFeatures
 * method and puts an innermost interceptor under the module's hooks. It then invokes the method
 * with NotificationRecord objects built from a package name and a title. The shadow class lets
 * those records be built without platform services.
 */
package com.example.flymestatusbarsizer.feature.notification;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.config.RemoteSettingsSync;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.notification.NotificationRules.Action;
import com.example.flymestatusbarsizer.feature.notification.NotificationRules.Rule;

import com.android.server.notification.NotificationRecord;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import standin.xposed.XposedHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationRuleHooksTest.ShadowNotificationRecord.class)
public class NotificationRuleHooksTest {

    @Before
    @After
    public void resetFramework() {
        XposedHost.reset();
    }

    @Test
    public void blockRulesRejectMatchingPostsInSystemServerWhileSwitchedOn() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first leaves the rules switch as the only setting in effect.
        SettingsStore.prefs(app).edit().clear().putBoolean("notification_rules_enabled", true).commit();
        RemoteSettingsSync.start(app);
        // One rule matches by package. The other blocks "You win a prize" from com.mail, so its
        // "Win" is matched within the title and case-insensitively.
        NotificationRules.save(app, List.of(new Rule(Action.BLOCK, "com.spam", null, null, null, null),
                new Rule(Action.BLOCK, null, null, "Win", null, null)));
        FlymeStatusBarSizer module = (FlymeStatusBarSizer) XposedHost.loadModule("system").get(0);

        Executable check = null;
        // If several hooked methods share the name, the last one listed is used.
        for (Executable hooked : XposedHost.hooked()) {
            if (hooked.getName().equals("checkDisqualifyingFeatures")) check = hooked;
        }
        // The platform's own checks need a running notification service: the innermost interceptor
        // stands in for them and allows every post.
        module.hook(check).intercept(chain -> true);

        List<Object> posts = new ArrayList<>();
        for (String[] post : new String[][] {{"com.spam", "Hello"}, {"com.mail", "You win a prize"},
                {"com.mail", "Lunch"}}) {
            posts.add(post(app, check, post[0], post[1]));
        }
        // A false result rejects the post. The com.spam post falls to the package rule, the prize
        // post to the title rule, and only Lunch gets through.
        assertEquals(List.of(false, false, true), posts);

        SettingsStore.prefs(app).edit().putBoolean("notification_rules_enabled", false).commit();
        // Turning the switch off and notifying lets a post that would match both rules through.
        // This shows the hook reads the switch at post time, not at load.
        SettingsStore.notifyChanged(app);
        assertEquals(true, post(app, check, "com.spam", "You win"));
    }

    private static Object post(Application app, Executable check, String packageName, String title)
            throws Throwable {
        NotificationChannel channel = new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT);
        Notification notification = new Notification.Builder(app, "news")
                .setContentTitle(title).setSmallIcon(android.R.drawable.star_on).build();
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, 1, null,
                Process.myUid(), 0, notification, UserHandle.CURRENT, null, System.currentTimeMillis());
        NotificationRecord record = new NotificationRecord(app, sbn, channel);
        // The record goes in as the fifth argument. The result comes back as Object holding the
        // chain's boolean, which is what the list comparison above relies on.
        return XposedHost.invoke(check, null, 0, Process.myUid(), 1, null, record, false, false);
    }

    /**
     * The platform's record asks the package manager service for the app's target SDK; only its
     * notification is read here.
     */
    @Implements(className = "com.android.server.notification.NotificationRecord", isInAndroidSdk = false)
    public static class ShadowNotificationRecord {
        @RealObject private Object record;

        @Implementation
        protected void __constructor__(Context context, StatusBarNotification sbn, NotificationChannel channel) {
            // Only sbn is set, so any record method that needs the context or the channel finds
            // them unset.
            ReflectionHelpers.setField(record, "sbn", sbn);
        }
    }
}
