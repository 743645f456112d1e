/*
 * Drives the editors' online icon library dialogs under Robolectric against a local
 * OnlineIconLibraryServer. Each test gets a fresh server and MainActivity, with the
 * "online_icon_library" preference base_url pointing at the server, so every request a test makes
 * reaches that server. A test opens an editor's settings row, taps its online entry, then polls
 * the dialog's view tree with await. Each await round idles the main looper so that results posted
 * from worker threads reach the views. The lookups walk the whole decor view depth-first and match
 * on exact text or on content description.
 */
package com.example.flymestatusbarsizer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.feature.battery.BatteryIconLibrary;
import com.example.flymestatusbarsizer.feature.battery.BatteryIconPack;
import com.example.flymestatusbarsizer.feature.statusbar.BluetoothIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.RingerIconLibrary;
import com.example.flymestatusbarsizer.util.OnlineIconLibraryClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.iconlibrary.OnlineIconLibraryServer;

/**
 * The online icon library as the editors open it, against the server stand-in on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineIconLibraryDialogTest {
    /**
     * Started on port 0 so it binds a free port, which is read back through port() when base_url
     * is written.
     */
    private OnlineIconLibraryServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = new OnlineIconLibraryServer(0);
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Committed before any dialog opens or any client call runs, so that every request in the
        // test goes to this test's server.
        activity.getSharedPreferences("online_icon_library", Context.MODE_PRIVATE).edit()
                .putString("base_url", "http://localhost:" + server.port()).commit();
    }

    @After
    public void stop() {
        // Runs even when the test has already stopped the server, as
        // stoppedServerShowsTheErrorAndRetry does.
        server.stop();
    }

    @Test
    public void batteryPackUploadsIntoAnEmptyList() throws Exception {
        // A copy of the default pack with only its name replaced, so the uploaded card can be
        // found by the text "我的电池".
        BatteryIconPack pack = BatteryIconPack.parse(new JSONObject(BatteryIconLibrary.defaultPack().json)
                .put("name", "我的电池").toString());
        // Keeps the stored entries and appends "mine", so the upload dialog has this pack to
        // offer.
        List<BatteryIconLibrary.Entry> entries = new ArrayList<>(BatteryIconLibrary.load(activity.prefs()).entries);
        entries.add(new BatteryIconLibrary.Entry("mine", pack));
        activity.prefs().edit().putString("battery_icon_library",
                new BatteryIconLibrary(entries, BatteryIconLibrary.IOS).encode()).commit();
        LinearLayout rows = new LinearLayout(activity);
        BatteryIconLibraryEditor.addSettingsRow(activity, rows);
        View online = openOnline(rows);
        // The server starts empty on each run, so the list first shows "暂无图标".
        await(() -> shown(online, "暂无图标"));

        click(online, "上传");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Idles the looper so the choice dialog is fully shown before its first item is clicked
        // and the positive button confirms.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(choice).clickOnItem(0);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shown(online, "我的电池"));
        assertEquals("已上传到在线图标库", ShadowToast.getTextOfLatestToast());
        // After the upload the list reloads and counts exactly the one icon.
        assertTrue(shown(online, "已加载 1 个"));
    }

    @Test
    public void likeAndUnlikeFollowTheServer() throws Exception {
        // Uploaded straight through the client before the dialog opens, so the card starts with
        // zero likes and zero downloads.
        OnlineIconLibraryClient.upload(activity, "bluetooth", "蓝牙包",
                BluetoothIconLibrary.defaults().selectedPack().encodeOnline());
        View online = openOnline(bluetoothRows());
        await(() -> shown(online, "♥ 0  ·  ↓ 0"));

        // Appending "" turns a null content description into "null", so contentEquals never
        // receives null. After the like, the unlike control is found by its own description.
        find(online, view -> "点赞".contentEquals(view.getContentDescription() + "")).performClick();
        await(() -> shown(online, "♥ 1  ·  ↓ 0"));
        find(online, view -> "取消点赞".contentEquals(view.getContentDescription() + "")).performClick();
        await(() -> shown(online, "♥ 0  ·  ↓ 0"));
    }

    @Test
    public void ringerDownloadJoinsTheLocalLibraryAndIsCounted() throws Exception {
        // The local silent library is seeded with one entry, and the same built-in XML is uploaded
        // as "静音".
        String xml = RingerIconLibrary.builtInXml(RingerIconLibrary.Target.SILENT);
        activity.prefs().edit().putString(RingerIconLibrary.key(RingerIconLibrary.Target.SILENT),
                new RingerIconLibrary(List.of(new RingerIconLibrary.Entry("mine", "我的静音", xml, null, null)), "")
                        .encode()).commit();
        // Kept so the downloaded entry can be matched by the id "online:" plus the remote id.
        OnlineIconLibraryClient.RemoteIcon icon = OnlineIconLibraryClient.upload(activity, "ringer_silent", "静音", xml);
        LinearLayout rows = new LinearLayout(activity);
        RingerIconLibraryEditor.addSettingsRow(activity, rows, RingerIconLibrary.Target.SILENT);
        View online = openOnline(rows);
        await(() -> shown(online, "下载"));

        click(online, "下载");
        assertEquals("已下载到本地图标库", ShadowToast.getTextOfLatestToast());
        // The download raises the server's count, and the reloaded card shows "↓ 1".
        await(() -> shown(online, "♥ 0  ·  ↓ 1"));
        assertTrue(RingerIconLibrary.load(activity.prefs(), RingerIconLibrary.Target.SILENT).entries.stream()
                .anyMatch(entry -> entry.id().equals("online:" + icon.id()) && entry.name().equals("静音")));
    }

    @Test
    public void onlyTheOwnerCanDelete() throws Exception {
        SharedPreferences ids = activity.getSharedPreferences("online_icon_library", Context.MODE_PRIVATE);
        // The first upload is made with the stored client_id "someone-else". The key is removed
        // afterwards, so the later calls no longer carry that stored id.
        ids.edit().putString("client_id", "someone-else").commit();
        String payload = BluetoothIconLibrary.defaults().selectedPack().encodeOnline();
        OnlineIconLibraryClient.RemoteIcon theirs = OnlineIconLibraryClient.upload(activity, "bluetooth", "别人的", payload);
        ids.edit().remove("client_id").commit();
        OnlineIconLibraryClient.upload(activity, "bluetooth", "我的", payload);
        // Deleting the other client's icon must fail with the server's message. Reaching the
        // AssertionError means the delete went through.
        try {
            OnlineIconLibraryClient.delete(activity, theirs.id());
            throw new AssertionError("deleted another client's icon");
        } catch (IOException refused) {
            assertEquals("只能删除自己上传的图标", refused.getMessage());
        }
        View online = openOnline(bluetoothRows());
        // Both uploads are listed before the manage buttons are counted.
        await(() -> shown(online, "已加载 2 个"));

        // Only the own card has its manage button.
        List<View> manage = findAll(online, view -> "管理上传的图标".contentEquals(view.getContentDescription() + "")
                && view.getVisibility() == View.VISIBLE);
        assertEquals(1, manage.size());
        manage.get(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener with its first item directly, instead of tapping a shown
        // popup, and then confirms the dialog that follows.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shown(online, "已加载 1 个"));
        assertTrue(shown(online, "别人的"));
        // findText matches exact text, so "我的" is not confused with "别人的".
        assertNull(findText(online, "我的"));
    }

    @Test
    public void stoppedServerShowsTheErrorAndRetry() throws Exception {
        // Stopped before the dialog opens, so the first load fails. The check only looks for the
        // error text's first line, the part before the newline.
        server.stop();
        View online = openOnline(bluetoothRows());
        await(() -> {
            TextView error = find(online, view -> view instanceof TextView text
                    && text.getText().toString().startsWith("加载失败\n无法连接在线图标库"));
            return error != null && error.getVisibility() == View.VISIBLE;
        });
        assertTrue(shown(online, "重试"));
    }

    private LinearLayout bluetoothRows() {
        LinearLayout rows = new LinearLayout(activity);
        BluetoothIconLibraryEditor.addSettingsRows(activity, rows);
        return rows;
    }

    /** Taps the editor's settings row, then its online entry; returns the online dialog's view tree. */
    private static View openOnline(LinearLayout rows) {
        // The first child opens the editor's dialog. The online dialog then becomes the latest
        // dialog, and its decor view is returned.
        rows.getChildAt(0).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "在线图标库");
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Runs the main looper until the worker threads' results have arrived and done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds, sleeping 20 ms between rounds. When the deadline passes it
        // throws AssertionError instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    private static void click(View root, String text) {
        TextView view = findText(root, text);
        // The text doubles as the failure message, so a missing label is named.
        assertNotNull(text, view);
        view.performClick();
    }

    /** True if a TextView with exactly this text is shown (it and its parents visible). */
    private static boolean shown(View root, String text) {
        TextView view = findText(root, text);
        // Climbs from the view through its parents and stops at a parent that is not a View. If
        // the view is missing the loop does not run, and the method returns false below.
        for (View current = view; current != null; current = current.getParent() instanceof View parent ? parent : null) {
            if (current.getVisibility() != View.VISIBLE) return false;
        }
        return view != null;
    }

    private static TextView findText(View root, String text) {
        return find(root, view -> view instanceof TextView found && found.getText().toString().equals(text));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Predicate<View> match) {
        List<View> found = findAll(root, match);
        return found.isEmpty() ? null : (T) found.get(0);
    }

    /**
     * Depth-first, root first, so the results follow the tree's order.
     */
    private static List<View> findAll(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(root)) found.add(root);
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(findAll(group.getChildAt(i), match));
        }
        return found;
    }
}
