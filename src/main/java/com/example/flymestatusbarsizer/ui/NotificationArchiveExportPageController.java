/*
 * Builds a page for browsing archived notifications filtered by day, keyword, app packages and
 * event types, and for exporting a chosen subset as a shared JSON file. Every query runs on one
 * shared background thread, up to 200 rows per page. The filter fields are copied into locals
 * before each task, and results are posted back to the main thread. A generation counter, bumped
 * by each reload, lets loadMore, select-all and reload drop results that arrive after the filters
 * changed. Callers attach a controller with bind and later call refresh to re-read packages and
 * the list.
 */
package com.example.flymestatusbarsizer.ui;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.feature.notification.archive.NotificationArchive;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.divider.MaterialDivider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are created only through bind. Apart from generation, which the select-all loop reads
 * from the worker thread, the mutable fields are read and written on the main thread, inside UI
 * callbacks or runOnUiThread blocks.
 */
public final class NotificationArchiveExportPageController {
    /**
     * Page size for every archive query. A page shorter than this is taken as the end of the
     * results, so exactly 200 matches still shows a load-more chip whose query returns nothing.
     */
    private static final int QUERY_LIMIT = 200;
    /**
     * Each keystroke cancels the pending reload and posts it again, so typing several characters
     * less than 220 ms apart runs one reload, 220 ms after the last one.
     */
    private static final long SEARCH_DEBOUNCE_MS = 220L;
    /**
     * EVENT_TYPES and EVENT_LABELS are matched by index. The status picker and its label both
     * depend on the two arrays keeping the same order and length.
     */
    private static final String[] EVENT_TYPES = {"post", "update", "remove"};
    private static final String[] EVENT_LABELS = {"新增", "更新", "移除"};
    /**
     * The executor is static and single-threaded, so tasks from every controller run one at a time
     * in submit order. A reload queued before a loadMore finishes first, and one slow query delays
     * all later ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "notification-archive-export");
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    });

    private final MainActivity activity;
    /**
     * Posts to the main looper and is used only to delay and cancel the debounced reload.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rows loaded so far, in query order. After each load, offset is set to this list's size and
     * used as the start of the next page.
     */
    private final List<NotificationArchive.Row> rows = new ArrayList<>();
    /**
     * Selected row ids. The set can hold ids that are not in rows, because select-all pulls ids
     * for every matching row. Each reload clears it.
     */
    private final Set<Long> selectedRows = new HashSet<>();
    /**
     * An empty set means no package filter, and null is then passed to the archive queries.
     */
    private final Set<String> selectedPackages = new LinkedHashSet<>();
    /**
     * Starts with all three event types. Unlike the package set, it is passed as a copy even when
     * empty.
     */
    private final Set<String> selectedEvents = new LinkedHashSet<>();
    /**
     * Filled asynchronously by loadPackages and read by the app picker.
     */
    private final List<String> knownPackages = new ArrayList<>();

    private TextView count;
    private TextView selectionCount;
    private TextView dateFilter;
    private TextView appFilter;
    private TextView statusFilter;
    private TextView exportButton;
    private EditText keywordInput;
    private LinearLayout resultList;
    private TextView loadMoreButton;

    /**
     * A yyyy-MM-dd string in the device's time zone, or null for all dates.
     */
    private String selectedDay = today();
    private String keyword = "";
    /**
     * Start position for the next loadMore query. It always equals rows.size() once a load has
     * been applied.
     */
    private int offset;
    private long totalCount;
    private boolean hasMore;
    private boolean loadingMore;
    private boolean exporting;
    /**
     * Bumped only by reload. Each background task captures the value when it starts and discards
     * its result if the value has changed when the result arrives.
     */
    private volatile int generation;

    /**
     * Kept as one instance so that removeCallbacks can cancel the reload that is already queued.
     */
    private final Runnable debouncedReload = new Runnable() {
        @Override
        public void run() {
            reload();
        }
    };

