/*
 * Lets the user browse, select, create, edit, rename, delete, import and download battery icon
 * packs, and persists the result to the app preferences. A settings row opens a full-screen list
 * page. The list page opens context menus and a form page that reads its fields back into a pack
 * on every edit to drive live previews. Each change goes through persist, which replaces the
 * in-memory library, writes it, re-renders the list and calls the settings row's refresh callback.
 * Custom views draw whole-icon previews, single-layer previews and sliders with a floating value
 * bubble.
 */
package com.example.flymestatusbarsizer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.battery.BatteryIconLibrary;
import com.example.flymestatusbarsizer.feature.battery.BatteryIconPack;
import com.example.flymestatusbarsizer.feature.battery.BatteryIconPainter;
import com.example.flymestatusbarsizer.feature.statusbar.RingerVectorXml;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one editor session: the library snapshot it edits, the list container it redraws, and the
 * callback that keeps the settings row in step.
 */
public final class BatteryIconLibraryEditor {
    private final MainActivity activity;
    /**
     * Runs after every persist so the settings row that opened this editor shows the new selection
     * and preview.
     */
    private final Runnable onChanged;
    /**
     * Replaced wholesale by persist and never mutated in place. Menus and forms copy its entries
     * list before changing it.
     */
    private BatteryIconLibrary library;
    /**
     * Created in show; renderList and persist draw into it, so they work only after show has run.
     */
    private LinearLayout list;

