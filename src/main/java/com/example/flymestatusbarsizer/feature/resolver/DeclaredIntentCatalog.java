/*
 * Builds the list of exported, enabled activities and activity aliases from installed apps, and
 * tags each one with the share and open-with content types its manifest intent filters accept.
 * load gets the installed packages and hashes their identity and component state into a
 * fingerprint; when that matches the cached Snapshot, it returns the cached list. Otherwise it
 * parses the base and split manifests of each enabled package into Builders keyed by
 * "package/class", then turns each Builder into an Entry using live PackageManager data. Each long
 * loop polls the cancellation supplier, and progress goes to an optional listener.
 */
package com.example.flymestatusbarsizer.feature.resolver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.example.flymestatusbarsizer.feature.openwith.OpenWithContentType;
import com.example.flymestatusbarsizer.feature.share.ShareContentType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.lsposed.hiddenapibypass.HiddenApiBypass;
import org.xmlpull.v1.XmlPullParser;

public final class DeclaredIntentCatalog {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String ACTIVITY = "activity";
    private static final String ACTIVITY_ALIAS = "activity-alias";
    private static final String INTENT_FILTER = "intent-filter";
    private static final String ACTION = "action";
    private static final String CATEGORY = "category";
    private static final String DATA = "data";
    /**
     * On API 28 and later, reflective access to hidden AssetManager members needs an exemption,
     * which is requested once when the class loads. If this is false, parseManifest returns at
     * once for every APK, so no components are collected and load returns an empty list.
     */
    private static final boolean ASSET_MANAGER_API_AVAILABLE = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
            || HiddenApiBypass.addHiddenApiExemptions("Landroid/content/res/AssetManager;");

    /**
     * Guards the compare-and-publish of cache at the end of load; the read near the start of load
     * goes through the volatile field without locking.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * Holds the most recent completed scan and is shared by all callers; it stays null until the
     * first uncancelled load finishes.
     */
    private static volatile Snapshot cache;

    private DeclaredIntentCatalog() {
    }

    /**
     * Behaves like the three-argument load with no progress reporting.
     */
    public static List<Entry> load(Context context, BooleanSupplier cancelled) {
        return load(context, cancelled, null);
    }

    /**
     * Returns an unmodifiable list. A cancelled run returns an empty list that is never cached, so
     * the next call scans again. Progress totals change by phase: (0, 0) while checking, then one
     * step per package, then one step per collected component.
     */
    public static List<Entry> load(Context context, BooleanSupplier cancelled, ProgressListener progressListener) {
        if (isCancelled(cancelled)) {
            return Collections.emptyList();
        }
        report(progressListener, 0, 0, "正在检查应用变化");
        final PackageManager packageManager = context.getPackageManager();
        final int packageFlags = PackageManager.GET_ACTIVITIES
                | PackageManager.MATCH_DISABLED_COMPONENTS;
        // GET_ACTIVITIES fills info.activities, which fingerprint hashes. Including disabled
        // components means that enabling or disabling one changes the fingerprint.
        final List<PackageInfo> packages = packageManager.getInstalledPackages(packageFlags);
        if (isCancelled(cancelled)) {
            return Collections.emptyList();
        }
        final long fingerprint = fingerprint(packageManager, packages, cancelled);
        if (isCancelled(cancelled)) {
            return Collections.emptyList();
        }
        final Snapshot current = cache;
        // A hit means the package list, update times and component enabled states hash to the same
        // value, so the stored list is returned as is.
        if (current != null && current.fingerprint == fingerprint) {
            report(progressListener, 1, 1, "已使用缓存入口");
            return current.entries;
        }
        // Keys are "package/class" and the map keeps insertion order. Filters for the same
        // activity from base and split manifests therefore merge into one Builder, and entries
        // keep scan order.
        final Map<String, Builder> components = new LinkedHashMap<>();
        final int packageCount = packages.size();
        report(progressListener, 0, packageCount, "正在扫描应用清单");
        int scannedPackages = 0;
        for (final PackageInfo info : packages) {
            if (isCancelled(cancelled)) {
                return Collections.emptyList();
            }
            // Packages whose application is disabled still advance the progress count but
            // contribute no components.
            if (info.packageName != null && info.applicationInfo != null
                    && info.applicationInfo.enabled) {
                parsePackage(packageManager, info, components, cancelled);
            }
            scannedPackages++;
            report(progressListener, scannedPackages, packageCount, "正在扫描应用清单");
        }

        final List<Entry> entries = new ArrayList<>();
        final int componentCount = components.size();
        int processedComponents = 0;
        report(progressListener, 0, componentCount, "正在读取入口信息");
        for (final Builder builder : components.values()) {
            if (isCancelled(cancelled)) {
                return Collections.emptyList();
            }
            final Entry entry = createEntry(packageManager, builder);
            if (entry != null) {
                entries.add(entry);
            }
            processedComponents++;
            report(progressListener, processedComponents, componentCount, "正在读取入口信息");
        }
        if (isCancelled(cancelled)) {
            return Collections.emptyList();
        }

        final List<Entry> unmodifiable = Collections.unmodifiableList(entries);
        // Another thread may have published a snapshot for the same fingerprint in the meantime.
        // If so, that list is kept and this one is dropped, so concurrent callers with equal
        // fingerprints receive the same list instance.
        synchronized (CACHE_LOCK) {
            final Snapshot updated = cache;
            if (updated == null || updated.fingerprint != fingerprint) {
                cache = new Snapshot(fingerprint, unmodifiable);
            }
            return cache.entries;
        }
    }

