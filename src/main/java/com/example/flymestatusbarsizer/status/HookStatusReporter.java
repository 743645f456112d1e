/*
 * Tracks which hook points this process has installed and answers status queries sent by
 * ModuleStatusReader. Startup code calls observeProcess to record the process identity and whether
 * the module was on. Hook installation is wrapped in installTracked or installIf, so each
 * installed(Executable) call lands both in a process-wide set and in the group bound to the
 * calling thread. The first such call posts a one-time registration to the main looper, which
 * resolves a Context by reflection, retrying while none exists, and then registers a
 * permission-guarded receiver. Each matching query gets a Bundle snapshot of installed groups, all
 * points, and groups the current settings would enable but that were off at startup.
 */
package com.example.flymestatusbarsizer.status;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/** Reports installed hook points inside the current module process. */
public final class HookStatusReporter {
  private static final String TAG = "FlymeHookStatus";

  /**
   * Every recorded signature, including hooks installed outside any group; sent as the POINTS
   * list.
   */
  private static final Set<String> INSTALLED = ConcurrentHashMap.newKeySet();
  /**
   * One binder per process; the reader keys replies by it and checks isBinderAlive, so a process
   * that has died drops out of the live view.
   */
  private static final Binder PROCESS_TOKEN = new Binder();
  /**
   * Stays set once a registration is posted; it is cleared only when context retries run out,
   * which lets a later call start over.
   */
  private static final AtomicBoolean REGISTERING = new AtomicBoolean();

  private static volatile String processName;
  private static volatile boolean systemServer;
  private static volatile boolean moduleEnabledAtStartup;
  /**
   * Keyed by purpose; computeIfAbsent means the first registration of a purpose fixes its startup
   * flag and predicate, and later calls reuse that group.
   */
  private static final Map<String, InstallGroup> GROUPS = new ConcurrentHashMap<>();
  /**
   * The group that installed() credits signatures to while an installer runs on this thread.
   */
  private static final ThreadLocal<InstallGroup> INSTALLING = new ThreadLocal<>();

  private HookStatusReporter() {}

  /** Records this process's identity and the module master switch at startup. */
  public static void observeProcess(String name, boolean isSystemServer, ModuleConfig config) {
    processName = name;
    systemServer = isSystemServer;
    // snapshot compares this with the current settings to report "module" as pending.
    moduleEnabledAtStartup = config.enabled;
    scheduleRegistration();
  }

  /**
   * Registers a switch-dependent hook group and runs the installer only if the predicate holds for
   * the given configuration.
   */
  public static <E extends Throwable> void installIf(
      String purpose, ModuleConfig config, Predicate<ModuleConfig> enabled, Installer<E> installer)
      throws E {
    // Tested once here; the result becomes enabledAtStartup only if the purpose has no group yet.
    boolean enabledNow = enabled.test(config);
    InstallGroup group = conditionalGroup(purpose, enabledNow, enabled);
    if (enabledNow) {
      recordInstall(group, installer);
    }
  }

  /** Registers a switch-dependent hook group without installing its hooks. */
  public static void registerPendingGroup(String purpose, ModuleConfig config, Predicate<ModuleConfig> enabled) {
    conditionalGroup(purpose, enabled.test(config), enabled);
  }

  private static InstallGroup conditionalGroup(
      String purpose, boolean enabledAtStartup, Predicate<ModuleConfig> enabled) {
    return GROUPS.computeIfAbsent(
        purpose,
        key -> new InstallGroup(enabledAtStartup, enabled, ConcurrentHashMap.newKeySet()));
  }

  /** Runs the installer under a hook group that is always enabled. */
  public static <E extends Throwable> void installTracked(String purpose, Installer<E> installer)
      throws E {
    InstallGroup group = GROUPS.computeIfAbsent(purpose,
        key -> new InstallGroup(true, config -> true, ConcurrentHashMap.newKeySet()));
    recordInstall(group, installer);
  }

  @FunctionalInterface
  public interface Installer<E extends Throwable> {
    void run() throws E;
  }

  private static <E extends Throwable> void recordInstall(InstallGroup group, Installer<E> installer)
      throws E {
    // Saves the outer group so nested calls restore it: an installer for group A that calls
    // installTracked("B") credits B's hooks to B, then goes back to A.
    InstallGroup previous = INSTALLING.get();
    INSTALLING.set(group);
    try {
      installer.run();
    } catch (Throwable throwable) {
      // Restores before rethrowing so a failing installer does not leave its group bound to the
      // thread.
      if (previous == null) INSTALLING.remove();
      else INSTALLING.set(previous);
      // Unchecked cast; since run declares only E, the throwable is E or an unchecked exception or
      // error, and it is rethrown unchanged.
      throw (E) throwable;
    }
    if (previous == null) INSTALLING.remove();
    else INSTALLING.set(previous);
  }

  /** Records the exact hooked executable signature. */
  public static void installed(Executable executable) {
    try {
      // Executable.toString gives modifiers, declaring class, name and parameter types, which
      // serve as the signature string.
      String signature = executable.toString();
      INSTALLED.add(signature);
      InstallGroup group = INSTALLING.get();
      if (group != null) group.installed.add(signature);
      // Every call checks again, but REGISTERING lets only the first one post.
      scheduleRegistration();
    } catch (RuntimeException | LinkageError throwable) {
      Log.w(TAG, "Cannot record hook status", throwable);
    }
  }

