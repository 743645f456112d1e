/*
 * Hooks a Wi-Fi details fragment in the connectivity settings package so it shows the saved
 * password of the displayed network as a row; tapping the row copies the password to the
 * clipboard. install resolves every reflective target first and builds one shared instance. It
 * then intercepts five methods: onCreate spreads out row orders, updateWifiConfiguration adds,
 * refreshes or removes the row, onStop and onDestroyView remove it, and the row class's onBindView
 * re-lays out the password row's text. Reflection or runtime errors during install are logged and
 * nothing is hooked.
 */
package com.example.flymestatusbarsizer.feature.wifi;

import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.BitSet;

/** Adds a copyable saved-password row to Flyme's Wi-Fi details screen. */
public final class WifiSharePasswordHooks {
    private static final String TAG = "WifiSharePasswordHooks";
    private static final String PACKAGE = "com.meizu.connectivitysettings";
    private static final String PASSWORD_KEY = "flyme_sizer_wifi_password";

    /**
     * Both are read from the fragment on each update, so the row always reflects the fragment's
     * current network and manager.
     */
    private final Field wifiConfig;
    private final Field wifiManager;
    private final Method getNetworkConfig;
    private final Field security;
    private final Field preSharedKey;
    /**
     * Null below Android 13, which skips the admin sharing check entirely.
     */
    private final SharingPolicy sharingPolicy;
    private final Constructor<? extends Preference> rowConstructor;
    private final Method setRowBackground;
    /**
     * Resource ids are read from the host's generated R classes, so they match the host build
     * actually loaded.
     */
    private final int rowBackgroundId;
    private final int passwordLabelId;

    public static void install(FlymeStatusBarSizer module, ClassLoader loader) {
        try {
            Class<?> settings = Class.forName(PACKAGE + ".wifi.WifiInfoSettings", false, loader);
            Class<? extends Preference> row = Class.forName(
                    PACKAGE + ".widget.SingleLinePreference", false, loader).asSubclass(Preference.class);
            Method create = settings.getDeclaredMethod("onCreate", Bundle.class);
            Method update = settings.getDeclaredMethod("updateWifiConfiguration");
            // onStop is declared on the superclass, so this hook also fires for its other
            // subclasses; the clear hooker filters with isInstance for that reason.
            Method stop = settings.getSuperclass().getDeclaredMethod("onStop");
            Method destroyView = settings.getDeclaredMethod("onDestroyView");
            Method bindRow = row.getDeclaredMethod("onBindView", View.class);

            // Built before any intercept is registered, so a missing field, method or resource
            // aborts install with no partial hooks.
            WifiSharePasswordHooks installed = new WifiSharePasswordHooks(loader, settings, row);

            module.intercept(create, chain -> {
                Object result = chain.proceed();
                // Runs after the original so it renumbers whatever rows the original left on the
                // screen.
                raisePreferenceGroup((PreferenceFragment) chain.getThisObject());
                return result;
            });
            module.intercept(update, chain -> {
                Object result = chain.proceed();
                PreferenceFragment fragment = (PreferenceFragment) chain.getThisObject();
                // Updates on a fragment that isn't resumed are ignored, so a row removed by the
                // onStop hook stays gone until a resumed update.
                if (!fragment.isResumed()) return result;
                try {
                    installed.updateRow(fragment);
                } catch (ReflectiveOperationException | RuntimeException error) {
                    // On any failure the row is dropped rather than left showing a possibly stale
                    // password.
                    removeRow(fragment.getPreferenceScreen());
                    module.log(Log.WARN, TAG, "Unable to update the Wi-Fi password row", error);
                }
                return result;
            });
            XposedInterface.Hooker clear = chain -> {
                Object fragment = chain.getThisObject();
                // The row is removed before the original stop or teardown runs.
                if (settings.isInstance(fragment)) removeRow(((PreferenceFragment) fragment).getPreferenceScreen());
                return chain.proceed();
            };
            module.intercept(stop, clear);
            module.intercept(destroyView, clear);
            module.intercept(bindRow, chain -> {
                Object result = chain.proceed();
                // Every SingleLinePreference binds through here; only the row carrying the
                // password key is re-laid out.
                if (PASSWORD_KEY.equals(((Preference) chain.getThisObject()).getKey())) {
                    wrapPassword((View) chain.getArgs().get(0));
                }
                return result;
            });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            module.log(Log.WARN, TAG, "Unable to install Wi-Fi password hooks", error);
        }
    }

