/*
 * Shows recent tasks in an overlay window opened by a side gesture, where the user can switch to a
 * task, close it, lock it, open it in a small window, or close all tasks. The action returned by
 * action() keeps one Popup: prepare() attaches a hidden, untouchable window and preloads the list,
 * and show() makes it visible and touchable. Task queries, label and icon lookups, removals and
 * close-all run on one daemon worker thread and post their results to the main handler. On the
 * main thread, a request id and the pending-removal and close-all flags decide whether each result
 * is applied. The popup on screen is kept in a static field under the class lock, and label/icon
 * pairs are shared through an LRU cache keyed by user and component.
 */
package com.example.flymestatusbarsizer.feature.taskswitcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.feature.assistant.AppLauncherPanel;
import com.example.flymestatusbarsizer.feature.assistant.AssistantPanelBlur;
import com.example.flymestatusbarsizer.feature.assistant.SideGestureActions;
import com.example.flymestatusbarsizer.feature.onehanded.OneStepTaskAccess;
import com.example.flymestatusbarsizer.feature.tasks.RecentTaskCard;
import com.example.flymestatusbarsizer.feature.tasks.TaskProcessStopper;
import com.example.flymestatusbarsizer.util.HapticFeedbackUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 侧滑手势任务视图。 */
public final class RecentTaskSwitcher {
  private static final String TAG = "FlymeRecentTaskSwitcher";
  // Window types tried in order until one can be attached.
  private static final int[] WINDOW_TYPES = {2041, 2017, 2040};
  /**
   * Worker results are posted through this handler, so views and Popup state are changed on the
   * main thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs task queries, metadata lookups, removals and close-all one at a time, in
   * submission order. It is a daemon thread, so it does not keep the process alive.
   */
  private static final ExecutorService WORKER =
    Executors.newSingleThreadExecutor(
      task -> {
        Thread thread = new Thread(task, "RecentTaskSwitcher");
        thread.setDaemon(true);
        return thread;
      });
  /**
   * Holds at most 64 label/icon pairs keyed by "userId:component". The worker writes to it and the
   * main thread reads from it, so every access synchronizes on the cache object.
   */
  private static final LruCache<String, AppMetadata> APP_METADATA = new LruCache<>(64);
  /**
   * Created lazily by getTaskAccess and then shared by every popup. It is only reached from worker
   * lambdas, which all run on the single worker thread.
   */
  private static OneStepTaskAccess taskAccess;
  /**
   * The popup currently shown, or null. It is read and written only inside blocks synchronized on
   * the class.
   */
  private static Popup active;

  private RecentTaskSwitcher() {}

  /**
   * Copies the active reference under the lock and calls it outside the lock. Nothing happens when
   * no popup is shown.
   */
  public static void refreshActivePopup(Configuration configuration) {
    Popup current;
    synchronized (RecentTaskSwitcher.class) {
      current = active;
    }
    if (current != null) {
      current.updateDarkMode(configuration);
    }
  }

  /**
   * Hides the shown popup at once, without the exit animation; the window stays attached for
   * reuse.
   */
  public static void dismissActivePopup() {
    Popup current;
    synchronized (RecentTaskSwitcher.class) {
      current = active;
    }
    if (current != null) {
      current.closeImmediately();
    }
  }

  /**
   * The popup is built lazily and lives until release(); after that, the next prepare or execute
   * builds a fresh one with the same context.
   */
  public static SideGestureActions.Action action(Context context) {
    return new SideGestureActions.Action() {
      private Popup popup;
      @Override
      public void prepare() {
        // prepare can arrive before any execute, so the popup may have to be created here too.
        if (popup == null) {
          popup = new Popup(context);
        }
        popup.prepare();
      }
      @Override
      public void release() {
        if (popup != null) {
          popup.release();
        }
        popup = null;
      }
      @Override
      public boolean isReady() {
        // Ready only when a context exists and it can supply a window manager.
        return context != null && context.getSystemService(Context.WINDOW_SERVICE) != null;
      }
      @Override
      public void execute(boolean fromLeft, Runnable completion) {
        // An anchor of 0 puts the panel at the top of the screen, because alignToGestureAnchor
        // clamps the top margin to at least 0.
        execute(fromLeft, 0f, completion);
      }
      @Override
      public void execute(boolean fromLeft, float anchorY, Runnable completion) {
        // When not ready, nothing is shown and the completion is not run.
        if (!isReady()) {
          return;
        }
        if (popup == null) {
          popup = new Popup(context);
        }
        // show only posts the entry animation, so the completion below runs before the panel
        // finishes animating in.
        popup.show(fromLeft, anchorY);
        if (completion != null) {
          completion.run();
        }
      }
    };
  }

  /**
   * If the constructor throws, the field stays null and the next call tries again.
   */
  private static OneStepTaskAccess getTaskAccess(Context context) throws ReflectiveOperationException {
    if (taskAccess == null) {
      taskAccess = new OneStepTaskAccess(context);
    }
    return taskAccess;
  }

  /**
   * The user id keeps the same activity in different users apart. For example, user 0 and user 10
   * running "pkg/.Main" give the keys "0:pkg/.Main" and "10:pkg/.Main".
   */
  private static String metadataKey(RecentTaskCard card) {
    return card.userId + ":" + card.component.flattenToShortString();
  }

  /**
   * Reads the cache only and does no package manager work, so the main thread can call it while
   * binding rows.
   */
  private static AppMetadata readCachedMetadata(RecentTaskCard card) {
    synchronized (APP_METADATA) {
      return APP_METADATA.get(metadataKey(card));
    }
  }

  /**
   * The cache check releases the lock before the slow package manager lookups, so two threads can
   * compute the same key at once; the later put simply replaces the earlier one.
   */
  private static AppMetadata appMetadata(Context context, RecentTaskCard card) {
    String key = metadataKey(card);
    synchronized (APP_METADATA) {
      AppMetadata cached = APP_METADATA.get(key);
      if (cached != null) {
        return cached;
      }
    }
    // Starts from the task description; a non-empty activity label replaces it.
    String label = card.description;
    PackageManager packages = context.getPackageManager();
    try {
      CharSequence activityLabel =
        packages.getActivityInfo(card.component, 0).loadLabel(packages);
      if (activityLabel != null && activityLabel.length() > 0) {
        label = activityLabel.toString();
      }
    } catch (Exception ignored) {
    }
    // If the label is still just the package name, for example when the description was the
    // package name and the activity label lookup failed, the application label is tried next.
    if (label.equals(card.component.getPackageName())) {
      try {
        CharSequence applicationLabel =
          packages.getApplicationLabel(
            packages.getApplicationInfo(card.component.getPackageName(), 0));
        if (applicationLabel != null && applicationLabel.length() > 0) {
          label = applicationLabel.toString();
        }
      } catch (Exception ignored) {
      }
    }
    // If no lookup produced anything better than the package name, a fixed placeholder label is
    // shown instead.
    if (label.equals(card.component.getPackageName())) {
      label = "未命名应用";
    }
    Drawable icon;
    // Icons fall back in order: activity icon, then application icon, then the platform default
    // app icon.
    try {
      icon = packages.getActivityIcon(card.component);
    } catch (Exception ignored) {
      try {
        icon = packages.getApplicationIcon(card.component.getPackageName());
      } catch (Exception ignoredAgain) {
        icon = context.getDrawable(android.R.drawable.sym_def_app_icon);
      }
    }
    // Tasks of the secondary space user get a badged icon.
    if (card.userId == 999) {
      try {
        // The uid is the user id times the per-user uid range of 100000; for user 999 this is
        // 99900000, which maps to that user's handle for the badge.
        icon = packages.getUserBadgedIcon(icon, UserHandle.getUserHandleForUid(card.userId * 100000));
      } catch (Exception ignored) {
      }
    }
    // Fallback results are cached too, so a failed lookup is not retried until the entry is
    // evicted.
    AppMetadata metadata = new AppMetadata(label, icon);
    synchronized (APP_METADATA) {
      APP_METADATA.put(key, metadata);
    }
    return metadata;
  }

