/*
 * Lets the user reorder apps inside the launcher's existing folders by how often each app was used
 * in the last 30 days. Pressing the sort button checks usage-access permission, then starts a
 * background thread. That thread does two round trips through `command`: first "read", to get a
 * hash, then "sort_usage", which sends that hash and a per-package usage map. Each round trip
 * submits a request to `LauncherOrganizerProvider`, publishes its id through the remote
 * preferences and polls for a result. The `busy` flag and the disabled button keep a second run
 * from starting while one is in flight.
 */
package com.example.flymestatusbarsizer.feature.launcher.organizer;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.config.RemoteSettingsSync;
import com.example.flymestatusbarsizer.ui.PageViewUtils;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Instances are never stored by callers; the click listeners set up in the constructor are what
 * keep each page object reachable.
 */
public final class LauncherUsageSortPage {
    private final MainActivity activity;
    private final TextView sortButton;
    private final TextView status;
    private final ProgressBar progress;
    /**
     * Set on the UI thread in `run` and cleared in the `runOnUiThread` callback, so it is only
     * read and written on the main thread.
     */
    private boolean busy;

    public static void bind(MainActivity activity, LinearLayout root) {
        new LauncherUsageSortPage(activity, root);
    }

    private LauncherUsageSortPage(MainActivity activity, LinearLayout root) {
        this.activity = activity;

        LinearLayout controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.VERTICAL);

        TextView access = activity.filledButton(
                "使用情况访问权限",
                activity.surfaceSoftColor(),
                activity.primaryColor()
        );
        activity.setTapClickListener(access, v -> openUsageSettings());
        controls.addView(access, PageViewUtils.matchWrap());

        sortButton = activity.filledButton(
                "按使用频率整理文件夹",
                activity.primaryColor(),
                Color.WHITE
        );
        activity.setTapClickListener(sortButton, v -> sort());
        controls.addView(sortButton, activity.matchWrapWithTop(8));

        status = new TextView(activity);
        status.setText(
                "按最近 30 天使用次数排序，使用次数相同按最近使用时间排序。文件夹位置不变。\n"
                        + "排序会作用于桌面上的所有文件夹。\n\n"
                        + "首次使用需要开启使用情况访问权限。"
        );
        status.setTextSize(14);
        status.setTextColor(activity.subtextColor());
        controls.addView(status, activity.matchWrapWithTop(12));

        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        controls.addView(progress, activity.matchWrapWithTop(8));