    private WifiSharePasswordHooks(
            ClassLoader loader,
            Class<?> settings,
            Class<? extends Preference> row)
            throws ReflectiveOperationException {
        Class<?> networkConfig = Class.forName(PACKAGE + ".WifiNetworkConfig", false, loader);
        wifiConfig = field(settings, "mWifiConfig");
        wifiManager = field(settings, "mWifiManager");
        getNetworkConfig = networkConfig.getMethod("getWifiNetworkConfig",
                WifiManager.class, WifiConfiguration.class);
        security = field(networkConfig, "mSecurity");
        preSharedKey = field(networkConfig, "mPreSharedKey");
        sharingPolicy = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                ? null : new SharingPolicy(loader);
        rowConstructor = row.getConstructor(Context.class);
        setRowBackground = row.getMethod("setBackground", int.class);
        // getInt(null) reads a static field.
        rowBackgroundId = Class.forName("com.meizu.colorthemes.R$drawable", false, loader)
                .getField("immersive_item_bkg_middle").getInt(null);
        passwordLabelId = Class.forName(PACKAGE + ".R$string", false, loader)
                .getField("wifi_password").getInt(null);
    }

    /**
     * Anchors on the wifi_security row; if that row is absent, nothing changes, and an existing
     * password row stays. A null password removes the row, an existing row only gets its summary
     * refreshed, and otherwise a new row is built.
     */
    private void updateRow(PreferenceFragment fragment) throws ReflectiveOperationException {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference security = screen.findPreference("wifi_security");
        if (security == null) return;
        String password = findPassword(fragment);
        if (password == null) {
            removeRow(screen);
            return;
        }
        Preference existing = screen.findPreference(PASSWORD_KEY);
        if (existing != null) {
            existing.setSummary(password);
            return;
        }
        Preference row = rowConstructor.newInstance(screen.getContext());
        row.setKey(PASSWORD_KEY);
        row.setPersistent(false);
        // Keeps this row's view, altered by wrapPassword, from being reused for other rows of the
        // same class.
        row.setRecycleEnabled(false);
        // With orders spaced by raisePreferenceGroup, a security row at index 3 has order 6, so
        // the password row gets 5 and sits after the index 2 row (order 4) and before security.
        row.setOrder(security.getOrder() - 1);
        row.setTitle(passwordLabelId);
        row.setSummary(password);
        setRowBackground.invoke(row, rowBackgroundId);
        // Copies the row's current title and summary; returning true marks the click handled.
        row.setOnPreferenceClickListener(item -> {
            copyPassword(item.getContext(), item.getTitle(), item.getSummary());
            return true;
        });
        screen.addPreference(row);
    }

    private String findPassword(PreferenceFragment fragment) throws ReflectiveOperationException {
        Context context = fragment.getContext();
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // No password while the keyguard is locked or when the activity was started with the
        // from_key_guard extra.
        if (keyguard.isKeyguardLocked()
                || fragment.getActivity().getIntent().getBooleanExtra("from_key_guard", false)) {
            return null;
        }
        WifiConfiguration displayed = (WifiConfiguration) wifiConfig.get(fragment);
        // A negative networkId means the displayed network has no saved configuration.
        if (displayed == null || displayed.networkId < 0) return null;
        WifiManager manager = (WifiManager) wifiManager.get(fragment);
        // A saved entry must match both networkId and SSID. The first match decides the result,
        // and null is returned when none matches.
        for (WifiConfiguration configured : manager.getConfiguredNetworks()) {
            if (configured.networkId != displayed.networkId
                    || !TextUtils.equals(configured.SSID, displayed.SSID)) continue;
            if (!hasPersonalPassword(configured)) return null;
            if (sharingPolicy != null && sharingPolicy.blocks(context, configured)) return null;
            Object networkConfig = getNetworkConfig.invoke(null, manager, configured);
            String password = (String) preSharedKey.get(networkConfig);
            // A "nopass" security value, an empty key or the "*" placeholder all count as no
            // password.
            return "nopass".equals(security.get(networkConfig))
                    || TextUtils.isEmpty(password) || "*".equals(password)
                    ? null : password;
        }
        return null;
    }