    /**
     * Event types are filled before buildUi because updateStatusLabel, called inside it, reads
     * selectedEvents. Packages and the first page are requested only after all views exist.
     */
    private NotificationArchiveExportPageController(MainActivity activity, LinearLayout page) {
        this.activity = activity;
        selectedEvents.addAll(Arrays.asList(EVENT_TYPES));
        buildUi(page);
        loadPackages();
        reload();
    }

    /**
     * The controller is kept as a tag on its page view, so it goes with that view. refresh finds a
     * controller only through the page_content view it was bound with.
     */
    public static void bind(MainActivity activity, LinearLayout page) {
        // The controller is stored as a tag on the page itself, keyed by the page_content id.
        // refresh reads that key back.
        page.setTag(R.id.page_content, new NotificationArchiveExportPageController(activity, page));
    }

    /**
     * Finds the page_content descendant of root and reloads only if a controller tag is on it.
     * Otherwise it does nothing.
     */
    public static void refresh(View root) {
        if (root == null) return;
        LinearLayout page = root.findViewById(R.id.page_content);
        Object tag = page == null ? null : page.getTag(R.id.page_content);
        NotificationArchiveExportPageController controller = tag instanceof NotificationArchiveExportPageController ? (NotificationArchiveExportPageController) tag : null;
        if (controller != null) {
            controller.loadPackages();
            controller.reload();
        }
    }

