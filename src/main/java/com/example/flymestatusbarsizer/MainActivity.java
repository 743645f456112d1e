/*
 * Builds the settings screen from a fixed table of pages: showHome fills the shared pageHost with
 * one entry per page plus export and import entries, and openPage replaces that content with the
 * chosen page's layout and hands its page_content column, with this activity, to the page's
 * binder. Pages build their rows through the public helpers here, which read through
 * SettingsStore, write with apply and then call SettingsStore.notifyChanged. Backups go through
 * the document pickers and ConfigBackup, and the export choice waits in exportFeatures across the
 * picker round trip and any recreation. The status page gets ModuleStatusReader snapshots through
 * a single consumer slot. The gesture page keeps unsaved zone colours in an in-memory draft and
 * stores custom targets as one JSON string.
 */
package com.example.flymestatusbarsizer;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.example.flymestatusbarsizer.config.ConfigBackup;
import com.example.flymestatusbarsizer.config.RemoteSettingsSync;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.config.SideGestureTargetStore;
import com.example.flymestatusbarsizer.feature.launcher.organizer.LauncherOrganizerAiSettingsPage;
import com.example.flymestatusbarsizer.feature.launcher.organizer.LauncherUsageSortPage;
import com.example.flymestatusbarsizer.status.ModuleStatusReader;
import com.example.flymestatusbarsizer.ui.ColorPreferenceEditor;
import com.example.flymestatusbarsizer.ui.BatteryIconLibraryEditor;
import com.example.flymestatusbarsizer.ui.ConfigFeatureSelectionDialog;
import com.example.flymestatusbarsizer.ui.CornerGestureSettingsPage;
import com.example.flymestatusbarsizer.ui.IconsBatteryPageController;
import com.example.flymestatusbarsizer.ui.LauncherStackParamsPageController;
import com.example.flymestatusbarsizer.ui.ModuleStatusPageController;
import com.example.flymestatusbarsizer.ui.NotificationArchivePageController;
import com.example.flymestatusbarsizer.ui.PageViewUtils;
import com.example.flymestatusbarsizer.ui.PositionTuningPageController;
import com.example.flymestatusbarsizer.ui.ResolverTargetsEditor;
import com.example.flymestatusbarsizer.ui.SideGestureZoneOverlay;
import com.example.flymestatusbarsizer.ui.TelephonyDebugPageController;
import com.example.flymestatusbarsizer.ui.TimeNetworkPageController;
import com.example.flymestatusbarsizer.util.HapticFeedbackUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings app: a home list of pages, each shown under a header with a back button. Pages and
 * dialogs build their views with this activity as the Context and take its colours and helpers.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The packages the module hooks; each answers the status query. The reader asks the framework
     * as "android".
     */
    private static final Set<String> MODULE_SCOPE = Set.of(
            "system",
            "com.android.systemui",
            "com.meizu.flyme.launcher",
            "com.android.intentresolver",
            "com.android.phone",
            "com.meizu.connectivitysettings",
            "com.android.inputmethod.latin",
            "com.google.android.inputmethod.latin",
            "com.tencent.wetype",
            "flyme.inputmethod"
    );

    /** One entry of the home list: its title, the layout it binds into, and its bind method. */
    private record Page(String title, int layout, BiConsumer<MainActivity, LinearLayout> binder) {}

    /** Titles follow the hook categories and backup categories the pages belong to. */
    private final List<Page> pages = List.of(
            new Page("状态栏图标与电池", R.layout.page_scroll, IconsBatteryPageController::bind),
            new Page("时间与网速", R.layout.page_scroll, TimeNetworkPageController::bind),
            new Page("AI 桌面整理", R.layout.page_scroll, LauncherOrganizerAiSettingsPage::bind),
            new Page("按使用情况排序", R.layout.page_scroll, LauncherUsageSortPage::bind),
            new Page("手势增强", R.layout.page_scroll, MainActivity::bindGesturePage),
            new Page("打开方式", R.layout.page_scroll, MainActivity::bindOpenWithPage),
            new Page("iOS 式堆叠最近任务", R.layout.page_scroll, LauncherStackParamsPageController::bind),
            new Page("状态栏位置微调", R.layout.page_scroll, PositionTuningPageController::bind),
            new Page("移动网络状态模拟", R.layout.page_scroll, TelephonyDebugPageController::bind),
            new Page("通知归档", R.layout.page_scroll, NotificationArchivePageController::bind),
            new Page("模块状态", R.layout.page_module_status, ModuleStatusPageController::bind)
    );

    /** Enabled while a page is open, so Back returns to the home list; on the home list Back leaves. */
    private final OnBackPressedCallback pageBackCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // showHome disables this callback, so the next Back on the home list goes to the
            // dispatcher's default handling and leaves the activity.
            showHome();
        }
    };
    /**
     * Holds only the page on screen: inflatePage clears it before each inflate, so views of the
     * page that was open before are dropped.
     */
    private FrameLayout pageHost;
    private ImageView pageBack;
    private TextView pageTitle;
    /**
     * Set by the status page through bindModuleStatusDetails and cleared by showHome, so snapshots
     * that arrive after the page is left reach no one.
     */
    private Consumer<ModuleStatusReader.Snapshot> moduleStatusConsumer;
    /**
     * The latest snapshot of any request, kept after the page is closed so the next visit shows it
     * at once while a fresh request runs.
     */
    private ModuleStatusReader.Snapshot moduleStatusSnapshot;
    /** The open gesture zone editor, which Back closes first; null while none is open. */
    private SideGestureZoneOverlay gestureZoneOverlay;
    /** The side and fan rows of the gesture page, which notifySideGestureActionsChanged refills. */
    private LinearLayout gestureZoneRows;
    /**
     * Three swatches in short, long, far order; showGestureZonePreview reaches them by child index
     * in that order, so this row must exist before its first call.
     */
    private LinearLayout gestureZonePreview;
    /** Gesture zone colours changed on the gesture page and not saved yet, by key. */
    private final Map<String, Integer> gestureZoneDraft = new HashMap<>();
    /** Backups go to a file the user creates and come from one the user picks. */
    private final ActivityResultLauncher<String> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.CreateDocument(), this::exportTo);
    /**
     * Both launchers are registered while the activity is constructed, since the result API needs
     * that before the activity starts; a picked file arrives in importFrom.
     */
    private final ActivityResultLauncher<String[]> importLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), this::importFrom);
    /**
     * The features chosen in the export dialog. exportTo reads them when the create-document
     * result comes back, and they stay null until a choice is made.
     */
    private Set<ConfigBackup.Feature> exportFeatures;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file picker may outlive this instance, as on a rotation; the chosen features wait for it.
        if (savedInstanceState != null) {
            // The unchecked cast reads back whatever onSaveInstanceState stored under this key,
            // null included.
            exportFeatures = (Set<ConfigBackup.Feature>) savedInstanceState.getSerializable("export_features");
        }
        RemoteSettingsSync.start(getApplicationContext());
        setContentView(R.layout.activity_main);
        // The window background follows the day or night palette of the configuration in force
        // when the activity is created.
        getWindow().getDecorView().setBackgroundColor(backgroundColor());
        pageHost = findViewById(R.id.page_host);
        pageBack = findViewById(R.id.page_back);
        pageTitle = findViewById(R.id.page_title);
        pageBack.setImageTintList(ColorStateList.valueOf(textColor()));
        pageTitle.setTextColor(textColor());
        setTapClickListener(pageBack, view -> showHome());
        // Registered with this activity as lifecycle owner, so the dispatcher drops it when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, pageBackCallback);
        // No open page is restored, so a recreation, as on rotation, always returns to the home
        // list even while an export choice is kept.
        showHome();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending export choice, null included, under the key onCreate reads back.
        outState.putSerializable("export_features", (Serializable) exportFeatures);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the activity and gets the host with whatever it shows at that
        // moment, the home list included.
        NotificationArchivePageController.refresh(this, pageHost);
    }

    private void showHome() {
        // With the callback off, Back from the home list is no longer taken by this activity.
        pageBackCallback.setEnabled(false);
        moduleStatusConsumer = null;
        pageBack.setVisibility(View.GONE);
        pageTitle.setText(getTitle());
        // The home list uses the same scrolling layout as most pages and is rebuilt from scratch
        // on every return.
        LinearLayout content = inflatePage(R.layout.page_scroll);
        for (Page page : pages) addHomeEntry(content, page.title(), () -> openPage(page));
        // The export entry opens the feature choice first; the file picker is launched only from
        // the dialog's callback.
        addHomeEntry(content, "导出配置", () -> ConfigFeatureSelectionDialog.show(this, "导出配置", "导出", null,
                features -> {
                    // Stored before the launch, because the picker result comes back later in
                    // exportTo, which needs this set to write and to count the features.
                    exportFeatures = features;
                    exportLauncher.launch("flyme_status_bar_sizer_config.json");
                }));
        // Any file type is offered, so a file with the wrong content only fails when readBackup
        // parses it.
        addHomeEntry(content, "导入配置", () -> importLauncher.launch(new String[]{"*/*"}));
    }

    private void addHomeEntry(LinearLayout content, String text, Runnable open) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.setPadding(dp(16), dp(8), dp(12), dp(8));
        row.setBackground(roundRect(surfaceSoftColor(), 16));
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextSize(16);
        title.setTextColor(textColor());
        // Weight 1 with zero width gives the title all the width left over after the fixed 24dp
        // chevron.
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView chevron = new ImageView(this);
        chevron.setImageResource(R.drawable.ic_settings_chevron);
        chevron.setColorFilter(subtextColor());
        row.addView(chevron, new LinearLayout.LayoutParams(dp(24), dp(24)));
        setTapClickListener(row, view -> open.run());
        // Rows are stacked with an 8dp gap above each one.
        content.addView(row, matchWrapWithTop(8));
    }

    private void openPage(Page page) {
        pageBackCallback.setEnabled(true);
        pageBack.setVisibility(View.VISIBLE);
        pageTitle.setText(page.title());
        // The binder gets this activity and the page_content column of the fresh layout; a layout
        // without that id would hand it null.
        page.binder().accept(this, inflatePage(page.layout()));
    }

    /** Replaces the shown page with a new one and returns its page_content column, which the page binds into. */
    private LinearLayout inflatePage(int layout) {
        // Removing first keeps only one page in the host, so a page's view ids are never found
        // twice.
        pageHost.removeAllViews();
        // Attached straight into the host, so findViewById below searches the new page only.
        getLayoutInflater().inflate(layout, pageHost, true);
        return pageHost.findViewById(R.id.page_content);
    }

    // Theme colours, day and night.

    private boolean night() {
        // Only the night bits of uiMode are compared, so other mode bits in the same int don't
        // affect the result.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Each colour is chosen on every call from the current configuration, so views built after a
     * night-mode change use the new palette while views built before keep theirs.
     */
    public int backgroundColor() {
        return night() ? 0xFF111214 : 0xFFF6F7F9;
    }

    public int surfaceColor() {
        return night() ? 0xFF1C1D20 : 0xFFFFFFFF;
    }

    public int surfaceSoftColor() {
        return night() ? 0xFF25272B : 0xFFEEF1F5;
    }

    public int surfaceStrongColor() {
        return night() ? 0xFF303338 : 0xFFE1E5EB;
    }

    public int primaryColor() {
        return night() ? 0xFF4C8DF6 : 0xFF2F6FEB;
    }

    public int primaryContainerColor() {
        return night() ? 0xFF1E3A66 : 0xFFDCE7FD;
    }

    public int primaryDeepColor() {
        return night() ? 0xFFD3E3FD : 0xFF163D8C;
    }

    public int textColor() {
        return night() ? 0xFFE8E9EC : 0xFF1B1C1F;
    }

    public int subtextColor() {
        return night() ? 0xFFA8ABB2 : 0xFF5F6368;
    }

    public int strokeColor() {
        return night() ? 0xFF43474E : 0xFFCDD2D9;
    }

    public int errorColor() {
        return night() ? 0xFFF28B82 : 0xFFD93025;
    }

    // Layout helpers.

    public int dp(int dp) {
        // Sizes are given in dp throughout and turned into pixels here for the current display.
        return PageViewUtils.dp(this, dp);
    }

    public LinearLayout.LayoutParams matchWrap() {
        return PageViewUtils.matchWrap();
    }

    public LinearLayout.LayoutParams matchWrapWithTop(int topDp) {
        return PageViewUtils.matchWrapWithTop(this, topDp);
    }

    /**
     * The radius is given in dp and converted, so corners look alike across screen densities.
     */
    public GradientDrawable roundRect(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Builds on roundRect and adds a stroke whose width is also converted from dp.
     */
    public GradientDrawable outlinedRect(int fillColor, int strokeColor, int strokeWidthDp, int radiusDp) {
        GradientDrawable drawable = roundRect(fillColor, radiusDp);
        drawable.setStroke(dp(strokeWidthDp), strokeColor);
        return drawable;
    }

    public LinearLayout card(int color, int radiusDp) {
        // A vertical column padded 16dp at the sides and 12dp top and bottom.
        LinearLayout card = column();
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        card.setBackground(roundRect(color, radiusDp));
        return card;
    }

    public View buildSectionCard(String title, String subtitle, LinearLayout content) {
        // Cards built through this overload start folded.
        return buildSectionCard(title, subtitle, content, false);
    }

    /** A card whose header folds its content away and back; expanded is the state it starts in. */
    public View buildSectionCard(String title, String subtitle, LinearLayout content, boolean expanded) {
        LinearLayout card = card(surfaceSoftColor(), 20);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = rowText(title, subtitle);
        ((TextView) texts.getChildAt(0)).setTypeface(null, Typeface.BOLD);
        header.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView arrow = new ImageView(this);
        arrow.setImageResource(R.drawable.ic_section_expand);
        arrow.setColorFilter(subtextColor());
        // The arrow points down when open and is turned a quarter left when folded.
        arrow.setRotation(expanded ? 0f : -90f);
        header.addView(arrow, new LinearLayout.LayoutParams(dp(20), dp(20)));
        card.addView(header, matchWrap());
        content.setVisibility(expanded ? View.VISIBLE : View.GONE);
        card.addView(content, matchWrapWithTop(4));
        setTapClickListener(header, view -> {
            // The tap reads the content's current visibility rather than the starting flag, so
            // arrow and content stay in step over repeated taps.
            boolean expand = content.getVisibility() != View.VISIBLE;
            content.setVisibility(expand ? View.VISIBLE : View.GONE);
            arrow.setRotation(expand ? 0f : -90f);
        });
        return card;
    }

    public void addSwitchRow(LinearLayout parent, String title, String subtitle, String key, boolean defaultValue) {
        // Without a follow-up listener, a change is only saved and notified.
        addSwitchRow(parent, title, subtitle, key, defaultValue, null);
    }

    /** The value is saved and the module notified before then runs, so then reads the new value. */
    public void addSwitchRow(LinearLayout parent, String title, String subtitle, String key, boolean defaultValue,
                             CompoundButton.OnCheckedChangeListener then) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.addView(rowText(title, subtitle), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch toggle = new Switch(this);
        styleSwitch(toggle);
        // The starting state is set before the listener is attached, so showing the row writes
        // nothing to the preferences.
        toggle.setChecked(SettingsStore.readBoolean(prefs(), key, defaultValue));
        toggle.setOnCheckedChangeListener((button, checked) -> {
            performTapHaptic(button);
            // apply updates the in-memory preferences at once and writes the disk copy in the
            // background, so the notification below already sees the new value.
            prefs().edit().putBoolean(key, checked).apply();
            SettingsStore.notifyChanged(this);
            if (then != null) then.onCheckedChanged(button, checked);
        });
        // A tap anywhere on the row flips the switch, which runs the listener above, so saving,
        // notifying and the haptic happen once either way.
        row.setOnClickListener(view -> toggle.toggle());
        row.addView(toggle);
        parent.addView(row, matchWrap());
    }

    public void addDivider(LinearLayout parent) {
        View divider = new View(this);
        divider.setBackgroundColor(strokeColor());
        // The divider is one pixel high, not one dp.
        parent.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    public void addProfileSectionHeader(LinearLayout parent, String title, String subtitle) {
        LinearLayout header = rowText(title, subtitle);
        TextView titleView = (TextView) header.getChildAt(0);
        // A smaller bold title in the primary colour sets the header apart from the rows below it;
        // an empty subtitle adds no second line.
        titleView.setTextSize(14);
        titleView.setTextColor(primaryColor());
        titleView.setTypeface(null, Typeface.BOLD);
        parent.addView(header, matchWrapWithTop(12));
    }

    public void addActionButtonRow(LinearLayout parent, String title, String subtitle, String buttonText,
                                   Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.addView(rowText(title, subtitle), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The button uses the container and deep primary colours rather than the plain primary,
        // and its tap runs the action after the haptic.
        TextView button = filledButton(buttonText, primaryContainerColor(), primaryDeepColor());
        setTapClickListener(button, view -> action.run());
        row.addView(button);
        parent.addView(row, matchWrap());
    }

    public TextView filledButton(String text, int backgroundColor, int textColor) {
        MaterialButton button = new MaterialButton(this);
        button.setText(text);
        // Keeps the button text as given instead of turning it into capitals.
        button.setAllCaps(false);
        button.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        button.setTextColor(textColor);
        return button;
    }

    /** A title line and, when there is one, a subtitle line beneath it. */
    private LinearLayout rowText(String title, String subtitle) {
        LinearLayout texts = column();
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(16);
        titleView.setTextColor(textColor());
        texts.addView(titleView);
        // A null or empty subtitle adds no second line, so the column then holds just the title.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = new TextView(this);
            subtitleView.setText(subtitle);
            subtitleView.setTextSize(13);
            subtitleView.setTextColor(subtextColor());
            texts.addView(subtitleView, matchWrapWithTop(2));
        }
        return texts;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    // Haptics, dialogs and toasts.

    /** Replaces any earlier click listener; the tap haptic plays before listener runs. */
    public void setTapClickListener(View view, View.OnClickListener listener) {
        view.setOnClickListener(clicked -> {
            // The haptic comes before the listener, so it still plays when the listener opens a
            // dialog or replaces the page.
            performTapHaptic(clicked);
            listener.onClick(clicked);
        });
    }

    public void performTapHaptic(View view) {
        // Every tap haptic of the app goes through this constant via HapticFeedbackUtils.
        HapticFeedbackUtils.perform(this, view, HapticFeedbackConstants.CONTEXT_CLICK);
    }

    public void styleDialog(android.app.AlertDialog dialog) {
        // The framework and AppCompat dialog classes share only Dialog, so each gets its own
        // overload to reach getButton; any button that is absent comes back null and is skipped
        // below.
        styleDialog(dialog, dialog.getButton(Dialog.BUTTON_POSITIVE), dialog.getButton(Dialog.BUTTON_NEGATIVE),
                dialog.getButton(Dialog.BUTTON_NEUTRAL));
    }

    public void styleDialog(androidx.appcompat.app.AlertDialog dialog) {
        styleDialog(dialog, dialog.getButton(Dialog.BUTTON_POSITIVE), dialog.getButton(Dialog.BUTTON_NEGATIVE),
                dialog.getButton(Dialog.BUTTON_NEUTRAL));
    }

    /** Colours a shown dialog: its window, message and buttons. Gravity and size stay the caller's. */
    private void styleDialog(Dialog dialog, Button... buttons) {
        Window window = dialog.getWindow();
        // A dialog without a window keeps its default background.
        if (window != null) window.setBackgroundDrawable(roundRect(surfaceColor(), 24));
        // Dialogs with a list or only a custom view have no message view, so this can be null.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(subtextColor());
        for (Button button : buttons) {
            if (button != null) button.setTextColor(primaryColor());
        }
    }

    public void attachDialogButtonHaptics(android.app.AlertDialog dialog) {
        attachButtonHaptics(dialog.getButton(Dialog.BUTTON_POSITIVE), dialog.getButton(Dialog.BUTTON_NEGATIVE),
                dialog.getButton(Dialog.BUTTON_NEUTRAL));
    }

    public void attachDialogButtonHaptics(androidx.appcompat.app.AlertDialog dialog) {
        attachButtonHaptics(dialog.getButton(Dialog.BUTTON_POSITIVE), dialog.getButton(Dialog.BUTTON_NEGATIVE),
                dialog.getButton(Dialog.BUTTON_NEUTRAL));
    }

    /**
     * Plays the haptic on touch down and lets the touch go on, so callers stay free to replace the
     * buttons' click listeners afterwards.
     */
    private void attachButtonHaptics(Button... buttons) {
        for (Button button : buttons) {
            if (button == null) continue;
            // Returning false leaves the touch to the button, so its click, whatever listener it
            // has, still happens.
            button.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) performTapHaptic(view);
                return false;
            });
        }
    }

    public void styleSwitch(Switch toggle) {
        // ColorStateList takes the first entry whose states match; the empty array matches
        // anything, so it serves the unchecked state and must come last.
        int[][] states = {{android.R.attr.state_checked}, {}};
        toggle.setThumbTintList(new ColorStateList(states, new int[]{primaryColor(), surfaceColor()}));
        toggle.setTrackTintList(new ColorStateList(states, new int[]{primaryContainerColor(), strokeColor()}));
    }

    public void styleSeekBar(SeekBar seekBar) {
        // Progress and thumb share the primary colour, and the track background keeps its default.
        seekBar.setProgressTintList(ColorStateList.valueOf(primaryColor()));
        seekBar.setThumbTintList(ColorStateList.valueOf(primaryColor()));
    }

    /** Exception messages may be null, so a null text shows a general failure. */
    public void showToast(String text) {
        // Short toasts only, shown on the calling thread, which must be the main thread.
        Toast.makeText(this, text == null ? "操作失败" : text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for a whole number in [min, max], bounds fixed when the dialog opens. Other input keeps the
     * dialog open with an error; a valid number closes it and goes to onValue.
     */
    public void showIntInputDialog(String title, int value, int min, int max, String unit, IntConsumer onValue) {
        EditText input = new EditText(this);
        // The signed flag is set only when min is negative; for -20 to 20 the keyboard offers a
        // minus sign, for 50 to 200 it does not.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | (min < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        input.setText(String.valueOf(value));
        input.setHint(min + "–" + max + " " + unit);
        // The dialog is already shown here, so its positive button exists and can be overridden.
        androidx.appcompat.app.AlertDialog dialog = showInputDialog(title, input);
        // Replacing the click listener after show keeps the dialog from closing on its own, so
        // invalid input can be flagged in place.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            int entered;
            try {
                // Surrounding spaces are trimmed before parsing, so " 120 " reads as 120.
                entered = Integer.parseInt(input.getText().toString().trim());
            } catch (NumberFormatException e) {
                // Unparsable text, empty input included, is mapped below min so it takes the same
                // error path as an out-of-range number.
                entered = min - 1;
            }
            // With min -20 and max 20, entering 25 sets the error and keeps the dialog open, while
            // -5 passes.
            if (entered < min || entered > max) {
                input.setError("请输入 " + min + "–" + max + " 之间的整数");
                return;
            }
            // Dismissed before onValue runs, so a callback that opens another dialog does not
            // stack it over this one.
            dialog.dismiss();
            onValue.accept(entered);
        });
    }

    /**
     * Shows the single-line input under title with Cancel and OK. OK does nothing until the caller
     * sets its click listener on the returned dialog.
     */
    private androidx.appcompat.app.AlertDialog showInputDialog(String title, EditText input) {
        input.setSingleLine(true);
        // The input sits in a frame padded 24dp at the sides to line up with the dialog title.
        FrameLayout box = new FrameLayout(this);
        box.setPadding(dp(24), dp(8), dp(24), 0);
        box.addView(input);
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", null)
                .show();
        // Styling and haptics are applied after show, when the window and buttons exist.
        styleDialog(dialog);
        attachDialogButtonHaptics(dialog);
        return dialog;
    }

    // Settings.

    public SharedPreferences prefs() {
        // Each call asks SettingsStore again rather than keeping a copy in this activity.
        return SettingsStore.prefs(this);
    }

    public void putIntSetting(String key, int value) {
        prefs().edit().putInt(key, value).apply();
        // The change is written before the notification, so whatever the notification reaches
        // reads the new value.
        SettingsStore.notifyChanged(this);
    }

    // Backup and restore. A null uri means the file picker was cancelled.

    private void exportTo(Uri uri) {
        // A null uri means the picker was dismissed, and nothing is written.
        if (uri == null) return;
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            // The JSON is indented by two spaces and written as UTF-8 bytes.
            out.write(ConfigBackup.exportSettings(prefs(), exportFeatures).toString(2).getBytes(StandardCharsets.UTF_8));
            showToast("已导出 " + exportFeatures.size() + " 项功能");
        } catch (IOException | JSONException e) {
            // Write and JSON failures both end in a toast; a null message shows the general
            // failure text.
            showToast("导出失败：" + e.getMessage());
        }
    }

    /** Offers the features the file holds; the chosen ones are written, then the module is notified. */
    private void importFrom(Uri uri) {
        if (uri == null) return;
        JSONObject backup;
        // The file is read as UTF-8 and the reader is closed by the try block.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getContentResolver().openInputStream(uri), StandardCharsets.UTF_8))) {
            // Lines are joined back with newlines before parsing, since lines() drops the line
            // ends.
            backup = ConfigBackup.readBackup(reader.lines().collect(Collectors.joining("\n")));
        } catch (IOException | JSONException e) {
            showToast("导入失败：" + e.getMessage());
            // Nothing is written when reading fails, and the feature dialog is not shown.
            return;
        }
        // Only features present in the file are offered, so the user cannot pick a section the
        // backup lacks.
        ConfigFeatureSelectionDialog.show(this, "导入配置", "导入", ConfigBackup.includedFeatures(backup), features -> {
            // Import writes first and notifies once for all chosen features.
            ConfigBackup.importSettings(prefs(), backup, features);
            SettingsStore.notifyChanged(this);
            showToast("已导入 " + features.size() + " 项功能");
        });
    }

    // Module status.

    /**
     * Delivers snapshots to consumer on the main thread while the status page is open: the latest one
     * at once, if any, then a fresh one.
     */
    public void bindModuleStatusDetails(Consumer<ModuleStatusReader.Snapshot> consumer) {
        // The consumer is stored before anything is delivered, so the fresh snapshot requested
        // below reaches it as well.
        moduleStatusConsumer = consumer;
        if (moduleStatusSnapshot != null) consumer.accept(moduleStatusSnapshot);
        // A fresh snapshot is requested on each bind, even when a cached one was just shown.
        requestModuleStatus();
    }

    private void requestModuleStatus() {
        // Each result replaces the cached snapshot whether or not the status page is still open.
        ModuleStatusReader.request(this, MODULE_SCOPE, snapshot -> {
            moduleStatusSnapshot = snapshot;
            if (moduleStatusConsumer != null) moduleStatusConsumer.accept(snapshot);
        });
    }

    /**
     * After a confirmation, kills the process through root so that the system starts it again with the
     * pending hooks, or reboots the phone for the framework, then asks for a fresh snapshot.
     */
    public void restartModuleProcess(ModuleStatusReader.RunningProcess process, String appName) {
        boolean framework = process.framework();
        // The framework case reboots; for any other process the command is kill with its pid, so
        // pid 1234 gives "kill 1234".
        String command = framework ? "reboot" : "kill " + process.pid();
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(framework ? "重启手机" : "重启" + appName)
                .setMessage(framework
                        ? "系统框架的 Hook 需要重启手机后生效。"
                        : "结束进程 " + process.name() + "（PID " + process.pid() + "），系统重新启动它后载入新的 Hook。")
                .setNegativeButton("取消", null)
                .setPositiveButton(framework ? "重启手机" : "重启", (shown, which) -> runRootCommand(command, appName))
                .show();
        styleDialog(dialog);
        attachDialogButtonHaptics(dialog);
    }

    private void runRootCommand(String command, String appName) {
        // The su call blocks, so it runs on its own thread.
        new Thread(() -> {
            boolean done;
            try {
                // Standard error is merged into standard output, so the one drain loop below
                // empties both.
                Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
                // Closing stdin keeps su from waiting for input.
                process.getOutputStream().close();
                byte[] buffer = new byte[1024];
                while (process.getInputStream().read(buffer) != -1) {
                    // Drain the output so the process cannot block on a full pipe.
                }
                // Only exit code 0 counts as success; any other code, like a refused su, leads to
                // the failure toast.
                done = process.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                // A failure to start su or an interrupt while waiting also counts as not
                // restarted.
                done = false;
            }
            // A final copy of the flag is needed because the lambda below cannot capture a
            // variable assigned in more than one branch.
            boolean restarted = done;
            // Toast and view access must happen on the main thread, hence the hand-off.
            runOnUiThread(() -> {
                showToast(restarted ? "已重启" + appName : "重启失败，请确认已授予 Root 权限");
                // The process loads its hooks while it starts again, so the new snapshot waits a moment.
                pageHost.postDelayed(this::requestModuleStatus, 3000);
            });
        }, "module-process-restart").start();
    }

    // Settings cards of the pages. Each holds the switches and number rows of the keys its features
    // name exactly; a feature known only by its key prefix adds no row. The long icons page starts
    // with its cards folded, as its own cards are.

    public View createIconSizingCard() {
        LinearLayout content = column();
        // Each number row gives its own range; the icon scale accepts 50 to 200 percent.
        addIntRow(content, "图标大小", "status_bar_icon_scale_percent", 50, 200, "%");
        // Stored in tenths of a percent, so 1000 means fully opaque and 500 half.
        addIntRow(content, "系统颜色图标不透明度", "status_bar_system_color_opacity_tenth_percent", 0, 1000, "‰");
        addSwitchRow(content, "双击状态栏锁屏", null, "status_bar_double_tap_lock_enabled", false);
        return buildSectionCard("图标外观", null, content);
    }

    public View createBatterySettingsCard() {
        LinearLayout content = column();
        // The battery icon choice row comes from its editor class and sits above the switches.
        BatteryIconLibraryEditor.addSettingsRow(this, content);
        addSwitchRow(content, "显示电量数字", null, "battery_level_text_enabled", true);
        addIntRow(content, "电量数字大小", "battery_inner_text_scale_percent", 50, 200, "%");
        addSwitchRow(content, "镂空电量数字", null, "battery_hollow_enabled", false);
        addSwitchRow(content, "镂空时电芯随电量填充", null, "battery_hollow_fill_follows_level", false);
        // The empty subtitle adds no second line, as rowText skips it.
        addProfileSectionHeader(content, "显示电池功率", "");
        addSwitchRow(content, "充电时显示功率", null, "battery_charging_power_enabled", false);
        addSwitchRow(content, "未充电时也显示功率", null, "battery_power_always_enabled", false);
        addIntRow(content, "功率文字大小", "battery_charging_power_text_size_sp", 1, 30, "sp");
        // The range 100 to 900 follows the usual font weight scale.
        addIntRow(content, "功率文字粗细", "battery_charging_power_font_weight", 100, 900, "");
        return buildSectionCard("电池图标", null, content);
    }

    public View createNotificationSettingsCard() {
        LinearLayout content = column();
        addSwitchRow(content, "启用通知规则", null, "notification_rules_enabled", false);
        // The same key is read by loadImeConfig for the phone and input method processes, with
        // false as its default there too.
        addSwitchRow(content, "验证码自动复制", "收到含验证码的短信时复制验证码", "ime_verification_code_auto_copy_enabled", false);
        return buildSectionCard("通知规则", null, content);
    }

    public View createSignalSettingsCard() {
        LinearLayout content = column();
        addSwitchRow(content, "调换 Wi-Fi 和移动网络位置", null, "signal_wifi_swap_enabled", false);
        return buildSectionCard("移动网络与 Wi-Fi 图标", null, content);
    }

    public View createConnectionRateSettingsCard() {
        // This card and the other empty ones below open to a header with nothing beneath it.
        return buildSectionCard("实时网速显示", null, column(), true);
    }

    public View createTimeExpressionSettingsCard() {
        LinearLayout content = column();
        addSwitchRow(content, "控制中心时钟显示秒数", null, "control_center_clock_seconds_enabled", false);
        return buildSectionCard("时间显示格式", null, content, true);
    }

    public View createTimeInteractionSettingsCard() {
        return buildSectionCard("时钟点击交互", null, column(), true);
    }

    public View createTimeTypographySettingsCard() {
        LinearLayout content = column();
        addSwitchRow(content, "时间粗体", null, "clock_bold_enabled", false);
        addIntRow(content, "时间与运营商文字大小", "clock_and_carrier_text_size_percent", 50, 200, "%");
        // Negative offsets are allowed here, so the input dialog accepts a minus sign.
        addIntRow(content, "时间右侧间距偏移", "clock_right_padding_offset_dp", -20, 20, "dp");
        addSwitchRow(content, "锁屏大时钟", null, "lockscreen_canvas_clock_enabled", false);
        return buildSectionCard("状态栏文字", null, content, true);
    }

    public View createPositionTuningSettingsCard() {
        LinearLayout content = column();
        // Tenths of a dp: -100 to 100 covers a shift of up to 10dp either way.
        addIntRow(content, "电池图标上移", "battery_icon_y_offset_tenth_dp", -100, 100, "×0.1dp");
        addIntRow(content, "充电闪电上移", "battery_bolt_y_offset_tenth_dp", -100, 100, "×0.1dp");
        return buildSectionCard("状态栏位置微调", null, content, true);
    }

    public View createLauncherStackParamsSettingsCard() {
        LinearLayout content = column();
        addSwitchRow(content, "进入时当前应用居中", null, "launcher_stack_current_app_centered", false);
        return buildSectionCard("iOS 式堆叠最近任务", null, content, true);
    }

    public View createTelephonyDebugSettingsCard() {
        return buildSectionCard("移动网络状态模拟", null, column(), true);
    }

    /** A row showing the stored number; a tap asks for a new one in [min, max] and saves it. */
    private void addIntRow(LinearLayout parent, String title, String key, int min, int max, String unit) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.addView(rowText(title, null), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView value = new TextView(this);
        value.setTextSize(14);
        value.setTextColor(primaryColor());
        // The stored value or its SettingsStore default is shown with the unit, e.g. "120 %".
        value.setText(SettingsStore.readInt(prefs(), key, SettingsStore.defaultInt(key)) + " " + unit);
        row.addView(value);
        setTapClickListener(row, view -> showIntInputDialog(title,
                SettingsStore.readInt(prefs(), key, SettingsStore.defaultInt(key)), min, max, unit, entered -> {
                    // Saved and notified first, then only this row's label is updated.
                    putIntSetting(key, entered);
                    value.setText(entered + " " + unit);
                }));
        parent.addView(row, matchWrap());
    }

    // Gestures.

    /**
     * The side and fan zone editors with the zone colours, then the corner gesture settings in a
     * column of their own, since they rebuild it on every switch change.
     */
    private void bindGesturePage(LinearLayout page) {
        // Unsaved colours from an earlier visit are dropped, so the page opens on the stored
        // values.
        gestureZoneDraft.clear();
        // The switches the live gesture reads (ModuleConfig); the editors below set zones and actions.
        LinearLayout switches = column();
        // Each switch takes its default from SettingsStore, so an unset key shows the value the
        // rest of the code uses.
        addSwitchRow(switches, "侧边手势", "从屏幕左右边缘滑入触发动作", "assistant_gesture_enabled",
                SettingsStore.defaultBoolean("assistant_gesture_enabled"));
        addSwitchRow(switches, "在桌面上使用侧边手势", null, "launcher_side_gesture_enabled",
                SettingsStore.defaultBoolean("launcher_side_gesture_enabled"));
        addSwitchRow(switches, "扇形分区", "按滑动角度选择动作，代替上下方向", "side_gesture_fan_enabled",
                SettingsStore.defaultBoolean("side_gesture_fan_enabled"));
        addSwitchRow(switches, "侧边按距离设置不同动作", null, "assistant_gesture_distance_split_enabled",
                SettingsStore.defaultBoolean("assistant_gesture_distance_split_enabled"));
        addSwitchRow(switches, "侧边增加远距离动作", "需先按距离设置不同动作", "assistant_gesture_far_enabled",
                SettingsStore.defaultBoolean("assistant_gesture_far_enabled"));
        // Only 0 and 1 are accepted, one for each animation named in the title.
        addIntRow(switches, "返回动画（0 丝带，1 悬浮箭头）", "side_back_animation_style", 0, 1, "");
        page.addView(buildSectionCard("手势开关", null, switches, true), matchWrapWithTop(8));

        // Left empty here; CornerGestureSettingsPage.bind below calls
        // notifySideGestureActionsChanged, which fills it, so this field must be set before that
        // call.
        gestureZoneRows = column();
        page.addView(buildSectionCard("侧边手势", null, gestureZoneRows, true), matchWrapWithTop(8));

        LinearLayout colours = column();
        // tierKeys and tierNames are parallel arrays, matched by index.
        String[] tierKeys = {"short", "long", "far"};
        String[] tierNames = {"近距离", "中距离", "远距离"};
        gestureZonePreview = new LinearLayout(this);
        for (String tier : tierNames) {
            TextView zone = new TextView(this);
            zone.setText(tier);
            zone.setGravity(Gravity.CENTER);
            zone.setTextColor(textColor());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
            params.setMargins(dp(4), 0, dp(4), 0);
            gestureZonePreview.addView(zone, params);
        }
        colours.addView(gestureZonePreview, matchWrapWithTop(8));
        // The first preview runs after all three swatches exist and before any colour row is
        // added.
        showGestureZonePreview();
        ColorPreferenceEditor editor = new ColorPreferenceEditor(this);
        for (int i = 0; i < tierKeys.length; i++) {
            // For index 0 the keys are assistant_gesture_zone_short_color and
            // assistant_gesture_zone_short_stroke_color.
            String key = "assistant_gesture_zone_" + tierKeys[i];
            editor.addColor(colours, tierNames[i] + "填充", key + "_color", SettingsStore.defaultInt(key + "_color"));
            editor.addColor(colours, tierNames[i] + "描边", key + "_stroke_color",
                    SettingsStore.defaultInt(key + "_stroke_color"));
        }
        // Colour edits go only into the draft until this button writes them.
        addActionButtonRow(colours, "保存区域颜色", "修改的颜色在保存后生效", "保存", this::saveGestureZoneDraft);
        page.addView(buildSectionCard("触发区域外观", null, colours, true), matchWrapWithTop(8));

        LinearLayout corner = column();
        // The corner settings get a bare column of their own, so rebuilding it leaves the cards
        // above untouched.
        page.addView(corner, matchWrapWithTop(8));
        CornerGestureSettingsPage.bind(this, corner);
    }

    public void openCornerGestureZoneOverlay() {
        // Corner mode on, fan mode off.
        openGestureZoneOverlay(true, false);
    }

    /** Back closes the editor without saving, before it leaves the page. */
    private void openGestureZoneOverlay(boolean cornerMode, boolean fanMode) {
        // Added after the page callback, so while the editor is open this one takes Back first.
        OnBackPressedCallback closeOnBack = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                gestureZoneOverlay.close(false);
            }
        };
        // Deleting a custom target writes without notifying, so every change notifies here.
        gestureZoneOverlay = new SideGestureZoneOverlay(this, prefs(), primaryColor(), cornerMode, fanMode, () -> {
            SettingsStore.notifyChanged(this);
            notifySideGestureActionsChanged();
        }, () -> {
            // Clearing the field and removing the callback hands Back to the page callback again.
            gestureZoneOverlay = null;
            closeOnBack.remove();
        });
        // Registered before show, so Back works from the editor's first frame.
        getOnBackPressedDispatcher().addCallback(this, closeOnBack);
        gestureZoneOverlay.show();
    }

    /**
     * Refills the side and fan rows with the custom targets they can use. The corner page calls it
     * first thing on every build, so it never builds that page itself.
     */
    public void notifySideGestureActionsChanged() {
        // Nothing happens before the gesture page has been built once.
        if (gestureZoneRows == null) return;
        // The rows are rebuilt from scratch, so repeated calls never duplicate them.
        gestureZoneRows.removeAllViews();
        addActionButtonRow(gestureZoneRows, "侧边手势区域", "横向与上下斜滑的距离和动作", "编辑",
                () -> openGestureZoneOverlay(false, false));
        addActionButtonRow(gestureZoneRows, "扇形手势区域", "按角度分区的短滑、长滑与角落动作", "编辑",
                () -> openGestureZoneOverlay(false, true));
        List<String> names = new ArrayList<>();
        // Targets are parsed from the raw stored JSON on each refill, so the summary always
        // reflects what is saved.
        for (SideGestureTargetStore.Target target : SideGestureTargetStore.parse(SideGestureTargetStore.readRaw(prefs()))) {
            // An empty custom name falls back to the short label of the target.
            names.add(target.customName.isEmpty() ? SideGestureTargetStore.shortLabel(target) : target.customName);
        }
        TextView summary = new TextView(this);
        // Names are joined with the Chinese enumeration comma; with no targets a fixed placeholder
        // is shown.
        summary.setText(names.isEmpty() ? "暂无自定义动作" : "自定义动作：" + String.join("、", names));
        summary.setTextSize(13);
        summary.setTextColor(subtextColor());
        gestureZoneRows.addView(summary, matchWrapWithTop(4));
    }

    /** Writes one action now; -1 (inherit) removes the key, as the editor's save does. */
    public void commitSideGestureAction(boolean cornerMode, int tier, int slot, int action) {
        String key = cornerMode ? SettingsStore.cornerGestureActionKey(tier, slot)
                : SettingsStore.sideGestureActionKey(tier, slot);
        if (action == -1) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putInt(key, action).apply();
        }
        // Notifies after either branch, so removal reaches the module like any write.
        SettingsStore.notifyChanged(this);
        notifySideGestureActionsChanged();
    }

    /**
     * Asks for a new custom target of the type (9 an app, 10 one of its activities, 11 an intent URI,
     * 12 a scheme URL) and stores it before onConfigured gets its id. Cancelling calls nothing.
     */
    public void configureSideGestureTarget(int type, IntConsumer onConfigured) {
        if (type == 9 || type == 10) {
            pickApp(app -> {
                // The label of the picked launcher entry becomes the target's label.
                String appLabel = app.loadLabel(getPackageManager()).toString();
                String packageName = app.activityInfo.packageName;
                if (type == 9) {
                    addSideGestureTarget(type, appLabel, packageName, "", onConfigured);
                } else {
                    // With package com.example.notes and activity com.example.notes.EditActivity,
                    // the label ends in "/ EditActivity" and the value is
                    // "com.example.notes/com.example.notes.EditActivity"; a name with no dot is
                    // used whole, since lastIndexOf gives -1.
                    pickActivity(packageName, activity -> addSideGestureTarget(type,
                            appLabel + " / " + activity.substring(activity.lastIndexOf('.') + 1),
                            packageName + "/" + activity, Intent.ACTION_MAIN, onConfigured));
                }
            });
            return;
        }
        // Every type other than 9, 10 and 11 gets the scheme URL prompt.
        EditText input = new EditText(this);
        input.setHint(type == 11 ? "intent:#Intent;component=…;end" : "scheme://path");
        androidx.appcompat.app.AlertDialog dialog = showInputDialog(type == 11 ? "Intent URI" : "Scheme URL", input);
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = input.getText().toString().trim();
            // Empty or blank input keeps the dialog open with an error.
            if (value.isEmpty()) {
                input.setError("请输入目标内容");
                return;
            }
            dialog.dismiss();
            // The entered text serves as both label and value, with no action.
            addSideGestureTarget(type, value, value, "", onConfigured);
        });
    }

    /** The apps the launcher shows, by name. */
    private void pickApp(Consumer<ResolveInfo> onPicked) {
        PackageManager packageManager = getPackageManager();
        // Copied into a new list so it can be sorted and indexed by the dialog position.
        List<ResolveInfo> apps = new ArrayList<>(packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
        // Sorted by label, so the names built next line up index for index with apps.
        apps.sort(Comparator.comparing(app -> app.loadLabel(packageManager).toString()));
        String[] names = new String[apps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = apps.get(i).loadLabel(packageManager).toString();
        }
        showChoices("选择应用", names, which -> onPicked.accept(apps.get(which)));
    }

    /** The exported activities of the package, by class name. */
    private void pickActivity(String packageName, Consumer<String> onPicked) {
        List<String> activities = new ArrayList<>();
        try {
            ActivityInfo[] declared = getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
            // A package that declares no activities yields null, read here as an empty list.
            for (ActivityInfo activity : declared == null ? new ActivityInfo[0] : declared) {
                // Only exported activities are listed, since one that is not exported cannot be
                // started from another app.
                if (activity.exported) activities.add(activity.name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            showToast("找不到这个应用");
            return;
        }
        // An empty list still opens the dialog, with only its Cancel button to press.
        showChoices("选择 Activity", activities.toArray(new String[0]), which -> onPicked.accept(activities.get(which)));
    }

    private void showChoices(String title, String[] items, IntConsumer onChosen) {
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setItems(items, (shown, which) -> onChosen.accept(which))
                .setNegativeButton("取消", null)
                .show();
        styleDialog(dialog);
        attachDialogButtonHaptics(dialog);
    }

    /** Appends the target under the next free id, notifies, then hands the id on. */
    private void addSideGestureTarget(int type, String label, String value, String action, IntConsumer onConfigured) {
        // The whole list is read, extended and written back as one JSON string.
        List<SideGestureTargetStore.Target> targets = SideGestureTargetStore.parse(SideGestureTargetStore.readRaw(prefs()));
        // The id comes from the list just read, so it is computed against the targets stored at
        // this moment.
        int id = SideGestureTargetStore.nextId(targets);
        targets.add(new SideGestureTargetStore.Target(id, type, label, value, "", "", action, true, false, ""));
        // apply updates memory at once, so the refresh below already parses the new target.
        prefs().edit().putString("side_gesture_targets_json", SideGestureTargetStore.encode(targets)).apply();
        SettingsStore.notifyChanged(this);
        notifySideGestureActionsChanged();
        // The id is handed on last, after the store and the summary are updated.
        onConfigured.accept(id);
    }

    // Gesture zone colours: ColorPreferenceEditor keeps assistant_gesture_zone_* changes here until saved.

    public int readAssistantGestureZoneDraft(String key, int defaultValue) {
        Integer draft = gestureZoneDraft.get(key);
        // A draft value takes precedence over the stored one, so the preview and colour rows show
        // unsaved edits.
        return draft != null ? draft : SettingsStore.readInt(prefs(), key, defaultValue);
    }

    public void putAssistantGestureZoneDraft(String key, int value) {
        gestureZoneDraft.put(key, value);
        // Each draft change redraws all three swatches.
        showGestureZonePreview();
    }

    /** Each tier as the zone overlay draws it: fill and stroke colours at their opacities. */
    private void showGestureZonePreview() {
        String prefix = "assistant_gesture_zone_";
        // Percent becomes an alpha byte: 40 gives round(102.0) = 102 and 100 gives 255.
        int fillAlpha = Math.round(2.55f * readAssistantGestureZoneDraft(prefix + "fill_opacity_percent",
                SettingsStore.defaultInt(prefix + "fill_opacity_percent")));
        int strokeAlpha = Math.round(2.55f * readAssistantGestureZoneDraft(prefix + "stroke_opacity_percent",
                SettingsStore.defaultInt(prefix + "stroke_opacity_percent")));
        String[] tierKeys = {"short", "long", "far"};
        for (int i = 0; i < tierKeys.length; i++) {
            String key = prefix + tierKeys[i];
            int fill = readAssistantGestureZoneDraft(key + "_color", SettingsStore.defaultInt(key + "_color"));
            int stroke = readAssistantGestureZoneDraft(key + "_stroke_color", SettingsStore.defaultInt(key + "_stroke_color"));
            // The colour's own alpha is dropped and replaced: fill 0xFF3366CC at alpha 102 becomes
            // 0x663366CC. Outline is 2dp and corners 12dp.
            gestureZonePreview.getChildAt(i).setBackground(outlinedRect((fillAlpha << 24) | (fill & 0xFFFFFF),
                    (strokeAlpha << 24) | (stroke & 0xFFFFFF), 2, 12));
        }
    }

    private void saveGestureZoneDraft() {
        SharedPreferences.Editor editor = prefs().edit();
        // All draft keys go into one editor and land with a single apply.
        gestureZoneDraft.forEach(editor::putInt);
        editor.apply();
        // After clearing, reads fall back to the stored values just written.
        gestureZoneDraft.clear();
        // Notified once for all saved colours.
        SettingsStore.notifyChanged(this);
        showToast("已保存区域颜色");
    }

    // Open with.

    private void bindOpenWithPage(LinearLayout page) {
        LinearLayout rows = column();
        addSwitchRow(rows, "管理打开方式", "按下方设置隐藏和排列“打开方式”弹窗中的入口", "open_with_targets_enabled", false);
        // A new editor is made on every tap, so it reads the current settings each time it opens.
        addActionButtonRow(rows, "入口与排序", null, "编辑", () -> new ResolverTargetsEditor(this).show());
        page.addView(buildSectionCard("打开方式", null, rows, true), matchWrapWithTop(8));
    }
}