    private static boolean isCancelled(BooleanSupplier cancelled) {
        return cancelled != null && cancelled.getAsBoolean();
    }

    private static void report(ProgressListener listener, int current, int total, String message) {
        if (listener != null) {
            listener.onProgress(current, total, message);
        }
    }

    /**
     * Folds a polynomial hash with multiplier 31 over the data, wrapping silently on long
     * overflow. It starts from the package count; for each package it mixes in the name hash,
     * lastUpdateTime and the enabled bit, then for each activity its name hash, manifest enabled
     * bit and runtime enabled setting. Order matters, so the same packages in another order give
     * another value. Example: a single package with no activities gives ((1*31 + nameHash)*31 +
     * lastUpdateTime)*31 + enabledBit. It returns 0 when cancelled, and the caller discards that
     * by checking cancellation again.
     */
    private static long fingerprint(PackageManager packageManager,
            List<PackageInfo> packages,
            BooleanSupplier cancelled) {
        long value = packages.size();
        for (final PackageInfo info : packages) {
            if (isCancelled(cancelled)) {
                return 0;
            }
            // String.valueOf turns a null name into the text "null", so hashing cannot throw here.
            value = value * 31L + String.valueOf(info.packageName).hashCode();
            value = value * 31L + info.lastUpdateTime;
            value = value * 31L + ((info.applicationInfo != null
                            && info.applicationInfo.enabled)
                    ? 1
                    : 0);
            if (info.activities == null) {
                continue;
            }
            for (final ActivityInfo activity : info.activities) {
                value = value * 31L + String.valueOf(activity.name).hashCode();
                value = value * 31L + (activity.enabled ? 1 : 0);
                try {
                    // Adds the runtime enabled-state value, which can differ from the manifest's
                    // activity.enabled flag.
                    value = value * 31L + packageManager.getComponentEnabledSetting(
                            new ComponentName(info.packageName, activity.name));
                } catch (RuntimeException ignored) {
                    // Components whose state cannot be queried leave the value unchanged.
                }
            }
        }
        return value;
    }

    private static void parsePackage(PackageManager packageManager,
            PackageInfo info,
            Map<String, Builder> components,
            BooleanSupplier cancelled) {
        // The base APK is parsed first, then each split, and all of them write into the same
        // components map.
        parseManifest(info, info.applicationInfo.sourceDir, components, cancelled);
        if (info.applicationInfo.splitSourceDirs != null) {
            for (final String split : info.applicationInfo.splitSourceDirs) {
                if (isCancelled(cancelled)) {
                    return;
                }
                parseManifest(info, split, components, cancelled);
            }
        }
    }

