package com.example.flymestatusbarsizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.config.RemoteSettingsSync;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.assistant.AssistantHooks;
import com.example.flymestatusbarsizer.feature.battery.ShadeChargingPowerHooks;
import com.example.flymestatusbarsizer.feature.ime.ImeWindowModeBridge;
import com.example.flymestatusbarsizer.feature.ime.VerificationCodeHooks;
import com.example.flymestatusbarsizer.feature.launcher.LauncherSideGestureHooks;
import com.example.flymestatusbarsizer.feature.launcher.RecentLockSyncHooks;
import com.example.flymestatusbarsizer.feature.notification.NotificationRuleHooks;
import com.example.flymestatusbarsizer.feature.onehanded.OneHandedTaskHooks;
import com.example.flymestatusbarsizer.feature.onehanded.OneStepFlowLog;
import com.example.flymestatusbarsizer.feature.onehanded.OneStepSystemResizePolicy;
import com.example.flymestatusbarsizer.feature.resolver.ResolverQueryHooks;
import com.example.flymestatusbarsizer.feature.share.ResolverTargetsHooks;
import com.example.flymestatusbarsizer.feature.statusbar.RingerIconVectorHooks;
import com.example.flymestatusbarsizer.feature.statusbar.StatusBarTapHooks;
import com.example.flymestatusbarsizer.feature.tasks.TaskProcessStopper;
import com.example.flymestatusbarsizer.feature.wifi.WifiSharePasswordHooks;
import com.example.flymestatusbarsizer.status.HookStatusReporter;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Executable;
import java.util.function.Predicate;

/**
 * The module entry. The framework creates one instance per process it loads the module into; the
 * instance hands the framework's preferences to the config layer and installs, per process, the
 * hooks of each feature under its HookCategory group.
 */
public class FlymeStatusBarSizer extends XposedModule {
    private static final String TAG = "FlymeStatusBarSizer";
    private static final String SYSTEM_UI = "com.android.systemui";
    private static final String LAUNCHER = "com.meizu.flyme.launcher";
    private static final String PHONE = "com.android.phone";
    private static final String CONNECTIVITY_SETTINGS = "com.meizu.connectivitysettings";
    private static final String IME_AUTO_COPY_KEY = "ime_verification_code_auto_copy_enabled";

    /** The instance of this process, so the static warnings reach the framework log. */
    private static volatile FlymeStatusBarSizer instance;
    private static volatile SharedPreferences remotePreferences;

    private volatile boolean systemServer;
    private volatile boolean systemUi;

