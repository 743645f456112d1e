/*
 * Builds one row of recently applied colours above two rows of eight preset swatches, since the
 * sixteen presets split into rows at 0 and 8. Recent colours live in their own preferences as
 * comma-separated eight-digit hex; recordApplied rewrites that text and fillRecent rebuilds only
 * the recent row. The swatches list holds every swatch in both parts so setCurrentColor can
 * restroke them all, and current is re-applied after each rebuild.
 */
package com.example.flymestatusbarsizer.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Colour swatches above ColorPreferenceEditor's fields: the colours applied lately, then fixed
 * presets. A tap hands the colour to onPick; the editor then calls setCurrentColor, which only
 * marks a swatch and never calls back.
 */
public final class ColorPaletteView extends LinearLayout {
    private static final int[] PRESETS = {
            0xFF3F8CFF, 0xFF088BFF, 0xFF61C69B, 0xFF34C759, 0xFFFFAA55, 0xFFFF9500, 0xFFFF3B30, 0xFFFF2D55,
            0xFFAF52DE, 0xFF5856D6, 0xFF00C7BE, 0xFFFFCC00, 0xFFFFFFFF, 0xFFC7C7CC, 0xFF8E8E93, 0xFF000000
    };
    /**
     * PRESETS.length must stay a multiple of this, because the preset loop reads whole rows; it
     * also caps the recent list at one row.
     */
    private static final int COLUMNS = 8;
    private static final String RECENT_KEY = "recent_colors";

    private final IntConsumer onPick;
    private final SharedPreferences store;
    private final LinearLayout recentRow;
    /**
     * Each entry's tag holds its colour as an Integer, which setCurrentColor reads back.
     */
    private final List<View> swatches = new ArrayList<>();
    /**
     * Kept opaque or null, so fillRecent can mark the rebuilt recent swatches again.
     */
    private Integer current;

    public ColorPaletteView(Context context, IntConsumer onPick) {
        super(context);
        this.onPick = onPick;
        // App-private and apart from the module settings, so it is neither backed up nor synced.
        this.store = context.getSharedPreferences("color_palette", Context.MODE_PRIVATE);
        setOrientation(VERTICAL);
        recentRow = new LinearLayout(context);
        addView(recentRow);
        for (int start = 0; start < PRESETS.length; start += COLUMNS) {
            LinearLayout row = new LinearLayout(context);
            for (int i = start; i < start + COLUMNS; i++) {
                addSwatch(row, PRESETS[i]);
            }
            addView(row);
        }
        fillRecent();
    }

    /** Marks the swatches of this colour, ignoring alpha; null marks none. */
    public void setCurrentColor(Integer color) {
        // Setting the alpha byte lets a partly transparent colour match its swatch, whose stored
        // colours carry full alpha.
        current = color == null ? null : color | 0xFF000000;
        for (View swatch : swatches) {
            int rgb = (int) swatch.getTag();
            GradientDrawable shape = (GradientDrawable) swatch.getBackground();
            // current is an Integer and rgb an int, so == unboxes and compares values, not
            // references.
            shape.setStroke(current != null && current == rgb ? dp(3) : dp(1),
                    current != null && current == rgb ? 0xFF808080 : 0x33808080);
        }
    }

    /** Puts an applied colour first among the recent ones, at most one row of them. */
    public void recordApplied(int color) {
        List<Integer> recent = readRecent();
        // Integer.valueOf makes this remove by value; remove(int) would treat the colour as an
        // index.
        recent.remove(Integer.valueOf(color | 0xFF000000));
        recent.add(0, color | 0xFF000000);
        StringBuilder text = new StringBuilder();
        // With nine colours after the insert, only the first eight are written, so the oldest
        // drops out.
        for (int i = 0; i < Math.min(COLUMNS, recent.size()); i++) {
            // %X prints a negative int as unsigned hex, e.g. 0xFF000000 becomes "FF000000".
            text.append(i == 0 ? "" : ",").append(String.format(Locale.US, "%08X", recent.get(i)));
        }
        store.edit().putString(RECENT_KEY, text.toString()).apply();
        fillRecent();
    }

    private void fillRecent() {
        // Old recent swatches leave the list first, or setCurrentColor would keep stroking
        // detached views; placeholders are simply not found.
        for (int i = 0; i < recentRow.getChildCount(); i++) {
            swatches.remove(recentRow.getChildAt(i));
        }
        recentRow.removeAllViews();
        List<Integer> recent = readRecent();
        for (int i = 0; i < COLUMNS; i++) {
            if (i < recent.size()) {
                addSwatch(recentRow, recent.get(i));
            } else {
                // Empty cells keep the recent swatches as wide as the preset columns below.
                recentRow.addView(new View(getContext()), cellParams());
            }
        }
        recentRow.setVisibility(recent.isEmpty() ? GONE : VISIBLE);
        setCurrentColor(current);
    }

    private List<Integer> readRecent() {
        List<Integer> recent = new ArrayList<>();
        // A missing key splits to one empty part, which fails to parse, so the list comes back
        // empty.
        for (String part : store.getString(RECENT_KEY, "").split(",")) {
            try {
                // Long.parseLong accepts "FF000000", which exceeds int's range; the int cast turns
                // it back into -16777216.
                recent.add((int) Long.parseLong(part, 16));
            } catch (NumberFormatException ignored) {
                // An empty or damaged entry is skipped.
            }
        }
        return recent;
    }

    private void addSwatch(LinearLayout row, int color) {
        View swatch = new View(getContext());
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(8));
        swatch.setBackground(shape);
        swatch.setTag(color);
        swatch.setContentDescription(String.format(Locale.US, "#%06X", color & 0xFFFFFF));
        // Each listener captures its own swatch's colour.
        swatch.setOnClickListener(view -> onPick.accept(color));
        row.addView(swatch, cellParams());
        swatches.add(swatch);
    }

    private LayoutParams cellParams() {
        // Zero width with weight 1 splits the row equally among its eight cells.
        LayoutParams params = new LayoutParams(0, dp(32), 1f);
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        return params;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
