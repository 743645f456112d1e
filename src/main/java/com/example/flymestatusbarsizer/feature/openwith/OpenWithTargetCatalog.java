/*
 * Finds the activities that can VIEW or EDIT a content category by sending sample intents to
 * PackageManager. Matches are merged by normalized component name, then each one's labels and
 * icons are loaded. Entries from DeclaredIntentCatalog for the same category can then be appended.
 * Between steps the code checks a cancellation supplier and throws CancellationException if it is
 * set. Progress goes to an optional listener, first during the query, then once per loaded target.
 * The only Snapshot built here is marked available.
 */
package com.example.flymestatusbarsizer.feature.openwith;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.example.flymestatusbarsizer.feature.resolver.DeclaredIntentCatalog;
import com.example.flymestatusbarsizer.feature.share.ShareTargetRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Reads current applications that can open an HTML web page or a representative local file. */
public final class OpenWithTargetCatalog {
    // Sample data URIs used to probe for VIEW/EDIT handlers.
    private static final String CONTENT_URI =
            "content://com.example.flymestatusbarsizer/item";
    /**
     * These sample URIs are only matched against intent filters; nothing is ever read from them.
     */
    private static final String FILE_URI = "file:///sdcard/item";

    /**
     * component is the normalized "package/class" key that joins queried and declared entries.
     * label is the activity's own label, and appName is its application's label.
     */
    public static final class Target {
        public final String component;
        public final String label;
        public final String appName;
        public final Drawable icon;
        public final Drawable appIcon;

        Target(String component, String label, String appName, Drawable icon, Drawable appIcon) {
            this.component = component;
            this.label = label;
            this.appName = appName;
            this.icon = icon;
            this.appIcon = appIcon;
        }
    }

    public static final class Snapshot {
        public final List<Target> targets;
        public final boolean available;

        Snapshot(List<Target> targets, boolean available) {
            this.targets = targets;
            this.available = available;
        }
    }

    private OpenWithTargetCatalog() {}

    public static Snapshot load(Context context, OpenWithContentType type) {
        // These shorter overloads pass a supplier that never cancels, and the first also passes no
        // listener.
        return load(context, type, () -> false, null);
    }

    public static Snapshot load(
            Context context, OpenWithContentType type,
            DeclaredIntentCatalog.ProgressListener progress) {
        return load(context, type, () -> false, progress);
    }

    public static Snapshot load(
            Context context, OpenWithContentType type, BooleanSupplier cancelled,
            DeclaredIntentCatalog.ProgressListener progress) {
        return load(context, type, true, cancelled, progress);
    }

    public static Snapshot load(
            Context context, OpenWithContentType type, boolean declaredSupplement,
            BooleanSupplier cancelled, DeclaredIntentCatalog.ProgressListener progress) {
        checkCancelled(cancelled);
        report(progress, 0, 0, "正在查询打开方式");
        PackageManager pm = context.getPackageManager();
        Map<String, ResolveInfo> activities = new LinkedHashMap<>();
        for (String action : new String[] {Intent.ACTION_VIEW, Intent.ACTION_EDIT}) {
            for (Intent query : queries(action, type)) {
                checkCancelled(cancelled);
                for (ResolveInfo item : pm.queryIntentActivities(query, PackageManager.MATCH_DEFAULT_ONLY)) {
                    ActivityInfo info = item.activityInfo;
                    // Activities that are not exported, or whose activity or application is
                    // disabled, are skipped. putIfAbsent keeps the first match, so an activity
                    // returned by several probes, or by both VIEW and EDIT, appears once, at its
                    // VIEW position.
                    if (info != null && info.exported && info.enabled && info.applicationInfo != null
                            && info.applicationInfo.enabled) {
                        String key = ShareTargetRules.normalizeComponent(
                                info.packageName + "/" + info.name);
                        if (!key.isEmpty()) activities.putIfAbsent(key, item);
                    }
                }
            }
        }
        List<Target> targets = new ArrayList<>();
        // total counts unique components, so the loading progress runs from 0 to that count, for
        // example 0/3 up to 3/3.
        int total = activities.size();
        int current = 0;
        report(progress, current, total, "正在加载打开方式");
        for (Map.Entry<String, ResolveInfo> entry : activities.entrySet()) {
            checkCancelled(cancelled);
            ResolveInfo resolved = entry.getValue();
            ActivityInfo info = resolved.activityInfo;
            Drawable icon;
            try {
                icon = resolved.loadIcon(pm);
            } catch (RuntimeException ignored) {
                icon = pm.getDefaultActivityIcon();
            }
            // Load the application icon separately, falling back to the component icon.
            Drawable appIcon;
            try {
                // If the application icon fails, the activity icon is used, which itself may
                // already be the default icon.
                appIcon = info.applicationInfo.loadIcon(pm);
            } catch (RuntimeException ignored) {
                appIcon = icon;
            }
            targets.add(new Target(
                    entry.getKey(), String.valueOf(resolved.loadLabel(pm)),
                    String.valueOf(info.applicationInfo.loadLabel(pm)), icon, appIcon));
            report(progress, ++current, total, "正在加载打开方式");
        }
        if (declaredSupplement) {
            // Add declared targets for this type that the resolver query did not return.
            checkCancelled(cancelled);
            Map<String, Target> declared = new LinkedHashMap<>();
            for (DeclaredIntentCatalog.Entry entry
                    : DeclaredIntentCatalog.load(context, cancelled, progress)) {
                // Declared entries are matched by enum name, so an entry needs "IMAGE" in its
                // openTypes to appear for IMAGE.
                if (entry.openTypes.contains(type.name())) {
                    declared.put(entry.component, new Target(
                            entry.component, entry.label, entry.appName, entry.icon, entry.appIcon));
                }
            }
            checkCancelled(cancelled);
            // Declared entries whose component the resolver already returned are dropped, so only
            // missing ones are appended, after all queried targets and in catalog order.
            for (Target queried : targets) declared.remove(queried.component);
            targets.addAll(declared.values());
        }
        return new Snapshot(targets, true);
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        // A null supplier means loading is never cancelled.
        if (cancelled != null && cancelled.getAsBoolean()) throw new CancellationException();
    }

    private static void report(DeclaredIntentCatalog.ProgressListener listener,
            int current, int total, String message) {
        if (listener != null) listener.onProgress(current, total, message);
    }

    private static List<Intent> queries(String action, OpenWithContentType type) {
        List<Intent> queries = new ArrayList<>();
        // Web handlers are found with a single browsable https probe rather than a MIME type.
        if (type == OpenWithContentType.WEB) {
            queries.add(new Intent(action, Uri.parse("https://example.com/"))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            return queries;
        }

        String mime = type.mime;
        // Each category is probed with both content and file URIs, since an intent filter can
        // accept only one of those schemes.
        queries.add(new Intent(action).setDataAndType(Uri.parse(CONTENT_URI), mime));
        queries.add(new Intent(action).setDataAndType(Uri.parse(FILE_URI), mime));
        if (type == OpenWithContentType.DEFAULT) {
            queries.add(new Intent(action, Uri.parse(CONTENT_URI)));
            queries.add(new Intent(action, Uri.parse(FILE_URI)));
        }
        return queries;
    }
}
