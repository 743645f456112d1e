/*
 * Full-screen editor for edge swipe gestures, drawn over the activity's decor view in one of three
 * layouts: side swipes split into horizontal, upward and downward directions, bottom-corner
 * swipes, or a fan of angular sectors. The constructor loads the chosen layout's settings from
 * SharedPreferences into the outer fields. The inner OverlayView changes them in memory as handles
 * are dragged or dialogs are answered. Distances, angles and fan boundaries are written back only
 * in saveToPreferences, reached through close(true) from the save button. OverlayView recomputes
 * origin, scale and label hit boxes in every onDraw, and its touch handling reads the values left
 * by the latest draw. Action picks go through showActionPicker into actions[tier][slot], while
 * custom targets live in a JSON preference that saving and deleting keep in step with every stored
 * action table.
 */
package com.example.flymestatusbarsizer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.config.SideGestureTargetStore;
import com.example.flymestatusbarsizer.feature.assistant.AssistantGestureGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Holds the edited values as plain fields shared with the inner OverlayView. Whether an instance
 * edits the side, corner or fan layout is fixed by cornerMode and fanMode at construction and
 * never changes afterwards.
 */
public final class SideGestureZoneOverlay {
    /**
     * Codes for what the current touch is dragging, kept in OverlayView.dragging. DRAG_NONE means
     * ACTION_DOWN hit no handle, so ACTION_MOVE events are ignored until the next press.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_SHORT = 1;
    private static final int DRAG_LONG = 2;
    private static final int DRAG_UP_ANGLE = 3;
    private static final int DRAG_DOWN_ANGLE = 4;
    private static final int DRAG_MIN_VERTICAL = 5;
    private static final int DRAG_FAR = 6;
    /**
     * The fan boundary codes are consecutive, so the boundary index is found as dragging minus
     * DRAG_FAN_SHORT_1 or DRAG_FAN_LONG_1. In fan mode any code above DRAG_FAN_SHORT_2 is handled
     * as a long-band boundary drag, which only holds while the long codes stay the highest.
     */
    private static final int DRAG_FAN_SHORT_1 = 7;
    private static final int DRAG_FAN_SHORT_2 = 8;
    private static final int DRAG_FAN_LONG_1 = 9;
    private static final int DRAG_FAN_LONG_2 = 10;
    private static final int DRAG_FAN_LONG_3 = 11;
    private static final int DRAG_FAN_LONG_4 = 12;
    // The last action category lists the saved custom targets instead of fixed actions.
    private static final int CUSTOM_CATEGORY = 3;
    /**
     * Display names of the three distance tiers, indexed by tier. With split off only index 0 is
     * shown, and drawActionLabels prefixes labels with just the first character of the name.
     */
    private static final String[] TIER_NAMES = new String[]{"近距离", "中距离", "远距离"};
    /**
     * Action codes offered in the picker. Index i pairs with ACTION_ICONS[i] and ACTION_LABELS[i],
     * so all three arrays must keep the same order and length of 14. The last entry is the only
     * one in the custom category, whose list is built from the saved targets instead of this
     * value.
     */
    private static final int[] ACTION_VALUES = new int[]{2, 3, 4, 5, 15, 16, 13, 14, 6, 0, 1, 7, 8, Integer.MIN_VALUE};
    /**
     * Icon for each ACTION_VALUES index; getView limits its lookup index to the last element of
     * this array.
     */
    private static final int[] ACTION_ICONS = new int[]{
            R.drawable.gesture_action_none,
            R.drawable.gesture_action_back,
            R.drawable.gesture_action_home,
            R.drawable.gesture_action_recents,
            R.drawable.gesture_action_lock,
            R.drawable.gesture_action_end_task,
            R.drawable.gesture_action_window_panel,
            R.drawable.gesture_action_welt_window,
            R.drawable.gesture_action_task_switcher,
            R.drawable.gesture_action_global_assistant,
            R.drawable.gesture_action_task_scale,
            R.drawable.gesture_action_quick_tools,
            R.drawable.gesture_action_app_launcher,
            R.drawable.gesture_action_open_app
    };
    /**
     * Picker row text for each ACTION_VALUES index. actionLabelForAction keeps its own separate
     * code-to-text switch for the labels drawn on the zones, so renaming an action only changes
     * both places if both are edited.
     */
    private static final String[] ACTION_LABELS = new String[]{
            "无动作",
            "返回",
            "返回桌面",
            "最近任务",
            "锁屏",
            "结束当前任务（App）",
            "小窗选择面板",
            "贴边",
            "任务切换器",
            "全局负一屏",
            "多应用工作台",
            "快捷工具",
            "应用启动器",
            "自定义打开"
    };
    /**
     * Tab titles of the action picker, one per category range below; the last tab is
     * CUSTOM_CATEGORY.
     */
    private static final String[] ACTION_CATEGORIES = new String[]{"基础控制", "多任务与桌面", "应用与快捷方式", "自定义打开"};
    /**
     * Half-open index ranges into ACTION_VALUES for each category: category c covers STARTS[c] up
     * to but not including ENDS[c]. For example, category 1 lists indices 6 to 10. The four ranges
     * are contiguous and together cover all 14 entries.
     */
    private static final int[] ACTION_CATEGORY_STARTS = new int[]{0, 6, 11, 13};
    private static final int[] ACTION_CATEGORY_ENDS = new int[]{6, 11, 13, 14};
    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final int accentColor;
    /**
     * These two flags pick the layout for the whole life of the overlay; every draw, touch and
     * save path branches on them.
     */
    private final boolean cornerMode;
    private final boolean fanMode;
    /**
     * Run after settings are saved and after a custom target is deleted, so the host can refresh
     * what it shows.
     */
    private final Runnable onActionChanged;
    /**
     * Run from close() after the view has been removed, whether or not the edits were saved.
     */
    private final Runnable onClosed;
    /**
     * Created once in the constructor and reused, so show() after close() puts back the same view
     * with the same in-memory edits.
     */
    private final OverlayView view;

    /**
     * Edge currently drawn and edited. The side buttons change it on ACTION_DOWN, and every new
     * overlay starts on the left edge.
     */
    private boolean leftSide = true;
    /**
     * Guards show and close against running twice: a second show is a no-op that returns true, and
     * a second close does nothing.
     */
    private boolean attached;
    /**
     * splitEnabled adds the long tier and farEnabled adds a third. farEnabled is only loaded as
     * true together with splitEnabled, and fan mode forces both on.
     */
    private boolean splitEnabled;
    private boolean farEnabled;
    /**
     * Gesture distances in dp. Corner loading keeps short < long < far, and fan loading keeps
     * short < long. Side mode only forces long above short when the far tier is on.
     */
    private int shortDistanceDp;
    private int longDistanceDp;
    private int farDistanceDp;
    /**
     * Radial width in dp of the fan's long band: the outer corner ring sits at longDistanceDp plus
     * this value.
     */
    private int fanCornerDistanceDp;
    /**
     * Fan sector boundaries for the side on screen, in tenths of a degree and kept in ascending
     * order. They range within -850..850; negative angles point above the origin because screen y
     * grows downward. drawFanZones repoints these fields at the current side's row of the BySide
     * arrays on every draw, so later drags edit that row.
     */
    private int[] fanShortBoundaries;
    private int[] fanLongBoundaries;
    /**
     * Per-side boundary rows: index 0 is the left edge and index 1 the right. Both rows are saved
     * on every fan save, not just the side on screen.
     */
    private int[][] fanShortBoundariesBySide;
    private int[][] fanLongBoundariesBySide;
    /**
     * Side-mode angles of the upper and lower diagonal bands, in tenths of a degree. Both loading
     * and dragging clamp them to 50..600, that is 5° to 60°.
     */
    private int upAngle;
    private int downAngle;
    /**
     * Half-height in dp of the horizontal band around the origin. It is clamped to 0..120, and
     * directionBandY never places a diagonal boundary closer to the centre line than this.
     */
    private int minVerticalDp;
    /**
     * Action codes indexed [tier][slot]. In side mode slots 0 to 2 are the left edge's horizontal,
     * up and down directions, and 3 to 5 the right edge's. In corner mode slot 0 is the left
     * corner and 1 the right. A value of -1 means the tier inherits a nearer tier's action. In fan
     * mode this is the same array object as fanActions.
     */
    private int[][] actions;
    /**
     * Fan action codes indexed [tier][fanSlot(tier, zone, side)]. Each row holds the left side's
     * zones first, then the right side's.
     */
    private int[][] fanActions;

    /**
     * Convenience constructor for the non-fan layouts; it delegates with fanMode set to false.
     */
    public SideGestureZoneOverlay(
            MainActivity activity,
            SharedPreferences prefs,
            int accentColor,
            boolean cornerMode,
            Runnable onActionChanged,
            Runnable onClosed
    ) {
        this(activity, prefs, accentColor, cornerMode, false, onActionChanged, onClosed);
    }

    /**
     * Settings are loaded before anything is drawn, so the first onDraw already has distances,
     * boundaries and actions to work with.
     */
    public SideGestureZoneOverlay(
            MainActivity activity,
            SharedPreferences prefs,
            int accentColor,
            boolean cornerMode,
            boolean fanMode,
            Runnable onActionChanged,
            Runnable onClosed
    ) {
        this.activity = activity;
        this.prefs = prefs;
        this.accentColor = accentColor;
        this.cornerMode = cornerMode;
        this.fanMode = fanMode;
        this.onActionChanged = onActionChanged;
        this.onClosed = onClosed;
        this.view = new OverlayView(activity);
        loadFromPreferences();
    }

    /**
     * Adds the overlay as a full-size child of the decor view so it paints above the activity's
     * content. Returns true when it is already attached or was just added, and false when the
     * decor view cannot hold children.
     */
    public boolean show() {
        if (attached) {
            return true;
        }
        View root = activity.getWindow().getDecorView();
        if (!(root instanceof ViewGroup)) {
            return false;
        }
        ((ViewGroup) root).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        attached = true;
        return true;
    }

    /**
     * Writes the edits when save is true; otherwise distance, angle and boundary changes made in
     * memory are simply dropped. The view is then detached and onClosed is called. A call while
     * detached does nothing, so onClosed fires once per show.
     */
    public void close(boolean save) {
        if (!attached) {
            return;
        }
        if (save) {
            saveToPreferences();
        }
        // attached is cleared before onClosed runs, so show() can attach the overlay again from
        // inside that callback.
        attached = false;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (onClosed != null) {
            onClosed.run();
        }
    }

    /**
     * Fills the fields for the active layout from preferences, clamping each number through
     * readBounded so out-of-range stored values cannot produce negative or crossing distances.
     */
    private void loadFromPreferences() {
        if (fanMode) {
            // Fan mode makes actions and fanActions the same array, so the shared picker that
            // writes actions[tier][slot] edits the fan table directly.
            actions = SettingsStore.readSideGestureFanActions(prefs);
            fanActions = actions;
            shortDistanceDp = readBounded("assistant_gesture_distance_dp", 140, 0, 240);
            // Long distance is forced to at least short + 1 so the two rings never coincide. For
            // example, short 240 with a stored long of 100 gives long 241.
            longDistanceDp = Math.max(shortDistanceDp + 1, readBounded("assistant_gesture_long_distance_dp", 280, 0, 480));
            fanCornerDistanceDp = readBounded("side_gesture_fan_corner_distance_dp", 80, 0, 240);
            // Default sectors in tenths of a degree: the short band splits at -25° and 25° into
            // three zones, and the long band at -60°, -30°, 0° and 30° into five.
            int[] defaultShort = new int[]{-250, 250};
            int[] defaultLong = new int[]{-600, -300, 0, 300};
            fanShortBoundariesBySide = new int[2][];
            fanLongBoundariesBySide = new int[2][];
            for (int side = 0; side < 2; side++) {
                fanShortBoundariesBySide[side] = SettingsStore.readSideGestureFanBoundaries(prefs, SettingsStore.SIDE_GESTURE_FAN_SHORT_BOUNDARY_KEYS[side], defaultShort);
                fanLongBoundariesBySide[side] = SettingsStore.readSideGestureFanBoundaries(prefs, SettingsStore.SIDE_GESTURE_FAN_LONG_BOUNDARY_KEYS[side], defaultLong);
            }
            fanShortBoundaries = fanShortBoundariesBySide[0];
            fanLongBoundaries = fanLongBoundariesBySide[0];
            // Fan mode always shows all three tiers, whatever the split and far preferences hold.
            splitEnabled = true;
            farEnabled = true;
        } else if (cornerMode) {
            actions = SettingsStore.readCornerGestureActions(prefs, false);
            shortDistanceDp = readBounded("corner_gesture_distance_dp", 80, 0, 240);
            // Corner bounds are chained: long is clamped into short+1..480 and far into
            // long+1..720, so short < long < far holds after loading. For example, short 80 with a
            // stored long of 50 gives long 81.
            longDistanceDp = readBounded("corner_gesture_long_distance_dp", 180, shortDistanceDp + 1, 480);
            farDistanceDp = readBounded("corner_gesture_far_distance_dp", 280, longDistanceDp + 1, 720);
            splitEnabled = SettingsStore.readBoolean(prefs, "corner_gesture_split_enabled", false);
            // The third tier can only be on when split is on.
            farEnabled = splitEnabled && SettingsStore.readBoolean(prefs, "corner_gesture_far_enabled", false);
        } else {
            actions = SettingsStore.readSideGestureActions(prefs, false);
            shortDistanceDp = readBounded("assistant_gesture_distance_dp", 140, 0, 240);
            // Unlike the corner branch, side mode does not force long above short here, so
            // drawZones has to cope with long at or below short.
            longDistanceDp = readBounded("assistant_gesture_long_distance_dp", 280, 0, 480);
            splitEnabled = SettingsStore.readBoolean(prefs, "assistant_gesture_distance_split_enabled", false);
            farEnabled = splitEnabled && SettingsStore.readBoolean(prefs, "assistant_gesture_far_enabled", false);
            if (farEnabled) {
                // Only when the third tier is on is long raised above short; the far distance is
                // then read against this adjusted long value.
                longDistanceDp = Math.max(shortDistanceDp + 1, longDistanceDp);
                farDistanceDp = SettingsStore.readSideGestureFarDistance(prefs, longDistanceDp);
            }
            // Default angle 242 means 24.2° after angleDegrees divides by ten.
            upAngle = readBounded("assistant_gesture_up_angle", 242, 50, 600);
            downAngle = readBounded("assistant_gesture_down_angle", 242, 50, 600);
            minVerticalDp = readBounded("assistant_gesture_min_vertical_dp", 24, 0, 120);
        }
    }

