/*
 * Adds a settings row for each ringer icon target and opens a full-screen page for managing that
 * target's library of vector icons. On that page the user can select, rename, delete or edit an
 * icon in `VectorDrawableEditor`, download one from the online catalogue, or copy a prompt
 * template. Each editor instance holds a `RingerIconLibrary` value loaded from preferences. Every
 * change builds a new library value and passes it to `persist`, which stores the encoded form,
 * notifies settings, redraws the list and runs the row's refresh callback. The built-in icon is
 * shown as a row with a null entry, and its id is the empty string, both as the selected value and
 * in comparisons.
 */
package com.example.flymestatusbarsizer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.statusbar.RingerIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.RingerIconVectorHooks;
import com.example.flymestatusbarsizer.feature.statusbar.RingerVectorXml;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Each editor is created fresh when a settings row is tapped, so its library snapshot matches
 * preferences at that moment and changes only through `persist`.
 */
public final class RingerIconLibraryEditor {

    private final MainActivity activity;
    /**
     * Chooses which preference key, title, built-in XML, online type and preview the page works
     * with.
     */
    private final RingerIconLibrary.Target target;
    /**
     * The settings row's refresh runnable, run after every persisted change so the row's label and
     * preview follow the library.
     */
    private final Runnable onChanged;

    /**
     * Replaced as a whole on each change and never edited in place; the lambdas below read it when
     * they fire, not when they were built.
     */
    private RingerIconLibrary library;
    /**
     * Assigned in `show` before the first `renderList`; `renderList` clears it and fills it again.
     */
    private LinearLayout list;

    private RingerIconLibraryEditor(MainActivity activity, RingerIconLibrary.Target target, Runnable onChanged) {
        this.activity = activity;
        this.target = target;
        this.onChanged = onChanged;
        library = RingerIconLibrary.load(activity.prefs(), target);
    }

    /**
     * One row per `Target` constant, in the enum's declaration order.
     */
    public static void addSettingsRows(MainActivity activity, LinearLayout container) {
        for (RingerIconLibrary.Target target : RingerIconLibrary.Target.values()) {
            addSettingsRow(activity, container, target);
        }
    }

