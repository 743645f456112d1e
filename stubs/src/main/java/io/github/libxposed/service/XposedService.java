/*
 * Stand-in for the Xposed framework service that the module's own app binds, not the library's code.
 * The host standin.xposed.XposedHost hands it out through XposedServiceHelper.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

public interface XposedService {

    /** The module's preferences of that group, writable from the app; hooked processes see each change. */
    SharedPreferences getRemotePreferences(String group);
}
