/*
 * Builds a floating app launcher that a side gesture opens: a panel with a read-only search field,
 * a three-column result grid and a keyboard of letter-pair keys. `action` wraps a lazily created
 * Popup behind the SideGestureActions.Action interface. `prepare` attaches the window as invisible
 * and untouchable, `show` makes it visible and touchable, `close` or `closeImmediately` hide it
 * again while keeping it attached, and `release` detaches it. One process-wide index of launcher
 * activities and pinned shortcuts is built on a worker thread and shared through `cachedApps`
 * under CACHE_LOCK. Package broadcasts and LauncherApps callbacks discard that index by bumping
 * `cacheGeneration`. Key taps build a letter-pair query that a single search worker ranks, and
 * tapping a result launches it while holding it opens a mini window.
 */
package com.example.flymestatusbarsizer.feature.assistant;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.LauncherUserInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.icu.text.Transliterator;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.feature.taskswitcher.RecentTaskSwitcher;
import com.example.flymestatusbarsizer.feature.windowmode.FlymeMiniWindowLauncher;
import com.example.flymestatusbarsizer.util.HapticFeedbackUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static holder for the shared app index, the package-change listeners and the currently shown
 * popup. It has no instances; popups are reached only through action(), refreshActivePopup and
 * dismissActivePopup.
 */
public final class AppLauncherPanel {

    private static final String TITLE = "FlymeStatusBarSizer:AppLauncher";
    private static final String TAG = "FlymeAppLauncher";
    /**
     * Window types that attachWindow tries in this order. The first one WindowManager.addView
     * accepts is kept, and buildLayoutParams starts from the first entry.
     */
    private static final int[] WINDOW_TYPES = {2041, 2017, 2040};
    /**
     * Hold time before a pressed entry switches to mini-window mode. The icon's shrink animation
     * uses the same duration, so the icon reaches 0.8 scale just as the hold fires.
     */
    private static final long LONG_PRESS_MS = 800;
    /**
     * Debounce for package events. invalidateCache removes and re-posts the refresh each time, so
     * a burst of events arriving less than 300 ms apart causes only one refreshActivePopup run.
     */
    private static final long CACHE_REFRESH_DELAY_MS = 300;
    /**
     * OR-ed with FLAG_MATCH_PINNED in both shortcut queries, in loadApps and in AppEntry.loadIcon,
     * so that they share the same flag set.
     */
    private static final int FLAG_MATCH_PINNED_BY_ANY_LAUNCHER = 0x00000400;
    /**
     * Byte budget for each popup's icon LruCache; sizeOf counts each bitmap's allocation bytes.
     * For example, a 34 dp icon at density 3 is a 102×102 ARGB_8888 bitmap of 41,616 bytes, so
     * about 100 icons fit in the 4,194,304 bytes.
     */
    private static final int ICON_CACHE_BYTES = 4 * 1024 * 1024;
    /**
     * Main-thread handler. Every result computed on a worker (index, icons, search matches,
     * toasts) is posted back through it before it touches views or popup fields.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Each executor has a single daemon thread, so jobs of one kind run one after another and
     * never keep the process alive. Index loads, searches, icon rendering and launches run on
     * separate threads and do not wait on each other.
     */
    private static final ExecutorService INDEX_WORKER = worker("FlymeAppIndex");
    private static final ExecutorService SEARCH_WORKER = worker("FlymeAppSearch");
    private static final ExecutorService ICON_WORKER = worker("FlymeAppIcons");
    private static final ExecutorService LAUNCH_WORKER = worker("FlymeAppLaunch");
    /**
     * Turns Han characters into Latin letters and then strips accents to plain ASCII. buildKeys
     * uses it so that labels written in Chinese can be matched by the letters of their
     * romanization.
     */
    private static final Transliterator PINYIN =
            Transliterator.getInstance("Han-Latin; Latin-ASCII");
    /**
     * Guards cachedApps writes, indexLoading, cacheGeneration, pendingPopups and the receiver
     * registration fields. Popups also read cacheGeneration under it to compare with their own
     * generation.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * Null means there is no valid index, either because none has been built yet or because
     * invalidateCache or the last releasePackageReceiver dropped it. It is written only under
     * CACHE_LOCK.
     */
    private static volatile List<Popup.AppEntry> cachedApps;
    /**
     * True while an INDEX_WORKER job is building the index. Other requests made meanwhile only add
     * their popup to pendingPopups instead of starting a second job.
     */
    private static boolean indexLoading;
    /**
     * Incremented on every invalidation. An index load that started under an older value is thrown
     * away and redone, and icons or entries tagged with an older value count as stale.
     */
    private static long cacheGeneration;
    /**
     * Popups waiting for the index build in progress. When the worker publishes a result it drains
     * this list and posts setApps to each popup once.
     */
    private static final List<Popup> pendingPopups = new ArrayList<>();
    /**
     * One shared Runnable instance, so that MAIN.removeCallbacks can cancel a refresh posted
     * earlier by invalidateCache or releasePackageReceiver.
     */
    private static final Runnable REFRESH_ACTIVE_POPUP = AppLauncherPanel::refreshActivePopup;
    private static BroadcastReceiver packageReceiver;
    private static LauncherApps.Callback launcherAppsCallback;
    private static Context packageReceiverContext;
    /**
     * Reference count of Popup instances. The receiver and callback are registered when the count
     * goes from 0 to 1 and torn down when a release brings it back to 0.
     */
    private static int receiverUsers;

