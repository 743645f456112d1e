/*
 * Runs a full-screen dialog for ordering and hiding resolver targets, with shared default rules
 * and optional per-content-type overrides. show() loads saved rules into `defaults` and
 * `overrides`, builds the view tree, records a text snapshot in `initialState`, and starts a
 * background scan of the selected type on `scanner`. Scan results come back through runOnUiThread
 * into the finishScan methods; on success the catalog is cached and selectDraft() builds a
 * TargetsEditorDraft, which menus, drag-and-drop and the per-app dialog then change. render()
 * filters the draft into `visible`, which the grid adapter reads. stash() writes the draft back
 * before a type switch, save or snapshot, and dirty() compares a fresh snapshot with
 * `initialState`.
 */
package com.example.flymestatusbarsizer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class TargetsEditorDialog {
    /**
     * Supplies content types, saved rules and scanned catalogs. scanSelected() calls loadTargets
     * on the `scanner` thread with the application context and a cancellation supplier; every
     * other method is called on the UI thread.
     */
    public interface DataSource {
        List<ResolverTargetsUiApi.ContentType> getContentTypes(Context context);
        ResolverTargetsUiApi.SavedState loadState(Context context);
        void saveState(Context context, ResolverTargetsUiApi.SavedState state);
        ResolverTargetsUiApi.CatalogSnapshot loadTargets(Context context, ResolverTargetsUiApi.ContentType type, BooleanSupplier cancelled);

        /**
         * The default drops the progress consumer and delegates to the three-argument overload, so
         * an implementation that overrides only that overload reports no progress and the bar
         * stays indeterminate.
         */
        default ResolverTargetsUiApi.CatalogSnapshot loadTargets(
                Context context,
                ResolverTargetsUiApi.ContentType type,
                BooleanSupplier cancelled,
                Consumer<ResolverTargetsUiApi.ScanProgress> progress) {
            return loadTargets(context, type, cancelled);
        }

        /**
         * Sets the initial state of the manifest-entries switch in the more menu; the default
         * keeps it off.
         */
        default boolean isReadManifestEntriesEnabled(Context context) {
            return false;
        }

        /**
         * Called when the manifest-entries switch is flipped; restartScan() follows at once, so
         * the next scan sees the new value.
         */
        default void setReadManifestEntriesEnabled(Context context, boolean enabled) {
        }

        /**
         * load() calls this after dropping cached catalogs and before starting a new scan. It lets
         * a data source discard per-session results.
         */
        default void onResetScanSession() {
        }
    }

    /**
     * Holds the caller's user-visible strings: titles, hints, empty-state and status texts, the
     * save toast, help text, the fallback entry label, the drag clip label and the per-app dialog
     * strings. Each field is read directly wherever that text appears.
     */
    public static final class Config {
        public final String title, typeDescPrefix, searchHint, searchDesc, loadingStatus, loadingEmpty,
                scanErrorEmpty, noTargetsEmpty, saveToast, exitTitle, moreTitle, reorderNote, helpTitle, helpMessage,
                entryFallbackLabel, dragLabel, appSearchHint, appSwitchSuffix;

        public Config(
                String title,
                String typeDescPrefix,
                String searchHint,
                String searchDesc,
                String loadingStatus,
                String loadingEmpty,
                String scanErrorEmpty,
                String noTargetsEmpty,
                String saveToast,
                String exitTitle,
                String moreTitle,
                String reorderNote,
                String helpTitle,
                String helpMessage,
                String entryFallbackLabel,
                String dragLabel,
                String appSearchHint,
                String appSwitchSuffix) {
            this.title = title;
            this.typeDescPrefix = typeDescPrefix;
            this.searchHint = searchHint;
            this.searchDesc = searchDesc;
            this.loadingStatus = loadingStatus;
            this.loadingEmpty = loadingEmpty;
            this.scanErrorEmpty = scanErrorEmpty;
            this.noTargetsEmpty = noTargetsEmpty;
            this.saveToast = saveToast;
            this.exitTitle = exitTitle;
            this.moreTitle = moreTitle;
            this.reorderNote = reorderNote;
            this.helpTitle = helpTitle;
            this.helpMessage = helpMessage;
            this.entryFallbackLabel = entryFallbackLabel;
            this.dragLabel = dragLabel;
            this.appSearchHint = appSearchHint;
            this.appSwitchSuffix = appSwitchSuffix;
        }
    }

    /**
     * Filled once in show() and never left empty, because a built-in default type is added when
     * the data source returns none.
     */
    private final List<ResolverTargetsUiApi.ContentType> contentTypes = new ArrayList<>();
    private final MainActivity activity;
    private final Executor scanner;
    private final DataSource dataSource;
    private final Config config;
    /**
     * Scanned catalogs keyed by content type id; a key present means that type needs no rescan on
     * a tab switch. load() clears every entry except the selected type's.
     */
    private final Map<String, ResolverTargetsUiApi.CatalogSnapshot> catalogs = new LinkedHashMap<>();
    /**
     * Type id to tab view, in contentTypes order, so updateTabs() can restyle and enable or
     * disable them all.
     */
    private final Map<String, TextView> typeTabs = new LinkedHashMap<>();
    /**
     * Component to Target for the selected type only; selectDraft() rebuilds it from the catalog
     * in catalog order, and its key set seeds the draft.
     */
    private final Map<String, ResolverTargetsUiApi.Target> targets = new LinkedHashMap<>();
    /**
     * Components currently shown in the grid, in draft order, after the shown/hidden tab and
     * search filters; adapter positions and drop positions index into this list.
     */
    private final List<String> visible = new ArrayList<>();
    private final TargetAdapter adapter = new TargetAdapter();
    /**
     * Rules of the default type. Types with no entry in `overrides` inherit these; only types with
     * the independent switch on have an override entry.
     */
    private ResolverTargetsUiApi.Rules defaults = ResolverTargetsUiApi.Rules.EMPTY;
    private final Map<String, ResolverTargetsUiApi.Rules> overrides = new LinkedHashMap<>();
    private Dialog dialog;
    private ImageView clearSearch, byApp, save;
    private FrameLayout overlayRoot;
    private View sheetScrim;
    private LinearLayout undoBar, scanProgressBox, sheetBody;
    private GridView list;
    /**
     * `defaultType` is the first type flagged isDefault, or the first listed type; `selected` is
     * the type whose tab is active.
     */
    private ResolverTargetsUiApi.ContentType defaultType, selected;
    /**
     * Null until a catalog for the selected type has been applied, and reset to null on a tab
     * switch before its scan; most actions return early while it is null.
     */
    private TargetsEditorDraft draft;
    private Switch independent;
    private TextView profileStatus, status, changes, empty, shownTab, hiddenTab, undoMessage,
            cancelScan;
    private ProgressBar scanProgressBar;
    private TextView scanProgressText, scanProgressCount;
    private LinearLayout profileRow;
    private EditText search;
    private AlertDialog exitPrompt;
    private Dialog appManager;
    /**
     * Token of the one scan whose callbacks may change the UI; callbacks carrying any other token
     * are dropped by isActiveScan().
     */
    private ScanToken activeScan;
    private String initialState;
    /**
     * Component being dragged and the component under the pointer; the adapter reads both on every
     * bind to draw the lifted and outlined cells.
     */
    private String dragComponent, dropComponent;
    /**
     * `updatingSelection` is true while selectDraft() sets the switch in code, so the switch
     * listener does not treat that as a user toggle and recurse into selectDraft().
     */
    private boolean showHidden, loading, updatingSelection;
    /**
     * Volatile because the scanner thread reads it through the cancellation supplier; the dismiss
     * listener sets it.
     */
    private volatile boolean closed;
    private Runnable undoAction;
    /**
     * A single Runnable instance, so removeCallbacks in dismissUndo() can cancel the timeout that
     * showUndo() posted.
     */
    private final Runnable clearUndo = this::dismissUndo;
    /**
     * Set only while the more menu is open; scan completion and the manifest switch run it to
     * refresh which sheet actions are enabled.
     */
    private Runnable refreshSheet;
    private float dragX, dragY;
    /**
     * Auto-scrolls the grid while a drag hovers within 56dp of its top or bottom edge. It reposts
     * itself each animation frame until the pointer leaves that band, the list cannot scroll
     * further, or the drag is cleared.
     */
    private final Runnable dragScroll = new Runnable() {
        @Override
        public void run() {
            if (closed || dragComponent == null) return;
            // Example at density 2: dp(56) is 112px, so in a 1000px-tall grid a dragY of 80 gives
            // -1 (scroll up) and 900 gives 1. Anything from 112 to 888 gives 0, which stops the
            // loop.
            int direction = dragY < dp(56) ? -1 : dragY > list.getHeight() - dp(56) ? 1 : 0;
            if (direction != 0 && list.canScrollList(direction)) {
                list.scrollListBy(direction * dp(7));
                // Content moves under a still pointer, so the drop target is recomputed after each
                // scroll step.
                updateDropTarget();
                list.postOnAnimation(this);
            }
        }
    };

    public TargetsEditorDialog(MainActivity activity, Executor scanner, DataSource dataSource, Config config) {
        this.activity = activity;
        this.scanner = scanner;
        this.dataSource = dataSource;
        this.config = config;
    }

    /**
     * Sets up the whole editor and starts the first scan. Saved rules are loaded before the
     * snapshot is taken, so `initialState` matches what is already persisted and only later edits
     * count as unsaved.
     */
    public void show() {
        contentTypes.clear();
        contentTypes.addAll(dataSource.getContentTypes(activity));
        // Keeps at least one type, flagged as default, so `defaultType` and `selected` are never
        // null.
        if (contentTypes.isEmpty()) {
            contentTypes.add(new ResolverTargetsUiApi.ContentType(
                    "default",
                    "默认 / 其他",
                    "默认",
                    true
            ));
        }
        defaultType = contentTypes.get(0);
        for (ResolverTargetsUiApi.ContentType dataType : contentTypes) {
            if (dataType.isDefault) {
                defaultType = dataType;
                break;
            }
        }
        selected = defaultType;
        // The override map is copied, so changes here stay local until save() hands the maps back
        // to the data source.
        ResolverTargetsUiApi.SavedState loaded = dataSource.loadState(activity);
        defaults = loaded.defaultRules;
        overrides.clear();
        overrides.putAll(loaded.typeOverrides);

        // The legacy back key goes to requestClose(), so unsaved changes raise the exit prompt
        // instead of closing the dialog.
        dialog = new Dialog(activity) {
            @Override
            public void onBackPressed() {
                requestClose();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout root = column();
        root.setFitsSystemWindows(true);
        root.setPadding(dp(16), dp(4), dp(16), 0);
        root.setBackgroundColor(activity.surfaceColor());
        LinearLayout header = row();
        ImageView back = iconButton(R.drawable.ic_settings_back, "返回");
        activity.setTapClickListener(back, v -> requestClose());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout titles = column();
        TextView title = text(config.title, 19, activity.textColor());
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        titles.addView(title);
        changes = text("", 11, activity.subtextColor());
        changes.setSingleLine(true);
        titles.addView(changes);
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        byApp = iconButton(R.drawable.ic_share_apps, "按应用管理");
        byApp.setPadding(dp(10), dp(12), dp(10), dp(12));
        // Starts disabled; updateTabs() enables it once a draft with at least one target exists
        // and no scan is running.
        byApp.setEnabled(false);
        byApp.setAlpha(0.4f);
        activity.setTapClickListener(byApp, v -> openAppManager());
        header.addView(byApp, new LinearLayout.LayoutParams(dp(44), dp(48)));
        ImageView more = iconButton(R.drawable.ic_settings_more, "更多操作");
        more.setPadding(dp(10), dp(12), dp(10), dp(12));
        activity.setTapClickListener(more, v -> showMoreMenu());
        header.addView(more, new LinearLayout.LayoutParams(dp(44), dp(48)));
        save = iconButton(R.drawable.ic_share_save, "保存所有类型的修改");
        save.setPadding(dp(10), dp(12), dp(10), dp(12));
        // Starts disabled; updateSaveState() enables it only when a draft exists, no scan is
        // running and the state differs from `initialState`.
        save.setEnabled(false);
        save.setAlpha(0.4f);
        activity.setTapClickListener(save, v -> save());
        header.addView(save, new LinearLayout.LayoutParams(dp(44), dp(48)));
        root.addView(header, activity.matchWrap());
        // Snapshot taken while `draft` is still null, so stash() inside state() changes nothing
        // and the string reflects exactly the loaded rules.
        initialState = state();
        HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = row();
        typeTabs.clear();
        for (ResolverTargetsUiApi.ContentType type : contentTypes) {
            TextView tab = button(type.tabLabel, false);
            tab.setMinHeight(dp(36));
            tab.setMinWidth(dp(52));
            tab.setPadding(dp(10), dp(4), dp(10), dp(4));
            tab.setTextSize(13);
            tab.setContentDescription(config.typeDescPrefix + type.label);
            activity.setTapClickListener(tab, v -> {
                // Ignored while scanning, before any catalog exists, or for the tab already
                // active. stash() must run before `selected` changes so the outgoing draft is
                // stored under the old type id.
                if (loading || catalogs.isEmpty() || this.selected == type) return;
                dismissUndo();
                stash();
                this.selected = type;
                draft = null;
                targets.clear();
                visible.clear();
                // A cached catalog is reused at once; otherwise the new type is scanned and the
                // grid stays empty until the scan finishes.
                if (catalogs.containsKey(type.id)) {
                    selectDraft();
                } else {
                    scanSelected();
                }
            });
            typeTabs.put(type.id, tab);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMarginEnd(dp(6));
            tabs.addView(tab, params);
        }
        tabScroll.addView(tabs);
        root.addView(tabScroll, activity.matchWrapWithTop(8));
        profileRow = row();
        profileRow.setPadding(dp(12), dp(4), dp(8), dp(4));
        profileRow.setBackground(activity.roundRect(activity.surfaceSoftColor(), 12));
        profileStatus = text("沿用默认", 12, activity.subtextColor());
        profileRow.addView(profileStatus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        independent = new Switch(activity);
        independent.setText("单独设置此类型");
        independent.setTextColor(activity.textColor());
        independent.setTextSize(12);
        independent.setMinHeight(dp(36));
        // Turning the switch on copies the current draft rules into an override; for an inherited
        // type that is the default order with nothing hidden. Turning it off removes the override,
        // so the type follows `defaults` again. selectDraft() then rebuilds the draft from the new
        // source.
        independent.setOnCheckedChangeListener((v, checked) -> {
            if (updatingSelection || loading || draft == null) return;
            dismissUndo();
            if (checked) {
                overrides.put(selected.id, draft.rules());
            } else {
                overrides.remove(selected.id);
            }
            selectDraft();
        });
        activity.styleSwitch(independent);
        profileRow.addView(independent);
        profileRow.setVisibility(View.GONE);
        root.addView(profileRow, activity.matchWrapWithTop(6));
        LinearLayout searchRow = row();
        searchRow.setPadding(dp(10), 0, dp(4), 0);
        searchRow.setBackground(activity.roundRect(activity.surfaceSoftColor(), 12));
        ImageView searchIcon = new ImageView(activity);
        searchIcon.setImageResource(R.drawable.ic_feature_search);
        searchIcon.setColorFilter(activity.subtextColor());
        searchIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        searchRow.addView(searchIcon, new LinearLayout.LayoutParams(dp(18), dp(18)));
        search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(13);
        search.setTextColor(activity.textColor());
        search.setHintTextColor(activity.subtextColor());
        search.setHint(config.searchHint);
        search.setContentDescription(config.searchDesc);
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(dp(8), dp(6), 0, dp(6));
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Only the Done action is handled: it hides the keyboard and drops focus, and other
        // actions fall through to default handling.
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
            if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            search.clearFocus();
            return true;
        });
        searchRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        clearSearch = iconButton(R.drawable.ic_share_clear, "清空搜索");
        clearSearch.setVisibility(View.INVISIBLE);
        activity.setTapClickListener(clearSearch, v -> search.setText(""));
        searchRow.addView(clearSearch, new LinearLayout.LayoutParams(dp(36), dp(36)));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change re-filters the grid; render() returns early while a scan is
                // running.
                clearSearch.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                render();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        root.addView(searchRow, activity.matchWrapWithTop(6));
        LinearLayout statusRow = row();
        LinearLayout segment = row();
        segment.setBackground(activity.roundRect(activity.surfaceSoftColor(), 10));
        segment.setPadding(dp(2), dp(2), dp(2), dp(2));
        shownTab = button("显示中 0", false);
        hiddenTab = button("已隐藏 0", false);
        shownTab.setContentDescription("查看显示中的入口");
        hiddenTab.setContentDescription("查看已隐藏的入口");
        shownTab.setMinHeight(dp(30));
        hiddenTab.setMinHeight(dp(30));
        shownTab.setTextSize(12);
        hiddenTab.setTextSize(12);
        shownTab.setPadding(dp(10), dp(4), dp(10), dp(4));
        hiddenTab.setPadding(dp(10), dp(4), dp(10), dp(4));
        activity.setTapClickListener(shownTab, v -> selectVisibility(false));
        activity.setTapClickListener(hiddenTab, v -> selectVisibility(true));
        segment.addView(shownTab);
        segment.addView(hiddenTab);
        statusRow.addView(segment);
        status = text(config.loadingStatus, 11, activity.subtextColor());
        status.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setPadding(dp(8), 0, dp(4), 0);
        statusRow.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(statusRow, activity.matchWrapWithTop(6));
        scanProgressBox = column();
        scanProgressBox.setPadding(dp(12), dp(8), dp(12), dp(8));
        scanProgressBox.setBackground(activity.roundRect(activity.surfaceSoftColor(), 12));
        scanProgressBox.setVisibility(View.GONE);
        LinearLayout progressRow = row();
        scanProgressText = text("", 12, activity.textColor());
        scanProgressText.setSingleLine(true);
        scanProgressText.setEllipsize(TextUtils.TruncateAt.END);
        progressRow.addView(scanProgressText, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        ));
        scanProgressCount = text("", 12, activity.subtextColor());
        scanProgressCount.setSingleLine(true);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        countParams.setMarginStart(dp(8));
        progressRow.addView(scanProgressCount, countParams);
        // Cancels only the scan the UI is showing; cancelCurrentScan() checks that a scan is
        // active.
        cancelScan = text("取消", 12, activity.primaryColor());
        cancelScan.setTypeface(null, Typeface.BOLD);
        cancelScan.setPadding(dp(10), dp(4), dp(4), dp(4));
        cancelScan.setContentDescription("取消当前扫描");
        activity.setTapClickListener(cancelScan, v -> cancelCurrentScan());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cancelParams.setMarginStart(dp(4));
        progressRow.addView(cancelScan, cancelParams);
        scanProgressBox.addView(progressRow, activity.matchWrap());
        // Starts indeterminate; updateScanProgressUi() switches it to determinate once an update
        // carries counts.
        scanProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        scanProgressBar.setIndeterminate(true);
        scanProgressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(activity.primaryColor()));
        scanProgressBar.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(activity.primaryColor()));
        scanProgressBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(activity.surfaceStrongColor()));
        scanProgressBox.addView(scanProgressBar, activity.matchWrapWithTop(4));
        root.addView(scanProgressBox, activity.matchWrapWithTop(6));
        FrameLayout content = new FrameLayout(activity);
        FrameLayout listPane = new FrameLayout(activity);
        list = new GridView(activity);
        // Four stretched columns. The 56dp bottom padding, with clipping off, lets the last row
        // scroll above the floating undo bar.
        list.setNumColumns(4);
        list.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        list.setHorizontalSpacing(dp(4));
        list.setVerticalSpacing(dp(6));
        list.setClipToPadding(false);
        list.setPadding(0, dp(4), 0, dp(56));
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setAdapter(adapter);
        // A single drag listener on the grid covers all cells, so drop coordinates are in grid
        // space and match pointToPosition().
        list.setOnDragListener(this::onDrag);
        listPane.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        empty = text("", 14, activity.subtextColor());
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(24), dp(16), dp(24), dp(16));
        empty.setVisibility(View.GONE);
        listPane.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        content.addView(listPane, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        undoBar = row();
        undoBar.setPadding(dp(14), dp(4), dp(6), dp(4));
        undoBar.setBackground(activity.roundRect(activity.surfaceSoftColor(), 20));
        undoBar.setElevation(dp(6));
        undoMessage = text("", 12, activity.textColor());
        undoMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        undoBar.addView(undoMessage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        TextView undo = button("撤销", false);
        undo.setMinHeight(dp(36));
        undo.setTextSize(12);
        undo.setPadding(dp(10), dp(4), dp(10), dp(4));
        undo.setTextColor(activity.primaryColor());
        activity.setTapClickListener(undo, v -> {
            // The action is read before dismissUndo() clears `undoAction`; otherwise the tap would
            // run nothing.
            Runnable action = undoAction;
            dismissUndo();
            if (action != null) action.run();
        });
        undoBar.addView(undo);
        undoBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams undoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        undoParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        undoParams.bottomMargin = dp(12);
        content.addView(undoBar, undoParams);
        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        // Child order matters: the editor root is index 0, the scrim index 1, and showSheet()
        // appends a sheet last. dismissSheet() removes the last child on that assumption.
        overlayRoot = new FrameLayout(activity);
        overlayRoot.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        sheetScrim = new View(activity);
        // Black at alpha 77 of 255, about 30% opacity; tapping it closes the open sheet.
        sheetScrim.setBackgroundColor(Color.argb(77, 0, 0, 0));
        sheetScrim.setVisibility(View.GONE);
        sheetScrim.setOnClickListener(v -> dismissSheet());
        overlayRoot.addView(sheetScrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        dialog.setContentView(overlayRoot);
        // Setting `closed` makes the cancellation supplier report true on the scanner thread, and
        // cancelling the token stops any later callbacks. The rest tears down drag state, the undo
        // bar, any sheet and child dialogs, whichever path closed the dialog.
        dialog.setOnDismissListener(d -> {
            closed = true;
            ScanToken token = activeScan;
            if (token != null) {
                token.cancelled.set(true);
                activeScan = null;
            }
            clearDrag();
            dismissUndo();
            dismissSheet();
            if (appManager != null) appManager.dismiss();
            if (exitPrompt != null) exitPrompt.dismiss();
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(activity.surfaceColor()));
            // Stretches the dialog window to the full screen, and ADJUST_RESIZE shrinks the layout
            // above the keyboard while searching.
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
            // From API 33 back gestures come through the dispatcher, so the same requestClose()
            // handler is registered there too.
            if (Build.VERSION.SDK_INT >= 33) {
                window.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::requestClose
                );
            }
        }
        // Runs last, after every view exists, because scanSelected() writes to the status, empty
        // and progress views.
        load();
    }

    /**
     * Switches between shown and hidden entries, clears any drag, and scrolls back to the first
     * cell; it is ignored while scanning or when that tab is already active.
     */
    private void selectVisibility(boolean hidden) {
        if (loading || showHidden == hidden) return;
        clearDrag();
        showHidden = hidden;
        render();
        list.setSelection(0);
    }

    /**
     * Refreshes tab styling and enabled states from `loading`, `catalogs`, `draft` and `targets`;
     * many state changes call it through render() or the scan finish paths.
     */
    private void updateTabs() {
        for (Map.Entry<String, TextView> entry : typeTabs.entrySet()) {
            styleTab(entry.getValue(), entry.getKey().equals(selected.id));
            entry.getValue().setEnabled(!loading && !catalogs.isEmpty());
        }
        styleTab(shownTab, !showHidden);
        styleTab(hiddenTab, showHidden);
        shownTab.setEnabled(!loading && draft != null);
        hiddenTab.setEnabled(!loading && draft != null);
        if (byApp != null) {
            // Per-app management needs a ready draft and at least one scanned target for this
            // type.
            boolean canManage = !loading && draft != null && !targets.isEmpty();
            byApp.setEnabled(canManage);
            byApp.setAlpha(canManage ? 1f : 0.4f);
        }
    }

    /**
     * The shown/hidden segment uses the surface color on a soft background, while type tabs use
     * the soft color with a larger corner radius.
     */
    private void styleTab(TextView tab, boolean active) {
        tab.setSelected(active);
        tab.setTextColor(active ? activity.primaryColor() : activity.subtextColor());
        tab.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        if (tab == shownTab || tab == hiddenTab) {
            tab.setBackground(active ? activity.roundRect(activity.surfaceColor(), 8) : activity.roundRect(Color.TRANSPARENT, 8));
            return;
        }
        tab.setBackground(active ? activity.roundRect(activity.surfaceSoftColor(), 10) : activity.roundRect(Color.TRANSPARENT, 10));
    }

    /**
     * Re-scans from scratch. stash() first keeps draft edits. The selected catalog is retained so
     * its draft and grid survive the rescan, while other types' catalogs are dropped and will
     * rescan when their tab is chosen. Does nothing while a scan is running.
     */
    private void load() {
        if (loading) return;
        stash();
        ResolverTargetsUiApi.CatalogSnapshot retained = catalogs.get(selected.id);
        catalogs.clear();
        if (retained != null) catalogs.put(selected.id, retained);
        dataSource.onResetScanSession();
        scanSelected();
    }

    /**
     * Unlike load(), this also works mid-scan: the running token is cancelled and `loading` is
     * cleared so load()'s guard lets the new scan start.
     */
    private void restartScan() {
        ScanToken previous = activeScan;
        if (previous != null) {
            previous.cancelled.set(true);
            activeScan = null;
        }
        loading = false;
        load();
    }

    /**
     * Starts a scan of the selected type with a fresh token and marks the UI as loading. The
     * previous token is cancelled and replaced, so its later callbacks fail isActiveScan() and
     * change nothing.
     */
    private void scanSelected() {
        dismissUndo();
        clearDrag();
        ScanToken previous = activeScan;
        if (previous != null) previous.cancelled.set(true);
        ScanToken token = new ScanToken();
        activeScan = token;
        loading = true;
        independent.setEnabled(false);
        updateTabs();
        updateSaveState();
        adapter.notifyDataSetChanged();
        status.setText(config.loadingStatus);
        empty.setText(config.loadingEmpty);
        // The empty-state text is shown only when no draft exists; if a retained catalog kept a
        // draft, its cells stay visible while render() is paused.
        empty.setVisibility(draft == null ? View.VISIBLE : View.GONE);
        scanProgressBox.setVisibility(View.VISIBLE);
        updateScanProgressUi(new ResolverTargetsUiApi.ScanProgress(config.loadingStatus));
        android.content.Context appContext = activity.getApplicationContext();
        // Captured so the result is cached under the type that was scanned, not whatever
        // `selected` is when the callback runs.
        ResolverTargetsUiApi.ContentType type = selected;
        // True once the dialog closes or this scan's token is cancelled; loadTargets may poll it
        // to stop early.
        BooleanSupplier cancelled = () -> closed || token.cancelled.get();
        // Progress updates are coalesced so only the latest one is applied on the UI thread.
        Consumer<ResolverTargetsUiApi.ScanProgress> progress = update -> {
            // The latest update overwrites `pendingProgress`, and compareAndSet lets only the
            // first update in a burst post a runnable. Example: 50 updates before the UI thread
            // runs give one runnable that shows the 50th.
            if (update == null || cancelled.getAsBoolean()) return;
            token.pendingProgress.set(update);
            if (token.progressScheduled.compareAndSet(false, true)) {
                activity.runOnUiThread(() -> applyPendingProgress(token));
            }
        };
        scanner.execute(() -> {
            // A cancellation that arrives before the task starts still goes through the cancelled
            // finish path, so the UI leaves its loading state.
            if (cancelled.getAsBoolean()) {
                activity.runOnUiThread(() -> finishScanCancelled(token));
                return;
            }
            try {
                ResolverTargetsUiApi.CatalogSnapshot scanned =
                        dataSource.loadTargets(appContext, type, cancelled, progress);
                // Read on the background thread right after loadTargets returns, so a cancellation
                // during the scan discards the result even if a catalog came back.
                boolean stale = cancelled.getAsBoolean();
                activity.runOnUiThread(() -> {
                    if (stale) {
                        finishScanCancelled(token);
                    } else {
                        finishScanSuccess(token, type, scanned);
                    }
                });
            } catch (CancellationException ignored) {
                activity.runOnUiThread(() -> finishScanCancelled(token));
            } catch (RuntimeException ignored) {
                activity.runOnUiThread(() -> finishScanFailed(token));
            }
        });
    }

    /**
     * Sets the flag the background scan polls and ends the loading UI at once; finishScanAborted()
     * then nulls `activeScan`, so the scan's own callback is dropped.
     */
    private void cancelCurrentScan() {
        if (!loading || activeScan == null) return;
        ScanToken token = activeScan;
        token.cancelled.set(true);
        finishScanCancelled(token);
    }

    private void applyPendingProgress(ScanToken token) {
        // The flag is cleared before reading, so an update arriving during this call can post a
        // new runnable; getAndSet(null) makes any extra runnable find nothing.
        token.progressScheduled.set(false);
        if (!isActiveScan(token) || !loading) return;
        ResolverTargetsUiApi.ScanProgress scanProgress = token.pendingProgress.getAndSet(null);
        if (scanProgress != null) updateScanProgressUi(scanProgress);
    }

    private void updateScanProgressUi(ResolverTargetsUiApi.ScanProgress update) {
        // An empty stage falls back to the configured loading text, and updates with no counts
        // keep the bar indeterminate and hide the counter.
        String stage = update.stage.isEmpty() ? config.loadingStatus : update.stage;
        scanProgressText.setText(stage);
        if (update.indeterminate()) {
            scanProgressCount.setText("");
            scanProgressCount.setVisibility(View.GONE);
            if (!scanProgressBar.isIndeterminate()) scanProgressBar.setIndeterminate(true);
            return;
        }
        int total = update.total;
        // Processed is capped at total; for example total 120 and processed 130 show 120/120 and a
        // full bar. The max is set only when total changes.
        int processed = Math.min(update.processed, total);
        scanProgressCount.setText(processed + "/" + total);
        scanProgressCount.setVisibility(View.VISIBLE);
        if (scanProgressBar.isIndeterminate()) scanProgressBar.setIndeterminate(false);
        if (scanProgressBar.getMax() != total) scanProgressBar.setMax(total);
        scanProgressBar.setProgress(processed);
    }

    private boolean isActiveScan(ScanToken token) {
        // A callback counts only for the current token while this dialog and its activity are
        // still alive.
        return !closed && !activity.isFinishing() && !activity.isDestroyed() && token == activeScan;
    }

    private void finishScanSuccess(
            ScanToken token,
            ResolverTargetsUiApi.ContentType type,
            ResolverTargetsUiApi.CatalogSnapshot scanned
    ) {
        // `loading` is cleared before selectDraft(), since render() returns early while loading
        // and the grid would stay stale.
        if (!isActiveScan(token)) return;
        activeScan = null;
        catalogs.put(type.id, scanned);
        loading = false;
        scanProgressBox.setVisibility(View.GONE);
        selectDraft();
        // An open more menu re-evaluates its rescan and reset actions now that scanning has ended.
        if (refreshSheet != null) refreshSheet.run();
    }

    private void finishScanCancelled(ScanToken token) {
        finishScanAborted(token, "已取消扫描，可在更多中重新扫描", "已取消扫描\n可在更多中重新扫描");
    }

    private void finishScanFailed(ScanToken token) {
        finishScanAborted(token, "扫描失败，可在更多中重新扫描", config.scanErrorEmpty);
    }

    /**
     * Shared end of a cancelled or failed scan. A draft kept from a retained catalog stays usable
     * and is re-rendered; with no draft the empty view shows the given message.
     */
    private void finishScanAborted(ScanToken token, String statusMessage, String emptyMessage) {
        if (!isActiveScan(token)) return;
        activeScan = null;
        loading = false;
        scanProgressBox.setVisibility(View.GONE);
        independent.setEnabled(draft != null);
        if (draft != null) render();
        updateTabs();
        updateSaveState();
        status.setText(statusMessage);
        if (draft == null) {
            empty.setText(emptyMessage);
            empty.setVisibility(View.VISIBLE);
        }
        if (refreshSheet != null) refreshSheet.run();
    }

    /**
     * stash() folds the current draft into the maps before both maps are handed to the data source
     * in one call; the dialog then closes.
     */
    private void save() {
        if (draft == null || loading) return;
        stash();
        dataSource.saveState(activity, new ResolverTargetsUiApi.SavedState(defaults, overrides));
        activity.showToast(config.saveToast);
        dialog.dismiss();
    }

    /**
     * Writes the draft into the default rules or into this type's override. An inherited type has
     * no override entry, and editable() blocks its edits, so nothing is written for it.
     */
    private void stash() {
        if (draft == null) return;
        if (selected.isDefault) defaults = draft.rules();
        else if (overrides.containsKey(selected.id)) overrides.put(selected.id, draft.rules());
    }

    private boolean editable() {
        // Only the default type and types with an override can change; an inherited type must be
        // switched to independent first.
        return !loading && (selected.isDefault || overrides.containsKey(selected.id));
    }

    /**
     * Rebuilds `targets` and the draft for the selected type. The default type starts from
     * `defaults`, an overridden type from its override, and an inherited type from the default
     * order with no hidden entries. It then syncs the switch and status without firing the
     * listener, clears the search and renders from the top.
     */
    private void selectDraft() {
        clearDrag();
        targets.clear();
        ResolverTargetsUiApi.CatalogSnapshot catalog = catalogs.get(selected.id);
        if (catalog != null) {
            for (ResolverTargetsUiApi.Target target : catalog.targets) {
                targets.put(target.component, target);
            }
        }
        ResolverTargetsUiApi.Rules source = selected.isDefault
                ? defaults
                : overrides.getOrDefault(
                        selected.id,
                        new ResolverTargetsUiApi.Rules(defaults.order, Collections.emptySet())
                );
        draft = new TargetsEditorDraft(targets.keySet(), source);
        updatingSelection = true;
        independent.setEnabled(true);
        profileRow.setVisibility(selected.isDefault ? View.GONE : View.VISIBLE);
        boolean custom = overrides.containsKey(selected.id);
        independent.setChecked(custom);
        profileStatus.setText(custom ? "独立配置" : "沿用默认");
        updatingSelection = false;
        search.setText("");
        render();
        list.setSelection(0);
    }

    /**
     * Rebuilds `visible` in draft order. Each component is counted if hidden, kept only if it
     * matches the active tab, and kept only if the lower-cased query appears in its component
     * string, display name, label or app name. Example: query "mail" keeps an entry whose app name
     * is "Mail". Returns early without a draft, before the views exist, or while scanning.
     */
    private void render() {
        if (draft == null || status == null || loading) return;
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        visible.clear();
        int hiddenCount = 0;
        for (String component : draft.components()) {
            if (draft.isHidden(component)) hiddenCount++;
            if (draft.isHidden(component) != showHidden) continue;
            ResolverTargetsUiApi.Target target = target(component);
            String name = targetName(component, target, config.entryFallbackLabel);
            String searchable = component + " " + name
                    + (target == null ? "" : " " + trim(target.label) + " " + trim(target.appName));
            if (searchable.toLowerCase(Locale.ROOT).contains(query)) visible.add(component);
        }
        shownTab.setText("显示中 " + (draft.components().size() - hiddenCount));
        hiddenTab.setText("已隐藏 " + hiddenCount);
        updateTabs();
        // Status priority: inherited type, then an active search showing the match count, then the
        // hidden-tab hint, then the sort mode.
        String message = !editable()
                ? "沿用默认 · 开启独立后可调"
                : !query.isEmpty()
                ? "已找到 " + visible.size() + " 个"
                : showHidden
                ? "点击入口恢复显示"
                : (draft.hasFixedOrder() ? "自定义排序" : "系统排序") + " · 长按拖动";
        ResolverTargetsUiApi.CatalogSnapshot currentCatalog = catalogs.get(selected.id);
        // When the catalog has no system order and the draft has no fixed order, the status names
        // the query order instead.
        boolean systemFallback = currentCatalog != null
                && !currentCatalog.systemOrderAvailable
                && !draft.hasFixedOrder();
        if (systemFallback) message = "系统查询顺序 · 长按拖动";
        status.setText(message);
        // Empty-view priority: no search match, then no hidden entries, then everything hidden,
        // then the configured no-targets text.
        empty.setText(!query.isEmpty()
                ? "没有找到匹配的入口\n试试应用名称，或清空搜索"
                : showHidden
                ? "没有隐藏的入口\n在显示中点击入口即可隐藏"
                : hiddenCount > 0
                ? "没有显示中的入口\n可前往已隐藏恢复入口"
                : config.noTargetsEmpty);
        empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        updateSaveState();
    }

    /**
     * Serializes default rules and then each overridden type in contentTypes order, so equal rules
     * always give equal text. Calls stash() first so unsaved draft edits count. Overrides for ids
     * not in contentTypes are left out.
     */
    private String state() {
        stash();
        StringBuilder out = new StringBuilder();
        appendState(out, defaults);
        for (ResolverTargetsUiApi.ContentType type : contentTypes) {
            if (type.isDefault || !overrides.containsKey(type.id)) continue;
            out.append('\n').append(type.id);
            appendState(out, overrides.get(type.id));
        }
        return out.toString();
    }

    /**
     * Adds an order section and a hidden section; hidden entries are sorted through TreeSet so the
     * set's iteration order cannot change the text.
     */
    private void appendState(StringBuilder out, ResolverTargetsUiApi.Rules rules) {
        out.append("\n--order--\n")
                .append(rules.encodeOrder())
                .append("\n--hidden--\n")
                .append(String.join("\n", new TreeSet<>(rules.hidden)));
    }

    /**
     * False until `initialState` exists. Each call also runs stash() through state(), writing the
     * current draft into the maps.
     */
    private boolean dirty() {
        return initialState != null && !initialState.equals(state());
    }

    private void updateSaveState() {
        boolean dirty = dirty();
        changes.setText(dirty ? "未保存 · 保存全部修改" : "一次保存所有类型");
        changes.setTextColor(dirty ? activity.primaryColor() : activity.subtextColor());
        save.setEnabled(draft != null && !loading && dirty);
        save.setAlpha(save.isEnabled() ? 1f : 0.4f);
        // Keeps the exit prompt's save button in step with save(): it is disabled while no draft
        // exists or a scan runs, because save() would return without saving.
        if (exitPrompt != null && exitPrompt.isShowing()) {
            exitPrompt.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(draft != null && !loading);
        }
    }

    /**
     * Back first closes an open sheet; it is ignored once closed or while the prompt is showing.
     * With no changes the dialog closes, otherwise a prompt offers save, discard or keep editing.
     */
    private void requestClose() {
        if (sheetBody != null) {
            dismissSheet();
            return;
        }
        if (closed || (exitPrompt != null && exitPrompt.isShowing())) return;
        if (!dirty()) {
            dialog.dismiss();
            return;
        }
        exitPrompt = new AlertDialog.Builder(activity)
                .setTitle(config.exitTitle)
                .setMessage("所有类型的修改尚未保存。")
                .setPositiveButton("保存", (d, which) -> save())
                .setNegativeButton("放弃修改", (d, which) -> dialog.dismiss())
                .setNeutralButton("继续编辑", null)
                .create();
        exitPrompt.show();
        updateSaveState();
    }

    /**
     * Reordering needs an editable draft on the shown tab with no search text; with a search
     * active the user gets a toast, because indexes in `visible` would skip entries.
     */
    private boolean canReorder() {
        if (draft == null || !editable() || showHidden) return false;
        if (!search.getText().toString().trim().isEmpty()) {
            activity.showToast("请先清空搜索，再调整顺序");
            return false;
        }
        return true;
    }

    /**
     * Opens the sheet for one cell: an inherited type offers only the switch to independent, an
     * editable type offers hide or restore, and a shown entry also offers four moves that depend
     * on its grid position.
     */
    private void showTargetMenu(String component) {
        if (draft == null || loading) return;
        ResolverTargetsUiApi.Target target = target(component);
        boolean hidden = draft.isHidden(component);
        LinearLayout sheet = newSheet(
                targetName(component, target, config.entryFallbackLabel),
                appName(target)
        );
        if (!editable()) {
            sheet.addView(
                    text("此类型沿用默认配置，开启单独设置后可编辑。", 14, activity.subtextColor()),
                    activity.matchWrapWithTop(8)
            );
            // Checking the switch fires its listener, which creates the override and a new draft
            // before the user acts again.
            sheetAction(sheet, "单独设置此类型", true, () -> independent.setChecked(true));
            showSheet(sheet);
            return;
        }
        sheetAction(sheet, hidden ? "恢复显示" : "隐藏此入口", true, () -> setHidden(component, !hidden));
        if (!hidden) {
            boolean canArrange = search.getText().toString().trim().isEmpty();
            // Example: the first visible entry (index 0) disables top and up, and the last
            // disables down and bottom; -1 (not in `visible`) disables down and bottom too.
            int index = visible.indexOf(component);
            sheetAction(sheet, "移到顶部", canArrange && index > 0, () -> moveInVisible(component, 0));
            sheetAction(sheet, "向上移动", canArrange && index > 0, () -> moveInVisible(component, 1));
            sheetAction(sheet, "向下移动", canArrange && index >= 0 && index < visible.size() - 1, () -> moveInVisible(component, 2));
            sheetAction(sheet, "移到底部", canArrange && index >= 0 && index < visible.size() - 1, () -> moveInVisible(component, 3));
            sheet.addView(
                    text(canArrange ? config.reorderNote : "清空搜索后可调整顺序", 12, activity.subtextColor()),
                    activity.matchWrapWithTop(8)
            );
        }
        showSheet(sheet);
    }

    // action: 0 = to top, 1 = up one, 2 = down one, anything else = to bottom
    private void moveInVisible(String component, int action) {
        // Turns a grid position into an index in the full draft order, since `visible` may omit
        // hidden entries. Example: components [A,H,B,C] with H hidden give visible [A,B,C]; moving
        // C up picks B, whose draft index is 2.
        if (!canReorder()) return;
        int index = visible.indexOf(component);
        if (index < 0) return;
        int targetIndex = action == 0
                ? 0
                : action == 1
                ? Math.max(0, index - 1)
                : action == 2
                ? Math.min(visible.size() - 1, index + 1)
                : visible.size() - 1;
        move(component, draft.components().indexOf(visible.get(targetIndex)));
    }

    /**
     * Hides or restores one entry and offers undo. The undo keeps the draft it started from and
     * does nothing if a type switch or reset has replaced the draft or the type is no longer
     * editable.
     */
    private void setHidden(String component, boolean hidden) {
        if (!editable() || draft.isHidden(component) == hidden) return;
        dismissUndo();
        TargetsEditorDraft previous = draft;
        boolean wasHidden = draft.isHidden(component);
        draft.setHidden(component, hidden);
        render();
        showUndo(hidden ? "已隐藏此入口" : "已恢复显示", () -> {
            if (draft != previous || !editable()) return;
            draft.setHidden(component, wasHidden);
            render();
        });
    }

    /**
     * Shows the undo bar and schedules its auto-hide. Android 10 and later ask the accessibility
     * service for a timeout based on 6000ms; older versions use 15000ms when touch exploration is
     * on, else 6000ms.
     */
    private void showUndo(String message, Runnable action) {
        undoAction = action;
        undoMessage.setText(message);
        undoBar.setVisibility(View.VISIBLE);
        AccessibilityManager accessibilityManager =
                activity.getSystemService(AccessibilityManager.class);
        int delay;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && accessibilityManager != null) {
            delay = accessibilityManager.getRecommendedTimeoutMillis(
                    6000,
                    AccessibilityManager.FLAG_CONTENT_CONTROLS
                            | AccessibilityManager.FLAG_CONTENT_TEXT
            );
        } else {
            delay = accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled()
                    ? 15000
                    : 6000;
        }
        undoBar.postDelayed(clearUndo, delay);
    }

    /**
     * Safe before the views exist; removing the pending timeout stops an old callback from hiding
     * a newer undo message.
     */
    private void dismissUndo() {
        if (undoBar == null) return;
        undoBar.removeCallbacks(clearUndo);
        undoBar.setVisibility(View.GONE);
        undoAction = null;
    }

    /**
     * Per-app management needs a ready draft with targets. An inherited type first asks to turn on
     * the independent setting; after that the switch listener has made the type editable and
     * showAppManager() proceeds.
     */
    private void openAppManager() {
        if (loading || draft == null || targets.isEmpty()) return;
        dismissUndo();
        clearDrag();
        if (!editable()) {
            new AlertDialog.Builder(activity)
                    .setTitle("开启单独设置？")
                    .setMessage("此类型沿用默认配置，开启单独设置后可按应用管理。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("开启并管理", (d, which) -> {
                        independent.setChecked(true);
                        showAppManager();
                    })
                    .show();
            return;
        }
        showAppManager();
    }

    /**
     * The child dialog gets the live draft and `targets`, and changes the draft directly; render()
     * is its callback so the grid and save state follow those changes.
     */
    private void showAppManager() {
        if (appManager != null && appManager.isShowing() || !editable()) return;
        String typeLabel = selected.isDefault ? "默认" : selected.label;
        appManager = new TargetsAppManagerDialog(
                activity,
                typeLabel,
                config.appSearchHint,
                config.appSwitchSuffix,
                config.entryFallbackLabel,
                targets.values(),
                draft,
                this::render
        ).show();
    }

    /**
     * Builds the more menu for the selected type; `refreshSheet` keeps the rescan, system-order
     * and reset actions in step with scan state while it is open.
     */
    private void showMoreMenu() {
        LinearLayout sheet = newSheet(config.moreTitle, "当前类型：" + selected.label);
        // load() does nothing while a scan runs, so this action is also disabled then.
        TextView reload = sheetAction(sheet, "重新扫描", !loading, this::load);
        // The setting is stored first, then restartScan() cancels any running scan and starts over
        // so the new setting takes effect.
        sheetSwitch(
                sheet,
                "读取应用清单入口",
                dataSource.isReadManifestEntriesEnabled(activity),
                enabled -> {
                    dataSource.setReadManifestEntriesEnabled(activity, enabled);
                    restartScan();
                    if (refreshSheet != null) refreshSheet.run();
                }
        );
        TextView systemOrder = sheetAction(
                sheet,
                "恢复系统排序",
                draft != null && editable() && draft.hasFixedOrder(),
                () -> {
                    // Checks again at run time, because a scan may have started after the sheet
                    // was built.
                    if (loading || draft == null || !editable()) return;
                    dismissUndo();
                    draft.followSystemOrder();
                    search.setText("");
                    render();
                    list.setSelection(0);
                    activity.showToast("已恢复系统排序，隐藏设置保留，点击保存生效");
                }
        );
        sheet.addView(text("恢复系统排序会保留隐藏设置", 12, activity.subtextColor()));
        // Reset always asks for confirmation first; resetSelected() runs from the dialog's
        // positive button.
        TextView reset = sheetAction(sheet, "重置当前类型", draft != null && !loading, () -> {
            if (loading || draft == null) return;
            new AlertDialog.Builder(activity)
                    .setTitle("重置" + selected.label + "配置？")
                    .setMessage(
                            selected.isDefault
                                    ? "清除默认配置的排序和隐藏设置，沿用默认的类型也会同步变化。独立配置与总开关不受影响。点击保存后生效。"
                                    : "此类型将重新沿用默认配置，其他类型与总开关不受影响。点击保存后生效。"
                    )
                    .setNegativeButton("取消", null)
                    .setPositiveButton("重置", (d, which) -> resetSelected())
                    .show();
        });
        sheetAction(sheet, "使用说明", true, () -> new AlertDialog.Builder(activity)
                .setTitle(config.helpTitle)
                .setMessage(config.helpMessage)
                .setPositiveButton("知道了", null)
                .show());
        refreshSheet = () -> {
            setSheetActionAvailable(reload, !loading);
            setSheetActionAvailable(
                    systemOrder,
                    draft != null && editable() && draft.hasFixedOrder()
            );
            setSheetActionAvailable(reset, draft != null && !loading);
        };
        showSheet(sheet);
    }

    /**
     * The default type clears its draft and writes it to `defaults` at once, which inherited types
     * also follow. Another type drops its override and rebuilds its draft from the defaults.
     * Either way the view returns to unfiltered shown entries at the top.
     */
    private void resetSelected() {
        if (loading || draft == null) return;
        dismissUndo();
        if (selected.isDefault) {
            draft.reset();
            defaults = draft.rules();
        } else {
            overrides.remove(selected.id);
            selectDraft();
        }
        showHidden = false;
        search.setText("");
        render();
        list.setSelection(0);
    }

    /**
     * Closes any open sheet first, so at most one sheet sits above the scrim; the caller adds
     * actions and then passes the sheet to showSheet().
     */
    private LinearLayout newSheet(String title, String subtitle) {
        dismissSheet();
        LinearLayout sheet = column();
        sheet.setPadding(dp(20), dp(12), dp(20), dp(16));
        sheet.setBackground(activity.roundRect(activity.surfaceColor(), 24));
        View handle = new View(activity);
        handle.setBackground(activity.roundRect(activity.strokeColor(), 2));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(32), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(18);
        sheet.addView(handle, handleParams);
        TextView heading = text(title, 20, activity.textColor());
        heading.setTypeface(null, Typeface.BOLD);
        sheet.addView(heading);
        sheet.addView(text(subtitle, 13, activity.subtextColor()), activity.matchWrapWithTop(4));
        return sheet;
    }

    /**
     * A tap closes the sheet before the action runs, so an action can open a dialog or a new sheet
     * without overlapping the old one.
     */
    private TextView sheetAction(LinearLayout sheet, String title, boolean enabled, Runnable action) {
        TextView item = text(title, 16, activity.textColor());
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setMinHeight(dp(52));
        item.setPadding(dp(12), dp(8), dp(12), dp(8));
        item.setBackground(activity.roundRect(activity.surfaceSoftColor(), 14));
        setSheetActionAvailable(item, enabled);
        activity.setTapClickListener(item, v -> {
            dismissSheet();
            action.run();
        });
        sheet.addView(item, activity.matchWrapWithTop(8));
        return item;
    }

    private void setSheetActionAvailable(TextView item, boolean enabled) {
        item.setEnabled(enabled);
        item.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * Tapping anywhere on the row flips the switch, and its listener persists the value; haptics
     * fire only when the switch itself is pressed.
     */
    private void sheetSwitch(
            LinearLayout sheet,
            String title,
            boolean checked,
            Consumer<Boolean> setting
    ) {
        LinearLayout item = row();
        item.setMinimumHeight(dp(52));
        item.setPadding(dp(12), dp(6), dp(10), dp(6));
        item.setBackground(activity.roundRect(activity.surfaceSoftColor(), 14));
        TextView label = text(title, 16, activity.textColor());
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        );
        labelParams.setMarginEnd(dp(12));
        item.addView(label, labelParams);
        Switch toggle = new Switch(activity);
        activity.styleSwitch(toggle);
        toggle.setChecked(checked);
        toggle.setContentDescription(title);
        toggle.setOnCheckedChangeListener((button, isChecked) -> {
            if (button.isPressed()) activity.performTapHaptic(button);
            setting.accept(isChecked);
        });
        item.addView(toggle);
        activity.setTapClickListener(item, v -> toggle.setChecked(!toggle.isChecked()));
        sheet.addView(item, activity.matchWrapWithTop(8));
    }

    /**
     * Adds a cancel button, wraps the sheet in a ScrollView capped at the smaller of screen width
     * and 560dp, and pins it to the bottom centre. It must be the last child added to
     * `overlayRoot` for dismissSheet().
     */
    private void showSheet(LinearLayout sheet) {
        TextView cancel = button("取消", false);
        cancel.setMinHeight(dp(48));
        activity.setTapClickListener(cancel, v -> dismissSheet());
        sheet.addView(cancel, activity.matchWrapWithTop(12));
        ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(true);
        scroller.addView(sheet);
        sheetBody = sheet;
        FrameLayout.LayoutParams scrollerParams = new FrameLayout.LayoutParams(
                Math.min(
                        activity.getResources().getDisplayMetrics().widthPixels,
                        dp(560)
                ),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        overlayRoot.addView(scroller, scrollerParams);
        sheetScrim.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the last child of `overlayRoot`, which showSheet() added, but never the scrim.
     * Clearing `refreshSheet` stops callbacks on a closed menu.
     */
    private void dismissSheet() {
        refreshSheet = null;
        if (overlayRoot == null) return;
        if (sheetBody != null) {
            View sheet = overlayRoot.getChildAt(overlayRoot.getChildCount() - 1);
            if (sheet != sheetScrim) overlayRoot.removeView(sheet);
            sheetBody = null;
        }
        if (sheetScrim != null) sheetScrim.setVisibility(View.GONE);
    }

    /**
     * `absoluteIndex` is a position in the full draft order; the grid scrolls to where the moved
     * entry now sits, or to the top if it is no longer visible.
     */
    private boolean move(String component, int absoluteIndex) {
        if (!canReorder() || !draft.move(component, absoluteIndex)) return false;
        dismissUndo();
        render();
        list.setSelection(Math.max(0, visible.indexOf(component)));
        return true;
    }

    /**
     * The dialog is the drag's local state, so onDrag() ignores drags from elsewhere. If the
     * system refuses the drag, `dragComponent` is reset so cells are not drawn as lifted.
     */
    private boolean startDrag(View entry, String component) {
        if (!canReorder()) return false;
        dragComponent = component;
        boolean started = entry.startDragAndDrop(
                ClipData.newPlainText(config.dragLabel, component),
                new View.DragShadowBuilder(entry),
                this,
                0
        );
        if (started) {
            activity.performTapHaptic(entry);
            entry.animate()
                    .scaleX(1.06f)
                    .scaleY(1.06f)
                    .translationZ(dp(8))
                    .setDuration(120)
                    .start();
            entry.setAlpha(0.5f);
        } else {
            dragComponent = null;
        }
        return started;
    }

    /**
     * STARTED accepts only a drag this dialog began. LOCATION updates the drop target and restarts
     * the auto-scroll. DROP moves the dragged entry to the drop entry's draft index. EXITED clears
     * the target, and ENDED clears all drag visuals.
     */
    private boolean onDrag(View ignored, DragEvent event) {
        if (event.getLocalState() != this) return false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                return dragComponent != null;
            case DragEvent.ACTION_DRAG_LOCATION:
                dragX = event.getX();
                dragY = event.getY();
                updateDropTarget();
                list.removeCallbacks(dragScroll);
                list.postOnAnimation(dragScroll);
                return true;
            case DragEvent.ACTION_DROP:
                dragX = event.getX();
                dragY = event.getY();
                updateDropTarget();
                // Returning false when nothing moved tells the system the drop was not consumed.
                return dropComponent != null
                        && dragComponent != null
                        && move(dragComponent, draft.components().indexOf(dropComponent));
            case DragEvent.ACTION_DRAG_EXITED:
                dropComponent = null;
                list.removeCallbacks(dragScroll);
                adapter.notifyDataSetChanged();
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                clearDrag();
                adapter.notifyDataSetChanged();
                return true;
            default:
                return true;
        }
    }

    /**
     * Maps the pointer to a grid position. A point in the gaps between cells snaps to the attached
     * child whose centre is nearest by squared distance, and its position is offset by the first
     * visible position. The grid redraws only when the target changes.
     */
    private void updateDropTarget() {
        int position = list.pointToPosition((int) dragX, (int) dragY);
        if (position == GridView.INVALID_POSITION) {
            float nearest = Float.MAX_VALUE;
            for (int index = 0; index < list.getChildCount(); index++) {
                View child = list.getChildAt(index);
                float dx = dragX - (child.getLeft() + child.getRight()) / 2f;
                float dy = dragY - (child.getTop() + child.getBottom()) / 2f;
                float distance = dx * dx + dy * dy;
                if (distance < nearest) {
                    nearest = distance;
                    position = list.getFirstVisiblePosition() + index;
                }
            }
        }
        // Positions outside `visible` count as no target, for example an empty grid or a nearest
        // child past the last entry.
        String next = position >= 0 && position < visible.size() ? visible.get(position) : null;
        if (!Objects.equals(next, dropComponent)) {
            dropComponent = next;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Besides clearing state, attached cells are reset directly because the scale and alpha from
     * startDrag() stay on the view until it is rebound.
     */
    private void clearDrag() {
        dragComponent = null;
        dropComponent = null;
        if (list == null) return;
        list.removeCallbacks(dragScroll);
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            child.animate().cancel();
            child.setScaleX(1f);
            child.setScaleY(1f);
            child.setTranslationZ(0f);
            child.setAlpha(1f);
        }
    }

    /**
     * Falls back to the default type's catalog, if scanned, when a component is missing from the
     * selected type; otherwise returns null, which shows as an unavailable entry.
     */
    private ResolverTargetsUiApi.Target target(String component) {
        ResolverTargetsUiApi.Target target = targets.get(component);
        if (target == null && defaultType != null && catalogs.containsKey(defaultType.id)) {
            for (ResolverTargetsUiApi.Target fallback : catalogs.get(defaultType.id).targets) {
                if (fallback.component.equals(component)) return fallback;
            }
        }
        return target;
    }

    /**
     * Uses the target label unless it is blank or just repeats the component, class, package or
     * app name; then it builds a name from the class. Example: "com.app/.ui.ShareActivity" with
     * label "com.app" and app "App" gives relative class "ui.ShareActivity" and display name
     * "Share".
     */
    public static String targetName(
            String component,
            ResolverTargetsUiApi.Target target,
            String entryFallbackLabel
    ) {
        if (target == null) return "不可用入口";
        String fullComponent = trim(component);
        if (fullComponent.isEmpty()) fullComponent = trim(target.component);
        String label = trim(target.label);
        String app = trim(target.appName);
        int separator = fullComponent.indexOf('/');
        String packageName = separator > 0 ? fullComponent.substring(0, separator) : "";
        String shortClass = fullClassName(fullComponent, packageName);
        String relativeClass = relativeClassName(shortClass, packageName);
        String dottedClass = !packageName.isEmpty() && shortClass.startsWith(packageName + ".")
                ? shortClass.substring(packageName.length())
                : shortClass;
        boolean useClassName =
                label.isEmpty()
                || label.equals(fullComponent)
                || !shortClass.isEmpty() && label.equals(shortClass)
                || !relativeClass.isEmpty() && label.equals(relativeClass)
                || !dottedClass.isEmpty() && label.equals(dottedClass)
                || !packageName.isEmpty() && label.equals(packageName)
                || !app.isEmpty() && label.equals(app);
        if (!useClassName) return label;
        String classLabel = readableActivityName(relativeClass, app);
        if (!classLabel.isEmpty()) return classLabel;
        String fallback = trim(entryFallbackLabel);
        return fallback.isEmpty() ? "入口" : fallback;
    }

    /**
     * Returns the last class segment, formatted, prefixed by its parent segment when one exists.
     * Example: "com.app/com.app.share.ui.SendActivity" gives "ui.Send"; a class with no dot after
     * the package, such as "Main", gives just "Main".
     */
    static String readableComponentSuffix(String component, String appName) {
        String fullComponent = trim(component);
        int separator = fullComponent.indexOf('/');
        String packageName = separator > 0 ? fullComponent.substring(0, separator) : "";
        String className = fullClassName(fullComponent, packageName);
        String relativeClass = relativeClassName(className, packageName);
        if (relativeClass.isEmpty()) return "";
        int lastDot = relativeClass.lastIndexOf('.');
        if (lastDot <= 0) return formatClassSegment(relativeClass, appName);
        int parentDot = relativeClass.lastIndexOf('.', lastDot - 1);
        String parent = relativeClass.substring(parentDot + 1, lastDot);
        String activity = formatClassSegment(relativeClass.substring(lastDot + 1), appName);
        return activity.isEmpty() ? parent : parent + "." + activity;
    }

    /**
     * Returns the class part after the slash, expanding the leading-dot shorthand: "com.app/.Main"
     * gives "com.app.Main". Returns empty when there is no slash or nothing after it.
     */
    private static String fullClassName(String component, String packageName) {
        int separator = component.indexOf('/');
        if (separator < 0 || separator + 1 >= component.length()) return "";
        String className = component.substring(separator + 1);
        return className.startsWith(".") && !packageName.isEmpty()
                ? packageName + className
                : className;
    }

    /**
     * Strips the package prefix and its dot: "com.app.ui.Main" under "com.app" gives "ui.Main"; a
     * class outside the package is returned unchanged.
     */
    private static String relativeClassName(String className, String packageName) {
        return !packageName.isEmpty() && className.startsWith(packageName + ".")
                ? className.substring(packageName.length() + 1)
                : className;
    }

    /**
     * Formats the simple class name. Names of one or two characters get their parent segment as a
     * prefix so they stay recognisable: "ui.A" gives "ui.A" rather than "A".
     */
    private static String readableActivityName(String className, String appName) {
        if (className.isEmpty()) return "";
        int lastDot = className.lastIndexOf('.');
        String simpleName = lastDot >= 0 ? className.substring(lastDot + 1) : className;
        String label = formatClassSegment(simpleName, appName);
        if (simpleName.length() <= 2 && lastDot > 0) {
            int parentDot = className.lastIndexOf('.', lastDot - 1);
            String parent = className.substring(parentDot + 1, lastDot);
            if (!parent.isEmpty()) return parent + "." + (!label.isEmpty() ? label : simpleName);
        }
        return label;
    }

    /**
     * Turns '$' and '_' into spaces and splits camel case, keeping acronyms together, then drops a
     * trailing "Activity" unless nothing else is left or the remainder equals the app name.
     * Example: "HTMLViewerActivity" gives "HTML Viewer".
     */
    private static String formatClassSegment(String segment, String appName) {
        String name = segment.replace('$', ' ').replace('_', ' ')
                .replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ")
                .replaceAll("(?<=[A-Z])(?=[A-Z][a-z])", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (name.endsWith("Activity")) {
            String base = name.substring(0, name.length() - "Activity".length()).trim();
            if (!base.isEmpty() && !base.equalsIgnoreCase(appName)) return base;
        }
        return name;
    }

    /**
     * Null-safe trim; null becomes an empty string, so callers can test isEmpty() without null
     * checks.
     */
    private static String trim(String value) { return value == null ? "" : value.trim(); }
    /**
     * The subtitle uses the app name unless it is blank or just repeats the package name, in which
     * case a generic app label is shown.
     */
    private String appName(ResolverTargetsUiApi.Target target) {
        if (target == null) return "未检测到应用";
        String app = trim(target.appName);
        String component = trim(target.component);
        int separator = component.indexOf('/');
        String packageName = separator > 0 ? component.substring(0, separator) : "";
        if (!app.isEmpty() && (packageName.isEmpty() || !app.equals(packageName))) return app;
        return "应用";
    }
    private LinearLayout column() { LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.HORIZONTAL); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    private TextView text(String value, int sizeSp, int color) { TextView v = new TextView(activity); v.setText(value); v.setTextSize(sizeSp); v.setTextColor(color); return v; }
    private TextView button(String value, boolean primary) { return activity.filledButton(value, primary ? activity.primaryColor() : activity.surfaceSoftColor(), primary ? Color.WHITE : activity.textColor()); }
    private ImageView iconButton(int resId, String description) { ImageView v=new ImageView(activity); v.setImageResource(resId); v.setColorFilter(activity.primaryColor()); v.setPadding(dp(12),dp(12),dp(12),dp(12)); v.setBackground(activity.roundRect(Color.TRANSPARENT,16)); v.setContentDescription(description); v.setFocusable(true); return v; }
    private int dp(int v){ return activity.dp(v); }

    /**
     * Binds `visible` to grid cells. Item ids are positions, so ids shift after each reorder. Drag
     * styling is rebuilt from `dragComponent` and `dropComponent` on every bind because cells are
     * recycled.
     */
    private final class TargetAdapter extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public Object getItem(int position) { return visible.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View reuse, ViewGroup parent) {
            String component = visible.get(position);
            ResolverTargetsUiApi.Target target = target(component);
            // Only TargetCell views are reused; any other recycled view is replaced.
            TargetCell cell = reuse instanceof TargetCell ? (TargetCell) reuse : new TargetCell();
            String name = targetName(component, target, config.entryFallbackLabel);
            String app = appName(target);
            // Cancels a scale animation left by startDrag() on a recycled cell before fixed values
            // are applied.
            cell.animate().cancel();
            boolean dragging = component.equals(dragComponent);
            boolean drop = component.equals(dropComponent) && !dragging;
            cell.setScaleX(dragging ? 1.06f : 1f);
            cell.setScaleY(dragging ? 1.06f : 1f);
            cell.setTranslationZ(dragging ? dp(8) : 0f);
            cell.setAlpha(dragging ? 0.5f : 1f);
            cell.setBackground(drop
                    ? activity.outlinedRect(activity.surfaceSoftColor(), activity.primaryColor(), 2, 16)
                    : activity.roundRect(Color.TRANSPARENT, 16));
            // Targets without an icon, or not found, use the package manager's default activity
            // icon.
            cell.icon.setImageDrawable(target == null || target.icon == null
                    ? activity.getPackageManager().getDefaultActivityIcon()
                    : target.icon);
            boolean hidden = draft.isHidden(component);
            cell.icon.setAlpha(hidden ? .35f : 1f);
            cell.function.setAlpha(hidden ? .45f : 1f);
            cell.app.setAlpha(hidden ? .45f : 1f);
            cell.function.setText(name);
            cell.app.setText(app);
            cell.setContentDescription(name + "，" + app + (hidden ? "，已隐藏，点击管理" : "，点击管理，长按拖动排序"));
            cell.setEnabled(!loading);
            activity.setTapClickListener(cell, v -> showTargetMenu(component));
            cell.setOnLongClickListener(v -> startDrag(v, component));
            // Long-press is enabled only where reordering is allowed; startDrag() still checks
            // canReorder(), which also covers state that changed after this bind.
            cell.setLongClickable(editable() && !showHidden && search.getText().toString().trim().isEmpty());
            return cell;
        }
    }

    /**
     * Grid cell with an icon, a function name and an app name. The children are hidden from
     * accessibility, so the cell's content description, set in getView, is read as one item.
     */
    private final class TargetCell extends LinearLayout {
        final ImageView icon; final TextView function; final TextView app;
        TargetCell() {
            super(activity);
            setOrientation(VERTICAL); setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(dp(2), dp(8), dp(2), dp(6)); setFocusable(true);
            icon = new ImageView(activity); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(icon, new LayoutParams(dp(44), dp(44)));
            function = text("", 12, activity.textColor());
            function.setGravity(Gravity.CENTER); function.setSingleLine(true);
            function.setEllipsize(TextUtils.TruncateAt.END);
            function.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(function, activity.matchWrapWithTop(4));
            app = text("", 11, activity.subtextColor());
            app.setGravity(Gravity.CENTER); app.setSingleLine(true);
            app.setEllipsize(TextUtils.TruncateAt.END);
            app.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(app, activity.matchWrapWithTop(1));
        }
    }

    /**
     * One per scan. `cancelled` is read on the scanner thread, and the other two fields pass only
     * the newest progress update to the UI thread with at most one runnable waiting at a time.
     */
    private static final class ScanToken {
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AtomicReference<ResolverTargetsUiApi.ScanProgress> pendingProgress = new AtomicReference<>();
        final AtomicBoolean progressScheduled = new AtomicBoolean();
    }
}