    /**
     * Walks one APK's binary manifest with a pull parser. A component stays open from its activity
     * or activity-alias start tag until the matching end tag at the same depth. Only an
     * intent-filter directly inside it (depth plus one) starts a Filter; action, category and data
     * tags are then gathered until the filter's end tag, when addFilter merges them. Any exception
     * abandons only this APK, and filters merged earlier stay in place.
     */
    private static void parseManifest(PackageInfo info,
            String apkPath,
            Map<String, Builder> components,
            BooleanSupplier cancelled) {
        AssetManager assetManager = null;
        XmlResourceParser parser = null;
        if (!ASSET_MANAGER_API_AVAILABLE) {
            return;
        }
        try {
            // Loads the APK into a private AssetManager to read its binary manifest.
            assetManager = AssetManager.class.getDeclaredConstructor().newInstance();
            final Method addAssetPath = AssetManager.class.getDeclaredMethod(
                    "addAssetPath", String.class);
            addAssetPath.setAccessible(true);
            // addAssetPath returns a cookie for the added path; 0 means the APK could not be
            // added, so there is no manifest to read.
            final int cookie = (int) addAssetPath.invoke(assetManager, apkPath);
            if (cookie == 0) {
                return;
            }
            parser = assetManager.openXmlResourceParser(cookie, "AndroidManifest.xml");
            Builder activeComponent = null;
            Filter activeFilter = null;
            int activeDepth = -1;
            int event;
            // The loop inspects the current event first and advances with next() at the bottom, so
            // the initial START_DOCUMENT event is seen before any tag.
            while ((event = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                if (isCancelled(cancelled)) {
                    return;
                }
                if (event == XmlPullParser.START_TAG) {
                    final String element = parser.getName();
                    if (activeComponent == null
                            && (ACTIVITY.equals(element)
                            || ACTIVITY_ALIAS.equals(element))) {
                        final String className = className(info.packageName,
                                parser.getAttributeValue(ANDROID_NS, "name"));
                        if (className != null) {
                            // Every named activity gets a Builder, even one with no qualifying
                            // filter, so an entry may end up with empty share and open type sets.
                            // computeIfAbsent reuses a Builder already created from another
                            // manifest of the same package.
                            activeComponent = components.computeIfAbsent(
                                    info.packageName + "/" + className,
                                    key -> new Builder(info.packageName, className));
                            // Remembered so that only direct child intent-filters are collected
                            // and only the matching end tag closes the component.
                            activeDepth = parser.getDepth();
                        }
                    } else if (activeComponent != null && activeFilter == null
                            && INTENT_FILTER.equals(element)
                            && parser.getDepth() == activeDepth + 1) {
                        activeFilter = new Filter();
                    } else if (activeFilter != null) {
                        if (ACTION.equals(element)) {
                            activeFilter.actions.add(parser.getAttributeValue(
                                    ANDROID_NS, "name"));
                        } else if (CATEGORY.equals(element)) {
                            activeFilter.categories.add(parser.getAttributeValue(
                                    ANDROID_NS, "name"));
                        } else if (DATA.equals(element)) {
                            // A data tag without a scheme adds null here. The set is only tested
                            // with contains for http and https, so the null has no effect.
                            activeFilter.schemes.add(parser.getAttributeValue(
                                    ANDROID_NS, "scheme"));
                            final String mimeType = parser.getAttributeValue(
                                    ANDROID_NS, "mimeType");
                            if (mimeType != null) {
                                activeFilter.mimeTypes.add(mimeType);
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    final String element = parser.getName();
                    if (INTENT_FILTER.equals(element) && activeFilter != null) {
                        // activeComponent is non-null here, because a Filter is only created while
                        // a component is open.
                        addFilter(activeComponent, activeFilter);
                        activeFilter = null;
                    } else if ((ACTIVITY.equals(element)
                            || ACTIVITY_ALIAS.equals(element))
                            && activeComponent != null
                            && parser.getDepth() == activeDepth) {
                        activeComponent = null;
                        activeDepth = -1;
                    }
                }
                parser.next();
            }
        } catch (Exception ignored) {
            // Manifests that cannot be read are skipped.
        } finally {
            // These cleanup steps also run on the early returns for a zero cookie or cancellation.
            if (parser != null) {
                parser.close();
            }
            if (assetManager != null) {
                assetManager.close();
            }
        }
    }

    /**
     * Filters without CATEGORY_DEFAULT are ignored entirely. A filter that lists both a send
     * action and a view or edit action adds to both the share set and the open set.
     */
    private static void addFilter(Builder component, Filter filter) {
        if (component == null || !filter.categories.contains(Intent.CATEGORY_DEFAULT)) {
            return;
        }
        final boolean share = filter.actions.contains(Intent.ACTION_SEND)
                || filter.actions.contains(Intent.ACTION_SEND_MULTIPLE);
        if (share) {
            addShareTypes(component.shareTypes, filter.mimeTypes);
        }

        final boolean open = filter.actions.contains(Intent.ACTION_VIEW)
                || filter.actions.contains(Intent.ACTION_EDIT);
        if (open) {
            addOpenTypes(component.openTypes, filter.mimeTypes, filter.schemes,
                    filter.categories.contains(Intent.CATEGORY_BROWSABLE));
        }
    }

    private static void addShareTypes(Set<String> target, Set<String> mimeTypes) {
        if (mimeTypes.isEmpty()) {
            target.add(ShareContentType.DEFAULT.name());
            return;
        }
        for (final String mimeType : mimeTypes) {
            if (mimeType == null || mimeType.isEmpty() || "*/*".equals(mimeType)) {
                target.add(ShareContentType.DEFAULT.name());
                target.add(ShareContentType.IMAGE.name());
                target.add(ShareContentType.VIDEO.name());
                target.add(ShareContentType.TEXT.name());
                target.add(ShareContentType.PDF.name());
                target.add(ShareContentType.AUDIO.name());
                continue;
            }
            final String normalized = mimeType.toLowerCase().split(";", 2)[0].trim();
            if (normalized.startsWith("image/")) {
                target.add(ShareContentType.IMAGE.name());
            } else if (normalized.startsWith("video/")) {
                target.add(ShareContentType.VIDEO.name());
            } else if (normalized.startsWith("text/")) {
                target.add(ShareContentType.TEXT.name());
            } else if (normalized.startsWith("application/")) {
                if ("application/pdf".equals(normalized)) {
                    target.add(ShareContentType.PDF.name());
                } else {
                    target.add(ShareContentType.DEFAULT.name());
                }
            } else if (normalized.startsWith("audio/")) {
                target.add(ShareContentType.AUDIO.name());
            } else {
                target.add(ShareContentType.DEFAULT.name());
            }
        }
    }

    private static void addOpenTypes(Set<String> target,
            Set<String> mimeTypes,
            Set<String> schemes,
            boolean browsable) {
        if (mimeTypes.isEmpty()) {
            target.add(OpenWithContentType.DEFAULT.name());
        }
        if (browsable && (schemes.contains("http") || schemes.contains("https"))) {
            target.add(OpenWithContentType.WEB.name());
        }
        for (final String mimeType : mimeTypes) {
            if (mimeType == null || mimeType.isEmpty() || "*/*".equals(mimeType)) {
                target.add(OpenWithContentType.DEFAULT.name());
                target.add(OpenWithContentType.IMAGE.name());
                target.add(OpenWithContentType.VIDEO.name());
                target.add(OpenWithContentType.TEXT.name());
                target.add(OpenWithContentType.PDF.name());
                target.add(OpenWithContentType.AUDIO.name());
                target.add(OpenWithContentType.APK.name());
                target.add(OpenWithContentType.ARCHIVE.name());
                target.add(OpenWithContentType.OTHER.name());
                continue;
            }
            if ("application/*".equals(mimeType)) {
                target.add(OpenWithContentType.PDF.name());
                target.add(OpenWithContentType.APK.name());
                target.add(OpenWithContentType.ARCHIVE.name());
                target.add(OpenWithContentType.OTHER.name());
                continue;
            }
            final String normalized = mimeType.toLowerCase().split(";", 2)[0].trim();
            if ("text/html".equals(normalized)
                    || "application/xhtml+xml".equals(normalized)) {
                target.add(OpenWithContentType.WEB.name());
            } else if (normalized.startsWith("image/")) {
                target.add(OpenWithContentType.IMAGE.name());
            } else if (normalized.startsWith("video/")) {
                target.add(OpenWithContentType.VIDEO.name());
            } else if (normalized.startsWith("text/")) {
                target.add(OpenWithContentType.TEXT.name());
            } else if ("application/pdf".equals(normalized)) {
                target.add(OpenWithContentType.PDF.name());
            } else if (normalized.startsWith("audio/")) {
                target.add(OpenWithContentType.AUDIO.name());
            } else if ("application/vnd.android.package-archive".equals(normalized)) {
                target.add(OpenWithContentType.APK.name());
            } else if ("application/zip".equals(normalized)
                    || "application/x-7z-compressed".equals(normalized)
                    || "application/x-rar-compressed".equals(normalized)) {
                target.add(OpenWithContentType.ARCHIVE.name());
            } else {
                target.add(OpenWithContentType.OTHER.name());
            }
        }
    }

    /**
     * The manifest scan only supplies names; this lookup gets the current ActivityInfo. It returns
     * null when the activity is not exported, the activity or its app is disabled, or the package
     * is gone. If an icon fails to load, the entry icon falls back to the default activity icon
     * and the app icon falls back to the entry icon.
     */
    private static Entry createEntry(PackageManager packageManager, Builder builder) {
        try {
            final ActivityInfo activity = packageManager.getActivityInfo(
                    new ComponentName(builder.packageName, builder.className),
                    PackageManager.MATCH_DISABLED_COMPONENTS);
            if (!activity.exported || !activity.enabled
                    || activity.applicationInfo == null
                    || !activity.applicationInfo.enabled) {
                return null;
            }
            Drawable entryIcon;
            Drawable appIcon;
            try {
                entryIcon = activity.loadIcon(packageManager);
            } catch (RuntimeException e) {
                entryIcon = packageManager.getDefaultActivityIcon();
            }
            try {
                appIcon = activity.applicationInfo.loadIcon(packageManager);
            } catch (RuntimeException e) {
                appIcon = entryIcon;
            }
            return new Entry(builder.packageName + "/" + builder.className,
                    String.valueOf(activity.loadLabel(packageManager)),
                    String.valueOf(activity.applicationInfo.loadLabel(packageManager)),
                    entryIcon, appIcon, builder.shareTypes, builder.openTypes,
                    activity);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Resolves manifest names against the package. For example, in package com.a, ".Main" and
     * "Main" both become "com.a.Main", while "org.x.Main" is kept as is. A null or empty name
     * returns null, and the caller then skips the component.
     */
    private static String className(String packageName, String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        if (className.charAt(0) == '.') {
            return packageName + className;
        }
        if (className.indexOf('.') < 0) {
            return packageName + "." + className;
        }
        return className;
    }

    /**
     * One selectable activity: component is "package/class", and activityInfo is the live lookup
     * result from createEntry.
     */
    public static final class Entry {
        public final String component;
        public final String label;
        public final String appName;
        public final Drawable icon;
        public final Drawable appIcon;
        public final Set<String> shareTypes;
        public final Set<String> openTypes;
        public final ActivityInfo activityInfo;

        Entry(String component, String label, String appName,
                Drawable icon, Drawable appIcon,
                Set<String> shareTypes, Set<String> openTypes,
                ActivityInfo activityInfo) {
            this.component = component;
            this.label = label;
            this.appName = appName;
            this.icon = icon;
            this.appIcon = appIcon;
            // Copying into new unmodifiable sets keeps the entry unaffected by later changes to
            // the Builder's sets.
            this.shareTypes = Collections.unmodifiableSet(new LinkedHashSet<>(shareTypes));
            this.openTypes = Collections.unmodifiableSet(new LinkedHashSet<>(openTypes));
            this.activityInfo = activityInfo;
        }
    }

    /**
     * Called synchronously on the thread running load. current and total count steps within the
     * phase named by message.
     */
    public interface ProgressListener {
        void onProgress(int current, int total, String message);
    }

    /**
     * Pairs a fingerprint with the entry list computed for it, so both are read and published
     * together.
     */
    private static final class Snapshot {
        final long fingerprint;
        final List<Entry> entries;

        Snapshot(long fingerprint, List<Entry> entries) {
            this.fingerprint = fingerprint;
            this.entries = entries;
        }
    }

    /**
     * Mutable accumulator for one component during a single scan; its type sets hold enum constant
     * names.
     */
    private static final class Builder {
        final String packageName;
        final String className;
        final Set<String> shareTypes = new LinkedHashSet<>();
        final Set<String> openTypes = new LinkedHashSet<>();

        Builder(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }
    }

    /**
     * Holds the contents of one intent-filter element while it is being parsed.
     */
    private static final class Filter {
        final Set<String> actions = new LinkedHashSet<>();
        final Set<String> categories = new LinkedHashSet<>();
        final Set<String> schemes = new LinkedHashSet<>();
        final Set<String> mimeTypes = new LinkedHashSet<>();
    }
}
