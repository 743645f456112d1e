/*
 * Sends a versioned status query broadcast to each target package, gathers the Bundle replies from
 * hooked processes through one ResultReceiver, and after a fixed wait hands the caller a Snapshot
 * on the main thread. Replies are keyed by each process's binder token, and only processes whose
 * token is still alive count as running. Installed points per process and group are merged into a
 * SharedPreferences history. A group that a process reports as pending is then shown as the points
 * it installed before, minus what that process has now. The history is cleared when its stored
 * version string differs from CURRENT_VERSION, which replies must also match.
 */
package com.example.flymestatusbarsizer.status;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/** Collects hook-point snapshots from hooked processes. */
public final class ModuleStatusReader {
  /**
   * Keys and values shared with HookStatusReporter; both sides must use the same strings.
   */
  static final String ACTION = "com.fiyme.statusbarsizer.QUERY_HOOK_STATUS";
  static final String VERSION = "version";
  static final String CURRENT_VERSION = "2026-12-09 13:07:11";
  public static final String PERMISSION = "com.fiyme.statusbarsizer.permission.QUERY_HOOK_STATUS";
  static final String REPLY = "reply";

  static final String PROCESS = "process";
  static final String OWNER = "owner";
  static final String PACKAGE = "package";
  static final String FRAMEWORK = "framework";
  static final String PID = "pid";
  static final String POINTS = "points";
  static final String GROUPS = "groups";
  static final String PENDING = "pending";

  private ModuleStatusReader() {}

