/*
 * Builds and keeps up to date a floating bar: a horizontally scrolling row of app icons for pinned
 * and recent task cards, then a side-windows toggle, a divider and an exit button. The host
 * supplies state, card actions and pixel sizes through Actions. create() builds the views. pin,
 * remember and remove edit the two card lists and mark the order dirty. refresh() rebuilds the
 * icon row only when the order is dirty and no drag is running, but it re-applies alpha and labels
 * on every call. Real icons load on the iconLoader executor and are posted back through handler,
 * applied only while the captured generation still matches.
 */
package com.example.flymestatusbarsizer.feature.onehanded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.UserHandle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.feature.tasks.RecentTaskCard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

final class OneStepRecentAppsBar {
  /**
   * Callbacks into the host: state queries, card actions, and the pixel sizes used for every icon
   * and button.
   */
  interface Actions {
    boolean active();
    boolean dragging();
    boolean isHosted(RecentTaskCard card);
    void select(RecentTaskCard card);
    boolean beginDrag(ImageView icon, RecentTaskCard card);
    void toggleSideWindows();
    void close();
    ImageView dragSource();
    int dp(float value);
    int iconSizePx();
    int iconPaddingPx();
    int exitPaddingPx();
  }

  private final Context context;
  private final Handler handler;
  private final Executor iconLoader;
  private final Actions actions;
  private final ArrayList<ImageView> icons = new ArrayList<>();
  private final ArrayList<RecentTaskCard> recentCards = new ArrayList<>();
  private final ArrayList<RecentTaskCard> pinnedCards = new ArrayList<>();
  private HorizontalScrollView scroll;
  private LinearLayout row;
  private ImageView sideWindowsButton;
  private ImageView exitButton;
  /**
   * Set from create(); each icon load compares its captured copy against this before applying its
   * result.
   */
  private int generation;
  /**
   * Set whenever the card lists change; refresh() rebuilds the row only while this is true.
   */
  private boolean orderDirty;

  OneStepRecentAppsBar(Context context, Handler handler, Executor iconLoader, Actions actions) {
    this.context = context;
    this.handler = handler;
    this.iconLoader = iconLoader;
    this.actions = actions;
  }

