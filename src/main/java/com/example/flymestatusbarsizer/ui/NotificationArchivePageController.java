package com.example.flymestatusbarsizer.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.feature.notification.archive.NotificationArchive;

import org.json.JSONObject;

/**
 * The notification archive page: a card with what gates the recording above the export list, and
 * the readers that turn archive rows into the list's summary and an export entry's texts.
 */
public final class NotificationArchivePageController {
    private static final String GATES_TAG = "notification_archive_gates";

    private NotificationArchivePageController() {
    }

    public static void bind(MainActivity activity, LinearLayout page) {
        LinearLayout gates = activity.card(activity.surfaceSoftColor(), 20);
        gates.setTag(GATES_TAG);
        addGateRows(activity, gates);
        LinearLayout.LayoutParams params = PageViewUtils.matchWrapWithTop(activity, 8);
        params.bottomMargin = activity.dp(10);
        page.addView(gates, params);
        NotificationArchiveExportPageController.bind(activity, page);
    }

    /**
     * Called when the activity resumes, e.g. back from the system's notification access screen:
     * the access row shows the new state and the export list reloads.
     */
    public static void refresh(MainActivity activity, View root) {
        LinearLayout gates = root == null ? null : root.findViewWithTag(GATES_TAG);
        if (gates == null) return;
        gates.removeAllViews();
        addGateRows(activity, gates);
        NotificationArchiveExportPageController.refresh(root);
    }

    /**
     * Nothing is stored while the switch is off, and the listener hears no notification until the
     * system grants it notification access.
     */
    private static void addGateRows(MainActivity activity, LinearLayout gates) {
        activity.addSwitchRow(gates, "记录通知", "保存通知的新增、更新和移除", NotificationArchive.PREF_ENABLED,
                NotificationArchive.DEFAULT_ENABLED);
        activity.addDivider(gates);
        activity.addActionButtonRow(gates, "通知使用权",
                NotificationArchive.isListenerAccessGranted(activity) ? "已授权" : "未授权，无法收到通知", "设置",
                () -> activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
    }

    static final class DetailInfo {
        final long time;
        final String title;
        final String text;

        DetailInfo(long time, String title, String text) {
            this.time = time;
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Row.summary holds the summary column ("title · text"). "lost" rows have none, and a
     * notification without title or text has an empty one; both show their event instead.
     */
    static String extractSummary(NotificationArchive.Row row) {
        if (row == null) return "";
        String summary = row.summary == null ? "" : row.summary.trim();
        if (!summary.isEmpty()) return summary;
        if (NotificationArchive.EVENT_POST.equals(row.eventType)) return "新增";
        if (NotificationArchive.EVENT_UPDATE.equals(row.eventType)) return "更新";
        if (NotificationArchive.EVENT_REMOVE.equals(row.eventType)) return "移除";
        if (NotificationArchive.EVENT_LOST.equals(row.eventType)) return "队列已满，部分通知未记录";
        return "";
    }

    /**
     * The payload is the stored JSON (version 2), whose "notification" object carries the texts:
     * the title falls back to the conversation title, the text to big text, summary text and sub
     * text, as the archive's own summary does. Without that object (the summary text itself, or a
     * "lost" row) the summary is split at its first " · ". Strings are never null.
     */
    static DetailInfo extractDetailInfo(NotificationArchive.Row row, String payload) {
        long time = row == null ? 0L : row.time;
        JSONObject notification = null;
        try {
            notification = new JSONObject(payload).optJSONObject("notification");
        } catch (Exception ignored) {
        }
        if (notification != null) {
            return new DetailInfo(time, firstText(notification, "title", "conversationTitle"),
                    firstText(notification, "text", "bigText", "summaryText", "subText"));
        }
        String summary = extractSummary(row);
        int split = summary.indexOf(" · ");
        return split < 0 ? new DetailInfo(time, summary, "")
                : new DetailInfo(time, summary.substring(0, split), summary.substring(split + 3));
    }

    private static String firstText(JSONObject notification, String... names) {
        for (String name : names) {
            String value = notification.optString(name, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }
}