    /**
     * True for WPA-PSK, WPA2-PSK, SAE, or an open key-management set that has a first WEP key; &&
     * binds tighter than ||, so the WEP key check only qualifies the NONE case.
     */
    private static boolean hasPersonalPassword(WifiConfiguration configuration) {
        BitSet keyManagement = configuration.allowedKeyManagement;
        return keyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                || keyManagement.get(4) // WPA2-PSK
                || keyManagement.get(WifiConfiguration.KeyMgmt.SAE)
                || keyManagement.get(WifiConfiguration.KeyMgmt.NONE)
                && configuration.wepKeys[0] != null;
    }

    /**
     * Tolerates a null screen or an absent row. The summary is cleared so the detached preference
     * no longer holds the password.
     */
    private static void removeRow(PreferenceScreen screen) {
        Preference row = screen == null ? null : screen.findPreference(PASSWORD_KEY);
        if (row == null) return;
        row.setSummary(null);
        screen.removePreference(row);
    }

    private static void copyPassword(Context context, CharSequence label, CharSequence text) {
        ClipData clip = ClipData.newPlainText(label, text);
        PersistableBundle clipExtras = new PersistableBundle();
        // Flags the clip as sensitive so the system can hide its content in clipboard previews.
        clipExtras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        clip.getDescription().setExtras(clipExtras);
        context.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
    }

    private static void raisePreferenceGroup(PreferenceFragment fragment) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Rows at indices 0, 1, 2 get orders 0, 2, 4, leaving 1 and 3 free.
        for (int index = screen.getPreferenceCount() - 1; index >= 0; index--) {
            Preference preference = screen.getPreference(index);
            // Leave a free order slot before each row so the password row can be inserted.
            preference.setOrder(index * 2);
        }
    }

    /**
     * The title keeps its natural width and the summary takes the rest of the line, wrapping onto
     * several right-aligned lines instead of being cut off. Simple breaking with no hyphenation
     * adds no hyphen characters inside the password.
     */
    private static void wrapPassword(View row) {
        TextView title = row.findViewById(android.R.id.title);
        TextView summary = row.findViewById(android.R.id.summary);
        LinearLayout.LayoutParams titleLayout = (LinearLayout.LayoutParams) title.getLayoutParams();
        titleLayout.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        titleLayout.weight = 0f;
        title.setLayoutParams(titleLayout);
        LinearLayout.LayoutParams summaryLayout = (LinearLayout.LayoutParams) summary.getLayoutParams();
        summaryLayout.width = 0;
        summaryLayout.weight = 1f;
        summary.setLayoutParams(summaryLayout);
        summary.setSingleLine(false);
        summary.setEllipsize(null);
        summary.setGravity(Gravity.END);
        summary.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        summary.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
    }

    /**
     * setAccessible lets private host fields be read.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Holds the reflected members needed to test whether sharing a configuration its admin created
     * is restricted.
     */
    private record SharingPolicy(
            Field creatorUid,
            Field creatorName,
            Method hasRestriction,
            Method isAdmin) {

        private SharingPolicy(ClassLoader loader) throws ReflectiveOperationException {
            this(
                    field(WifiConfiguration.class, "creatorUid"),
                    field(WifiConfiguration.class, "creatorName"),
                    UserManager.class.getMethod("hasUserRestrictionForUser",
                            String.class, UserHandle.class),
                    Class.forName(PACKAGE + ".utils.MzUtils", false, loader)
                            .getMethod("isDeviceOrProfileOwner", int.class, String.class, Context.class));
        }

        /**
         * Blocks only when the restriction is set for the creator's user and the host helper
         * reports the creator (uid and name) as device or profile owner; either check alone is not
         * enough.
         */
        boolean blocks(Context context, WifiConfiguration configuration)
                throws ReflectiveOperationException {
            int uid = creatorUid.getInt(configuration);
            UserManager users = context.getSystemService(UserManager.class);
            return (Boolean) hasRestriction.invoke(users, "no_sharing_admin_configured_wifi",
                    UserHandle.getUserHandleForUid(uid))
                    && (Boolean) isAdmin.invoke(null, uid, creatorName.get(configuration), context);
        }
    }
}
