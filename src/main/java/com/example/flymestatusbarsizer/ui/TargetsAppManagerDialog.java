/*
 * Builds a full-screen dialog that groups resolver targets by package and lets the user hide or
 * show them, one entry at a time or a whole app at once. The constructor groups the targets once.
 * show() builds the views and then calls filter(), which rebuilds visibleGroups from the search
 * text and redraws the list through GroupAdapter. Every switch writes straight into the shared
 * TargetsEditorDraft and then calls applyChanges, which refreshes the counts and cards and runs
 * onChanged. Expansion state is kept by package name, so it survives the rebinding of recycled
 * cards.
 */
package com.example.flymestatusbarsizer.ui;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * No Dialog exists until show() runs. filter(), updateSubtitle() and getView read the search,
 * subtitle and empty views, so show() must come before any of them.
 */
final class TargetsAppManagerDialog {
  private final MainActivity activity;
  /**
   * Fixed at construction: apps with at least one shown entry come first. The list is not
   * re-sorted when entries are toggled later, so cards keep their place while the dialog is open.
   */
  private final List<AppGroup> allGroups;
  /**
   * A subset of allGroups in the same order, rebuilt by filter(); it is the only data source
   * GroupAdapter reads.
   */
  private final List<AppGroup> visibleGroups = new ArrayList<>();
  /**
   * Holds package names the user expanded by tapping a header. It only matters for groups with
   * more than one entry.
   */
  private final Set<String> expanded = new HashSet<>();
  private final GroupAdapter adapter = new GroupAdapter();
  private final TargetsEditorDraft draft;
  private final Runnable onChanged;
  private final String typeLabel;
  private final String searchHint;
  private final String switchDescriptionSuffix;
  private final String entryFallbackLabel;

  private Dialog dialog;
  private EditText search;
  private ImageView clearSearch;
  private TextView subtitle;
  private TextView empty;

  TargetsAppManagerDialog(
      MainActivity activity, String typeLabel, String searchHint,
      String switchDescriptionSuffix, String entryFallbackLabel,
      Collection<ResolverTargetsUiApi.Target> targets, TargetsEditorDraft draft, Runnable onChanged) {
    this.activity = activity;
    this.typeLabel = typeLabel;
    this.searchHint = searchHint;
    this.switchDescriptionSuffix = switchDescriptionSuffix;
    this.entryFallbackLabel = entryFallbackLabel;
    this.draft = draft;
    this.onChanged = onChanged;
    // draft must already be assigned here, because buildGroups calls shownCount, which reads the
    // draft to sort the groups.
    this.allGroups = buildGroups(targets);
  }

