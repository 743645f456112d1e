/*
 * Drives the app's notification archive page through MainActivity under Robolectric. Notifications
 * reach the archive through NotificationArchiveListenerService.onNotificationPosted, and the
 * archive stores them on its own thread. The page queries on another thread and hands rows to the
 * main looper, so awaitRows polls the store and await polls the views. Views are found by walking
 * the page content and matching their text, so the tests rely on the page's labels and row layout.
 * The tests cover the empty state, the recording switch and access row, filters, paging, export
 * through the file provider and the fallback texts.
 */
package com.example.flymestatusbarsizer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.notification.archive.NotificationArchive;
import com.example.flymestatusbarsizer.feature.notification.archive.NotificationArchiveListenerService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.xposed.XposedHost;

@RunWith(RobolectricTestRunner.class)
public class NotificationArchivePageTest {
    private Application app;
    /**
     * Created in each setup and called directly, without being bound by the system.
     */
    private NotificationArchiveListenerService service;

    @Before
    public void freshArchive() throws Exception {
        // The archive keeps one store per process; each test gets a new application and database.
        java.lang.reflect.Field store = NotificationArchive.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate, so it can take posts at once.
        service = Robolectric.buildService(NotificationArchiveListenerService.class).create().get();
    }

    @After
    public void stopFramework() {
        XposedHost.reset();
    }

    /** Posts as the system does once notification access is granted. */
    private static void post(NotificationArchiveListenerService service, String pkg, int id, String title, String text) {
        Notification notification = new Notification.Builder(service, "chat")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .build();
        // Builds the posted notification with the package as both package and op package, uid
        // 10123, no tag and the current time as post time.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, id, null, 10123, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /** The archive writes on its own thread; this waits until it holds the given number of rows. */
    private static void awaitRows(Application app, long rows) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about four seconds, then asserts the exact count, so
        // extra rows fail as well as missing ones.
        for (int i = 0; i < 200 && NotificationArchive.count(app) < rows; i++) Thread.sleep(20);
        assertEquals(rows, NotificationArchive.count(app));
    }

    private void enableArchive() {
        // commit writes before returning, so recording is on before any post or page load that
        // follows.
        SettingsStore.prefs(app).edit().putBoolean(NotificationArchive.PREF_ENABLED, true).commit();
    }