    /**
     * Reads an int and clamps it into min..max; for example, a stored 300 with range 0..240 gives
     * 240. A missing key uses the fallback, which is clamped the same way.
     */
    private int readBounded(String key, int fallback, int min, int max) {
        int value = SettingsStore.readInt(prefs, key, fallback);
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Writes the active layout's distances, angles, boundaries and actions in one editor, prunes
     * custom targets that no table references, applies, then notifies the settings listeners and
     * onActionChanged.
     */
    private void saveToPreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        if (fanMode) {
            // Fan mode writes the same distance keys that side mode reads, so saving the fan
            // layout also changes the side layout's short and long distances.
            editor.putInt("assistant_gesture_distance_dp", shortDistanceDp)
                    .putInt("assistant_gesture_long_distance_dp", longDistanceDp)
                    .putInt("side_gesture_fan_corner_distance_dp", fanCornerDistanceDp);
            // Stores the working arrays for the side on screen into its BySide slot before both
            // rows are written.
            fanShortBoundariesBySide[leftSide ? 0 : 1] = fanShortBoundaries;
            fanLongBoundariesBySide[leftSide ? 0 : 1] = fanLongBoundaries;
            // Boundary key arrays are indexed [side][boundary], matching fanShortBoundariesBySide
            // and fanLongBoundariesBySide, so the loops write each side's row under its own keys.
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < fanShortBoundariesBySide[side].length; i++) {
                    editor.putInt(SettingsStore.SIDE_GESTURE_FAN_SHORT_BOUNDARY_KEYS[side][i], fanShortBoundariesBySide[side][i]);
                }
                for (int i = 0; i < fanLongBoundariesBySide[side].length; i++) {
                    editor.putInt(SettingsStore.SIDE_GESTURE_FAN_LONG_BOUNDARY_KEYS[side][i], fanLongBoundariesBySide[side][i]);
                }
            }
            for (int tier = 0; tier < fanActions.length; tier++) {
                for (int i = 0; i < fanActions[tier].length; i++) {
                    editor.putInt(SettingsStore.SIDE_GESTURE_FAN_ACTION_KEYS[tier][i], fanActions[tier][i]);
                }
            }
            // Target pruning only adds to the same editor, so boundaries, actions and the pruned
            // JSON are committed together by the single apply below.
            saveFanTargets(editor);
            editor.apply();
            SettingsStore.notifyChanged(activity);
            if (onActionChanged != null) {
                onActionChanged.run();
            }
            return;
        }
        // Corner mode writes only its two distances here; the far distance is written below, and
        // the angle and min-vertical keys belong to side mode only.
        if (cornerMode) {
            editor.putInt("corner_gesture_distance_dp", shortDistanceDp)
                    .putInt("corner_gesture_long_distance_dp", longDistanceDp);
        } else {
            editor.putInt("assistant_gesture_distance_dp", shortDistanceDp)
                    .putInt("assistant_gesture_long_distance_dp", longDistanceDp)
                    .putInt("assistant_gesture_up_angle", upAngle)
                    .putInt("assistant_gesture_down_angle", downAngle)
                    .putInt("assistant_gesture_min_vertical_dp", minVerticalDp);
        }
        // With the third tier off, the stored far distance is left as it was.
        if (farEnabled) {
            editor.putInt(cornerMode ? "corner_gesture_far_distance_dp" : "assistant_gesture_far_distance_dp", farDistanceDp);
        }
        for (int tier = 0; tier < actions.length; tier++) {
            for (int i = 0; i < actions[tier].length; i++) {
                String key = cornerMode ? SettingsStore.cornerGestureActionKey(tier, i) : SettingsStore.sideGestureActionKey(tier, i);
                int value = actions[tier][i];
                // The inherit marker -1 is saved by removing the key instead of writing -1.
                if (value == -1) {
                    editor.remove(key);
                } else {
                    editor.putInt(key, value);
                }
            }
        }
        // Custom targets are kept only if some action still refers to their id. It checks the
        // actions just edited, the stored actions of the other mode (corner when editing side,
        // side when editing corner) and the stored fan actions. Unreferenced targets are dropped
        // from the JSON.
        java.util.List<SideGestureTargetStore.Target> targets = SideGestureTargetStore.parse(SideGestureTargetStore.readRaw(prefs));
        java.util.List<SideGestureTargetStore.Target> kept = new java.util.ArrayList<>();
        // The other layout's actions are read from preferences because this overlay holds only one
        // layout's table in memory.
        int[][] otherActions = cornerMode
                ? SettingsStore.readSideGestureActions(prefs, false)
                : SettingsStore.readCornerGestureActions(prefs, false);
        // Fan actions come from preferences too; in this branch the in-memory actions are the side
        // or corner table.
        int[][] storedFanActions = SettingsStore.readSideGestureFanActions(prefs);
        for (SideGestureTargetStore.Target target : targets) {
            boolean inUse = false;
            for (int[] row : actions) {
                for (int action : row) {
                    inUse |= action == target.id;
                }
            }
            for (int[] row : otherActions) {
                for (int action : row) {
                    inUse |= action == target.id;
                }
            }
            for (int[] row : storedFanActions) {
                for (int action : row) {
                    inUse |= action == target.id;
                }
            }
            if (inUse) {
                kept.add(target);
            }
        }
        // The JSON is rewritten only when at least one target was dropped, so a save with nothing
        // to prune leaves it untouched.
        if (kept.size() != targets.size()) {
            editor.putString("side_gesture_targets_json", SideGestureTargetStore.encode(kept));
        }
        editor.apply();
        SettingsStore.notifyChanged(activity);
        if (onActionChanged != null) {
            onActionChanged.run();
        }
    }

    /**
     * Fan-mode counterpart of the pruning in saveToPreferences. A target is kept when its id
     * appears in the in-memory fan table or in the stored side or corner tables. It only queues
     * the JSON write on the caller's editor; the caller applies it.
     */
    private void saveFanTargets(SharedPreferences.Editor editor) {
        java.util.List<SideGestureTargetStore.Target> targets = SideGestureTargetStore.parse(SideGestureTargetStore.readRaw(prefs));
        java.util.List<SideGestureTargetStore.Target> kept = new java.util.ArrayList<>();
        int[][] sideActions = SettingsStore.readSideGestureActions(prefs, false);
        int[][] cornerActions = SettingsStore.readCornerGestureActions(prefs, false);
        for (SideGestureTargetStore.Target target : targets) {
            boolean inUse = false;
            for (int[] row : fanActions) {
                for (int action : row) {
                    inUse |= action == target.id;
                }
            }
            for (int[] row : sideActions) {
                for (int action : row) {
                    inUse |= action == target.id;
                }
            }
            for (int[] row : cornerActions) {
                for (int action : row) {
                    inUse |= action == target.id;
                }
            }
            if (inUse) {
                kept.add(target);
            }
        }
        if (kept.size() != targets.size()) {
            editor.putString("side_gesture_targets_json", SideGestureTargetStore.encode(kept));
        }
    }

    /**
     * Draws the editor and handles every touch. onDraw recomputes originX, centerY, direction and
     * scale, and hit tests, drags and taps use those values until the next draw, so each change
     * calls invalidate to keep them current.
     */
    private final class OverlayView extends View {
        private final Paint thresholdPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint longThresholdPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint farThresholdPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint farRegionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shortRegionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint longRegionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint longHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint farHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint controlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint selectedControlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF leftControl = new RectF();
        private final RectF rightControl = new RectF();
        private final RectF exitControl = new RectF();
        private final RectF saveControl = new RectF();
        /**
         * Screen rectangles of the drawn action labels, indexed [tier][slot]. drawArcActionLabel
         * fills them and drawZones empties them at the start of each frame, so a tap can only hit
         * labels from the latest frame.
         */
        private final RectF[][] actionLabelBounds = new RectF[3][10];
        /**
         * Rectangles of the tier buttons under the side buttons. Rectangles for tiers that are not
         * shown are emptied, so they cannot be hit.
         */
        private final RectF[] tierControls = new RectF[]{new RectF(), new RectF(), new RectF()};

        /**
         * Handle grabbed on ACTION_DOWN. It stays set until ACTION_UP or ACTION_CANCEL, and every
         * ACTION_MOVE edits that handle's value.
         */
        private int dragging = DRAG_NONE;
        /**
         * Gesture origin on screen: its x is the edge being edited, and its y is centerY.
         */
        private float originX;
        private float centerY;
        private float edge;
        /**
         * +1 on the left edge and -1 on the right, so multiplying by it turns distance from the
         * edge into an inward screen offset.
         */
        private float direction;
        /**
         * Pixels per dp of gesture distance. It equals density except in fan and corner modes,
         * where it shrinks so the whole layout fits on screen.
         */
        private float scale;
        private float density;
        private float scaledDensity;
        private final int overlaySurfaceColor;
        private final int overlayTextColor;
        private final int overlayMutedColor;
        /**
         * Offset between the pointer and the grabbed handle, captured on ACTION_DOWN so the handle
         * does not jump under the finger in side and corner drags.
         */
        private float dragOffsetX;
        private float dragOffsetY;
        /**
         * Exit or save rectangle pressed on ACTION_DOWN. The button acts on ACTION_UP only if the
         * finger is still inside it.
         */
        private RectF pressedButtonControl;
        /**
         * Set when a side button switched leftSide on ACTION_DOWN. The matching ACTION_UP then
         * only gives haptic feedback, instead of falling through to the zone tap logic.
         */
        private boolean sideControlTouchActive;

        /**
         * Reads density and theme colours once and configures every paint, so drawing allocates no
         * Paint objects.
         */
        OverlayView(Context context) {
            super(context);
            density = getResources().getDisplayMetrics().density;
            scaledDensity = getResources().getDisplayMetrics().scaledDensity;
            overlaySurfaceColor = activity.surfaceColor();
            overlayTextColor = activity.textColor();
            overlayMutedColor = activity.subtextColor();
            setFocusable(false);
            thresholdPaint.setColor(0xFF69A9FF);
            thresholdPaint.setStyle(Paint.Style.STROKE);
            thresholdPaint.setStrokeWidth(dp(2));
            thresholdPaint.setStrokeCap(Paint.Cap.ROUND);
            thresholdPaint.setStrokeJoin(Paint.Join.ROUND);
            longThresholdPaint.setColor(0xFFFFB45F);
            longThresholdPaint.setStyle(Paint.Style.STROKE);
            longThresholdPaint.setStrokeWidth(dp(2));
            longThresholdPaint.setStrokeCap(Paint.Cap.ROUND);
            longThresholdPaint.setStrokeJoin(Paint.Join.ROUND);
            // The far stroke copies all settings of the long-threshold stroke, then takes its own
            // colour.
            farThresholdPaint.set(longThresholdPaint);
            farThresholdPaint.setColor(0xFF6DE1AD);
            // Region fills have low alpha, so the zones tint the dimmed background without hiding
            // the stroke lines.
            farRegionPaint.setColor(0x2961C69B);
            shortRegionPaint.setColor(0x294B8DFF);
            longRegionPaint.setColor(0x29FFAD5A);
            handlePaint.setColor(0xFF69A9FF);
            longHandlePaint.setColor(0xFFFFB45F);
            longHandlePaint.setAlpha(220);
            farHandlePaint.setColor(0xFF6DE1AD);
            farHandlePaint.setAlpha(220);
            controlPaint.setColor(overlaySurfaceColor);
            selectedControlPaint.setColor(accentColor);
            textPaint.setColor(overlayTextColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            labelBackgroundPaint.setColor(0xD869A9FF);
            // Label rectangles are allocated once and reused on every draw.
            for (int tier = 0; tier < actionLabelBounds.length; tier++) {
                for (int i = 0; i < actionLabelBounds[tier].length; i++) {
                    actionLabelBounds[tier][i] = new RectF();
                }
            }
            setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Recomputes the layout each frame: the vertical centre between the status and navigation
         * bars, the origin on the chosen edge and the scale. It then draws the zones clipped to
         * that band and the controls on top, unclipped.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float topPadding = topInset();
            float bottomPadding = navigationBarHeight();
            // Midpoint of the usable band; for example, height 2400, top inset 72 and navigation
            // bar 126 give (72 + 2274) / 2 = 1173.
            centerY = (topPadding + (height - bottomPadding)) / 2f;
            edge = leftSide ? 0f : width;
            direction = leftSide ? 1f : -1f;
            originX = edge;
            scale = density;
            if (fanMode) {
                // The fan needs at least 720dp of radius, or long + corner + 40 if that is larger,
                // to fit inside the width minus 32dp. For example, width 1080px at density 3 with
                // long 280 and corner 80 needs 720, so scale = 984 / 720 ≈ 1.37 px per dp.
                float requiredDp = Math.max(720f, longDistanceDp + fanCornerDistanceDp + 40f);
                scale = Math.min(density, (width - dp(32)) / requiredDp);
            }
            if (cornerMode) {
                // In corner mode the origin moves to 108dp above the navigation bar, near the
                // bottom corner.
                centerY = height - bottomPadding - dp(108);
                // Room is reserved for 240, 480 or 720dp depending on the active tiers. For
                // example, width 1080 at density 3 gives 996px across, and with 1524px of height
                // available three tiers get scale min(3, 996 / 720) ≈ 1.38.
                int requiredDistance = farEnabled ? 720 : splitEnabled ? 480 : 240;
                float maxScale = Math.min(width - dp(28), centerY - topPadding - dp(118));
                scale = Math.min(density, maxScale / requiredDistance);
            }
            int backgroundColor = activity.backgroundColor();
            // Fills with the activity background at alpha 230 of 255, so the screen behind stays
            // faintly visible.
            canvas.drawColor(Color.argb(230, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));
            // The clip keeps zone fills off the status and navigation bars; restoreToCount drops
            // it before the controls are drawn.
            int saveCount = canvas.save();
            canvas.clipRect(0f, topPadding, width, height - bottomPadding);
            drawZones(canvas);
            canvas.restoreToCount(saveCount);
            drawControls(canvas, width, height, topPadding);
        }

        /**
         * Draws the fan's three rings: the short band from the short to the long radius, split by
         * the short boundaries; the long band out to long + corner, split by the long boundaries;
         * and an unbounded corner band. It first rebinds the working boundary arrays to the side
         * on screen.
         */
        private void drawFanZones(Canvas canvas) {
            int side = leftSide ? 0 : 1;
            fanShortBoundaries = fanShortBoundariesBySide[side];
            fanLongBoundaries = fanLongBoundariesBySide[side];
            float shortRadius = shortDistanceDp * scale;
            float longRadius = longDistanceDp * scale;
            float outerRadius = (longDistanceDp + fanCornerDistanceDp) * scale;
            drawFanBand(canvas, shortRadius, longRadius, fanShortBoundaries, shortRegionPaint, thresholdPaint, 0);
            drawFanBand(canvas, longRadius, outerRadius, fanLongBoundaries, longRegionPaint, longThresholdPaint, 1);
            // The single boundary at 0° splits the corner band into an upper and a lower zone,
            // matching tap handling, which picks the zone by the sign of the angle.
            drawFanBand(canvas, outerRadius, Float.POSITIVE_INFINITY, new int[]{0}, farRegionPaint, farThresholdPaint, 2);
            drawFanThreshold(canvas, shortRadius, thresholdPaint, handlePaint);
            drawFanThreshold(canvas, longRadius, longThresholdPaint, longHandlePaint);
            drawFanThreshold(canvas, outerRadius, farThresholdPaint, farHandlePaint);
            drawFanBoundaryLines(canvas, shortRadius, longRadius, fanShortBoundaries, thresholdPaint);
            drawFanBoundaryLines(canvas, longRadius, outerRadius, fanLongBoundaries, longThresholdPaint);
            drawFanBoundaryHandles(canvas, shortRadius, fanShortBoundaries, 0);
            drawFanBoundaryHandles(canvas, longRadius, fanLongBoundaries, 1);
        }

        /**
         * Builds each sector as an annular wedge around (0,0), with angles measured from the
         * inward horizontal, then mirrors it for the right edge and moves it to the origin. Sector
         * i runs from the previous boundary, or -90°, to boundary i, or 90°. For example,
         * boundaries {-250, 250} give sectors -90..-25, -25..25 and 25..90 degrees.
         */
        private void drawFanBand(
                Canvas canvas,
                float innerRadius,
                float outerRadius,
                int[] boundaries,
                Paint fillPaint,
                Paint strokePaint,
                int tier
        ) {
            int side = leftSide ? 0 : 1;
            // An infinite outer radius is replaced by the larger view dimension, so the arc
            // rectangle is finite and still reaches past every visible edge.
            if (!Float.isFinite(outerRadius)) {
                outerRadius = Math.max(getWidth(), getHeight());
            }
            int sectorCount = boundaries.length + 1;
            for (int i = 0; i < sectorCount; i++) {
                float start = i == 0 ? -90f : boundaries[i - 1] / 10f;
                float end = i == boundaries.length ? 90f : boundaries[i] / 10f;
                Path path = new Path();
                path.moveTo((float) Math.cos(Math.toRadians(start)) * innerRadius, (float) Math.sin(Math.toRadians(start)) * innerRadius);
                path.lineTo((float) Math.cos(Math.toRadians(start)) * outerRadius, (float) Math.sin(Math.toRadians(start)) * outerRadius);
                path.arcTo(new RectF(-outerRadius, -outerRadius, outerRadius, outerRadius), start, end - start);
                path.lineTo((float) Math.cos(Math.toRadians(end)) * innerRadius, (float) Math.sin(Math.toRadians(end)) * innerRadius);
                // A zero inner radius has no inner arc, so the wedge closes at the origin point
                // instead.
                if (innerRadius > 0f) {
                    path.arcTo(new RectF(-innerRadius, -innerRadius, innerRadius, innerRadius), end, start - end);
                } else {
                    path.lineTo(0f, 0f);
                }
                path.close();
                Matrix matrix = new Matrix();
                // Scaling x by direction mirrors the wedge for the right edge before it is
                // translated to the origin.
                matrix.setScale(direction, 1f);
                matrix.postTranslate(originX, centerY);
                path.transform(matrix);
                canvas.drawPath(path, fillPaint);
                canvas.drawPath(path, strokePaint);
                // The label sits halfway across the band, but for a wide band only halfway across
                // its first 180dp, so the unbounded corner band's label stays near its inner edge.
                float labelRadius = (innerRadius + Math.min(outerRadius, innerRadius + dp(180))) * 0.5f;
                float labelX = originX + direction * (float) Math.cos(Math.toRadians((start + end) * 0.5f)) * labelRadius;
                float labelY = centerY + (float) Math.sin(Math.toRadians((start + end) * 0.5f)) * labelRadius;
                // The zone index is passed as the slot, so its bounds land in
                // actionLabelBounds[tier][zone], which the tap decoder reads back as tier * 10 +
                // zone.
                drawArcActionLabel(canvas, actionLabelForFan(tier, i, side), labelX, labelY, i, strokePaint, tier, i);
            }
        }

        /**
         * Draws the ring for one distance, with a handle on the horizontal line through the
         * origin, placed inward at that radius; hitHandle's ring test matches this radius.
         */
        private void drawFanThreshold(Canvas canvas, float radius, Paint linePaint, Paint handle) {
            RectF rect = new RectF(originX - radius, centerY - radius, originX + radius, centerY + radius);
            canvas.drawArc(rect, -90f, 180f, false, linePaint);
            float handleX = originX + direction * radius;
            canvas.drawCircle(handleX, centerY, dp(13), controlPaint);
            canvas.drawCircle(handleX, centerY, dp(8), handle);
        }

        /**
         * One handle per boundary, at the middle radius of its band. The angle text goes above
         * handles in the upper half and below those in the lower half. hitHandle looks for the
         * same positions, using rounded radii.
         */
        private void drawFanBoundaryHandles(Canvas canvas, float innerRadius, int[] boundaries, int tier) {
            float outerRadius = tier == 0 ? longDistanceDp * scale : (longDistanceDp + fanCornerDistanceDp) * scale;
            float radius = (innerRadius + outerRadius) * 0.5f;
            for (int i = 0; i < boundaries.length; i++) {
                float angle = boundaries[i] / 10f;
                float x = originX + direction * (float) Math.cos(Math.toRadians(angle)) * radius;
                float y = centerY + (float) Math.sin(Math.toRadians(angle)) * radius;
                canvas.drawCircle(x, y, dp(13), controlPaint);
                canvas.drawCircle(x, y, dp(8), tier == 0 ? handlePaint : longHandlePaint);
                drawGeometryLabel(canvas, x, y + (y < centerY ? -dp(18) : dp(18)), angleText(boundaries[i]) + "°");
            }
        }

        /**
         * Draws each boundary as a radial line from the band's inner to its outer radius, at the
         * boundary angle converted from tenths.
         */
        private void drawFanBoundaryLines(Canvas canvas, float innerRadius, float outerRadius, int[] boundaries, Paint paint) {
            for (int boundary : boundaries) {
                float angle = boundary / 10f;
                float startX = originX + direction * (float) Math.cos(Math.toRadians(angle)) * innerRadius;
                float startY = centerY + (float) Math.sin(Math.toRadians(angle)) * innerRadius;
                float endX = originX + direction * (float) Math.cos(Math.toRadians(angle)) * outerRadius;
                float endY = centerY + (float) Math.sin(Math.toRadians(angle)) * outerRadius;
                canvas.drawLine(startX, startY, endX, endY, paint);
            }
        }

        /**
         * Clears last frame's label hit boxes first, so labels of hidden tiers or another layout
         * cannot be tapped. It then dispatches to the fan or corner drawer, or draws the side
         * layout itself.
         */
        private void drawZones(Canvas canvas) {
            for (int tier = 0; tier < actionLabelBounds.length; tier++) {
                for (int i = 0; i < actionLabelBounds[tier].length; i++) {
                    actionLabelBounds[tier][i].setEmpty();
                }
            }
            if (fanMode) {
                drawFanZones(canvas);
                return;
            }
            if (cornerMode) {
                drawCornerZones(canvas);
                return;
            }
            // The side geometry is rebuilt from the current fields on every draw, so dragged
            // angles and distances show up right away.
            AssistantGestureGeometry geometry = new AssistantGestureGeometry(
                    shortDistanceDp,
                    angleDegrees(upAngle),
                    angleDegrees(downAngle),
                    minVerticalDp
            );
            int[] distances = new int[]{shortDistanceDp, longDistanceDp, farDistanceDp};
            Paint[] regions = new Paint[]{shortRegionPaint, longRegionPaint, farRegionPaint};
            Paint[] lines = new Paint[]{thresholdPaint, longThresholdPaint, farThresholdPaint};
            // One tier normally, two with split on and three with far on.
            int activeTiers = farEnabled ? 3 : splitEnabled ? 2 : 1;
            Matrix matrix = new Matrix();
            // The region paths are in dp around the origin; this matrix scales them to pixels,
            // mirrors them for the right edge, and moves them to the origin.
            matrix.setScale(direction * scale, scale);
            matrix.postTranslate(originX, centerY);
            for (int tier = 0; tier < activeTiers; tier++) {
                // Each tier reaches out to the next tier's distance, and the outermost tier is
                // unbounded.
                float outerDistance = tier + 1 < activeTiers ? distances[tier + 1] : Float.POSITIVE_INFINITY;
                for (int sector = 0; sector < 3; sector++) {
                    // Asks the geometry for one of three direction sectors between two distances,
                    // bounded by the view width and the room above and below the centre, all in
                    // dp.
                    Path path = geometry.region(
                            sector,
                            distances[tier],
                            outerDistance,
                            getWidth() / scale,
                            (centerY - topInset()) / scale,
                            (getHeight() - navigationBarHeight() - centerY) / scale
                    );
                    path.transform(matrix);
                    canvas.drawPath(path, regions[tier]);
                    canvas.drawPath(path, lines[tier]);
                }
            }
            drawThreshold(canvas, shortDistanceDp, thresholdPaint, handlePaint);
            // Slot column offset: the left edge uses slots 0 to 2 and the right edge slots 3 to 5.
            int tierOffset = leftSide ? 0 : 3;
            // With split on, the short tier's labels are drawn only when long exceeds short,
            // because side mode can load long at or below short.
            if (!splitEnabled || longDistanceDp > shortDistanceDp) {
                drawActionLabels(canvas, shortDistanceDp, thresholdPaint, tierOffset, 0);
            }
            if (splitEnabled) {
                drawThreshold(canvas, longDistanceDp, longThresholdPaint, longHandlePaint);
                // Long-tier labels sit at the larger of the two distances, so they never land
                // inside the short tier.
                drawActionLabels(canvas, Math.max(shortDistanceDp, longDistanceDp), longThresholdPaint, tierOffset, 1);
            }
            if (farEnabled) {
                drawThreshold(canvas, farDistanceDp, farThresholdPaint, farHandlePaint);
                drawActionLabels(canvas, farDistanceDp, farThresholdPaint, tierOffset, 2);
            }
            canvas.drawCircle(originX, centerY, dp(5), handlePaint);
            drawGeometryHandles(canvas);
            textPaint.setTextSize(11f * scaledDensity);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextAlign(leftSide ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText("起点（实际跟随落指位置）", originX + direction * dp(12), centerY - dp(10), textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Draws each tier as a quarter annulus from the corner origin. The left corner sweeps from
         * straight up toward the right, 270° to 360°, and the right corner from the left toward
         * straight up, 180° to 270°.
         */
        private void drawCornerZones(Canvas canvas) {
            int tierOffset = leftSide ? 0 : 1;
            int activeTiers = farEnabled ? 3 : splitEnabled ? 2 : 1;
            int[] distances = fanMode
                    ? new int[]{shortDistanceDp, longDistanceDp, longDistanceDp + fanCornerDistanceDp}
                    : new int[]{shortDistanceDp, longDistanceDp, farDistanceDp};
            Paint[] fills = new Paint[]{shortRegionPaint, longRegionPaint, farRegionPaint};
            Paint[] lines = new Paint[]{thresholdPaint, longThresholdPaint, farThresholdPaint};
            Paint[] handles = new Paint[]{handlePaint, longHandlePaint, farHandlePaint};
            // The outermost tier extends to the distance from the origin to the top of the
            // opposite edge, in dp, so its fill covers the whole visible quadrant.
            float maxRadius = (float) Math.hypot(getWidth(), centerY - topInset()) / scale;
            float startAngle = leftSide ? 270f : 180f;
            for (int tier = 0; tier < activeTiers; tier++) {
                float distance = distances[tier] * scale;
                float next = tier + 1 < activeTiers ? distances[tier + 1] * scale : maxRadius * scale;
                Path path = new Path();
                // The outer arc starts a new contour, and the inner arc runs back the other way,
                // so close() produces a filled ring segment.
                path.arcTo(originX - next, centerY - next, originX + next, centerY + next, startAngle, 90f, true);
                if (distance > 0f) {
                    path.arcTo(originX - distance, centerY - distance, originX + distance, centerY + distance, startAngle + 90f, -90f, false);
                } else {
                    path.lineTo(originX, centerY);
                }
                path.close();
                canvas.drawPath(path, fills[tier]);
                drawThreshold(canvas, distances[tier], lines[tier], handles[tier]);
                // Inner tiers label at their mid-radius; the outermost tier labels 48dp beyond its
                // threshold.
                float labelRadius = tier + 1 < activeTiers ? (distances[tier] + distances[tier + 1]) * 0.5f * scale : distance + dp(48);
                String prefix = splitEnabled ? TIER_NAMES[tier] + " · " : "";
                // The corner slot (0 left, 1 right) is passed as the label slot, and tap decoding
                // turns any corner label hit into direction 0 of that tier.
                drawArcActionLabel(canvas, prefix + actionLabel(tierOffset, tier), originX + direction * labelRadius * 0.995f, centerY - labelRadius * 0.1f, 1, lines[tier], tier, tierOffset);
            }
            canvas.drawCircle(originX, centerY, dp(5), handlePaint);
            textPaint.setTextSize(11f * scaledDensity);
            textPaint.setTextAlign(leftSide ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText("底角起点（示意）", originX + direction * dp(12), centerY + dp(22), textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Vertical offset in dp of a diagonal band boundary at horizontal distance probeX, never
         * less than minVerticalDp. For example, at 24.2° (tan ≈ 0.449) and x = 100, 44.9 exceeds
         * the minimum of 24, so the result is 44.9.
         */
        private float directionBandY(float probeX, boolean up) {
            float degrees = angleDegrees(up ? upAngle : downAngle);
            float yFromLine = probeX * (float) Math.tan(Math.toRadians(degrees));
            return Math.max(minVerticalDp, yFromLine);
        }

        /**
         * Converts a dp distance from the origin into a screen x, measured inward from the edge.
         */
        private float screenX(float dp) {
            return originX + direction * dp * scale;
        }

        /**
         * Draws a distance handle with a pill label showing its value in dp. In corner mode it
         * also draws the quarter arc and places the handle on the 45° diagonal; otherwise the
         * handle sits on the centre line.
         */
        private void drawThreshold(Canvas canvas, int distanceDp, Paint linePaint, Paint handle) {
            if (cornerMode) {
                float radius = distanceDp * scale;
                canvas.drawArc(
                        originX - radius,
                        centerY - radius,
                        originX + radius,
                        centerY + radius,
                        leftSide ? 270f : 180f,
                        90f,
                        false,
                        linePaint
                );
            }
            float x = handleX(distanceDp);
            float y = centerY;
            if (cornerMode) {
                // 0.7071 is cos 45°, so the corner handle lies where the arc crosses the diagonal;
                // handleX applies the same factor to x.
                y -= distanceDp * scale * 0.7071f;
            }
            canvas.drawCircle(x, y, dp(13), controlPaint);
            canvas.drawCircle(x, y, dp(8), handle);
            String label = distanceDp + "dp";
            textPaint.setTextSize(12f * scaledDensity);
            float width = textPaint.measureText(label) / 2f + dp(6);
            // The pill is pushed 28dp inward from the handle, then clamped so it stays 8dp inside
            // both view edges.
            float labelX = Math.max(dp(8) + width, Math.min(getWidth() - width - dp(8), x + direction * dp(28)));
            float labelY = y - dp(16);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Subtracting half of ascent + descent centres the text vertically on labelY; the
            // other label drawers use the same formula.
            float baseline = labelY - (metrics.ascent + metrics.descent) / 2f;
            labelBackgroundPaint.setColor(Color.argb(224, Color.red(handle.getColor()), Color.green(handle.getColor()), Color.blue(handle.getColor())));
            canvas.drawRoundRect(labelX - width, baseline + metrics.ascent - dp(3), labelX + width, baseline + metrics.descent + dp(3), dp(6), dp(6), labelBackgroundPaint);
            textPaint.setColor(0xFFFFFFFF);
            canvas.drawText(label, labelX, baseline, textPaint);
        }

        /**
         * Draws the up and down angle handles where their boundary lines cross
         * angleHandleDistanceDp, plus two min-vertical handles at ± minVerticalDp. hitHandle
         * repeats these position formulas, so the two must change together.
         */
        private void drawGeometryHandles(Canvas canvas) {
            float angleDistance = angleHandleDistanceDp();
            float angleX = screenX(angleDistance);
            float upY = centerY - angleDistance * scale * (float) Math.tan(Math.toRadians(angleDegrees(upAngle)));
            float downY = centerY + angleDistance * scale * (float) Math.tan(Math.toRadians(angleDegrees(downAngle)));
            canvas.drawCircle(angleX, upY, dp(13), controlPaint);
            canvas.drawCircle(angleX, upY, dp(8), handlePaint);
            canvas.drawCircle(angleX, downY, dp(13), controlPaint);
            canvas.drawCircle(angleX, downY, dp(8), handlePaint);
            // The min-vertical handles sit at least 32dp out and at most the short distance or 18%
            // of the width in dp. For example, a 720dp-wide view with short 140 gives min(140,
            // 129.6) = 129.6.
            float axisDistance = Math.max(32f, Math.min(shortDistanceDp, getWidth() / scale * 0.18f));
            float axisX = screenX(axisDistance);
            float topY = centerY - minVerticalDp * scale;
            float bottomY = centerY + minVerticalDp * scale;
            canvas.drawCircle(axisX, topY, dp(11), controlPaint);
            canvas.drawCircle(axisX, topY, dp(6), longHandlePaint);
            canvas.drawCircle(axisX, bottomY, dp(11), controlPaint);
            canvas.drawCircle(axisX, bottomY, dp(6), longHandlePaint);
            drawGeometryLabel(canvas, angleX, upY - dp(18), "上 " + angleText(upAngle) + "°");
            drawGeometryLabel(canvas, angleX, downY + dp(18), "下 " + angleText(downAngle) + "°");
            drawGeometryLabel(canvas, axisX, topY - dp(16), "竖 ±" + minVerticalDp + "dp");
        }

        /**
         * Small dark pill with white text centred at (x, y), used for the angle and min-vertical
         * readouts.
         */
        private void drawGeometryLabel(Canvas canvas, float x, float y, String label) {
            textPaint.setTextSize(10f * scaledDensity);
            textPaint.setColor(0xFFFFFFFF);
            float width = textPaint.measureText(label) / 2f + dp(5);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = y - (metrics.ascent + metrics.descent) / 2f;
            labelBackgroundPaint.setColor(0xD820262F);
            canvas.drawRoundRect(x - width, baseline + metrics.ascent - dp(2), x + width, baseline + metrics.descent + dp(2), dp(4), dp(4), labelBackgroundPaint);
            canvas.drawText(label, x, baseline, textPaint);
        }

        /**
         * Chooses how far out the angle handles sit. The preferred distance clears the short ring
         * by 56dp, is at least 120dp, and sits 16dp past where either band meets the min-vertical
         * line. It is then limited to 68% of the width and to where the steeper line reaches the
         * top or bottom. For example, short 140, both angles 24.2° and ample room give max(196,
         * 120, 69) = 196dp.
         */
        private float angleHandleDistanceDp() {
            float maxDp = getWidth() / scale;
            // Angles are floored at 1° here so the tangent cannot reach zero in the division.
            float minUpDp = (float) minVerticalDp / (float) Math.tan(Math.toRadians(Math.max(1f, angleDegrees(upAngle))));
            float minDownDp = (float) minVerticalDp / (float) Math.tan(Math.toRadians(Math.max(1f, angleDegrees(downAngle))));
            float maxVerticalDp = Math.min((centerY - topInset()) / scale, (getHeight() - navigationBarHeight() - centerY) / scale);
            maxDp = Math.min(maxDp * 0.68f, Math.min(
                    maxVerticalDp / (float) Math.tan(Math.toRadians(angleDegrees(upAngle))),
                    maxVerticalDp / (float) Math.tan(Math.toRadians(angleDegrees(downAngle)))
            ));
            float preferred = Math.max(shortDistanceDp + 56f, Math.max(120f, Math.max(minUpDp, minDownDp) + 16f));
            // The result is never below 1dp, even if the limit computed above is smaller.
            return Math.max(1f, Math.min(maxDp, preferred));
        }

        /**
         * Formats tenths of a degree with at most one decimal: 300 gives "30", -255 gives "-25.5",
         * and -5 gives "-0.5", because the sign is added separately from the whole part.
         */
        private String angleText(int tenths) {
            int remainder = Math.abs(tenths % 10);
            String whole = (tenths < 0 ? "-" : "") + Math.abs(tenths / 10);
            return remainder == 0 ? whole : whole + "." + remainder;
        }

        /**
         * Places a tier's three labels: horizontal (slot + 0), up (slot + 1) and down (slot + 2),
         * matching the direction indices the tap decoder reads back with i % 3.
         */
        private void drawActionLabels(Canvas canvas, int distanceDp, Paint linePaint, int tierOffset, int tier) {
            float maxDp = getWidth() / scale;
            float labelX = Math.min(maxDp, distanceDp + (tier == 0 ? 46f : 30f));
            // The diagonal labels sit at 72% of the distance, or at 35% plus 30dp if that is
            // larger, capped at the view width in dp.
            float angledX = Math.min(getWidth() / scale, Math.max(distanceDp * 0.72f, distanceDp * 0.35f + 30f));
            float upDistance = directionBandY(angledX, true) + dp(24) / scale;
            // Vertical height of the tier circle at angledX. Taking the larger of this and the
            // band line keeps the diagonal labels clear of both; for example, distance 140 and x
            // 100.8 give about 97.2dp.
            float radiusOffset = (float) Math.sqrt(Math.max(0f, distanceDp * distanceDp - angledX * angledX));
            float upReach = Math.max(upDistance, radiusOffset + dp(24) / scale);
            float downReach = Math.max(directionBandY(angledX, false) + dp(24) / scale, radiusOffset + dp(24) / scale);
            String tierPrefix = splitEnabled ? TIER_NAMES[tier].substring(0, 1) + " " : "";
            // With three tiers, labels are staggered by 28dp per tier (short -28, long 0, far +28)
            // so the rows do not overlap.
            float tierValueOffset = farEnabled ? dp(28) * (tier - 1) : 0f;
            drawArcActionLabel(canvas, tierPrefix + actionLabel(tierOffset, tier), screenX(labelX), centerY + tierValueOffset, 1, linePaint, tier, tierOffset);
            drawArcActionLabel(canvas, tierPrefix + actionLabel(tierOffset + 1, tier), screenX(angledX), centerY - upReach * scale - tierValueOffset, 0, linePaint, tier, tierOffset + 1);
            drawArcActionLabel(canvas, tierPrefix + actionLabel(tierOffset + 2, tier), screenX(angledX), centerY + downReach * scale + tierValueOffset, 2, linePaint, tier, tierOffset + 2);
        }

        /**
         * Draws a coloured pill label near an anchor and records its rectangle in
         * actionLabelBounds[tier][slot] for hitActionLabel. bandIndex 0 moves the pill up 10dp, 2
         * moves it down 18dp, and any other value moves it up 18dp.
         */
        private void drawArcActionLabel(Canvas canvas, String label, float anchorX, float anchorY, int bandIndex, Paint linePaint, int tier, int slot) {
            textPaint.setTextSize(13f * scaledDensity);
            textPaint.setColor(0xFFFFFFFF);
            float x = anchorX + direction * dp(24);
            float y = anchorY + (bandIndex == 0 ? -dp(10) : bandIndex == 2 ? dp(18) : -dp(18));
            float width = textPaint.measureText(label) / 2f + dp(6);
            // The pill is shifted 24dp inward, then clamped 8dp inside both edges, so long action
            // names near an edge stay fully on screen.
            x = Math.max(dp(8) + width, Math.min(getWidth() - width - dp(8), x));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = y - (metrics.ascent + metrics.descent) / 2f;
            labelBackgroundPaint.setColor(Color.argb(216, Color.red(linePaint.getColor()), Color.green(linePaint.getColor()), Color.blue(linePaint.getColor())));
            float left = x - width;
            float top = baseline + metrics.ascent - dp(4);
            float right = x + width;
            float bottom = baseline + metrics.descent + dp(4);
            canvas.drawRoundRect(left, top, right, bottom, dp(6), dp(6), labelBackgroundPaint);
            actionLabelBounds[tier][slot].set(left, top, right, bottom);
            textPaint.setColor(0xFFFFFFFF);
            canvas.drawText(label, x, baseline, textPaint);
        }

        /**
         * Lays out the controls: a row of two side buttons, a row of one to three tier buttons
         * below it, exit and save buttons above the navigation bar, and a hint line just over
         * those buttons.
         */
        private void drawControls(Canvas canvas, float width, float height, float topPadding) {
            float margin = dp(12);
            float top = topPadding + dp(12);
            float buttonHeight = dp(40);
            float gap = dp(6);
            float buttonWidth = (width - margin * 2 - gap) / 2f;
            leftControl.set(margin, top, margin + buttonWidth, top + buttonHeight);
            rightControl.set(margin + buttonWidth + gap, top, width - margin, top + buttonHeight);
            drawControl(canvas, leftControl, cornerMode ? "左底角" : "左侧", leftSide);
            drawControl(canvas, rightControl, cornerMode ? "右底角" : "右侧", !leftSide);
            float tierY = top + buttonHeight + gap;
            // Tier button count follows the active tiers, and the row width is shared equally
            // between them.
            int tierCount = farEnabled ? 3 : splitEnabled ? 2 : 1;
            int[] tierDistances = new int[]{shortDistanceDp, longDistanceDp, farDistanceDp};
            float tierWidth = (width - margin * 2 - gap * (tierCount - 1)) / tierCount;
            for (int tier = 0; tier < tierControls.length; tier++) {
                // Rectangles for hidden tiers are emptied, so touch handling can never hit them.
                if (tier >= tierCount) {
                    tierControls[tier].setEmpty();
                    continue;
                }
                float left = margin + tier * (tierWidth + gap);
                tierControls[tier].set(left, tierY, left + tierWidth, tierY + dp(48));
                controlPaint.setColor(overlaySurfaceColor);
                canvas.drawRoundRect(tierControls[tier], dp(10), dp(10), controlPaint);
                textPaint.setColor(overlayTextColor);
                textPaint.setTextSize(14f * scaledDensity);
                canvas.drawText(fanMode
                                ? tier == 0 ? "短滑区" : tier == 1 ? "长滑区" : "角落区"
                                : splitEnabled ? TIER_NAMES[tier] : "触发设置",
                        tierControls[tier].centerX(), tierControls[tier].centerY() - dp(3), textPaint);
                textPaint.setTextSize(11f * scaledDensity);
                // The fan's third button shows the corner band as an extension beyond the long
                // ring, not as an absolute distance.
                canvas.drawText(fanMode && tier == 2 ? "+" + fanCornerDistanceDp + " dp" : tierDistances[tier] + " dp", tierControls[tier].centerX(), tierControls[tier].centerY() + dp(14), textPaint);
            }
            float bottomY = height - navigationBarHeight() - dp(58);
            float bottomHeight = dp(44);
            exitControl.set(margin, bottomY, margin + buttonWidth, bottomY + bottomHeight);
            saveControl.set(width - margin - buttonWidth, bottomY, width - margin, bottomY + bottomHeight);
            drawControl(canvas, exitControl, "退出", false);
            drawControl(canvas, saveControl, "保存", true);
            textPaint.setTextSize(11f * scaledDensity);
            textPaint.setColor(overlayMutedColor);
            canvas.drawText(cornerMode ? "拖动圆点调整距离 · 点区域设置动作" : "拖动圆点调整范围 · 点区域设置动作", width / 2f, bottomY - dp(10), textPaint);
            textPaint.setColor(overlayTextColor);
        }

        /**
         * Filled rounded button; the selected one uses the accent colour with white text. The text
         * colour is restored afterwards, because textPaint is shared by all drawing.
         */
        private void drawControl(Canvas canvas, RectF rect, String label, boolean selected) {
            controlPaint.setColor(selected ? accentColor : overlaySurfaceColor);
            canvas.drawRoundRect(rect, dp(10), dp(10), controlPaint);
            textPaint.setColor(selected ? 0xFFFFFFFF : overlayTextColor);
            textPaint.setTextSize(14f * scaledDensity);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float y = rect.centerY() - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(label, rect.centerX(), y, textPaint);
            textPaint.setColor(overlayTextColor);
        }

        /**
         * Always consumes the event. DOWN decides what the touch is about, in this order: exit or
         * save, side buttons, tier buttons, then handles. MOVE edits the grabbed value. UP runs
         * buttons, tier dialogs, label taps or zone taps, each only when nothing earlier claimed
         * the touch.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (exitControl.contains(x, y)) {
                        pressedButtonControl = exitControl;
                        return true;
                    }
                    if (saveControl.contains(x, y)) {
                        pressedButtonControl = saveControl;
                        return true;
                    }
                    if (leftControl.contains(x, y)) {
                        leftSide = true;
                        sideControlTouchActive = true;
                        invalidate();
                        return true;
                    }
                    if (rightControl.contains(x, y)) {
                        leftSide = false;
                        sideControlTouchActive = true;
                        invalidate();
                        return true;
                    }
                    // A tier button consumes the press without other effect; its dialog opens on
                    // ACTION_UP.
                    for (RectF control : tierControls) {
                        if (control.contains(x, y)) {
                            return true;
                        }
                    }
                    // Records which handle, if any, lies under the finger; DRAG_NONE leaves later
                    // MOVE events with nothing to edit.
                    dragging = hitHandle(x, y);
                    if (fanMode && dragging != DRAG_NONE) {
                        dragOffsetX = x;
                        dragOffsetY = y;
                        return true;
                    }
                    // Corner handles sit on the 45° diagonal, so the offset is taken from that
                    // point in both x and y.
                    if (cornerMode && dragging != DRAG_NONE) {
                        int grabbedDistance = dragging == DRAG_SHORT ? shortDistanceDp
                                : dragging == DRAG_LONG ? longDistanceDp
                                : farDistanceDp;
                        float grabbedX = handleX(grabbedDistance);
                        float grabbedY = centerY - grabbedDistance * scale * 0.7071f;
                        dragOffsetX = x - grabbedX;
                        dragOffsetY = y - grabbedY;
                        return true;
                    }
                    // Side distance handles sit on the centre line, so only the horizontal offset
                    // matters; angle and min-vertical drags use the raw pointer position instead.
                    if (dragging == DRAG_SHORT) {
                        dragOffsetX = x - handleX(shortDistanceDp);
                    } else if (dragging == DRAG_LONG) {
                        dragOffsetX = x - handleX(longDistanceDp);
                    } else if (dragging == DRAG_FAR) {
                        dragOffsetX = x - handleX(farDistanceDp);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragging == DRAG_NONE) {
                        return true;
                    }
                    if (fanMode) {
                        // Horizontal distance is kept at least 1px, so a pointer at or behind the
                        // edge still yields an angle between -90° and 90°, and ring distances stay
                        // positive.
                        float fanDx = Math.max(1f, (x - originX) * direction);
                        if (dragging >= DRAG_FAN_SHORT_1 && dragging <= DRAG_FAN_SHORT_2) {
                            int index = dragging - DRAG_FAN_SHORT_1;
                            // Pointer angle from the origin in tenths of a degree; negative values
                            // are above the centre line.
                            int angle = Math.round((float) Math.toDegrees(Math.atan2(y - centerY, fanDx)) * 10f);
                            // A boundary stays 1° inside each neighbour and within ±85°. For
                            // example, index 0 of {-250, 250} can move between -850 and 240.
                            int min = index == 0 ? -850 : fanShortBoundaries[index - 1] + 10;
                            int max = index + 1 == fanShortBoundaries.length ? 850 : fanShortBoundaries[index + 1] - 10;
                            int clamped = clamp(angle, min, max);
                            // Snaps to a long-band boundary within 2°, so the bands can share a
                            // line. For example, 287 next to a long boundary at 300 becomes 300.
                            // The second clamp stops the snap from crossing a neighbour.
                            for (int boundary : fanLongBoundaries) {
                                if (Math.abs(boundary - clamped) <= 20) {
                                    clamped = boundary;
                                    break;
                                }
                            }
                            fanShortBoundaries[index] = clamp(clamped, min, max);
                        } else if (dragging > DRAG_FAN_SHORT_2) {
                            int index = dragging - DRAG_FAN_LONG_1;
                            int angle = Math.round((float) Math.toDegrees(Math.atan2(y - centerY, fanDx)) * 10f);
                            int min = index == 0 ? -850 : fanLongBoundaries[index - 1] + 10;
                            int max = index + 1 == fanLongBoundaries.length ? 850 : fanLongBoundaries[index + 1] - 10;
                            int clamped = clamp(angle, min, max);
                            for (int boundary : fanShortBoundaries) {
                                if (Math.abs(boundary - clamped) <= 20) {
                                    clamped = boundary;
                                    break;
                                }
                            }
                            fanLongBoundaries[index] = clamp(clamped, min, max);
                        } else {
                            // Ring drags turn pointer distance into dp. Short stays below long,
                            // long stays in short+1..480, and the corner band takes what lies
                            // beyond long, limited to 0..240; for example, pointer 400dp with long
                            // 280 gives 120.
                            int distance = Math.round(fanDx / scale);
                            if (dragging == DRAG_SHORT) {
                                shortDistanceDp = clamp(distance, 0, longDistanceDp - 1);
                            } else if (dragging == DRAG_LONG) {
                                longDistanceDp = clamp(distance, shortDistanceDp + 1, 480);
                            } else {
                                fanCornerDistanceDp = clamp(distance - longDistanceDp, 0, 240);
                            }
                        }
                        invalidate();
                        return true;
                    }
                    // Side and corner drags subtract the grab offset and ignore positions behind
                    // the edge.
                    float rawDx = Math.max(0f, (x - dragOffsetX - originX) * direction);
                    int rawDistance = Math.round(rawDx / scale);
                    if (cornerMode) {
                        // Corner distance is radial: the inward and upward offsets combined with
                        // hypot, with points below the origin counted as zero height.
                        float rawDy = Math.max(0f, centerY - (y - dragOffsetY));
                        rawDistance = Math.round((float) Math.hypot(rawDx, rawDy) / scale);
                    }
                    // Each distance is clamped by distanceBounds, the same limits the numeric
                    // input dialog uses.
                    if (dragging == DRAG_SHORT) {
                        int[] bounds = distanceBounds(0);
                        shortDistanceDp = clamp(rawDistance, bounds[0], bounds[1]);
                    } else if (dragging == DRAG_LONG) {
                        int[] bounds = distanceBounds(1);
                        longDistanceDp = clamp(rawDistance, bounds[0], bounds[1]);
                    } else if (dragging == DRAG_FAR) {
                        int[] bounds = distanceBounds(2);
                        farDistanceDp = clamp(rawDistance, bounds[0], bounds[1]);
                    } else if (dragging == DRAG_UP_ANGLE || dragging == DRAG_DOWN_ANGLE) {
                        // The angle is taken from the absolute vertical offset, so either handle
                        // can be dragged on its own side only by mirroring. For example, dx 100
                        // and dy 45 give about 24.2°, stored as 242, then clamped to 50..600.
                        float dx = Math.max(1f, (x - originX) * direction);
                        float dy = Math.abs(y - centerY);
                        int angle = clamp(Math.round((float) Math.toDegrees(Math.atan2(dy, dx)) * 10f), 50, 600);
                        if (dragging == DRAG_UP_ANGLE) {
                            upAngle = angle;
                        } else {
                            downAngle = angle;
                        }
                    } else if (dragging == DRAG_MIN_VERTICAL) {
                        // Min vertical follows the pointer's distance from the centre line in dp,
                        // on either side, clamped to 0..120.
                        minVerticalDp = clamp(Math.round(Math.abs(y - centerY) / scale), 0, 120);
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (pressedButtonControl != null) {
                        RectF pressed = pressedButtonControl;
                        pressedButtonControl = null;
                        if (pressed.contains(x, y)) {
                            activity.performTapHaptic(this);
                            // The save button closes with saving and the exit button without; a
                            // release outside the pressed button does nothing.
                            close(pressed == saveControl);
                        }
                        return true;
                    }
                    if (sideControlTouchActive) {
                        sideControlTouchActive = false;
                        activity.performTapHaptic(this);
                        return true;
                    }
                    if (dragging != DRAG_NONE) {
                        dragging = DRAG_NONE;
                        activity.performTapHaptic(this);
                        return true;
                    }
                    // Tier buttons open their settings dialog only on release inside the button.
                    for (int tier = 0; tier < tierControls.length; tier++) {
                        if (tierControls[tier].contains(x, y)) {
                            activity.performTapHaptic(this);
                            showTierSettings(tier);
                            return true;
                        }
                    }
                    // Label hits are encoded as tier * 10 + zone in fan mode and tier * 3 +
                    // direction otherwise. The two branches below decode them.
                    int hitSlot = hitActionLabel(x, y);
                    if (hitSlot >= 0) {
                        if (fanMode) {
                            openFanActionForSlot(hitSlot % 10, hitSlot / 10);
                        } else {
                            // For example, a hit value of 4 from the right edge's up label on the
                            // long tier opens direction 1 of tier 1.
                            openActionForSlot(hitSlot % 3, hitSlot / 3);
                        }
                        return true;
                    }
                    // Positive when the tap lies inward from the edge being edited.
                    float tapDx = (x - originX) * direction;
                    if (fanMode) {
                        // Fan taps inside the short ring or behind the edge are ignored. The tier
                        // then follows the ring radii and the zone follows the tapped angle
                        // against that tier's boundaries.
                        float tapDistance = (float) Math.hypot(tapDx, y - centerY) / scale;
                        if (tapDx <= 0f || tapDistance < shortDistanceDp) {
                            return true;
                        }
                        float angle = (float) Math.toDegrees(Math.atan2(y - centerY, tapDx));
                        // For example, with short 140, long 280 and corner 80, a tap 300dp out
                        // falls in tier 1 and one 400dp out in tier 2.
                        int tier = tapDistance >= longDistanceDp + fanCornerDistanceDp ? 2 : tapDistance >= longDistanceDp ? 1 : 0;
                        int[] boundaries = tier == 0 ? fanShortBoundaries : fanLongBoundaries;
                        // The corner band has only the 0° split, so zone 0 is above the centre
                        // line and zone 1 below.
                        int zone = tier == 2 ? (angle < 0f ? 0 : 1) : SettingsStore.sideGestureFanZone(angle, boundaries);
                        openFanActionForSlot(zone, tier);
                        return true;
                    }
                    if (cornerMode) {
                        float tapDistance = (float) Math.hypot(tapDx, y - centerY) / scale;
                        // Corner taps count only above the origin, below the status bar, inward
                        // from the edge, and beyond the short distance.
                        if (tapDx > 0f && y < centerY && y > topInset() && tapDistance >= shortDistanceDp) {
                            // Passing infinity for a disabled threshold means that tier can never
                            // be selected.
                            int tier = SettingsStore.sideGestureTier(
                                    tapDistance,
                                    splitEnabled ? longDistanceDp : Float.POSITIVE_INFINITY,
                                    farEnabled ? farDistanceDp : Float.POSITIVE_INFINITY
                            );
                            openActionForSlot(0, tier);
                        }
                        return true;
                    }
                    // Side taps behind the edge or over the status or navigation bars are ignored.
                    if (tapDx <= 0f || y <= topInset() || y >= getHeight() - navigationBarHeight()) {
                        return true;
                    }
                    float tapDy = y - centerY;
                    float tapDistance = (float) Math.hypot(tapDx, tapDy) / scale;
                    AssistantGestureGeometry geometry = new AssistantGestureGeometry(
                            shortDistanceDp,
                            angleDegrees(upAngle),
                            angleDegrees(downAngle),
                            minVerticalDp
                    );
                    // The geometry's direction index for the tapped point, used as the slot direction.
                    int slot = geometry.direction(tapDx / scale, tapDy / scale);
                    // Points the geometry does not consider ready, such as those too close to the
                    // origin for a direction, open nothing.
                    if (!geometry.ready(tapDx / scale, tapDy / scale)) {
                        return true;
                    }
                    int tier = SettingsStore.sideGestureTier(
                            tapDistance,
                            splitEnabled ? longDistanceDp : Float.POSITIVE_INFINITY,
                            farEnabled ? farDistanceDp : Float.POSITIVE_INFINITY
                    );
                    openActionForSlot(slot, tier);
                    return true;
                // A cancelled gesture clears every pending press and drag, so a later UP cannot
                // act on stale state.
                case MotionEvent.ACTION_CANCEL:
                    pressedButtonControl = null;
                    sideControlTouchActive = false;
                    dragging = DRAG_NONE;
                    return true;
            }
            return true;
        }

        /**
         * Limits for each tier's distance, in dp. Short may go to 240, or to long - 1 when
         * (cornerMode and split) or far is on, since && binds tighter than ||. Long is 0..480,
         * raised to at least short+1 in corner or far layouts, and kept below far outside fan
         * mode. Far is long+1..720. For example, a corner layout with long 180 and the far tier on
         * limits short to 0..179.
         */
        private int[] distanceBounds(int tier) {
            if (tier == 0) {
                int max = cornerMode && splitEnabled || farEnabled ? Math.min(240, longDistanceDp - 1) : 240;
                return new int[]{0, max};
            }
            if (tier == 1) {
                int min = cornerMode || farEnabled ? shortDistanceDp + 1 : 0;
                int max = farEnabled && !fanMode ? Math.min(480, farDistanceDp - 1) : 480;
                return new int[]{min, max};
            }
            return new int[]{longDistanceDp + 1, 720};
        }

        /**
         * Numeric entry for a tier distance, limited by distanceBounds like dragging. It only
         * updates memory; the value reaches preferences on save.
         */
        private void showDistanceInput(int tier) {
            int[] current = new int[]{shortDistanceDp, longDistanceDp, farDistanceDp};
            int[] bounds = distanceBounds(tier);
            activity.showIntInputDialog(tier == 0 ? "最短触发距离" : TIER_NAMES[tier] + "阈值", current[tier], bounds[0], bounds[1], "dp", value -> {
                if (tier == 0) {
                    shortDistanceDp = value;
                } else if (tier == 1) {
                    longDistanceDp = value;
                } else {
                    farDistanceDp = value;
                }
                invalidate();
            });
        }

        /**
         * Opens a list dialog for one tier. The first item edits the distance and the rest pick
         * actions. Fan mode lists one item per zone, while the other layouts list one per
         * direction for the side on screen.
         */
        private void showTierSettings(int tier) {
            if (fanMode) {
                // Zone counts per fan tier: three short zones, five long zones and two corner
                // zones, matching the boundary counts plus one.
                int fanOptionCount = tier == 0 ? 3 : tier == 1 ? 5 : 2;
                String[] options = new String[fanOptionCount + 1];
                options[0] = tier == 0
                        ? "最短触发距离 · " + shortDistanceDp + " dp"
                        : tier == 1 ? "长滑分界 · " + longDistanceDp + " dp" : "角落起点 · +" + fanCornerDistanceDp + " dp";
                int side = leftSide ? 0 : 1;
                for (int i = 0; i < fanOptionCount; i++) {
                    options[i + 1] = fanDirectionName(tier, i) + " · " + actionLabelForFan(tier, i, side);
                }
                new AlertDialog.Builder(activity)
                        .setTitle((leftSide ? "左侧" : "右侧") + " · " + options[0].split(" · ")[0])
                        .setItems(options, (dialog, which) -> {
                            if (which == 0) {
                                // The corner band's first option edits its extension width,
                                // 0..240dp, not an absolute distance.
                                if (tier == 2) {
                                    activity.showIntInputDialog("角落区延伸距离", fanCornerDistanceDp, 0, 240, "dp", value -> {
                                        fanCornerDistanceDp = value;
                                        invalidate();
                                    });
                                } else {
                                    showDistanceInput(tier);
                                }
                                return;
                            }
                            openFanActionForSlot(which - 1, tier);
                        })
                        .setNegativeButton("完成", null)
                        .show();
                return;
            }
            int[] current = new int[]{shortDistanceDp, longDistanceDp, farDistanceDp};
            // Slot of the first direction for the side on screen: 0 or 1 for corners, 0 or 3 for
            // sides.
            int slotOffset = cornerMode ? (leftSide ? 0 : 1) : (leftSide ? 0 : 3);
            // Corners have a single action per tier, while sides have three directions, each
            // listed after the distance item.
            int optionCount = cornerMode ? 2 : 4;
            String[] options = new String[optionCount];
            options[0] = (tier == 0 ? "最短触发距离" : "分档切换阈值") + " · " + current[tier] + " dp";
            for (int i = 1; i < optionCount; i++) {
                options[i] = (cornerMode ? "滑动动作" : directionName(i - 1)) + " · " + actionLabel(slotOffset + i - 1, tier);
            }
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle((cornerMode ? (leftSide ? "左底角" : "右底角") : (leftSide ? "左侧" : "右侧")) + " · " + (splitEnabled ? TIER_NAMES[tier] : "触发设置"))
                    .setItems(options, (shownDialog, which) -> {
                        if (which == 0) {
                            showDistanceInput(tier);
                        } else {
                            openActionForSlot(which - 1, tier);
                        }
                    })
                    .setNegativeButton("完成", null)
                    .show();
            // Added after show, because the dialog's buttons exist only once it is shown.
            activity.attachDialogButtonHaptics(dialog);
        }

        private void openActionForSlot(int direction, int tier) {
            showActionPicker(direction, tier);
        }

        /**
         * Converts the zone to its fan slot for the side on screen; because actions is fanActions
         * in fan mode, the shared picker edits the fan table.
         */
        private void openFanActionForSlot(int direction, int tier) {
            showFanActionPicker(direction, tier, fanSlot(tier, direction, leftSide ? 0 : 1));
        }

        private void showFanActionPicker(int direction, int tier, int slot) {
            showActionPicker(direction, tier, slot, null);
        }

        private void showActionPicker(int direction, int tier) {
            showActionPicker(direction, tier, null);
        }

        /**
         * The ternary gives corner mode its corner slot, 0 or 1, ignoring direction; side mode
         * adds direction to the side's offset of 0 or 3.
         */
        private void showActionPicker(int direction, int tier, IntConsumer externalApply) {
            int slot = cornerMode ? (leftSide ? 0 : 1) : (leftSide ? 0 : 3) + direction;
            showActionPicker(direction, tier, slot, externalApply);
        }

        /**
         * Action picker dialog: category tabs, a single-choice list and, where allowed, an inherit
         * row. A pick writes actions[tier][slot] in memory and redraws, or passes the code to
         * externalApply when one is given. The dialog also adds, edits and deletes custom targets.
         */
        private void showActionPicker(int direction, int tier, int slot, IntConsumer externalApply) {
            int currentAction = actions[tier][slot];
            // Inheriting is offered for the third tier in every layout, and for any tier above the
            // first in corner mode.
            boolean inheritable = tier == 2 || (cornerMode && tier > 0);
            int baseOptions = inheritable ? 1 : 0;
            SideGestureTargetStore.Target currentTarget = SideGestureTargetStore.isDynamicAction(currentAction)
                    ? SideGestureTargetStore.find(SideGestureTargetStore.readRaw(prefs), currentAction)
                    : null;
            // The picker opens on the custom tab when the current action is a stored target,
            // otherwise on the tab containing the code. Inherit (-1) and unknown codes open the
            // first tab.
            int initialCategory = 0;
            if (currentTarget != null) {
                initialCategory = CUSTOM_CATEGORY;
            } else if (currentAction != -1) {
                for (int category = 0; category < ACTION_CATEGORIES.length; category++) {
                    for (int i = ACTION_CATEGORY_STARTS[category]; i < ACTION_CATEGORY_ENDS[category]; i++) {
                        if (ACTION_VALUES[i] == currentAction) {
                            initialCategory = category;
                        }
                    }
                }
            }
            // One-element arrays let the adapter and listeners share state that changes later, or
            // that is created after them, such as the current tab, the refresh runnable and the
            // dialog.
            final int[] selectedCategory = new int[]{initialCategory};
            final List<ActionChoice> choices = new ArrayList<>();
            final Runnable[] refreshCategoryRef = new Runnable[1];
            final AlertDialog[] dialogRef = new AlertDialog[1];
            ListView list = new ListView(activity);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setDivider(null);
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return choices.size();
                }

                @Override
                public Object getItem(int position) {
                    return choices.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ActionChoice choice = choices.get(position);
                    // Custom rows are built fresh on each call, with a radio, an icon chosen by
                    // target type, a name and edit and delete buttons; convertView is not reused
                    // for them.
                    if (selectedCategory[0] == CUSTOM_CATEGORY) {
                        SideGestureTargetStore.Target target = SideGestureTargetStore.find(
                                SideGestureTargetStore.readRaw(prefs),
                                choice.value
                        );
                        boolean checked = choice.value == currentAction;
                        LinearLayout row = new LinearLayout(activity);
                        // Blocking descendant focus keeps the row clickable as a list item even
                        // though it contains buttons.
                        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setPadding(Math.round(dp(12)), Math.round(dp(4)), Math.round(dp(6)), Math.round(dp(4)));
                        row.setMinimumHeight(Math.round(dp(56)));
                        RadioButton radio = new RadioButton(activity);
                        radio.setChecked(checked);
                        // The radio only shows the state; clicks go to the row and the buttons.
                        radio.setClickable(false);
                        radio.setFocusable(false);
                        radio.setFocusableInTouchMode(false);
                        radio.setPadding(0, 0, 0, 0);
                        radio.setButtonTintList(new ColorStateList(
                                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                                new int[]{activity.primaryColor(), activity.subtextColor()}
                        ));
                        row.addView(radio, new LinearLayout.LayoutParams(Math.round(dp(32)), Math.round(dp(48))));
                        // Targets of an unknown type, or ids no longer found, get no icon.
                        int actionIcon = target == null ? 0 : switch (target.type) {
                            case 9 -> R.drawable.gesture_action_open_app;
                            case 10 -> R.drawable.gesture_action_open_activity;
                            case 11 -> R.drawable.gesture_action_open_intent_uri;
                            case 12 -> R.drawable.gesture_action_open_scheme_url;
                            default -> 0;
                        };
                        ImageView icon = new ImageView(activity);
                        Drawable iconDrawable = actionIcon == 0 ? null : activity.getDrawable(actionIcon);
                        if (iconDrawable != null) {
                            Drawable tinted = iconDrawable.mutate();
                            tinted.setTint(checked ? activity.primaryColor() : activity.textColor());
                            icon.setImageDrawable(tinted);
                        }
                        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                                Math.round(dp(24)), Math.round(dp(24))
                        );
                        iconParams.rightMargin = Math.round(dp(8));
                        row.addView(icon, iconParams);
                        LinearLayout labelBox = new LinearLayout(activity);
                        labelBox.setOrientation(LinearLayout.VERTICAL);
                        labelBox.setGravity(Gravity.CENTER_VERTICAL);
                        // The title prefers the user's custom name, then the store's short label;
                        // the list's own text is used only when the target is gone.
                        String primary = target != null && !target.customName.isEmpty()
                                ? target.customName
                                : target == null ? choice.label : SideGestureTargetStore.shortLabel(target);
                        TextView title = new TextView(activity);
                        title.setText(primary);
                        title.setTextSize(14f);
                        title.setTextColor(checked ? activity.primaryColor() : activity.textColor());
                        title.setMaxLines(1);
                        title.setEllipsize(TextUtils.TruncateAt.END);
                        labelBox.addView(title);
                        // A second line with the target's label is shown only when it differs from
                        // the title.
                        if (target != null && !target.label.isEmpty() && !target.label.equals(primary)) {
                            TextView summary = new TextView(activity);
                            summary.setText(target.label);
                            summary.setTextSize(12f);
                            summary.setTextColor(activity.subtextColor());
                            summary.setMaxLines(1);
                            summary.setEllipsize(TextUtils.TruncateAt.END);
                            labelBox.addView(summary);
                        }
                        row.addView(labelBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                        TextView edit = customTargetActionButton("编辑");
                        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        editParams.rightMargin = Math.round(dp(6));
                        row.addView(edit, editParams);
                        // The edit button reloads the target at click time, so changes saved since
                        // the row was built are not lost.
                        edit.setOnClickListener(v -> {
                            SideGestureTargetStore.Target fresh = SideGestureTargetStore.find(
                                    SideGestureTargetStore.readRaw(prefs),
                                    choice.value
                            );
                            if (fresh != null) {
                                showCustomTargetEditor(fresh, () -> refreshCategoryRef[0].run());
                            }
                        });
                        TextView delete = customTargetActionButton("删除");
                        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        row.addView(delete, deleteParams);
                        // After a confirmed delete the tab is rebuilt, so the removed target
                        // disappears from the list.
                        delete.setOnClickListener(v -> confirmDeleteCustomTarget(
                                choice.value,
                                () -> {
                                    if (refreshCategoryRef[0] != null) {
                                        refreshCategoryRef[0].run();
                                    }
                                }
                        ));
                        row.setBackground(activity.roundRect(checked ? activity.surfaceSoftColor() : 0x00000000, 8));
                        return row;
                    }
                    // Rows of the fixed categories reuse a recycled CheckedTextView when one is
                    // offered.
                    CheckedTextView option = convertView instanceof CheckedTextView
                            ? (CheckedTextView) convertView
                            : (CheckedTextView) activity.getLayoutInflater().inflate(
                            android.R.layout.simple_list_item_single_choice,
                            parent,
                            false
                    );
                    boolean checked = choice.value == currentAction;
                    option.setText(checked ? choice.label + "  ·  当前" : choice.label);
                    option.setTextColor(checked ? activity.primaryColor() : activity.textColor());
                    option.setMinHeight(Math.round(dp(48)));
                    option.setPadding(Math.round(dp(14)), 0, Math.round(dp(14)), 0);
                    int categoryStart = ACTION_CATEGORY_STARTS[selectedCategory[0]];
                    // The icon index is the category start plus the row position, limited to the
                    // last icon.
                    int iconIndex = Math.min(categoryStart + position, ACTION_ICONS.length - 1);
                    Drawable icon = ACTION_ICONS[iconIndex] == 0 ? null : activity.getDrawable(ACTION_ICONS[iconIndex]);
                    if (icon != null) {
                        icon = icon.mutate();
                        icon.setTint(checked ? activity.primaryColor() : activity.textColor());
                    }
                    option.setCompoundDrawablePadding(Math.round(dp(12)));
                    option.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    option.setBackground(activity.roundRect(checked ? activity.surfaceSoftColor() : 0x00000000, 8));
                    return option;
                }
            };
            list.setAdapter(adapter);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(Math.round(dp(8)), 0, Math.round(dp(8)), Math.round(dp(6)));
            // The inherit row sits above the tabs and is checked when the slot holds -1.
            View inheritRow = null;
            if (baseOptions != 0) {
                inheritRow = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, root, false);
                CheckedTextView inheritView = inheritRow.findViewById(android.R.id.text1);
                inheritView.setText(tier == 2 ? "沿用中距离动作" : "沿用近距离动作");
                boolean inheritChecked = currentAction == -1;
                inheritView.setChecked(inheritChecked);
                inheritView.setTextColor(inheritChecked ? activity.primaryColor() : activity.textColor());
                inheritView.setMinHeight(Math.round(dp(48)));
                inheritView.setPadding(Math.round(dp(14)), 0, Math.round(dp(14)), 0);
                inheritView.setBackground(activity.roundRect(inheritChecked ? activity.surfaceSoftColor() : 0x00000000, 8));
                root.addView(inheritRow, new LinearLayout.LayoutParams(-1, Math.round(dp(48))));
            }
            HorizontalScrollView tabs = new HorizontalScrollView(activity);
            tabs.setHorizontalScrollBarEnabled(false);
            LinearLayout tabRow = new LinearLayout(activity);
            tabRow.setOrientation(LinearLayout.HORIZONTAL);
            tabs.addView(tabRow, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            List<TextView> tabViews = new ArrayList<>();
            List<View> tabViewsForScroll = new ArrayList<>();
            for (int category = 0; category < ACTION_CATEGORIES.length; category++) {
                TextView tab = new TextView(activity);
                tab.setText(ACTION_CATEGORIES[category]);
                tab.setTextSize(13f);
                tab.setGravity(Gravity.CENTER);
                tab.setPadding(Math.round(dp(14)), 0, Math.round(dp(14)), 0);
                tab.setMinHeight(Math.round(dp(36)));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Math.round(dp(36))
                );
                params.rightMargin = Math.round(dp(8));
                tabRow.addView(tab, params);
                tabViews.add(tab);
                tabViewsForScroll.add(tab);
            }
            tabRow.setPadding(Math.round(dp(4)), Math.round(dp(4)), Math.round(dp(4)), Math.round(dp(4)));
            root.addView(tabs, new LinearLayout.LayoutParams(-1, Math.round(dp(44))));
            // The add button is hidden here and shown by refreshCategory only on the custom tab.
            TextView addCustom = activity.filledButton("添加自定义动作", activity.primaryColor(), 0xFFFFFFFF);
            addCustom.setVisibility(View.GONE);
            root.addView(addCustom, new LinearLayout.LayoutParams(-1, Math.round(dp(44))));
            root.addView(list, new LinearLayout.LayoutParams(-1, Math.round(dp(280))));
            TextView empty = new TextView(activity);
            empty.setText("暂无自定义动作");
            empty.setGravity(Gravity.CENTER);
            empty.setTextColor(activity.subtextColor());
            empty.setTextSize(14f);
            empty.setVisibility(View.GONE);
            root.addView(empty, new LinearLayout.LayoutParams(-1, Math.round(dp(240))));
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle((fanMode ? "扇形区域" : directionName(direction)) + " · " + TIER_NAMES[tier] + "动作")
                    .setView(root)
                    .setNegativeButton("取消", null);
            // The neutral button gets a null listener here and its real one after show, so
            // pressing it opens the editor without closing the picker.
            if (SideGestureTargetStore.isDynamicAction(currentAction) && currentTarget != null) {
                builder.setNeutralButton("编辑当前目标", null);
            }
            // New targets: the user picks a type, the activity configures and stores the target,
            // and its id replaces the slot's action after the picker is dismissed.
            addCustom.setOnClickListener(v -> {
                String[] options = new String[]{"应用", "Activity", "Intent URI", "Scheme URL"};
                int[] types = new int[]{9, 10, 11, 12};
                new AlertDialog.Builder(activity)
                        .setTitle("新建自定义动作")
                        .setItems(options, (dialogChoice, choiceIndex) ->
                                activity.configureSideGestureTarget(types[choiceIndex], targetId -> {
                                    dialogRef[0].dismiss();
                                    if (externalApply != null) {
                                        externalApply.accept(targetId);
                                    } else {
                                        actions[tier][slot] = targetId;
                                        invalidate();
                                    }
                                }))
                        .setNegativeButton("取消", null)
                        .show();
            });
            AlertDialog dialog = builder.create();
            dialogRef[0] = dialog;
            // A custom row applies the stored target id directly. A fixed row first closes the
            // picker; values the store classes as target types go through
            // configureSideGestureTarget, and the id it returns is stored instead of the picked
            // value.
            list.setOnItemClickListener((parent, view, position, id) -> {
                int selectedValue = choices.get(position).value;
                if (selectedCategory[0] == CUSTOM_CATEGORY) {
                    dialog.dismiss();
                    if (externalApply != null) {
                        externalApply.accept(selectedValue);
                    } else {
                        actions[tier][slot] = selectedValue;
                        invalidate();
                    }
                    activity.performTapHaptic(this);
                    return;
                }
                dialog.dismiss();
                if (SideGestureTargetStore.isTargetType(selectedValue)) {
                    activity.configureSideGestureTarget(selectedValue, targetId -> {
                        if (externalApply != null) {
                            externalApply.accept(targetId);
                        } else {
                            actions[tier][slot] = targetId;
                            invalidate();
                        }
                    });
                } else if (externalApply != null) {
                    externalApply.accept(selectedValue);
                } else {
                    actions[tier][slot] = selectedValue;
                    invalidate();
                }
                activity.performTapHaptic(this);
            });
            // Choosing inherit stores -1, which saveToPreferences turns into a removed key.
            if (inheritRow != null) {
                inheritRow.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (externalApply != null) {
                        externalApply.accept(-1);
                    } else {
                        actions[tier][slot] = -1;
                        invalidate();
                    }
                    activity.performTapHaptic(this);
                });
            }
            // Rebuilds the list for the selected tab. Custom targets are re-read from preferences
            // each time, so edits and deletes show up. It also toggles the add button, checks the
            // current action, restyles the tabs and scrolls the chosen tab into view.
            Runnable refreshCategory = () -> {
                int category = selectedCategory[0];
                choices.clear();
                if (category == CUSTOM_CATEGORY) {
                    for (SideGestureTargetStore.Target target : SideGestureTargetStore.parse(
                            SideGestureTargetStore.readRaw(prefs)
                    )) {
                        // Custom entries carry a two-line label: name, then the target's own
                        // label.
                        String label = (target.customName.isEmpty()
                                ? SideGestureTargetStore.shortLabel(target)
                                : target.customName) + "\n" + target.label;
                        choices.add(new ActionChoice(target.id, label));
                    }
                    addCustom.setVisibility(View.VISIBLE);
                    list.setEmptyView(empty);
                } else {
                    for (int i = ACTION_CATEGORY_STARTS[category]; i < ACTION_CATEGORY_ENDS[category]; i++) {
                        choices.add(new ActionChoice(ACTION_VALUES[i], ACTION_LABELS[i]));
                    }
                }
                if (category != CUSTOM_CATEGORY) {
                    addCustom.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
                list.clearChoices();
                // Marks the row whose value equals the slot's current action; on the custom tab
                // that is the target whose id matches.
                for (int i = 0; i < choices.size(); i++) {
                    if (choices.get(i).value == currentAction) {
                        list.setItemChecked(i, true);
                    }
                }
                for (int i = 0; i < tabViews.size(); i++) {
                    boolean selected = i == category;
                    tabViews.get(i).setTextColor(selected ? Color.WHITE : activity.subtextColor());
                    tabViews.get(i).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    tabViews.get(i).setBackground(activity.roundRect(selected ? activity.primaryColor() : activity.surfaceColor(), 18));
                }
                // Posted so the scroll runs after layout, when the tab's getLeft is known; the
                // 12dp margin keeps it off the edge.
                tabs.post(() -> tabs.smoothScrollTo(
                        Math.max(0, tabViewsForScroll.get(category).getLeft() - Math.round(dp(12))),
                        0
                ));
            };
            refreshCategoryRef[0] = refreshCategory;
            for (int i = 0; i < tabViewsForScroll.size(); i++) {
                int category = i;
                tabViewsForScroll.get(i).setOnClickListener(v -> {
                    selectedCategory[0] = category;
                    refreshCategory.run();
                });
            }
            // Runs once before show, so the dialog opens with the initial tab's rows already
            // filled.
            refreshCategory.run();
            dialog.show();
            // Styled after show, because the dialog window is only set up by then.
            styleBottomDialog(dialog);
            if (currentTarget != null) {
                SideGestureTargetStore.Target editable = currentTarget;
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                        v -> showCustomTargetEditor(editable, () -> refreshCategory.run())
                );
            }
            // Posted so the list has laid out its rows before it jumps to the current action.
            list.post(() -> {
                for (int i = 0; i < choices.size(); i++) {
                    if (choices.get(i).value == currentAction) {
                        list.setSelection(i);
                    }
                }
            });
            activity.attachDialogButtonHaptics(dialog);
        }

        /**
         * Compact button for custom rows, made non-focusable so the row itself still takes list
         * clicks.
         */
        private TextView customTargetActionButton(String text) {
            TextView button = activity.filledButton(text, activity.surfaceStrongColor(), activity.textColor());
            button.setFocusable(false);
            button.setFocusableInTouchMode(false);
            button.setSingleLine(true);
            button.setMaxLines(1);
            button.setTextSize(13f);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(Math.round(dp(36)));
            button.setMinimumHeight(Math.round(dp(36)));
            button.setPadding(Math.round(dp(12)), Math.round(dp(6)), Math.round(dp(12)), Math.round(dp(6)));
            return button;
        }

        /**
         * Counts how many stored side, corner and fan slots use the target, then asks for
         * confirmation. On confirm those slots become action 2, the target leaves the JSON, and
         * the in-memory table is updated the same way. It returns silently if the id is no longer
         * stored.
         */
        private void confirmDeleteCustomTarget(int targetId, Runnable afterDeleted) {
            SideGestureTargetStore.Target target = SideGestureTargetStore.find(SideGestureTargetStore.readRaw(prefs), targetId);
            if (target == null) {
                return;
            }
            int references = 0;
            for (String[] row : SettingsStore.SIDE_GESTURE_ACTION_KEYS) {
                for (String key : row) {
                    // Missing keys read as -1, which never equals a target id taken from the
                    // store, so only stored references are counted.
                    references += SettingsStore.readInt(prefs, key, -1) == targetId ? 1 : 0;
                }
            }
            for (String[] row : SettingsStore.CORNER_GESTURE_ACTION_KEYS) {
                for (String key : row) {
                    references += SettingsStore.readInt(prefs, key, -1) == targetId ? 1 : 0;
                }
            }
            for (String[] row : SettingsStore.SIDE_GESTURE_FAN_ACTION_KEYS) {
                for (String key : row) {
                    references += SettingsStore.readInt(prefs, key, -1) == targetId ? 1 : 0;
                }
            }
            new AlertDialog.Builder(activity)
                    .setTitle("删除自定义动作")
                    .setMessage("将删除“" + (target.customName.isEmpty() ? SideGestureTargetStore.shortLabel(target) : target.customName) + "”，并清空 " + references + " 个手势区域的设置。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (dialog, which) -> {
                        SharedPreferences.Editor editor = prefs.edit();
                        // Zones that used the deleted target fall back to "no action".
                        for (String[] row : SettingsStore.SIDE_GESTURE_ACTION_KEYS) {
                            for (String key : row) {
                                if (SettingsStore.readInt(prefs, key, -1) == targetId) {
                                    editor.putInt(key, 2);
                                }
                            }
                        }
                        for (String[] row : SettingsStore.CORNER_GESTURE_ACTION_KEYS) {
                            for (String key : row) {
                                if (SettingsStore.readInt(prefs, key, -1) == targetId) {
                                    editor.putInt(key, 2);
                                }
                            }
                        }
                        for (String[] row : SettingsStore.SIDE_GESTURE_FAN_ACTION_KEYS) {
                            for (String key : row) {
                                if (SettingsStore.readInt(prefs, key, -1) == targetId) {
                                    editor.putInt(key, 2);
                                }
                            }
                        }
                        // The target list is re-read at confirm time and written back without this
                        // id, in the same apply as the slot resets.
                        java.util.List<SideGestureTargetStore.Target> remaining =
                                SideGestureTargetStore.parse(SideGestureTargetStore.readRaw(prefs));
                        remaining.removeIf(candidate -> candidate.id == targetId);
                        editor.putString("side_gesture_targets_json", SideGestureTargetStore.encode(remaining));
                        editor.apply();
                        // The zones being edited drop it too, so a later save does not write it back.
                        for (int[] row : actions) {
                            for (int i = 0; i < row.length; i++) {
                                if (row[i] == targetId) {
                                    row[i] = 2;
                                }
                            }
                        }
                        // afterDeleted runs last, so the picker refreshes after both preferences
                        // and memory have been updated.
                        if (onActionChanged != null) {
                            onActionChanged.run();
                        }
                        if (afterDeleted != null) {
                            afterDeleted.run();
                        }
                    })
                    .show();
        }

        /**
         * Editor dialog for one custom target, whose form depends on type: apps (9) get a change
         * button only; activities (10) add data, extras, action choice, NEW_TASK and root; other
         * types get one URI field. A changed app or activity is kept as a draft in targetHolder,
         * and only Save writes the edited target back under the original id. Cancel, back and
         * tapping outside check for unsaved changes first.
         */
        private void showCustomTargetEditor(SideGestureTargetStore.Target oldTarget, Runnable afterSaved) {
            // Holds the draft target, which starts as the original and is replaced when the user
            // picks a different app or activity.
            SideGestureTargetStore.Target[] targetHolder = new SideGestureTargetStore.Target[]{oldTarget};
            LinearLayout form = new LinearLayout(activity);
            form.setOrientation(LinearLayout.VERTICAL);
            form.setPadding(Math.round(dp(16)), Math.round(dp(4)), Math.round(dp(16)), Math.round(dp(8)));
            TextView summary = new TextView(activity);
            summary.setText(targetSummary(oldTarget));
            summary.setTextColor(activity.subtextColor());
            summary.setTextSize(13f);
            summary.setPadding(Math.round(dp(12)), Math.round(dp(10)), Math.round(dp(12)), Math.round(dp(10)));
            summary.setBackground(activity.roundRect(activity.surfaceSoftColor(), 8));
            form.addView(summary, new LinearLayout.LayoutParams(-1, -2));
            TextView nameLabel = new TextView(activity);
            nameLabel.setText("动作名称");
            nameLabel.setTextColor(activity.subtextColor());
            nameLabel.setTextSize(13f);
            nameLabel.setPadding(Math.round(dp(2)), Math.round(dp(12)), Math.round(dp(2)), Math.round(dp(4)));
            form.addView(nameLabel);
            EditText name = editorInput("动作名称", oldTarget.customName, false);
            form.addView(name);
            EditText uri = null;
            // One-element holders let the change-button listener, created first, reach fields that
            // are filled in later in this method.
            EditText[] data = new EditText[]{null};
            EditText[] extras = new EditText[]{null};
            EditText[] action = new EditText[]{null};
            CheckBox[] newTask = new CheckBox[]{null};
            CheckBox[] root = new CheckBox[]{null};
            RadioButton[] actionViewRadio = new RadioButton[]{null};
            RadioButton[] actionMainRadio = new RadioButton[]{null};
            RadioButton[] actionCustomRadio = new RadioButton[]{null};
            RadioGroup actionGroup = null;
            // For apps, only the target and name can change; the change button asks the activity
            // for a new app and turns the result into a draft.
            if (oldTarget.type == 9) {
                TextView changeTarget = activity.filledButton("更换应用", activity.surfaceStrongColor(), activity.textColor());
                form.addView(changeTarget, new LinearLayout.LayoutParams(-1, Math.round(dp(44))));
                changeTarget.setOnClickListener(v -> activity.configureSideGestureTarget(
                        9,
                        replacementId -> {
                            SideGestureTargetStore.Target replacement = SideGestureTargetStore.find(SideGestureTargetStore.readRaw(prefs), replacementId);
                            if (replacement == null) {
                                return;
                            }
                            // The replacement keeps the old id and name, and the temporary record
                            // the activity created is removed from the JSON.
                            replaceDraftTarget(oldTarget, replacement, targetHolder, summary);
                        }
                ));
            } else if (oldTarget.type == 10) {
                TextView changeTarget = activity.filledButton("更换 Activity", activity.surfaceStrongColor(), activity.textColor());
                form.addView(changeTarget, new LinearLayout.LayoutParams(-1, Math.round(dp(44))));
                changeTarget.setOnClickListener(v -> activity.configureSideGestureTarget(
                        10,
                        replacementId -> {
                            SideGestureTargetStore.Target replacement = SideGestureTargetStore.find(SideGestureTargetStore.readRaw(prefs), replacementId);
                            if (replacement == null) {
                                return;
                            }
                            SideGestureTargetStore.Target saved = replaceDraftTarget(oldTarget, replacement, targetHolder, summary);
                            // The name field returns to the original custom name and the activity
                            // fields load the replacement's values, with the radio matching its
                            // action.
                            name.setText(oldTarget.customName);
                            data[0].setText(saved.dataUri);
                            extras[0].setText(saved.extras);
                            action[0].setText(saved.action);
                            newTask[0].setChecked(saved.newTask);
                            root[0].setChecked(saved.root);
                            if ("android.intent.action.MAIN".equals(saved.action)) {
                                actionMainRadio[0].setChecked(true);
                            } else if ("android.intent.action.VIEW".equals(saved.action) || saved.action.isEmpty()) {
                                actionViewRadio[0].setChecked(true);
                            } else {
                                actionCustomRadio[0].setChecked(true);
                            }
                        }
                ));
                // These fields are assigned after the change-button listener is set, which is fine
                // because that listener only runs on a later click.
                data[0] = editorInput("附加 Data（Uri，可选）", oldTarget.dataUri, false);
                extras[0] = editorInput("附加 Extra（每行 key=value，可选）", oldTarget.extras, true);
                form.addView(data[0]);
                form.addView(extras[0]);
                TextView actionLabel = new TextView(activity);
                actionLabel.setText("启动 Action");
                actionLabel.setTextColor(activity.subtextColor());
                actionLabel.setTextSize(13f);
                actionLabel.setPadding(0, Math.round(dp(6)), 0, 0);
                form.addView(actionLabel);
                actionGroup = new RadioGroup(activity);
                actionGroup.setOrientation(RadioGroup.VERTICAL);
                actionViewRadio[0] = new RadioButton(activity);
                actionViewRadio[0].setText("android.intent.action.VIEW");
                actionMainRadio[0] = new RadioButton(activity);
                actionMainRadio[0].setText("android.intent.action.MAIN");
                actionCustomRadio[0] = new RadioButton(activity);
                actionCustomRadio[0].setId(View.generateViewId());
                actionCustomRadio[0].setText("自定义 Action");
                actionGroup.addView(actionViewRadio[0]);
                actionGroup.addView(actionMainRadio[0]);
                actionGroup.addView(actionCustomRadio[0]);
                // MAIN and VIEW get their own radios; an empty action counts as VIEW, and anything
                // else selects the custom radio with its text field.
                if ("android.intent.action.MAIN".equals(oldTarget.action)) {
                    actionMainRadio[0].setChecked(true);
                } else if ("android.intent.action.VIEW".equals(oldTarget.action) || oldTarget.action.isEmpty()) {
                    actionViewRadio[0].setChecked(true);
                } else {
                    actionCustomRadio[0].setChecked(true);
                }
                form.addView(actionGroup);
                action[0] = editorInput("输入自定义 Action", oldTarget.action, false);
                // The custom action field is visible only while the custom radio is checked; the
                // listener keeps it in step afterwards.
                action[0].setVisibility(actionCustomRadio[0].isChecked() ? View.VISIBLE : View.GONE);
                form.addView(action[0]);
                actionGroup.setOnCheckedChangeListener((group, checkedId) ->
                        action[0].setVisibility(checkedId == actionCustomRadio[0].getId() ? View.VISIBLE : View.GONE)
                );
                newTask[0] = new CheckBox(activity);
                newTask[0].setText("使用 NEW_TASK");
                newTask[0].setChecked(oldTarget.newTask);
                form.addView(newTask[0]);
                root[0] = new CheckBox(activity);
                root[0].setText("使用 Root 打开");
                root[0].setChecked(oldTarget.root);
                form.addView(root[0]);
            } else {
                uri = editorInput(oldTarget.type == 11 ? "Intent URI" : "Scheme URL", oldTarget.value, true);
                form.addView(uri);
            }
            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(form);
            // Final copies for the lambdas below; uri and actionGroup are assigned only in some
            // branches.
            EditText finalUri = uri;
            RadioGroup finalActionGroup = actionGroup;
            AlertDialog.Builder editorBuilder = new AlertDialog.Builder(activity)
                    .setTitle("编辑自定义动作")
                    .setView(scrollView)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("保存", null);
            AlertDialog editorDialog = editorBuilder.create();
            editorDialog.show();
            styleBottomDialog(editorDialog);
            Button confirm = editorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Save rejects an empty name or, for URI types, an empty value by setting an error on
            // the field and leaving the dialog open.
            confirm.setOnClickListener(v -> {
                String customName = name.getText().toString().trim();
                if (customName.isEmpty()) {
                    name.setError("请输入动作名称");
                    return;
                }
                SideGestureTargetStore.Target edited;
                SideGestureTargetStore.Target current = targetHolder[0];
                if (current.type == 10) {
                    String actionValue;
                    // The action is chosen by the position of the checked radio: child 1 is MAIN,
                    // child 0 is VIEW, and any other uses the typed text.
                    if (finalActionGroup.getCheckedRadioButtonId() == finalActionGroup.getChildAt(1).getId()) {
                        actionValue = "android.intent.action.MAIN";
                    } else if (finalActionGroup.getCheckedRadioButtonId() == finalActionGroup.getChildAt(0).getId()) {
                        actionValue = "android.intent.action.VIEW";
                    } else {
                        actionValue = action[0].getText().toString().trim();
                    }
                    edited = new SideGestureTargetStore.Target(
                            current.id,
                            current.type,
                            current.label,
                            current.value,
                            data[0].getText().toString().trim(),
                            extras[0].getText().toString(),
                            actionValue,
                            newTask[0].isChecked(),
                            root[0].isChecked(),
                            customName
                    );
                } else if (current.type == 9) {
                    edited = new SideGestureTargetStore.Target(
                            current.id,
                            current.type,
                            current.label,
                            current.value,
                            customName
                    );
                } else {
                    String value = finalUri.getText().toString().trim();
                    if (value.isEmpty()) {
                        finalUri.setError("请输入目标内容");
                        return;
                    }
                    // URI targets store the typed text both as label and as value.
                    edited = new SideGestureTargetStore.Target(current.id, current.type, value, value, customName);
                }
                // Replaces the stored target with the same id. If that id is gone, nothing is
                // replaced and the list is written back unchanged.
                java.util.List<SideGestureTargetStore.Target> targets = SideGestureTargetStore.parse(SideGestureTargetStore.readRaw(prefs));
                for (int i = 0; i < targets.size(); i++) {
                    if (targets.get(i).id == edited.id) {
                        targets.set(i, edited);
                        break;
                    }
                }
                // After writing, both the settings listeners and the activity's gesture-action
                // listeners are notified, and the overlay redraws so zone labels show the new
                // name.
                prefs.edit().putString("side_gesture_targets_json", SideGestureTargetStore.encode(targets)).apply();
                SettingsStore.notifyChanged(activity);
                activity.notifySideGestureActionsChanged();
                invalidate();
                editorDialog.dismiss();
                if (afterSaved != null) {
                    afterSaved.run();
                }
            });
            // Cancel asks before discarding changes; with no changes it simply closes.
            editorDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
                if (editorHasChanges(oldTarget, targetHolder[0], name, finalUri, data[0], extras[0], action[0], finalActionGroup, newTask[0], root[0])) {
                    confirmDiscard(editorDialog::dismiss, null);
                } else {
                    editorDialog.dismiss();
                }
            });
            editorDialog.setCanceledOnTouchOutside(true);
            // Cancelling by tapping outside has already dismissed the dialog, so the check is
            // posted to run afterwards; choosing to keep editing shows the same dialog again with
            // its fields intact.
            editorDialog.setOnCancelListener(dialogInterface -> activity.getWindow().getDecorView().post(() -> {
                if (editorHasChanges(oldTarget, targetHolder[0], name, finalUri, data[0], extras[0], action[0], finalActionGroup, newTask[0], root[0])) {
                    confirmDiscard(editorDialog::dismiss, editorDialog::show);
                }
            }));
            // Handles back on key release and consumes it, so the dialog only closes after the
            // change check or the discard confirmation.
            editorDialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (editorHasChanges(oldTarget, targetHolder[0], name, finalUri, data[0], extras[0], action[0], finalActionGroup, newTask[0], root[0])) {
                        confirmDiscard(editorDialog::dismiss, null);
                    } else {
                        editorDialog.dismiss();
                    }
                    return true;
                }
                return false;
            });
            activity.attachDialogButtonHaptics(editorDialog);
        }

        /**
         * Confirmation dialog that commits one action at once, not on overlay save. In fan mode it
         * writes the fan key directly; otherwise it goes through the activity's
         * commitSideGestureAction. The in-memory table is updated as well.
         */
        private void showPendingActionEditor(int direction, int tier, int slot, int pending) {
            TextView content = new TextView(activity);
            content.setText("将当前触发动作切换为\n" + (pending == -1
                    ? tier == 2 ? "沿用中距离动作" : "沿用近距离动作"
                    : actionLabelForAction(pending)));
            content.setTextColor(activity.textColor());
            content.setTextSize(16f);
            content.setPadding(Math.round(dp(24)), Math.round(dp(12)), Math.round(dp(24)), Math.round(dp(18)));
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("切换动作")
                    .setView(content)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("保存", null)
                    .create();
            dialog.show();
            styleBottomDialog(dialog);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (fanMode) {
                    prefs.edit().putInt(SettingsStore.SIDE_GESTURE_FAN_ACTION_KEYS[tier][slot], pending).apply();
                    fanActions[tier][slot] = pending;
                } else {
                    activity.commitSideGestureAction(cornerMode, tier, slot, pending);
                    actions[tier][slot] = pending;
                }
                invalidate();
                dialog.dismiss();
            });
            activity.attachDialogButtonHaptics(dialog);
        }

        /**
         * Styled text field. Multiline fields start at the top-left with at least 88dp of height;
         * single-line fields are 48dp. A null value shows as empty text.
         */
        private EditText editorInput(String hint, String value, boolean multiline) {
            EditText input = new EditText(activity);
            input.setHint(hint);
            input.setText(value == null ? "" : value);
            input.setTextColor(activity.textColor());
            input.setHintTextColor(activity.subtextColor());
            input.setTextSize(15f);
            input.setPadding(Math.round(dp(12)), Math.round(dp(6)), Math.round(dp(12)), Math.round(dp(6)));
            input.setBackground(activity.outlinedRect(activity.surfaceColor(), activity.strokeColor(), 1, 8));
            if (multiline) {
                input.setGravity(Gravity.TOP | Gravity.START);
                input.setMinHeight(Math.round(dp(88)));
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                input.setSingleLine(true);
                input.setMinHeight(Math.round(dp(48)));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = Math.round(dp(8));
            input.setLayoutParams(params);
            return input;
        }

        /**
         * Read-only summary at the top of the editor. App and activity types show label and value,
         * URI types only the value, and other types just the label.
         */
        private String targetSummary(SideGestureTargetStore.Target target) {
            return switch (target.type) {
                case 9 -> "当前目标 · 指定应用\n" + target.label + "\n" + target.value;
                case 10 -> "当前目标 · Activity\n" + target.label + "\n" + target.value;
                case 11 -> "当前目标 · Intent URI\n" + target.value;
                case 12 -> "当前目标 · Scheme URL\n" + target.value;
                default -> target.label;
            };
        }

        /**
         * Compares the form with the draft target. A draft whose type, label or value differs from
         * the original already counts as a change. After that, the name and the type-specific
         * fields are checked; app targets have no other fields.
         */
        private boolean editorHasChanges(
                SideGestureTargetStore.Target oldTarget,
                SideGestureTargetStore.Target oldEditorTarget,
                EditText name,
                EditText uri,
                EditText data,
                EditText extras,
                EditText action,
                RadioGroup actionGroup,
                CheckBox newTask,
                CheckBox root
        ) {
            if (oldEditorTarget.type != oldTarget.type
                    || !oldEditorTarget.label.equals(oldTarget.label)
                    || !oldEditorTarget.value.equals(oldTarget.value)) {
                return true;
            }
            if (!name.getText().toString().trim().equals(oldEditorTarget.customName)) {
                return true;
            }
            // For URI types only the URI field decides the result; a missing field counts as
            // unchanged.
            if (oldEditorTarget.type == 11 || oldEditorTarget.type == 12) {
                return uri != null && !uri.getText().toString().trim().equals(oldEditorTarget.value);
            }
            if (oldEditorTarget.type == 10) {
                String currentAction;
                // Reads the action the same way Save does, so a form that Save would write
                // identically reports no change.
                if (actionGroup.getCheckedRadioButtonId() == actionGroup.getChildAt(1).getId()) {
                    currentAction = "android.intent.action.MAIN";
                } else if (actionGroup.getCheckedRadioButtonId() == actionGroup.getChildAt(0).getId()) {
                    currentAction = "android.intent.action.VIEW";
                } else {
                    currentAction = action.getText().toString().trim();
                }
                return !currentAction.equals(oldEditorTarget.action)
                        || !data.getText().toString().trim().equals(oldEditorTarget.dataUri)
                        || !extras.getText().toString().equals(oldEditorTarget.extras)
                        || newTask.isChecked() != oldEditorTarget.newTask
                        || root.isChecked() != oldEditorTarget.root;
            }
            return false;
        }

        /**
         * Builds a draft with the new target's data but the old id and custom name, and deletes
         * the newly created record from the JSON, so only the old id remains referenced. The draft
         * is stored in targetHolder and shown in the summary; it is not written until Save.
         */
        private SideGestureTargetStore.Target replaceDraftTarget(
                SideGestureTargetStore.Target oldTarget,
                SideGestureTargetStore.Target newTarget,
                SideGestureTargetStore.Target[] targetHolder,
                TextView summary
        ) {
            SideGestureTargetStore.Target draft = new SideGestureTargetStore.Target(
                    oldTarget.id,
                    newTarget.type,
                    newTarget.label,
                    newTarget.value,
                    newTarget.dataUri,
                    newTarget.extras,
                    newTarget.action,
                    newTarget.newTask,
                    newTarget.root,
                    oldTarget.customName
            );
            java.util.List<SideGestureTargetStore.Target> targets = SideGestureTargetStore.parse(
                    SideGestureTargetStore.readRaw(prefs)
            );
            targets.removeIf(candidate -> candidate.id == newTarget.id);
            prefs.edit().putString(
                    "side_gesture_targets_json",
                    SideGestureTargetStore.encode(targets)
            ).apply();
            targetHolder[0] = draft;
            summary.setText(targetSummary(draft));
            return draft;
        }

        /**
         * Asks whether to discard edits. Discard runs the given action; "continue editing" runs
         * keepAction if one is given, which the outside-tap path uses to reopen the editor.
         */
        private void confirmDiscard(Runnable discard, Runnable keepAction) {
            new AlertDialog.Builder(activity)
                    .setMessage("放弃本次修改？")
                    .setNegativeButton("继续编辑", (dialog, which) -> {
                        if (keepAction != null) {
                            keepAction.run();
                        }
                    })
                    .setPositiveButton("放弃", (dialog, which) -> discard.run())
                    .show();
        }

        /**
         * Applies the activity's dialog style, then anchors the window to the bottom at full width
         * with a rounded background. It must run after show, when the window exists.
         */
        private void styleBottomDialog(AlertDialog dialog) {
            activity.styleDialog(dialog);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setBackgroundDrawable(activity.roundRect(activity.surfaceSoftColor(), 20));
                dialog.getWindow().setLayout(-1, -2);
            }
        }

        /**
         * Finds the handle within 28dp of the touch. The fan checks boundary handles before rings;
         * the corner picks the nearest active tier handle; the side layout checks the angle
         * handles, then min-vertical, then the nearest distance handle.
         */
        private int hitHandle(float x, float y) {
            float radius = dp(28);
            if (fanMode) {
                float localX = (x - originX) * direction;
                float distance = (float) Math.hypot(localX, y - centerY);
                float shortRadius = shortDistanceDp * scale;
                float longRadius = longDistanceDp * scale;
                float farRadius = (longDistanceDp + fanCornerDistanceDp) * scale;
                int best = DRAG_NONE;
                float bestDistance = radius;
                // Boundary handles sit at the middle radius of each band, rounded to whole pixels,
                // close to where drawFanBoundaryHandles draws them.
                float[] labelRadii = new float[]{(shortRadius + longRadius) * 0.5f, (longRadius + farRadius) * 0.5f};
                int side = leftSide ? 0 : 1;
                int[][] boundaries = new int[][]{fanShortBoundariesBySide[side], fanLongBoundariesBySide[side]};
                int[] labelRadiiInt = new int[]{Math.round(labelRadii[0]), Math.round(labelRadii[1])};
                for (int boundaryTier = 0; boundaryTier < 2; boundaryTier++) {
                    for (int i = 0; i < boundaries[boundaryTier].length; i++) {
                        float angle = boundaries[boundaryTier][i] / 10f;
                        float handleX = originX + direction * (float) Math.cos(Math.toRadians(angle)) * labelRadiiInt[boundaryTier];
                        float handleY = centerY + (float) Math.sin(Math.toRadians(angle)) * labelRadiiInt[boundaryTier];
                        float pointerDistance = (float) Math.hypot(x - handleX, y - handleY);
                        if (pointerDistance < bestDistance) {
                            bestDistance = pointerDistance;
                            best = boundaryTier == 0 ? DRAG_FAN_SHORT_1 + i : DRAG_FAN_LONG_1 + i;
                        }
                    }
                }
                // Any boundary handle in reach wins over the rings, so a boundary drawn on top of
                // a ring can still be grabbed.
                if (best != DRAG_NONE) {
                    return best;
                }
                int[] ringHandles = new int[]{DRAG_SHORT, DRAG_LONG, DRAG_FAR};
                float[] radii = new float[]{shortRadius, longRadius, farRadius};
                bestDistance = radius;
                for (int i = 0; i < 3; i++) {
                    float ringDistance = Math.abs(distance - radii[i]);
                    // Rings count only inward of the edge, so touches behind the origin cannot
                    // grab a ring.
                    if (ringDistance < bestDistance && localX > 0f) {
                        bestDistance = ringDistance;
                        best = ringHandles[i];
                    }
                }
                return best;
            }
            if (cornerMode) {
                int[] distances = new int[]{shortDistanceDp, longDistanceDp, farDistanceDp};
                int[] handles = new int[]{DRAG_SHORT, DRAG_LONG, DRAG_FAR};
                int activeTiers = farEnabled ? 3 : splitEnabled ? 2 : 1;
                int best = DRAG_NONE;
                float bestDistance = radius;
                for (int i = 0; i < activeTiers; i++) {
                    float handleX = handleX(distances[i]);
                    float handleY = centerY - distances[i] * scale * 0.7071f;
                    float distance = (float) Math.hypot(x - handleX, y - handleY);
                    // Using <= means an outer tier wins a tie, which matters when two handles
                    // overlap.
                    if (distance <= bestDistance) {
                        bestDistance = distance;
                        best = handles[i];
                    }
                }
                return best;
            }
            float angleDistance = angleHandleDistanceDp();
            float angleX = screenX(angleDistance);
            float upY = centerY - angleDistance * scale * (float) Math.tan(Math.toRadians(angleDegrees(upAngle)));
            float downY = centerY + angleDistance * scale * (float) Math.tan(Math.toRadians(angleDegrees(downAngle)));
            // The angle handles are tested first and return right away, so they win over nearby
            // distance handles.
            if (Math.hypot(x - angleX, y - upY) <= radius) {
                return DRAG_UP_ANGLE;
            }
            if (Math.hypot(x - angleX, y - downY) <= radius) {
                return DRAG_DOWN_ANGLE;
            }
            float axisDistance = Math.max(32f, Math.min(shortDistanceDp, getWidth() / scale * 0.18f));
            float axisX = screenX(axisDistance);
            float topY = centerY - minVerticalDp * scale;
            float bottomY = centerY + minVerticalDp * scale;
            if (Math.hypot(x - axisX, y - topY) <= radius || Math.hypot(x - axisX, y - bottomY) <= radius) {
                return DRAG_MIN_VERTICAL;
            }
            // Long and far handles take over only when closer than the best found so far, so the
            // nearest visible distance handle wins.
            float shortDistance = (float) Math.hypot(x - handleX(shortDistanceDp), y - centerY);
            int closest = shortDistance <= radius ? DRAG_SHORT : DRAG_NONE;
            if (splitEnabled) {
                float longDistanceFromPointer = (float) Math.hypot(x - handleX(longDistanceDp), y - centerY);
                if (longDistanceFromPointer <= radius && longDistanceFromPointer < shortDistance) {
                    shortDistance = longDistanceFromPointer;
                    closest = DRAG_LONG;
                }
            }
            if (farEnabled) {
                float farDistanceFromPointer = (float) Math.hypot(x - handleX(farDistanceDp), y - centerY);
                if (farDistanceFromPointer <= radius && farDistanceFromPointer < shortDistance) {
                    closest = DRAG_FAR;
                }
            }
            return closest;
        }

        /**
         * Screen x of a distance handle; in corner mode the distance is projected onto the 45°
         * diagonal.
         */
        private float handleX(int distanceDp) {
            return screenX(cornerMode ? distanceDp * 0.7071f : distanceDp);
        }

        /**
         * Returns the label under the touch, checking outer tiers first, or -1 when none is hit.
         * Fan hits encode as tier * 10 + zone, corner hits as tier * 3, and side hits as tier * 3
         * + direction, the direction coming from slot % 3. Only the first six slots of each tier
         * are tested.
         */
        private int hitActionLabel(float x, float y) {
            int tiers = farEnabled ? 3 : splitEnabled ? 2 : 1;
            for (int tier = tiers - 1; tier >= 0; tier--) {
                for (int i = 0; i < 6; i++) {
                    if (actionLabelBounds[tier][i].contains(x, y)) {
                        return fanMode
                                ? tier * 10 + i
                                : tier * 3 + (cornerMode ? 0 : i % 3);
                    }
                }
            }
            return -1;
        }

        /**
         * Resolves the inherit marker for display. Corner mode walks down to the nearest tier with
         * an action; side mode shows the long tier's action for the same slot.
         */
        private String actionLabel(int direction, int tier) {
            int action = actions[tier][direction];
            if (cornerMode) {
                while (action == -1 && tier > 0) {
                    tier--;
                    action = actions[tier][direction];
                }
            } else if (action == -1) {
                action = actions[1][direction];
            }
            return actionLabelForAction(action);
        }

        /**
         * Label of a fan zone on the given side, read from fanActions through fanSlot.
         */
        private String actionLabelForFan(int tier, int zone, int side) {
            int slot = fanSlot(tier, zone, side);
            return actionLabelForAction(fanActions[tier][slot]);
        }

        /**
         * Text for an action code. Known codes map straight to names; any other code is looked up
         * as a custom target id and shown by its custom name, then by a type-based name. When
         * nothing matches, the label for no action is shown.
         */
        private String actionLabelForAction(int action) {
            return switch (action) {
                case 0 -> "全局负一屏";
                case 1 -> "多应用工作台";
                case 3 -> "返回";
                case 4 -> "返回桌面";
                case 5 -> "最近任务";
                case 6 -> "任务切换器";
                case 7 -> "快捷工具";
                case 8 -> "应用启动器";
                case 9 -> "指定应用";
                case 10 -> "指定 Activity";
                case 11 -> "Intent URI";
                case 12 -> "Scheme URL";
                case 13 -> "小窗选择面板";
                case 14 -> "贴边";
                case 15 -> "锁屏";
                case 16 -> "结束当前任务（App）";
                default -> {
                    SideGestureTargetStore.Target target = SideGestureTargetStore.find(
                            SettingsStore.readString(prefs, "side_gesture_targets_json", "[]"),
                            action
                    );
                    yield target == null ? "无动作"
                            : !target.customName.isEmpty() ? target.customName
                            : switch (target.type) {
                                case 9 -> "打开应用";
                                case 10 -> "打开 Activity";
                                case 11 -> "打开 Intent URI";
                                case 12 -> "打开 Scheme URL";
                                default -> "无动作";
                            };
                }
            };
        }

        /**
         * Dialog name of a side direction: 0 horizontal, 1 upward diagonal, 2 downward diagonal.
         * In corner mode it names the corner being edited, whatever the direction.
         */
        private String directionName(int direction) {
            if (cornerMode) {
                return leftSide ? "左底角" : "右底角";
            }
            if (direction == 0) {
                return "横向滑动";
            }
            return direction == 1 ? "上斜滑动" : "下斜滑动";
        }

        /**
         * Zone names from top to bottom for each fan tier: three for short, five for long, two for
         * the corner band.
         */
        private String fanDirectionName(int tier, int zone) {
            if (tier == 0) {
                return new String[]{"上侧", "中间", "下侧"}[zone];
            }
            if (tier == 1) {
                return new String[]{"上外侧", "上中侧", "中间", "下中侧", "下外侧"}[zone];
            }
            return zone == 0 ? "顶部角落" : "底部角落";
        }

        /**
         * Keeps value within min..max; when min exceeds max, min wins.
         */
        private int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }

        /**
         * Top of the usable band, taken as the status bar height.
         */
        private float topInset() {
            return statusBarHeight();
        }

        /**
         * Uses the platform's status bar dimension, or 24dp when the resource is not found.
         */
        private int statusBarHeight() {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            return resourceId == 0 ? Math.round(dp(24)) : getResources().getDimensionPixelSize(resourceId);
        }

        /**
         * Uses the platform's navigation bar dimension, or 24dp when it is not found; the bottom
         * controls and the centre both depend on it.
         */
        private int navigationBarHeight() {
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            return resourceId == 0 ? Math.round(dp(24)) : getResources().getDimensionPixelSize(resourceId);
        }

        /**
         * Converts dp to pixels at the device density, independent of the fitting scale used for
         * gesture geometry.
         */
        private float dp(float value) {
            return value * density;
        }
    }

    /**
     * Converts the stored tenths of a degree to degrees, so 242 becomes 24.2.
     */
    private float angleDegrees(int tenths) {
        return tenths / 10f;
    }

    /**
     * Index into a fan action row, where each side owns a block the size of the tier's zone count.
     * For example, tier 1 on the right edge, zone 2 gives 5 + 2 = 7.
     */
    private int fanSlot(int tier, int zone, int side) {
        int offset = tier == 0 ? side * 3 : tier == 1 ? side * 5 : side * 2;
        return offset + zone;
    }

    /**
     * One picker row: the action code or target id that gets stored, plus the text shown; custom
     * entries carry two lines.
     */
    private static final class ActionChoice {
        final int value;
        final String label;

        ActionChoice(int value, String label) {
            this.value = value;
            this.label = label;
        }
    }
}