    /**
     * Hooks the member through the framework and records it for the module status page. A
     * framework failure is rethrown unchecked, since the installers catch RuntimeException.
     */
    public void intercept(Executable target, XposedInterface.Hooker hooker) {
        try {
            hook(target).intercept(hooker);
        } catch (Error error) {
            throw new IllegalStateException("Cannot hook " + target, error);
        }
        HookStatusReporter.installed(target);
        OneStepFlowLog.hookInstalled(target);
    }

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        instance = this;
        systemServer = param.isSystemServer();
        remotePreferences = getRemotePreferences(SettingsStore.NAME);
        RemoteSettingsSync.attachHooked(remotePreferences, this::onSettingsChanged);
        HookStatusReporter.observeProcess(
                param.getProcessName(), param.isSystemServer(), ModuleConfig.load(null));
    }

    @Override
    public void onSystemServerStarting(SystemServerStartingParam param) {
        ClassLoader loader = param.getClassLoader();
        ModuleConfig config = ModuleConfig.load(null);
        // With the master switch off at start nothing is hooked; the status page then asks for a
        // restart once it is turned on.
        if (!config.enabled) return;
        installTracked("resolverQuery", () -> ResolverQueryHooks.install(this, loader));
        installTracked("notificationRules", () -> NotificationRuleHooks.installServer(this, loader));
        installIf("workspacePolicy", config, usesAnyAction(1),
                () -> OneStepSystemResizePolicy.install(this, loader));
        installIf("workspacePolicy", config, usesAnyAction(1), () -> OneHandedTaskHooks.installServer(this, loader));
    }

    @Override
    public void onPackageReady(PackageReadyParam param) {
        if (!param.isFirstPackage()) return;
        ClassLoader loader = param.getClassLoader();
        ModuleConfig config = ModuleConfig.load(null);
        if (!config.enabled) return;
        switch (param.getPackageName()) {
            case SYSTEM_UI -> {
                systemUi = true;
                installTracked("statusBarDoubleTap", () -> StatusBarTapHooks.install(this, loader));
                installTracked("statusBarVectorIcons", () -> RingerIconVectorHooks.install(this, loader));
                installTracked("chargingPower", () -> ShadeChargingPowerHooks.install(this, loader));
                installTracked("notificationRules", () -> NotificationRuleHooks.installSystemUi(this, loader));
                // No setting in the app turns either request off, so both receivers are registered.
                installTracked("imeWindowMode", () -> ImeWindowModeBridge.install(this, loader, true, true));
                // Each swipe re-reads the gesture switch, so the edge hooks are always placed.
                installTracked("assistantGestures", () -> AssistantHooks.install(this, loader));
            }
            case LAUNCHER -> {
                // The lock hook comes first: the stop receiver creates the lock manager it syncs.
                installIf("recentTaskLock", config, usesAnyAction(1, 6),
                        () -> RecentLockSyncHooks.install(this, loader));
                installIf("taskStopper", config, usesAnyAction(1, 6, 16),
                        () -> TaskProcessStopper.installLauncher(this, loader));
                installTracked("launcherSideGesture", () -> LauncherSideGestureHooks.install(this, loader));
            }
            // Icon prefetch serves only the share rules, so it follows their switch at start.
            case ResolverTargetsHooks.SYSTEM_PACKAGE, ResolverTargetsHooks.PACKAGE -> installTracked(
                    "resolverTargets", () -> ResolverTargetsHooks.install(this, loader, config.shareTargetsEnabled));
            case PHONE -> installTracked("verificationCode", () -> VerificationCodeHooks.install(this, loader));
            case CONNECTIVITY_SETTINGS -> installIf("wifiSharePassword", config, c -> c.wifiSharePasswordEnabled,
                    () -> WifiSharePasswordHooks.install(this, loader));
            default -> {
            }
        }
    }

    /** Runs on each change of the framework's preferences, after the config snapshots are dropped. */
    private void onSettingsChanged() {
        if (systemServer) {
            NotificationRuleHooks.refreshServer();
        } else if (systemUi) {
            RingerIconVectorHooks.refresh();
            // Both touch views or the notification pipeline, which live on the main thread.
            postToMainHandler(() -> {
                ShadeChargingPowerHooks.refresh();
                NotificationRuleHooks.refreshSystemUi();
            });
        }
    }

    /** One failing installer is logged and never stops the ones after it. */
    private void installTracked(String group, HookStatusReporter.Installer<Throwable> installer) {
        try {
            HookStatusReporter.installTracked(group, installer);
        } catch (Throwable error) {
            log(Log.WARN, TAG, "Cannot install " + group, error);
        }
    }

    private void installIf(String group, ModuleConfig config, Predicate<ModuleConfig> enabled,
            HookStatusReporter.Installer<Throwable> installer) {
        try {
            HookStatusReporter.installIf(group, config, enabled, installer);
        } catch (Throwable error) {
            log(Log.WARN, TAG, "Cannot install " + group, error);
        }
    }

    /** Groups that serve gesture actions install when some gesture slot uses one of them at start. */
    private static Predicate<ModuleConfig> usesAnyAction(int... actionIds) {
        return config -> {
            for (int actionId : actionIds) {
                if (config.usesGestureAction(actionId)) return true;
            }
            return false;
        };
    }

    /**
     * The verification-code settings of the framework's preferences, or null before they are
     * handed over. The phone and IME processes have no module context, so the context is unused.
     */
    public static ImeConfigSnapshot loadImeConfig(Context context) {
        SharedPreferences prefs = remotePreferences;
        if (prefs == null) return null;
        return new ImeConfigSnapshot(
                SettingsStore.readBoolean(prefs, "enabled", SettingsStore.defaultBoolean("enabled")),
                SettingsStore.readBoolean(prefs, IME_AUTO_COPY_KEY, false));
    }

    public static final class ImeConfigSnapshot {
        public final boolean enabled;
        public final boolean imeVerificationCodeAutoCopyEnabled;

        ImeConfigSnapshot(boolean enabled, boolean imeVerificationCodeAutoCopyEnabled) {
            this.enabled = enabled;
            this.imeVerificationCodeAutoCopyEnabled = imeVerificationCodeAutoCopyEnabled;
        }
    }

    public static void logImeWarning(String message, Throwable error) {
        warn("FlymeIme", message, error);
    }

    public static void logWindowModeWarning(String message, Throwable error) {
        warn("FlymeWindowMode", message, error);
    }

    public static void logLauncherWarning(String message, Throwable error) {
        warn("FlymeLauncher", message, error);
    }

    /** A warning in the framework log of this process's module, else in logcat; the error may be null. */
    public static void warn(String tag, String message, Throwable error) {
        FlymeStatusBarSizer module = instance;
        if (module != null) {
            module.log(Log.WARN, tag, message, error);
        } else {
            Log.w(tag, message, error);
        }
    }

    public static void postToMainHandler(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Calls a no-arg method, private or inherited ones included; null on any failure. */
    public static Object invokeNoArgCompat(Object target, String methodName) {
        return ReflectUtils.invokeNoArg(target, methodName);
    }

    /** Reads a field declared on the class or a superclass; null on any failure. */
    public static Object getFieldCompat(Object target, String fieldName) {
        return ReflectUtils.getField(target, fieldName);
    }

    /** The resource entry name of the view's id, or null when it has none. */
    public static String getSystemUiIdNameCompat(View view) {
        int id = view.getId();
        if (id == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException missing) {
            return null;
        }
    }
}
