/*
 * Lays out children on a fixed columns-by-rows grid, each covering a rectangle of cells given when
 * it is added. Cell height is the width per column, or 96dp if that is larger, and the total
 * height is cellHeight times rows. onMeasure computes cellHeight and the child sizes, and onLayout
 * reuses the stored cellHeight, so layout depends on a prior measure. Each child is inset by a 2dp
 * margin on every side.
 */
package com.example.flymestatusbarsizer.feature.launcher.organizer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.example.flymestatusbarsizer.ui.PageViewUtils;

final class LauncherOrganizerDesktopGrid extends ViewGroup {
    private final int columns;
    private final int rows;
    private int cellHeight;

    LauncherOrganizerDesktopGrid(Context context, int columns, int rows) {
        super(context);
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        // Fixed to left-to-right so column 0 is always at the left edge, even in right-to-left
        // locales.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Items that fall outside the grid or have a size below one cell are dropped without notice;
     * overlap is not checked.
     */
    void addItem(View child, int x, int y, int width, int height) {
        if (x < 0 || y < 0 || width < 1 || height < 1
                || x + width > columns || y + height > rows) {
            return;
        }
        addView(child, new Cell(x, y, width, height));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        cellHeight = Math.max(PageViewUtils.dp(getContext(), 96), width / columns);
        setMeasuredDimension(width, cellHeight * rows);
        int margin = PageViewUtils.dp(getContext(), 2);
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            Cell params = (Cell) child.getLayoutParams();
            // Example: with width 1000 and 3 columns, a child at x 1 with w 2 gets 3000/3 - 1000/3
            // = 1000 - 333 = 667, so rounding leftovers land in the edge cells and the spans tile
            // the width exactly.
            int childWidth = (params.x + params.w) * width / columns
                    - params.x * width / columns;
            child.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, childWidth - margin * 2), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, params.h * cellHeight - margin * 2), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int margin = PageViewUtils.dp(getContext(), 2);
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            Cell params = (Cell) child.getLayoutParams();
            // The left edge uses the same integer formula as the width in onMeasure, so
            // neighbouring items line up without gaps.
            int childLeft = params.x * getWidth() / columns + margin;
            int childTop = params.y * cellHeight + margin;
            child.layout(childLeft, childTop,
                    childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }
    }

    /**
     * Holds the grid position and span in cells; the MATCH_PARENT sizes passed to the parent class
     * are not used by this layout.
     */
    private static final class Cell extends LayoutParams {
        final int x;
        final int y;
        final int w;
        final int h;

        Cell(int x, int y, int w, int h) {
            super(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }
}
