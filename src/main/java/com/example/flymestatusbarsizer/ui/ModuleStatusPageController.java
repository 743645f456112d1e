/*
 * Shows a module status page for the latest ModuleStatusReader snapshot, with a search box and
 * three tabs: installed hook groups, hook groups pending a restart, and running processes. bind
 * makes MainActivity push each snapshot to render, which updates the tab counts and calls
 * renderTab. renderTab rebuilds a flat list of Row values for the selected tab and submits it to
 * the ListAdapter, which diffs it against the current list. Search edits and tab switches
 * re-render only once a snapshot exists. Expanded groups and scroll positions are kept per tab,
 * and process labels and icons come from PackageManager through a per-package cache.
 */
package com.example.flymestatusbarsizer.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.status.ModuleStatusReader;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/** Drives the module status page: search, tabs and the hook group / running process list. */
public final class ModuleStatusPageController {
  /**
   * Tab positions match the order the tabs are added in the constructor, and they also index
   * scrollStates.
   */
  private static final int TAB_INSTALLED = 0;
  private static final int TAB_PENDING = 1;
  private static final int TAB_PROCESSES = 2;
  private static final String FRAMEWORK_PACKAGE = "android";
  private static final String FRAMEWORK_DISPLAY_NAME = "系统框架";

  /**
   * Row view types, returned by getItemViewType and switched on in onCreateViewHolder.
   */
  private static final int TYPE_GROUP_HEADER = 0;
  private static final int TYPE_SIGNATURE = 1;
  private static final int TYPE_PROCESS = 2;

  private final MainActivity activity;
  private final PackageManager packageManager;
  private final EditText searchInput;
  private final View searchClear;
  private final TabLayout tabs;
  private final TextView notice;
  private final View loading;
  private final TextView empty;
  private final RecyclerView list;
  private final LinearLayoutManager layoutManager;
  private final StatusAdapter adapter;
  /**
   * Saved layout-manager state for each tab index; a null entry means that tab opens scrolled to
   * the top.
   */
  private final Parcelable[] scrollStates = new Parcelable[3];
  /**
   * Titles of expanded groups, kept apart per tab so that expanding a group on one tab leaves the
   * same title collapsed on the other. Because they are keyed by title, they persist across
   * snapshot updates.
   */
  private final Set<String> expandedInstalledGroups = new HashSet<>();
  private final Set<String> expandedPendingGroups = new HashSet<>();
  /**
   * Holds misses too, with a null label, so a package that is not installed is looked up only
   * once; entries are never evicted.
   */
  private final Map<String, AppMeta> appMetaCache = new HashMap<>();
  /**
   * Null until the first render, which is why the listeners check it before calling renderTab.
   */
  private ModuleStatusReader.Snapshot snapshot;
  private Drawable defaultAppIcon;
  private int selectedTab = TAB_INSTALLED;
  /**
   * Trimmed and lowercased in Locale.ROOT; empty means no filtering.
   */
  private String searchQuery = "";
  /**
   * Set on a tab switch so that the next submitList callback restores that tab's scroll state.
   * While it is set, the outgoing position is not saved.
   */
  private boolean restoreScroll;