  /**
   * Must run before refresh() can build anything, because row is null until here. recentCards is
   * replaced by the contents of recent, and a null recent leaves it empty. pinnedCards is left as
   * it was.
   */
  View create(List<RecentTaskCard> recent, int iconGeneration) {
    generation = iconGeneration;
    LinearLayout bar = new LinearLayout(context);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    // A click listener makes the bar clickable, so taps on its empty areas are consumed here.
    bar.setOnClickListener(view -> {});
    scroll = new HorizontalScrollView(context);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.setFillViewport(true);
    scroll.setContentDescription("应用选择栏，点击切换主窗口，长按拖入任意窗口");
    GradientDrawable background = new GradientDrawable();
    background.setColor(0x80171C25);
    background.setCornerRadius(actions.dp(16f));
    // Stroke width is at least 1 px, so it stays visible when dp(0.7) rounds to 0.
    background.setStroke(Math.max(1, actions.dp(0.7f)), 0x30FFFFFF);
    bar.setBackground(background);
    bar.setClipToOutline(true);
    bar.setElevation(actions.dp(4f));
    row = new LinearLayout(context);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(actions.dp(8f), 0, actions.dp(8f), 0);
    row.setOnClickListener(view -> {});
    recentCards.clear();
    if (recent != null) recentCards.addAll(recent);
    // Forces the refresh() call at the end of this method to build the icon row.
    orderDirty = true;
    scroll.addView(row, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Zero width with weight 1 gives the scroll view whatever space the fixed-size buttons and
    // divider leave.
    bar.addView(scroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    sideWindowsButton = new ImageView(context);
    sideWindowsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    sideWindowsButton.setPadding(
        actions.exitPaddingPx(), actions.exitPaddingPx(), actions.exitPaddingPx(), actions.exitPaddingPx());
    setModuleIcon(
        sideWindowsButton,
        R.drawable.ic_workspace_side_windows,
        android.R.drawable.ic_menu_view);
    styleButton(sideWindowsButton, "显示侧边窗口", () -> actions.toggleSideWindows());
    bar.addView(sideWindowsButton,
        new LinearLayout.LayoutParams(actions.iconSizePx(), actions.iconSizePx()));
    View divider = new View(context);
    divider.setBackgroundColor(0x30FFFFFF);
    bar.addView(divider,
        new LinearLayout.LayoutParams(Math.max(1, actions.dp(0.7f)), actions.dp(28f)));
    exitButton = new ImageView(context);
    exitButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    exitButton.setPadding(
        actions.exitPaddingPx(), actions.exitPaddingPx(), actions.exitPaddingPx(), actions.exitPaddingPx());
    setModuleIcon(exitButton, R.drawable.ic_workspace_exit,
        android.R.drawable.ic_menu_close_clear_cancel);
    styleButton(exitButton, "退出工作台", () -> actions.close());
    bar.addView(exitButton, new LinearLayout.LayoutParams(actions.iconSizePx(), actions.iconSizePx()));
    refresh();
    return bar;
  }

  // Loads the drawable from the module package; falls back to a tinted system icon.
  private void setModuleIcon(ImageView view, int drawableId, int fallbackId) {
    try {
      // A missing package or drawable throws, and the catch then switches to the fallback system
      // icon.
      Context module = context.createPackageContext("com.fiyme.statusbarsizer", 0);
      view.setImageDrawable(
          module.getDrawable(drawableId));
    } catch (Exception ignored) {
      view.setImageResource(fallbackId);
      // The white filter is only applied on the fallback path, so module drawables keep their own
      // colours.
      view.setColorFilter(0xFFFFFFFF);
    }
  }

  private void styleButton(ImageView view, String description, Runnable action) {
    view.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x30FFFFFF), null, null));
    view.setContentDescription(description);
    view.setTooltipText(description);
    view.setFocusable(true);
    view.setOnClickListener(ignored -> action.run());
  }

  /**
   * Both buttons use sizePx and paddingPx. Icons also take sizePx, but their padding comes from
   * actions.iconPaddingPx(). The toggle's label follows showingSideWindows.
   */
  void updateToolbarControls(int sizePx, int paddingPx, boolean showingSideWindows) {
    if (sideWindowsButton != null) {
      sideWindowsButton.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
      sideWindowsButton.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
      String label = showingSideWindows ? "隐藏侧边窗口" : "显示侧边窗口";
      sideWindowsButton.setContentDescription(label);
      sideWindowsButton.setTooltipText(label);
    }
    if (exitButton != null) {
      exitButton.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
      exitButton.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
    }
    for (ImageView icon : icons) {
      icon.setPadding(
          actions.iconPaddingPx(), actions.iconPaddingPx(),
          actions.iconPaddingPx(), actions.iconPaddingPx());
      icon.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
    }
  }

  void setRecentRowPadding(int paddingPx) {
    if (row != null) row.setPadding(paddingPx, 0, paddingPx, 0);
  }

  void setSideWindowsEnabled(boolean enabled, boolean showing) {
    if (sideWindowsButton == null) return;
    sideWindowsButton.setEnabled(enabled);
    // A disabled toggle is dimmed to 45% opacity.
    sideWindowsButton.setAlpha(enabled ? 1f : 0.45f);
    String label = showing ? "隐藏侧边窗口" : "显示侧边窗口";
    sideWindowsButton.setContentDescription(label);
    sideWindowsButton.setTooltipText(label);
  }

  void setExitEnabled(boolean enabled) {
    if (exitButton != null) exitButton.setEnabled(enabled);
  }

  /**
   * Any existing pin for the same task and package is dropped first, so repeated pins move the
   * card to the front instead of duplicating it. The row is rebuilt at once.
   */
  void pin(RecentTaskCard card) {
    if (!eligible(card)) return;
    pinnedCards.removeIf(pinned -> sameEntry(pinned, card));
    pinnedCards.add(0, card);
    orderDirty = true;
    refresh();
  }

  /**
   * Adds to the front of the recents unless an equal entry is already there. It does not call
   * refresh(), so the change shows on the next refresh.
   */
  void remember(RecentTaskCard card) {
    if (!eligible(card)) return;
    for (RecentTaskCard existing : recentCards) {
      if (sameEntry(existing, card)) return;
    }
    recentCards.add(0, card);
    orderDirty = true;
  }

  /**
   * Matches on sameTask alone, without the package comparison that pin and remember use.
   */
  void remove(RecentTaskCard card) {
    if (card == null) return;
    pinnedCards.removeIf(existing -> existing.sameTask(card));
    recentCards.removeIf(existing -> existing.sameTask(card));
    orderDirty = true;
    refresh();
  }

  void markOrderDirty() {
    orderDirty = true;
  }

  /**
   * Neither marks the order dirty nor refreshes, so pinned icons stay on screen until a later
   * change triggers a rebuild.
   */
  void clearPins() {
    pinnedCards.clear();
  }

  void refresh() {
    // While a drag runs the rebuild is skipped, and orderDirty stays true so the next refresh
    // after the drag performs it.
    if (orderDirty && !actions.dragging() && row != null) {
      orderDirty = false;
      row.removeAllViews();
      icons.clear();
      // Pinned cards first, then recent cards that are not already pinned.
      ArrayList<RecentTaskCard> visible = new ArrayList<>(pinnedCards);
      // Example: pins [A] and recents [B, A, Home] give visible [A, B]. A is skipped as already
      // pinned, and the home card is excluded.
      recentRows:
      for (RecentTaskCard recent : recentCards) {
        for (RecentTaskCard pinned : visible) {
          if (sameEntry(pinned, recent)) continue recentRows;
        }
        if (!recent.home && !recent.temporary) visible.add(recent);
      }
      // Captured per rebuild so each loader task can later check that the bar has not been
      // recreated since.
      int iconGeneration = generation;
      for (RecentTaskCard recent : visible) {
        // Pinned cards always have a component because pin() checks eligibility. Recents taken
        // from create() are not checked, so they are filtered here.
        if (recent.component == null) continue;
        ImageView icon = new ImageView(context);
        icon.setTag(recent);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setPadding(
            actions.iconPaddingPx(), actions.iconPaddingPx(),
            actions.iconPaddingPx(), actions.iconPaddingPx());
        icon.setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
        icon.setOnClickListener(ignored -> actions.select(recent));
        icon.setHapticFeedbackEnabled(false);
        icon.setOnLongClickListener(ignored -> actions.beginDrag(icon, recent));
        row.addView(icon,
            new LinearLayout.LayoutParams(actions.iconSizePx(), actions.iconSizePx()));
        icons.add(icon);
        // Load the real icon off the main thread; apply it only if this bar is still current.
        iconLoader.execute(() -> {
          Drawable loadedIcon;
          try {
            loadedIcon = context.getPackageManager().getActivityIcon(recent.component);
            // Only for user id 999 is the icon badged, using the handle for uid userId * 100000,
            // i.e. 99900000.
            if (recent.userId == 999) {
              loadedIcon = context.getPackageManager().getUserBadgedIcon(
                  loadedIcon, UserHandle.getUserHandleForUid(recent.userId * 100000));
            }
          } catch (Exception ignored) {
            loadedIcon = context.getPackageManager().getDefaultActivityIcon();
          }
          final Drawable finalIcon = loadedIcon;
          handler.post(() -> {
            // The icon is applied only if the bar is still active, no new generation has started,
            // and the icon is still in the current row. Otherwise a rebuild or clear() has
            // replaced it.
            if (actions.active() && generation == iconGeneration && icon.getParent() == row) {
              icon.setImageDrawable(finalIcon);
            }
          });
        });
      }
      // Pinned icons sit at the start of the row, so scrolling to 0 shows them.
      if (!pinnedCards.isEmpty() && scroll != null) scroll.scrollTo(0, 0);
    }
    // Runs on every call, even without a rebuild, so hosted and drag-source dimming stay current.
    // Alpha is 0.4 for the drag source, 0.65 for a hosted card and 1 otherwise.
    for (ImageView icon : icons) {
      RecentTaskCard card = (RecentTaskCard) icon.getTag();
      boolean hosted = actions.isHosted(card);
      icon.setAlpha(icon == actions.dragSource() ? 0.4f : hosted ? 0.65f : 1f);
      icon.setLongClickable(true);
      icon.setContentDescription(card.description + (hosted ? "，已在工作台中" : "")
          + "，点击切换主窗口，长按拖入任意窗口");
    }
  }

  /**
   * With row null and orderDirty false, later refresh() calls do nothing until create() runs
   * again. Pending icon loads fail the parent check.
   */
  void clear() {
    scroll = null;
    sideWindowsButton = null;
    exitButton = null;
    icons.clear();
    recentCards.clear();
    pinnedCards.clear();
    row = null;
    orderDirty = false;
  }

  private static boolean eligible(RecentTaskCard card) {
    return card != null && !card.home && card.component != null && !card.temporary;
  }

  /**
   * Entries with a null component never match, even for the same task.
   */
  private static boolean sameEntry(RecentTaskCard first, RecentTaskCard second) {
    return first.sameTask(second)
        && first.component != null
        && second.component != null
        && first.component.getPackageName().equals(second.component.getPackageName());
  }
}
