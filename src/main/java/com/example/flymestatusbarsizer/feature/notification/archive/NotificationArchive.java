/*
 * Records notification events in a local SQLite database and serves filtered, paged reads of them.
 * offer runs the enabled, package and event-type checks, then hands the bundle to a lazily created
 * Store. The Store holds each update back for up to five seconds per notification key and
 * collapses repeats into the latest one. It then puts events on a bounded 64-slot queue, which one
 * background thread drains in batches of up to 32. That thread checks the channel and keyword
 * filters, fills in the summary and search text, and writes each batch, plus its FTS4 index rows,
 * in one transaction. Queue overflow is counted and later written as a "lost" row, and an hourly
 * signal prunes rows that are older than the retention setting.
 */
package com.example.flymestatusbarsizer.feature.notification.archive;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.example.flymestatusbarsizer.config.SettingsStore;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class NotificationArchive {
    /**
     * Preference keys read through SettingsStore. The app and channel filters each pair an enabled
     * flag, a mode and a list. PREF_WHITELIST and PREF_BLACKLIST are consulted only while
     * PREF_APP_FILTER_ENABLED has never been written.
     */
    public static final String PREF_ENABLED = "notification_archive_enabled";
    public static final String PREF_RETENTION_DAYS = "notification_archive_retention_days";
    public static final String PREF_EVENT_TYPES = "notification_archive_event_types";
    public static final String PREF_WHITELIST = "notification_archive_whitelist";
    public static final String PREF_BLACKLIST = "notification_archive_blacklist";
    public static final String PREF_APP_FILTER_ENABLED = "notification_archive_app_filter_enabled";
    public static final String PREF_APP_FILTER_MODE = "notification_archive_app_filter_mode";
    public static final String PREF_APP_FILTER_PACKAGES = "notification_archive_app_filter_packages";
    public static final String PREF_CHANNEL_FILTER_ENABLED = "notification_archive_channel_filter_enabled";
    public static final String PREF_CHANNEL_FILTER_MODE = "notification_archive_channel_filter_mode";
    public static final String PREF_CHANNEL_FILTER_CHANNELS = "notification_archive_channel_filter_channels";
    public static final String PREF_KEYWORD_MODE = "notification_archive_keyword_mode";
    public static final String PREF_KEYWORD_FILTER_ENABLED = "notification_archive_keyword_filter_enabled";
    public static final String PREF_KEYWORD_FILTER_MODE = "notification_archive_keyword_filter_mode";
    public static final String PREF_KEYWORDS = "notification_archive_keywords";
    /**
     * Bundle keys shared by producers and the Store; the EXTRA_PAYLOAD value is stored in the
     * payload column.
     */
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_EVENT_TYPE = "event_type";
    public static final int DEFAULT_RETENTION_DAYS = 7;
    /**
     * Values stored under the three *_FILTER_MODE keys. Every comparison tests for
     * FILTER_MODE_WHITELIST, so any other stored number behaves as blacklist.
     */
    public static final int FILTER_MODE_BLACKLIST = 0;
    public static final int FILTER_MODE_WHITELIST = 1;
    /**
     * KEYWORD_MODE_RECORD is read only when PREF_KEYWORD_FILTER_ENABLED has no stored value. In
     * that case it turns on keyword blacklisting at record time.
     */
    public static final int KEYWORD_MODE_QUERY = 0;
    public static final int KEYWORD_MODE_RECORD = 1;
    /**
     * The lost type is created only inside the Store for queue overflow, and it bypasses every
     * enable and filter check.
     */
    public static final String EVENT_POST = "post";
    public static final String EVENT_UPDATE = "update";
    public static final String EVENT_REMOVE = "remove";
    public static final String EVENT_LOST = "lost";
    public static final boolean DEFAULT_ENABLED = false;
    /**
     * Types recorded when no set is stored. It leaves out lost, which isEventTypeEnabled accepts
     * unconditionally.
     */
    private static final Set<String> DEFAULT_EVENT_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(EVENT_POST, EVENT_UPDATE, EVENT_REMOVE)));
    private static final String TAG = "FSS-NotificationArchive";
    private static final int DB_VERSION = 4;
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * Upper clamp for retention; pruneExpired keeps the stored value within 1..3650 days.
     */
    private static final int MAX_RETENTION_DAYS = 3_650;
    /**
     * Capacity of the write queue. Offers beyond it are dropped and counted, never blocked.
     */
    private static final int QUEUE_LIMIT = 64;
    private static final long PRUNE_INTERVAL_MILLIS = 60L * 60L * 1000L;
    /**
     * Sentinel compared by identity (==) in the worker loop and never inserted. Offering it wakes
     * a blocked take(), so pruning runs on the writer thread.
     */
    private static final Bundle PRUNE_SIGNAL = new Bundle();
    /**
     * Repeated updates for one notification key within this window collapse to the last one.
     */
    private static final long UPDATE_MERGE_WINDOW_MILLIS = 5_000L;
    /**
     * Created once by initialize using double-checked locking. It is volatile so a thread that
     * skips the lock still sees a fully constructed Store.
     */
    private static volatile Store store;

    private NotificationArchive() {
    }

    /**
     * The Store keeps the application context, not the caller's, and lives for the rest of the
     * process once created.
     */
    static void initialize(Context context) {
        if (store != null) return;
        synchronized (NotificationArchive.class) {
            if (store == null) store = new Store(context.getApplicationContext());
        }
    }

    /**
     * lost events skip the package and type checks here. Other events must pass them, and the
     * worker checks them again together with the channel and keyword filters.
     */
    static void offer(Context context, Bundle b) {
        if (!SettingsStore.prefs(context).getBoolean(PREF_ENABLED, DEFAULT_ENABLED)) return;
        String eventType = b.getString(EXTRA_EVENT_TYPE);
        if (!EVENT_LOST.equals(eventType) && !acceptPackage(context, b.getString("package_name", ""))) return;
        if (!EVENT_LOST.equals(eventType) && !isEventTypeEnabled(context, eventType)) return;
        // The Store, and with it the database and writer thread, is created only once an event has
        // passed every check.
        initialize(context);
        store.offerEvent(b);
    }

    /**
     * Three regimes decide the result. With the app filter flag true, the stored set (or a
     * comma/newline string when stored as a string) is a whitelist or a blacklist by mode. For
     * example, mode 1 with {a.b} accepts "a.b" and rejects "c.d". With the flag stored false,
     * everything passes. With the flag never stored, a non-empty legacy whitelist wins over the
     * legacy blacklist.
     */
    static boolean acceptPackage(Context context, String packageName) {
        if (packageName == null) packageName = "";
        SharedPreferences prefs = SettingsStore.prefs(context);
        if (prefs.getBoolean(PREF_APP_FILTER_ENABLED, false)) {
            java.util.Set<String> packages;
            try {
                packages = prefs.getStringSet(PREF_APP_FILTER_PACKAGES, Collections.emptySet());
            } catch (ClassCastException ignored) {
                packages = parsePackages(prefs.getString(PREF_APP_FILTER_PACKAGES, ""));
            }
            boolean match = packages.contains(packageName);
            return prefs.getInt(PREF_APP_FILTER_MODE, FILTER_MODE_BLACKLIST) == FILTER_MODE_WHITELIST
                    ? match : !match;
        }
        // contains, not the value, separates "turned off" from "never configured": a stored false
        // ignores the legacy lists.
        if (prefs.contains(PREF_APP_FILTER_ENABLED)) return true;
        java.util.Set<String> whitelist = parsePackages(prefs.getString(PREF_WHITELIST, ""));
        if (!whitelist.isEmpty()) return whitelist.contains(packageName);
        return !parsePackages(prefs.getString(PREF_BLACKLIST, "")).contains(packageName);
    }

    /**
     * Returns a new mutable set each call. Stored values are narrowed to post, update and remove,
     * so an empty stored set records nothing but lost events. A missing or wrongly typed
     * preference yields the defaults.
     */
    public static java.util.Set<String> recordEventTypes(Context context) {
        SharedPreferences prefs = SettingsStore.prefs(context);
        try {
            java.util.Set<String> stored = prefs.getStringSet(PREF_EVENT_TYPES, null);
            if (stored != null) {
                java.util.Set<String> types = new HashSet<>();
                for (String event : stored) {
                    if (EVENT_POST.equals(event) || EVENT_UPDATE.equals(event) || EVENT_REMOVE.equals(event)) {
                        types.add(event);
                    }
                }
                return types;
            }
        } catch (ClassCastException ignored) {
        }
        return new HashSet<>(DEFAULT_EVENT_TYPES);
    }

    /**
     * A null or unknown type returns false, because the sets built above hold only the three known
     * names.
     */
    static boolean isEventTypeEnabled(Context context, String eventType) {
        return EVENT_LOST.equals(eventType) || recordEventTypes(context).contains(eventType);
    }

    /**
     * Splits on commas and newlines, then trims and drops blanks. For example, "a.b, c.d\n\n"
     * gives {a.b, c.d}, and null gives an empty set.
     */
    private static java.util.Set<String> parsePackages(String value) {
        java.util.Set<String> result = new HashSet<>();
        if (value == null) return result;
        for (String line : value.split("[,\\n]")) {
            String pkg = line.trim();
            if (!pkg.isEmpty()) result.add(pkg);
        }
        return result;
    }

    /**
     * Single-package forms: a null or empty pkg means no restriction beyond the app filter, and
     * offset defaults to 0.
     */
    public static List<Row> query(Context context, String pkg, String day, String keyword, int limit) {
        return query(context, pkg, day, keyword, limit, 0);
    }

    public static List<Row> query(Context context, String pkg, String day, String keyword, int limit, int offset) {
        initialize(context);
        // The cast picks the Collection overload, because a bare null would be ambiguous between
        // the String and Collection overloads.
        if (pkg == null || pkg.isEmpty()) return query(context, (Collection<String>) null, day, keyword, limit, offset);
        java.util.Set<String> packages = new HashSet<>();
        packages.add(pkg);
        return query(context, packages, day, keyword, limit, offset);
    }

    /**
     * A null eventTypes applies no event-type restriction.
     */
    public static List<Row> query(Context context, Collection<String> packages, String day, String keyword, int limit, int offset) {
        return query(context, packages, day, keyword, limit, offset, null);
    }

    /**
     * Requested packages are first narrowed by the app filter against the packages present in the
     * table, so rows of filtered-out apps are not returned. filteredPackages never returns null,
     * so a package IN clause is always built. When nothing survives, store.query returns an empty
     * list.
     */
    public static List<Row> query(Context context, Collection<String> packages, String day, String keyword, int limit, int offset, java.util.Set<String> eventTypes) {
        initialize(context);
        return store.query(store.filteredPackages(context, packages), day, keyword, limit, offset, eventTypes);
    }

    /**
     * The distinct package list is read once and used both as the filter's universe and as
     * Page.packages, so the two agree. total and rows share the same filtered set and criteria.
     */
    public static Page queryPage(Context context, Collection<String> packages, String day, String keyword, int limit, java.util.Set<String> eventTypes) {
        initialize(context);
        List<String> visiblePackages = store.packages();
        java.util.Set<String> filtered = store.filteredPackages(context, packages, new HashSet<>(visiblePackages));
        long total = store.count(filtered, day, keyword, eventTypes);
        List<Row> rows = store.query(filtered, day, keyword, limit, 0, eventTypes);
        return new Page(total, rows, visiblePackages);
    }

    /**
     * Distinct non-null package names in alphabetical order, with the app filter not applied.
     */
    public static List<String> packages(Context context) {
        initialize(context);
        return store.packages();
    }

    /**
     * Returns the full stored payload for one row id, or null when the id is absent or its payload
     * is null.
     */
    public static String detail(Context context, long id) {
        initialize(context);
        return store.detail(id);
    }

    /**
     * Counts every row, including lost markers and rows of apps now excluded by the app filter.
     */
    public static long count(Context context) {
        initialize(context);
        Cursor cursor = store.db().rawQuery("SELECT COUNT(*) FROM events", null);
        try { return cursor.moveToFirst() ? cursor.getLong(0) : 0L; }
        finally { cursor.close(); }
    }

    public static long count(Context context, Collection<String> packages, String day, String keyword) {
        return count(context, packages, day, keyword, null);
    }

    public static long count(Context context, Collection<String> packages, String day, String keyword, java.util.Set<String> eventTypes) {
        initialize(context);
        return store.count(store.filteredPackages(context, packages), day, keyword, eventTypes);
    }

    /**
     * Adds the main database file and its -wal and -shm companions. A missing file counts as 0, so
     * this works before the database is ever opened.
     */
    public static long getStorageBytes(Context context) {
        java.io.File db = context.getDatabasePath("notification_archive.db");
        String path = db.getPath();
        return fileSize(db) + fileSize(new java.io.File(path + "-wal"))
                + fileSize(new java.io.File(path + "-shm"));
    }

    /**
     * The secure setting is a colon-separated list of flattened component names, and only an exact
     * match with this app's listener service counts. A null setting means no listener is enabled.
     */
    public static boolean isListenerAccessGranted(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (enabled == null) return false;
        String target = new ComponentName(context, NotificationArchiveListenerService.class).flattenToString();
        for (String item : enabled.split(":")) {
            if (target.equals(item)) return true;
        }
        return false;
    }

    /**
     * Runs the notification service's disallow_listener command for this app's listener through a
     * root shell. It returns false on a null context, on any exception such as a missing su, on no
     * exit within 5 seconds, or on a non-zero exit code.
     */
    public static boolean revokeListenerAccess(Context context) {
        if (context == null) return false;
        Process process = null;
        try {
            ComponentName component = new ComponentName(context, NotificationArchiveListenerService.class);
            process = new ProcessBuilder("su", "-c",
                    "cmd notification disallow_listener " + component.flattenToString())
                    .redirectErrorStream(true)
                    .start();
            // Closing stdin right away leaves the shell no input to wait for.
            process.getOutputStream().close();
            if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) return false;
            byte[] buffer = new byte[1024];
            while (process.getInputStream().read(buffer) != -1) {
                // Drain command output.
            }
            return process.exitValue() == 0;
        } catch (Throwable ignored) {
            return false;
        } finally {
            // Runs on every path, including success, timeout and exceptions.
            if (process != null) process.destroyForcibly();
        }
    }

    /**
     * Reads the flag fresh on each call; it is the same test offer makes first.
     */
    static boolean isEnabled(Context context) {
        return SettingsStore.prefs(context).getBoolean(PREF_ENABLED, DEFAULT_ENABLED);
    }


    /**
     * Prunes synchronously on the calling thread, unlike the hourly signal, which prunes on the
     * writer thread.
     */
    public static void pruneExpired(Context context) {
        initialize(context);
        store.pruneExpired();
    }

    private static long fileSize(java.io.File file) {
        return file.isFile() ? file.length() : 0L;
    }

    /**
     * Event inserts happen only on the single writer thread. Queries, detail and the public
     * pruneExpired run on their caller's thread through the same helper.
     */
    private static final class Store {
        final Context context;
        final ArrayBlockingQueue<Bundle> queue = new ArrayBlockingQueue<>(QUEUE_LIMIT);
        /**
         * Guards pendingUpdates and pendingUpdateFlushes, which hold at most one deferred update
         * and its scheduled flush per notification key. flushPendingUpdateLocked removes a key
         * from both maps together.
         */
        final Object pendingUpdateLock = new Object();
        final java.util.HashMap<String, Bundle> pendingUpdates = new java.util.HashMap<>();
        final java.util.HashMap<String, Runnable> pendingUpdateFlushes = new java.util.HashMap<>();
        /**
         * Counts events dropped since the last loss row. The worker swaps it to 0 and writes one
         * lost row for each non-zero swap.
         */
        final AtomicLong lostEvents = new AtomicLong();
        /**
         * Set by each prune tick and cleared by the worker with getAndSet, so several queued
         * sentinels cause one prune.
         */
        final AtomicBoolean pruneRequested = new AtomicBoolean();
        /**
         * Both handlers post to the main looper, so delayed update flushes and hourly ticks run on
         * the main thread.
         */
        final Handler pruneHandler = new Handler(Looper.getMainLooper());
        final Handler updateHandler = new Handler(Looper.getMainLooper());
        /**
         * A single thread serializes all inserts and writes batches in queue order, at slightly
         * below normal priority.
         */
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "notification-archive-db");
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
        /**
         * Each tick flags a prune and offers the sentinel, then reposts itself an hour later. If
         * the queue is full, the offer fails silently, but the flag stays set and the next
         * sentinel still prunes.
         */
        final Runnable pruneRunnable = new Runnable() {
            @Override
            public void run() {
                pruneRequested.set(true);
                queue.offer(PRUNE_SIGNAL);
                pruneHandler.postDelayed(this, PRUNE_INTERVAL_MILLIS);
            }
        };
        final DbHelper helper;

        Store(Context context) {
            this.context = context;
            helper = new DbHelper(context);
            // Runs the first tick at construction, so a prune is requested as soon as the Store
            // exists.
            pruneRunnable.run();
            executor.execute(() -> {
                while (true) {
                    try {
                        // Blocks until an item arrives. Any pending drop count is then written as
                        // a lost row before this item, so the marker lands ahead of the events
                        // that follow the loss.
                        Bundle first = queue.take();
                        long dropped = lostEvents.getAndSet(0);
                        if (dropped > 0) insertLoss(dropped);
                        // A sentinel taken on its own prunes (if still requested) and writes
                        // nothing else.
                        if (first == PRUNE_SIGNAL) {
                            if (pruneRequested.getAndSet(false)) pruneExpired();
                            continue;
                        }
                        java.util.ArrayList<Bundle> batch = new java.util.ArrayList<>(32);
                        batch.add(first);
                        // Takes at most 31 more items, so one transaction holds at most 32
                        // bundles.
                        queue.drainTo(batch, 31);
                        boolean shouldPrune = false;
                        java.util.ArrayList<Bundle> records = new java.util.ArrayList<>(batch.size());
                        // The filters run again here with the current preferences, so a setting
                        // changed while an item waited in the queue or the update window still
                        // applies.
                        for (Bundle b : batch) {
                            if (b == PRUNE_SIGNAL) {
                                shouldPrune = true;
                                continue;
                            }
                            if (!shouldRecord(b)) continue;
                            // A bundle carrying a notification is converted by the codec into
                            // payload, summary and search text. Otherwise the summary falls back
                            // to the payload, then the reason, then "", and search_text copies the
                            // summary.
                            if (b.containsKey("notification")) {
                                b.putString(EXTRA_PAYLOAD, NotificationSnapshotCodec.encode(b));
                                b.putString("summary", NotificationSnapshotCodec.summary(b));
                                b.putString("search_text", NotificationSnapshotCodec.searchText(b));
                            } else {
                                if (!b.containsKey("summary")) b.putString("summary",
                                        b.getString(EXTRA_PAYLOAD, b.getString(EXTRA_REASON, "")));
                                if (!b.containsKey("search_text")) b.putString("search_text", b.getString("summary", ""));
                            }
                            records.add(b);
                        }
                        if (!records.isEmpty()) insertBatch(records);
                        // Sentinels found inside a batch trigger a prune only after that batch is
                        // inserted.
                        if (shouldPrune && pruneRequested.getAndSet(false)) pruneExpired();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Throwable e) {
                        Log.e(TAG, "archive insert failed", e);
                    }
                }
            });
        }

        /**
         * getWritableDatabase opens the database, and runs onCreate or onUpgrade, on whichever
         * thread calls it first. Later calls return the open instance.
         */
        SQLiteDatabase db() { return helper.getWritableDatabase(); }

        // Updates for the same key are coalesced and written after a short delay.
        void offerEvent(Bundle b) {
            // Each update replaces the pending one for its key, and only the first schedules a
            // flush, so the window starts at the first update. Updates at 0s, 2s and 4s are queued
            // once at 5s carrying the 4s content. Any other event first flushes its key's pending
            // update, keeping it ahead in the queue. A missing key maps to "", which all such
            // events share.
            String type = b.getString("event_type");
            String key = b.getString("notification_key", "");
            synchronized (pendingUpdateLock) {
                if (EVENT_UPDATE.equals(type)) {
                    pendingUpdates.put(key, b);
                    if (!pendingUpdateFlushes.containsKey(key)) {
                        Runnable flush = () -> flushPendingUpdate(key);
                        pendingUpdateFlushes.put(key, flush);
                        updateHandler.postDelayed(flush, UPDATE_MERGE_WINDOW_MILLIS);
                    }
                } else {
                    flushPendingUpdateLocked(key);
                    enqueue(b);
                }
            }
        }

        void flushPendingUpdate(String key) {
            synchronized (pendingUpdateLock) { flushPendingUpdateLocked(key); }
        }

        /**
         * Removes both map entries, cancels the posted flush if it is still pending, and queues
         * the update. It does nothing when the key has no pending entry. The caller must hold
         * pendingUpdateLock.
         */
        private void flushPendingUpdateLocked(String key) {
            Bundle update = pendingUpdates.remove(key);
            Runnable flush = pendingUpdateFlushes.remove(key);
            if (flush != null) updateHandler.removeCallbacks(flush);
            if (update != null) enqueue(update);
        }

        /**
         * offer never blocks. When all 64 slots are taken, the bundle is dropped and only counted,
         * so the caller, possibly the main thread, does not stall.
         */
        private void enqueue(Bundle b) {
            if (!queue.offer(b)) recordLoss(b.getString("package_name"), b.getString("notification_key"));
        }

        /**
         * Retention is clamped to 1..3650 days. With 7 days at time T, rows with event_time < T -
         * 604,800,000 are deleted. FTS rows go first because they are found through the events ids
         * about to be removed, and both deletes share one transaction.
         */
        void pruneExpired() {
            int days = Math.max(1, Math.min(SettingsStore.prefs(context).getInt(PREF_RETENTION_DAYS, DEFAULT_RETENTION_DAYS), MAX_RETENTION_DAYS));
            long threshold = System.currentTimeMillis() - days * DAY_MILLIS;
            String[] args = new String[] { String.valueOf(threshold) };
            SQLiteDatabase database = db();
            database.beginTransaction();
            try {
                database.execSQL("DELETE FROM events_fts WHERE docid IN "
                        + "(SELECT _id FROM events WHERE event_time<?)", args);
                database.delete("events", "event_time<?", args);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        /**
         * Worker-side gate in order: lost always passes, then the enabled flag, event type,
         * channel filter and keyword filter. In whitelist mode the channel filter drops
         * non-matching notifications; in any other mode it drops matching ones.
         */
        boolean shouldRecord(Bundle b) {
            if (EVENT_LOST.equals(b.getString("event_type"))) return true;
            SharedPreferences prefs = SettingsStore.prefs(context);
            if (!prefs.getBoolean(PREF_ENABLED, DEFAULT_ENABLED)) return false;
            if (!NotificationArchive.isEventTypeEnabled(context, b.getString("event_type"))) return false;
            if (prefs.getBoolean(PREF_CHANNEL_FILTER_ENABLED, false)) {
                boolean match = NotificationSnapshotCodec.matchesAnyChannel(b,
                        prefs.getString(PREF_CHANNEL_FILTER_CHANNELS, ""));
                if (prefs.getInt(PREF_CHANNEL_FILTER_MODE, FILTER_MODE_BLACKLIST)
                        == FILTER_MODE_WHITELIST ? !match : match) return false;
            }
            // Keyword handling has three cases. If the flag was never stored and the legacy mode
            // is not RECORD, everything is recorded. If the flag is stored false, everything is
            // recorded. Otherwise keywords are matched: whitelist only when the flag is true and
            // the mode is whitelist, else matching notifications are dropped (including legacy
            // RECORD mode).
            if (!prefs.getBoolean(PREF_KEYWORD_FILTER_ENABLED, false)
                    && !prefs.contains(PREF_KEYWORD_FILTER_ENABLED)
                    && prefs.getInt(PREF_KEYWORD_MODE, KEYWORD_MODE_QUERY) != KEYWORD_MODE_RECORD) return true;
            if (!prefs.getBoolean(PREF_KEYWORD_FILTER_ENABLED, false)
                    && prefs.contains(PREF_KEYWORD_FILTER_ENABLED)) return true;
            boolean match = NotificationSnapshotCodec.matchesAnyKeyword(b,
                    prefs.getString(PREF_KEYWORDS, ""));
            boolean whitelist = prefs.getBoolean(PREF_KEYWORD_FILTER_ENABLED, false)
                    && prefs.getInt(PREF_KEYWORD_FILTER_MODE, FILTER_MODE_BLACKLIST)
                    == FILTER_MODE_WHITELIST;
            return whitelist ? match : !match;
        }

        /**
         * Single-row wrapper around insertBatch, used for lost markers.
         */
        void insert(Bundle b) {
            List<Bundle> batch = new java.util.ArrayList<>(1);
            batch.add(b);
            insertBatch(batch);
        }

        /**
         * One transaction per batch. Missing times default to now, user_id to -1 and
         * payload_version to 1. db.insert returns -1 instead of throwing when a constraint fails,
         * such as a null event_type, so that row and its FTS entry are skipped while the others
         * commit.
         */
        void insertBatch(List<Bundle> batch) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                for (Bundle b : batch) {
                    ContentValues v = new ContentValues();
                    long now = System.currentTimeMillis();
                    v.put("event_type", b.getString("event_type"));
                    v.put("event_time", b.getLong("event_time", now));
                    v.put("utc_time", b.getLong("utc_time", now));
                    v.put("package_name", b.getString("package_name"));
                    v.put("user_id", b.getInt("user_id", -1));
                    v.put("notification_key", b.getString("notification_key"));
                    v.put("reason", b.getString("reason"));
                    v.put("payload_version", b.getInt("payload_version", 1));
                    v.put("payload", b.getString(EXTRA_PAYLOAD));
                    v.put("summary", b.getString("summary"));
                    v.put("search_text", b.getString("search_text"));
                    long row = db.insert("events", null, v);
                    if (row > 0) {
                        ContentValues fts = new ContentValues();
                        // docid equals the new events _id; keyword queries rely on this to join
                        // back through "_id IN (SELECT docid ...)".
                        fts.put("docid", row);
                        fts.put("search_text", b.getString("search_text", ""));
                        db.insert("events_fts", null, fts);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Called from enqueue on the producer or main thread. It only increments the counter; the
         * worker writes the row later.
         */
        void recordLoss(String pkg, String key) {
            lostEvents.incrementAndGet();
            Log.w(TAG, "notification archive queue full for " + pkg + " " + key);
        }

        /**
         * Builds a lost row with no package or key and a small JSON payload holding the count; 3
         * drops give {"version":1,"droppedCount":3}. It is inserted directly on the writer thread
         * rather than queued, so it cannot itself be dropped.
         */
        void insertLoss(long count) {
            Bundle b = new Bundle();
            b.putString("event_type", EVENT_LOST);
            b.putLong("dropped_count", count);
            b.putString("reason", "queue_full");
            b.putString(EXTRA_PAYLOAD, "{\"version\":1,\"droppedCount\":" + count + "}");
            insert(b);
        }

        /**
         * Every value is bound through ? placeholders. A null packages adds no package clause. An
         * empty set, or one holding only null or blank names, returns an empty list without
         * touching the database. An unparseable day also returns an empty list.
         */
        List<Row> query(Collection<String> packages, String day, String keyword, int limit, int offset, java.util.Set<String> eventTypes) {
            StringBuilder sql = new StringBuilder("SELECT _id,event_type,event_time,package_name,"
                    + "notification_key,reason,summary FROM events WHERE 1=1");
            java.util.ArrayList<String> args = new java.util.ArrayList<>();
            if (packages != null) {
                if (packages.isEmpty()) return new java.util.ArrayList<>();
                sql.append(" AND package_name IN (");
                int count = 0;
                for (String pkg : packages) {
                    if (pkg == null || pkg.isEmpty()) continue;
                    if (count++ > 0) sql.append(',');
                    sql.append('?');
                    args.add(pkg);
                }
                if (count == 0) return new java.util.ArrayList<>();
                sql.append(')');
            }
            if (day != null && !day.isEmpty()) {
                long[] bounds = dayBounds(day);
                if (bounds == null) return new java.util.ArrayList<>();
                sql.append(" AND event_time>=? AND event_time<?");
                args.add(String.valueOf(bounds[0]));
                args.add(String.valueOf(bounds[1]));
            }
            if (keyword != null && !keyword.isEmpty()) {
                sql.append(" AND _id IN (SELECT docid FROM events_fts WHERE events_fts MATCH ?)");
                // Wraps the keyword in double quotes with inner quotes doubled, so MATCH treats it
                // as one phrase: say "hi" becomes "say ""hi""".
                args.add("\"" + keyword.replace("\"", "\"\"") + "\"");
            }
            appendEventTypeFilter(sql, args, eventTypes);
            // limit is clamped to 1..200 and offset to at least 0. Both are ints appended as
            // literals, newest rows first.
            sql.append(" ORDER BY event_time DESC LIMIT ").append(Math.max(1, Math.min(limit, 200)))
                    .append(" OFFSET ").append(Math.max(0, offset));
            Cursor c = db().rawQuery(sql.toString(), args.toArray(new String[0]));
            List<Row> rows = new java.util.ArrayList<>();
            try {
                while (c.moveToNext()) rows.add(new Row(c.getLong(0), c.getString(1), c.getLong(2),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6)));
            } finally { c.close(); }
            return rows;
        }

        /**
         * Builds the same WHERE clauses as query, so a page's total matches its rows. Change both
         * together.
         */
        long count(Collection<String> packages, String day, String keyword, java.util.Set<String> eventTypes) {
            StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM events WHERE 1=1");
            java.util.ArrayList<String> args = new java.util.ArrayList<>();
            if (packages != null) {
                if (packages.isEmpty()) return 0;
                sql.append(" AND package_name IN (");
                int count = 0;
                for (String p : packages) {
                    if (p == null || p.isEmpty()) continue;
                    if (count++ > 0) sql.append(',');
                    sql.append('?');
                    args.add(p);
                }
                if (count == 0) return 0;
                sql.append(')');
            }
            if (day != null && !day.isEmpty()) {
                long[] bounds = dayBounds(day);
                if (bounds == null) return 0;
                sql.append(" AND event_time>=? AND event_time<?");
                args.add(String.valueOf(bounds[0]));
                args.add(String.valueOf(bounds[1]));
            }
            if (keyword != null && !keyword.isEmpty()) {
                sql.append(" AND _id IN (SELECT docid FROM events_fts WHERE events_fts MATCH ?)");
                args.add("\"" + keyword.replace("\"", "\"\"") + "\"");
            }
            appendEventTypeFilter(sql, args, eventTypes);
            Cursor cursor = db().rawQuery(sql.toString(), args.toArray(new String[0]));
            try { return cursor.moveToFirst() ? cursor.getLong(0) : 0L; }
            finally { cursor.close(); }
        }

        /**
         * Adds nothing when types are null or include all three known types. Otherwise the OR list
         * always starts with lost, so loss markers pass any type selection, and unknown names are
         * skipped. {post} yields " AND (event_type=? OR event_type=?)" with args lost and post,
         * and an empty set matches only lost.
         */
        private void appendEventTypeFilter(StringBuilder sql, java.util.List<String> args,
                java.util.Set<String> eventTypes) {
            if (eventTypes == null || (eventTypes.contains(EVENT_POST)
                    && eventTypes.contains(EVENT_UPDATE) && eventTypes.contains(EVENT_REMOVE))) return;
            sql.append(" AND (event_type=?");
            args.add(EVENT_LOST);
            for (String type : eventTypes) {
                if (!EVENT_POST.equals(type) && !EVENT_UPDATE.equals(type) && !EVENT_REMOVE.equals(type)) continue;
                sql.append(" OR event_type=?");
                args.add(type);
            }
            sql.append(')');
        }

        /**
         * Returns the universe that filteredPackages narrows: distinct non-null names, sorted.
         */
        List<String> packages() {
            Cursor c = db().rawQuery("SELECT DISTINCT package_name FROM events WHERE package_name IS NOT NULL ORDER BY package_name", null);
            List<String> values = new java.util.ArrayList<>();
            try { while (c.moveToNext()) values.add(c.getString(0)); }
            finally { c.close(); }
            return values;
        }

        Set<String> filteredPackages(Context context, Collection<String> packages) {
            return filteredPackages(context, packages, new HashSet<>(packages()));
        }

        /**
         * Applies the same three regimes as acceptPackage, as set operations on the visible
         * packages. Whitelist mode keeps only listed names, blacklist removes them, the legacy
         * lists apply when the flag was never stored, and everything stays when it is stored
         * false. The result is then intersected with the request. Visible {a,b,c}, whitelist {a,x}
         * and requested {a,b} give {a}; the result is never null.
         */
        Set<String> filteredPackages(Context context, Collection<String> packages,
                Set<String> visiblePackages) {
            SharedPreferences prefs = SettingsStore.prefs(context);
            boolean multiSelect = prefs.getBoolean(PREF_APP_FILTER_ENABLED, false);
            Set<String> filterPackages = new HashSet<>();
            if (multiSelect) {
                try {
                    filterPackages.addAll(prefs.getStringSet(PREF_APP_FILTER_PACKAGES,
                            Collections.emptySet()));
                } catch (ClassCastException ignored) {
                    filterPackages.addAll(parsePackages(prefs.getString(PREF_APP_FILTER_PACKAGES, "")));
                }
                Set<String> picked = new HashSet<>(visiblePackages);
                if (prefs.getInt(PREF_APP_FILTER_MODE, FILTER_MODE_BLACKLIST) == FILTER_MODE_WHITELIST) {
                    picked.retainAll(filterPackages);
                } else {
                    picked.removeAll(filterPackages);
                }
                return intersectPackages(picked, packages);
            }
            if (!prefs.contains(PREF_APP_FILTER_ENABLED)) {
                Set<String> whitelist = parsePackages(prefs.getString(PREF_WHITELIST, ""));
                Set<String> picked = new HashSet<>(visiblePackages);
                if (!whitelist.isEmpty()) picked.retainAll(whitelist);
                else picked.removeAll(parsePackages(prefs.getString(PREF_BLACKLIST, "")));
                return intersectPackages(picked, packages);
            }
            return intersectPackages(new HashSet<>(visiblePackages), packages);
        }

        /**
         * Mutates and returns picked; a null request keeps every picked package.
         */
        private Set<String> intersectPackages(Set<String> picked, Collection<String> requested) {
            if (requested != null) picked.retainAll(requested);
            return picked;
        }

        /**
         * Parses strict yyyy-MM-dd in the default time zone and returns the start of that local
         * day and the start of the next, in milliseconds. Non-lenient parsing plus the full-length
         * check reject out-of-range fields and trailing text. Calendar.add keeps a day with a
         * daylight-saving shift at its true 23 or 25 hours.
         */
        private long[] dayBounds(String day) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            java.util.Date date = format.parse(day, position);
            if (date == null || position.getIndex() != day.length()) return null;
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(date);
            long start = calendar.getTimeInMillis();
            calendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
            return new long[] { start, calendar.getTimeInMillis() };
        }

        /**
         * Splits the same way as the outer parsePackages: commas and newlines, trimmed, blanks
         * dropped.
         */
        private Set<String> parsePackages(String value) {
            java.util.Set<String> result = new HashSet<>();
            if (value == null) return result;
            for (String line : value.split("[,\\n]")) {
                String pkg = line.trim();
                if (!pkg.isEmpty()) result.add(pkg);
            }
            return result;
        }

        String detail(long id) {
            Cursor c = db().rawQuery("SELECT payload FROM events WHERE _id=?", new String[] { String.valueOf(id) });
            try { return c.moveToFirst() ? c.getString(0) : null; }
            finally { c.close(); }
        }
    }

    /**
     * Immutable projection of one events row in query's column order; time is event_time in
     * milliseconds.
     */
    public static final class Row {
        /**
         * summary holds the summary column. The full payload is only returned by detail.
         */
        public final long id, time;
        public final String eventType, packageName, key, reason, summary;
        Row(long id, String eventType, long time, String packageName, String key, String reason, String summary) {
            this.id = id; this.eventType = eventType; this.time = time; this.packageName = packageName;
            this.key = key; this.reason = reason; this.summary = summary;
        }
    }

    /**
     * total counts every matching row, while rows holds at most the clamped limit from offset 0.
     * packages lists each distinct package in the table before any app filter.
     */
    public static final class Page {
        public final long total;
        public final List<Row> rows;
        public final List<String> packages;

        Page(long total, List<Row> rows, List<String> packages) {
            this.total = total;
            this.rows = rows;
            this.packages = packages;
        }
    }

    /**
     * Schema version 4. events uses AUTOINCREMENT, so ids are never reused and an FTS docid refers
     * to only one events row. events_fts is FTS4 keyed by docid = events._id, and the indexes
     * cover event_time, package plus time, and key plus time.
     */
    private static final class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context ctx) {
            super(ctx, "notification_archive.db", null, DB_VERSION);
        }

        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE events (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT,event_type TEXT NOT NULL," +
                    "event_time INTEGER NOT NULL,utc_time INTEGER NOT NULL,package_name TEXT," +
                    "user_id INTEGER,notification_key TEXT,reason TEXT,payload_version INTEGER NOT NULL," +
                    "payload TEXT,summary TEXT,search_text TEXT)");
            db.execSQL("CREATE VIRTUAL TABLE events_fts USING fts4(search_text)");
            db.execSQL("CREATE INDEX events_time ON events(event_time)");
            db.execSQL("CREATE INDEX events_package ON events(package_name,event_time)");
            db.execSQL("CREATE INDEX events_key ON events(notification_key,event_time)");
        }

        /**
         * Steps are cumulative and run in order, so a version-1 database goes through all three.
         */
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Adds summary and search_text, fills them from payload and reason, then creates the
            // FTS table and indexes every existing row under its _id.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE events ADD COLUMN summary TEXT");
                db.execSQL("ALTER TABLE events ADD COLUMN search_text TEXT");
                db.execSQL("UPDATE events SET summary=payload,search_text=COALESCE(payload,reason,'')");
                db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS events_fts USING fts4(search_text)");
                db.execSQL("INSERT INTO events_fts(docid,search_text) SELECT _id,COALESCE(search_text,reason,'') FROM events");
            }
            // Reads the original package from a nested JSON path in each payload and rewrites
            // package_name. Rows whose JSON fails to parse or lacks the path are skipped. Updates
            // run only after the cursor is closed.
            if (oldVersion < 3) {
                java.util.ArrayList<Long> ids = new java.util.ArrayList<>();
                java.util.ArrayList<String> packages = new java.util.ArrayList<>();
                Cursor cursor = db.rawQuery("SELECT _id,payload FROM events WHERE payload IS NOT NULL", null);
                try {
                    while (cursor.moveToNext()) {
                        try {
                            org.json.JSONObject stored = new org.json.JSONObject(cursor.getString(1));
                            String pkg = stored.getJSONObject("notification")
                                    .getJSONObject("extras")
                                    .getJSONObject("value")
                                    .getJSONObject("android.originalPackageName")
                                    .getString("value");
                            if (!pkg.isEmpty()) {
                                ids.add(cursor.getLong(0));
                                packages.add(pkg);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    cursor.close();
                }
                for (int i = 0; i < ids.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("package_name", packages.get(i));
                    db.update("events", values, "_id=?", new String[] { String.valueOf(ids.get(i)) });
                }
            }
            // Rewrites every row in pages of 100, keyed on _id > last seen id. Each payload is
            // compacted and its summary, search text and package recomputed by the codec, with an
            // empty summary falling back to reason. The loop exits onUpgrade through return, so
            // any later step must be placed before this block.
            if (oldVersion < 4) {
                long lastId = 0;
                while (true) {
                    java.util.ArrayList<Long> ids = new java.util.ArrayList<>(100);
                    java.util.ArrayList<String> payloads = new java.util.ArrayList<>(100);
                    java.util.ArrayList<String> summaries = new java.util.ArrayList<>(100);
                    java.util.ArrayList<String> searchTexts = new java.util.ArrayList<>(100);
                    java.util.ArrayList<String> packages = new java.util.ArrayList<>(100);
                    Cursor cursor = db.rawQuery("SELECT _id,payload,reason,package_name FROM events "
                            + "WHERE _id>? ORDER BY _id LIMIT 100", new String[] {String.valueOf(lastId)});
                    try {
                        while (cursor.moveToNext()) {
                            String payload = NotificationSnapshotCodec.compactPayload(cursor.getString(1));
                            String summary = NotificationSnapshotCodec.summaryFromPayload(payload);
                            if (summary.isEmpty()) summary = cursor.getString(2);
                            ids.add(cursor.getLong(0));
                            payloads.add(payload);
                            summaries.add(summary);
                            searchTexts.add(NotificationSnapshotCodec.searchTextFromPayload(payload));
                            packages.add(NotificationSnapshotCodec.packageNameFromPayload(
                                    payload, cursor.getString(3)));
                        }
                    } finally { cursor.close(); }
                    if (ids.isEmpty()) return;
                    // The last id is taken before updating, so the next page starts after this one
                    // regardless of the rewrites.
                    lastId = ids.get(ids.size() - 1);
                    for (int i = 0; i < ids.size(); i++) {
                        ContentValues values = new ContentValues();
                        values.put("payload", payloads.get(i));
                        values.put("summary", summaries.get(i));
                        values.put("search_text", searchTexts.get(i));
                        values.put("package_name", packages.get(i));
                        db.update("events", values, "_id=?", new String[] { String.valueOf(ids.get(i)) });
                        // The old FTS entry is deleted before inserting the new one, leaving
                        // exactly one index row per event.
                        db.delete("events_fts", "docid=?", new String[] { String.valueOf(ids.get(i)) });
                        ContentValues row = new ContentValues();
                        row.put("docid", ids.get(i));
                        row.put("search_text", searchTexts.get(i));
                        db.insert("events_fts", null, row);
                    }
                }
            }
        }
    }
}