  private ModuleStatusPageController(MainActivity activity, LinearLayout page) {
    this.activity = activity;
    packageManager = activity.getPackageManager();
    searchInput = page.findViewById(R.id.module_status_search_input);
    searchClear = page.findViewById(R.id.module_status_search_clear);
    tabs = page.findViewById(R.id.module_status_tabs);
    notice = page.findViewById(R.id.module_status_notice);
    loading = page.findViewById(R.id.module_status_loading);
    empty = page.findViewById(R.id.module_status_empty);
    list = page.findViewById(R.id.module_status_list);
    notice.setBackground(activity.roundRect(activity.primaryContainerColor(), 14));
    layoutManager = new LinearLayoutManager(activity);
    adapter = new StatusAdapter(activity, this::resolveProcessIcon, this::toggleGroup);
    list.setLayoutManager(layoutManager);
    list.setAdapter(adapter);
    // With no item animator, expand, collapse and filter changes appear at once instead of
    // animating.
    list.setItemAnimator(null);
    activity.setTapClickListener(searchClear, view -> searchInput.setText(""));
    searchInput.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        searchClear.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
        // Normalizing before comparing means edits that only add surrounding spaces or change
        // case, such as "Foo " to "foo", trigger no re-render.
        String query = text.toString().trim().toLowerCase(Locale.ROOT);
        if (!query.equals(searchQuery)) {
          searchQuery = query;
          if (snapshot != null) renderTab();
        }
      }
      @Override public void afterTextChanged(Editable editable) {}
    });
    searchInput.setOnEditorActionListener((view, action, event) -> {
      // Returning false for other actions leaves them to the default editor handling.
      if (action != EditorInfo.IME_ACTION_SEARCH) return false;
      InputMethodManager manager = activity.getSystemService(InputMethodManager.class);
      if (manager != null) manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
      searchInput.clearFocus();
      return true;
    });
    tabs.addTab(tabs.newTab().setText("已安装"));
    tabs.addTab(tabs.newTab().setText("待重启"));
    tabs.addTab(tabs.newTab().setText("运行进程"));
    tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // Skipped while a restore is pending, because the layout manager would still hold the
        // previous tab's position, and that position would be stored under the wrong tab.
        if (!restoreScroll && list.getVisibility() == View.VISIBLE) {
          scrollStates[selectedTab] = layoutManager.onSaveInstanceState();
        }
        selectedTab = tab.getPosition();
        // Set even before the first snapshot arrives, so the first submitList restores or resets
        // the scroll for whichever tab is selected.
        restoreScroll = true;
        if (snapshot != null) renderTab();
      }
      @Override public void onTabUnselected(TabLayout.Tab tab) {}
      @Override public void onTabReselected(TabLayout.Tab tab) {}
    });
  }

  public static void bind(MainActivity activity, LinearLayout page) {
    ModuleStatusPageController controller = new ModuleStatusPageController(activity, page);
    activity.bindModuleStatusDetails(controller::render);
  }

  private void render(ModuleStatusReader.Snapshot latest) {
    // Equal snapshots are ignored, so repeated pushes of unchanged data do not rebuild the list.
    // The first real snapshot hides the loading view.
    if (latest.equals(snapshot)) return;
    snapshot = latest;
    loading.setVisibility(View.GONE);
    tabs.getTabAt(TAB_INSTALLED).setText(tabLabel("已安装", latest.installed()));
    tabs.getTabAt(TAB_PENDING).setText(tabLabel("待重启", latest.pendingPoints()));
    // A negative count means the report is unavailable, and tabLabel then shows the bare title.
    // The process count is shown only when the installed count is non-negative.
    tabs.getTabAt(TAB_PROCESSES).setText(tabLabel("运行进程",
        latest.installed() >= 0 ? latest.runningProcesses().size() : -1));
    renderTab();
  }

  /**
   * Rebuilds the rows for the selected tab under the current query, then picks the empty-state
   * text. That text is the "no match" message only when the source list has data and a query is
   * set; otherwise it is the tab's plain empty message, or the no-report message when the data is
   * unavailable. Example: on the pending tab with pendingPoints() = -1, available becomes false,
   * so the empty view shows the no-report text whatever the query.
   */
  private void renderTab() {
    List<Row> rows = new ArrayList<>();
    boolean available = snapshot.installed() >= 0;
    String message = "没有找到匹配的 Hook";
    boolean noQuery = searchQuery.isEmpty();
    boolean pendingWarning = false;
    boolean sourceEmpty;
    // "No match" only applies when there was data and a query; otherwise the tab is simply empty.
    if (selectedTab == TAB_PENDING) {
      // Availability on the pending tab depends on pendingPoints rather than installed, so that
      // tab can show data or no data independently of the others.
      available = snapshot.pendingPoints() >= 0;
      pendingWarning = available && snapshot.pendingIncomplete();
      List<ModuleStatusReader.HookGroup> groups = snapshot.pendingHookGroups();
      sourceEmpty = groups.isEmpty();
      appendHookGroupRows(rows, groups, expandedPendingGroups);
      if (sourceEmpty || noQuery) {
        // When the pending signatures are still marked incomplete, the empty text reports that
        // they are unconfirmed rather than reporting that there are none.
        message = pendingWarning ? "待重启 Hook 签名尚未确认" : "暂无待重启 Hook 点";
      }
    } else if (selectedTab == TAB_PROCESSES) {
      List<ModuleStatusReader.RunningProcess> processes = snapshot.runningProcesses();
      sourceEmpty = processes.isEmpty();
      appendProcessRows(rows, processes);
      message = !sourceEmpty && !noQuery ? "没有找到匹配的运行进程" : "暂无运行进程";
    } else {
      List<ModuleStatusReader.HookGroup> groups = snapshot.installedHookGroups();
      sourceEmpty = groups.isEmpty();
      appendHookGroupRows(rows, groups, expandedInstalledGroups);
      if (sourceEmpty || noQuery) message = "暂无已安装 Hook 点";
    }
    // The notice banner appears only on the pending tab, only when signatures are incomplete, and
    // only if there are groups to show it above.
    notice.setVisibility(pendingWarning && !sourceEmpty
        ? View.VISIBLE : View.GONE);
    empty.setText(available ? message : "暂无可用报告");
    // The empty view and the list are mutually exclusive, and both depend only on whether any rows
    // survived filtering.
    empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    list.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
    // The callback runs after the diff has been applied, so the restored scroll state refers to
    // the new list. The flag is cleared there, so later re-renders on the same tab, such as typing
    // or toggling, keep the current position.
    adapter.submitList(rows, () -> {
      if (!restoreScroll) return;
      restoreScroll = false;
      Parcelable state = scrollStates[selectedTab];
      if (state == null) layoutManager.scrollToPositionWithOffset(0, 0);
      else layoutManager.onRestoreInstanceState(state);
    });
  }

  /**
   * A group matching the query by title or page keeps all its signatures. Otherwise it keeps only
   * the signatures containing the query, and it is dropped if none do. Example: query "bar" and
   * group "Clock" with signatures ["a.bar()", "b.foo()"] gives a header with count 1 and, if
   * expanded, one signature row.
   */
  private void appendHookGroupRows(List<Row> rows, List<ModuleStatusReader.HookGroup> groups,
      Set<String> expandedGroups) {
    for (ModuleStatusReader.HookGroup original : groups) {
      String title = original.title();
      List<String> signatures = original.signatures();
      boolean matchGroup = searchQuery.isEmpty()
        || containsIgnoreCase(title, searchQuery)
        || containsIgnoreCase(original.page(), searchQuery);
      if (!matchGroup) {
        List<String> filtered = new ArrayList<>();
        for (String signature : signatures) {
          if (containsIgnoreCase(signature, searchQuery)) filtered.add(signature);
        }
        if (filtered.isEmpty()) continue;
        signatures = filtered;
      }
      // Expansion is looked up by title, so two groups sharing a title expand and collapse
      // together.
      boolean expanded = expandedGroups.contains(title);
      rows.add(Row.groupHeader(selectedTab, title, signatures.size(),
        expanded, rows.isEmpty()));
      if (!expanded) continue;
      for (String signature : signatures) {
        rows.add(Row.signature(title, signature));
      }
    }
  }

  private void appendProcessRows(List<Row> rows,
      List<ModuleStatusReader.RunningProcess> processes) {
    for (ModuleStatusReader.RunningProcess process : processes) {
      // The app name is resolved for every process even with an empty query, which fills
      // appMetaCache as rows are built.
      String appName = resolveProcessAppName(process);
      if (searchQuery.isEmpty() || matchesProcess(process, appName, searchQuery)) {
        rows.add(Row.process(process, appName));
      }
    }
  }

  private void toggleGroup(Row row) {
    // Ignores headers belonging to a tab that is no longer selected, so a tap landing during a tab
    // switch cannot toggle the wrong tab's set.
    if (row.tab() != selectedTab) return;
    Set<String> expandedGroups = selectedTab == TAB_PENDING
      ? expandedPendingGroups : expandedInstalledGroups;
    // add returns false when the title is already present, so the group is removed instead; the
    // result is a toggle.
    if (!expandedGroups.add(row.title())) expandedGroups.remove(row.title());
    renderTab();
  }

  private static boolean matchesProcess(ModuleStatusReader.RunningProcess process,
      String appName, String query) {
    return containsIgnoreCase(appName, query)
      || containsIgnoreCase(process.name(), query)
      || containsIgnoreCase(process.packageName(), query)
      || String.valueOf(process.pid()).contains(query);
  }

  /**
   * Only the value is lowercased; the query must already be lowercase, which searchQuery always
   * is.
   */
  private static boolean containsIgnoreCase(String value, String query) {
    return value.toLowerCase(Locale.ROOT).contains(query);
  }

  private String resolveProcessAppName(ModuleStatusReader.RunningProcess process) {
    if (process.framework()) return FRAMEWORK_DISPLAY_NAME;
    AppMeta meta = resolveAppMeta(process.packageName());
    // When the package has no label, the process name is used instead, so such rows show the
    // process name as the title.
    return meta.label() != null ? meta.label() : process.name();
  }

  private Drawable resolveProcessIcon(ModuleStatusReader.RunningProcess process) {
    // Framework processes take their icon from the fixed framework package rather than from their
    // own package name.
    String packageName = process.framework() ? FRAMEWORK_PACKAGE : process.packageName();
    Drawable icon = resolveAppMeta(packageName).icon();
    Drawable.ConstantState state = icon.getConstantState();
    // A new Drawable is created from the constant state, so each bound ImageView gets its own
    // Drawable object rather than the cached instance. The cached one is returned only when it has
    // no constant state.
    return state != null ? state.newDrawable(activity.getResources()) : icon;
  }

  /**
   * Cache-first lookup. On NameNotFoundException the label is null and the icon is the default
   * activity icon, which is loaded once and shared by all misses.
   */
  private AppMeta resolveAppMeta(String packageName) {
    AppMeta meta = appMetaCache.get(packageName);
    if (meta != null) return meta;
    try {
      ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
      meta = new AppMeta(info.loadLabel(packageManager).toString(),
          info.loadIcon(packageManager));
    } catch (PackageManager.NameNotFoundException ignored) {
      if (defaultAppIcon == null) defaultAppIcon = packageManager.getDefaultActivityIcon();
      meta = new AppMeta(null, defaultAppIcon);
    }
    appMetaCache.put(packageName, meta);
    return meta;
  }

  /**
   * Cached label and icon for one package; label is null when the package was not found.
   */
  private static final class AppMeta {
    private final String label;
    private final Drawable icon;

    private AppMeta(String label, Drawable icon) {
      this.label = label;
      this.icon = icon;
    }

    public String label() {
      return label;
    }

    public Drawable icon() {
      return icon;
    }

    @Override
    public final boolean equals(Object o) {
      if (!(o instanceof AppMeta)) return false;
      AppMeta meta = (AppMeta) o;
      return Objects.equals(label, meta.label) && Objects.equals(icon, meta.icon);
    }

    @Override
    public final int hashCode() {
      return 31 * Objects.hashCode(label) + Objects.hashCode(icon);
    }

    @Override
    public final String toString() {
      return "AppMeta[label=" + label + ", icon=" + icon + "]";
    }
  }

  /**
   * Example: ("已安装", 5) gives "已安装 (5)", while a count of -1 leaves the title unchanged.
   */
  private static String tabLabel(String title, int count) {
    return count < 0 ? title : title + " (" + count + ")";
  }

  /**
   * One list item of any of the three kinds. Fields that do not apply carry fixed defaults:
   * signature rows have tab -1, and process rows have an empty group and the app name as the
   * title. equals covers every field, so any change in count, expanded or first makes DiffUtil
   * rebind the row.
   */
  private static final class Row {
    private final int type;
    private final int tab;
    private final String group;
    private final String title;
    private final int count;
    private final boolean expanded;
    private final boolean first;
    private final ModuleStatusReader.RunningProcess process;

    static Row groupHeader(int tab, String group, int count, boolean expanded, boolean first) {
      // group and title are both the group title; group is what signature rows refer back to.
      return new Row(TYPE_GROUP_HEADER, tab, group, group, count, expanded, first, null);
    }

    static Row signature(String group, String signature) {
      return new Row(TYPE_SIGNATURE, -1, group, signature, 0, false, false, null);
    }

    static Row process(ModuleStatusReader.RunningProcess process, String appName) {
      return new Row(TYPE_PROCESS, TAB_PROCESSES, "", appName, 0, false, false, process);
    }

    private Row(int type, int tab, String group, String title, int count, boolean expanded,
        boolean first, ModuleStatusReader.RunningProcess process) {
      this.type = type;
      this.tab = tab;
      this.group = group;
      this.title = title;
      this.count = count;
      this.expanded = expanded;
      this.first = first;
      this.process = process;
    }

    public int type() {
      return type;
    }

    public int tab() {
      return tab;
    }

    public String group() {
      return group;
    }

    public String title() {
      return title;
    }

    public int count() {
      return count;
    }

    public boolean expanded() {
      return expanded;
    }

    public boolean first() {
      return first;
    }

    public ModuleStatusReader.RunningProcess process() {
      return process;
    }

    @Override
    public final boolean equals(Object o) {
      if (!(o instanceof Row)) return false;
      Row row = (Row) o;
      return expanded == row.expanded && first == row.first && type == row.type && tab == row.tab
          && count == row.count && Objects.equals(group, row.group)
          && Objects.equals(title, row.title) && Objects.equals(process, row.process);
    }

    @Override
    public final int hashCode() {
      // Hashes exactly the fields equals compares, so equal rows hash alike.
      return ModuleStatusRowHashing.hashRow(expanded, first, type, tab, count, group, title,
          process);
    }

    @Override
    public final String toString() {
      return "Row[type=" + type + ", tab=" + tab + ", group=" + group + ", title=" + title
          + ", count=" + count + ", expanded=" + expanded + ", first=" + first
          + ", process=" + process + "]";
    }
  }

  /**
   * Icons are resolved at bind time through this interface rather than stored in Row, so they stay
   * out of Row equality.
   */
  private interface IconResolver {
    Drawable resolve(ModuleStatusReader.RunningProcess process);
  }

  private static final class GroupHeaderHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView count;
    final ImageView arrow;
    /**
     * The click listener is created once per holder and reads this field at tap time, so the tap
     * toggles whichever row is currently bound.
     */
    Row boundRow;

    GroupHeaderHolder(View itemView, TextView title, TextView count, ImageView arrow) {
      super(itemView);
      this.title = title;
      this.count = count;
      this.arrow = arrow;
    }

    void bind(MainActivity activity, Row row) {
      boundRow = row;
      title.setText(row.title());
      count.setText(String.valueOf(row.count()));
      // 0 degrees for expanded and -90 for collapsed, so the expand icon points sideways when the
      // group is closed.
      arrow.setRotation(row.expanded() ? 0f : -90f);
      itemView.setContentDescription(row.title() + "，" + row.count() + " 项，"
          + (row.expanded() ? "已展开，点击收起" : "已收起，点击展开"));
      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
      int top = activity.dp(row.first() ? 0 : 2);
      // Layout params are reassigned only when the margin actually changes, which avoids
      // requesting a layout on every rebind.
      if (params.topMargin != top) {
        params.topMargin = top;
        itemView.setLayoutParams(params);
      }
    }
  }

  private static final class SignatureHolder extends RecyclerView.ViewHolder {
    final TextView title;

    SignatureHolder(View itemView, TextView title) {
      super(itemView);
      this.title = title;
    }
  }

  private static final class ProcessHolder extends RecyclerView.ViewHolder {
    final ImageView icon;
    final TextView name;
    final TextView meta;
    final TextView restart;
    Row boundRow;

    ProcessHolder(View itemView, ImageView icon, TextView name, TextView meta, TextView restart) {
      super(itemView);
      this.icon = icon;
      this.name = name;
      this.meta = meta;
      this.restart = restart;
    }

    void bind(Row row, Drawable appIcon) {
      boundRow = row;
      ModuleStatusReader.RunningProcess process = row.process();
      String appName = row.title();
      String processName = process.name();
      icon.setImageDrawable(appIcon);
      name.setText(appName);
      // The non-breaking space keeps "PID" and the number together when the text wraps.
      String pidText = "PID\u00a0" + process.pid();
      // The process name is omitted when it equals the app name, which is the case when the label
      // fell back to the process name.
      meta.setText(processName.equals(appName) ? pidText
        : processName + " · " + pidText);
      // The framework process gets a different action label from app processes.
      String action = process.framework() ? "重启手机" : "重启";
      restart.setText(action);
      restart.setContentDescription(appName + "，" + action);
    }
  }

  private static final class StatusAdapter extends ListAdapter<Row, RecyclerView.ViewHolder> {
    private final MainActivity activity;
    private final IconResolver iconResolver;
    private final Consumer<Row> onGroupToggle;

    StatusAdapter(MainActivity activity, IconResolver iconResolver,
        Consumer<Row> onGroupToggle) {
      super(new DiffUtil.ItemCallback<Row>() {
        @Override
        public boolean areItemsTheSame(Row oldItem, Row newItem) {
          // Headers are identified by title and signatures by group plus text. Processes use full
          // equality, so any change to a process row makes it a new item, removed and inserted,
          // rather than an update in place.
          if (oldItem.type() != newItem.type()) return false;
          switch (oldItem.type()) {
            case TYPE_GROUP_HEADER: return Objects.equals(oldItem.title(), newItem.title());
            case TYPE_SIGNATURE:
              return Objects.equals(oldItem.group(), newItem.group())
                  && Objects.equals(oldItem.title(), newItem.title());
            default: return oldItem.equals(newItem);
          }
        }

        @Override
        public boolean areContentsTheSame(Row oldItem, Row newItem) {
          return oldItem.equals(newItem);
        }
      });
      this.activity = activity;
      this.iconResolver = iconResolver;
      this.onGroupToggle = onGroupToggle;
    }

    @Override
    public int getItemViewType(int position) {
      return getItem(position).type();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      switch (viewType) {
        case TYPE_GROUP_HEADER: return createGroupHeaderHolder();
        case TYPE_PROCESS: return createProcessHolder();
        // Any view type other than header or process is built as a signature holder.
        default: return createSignatureHolder();
      }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      Row row = getItem(position);
      // Dispatch is by holder class, which onCreateViewHolder ties to the row type.
      if (holder instanceof GroupHeaderHolder) {
        ((GroupHeaderHolder) holder).bind(activity, row);
      } else if (holder instanceof ProcessHolder) {
        ((ProcessHolder) holder).bind(row, iconResolver.resolve(row.process()));
      } else if (holder instanceof SignatureHolder) {
        ((SignatureHolder) holder).title.setText(row.title());
      }
    }

    private GroupHeaderHolder createGroupHeaderHolder() {
      LinearLayout item = new LinearLayout(activity);
      item.setOrientation(LinearLayout.HORIZONTAL);
      item.setGravity(Gravity.CENTER_VERTICAL);
      item.setMinimumHeight(activity.dp(48));
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.bottomMargin = activity.dp(6);
      item.setLayoutParams(params);
      item.setPadding(activity.dp(14), activity.dp(10), activity.dp(12), activity.dp(10));
      item.setBackground(activity.roundRect(activity.surfaceSoftColor(), 14));

      TextView title = new TextView(activity);
      title.setTextSize(15);
      title.setTextColor(activity.textColor());
      title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      title.setMaxLines(2);
      title.setEllipsize(TextUtils.TruncateAt.END);
      item.addView(title, new LinearLayout.LayoutParams(0,
          ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      TextView count = new TextView(activity);
      count.setTextSize(12);
      count.setTextColor(activity.primaryDeepColor());
      count.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      // Tabular figures give the digits equal widths, so the count badge keeps a steady width as
      // numbers change.
      count.setFontFeatureSettings("tnum");
      count.setPadding(activity.dp(8), activity.dp(2),
          activity.dp(8), activity.dp(2));
      count.setBackground(activity.roundRect(activity.primaryContainerColor(), 10));
      LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      countParams.setMarginStart(activity.dp(10));
      countParams.setMarginEnd(activity.dp(8));
      item.addView(count, countParams);
      ImageView arrow = new ImageView(activity);
      arrow.setImageResource(R.drawable.ic_section_expand);
      arrow.setColorFilter(activity.subtextColor());
      arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      item.addView(arrow, new LinearLayout.LayoutParams(
          activity.dp(20), activity.dp(20)));

      GroupHeaderHolder holder = new GroupHeaderHolder(item, title, count, arrow);
      activity.setTapClickListener(item, view -> {
        // The null check covers a tap arriving before the holder has been bound.
        if (holder.boundRow != null) onGroupToggle.accept(holder.boundRow);
      });
      return holder;
    }

    private SignatureHolder createSignatureHolder() {
      LinearLayout item = new LinearLayout(activity);
      item.setOrientation(LinearLayout.HORIZONTAL);
      item.setGravity(Gravity.CENTER_VERTICAL);
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // The start margin indents signature rows under their group header.
      params.setMarginStart(activity.dp(12));
      params.bottomMargin = activity.dp(6);
      item.setLayoutParams(params);
      item.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
      item.setBackground(activity.outlinedRect(activity.surfaceColor(), activity.surfaceStrongColor(), 1, 12));
      TextView title = new TextView(activity);
      title.setTextSize(13);
      title.setTextColor(activity.textColor());
      // Selectable text lets a signature be selected and copied.
      title.setTextIsSelectable(true);
      item.addView(title, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return new SignatureHolder(item, title);
    }

    private ProcessHolder createProcessHolder() {
      LinearLayout item = new LinearLayout(activity);
      item.setOrientation(LinearLayout.HORIZONTAL);
      item.setGravity(Gravity.CENTER_VERTICAL);
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.bottomMargin = activity.dp(8);
      item.setLayoutParams(params);
      item.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
      item.setBackground(activity.roundRect(activity.surfaceSoftColor(), 14));

      ImageView icon = new ImageView(activity);
      icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
      icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      item.addView(icon, new LinearLayout.LayoutParams(
          activity.dp(36), activity.dp(36)));
      LinearLayout text = new LinearLayout(activity);
      text.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      textParams.setMarginStart(activity.dp(12));
      textParams.setMarginEnd(activity.dp(10));
      TextView name = new TextView(activity);
      name.setTextSize(15);
      name.setTextColor(activity.textColor());
      name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      name.setMaxLines(1);
      name.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(name, PageViewUtils.matchWrap());
      TextView meta = new TextView(activity);
      meta.setTextSize(12);
      meta.setTextColor(activity.subtextColor());
      meta.setFontFeatureSettings("tnum");
      meta.setMaxLines(3);
      meta.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(meta, PageViewUtils.matchWrapWithTop(activity, 2));
      item.addView(text, textParams);

      TextView restart = activity.filledButton("", activity.primaryColor(), Color.WHITE);
      restart.setTextSize(13);
      restart.setMaxLines(1);
      // Both minimum widths are reset so the button wraps its short label, while the 48dp minimum
      // height keeps the touch target tall.
      restart.setMinWidth(0);
      restart.setMinimumWidth(0);
      restart.setMinHeight(activity.dp(48));
      restart.setPadding(activity.dp(12), activity.dp(4),
          activity.dp(12), activity.dp(4));
      item.addView(restart, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      ProcessHolder holder = new ProcessHolder(item, icon, name, meta, restart);
      // Reads boundRow at tap time, so the restart targets the process and name of the row
      // currently bound.
      activity.setTapClickListener(restart, view -> activity.restartModuleProcess(
          holder.boundRow.process(), holder.boundRow.title()));
      return holder;
    }
  }
}
