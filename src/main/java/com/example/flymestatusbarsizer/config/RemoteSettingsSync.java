package com.example.flymestatusbarsizer.config;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The framework's remote preferences, which carry the app's settings to hooked processes. The app
 * writes them through the framework service; a hooked process reads them as the module entry hands
 * them over.
 */
public final class RemoteSettingsSync {
    /**
     * The registered keys and the legacy ones the loaders still read. Keys only the framework holds,
     * such as launcher_organizer_request, are never touched.
     */
    private static final List<String> SYNCED_KEYS = new ArrayList<>();

    static {
        SYNCED_KEYS.addAll(Arrays.asList(SettingsStore.BOOLEAN_KEYS));
        SYNCED_KEYS.addAll(Arrays.asList(SettingsStore.INT_KEYS));
        SYNCED_KEYS.addAll(Arrays.asList(SettingsStore.STRING_KEYS));
        SYNCED_KEYS.addAll(Arrays.asList(SettingsStore.LEGACY_RINGER_VECTOR_ICONS_KEY, "battery_icon_style",
                "status_bar_bluetooth_icon_library"));
    }

    private static volatile Context appContext;
    private static volatile SharedPreferences remote;
    private static volatile SharedPreferences hooked;
    // Held here because preferences keep their change listeners only weakly.
    private static SharedPreferences.OnSharedPreferenceChangeListener hookedListener;

    private RemoteSettingsSync() {
    }

    /** App side: the framework's writable preferences, null while the framework is not connected. */
    public static SharedPreferences remotePrefs() {
        return remote;
    }

    /** Hooked side: what the module entry handed over, null before that. */
    static SharedPreferences hookedPrefs() {
        return hooked;
    }

    /**
     * App side: each time the framework service binds, its preferences receive every setting; they
     * are dropped when it dies. The listener is registered once per process.
     */
    public static synchronized void start(Context context) {
        boolean registered = appContext != null;
        appContext = context.getApplicationContext();
        if (registered) return;
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override
            public void onServiceBind(XposedService service) {
                remote = service.getRemotePreferences(SettingsStore.NAME);
                sync(SettingsStore.prefs(appContext));
            }

            @Override
            public void onServiceDied(XposedService service) {
                remote = null;
            }
        });
    }

    /**
     * Hooked side: the module entry hands over the framework's read-only preferences of group
     * SettingsStore.NAME. On each change the process's snapshots are dropped before onChanged runs.
     */
    public static synchronized void attachHooked(SharedPreferences preferences, Runnable onChanged) {
        hookedListener = (changed, key) -> {
            ModuleConfig.invalidate();
            onChanged.run();
        };
        preferences.registerOnSharedPreferenceChangeListener(hookedListener);
        hooked = preferences;
        ModuleConfig.invalidate();
    }

    /** Copies each synced key from the local preferences, a key absent there removed, when connected. */
    static void sync(SharedPreferences local) {
        SharedPreferences target = remote;
        if (target == null) return;
        Map<String, ?> values = local.getAll();
        SharedPreferences.Editor editor = target.edit();
        for (String key : SYNCED_KEYS) {
            Object value = values.get(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