        root.addView(activity.buildSectionCard(
                "文件夹应用排序",
                "独立于 AI 桌面整理，直接调整现有文件夹内应用顺序。",
                controls,
                true
        ), PageViewUtils.matchWrap());
    }

    /**
     * Returns quietly while a run is in progress; without permission it shows a dialog and starts
     * no thread.
     */
    private void sort() {
        if (busy) {
            return;
        }
        if (!hasUsageAccess()) {
            new AlertDialog.Builder(activity)
                    .setTitle("需要使用情况访问权限")
                    .setMessage("允许本模块查看应用使用记录后，才能按使用频率排列文件夹内应用。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("前往设置", (d, w) -> openUsageSettings())
                    .show();
            return;
        }
        // Both `command` calls block, so they happen inside `run`'s worker thread. A failed "read"
        // or a missing "hash" key throws, and the exception text becomes the status message.
        run(() -> {
            JSONObject read = new JSONObject(command("read", null));
            return command(
                    "sort_usage",
                    new JSONObject()
                            .put("hash", read.getString("hash"))
                            .put("usage", recentUsage())
                            .toString()
            );
        });
    }

    /**
     * Only `MODE_ALLOWED` counts as granted; any other mode, including the default, makes `sort`
     * show the permission dialog.
     */
    private boolean hasUsageAccess() {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        return appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                activity.getPackageName()
        ) == AppOpsManager.MODE_ALLOWED;
    }

    private void openUsageSettings() {
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    /**
     * Builds a map from package name to a count of foreground events and the latest event
     * timestamp. For example, resume events for one package at times 100 and 50 give
     * `{"count":2,"last":100}`.
     */
    private JSONObject recentUsage() throws Exception {
        UsageStatsManager usage = activity.getSystemService(UsageStatsManager.class);
        long end = System.currentTimeMillis();
        // 30 days × 24 h × 3600 s × 1000 ms = 2,592,000,000 ms; the long literals keep the product
        // in long arithmetic.
        long start = end - 30L * 24L * 60L * 60L * 1000L;
        UsageEvents events = usage.queryEvents(start, end);
        // One `Event` instance is reused; `getNextEvent` overwrites its fields on each call.
        UsageEvents.Event event = new UsageEvents.Event();
        JSONObject result = new JSONObject();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            int type = event.getEventType();
            if (type != UsageEvents.Event.MOVE_TO_FOREGROUND
                    && type != UsageEvents.Event.ACTIVITY_RESUMED) {
                continue;
            }
            String packageName = event.getPackageName();
            JSONObject item = result.optJSONObject(packageName);
            if (item == null) {
                item = new JSONObject().put("count", 0).put("last", 0);
            }
            item.put("count", item.getLong("count") + 1L);
            item.put("last", Math.max(item.getLong("last"), event.getTimeStamp()));
            result.put(packageName, item);
        }
        return result;
    }

    /**
     * Runs one synchronous request against the launcher and returns its "data" string, or throws
     * with the error text. Steps in order: submit, publish the id, poll, and cancel if the time
     * runs out.
     */
    private String command(String action, String data) throws Exception {
        SharedPreferences prefs = RemoteSettingsSync.remotePrefs();
        if (prefs == null) {
            throw new IllegalStateException("尚未连接 LSPosed，请确认模块已启用并重新打开模块");
        }

        Bundle args = new Bundle();
        // A null payload is sent as an empty string, so the bundle always carries a "data" key.
        args.putString("data", data == null ? "" : data);
        Bundle submission = activity.getContentResolver().call(
                LauncherOrganizerProvider.URI,
                "submit",
                action,
                args
        );
        if (submission == null) {
            throw new IllegalStateException("无法创建桌面操作");
        }

        String id = submission.getString("id");
        // `commit()` writes synchronously and reports failure, so polling never starts for a
        // request whose id was not stored.
        if (!prefs.edit().putString("launcher_organizer_request", id).commit()) {
            throw new IllegalStateException("无法通知桌面");
        }

        // A 60,000 ms deadline with 250 ms sleeps allows about 240 status polls.
        long deadline = SystemClock.elapsedRealtime() + 60000;
        while (SystemClock.elapsedRealtime() < deadline) {
            Bundle response = activity.getContentResolver().call(
                    LauncherOrganizerProvider.URI,
                    "status",
                    id,
                    null
            );
            String state = response == null
                    ? ""
                    : response.getString("state", "");
            // A null response, a mismatched id or any state other than "done" all fall through to
            // another poll after the sleep.
            if (id.equals(response == null
                    ? ""
                    : response.getString("id", ""))
                    && "done".equals(state)) {
                // A non-empty "error" takes precedence over any "data" in the same response.
                String error = response.getString("error", "");
                if (!error.isEmpty()) {
                    throw new IllegalStateException(error);
                }
                return response.getString("data", "");
            }
            Thread.sleep(250);
        }

        // Cancels the pending request before reporting the timeout.
        activity.getContentResolver().call(
                LauncherOrganizerProvider.URI,
                "cancel",
                id,
                null
        );
        throw new IllegalStateException("桌面响应超时，请稍后重试");
    }

    /**
     * Button, progress bar and status text are updated before the thread starts, so a second tap
     * is blocked at once.
     */
    private void run(Callable<String> task) {
        busy = true;
        sortButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        status.setText("正在整理文件夹...");

        new Thread(() -> {
            String message;
            try {
                message = task.call();
            } catch (Exception e) {
                // Exceptions without a message fall back to the class's simple name, so the status
                // text is never null.
                message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
            String result = message;
            // Views may only be touched on the main thread, so the state is reset and the result
            // shown through `runOnUiThread`.
            activity.runOnUiThread(() -> {
                busy = false;
                sortButton.setEnabled(true);
                progress.setVisibility(View.GONE);
                status.setText(result);
            });
        }, "FlymeUsageSort").start();
    }
}