    /**
     * Builds the settings row that shows the selected pack's name and a small preview, and opens
     * the editor page when tapped.
     */
    public static void addSettingsRow(MainActivity activity, LinearLayout parent) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(activity.dp(64));
        TextView title = new TextView(activity);
        title.setText("电池图标库");
        title.setTextSize(15);
        title.setTextColor(activity.textColor());
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var preview = new PreviewView(activity, false, false);
        row.addView(preview, new LinearLayout.LayoutParams(activity.dp(90), activity.dp(48)));
        TextView value = new TextView(activity);
        value.setTextSize(13);
        value.setTextColor(activity.subtextColor());
        value.setMaxWidth(activity.dp(110));
        row.addView(value);
        // Reloads the library from preferences instead of reusing an editor's snapshot, so it
        // reflects whatever was last written. It runs once now and again after every persist
        // inside the editor.
        Runnable refresh = () -> {
            var entry = BatteryIconLibrary.load(activity.prefs()).selectedEntry();
            value.setText(entry.pack().name + "  ›");
            preview.pack = entry.pack();
            preview.invalidate();
        };
        refresh.run();
        // A fresh editor is built on each tap, so it starts from the current stored library rather
        // than a stale copy.
        activity.setTapClickListener(row, v -> new BatteryIconLibraryEditor(activity, refresh).show());
        parent.addView(row);
    }

    /**
     * Loads the library at construction. Nothing is written back until persist is called.
     */
    private BatteryIconLibraryEditor(MainActivity activity, Runnable onChanged) {
        this.activity = activity;
        this.onChanged = onChanged;
        this.library = BatteryIconLibrary.load(activity.prefs());
    }

    /**
     * Builds the list page: the new and paste buttons, the online library entry, then a scrollable
     * list that takes all remaining height.
     */
    private void show() {
        Dialog dialog = new Dialog(activity);
        LinearLayout root = page(dialog, "电池图标库");
        LinearLayout top = column();
        top.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(8));
        LinearLayout actions = new LinearLayout(activity);
        addButton(actions, "新增", () -> edit(null, true));
        addButton(actions, "粘贴图标包", this::pastePack);
        top.addView(actions);
        root.addView(top);
        OnlineIconLibraryDialog.addEntry(activity, root, this::showOnlineLibrary);
        var scroll = new ScrollView(activity);
        list = column();
        list.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(24));
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll view fill the space below the fixed header
        // instead of pushing it off screen.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        renderList();
        showPage(dialog, root);
        // Shown after the page is visible. A library that loaded with an error still renders
        // whatever entries it has.
        if (library.error != null) activity.showToast(library.error);
    }

    /**
     * Rebuilds every row from scratch, so selection highlight and check marks always match the
     * current library after any persist.
     */
    private void renderList() {
        list.removeAllViews();
        for (BatteryIconLibrary.Entry entry : library.entries) {
            // An entry is marked selected when its id equals the library's selected id.
            boolean selected = library.selected.equals(entry.id());
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(8), activity.dp(6), 0, activity.dp(6));
            row.setBackground(activity.roundRect(selected ? activity.primaryContainerColor() : activity.surfaceSoftColor(), 8));
            var preview = new PreviewView(activity, false, false);
            preview.pack = entry.pack();
            row.addView(preview, new LinearLayout.LayoutParams(activity.dp(92), activity.dp(56)));
            var name = text(entry.pack().name + (selected ? "  ✓" : ""), 15);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            // Selecting keeps the same entries list and only swaps the selected id, then persists
            // immediately.
            activity.setTapClickListener(row, v -> persist(new BatteryIconLibrary(library.entries, entry.id())));
            var more = text("⋮", 24);
            more.setGravity(Gravity.CENTER);
            more.setContentDescription(entry.pack().name + "，更多操作");
            activity.setTapClickListener(more, v -> menu(entry));
            row.addView(more, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
            var params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = activity.dp(8);
            list.addView(row, params);
        }
    }

    /**
     * Shows per-entry actions. Built-in entries offer only copy-and-edit, so they cannot be
     * changed, renamed or deleted from here.
     */
    private void menu(BatteryIconLibrary.Entry entry) {
        String[] options = entry.builtIn() ? new String[]{"复制并编辑"} :
                new String[]{"修改", "复制并编辑", "重命名", "删除"};
        showAlert(new AlertDialog.Builder(activity)
                .setTitle(entry.pack().name)
                .setItems(options, (d, which) -> {
                    // Dispatches on the option text, so each case label must match a string in the
                    // options arrays exactly.
                    switch (options[which]) {
                        case "修改" -> edit(entry, false);
                        case "复制并编辑" -> edit(entry, true);
                        case "重命名" -> rename(entry);
                        case "删除" -> {
                            // Deleting the selected pack moves the selection to the built-in id
                            // "builtin:ios". Deleting any other pack keeps the current selection.
                            Runnable delete = () -> {
                                var next = new ArrayList<>(library.entries);
                                next.remove(entry);
                                String selected = library.selected.equals(entry.id())
                                        ? "builtin:ios" : library.selected;
                                persist(new BatteryIconLibrary(next, selected));
                            };
                            // Confirmation is asked only when the selected pack is being deleted.
                            // Other packs are removed at once.
                            if (library.selected.equals(entry.id())) {
                                showAlert(new AlertDialog.Builder(activity).setTitle("删除图标包？")
                                        .setMessage("删除后使用内置类 iOS 图标包。")
                                        .setNegativeButton("取消", null)
                                        .setPositiveButton("删除", (x, y) -> delete.run()).create());
                            } else delete.run();
                        }
                    }
                }).create());
    }

    /**
     * Appends " 2", " 3" and so on until no entry carries the name. For example, if "A" and "A 2"
     * both exist, the result is "A 3".
     */
    private String uniqueName(String base) {
        String value = base;
        // The empty exclude id means every entry is checked, since no entry is skipped by id.
        for (int i = 2; nameExists(value, ""); i++) value = base + " " + i;
        return value;
    }

    /**
     * Compares names exactly, with case and whitespace kept. The entry with excludeId is skipped
     * so a pack can keep its own name.
     */
    private boolean nameExists(String name, String excludeId) {
        return library.entries.stream().anyMatch(entry ->
                !entry.id().equals(excludeId) && entry.pack().name.equals(name));
    }

    /**
     * Opens a dialog to rename a custom pack. The pack is rebuilt from its JSON with the new name,
     * and its id and the library selection are kept.
     */
    private void rename(BatteryIconLibrary.Entry entry) {
        var input = input("名称", false);
        input.setText(entry.pack().name);
        var dialog = new AlertDialog.Builder(activity).setTitle("重命名").setView(input)
                .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        showAlert(dialog);
        // The listener is replaced after show, which stops the dialog from closing on its own.
        // Invalid input shows an error and leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = input.getText().toString().trim();
            if (name.isEmpty() || nameExists(name, entry.id())) { input.setError("名称为空或已存在"); return; }
            try {
                // Re-parsing the edited JSON keeps the pack's name field and its stored JSON
                // consistent.
                var pack = BatteryIconPack.parse(new org.json.JSONObject(entry.pack().json)
                        .put("name", name).toString());
                var next = new ArrayList<>(library.entries);
                // Replaces the entry at its old position, so the list order is kept, unlike save
                // in the form page, which appends.
                next.set(next.indexOf(entry), new BatteryIconLibrary.Entry(entry.id(), pack));
                persist(new BatteryIconLibrary(next, library.selected));
                dialog.dismiss();
            } catch (org.json.JSONException e) { input.setError(e.getMessage()); }
        });
    }

    /**
     * Imports a pack from pasted JSON and opens it in the form page as a new entry. Nothing is
     * stored until that form is saved.
     */
    private void pastePack() {
        var input = input("粘贴完整图标包 JSON", true);
        input.setMinLines(6);
        var clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            // Only the first clip item is used, converted to text, to prefill the box.
            input.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity));
        }
        var dialog = new AlertDialog.Builder(activity).setTitle("粘贴图标包").setView(input)
                .setNegativeButton("取消", null).setPositiveButton("导入并编辑", null).create();
        showAlert(dialog);
        // On a parse failure the error goes to the input and the dialog stays open. On success a
        // random id marks the pack as new.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                var pack = BatteryIconPack.parse(input.getText().toString());
                dialog.dismiss();
                // Since this entry is not in the library, the form keeps the pasted name (made
                // unique) rather than adding a copy suffix.
                edit(new BatteryIconLibrary.Entry(UUID.randomUUID().toString(), pack), true);
            } catch (IllegalArgumentException e) { input.setError(e.getMessage()); }
        });
    }

    /**
     * Builds the create or edit form. existing null means new, based on the selected pack. copy
     * means the result is saved under a new id. The form is turned into a pack by readForm, both
     * on each change (for previews) and on save.
     */
    private void edit(BatteryIconLibrary.Entry existing, boolean copy) {
        BatteryIconPack base = existing == null ? library.selectedEntry().pack() : existing.pack();
        final JSONObject json;
        try {
            json = new JSONObject(base.json);
            // A brand-new pack starts from the selected pack's look but with both text offsets
            // reset to 0. It is re-parsed so the previews and slider ranges use the reset values.
            if (existing == null) {
                json.put("textOffsetX", 0).put("textOffsetY", 0);
                base = BatteryIconPack.parse(json.toString());
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
        // Only a plain edit of an existing entry reuses its id. Save then overwrites that entry
        // instead of adding one.
        String id = existing == null || copy ? UUID.randomUUID().toString() : existing.id();
        var dialog = new Dialog(activity);
        LinearLayout root = page(dialog, existing == null || copy ? "新增电池图标包" : "修改电池图标包");
        // Relies on page building the bar as root child 0, with the back button then the heading
        // inside it, so the title can be shortened to make room for the save button.
        LinearLayout bar = (LinearLayout) root.getChildAt(0);
        TextView title = (TextView) bar.getChildAt(1);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var scroll = new ScrollView(activity);
        LinearLayout form = column();
        form.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(12));
        LinearLayout previewContent = column();
        previewContent.setPadding(activity.dp(16), 0, activity.dp(16), 0);
        LinearLayout statusPreview = new LinearLayout(activity);
        statusPreview.setOrientation(LinearLayout.VERTICAL);
        statusPreview.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout preview = new LinearLayout(activity);
        preview.setGravity(Gravity.CENTER_VERTICAL);
        previewContent.addView(preview);
        LinearLayout previews = new LinearLayout(activity);
        // Light and dark previews are drawn at the larger editor size against their own
        // backgrounds, and both always show the same pack, level and state.
        var light = new PreviewView(activity, false, true);
        var dark = new PreviewView(activity, true, true);
        light.pack = dark.pack = base;
        previews.addView(light, new LinearLayout.LayoutParams(0, activity.dp(60), 1));
        previews.addView(dark, new LinearLayout.LayoutParams(0, activity.dp(60), 1));
        preview.addView(previews, new LinearLayout.LayoutParams(0, activity.dp(60), 1));
        preview.addView(statusPreview, new LinearLayout.LayoutParams(activity.dp(104), activity.dp(60)));
        LinearLayout levelRow = new LinearLayout(activity);
        levelRow.setGravity(Gravity.CENTER_VERTICAL);
        var levelLabel = text("82%", 12);
        levelRow.addView(levelLabel, new LinearLayout.LayoutParams(activity.dp(48), -2));
        var levelBar = new SeekBar(activity);
        levelBar.setContentDescription("预览电量");
        activity.styleSeekBar(levelBar);
        levelBar.setMax(100); levelBar.setProgress(82);
        // Only the previews react to the level slider. The pack form is not touched.
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                light.level = dark.level = progress; light.invalidate(); dark.invalidate();
                levelLabel.setText(progress + "%");
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        levelRow.addView(levelBar, new LinearLayout.LayoutParams(0, activity.dp(36), 1));
        var numbersSwitch = new Switch(activity);
        activity.styleSwitch(numbersSwitch);
        numbersSwitch.setMinHeight(activity.dp(36));
        numbersSwitch.setText("数字");
        numbersSwitch.setTextSize(12);
        numbersSwitch.setTextColor(activity.textColor());
        numbersSwitch.setSwitchPadding(activity.dp(4));
        numbersSwitch.setContentDescription("预览电量数字");
        numbersSwitch.setChecked(true);
        numbersSwitch.setOnCheckedChangeListener((v, checked) -> {
            activity.performTapHaptic(v);
            light.showNumbers = dark.showNumbers = checked; light.invalidate(); dark.invalidate();
        });
        levelRow.addView(numbersSwitch, new LinearLayout.LayoutParams(-2, activity.dp(36)));
        previewContent.addView(levelRow);
        // Positions 0 to 3 become PreviewView.state. Above 0 means plugged in, above 1 means
        // charging, and 3 means fast charging.
        Spinner state = spinner(new String[]{"未充电", "已插电", "普通充电", "快充"});
        state.setPadding(activity.dp(8), 0, 0, 0);
        state.setContentDescription("预览充电状态");
        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Restyles the spinner's own selected-item view each time, because the adapter
                // creates it with default text size and padding.
                TextView item = (TextView) view;
                item.setTextSize(12);
                item.setSingleLine(true);
                item.setPadding(0, 0, 0, 0);
                light.state = dark.state = position; light.invalidate(); dark.invalidate();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        statusPreview.addView(state, new LinearLayout.LayoutParams(-1, activity.dp(28)));
        root.addView(previewContent);
        var collapse = new ImageView(activity);
        collapse.setImageResource(R.drawable.ic_section_expand);
        collapse.setImageTintList(android.content.res.ColorStateList.valueOf(activity.subtextColor()));
        collapse.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        collapse.setPadding(0, activity.dp(2), 0, activity.dp(2));
        collapse.setRotation(180);
        collapse.setContentDescription("收起预览");
        // Hides or shows the preview block. The arrow icon and its description flip to match the
        // new state.
        activity.setTapClickListener(collapse, v -> {
            boolean visible = previewContent.getVisibility() == LinearLayout.VISIBLE;
            previewContent.setVisibility(visible ? LinearLayout.GONE : LinearLayout.VISIBLE);
            collapse.setRotation(visible ? 0 : 180);
            collapse.setContentDescription(visible ? "展开预览" : "收起预览");
        });
        root.addView(collapse, new LinearLayout.LayoutParams(-1, activity.dp(16)));
        // Both maps keep insertion order. fields feeds readForm, and offsetSeekBars holds only the
        // five numeric keys so read can sync their sliders.
        var fields = new LinkedHashMap<String, EditText>();
        var offsetSeekBars = new LinkedHashMap<String, SeekBar>();
        LinearLayout basicSection = editorSection(form, "基本信息");
        LinearLayout numberSection = editorSection(form, "数字样式");
        LinearLayout firstNumberRow = new LinearLayout(activity);
        LinearLayout secondNumberRow = new LinearLayout(activity);
        LinearLayout thirdNumberRow = new LinearLayout(activity);
        numberSection.addView(firstNumberRow, new LinearLayout.LayoutParams(-1, -2));
        numberSection.addView(secondNumberRow, new LinearLayout.LayoutParams(-1, -2));
        numberSection.addView(thirdNumberRow, new LinearLayout.LayoutParams(-1, -2));
        String[][] basicFields = {
                {"name", "名称", "名称"},
                {"textOffsetX", "水平偏移", "数字水平偏移"},
                {"textOffsetY", "垂直偏移", "数字垂直偏移"},
                {"textSize", "基础字号", "数字基础字号"},
                {"textOutline", "描边宽度", "数字描边宽度"},
                {"textAlpha", "透明度 0–1", "数字透明度 0–1"},
        };
        // Index 0 (name) becomes a plain text field. Indices 1 to 5 become slider rows split over
        // three lines: offsets, then size and outline, then alpha.
        for (int i = 0; i < basicFields.length; i++) {
            String[] spec = basicFields[i];
            LinearLayout fieldRow = column();
            fieldRow.setPadding(0, activity.dp(8), 0, 0);
            var label = text(spec[1], i == 0 ? 13 : 11);
            if (i != 0) {
                label.setTextColor(activity.subtextColor());
                label.setTypeface(null, Typeface.BOLD);
            }
            fieldRow.addView(label);
            var edit = input(spec[1], false);
            edit.setContentDescription(spec[2]);
            edit.setMinHeight(activity.dp(48));
            // Missing keys fall back to "1" for alpha and "0" for the other fields. The name is
            // always overwritten below for new or copied packs.
            edit.setText(json.optString(spec[0], spec[0].equals("textAlpha") ? "1" : "0"));
            if (!spec[0].equals("name")) {
                edit.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                edit.setSelectAllOnFocus(true);
            }
            // New or copied packs get a unique name. New ones start from a fixed default. Copies
            // of library entries add a copy suffix. Pasted or other non-library packs keep their
            // name.
            if (spec[0].equals("name") && (existing == null || copy)) {
                String nameBase = existing == null ? "自定义电池"
                        : library.entries.contains(existing) ? base.name + " 副本"
                        : base.name;
                edit.setText(uniqueName(nameBase));
            }
            fields.put(spec[0], edit);
            if (i == 0) {
                fieldRow.addView(edit, new LinearLayout.LayoutParams(-1, -2));
                basicSection.addView(fieldRow, new LinearLayout.LayoutParams(-1, -2));
            } else {
                var slider = new SeekBar(activity);
                activity.styleSeekBar(slider);
                slider.setContentDescription(spec[2]);
                // Sliders store tenths, or hundredths for alpha, as integers. A textOffsetX of 1.5
                // becomes progress 15, and an alpha of 0.8 becomes 80.
                float factor = i == 5 ? 100F : 10F;
                // Slider range is derived from the icon size; offsets are symmetric around zero
                float halfWidth = i == 0 ? 1
                        : i == 1 ? base.width / 2F
                        : i == 2 ? base.height / 2F
                        : i == 3 ? base.height * 2F
                        : i == 4 ? base.height / 5F : 1F;
                // Offsets span from minus to plus the half range. textSize starts at 1 and the
                // rest at 0. For a 24-wide icon, textOffsetX runs from -120 to 120, which shows as
                // -12 to 12.
                int minimum = i <= 2 ? -Math.round(halfWidth * factor)
                        : i == 3 ? 1 : 0;
                int progress = Math.round(((float) json.optDouble(spec[0], i == 5 ? 1 : 0)) * factor);
                // The range grows to include a stored value that falls outside the derived bounds,
                // so setProgress does not clamp, and so change, the pack's real value.
                slider.setMin(Math.min(minimum, progress));
                slider.setMax(Math.max(Math.round(halfWidth * factor), progress));
                slider.setProgress(progress);
                slider.setKeyProgressIncrement(1);
                offsetSeekBars.put(spec[0], slider);
                fieldRow.addView(new SliderValueView(activity, slider, edit, factor),
                        new LinearLayout.LayoutParams(-1, activity.dp(88)));
                // Puts each slider row on its line. Indices 1 and 3 sit on the left of their pairs
                // and get the gap on their right.
                LinearLayout target = i <= 2 ? firstNumberRow : i <= 4 ? secondNumberRow : thirdNumberRow;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (i == 1 || i == 3) params.rightMargin = activity.dp(12);
                target.addView(fieldRow, params);
            }
        }
        var directionLabel = text("填充方向", 13); directionLabel.setPadding(0, activity.dp(8), 0, 0);
        var direction = spinner(new String[]{"从左到右", "从右到左", "从下到上", "从上到下"});
        direction.setContentDescription("填充方向");
        // Selects the spinner item whose key matches the stored fill direction. An unknown or
        // missing value leaves the first item, left-to-right.
        for (int i = 0; i < DIRECTIONS.length; i++) {
            if (DIRECTIONS[i].equals(json.optString("fillDirection"))) direction.setSelection(i);
        }
        basicSection.addView(directionLabel);
        basicSection.addView(direction, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        LinearLayout xmlSection = editorSection(form, "XML 图层");
        LinearLayout xmlRow = new LinearLayout(activity);
        var xmlRowParams = new LinearLayout.LayoutParams(-1, -2);
        xmlRowParams.setMargins(0, activity.dp(8), 0, activity.dp(8));
        xmlSection.addView(xmlRow, xmlRowParams);
        String[] labels = {"外壳", "电芯", "空电量", "充电", "快充"};
        var xml = new LinkedHashMap<String, String>();
        // Starts from the stored XML for each layer key. A missing key becomes an empty string,
        // which marks the layer as unset.
        for (String tag : XML_KEYS) xml.put(tag, json.optString(tag, ""));
        // Parallel to XML_KEYS and labels, so index i refers to the same layer in all three
        // arrays.
        var vectors = new RingerVectorXml[]{base.shell, base.fill, base.background, base.charging, base.quickCharging};
        var formError = text("", 13); formError.setTextColor(0xffd32f2f); formError.setVisibility(View.GONE);
        form.addView(formError);
        // Reads the form into a pack and, if that succeeds, pushes the parsed numbers back into
        // the sliders and shows the pack in both previews. show chooses whether a failure is
        // displayed or ignored quietly.
        var read = (java.util.function.Consumer<Boolean>) show -> {
            var next = readForm(fields, xml, direction, id, formError, show);
            if (next == null) return;
            // Slider updates here are not from the user, so their listeners only move the bubble
            // and never rewrite the text field. This prevents a text-change, read, slider,
            // text-change loop.
            offsetSeekBars.forEach((tag, slider) -> {
                int progress = Math.round((tag.equals("textAlpha") ? next.textAlpha
                        : tag.equals("textSize") ? next.textSize
                        : tag.equals("textOutline") ? next.textOutline
                        : tag.equals("textOffsetX") ? next.textOffsetX
                        : next.textOffsetY)
                        * (tag.equals("textAlpha") ? 100F : 10F));
                // Widens the range as at setup, so a typed value beyond the slider bounds is kept
                // exactly instead of clamped.
                slider.setMin(Math.min(slider.getMin(), progress));
                slider.setMax(Math.max(slider.getMax(), progress));
                slider.setProgress(progress);
                ((SliderValueView) slider.getParent()).positionValue();
            });
            dark.pack = light.pack = next;
            light.invalidate(); dark.invalidate();
        };
        // Builds one tappable tile per layer, each with a two-tone preview and a label.
        for (int i = 0; i < XML_KEYS.length; i++) {
            String tag = XML_KEYS[i], label = labels[i];
            LinearLayout container = column();
            container.setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(4));
            container.setBackground(activity.roundRect(activity.surfaceColor(), 8));
            // Only indices 2 and up (background, charging, fast charging) can be cleared. Shell
            // and fill are never given a clear action.
            container.setContentDescription(label + "图层，点击编辑" + (i >= 2 ? "，长按可清空" : ""));
            var iconPreview = new LayerPreviewView(activity);
            // The tile shows the already parsed vector from the base pack only when that layer's
            // XML is non-blank. Otherwise it shows the unset message.
            iconPreview.vector = xml.get(tag).isBlank() ? null : vectors[i];
            iconPreview.message = iconPreview.vector == null ? "未设置" : null;
            container.addView(iconPreview, new LinearLayout.LayoutParams(-1, activity.dp(72)));
            var labelView = text(label, 11);
            labelView.setGravity(Gravity.CENTER);
            labelView.setSingleLine(true);
            labelView.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
            container.addView(labelView, new LinearLayout.LayoutParams(-1, activity.dp(24)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(activity.dp(2), 0, activity.dp(2), 0);
            xmlRow.addView(container, params);
            // The vector editor gets the current XML and hands back the new text and its parsed
            // vector. The map is updated first so the forced read that follows sees the new layer.
            activity.setTapClickListener(container, v -> new VectorDrawableEditor(activity).show(xml.get(tag), label + "图层", (value, vector, done) -> {
                xml.put(tag, value);
                iconPreview.vector = vector;
                iconPreview.message = null;
                iconPreview.invalidate();
                done.run();
                read.accept(true);
                activity.showToast("图层已更新");
            }, null));
            if (i >= 2) {
                container.setTooltipText("长按清空图层");
                container.setOnLongClickListener(v -> {
                    activity.performTapHaptic(v);
                    showAlert(new AlertDialog.Builder(activity).setTitle(label + "图层")
                            .setItems(new String[]{"清空图层"}, (d, ignored) -> {
                                xml.put(tag, "");
                                iconPreview.vector = null;
                                iconPreview.message = "未设置";
                                iconPreview.invalidate();
                                read.accept(true);
                            }).create());
                    return true;
                });
            }
        }
        // Links each slider and its text field in both directions. Dragging writes text, and text
        // changes re-read the whole form.
        for (var entry : offsetSeekBars.entrySet()) {
            EditText edit = fields.get(entry.getKey());
            float factor = entry.getKey().equals("textAlpha") ? 100F : 10F;
            entry.getValue().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    ((SliderValueView) seekBar.getParent()).positionValue();
                    // Stops here for programmatic changes from read, which would otherwise write
                    // text and re-trigger it.
                    if (!fromUser) return;
                    seekBar.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    // Converts progress back to a plain decimal. 15 over 10 gives "1.5", 20 over
                    // 10 gives "2", and -5 over 10 gives "-0.5". Dividing by 10 or 100 always
                    // terminates, so the exact BigDecimal division does not throw.
                    edit.setText(BigDecimal.valueOf(progress).divide(BigDecimal.valueOf((int) factor))
                            .stripTrailingZeros().toPlainString());
                    edit.setSelection(edit.length());
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    ((SliderValueView) seekBar.getParent()).requestFocus();
                    activity.getSystemService(InputMethodManager.class)
                            .hideSoftInputFromWindow(edit.getWindowToken(), 0);
                }
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            edit.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
                // Uses show=false so a half-typed value like "-" does not flash an error. The
                // previews simply keep the last valid pack.
                @Override public void afterTextChanged(android.text.Editable editable) { read.accept(false); }
            });
        }
        addButton(statusPreview, "更新预览", () -> read.accept(true));
        // addButton appended the button after the state spinner, so it is statusPreview's child 1.
        // It is then shrunk to fit under the spinner.
        TextView update = (TextView) statusPreview.getChildAt(1);
        update.setMinHeight(0);
        update.setTextSize(12);
        update.setSingleLine(true);
        update.setPadding(0, 0, 0, 0);
        update.setLayoutParams(new LinearLayout.LayoutParams(-1, activity.dp(28)));
        scroll.addView(form); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        var save = text("保存", 14); save.setGravity(Gravity.CENTER); save.setTextColor(activity.primaryColor());
        // Save checks the form again with errors shown. Nothing is written or closed while
        // readForm fails.
        activity.setTapClickListener(save, v -> {
            var next = readForm(fields, xml, direction, id, formError, true);
            if (next == null) return;
            var entries = new ArrayList<>(library.entries);
            // Removes any entry with this id, then appends. Editing an existing pack therefore
            // moves it to the end of the list, and a new pack is added without being selected.
            entries.removeIf(item -> item.id().equals(id));
            entries.add(new BatteryIconLibrary.Entry(id, next));
            persist(new BatteryIconLibrary(entries, library.selected));
            dialog.dismiss();
            activity.showToast("已保存");
        });
        bar.addView(save, new LinearLayout.LayoutParams(activity.dp(64), activity.dp(48)));
        showPage(dialog, root);
    }

    /**
     * Adds a titled, rounded card to the form and returns it so callers can fill it.
     */
    private LinearLayout editorSection(LinearLayout parent, String title) {
        var section = column();
        section.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        section.setBackground(activity.roundRect(activity.surfaceSoftColor(), 12));
        var label = text(title, 14);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(activity.primaryColor());
        section.addView(label);
        var params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = activity.dp(16);
        parent.addView(section, params);
        return section;
    }

    /**
     * Builds a version 2 pack JSON from the current form state and parses it. It returns null on
     * any parse or validation error, and shows that error only when show is true.
     */
    private BatteryIconPack readForm(Map<String, EditText> fields, Map<String, String> xml,
                                     Spinner direction, String id, TextView formError, boolean show) {
        try {
            var json = new JSONObject().put("version", 2)
                    .put("fillDirection", DIRECTIONS[direction.getSelectedItemPosition()]);
            for (var entry : fields.entrySet()) {
                String value = entry.getValue().getText().toString().trim();
                // The name stays a string. Every other field must parse as a double, and an empty
                // or malformed number throws NumberFormatException, which is caught below as an
                // IllegalArgumentException.
                if (entry.getKey().equals("name")) json.put(entry.getKey(), value);
                else json.put(entry.getKey(), Double.parseDouble(value));
            }
            for (var entry : xml.entrySet()) json.put(entry.getKey(), entry.getValue());
            var next = BatteryIconPack.parse(json.toString());
            // Rejects a name used by any other entry. The entry with this form's id is skipped so
            // an unchanged name passes.
            if (nameExists(next.name, id)) throw new IllegalArgumentException("同名图标包已存在，请修改名称");
            // A successful read always clears an earlier error, even when called with show false.
            formError.setVisibility(View.GONE);
            return next;
        } catch (JSONException | IllegalArgumentException e) {
            if (show) {
                formError.setText(e.getMessage());
                formError.setVisibility(View.VISIBLE);
                // Scrolling runs after layout via post, so the error view already has its new size
                // when it asks to be brought on screen.
                formError.post(() -> formError.requestRectangleOnScreen(new Rect(
                        0, 0, formError.getWidth(), formError.getHeight()), false));
            }
            return null;
        }
    }

    /**
     * The single commit point for all changes: in-memory state, stored preferences, change
     * notification, list redraw and the settings row refresh, in that order.
     */
    private void persist(BatteryIconLibrary next) {
        library = next;
        // apply writes in the background, and renderList and onChanged do not wait for it.
        // onChanged reloads from preferences, which already reflect the in-memory edit after
        // apply.
        activity.prefs().edit().putString("battery_icon_library", library.encode()).apply();
        SettingsStore.notifyChanged(activity);
        renderList();
        onChanged.run();
    }

    /**
     * Opens the shared online library for battery packs. It offers custom entries for upload and
     * turns a downloaded item into a local entry.
     */
    private void showOnlineLibrary() {
        OnlineIconLibraryDialog.show(activity, "battery", "在线电池图标",
                () -> library.entries.stream().filter(entry -> !entry.builtIn())
                        .map(entry -> new OnlineIconLibraryDialog.UploadData(
                                entry.pack().name, entry.pack().json)).toList(), item -> {
            // Downloaded packs use the prefixed remote id, so a second download of the same item
            // is found and rejected.
            String id = "online:" + item.id();
            if (library.entries.stream().anyMatch(entry -> entry.id().equals(id))) {
                throw new IllegalArgumentException("该图标包已经下载");
            }
            var parsed = BatteryIconPack.parse(item.payload());
            // The listed item name takes priority over the name inside the payload, and the result
            // is then made unique against the local library.
            if (!parsed.name.equals(item.name())) {
                parsed = BatteryIconPack.parse(new JSONObject(parsed.json)
                        .put("name", item.name()).toString());
            }
            parsed = BatteryIconPack.parse(new JSONObject(parsed.json)
                    .put("name", uniqueName(parsed.name)).toString());
            var next = new ArrayList<>(library.entries);
            next.add(new BatteryIconLibrary.Entry(id, parsed));
            persist(new BatteryIconLibrary(next, library.selected));
            return "已下载到本地图标库";
        });
    }

    /**
     * Creates a drop-down over fixed labels. Callers read the selection by position.
     */
    private Spinner spinner(String[] values) {
        var spinner = new Spinner(activity);
        var adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    private LinearLayout column() {
        var layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }

    private TextView text(String value, int sp) {
        var view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(activity.textColor()); return view;
    }

    /**
     * Adds an equal-weight button with a 48dp minimum height, so buttons in one row share the
     * width evenly.
     */
    private void addButton(LinearLayout parent, String label, Runnable action) {
        var button = text(label, 14); button.setGravity(Gravity.CENTER); button.setMinHeight(activity.dp(48));
        button.setBackground(activity.roundRect(activity.primaryContainerColor(), 8));
        button.setTextColor(activity.primaryColor());
        activity.setTapClickListener(button, v -> action.run());
        var params = new LinearLayout.LayoutParams(0, -2, 1); params.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
        parent.addView(button, params);
    }

    /**
     * Creates a text field with suggestions off. It is single-line unless multi is set.
     */
    private EditText input(String hint, boolean multi) {
        var input = new EditText(activity); input.setHint(hint); input.setTextColor(activity.textColor());
        input.setHintTextColor(activity.subtextColor());
        input.setSingleLine(!multi);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | (multi ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        return input;
    }

    /**
     * Starts a full-screen page with no window title. The returned root's first child is the bar
     * holding the back button and then the heading, a layout that edit relies on.
     */
    private LinearLayout page(Dialog dialog, String title) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        var root = column(); root.setFitsSystemWindows(true); root.setBackgroundColor(activity.surfaceColor());
        var bar = new LinearLayout(activity); bar.setGravity(Gravity.CENTER_VERTICAL); ImageView back = new ImageView(activity);
        back.setImageResource(R.drawable.ic_settings_back);
        back.setImageTintList(android.content.res.ColorStateList.valueOf(activity.textColor()));
        back.setScaleType(ImageView.ScaleType.CENTER); back.setContentDescription("返回");
        activity.setTapClickListener(back, v -> dialog.dismiss()); bar.addView(back, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(56)));
        var heading = text(title, 20); heading.setTypeface(null, Typeface.BOLD); bar.addView(heading); root.addView(bar); return root;
    }

    /**
     * Window settings are applied after show so they act on the live window: it fills the screen,
     * and the keyboard starts hidden and resizes the content when it opens.
     */
    private void showPage(Dialog dialog, LinearLayout root) {
        dialog.setContentView(root); dialog.show(); Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(activity.surfaceColor()));
        window.setLayout(-1, -1); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Styling runs after show because an AlertDialog's buttons exist only once it is shown.
     * Callers that replace a button listener also do it after this call.
     */
    private void showAlert(AlertDialog dialog) {
        dialog.show();
        activity.styleDialog(dialog);
        activity.attachDialogButtonHaptics(dialog);
    }

    /**
     * Draws one battery icon centred in its bounds. With displayCellBounds it is the large editor
     * preview on a light or dark tile. Otherwise it is a small icon tinted with the activity text
     * color.
     */
    static final class PreviewView extends View {
        private final Rect bounds = new Rect();
        private final boolean dark;
        private final boolean displayCellBounds;
        BatteryIconPack pack = BatteryIconLibrary.defaultPack();
        /**
         * Preview inputs set directly by the editor: state uses the spinner positions, level is a
         * percent, and showNumbers is used only in editor mode.
         */
        private int state; private int level = 82; private boolean showNumbers = true;

        PreviewView(Context context, boolean dark, boolean displayCellBounds) {
            super(context);
            this.dark = dark;
            this.displayCellBounds = displayCellBounds;
        }

        /**
         * Editor-style preview with a fixed pack and charging state.
         */
        PreviewView(Context context, BatteryIconPack pack, boolean dark, int state) {
            this(context, dark, true); this.pack = pack; this.state = state;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (displayCellBounds) {
                canvas.drawColor(dark ? 0xff202124 : 0xfff4f5f6);
            }
            // The module config is loaded on every draw, so list and row previews follow the
            // current status-bar settings for text, scale, offsets and hollow style.
            var config = ModuleConfig.load(getContext());
            int color = displayCellBounds ? (dark ? Color.WHITE : Color.BLACK)
                    : ((MainActivity) getContext()).textColor();
            // Outline contrasts with the perceived brightness of the icon color
            double luminance = Color.red(color) * 0.299 + Color.green(color) * 0.587
                    + Color.blue(color) * 0.114;
            // Pure white has a luminance of 255, which gives a black outline. Pure black has 0,
            // which gives a white outline.
            int outline = luminance >= 127.5 ? 0xff000000 : 0xffffffff;
            float density = getResources().getDisplayMetrics().density;
            // Target height is 44dp for editor previews and 22dp for list previews. Width comes
            // from the painter for that height, and charging may change it.
            int height = Math.round((displayCellBounds ? 44 : 22) * density);
            int width = BatteryIconPainter.measureWidth(pack, height, state > 0);
            // Scales height down to fit the view width less 8dp, then measures again. For example,
            // a 120px-wide icon at 88px high in 100px of room gives height 73. The max with 1
            // keeps the height positive.
            if (width > getWidth() - 8 * density) {
                height = Math.max(1, (int) (height * (getWidth() - 8 * density) / (float) width));
                width = BatteryIconPainter.measureWidth(pack, height, state > 0);
            }
            int top = (getHeight() - height) / 2;
            int left = (getWidth() - width) / 2;
            bounds.set(left, top, left + width, top + height);
            // State 1 or more passes the plugged-in flag, 2 or more passes charging, and exactly 3
            // passes fast charging. Number display follows the editor switch here and the module
            // setting elsewhere.
            BatteryIconPainter.draw(pack, canvas, bounds, level, state > 0,
                    state > 1, state == 3, color, outline, displayCellBounds
                            ? showNumbers : config.batteryLevelTextEnabled,
                    config.batteryInnerTextScalePercent / 100F,
                    SettingsStore.positionOffsetTenthDpToPx(getContext(),
                            config.batteryIconYOffsetTenthDp),
                    SettingsStore.positionOffsetTenthDpToPx(getContext(),
                            config.batteryBoltYOffsetTenthDp),
                    config.batteryHollowEnabled,
                    config.batteryHollowFillFollowsLevel);
        }
    }

    /**
     * Shows one layer's vector on a light top half and a dark bottom half, or a centred message
     * when no vector is set.
     */
    private static final class LayerPreviewView extends View {
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private RingerVectorXml vector;
        private String message;

        LayerPreviewView(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float density = getResources().getDisplayMetrics().density;
            // Each half is half the view height. The loop draws the top (row 0, black on light)
            // and then the bottom (row 1, white on dark).
            float height = getHeight() / 2f;
            for (int row = 0; row < 2; row++) {
                paint.setStyle(android.graphics.Paint.Style.FILL);
                paint.setColor(row == 0 ? 0xfff4f5f6 : 0xff202124);
                canvas.drawRect(0, row * height, getWidth(), (row + 1) * height, paint);
                int color = row == 0 ? Color.BLACK : Color.WHITE;
                if (vector != null) {
                    // Fits the vector's viewport into the half with 4dp on each side, keeping its
                    // aspect ratio, and centres it.
                    float scale = Math.min((getWidth() - 8 * density) / vector.getViewportWidth(),
                            (height - 8 * density) / vector.getViewportHeight());
                    // Saving and restoring to the same count undoes this half's translate and
                    // scale before the next half is drawn.
                    int save = canvas.save();
                    canvas.translate((getWidth() - vector.getViewportWidth() * scale) / 2f,
                            row * height + (height - vector.getViewportHeight() * scale) / 2f);
                    canvas.scale(scale, scale);
                    vector.drawRaw(canvas, paint, color);
                    canvas.restoreToCount(save);
                } else if (message != null) {
                    paint.setColor(color);
                    paint.setStyle(android.graphics.Paint.Style.FILL);
                    paint.setTextAlign(android.graphics.Paint.Align.CENTER);
                    paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
                    float textWidth = paint.measureText(message);
                    // Shrinks the text size in proportion when the message is wider than the view
                    // less 4dp, so the text fits on one line.
                    if (textWidth > getWidth() - 4 * density) {
                        paint.setTextSize(paint.getTextSize() * (getWidth() - 4 * density)
                                / textWidth);
                    }
                    // Subtracting the average of ascent and descent centres the text on the half's
                    // middle, not its baseline.
                    canvas.drawText(message, getWidth() / 2f, row * height + height / 2f
                            - (paint.ascent() + paint.descent()) / 2f, paint);
                }
            }
        }
    }

    /**
     * Stacks a slider and a value bubble over it. When not focused, a read-only display shows the
     * slider value over a transparent text field. When focused, the field shows and edits its own
     * text.
     */
    private static final class SliderValueView extends FrameLayout {
        private final SeekBar slider;
        private final EditText value;
        private final TextView display;
        private final float factor;

        SliderValueView(MainActivity activity, SeekBar slider, EditText value, float factor) {
            super(activity);
            this.slider = slider;
            this.value = value;
            this.factor = factor;
            // Because the frame can take focus ahead of its children, requesting focus here pulls
            // it out of the text field, ending edit mode.
            setFocusableInTouchMode(true);
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
            slider.setSplitTrack(false);
            slider.setMinHeight(activity.dp(4));
            slider.setMaxHeight(activity.dp(4));
            var thumb = activity.roundRect(activity.primaryColor(), 8);
            thumb.setSize(activity.dp(16), activity.dp(16));
            slider.setThumb(thumb);
            slider.setThumbOffset(activity.dp(8));
            // The slider sits at the bottom. The bubble and display sit at the top and are moved
            // sideways by positionValue.
            addView(slider, new LayoutParams(-1, activity.dp(48), Gravity.BOTTOM));
            value.setTextSize(12);
            // Transparent text hides the field's own digits while the display shows the formatted
            // value, and focus turns them back on.
            value.setTextColor(Color.TRANSPARENT);
            value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            value.setGravity(Gravity.CENTER);
            value.setMinHeight(0);
            value.setMinWidth(0);
            value.setIncludeFontPadding(false);
            value.setPadding(activity.dp(4), 0, activity.dp(4), 0);
            value.setHint("");
            value.setBackground(activity.roundRect(activity.primaryContainerColor(), 16));
            value.setCursorVisible(false);
            addView(value, new LayoutParams(activity.dp(64), activity.dp(40)));
            display = new TextView(activity);
            display.setTextSize(12);
            display.setTextColor(activity.primaryColor());
            display.setTypeface(value.getTypeface());
            display.setGravity(Gravity.CENTER);
            display.setIncludeFontPadding(false);
            display.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(display, new LayoutParams(activity.dp(64), activity.dp(40)));
            // Switching focus swaps which view shows the number. On losing focus the bubble snaps
            // back over the thumb, since it is not moved while focused.
            value.setOnFocusChangeListener((view, focused) -> {
                var background = activity.roundRect(focused ? activity.surfaceColor()
                        : activity.primaryContainerColor(), 16);
                if (focused) background.setStroke(activity.dp(1), activity.primaryColor());
                value.setBackground(background);
                value.setTextColor(focused ? activity.primaryColor() : Color.TRANSPARENT);
                display.setVisibility(focused ? View.INVISIBLE : View.VISIBLE);
                value.setCursorVisible(focused);
                if (!focused) positionValue();
            });
            // Done leaves edit mode by moving focus to the frame and closing the keyboard. Other
            // actions keep the default handling.
            value.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_DONE) return false;
                requestFocus();
                activity.getSystemService(InputMethodManager.class)
                        .hideSoftInputFromWindow(value.getWindowToken(), 0);
                return true;
            });
        }

        /**
         * The bubble position depends on the slider's laid-out left edge and width, so it is
         * recalculated after each layout.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            positionValue();
        }

        /**
         * Updates the display text from progress and factor, then slides the bubble and display
         * over the thumb.
         */
        void positionValue() {
            display.setText(BigDecimal.valueOf(slider.getProgress())
                    .divide(BigDecimal.valueOf((int) factor)).stripTrailingZeros().toPlainString());
            // Text still updates while focused, but the bubble stays put so it does not move under
            // the user's cursor while typing.
            if (value.hasFocus()) return;
            // ratio is how far progress sits between min and max. For min -120, max 120 and
            // progress 0 it is 0.5, the middle of the track.
            float ratio = (slider.getProgress() - slider.getMin())
                    / (float) (slider.getMax() - slider.getMin());
            // Flips the ratio for right-to-left layouts, where the slider fills from the right.
            if (slider.getLayoutDirection() == LAYOUT_DIRECTION_RTL) ratio = 1f - ratio;
            // Finds the thumb centre in frame coordinates within the padded track area of the
            // slider.
            float center = slider.getLeft() + slider.getPaddingLeft()
                    + ratio * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
            float margin = 2f * getResources().getDisplayMetrics().density;
            // Clamps the bubble so it stays 2dp inside the frame at both ends rather than centring
            // past an edge.
            float x = Math.max(margin, Math.min(getWidth() - value.getWidth() - margin,
                    center - value.getWidth() / 2f));
            // Translation is measured from each view's layout position, which is why the value is
            // offset by its left edge.
            value.setTranslationX(x - value.getLeft());
            display.setTranslationX(x - display.getLeft());
        }
    }

    /**
     * JSON keys for the five layers, in the order used by the tile labels, the base vectors array
     * and the clearable index check.
     */
    private static final String[] XML_KEYS = {
            "shellXml", "fillXml", "backgroundXml", "chargingXml", "quickChargingXml"
    };
    /**
     * Stored fill-direction values, indexed by the direction spinner's position, so their order
     * must match its labels.
     */
    private static final String[] DIRECTIONS = {
            "left_to_right", "right_to_left", "bottom_to_top", "top_to_bottom"
    };
}