    public static void addSettingsRow(MainActivity activity, LinearLayout container, RingerIconLibrary.Target target) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(activity.dp(56));
        TextView label = new TextView(activity);
        label.setText(target.title);
        label.setTextColor(activity.textColor());
        label.setTextSize(15);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView preview = new ImageView(activity);
        row.addView(preview, new LinearLayout.LayoutParams(activity.dp(36), activity.dp(36)));
        TextView value = new TextView(activity);
        value.setTextColor(activity.subtextColor());
        value.setTextSize(13);
        value.setMaxWidth(activity.dp(140));
        value.setMaxLines(2);
        row.addView(value);
        // Reloads the library from preferences on every run rather than capturing it, so after the
        // editor persists a change this sees the stored value.
        Runnable refresh = () -> {
            RingerIconLibrary library = RingerIconLibrary.load(activity.prefs(), target);
            RingerIconLibrary.Entry selected = library.selectedEntry();
            // With no selected entry, the row shows the built-in label; otherwise it shows the
            // entry name followed by a chevron.
            value.setText(selected == null ? "内置矢量图标  ›" : selected.name() + "  ›");
            android.graphics.drawable.Drawable drawable = RingerIconVectorHooks.builtInPreview(activity, target);
            // Starts from the built-in preview and swaps in the selected vector only when one
            // parsed. If building the drawable throws `IllegalArgumentException`, the built-in
            // preview stays and the label falls back to the built-in text.
            if (selected != null && selected.vector() != null) {
                try {
                    drawable = selected.vector().newDrawable(activity);
                } catch (IllegalArgumentException ignored) {
                    value.setText("内置矢量图标  ›");
                }
            }
            preview.setImageDrawable(drawable);
            preview.setImageTintList(ColorStateList.valueOf(activity.textColor()));
        };
        refresh.run();
        // `refresh` becomes the editor's `onChanged`, tying the page's edits back to this row.
        activity.setTapClickListener(row, view -> new RingerIconLibraryEditor(activity, target, refresh).show());
        container.addView(row);
    }

    /**
     * Builds the page: a header, the online-library entry, then a scrolling list with a floating
     * add button laid over its bottom-right corner.
     */
    private void show() {
        Dialog dialog = new Dialog(activity);
        LinearLayout page = page(dialog, target.title + "库");
        OnlineIconLibraryDialog.addEntry(activity, page, this::showOnlineLibrary);

        FrameLayout body = new FrameLayout(activity);
        ScrollView scrollView = new ScrollView(activity);
        list = column();
        // The 88dp bottom padding is larger than the 56dp button plus its 20dp margin (76dp), so
        // the last row can scroll clear of the button.
        list.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(88));
        scrollView.addView(list);
        body.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        // Adding starts the editor from the target's built-in XML, the same path as "copy and
        // edit" on the built-in row.
        TextView add = button("＋", () -> edit(null));
        add.setTextSize(30);
        add.setContentDescription("新增图标");
        FrameLayout.LayoutParams addParams = new FrameLayout.LayoutParams(activity.dp(56), activity.dp(56), Gravity.BOTTOM | Gravity.END);
        addParams.setMargins(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20));
        body.addView(add, addParams);
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        renderList();
        showPage(dialog, page);
    }

    /**
     * The built-in row always comes first, followed by the entries in stored order, which puts
     * newly saved or downloaded icons at the top.
     */
    private void renderList() {
        list.removeAllViews();
        addLibraryRow(null);
        for (RingerIconLibrary.Entry entry : library.entries) addLibraryRow(entry);
    }

    private void addLibraryRow(RingerIconLibrary.Entry entry) {
        // The null entry uses the empty id, so it appears selected when the library's selection is
        // empty, for example after the selected entry was deleted.
        String id = entry == null ? "" : entry.id();
        boolean selected = library.selected.equals(id);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(10), activity.dp(8), 0, activity.dp(8));
        row.setMinimumHeight(activity.dp(68));
        row.setBackground(activity.roundRect(selected ? activity.primaryContainerColor() : activity.surfaceSoftColor(), 8));

        ImageView image = new ImageView(activity);
        image.setImageDrawable(drawable(entry));
        image.setImageTintList(ColorStateList.valueOf(activity.textColor()));
        row.addView(image, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));

        TextView name = text(entry == null ? "内置矢量图标" : entry.name(), 15);
        name.setPadding(activity.dp(10), 0, activity.dp(8), 0);
        // An entry whose vector is null gets a second line telling the user its code needs
        // changing. The placeholder icon for this case comes from `drawable`.
        if (entry != null && entry.vector() == null) name.setText(entry.name() + "\n代码需要修改");
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (selected) {
            TextView check = text("✓", 20);
            check.setTextColor(activity.primaryColor());
            check.setContentDescription("当前选用");
            row.addView(check, new LinearLayout.LayoutParams(activity.dp(28), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Tapping an entry that has no parsed vector opens the editor instead of selecting it, so
        // such an entry cannot become the selection from here.
        activity.setTapClickListener(row, view -> {
            if (entry != null && entry.vector() == null) {
                edit(entry);
                return;
            }
            // Selecting keeps the same entries and changes only the selected id; for the built-in
            // row that id is empty.
            persist(new RingerIconLibrary(library.entries, id));
        });
        // Entries whose id starts with `builtin:` get no overflow menu, so they cannot be renamed
        // or deleted here. They get end padding instead to make up for the missing 48dp button.
        if (entry != null && !entry.id().startsWith("builtin:")) {
            TextView more = text("⋮", 24);
            more.setGravity(Gravity.CENTER);
            more.setContentDescription(entry.name() + "，更多操作");
            activity.setTapClickListener(more, view -> showMenu(entry));
            row.addView(more, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        } else if (entry == null) {
            TextView more = text("⋮", 24);
            more.setGravity(Gravity.CENTER);
            more.setContentDescription("内置矢量图标，更多操作");
            activity.setTapClickListener(more, view -> showBuiltInMenu());
            row.addView(more, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        } else {
            row.setPadding(activity.dp(10), activity.dp(8), activity.dp(16), activity.dp(8));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = activity.dp(8);
        list.addView(row, params);
    }

    /**
     * The item index picks the action: 0 renames, 1 edits, and anything else deletes.
     */
    private void showMenu(RingerIconLibrary.Entry entry) {
        showAlert(new AlertDialog.Builder(activity)
            .setTitle(entry.name())
            .setItems(new String[]{"重命名", "编辑图标", "删除"}, (dialog, which) -> {
                if (which == 0) rename(entry);
                else if (which == 1) edit(entry);
                else {
                    // Removes by id rather than by object, and resets the selection to empty when
                    // the deleted entry was the selected one.
                    Runnable delete = () -> {
                        ArrayList<RingerIconLibrary.Entry> entries = new ArrayList<>(library.entries);
                        entries.removeIf(value -> value.id().equals(entry.id()));
                        persist(new RingerIconLibrary(entries, library.selected.equals(entry.id()) ? "" : library.selected));
                    };
                    // Only deleting the icon currently in use asks for confirmation; other
                    // deletions happen at once.
                    if (library.selected.equals(entry.id())) {
                        showAlert(new AlertDialog.Builder(activity)
                            .setTitle("删除图标？")
                            .setMessage("该图标正在使用，删除后恢复内置矢量图标。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除", (confirmDialog, confirmWhich) -> delete.run())
                            .create());
                    } else delete.run();
                }
            })
            .create());
    }

    /**
     * The built-in icon has a single action, which opens the editor on its XML as a new icon.
     */
    private void showBuiltInMenu() {
        showAlert(new AlertDialog.Builder(activity)
            .setTitle("内置矢量图标")
            .setItems(new String[]{"复制并编辑"}, (dialog, which) -> edit(null))
            .create());
    }

    /**
     * Shows a one-field dialog that keeps the entry's id, XML, vector and error and replaces only
     * its name.
     */
    private void rename(RingerIconLibrary.Entry entry) {
        EditText name = input("名称", false);
        name.setText(entry.name());
        LinearLayout body = column();
        body.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
        body.addView(name);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("重命名")
            .setView(body)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .create();
        // The positive button is fetched only after `show`, because `AlertDialog` creates its
        // buttons then. Setting the listener directly stops the automatic dismiss, so an invalid
        // name keeps the dialog open.
        showAlert(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = name.getText().toString().trim();
            // Passing the entry's own id lets the user keep the current name without it counting
            // as a duplicate.
            if (!validateName(name, value, entry.id())) return;
            ArrayList<RingerIconLibrary.Entry> entries = new ArrayList<>(library.entries);
            // The entry is located with `indexOf`, so it must still be an element of the current
            // `library.entries`.
            entries.set(entries.indexOf(entry), new RingerIconLibrary.Entry(entry.id(), value, entry.xml(), entry.vector(), entry.error()));
            persist(new RingerIconLibrary(entries, library.selected));
            dialog.dismiss();
        });
    }

    /**
     * The editor starts from the built-in XML for a new icon, or from the entry's XML. When the
     * user saves, it hands back the XML, the parsed vector and a runnable, and the save dialog
     * runs that runnable after storing.
     */
    private void edit(RingerIconLibrary.Entry entry) {
        new VectorDrawableEditor(activity).show(
            entry == null ? RingerIconLibrary.builtInXml(target) : entry.xml(),
            entry == null ? "新增图标" : entry.name(),
            (xml, vector, saved) -> showSaveDialog(entry, xml, vector, saved),
            this::copyAiPrompt);
    }

    /**
     * Asks for a name and, when editing an existing entry, whether to save a copy or replace the
     * original. A new icon is always added under a fresh random UUID.
     */
    private void showSaveDialog(RingerIconLibrary.Entry entry, String xml, RingerVectorXml vector, Runnable saved) {
        LinearLayout body = column();
        body.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
        EditText name = input("图标名称", false);
        body.addView(name);
        RadioGroup mode = new RadioGroup(activity);
        mode.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton saveAs = new RadioButton(activity);
        saveAs.setId(View.generateViewId());
        saveAs.setText("另存新图标");
        saveAs.setTextColor(activity.textColor());
        RadioButton replace = new RadioButton(activity);
        replace.setId(View.generateViewId());
        replace.setText("替换原图标");
        replace.setTextColor(activity.textColor());
        if (entry != null) {
            mode.addView(saveAs);
            mode.addView(replace);
            mode.check(saveAs.getId());
            body.addView(mode);
            // The default copy name is made unique, for example "X 副本", or "X 副本 2" if that name
            // is already taken. Switching to replace restores the original name, and switching
            // back restores the copy name and clears any error.
            String copyName = uniqueName(entry.name() + " 副本");
            name.setText(copyName);
            mode.setOnCheckedChangeListener((group, checkedId) -> {
                name.setText(checkedId == replace.getId() ? entry.name() : copyName);
                name.setError(null);
            });
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("保存图标")
            .setView(body)
            .setNegativeButton("取消", null)
            .setNeutralButton("保存到库", null)
            .setPositiveButton("保存并使用", null)
            .create();
        showAlert(dialog);
        // Neutral button only saves; positive button also selects the saved icon.
        for (boolean useAsSelected : new boolean[]{false, true}) {
            // Both buttons share one listener that differs only in `useAsSelected`. Each button is
            // fetched after `show`, so a failed check leaves the dialog open.
            dialog.getButton(useAsSelected ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                boolean replaceEntry = entry != null && mode.getCheckedRadioButtonId() == replace.getId();
                String value = name.getText().toString().trim();
                // In save-as mode the own id is empty, so any existing entry with the same name
                // counts as a clash; in replace mode the entry may keep its own name.
                if (!validateName(name, value, replaceEntry ? entry.id() : "")) return;
                String id = replaceEntry ? entry.id() : UUID.randomUUID().toString();
                // The stored error is cleared because the editor has just produced a parsed
                // vector.
                RingerIconLibrary.Entry updated = new RingerIconLibrary.Entry(id, value, xml, vector, null);
                ArrayList<RingerIconLibrary.Entry> entries = new ArrayList<>(library.entries);
                if (replaceEntry) entries.set(entries.indexOf(entry), updated);
                else entries.add(0, updated);
                // "Save to library" keeps the current selection, while "save and use" selects the
                // new or replaced id.
                persist(new RingerIconLibrary(entries, useAsSelected ? id : library.selected));
                dialog.dismiss();
                // Runs after `persist` and `dismiss`, so the editor's callback sees the library
                // already stored.
                saved.run();
                activity.showToast(useAsSelected ? "已保存并选用" : "已保存到图标库");
            });
        }
    }

    private void copyAiPrompt() {
        // A template with two placeholders, filled with the target title as an example description
        // and with the target's built-in XML as the template body.
        String prompt = """
            请基于下面的 Android Vector XML 模板，修改出一个图标。
            图标图案描述：【在此输入图案描述，例如：%s】

            请优先只修改 pathData；如果图案由多个部分组成，可以增加 path，但保留 vector 根标签、尺寸和视口设置。
            只输出最终的纯 XML 代码，不要 Markdown、代码块标记、前缀、后缀或解释文字。
            图形用于状态栏单色显示，不要额外预留安全留白。保持宽高比等比放大并居中，让图形较长方向铺满 24×24 视口，外沿到达坐标 0 和 24，不要缩成 18×18 或强行拉伸变形。若有描边，以描边外沿为边界，不得超出视口。
            请以当前内置图标 XML 为结构和尺寸参考，根据目标图案重新调整路径坐标，充分利用整个视口。
            不要使用 SVG、动画、渐变、@color/、?attr/ 或其他外部资源引用。

            模板：
            %s""".formatted(target.title, RingerIconLibrary.builtInXml(target));
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Android Vector XML 提示词", prompt));
            activity.showToast("AI 提示词已复制");
        }
    }

    /**
     * Sets an error on the field and focuses it for an empty name or a clashing name; returns true
     * only when both checks pass.
     */
    private boolean validateName(EditText input, String value, String ownId) {
        if (value.isEmpty()) {
            input.setError("请输入图标名称");
            input.requestFocus();
            return false;
        }
        if (nameExists(value, ownId)) {
            input.setError("同名图标已存在，请换一个名称");
            input.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The built-in label is reserved. Otherwise a clash is an exact, case-sensitive match with any
     * entry whose id differs from `ownId`.
     */
    private boolean nameExists(String value, String ownId) {
        return value.equals("内置矢量图标")
            || library.entries.stream().anyMatch(entry -> !entry.id().equals(ownId) && entry.name().equals(value));
    }

    /**
     * The field is assigned first because `renderList` and later lambdas read `library`. `apply`
     * writes to preferences asynchronously, while the in-memory value and the UI update at once.
     */
    private void persist(RingerIconLibrary value) {
        library = value;
        activity.prefs().edit().putString(RingerIconLibrary.key(target), library.encode()).apply();
        SettingsStore.notifyChanged(activity);
        renderList();
        onChanged.run();
    }

    /**
     * Uploads offer every entry except those whose id starts with `builtin:`. A download is stored
     * under the id `online:` plus the icon id and keeps the current selection.
     */
    private void showOnlineLibrary() {
        OnlineIconLibraryDialog.show(activity, target.onlineType, "在线" + target.title,
                () -> library.entries.stream()
                        .filter(entry -> !entry.id().startsWith("builtin:"))
                        .map(entry -> new OnlineIconLibraryDialog.UploadData(entry.name(), entry.xml()))
                        .toList(),
                icon -> {
                    // A second download of the same online icon is refused by throwing, and the
                    // dialog receives the message.
                    if (library.entries.stream().anyMatch(entry -> entry.id().equals("online:" + icon.id())))
                        throw new IllegalArgumentException("该图标已经下载");
                    RingerVectorXml vector = RingerVectorXml.parse(icon.payload());
                    // The downloaded name is made unique against the library, so downloading two
                    // icons with the same name keeps both.
                    String name = uniqueName(icon.name());
                    ArrayList<RingerIconLibrary.Entry> entries = new ArrayList<>(library.entries);
                    entries.add(0,
                            new RingerIconLibrary.Entry("online:" + icon.id(), name, icon.payload(), vector, null));
                    persist(new RingerIconLibrary(entries, library.selected));
                    return "已下载到本地图标库";
                });
    }

    /**
     * Appends a counter starting at 2. For example, if "A" exists it tries "A 2", then "A 3", and
     * so on until `nameExists` returns false.
     */
    private String uniqueName(String preferred) {
        String name = preferred;
        int index = 2;
        while (nameExists(name, "")) name = preferred + " " + index++;
        return name;
    }

    /**
     * Picks the list thumbnail. A null entry gets the built-in preview, an unparsed entry gets the
     * generic tune icon, and a vector that fails to build falls back to the built-in preview.
     */
    private android.graphics.drawable.Drawable drawable(RingerIconLibrary.Entry entry) {
        if (entry == null) return RingerIconVectorHooks.builtInPreview(activity, target);
        if (entry.vector() == null) return activity.getDrawable(R.drawable.ic_settings_tune);
        try {
            return entry.vector().newDrawable(activity);
        } catch (IllegalArgumentException ignored) {
            return RingerIconVectorHooks.builtInPreview(activity, target);
        }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(activity.textColor());
        return view;
    }

    /**
     * A tappable text view with a fixed 48dp minimum height and the primary container background.
     */
    private TextView button(String value, Runnable action) {
        TextView view = text(value, 14);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(activity.dp(48));
        view.setBackground(activity.roundRect(activity.primaryContainerColor(), 8));
        view.setTextColor(activity.primaryColor());
        activity.setTapClickListener(view, ignored -> action.run());
        return view;
    }

    private EditText input(String hint, boolean multiLine) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setTextColor(activity.textColor());
        input.setHintTextColor(activity.subtextColor());
        input.setSingleLine(!multiLine);
        // Text input with suggestions turned off; the multi-line flag is added only when asked
        // for.
        input.setInputType(InputType.TYPE_CLASS_TEXT | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0) | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return input;
    }

    /**
     * `requestWindowFeature` must run before `setContentView` in `showPage`, which is why it is
     * called here while the page is built. The back arrow only dismisses the dialog.
     */
    private LinearLayout page(Dialog dialog, String title) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout page = column();
        page.setFitsSystemWindows(true);
        page.setBackgroundColor(activity.surfaceColor());
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(activity);
        back.setImageResource(R.drawable.ic_settings_back);
        back.setImageTintList(ColorStateList.valueOf(activity.textColor()));
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setContentDescription("返回");
        activity.setTapClickListener(back, view -> dialog.dismiss());
        header.addView(back, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(56)));
        TextView heading = text(title, 20);
        heading.setTypeface(null, Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(header);
        return page;
    }

    /**
     * The window is configured after `show` so the dialog fills the screen with the surface
     * colour. The soft keyboard starts hidden, and the layout resizes when it appears.
     */
    private void showPage(Dialog dialog, LinearLayout page) {
        dialog.setContentView(page);
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(activity.surfaceColor()));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Styling and haptics are applied after `show` because the dialog's buttons do not exist
     * before then.
     */
    private void showAlert(AlertDialog dialog) {
        dialog.show();
        activity.styleDialog(dialog);
        activity.attachDialogButtonHaptics(dialog);
    }
}