  public static void request(
      Context context, Set<String> targetPackages, Consumer<Snapshot> consumer) {
    Handler main = new Handler(Looper.getMainLooper());
    SharedPreferences historyStore =
        context.getSharedPreferences("hook_status", Context.MODE_PRIVATE);
    if (targetPackages == null || targetPackages.isEmpty()) {
      // No targets: only history is read against an empty report map, so counts come back as -1
      // and nothing is written.
      main.post(() -> consumer.accept(collect(historyStore, Collections.emptyMap())));
      return;
    }
    // One receiver shared by all broadcasts; every replying process sends to it.
    Reports reports = new Reports(main);
    // Registered-only so only runtime receivers get it, foreground so delivery is not queued
    // behind background broadcasts.
    Intent request =
        new Intent(ACTION)
            .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND)
            .putExtra(VERSION, CURRENT_VERSION)
            .putExtra(REPLY, reports);
    // On API 34 and later deferral is turned off so cached processes receive the query without
    // delay.
    Bundle options =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ? BroadcastOptions.makeBasic()
                .setDeferralPolicy(BroadcastOptions.DEFERRAL_POLICY_NONE)
                .toBundle()
            : null;
    Set<String> askedTargets = new HashSet<>(targetPackages);
    // The system framework answers under the "android" package.
    if (askedTargets.remove("system")) askedTargets.add("android");
    for (String targetPackage : askedTargets) {
      // The same Intent is reused with only the target package changed.
      request.setPackage(targetPackage);
      if (options == null) context.sendBroadcast(request);
      else context.sendBroadcast(request, null, options);
    }
    // A fixed 1500 ms window; replies after this are dropped because finish nulls the map.
    main.postDelayed(
        () -> consumer.accept(collect(historyStore, reports.finish())), 1500);
  }

  private static Snapshot collect(
      SharedPreferences historyStore, Map<IBinder, Report> reportsByProcess) {
    // A missing or different stored version means the history is ignored here and cleared below.
    boolean compatibleHistory = CURRENT_VERSION.equals(historyStore.getString(VERSION, null));
    Set<String> points = new HashSet<>();
    Map<HookCategory, Set<String>> groupedPoints = new EnumMap<>(HookCategory.class);
    Map<String, Set<String>> latestHistoryByGroup = new HashMap<>();
    List<Report> reports = new ArrayList<>();
    List<RunningProcess> processes = new ArrayList<>();
    for (Report report : reportsByProcess.values()) {
      // Dead processes still feed history but not the live points, categories or process list.
      boolean alive = report.process.isAlive();
      for (String purpose : report.groups.keySet()) {
        String historyKey = groupKey(report, purpose);
        ArrayList<String> installed = report.groups.getStringArrayList(purpose);
        // Each key starts from its stored set and adds each reply's points, so history only grows
        // until the version changes.
        latestHistoryByGroup
            .computeIfAbsent(historyKey, key -> new HashSet<>(historyPoints(historyStore, compatibleHistory, key)))
            .addAll(installed);
        if (alive) addGroupedPoints(groupedPoints, purpose, installed);
      }
      if (alive) {
        reports.add(report);
        processes.add(report.process);
        points.addAll(report.installed);
      }
    }
    // Points not credited to any category, such as hooks installed outside a group, go under
    // OTHER.
    Set<String> uncategorized = new HashSet<>(points);
    for (Set<String> categoryPoints : groupedPoints.values()) uncategorized.removeAll(categoryPoints);
    if (!uncategorized.isEmpty()) {
      groupedPoints.computeIfAbsent(HookCategory.OTHER, ignored -> new TreeSet<>()).addAll(uncategorized);
    }

    SharedPreferences.Editor historyEdit = historyStore.edit();
    if (!compatibleHistory) {
      historyEdit.clear().putString(VERSION, CURRENT_VERSION);
    }
    latestHistoryByGroup.forEach(
        (key, installed) -> {
          // Only sizes are compared; the merged set contains the stored one, so a larger size
          // means new points.
          if (installed.size() != historyPoints(historyStore, compatibleHistory, key).size()) {
            historyEdit.putStringSet(key, installed);
          }
        });
    // Nothing is written when no process replied, so even the version reset waits for a reply.
    if (!reportsByProcess.isEmpty()) historyEdit.apply();

    Set<String> pending = new HashSet<>();
    Map<HookCategory, Set<String>> groupedPending = new EnumMap<>(HookCategory.class);
    boolean hasPendingData = false;
    boolean pendingIncomplete = false;
    for (Report report : reports) {
      // A live process with no PENDING list could not read its settings.
      if (report.pending == null) {
        pendingIncomplete = true;
        continue;
      }
      for (String purpose : report.pending) {
        String historyKey = groupKey(report, purpose);
        Set<String> installed = latestHistoryByGroup.get(historyKey);
        if (installed == null) installed = historyPoints(historyStore, compatibleHistory, historyKey);
        // No history for a pending group means its would-be points are unknown.
        if (installed.isEmpty()) pendingIncomplete = true;
        Set<String> missing = new HashSet<>(installed);
        // Missing points are that group's past points not in this process's current set.
        missing.removeAll(report.installed);
        pending.addAll(missing);
        addGroupedPoints(groupedPending, purpose, missing);
      }
      hasPendingData = true;
    }
    processes.sort(Comparator.comparing(RunningProcess::name).thenComparingInt(RunningProcess::pid));
    // -1 means no live process or no pending data, keeping it apart from a real zero.
    return new Snapshot(
        processes.isEmpty() ? -1 : points.size(),
        buildGroups(groupedPoints),
        hasPendingData ? pending.size() : -1,
        buildGroups(groupedPending),
        Collections.unmodifiableList(processes),
        pendingIncomplete);
  }

  private static void addGroupedPoints(
      Map<HookCategory, Set<String>> groupedPoints, String purpose, Collection<String> points) {
    if (points.isEmpty()) return;
    // A purpose may map to several categories, and each gets the same points.
    for (HookCategory category : HookCategory.forInstallGroup(purpose)) {
      groupedPoints.computeIfAbsent(category, ignored -> new TreeSet<>()).addAll(points);
    }
  }

  private static List<HookGroup> buildGroups(Map<HookCategory, Set<String>> groupedPoints) {
    List<HookGroup> result = new ArrayList<>();
    groupedPoints.forEach(
        (category, groupPoints) ->
            result.add(
                new HookGroup(
                    category.title, category.page, Collections.unmodifiableList(new ArrayList<>(groupPoints)))));
    return Collections.unmodifiableList(result);
  }

  private static Set<String> historyPoints(
      SharedPreferences historyStore, boolean compatibleHistory, String historyKey) {
    // Incompatible history reads as empty.
    return compatibleHistory ? historyStore.getStringSet(historyKey, Collections.emptySet()) : Collections.emptySet();
  }

  private static final class Reports extends ResultReceiver {
    private final Handler main;
    private Map<IBinder, Report> replies = new HashMap<>();

    private Reports(Handler main) {
      // No handler, so onReceiveResult runs on a binder thread, hence the post to main.
      super(null);
      this.main = main;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      // Read on the binder thread; on the main thread it would return this app's own uid.
      int uid = Binder.getCallingUid();
      main.post(() -> recordReply(resultData, uid));
    }

    private void recordReply(Bundle reply, int uid) {
      // Null after finish, so late replies are discarded.
      if (replies == null || reply == null) return;
      IBinder token = reply.getBinder(PROCESS);
      String owner = reply.getString(OWNER);
      String packageName = reply.getString(PACKAGE);
      ArrayList<String> installed = reply.getStringArrayList(POINTS);
      Bundle groups = reply.getBundle(GROUPS);
      if (token == null || owner == null || packageName == null || installed == null || groups == null) {
        return;
      }
      RunningProcess process =
          new RunningProcess(
              owner,
              packageName,
              reply.getInt(PID),
              uid,
              reply.getBoolean(FRAMEWORK) || "system_server".equals(owner),
              token);
      // Keyed by token, so a second reply from the same process replaces the first.
      replies.put(
          token,
          new Report(
              process,
              new HashSet<>(installed),
              groups,
              reply.getStringArrayList(PENDING)));
    }

    private Map<IBinder, Report> finish() {
      // Runs on the main thread, like recordReply, so no lock is needed.
      Map<IBinder, Report> result = replies;
      replies = null;
      return result;
    }
  }

  private static String groupKey(Report report, String purpose) {
    // Uses the process name, not the pid, so history survives restarts; the form is
    // "group:<process>/<purpose>".
    return "group:" + report.process.name() + "/" + purpose;
  }

  private record Report(
      RunningProcess process,
      Set<String> installed,
      Bundle groups,
      ArrayList<String> pending) {}

  /**
   * installed and pendingPoints are -1 when unknown.
   */
  public record Snapshot(
      int installed,
      List<HookGroup> installedHookGroups,
      int pendingPoints,
      List<HookGroup> pendingHookGroups,
      List<RunningProcess> runningProcesses,
      boolean pendingIncomplete) {}

  /** Hook signatures grouped under one category title and its configuration page. */
  public record HookGroup(String title, String page, List<String> signatures) {}

  /** One process that replied to a status query. */
  public record RunningProcess(String name, String packageName, int pid, int uid, boolean framework, IBinder token) {
    public boolean isAlive() {
      // False once the replying process has died.
      return token.isBinderAlive();
    }
  }
}