    /**
     * Creates a single-thread executor whose one thread carries the given name and is a daemon.
     */
    private static ExecutorService worker(String name) {
        return Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    private AppLauncherPanel() {
    }

    /**
     * Returns a gesture action that owns at most one Popup at a time. The popup is created on the
     * first prepare or execute, and release drops it so that the next use builds a fresh one,
     * which registers the package receiver again. execute shows the panel and then also runs the
     * fallback when it is non-null.
     */
    static SideGestureActions.Action action(Context context) {
        return new SideGestureActions.Action() {
            private Popup popup;

            @Override
            public void prepare() {
                if (popup == null) popup = new Popup(context);
                popup.prepare();
            }

            @Override
            public void release() {
                if (popup != null) popup.release();
                popup = null;
            }

            @Override
            public boolean isReady() {
                // Checks only that a context and a window service exist. It does not check that
                // attaching the window will succeed, so show can still return without doing
                // anything.
                return context != null
                        && context.getSystemService(Context.WINDOW_SERVICE) != null;
            }

            @Override
            public void execute(boolean fromLeft, Runnable fallback) {
                // Without an anchor, anchorY is 0. alignToGestureAnchor then clamps the top margin
                // to 0, so the panel sits at the top of the screen.
                execute(fromLeft, 0f, fallback);
            }

            @Override
            public void execute(boolean fromLeft, float anchorY, Runnable fallback) {
                if (!isReady()) return;
                if (popup == null) popup = new Popup(context);
                popup.show(fromLeft, anchorY);
                if (fallback != null) fallback.run();
            }
        };
    }

    /**
     * One overlay window together with its search, result and keyboard views. It is attached once
     * and then toggled between shown and hidden by updating the window's alpha and touch flags.
     * All of its view and state fields belong to the main thread, except those marked volatile or
     * guarded by searchLock.
     */
    private static final class Popup {
        private final Context context;
        private final WindowManager windowManager;
        private final FrameLayout root;
        private final LinearLayout panel;
        private final AssistantPanelBlur panelBlur;
        private final EditText search;
        private final TextView clearSearch;
        private final TextView resultMessage;
        private final RecyclerView resultGrid;
        private final AppAdapter adapter;
        /**
         * Kept so that updateDarkMode can recolour the keys and finishClose can reset their tap
         * animations.
         */
        private final List<TextView> keyboardKeys = new ArrayList<>();
        /**
         * The typed query as lowercase letter pairs in tap order, for example ["qw", "er"]. Each
         * element matches either of its letters.
         */
        private final List<String> query = new ArrayList<>();
        /**
         * The popup's copy of the shared index, filled by setApps. scheduleSearch copies it into
         * each SearchRequest.
         */
        private final List<AppEntry> entries = new ArrayList<>();
        /**
         * AppEntry does not override equals or hashCode, so entries are keyed by identity. A new
         * index produces new objects, and setApps evicts the old icons when the generation
         * changes.
         */
        private final LruCache<AppEntry, Bitmap> iconCache =
                new LruCache<AppEntry, Bitmap>(ICON_CACHE_BYTES) {
                    @Override
                    protected int sizeOf(AppEntry key, Bitmap value) {
                        return value.getAllocationByteCount();
                    }
                };
        /**
         * Entries whose icons are being rendered on ICON_WORKER. This keeps repeated binds of the
         * same entry from queuing duplicate jobs.
         */
        private final Set<AppEntry> iconsLoading = new HashSet<>();
        /**
         * Guards pendingSearch and searchWorkerRunning, which the main thread and SEARCH_WORKER
         * both touch.
         */
        private final Object searchLock = new Object();
        private boolean darkMode;
        /**
         * The cacheGeneration of the index last accepted by setApps, which is also the generation
         * the icons belong to. It starts at -1 so that it never equals the initial generation of
         * 0, which forces the first ensureAppsLoaded to request the index.
         */
        private long iconCacheGeneration = -1;

        /**
         * attached means the window was added; visible means show ran and no finishClose has run
         * since; closing means the close animation is running. isCurrent requires all three to be
         * true (with closing false) before results are applied.
         */
        private boolean attached;
        private boolean visible;
        private boolean closing;
        /**
         * indexRequested is set once a load has been asked for, and loading stays true until
         * setApps accepts its result. While loading, scheduleSearch only shows the preparing
         * message.
         */
        private boolean indexRequested;
        private boolean loading;
        /**
         * Incremented for each new load and on release or package refresh. setApps ignores
         * responses carrying an older id. It is volatile because INDEX_WORKER reads it when
         * delivering results to waiting popups.
         */
        private volatile int loadRequestId;
        private boolean fromLeft;
        private float anchorY;
        private SearchRequest pendingSearch;
        private boolean searchWorkerRunning;
        /**
         * Incremented on every query change and cancellation. A search result is applied only if
         * its request still carries the current value.
         */
        private int queryGeneration;

        /**
         * State of the current press-and-hold on a result cell. It is reset by cancelHold and
         * reused by the next ACTION_DOWN.
         */
        private View holdView;
        private ImageView holdIcon;
        private Runnable holdRunnable;
        private boolean holdTriggered;
        private boolean holdCanceled;

        private WindowManager.LayoutParams windowParams;

        /**
         * Stored as fields so that removeCallbacks can cancel exactly the instances that were
         * posted.
         */
        private final Runnable showAnimation = this::showPanel;
        private final Runnable startBlur = this::startPanelBlur;

        /**
         * Builds every view once and registers one reference on the shared package receiver, which
         * release gives back. fromLeft is still false at this point, so the panel starts
         * right-aligned until updatePanelLayout applies the real side.
         */
        Popup(Context context) {
            this.context = context;
            AppLauncherPanel.ensurePackageReceiver(context);
            darkMode = isNightMode(context.getResources().getConfiguration());
            windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The back key is consumed on both down and up, and only ACTION_UP closes the panel,
            // so neither event reaches anything else. A configuration change recolours the panel
            // when night mode flips.
            root = new FrameLayout(context) {
                @Override
                protected void onConfigurationChanged(Configuration newConfig) {
                    super.onConfigurationChanged(newConfig);
                    updateDarkMode(newConfig);
                }

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) close();
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            root.setBackgroundColor(Color.TRANSPARENT);
            root.setVisibility(View.GONE);
            root.setFocusableInTouchMode(true);
            // Reached only by touches that no child consumed, meaning touches outside the panel,
            // plus ACTION_OUTSIDE events, which FLAG_WATCH_OUTSIDE_TOUCH enables. Either one
            // closes the panel, and the event is always consumed.
            root.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE
                        || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    close();
                }
                return true;
            });

            panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(5), dp(5), dp(5), dp(5));
            panel.setBackground(panelBackground());
            panel.setElevation(dp(7));
            // The empty listener makes the panel clickable, so touches inside it are consumed by
            // the panel and never reach root's close listener.
            panel.setOnClickListener(view -> {
            });
            panel.setVisibility(View.INVISIBLE);
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // Screen width minus 22 dp, clamped to between 165 dp and 193 dp. A 360 dp wide screen
            // gives 338 dp, which becomes 193 dp; a 180 dp screen gives 158 dp, which becomes 165
            // dp. updatePanelLayout repeats this on every prepare and show.
            int panelWidth = Math.min(dp(193), Math.max(dp(165), screenWidth - dp(22)));
            FrameLayout.LayoutParams panelParams =
                    new FrameLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
                            (fromLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP);
            panelParams.leftMargin = panelParams.rightMargin = dp(8);
            root.addView(panel, panelParams);
            panelBlur = new AssistantPanelBlur(panel,
                    context.getResources().getDisplayMetrics().density);

            search = new EditText(context);
            search.setSingleLine(true);
            search.setTextSize(12);
            search.setHint("搜首字母 · 长按开小窗");
            search.setTextColor(paletteColor(0xff202426, 0xfff2f4f5));
            search.setHintTextColor(paletteColor(0xff7d8589, 0xffaeb6ba));
            search.setPadding(dp(8), 0, dp(8), 0);
            // The field only displays the query: it has no cursor, no focus and no soft keyboard.
            // Its text always comes from updateSearch, and tapping it clears the query.
            search.setCursorVisible(false);
            search.setFocusable(false);
            search.setClickable(true);
            search.setShowSoftInputOnFocus(false);
            search.setBackground(background(paletteColor(0x12000000, 0x1cffffff), dp(7), 0));
            // Clearing the query also bumps queryGeneration, so a search still running cannot fill
            // the grid afterwards. scheduleSearch then empties the grid and shows the prompt.
            search.setOnClickListener(view -> {
                query.clear();
                queryGeneration++;
                updateSearch();
                scheduleSearch();
            });
            FrameLayout searchBox = new FrameLayout(context);
            searchBox.addView(search, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            clearSearch = new TextView(context);
            clearSearch.setText("×");
            clearSearch.setTextSize(20);
            clearSearch.setGravity(Gravity.CENTER);
            clearSearch.setTextColor(paletteColor(0xff7d8589, 0xffaeb6ba));
            clearSearch.setContentDescription("清空搜索");
            clearSearch.setVisibility(View.GONE);
            // Reuses the search field's click handler, so clearing behaves the same from either
            // view.
            clearSearch.setOnClickListener(view -> search.performClick());
            searchBox.addView(clearSearch, new FrameLayout.LayoutParams(
                    dp(32), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            panel.addView(searchBox,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, dp(32)));

            FrameLayout resultFrame = new FrameLayout(context);
            resultMessage = new TextView(context);
            resultMessage.setTextSize(12);
            resultMessage.setTextColor(paletteColor(0xff7d8589, 0xffaeb6ba));
            resultMessage.setGravity(Gravity.CENTER);
            resultFrame.addView(resultMessage, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            resultGrid = new RecyclerView(context);
            resultGrid.setClipToPadding(false);
            resultGrid.setVerticalScrollBarEnabled(false);
            // Without an item animator, the notifyItemChanged call made when an icon arrives swaps
            // the cell in place with no change animation.
            resultGrid.setItemAnimator(null);
            // Three columns in a 108 dp result area with 54 dp cells means two rows show before
            // the grid scrolls.
            resultGrid.setLayoutManager(new GridLayoutManager(context, 3));
            adapter = new AppAdapter();
            resultGrid.setAdapter(adapter);
            resultFrame.addView(resultGrid, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams resultParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, dp(108));
            resultParams.topMargin = resultParams.bottomMargin = dp(4);
            panel.addView(resultFrame, resultParams);

            LinearLayout keyboard = new LinearLayout(context);
            keyboard.setOrientation(LinearLayout.VERTICAL);
            // Three rows of letter pairs put all 26 letters on 14 keys. Each key adds its pair, so
            // a tap on "QW" matches a key character that is either q or w.
            addKeyRow(keyboard, new String[]{"QW", "ER", "TY", "UI", "OP"});
            addKeyRow(keyboard, new String[]{"AS", "DF", "GH", "JK", "L"});
            addKeyRow(keyboard, new String[]{"ZX", "CV", "BN", "M"});
            panel.addView(keyboard,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, dp(108)));
        }

        /**
         * Attaches the hidden window ahead of time and starts the index load, then measures and
         * lays out root at the full screen size. The panel therefore has a real height before the
         * first show, which alignToGestureAnchor and animateIn need. It does nothing if the popup
         * is already attached, and stops early if attaching fails.
         */
        void prepare() {
            if (attached) return;
            updatePanelLayout();
            if (!attachWindow()) return;
            ensureAppsLoaded();
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = context.getResources().getDisplayMetrics().heightPixels;
            root.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }

        /**
         * The window is added fully transparent, untouchable and unfocusable, so while hidden it
         * lets every touch through; show clears these settings and finishClose restores them.
         * After each rejected type the view is removed in case it was partly added, and any error
         * from that removal is ignored. Only the last failure is logged.
         */
        private boolean attachWindow() {
            if (attached) return true;
            windowParams = buildLayoutParams();
            windowParams.alpha = 0f;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            Throwable lastFailure = null;
            for (int type : WINDOW_TYPES) {
                windowParams.type = type;
                try {
                    windowManager.addView(root, windowParams);
                    attached = true;
                    return true;
                } catch (Throwable failure) {
                    lastFailure = failure;
                    try {
                        windowManager.removeViewImmediate(root);
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (lastFailure != null) {
                Log.w(TAG, "Cannot attach app launcher popup", lastFailure);
            }
            return false;
        }

        /**
         * Steps run in this order: dismiss the task switcher, record the side and anchor, attach,
         * take over `active` (closing any other popup without animation), stop any close
         * animation, make the window touchable, then reset the query and load the index.
         * showAnimation is posted so that it runs after layout with the current panel size.
         */
        void show(boolean fromLeft, float anchorY) {
            RecentTaskSwitcher.dismissActivePopup();
            this.fromLeft = fromLeft;
            this.anchorY = anchorY;
            if (!attachWindow()) return;
            synchronized (AppLauncherPanel.class) {
                if (active != null && active != this) active.closeImmediately();
                active = this;
            }
            // Stops a close animation that may still be running, so its finishClose end action
            // cannot hide the panel that is being reopened.
            panel.animate().withEndAction(null).cancel();
            closing = false;
            visible = true;
            windowParams.alpha = 1f;
            windowParams.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            windowManager.updateViewLayout(root, windowParams);
            // Re-applied on every show because the gesture side can change between shows, and the
            // screen width can too.
            updatePanelLayout();
            updateDarkMode(context.getResources().getConfiguration());
            query.clear();
            queryGeneration++;
            updateSearch();
            ensureAppsLoaded();
            scheduleSearch();
            panel.setVisibility(View.VISIBLE);
            root.setVisibility(View.VISIBLE);
            root.requestFocus();
            panel.removeCallbacks(showAnimation);
            panel.post(showAnimation);
        }

        private void showPanel() {
            // A close or another show may have happened between the post and this run, so the
            // animation starts only for the current popup.
            if (!isCurrent()) return;
            alignToGestureAnchor();
            animateIn();
            panel.removeCallbacks(startBlur);
            // The blur starts on the next animation frame after the entry animation begins, and
            // again only if the popup is still current.
            panel.postOnAnimation(startBlur);
        }

        private void startPanelBlur() {
            if (isCurrent()) panelBlur.start();
        }

        private void updatePanelLayout() {
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int panelWidth = Math.min(dp(193), Math.max(dp(165), width - dp(22)));
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) panel.getLayoutParams();
            params.width = panelWidth;
            params.gravity = (fromLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
            panel.setLayoutParams(params);
        }

        /**
         * Each key scales down to 0.9 and back up over 120 ms and gives keyboard haptic feedback.
         * It then appends its lowercase pair (for example "QW" becomes "qw"), bumps
         * queryGeneration and schedules a search, making sure the index is loading first.
         */
        private void addKeyRow(LinearLayout keyboard, String[] letters) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            for (String item : letters) {
                TextView key = new TextView(context);
                key.setText(item);
                key.setTextSize(12);
                key.setGravity(Gravity.CENTER);
                key.setTextColor(paletteColor(0xff273134, 0xffe4e9ea));
                key.setBackground(background(paletteColor(0x16000000, 0x20ffffff), dp(7), 0));
                key.setContentDescription("输入 " + item);
                keyboardKeys.add(key);
                key.setOnClickListener(view -> {
                    view.animate().cancel();
                    view.setScaleX(0.9f);
                    view.setScaleY(0.9f);
                    view.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    query.add(item.toLowerCase(Locale.ROOT));
                    queryGeneration++;
                    updateSearch();
                    ensureAppsLoaded();
                    scheduleSearch();
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, dp(32), 1);
                params.setMargins(dp(2), dp(2), dp(2), dp(2));
                row.addView(key, params);
            }
            keyboard.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(36)));
        }

        /**
         * Runs at most once until indexRequested is reset. Each call takes a new loadRequestId, so
         * responses to earlier requests are ignored. The preparing message shows only while the
         * panel is visible and the user has typed something.
         */
        private void loadAppsAsync() {
            if (indexRequested) return;
            indexRequested = true;
            loading = true;
            int requestId = ++loadRequestId;
            if (visible && !query.isEmpty()) showMessage("正在准备应用");
            requestApps(context, this, requestId);
        }

        /**
         * Runs on the main thread. A response for another request id, or one arriving after
         * detaching, is dropped. If the index generation moved on while the response was in
         * flight, the flags are reset and a fresh load starts when the popup is current. Otherwise
         * the entries are replaced, and the icon cache is cleared when it belongs to an older
         * generation.
         */
        private void setApps(List<AppEntry> loadedEntries, int requestId, long generation) {
            if (!attached || requestId != loadRequestId) return;
            synchronized (CACHE_LOCK) {
                if (generation != cacheGeneration) {
                    loading = false;
                    indexRequested = false;
                    if (isCurrent()) ensureAppsLoaded();
                    return;
                }
            }
            if (iconCacheGeneration != generation) {
                iconCache.evictAll();
                iconCacheGeneration = generation;
            }
            entries.clear();
            entries.addAll(loadedEntries);
            loading = false;
            if (isCurrent()) scheduleSearch();
        }

        /**
         * Posts the cached list right away when there is one. Otherwise it records the popup as
         * waiting and starts one index job, unless a job is already running. The job loads outside
         * the lock because loadApps is slow. If the generation changed during the load it loops
         * and loads again; otherwise it publishes the list and notifies every waiting popup.
         */
        private static void requestApps(Context context, Popup popup, int requestId) {
            List<AppEntry> result;
            long generation;
            synchronized (CACHE_LOCK) {
                result = cachedApps;
                generation = cacheGeneration;
                if (result == null) {
                    if (popup != null && !pendingPopups.contains(popup)) {
                        pendingPopups.add(popup);
                    }
                    if (indexLoading) return;
                    indexLoading = true;
                }
            }
            if (result != null) {
                if (popup != null) {
                    MAIN.post(() -> popup.setApps(result, requestId, generation));
                }
                return;
            }
            INDEX_WORKER.execute(() -> {
                while (true) {
                    long startedGeneration;
                    synchronized (CACHE_LOCK) {
                        startedGeneration = cacheGeneration;
                    }
                    List<AppEntry> loaded = loadApps(context);
                    List<Popup> waiting;
                    synchronized (CACHE_LOCK) {
                        if (startedGeneration != cacheGeneration) continue;
                        cachedApps = loaded;
                        indexLoading = false;
                        waiting = new ArrayList<>(pendingPopups);
                        pendingPopups.clear();
                    }
                    for (Popup waitingPopup : waiting) {
                        // The request id is read when the result is delivered, not when the popup
                        // started waiting, so a popup that asked again while waiting still accepts
                        // the published list.
                        int waitingRequest = waitingPopup.loadRequestId;
                        MAIN.post(() -> waitingPopup.setApps(
                                loaded, waitingRequest, startedGeneration));
                    }
                    return;
                }
            });
        }

        /**
         * Collects launchable activities and pinned shortcuts for the current user, plus clone
         * profiles. Activities are keyed by user and component and shortcuts by package, user and
         * id, so duplicates within one user collapse into a single entry. Activities of this app
         * are left out. The result is sorted by label, ignoring case. If there is no LauncherApps
         * service the list is empty.
         */
        private static List<AppEntry> loadApps(Context context) {
            PackageManager packageManager = context.getPackageManager();
            LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
            if (launcherApps == null) {
                return Collections.emptyList();
            }
            List<UserHandle> users = new ArrayList<>();
            UserHandle currentUser = android.os.Process.myUserHandle();
            users.add(currentUser);
            for (UserHandle profile : launcherApps.getProfiles()) {
                // The version check sits inside the loop, so on releases before API 35, where
                // getLauncherUserInfo is not available, every profile except the current user is
                // skipped.
                if (currentUser.equals(profile)
                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    continue;
                }
                LauncherUserInfo info = launcherApps.getLauncherUserInfo(profile);
                if (info != null && "android.os.usertype.profile.CLONE".equals(info.getUserType())) {
                    users.add(profile);
                }
            }
            Map<String, AppEntry> merged = new HashMap<>();
            for (UserHandle user : users) {
                for (LauncherActivityInfo info : launcherApps.getActivityList(null, user)) {
                    ComponentName component = info.getComponentName();
                    String packageName = component.getPackageName();
                    if (context.getPackageName().equals(packageName)) continue;
                    CharSequence label = info.getLabel();
                    String displayLabel = label == null ? packageName : label.toString();
                    merged.put(user + "#" + component.flattenToShortString(), new AppEntry(
                            displayLabel,
                            component,
                            info,
                            packageName,
                            null,
                            user,
                            buildKeys(displayLabel)));
                }
                LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery()
                        .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
                                | FLAG_MATCH_PINNED_BY_ANY_LAUNCHER);
                List<ShortcutInfo> shortcuts;
                // If the shortcut query throws a RuntimeException (for example when this caller
                // may not query shortcuts), that user contributes only its activities.
                try {
                    shortcuts = launcherApps.getShortcuts(query, user);
                } catch (RuntimeException ignored) {
                    shortcuts = null;
                }
                if (shortcuts == null) continue;
                for (ShortcutInfo shortcut : shortcuts) {
                    // The short label is preferred, the long label is the fallback, and a shortcut
                    // with neither is skipped.
                    CharSequence shortcutLabel = shortcut.getShortLabel();
                    if (shortcutLabel == null || shortcutLabel.length() == 0) {
                        shortcutLabel = shortcut.getLongLabel();
                    }
                    if (shortcutLabel == null || shortcutLabel.length() == 0) continue;
                    String packageName = shortcut.getPackage();
                    ApplicationInfo application;
                    // Shortcuts whose package cannot be resolved for that user are skipped. The
                    // app's own label is added as a second set of keys, so a shortcut can be found
                    // by its app name as well as by its own label.
                    try {
                        application = launcherApps.getApplicationInfo(packageName, 0, user);
                    } catch (PackageManager.NameNotFoundException ignored) {
                        continue;
                    }
                    CharSequence packageLabel = application.loadLabel(packageManager);
                    String displayLabel = shortcutLabel.toString();
                    merged.put(packageName + "#" + user + "#" + shortcut.getId(), new AppEntry(
                            displayLabel,
                            null,
                            null,
                            packageName,
                            shortcut.getId(),
                            user,
                            buildKeys(displayLabel, packageLabel == null ? null : packageLabel.toString())));
                }
            }
            List<AppEntry> result = new ArrayList<>(merged.values());
            Collections.sort(result, (first, second) -> first.label.compareToIgnoreCase(second.label));
            return result;
        }

        /**
         * One grid item, either an activity (component and launcherActivity set, shortcutId null)
         * or a pinned shortcut (shortcutId set, component and launcherActivity null). It keeps
         * identity equality, which the icon cache, iconsLoading and adapter.indexOf rely on.
         */
        private static final class AppEntry {
            final String label;
            final ComponentName component;
            final LauncherActivityInfo launcherActivity;
            final String packageName;
            final String shortcutId;
            final UserHandle user;
            final String[] keys;

            AppEntry(String label, ComponentName component,
                     LauncherActivityInfo launcherActivity, String packageName,
                     String shortcutId, UserHandle user, String[] keys) {
                this.label = label;
                this.component = component;
                this.launcherActivity = launcherActivity;
                this.packageName = packageName;
                this.shortcutId = shortcutId;
                this.user = user;
                this.keys = keys;
            }

            boolean isShortcut() {
                return shortcutId != null;
            }

            /**
             * Runs on ICON_WORKER. An activity icon is fetched at the screen density. For another
             * user it is layered with the clone badge, a 14 dp badge at the bottom right over a 34
             * dp icon, and it falls back to the plain icon if the badge cannot be loaded. A
             * shortcut is queried again by its id, and its icon is badged through PackageManager
             * for other users. The method returns null when nothing is found or the lookup throws.
             */
            Drawable loadIcon(Context context) {
                if (launcherActivity != null) {
                    Drawable icon = launcherActivity.getIcon(
                            context.getResources().getDisplayMetrics().densityDpi);
                    if (user == null || android.os.Process.myUserHandle().equals(user)) {
                        return icon;
                    }
                    int badgeSize = Math.round(14 * context.getResources()
                            .getDisplayMetrics().density);
                    try {
                        Context ownerContext = context.createPackageContext(
                                "com.fiyme.statusbarsizer", Context.CONTEXT_IGNORE_SECURITY);
                        Drawable badge = ownerContext.getDrawable(R.drawable.ic_clone_badge)
                                .mutate();
                        LayerDrawable iconWithBadge = new LayerDrawable(
                                new Drawable[]{icon, badge});
                        int iconSize = Math.round(34 * context.getResources()
                                .getDisplayMetrics().density);
                        iconWithBadge.setLayerSize(0, iconSize, iconSize);
                        iconWithBadge.setLayerGravity(1, Gravity.BOTTOM | Gravity.RIGHT);
                        iconWithBadge.setLayerSize(1, badgeSize, badgeSize);
                        return iconWithBadge;
                    } catch (PackageManager.NameNotFoundException
                             | Resources.NotFoundException ignored) {
                        return icon;
                    }
                }
                if (!isShortcut()) return null;
                LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
                if (launcherApps == null) return null;
                LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery()
                        .setPackage(packageName)
                        .setShortcutIds(Collections.singletonList(shortcutId))
                        .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
                                | FLAG_MATCH_PINNED_BY_ANY_LAUNCHER);
                try {
                    List<ShortcutInfo> shortcuts = launcherApps.getShortcuts(query, user);
                    if (shortcuts != null && !shortcuts.isEmpty()) {
                        Drawable icon = launcherApps.getShortcutIconDrawable(
                                shortcuts.get(0), Math.round(34 * context.getResources()
                                        .getDisplayMetrics().density));
                        if (user != null && !android.os.Process.myUserHandle().equals(user)) {
                            icon = context.getPackageManager().getUserBadgedDrawableForDensity(
                                    icon, user, null,
                                    context.getResources().getDisplayMetrics().densityDpi);
                        }
                        return icon;
                    }
                } catch (RuntimeException ignored) {
                }
                return null;
            }

            /**
             * Finds the key that best contains the query as a contiguous run, where each key
             * character must be one of the letters in the pair at the same position. Only the
             * first matching start in each key is scored: 0 for a prefix match, else 1,000,000,
             * plus start × 1,000, plus key length. With query ["qw","er"], "weather" scores 0 + 0
             * + 7 = 7 and "power" matches at start 2 for 1,002,005. No match returns
             * Integer.MAX_VALUE.
             */
            int matchScore(List<String> query) {
                int best = Integer.MAX_VALUE;
                for (String key : keys) {
                    if (key.length() < query.size()) continue;
                    for (int start = 0; start <= key.length() - query.size(); start++) {
                        boolean matched = true;
                        for (int index = 0; index < query.size(); index++) {
                            if (query.get(index).indexOf(key.charAt(start + index)) >= 0) continue;
                            matched = false;
                            break;
                        }
                        if (matched) {
                            best = Math.min(best,
                                    (start == 0 ? 0 : 1_000_000) + start * 1_000 + key.length());
                            break;
                        }
                    }
                }
                return best;
            }
        }

        /**
         * Holds private copies of the query and the entries, so SEARCH_WORKER never reads the
         * lists the main thread keeps changing. It also carries the generation needed to recognize
         * stale results.
         */
        private static final class SearchRequest {
            final int generation;
            final List<String> query;
            final List<AppEntry> entries;

            SearchRequest(int generation, List<String> query, List<AppEntry> entries) {
                this.generation = generation;
                this.query = query;
                this.entries = entries;
            }
        }

        /**
         * Pairs an entry with its matchScore, so the sort can compare scores without computing
         * them again.
         */
        private static final class RankedEntry {
            final AppEntry entry;
            final int score;

            RankedEntry(AppEntry entry, int score) {
                this.entry = entry;
                this.score = score;
            }
        }

        /**
         * Holds the results currently displayed, separately from the full index in entries. Every
         * change goes through setEntries, which rebinds everything.
         */
        private final class AppAdapter extends RecyclerView.Adapter<AppHolder> {
            private final List<AppEntry> values = new ArrayList<>();

            @Override
            public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LinearLayout cell = new LinearLayout(context);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(dp(2), dp(1), dp(2), dp(1));

                ImageView icon = new ImageView(context);
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                cell.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(34)));

                TextView label = new TextView(context);
                label.setTextSize(10);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setTextColor(paletteColor(0xff202426, 0xfff2f4f5));
                label.setGravity(Gravity.CENTER);
                cell.addView(label, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(16)));

                cell.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, dp(54)));
                return new AppHolder(cell, icon, label);
            }

            @Override
            public void onBindViewHolder(AppHolder holder, int position) {
                AppEntry entry = values.get(position);
                holder.entry = entry;
                holder.name.setText(entry.label);
                holder.name.setTextColor(paletteColor(0xff202426, 0xfff2f4f5));
                holder.icon.setTag(entry);
                // The listener is replaced on each bind so that it captures the entry now in this
                // cell; onViewRecycled removes it.
                holder.cell.setOnTouchListener((view, event) ->
                        handleEntryTouch(view, holder.icon, entry, event));
                bindIcon(holder.icon, entry);
            }

            @Override
            public void onViewRecycled(AppHolder holder) {
                // A recycled cell may come back for another entry, so a hold still pending on it
                // is cancelled and its icon and tags are cleared.
                if (holdView == holder.cell) cancelHold();
                holder.cell.setOnTouchListener(null);
                holder.icon.setTag(null);
                holder.icon.setImageDrawable(null);
                holder.entry = null;
            }

            @Override
            public int getItemCount() {
                return values.size();
            }

            /**
             * Positions change, so any pending hold is cancelled first. The empty-result message
             * and the grid are switched through showMessage, and the list scrolls back to the top.
             */
            void setEntries(List<AppEntry> replacement) {
                cancelHold();
                values.clear();
                values.addAll(replacement);
                showMessage(values.isEmpty() ? "未找到匹配应用" : null);
                notifyDataSetChanged();
                resultGrid.scrollToPosition(0);
            }

            /**
             * A linear search by identity that returns -1 when the entry is not displayed any
             * more.
             */
            int indexOf(AppEntry entry) {
                return values.indexOf(entry);
            }
        }

        private final class AppHolder extends RecyclerView.ViewHolder {
            final LinearLayout cell;
            final ImageView icon;
            final TextView name;
            AppEntry entry;

            AppHolder(LinearLayout cell, ImageView icon, TextView name) {
                super(cell);
                this.cell = cell;
                this.icon = icon;
                this.name = name;
            }
        }

        /**
         * Uses a cached bitmap when there is one. Otherwise it clears the image and, unless a load
         * for this entry is already running, renders the drawable into a 34 dp ARGB_8888 bitmap on
         * ICON_WORKER (94 px at density 2.75). On the main thread the bitmap is kept only if
         * neither generation changed, and the cell is rebound so that it now finds the icon in the
         * cache. A null icon is not cached, so a later bind tries again.
         */
        private void bindIcon(ImageView target, AppEntry entry) {
            Bitmap cached = iconCache.get(entry);
            if (cached != null) {
                target.setImageBitmap(cached);
                return;
            }
            target.setImageDrawable(null);
            if (!iconsLoading.add(entry)) return;
            long generation = iconCacheGeneration;
            ICON_WORKER.execute(() -> {
                Drawable icon = entry.loadIcon(context);
                Bitmap loaded = null;
                if (icon != null) {
                    int size = dp(34);
                    loaded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    loaded.setDensity(context.getResources().getDisplayMetrics().densityDpi);
                    icon.setBounds(0, 0, size, size);
                    icon.draw(new Canvas(loaded));
                }
                Bitmap finalLoaded = loaded;
                MAIN.post(() -> {
                    iconsLoading.remove(entry);
                    final boolean genuine;
                    synchronized (CACHE_LOCK) {
                        // Both generations must still match: the popup's, in case it accepted a
                        // newer index, and the shared one, in case the index was invalidated while
                        // the icon was being rendered.
                        genuine = generation == iconCacheGeneration
                                && generation == cacheGeneration;
                    }
                    if (finalLoaded == null || !genuine) return;
                    iconCache.put(entry, finalLoaded);
                    int position = adapter.indexOf(entry);
                    if (isCurrent() && position >= 0) adapter.notifyItemChanged(position);
                });
            });
        }

        /**
         * ACTION_DOWN arms the hold and stores the down position and touch slop in the cell's tag
         * as a float[]. Moving further than the slop, or leaving the cell, cancels the hold.
         * ACTION_UP opens a mini window if the hold fired, otherwise it launches the entry
         * normally, and it does neither if the gesture was cancelled. Every event is consumed.
         */
        private boolean handleEntryTouch(View cell, ImageView icon, AppEntry entry,
                                         MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cancelHold();
                    holdView = cell;
                    holdIcon = icon;
                    holdTriggered = false;
                    holdCanceled = false;
                    float downX = event.getX();
                    float downY = event.getY();
                    int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
                    // Fires only if the same cell is still being held and the panel is not
                    // closing. It highlights the cell, switches the search text to the hold hint
                    // and gives long-press haptic feedback.
                    holdRunnable = () -> {
                        if (holdView != cell || closing) return;
                        holdTriggered = true;
                        cell.setBackground(background(paletteColor(0x303b82f6, 0x507aaeff), dp(8),
                                paletteColor(0xff3b82f6, 0xffa3c7ff)));
                        updateSearch();
                        HapticFeedbackUtils.perform(context, cell, HapticFeedbackConstants.LONG_PRESS);
                    };
                    icon.animate().scaleX(0.8f).scaleY(0.8f)
                            .setDuration(LONG_PRESS_MS).start();
                    cell.setTag(new float[]{downX, downY, touchSlop});
                    MAIN.postDelayed(holdRunnable, LONG_PRESS_MS);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    Object startTag = cell.getTag();
                    if (startTag instanceof float[]) {
                        float[] start = (float[]) startTag;
                        if (Math.abs(event.getX() - start[0]) > start[2]
                                || Math.abs(event.getY() - start[1]) > start[2]
                                || event.getX() < 0 || event.getY() < 0
                                || event.getX() > cell.getWidth()
                                || event.getY() > cell.getHeight()) {
                            holdCanceled = true;
                            cancelHold();
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Both flags are read before cancelHold, because cancelHold clears
                    // holdTriggered and sets holdCanceled.
                    boolean openMiniWindow = holdTriggered && holdView == cell;
                    boolean canceled = holdCanceled;
                    cancelHold();
                    if (!canceled) {
                        if (openMiniWindow) {
                            launchMiniWindow(entry);
                        } else {
                            launchEntry(entry, cell);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    holdCanceled = true;
                    cancelHold();
                    return true;
                default:
                    return true;
            }
        }

        /**
         * Also sets holdCanceled, so an ACTION_UP arriving after any cancel launches nothing until
         * the next ACTION_DOWN resets it. A fired hold has its highlight and search text undone.
         * The icon scales back with an animation only while the popup is current; a hidden panel
         * is reset at once.
         */
        private void cancelHold() {
            holdCanceled = true;
            if (holdRunnable != null) MAIN.removeCallbacks(holdRunnable);
            if (holdTriggered) {
                holdView.setBackground(null);
                holdTriggered = false;
                updateSearch();
            }
            if (holdIcon != null) holdIcon.animate().cancel();
            if (holdIcon != null) {
                boolean restore = isCurrent();
                if (restore) {
                    holdIcon.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                } else {
                    holdIcon.setScaleX(1f);
                    holdIcon.setScaleY(1f);
                }
            }
            holdRunnable = null;
            holdView = null;
            holdIcon = null;
            holdTriggered = false;
        }

        /**
         * The panel closes without animation before launching, so the overlay is gone when the
         * target app appears. The launch call runs on LAUNCH_WORKER, and any failure there is
         * silently ignored.
         */
        private void launchEntry(AppEntry entry, View source) {
            HapticFeedbackUtils.perform(context, source, HapticFeedbackConstants.CONTEXT_CLICK);
            closeImmediately();
            LAUNCH_WORKER.execute(() -> {
                try {
                    LauncherApps launcherApps =
                            context.getSystemService(LauncherApps.class);
                    if (entry.isShortcut()) {
                        launcherApps.startShortcut(
                                entry.packageName, entry.shortcutId, null, null, entry.user);
                        return;
                    }
                    launcherApps.startMainActivity(
                            entry.component, entry.user, null, null);
                } catch (Throwable ignored) {
                }
            });
        }

        /**
         * Closes the panel first and then opens the entry through FlymeMiniWindowLauncher on
         * LAUNCH_WORKER. Any failure shows a short toast, posted to the main thread because a
         * Toast is built and shown there.
         */
        private void launchMiniWindow(AppEntry entry) {
            closeImmediately();
            LAUNCH_WORKER.execute(() -> {
                try {
                    LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
                    if (entry.isShortcut()) {
                        FlymeMiniWindowLauncher.startShortcutInMiniWindow(
                                context, launcherApps, entry.packageName, entry.shortcutId, entry.user);
                    } else {
                        FlymeMiniWindowLauncher.startLauncherActivityInMiniWindow(
                                context, launcherApps, entry.component, entry.user, entry.packageName);
                    }
                } catch (Throwable ignored) {
                    MAIN.post(() -> Toast.makeText(context, "无法打开小窗", Toast.LENGTH_SHORT).show());
                }
            });
        }

        /**
         * Shows the query as uppercase pairs separated by spaces, so ["qw","er"] appears as "QW
         * ER". While a hold has fired it shows the hold hint instead, and the clear button is
         * hidden with its padding removed.
         */
        private void updateSearch() {
            boolean hasInput = !holdTriggered && !query.isEmpty();
            clearSearch.setVisibility(hasInput ? View.VISIBLE : View.GONE);
            search.setPadding(dp(8), 0, dp(hasInput ? 32 : 8), 0);
            if (holdTriggered) {
                search.setText("松手以小窗打开");
                return;
            }
            StringBuilder value = new StringBuilder();
            for (String item : query) {
                if (value.length() > 0) value.append(' ');
                value.append(item.toUpperCase(Locale.ROOT));
            }
            search.setText(value);
        }

        /**
         * Called before each chance to search. The !loading guard keeps a request already in
         * flight from being started twice.
         */
        private void ensureAppsLoaded() {
            synchronized (CACHE_LOCK) {
                // Request a fresh index once the shared cache generation has moved past ours.
                if (!loading && iconCacheGeneration != cacheGeneration) {
                    indexRequested = false;
                }
            }
            if (!indexRequested) loadAppsAsync();
        }

        /**
         * Shows the prompt or the preparing message until the index is ready, and empties the grid
         * for an empty query. Otherwise it snapshots the state into a request that replaces any
         * request still waiting, and starts the worker only if it is idle. Several fast key taps
         * during one search therefore produce just one more search, for the latest query.
         */
        private void scheduleSearch() {
            if (!indexRequested || loading) {
                showMessage(query.isEmpty() ? "请输入应用首字母" : "正在准备应用");
                return;
            }
            if (query.isEmpty()) {
                adapter.setEntries(Collections.emptyList());
                showMessage("请输入应用首字母");
                return;
            }
            SearchRequest request = new SearchRequest(queryGeneration,
                    new ArrayList<>(query), new ArrayList<>(entries));
            synchronized (searchLock) {
                pendingSearch = request;
                if (searchWorkerRunning) return;
                searchWorkerRunning = true;
            }
            SEARCH_WORKER.execute(this::runSearches);
        }

        /**
         * Takes the waiting request repeatedly until none is left. Clearing searchWorkerRunning
         * happens under the same lock that scheduleSearch checks, so a request queued just before
         * the exit is not left without a worker. Results sorted by score and then by label are
         * posted back and applied only if the query generation has not changed.
         */
        private void runSearches() {
            while (true) {
                final SearchRequest request;
                synchronized (searchLock) {
                    request = pendingSearch;
                    pendingSearch = null;
                    if (request == null) {
                        searchWorkerRunning = false;
                        return;
                    }
                }
                List<RankedEntry> ranked = new ArrayList<>();
                for (AppEntry item : request.entries) {
                    int score = item.matchScore(request.query);
                    if (score != Integer.MAX_VALUE) ranked.add(new RankedEntry(item, score));
                }
                Collections.sort(ranked, (first, second) -> {
                    int scoreCompare = Integer.compare(first.score, second.score);
                    if (scoreCompare != 0) return scoreCompare;
                    return first.entry.label.compareToIgnoreCase(second.entry.label);
                });
                List<AppEntry> matches = new ArrayList<>(ranked.size());
                for (RankedEntry item : ranked) matches.add(item.entry);
                MAIN.post(() -> {
                    if (!isCurrent() || request.generation != queryGeneration) return;
                    adapter.setEntries(matches);
                    showMessage(matches.isEmpty() ? "未找到匹配应用" : null);
                });
            }
        }

        /**
         * A null message shows the grid; any other value hides the grid and shows the text, so
         * exactly one of the two is visible.
         */
        private void showMessage(String message) {
            resultMessage.setText(message == null ? "" : message);
            resultMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
            resultGrid.setVisibility(message == null ? View.VISIBLE : View.GONE);
        }

        /**
         * Bumping the generation discards results that are already posted, and clearing
         * pendingSearch drops the request not yet started. A search already running still
         * finishes, but its result is ignored.
         */
        private void cancelPendingSearches() {
            queryGeneration++;
            synchronized (searchLock) {
                pendingSearch = null;
            }
        }

        /**
         * Centres the panel vertically on the gesture's y position and keeps it on screen. With a
         * root of 2000 px and a panel of 300 px, an anchor of 100 gives -50, clamped to 0, and an
         * anchor of 1900 gives 1750, clamped to 1700. It does nothing until both views have been
         * laid out.
         */
        private void alignToGestureAnchor() {
            if (!attached || root.getHeight() <= 0 || panel.getHeight() <= 0) return;
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) panel.getLayoutParams();
            params.gravity = (fromLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
            int available = Math.max(0, root.getHeight() - panel.getHeight());
            params.topMargin = Math.max(0, Math.min(
                    available, Math.round(anchorY - panel.getHeight() / 2f)));
            panel.setLayoutParams(params);
        }

        /**
         * The pivot sits on the screen edge the gesture came from and at the anchor's height
         * inside the panel, so the panel grows out of the swipe point. It starts at 8% width, 28%
         * height and 90% alpha, shifted 14 dp toward the edge, and expands over 320 ms.
         */
        private void animateIn() {
            panel.setPivotX(fromLeft ? 0f : panel.getWidth());
            panel.setPivotY(Math.max(0f, Math.min(panel.getHeight(), anchorY - panel.getTop())));
            panel.setScaleX(0.08f);
            panel.setScaleY(0.28f);
            panel.setAlpha(0.9f);
            panel.setTranslationX(fromLeft ? -dp(14) : dp(14));
            panel.animate().scaleX(1f).scaleY(1f).alpha(1f).translationX(0f)
                    .setDuration(320)
                    .setInterpolator(new android.view.animation.PathInterpolator(0.4f, 0f, 0.6f, 1f))
                    .start();
        }

        /**
         * Describes a full-screen translucent window that watches outside touches, lays out across
         * the whole screen, fits no insets on API 30+ and extends into the display cutout on API
         * 28+. setTrustedOverlay is called by reflection when the method exists, and any failure
         * is ignored.
         */
        private WindowManager.LayoutParams buildLayoutParams() {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WINDOW_TYPES[0],
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.token = new Binder();
            params.gravity = Gravity.START | Gravity.TOP;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                params.setFitInsetsTypes(0);
            }
            params.setTitle(TITLE);
            params.packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            }
            try {
                WindowManager.LayoutParams.class
                        .getMethod("setTrustedOverlay")
                        .invoke(params);
            } catch (Throwable ignored) {
            }
            return params;
        }

        /**
         * Ignored when the popup is already hidden or closing. Pending searches and holds are
         * cancelled at once, and the panel then shrinks back toward the edge over 240 ms, calling
         * finishClose when the animation ends.
         */
        private void close() {
            if (!visible || closing) return;
            closing = true;
            cancelPendingSearches();
            cancelHold();
            panel.removeCallbacks(showAnimation);
            panel.removeCallbacks(startBlur);
            panel.animate().withEndAction(null).cancel();
            panel.setPivotX(fromLeft ? 0f : panel.getWidth());
            panel.setPivotY(Math.max(0f, Math.min(panel.getHeight(), anchorY - panel.getTop())));
            panel.animate().scaleX(0.08f).scaleY(0.28f).alpha(0.9f)
                    .translationX(fromLeft ? -dp(14) : dp(14))
                    .setDuration(240)
                    .setInterpolator(new android.view.animation.PathInterpolator(0.4f, 0f, 0.6f, 1f))
                    .withEndAction(this::finishClose)
                    .start();
        }

        /**
         * Skips the animation and hides the panel at once. Posted work and animations are
         * cancelled even when the popup is not attached, because without a window there is nothing
         * for finishClose to update.
         */
        private void closeImmediately() {
            panel.removeCallbacks(showAnimation);
            panel.removeCallbacks(startBlur);
            panel.animate().withEndAction(null).cancel();
            if (!attached) return;
            finishClose();
        }

        /**
         * Returns the popup to the state attachWindow left it in: attached but transparent,
         * untouchable and unfocusable. Tap and hold scale animations are reset so the next show
         * starts at full size, the blur stops, and active is cleared only if this popup still owns
         * it.
         */
        private void finishClose() {
            visible = false;
            closing = false;
            cancelPendingSearches();
            cancelHold();
            panel.removeCallbacks(showAnimation);
            panel.removeCallbacks(startBlur);
            panel.animate().withEndAction(null).cancel();
            resultGrid.stopScroll();
            root.cancelPendingInputEvents();
            for (int index = 0; index < resultGrid.getChildCount(); index++) {
                AppHolder holder = (AppHolder) resultGrid.getChildViewHolder(
                        resultGrid.getChildAt(index));
                holder.icon.animate().cancel();
                holder.icon.setScaleX(1f);
                holder.icon.setScaleY(1f);
            }
            for (TextView key : keyboardKeys) {
                key.animate().cancel();
                key.setScaleX(1f);
                key.setScaleY(1f);
            }
            panelBlur.stop();
            panel.setVisibility(View.INVISIBLE);
            root.setVisibility(View.GONE);
            root.clearFocus();
            windowParams.alpha = 0f;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowManager.updateViewLayout(root, windowParams);
            synchronized (AppLauncherPanel.class) {
                if (active == this) active = null;
            }
        }

        /**
         * Hides the popup, then bumps loadRequestId so index responses still in flight are
         * ignored, and leaves the waiting list. It then detaches the window, drops the icons and
         * entries, and gives back its reference on the shared package receiver.
         */
        private void release() {
            closeImmediately();
            loadRequestId++;
            loading = false;
            panelBlur.stop();
            synchronized (CACHE_LOCK) {
                pendingPopups.remove(this);
            }
            if (attached) {
                windowManager.removeViewImmediate(root);
                attached = false;
            }
            iconCache.evictAll();
            entries.clear();
            AppLauncherPanel.releasePackageReceiver();
        }

        /**
         * True only for the popup that owns active while it is attached, shown and not closing.
         * Posted work and worker callbacks check this before touching views.
         */
        private boolean isCurrent() {
            synchronized (AppLauncherPanel.class) {
                return active == this && attached && visible && !closing;
            }
        }


        private boolean isNightMode(Configuration configuration) {
            return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
        }

        /**
         * Does nothing unless night mode actually flipped. Otherwise it recolours every fixed view
         * and rebinds the grid so that onBindViewHolder recolours the labels. Any running hold is
         * cancelled because its highlight uses the old palette.
         */
        private void updateDarkMode(Configuration configuration) {
            boolean nightMode = isNightMode(configuration);
            if (darkMode == nightMode) return;
            cancelHold();
            darkMode = nightMode;
            panel.setBackground(panelBackground());
            search.setTextColor(paletteColor(0xff202426, 0xfff2f4f5));
            search.setHintTextColor(paletteColor(0xff7d8589, 0xffaeb6ba));
            search.setBackground(background(paletteColor(0x12000000, 0x1cffffff), dp(7), 0));
            clearSearch.setTextColor(paletteColor(0xff7d8589, 0xffaeb6ba));
            for (TextView key : keyboardKeys) {
                key.setTextColor(paletteColor(0xff273134, 0xffe4e9ea));
                key.setBackground(background(paletteColor(0x16000000, 0x20ffffff), dp(7), 0));
            }
            resultMessage.setTextColor(paletteColor(0xff7d8589, 0xffaeb6ba));
            adapter.notifyDataSetChanged();
        }

        private Drawable panelBackground() {
            // The background alpha is 0x98 on API 31+ and 0xf5 below, OR-ed with the palette's
            // RGB. On API 31+ this gives 0x98ffffff in light mode and 0x982a2c2f in dark mode.
            int alpha = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 0x98 : 0xf5) << 24;
            int background = alpha | paletteColor(0x00ffffff, 0x002a2c2f);
            return background(background, dp(12),
                    paletteColor(0x24000000, 0x38ffffff));
        }

        private Drawable background(int color, float radius, int stroke) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setCornerRadius(radius);
            if (stroke != 0) drawable.setStroke(dp(1), stroke);
            return drawable;
        }

        private int paletteColor(int light, int dark) {
            return darkMode ? dark : light;
        }

        private static int dp(Context context, float value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }

        private int dp(float value) {
            return dp(context, value);
        }

        /**
         * Each non-null label yields three keys: the romanized letters, the initials of the
         * romanized words, and the original label's a–z letters. "Google Maps" gives "googlemaps",
         * "gm" and "googlemaps". A label with no a–z letters can produce empty keys, and
         * matchScore skips those for any non-empty query.
         */
        private static String[] buildKeys(String... labels) {
            List<String> keys = new ArrayList<>();
            for (String label : labels) {
                if (label == null) continue;
                String lower = label.toLowerCase(Locale.ROOT);
                String pinyin = PINYIN.transliterate(lower);
                keys.add(normalize(pinyin));
                keys.add(initials(pinyin));
                keys.add(normalize(lower));
            }
            return keys.toArray(new String[0]);
        }

        /**
         * Keeps only the characters a to z, dropping spaces, digits, punctuation and anything
         * non-ASCII. The input is already lowercase.
         */
        private static String normalize(String value) {
            StringBuilder result = new StringBuilder(value.length());
            for (int index = 0; index < value.length(); index++) {
                char character = value.charAt(index);
                if (character >= 'a' && character <= 'z') {
                    result.append(character);
                }
            }
            return result.toString();
        }

        /**
         * Takes the first letter of each run of a–z characters, so "google maps" gives "gm". Every
         * character outside a–z starts a new run.
         */
        private static String initials(String value) {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (int index = 0; index < value.length(); index++) {
                char character = value.charAt(index);
                if (character >= 'a' && character <= 'z') {
                    if (first) result.append(character);
                    first = false;
                } else {
                    first = true;
                }
            }
            return result.toString();
        }

        /**
         * Called after a package change. It drops this popup's entries and icons and bumps both
         * ids, so index, icon and search results already in flight are discarded. It reloads at
         * once only if the user has typed; otherwise the next key tap starts the load through
         * ensureAppsLoaded.
         */
        private void refreshAfterPackageChange() {
            entries.clear();
            iconCache.evictAll();
            iconsLoading.clear();
            indexRequested = false;
            loading = false;
            loadRequestId++;
            queryGeneration++;
            adapter.setEntries(Collections.emptyList());
            showMessage(query.isEmpty() ? "请输入应用首字母" : "正在准备应用");
            if (!query.isEmpty()) ensureAppsLoaded();
        }
    }

    /**
     * The popup currently shown, or null. It is read and written only while holding the
     * AppLauncherPanel class lock.
     */
    private static Popup active;

    /**
     * Reference counted: only the first popup registers. The application context is used when
     * available, so the registration does not depend on the popup's own context. Package
     * broadcasts and LauncherApps callbacks, the latter delivered on MAIN, all lead to
     * invalidateCache. On API 33+ the exported flag is passed explicitly.
     */
    private static void ensurePackageReceiver(Context context) {
        synchronized (CACHE_LOCK) {
            if (receiverUsers++ > 0) return;
            Context receiverContext = context.getApplicationContext();
            if (receiverContext == null) receiverContext = context;
            packageReceiverContext = receiverContext;
            packageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context newContext, Intent intent) {
                    invalidateCache();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                receiverContext.registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                receiverContext.registerReceiver(packageReceiver, filter);
            }
            LauncherApps launcherApps = receiverContext.getSystemService(LauncherApps.class);
            if (launcherApps != null) {
                launcherAppsCallback = new LauncherApps.Callback() {
                    @Override
                    public void onPackageAdded(String packageName, UserHandle user) {
                        invalidateCache();
                    }

                    @Override
                    public void onPackageChanged(String packageName, UserHandle user) {
                        invalidateCache();
                    }

                    @Override
                    public void onPackageRemoved(String packageName, UserHandle user) {
                        invalidateCache();
                    }

                    @Override
                    public void onPackagesAvailable(String[] packageNames, UserHandle user,
                                                    boolean replacing) {
                        invalidateCache();
                    }

                    @Override
                    public void onPackagesUnavailable(String[] packageNames, UserHandle user,
                                                      boolean replacing) {
                        invalidateCache();
                    }

                    @Override
                    public void onShortcutsChanged(String packageName,
                                                   List<ShortcutInfo> shortcuts, UserHandle user) {
                        invalidateCache();
                    }
                };
                launcherApps.registerCallback(launcherAppsCallback, MAIN);
            }
        }
    }

    /**
     * Only the last user unregisters both listeners. It also drops the shared index and bumps the
     * generation, so a load still in progress is rebuilt or discarded instead of being published.
     * Any refresh already scheduled is cancelled.
     */
    private static void releasePackageReceiver() {
        synchronized (CACHE_LOCK) {
            if (--receiverUsers > 0) return;
            packageReceiverContext.unregisterReceiver(packageReceiver);
            LauncherApps launcherApps =
                packageReceiverContext.getSystemService(LauncherApps.class);
            if (launcherApps != null && launcherAppsCallback != null) {
                launcherApps.unregisterCallback(launcherAppsCallback);
            }
            packageReceiver = null;
            packageReceiverContext = null;
            launcherAppsCallback = null;
            cachedApps = null;
            cacheGeneration++;
        }
        MAIN.removeCallbacks(REFRESH_ACTIVE_POPUP);
    }

    /**
     * Drops the shared index at once but delays the popup refresh by CACHE_REFRESH_DELAY_MS,
     * resetting the delay on each call, so a burst of package events leads to one rebuild.
     */
    private static void invalidateCache() {
        synchronized (CACHE_LOCK) {
            cachedApps = null;
            cacheGeneration++;
        }
        MAIN.removeCallbacks(REFRESH_ACTIVE_POPUP);
        MAIN.postDelayed(REFRESH_ACTIVE_POPUP, CACHE_REFRESH_DELAY_MS);
    }

    /**
     * Runs on the main thread after the debounce. It re-checks night mode and then resets the
     * active popup's index state; when no popup is active it does nothing.
     */
    private static void refreshActivePopup() {
        final Popup popup;
        synchronized (AppLauncherPanel.class) {
            popup = active;
        }
        if (popup != null) {
            popup.updateDarkMode(popup.context.getResources().getConfiguration());
            popup.refreshAfterPackageChange();
        }
    }

    /**
     * Entry point for configuration changes. Only the active popup is recoloured, and only if
     * night mode changed.
     */
    static void refreshActivePopup(Configuration newConfig) {
        Popup popup;
        synchronized (AppLauncherPanel.class) {
            popup = active;
        }
        if (popup != null) popup.updateDarkMode(newConfig);
    }

    /**
     * Hides the active popup at once, without the close animation, while keeping its window
     * attached for the next show.
     */
    public static void dismissActivePopup() {
        Popup popup;
        synchronized (AppLauncherPanel.class) {
            popup = active;
        }
        if (popup != null) popup.closeImmediately();
    }
}
