/*
 * Computes pixel rectangles for a five-pane layout in which pane index SLOT is a 16:9 strip across
 * the top and the other indices are the current pane and its reach panes. calculate places the
 * strip first, then either stacks the reach panes in a column beside the current pane through
 * calculateLowerPanes, or gives the current pane the whole lower area and parks the reach panes
 * off-screen with hiddenRect. The returned array is indexed by pane number, so currentPane and
 * every reach slot must lie in 0..SLOT. The instance also keeps a landscape viewport, replaced by
 * updateViewport.
 */
package com.example.flymestatusbarsizer.feature.onehanded;

import android.graphics.Rect;

import java.util.List;

final class OneStepLandscapeWindow {
    static final int SLOT = 4;
    static final int PANE_COUNT = SLOT + 1;

    private final Rect viewport = new Rect();

    void updateViewport(Rect bounds) {
        viewport.set(viewportFor(bounds));
    }

    /**
     * The longer side becomes the width and the height follows 16:9: 1080x2400 gives 2400x1350.
     */
    static Rect viewportFor(Rect bounds) {
        int width = Math.max(bounds.width(), bounds.height());
        int height = Math.max(1, Math.round(width * 9f / 16f));
        return new Rect(0, 0, width, height);
    }

    private static Rect fitViewport(int available, int topHeight, int width, int height) {
        double scale = Math.min(1d, Math.min(available / (double) width, topHeight / (double) height));
        int scaledWidth = Math.max(1, (int) Math.round(width * scale));
        int scaledHeight = Math.max(1, (int) Math.round(height * scale));
        return new Rect(0, 0, scaledWidth, scaledHeight);
    }

    Rect viewport() {
        return viewport;
    }

    boolean isSlot(int pane) {
        return pane == SLOT;
    }

    boolean directlyInteractive(int pane, int captured) {
        return pane == captured || isSlot(pane);
    }

    /**
     * The strip height is 9/16 of the width, capped at a third of the height below the drag bar.
     * With width 1080, height 2000, padding 16 and a drag bar of 48: contentTop is 80, preferred
     * is 608, the cap is 640, so the strip is 608 high. The panes start at 688, which activeY
     * clamps to at most the last row.
     */
    Rect[] calculate(
            int availableWidth,
            int availableHeight,
            int padding,
            int dragBarHeight,
            int ratioWidth,
            int ratioHeight,
            int currentPane,
            List<Integer> reachSlots,
            boolean moveReachAway,
            boolean showSlot,
            boolean reachablePane
    ) {
        int contentTop = padding + dragBarHeight + padding;
        int slotHeight = 0;
        if (showSlot) {
            int preferred = Math.round(availableWidth * 9f / 16f);
            int maximum = Math.max(1, (availableHeight - contentTop) / 3);
            slotHeight = Math.max(1, Math.min(preferred, maximum));
        }

        int wrapperTop = showSlot
                ? contentTop + slotHeight
                : padding + dragBarHeight;
        int activeY = Math.min(Math.max(0, availableHeight - 1), wrapperTop);
        Rect[] bounds = new Rect[PANE_COUNT];

        if (reachablePane) {
            calculateLowerPanes(
                    bounds, availableWidth, activeY, Math.max(1, availableHeight - activeY),
                    padding, currentPane, reachSlots,
                    moveReachAway,
                    ratioWidth, ratioHeight
            );
        } else {
            int activeWidth = availableWidth;
            int activeX = 0;
            // Without the strip, the current pane takes the ratio's width for its height, clamped
            // to the available width and centred. A 1936-high pane at 9:16 wants 1089 px, gets
            // 1080 and sits at x 0.
            if (!showSlot) {
                int activeHeight = Math.max(1, availableHeight - activeY);
                activeWidth = Math.max(1, Math.min(availableWidth, Math.round(
                        activeHeight * ratioWidth / (float) Math.max(1, ratioHeight)
                )));
                activeX = Math.max(0, (availableWidth - activeWidth) / 2);
            }
            bounds[currentPane] = new Rect(activeX, activeY, activeX + activeWidth, availableHeight);
            for (int slot : reachSlots) {
                bounds[slot] = hiddenRect(availableWidth, availableHeight, padding);
            }
        }

        if (showSlot) {
            // Converting the strip height back to 16:9 can round past the available width, so it
            // is clamped: 608 gives 1081, then 1080.
            int width = Math.max(1, Math.min(availableWidth, Math.round(
                    slotHeight * 16f / 9f
            )));
            int left = (availableWidth - width) / 2;
            bounds[SLOT] = new Rect(left, 0, left + width, slotHeight);
        } else {
            // A hidden strip still gets a 1x1 rect, so every index the layout uses is filled.
            bounds[SLOT] = new Rect(0, 0, 1, 1);
        }
        return bounds;
    }

