/*
 * Builds the settings screens for choosing, creating, renaming, deleting, downloading and editing
 * Bluetooth status-bar icon packs. `addSettingsRows` places an entry row on the main settings
 * page. The row opens an editor instance that holds the loaded `BluetoothIconLibrary` in memory.
 * Every change goes through `persist`, which stores the encoded library in preferences, notifies
 * listeners and redraws whichever lists are open. Full-screen pages come from `page` plus
 * `showPage`, and small prompts from `showAlert`. The per-pack page keeps its target in
 * `editingPack`, `stateList` and `enablePack` only while that dialog is open.
 */
package com.example.flymestatusbarsizer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.statusbar.BluetoothIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.BluetoothIconState;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Each instance lives as long as the dialogs it opened. Its `library` field is replaced, never
 * mutated, on each save.
 */
public final class BluetoothIconLibraryEditor {
    private final MainActivity activity;
    /**
     * Run at the end of every `persist`; the settings row passes its refresh here so its preview
     * follows edits.
     */
    private final Runnable onChanged;
    private BluetoothIconLibrary library;
    /**
     * Set once the pack list page is built; `persist` redraws it whenever it is non-null.
     */
    private LinearLayout packList;
    private LinearLayout stateList;
    /**
     * Id of the pack whose state page is open, or null when none is; `renderStates` looks the pack
     * up by this id on every redraw.
     */
    private String editingPack;
    private TextView enablePack;

    private BluetoothIconLibraryEditor(MainActivity activity, Runnable onChanged) {
        this.activity = activity;
        this.onChanged = onChanged;
        // Loads the current library from preferences, so an editor always starts from what was
        // last saved rather than from another editor's state.
        library = BluetoothIconLibrary.load(activity.prefs(), activity);
    }

