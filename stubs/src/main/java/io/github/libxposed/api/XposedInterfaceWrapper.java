/*
 * Stand-in for the Xposed module API's XposedInterfaceWrapper, not the library's code: it hands every call
 * to the framework the host attached.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

public class XposedInterfaceWrapper implements XposedInterface {
    private XposedInterface base;

    public final void attachFramework(XposedInterface base) {
        this.base = base;
    }

    @Override
    public final HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public final boolean deoptimize(Executable executable) {
        return base.deoptimize(executable);
    }

    @Override
    public final void log(int priority, String tag, String msg, Throwable tr) {
        base.log(priority, tag, msg, tr);
    }

    @Override
    public final SharedPreferences getRemotePreferences(String group) {
        return base.getRemotePreferences(group);
    }
}
