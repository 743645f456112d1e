/*
 * Stand-in for the Xposed service helper, not the library's code: the app registers a listener and is
 * told when the framework's service binds and when it dies. The framework is standin.xposed.XposedHost,
 * which binds the listeners only while it is started.
 */
package io.github.libxposed.service;

import standin.xposed.XposedHost;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private XposedServiceHelper() {
    }

    /** A listener registered while the framework runs is bound at once. */
    public static void registerListener(OnServiceListener listener) {
        XposedHost.registerServiceListener(listener);
    }
}