  /**
   * Owns one overlay window, its panel and list, and all state for the loads, removals and
   * close-all that the window starts. Views and flags are changed on the main thread; worker
   * lambdas use only the context, cards and the shared statics.
   */
  private static final class Popup {
    /**
     * Sizes in dp: the height of row content, the width of each side slot, the app icon, and the
     * full row.
     */
    private static final int TASK_CONTENT_HEIGHT_DP = 29;
    private static final int TASK_SLOT_DP = 26;
    private static final int TASK_ICON_DP = 16;
    private static final int ROW_HEIGHT_DP = 34;

    private final Context context;
    private final WindowManager windowManager;
    private final FrameLayout root;
    private final LinearLayout panel;
    private final AssistantPanelBlur panelBlur;
    private final FrameLayout listContainer;
    private final TextView closeAllButton;
    private final ProgressBar loadingView;
    private final TextView emptyView;
    private final RecyclerView rows;
    private final ContentObserver lockObserver;
    /**
     * Ignores the intent and reads the configuration from the root's resources, then applies night
     * mode only if it changed.
     */
    private final BroadcastReceiver configurationReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context receiverContext, Intent intent) {
        updateDarkMode(root.getResources().getConfiguration());
      }
    };
    /**
     * Lock keys for tasks. The content observer and toggleLock change this set in place, and
     * toggleLock writes it back to settings.
     */
    private final Set<String> lockedApps;
    /**
     * Drawable constant states from the module package, keyed by resource id, so each icon is
     * loaded once and every button gets its own copy.
     */
    private final Map<Integer, Drawable.ConstantState> moduleIconStates = new HashMap<>();
    /**
     * The list the adapter reads from. applyPendingTasks replaces its contents, a finished removal
     * takes one entry out, and release clears it.
     */
    private final List<TaskEntry> entries = new ArrayList<>();
    private final TaskAdapter adapter = new TaskAdapter();
    /**
     * Posted by show so it runs after layout. It does nothing if the popup was closed or replaced
     * in the meantime.
     */
    private final Runnable showAnimation =
      () -> {
        if (!isCurrent()) {
          return;
        }
        alignToGestureAnchor();
        animateIn();
      };
    private WindowManager.LayoutParams windowParams;
    private boolean darkMode;
    /**
     * Set once the window is added and the observer and receiver are registered; cleared in
     * release.
     */
    private boolean attached;
    /**
     * True from show until finishClose.
     */
    private boolean visible;
    /**
     * True while the exit animation runs.
     */
    private boolean closing;
    /**
     * True while the close-all worker runs; it blocks loads, removals, lock toggles and
     * small-window opens.
     */
    private boolean closingAll;
    /**
     * True while a task query is outstanding; loadTasksAsync starts no second query while it is
     * set.
     */
    private boolean loading;
    /**
     * Becomes true once entries have been filled from a query. After that the list is never
     * replaced by the spinner, and later results can wait for scrolling to stop.
     */
    private boolean hasSnapshot;
    /**
     * Means a full rebind is owed. It is paid on the next idle scroll, on show after this flag was
     * set, or through any renderRows call.
     */
    private boolean rowsDirty;
    private boolean fromLeft;
    private float anchorY;
    /**
     * Raised by each new load and by every step that must drop in-flight results (removal,
     * close-all, release). A posted result is applied only if its id still matches.
     */
    private int taskLoadId;
    /**
     * The newest query result not yet merged into entries; its metadata is held in pendingMetadata
     * at the same indexes.
     */
    private List<RecentTaskCard> pendingCards;
    /**
     * The single removal in flight. While it is set, loads, close-all, lock toggles and other
     * removals are refused.
     */
    private PendingTaskRemoval pendingTaskRemoval;
    /**
     * Builds the whole view tree once; the window itself is added later by attachWindow.
     */
    Popup(Context context) {
      this.context = context;
      // Migration runs before the first read, so the set read below is in the current stored form.
      FlymeRecentLockState.migrateLegacy(context);
      lockedApps = FlymeRecentLockState.read(context);
      // Reloads the lock set in place. It rebinds right away only when the list is shown, idle and
      // not in layout; otherwise it marks the rows dirty for a later rebind.
      lockObserver =
        new ContentObserver(MAIN) {
          @Override
          public void onChange(boolean selfChange) {
            Popup.this.lockedApps.clear();
            Popup.this.lockedApps.addAll(FlymeRecentLockState.read(Popup.this.context));
            if (isCurrent()
                && Popup.this.rows.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && !Popup.this.rows.isComputingLayout()) {
              renderRows();
              return;
            }
            Popup.this.rowsDirty = true;
          }
        };
      // Night mode comes from the night bits of uiMode; updateDarkMode compares against this value
      // to avoid needless rebuilds.
      darkMode =
        (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
          == Configuration.UI_MODE_NIGHT_YES;
      windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      root =
        new FrameLayout(context) {
          @Override
          protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            updateDarkMode(newConfig);
          }
          @Override
          public boolean dispatchKeyEvent(KeyEvent event) {
            // Back is consumed on both down and up so neither event reaches other handlers, and
            // the popup closes on up only.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
              if (event.getAction() == KeyEvent.ACTION_UP) {
                close();
              }
              return true;
            }
            return super.dispatchKeyEvent(event);
          }
        };
      root.setBackgroundColor(Color.TRANSPARENT);
      root.setVisibility(View.GONE);
      root.setFocusableInTouchMode(true);
      // A tap on the transparent area closes the popup. The panel has its own empty click listener
      // below, so taps on it are consumed there and do not reach the root.
      root.setOnClickListener(
        view -> {
          close();
        });
      root.setOnTouchListener(
        (view, event) -> {
          // ACTION_OUTSIDE arrives because the window is created with FLAG_WATCH_OUTSIDE_TOUCH.
          // Returning false lets normal click handling continue.
          if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            close();
          }
          return false;
        });

      panel = new LinearLayout(context);
      panel.setOrientation(LinearLayout.VERTICAL);
      panel.setPadding(dp(4), dp(4), dp(4), dp(2));
      panel.setBackground(panelBackground());
      panel.setElevation(dp(7));
      panel.setOnClickListener(view -> {});
      // The panel stays invisible until show, so a preloaded layout is never seen.
      panel.setVisibility(View.INVISIBLE);
      panelBlur = new AssistantPanelBlur(panel, context.getResources().getDisplayMetrics().density);
      // The width is the screen width minus 22dp, clamped to the range 147dp to 160dp. At density
      // 3 and 1080px wide: 1080-66=1014, max(441,1014)=1014, min(480,1014)=480px.
      int maximumPanelWidth =
        Math.min(dp(160), Math.max(dp(147), context.getResources().getDisplayMetrics().widthPixels - dp(22)));
      // fromLeft and anchorY still hold their defaults (false, 0) here, so this first placement is
      // right-aligned with a top margin of max(0, 0-156dp)=0. updatePanelLayout and
      // alignToGestureAnchor set the real values later.
      FrameLayout.LayoutParams panelParams =
        new FrameLayout.LayoutParams(
          maximumPanelWidth,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          (fromLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP);
      panelParams.leftMargin = dp(8);
      panelParams.rightMargin = dp(8);
      panelParams.topMargin = Math.max(0, Math.round(anchorY - dp(156)));
      root.addView(panel, panelParams);

      rows = new RecyclerView(context);
      rows.setLayoutManager(new LinearLayoutManager(context));
      rows.setAdapter(adapter);
      // With no item animator, diff updates and removals take effect at once; the fade of a closed
      // row is animated by hand in removeTask.
      rows.setItemAnimator(null);
      // The list's height comes from its container, so adapter changes do not need to re-measure
      // the RecyclerView.
      rows.setHasFixedSize(true);
      rows.setItemViewCacheSize(4);
      rows.setVerticalScrollBarEnabled(false);
      rows.setOverScrollMode(View.OVER_SCROLL_NEVER);
      // Results held back while the list scrolled are applied once scrolling stops.
      rows.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
              applyPendingUpdatesOnIdle();
            }
          }
        });
      rows.addItemDecoration(
        new RecyclerView.ItemDecoration() {
          private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

          @Override
          public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            // The color is picked on every draw, so a theme change shows without replacing the
            // decoration.
            paint.setColor(paletteColor(0x18000000, 0x28ffffff));
            for (int index = 0; index < parent.getChildCount(); index++) {
              View child = parent.getChildAt(index);
              // Hairline divider above every row except the first.
              if (parent.getChildAdapterPosition(child) > 0) {
                // The divider is at least 1px, so it stays visible when dp(1) rounds to 0 on
                // low-density screens.
                canvas.drawRect(
                  child.getLeft(),
                  child.getTop(),
                  child.getRight(),
                  child.getTop() + Math.max(1, dp(1)),
                  paint);
              }
            }
          }
        });
      // The list height is a third of the screen height minus 33dp, clamped to the range 34dp to
      // 306dp. At density 3 and 2400px tall: 800-99=701, max(102,701)=701, min(918,701)=701px.
      int listHeight = Math.min(dp(306), Math.max(dp(34), (int) (context.getResources().getDisplayMetrics().heightPixels / 3f) - dp(33)));
      listContainer = new FrameLayout(context);
      listContainer.addView(rows, new FrameLayout.LayoutParams(-1, -1));
      // The spinner and the empty text are stacked over the list, and updateListState shows one of
      // the three.
      loadingView = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
      loadingView.setIndeterminateTintList(ColorStateList.valueOf(accentColor()));
      listContainer.addView(loadingView,
        new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
      emptyView = new TextView(context);
      emptyView.setText("没有最近任务");
      emptyView.setTextColor(paletteColor(0xff777777, 0xffb8bec3));
      emptyView.setTextSize(14);
      emptyView.setGravity(Gravity.CENTER);
      listContainer.addView(emptyView,
        new FrameLayout.LayoutParams(-1, -1));
      // This weighted, zero-height setting is replaced further down by a fixed height.
      panel.addView(listContainer, new LinearLayout.LayoutParams(-1, 0, 1));

      LinearLayout footer = new LinearLayout(context);
      footer.setGravity(Gravity.CENTER_VERTICAL);
      // A weighted empty view fills the row, which pushes the close-all button to the end.
      footer.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
      closeAllButton = new TextView(context);
      closeAllButton.setText("全部关闭");
      closeAllButton.setTextSize(11);
      closeAllButton.setTextColor(accentColor());
      closeAllButton.setGravity(Gravity.CENTER);
      closeAllButton.setPadding(dp(8), 0, dp(8), 0);
      // A ripple drawn over a rounded fill. There is no border because background() skips the
      // stroke when it is transparent.
      closeAllButton.setBackground(
        new RippleDrawable(
          ColorStateList.valueOf(paletteColor(0x243a8885, 0x3877c6c1)),
          background(paletteColor(0x10287a78, 0x2077c6c1), dp(8), Color.TRANSPARENT),
          null));
      footer.addView(closeAllButton,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(27)));
      setButtonFeedback(closeAllButton);
      closeAllButton.setOnClickListener(
        view -> closeAllTasks());
      panel.addView(footer, new LinearLayout.LayoutParams(-1, dp(27)));
      listContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, listHeight));
      // Traced with the initial flags (not visible, not loading, no snapshot, no entries): the
      // spinner is gone, the empty text is visible and the list is invisible.
      updateListState();
    }

    /**
     * Attaches the hidden window and starts a preload, so show can display rows at once. Calls
     * made after attachment do nothing.
     */
    void prepare() {
      if (!attached) {
        updatePanelLayout();
        if (attachWindow()) {
          loadTasksAsync();
        }
      }
    }

    /**
     * The window is added fully transparent and untouchable, and each window type is tried in
     * turn. The observer and receiver are registered only when a type succeeds; release
     * unregisters them.
     */
    private boolean attachWindow() {
      if (attached) {
        return true;
      }
      windowParams = buildLayoutParams();
      windowParams.alpha = 0f;
      windowParams.flags |=
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
          | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
      Throwable lastError = null;
      for (int windowType : WINDOW_TYPES) {
        windowParams.type = windowType;
        try {
          windowManager.addView(root, windowParams);
          attached = true;
          context.getContentResolver().registerContentObserver(
            Settings.System.getUriFor("recent_lock_apps"), false, lockObserver);
          context.registerReceiver(
            configurationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
          return true;
        } catch (Throwable error) {
          lastError = error;
          try {
            // Clears any partly added view before the next type is tried; this throws when the
            // view was never added, and that error is ignored.
            windowManager.removeViewImmediate(root);
          } catch (Throwable ignored) {
          }
        }
      }
      if (lastError != null) {
        // Only the last failure is logged, after every type has been tried.
        Log.w(TAG, "Cannot attach recent task switcher popup", lastError);
      }
      return false;
    }

    void show(boolean fromLeft, float anchorY) {
      // The launcher panel's active popup is dismissed first, so the two overlays are not shown
      // together.
      AppLauncherPanel.dismissActivePopup();
      // The slot order in each row depends on the side, so a side change forces a rebind further
      // down.
      boolean sideChanged = this.fromLeft != fromLeft;
      this.fromLeft = fromLeft;
      this.anchorY = anchorY;
      // If no window type can be attached, nothing is shown.
      if (!attachWindow()) {
        return;
      }
      // Any other popup on screen closes without animation before this one becomes active.
      synchronized (RecentTaskSwitcher.class) {
        if (active != null && active != this) {
          active.closeImmediately();
        }
        active = this;
      }
      // Cancels a running exit animation and drops its finishClose end action, which would
      // otherwise hide the popup being shown.
      panel.animate().withEndAction(null).cancel();
      closing = false;
      visible = true;
      // The window becomes opaque and touchable; finishClose reverses both.
      windowParams.alpha = 1f;
      windowParams.flags &=
        ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
          | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      windowManager.updateViewLayout(root, windowParams);
      updatePanelLayout();
      updateDarkMode(context.getResources().getConfiguration());
      // Merges the result of a preload that arrived while the popup was hidden.
      applyPendingTasks();
      if (sideChanged || rowsDirty) {
        renderRows();
      }
      rows.stopScroll();
      ((LinearLayoutManager) rows.getLayoutManager()).scrollToPositionWithOffset(0, 0);
      closeAllButton.setEnabled(!closingAll);
      panel.setVisibility(View.VISIBLE);
      root.setVisibility(View.VISIBLE);
      root.requestFocus();
      // Removing before posting keeps only one entry animation queued.
      panel.removeCallbacks(showAnimation);
      panel.post(showAnimation);
      // Refreshes on every show; if the preload is still running, loadTasksAsync returns at once.
      loadTasksAsync();
      updateListState();
    }

    /**
     * Measures and lays out the hidden root at full screen size, so the first show finds views
     * already measured. It is skipped while visible, because normal layout passes run then.
     */
    private void prepareLayout() {
      if (visible) {
        return;
      }
      int width = context.getResources().getDisplayMetrics().widthPixels;
      int height = context.getResources().getDisplayMetrics().heightPixels;
      root.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, width, height);
    }

    /**
     * Reads the display metrics on every call, so the width and list height follow the current
     * screen, using the same formulas as the constructor.
     */
    private void updatePanelLayout() {
      int width =
        Math.min(dp(160), Math.max(dp(147), context.getResources().getDisplayMetrics().widthPixels - dp(22)));
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
      params.width = width;
      params.gravity = (fromLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
      panel.setLayoutParams(params);
      int height = Math.min(dp(306), Math.max(dp(34), (int) (context.getResources().getDisplayMetrics().heightPixels / 3f) - dp(33)));
      LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listContainer.getLayoutParams();
      listParams.height = height;
      listContainer.setLayoutParams(listParams);
    }

    /**
     * Centers the panel on the gesture's y position and keeps it inside the root. With root 2400
     * and panel 600: anchor 200 gives 200-300=-100, clamped to 0; anchor 2300 gives 2000, clamped
     * to 1800.
     */
    private void alignToGestureAnchor() {
      // Before layout the sizes are 0, so the previous margin is kept.
      if (!attached || root.getHeight() <= 0 || panel.getHeight() <= 0) {
        return;
      }
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
      params.gravity = (fromLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
      int maximumTop = Math.max(0, root.getHeight() - panel.getHeight());
      int topInRoot = Math.round(anchorY - panel.getHeight() / 2f);
      params.topMargin = Math.max(0, Math.min(maximumTop, topInRoot));
      panel.setLayoutParams(params);
    }

    private void animateIn() {
      if (!attached) {
        return;
      }
      // The animation pivots on the edge the gesture came from, and vertically on the anchor
      // measured from the panel top, clamped into the panel.
      panel.setPivotX(fromLeft ? 0f : panel.getWidth());
      panel.setPivotY(Math.max(0f, Math.min(panel.getHeight(), anchorY - panel.getTop())));
      panel.setScaleX(0.08f);
      panel.setScaleY(0.28f);
      panel.setAlpha(0.9f);
      panel.setTranslationX(fromLeft ? -dp(14) : dp(14));
      // The blur starts with the entry animation; finishClose and release stop it.
      panelBlur.start();
      panel
        .animate()
        .scaleX(1)
        .scaleY(1)
        .alpha(1)
        .translationX(0f)
        .setDuration(320)
        .setInterpolator(new PathInterpolator(0.4f, 0f, 0.6f, 1f))
        .start();
    }

    /**
     * A full-screen, non-modal window that watches outside touches, with its own Binder token. The
     * type set here is replaced by attachWindow's loop.
     */
    private WindowManager.LayoutParams buildLayoutParams() {
      WindowManager.LayoutParams params =
        new WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT,
          WINDOW_TYPES[0],
          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
          PixelFormat.TRANSLUCENT);
      params.token = new Binder();
      params.gravity = Gravity.TOP | Gravity.START;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // No inset types are fitted, so the window keeps its full-screen bounds.
        params.setFitInsetsTypes(0);
      }
      params.setTitle("FlymeStatusBarSizer:RecentTaskSwitcher");
      params.packageName = context.getPackageName();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
      }
      try {
        // setTrustedOverlay is looked up by reflection; if it is missing or fails, the params are
        // used without it.
        WindowManager.LayoutParams.class.getMethod("setTrustedOverlay").invoke(params);
      } catch (Throwable ignored) {
      }
      return params;
    }

    private void loadTasksAsync() {
      // Only one query runs at a time, and none starts during a removal or close-all; both of
      // those start their own reload when they finish.
      if (loading || pendingTaskRemoval != null || closingAll) return;
      // The id is captured so the posted result can tell whether a newer load or an invalidation
      // has happened since.
      int requestId = ++taskLoadId;
      loading = true;
      if (visible) {
        updateListState();
      }
      WORKER.execute(
        () -> {
          List<RecentTaskCard> cards;
          List<AppMetadata> metadata;
          try {
            OneStepTaskAccess access = getTaskAccess(context);
            cards = access.currentUserRecentTasks();
            // Secondary tasks are looked up from the current user's list and added after it.
            cards.addAll(access.secondaryTasks(cards));
            metadata = new ArrayList<>(cards.size());
            for (int index = 0; index < cards.size(); index++) {
              AppMetadata item;
              try {
                // A failed lookup leaves null at that index; applyPendingTasks then tries the
                // cache, and binding requests metadata later.
                item = appMetadata(context, cards.get(index));
              } catch (Exception ignored) {
                item = null;
              }
              metadata.add(item);
            }
          } catch (Exception ignored) {
            // When the query fails, only the loading flag is cleared; the entries shown stay as
            // they were.
            MAIN.post(
              () -> {
                if (requestId == taskLoadId) {
                  loading = false;
                  if (visible) {
                    updateListState();
                  }
                }
              });
            return;
          }
          MAIN.post(
            () -> {
              // Results are dropped once the popup is detached or a newer id exists.
              if (!attached || requestId != taskLoadId) return;
              loading = false;
              pendingCards = cards;
              pendingMetadata = metadata;
              // During a removal or close-all the result is only stored. A removal that finishes
              // without reloading merges it through applyPendingTasks.
              if (pendingTaskRemoval != null || closingAll) {
                return;
              }
              if (isCurrent()) {
                // While the list scrolls the update waits for the idle state.
                if (!hasSnapshot
                    || rows.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                      && !rows.isComputingLayout()) {
                  applyPendingTasks();
                  updateListState();
                }
              } else if (!hasSnapshot) {
                // While hidden, only the first snapshot is merged and laid out in advance; later
                // hidden results wait for show.
                applyPendingTasks();
                prepareLayout();
              }
            });
        });
    }

    /**
     * Runs when scrolling stops and applies a held-back query result and any owed rebind.
     */
    private void applyPendingUpdatesOnIdle() {
      if (!isCurrent()
          || pendingTaskRemoval != null
          || closingAll
          || rows.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
        return;
      }
      if (rows.isComputingLayout()) {
        // Adapter notifications are not allowed during a RecyclerView layout pass, so this retries
        // on the next frame.
        rows.post(this::applyPendingUpdatesOnIdle);
        return;
      }
      if (pendingCards != null) {
        applyPendingTasks();
        updateListState();
      }
      if (rowsDirty) {
        renderRows();
      }
    }

    /**
     * Merges pendingCards into entries through DiffUtil. It keeps existing entries and their
     * metadata where possible, and keeps the scroll position when the popup is on screen.
     */
    private void applyPendingTasks() {
      if (pendingCards == null || pendingTaskRemoval != null || closingAll) return;
      LinearLayoutManager layoutManager = (LinearLayoutManager) rows.getLayoutManager();
      // The scroll position is restored only when rows are already shown.
      boolean restoreScroll = isCurrent() && !entries.isEmpty() && layoutManager != null;
      long anchorId = -1L;
      int firstVisible = 0;
      int anchorOffset = 0;
      boolean scrollToTop = false;
      if (restoreScroll) {
        int position = layoutManager.findFirstVisibleItemPosition();
        if (position != RecyclerView.NO_POSITION && position < entries.size()) {
          View first = layoutManager.findViewByPosition(position);
          int top = first != null ? first.getTop() - rows.getPaddingTop() : 0;
          // If the first row sits fully at the top, the list stays at the top. Otherwise that
          // row's stable id and pixel offset are remembered; for example, position 3 with top -12
          // keeps item 3 at -12.
          if (position != 0 || top < 0) {
            anchorId = adapter.getItemId(position);
            firstVisible = position;
            anchorOffset = top;
          } else {
            scrollToTop = true;
          }
        } else {
          scrollToTop = true;
        }
      }
      List<TaskEntry> previous = new ArrayList<>(entries);
      List<TaskEntry> next = new ArrayList<>(pendingCards.size());
      for (int index = 0; index < pendingCards.size(); index++) {
        RecentTaskCard card = pendingCards.get(index);
        AppMetadata taskMetadata =
          pendingMetadata != null && index < pendingMetadata.size() ? pendingMetadata.get(index) : null;
        // Reuse an entry whose task and metadata are unchanged.
        TaskEntry entry = null;
        // An entry is reused only if its metadata is already loaded and its task, component,
        // description and lock package all match. Reuse keeps its label and icon and the same
        // object, which DiffUtil then treats as unchanged.
        for (TaskEntry candidate : previous) {
          if (candidate.metadataLoaded
              && candidate.card.sameTask(card)
              && candidate.card.component.equals(card.component)
              && candidate.card.description.equals(card.description)
              && candidate.card.lockPackageName.equals(card.lockPackageName)) {
            // The entry takes the newer card even though the fields compared above are equal.
            candidate.card = card;
            entry = candidate;
            break;
          }
        }
        if (entry == null) {
          entry = new TaskEntry(card);
          // Uses the worker's metadata if there is any, else the cache. With neither, the label
          // stays the description and the row requests metadata when bound.
          if (taskMetadata == null) {
            taskMetadata = readCachedMetadata(card);
          }
          if (taskMetadata != null) {
            entry.label = taskMetadata.label;
            entry.icon = taskMetadata.icon;
            entry.metadataLoaded = true;
          }
        }
        next.add(entry);
      }
      DiffUtil.DiffResult result =
        DiffUtil.calculateDiff(
          new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
              return previous.size();
            }

            @Override
            public int getNewListSize() {
              return next.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
              RecentTaskCard oldCard = previous.get(oldPosition).card;
              RecentTaskCard newCard = next.get(newPosition).card;
              // Rows are the same item when user and task id match, the same pair used for stable
              // ids.
              return oldCard.userId == newCard.userId && oldCard.taskId == newCard.taskId;
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
              // Contents count as unchanged only for the same object, so every new entry is
              // rebound.
              return previous.get(oldPosition) == next.get(newPosition);
            }
          });
      // Entries are swapped before dispatch, because the adapter reads from this list during the
      // updates.
      entries.clear();
      entries.addAll(next);
      pendingCards = null;
      pendingMetadata = null;
      hasSnapshot = true;
      result.dispatchUpdatesTo(adapter);
      // Tries the top, then the remembered row by id, then the old position clamped to the new
      // size. For example, first visible 7 with 5 entries scrolls to 4.
      if (restoreScroll && !entries.isEmpty()) {
        if (scrollToTop) {
          layoutManager.scrollToPositionWithOffset(0, 0);
          return;
        }
        int anchorPosition = findPositionByStableId(anchorId);
        if (anchorPosition >= 0) {
          layoutManager.scrollToPositionWithOffset(anchorPosition, anchorOffset);
          return;
        }
        layoutManager.scrollToPositionWithOffset(Math.min(firstVisible, entries.size() - 1), 0);
      }
    }

    private List<AppMetadata> pendingMetadata;

    /**
     * Scans the adapter ids in a line; -1 means no anchor was remembered or the row is gone.
     */
    private int findPositionByStableId(long id) {
      if (id == -1L) {
        return -1;
      }
      for (int index = 0; index < entries.size(); index++) {
        if (adapter.getItemId(index) == id) {
          return index;
        }
      }
      return -1;
    }

    /**
     * True only for the active popup that is attached, shown and not closing; async results use it
     * to decide whether to touch views.
     */
    private boolean isCurrent() {
      synchronized (RecentTaskSwitcher.class) {
        return active == this && attached && visible && !closing;
      }
    }

    /**
     * Full rebind: every visible row is bound again, which re-themes rows and mirrors their slots
     * as needed.
     */
    private void renderRows() {
      rowsDirty = false;
      adapter.notifyDataSetChanged();
      updateListState();
    }

    private void updateListState() {
      // The spinner shows only on screen, while loading, before the first snapshot. The empty text
      // shows for an empty list once a snapshot exists or no load is running. The list is made
      // invisible, not gone, when empty.
      loadingView.setVisibility(visible && loading && !hasSnapshot ? View.VISIBLE : View.GONE);
      emptyView.setVisibility((hasSnapshot || !loading) && entries.isEmpty() ? View.VISIBLE : View.GONE);
      rows.setVisibility(entries.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Starts at most one lookup per entry, and only while on screen. Rows bound while hidden stay
     * on the description until a later bind.
     */
    private void requestMetadata(TaskEntry entry) {
      if (!isCurrent() || entry.metadataLoaded || entry.metadataLoading) {
        return;
      }
      entry.metadataLoading = true;
      WORKER.execute(
        () -> {
          AppMetadata metadata = appMetadata(context, entry.card);
          MAIN.post(
            () -> {
              entry.metadataLoading = false;
              // The entry may have been replaced by a newer snapshot or removed; then the lookup
              // is discarded.
              if (!attached || !entries.contains(entry)) {
                return;
              }
              entry.metadataLoaded = true;
              entry.label = metadata.label;
              entry.icon = metadata.icon;
              int position = entries.indexOf(entry);
              if (isCurrent() && position >= 0) {
                RecyclerView.ViewHolder viewHolder = rows.findViewHolderForAdapterPosition(position);
                if (viewHolder instanceof TaskViewHolder) {
                  TaskViewHolder holder = (TaskViewHolder) viewHolder;
                  // The holder may have been recycled for another entry, so it is updated only
                  // while still bound to this one.
                  if (holder.entry == entry) {
                    holder.name.setText(entry.label);
                    holder.icon.setImageDrawable(entry.icon == null
                      ? context.getDrawable(android.R.drawable.sym_def_app_icon)
                      : entry.icon);
                    holder.miniWindow.setContentDescription("以小窗打开" + entry.label);
                  }
                }
              } else if (position >= 0) {
                // Off screen, the row is rebound later through the dirty flag.
                rowsDirty = true;
              }
            });
        });
    }

    /**
     * Press-scale feedback with haptics; returning false lets the click and long-click listeners
     * still run.
     */
    private void setButtonFeedback(View button) {
      button.setOnTouchListener(
        (view, event) -> {
          switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
              view.animate().cancel();
              view.setScaleX(0.88f);
              view.setScaleY(0.88f);
              HapticFeedbackUtils.perform(context, view, HapticFeedbackConstants.CONTEXT_CLICK);
              break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              view.animate().scaleX(1f).scaleY(1f).setDuration(90).start();
              break;
          }
          return false;
        });
    }

    /**
     * Loads the drawable from the module package context once and caches its constant state. If
     * that fails, the platform fallback is used. The tint is applied again on every call, so it
     * follows the current theme.
     */
    private void setModuleIcon(ImageView imageView, int drawableId, int fallbackDrawableId) {
      Drawable.ConstantState state = moduleIconStates.get(drawableId);
      if (state == null) {
        try {
          Context moduleContext =
            context.createPackageContext("com.fiyme.statusbarsizer", 0);
          Drawable source = moduleContext.getDrawable(drawableId);
          state = source != null ? source.getConstantState() : null;
          if (state != null) {
            moduleIconStates.put(drawableId, state);
          }
        } catch (Exception ignored) {
        }
      }
      if (state != null) {
        // Each ImageView gets a mutated copy, so its tint does not change other views made from
        // the same state.
        imageView.setImageDrawable(state.newDrawable().mutate());
      } else {
        imageView.setImageResource(fallbackDrawableId);
      }
      imageView.setImageTintList(
        ColorStateList.valueOf(paletteColor(0xff444b50, 0xffe2e7eb)));
    }

    private int paletteColor(int light, int dark) {
      return darkMode ? dark : light;
    }

    private Drawable panelBackground() {
      // The alpha byte is 0x98 on API 31 and later and 0xf5 before, moved into the top byte; in
      // light mode on API 31 this gives 0x98ffffff.
      int alpha = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 0x98 : 0xf5) << 24;
      return background(
        paletteColor(alpha | 0xffffff, alpha | 0x2a2c2f), dp(12), paletteColor(0x24000000, 0x38ffffff));
    }

    /**
     * Does nothing when the night bit is unchanged. Otherwise it rebuilds the panel and button
     * backgrounds and colors, then rebinds all rows; each row re-themes because its recorded mode
     * no longer matches.
     */
    private void updateDarkMode(Configuration configuration) {
      boolean nextDarkMode =
        (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
          == Configuration.UI_MODE_NIGHT_YES;
      if (darkMode == nextDarkMode) {
        return;
      }
      darkMode = nextDarkMode;
      panel.setBackground(panelBackground());
      closeAllButton.setTextColor(accentColor());
      closeAllButton.setBackground(
        new RippleDrawable(
          ColorStateList.valueOf(paletteColor(0x243a8885, 0x3877c6c1)),
          background(paletteColor(0x10287a78, 0x2077c6c1), dp(8), Color.TRANSPARENT),
          null));
      emptyView.setTextColor(paletteColor(0xff777777, 0xffb8bec3));
      loadingView.setIndeterminateTintList(ColorStateList.valueOf(accentColor()));
      renderRows();
    }

    private int accentColor() {
      return paletteColor(0xff28a778, 0xff77c6c1);
    }

    /**
     * Records the mode it themed for, so later binds re-theme only when the mode changes.
     */
    private void applyHolderTheme(TaskViewHolder holder) {
      holder.boundDarkMode = darkMode;
      holder.name.setTextColor(paletteColor(0xff222222, 0xfff1f3f4));
      setRippleColor(holder.row, paletteColor(0x22287a78, 0x2877c6c1));
      setRippleColor(holder.actionButton, paletteColor(0x243a8885, 0x3877c6c1));
      setRippleColor(holder.miniWindow, paletteColor(0x18000000, 0x20ffffff));
      ColorStateList tint = ColorStateList.valueOf(paletteColor(0xff444b50, 0xffe2e7eb));
      holder.actionButton.setImageTintList(tint);
      holder.miniWindow.setImageTintList(tint);
    }

    /**
     * Changes the color of an existing ripple in place; any other background is replaced by a
     * ripple with no content or mask.
     */
    private static void setRippleColor(View view, int color) {
      ColorStateList states = ColorStateList.valueOf(color);
      Object background = view.getBackground();
      if (background instanceof RippleDrawable) {
        ((RippleDrawable) background).setColor(states);
      } else {
        view.setBackground(new RippleDrawable(states, null, null));
      }
    }

    private boolean isLocked(RecentTaskCard card) {
      return lockedApps.contains(FlymeRecentLockState.key(card));
    }

    /**
     * Flips the task's key in the lock set and updates the button right away. It records the state
     * on the holder so the next bind does not redo the icon, then saves the set.
     */
    private void toggleLock(TaskViewHolder holder) {
      if (closingAll || pendingTaskRemoval != null || holder.entry == null) {
        return;
      }
      String key = FlymeRecentLockState.key(holder.entry.card);
      boolean locked;
      if (lockedApps.remove(key)) {
        locked = false;
      } else {
        lockedApps.add(key);
        locked = true;
      }
      setActionIcon(holder.actionButton, locked);
      holder.hasBoundAction = true;
      holder.boundLocked = locked;
      FlymeRecentLockState.write(context, lockedApps);
    }

    private void setActionIcon(ImageButton button, boolean locked) {
      int drawableId;
      if (locked) {
        drawableId = R.drawable.ic_task_lock;
        button.setContentDescription("已锁定应用");
        button.setTooltipText("已锁定");
      } else {
        drawableId = R.drawable.ic_task_close;
        button.setContentDescription("关闭任务");
        button.setTooltipText("关闭任务");
      }
      setModuleIcon(button, drawableId, android.R.drawable.ic_menu_close_clear_cancel);
    }

    /**
     * The button stays disabled until the result arrives. On success the popup closes; on failure
     * the button is enabled again and a toast shown, but only if the popup is still on screen.
     */
    private void openMiniWindow(RecentTaskCard card, ImageButton button) {
      if (pendingTaskRemoval != null || closingAll) return;
      button.setEnabled(false);
      WORKER.execute(
        () -> {
          try {
            OneStepTaskAccess access = getTaskAccess(context);
            access.openMiniWindow(card);
            MAIN.post(
              () -> {
                if (!isCurrent()) return;
                close();
              });
          } catch (Exception ignored) {
            MAIN.post(
              () -> {
                if (!isCurrent()) return;
                button.setEnabled(true);
                Toast.makeText(context, "无法打开小窗", Toast.LENGTH_SHORT).show();
              });
          }
        });
    }

    /**
     * Closes the popup first and activates the task on the worker; activation errors are ignored.
     */
    private void activate(RecentTaskCard card) {
      if (closingAll || pendingTaskRemoval != null) return;
      close();
      WORKER.execute(
        () -> {
          try {
            OneStepTaskAccess access = getTaskAccess(context);
            access.activate(card);
          } catch (Exception ignored) {
          }
        });
    }

    /**
     * Only one removal at a time, and locked tasks are refused. The entry leaves the list only
     * after both the row fade and the worker result have arrived, unless the result reports
     * failure or needs a reload.
     */
    private void removeTask(RecentTaskCard card, View row) {
      if (closingAll || pendingTaskRemoval != null || isLocked(card)) return;
      int entryIndex = -1;
      TaskEntry closedEntry = null;
      for (int index = 0; index < entries.size(); index++) {
        TaskEntry candidate = entries.get(index);
        if (candidate.card.sameTask(card)) {
          closedEntry = candidate;
          entryIndex = index;
          break;
        }
      }
      // An unknown task means the list is out of date, so it reloads instead.
      if (closedEntry == null) {
        loadTasksAsync();
        return;
      }
      PendingTaskRemoval removal = new PendingTaskRemoval(closedEntry, row, entryIndex);
      pendingTaskRemoval = removal;
      // Drops in-flight and pending results, so the list is not replaced while the row is being
      // removed.
      taskLoadId++;
      loading = false;
      pendingCards = null;
      pendingMetadata = null;
      row.setEnabled(false);
      row
        .animate()
        .alpha(0f)
        .translationX(fromLeft ? -dp(6) : dp(6))
        .setDuration(140)
        .withEndAction(
          () -> {
            // Marks the fade as done, and finishes at once if the worker result is already in.
            if (isCurrent() && pendingTaskRemoval == removal) {
              removal.rowDetached = true;
              if (removal.resultReady) {
                finishTaskRemoval(removal);
              }
            }
          })
        .start();
      WORKER.execute(
        () -> {
          boolean failed;
          boolean reload = true;
          try {
            OneStepTaskAccess access = getTaskAccess(context);
            access.remove(card);
            failed = false;
          } catch (Exception error) {
            Log.w(TAG, "Cannot close task=" + card.taskId + " package=" + card.lockPackageName, error);
            failed = true;
          }
          try {
            // After a successful remove, reload is needed only if the task is still listed. If the
            // check throws, reload keeps its initial true; a failed remove sets it to false.
            reload = !failed ? taskStillPresent(card) : false;
          } catch (Exception error) {
            Log.w(TAG, "Cannot verify closed task=" + card.taskId, error);
          }
          boolean removeFailed = failed;
          boolean shouldReload = reload;
          MAIN.post(
            () -> {
              if (!attached) return;
              // If the popup closed or another state replaced this removal, the removal is dropped
              // and the list reloaded.
              if (!isCurrent() || pendingTaskRemoval != removal) {
                if (pendingTaskRemoval == removal) {
                  pendingTaskRemoval = null;
                }
                loadTasksAsync();
                return;
              }
              removal.failed = removeFailed;
              removal.reload = shouldReload;
              removal.resultReady = true;
              // Failure or reload finishes without waiting for the fade; a clean success waits for
              // the fade to finish.
              if (removal.failed || removal.reload || removal.rowDetached) {
                finishTaskRemoval(removal);
              }
            });
        });
    }

    /**
     * A failure fades the row back in and shows a toast. A success removes the entry at the index
     * recorded at the start; entries cannot be replaced meanwhile, because applyPendingTasks
     * returns early while a removal is pending.
     */
    private void finishTaskRemoval(PendingTaskRemoval removal) {
      if (pendingTaskRemoval != removal) {
        return;
      }
      if (removal.failed) {
        restoreTaskRow(removal);
        Toast.makeText(context, "关闭任务失败", Toast.LENGTH_SHORT).show();
        return;
      }
      entries.remove(removal.entry);
      adapter.notifyItemRemoved(removal.entryIndex);
      pendingTaskRemoval = null;
      if (removal.reload) {
        loadTasksAsync();
        return;
      }
      // pendingCards was cleared when the removal started, so this normally only refreshes the
      // list state.
      applyPendingTasks();
      updateListState();
    }

    /**
     * Clears the pending removal so the popup accepts actions again, then animates the row back
     * from its faded, offset state.
     */
    private void restoreTaskRow(PendingTaskRemoval removal) {
      View row = removal.row;
      row.animate().cancel();
      row.setEnabled(true);
      pendingTaskRemoval = null;
      row.setAlpha(0f);
      row.setTranslationX(fromLeft ? -dp(6) : dp(6));
      row.animate().alpha(1f).translationX(0f).setDuration(120).start();
    }

    /**
     * Runs on the worker and checks both the current user's and the secondary task lists for the
     * same task.
     */
    private boolean taskStillPresent(RecentTaskCard target) throws ReflectiveOperationException {
      OneStepTaskAccess access = getTaskAccess(context);
      List<RecentTaskCard> tasks = access.currentUserRecentTasks();
      for (RecentTaskCard task : tasks) {
        if (task.sameTask(target)) {
          return true;
        }
      }
      for (RecentTaskCard task : access.secondaryTasks(tasks)) {
        if (task.sameTask(target)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Disables the button, drops pending and in-flight results, and clears tasks on the worker;
     * afterwards it always reloads.
     */
    private void closeAllTasks() {
      if (closingAll || pendingTaskRemoval != null) return;
      closingAll = true;
      closeAllButton.setEnabled(false);
      taskLoadId++;
      loading = false;
      pendingCards = null;
      pendingMetadata = null;
      WORKER.execute(
        () -> {
          boolean failed = false;
          try {
            TaskProcessStopper.clearAll(context);
          } catch (Exception error) {
            failed = true;
            Log.w(TAG, "Cannot clear tasks through Launcher", error);
          }
          boolean clearFailed = failed;
          MAIN.post(
            () -> {
              // The flag is cleared even when the popup has been detached, so a later popup is not
              // blocked.
              closingAll = false;
              if (!attached) {
                return;
              }
              if (isCurrent()) {
                closeAllButton.setEnabled(true);
              }
              loadTasksAsync();
              // The failure toast is shown only while the popup is still on screen.
              if (clearFailed && isCurrent()) {
                Toast.makeText(context, "全部任务关闭失败", Toast.LENGTH_SHORT).show();
              }
            });
        });
    }

    /**
     * Plays the entry animation in reverse with the same pivots and hides the window in
     * finishClose; ignored when already hidden or closing.
     */
    private void close() {
      if (!visible || closing) {
        return;
      }
      closing = true;
      panel.removeCallbacks(showAnimation);
      panel.animate().withEndAction(null).cancel();
      panel.setPivotX(fromLeft ? 0f : panel.getWidth());
      panel.setPivotY(Math.max(0f, Math.min(panel.getHeight(), anchorY - panel.getTop())));
      panel
        .animate()
        .scaleX(0.08f)
        .scaleY(0.28f)
        .alpha(0.9f)
        .translationX(fromLeft ? -dp(14) : dp(14))
        .setDuration(240)
        .setInterpolator(new PathInterpolator(0.4f, 0f, 0.6f, 1f))
        .withEndAction(this::finishClose)
        .start();
    }

    /**
     * Skips the animation. It finishes only when attached, because finishClose updates the
     * window's layout params.
     */
    private void closeImmediately() {
      panel.removeCallbacks(showAnimation);
      panel.animate().withEndAction(null).cancel();
      if (attached) {
        finishClose();
      }
    }

    /**
     * Resets every shown row and the button to their normal state, so reused rows do not keep
     * press or fade effects. The window stays attached but becomes transparent and untouchable,
     * and the popup stops being active.
     */
    private void finishClose() {
      visible = false;
      closing = false;
      panel.removeCallbacks(showAnimation);
      panel.animate().withEndAction(null).cancel();
      rows.stopScroll();
      root.cancelPendingInputEvents();
      rows.setItemAnimator(null);
      for (int index = 0; index < rows.getChildCount(); index++) {
        TaskViewHolder holder = (TaskViewHolder) rows.getChildViewHolder(rows.getChildAt(index));
        holder.row.animate().withEndAction(null).cancel();
        holder.actionButton.animate().cancel();
        holder.miniWindow.animate().cancel();
        holder.row.setAlpha(1f);
        holder.row.setTranslationX(0f);
        holder.row.setEnabled(true);
        holder.miniWindow.setEnabled(true);
        holder.actionButton.setScaleX(1f);
        holder.actionButton.setScaleY(1f);
        holder.miniWindow.setScaleX(1f);
        holder.miniWindow.setScaleY(1f);
      }
      closeAllButton.animate().cancel();
      closeAllButton.setScaleX(1f);
      closeAllButton.setScaleY(1f);
      // A pending removal is dropped; its posted worker result will see the mismatch and start a
      // reload.
      pendingTaskRemoval = null;
      loadingView.setVisibility(View.GONE);
      panelBlur.stop();
      panel.setVisibility(View.INVISIBLE);
      root.setVisibility(View.GONE);
      root.clearFocus();
      windowParams.alpha = 0f;
      windowParams.flags |=
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
          | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
      windowManager.updateViewLayout(root, windowParams);
      synchronized (RecentTaskSwitcher.class) {
        if (active == this) {
          active = null;
        }
      }
    }

    /**
     * Hides the popup, drops in-flight loads, unregisters the observer and receiver, and removes
     * the window; after this only a new Popup is used.
     */
    private void release() {
      closeImmediately();
      taskLoadId++;
      loading = false;
      panelBlur.stop();
      if (attached) {
        context.getContentResolver().unregisterContentObserver(lockObserver);
        context.unregisterReceiver(configurationReceiver);
        windowManager.removeViewImmediate(root);
        attached = false;
      }
      entries.clear();
      pendingCards = null;
      pendingMetadata = null;
    }

    /**
     * Builds a rounded fill with a 1dp border, which is skipped when the stroke color is
     * transparent.
     */
    private GradientDrawable background(int color, int radius, int stroke) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(color);
      drawable.setCornerRadius(radius);
      if (stroke != Color.TRANSPARENT) {
        drawable.setStroke(dp(1), stroke);
      }
      return drawable;
    }

    /**
     * Rounds to the nearest pixel; for example, 26dp at density 2.75 is 71.5, which becomes 72.
     */
    private int dp(int value) {
      return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The four slots are built once and only re-ordered during binding. The flags record what was
     * last bound, so binding can skip icon loads, theming and re-ordering that did not change.
     */
    private final class TaskViewHolder extends RecyclerView.ViewHolder {
      TaskEntry entry;
      boolean arranged;
      boolean arrangedFromLeft;
      boolean hasBoundAction;
      boolean boundLocked;
      boolean boundDarkMode;
      final LinearLayout row = new LinearLayout(Popup.this.context);
      final TextView name = new TextView(Popup.this.context);
      final ImageView icon = new ImageView(Popup.this.context);
      final FrameLayout nameSlot = new FrameLayout(Popup.this.context);
      final FrameLayout iconSlot = new FrameLayout(Popup.this.context);
      final ImageButton actionButton = new ImageButton(Popup.this.context);
      final ImageButton miniWindow = new ImageButton(Popup.this.context);
      final FrameLayout actionSlot = new FrameLayout(Popup.this.context);
      final FrameLayout miniWindowSlot = new FrameLayout(Popup.this.context);

      TaskViewHolder() {
        super(new LinearLayout(Popup.this.context));
        LinearLayout container = (LinearLayout) itemView;
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new RecyclerView.LayoutParams(-1, dp(ROW_HEIGHT_DP)));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(ROW_HEIGHT_DP)));
        row.setMinimumHeight(dp(ROW_HEIGHT_DP));
        row.setBackground(
          new RippleDrawable(ColorStateList.valueOf(paletteColor(0x22287a78, 0x2877c6c1)),
            null,
            null));

        name.setTextSize(12);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        name.setMinHeight(0);
        name.setPadding(dp(4), 0, dp(4), 0);
        name.setTooltipText("长按锁定或解锁");
        nameSlot.setMinimumWidth(0);
        nameSlot.setMinimumHeight(0);
        nameSlot.addView(name,
          new FrameLayout.LayoutParams(
            -1, dp(TASK_CONTENT_HEIGHT_DP), Gravity.CENTER));

        icon.setImageResource(android.R.drawable.sym_def_app_icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setMinimumWidth(0);
        icon.setMinimumHeight(0);
        iconSlot.addView(icon,
          new FrameLayout.LayoutParams(
            dp(TASK_ICON_DP), dp(TASK_ICON_DP), Gravity.CENTER));
        actionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        actionButton.setMinimumWidth(0);
        actionButton.setMinimumHeight(0);
        actionButton.setPadding(dp(5), dp(5), dp(5), dp(5));
        actionButton.setBackground(
          new RippleDrawable(
            ColorStateList.valueOf(paletteColor(0x243a8885, 0x3877c6c1)), null, null));
        actionSlot.addView(actionButton,
          new FrameLayout.LayoutParams(
            dp(TASK_SLOT_DP), dp(TASK_SLOT_DP), Gravity.CENTER));
        actionSlot.setMinimumWidth(0);
        actionSlot.setMinimumHeight(0);
        iconSlot.setMinimumWidth(0);
        iconSlot.setMinimumHeight(0);
        miniWindow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        miniWindow.setMinimumWidth(0);
        miniWindow.setMinimumHeight(0);
        miniWindow.setPadding(dp(5), dp(5), dp(5), dp(5));
        miniWindow.setTooltipText("以小窗打开");
        miniWindow.setBackground(
          new RippleDrawable(
            ColorStateList.valueOf(paletteColor(0x18000000, 0x20ffffff)), null, null));
        // The small-window icon does not depend on the entry, so it is set once per holder.
        setModuleIcon(miniWindow, R.drawable.ic_task_window, android.R.drawable.ic_menu_view);
        miniWindowSlot.setMinimumWidth(0);
        miniWindowSlot.setMinimumHeight(0);
        miniWindowSlot.addView(miniWindow,
          new FrameLayout.LayoutParams(
            dp(TASK_SLOT_DP), dp(TASK_SLOT_DP), Gravity.CENTER));
        applyHolderTheme(this);

        setButtonFeedback(actionButton);
        setButtonFeedback(miniWindow);
        // A long press on the name toggles the lock; returning true stops a click from following.
        name.setOnLongClickListener(
          view -> {
            if (entry == null) {
              return true;
            }
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            toggleLock(this);
            return true;
          });
        actionButton.setOnClickListener(
          view -> {
            // Close taps are ignored for locked tasks; removeTask checks the lock again as well.
            if (entry == null || isLocked(entry.card)) {
              return;
            }
            removeTask(entry.card, row);
          });
        miniWindow.setOnClickListener(
          view -> {
            if (entry != null) {
              openMiniWindow(entry.card, miniWindow);
            }
          });
        row.setOnClickListener(
          view -> {
            if (entry == null) {
              return;
            }
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            activate(entry.card);
          });
        // A tap on the name acts like a tap on the row and activates the task.
        name.setOnClickListener(view -> row.performClick());
        container.addView(row);
      }
    }

    /**
     * Stable ids come from task and user, which lets applyPendingTasks find a scroll anchor by id.
     */
    private final class TaskAdapter extends RecyclerView.Adapter<TaskViewHolder> {
      TaskAdapter() {
        setHasStableIds(true);
      }

      @Override
      public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskViewHolder();
      }

      @Override
      public void onBindViewHolder(TaskViewHolder holder, int position) {
        TaskEntry entry = entries.get(position);
        // Another load or popup may have filled the cache since this entry was built.
        if (!entry.metadataLoaded) {
          AppMetadata metadata = readCachedMetadata(entry.card);
          if (metadata != null) {
            entry.label = metadata.label;
            entry.icon = metadata.icon;
            entry.metadataLoaded = true;
          }
        }
        holder.entry = entry;
        // A recycled row may still be faded or shifted from a removal animation, so its state is
        // reset here.
        holder.row.setAlpha(1f);
        holder.row.setTranslationX(0f);
        holder.row.setEnabled(true);
        holder.miniWindow.setEnabled(true);
        if (holder.boundDarkMode != darkMode) {
          applyHolderTheme(holder);
        }
        holder.name.setText(entry.label);
        holder.icon.setImageDrawable(entry.icon == null
          ? context.getDrawable(android.R.drawable.sym_def_app_icon)
          : entry.icon);
        boolean locked = isLocked(entry.card);
        // The action icon is reloaded only when the lock state differs from what this holder last
        // showed.
        if (!holder.hasBoundAction || holder.boundLocked != locked) {
          setActionIcon(holder.actionButton, locked);
          holder.hasBoundAction = true;
          holder.boundLocked = locked;
        }
        holder.miniWindow.setContentDescription("以小窗打开" + entry.label);
        // The slot order is mirrored depending on the gesture side.
        if (!holder.arranged || holder.arrangedFromLeft != fromLeft) {
          holder.arranged = true;
          holder.arrangedFromLeft = fromLeft;
          holder.row.removeAllViews();
          int slotWidth = dp(TASK_SLOT_DP);
          int contentHeight = dp(TASK_CONTENT_HEIGHT_DP);
          // From the left: small window, icon, name, close. From the right, the same slots in
          // mirrored order, so the small-window button always sits at the screen edge.
          if (fromLeft) {
            holder.row.addView(holder.miniWindowSlot,
              new LinearLayout.LayoutParams(slotWidth, contentHeight));
            holder.row.addView(holder.iconSlot,
              new LinearLayout.LayoutParams(slotWidth, contentHeight));
            holder.row.addView(holder.nameSlot,
              new LinearLayout.LayoutParams(0, contentHeight, 1));
            holder.row.addView(holder.actionSlot,
              new LinearLayout.LayoutParams(slotWidth, contentHeight));
          } else {
            holder.row.addView(holder.actionSlot,
              new LinearLayout.LayoutParams(slotWidth, contentHeight));
            holder.row.addView(holder.iconSlot,
              new LinearLayout.LayoutParams(slotWidth, contentHeight));
            holder.row.addView(holder.nameSlot,
              new LinearLayout.LayoutParams(0, contentHeight, 1));
            holder.row.addView(holder.miniWindowSlot,
              new LinearLayout.LayoutParams(slotWidth, contentHeight));
          }
        }
        // Rows without metadata show the description first and ask for the real label and icon.
        if (!entry.metadataLoaded) {
          requestMetadata(entry);
        }
      }

      @Override
      public int getItemCount() {
        return entries.size();
      }

      @Override
      public long getItemId(int position) {
        RecentTaskCard card = entries.get(position).card;
        // Low 32 bits hold the task id as unsigned and high bits hold the user id; for task 5 of
        // user 10 this gives 0x0000000A00000005.
        return (card.taskId & 0xffffffffL) ^ ((long) card.userId << 32);
      }
    }
  }

  /**
   * The label starts as the task description until metadata arrives; metadataLoading prevents
   * duplicate lookups.
   */
  private static final class TaskEntry {
    RecentTaskCard card;
    String label;
    Drawable icon;
    boolean metadataLoading;
    boolean metadataLoaded;

    TaskEntry(RecentTaskCard card) {
      this.card = card;
      this.label = card.description;
    }
  }

  /**
   * Joins the two completions of a removal: the row fade, which sets rowDetached, and the worker
   * result, which sets resultReady, failed and reload.
   */
  private static final class PendingTaskRemoval {
    boolean failed;
    boolean reload;
    boolean resultReady;
    boolean rowDetached;
    final TaskEntry entry;
    final View row;
    final int entryIndex;

    PendingTaskRemoval(TaskEntry entry, View row, int entryIndex) {
      this.entry = entry;
      this.row = row;
      this.entryIndex = entryIndex;
    }
  }

  /**
   * A resolved label and icon pair, stored in the shared cache and copied into entries.
   */
  private static final class AppMetadata {
    final String label;
    final Drawable icon;

    AppMetadata(String label, Drawable icon) {
      this.label = label;
      this.icon = icon;
    }
  }
}
