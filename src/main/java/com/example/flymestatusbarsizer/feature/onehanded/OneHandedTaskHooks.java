package com.example.flymestatusbarsizer.feature.onehanded;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.feature.assistant.SideGestureActions;
import com.example.flymestatusbarsizer.feature.tasks.RecentTaskCard;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The multi-app workbench (side-gesture action 1) and its system_server part. In SystemUI the
 * action opens a window of panes, laid out by OneStepLandscapeWindow, above the recent-apps bar. A
 * tapped app becomes the main pane's task and a dragged one the task of the pane it is dropped on;
 * either opens in a Flyme mini window. The ids of the hosted tasks go to a system setting, from
 * which the system_server part tells the workbench's tasks to OneStepLandscapeConfiguration.
 */
public final class OneHandedTaskHooks {
    /**
     * Settings.System key: the ids of the hosted tasks joined with ';'. SystemUI writes it, and
     * system_server reads it.
     */
    static final String HOSTED_TASKS_KEY = "fiyme_workspace_task_ids";
    // The first of the window types the gesture panels use.
    private static final int WINDOW_TYPE = 2041;
    private static final int MAIN_PANE = 0;
    // The regular panes besides the main one; the side windows button shows or hides them.
    private static final List<Integer> SIDE_PANES = List.of(1, 2, 3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Task reads, mini-window starts and icon loads run here in order, off the main thread. A
     * daemon, so it does not hold the process open.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "OneStepWorkbench");
        thread.setDaemon(true);
        return thread;
    });
    // Used on WORKER only. A failed construction leaves it null, and the next call tries again.
    private static OneStepTaskAccess taskAccess;
    private static Workbench open;

    /**
     * Opens the workbench with its side windows toward the gesture's side, or closes it while it is
     * open. The gesture runs it on the main thread.
     */
    public static final SideGestureActions.Action ACTION = new SideGestureActions.Action() {
        @Override
        public void execute(boolean fromLeft, Runnable onDone) {
            if (open != null) {
                open.close();
            } else {
                Context context = application();
                if (context == null) {
                    return;
                }
                open = new Workbench(context, fromLeft);
                if (!open.show()) {
                    open = null;
                }
            }
            if (onDone != null) {
                onDone.run();
            }
        }

        @Override
        public boolean isReady() {
            return application() != null;
        }
    };

    private OneHandedTaskHooks() {
    }

    /**
     * system_server: the workbench's tasks and activities get a landscape configuration while their
     * bounds are wider than tall.
     */
    public static void installServer(FlymeStatusBarSizer module, ClassLoader loader)
            throws ReflectiveOperationException {
        OneStepLandscapeConfiguration.install(module, loader, OneHandedTaskHooks::isHostedTask);
        OneStepFlowLog.i(OneStepFlowLog.TAG, "workspace landscape configuration hooks installed");
    }

    /**
     * A Task, or an ActivityRecord standing for its task, whose id the workbench wrote as hosted.
     * The window manager asks this of every task and activity it configures, so the setting is
     * read first and the reflective reads are made only while the workbench hosts tasks.
     */
    private static boolean isHostedTask(Object container) {
        Context context = application();
        String hosted = context == null ? null
                : Settings.System.getString(context.getContentResolver(), HOSTED_TASKS_KEY);
        if (hosted == null || hosted.isEmpty()) {
            return false;
        }
        Object task = ReflectUtils.getField(container, "task");
        int taskId = ReflectUtils.getIntField(task == null ? container : task, "mTaskId", -1);
        return (";" + hosted + ";").contains(";" + taskId + ";");
    }

    /** SystemUI's application in SystemUI, the system application in system_server. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return null;
        }
    }

    private static OneStepTaskAccess taskAccess(Context context) throws ReflectiveOperationException {
        if (taskAccess == null) {
            taskAccess = new OneStepTaskAccess(context);
        }
        return taskAccess;
    }

    /** One open workbench: its window, its panes and the tasks they host. */
    private static final class Workbench implements OneStepRecentAppsBar.Actions {
        private final Context context;
        private final boolean fromLeft;
        private final WindowManager windowManager;
        private final OneStepLandscapeWindow layout = new OneStepLandscapeWindow();
        private final OneStepRecentAppsBar bar;
        private final FrameLayout root;
        private final TextView[] panes = new TextView[OneStepLandscapeWindow.PANE_COUNT];
        private final RecentTaskCard[] hosted = new RecentTaskCard[OneStepLandscapeWindow.PANE_COUNT];
        private ImageView dragSource;
        private boolean showingSideWindows;

        Workbench(Context context, boolean fromLeft) {
            this.context = context;
            this.fromLeft = fromLeft;
            windowManager = context.getSystemService(WindowManager.class);
            bar = new OneStepRecentAppsBar(context, MAIN, WORKER, this);
            root = new FrameLayout(context);
            root.setBackgroundColor(0x99000000);
            int margin = dp(12f);
            FrameLayout paneArea = new FrameLayout(context);
            FrameLayout.LayoutParams areaParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            areaParams.setMargins(margin, margin, margin, iconSizePx() + 2 * margin);
            root.addView(paneArea, areaParams);
            for (int pane = 0; pane < panes.length; pane++) {
                TextView view = new TextView(context);
                view.setGravity(Gravity.CENTER);
                view.setTextColor(0xFFFFFFFF);
                GradientDrawable background = new GradientDrawable();
                background.setColor(0x40171C25);
                background.setCornerRadius(dp(12f));
                background.setStroke(Math.max(1, dp(0.7f)), 0x30FFFFFF);
                view.setBackground(background);
                int target = pane;
                view.setOnDragListener((ignored, event) -> onDrag(target, event));
                paneArea.addView(view);
                panes[pane] = view;
                showPane(pane);
            }
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, iconSizePx(), Gravity.BOTTOM);
            barParams.setMargins(margin, 0, margin, margin);
            root.addView(bar.create(List.of(), 0), barParams);
        }

        boolean show() {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WINDOW_TYPE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.setTitle("OneStepWorkbench");
            try {
                windowManager.addView(root, params);
            } catch (RuntimeException error) {
                OneStepFlowLog.warn("workbench_open", "cannot add the workbench window", error);
                return false;
            }
            layoutPanes();
            WORKER.execute(this::loadTasks);
            return true;
        }

        // Runs on WORKER; the cards reach the bar on the main thread while it is still open.
        private void loadTasks() {
            try {
                List<RecentTaskCard> cards = taskAccess(context).currentUserRecentTasks();
                cards.addAll(taskAccess(context).secondaryTasks(cards));
                MAIN.post(() -> {
                    if (!active()) {
                        return;
                    }
                    // remember() puts each unseen card first, so the newest task comes last.
                    for (int index = cards.size() - 1; index >= 0; index--) {
                        bar.remember(cards.get(index));
                    }
                    bar.refresh();
                });
            } catch (ReflectiveOperationException | RuntimeException error) {
                OneStepFlowLog.warn("workbench_tasks", "cannot read recent tasks", error);
            }
        }

        /**
         * Lays the panes out in the area above the bar. The main pane keeps the screen's aspect,
         * and the side panes sit toward the side the gesture came from.
         */
        private void layoutPanes() {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int margin = dp(12f);
            Rect[] bounds = layout.calculate(
                    metrics.widthPixels - 2 * margin,
                    metrics.heightPixels - iconSizePx() - 3 * margin,
                    dp(8f), 0, metrics.widthPixels, metrics.heightPixels,
                    MAIN_PANE, SIDE_PANES, !fromLeft, true, showingSideWindows);
            for (int pane = 0; pane < panes.length; pane++) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        bounds[pane].width(), bounds[pane].height());
                params.leftMargin = bounds[pane].left;
                params.topMargin = bounds[pane].top;
                panes[pane].setLayoutParams(params);
            }
        }

        private void showPane(int pane) {
            RecentTaskCard card = hosted[pane];
            boolean slot = layout.isSlot(pane);
            panes[pane].setText(card != null ? card.description : slot ? layout.emptyText() : "");
            panes[pane].setContentDescription(
                    card != null ? card.description : slot ? layout.emptyDescription() : null);
        }

        /**
         * The card becomes the pane's task, leaving any pane that held it, and opens in a mini
         * window. The setting is written first, so system_server knows the task when it resizes.
         */
        private void host(int pane, RecentTaskCard card) {
            for (int other = 0; other < hosted.length; other++) {
                if (card.sameTask(hosted[other])) {
                    hosted[other] = null;
                    showPane(other);
                }
            }
            hosted[pane] = card;
            showPane(pane);
            saveHostedTasks();
            bar.refresh();
            WORKER.execute(() -> {
                try {
                    taskAccess(context).openMiniWindow(card);
                } catch (ReflectiveOperationException | RuntimeException error) {
                    OneStepFlowLog.warn("workbench_open_task", "task=" + card.taskId, error);
                    MAIN.post(() -> Toast.makeText(context, "无法打开小窗", Toast.LENGTH_SHORT).show());
                }
            });
        }

        private void saveHostedTasks() {
            StringJoiner ids = new StringJoiner(";");
            for (RecentTaskCard card : hosted) {
                if (card != null) {
                    ids.add(String.valueOf(card.taskId));
                }
            }
            Settings.System.putString(context.getContentResolver(), HOSTED_TASKS_KEY, ids.toString());
        }

        private boolean onDrag(int pane, DragEvent event) {
            if (event.getAction() == DragEvent.ACTION_DROP
                    && event.getLocalState() instanceof RecentTaskCard card) {
                host(pane, card);
            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED && dragSource != null) {
                dragSource = null;
                bar.refresh();
            }
            return true;
        }

        @Override
        public boolean active() {
            return open == this;
        }

        @Override
        public boolean dragging() {
            return dragSource != null;
        }

        @Override
        public boolean isHosted(RecentTaskCard card) {
            for (RecentTaskCard hostedCard : hosted) {
                if (card.sameTask(hostedCard)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void select(RecentTaskCard card) {
            host(MAIN_PANE, card);
        }

        @Override
        public boolean beginDrag(ImageView icon, RecentTaskCard card) {
            if (!icon.startDragAndDrop(null, new View.DragShadowBuilder(icon), card, 0)) {
                return false;
            }
            dragSource = icon;
            bar.refresh();
            return true;
        }

        @Override
        public void toggleSideWindows() {
            showingSideWindows = !showingSideWindows;
            layoutPanes();
            bar.updateToolbarControls(iconSizePx(), exitPaddingPx(), showingSideWindows);
        }

        /** Hosted tasks stay in their mini windows; only the workbench and its setting go. */
        @Override
        public void close() {
            if (open != this) {
                return;
            }
            open = null;
            Arrays.fill(hosted, null);
            saveHostedTasks();
            bar.clear();
            windowManager.removeViewImmediate(root);
        }

        @Override
        public ImageView dragSource() {
            return dragSource;
        }

        @Override
        public int dp(float value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public int iconSizePx() {
            return dp(44f);
        }

        @Override
        public int iconPaddingPx() {
            return dp(6f);
        }

        @Override
        public int exitPaddingPx() {
            return dp(10f);
        }
    }
}