    /** Starts the app and opens the archive from the home list. */
    private static MainActivity openArchive(ActivityController<MainActivity> controller) {
        // setup() runs create, start and resume, so the home list is built before it is searched.
        MainActivity activity = controller.setup().get();
        LinearLayout home = activity.findViewById(R.id.page_content);
        for (int i = 0; i < home.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) home.getChildAt(i);
            // Assumes each home row is a ViewGroup whose first child is its title TextView; the
            // row with the archive label is clicked.
            if ("通知归档".contentEquals(((TextView) row.getChildAt(0)).getText())) row.performClick();
        }
        return activity;
    }

    /** The page queries on its own thread and hands the rows over on the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds, idling the main looper each round so rows
        // handed over from the query thread reach the views.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth first with the root before its children, so results follow the view tree's order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(find(group.getChildAt(i), type));
        }
        return found;
    }

    /** Each listed row is a check box beside its app · time line and its summary. */
    private static List<String> listed(MainActivity activity) {
        List<String> summaries = new ArrayList<>();
        for (CheckBox box : find(activity.findViewById(R.id.page_content), CheckBox.class)) {
            // The check box's parent holds the info group as its second child, whose second child
            // is the summary line.
            ViewGroup info = (ViewGroup) ((ViewGroup) box.getParent()).getChildAt(1);
            summaries.add(((TextView) info.getChildAt(1)).getText().toString());
        }
        return summaries;
    }

    private static TextView text(MainActivity activity, String value) {
        for (TextView view : find(activity.findViewById(R.id.page_content), TextView.class)) {
            // contentEquals compares the text as characters, whatever CharSequence type the view
            // holds; check boxes, switches and edit texts are matched too, since they are
            // TextViews.
            if (value.contentEquals(view.getText())) return view;
        }
        // null lets callers wait for a label to appear or to go away.
        return null;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void anEmptyArchiveSaysSoAndANewNotificationIsListedOnReturn() throws Exception {
        enableArchive();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = openArchive(controller);
        // Waits for the empty-list message before any notification is posted.
        await(() -> text(activity, "没有符合条件的通知") != null);

        post(service, "com.example.chat", 1, "小明", "晚上一起吃饭");
        awaitRows(app, 1);
        // Pausing and resuming makes the page query again, which is how the new row shows without
        // reopening the page.
        controller.pause().resume();
        await(() -> listed(activity).equals(List.of("小明 · 晚上一起吃饭")));
        // The counter line shows one match and none selected.
        assertNotNull(text(activity, "匹配 1 条 · 已选 0 条"));
    }

    @Test
    public void theGateRowsSwitchRecordingAndShowNotificationAccess() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = openArchive(controller);
        post(service, "com.example.chat", 1, "小明", "晚上一起吃饭");
        // The archive is off by default, so this post is not stored.
        assertEquals(0, NotificationArchive.count(app));

        Switch recording = find(activity.findViewById(R.id.page_content), Switch.class).get(0);
        ((View) recording.getParent()).performClick();
        post(service, "com.example.chat", 2, "小红", "明天见");
        awaitRows(app, 1);

        // No listener is named in the secure setting yet, so the access row shows the not-granted
        // text.
        assertNotNull(text(activity, "未授权，无法收到通知"));
        text(activity, "设置").performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Grants access as the system does, by naming this app's listener component in
        // enabled_notification_listeners; resuming makes the page read it again.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationArchiveListenerService.class.getName());
        controller.pause().resume();
        assertNotNull(text(activity, "已授权"));
    }

    @Test
    public void filtersNarrowTheListByAppKeywordAndDate() throws Exception {
        enableArchive();
        post(service, "com.example.chat", 1, "小明", "晚上一起吃饭");
        post(service, "com.example.chat", 2, "小红", "明天见");
        post(service, "com.example.mail", 3, "账单", "本月账单已出");
        awaitRows(app, 3);
        MainActivity activity = openArchive(Robolectric.buildActivity(MainActivity.class));
        await(() -> listed(activity).size() == 3);

        text(activity, "全部应用").performClick();
        AlertDialog apps = latestDialog();
        // Checks the first app in the dialog and confirms; the mail row goes and the two chat rows
        // remain.
        apps.getListView().performItemClick(null, 0, 0);
        apps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> listed(activity).size() == 2);
        assertFalse(listed(activity).contains("账单 · 本月账单已出"));

        // The first edit text on the page is the keyword box, and the search action applies it.
        EditText keyword = find(activity.findViewById(R.id.page_content), EditText.class).get(0);
        keyword.setText("明天见");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> listed(activity).equals(List.of("小红 · 明天见")));

        text(activity, "今天").performClick();
        // The date chip opens a list whose third item leads on to a date picker.
        latestDialog().getListView().performItemClick(null, 2, 2);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Every post is from now, so a date in 2020 matches nothing, and the chip then shows the
        // picked date.
        await(() -> text(activity, "没有符合条件的通知") != null);
        assertNotNull(text(activity, "2020-01-01"));
    }

    /** A second tap on the load-more chip before the next page arrives loads that page once. */
    @Test
    public void loadMoreTappedTwiceListsTheNextPageOnce() throws Exception {
        enableArchive();
        // The archive's queue holds a few dozen posts, so they go in steps the writer keeps up with.
        for (int id = 1; id <= 201; id++) {
            post(service, "com.example.chat", id, "消息" + id, "内容");
            if (id % 20 == 0 || id == 201) awaitRows(app, id);
        }
        MainActivity activity = openArchive(Robolectric.buildActivity(MainActivity.class));
        // The first page holds 200 rows, so the 201st needs load more.
        await(() -> listed(activity).size() == 200);

        TextView more = text(activity, "加载更多");
        more.performClick();
        // The second tap lands before the first tap's page has arrived.
        more.performClick();
        await(() -> text(activity, "加载更多") == null && listed(activity).size() >= 201);
        // After the chip is gone, this pause and idle let a second load finish if one was started,
        // so the exact count below catches a page listed twice.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(201, listed(activity).size());
    }

    @Test
    public void selectedRowsAreExportedAsJsonThroughTheFileProviderShare() throws Exception {
        enableArchive();
        post(service, "com.example.chat", 1, "小明", "晚上一起吃饭");
        post(service, "com.example.mail", 2, "账单", "本月账单已出");
        awaitRows(app, 2);
        MainActivity activity = openArchive(Robolectric.buildActivity(MainActivity.class));
        await(() -> listed(activity).size() == 2);

        // Check boxes and summaries are found in the same tree order, so the summary's index picks
        // the mail row's box.
        CheckBox mail = find(activity.findViewById(R.id.page_content), CheckBox.class).get(
                listed(activity).indexOf("账单 · 本月账单已出"));
        ((View) mail.getParent()).performClick();
        text(activity, "导出并分享").performClick();
        Intent[] started = new Intent[1];
        // The array carries the intent across calls of the lambda; the assignment inside the
        // condition keeps the first started activity found.
        await(() -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/json", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared uri must come from the app's own file provider.
        assertEquals("com.fiyme.statusbarsizer.fileprovider", uri.getAuthority());
        // The provider answers for the shared uri with the file it names under cache/exports.
        String name;
        // The provider's display name column gives the file's name under cache/exports.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        }
        String json = new String(Files.readAllBytes(new File(app.getCacheDir(), "exports/" + name).toPath()),
                StandardCharsets.UTF_8);
        JSONArray items = new JSONArray(json);
        // Only the selected mail row is exported, with its package as name and its title and text
        // as title and content.
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals("com.example.mail", item.getString("name"));
        assertEquals("账单", item.getString("title"));
        assertEquals("本月账单已出", item.getString("content"));
    }

    @Test
    public void summaryAndExportTextsFallBackWhereANotificationLacksFields() throws Exception {
        enableArchive();
        // Has a title and big text but no content text.
        Notification bigTextOnly = new Notification.Builder(app, "mail")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("账单")
                .setStyle(new Notification.BigTextStyle().bigText("本月账单已出"))
                .build();
        service.onNotificationPosted(new StatusBarNotification("com.example.mail", "com.example.mail", 1, null,
                10123, 0, bigTextOnly, Process.myUserHandle(), null, System.currentTimeMillis()));
        post(service, "com.example.chat", 2, "小明", "晚上一起吃饭");
        // Posts with an empty title and an empty text.
        post(service, "com.example.note", 3, "", "");
        awaitRows(app, 3);
        Map<String, NotificationArchive.Row> rows = new HashMap<>();
        // Fetches every row with no filter and a limit of 10; each package posted once, so the map
        // holds one row per package.
        for (NotificationArchive.Row row : NotificationArchive.query(app, (String) null, null, null, 10)) {
            rows.put(row.packageName, row);
        }

        NotificationArchive.Row mail = rows.get("com.example.mail");
        NotificationArchivePageController.DetailInfo detail =
                NotificationArchivePageController.extractDetailInfo(mail, NotificationArchive.detail(app, mail.id));
        assertEquals("账单", detail.title);
        assertEquals("本月账单已出", detail.text);
        assertEquals(mail.time, detail.time);
        // Without the stored payload the summary text is split into title and text.
        NotificationArchive.Row chat = rows.get("com.example.chat");
        detail = NotificationArchivePageController.extractDetailInfo(chat, chat.summary);
        assertEquals("小明", detail.title);
        assertEquals("晚上一起吃饭", detail.text);
        // A notification without title or text is listed by its event.
        assertEquals("新增", NotificationArchivePageController.extractSummary(rows.get("com.example.note")));
    }
}
