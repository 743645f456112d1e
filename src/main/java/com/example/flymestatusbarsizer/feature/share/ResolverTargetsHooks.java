/*
 * Edits the resolver and chooser target lists through Xposed hooks on the framework's resolver
 * classes. The filterResolve hook drops hidden components from the list the system has assembled,
 * and the rebuildData hook reorders the adapter's rows before they are built. Both hooks read
 * ModuleConfig each time and pick share rules for ACTION_SEND or ACTION_SEND_MULTIPLE first,
 * falling back to open-with rules for ACTION_VIEW or ACTION_EDIT. When prefetch is on, icons for
 * the first few ordered share targets are loaded ahead through the system ImageLoader. Failures
 * inside the hooks are logged, and the system list is kept.
 */
package com.example.flymestatusbarsizer.feature.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Parcelable;
import android.util.Log;
import android.widget.ImageView;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.feature.openwith.OpenWithContentType;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies share and open-with target policies after Resolver has assembled
 * the system candidate list but before the adapter builds its rows.
 */
public final class ResolverTargetsHooks {

    public static final String PACKAGE = "com.android.intentresolver";
    public static final String SYSTEM_PACKAGE = "android";

    private static final String TAG = "FlymeStatusBarSizer";
    /**
     * Only activities whose class name equals one of these three are changed; any other activity
     * keeps the system lists.
     */
    private static final String RESOLVER = "com.android.internal.app.ResolverActivity";
    private static final String MZ_RESOLVER = "com.android.internal.chooser.MzResolverActivity";
    private static final String CHOOSER = "com.android.intentresolver.ChooserActivity";

    /**
     * Holder classes already hooked, checked and updated only inside the synchronized install, so
     * a repeated call for the same class does nothing.
     */
    private static final Set<Class<?>> INSTALLED = new HashSet<>();
    /**
     * One cache shared by every resolved activity and passed to ShareContentType.resolve.
     */
    private static final ShareContentType.Cache CONTENT_TYPES = new ShareContentType.Cache();

    private ResolverTargetsHooks() {
    }

    /**
     * Classes are looked up with initialize set to false, so the lookup does not run their static
     * initializers. If any lookup before the intercept throws, nothing is hooked and the holder is
     * not recorded. The prefetch flag controls icon prefetching and the extra deoptimization of
     * click handlers.
     */
    public static synchronized void install(
            FlymeStatusBarSizer module, ClassLoader loader, boolean prefetch) {
        try {
            Class<?> holder = Class.forName(
                    "com.android.internal.chooser.BaseResolverHooker", false, loader);
            if (INSTALLED.contains(holder)) return;

            Class<?> displayInfo = Class.forName(
                    "com.android.internal.chooser.bean.DisplayResolveInfo", false, loader);
            // The fields are made accessible once here and captured by the hook lambdas for every
            // later call.
            Field activity = holder.getDeclaredField("mActivity");
            Field resolveInfo = displayInfo.getDeclaredField("resolveInfo");
            activity.setAccessible(true);
            resolveInfo.setAccessible(true);

            Method filter = holder.getDeclaredMethod("filterResolve", List.class);
            filter.setAccessible(true);
            module.intercept(filter, chain -> filterRequest(chain, activity, resolveInfo));

            // Recorded only after the intercept succeeds, so an install that failed earlier can be
            // tried again.
            INSTALLED.add(holder);
            // Deoptimize callers so inlined calls still reach this filter.
            deoptimize(module, holder, "showNormalTargets");
            installAdapter(module, loader, resolveInfo, prefetch);
        } catch (Throwable t) {
            Log.w(TAG, "Resolver hooks unavailable on this system", t);
        }
    }

