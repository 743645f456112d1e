/*
 * Builds a modal dialog in which the user picks configuration features from category cards that
 * can be expanded and collapsed, then hands the chosen set to a callback. show keeps only the
 * categories that have features in the initial set and starts with every shown feature selected.
 * All feature checkboxes, category checkboxes and the two batch chips edit one shared mutable
 * selection set. After each edit they run one sync runnable, which redraws every checkbox and chip
 * from that set. The positive button's listener is attached after the dialog is shown, so that an
 * empty selection can be refused without closing the dialog.
 */
package com.example.flymestatusbarsizer.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.config.ConfigBackup;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.divider.MaterialDivider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class ConfigFeatureSelectionDialog {
    /**
     * Share of the screen height the feature list may take before it scrolls, passed to
     * createBoundedScrollView.
     */
    private static final float DIALOG_LIST_MAX_HEIGHT_RATIO = 0.52f;
    private static final Typeface MEDIUM_TYPEFACE = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private ConfigFeatureSelectionDialog() {}

    /**
     * initialSelection limits which features are offered, not which start checked: every offered
     * feature starts selected, and a null set offers every feature. onConfirmed may be null.
     */
    public static void show(
            MainActivity activity,
            String title,
            String positiveText,
            Set<ConfigBackup.Feature> initialSelection,
            Consumer<Set<ConfigBackup.Feature>> onConfirmed
    ) {
        List<VisibleGroup> visibleGroups = collectVisibleGroups(initialSelection);
        // The one mutable selection shared by every listener below; LinkedHashSet keeps features
        // in category order, so the callback receives them in that order.
        Set<ConfigBackup.Feature> itemSelection = new LinkedHashSet<>();
        for (VisibleGroup group : visibleGroups) {
            itemSelection.addAll(group.features());
        }
        // Counts distinct visible features; the select-all chip stays enabled only while the
        // selection is smaller than this.
        int allFeatureCount = itemSelection.size();

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, activity.dp(8), 0, 0);

        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(8));

        TextView selectAllButton = createActionChip(activity, "全选", activity.primaryContainerColor(), activity.primaryDeepColor());
        TextView clearButton = createActionChip(activity, "全不选", activity.surfaceStrongColor(), activity.textColor());
        actionRow.addView(selectAllButton, PageViewUtils.wrapWrap());
        LinearLayout.LayoutParams clearParams = PageViewUtils.wrapWrap();
        clearParams.leftMargin = activity.dp(8);
        actionRow.addView(clearButton, clearParams);
        panel.addView(actionRow, PageViewUtils.matchWrap());

        ScrollView scrollView = createBoundedScrollView(activity, DIALOG_LIST_MAX_HEIGHT_RATIO);
        scrollView.setClipToPadding(false);
        scrollView.setPadding(activity.dp(20), activity.dp(2), activity.dp(20), activity.dp(8));
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container, PageViewUtils.matchWrap());
        panel.addView(scrollView, PageViewUtils.matchWrap());

        List<CategoryHolder> categoryHolders = new ArrayList<>(visibleGroups.size());
        // Single refresh path. Every handler changes itemSelection first and then runs this,
        // because the views never update themselves from the set. It reads categoryHolders, which
        // the loop below fills before the first run.
        Runnable syncRows = () -> {
            for (CategoryHolder holder : categoryHolders) {
                holder.sync(itemSelection);
            }
            // With 5 visible features, selecting all 5 disables select-all, and selecting none
            // disables clear; a partial selection such as 3 leaves both enabled.
            updateBatchButtonState(selectAllButton, itemSelection.size() < allFeatureCount);
            updateBatchButtonState(clearButton, !itemSelection.isEmpty());
        };

        for (int i = 0; i < visibleGroups.size(); i++) {
            CategoryHolder holder = buildCategoryCard(activity, visibleGroups.get(i), itemSelection, syncRows);
            categoryHolders.add(holder);
            // The first card gets no top margin and each later card gets 8dp, so the gaps fall
            // only between cards.
            container.addView(holder.card, i == 0
                    ? PageViewUtils.matchWrap()
                    : PageViewUtils.matchWrapWithTop(activity, 8));
        }

        activity.setTapClickListener(selectAllButton, v -> {
            for (VisibleGroup group : visibleGroups) {
                itemSelection.addAll(group.features());
            }
            syncRows.run();
        });
        activity.setTapClickListener(clearButton, v -> {
            // Empties the whole set; the confirm handler below then refuses to close until
            // something is picked again.
            itemSelection.clear();
            syncRows.run();
        });
        // First sync, so that the cards, checkboxes and chip states show the full initial
        // selection before the dialog appears.
        syncRows.run();

        // The positive button gets a null listener here because getButton only returns the button
        // after show. Replacing its listener afterwards also removes the automatic dismiss.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setView(panel)
                .setNegativeButton("取消", null)
                .setPositiveButton(positiveText, null)
                .create();
        dialog.show();
        activity.styleDialog(dialog);
        activity.attachDialogButtonHaptics(dialog);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // An empty selection shows a toast and leaves the dialog open; the callback is never
            // called with an empty set.
            if (itemSelection.isEmpty()) {
                activity.showToast("请至少选择一个功能");
                return;
            }
            dialog.dismiss();
            if (onConfirmed != null) {
                // Passes a copy, so later changes to the dialog's own set do not reach the
                // caller's set.
                onConfirmed.accept(new LinkedHashSet<>(itemSelection));
            }
        });
    }

    /**
     * Returns a ScrollView that grows with its content up to maxHeightRatio of the screen height
     * and scrolls beyond that.
     */
    public static ScrollView createBoundedScrollView(MainActivity activity, float maxHeightRatio) {
        return new ScrollView(activity) {
            // Caps the measured height at the given fraction of the screen height.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // For example, a 2000 px tall display with ratio 0.52 gives a 1040 px cap.
                int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * maxHeightRatio);
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
                // For EXACTLY or AT_MOST specs the cap is the smaller of the parent's size and
                // maxHeight. For UNSPECIFIED the cap alone is used. Either way AT_MOST lets
                // shorter content wrap.
                if (mode != MeasureSpec.UNSPECIFIED) {
                    measuredHeight = Math.min(measuredHeight, maxHeight);
                } else {
                    measuredHeight = maxHeight;
                }
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
            }
        };
    }

    /**
     * Walks ConfigBackup.CATEGORIES in order and drops categories with no available features, so
     * no empty card is built.
     */
    private static List<VisibleGroup> collectVisibleGroups(Set<ConfigBackup.Feature> available) {
        List<VisibleGroup> groups = new ArrayList<>();
        for (ConfigBackup.Category category : ConfigBackup.CATEGORIES) {
            List<ConfigBackup.Feature> features = new ArrayList<>();
            for (ConfigBackup.Feature feature : category.features()) {
                if (available == null || available.contains(feature)) {
                    features.add(feature);
                }
            }
            if (!features.isEmpty()) {
                groups.add(new VisibleGroup(category, features));
            }
        }
        return groups;
    }

    private static CategoryHolder buildCategoryCard(
            MainActivity activity,
            VisibleGroup group,
            Set<ConfigBackup.Feature> itemSelection,
            Runnable syncRows) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(activity.roundRect(activity.surfaceStrongColor(), 16));
        card.setClipToOutline(true);

        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setMinimumHeight(activity.dp(52));

        // The 48dp frame, not the checkbox, receives taps, which gives a larger touch target; the
        // checkbox inside only displays state.
        FrameLayout checkboxHost = new FrameLayout(activity);
        checkboxHost.setBackground(activity.roundRect(Color.TRANSPARENT, 16));
        MaterialCheckBox categoryCheck = createNonInteractiveCheckBox(activity);
        checkboxHost.addView(categoryCheck, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        titleRow.addView(checkboxHost, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));

        LinearLayout headerRow = new LinearLayout(activity);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setMinimumHeight(activity.dp(52));
        headerRow.setPadding(activity.dp(4), activity.dp(12), activity.dp(14), activity.dp(12));

        TextView titleText = new TextView(activity);
        titleText.setText(group.category().label());
        titleText.setTextSize(15);
        titleText.setTypeface(MEDIUM_TYPEFACE);
        titleText.setTextColor(activity.textColor());
        titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        headerRow.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageView arrow = new ImageView(activity);
        arrow.setImageResource(R.drawable.ic_section_expand);
        arrow.setColorFilter(activity.subtextColor());
        // An arrow rotated by -90 degrees marks the collapsed state; the header toggle animates it
        // to 0 on expand.
        arrow.setRotation(-90f);
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(activity.dp(20), activity.dp(20));
        arrowParams.leftMargin = activity.dp(8);
        headerRow.addView(arrow, arrowParams);

        titleRow.addView(headerRow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(titleRow, PageViewUtils.matchWrap());

        LinearLayout featureList = new LinearLayout(activity);
        featureList.setOrientation(LinearLayout.VERTICAL);
        // Cards start collapsed, matching the arrow rotation and the initial content description
        // set below.
        featureList.setVisibility(View.GONE);
        featureList.setPadding(0, 0, 0, activity.dp(4));

        // The first divider separates the list from the header with a 14dp inset. Dividers between
        // rows use a 54dp inset.
        addCardDivider(activity, featureList, 14);
        List<FeatureHolder> featureHolders = new ArrayList<>(group.features().size());
        for (int i = 0; i < group.features().size(); i++) {
            if (i > 0) {
                addCardDivider(activity, featureList, 54);
            }
            FeatureHolder holder = buildFeatureRow(activity, group.features().get(i), itemSelection, syncRows);
            featureHolders.add(holder);
            featureList.addView(holder.checkBox(), PageViewUtils.matchWrap());
        }
        card.addView(featureList, PageViewUtils.matchWrap());

        activity.setTapClickListener(checkboxHost, v -> {
            // Selects the whole category unless it is already fully selected, in which case it
            // clears the category. With 2 of 3 selected, a tap selects all 3, and the next tap
            // clears them.
            if (countSelected(group.features(), itemSelection) == group.features().size()) {
                itemSelection.removeAll(group.features());
            } else {
                itemSelection.addAll(group.features());
            }
            syncRows.run();
        });

        // Spoken description of the collapsed state; the toggle below rewrites it to match each
        // expand or collapse.
        headerRow.setContentDescription(group.category().label() + "，已收起");
        activity.setTapClickListener(headerRow, v -> {
            // The list's visibility is the only record of whether the card is expanded; there is
            // no separate flag.
            boolean expanding = featureList.getVisibility() != View.VISIBLE;
            featureList.setVisibility(expanding ? View.VISIBLE : View.GONE);
            arrow.animate()
                    .rotation(expanding ? 0f : -90f)
                    .setDuration(150L)
                    .start();
            headerRow.setContentDescription(group.category().label() + (expanding ? "，已展开" : "，已收起"));
        });

        return new CategoryHolder(group, card, checkboxHost, categoryCheck, featureHolders);
    }

    private static FeatureHolder buildFeatureRow(
            MainActivity activity,
            ConfigBackup.Feature feature,
            Set<ConfigBackup.Feature> itemSelection,
            Runnable syncRows) {
        MaterialCheckBox checkBox = new MaterialCheckBox(activity);
        checkBox.setText(feature.label());
        checkBox.setTextSize(14);
        checkBox.setTextColor(activity.textColor());
        checkBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBox.setMinimumHeight(activity.dp(48));
        checkBox.setPaddingRelative(activity.dp(20), activity.dp(4), activity.dp(14), activity.dp(4));
        checkBox.setClipToOutline(false);
        checkBox.setHapticFeedbackEnabled(true);
        // The checkbox has already flipped its own checked state when this runs, so isChecked
        // gives the new value. The set mirrors it, and syncRows updates the category's checked,
        // unchecked or mixed state.
        checkBox.setOnClickListener(view -> {
            activity.performTapHaptic(view);
            if (checkBox.isChecked()) {
                itemSelection.add(feature);
            } else {
                itemSelection.remove(feature);
            }
            syncRows.run();
        });
        return new FeatureHolder(feature, checkBox);
    }

    /**
     * The checkbox only displays the category state. It takes no clicks or focus and is hidden
     * from accessibility, so the host frame handles taps and carries the spoken description.
     */
    private static MaterialCheckBox createNonInteractiveCheckBox(MainActivity activity) {
        MaterialCheckBox checkBox = new MaterialCheckBox(activity);
        checkBox.setCenterIfNoTextEnabled(true);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setBackground(null);
        checkBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return checkBox;
    }

    private static TextView createActionChip(MainActivity activity, String text, int backgroundColor, int textColor) {
        TextView chip = new TextView(activity);
        chip.setText(text);
        chip.setTextSize(13);
        chip.setTypeface(MEDIUM_TYPEFACE);
        chip.setTextColor(textColor);
        chip.setGravity(Gravity.CENTER);
        chip.setMinHeight(activity.dp(34));
        chip.setPadding(activity.dp(14), activity.dp(6), activity.dp(14), activity.dp(6));
        chip.setBackground(activity.roundRect(backgroundColor, 16));
        return chip;
    }

    private static void addCardDivider(MainActivity activity, LinearLayout parent, int startInsetDp) {
        MaterialDivider divider = new MaterialDivider(activity);
        divider.setDividerColor(activity.surfaceSoftColor());
        divider.setDividerThickness(activity.dp(1));
        divider.setDividerInsetStart(activity.dp(startInsetDp));
        divider.setDividerInsetEnd(activity.dp(14));
        parent.addView(divider, PageViewUtils.matchWrap());
    }

    private static void updateBatchButtonState(TextView button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled chips are drawn at 45% opacity and take no taps.
        button.setAlpha(enabled ? 1f : 0.45f);
    }

    /**
     * Linear scan that counts only the listed features that appear in selected, so selections from
     * other categories never affect the count.
     */
    private static int countSelected(List<ConfigBackup.Feature> features, Set<ConfigBackup.Feature> selected) {
        int count = 0;
        for (ConfigBackup.Feature feature : features) {
            if (selected.contains(feature)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A category paired with only those of its features that are offered in this dialog.
     */
    private record VisibleGroup(ConfigBackup.Category category, List<ConfigBackup.Feature> features) {
    }

    private record FeatureHolder(ConfigBackup.Feature feature, MaterialCheckBox checkBox) {
    }

    private static final class CategoryHolder {
        final VisibleGroup group;
        final LinearLayout card;
        /**
         * The frame that receives category taps; it carries the category's spoken state because
         * the checkbox itself is hidden from accessibility.
         */
        final View checkHitTarget;
        final MaterialCheckBox categoryCheck;
        final List<FeatureHolder> featureHolders;

        CategoryHolder(
                VisibleGroup group,
                LinearLayout card,
                View checkHitTarget,
                MaterialCheckBox categoryCheck,
                List<FeatureHolder> featureHolders) {
            this.group = group;
            this.card = card;
            this.checkHitTarget = checkHitTarget;
            this.categoryCheck = categoryCheck;
            this.featureHolders = featureHolders;
        }

        /**
         * Builds the category state from the selection: 0 selected gives unchecked, all selected
         * gives checked, and anything between gives indeterminate. For example, 1 of 3 shows
         * indeterminate.
         */
        void sync(Set<ConfigBackup.Feature> selected) {
            int selectedCount = countSelected(group.features(), selected);
            int nextState;
            String stateDescription;
            if (selectedCount == 0) {
                nextState = MaterialCheckBox.STATE_UNCHECKED;
                stateDescription = "未选中";
            } else if (selectedCount == group.features().size()) {
                nextState = MaterialCheckBox.STATE_CHECKED;
                stateDescription = "已全选";
            } else {
                nextState = MaterialCheckBox.STATE_INDETERMINATE;
                stateDescription = "部分选中";
            }
            // Changes the state only when it differs, which skips redundant updates on every sync.
            if (categoryCheck.getCheckedState() != nextState) {
                categoryCheck.setCheckedState(nextState);
            }
            checkHitTarget.setContentDescription(group.category().label() + "，" + stateDescription);

            for (FeatureHolder holder : featureHolders) {
                boolean checked = selected.contains(holder.feature());
                // A row the user just tapped already matches the set, so only rows changed by
                // batch or category actions are updated here.
                if (holder.checkBox().isChecked() != checked) {
                    holder.checkBox().setChecked(checked);
                }
            }
        }
    }
}
