/*
 * Writes side-workbench diagnostics to the Android log under one tag and keeps per-owner counters
 * of hook resolution, installation, unavailability and failure. Every logging path goes through
 * emit, which checks the configuration flag and formats a "flow=side-workbench event=...
 * session=..." line before calling Log. Hook events are grouped under an owner string, taken from
 * the hooked member's class name or, failing that, from the current process name. The counters
 * live in a static concurrent map shared across threads, and hookSummary reads them back.
 * Info-level calls are filtered to initialization-style events or messages, while warnings are
 * emitted whenever logging is enabled.
 */
package com.example.flymestatusbarsizer.feature.onehanded;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.example.flymestatusbarsizer.config.ModuleConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class OneStepFlowLog {
    public static final String TAG = "FlymeOneStep";
    private static final String PREFIX = "flow=side-workbench";
    /**
     * Keyed by owner string. Entries are created on first use and never removed, so counts
     * accumulate for the life of the process.
     */
    private static final ConcurrentHashMap<String, HookStats> HOOK_STATS =
            new ConcurrentHashMap<>();

    private OneStepFlowLog() {
    }

    public static void info(String event, int sessionId, String detail) {
        // Only initialization events are logged at info level.
        if (isInitializationEvent(event)) {
            emit(Log.INFO, event, sessionId, detail, null);
        }
    }

    public static void info(String event, String detail) {
        // A session id of -1 is printed as "session=none" by format, which treats any negative id
        // as no session.
        info(event, -1, detail);
    }

    public static void warn(String event, int sessionId, String detail, Throwable throwable) {
        emit(Log.WARN, event, sessionId, detail, throwable);
    }

    public static void warn(String event, String detail, Throwable throwable) {
        warn(event, -1, detail, throwable);
    }

    /**
     * Keeps only messages that read like initialization text, as judged by
     * isInitializationMessage, and always returns 0.
     */
    public static int i(String source, String message) {
        if (isInitializationMessage(message)) {
            emit(Log.INFO, "hook_install", -1,
                    "source=" + safe(source) + " detail=" + safe(message), null);
        }
        return 0;
    }

    public static int w(String prefix, String message) {
        return w(prefix, message, null);
    }

    public static int w(String prefix, String message, Throwable throwable) {
        if (!isEnabled()) {
            return 0;
        }
        // A null message is never treated as a hook diagnostic. It is logged as event=error and
        // leaves every counter unchanged, which also keeps the null-unsafe matchers below from
        // seeing it.
        boolean initialization = message != null && isHookDiagnostic(message);
        String event = initialization ? "hook_install" : "error";
        String owner = ownerForPoint(prefix);
        if (initialization) {
            HookStats stats = stats(owner);
            // Example: "Hook unavailable" with no throwable counts as unavailable. "cannot hook
            // foo" with an IllegalStateException counts as failed, but with a
            // NoSuchMethodException it counts as unavailable.
            if (isUnavailableDiagnostic(message, throwable)) {
                stats.unavailable.incrementAndGet();
            } else {
                stats.failed.incrementAndGet();
            }
        }
        emit(Log.WARN, event, -1,
                "owner=" + safe(owner)
                        + " source=" + safe(prefix)
                        + " detail=" + safe(message)
                        + " process=" + safe(processName()), throwable);
        return 0;
    }

    public static void hookResolved(Member member) {
        // Members whose declaring class falls outside the workbench prefixes are ignored entirely.
        // For the others the counter is bumped even while logging is disabled, because only emit
        // checks the flag.
        if (member == null || !isWorkbenchTarget(member.getDeclaringClass())) {
            return;
        }
        String point = memberName(member);
        String owner = ownerForPoint(point);
        stats(owner).resolved.incrementAndGet();
        emit(Log.INFO, "hook_install", -1,
                "owner=" + safe(owner)
                        + " point=" + safe(point)
                        + " status=resolved process=" + safe(processName()), null);
    }

    public static void hookInstalled(Member member) {
        if (member == null || !isWorkbenchTarget(member.getDeclaringClass())) {
            return;
        }
        String point = memberName(member);
        String owner = ownerForPoint(point);
        stats(owner).installed.incrementAndGet();
        emit(Log.INFO, "hook_install", -1,
                "owner=" + safe(owner)
                        + " point=" + safe(point)
                        + " status=installed process=" + safe(processName()), null);
    }

    public static void hookUnavailable(String point, Throwable throwable) {
        // Unlike hookResolved and hookInstalled, this checks the flag before counting, so
        // unavailable points are not tallied while logging is off.
        if (!isEnabled()) {
            return;
        }
        String owner = ownerForPoint(point);
        stats(owner).unavailable.incrementAndGet();
        emit(Log.WARN, "hook_install", -1,
                "owner=" + safe(owner)
                        + " point=" + safe(point)
                        + " status=unavailable process=" + safe(processName()), throwable);
    }

    /**
     * Consulted on every emit. w, hookUnavailable and hookSummary also check it up front, so they
     * skip counting or string building when logging is off.
     */
    public static boolean isEnabled() {
        try {
            return ModuleConfig.load(null).workspaceFlowLoggingEnabled;
        } catch (Throwable ignored) {
            // Logging stays on when the configuration cannot be loaded.
            return true;
        }
    }

    public static void hookEffective(String point, boolean resolved, String status) {
        // Intentionally silent.
    }

    public static void hookBypassed(String point, String status) {
        // Intentionally silent.
    }

    public static void hookMatched(String point, boolean resolved, String status) {
        // Intentionally silent.
    }

    public static void hookTriggered(String point) {
        // Intentionally silent.
    }

    /**
     * Asking about an owner with no recorded hooks creates a zeroed entry and logs all zeros. A
     * null owner reads the "unknown" entry but prints as owner=null.
     */
    public static void hookSummary(String owner) {
        if (!isEnabled()) {
            return;
        }
        HookStats stats = stats(owner);
        emit(Log.INFO, "hook_summary", -1,
                "owner=" + safe(owner)
                        + " resolved=" + stats.resolved.get()
                        + " installed=" + stats.installed.get()
                        + " unavailable=" + stats.unavailable.get()
                        + " failed=" + stats.failed.get()
                        + " process=" + safe(processName()), null);
    }

    private static void emit(int priority, String event, int sessionId, String detail,
            Throwable throwable) {
        if (!isEnabled()) {
            return;
        }
        String message = format(event, sessionId, detail);
        // Log.println takes no throwable, so a throwable is attached only on the WARN path; at
        // INFO it would be dropped.
        if (throwable != null && priority == Log.WARN) {
            Log.w(TAG, message, throwable);
        } else {
            Log.println(priority, TAG, message);
        }
    }

    private static boolean isInitializationEvent(String event) {
        // A null event fails both checks, so info with a null event logs nothing.
        return "server_lifecycle".equals(event)
                || event != null && event.startsWith("hook_");
    }

    private static boolean isInitializationMessage(String message) {
        if (message == null) {
            return false;
        }
        // Locale.ROOT keeps the lowercase matching the same on every device locale.
        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("hook") || normalized.contains("install")
                || normalized.contains("unavailable") || normalized.contains("initialized")
                || normalized.contains("initialization") || normalized.contains("hooks ready");
    }

    private static boolean isHookDiagnostic(String message) {
        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("hook") || normalized.contains("unavailable")
                || normalized.contains("install") || normalized.contains("cannot");
    }

    private static boolean isUnavailableDiagnostic(String message, Throwable throwable) {
        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("unavailable")
                || throwable instanceof ClassNotFoundException
                || throwable instanceof NoSuchMethodException
                || throwable instanceof NoSuchFieldException;
    }

    private static boolean isWorkbenchTarget(Class<?> type) {
        if (type == null) {
            return false;
        }
        String name = type.getName();
        // These class-name prefixes decide which hooked members feed the resolved and installed
        // counts.
        return name.startsWith("com.android.wm.shell.")
                || name.startsWith("com.android.server.wm.")
                || name.startsWith("com.android.server.inputmethod.")
                || name.startsWith("com.android.systemui.statusbar.")
                || name.startsWith("com.android.systemui.shared.")
                || name.startsWith("com.android.launcher3.")
                || name.startsWith("com.meizu.flyme.launcher.")
                || name.startsWith("com.flyme.systemui.navigationbar.");
    }

    /**
     * Builds the point string from the member. Example: method String foo(int, java.lang.String)
     * on class a.B gives "a.B.foo(int,java.lang.String):java.lang.String". Constructors get no
     * return-type suffix, and other Member kinds get empty parentheses.
     */
    private static String memberName(Member member) {
        StringBuilder builder = new StringBuilder(member.getDeclaringClass().getName())
                .append('.').append(member.getName()).append('(');
        Class<?>[] parameters = new Class<?>[0];
        boolean method = member instanceof Method;
        if (method) {
            parameters = ((Method) member).getParameterTypes();
        } else if (member instanceof Constructor<?>) {
            parameters = ((Constructor<?>) member).getParameterTypes();
        }
        for (int index = 0; index < parameters.length; index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(parameters[index].getName());
        }
        builder.append(')');
        if (method) {
            builder.append(':').append(((Method) member).getReturnType().getName());
        }
        return builder.toString();
    }

    /**
     * Point prefixes take priority over the process name. Because memberName output starts with
     * the declaring class, a com.android.server.wm member maps to system_server.workspace_ime in
     * any process.
     */
    private static String ownerForPoint(String point) {
        if (point != null) {
            if (point.startsWith("com.android.server.")) {
                return "system_server.workspace_ime";
            }
            if (point.startsWith("com.android.launcher3.")
                    || point.startsWith("com.meizu.flyme.launcher.")) {
                return "launcher.workspace";
            }
        }
        // String.valueOf keeps a null name from throwing. A process containing "system_server" or
        // named exactly "android" is treated as the system server. Any other process without
        // "launcher", including cases with a null point, falls back to systemui.workspace.
        String process = String.valueOf(processName()).toLowerCase(Locale.ROOT);
        if (process.contains("system_server") || process.equals("android")) {
            return "system_server.workspace_ime";
        }
        if (process.contains("launcher")) {
            return "launcher.workspace";
        }
        return "systemui.workspace";
    }

    private static HookStats stats(String owner) {
        // A null owner collapses to "unknown". computeIfAbsent creates the entry atomically, so
        // concurrent first calls for one owner share a single HookStats.
        return HOOK_STATS.computeIfAbsent(owner == null ? "unknown" : owner, key -> new HookStats());
    }

    private static String format(String event, int sessionId, String detail) {
        // Example: format("hook_summary", -1, "owner=x") gives "flow=side-workbench
        // event=hook_summary session=none owner=x". A null or empty detail adds nothing, not even
        // a trailing space.
        return PREFIX
                + " event=" + event
                + " session=" + (sessionId < 0 ? "none" : sessionId)
                + (detail == null || detail.isEmpty() ? "" : " " + detail);
    }

    private static String processName() {
        try {
            // Application.getProcessName exists only from API 28 (P). Below that, or if the call
            // throws, the pid string is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName();
            }
        } catch (Throwable ignored) {
            // The process name is diagnostic only.
        }
        return "pid-" + android.os.Process.myPid();
    }

    /**
     * Replacing spaces keeps each value one token in the space-separated key=value line, so "Hook
     * failed" becomes "Hook_failed".
     */
    private static String safe(String value) {
        if (value == null) {
            return "null";
        }
        return value.replace(' ', '_');
    }

    /**
     * Atomic counters let increments from different threads land without losing updates. The map
     * hands out the same instance for each owner.
     */
    private static final class HookStats {
        final AtomicInteger resolved = new AtomicInteger();
        final AtomicInteger installed = new AtomicInteger();
        final AtomicInteger unavailable = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();
    }
}