  Dialog show() {
    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Touching outside the dialog does not close it; only the back button and the system back
    // action do.
    dialog.setCanceledOnTouchOutside(false);

    LinearLayout root = column();
    root.setFitsSystemWindows(true);
    root.setPadding(dp(16), dp(4), dp(16), 0);
    root.setBackgroundColor(activity.surfaceColor());

    LinearLayout header = row();
    ImageView back = iconButton(R.drawable.ic_settings_back, "返回");
    // Dismissing also runs onChanged through the dismiss listener set further down.
    activity.setTapClickListener(back, v -> dialog.dismiss());
    header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

    LinearLayout headerText = column();
    TextView title = text("按应用管理", 20, activity.textColor());
    title.setTypeface(null, Typeface.BOLD);
    headerText.addView(title);
    subtitle = text("", 11, activity.subtextColor());
    headerText.addView(subtitle);
    header.addView(headerText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(header, activity.matchWrap());

    LinearLayout searchRow = row();
    searchRow.setPadding(dp(10), 0, dp(4), 0);
    searchRow.setBackground(activity.roundRect(activity.surfaceSoftColor(), 12));
    ImageView searchIconView = new ImageView(activity);
    searchIconView.setImageResource(R.drawable.ic_feature_search);
    searchIconView.setColorFilter(activity.subtextColor());
    searchIconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    searchRow.addView(searchIconView, new LinearLayout.LayoutParams(dp(18), dp(18)));
    search = new EditText(activity);
    search.setSingleLine(true);
    search.setTextSize(13);
    search.setTextColor(activity.textColor());
    search.setHintTextColor(activity.subtextColor());
    search.setHint(searchHint);
    search.setBackgroundColor(Color.TRANSPARENT);
    search.setPadding(dp(8), dp(6), 0, dp(6));
    search.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // The Done action hides the keyboard and drops focus, and returns true to consume the event;
    // any other action is passed on by returning false.
    search.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
        return true;
      }
      return false;
    });
    searchRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    clearSearch = iconButton(R.drawable.ic_share_clear, "清空搜索");
    // INVISIBLE rather than GONE keeps the 36dp slot, so the search field does not change width
    // when text appears.
    clearSearch.setVisibility(View.INVISIBLE);
    activity.setTapClickListener(clearSearch, v -> search.setText(""));
    searchRow.addView(clearSearch, new LinearLayout.LayoutParams(dp(36), dp(36)));
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, including the clear button setting the text to "", so that one path
        // updates both the icon and the list.
        clearSearch.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
        filter();
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    root.addView(searchRow, activity.matchWrapWithTop(6));

    FrameLayout center = new FrameLayout(activity);
    ListView listView = new ListView(activity);
    listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
    // The transparent divider only acts as an 8dp gap between cards.
    listView.setDividerHeight(dp(8));
    listView.setClipToPadding(false);
    listView.setPadding(0, dp(8), 0, dp(24));
    listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    listView.setAdapter(adapter);
    center.addView(listView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    empty = text("没有找到匹配的应用", 14, activity.subtextColor());
    empty.setGravity(Gravity.CENTER);
    empty.setPadding(dp(24), dp(16), dp(24), dp(16));
    empty.setVisibility(View.GONE);
    // The empty-state text covers the list in the same FrameLayout and is shown only when filter()
    // leaves no groups.
    center.addView(empty, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(center, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    dialog.setContentView(root);
    // onChanged runs on every dismissal, even if nothing was toggled.
    dialog.setOnDismissListener(d -> onChanged.run());
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(activity.surfaceColor()));
      // setLayout is applied after show(), so the window fills the screen.
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // The keyboard stays hidden on open, and resize mode shrinks the list above the keyboard
      // instead of covering it.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      // On API 33 and later, the back action also goes through OnBackInvokedDispatcher, which
      // dismisses the dialog.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        window.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            () -> dialog.dismiss());
      }
    }
    // With the query still empty, this first call lists every group and fills in the subtitle
    // counts.
    filter();
    return dialog;
  }

  /**
   * Each component is cut at its first '/', and the part before it is the package. For example,
   * "com.a/com.a.Main" joins group "com.a". The first target seen for a package sets the group's
   * name and icon. An icon falls back from appIcon to icon to the system default.
   */
  private List<AppGroup> buildGroups(Collection<ResolverTargetsUiApi.Target> targets) {
    LinkedHashMap<String, AppGroup> byPackage = new LinkedHashMap<>();
    PackageManager pm = activity.getPackageManager();
    Drawable defaultIcon = pm.getDefaultActivityIcon();
    for (ResolverTargetsUiApi.Target target : targets) {
      if (target == null || target.component == null) continue;
      int separator = target.component.indexOf('/');
      // A result of -1 (no slash) or 0 (empty package) skips the target.
      if (separator <= 0) continue;
      String packageName = target.component.substring(0, separator);
      AppGroup group = byPackage.get(packageName);
      if (group == null) {
        String appName = target.appName == null ? "" : target.appName.trim();
        // A blank app name, or one that only repeats the package name, is replaced by a generic
        // label.
        if (appName.isEmpty() || appName.equals(packageName)) appName = "应用";
        Drawable appIcon = target.appIcon != null ? target.appIcon
            : target.icon != null ? target.icon : defaultIcon;
        group = new AppGroup(packageName, appName, appIcon);
        byPackage.put(packageName, group);
      }
      // Entries keep input order and are not de-duplicated. A component given twice becomes two
      // entries and is counted twice.
      group.entries.add(new Entry(target.component,
          TargetsEditorDialog.targetName(target.component, target, entryFallbackLabel),
          target.icon != null ? target.icon : defaultIcon));
    }
    // Apps with at least one shown entry come first, fully hidden apps last.
    ArrayList<AppGroup> visible = new ArrayList<>();
    ArrayList<AppGroup> hidden = new ArrayList<>();
    // LinkedHashMap iteration keeps first-seen order inside both the visible and the hidden
    // partitions.
    for (AppGroup group : byPackage.values()) {
      disambiguateDuplicateEntries(group);
      if (shownCount(group) > 0) visible.add(group);
      else hidden.add(group);
    }
    visible.addAll(hidden);
    return visible;
  }

  /**
   * Renames entries whose label occurs more than once in the group, using readableComponentSuffix.
   * A suffix that already ends in "." plus the label is used alone; otherwise it becomes "label ·
   * suffix". For example, two entries labelled Share with suffixes "send.Share" and "Picker"
   * become "send.Share" and "Share · Picker".
   */
  private static void disambiguateDuplicateEntries(AppGroup group) {
    if (group.entries.size() <= 1) return;
    LinkedHashMap<String, Integer> labelCount = new LinkedHashMap<>();
    for (Entry entry : group.entries) {
      // Counts come from the original labels before any replacement, so every member of a
      // duplicate set gets renamed, not just the later ones.
      labelCount.put(entry.label, labelCount.getOrDefault(entry.label, 0) + 1);
    }
    for (int i = 0; i < group.entries.size(); i++) {
      Entry entry = group.entries.get(i);
      if (labelCount.getOrDefault(entry.label, 0) <= 1) continue;
      String suffix = TargetsEditorDialog.readableComponentSuffix(entry.component, group.appName);
      // An empty suffix, or one equal to the label, would add nothing, so that entry keeps its
      // label.
      if (suffix.isEmpty() || suffix.equals(entry.label)) continue;
      if (!suffix.endsWith("." + entry.label)) suffix = entry.label + " · " + suffix;
      // Entry fields are final, so the list slot gets a new Entry with the same component and
      // icon.
      group.entries.set(i, new Entry(entry.component, suffix, entry.icon));
    }
  }

  private void filter() {
    // The query is trimmed and lower-cased with Locale.ROOT. The match helpers lower-case their
    // side the same way, so matching ignores case.
    String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
    visibleGroups.clear();
    for (AppGroup group : allGroups) {
      // An empty query keeps every group; otherwise groups are kept in allGroups order.
      if (!query.isEmpty() && !matchesGroup(group, query)) continue;
      visibleGroups.add(group);
    }
    empty.setVisibility(visibleGroups.isEmpty() ? View.VISIBLE : View.GONE);
    updateSubtitle();
    adapter.notifyDataSetChanged();
  }

  /**
   * This is a substring match on the app name, the package name, or any entry's label or
   * component.
   */
  private boolean matchesGroup(AppGroup group, String query) {
    if (group.appName.toLowerCase(Locale.ROOT).contains(query)
        || group.packageName.toLowerCase(Locale.ROOT).contains(query)) return true;
    for (Entry entry : group.entries) if (matchesEntry(entry, query)) return true;
    return false;
  }

  // True only when the query hits an entry but not the app itself.
  private boolean matchesEntryOnly(AppGroup group, String query) {
    // getView uses this to auto-expand a card so the matching entry can be seen. An empty query
    // returns false, so nothing auto-expands without a search.
    if (query.isEmpty()) return false;
    if (group.appName.toLowerCase(Locale.ROOT).contains(query)
        || group.packageName.toLowerCase(Locale.ROOT).contains(query)) return false;
    for (Entry entry : group.entries) if (matchesEntry(entry, query)) return true;
    return false;
  }

  /**
   * The query is expected to be lower-cased already; only the entry side is converted here.
   */
  private static boolean matchesEntry(Entry entry, String query) {
    return entry.label.toLowerCase(Locale.ROOT).contains(query)
        || entry.component.toLowerCase(Locale.ROOT).contains(query);
  }

  /**
   * Counts the entries the draft does not mark as hidden; zero means the whole app is hidden.
   */
  private int shownCount(AppGroup group) {
    int count = 0;
    for (Entry entry : group.entries) if (!draft.isHidden(entry.component)) count++;
    return count;
  }

  /**
   * Counts across allGroups, not visibleGroups, so the numbers stay the same while searching. For
   * example, groups with 2, 1 and 4 entries and 2 hidden show "2/7".
   */
  private void updateSubtitle() {
    int total = 0;
    int hidden = 0;
    for (AppGroup group : allGroups) {
      total += group.entries.size();
      for (Entry entry : group.entries) if (draft.isHidden(entry.component)) hidden++;
    }
    subtitle.setText(typeLabel + " · 已隐藏 " + hidden + "/" + total);
  }

  /**
   * Called after every switch change. The data-set notification rebinds all cards, so group
   * switches, summaries and child rows reflect the new draft.
   */
  private void applyChanges() {
    updateSubtitle();
    adapter.notifyDataSetChanged();
    onChanged.run();
  }

  private int dp(int value) {
    return activity.dp(value);
  }

  private LinearLayout column() {
    LinearLayout l = new LinearLayout(activity);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  private LinearLayout row() {
    LinearLayout l = new LinearLayout(activity);
    l.setOrientation(LinearLayout.HORIZONTAL);
    l.setGravity(Gravity.CENTER_VERTICAL);
    return l;
  }

  private TextView text(String value, int sizeSp, int color) {
    TextView t = new TextView(activity);
    t.setText(value);
    t.setTextSize(sizeSp);
    t.setTextColor(color);
    return t;
  }

  private ImageView iconButton(int resource, String description) {
    ImageView button = new ImageView(activity);
    button.setImageResource(resource);
    button.setColorFilter(activity.primaryColor());
    button.setPadding(dp(12), dp(12), dp(12), dp(12));
    // The transparent rounded background gives the icon a tap area without a visible fill.
    button.setBackground(activity.roundRect(Color.TRANSPARENT, 16));
    button.setContentDescription(description);
    button.setFocusable(true);
    return button;
  }

  /**
   * An immutable record. component is the full "package/class" string used as the key in the
   * draft.
   */
  private static final class Entry {
    final String component;
    final String label;
    final Drawable icon;
    Entry(String component, String label, Drawable icon) {
      this.component = component; this.label = label; this.icon = icon;
    }
  }

  private static final class AppGroup {
    final String packageName;
    final String appName;
    final Drawable appIcon;
    final List<Entry> entries = new ArrayList<>();
    AppGroup(String packageName, String appName, Drawable appIcon) {
      this.packageName = packageName; this.appName = appName; this.appIcon = appIcon;
    }
    /**
     * Returns a new list of the entries' components, used by the group switch to hide or show them
     * all at once.
     */
    List<String> components() {
      ArrayList<String> out = new ArrayList<>(entries.size());
      for (Entry entry : entries) out.add(entry.component);
      return out;
    }
  }

  /**
   * Item ids are positions, so they change whenever filter() changes the list.
   */
  private final class GroupAdapter extends BaseAdapter {
    @Override public int getCount() { return visibleGroups.size(); }
    @Override public Object getItem(int position) { return visibleGroups.get(position); }
    @Override public long getItemId(int position) { return position; }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      AppGroup group = visibleGroups.get(position);
      // A recycled view is reused only if it is an AppCard; otherwise a new card is built.
      AppCard card = convertView instanceof AppCard ? (AppCard) convertView : new AppCard();
      String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
      // A search that hits entries but not the app opens a multi-entry card without touching the
      // expanded set. While it stays open this way, a header tap only changes the stored set.
      boolean autoExpand = group.entries.size() > 1 && matchesEntryOnly(group, query);
      // Single-entry groups never expand, whatever the expanded set holds.
      boolean isExpanded = group.entries.size() > 1
          && (autoExpand || expanded.contains(group.packageName));
      card.bind(group, isExpanded);
      return card;
    }
  }

  /**
   * A card with a header row (icon, name, summary, chevron, switch) above a child container. The
   * child container holds a divider and one row per entry; it is filled only when expanded.
   */
  private final class AppCard extends LinearLayout {
    private final LinearLayout header;
    private final ImageView icon;
    private final TextView name;
    private final TextView summary;
    private final ImageView chevron;
    private final Switch toggle;
    private final LinearLayout childrenContainer;
    private final View divider;
    private final LinearLayout childrenList;

    AppCard() {
      super(activity);
      setOrientation(LinearLayout.VERTICAL);
      setPadding(dp(14), dp(8), dp(10), dp(8));
      setBackground(activity.roundRect(activity.surfaceSoftColor(), 16));

      header = row();
      header.setMinimumHeight(dp(48));
      icon = new ImageView(activity);
      icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
      icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      header.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));

      LinearLayout textColumn = column();
      name = text("", 15, activity.textColor());
      name.setTypeface(null, Typeface.BOLD);
      name.setSingleLine(true);
      name.setEllipsize(TextUtils.TruncateAt.END);
      textColumn.addView(name);
      summary = text("", 12, activity.subtextColor());
      summary.setSingleLine(true);
      summary.setEllipsize(TextUtils.TruncateAt.END);
      textColumn.addView(summary, activity.matchWrapWithTop(2));
      LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      textParams.setMarginStart(dp(12));
      textParams.setMarginEnd(dp(4));
      header.addView(textColumn, textParams);

      chevron = new ImageView(activity);
      chevron.setImageResource(R.drawable.ic_section_expand);
      chevron.setPadding(dp(6), dp(6), dp(6), dp(6));
      chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      header.addView(chevron, new LinearLayout.LayoutParams(dp(28), dp(28)));

      toggle = new Switch(activity);
      activity.styleSwitch(toggle);
      header.addView(toggle);

      addView(header, activity.matchWrap());

      childrenContainer = column();
      divider = new View(activity);
      divider.setBackgroundColor(activity.strokeColor());
      LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
      dividerParams.topMargin = dp(6);
      dividerParams.bottomMargin = dp(4);
      childrenContainer.addView(divider, dividerParams);
      childrenList = column();
      childrenContainer.addView(childrenList, activity.matchWrap());
      addView(childrenContainer, activity.matchWrap());
    }

    /**
     * Redraws everything from the group and the draft, so a recycled card carries no state from
     * the group it showed before.
     */
    void bind(AppGroup group, boolean isExpanded) {
      int total = group.entries.size();
      int shown = shownCount(group);
      boolean allHidden = shown == 0;
      icon.setImageDrawable(group.appIcon);
      // Dimming marks an app whose entries are all hidden.
      icon.setAlpha(allHidden ? 0.4f : 1.0f);
      name.setText(group.appName);
      name.setAlpha(allHidden ? 0.5f : 1.0f);
      summary.setText(summaryText(group, shown, total));
      summary.setAlpha(allHidden ? 0.6f : 1.0f);

      chevron.setVisibility(total > 1 ? View.VISIBLE : View.GONE);
      // The chevron turns 180 degrees while the card is expanded.
      chevron.setRotation(isExpanded ? 180f : 0f);

      // The old listener is removed before setChecked. Otherwise rebinding a recycled card would
      // fire the previous group's listener and write its state into the draft.
      toggle.setOnCheckedChangeListener(null);
      toggle.setChecked(!allHidden);
      toggle.setContentDescription(group.appName + "，" + switchDescriptionSuffix);
      toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
        // Turning the app switch off hides every component; turning it on shows every one,
        // including entries that were hidden one by one.
        draft.setHiddenAll(group.components(), !isChecked);
        applyChanges();
      });

      // For a multi-entry app, a header tap toggles expansion. For a single-entry app it flips the
      // switch, whose listener then updates the draft.
      activity.setTapClickListener(header, v -> {
        if (total > 1) {
          boolean isExpandedNow = expanded.contains(group.packageName);
          if (isExpandedNow) expanded.remove(group.packageName);
          else expanded.add(group.packageName);
          // Expansion is decided in getView, so the list is redrawn instead of this card being
          // changed in place.
          adapter.notifyDataSetChanged();
        } else {
          toggle.setChecked(!toggle.isChecked());
        }
      });

      if (!isExpanded) {
        childrenContainer.setVisibility(View.GONE);
      } else {
        childrenContainer.setVisibility(View.VISIBLE);
        // Child rows are rebuilt from scratch on each bind, dropping old rows and their listeners.
        childrenList.removeAllViews();
        for (Entry entry : group.entries) {
          childrenList.addView(buildEntryRow(entry), activity.matchWrap());
        }
      }
    }

    /**
     * For one entry, it shows the entry label plus its state, leaving the label out if it is empty
     * or equals the app name. For several entries, it reports all shown, all hidden, or
     * shown/total; for example, 2 of 5 shown gives "2/5".
     */
    private String summaryText(AppGroup group, int shown, int total) {
      if (total == 1) {
        String single = group.entries.get(0).label;
        String state = shown == 0 ? "已隐藏" : "显示中";
        if (single.isEmpty() || single.equals(group.appName)) return state;
        return single + " · " + state;
      }
      if (shown == total) return total + " 个入口 · 全部显示";
      if (shown == 0) return total + " 个入口 · 已全部隐藏";
      return shown + "/" + total + " 个入口显示中";
    }

    private View buildEntryRow(Entry entry) {
      // The hidden state is read once when the row is built; later changes reach the row through
      // applyChanges rebuilding it.
      boolean hidden = draft.isHidden(entry.component);
      LinearLayout row = row();
      row.setMinimumHeight(dp(44));
      row.setPadding(dp(4), dp(4), 0, dp(4));

      ImageView entryIcon = new ImageView(activity);
      entryIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
      entryIcon.setImageDrawable(entry.icon);
      entryIcon.setAlpha(hidden ? 0.4f : 1.0f);
      entryIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      row.addView(entryIcon, new LinearLayout.LayoutParams(dp(26), dp(26)));

      TextView entryName = text(entry.label, 14, activity.textColor());
      entryName.setSingleLine(true);
      entryName.setEllipsize(TextUtils.TruncateAt.END);
      entryName.setAlpha(hidden ? 0.5f : 1.0f);
      LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      nameParams.setMarginStart(dp(10));
      nameParams.setMarginEnd(dp(4));
      row.addView(entryName, nameParams);

      Switch entryToggle = new Switch(activity);
      activity.styleSwitch(entryToggle);
      // The switch is set before its listener is attached, so the initial state does not write to
      // the draft.
      entryToggle.setChecked(!hidden);
      entryToggle.setContentDescription(entry.label + "，显示开关");
      entryToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
        draft.setHidden(entry.component, !isChecked);
        // applyChanges rebinds the list, which replaces this row with a new one built from the
        // updated draft.
        applyChanges();
      });
      row.addView(entryToggle);

      // Tapping anywhere on the row flips the switch, which goes through the same listener as a
      // direct toggle.
      activity.setTapClickListener(row, v -> entryToggle.setChecked(!entryToggle.isChecked()));
      return row;
    }
  }
}
