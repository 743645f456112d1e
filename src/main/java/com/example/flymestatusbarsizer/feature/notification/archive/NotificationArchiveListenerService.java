/*
 * Archives notification post, update and remove events by handing a Bundle per event to
 * NotificationArchive. activeKeys tells a first post of a key from a later update, and
 * visibleContentByKey holds each key's last visible content so unchanged updates are skipped. Both
 * are seeded when the listener connects and pruned on removal. They are cleared on disconnect, on
 * destroy and whenever a post arrives while archiving is disabled. Package and event-type filters
 * are checked before anything is recorded.
 */
package com.example.flymestatusbarsizer.feature.notification.archive;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class NotificationArchiveListenerService extends NotificationListenerService {
    /**
     * Keys posted or found active and not yet removed. It covers every package, not only accepted
     * ones.
     */
    private final Set<String> activeKeys = new HashSet<>();
    private final Map<String, String> visibleContentByKey = new HashMap<>();
    /**
     * Seeding from already shown notifications makes a repost of those keys count as an update,
     * and lets an identical update be skipped.
     */
    @Override public void onListenerConnected() { activeKeys.clear(); visibleContentByKey.clear(); if (!NotificationArchive.isEnabled(this)) return; StatusBarNotification[] active = getActiveNotifications(); if (active == null) return; for (StatusBarNotification sbn : active) if (sbn != null) { activeKeys.add(sbn.getKey()); String pkg = packageName(sbn); if(NotificationArchive.acceptPackage(this,pkg)) { Notification notification=sbn.getNotification(); if(notification!=null) visibleContentByKey.put(sbn.getKey(), NotificationSnapshotCodec.visibleContentKey(notification)); } } }
    /**
     * A rejected package loses its stored content, but its key stays in activeKeys.
     */
    @Override public void onNotificationPosted(StatusBarNotification sbn) { if (!NotificationArchive.isEnabled(this)) { activeKeys.clear(); visibleContentByKey.clear(); return; } if (sbn == null) return; String type = activeKeys.add(sbn.getKey()) ? "post" : "update"; String pkg=packageName(sbn); if(!NotificationArchive.acceptPackage(this, pkg)) { visibleContentByKey.remove(sbn.getKey()); return; } record(sbn,pkg,type,null); }
    /**
     * State is pruned before the enabled check so removed keys do not linger while archiving is
     * off. The numeric removal reason is stored as text.
     */
    @Override public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap, int reason) { if(sbn!=null) { activeKeys.remove(sbn.getKey()); visibleContentByKey.remove(sbn.getKey()); } if (!NotificationArchive.isEnabled(this) || sbn == null) return; String pkg=packageName(sbn); if(NotificationArchive.acceptPackage(this, pkg)) record(sbn,pkg,"remove",String.valueOf(reason)); }
    @Override public void onListenerDisconnected() { activeKeys.clear(); visibleContentByKey.clear(); super.onListenerDisconnected(); }
    @Override public void onDestroy() { activeKeys.clear(); visibleContentByKey.clear(); super.onDestroy(); }

    private void record(StatusBarNotification sbn, String pkg, String type, String reason) {
        // A disabled event type returns before content tracking, so an unrecorded post stores no
        // content, and the first update after it is recorded.
        if(sbn==null||!NotificationArchive.isEventTypeEnabled(this,type)) return;
        Notification notification=sbn.getNotification();
        if(notification==null) return;
        String key=sbn.getKey();
        // Updates whose visible content did not change are not recorded.
        if("update".equals(type)) { String content=NotificationSnapshotCodec.visibleContentKey(notification); String old=visibleContentByKey.put(key, content); if(content.equals(old)) return; }
        else if("post".equals(type)) visibleContentByKey.put(key, NotificationSnapshotCodec.visibleContentKey(notification));
        // An update with no stored content has old == null, so it is recorded.
        Bundle event=new Bundle();
        long now=System.currentTimeMillis();
        event.putLong("event_time", now);
        event.putLong("utc_time", now);
        event.putString("event_type", type);
        event.putString("reason", reason);
        event.putString("package_name", pkg);
        event.putInt("user_id", sbn.getUserId());
        event.putString("notification_key", sbn.getKey());
        event.putInt("notification_id", sbn.getId());
        event.putString("notification_tag", sbn.getTag());
        event.putString("op_package", sbn.getOpPkg());
        event.putInt("uid", sbn.getUid());
        // Reflective lookups fall back to -1 here. For instance_id, String.valueOf turns a null
        // result into the text "null".
        event.putInt("initial_pid", ReflectUtils.invokeNoArgInt(sbn,"getInitialPid",-1));
        event.putString("group_key", sbn.getGroupKey());
        event.putString("override_group_key", sbn.getOverrideGroupKey());
        event.putString("instance_id", String.valueOf(ReflectUtils.invokeNoArg(sbn,"getInstanceId")));
        event.putInt("payload_version", 1);
        event.putParcelable("notification", notification);
        NotificationArchive.offer(getApplicationContext(), event);
    }
    // Takes the package from the second '|'-separated field of the key, else falls back to getPackageName().
    private String packageName(StatusBarNotification sbn) {
        String key=sbn.getKey();
        int firstBar=key==null?-1:key.indexOf('|');
        int secondBar=firstBar<0?-1:key.indexOf('|',firstBar+1);
        // For a key like "0|com.app|5|null|10123" this yields "com.app". An empty second field, as
        // in "0||5", falls back.
        if(secondBar>firstBar+1) return key.substring(firstBar+1,secondBar);
        return sbn.getPackageName();
    }
}
