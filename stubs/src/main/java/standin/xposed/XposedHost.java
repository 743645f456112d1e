/*
 * Stand-in host for the Xposed framework, not the framework's code: one in-process framework that runs
 * this project's module under Robolectric. It loads the module as the framework does (the entry from
 * META-INF/xposed/java_init.list, one instance per process of META-INF/xposed/scope.list), keeps each
 * hooked member's interceptors and runs them as a chain when invoke() calls that member, keeps the
 * module's remote preferences and binds the app's service listeners while it is started, and collects
 * the log lines. All "processes" share this JVM and the class loader that loaded the project, which
 * under Robolectric also holds the system_server classes of android-all.
 */
package standin.xposed;

import android.content.SharedPreferences;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedHost {
    /** The scope name of system_server. */
    public static final String SYSTEM = "system";

    public record LogLine(String process, int priority, String tag, String message, Throwable throwable) {
    }

    private static final Map<String, RemotePreferenceGroup> GROUPS = new HashMap<>();
    private static final Map<Executable, List<XposedInterface.Hooker>> HOOKS = new ConcurrentHashMap<>();
    private static final List<LogLine> LOGS = new CopyOnWriteArrayList<>();
    // App listeners stay registered across stop/reset, as the app's registration outlives the framework.
    private static final List<XposedServiceHelper.OnServiceListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile XposedService service;

    private XposedHost() {
    }

    /** Starts the framework: its service binds every registered app listener. */
    public static synchronized void start() {
        if (service != null) return;
        service = group -> group(group).writable;
        for (XposedServiceHelper.OnServiceListener listener : LISTENERS) listener.onServiceBind(service);
    }

    /** Stops the framework: its service dies for every bound app listener. */
    public static synchronized void stop() {
        XposedService died = service;
        if (died == null) return;
        service = null;
        for (XposedServiceHelper.OnServiceListener listener : LISTENERS) listener.onServiceDied(died);
    }

    /** Stops the framework and forgets its preferences, hooks and log lines. */
    public static synchronized void reset() {
        stop();
        synchronized (GROUPS) {
            GROUPS.clear();
        }
        HOOKS.clear();
        LOGS.clear();
    }

    public static synchronized void registerServiceListener(XposedServiceHelper.OnServiceListener listener) {
        LISTENERS.add(listener);
        if (service != null) listener.onServiceBind(service);
    }

    /** Starts the framework and loads the module into every scoped package, in scope.list order. */
    public static List<XposedModule> loadModule() throws IOException, ReflectiveOperationException {
        List<XposedModule> modules = new ArrayList<>();
        for (String scope : readList("META-INF/xposed/scope.list")) modules.addAll(loadModule(scope));
        return modules;
    }

    /**
     * Starts the framework and loads each entry of the module into the process of one scoped package
     * ("system" is system_server): a new instance, attached, then told of the load and of the package.
     */
    public static List<XposedModule> loadModule(String scope) throws IOException, ReflectiveOperationException {
        start();
        ClassLoader loader = XposedHost.class.getClassLoader();
        boolean systemServer = SYSTEM.equals(scope);
        String process = systemServer ? "system_server" : scope;
        List<XposedModule> modules = new ArrayList<>();
        for (String entry : readList("META-INF/xposed/java_init.list")) {
            XposedModule module = (XposedModule) Class.forName(entry, true, loader)
                    .getDeclaredConstructor().newInstance();
            module.attachFramework(new Framework(process));
            module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
                @Override
                public boolean isSystemServer() {
                    return systemServer;
                }

                @Override
                public String getProcessName() {
                    return process;
                }
            });
            if (systemServer) {
                module.onSystemServerStarting(() -> loader);
            } else {
                PackageParam param = new PackageParam(scope, loader);
                module.onPackageLoaded(param);
                module.onPackageReady(param);
            }
            modules.add(module);
        }
        return modules;
    }

    /**
     * Calls a member as its host process would: its interceptors run in the order they were hooked, each
     * around the next, the last around the original. A constructor returns the new object.
     */
    public static Object invoke(Executable target, Object thisObject, Object... args) throws Throwable {
        Call call = new Call(target, HOOKS.getOrDefault(target, List.of()), thisObject);
        Object result = call.proceed(0, args.clone());
        if (target instanceof Constructor) return call.thisObject;
        Class<?> type = ((Method) target).getReturnType();
        if (type == void.class) return null;
        // As in a real call, a primitive result must be given as its boxed type.
        if (type.isPrimitive()) {
            return MethodType.methodType(type).wrap().returnType().cast(Objects.requireNonNull(result));
        }
        return type.cast(result);
    }

    public static Set<Executable> hooked() {
        return new HashSet<>(HOOKS.keySet());
    }

    public static List<LogLine> logs() {
        return new ArrayList<>(LOGS);
    }

    private static RemotePreferenceGroup group(String name) {
        synchronized (GROUPS) {
            return GROUPS.computeIfAbsent(name, key -> new RemotePreferenceGroup());
        }
    }

    private static List<String> readList(String resource) throws IOException {
        InputStream in = XposedHost.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) throw new IOException("Missing module resource " + resource);
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
        }
        return lines;
    }

    /** The framework as one process's module instance sees it. */
    private record Framework(String process) implements XposedInterface {
        @Override
        public HookBuilder hook(Executable origin) {
            if (Modifier.isAbstract(origin.getModifiers())) {
                throw new IllegalArgumentException("Cannot hook abstract member " + origin);
            }
            return hooker -> HOOKS.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>()).add(hooker);
        }

        @Override
        public boolean deoptimize(Executable executable) {
            return true;
        }

        @Override
        public void log(int priority, String tag, String msg, Throwable tr) {
            LOGS.add(new LogLine(process, priority, tag, msg, tr));
        }

        @Override
        public SharedPreferences getRemotePreferences(String group) {
            return group(group).readOnly;
        }
    }

    private record PackageParam(String packageName, ClassLoader loader)
            implements XposedModuleInterface.PackageReadyParam {
        @Override
        public String getPackageName() {
            return packageName;
        }

        @Override
        public boolean isFirstPackage() {
            return true;
        }

        @Override
        public ClassLoader getClassLoader() {
            return loader;
        }
    }

    /** One call of a hooked member; its links share the object a constructor creates. */
    private static final class Call {
        private final Executable target;
        private final List<XposedInterface.Hooker> hookers;
        private Object thisObject;

        Call(Executable target, List<XposedInterface.Hooker> hookers, Object thisObject) {
            this.target = target;
            this.hookers = hookers;
            this.thisObject = thisObject;
        }

        Object proceed(int index, Object[] args) throws Throwable {
            if (index < hookers.size()) return hookers.get(index).intercept(new Link(this, index + 1, args));
            try {
                if (target instanceof Method method) {
                    method.setAccessible(true);
                    return method.invoke(thisObject, args);
                }
                Constructor<?> constructor = (Constructor<?>) target;
                constructor.setAccessible(true);
                thisObject = constructor.newInstance(args);
                return null;
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        }
    }

    private record Link(Call call, int next, Object[] args) implements XposedInterface.Chain {
        @Override
        public Object getThisObject() {
            return call.thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object proceed() throws Throwable {
            return call.proceed(next, args);
        }

        @Override
        public Object proceed(Object[] args) throws Throwable {
            return call.proceed(next, args.clone());
        }
    }
}
