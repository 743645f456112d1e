/*
 * Hooks the system package manager's internal activity query so that results for implicit share
 * and open-with intents leave out components the module's configuration marks hidden. The hook
 * runs the original query first and passes the result through unchanged for calls from the hosting
 * process or the module's own package. Otherwise it unwraps the queried intent, picks rules by
 * action and content type, and filters the list by "package/class" names. install needs the system
 * server class loader, and failures are only logged.
 */
package com.example.flymestatusbarsizer.feature.resolver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.util.Log;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.feature.openwith.OpenWithContentType;
import com.example.flymestatusbarsizer.feature.share.ShareContentType;
import com.example.flymestatusbarsizer.feature.share.ShareTargetRules;

import java.lang.reflect.Method;
import java.util.List;

public final class ResolverQueryHooks {
    private static final String TAG = "FlymeStatusBarSizer";
    private static final String MODULE_PACKAGE = "com.fiyme.statusbarsizer";
    private static volatile int moduleUid = Integer.MIN_VALUE;

    private ResolverQueryHooks() {
    }

    /**
     * The target is the first declared method matching the name, nine parameters and a List return
     * type. If none matches, the thrown NoSuchMethodException lands in the catch, and the hook is
     * not installed.
     */
    public static void install(FlymeStatusBarSizer module, ClassLoader systemClassLoader) {
        try {
            final Class<?> engine = Class.forName(
                    "com.android.server.pm.ComputerEngine", false, systemClassLoader);
            Method target = null;
            for (final Method method : engine.getDeclaredMethods()) {
                if ("queryIntentActivitiesInternal".equals(method.getName())
                        && method.getParameterTypes().length == 9
                        && List.class.isAssignableFrom(method.getReturnType())) {
                    target = method;
                    break;
                }
            }
            if (target == null) {
                throw new NoSuchMethodException("queryIntentActivitiesInternal");
            }
            target.setAccessible(true);
            module.intercept(target, chain -> {
                final Object result = chain.proceed();
                // Queries from the hosting process and from the module itself pass through
                // unchanged, so the module sees unfiltered lists.
                if (!(result instanceof List) || Binder.getCallingUid() == android.os.Process.myUid()
                        || isModuleCaller()) {
                    return result;
                }
                final Object[] args = chain.getArgs().toArray();
                final Intent queriedIntent = args.length != 0 && args[0] instanceof Intent
                        ? (Intent) args[0] : null;
                // The configuration is requested on every intercepted call rather than captured at
                // install time.
                final ShareTargetRules rules = rulesFor(ModuleConfig.load(null), queriedIntent);
                if (rules.hidden().isEmpty()) {
                    return result;
                }
                return rules.filterHidden((List) result,
                        ResolverQueryHooks::componentOf);
            });
            module.deoptimize(target);
            Log.i(TAG, "PackageManager resolver result filter installed");
        } catch (final Throwable error) {
            Log.w(TAG, "PackageManager resolver result filter unavailable", error);
        }
    }

    /**
     * Explicit intents, which name a component or package, are never filtered. VIEW and EDIT are
     * checked before SEND and SEND_MULTIPLE, each gated by its own enable flag; any other action
     * gets EMPTY rules.
     */
    private static ShareTargetRules rulesFor(ModuleConfig config, Intent queried) {
        final Intent intent = unwrap(queried);
        if (intent == null || intent.getComponent() != null || intent.getPackage() != null) {
            return ShareTargetRules.EMPTY;
        }
        final String action = intent.getAction();
        if (config.openWithTargetsEnabled
                && (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action))) {
            return config.openWithTargetProfiles.rulesFor(
                    openWithType(intent), config.openWithTargetRules);
        }
        if (config.shareTargetsEnabled
                && (Intent.ACTION_SEND.equals(action)
                        || Intent.ACTION_SEND_MULTIPLE.equals(action))) {
            return config.shareTargetProfiles.rulesFor(
                    ShareContentType.fromMime(intent.getType()), config.shareTargetRules);
        }
        return ShareTargetRules.EMPTY;
    }

    /**
     * Follows EXTRA_INTENT through up to four chooser levels. The first non-chooser intent is
     * replaced by its selector when it has one; for example, a chooser wrapping a SEND intent
     * yields that SEND intent. A chooser without a nested Intent is returned itself. After four
     * chooser levels, the last nested intent is returned without a selector check.
     */
    private static Intent unwrap(Intent intent) {
        Intent current = intent;
        for (int depth = 0; current != null && depth < 4; depth++) {
            if (!Intent.ACTION_CHOOSER.equals(current.getAction())) {
                final Intent selector = current.getSelector();
                return selector != null ? selector : current;
            }
            final Object nested = current.getParcelableExtra(Intent.EXTRA_INTENT);
            if (!(nested instanceof Intent)) {
                return current;
            }
            current = (Intent) nested;
        }
        return current;
    }

    private static OpenWithContentType openWithType(Intent intent) {
        if (intent.getData() != null) {
            final String scheme = intent.getData().getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                return OpenWithContentType.WEB;
            }
        }
        final String mime = intent.getType();
        return mime == null || mime.isEmpty() || "*/*".equals(mime)
                || "application/*".equals(mime) || "application/octet-stream".equals(mime)
                ? OpenWithContentType.DEFAULT : OpenWithContentType.fromMime(mime);
    }

    /**
     * Builds the same "package/class" key format the catalog uses. Items without an activityInfo
     * give an empty key, which cannot equal any "package/class" name.
     */
    private static String componentOf(Object resolveInfo) {
        if (!(resolveInfo instanceof ResolveInfo)) {
            return "";
        }
        final ActivityInfo info = ((ResolveInfo) resolveInfo).activityInfo;
        return info == null ? "" : info.packageName + "/" + info.name;
    }

    /**
     * Caches the module's uid after the first successful lookup, using the system context obtained
     * through ActivityThread by reflection. Any failure, such as the package not being installed,
     * returns false without caching, so the lookup is retried on the next call.
     */
    private static boolean isModuleCaller() {
        final int uid = Binder.getCallingUid();
        final int cached = moduleUid;
        if (cached != Integer.MIN_VALUE) {
            return uid == cached;
        }
        try {
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Method currentActivityThread =
                    activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            final Object activityThread = currentActivityThread.invoke(null);
            final Method getSystemContext =
                    activityThreadClass.getDeclaredMethod("getSystemContext");
            getSystemContext.setAccessible(true);
            final Object context = getSystemContext.invoke(activityThread);
            if (!(context instanceof Context)) {
                return false;
            }
            moduleUid = ((Context) context).getPackageManager()
                    .getPackageUid(MODULE_PACKAGE, 0);
            return uid == moduleUid;
        } catch (final Throwable error) {
            return false;
        }
    }
}
