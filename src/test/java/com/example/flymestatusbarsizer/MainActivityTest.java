/*
 * Robolectric tests that drive MainActivity only through its views. start builds the activity,
 * open clicks a home row by its title, find collects views of one type from a tree, and tap clicks
 * a view by its text. The tests check that each page opens under its own title and that back
 * returns home, that a gesture page rebuilds after a switch is tapped, and that the module status
 * page renders a snapshot and filters it on search. The snapshot comes from a broadcast receiver
 * registered before the page asks for it. Other test classes import start, pageContent, open, find
 * and tap statically.
 */
package com.example.flymestatusbarsizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so the home list is built
     * before any lookup runs.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The home entries and each opened page share this container, so callers read it again after
     * every navigation instead of keeping a reference.
     */
    static LinearLayout pageContent(MainActivity activity) {
        return activity.findViewById(R.id.page_content);
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.page_title)).getText().toString();
    }

    /** Opens the home entry with this title. */
    static void open(MainActivity activity, String pageTitle) {
        // Each home row must be a ViewGroup whose first child is the TextView holding the title; a
        // row of any other shape makes a cast throw. Only the first row that matches is clicked.
        LinearLayout home = pageContent(activity);
        for (int i = 0; i < home.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) home.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(pageTitle)) {
                row.performClick();
                return;
            }
        }
        // A missing or renamed entry fails the test and names the title it looked for.
        throw new AssertionError("no home entry " + pageTitle);
    }

    /**
     * Walks the tree depth-first and adds a root before its children, so the list follows layout
     * order and get(0) is the first match from the top.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(find(group.getChildAt(i), type));
        }
        return found;
    }

    /** Taps the view showing this text, or the nearest ancestor that takes the tap. */
    static void tap(View root, String text) {
        // Only an exact match of the full text counts, and the first match in tree order wins.
        for (TextView view : find(root, TextView.class)) {
            if (!view.getText().toString().equals(text)) continue;
            View target = view;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View parent) target = parent;
            target.performClick();
            return;
        }
        throw new AssertionError("nothing shows " + text);
    }

    @Test
    public void everyPageOpensUnderItsTitleAndBackReturnsHome() {
        MainActivity activity = start();
        String homeTitle = title(activity);
        LinearLayout home = pageContent(activity);
        // The entry count is taken before any navigation so that each return home can be checked
        // against it.
        int entries = home.getChildCount();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries; i++) {
            titles.add(((TextView) ((ViewGroup) home.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        assertEquals(Arrays.asList("状态栏图标与电池", "时间与网速", "AI 桌面整理", "按使用情况排序", "手势增强",
                "打开方式", "iOS 式堆叠最近任务", "状态栏位置微调", "移动网络状态模拟", "通知归档", "模块状态",
                "导出配置", "导入配置"), titles);

        // The last two entries, 导出配置 and 导入配置, are skipped: in SettingsCardsTest, tapping them
        // opens a dialog and a file picker, not a page.
        for (String pageTitle : titles.subList(0, titles.size() - 2)) {
            open(activity, pageTitle);
            assertEquals(pageTitle, title(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.page_back).getVisibility());
            assertTrue(pageTitle, pageContent(activity).getChildCount() > 0);
            // Going back through the dispatcher must restore the home title and the same number of
            // entries, so a rebuilt home list must not add duplicates.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertEquals(homeTitle, title(activity));
            assertEquals(entries, pageContent(activity).getChildCount());
        }
        // The page_back arrow is a second way back and is checked apart from the dispatcher.
        open(activity, "时间与网速");
        activity.findViewById(R.id.page_back).performClick();
        assertEquals(homeTitle, title(activity));
    }

    /**
     * Answers the status query as a hooked SystemUI process does: two install groups, three hook
     * points, nothing pending.
     */
    private static void replyAsHookedSystemUi(Context context) {
        Binder processToken = new Binder();
        // The receiver answers through the ResultReceiver carried in the query's "reply" extra,
        // with result code 0.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                Bundle groups = new Bundle();
                groups.putStringArrayList("clockExpression", new ArrayList<>(List.of("Clock.onAttachedToWindow()")));
                groups.putStringArrayList("chargingPower", new ArrayList<>(List.of(
                        "BatteryMeterView.onBatteryLevelChanged()", "BatteryController.fireCharging()")));
                Bundle reply = new Bundle();
                reply.putBinder("process", processToken);
                reply.putString("owner", "com.android.systemui");
                reply.putString("package", "com.android.systemui");
                reply.putInt("pid", 4321);
                reply.putBundle("groups", groups);
                // The two groups hold 1 + 2 = 3 signatures and "pending" is empty. The test below
                // expects the tabs to read 已安装 (3) and 待重启 (0), and 运行进程 (1) for this single
                // replying process.
                reply.putStringArrayList("points", new ArrayList<>(List.of("Clock.onAttachedToWindow()",
                        "BatteryMeterView.onBatteryLevelChanged()", "BatteryController.fireCharging()")));
                reply.putStringArrayList("pending", new ArrayList<>());
                ((ResultReceiver) intent.getParcelableExtra("reply")).send(0, reply);
            }
        };
        // The receiver is registered on the application context before the page opens, so it is in
        // place when the page sends its query.
        context.registerReceiver(receiver, new IntentFilter("com.fiyme.statusbarsizer.QUERY_HOOK_STATUS"),
                Context.RECEIVER_EXPORTED);
    }

    /** ListAdapter works the new rows out on a background thread and hands them over on the main looper. */
    private static void assertRows(int expected, RecyclerView list) throws InterruptedException {
        // Polls against a 5 s wall-clock deadline, idling the main looper every 10 ms so that
        // results posted from the background diff get delivered. The last assert then reports the
        // real count if the deadline passes.
        long deadline = System.currentTimeMillis() + 5000;
        while (list.getAdapter().getItemCount() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, list.getAdapter().getItemCount());
    }

    @Test
    public void cornerPageRebuildsFromTheValueItsSwitchSaved() {
        MainActivity activity = start();
        open(activity, "手势增强");
        // The switches are counted before the tap, so the check below looks only at the change.
        int switches = find(pageContent(activity), Switch.class).size();

        tap(pageContent(activity), "按距离设置不同动作");
        // The far-distance switch shows only when the rebuild reads the split switch as saved on.
        assertEquals(switches + 1, find(pageContent(activity), Switch.class).size());
    }

    @Test
    public void moduleStatusPageRendersSnapshotAndFiltersOnSearch() throws InterruptedException {
        MainActivity activity = start();
        replyAsHookedSystemUi(activity.getApplicationContext());
        open(activity, "模块状态");
        // Moves the paused main looper's clock forward by 1500 ms. The page shows its snapshot 1.5
        // s after it asks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        TabLayout tabs = activity.findViewById(R.id.module_status_tabs);
        assertEquals("已安装 (3)", tabs.getTabAt(0).getText().toString());
        assertEquals("待重启 (0)", tabs.getTabAt(1).getText().toString());
        assertEquals("运行进程 (1)", tabs.getTabAt(2).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.module_status_loading).getVisibility());
        RecyclerView list = activity.findViewById(R.id.module_status_list);
        // One row per install group: clockExpression and chargingPower.
        assertRows(2, list);

        EditText search = activity.findViewById(R.id.module_status_search_input);
        // "fireCharging" appears only in the chargingPower group's second signature, so one row
        // remains.
        search.setText("fireCharging");
        assertRows(1, list);
        search.setText("nothing like this");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.module_status_empty).getVisibility());
        assertEquals("没有找到匹配的 Hook",
                ((TextView) activity.findViewById(R.id.module_status_empty)).getText().toString());
    }
}
