/*
 * Stand-in for the Xposed module API's XposedInterface, not the library's code: only the members this
 * project calls, written from its callers. The framework behind it is standin.xposed.XposedHost.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** One call of a hooked member as one interceptor sees it. */
    interface Chain {
        Object getThisObject();

        /** The call's arguments; the list cannot be changed, proceed(Object[]) replaces them. */
        List<Object> getArgs();

        Object getArg(int index);

        /** Runs the next interceptor, the last one runs the original member. */
        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    /** Runs around a hooked member; its result replaces the call's result. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        void intercept(Hooker hooker);
    }

    HookBuilder hook(Executable origin);

    boolean deoptimize(Executable executable);

    void log(int priority, String tag, String msg, Throwable tr);

    /** The module's preferences that its app writes; read-only here, they follow the app's changes. */
    SharedPreferences getRemotePreferences(String group);
}