    /**
     * Builds the page from top to bottom: a header with the count and export chip, the keyword
     * box, the scrollable filter chips, the selection row, and the result card. It also fills the
     * view fields that later methods dereference.
     */
    private void buildUi(LinearLayout page) {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        count = text("筛选中", 12, activity.subtextColor());
        header.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        exportButton = chip("导出并分享");
        exportButton.setBackground(activity.roundRect(activity.primaryContainerColor(), 16));
        exportButton.setTextColor(activity.primaryDeepColor());
        exportButton.setContentDescription("导出并分享");
        activity.setTapClickListener(exportButton, v -> exportSelected());
        header.addView(exportButton, PageViewUtils.wrapWrap());
        page.addView(header, PageViewUtils.matchWrap());

        keywordInput = new EditText(activity);
        keywordInput.setHint("通知标题或正文");
        keywordInput.setSingleLine(true);
        keywordInput.setInputType(InputType.TYPE_CLASS_TEXT);
        keywordInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        keywordInput.setTextSize(14f);
        keywordInput.setTextColor(activity.textColor());
        keywordInput.setHintTextColor(activity.subtextColor());
        keywordInput.setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(8));
        keywordInput.setBackground(activity.roundRect(activity.surfaceSoftColor(), 12));
        page.addView(keywordInput, PageViewUtils.matchWrapWithTop(activity, 10));
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The keyword is trimmed, and reload turns an empty keyword into a null query, so
                // whitespace-only input searches everything.
                keyword = s.toString().trim();
                handler.removeCallbacks(debouncedReload);
                handler.postDelayed(debouncedReload, SEARCH_DEBOUNCE_MS);
            }

            @Override public void afterTextChanged(Editable s) {}
        });
        // The search action hides the keyboard and cancels the pending debounce, so the same query
        // does not run twice, then reloads at once.
        keywordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
                if (imm != null)
                    imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
                handler.removeCallbacks(debouncedReload);
                reload();
                return true;
            }
            return false;
        });

        LinearLayout filterRow = new LinearLayout(activity);
        filterRow.setOrientation(LinearLayout.HORIZONTAL);
        filterRow.setGravity(Gravity.CENTER_VERTICAL);
        dateFilter = chip("今天");
        dateFilter.setMaxLines(1);
        dateFilter.setEllipsize(TextUtils.TruncateAt.END);
        activity.setTapClickListener(dateFilter, v -> showDatePicker());
        filterRow.addView(dateFilter, PageViewUtils.wrapWrap());
        appFilter = chip("全部应用");
        appFilter.setMaxLines(1);
        appFilter.setEllipsize(TextUtils.TruncateAt.END);
        appFilter.setMaxWidth(activity.dp(180));
        LinearLayout.LayoutParams appParams = PageViewUtils.wrapWrap();
        appParams.leftMargin = activity.dp(8);
        filterRow.addView(appFilter, appParams);
        activity.setTapClickListener(appFilter, v -> showAppPicker());
        statusFilter = chip("全部状态");
        statusFilter.setMaxLines(1);
        statusFilter.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams statusParams = PageViewUtils.wrapWrap();
        statusParams.leftMargin = activity.dp(8);
        filterRow.addView(statusFilter, statusParams);
        activity.setTapClickListener(statusFilter, v -> showStatusPicker());
        HorizontalScrollView filterScroll = new HorizontalScrollView(activity);
        filterScroll.setHorizontalScrollBarEnabled(false);
        filterScroll.addView(filterRow, PageViewUtils.wrapWrap());
        page.addView(filterScroll, PageViewUtils.matchWrapWithTop(activity, 8));
        // The labels are set only after the three chip fields are assigned, since each update
        // method dereferences its chip.
        updateDateLabel();
        updateAppLabel();
        updateStatusLabel();

        LinearLayout selectionRow = new LinearLayout(activity);
        selectionRow.setGravity(Gravity.CENTER_VERTICAL);
        selectionCount = text("已选 0 条", 12, activity.subtextColor());
        selectionRow.addView(selectionCount, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView selectAll = chip("全选");
        selectionRow.addView(selectAll, PageViewUtils.wrapWrap());
        // Select-all passes false and invert passes true. Both work over every matching row, not
        // just the loaded ones.
        activity.setTapClickListener(selectAll, v -> selectFilteredRows(false));
        TextView invertSelection = chip("反选");
        LinearLayout.LayoutParams invertParams = PageViewUtils.wrapWrap();
        invertParams.leftMargin = activity.dp(6);
        selectionRow.addView(invertSelection, invertParams);
        activity.setTapClickListener(invertSelection, v -> selectFilteredRows(true));
        page.addView(selectionRow, PageViewUtils.matchWrapWithTop(activity, 8));

        MaterialCardView listCard = new MaterialCardView(activity);
        listCard.setCardElevation(0f);
        listCard.setStrokeWidth(0);
        listCard.setRadius(activity.dp(16));
        listCard.setCardBackgroundColor(activity.surfaceSoftColor());
        resultList = new LinearLayout(activity);
        resultList.setOrientation(LinearLayout.VERTICAL);
        listCard.addView(resultList, PageViewUtils.matchWrap());
        page.addView(listCard, PageViewUtils.matchWrapWithTop(activity, 10));
    }

    /**
     * A failed package lookup yields an empty list. The result replaces knownPackages on the main
     * thread only while the activity is still alive.
     */
    private void loadPackages() {
        Context app = activity.getApplicationContext();
        EXECUTOR.execute(() -> {
            List<String> packages;
            try { packages = NotificationArchive.packages(app); }
            catch (Throwable ignored) { packages = new ArrayList<>(); }
            List<String> result = packages;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || activity.isFinishing()) return;
                knownPackages.clear(); knownPackages.addAll(result);
            });
        });
    }

    /**
     * Clears rows, selection and paging before the query so the count shows zero selected at once.
     * The list views are replaced only when the result arrives. The filters are copied into locals
     * so the worker never reads the mutable fields.
     */
    private void reload() {
        int token = ++generation;
        rows.clear(); selectedRows.clear(); offset = 0; hasMore = false;
        updateCount();
        String day = selectedDay; String q = keyword.isEmpty() ? null : keyword;
        Set<String> packages = selectedPackages.isEmpty() ? null : new LinkedHashSet<>(selectedPackages);
        Set<String> events = new LinkedHashSet<>(selectedEvents);
        Context app = activity.getApplicationContext();
        EXECUTOR.execute(() -> {
            List<NotificationArchive.Row> result = new ArrayList<>(); long total = 0;
            try {
                // The total and the first page are two separate queries. If either throws, the
                // total stays 0 and the list stays empty, and the page then shows its empty
                // message.
                total = NotificationArchive.count(app, packages, day, q, events);
                result = NotificationArchive.query(app, packages, day, q, QUERY_LIMIT, 0, events);
            } catch (Throwable ignored) {}
            List<NotificationArchive.Row> finalRows = result; long finalTotal = total;
            activity.runOnUiThread(() -> {
                // A stale token means another reload started after this one, so its result is
                // dropped rather than mixed in.
                if (token != generation || activity.isDestroyed() || activity.isFinishing()) return;
                rows.addAll(finalRows); offset = rows.size(); totalCount = finalTotal;
                // hasMore is true only when the first page came back full, for example 200 of 200.
                hasMore = rows.size() >= QUERY_LIMIT; renderRows(); updateCount();
            });
        });
    }

    /**
     * Rebuilds the whole list from rows. loadMoreButton is reset because removeAllViews has
     * already detached it.
     */
    private void renderRows() {
        resultList.removeAllViews(); loadMoreButton = null;
        if (rows.isEmpty()) { TextView empty = text("没有符合条件的通知", 14, activity.subtextColor()); empty.setGravity(Gravity.CENTER); empty.setPadding(activity.dp(12), activity.dp(28), activity.dp(12), activity.dp(28)); resultList.addView(empty, PageViewUtils.matchWrap()); return; }
        appendRows(0);
    }

    /**
     * Adds views for rows from start onward. A divider goes before every row except index 0, so
     * appending at the old size keeps the dividers continuous. Each checkbox is initialized from
     * selectedRows, so rows chosen by select-all show as checked.
     */
    private void appendRows(int start) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        for (int index = start; index < rows.size(); index++) {
            NotificationArchive.Row row = rows.get(index);
            if (index > 0) resultList.addView(new MaterialDivider(activity), PageViewUtils.matchWrap());
            LinearLayout item = new LinearLayout(activity); item.setOrientation(LinearLayout.HORIZONTAL); item.setGravity(Gravity.CENTER_VERTICAL); item.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
            CheckBox checkBox = new CheckBox(activity); checkBox.setButtonTintList(ColorStateList.valueOf(activity.primaryColor())); checkBox.setContentDescription("选择通知"); checkBox.setChecked(selectedRows.contains(row.id));
            checkBox.setOnCheckedChangeListener((v, checked) -> { if (checked) selectedRows.add(row.id); else selectedRows.remove(row.id); updateCount(); });
            item.addView(checkBox, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48)));
            LinearLayout info = new LinearLayout(activity); info.setOrientation(LinearLayout.VERTICAL);
            info.addView(text(appName(activity, row.packageName) + "  ·  " + format.format(new Date(row.time)), 12, activity.subtextColor()), PageViewUtils.matchWrap());
            TextView summary = text(NotificationArchivePageController.extractSummary(row), 14, activity.textColor()); summary.setMaxLines(3);
            info.addView(summary, PageViewUtils.matchWrapWithTop(activity, 3));
            item.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Tapping anywhere on the row toggles the checkbox, which fires the listener above and
            // updates the selection and counts.
            activity.setTapClickListener(item, v -> checkBox.setChecked(!checkBox.isChecked())); resultList.addView(item, PageViewUtils.matchWrap());
        }
        // The load-more chip always sits last, and loadMore removes it before appending the next
        // rows.
        if (hasMore) { TextView more = chip("加载更多"); more.setGravity(Gravity.CENTER); activity.setTapClickListener(more, v -> loadMore()); loadMoreButton = more; resultList.addView(more, PageViewUtils.matchWrapWithTop(activity, 8)); }
    }

    /**
     * loadingMore blocks repeated taps. The generation is captured but not bumped, so a reload
     * during the fetch makes this result stale.
     */
    private void loadMore() {
        if (loadingMore) return;
        loadingMore = true;
        int token = generation; String day = selectedDay; String q = keyword.isEmpty() ? null : keyword;
        Set<String> packages = selectedPackages.isEmpty() ? null : new LinkedHashSet<>(selectedPackages); Set<String> events = new LinkedHashSet<>(selectedEvents); int from = offset;
        Context app = activity.getApplicationContext();
        EXECUTOR.execute(() -> {
            List<NotificationArchive.Row> result; try { result = NotificationArchive.query(app, packages, day, q, QUERY_LIMIT, from, events); } catch (Throwable ignored) { result = new ArrayList<>(); }
            List<NotificationArchive.Row> finalRows = result;
            activity.runOnUiThread(() -> {
                // The flag is cleared before the staleness check, so a dropped result still
                // unblocks later loadMore calls.
                loadingMore = false;
                if (token != generation || activity.isDestroyed() || activity.isFinishing()) return;
                // hasMore now depends only on this page's size. totalCount is not changed here.
                int old = rows.size(); rows.addAll(finalRows); offset = rows.size(); hasMore = finalRows.size() >= QUERY_LIMIT;
                if (loadMoreButton != null) { resultList.removeView(loadMoreButton); loadMoreButton = null; }
                appendRows(old); updateCount();
            });
        });
    }

    /**
     * Both labels read totalCount from the last reload and the current size of the selection.
     */
    private void updateCount() {
        if (count != null) count.setText("匹配 " + totalCount + " 条 · 已选 " + selectedRows.size() + " 条");
        if (selectionCount != null) selectionCount.setText("已选 " + selectedRows.size() + " 条");
    }

    /**
     * Blocks select-all and invert from starting again while a scan is still running.
     */
    private boolean selectingFilteredRows;

    /**
     * Pages through every row matching the current filters on the worker thread and collects their
     * ids. Invert keeps the matching ids that were not selected and drops any selected id outside
     * the matches. For example, matches {1,2,3} with selection {2,9} become {1,3}. Select-all adds
     * every match to the current selection.
     */
    private void selectFilteredRows(boolean invert) {
        if (selectingFilteredRows || totalCount == 0L) {
            return;
        }
        selectingFilteredRows = true;
        // This progress text stays until updateCount runs, either here after applying the ids or
        // in the next reload.
        selectionCount.setText("正在读取筛选结果…");
        int token = generation;
        String day = selectedDay;
        String query = keyword.isEmpty() ? null : keyword;
        Set<String> packages = selectedPackages.isEmpty() ? null : new LinkedHashSet<>(selectedPackages);
        Set<String> events = new LinkedHashSet<>(selectedEvents);
        Context app = activity.getApplicationContext();
        EXECUTOR.execute(() -> {
            List<Long> filteredIds = new ArrayList<>();
            int pageOffset = 0;
            // This reads the volatile generation from the worker, so a reload stops the scan
            // between pages.
            while (token == generation) {
                List<NotificationArchive.Row> page;
                try {
                    page = NotificationArchive.query(
                            app,
                            packages,
                            day,
                            query,
                            QUERY_LIMIT,
                            pageOffset,
                            events);
                } catch (Throwable ignored) {
                    // A failed page counts as empty, which ends the loop with whatever ids were
                    // already collected.
                    page = new ArrayList<>();
                }
                for (NotificationArchive.Row row : page) {
                    filteredIds.add(row.id);
                }
                pageOffset += page.size();
                // A short page means the end, for example 450 matches give pages of 200, 200 and
                // 50.
                if (page.size() < QUERY_LIMIT) {
                    break;
                }
            }
            activity.runOnUiThread(() -> {
                selectingFilteredRows = false;
                if (token != generation
                        || activity.isDestroyed()
                        || activity.isFinishing()) {
                    return;
                }
                if (invert) {
                    Set<Long> nextSelection = new HashSet<>();
                    for (Long id : filteredIds) {
                        if (!selectedRows.contains(id)) {
                            nextSelection.add(id);
                        }
                    }
                    selectedRows.clear();
                    selectedRows.addAll(nextSelection);
                } else {
                    selectedRows.addAll(filteredIds);
                }
                renderRows();
                updateCount();
            });
        });
    }

    /**
     * Copies the selection and the loaded rows, then resolves and writes the export on the worker
     * and shares the file on the main thread. exporting plus the disabled button stop a second
     * export from starting meanwhile.
     */
    private void exportSelected() {
        if (exporting) return;
        if (selectedRows.isEmpty()) { activity.showToast("请先勾选通知"); return; }
        exporting = true; setExportButtonLoading(true);
        Set<Long> selected = new LinkedHashSet<>(selectedRows); List<NotificationArchive.Row> loaded = new ArrayList<>(rows);
        String day = selectedDay; String q = keyword.isEmpty() ? null : keyword;
        Set<String> packages = selectedPackages.isEmpty() ? null : new LinkedHashSet<>(selectedPackages); Set<String> events = new LinkedHashSet<>(selectedEvents);
        Context app = activity.getApplicationContext();
        EXECUTOR.execute(() -> {
            File file = null; String error = null;
            try {
                List<NotificationArchive.Row> list = resolveSelectedRows(app, selected, loaded, packages, day, q, events);
                // Throwing here routes the empty case into the same failure toast as any other
                // error.
                if (list.isEmpty()) throw new IOException("未找到选中的通知记录");
                file = writeExportJson(app, list);
            } catch (Throwable throwable) { error = throwable.getMessage(); if (TextUtils.isEmpty(error)) error = "未知错误"; }
            File finalFile = file; String finalError = error;
            activity.runOnUiThread(() -> {
                // The export state is reset before the activity check, so the button is always
                // restored.
                exporting = false; setExportButtonLoading(false);
                if (activity.isDestroyed() || activity.isFinishing()) return;
                if (finalError != null || finalFile == null) activity.showToast("导出失败：" + (finalError == null ? "未知错误" : finalError));
                else shareExportFile(finalFile);
            });
        });
    }

    /**
     * First takes selected rows from the already loaded list. Only if some ids are still missing
     * does it re-query with the same filters from offset 0, stopping once every id is found or a
     * page comes back short. Loaded rows come first in the result, then the rest in query order.
     * Ids that no longer match are left out. Query exceptions propagate to exportSelected.
     */
    private List<NotificationArchive.Row> resolveSelectedRows(Context app, Set<Long> selected, List<NotificationArchive.Row> current, Set<String> packages, String day, String q, Set<String> events) {
        Map<Long, NotificationArchive.Row> found = new LinkedHashMap<>();
        for (NotificationArchive.Row row : current) if (selected.contains(row.id)) found.put(row.id, row);
        if (found.size() < selected.size()) for (int off = 0; ; off += QUERY_LIMIT) {
            List<NotificationArchive.Row> list = NotificationArchive.query(app, packages, day, q, QUERY_LIMIT, off, events);
            for (NotificationArchive.Row row : list) if (selected.contains(row.id) && !found.containsKey(row.id)) found.put(row.id, row);
            if (found.size() >= selected.size() || list.size() < QUERY_LIMIT) break;
        }
        return new ArrayList<>(found.values());
    }

    /**
     * Writes one object per row with time, app name, title and content, where the time comes from
     * the extracted detail rather than row.time. App labels are cached per package name, with a
     * null package treated as an empty string. The array is written as UTF-8 JSON indented by two
     * spaces.
     */
    private File writeExportJson(Context app, List<NotificationArchive.Row> list) throws Exception {
        Date now = new Date(); SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Map<String, String> appNames = new HashMap<>(); JSONArray items = new JSONArray();
        for (NotificationArchive.Row row : list) {
            // The full detail record is preferred. If it is missing or the lookup throws, the
            // row's summary is used instead.
            String payload = row.summary; try { String detail = NotificationArchive.detail(app, row.id); if (detail != null) payload = detail; } catch (Throwable ignored) {}
            String packageName = row.packageName == null ? "" : row.packageName; String name = appNames.get(packageName); if (name == null) { name = appName(app, packageName); appNames.put(packageName, name); }
            NotificationArchivePageController.DetailInfo detail = NotificationArchivePageController.extractDetailInfo(row, payload);
            JSONObject object = new JSONObject(); object.put("time", timeFormat.format(new Date(detail.time))); object.put("name", name); object.put("title", detail.title); object.put("content", detail.text); items.put(object);
        }
        // Exports go to an exports folder under the app cache directory. The folder is created on
        // first use, and a failure is reported as an IOException.
        File dir = new File(app.getCacheDir(), "exports");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建导出目录");
        }
        // The file name has one-second resolution, so two exports in the same second write to the
        // same file. Locale.US keeps the digits ASCII.
        String name = "notification_archive_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".json";
        File file = new File(dir, name);
        byte[] content = items.toString(2).getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(content);
            stream.flush();
        }
        return file;
    }

    /**
     * Turns the cache file into a content URI through FileProvider. getUriForFile throws if that
     * authority has no configured path covering the file. The read grant is set on both the send
     * intent and the chooser, and the ClipData carries the URI so the grant reaches the receiving
     * app.
     */
    private void shareExportFile(File file) {
        Uri uri = FileProvider.getUriForFile(activity, "com.fiyme.statusbarsizer.fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/json");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        send.setClipData(ClipData.newRawUri(file.getName(), uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, "导出并分享");
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException ignored) {
            activity.showToast("未找到可分享的应用");
        }
    }

    /**
     * Disables and dims the export chip while an export runs, and restores its normal text
     * afterwards.
     */
    private void setExportButtonLoading(boolean loading) {
        if (exportButton == null) {
            return;
        }
        exportButton.setEnabled(!loading);
        exportButton.setAlpha(loading ? 0.6f : 1f);
        exportButton.setText(loading ? "导出中…" : "导出并分享");
    }

    /**
     * Seeds the calendar from selectedDay, falling back to now when the day is null or fails to
     * parse. The pick-date choice returns early because its reload happens in the date callback,
     * so cancelling the date picker leaves the filter unchanged.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(selectedDay)) {
            try {
                Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        .parse(selectedDay);
                if (parsed != null) {
                    calendar.setTime(parsed);
                }
            } catch (Exception ignored) {}
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("筛选日期")
                .setItems(new String[]{"今天", "全部日期", "选择日期"}, (v, i) -> {
                    if (i == 0) selectedDay = today();
                    else if (i == 1) selectedDay = null;
                    else {
                        new DatePickerDialog(activity, (view, year, month, day) -> {
                            // DatePickerDialog months start at zero, hence month + 1. For example,
                            // month 0 with day 5 becomes -01-05.
                            selectedDay = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                            updateDateLabel(); reload();
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                        return;
                    }
                    updateDateLabel(); reload();
                }).show();
        activity.styleDialog(dialog);
        activity.attachDialogButtonHaptics(dialog);
    }

    private void updateDateLabel() {
        // A selected day equal to today's date string is shown with the today label, and null is
        // shown as all dates.
        dateFilter.setText(selectedDay == null ? "全部日期" : today().equals(selectedDay) ? "今天" : selectedDay);
        dateFilter.setContentDescription("筛选日期：" + dateFilter.getText());
    }

    /**
     * If no packages are known yet, it starts a load but still reads the current list, so this tap
     * can show the no-apps toast while a later tap sees the loaded packages.
     */
    private void showAppPicker() {
        if (knownPackages.isEmpty()) loadPackages();
        List<String> packages = new ArrayList<>(knownPackages);
        if (packages.isEmpty()) { activity.showToast("暂无归档应用"); return; }
        String[] names = new String[packages.size()];
        boolean[] checked = new boolean[packages.size()];
        for (int index = 0; index < packages.size(); index++) {
            String packageName = packages.get(index);
            names[index] = appName(activity, packageName);
            checked[index] = selectedPackages.contains(packageName);
        }
        // Checkbox changes go to a copy, so Cancel leaves the filter untouched. The neutral button
        // clears the filter, and OK replaces it with the copy.
        Set<String> dialogSelection = new LinkedHashSet<>(selectedPackages);
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("筛选应用")
                .setMultiChoiceItems(names, checked, (v, which, isChecked) -> {
                    String packageName = packages.get(which);
                    if (isChecked) {
                        dialogSelection.add(packageName);
                    } else {
                        dialogSelection.remove(packageName);
                    }
                })
                .setNeutralButton("全部", (v, which) -> {
                    selectedPackages.clear();
                    updateAppLabel();
                    reload();
                })
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (v, which) -> {
                    selectedPackages.clear();
                    selectedPackages.addAll(dialogSelection);
                    updateAppLabel();
                    reload();
                })
                .show();
        activity.styleDialog(dialog);
        activity.attachDialogButtonHaptics(dialog);
    }

    private void updateAppLabel() {
        // An empty selection shows the all-apps label, one package shows its app name, and more
        // than one shows the count.
        appFilter.setText(selectedPackages.isEmpty() ? "全部应用" : selectedPackages.size() == 1 ? appName(activity, selectedPackages.iterator().next()) : selectedPackages.size() + " 个应用");
        appFilter.setContentDescription("筛选应用：" + appFilter.getText());
    }

    private void showStatusPicker() {
        boolean[] checked = new boolean[EVENT_TYPES.length];
        for (int index = 0; index < EVENT_TYPES.length; index++) {
            checked[index] = selectedEvents.contains(EVENT_TYPES[index]);
        }
        // Works on a copy, as in the app picker. Confirming with nothing checked leaves
        // selectedEvents empty.
        Set<String> dialogSelection = new LinkedHashSet<>(selectedEvents);
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("筛选状态")
                .setMultiChoiceItems(EVENT_LABELS, checked, (v, which, isChecked) -> {
                    if (isChecked) {
                        dialogSelection.add(EVENT_TYPES[which]);
                    } else {
                        dialogSelection.remove(EVENT_TYPES[which]);
                    }
                })
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (v, which) -> {
                    selectedEvents.clear();
                    selectedEvents.addAll(dialogSelection);
                    updateStatusLabel();
                    reload();
                })
                .show();
        activity.styleDialog(dialog);
        activity.attachDialogButtonHaptics(dialog);
    }

    /**
     * Labels are joined in EVENT_TYPES order, whatever order they were checked in. When no type is
     * selected, the chip also switches to its inactive colors.
     */
    private void updateStatusLabel() {
        if (selectedEvents.size() == EVENT_TYPES.length) {
            statusFilter.setText("全部状态");
        } else if (!selectedEvents.isEmpty()) {
            StringBuilder label = new StringBuilder();
            for (int index = 0; index < EVENT_TYPES.length; index++) {
                if (selectedEvents.contains(EVENT_TYPES[index])) {
                    if (label.length() > 0) {
                        label.append("、");
                    }
                    label.append(EVENT_LABELS[index]);
                }
            }
            statusFilter.setText(label.toString());
        } else {
            statusFilter.setText("无状态");
        }
        statusFilter.setContentDescription("筛选状态：" + statusFilter.getText());
        chipStyle(statusFilter, !selectedEvents.isEmpty());
    }

    /**
     * Empty package names get a fixed unknown-app label. If the package lookup throws, for example
     * for an uninstalled app, the raw package name is shown instead.
     */
    private static String appName(Context context, String packageName) { if (TextUtils.isEmpty(packageName)) return "未知应用"; try { PackageManager pm = context.getPackageManager(); ApplicationInfo info = pm.getApplicationInfo(packageName, 0); return String.valueOf(pm.getApplicationLabel(info)); } catch (Exception ignored) { return packageName; } }
    /**
     * Builds a centered 13sp chip with a 34dp minimum height, starting in the active style.
     */
    private TextView chip(String value) { TextView chip = text(value, 13, activity.textColor()); chip.setGravity(Gravity.CENTER); chip.setMinHeight(activity.dp(34)); chip.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8)); chipStyle(chip, true); return chip; }
    /**
     * Active chips use the primary container background with deep primary text. Inactive chips use
     * the soft surface background with normal text.
     */
    private void chipStyle(TextView chip, boolean active) { chip.setBackground(activity.roundRect(active ? activity.primaryContainerColor() : activity.surfaceSoftColor(), 14)); chip.setTextColor(active ? activity.primaryDeepColor() : activity.textColor()); }
    private TextView text(String value, int sp, int color) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view; }
    /**
     * Uses the device's default time zone. Locale.US keeps the digits ASCII so the value can be
     * compared with selectedDay and parsed in showDatePicker.
     */
    private static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

}