    /**
     * The original method runs first and its list is then filtered; a result that is not a List is
     * returned unchanged. Only hidden components are applied here, because ordering is done later
     * in rebuildData.
     */
    private static Object filterRequest(
            XposedInterface.Chain chain, Field activity, Field resolveInfo) throws Throwable {
        Object result = chain.proceed();
        if (!(result instanceof List<?>)) return result;
        try {
            Object owner = activity.get(chain.getThisObject());
            if (owner instanceof Activity && isResolverActivity((Activity) owner)) {
                // Config is loaded on every call rather than cached in this class.
                ModuleConfig config = ModuleConfig.load(null);
                ShareTargetRules rules = rulesFor(config, (Activity) owner);
                // With no hidden components, the system list object itself is returned.
                if (!rules.hidden().isEmpty()) {
                    return rules.filterHidden(
                            (List<?>) result, item -> componentOf(item, resolveInfo));
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Resolver rules failed; using system targets", t);
        }
        return result;
    }

    private static void installAdapter(
            FlymeStatusBarSizer module, ClassLoader loader,
            Field resolveInfo, boolean prefetch) {
        try {
            Class<?> adapterClass = Class.forName(
                    "com.android.internal.chooser.adapter.BaseResolverAdapter", false, loader);
            Field activity = adapterClass.getDeclaredField("mActivity");
            activity.setAccessible(true);
            Method rebuild = adapterClass.getDeclaredMethod("rebuildData", List.class);
            rebuild.setAccessible(true);
            // Null when prefetch is off or binding failed; then rows are reordered but no icons
            // are loaded.
            ShareIconPrefetch iconPrefetch =
                    !prefetch ? null : bindShareIconPrefetch(loader, adapterClass, resolveInfo);

            module.intercept(rebuild, chain -> {
                Object first = chain.getArg(0);
                if (!(first instanceof List<?>)) return chain.proceed();
                List<?> rows = (List<?>) first;
                List<?> ordered = rows;
                try {
                    // A non-Activity owner throws ClassCastException, which the catch below turns
                    // into the system order; null is rejected by isResolverActivity.
                    Activity owner = (Activity) activity.get(chain.getThisObject());
                    if (isResolverActivity(owner)) {
                        ModuleConfig config = ModuleConfig.load(null);
                        ShareTargetRules shareRules = shareRulesFor(config, owner);
                        // Share rules win, and open-with rules are used only when the share rules
                        // are empty.
                        ShareTargetRules rules =
                                shareRules.isEmpty()
                                        ? openWithRulesFor(config, owner) : shareRules;
                        if (!rules.isEmpty()) {
                            ordered = rules.apply(
                                    rows, item -> componentOf(item, resolveInfo));
                            // Identity comparison, so icons are prefetched only when the share
                            // rules were chosen, never for open-with rules.
                            if (iconPrefetch != null && rules == shareRules) {
                                prefetchOrderedIcons(owner, chain.getThisObject(),
                                        ordered, rules, resolveInfo,
                                        iconPrefetch.displayIcon,
                                        iconPrefetch.iconDpi,
                                        iconPrefetch.resources,
                                        iconPrefetch.loader,
                                        iconPrefetch.loadIcon);
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Cannot apply resolver adapter rules", t);
                }
                // When nothing was reordered, the call proceeds with its original arguments;
                // otherwise the single list argument is replaced.
                return ordered == rows ? chain.proceed()
                        : chain.proceed(new Object[] {ordered});
            });
            // Covers the callers of rebuildData, including the synthetic nest accessor, so that
            // inlined calls still go through the hook.
            deoptimize(module, adapterClass, "setData", "refresh", "-$$Nest$mrebuildData");
            if (prefetch) {
                deoptimize(module, Class.forName(
                        "com.android.internal.chooser.adapter.BaseResolverAdapter"
                                + "$ResolveInfoViewHolder$2$1", false, loader),
                        "onMenuItemClick");
                deoptimize(module, Class.forName(
                        "com.android.internal.chooser.adapter.BaseResolverAdapter"
                                + "$MoreButtonViewHolder$1", false, loader),
                        "onClick");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Resolver adapter hook unavailable", t);
        }
    }

    /**
     * Looks up the ImageLoader singleton once and binds its load method and the adapter's dpi and
     * resources fields. Returns null when any reflective lookup fails, which turns prefetching
     * off.
     */
    private static ShareIconPrefetch bindShareIconPrefetch(
            ClassLoader loader, Class<?> adapterClass, Field resolveInfo) {
        try {
            Field iconDpi = adapterClass.getDeclaredField("mIconDpi");
            Field resources = adapterClass.getDeclaredField("mResources");
            Class<?> imageLoader = Class.forName(
                    "com.android.internal.chooser.utils.ImageLoader", false, loader);
            Method getInstance = imageLoader.getDeclaredMethod("getInstance");
            Method load = imageLoader.getDeclaredMethod("load",
                    ImageView.class, resolveInfo.getDeclaringClass(), int.class,
                    PackageManager.class, Resources.class);
            Field displayIcon = resolveInfo.getDeclaringClass()
                    .getDeclaredField("displayIcon");
            iconDpi.setAccessible(true);
            resources.setAccessible(true);
            getInstance.setAccessible(true);
            load.setAccessible(true);
            displayIcon.setAccessible(true);
            return new ShareIconPrefetch(
                    displayIcon, iconDpi, resources,
                    getInstance.invoke(null), load);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Share icon prefetch unavailable", e);
            return null;
        }
    }

    /**
     * Walks rules.order() and loads icons only for rows present in orderedRows whose displayIcon
     * is still null. For example, with order A,B,C,D,E,F where B has no row and C already has an
     * icon, it loads A, D, E and F, then stops.
     */
    private static void prefetchOrderedIcons(
            Activity activity, Object adapter, List<?> orderedRows,
            ShareTargetRules rules, Field resolveInfo, Field displayIcon,
            Field iconDpi, Field resources, Object imageLoader, Method load)
            throws ReflectiveOperationException {
        if (activity == null || rules.order().isEmpty()) return;
        Map<String, Object> items = new HashMap<>();
        // Rows are keyed by component string; if two rows share a key, the later one wins.
        for (Object item : orderedRows) items.put(componentOf(item, resolveInfo), item);
        int count = 0;
        for (String component : rules.order()) {
            Object item = items.get(component);
            if (item == null || displayIcon.get(item) != null) continue;
            // Each load gets a new ImageView tied to the activity, plus the adapter's current dpi
            // and resources.
            load.invoke(imageLoader, new ImageView(activity), item,
                    iconDpi.getInt(adapter), activity.getPackageManager(),
                    (Resources) resources.get(adapter));
            // Only real loads count toward the limit of four; skipped components do not.
            if (++count == 4) return;
        }
    }

    /**
     * Used by the filter hook and uses the same choice as the adapter hook: share rules, or
     * open-with rules when those are empty.
     */
    private static ShareTargetRules rulesFor(ModuleConfig config, Activity activity) {
        ShareTargetRules rules = shareRulesFor(config, activity);
        return rules.isEmpty() ? openWithRulesFor(config, activity) : rules;
    }

    private static ShareTargetRules shareRulesFor(ModuleConfig config, Activity activity) {
        if (!config.shareTargetsEnabled) return ShareTargetRules.EMPTY;
        // Share unwraps at most one chooser level, while open-with allows up to three.
        Intent intent = targetIntent(activity, 1);
        if (intent == null || (!Intent.ACTION_SEND.equals(intent.getAction())
                && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
            return ShareTargetRules.EMPTY;
        }
        // The content type is taken from the activity's own intent, not from the unwrapped target.
        ShareContentType type = ShareContentType.resolve(
                activity, activity.getIntent(), CONTENT_TYPES);
        return config.shareTargetProfiles.rulesFor(type, config.shareTargetRules);
    }

    private static ShareTargetRules openWithRulesFor(ModuleConfig config, Activity activity) {
        if (!config.openWithTargetsEnabled) return ShareTargetRules.EMPTY;
        Intent intent = targetIntent(activity, 3);
        if (intent == null || (!Intent.ACTION_VIEW.equals(intent.getAction())
                && !Intent.ACTION_EDIT.equals(intent.getAction()))) {
            return ShareTargetRules.EMPTY;
        }
        OpenWithContentType type = OpenWithContentType.resolve(activity, intent);
        return config.openWithTargetProfiles.rulesFor(type, config.openWithTargetRules);
    }

    private static boolean isResolverActivity(Activity activity) {
        if (activity == null) return false;
        String name = activity.getClass().getName();
        return RESOLVER.equals(name) || MZ_RESOLVER.equals(name) || CHOOSER.equals(name);
    }

    /**
     * While the action is ACTION_CHOOSER, follows EXTRA_INTENT for up to depth steps. A chooser
     * wrapping SEND at depth 1 yields SEND, but a chooser wrapping another chooser at depth 1
     * yields the inner chooser, which then fails the action checks. If the extra is not an Intent,
     * the current chooser intent is returned, and the result is null when the activity has no
     * intent.
     */
    private static Intent targetIntent(Activity activity, int depth) {
        Intent intent = activity.getIntent();
        for (int i = 0; i < depth
                && intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction()); i++) {
            Parcelable target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (!(target instanceof Intent)) break;
            intent = (Intent) target;
        }
        return intent;
    }

    /**
     * Every declared method matching a name is deoptimized, overloads included. Errors are logged
     * rather than thrown, so a missing name never stops installation.
     */
    private static void deoptimize(
            FlymeStatusBarSizer module, Class<?> type, String... names) {
        try {
            for (Method method : type.getDeclaredMethods()) {
                for (String name : names) {
                    if (name.equals(method.getName())) module.deoptimize(method);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Cannot deoptimize resolver callers", t);
        }
    }

    /**
     * Builds the key "package/activityName" that the rules match on. A null item, a
     * non-ResolveInfo value or missing activityInfo all give the empty string.
     * IllegalAccessException is rethrown unchecked so this can be called from lambdas.
     */
    private static String componentOf(Object item, Field resolveInfo) {
        if (item == null) return "";
        try {
            Object resolve = resolveInfo.get(item);
            if (!(resolve instanceof ResolveInfo)) return "";
            ActivityInfo activity = ((ResolveInfo) resolve).activityInfo;
            if (activity == null) return "";
            return activity.packageName + '/' + activity.name;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reflective handles bound once per install; loader holds the ImageLoader instance and
     * loadIcon is its load method.
     */
    private record ShareIconPrefetch(
            Field displayIcon,
            Field iconDpi,
            Field resources,
            Object loader,
            Method loadIcon) {
    }
}