    /**
     * The reach column's share of the width follows the ratio of one slot's height to slot plus
     * pane height. With width 1080, padding 16, pane height 1312 and two reach slots: activeWidth
     * is 1064, slotHeight is 648, reachWidth is 352, and the current pane is 712 wide. At 9:16 it
     * wants 1266 high, so it is bottom-aligned at y 734. The reach panes split 1266 minus one 16
     * px gap into 625 each, and any remainder goes to the last pane.
     */
    private static void calculateLowerPanes(
            Rect[] bounds,
            int availableWidth,
            int activeY,
            int activeHeight,
            int padding,
            int currentPane,
            List<Integer> reachSlots,
            boolean moveReachAway,
            int ratioWidth,
            int ratioHeight
    ) {
        int paneCount = reachSlots.size();
        // At least 2, so clamping reachWidth to activeWidth - 1 leaves both columns at least 1 px.
        int activeWidth = Math.max(2, availableWidth - padding);
        int slotHeight = Math.max(1, (activeHeight - Math.max(0, paneCount - 1) * padding)
                / Math.max(1, paneCount));
        int reachWidth = Math.max(1, Math.min(activeWidth - 1, Math.round(
                (float) (slotHeight * activeWidth) / Math.max(1, slotHeight + activeHeight)
        )));
        int activeWidthInPane = activeWidth - reachWidth;
        int desiredHeight = Math.round((float) (activeWidthInPane * ratioHeight) / Math.max(1, ratioWidth));
        int activePaneHeight = Math.max(1, Math.min(activeHeight, desiredHeight));
        int activePaneY = activeY + activeHeight - activePaneHeight;

        int availableStackHeight = Math.max(1, activePaneHeight - Math.max(0, paneCount - 1) * padding);
        int each = Math.max(1, availableStackHeight / Math.max(1, paneCount));
        int remainder = Math.max(0, availableStackHeight - each * paneCount);
        // moveReachAway puts the reach column on the right; otherwise it sits on the left with the
        // current pane shifted past it.
        int reachX = moveReachAway ? activeWidthInPane + padding : 0;
        int activeX = moveReachAway ? 0 : reachWidth + padding;
        bounds[currentPane] = new Rect(activeX, activeY, activeX +
                activeWidthInPane, activePaneY + activePaneHeight);
        bounds[currentPane].top = activePaneY;
        for (int index = 0; index < paneCount; index++) {
            int paneY = activePaneY + index * (each + padding);
            int height = each + (index == paneCount - 1 ? remainder : 0);
            bounds[reachSlots.get(index)] = new Rect(
                    reachX, paneY, reachX + reachWidth, paneY + height
            );
        }
    }

    /**
     * A 1x1 rect placed one padding beyond the bottom-right corner, outside the visible area.
     */
    private static Rect hiddenRect(int availableWidth, int availableHeight, int padding) {
        int hiddenX = availableWidth + padding;
        int hiddenY = availableHeight + padding;
        return new Rect(hiddenX, hiddenY, hiddenX + 1, hiddenY + 1);
    }

    String emptyText() {
        return "拖入应用 · 横屏运行";
    }

    String emptyDescription() {
        return "横屏窗口，长按应用图标拖入此处";
    }

    /**
     * Returns -1 when the orientation change moves no pane, that is, when it is neither a positive
     * delta from the normal pane nor a negative delta from the slot.
     */
    int destinationForOrientation(int currentPane, int normal, int delta) {
        if (currentPane == normal && delta > 0) {
            return SLOT;
        }
        if (currentPane == SLOT && delta < 0) {
            return normal;
        }
        return -1;
    }

    boolean visible(boolean captured, boolean animating) {
        return captured || animating;
    }
}