    /**
     * Adds one tappable row showing the selected pack's connected-state icon and name; tapping it
     * opens a fresh editor.
     */
    public static void addSettingsRows(MainActivity activity, LinearLayout root) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(activity.dp(56));
        TextView text = new TextView(activity);
        text.setText("\u84dd\u7259\u56fe\u6807\u5305");
        text.setTextColor(activity.textColor());
        text.setTextSize(15);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView preview = new ImageView(activity);
        row.addView(preview, new LinearLayout.LayoutParams(activity.dp(36), activity.dp(36)));
        TextView detail = new TextView(activity);
        detail.setTextColor(activity.subtextColor());
        detail.setTextSize(13);
        detail.setMaxWidth(activity.dp(140));
        detail.setMaxLines(1);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(detail);
        TextView chevron = new TextView(activity);
        chevron.setText("\u203a");
        chevron.setTextColor(activity.subtextColor());
        chevron.setTextSize(25);
        row.addView(chevron, new LinearLayout.LayoutParams(activity.dp(28), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Reloads from preferences instead of reading an editor's field, because the row outlives
        // each editor and only sees what has been saved.
        Runnable refresh = () -> {
            BluetoothIconLibrary value = BluetoothIconLibrary.load(activity.prefs(), activity);
            preview.setImageDrawable(value.newDrawable(activity, BluetoothIconState.CONNECTED));
            preview.setImageTintList(ColorStateList.valueOf(activity.textColor()));
            detail.setText(value.selectedPack().name());
        };
        // Run once immediately so the row shows the saved state before any edit happens.
        refresh.run();
        activity.setTapClickListener(row, view ->
                new BluetoothIconLibraryEditor(activity, refresh).show());
        root.addView(row);
    }

    /**
     * Lets other screens start the add-pack flow without the list page. It copies the icons of the
     * default library's selected pack under a new id and hands the saved pack to `onCreated`.
     */
    public static void createPack(MainActivity activity, Consumer<BluetoothIconLibrary.Pack> onCreated) {
        new BluetoothIconLibraryEditor(activity, () -> {})
                .namePack(BluetoothIconLibrary.defaults().selectedPack(), true, onCreated);
    }

    private void show() {
        Dialog dialog = new Dialog(activity);
        LinearLayout page = page(dialog, "\u84dd\u7259\u56fe\u6807\u5305");
        // The entry's callback opens the online library against this editor's in-memory packs.
        OnlineIconLibraryDialog.addEntry(activity, page, this::showOnlineLibrary);
        // A new pack starts from the default library's selected pack's icons. Its edit page opens
        // as soon as the name is saved.
        page.addView(button("\u6dfb\u52a0\u56fe\u6807\u5305", () -> namePack(
                BluetoothIconLibrary.defaults().selectedPack(), true, this::showPack)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48)));
        ScrollView scroll = new ScrollView(activity);
        packList = column();
        packList.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(24));
        renderPacks();
        scroll.addView(packList);
        page.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        showPage(dialog, page);
    }

    /**
     * The first lambda supplies uploadable data: every non-built-in pack with its online encoding.
     * The second handles one downloaded item and returns the text for the result message.
     */
    private void showOnlineLibrary() {
        OnlineIconLibraryDialog.show(activity, "bluetooth", "\u5728\u7ebf\u84dd\u7259\u56fe\u6807\u5305", () -> library.packs().stream()
                        .filter(pack -> !pack.builtIn())
                        .map(pack -> new OnlineIconLibraryDialog.UploadData(
                                pack.name(), pack.encodeOnline()))
                        .toList(),
                item -> {
                    // Prefixing with "online:" keeps downloaded ids apart from local UUID ids and
                    // makes the same item map to the same id on a second download.
                    String id = "online:" + item.id();
                    // A second download of the same item is rejected by throwing, before anything
                    // is parsed or stored.
                    if (library.packs().stream().anyMatch(pack -> pack.id().equals(id))) {
                        throw new IllegalArgumentException("\u8be5\u56fe\u6807\u5305\u5df2\u7ecf\u4e0b\u8f7d");
                    }
                    BluetoothIconLibrary.Pack pack = BluetoothIconLibrary.parseOnlinePack(
                            activity, id, uniqueName(item.name()), item.payload());
                    persist(library.withPack(pack));
                    return "\u5df2\u4e0b\u8f7d\u5230\u672c\u5730\u56fe\u6807\u5e93";
                });
    }

    /**
     * Rebuilds every row from scratch from the current `library`, so selection highlight, names
     * and the presence of packs always match the last persisted value.
     */
    private void renderPacks() {
        packList.removeAllViews();
        for (BluetoothIconLibrary.Pack pack : library.packs()) {
            // The selected pack gets the container background and a check-mark suffix on its name.
            boolean selected = library.selectedId().equals(pack.id());
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(8), activity.dp(6), 0, activity.dp(6));
            row.setBackground(activity.roundRect(selected
                    ? activity.primaryContainerColor() : activity.surfaceSoftColor(), 8));
            ImageView preview = previewImage(activity, pack.newDrawable(activity,
                    BluetoothIconState.CONNECTED));
            row.addView(preview, new LinearLayout.LayoutParams(activity.dp(44),
                    activity.dp(48)));
            row.addView(text(pack.name() + (selected ? "  \u2713" : ""), 15),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Tapping anywhere on the row makes that pack the selection. Persisting then redraws
            // this list.
            activity.setTapClickListener(row, view -> persist(library.withSelection(pack.id())));
            // Built-in packs have no edit link; they can only be viewed or copied from the
            // overflow menu.
            if (!pack.builtIn()) {
                TextView edit = text("\u7f16\u8f91", 14);
                edit.setGravity(Gravity.CENTER);
                edit.setTextColor(activity.primaryColor());
                edit.setContentDescription("\u7f16\u8f91" + pack.name());
                activity.setTapClickListener(edit, view -> showPack(pack));
                row.addView(edit, new LinearLayout.LayoutParams(activity.dp(56),
                        activity.dp(48)));
            }
            TextView more = text("\u22ee", 24);
            more.setGravity(Gravity.CENTER);
            more.setContentDescription(pack.name() + "\uff0c\u66f4\u591a\u64cd\u4f5c");
            activity.setTapClickListener(more, view -> menu(pack));
            row.addView(more, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = activity.dp(8);
            packList.addView(row, params);
        }
    }

    private void menu(BluetoothIconLibrary.Pack pack) {
        // Built-in packs get two actions and custom packs three. The switch below dispatches on
        // the label text itself, so each label here must stay identical to its case string.
        String[] labels = pack.builtIn() ? new String[]{"\u67e5\u770b", "\u590d\u5236\u5e76\u7f16\u8f91"}
                : new String[]{"\u590d\u5236\u5e76\u7f16\u8f91", "\u91cd\u547d\u540d", "\u5220\u9664"};
        showAlert(new AlertDialog.Builder(activity).setTitle(pack.name())
                .setItems(labels, (dialog, index) -> {
                    switch (labels[index]) {
                        case "\u67e5\u770b" -> showPack(pack);
                        // Copying always creates a new pack under a fresh id, then opens its edit
                        // page.
                        case "\u590d\u5236\u5e76\u7f16\u8f91" -> namePack(pack, true, this::showPack);
                        // Renaming keeps the id and icons; nothing more happens after saving.
                        case "\u91cd\u547d\u540d" -> namePack(pack, false, value -> {});
                        case "\u5220\u9664" -> {
                            // Deleting the pack currently in use asks for confirmation first;
                            // deleting any other pack happens at once.
                            if (library.selectedId().equals(pack.id())) {
                                showAlert(new AlertDialog.Builder(activity)
                                        .setTitle("\u5220\u9664\u56fe\u6807\u5305\uff1f")
                                        .setMessage("\u5220\u9664\u540e\u4f7f\u7528\u5185\u7f6e\u56fe\u6807\u5305\u3002")
                                        .setNegativeButton("\u53d6\u6d88", null)
                                        .setPositiveButton("\u5220\u9664", (confirm, which) ->
                                                persist(library.withoutPack(pack.id())))
                                        .create());
                            } else {
                                persist(library.withoutPack(pack.id()));
                            }
                        }
                    }
                }).create());
    }

    /**
     * Shared by create, copy and rename. `create` decides whether a new UUID is issued and whether
     * the suggested name is made unique.
     */
    private void namePack(BluetoothIconLibrary.Pack source, boolean create,
                          Consumer<BluetoothIconLibrary.Pack> onSaved) {
        EditText name = input("\u56fe\u6807\u5305\u540d\u79f0", false);
        // Suggested name: copying a built-in pack gives a fixed default name, copying a custom
        // pack appends a suffix to its name, and renaming keeps the current name.
        String suggested = create ? source.builtIn() ? "\u81ea\u5b9a\u4e49\u56fe\u6807\u5305" : source.name() + " \u526f\u672c"
                : source.name();
        name.setText(create ? uniqueName(suggested) : suggested);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(create ? "\u6dfb\u52a0\u56fe\u6807\u5305" : "\u91cd\u547d\u540d\u56fe\u6807\u5305")
                .setView(name)
                .setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u4fdd\u5b58", null)
                .create();
        // The dialog must be shown before `getButton` returns the button. Replacing its listener
        // afterwards stops the dialog from closing by itself, so validation errors leave it open.
        showAlert(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = name.getText().toString().trim();
            // Whitespace-only names are trimmed to empty and rejected with an inline error.
            if (value.isEmpty()) {
                name.setError("\u8bf7\u8f93\u5165\u56fe\u6807\u5305\u540d\u79f0");
                return;
            }
            String id = create ? UUID.randomUUID().toString() : source.id();
            // The pack's own id is excluded, so renaming a pack to its unchanged name passes. A
            // clash with any other pack's name is rejected.
            if (nameExists(value, id)) {
                name.setError("\u540c\u540d\u56fe\u6807\u5305\u5df2\u5b58\u5728");
                return;
            }
            BluetoothIconLibrary.Pack pack = new BluetoothIconLibrary.Pack(
                    id, value, source.icons());
            persist(library.withPack(pack));
            dialog.dismiss();
            onSaved.accept(pack);
        });
    }

    /**
     * True when some pack other than the one with `selfId` already uses exactly this name;
     * comparison is case-sensitive and exact.
     */
    private boolean nameExists(String value, String selfId) {
        return library.packs().stream().anyMatch(pack ->
                !pack.id().equals(selfId) && pack.name().equals(value));
    }

    // Appends " 2", " 3", ... until no pack has the name.
    private String uniqueName(String base) {
        // Each candidate is built from the original base, not the previous candidate. For example,
        // with "A" and "A 2" taken, base "A" yields "A 3", not "A 2 3".
        String name = base;
        int index = 2;
        while (nameExists(name, "")) name = base + " " + index++;
        return name;
    }

    /**
     * Opens the per-state page for one pack. The three fields set here let `persist` redraw this
     * page while it is open.
     */
    private void showPack(BluetoothIconLibrary.Pack source) {
        editingPack = source.id();
        Dialog dialog = new Dialog(activity);
        LinearLayout page = page(dialog, source.name());
        enablePack = text("", 14);
        enablePack.setGravity(Gravity.CENTER);
        enablePack.setTextColor(activity.primaryColor());
        activity.setTapClickListener(enablePack, view -> persist(library.withSelection(source.id())));
        ((LinearLayout) page.getChildAt(0)).addView(enablePack,
                new LinearLayout.LayoutParams(activity.dp(80), activity.dp(48)));
        ScrollView scroll = new ScrollView(activity);
        stateList = column();
        stateList.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(24));
        renderStates();
        scroll.addView(stateList);
        page.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Clearing these on dismiss stops later `persist` calls from redrawing a page that is no
        // longer shown.
        dialog.setOnDismissListener(value -> {
            stateList = null;
            editingPack = null;
            enablePack = null;
        });
        showPage(dialog, page);
    }

    /**
     * Reads the pack fresh by `editingPack` so icons and the enable button reflect the latest
     * save. The enable button is disabled while the pack is already selected.
     */
    private void renderStates() {
        stateList.removeAllViews();
        BluetoothIconLibrary.Pack pack = library.pack(editingPack);
        boolean selected = library.selectedId().equals(pack.id());
        enablePack.setText(selected ? "\u4f7f\u7528\u4e2d" : "\u542f\u7528");
        enablePack.setEnabled(!selected);
        // One row per `BluetoothIconState` value, each with its title and that state's preview.
        for (BluetoothIconState state : BluetoothIconState.values()) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(activity.dp(60));
            row.addView(text(state.title, 15),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(previewImage(activity, pack.newDrawable(activity, state)),
                    new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
            if (!pack.builtIn()) {
                TextView chevron = text("\u203a", 25);
                chevron.setGravity(Gravity.CENTER);
                row.addView(chevron, new LinearLayout.LayoutParams(activity.dp(28),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The vector editor opens on the icon captured when the row was drawn.
                activity.setTapClickListener(row, view -> new VectorDrawableEditor(activity).show(
                        pack.icons().get(state).xml(), pack.name() + " \u00b7 " + state.title,
                        (title, xml, onApplied) -> {
                            // Saving re-reads the pack from the current library by id before
                            // replacing one icon. This keeps icons saved for other states since
                            // the row was drawn.
                            persist(library.withPack(library.pack(pack.id()).withIcon(state,
                                    new BluetoothIconLibrary.Icon(title, xml))));
                            // Called only after persisting, so the editor sees the save as done
                            // once stored.
                            onApplied.run();
                            activity.showToast("\u5df2\u4fdd\u5b58");
                        }, null));
            }
            stateList.addView(row);
        }
    }

    /**
     * Styling and button haptics are applied after `show`, because the dialog's buttons and window
     * exist only once it is shown.
     */
    private void showAlert(AlertDialog dialog) {
        dialog.show();
        activity.styleDialog(dialog);
        activity.attachDialogButtonHaptics(dialog);
    }

    /**
     * Builds a preview tinted with the current text color. Animated drawables run only while the
     * view is attached to a window and stop when it is detached.
     */
    static ImageView previewImage(MainActivity activity, Drawable drawable) {
        ImageView view = new ImageView(activity);
        view.setImageDrawable(drawable);
        view.setImageTintList(ColorStateList.valueOf(activity.textColor()));
        if (drawable instanceof Animatable animation) {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attached) {
                    animation.start();
                }

                @Override
                public void onViewDetachedFromWindow(View detached) {
                    animation.stop();
                }
            });
        }
        return view;
    }

    /**
     * Order matters: the field is replaced first so the redraws below read the new value.
     * Preferences are written with asynchronous `apply`, then change listeners are notified. Only
     * the open lists are redrawn, and the caller's callback runs last.
     */
    private void persist(BluetoothIconLibrary value) {
        library = value;
        activity.prefs().edit()
                .putString("status_bar_bluetooth_icon_packs", library.encode())
                .apply();
        SettingsStore.notifyChanged(activity);
        // State page is redrawn before the pack list; both read the same new `library`.
        if (stateList != null) renderStates();
        if (packList != null) renderPacks();
        onChanged.run();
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

    private TextView button(String value, Runnable action) {
        TextView view = text(value, 14);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(activity.dp(48));
        view.setBackground(activity.roundRect(activity.primaryContainerColor(), 8));
        view.setTextColor(activity.primaryColor());
        activity.setTapClickListener(view, clicked -> action.run());
        return view;
    }

    /**
     * `multiLine` controls both single-line mode and the multi-line input flag. Suggestions are
     * always turned off.
     */
    private EditText input(String hint, boolean multiLine) {
        EditText view = new EditText(activity);
        view.setHint(hint);
        view.setContentDescription(hint);
        view.setTextColor(activity.textColor());
        view.setHintTextColor(activity.subtextColor());
        view.setSingleLine(!multiLine);
        view.setInputType((multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)
                | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return view;
    }

    /**
     * Builds an untitled full-screen page whose first child is a top bar holding a back button and
     * an ellipsized bold title. The window feature must be requested before `showPage` sets
     * content.
     */
    private LinearLayout page(Dialog dialog, String title) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout page = column();
        page.setFitsSystemWindows(true);
        page.setBackgroundColor(activity.surfaceColor());
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(activity);
        back.setImageResource(R.drawable.ic_settings_back);
        back.setImageTintList(ColorStateList.valueOf(activity.textColor()));
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setContentDescription("\u8fd4\u56de");
        // The back button just dismisses the dialog, which fires any dismiss listener such as the
        // one in `showPack`.
        activity.setTapClickListener(back, view -> dialog.dismiss());
        top.addView(back, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(56)));
        TextView heading = text(title, 20);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(top);
        return page;
    }

    /**
     * Window layout and background are set after `show`, once the dialog's window is in place. The
     * page fills the screen, the keyboard starts hidden, and the page resizes for it when it does
     * appear.
     */
    private void showPage(Dialog dialog, LinearLayout page) {
        dialog.setContentView(page);
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(activity.surfaceColor()));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