  private static void scheduleRegistration() {
    if (REGISTERING.get()) return;
    Looper looper = Looper.getMainLooper();
    // Without a main looper nothing is posted and the flag stays clear, so a later call can try
    // again; compareAndSet keeps racing callers to a single post.
    if (looper == null || !REGISTERING.compareAndSet(false, true)) return;
    Handler handler = new Handler(looper);
    // One attempt plus up to 10 retries 500 ms apart, about 5 seconds in all.
    handler.post(() -> register(handler, systemServer, 10));
  }

  private static void register(Handler handler, boolean onSystemContext, int retriesLeft) {
    try {
      // The system server uses the system context; other processes use their Application, which
      // may still be null early and then triggers a retry.
      Context context = resolveContext(onSystemContext);
      if (context == null) {
        if (retriesLeft > 0) {
          handler.postDelayed(() -> register(handler, onSystemContext, retriesLeft - 1), 500);
        } else {
          // Retries used up; clearing the flag lets a later observeProcess or installed call
          // schedule again.
          REGISTERING.set(false);
        }
        return;
      }

      IntentFilter filter = new IntentFilter(ModuleStatusReader.ACTION);
      BroadcastReceiver receiver =
          new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
              // Queries carrying a different version string are ignored, as their bundle layout
              // may differ.
              if (!ModuleStatusReader.CURRENT_VERSION.equals(intent.getStringExtra(ModuleStatusReader.VERSION))) return;
              ResultReceiver reply = (ResultReceiver) intent.getParcelableExtra(ModuleStatusReader.REPLY);
              if (reply != null) {
                // Built at query time, so hooks installed after registration are included.
                reply.send(0, snapshot(receiverContext.getPackageName()));
              }
            }
          };

      // API 33 and later need an explicit export flag; exporting lets other apps' broadcasts
      // arrive, gated by PERMISSION.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(
            receiver,
            filter,
            ModuleStatusReader.PERMISSION,
            handler,
            Context.RECEIVER_EXPORTED);
      } else {
        //noinspection UnspecifiedRegisterReceiverFlag: The API 33 path explicitly exports this receiver.
        context.registerReceiver(receiver, filter, ModuleStatusReader.PERMISSION, handler);
      }
    } catch (ReflectiveOperationException | RuntimeException | LinkageError throwable) {
      // A failure here leaves REGISTERING set, so no further attempt is made in this process.
      Log.w(TAG, "Cannot register hook status reporter", throwable);
    }
  }

  private static Bundle snapshot(String packageName) {
    Bundle reply = new Bundle();
    reply.putBinder(ModuleStatusReader.PROCESS, PROCESS_TOKEN);
    reply.putString(ModuleStatusReader.OWNER, processName);
    reply.putString(ModuleStatusReader.PACKAGE, packageName);
    reply.putBoolean(ModuleStatusReader.FRAMEWORK, systemServer);
    reply.putInt(ModuleStatusReader.PID, android.os.Process.myPid());

    // May be null; then PENDING is omitted, which the reader treats as incomplete pending data.
    ModuleConfig config = ModuleConfig.readDesiredHookSettings();
    ArrayList<String> pending = new ArrayList<>();
    Bundle groups = new Bundle();
    for (Map.Entry<String, InstallGroup> entry : GROUPS.entrySet()) {
      InstallGroup group = entry.getValue();
      // Groups with no installed hooks are left out of the groups bundle.
      if (!group.installed.isEmpty()) {
        groups.putStringArrayList(entry.getKey(), new ArrayList<>(group.installed));
      }
      // Pending means the module is on now, the group was off at startup and its predicate holds
      // now, so its hooks exist only after a restart.
      if (config != null && config.enabled && !group.enabledAtStartup && group.enabled.test(config)) {
        pending.add(entry.getKey());
      }
    }
    // The whole module was off at startup but is on now.
    if (config != null && config.enabled && !moduleEnabledAtStartup) {
      pending.add("module");
    }
    reply.putBundle(ModuleStatusReader.GROUPS, groups);

    reply.putStringArrayList(ModuleStatusReader.POINTS, new ArrayList<>(INSTALLED));
    if (config != null) reply.putStringArrayList(ModuleStatusReader.PENDING, pending);
    return reply;
  }

  private static Context resolveContext(boolean onSystemContext) throws ReflectiveOperationException {
    @SuppressLint("PrivateApi")
    Class<?> activityThread = Class.forName("android.app.ActivityThread");
    Method contextMethod =
        activityThread.getDeclaredMethod(onSystemContext ? "currentActivityThread" : "currentApplication");
    contextMethod.setAccessible(true);
    // Both methods are static, hence the null receiver.
    Object target = contextMethod.invoke(null);
    // currentActivityThread returns the ActivityThread, on which getSystemContext is called;
    // otherwise the Application itself is the context.
    return onSystemContext ? (Context) ReflectUtils.invokeNoArg(target, "getSystemContext") : (Context) target;
  }

  /**
   * installed is a concurrent set because installed() may run on any thread while snapshot
   * iterates it on the main thread.
   */
  private record InstallGroup(
      boolean enabledAtStartup, Predicate<ModuleConfig> enabled, Set<String> installed) {}
}
