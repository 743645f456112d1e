package com.example.flymestatusbarsizer.feature.notification.archive;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.example.flymestatusbarsizer.config.SettingsStore;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationArchiveListenerServiceTest {

    @Before
    public void freshArchive() throws Exception {
        resetStore();
    }

    /** The archive keeps one store per process; each test gets a new application and database. */
    public static void resetStore() throws Exception {
        java.lang.reflect.Field store = NotificationArchive.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
    }

    /** Posts as the system does once notification access is granted. */
    public static void post(NotificationArchiveListenerService service, String pkg, int id, String title, String text) {
        Notification notification = new Notification.Builder(service, "chat")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .build();
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, id, null, 10123, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /** The archive writes on its own thread; this waits until it holds the given number of rows. */
    public static void awaitRows(Application app, long rows) throws InterruptedException {
        for (int i = 0; i < 200 && NotificationArchive.count(app) < rows; i++) Thread.sleep(20);
        assertEquals(rows, NotificationArchive.count(app));
    }

    @Test
    public void aPostedNotificationIsStoredWithItsTitleAndText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.prefs(app).edit().putBoolean(NotificationArchive.PREF_ENABLED, true).commit();
        NotificationArchiveListenerService service =
                Robolectric.buildService(NotificationArchiveListenerService.class).create().get();

        post(service, "com.example.chat", 7, "小明", "晚上一起吃饭");
        awaitRows(app, 1);

        List<NotificationArchive.Row> rows = NotificationArchive.query(app, (String) null, null, "晚上一起吃饭", 10);
        assertEquals(1, rows.size());
        NotificationArchive.Row row = rows.get(0);
        assertEquals("post", row.eventType);
        assertEquals("com.example.chat", row.packageName);
        assertEquals("小明 · 晚上一起吃饭", row.payload);
    }
}
