/*
 * Drives MainActivity's gesture page under Robolectric on a phone-sized screen and checks what its
 * switches, zone editors, custom app targets and colour swatches write to the app's preferences. A
 * zone editor is a view added on top of the window. The helpers find it, idle the looper and draw
 * it so its control rectangles exist, then read those rectangles by reflection and tap their
 * centres. Menus and pickers the editor opens are reached as Robolectric's latest dialog, so each
 * step must finish, with the looper idled, before the next dialog is looked up.
 */
package com.example.flymestatusbarsizer;

import static com.example.flymestatusbarsizer.MainActivityTest.find;
import static com.example.flymestatusbarsizer.MainActivityTest.open;
import static com.example.flymestatusbarsizer.MainActivityTest.pageContent;
import static com.example.flymestatusbarsizer.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.config.SideGestureTargetStore;
import com.example.flymestatusbarsizer.ui.ColorPaletteView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// A phone-sized screen, on which the fan's labels stand below the tier buttons.
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class GesturePageTest {

    /** Taps the button of the row with this title. */
    static void tapRowButton(View root, String title) {
        // Matches the whole text exactly and takes the first hit in find's order. The button is
        // taken as the second child of the title's grandparent, so a row layout that moves it
        // breaks every caller.
        for (TextView text : find(root, TextView.class)) {
            if (text.getText().toString().equals(title)) {
                ((ViewGroup) text.getParent().getParent()).getChildAt(1).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static TextView withText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            // The first exact match wins. The throw doubles as an assertion that the text is on
            // screen, so callers also use this bare to check that a label exists.
            if (view.getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no view " + text);
    }

    /** The editor drawn over the page, laid out and drawn so its controls have their places. */
    private static View overlay(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The editor is added on top of the window content, so it is the decor view's last child;
        // the class-name check fails loudly if something else was added after it.
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(overlay.getClass().getName().endsWith("OverlayView"));
        // Idling runs the pending layout pass, so the overlay has its size before a bitmap of that
        // size is made; createBitmap refuses a zero width or height.
        shadowOf(Looper.getMainLooper()).idle();
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        return overlay;
    }

    private static Object field(View overlay, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the overlay's own class, not its superclasses, so each
        // named field must be declared there.
        Field field = overlay.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(overlay);
    }

    private static void tap(View overlay, RectF place) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and the rectangle's centre, so there is no movement between
        // them. Idling afterwards runs work the tap posted, such as opening a dialog.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, place.centerX(), place.centerY(), 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, place.centerX(), place.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the entry at position in the action list of the picker on top. */
    private static void pickAction(int position) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the first tier's menu in the editor, then its entry at item. */
    private static void tierMenu(View overlay, int item) throws ReflectiveOperationException {
        tierMenu(overlay, 0, item);
    }

    /** Opens the given tier's menu in the editor, then its entry at item. */
    private static void tierMenu(View overlay, int tier, int item) throws ReflectiveOperationException {
        // tierControls holds one rectangle per tier, indexed by tier. The tap opens that tier's
        // menu as an alert dialog, whose item is then clicked.
        tap(overlay, ((RectF[]) field(overlay, "tierControls"))[tier]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gestureSwitchesTurnOnTheSideGestureAndItsFanMode() {
        MainActivity activity = start();
        open(activity, "手势增强");
        // Named in full because this class's own tap takes a RectF, not a title.
        MainActivityTest.tap(pageContent(activity), "侧边手势");
        MainActivityTest.tap(pageContent(activity), "扇形分区");
        ModuleConfig config = ModuleConfig.load(activity);
        assertTrue(config.assistantGestureEnabled);
        assertTrue(config.sideGestureFanEnabled);
    }

    @Test
    public void sideFanAndCornerEditorsSaveAChangedAction() throws ReflectiveOperationException {
        MainActivity activity = start();
        open(activity, "手势增强");
        String[] rows = {"侧边手势区域", "扇形手势区域", "动作与触发区域"};
        // The picker opens on the tab of the first slot's action (back, back, the window panel),
        // whose third entry is home, home and the task switcher.
        int[] saved = {4, 4, 6};
        String[] keys = {"assistant_gesture_left_action", "side_gesture_fan_short_left_action_0",
                "corner_gesture_left_action"};
        // Each pass opens one editor, picks entry 1 of the first tier's menu, then the third
        // action in the picker, and saves. The key and expected value for pass i sit at index i of
        // the arrays above.
        for (int i = 0; i < rows.length; i++) {
            tapRowButton(pageContent(activity), rows[i]);
            View overlay = overlay(activity);
            tierMenu(overlay, 1);
            pickAction(2);
            // overlay(activity) redraws the editor after the picker closes, but the save rectangle
            // is still read from the view found at the start of the pass.
            tap(overlay(activity), (RectF) field(overlay, "saveControl"));
            assertEquals(keys[i], saved[i], activity.prefs().getInt(keys[i], -1));
            // A detached overlay shows that saving also closes the editor, so the next pass finds
            // a fresh one.
            assertEquals(null, overlay.getParent());
        }
    }

    @Test
    public void rightSideFanLabelOpensItsOwnZone() throws ReflectiveOperationException {
        MainActivity activity = start();
        // A wide near band, whose labels stand clear of the rings a touch would grab first.
        activity.prefs().edit().putInt("assistant_gesture_distance_dp", 100)
                .putInt("assistant_gesture_long_distance_dp", 480).apply();
        open(activity, "手势增强");
        tapRowButton(pageContent(activity), "扇形手势区域");
        View overlay = overlay(activity);
        tap(overlay, (RectF) field(overlay, "rightControl"));
        // Switching sides changes which labels are drawn, so the overlay is drawn again before the
        // label bounds are read.
        overlay(activity);
        RectF label = null;
        // Keeps the first non-empty rectangle of row 0; empty ones have no drawn label to tap.
        for (RectF bounds : ((RectF[][]) field(overlay, "actionLabelBounds"))[0]) {
            if (label == null && !bounds.isEmpty()) label = bounds;
        }
        // The top label of the near band on the right.
        tap(overlay, label);
        pickAction(2);
        tap(overlay(activity), (RectF) field(overlay, "saveControl"));
        // The right slot takes the picked action, 4, while the left slot's key reads 3, so the
        // pick reached only the right zone.
        assertEquals(4, activity.prefs().getInt("side_gesture_fan_short_right_action_0", -1));
        assertEquals(3, activity.prefs().getInt("side_gesture_fan_short_left_action_0", -1));
    }

    @Test
    public void customAppTargetIsMadeAndChosen() throws ReflectiveOperationException {
        MainActivity activity = start();
        open(activity, "手势增强");
        tapRowButton(pageContent(activity), "侧边手势区域");
        View overlay = overlay(activity);
        tierMenu(overlay, 1);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        withText(picker, "自定义打开").performClick();
        withText(picker, "添加自定义动作").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The launcher's apps: this one.
        ListView apps = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("状态栏调节", apps.getAdapter().getItem(0).toString());
        // Choosing the app writes the target to the store at once, before the editor is saved, as
        // the reads below show.
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        List<SideGestureTargetStore.Target> targets =
                SideGestureTargetStore.parse(SideGestureTargetStore.readRaw(activity.prefs()));
        assertEquals(1, targets.size());
        assertEquals(BuildConfig.APPLICATION_ID, targets.get(0).value);
        withText(pageContent(activity), "自定义动作：状态栏调节");
        tap(overlay(activity), (RectF) field(overlay, "saveControl"));
        // The slot stores the target's id, so a custom action is found through the target list
        // rather than by a fixed action number.
        assertEquals(targets.get(0).id, activity.prefs().getInt("assistant_gesture_left_action", -1));
    }

    @Test
    public void savingTheSideEditorKeepsOnlyTheTargetsAZoneStillUses() throws ReflectiveOperationException {
        MainActivity activity = start();
        // Target 1000 is used only by the fan's first short-left slot and 1001 only by the side
        // gesture's left slot, so deleting 1001 in the side editor leaves one target still in use.
        activity.prefs().edit()
                .putString("side_gesture_targets_json", SideGestureTargetStore.encode(List.of(
                        new SideGestureTargetStore.Target(1000, 12, "fan://a", "fan://a", ""),
                        new SideGestureTargetStore.Target(1001, 12, "side://b", "side://b", ""))))
                .putInt("side_gesture_fan_short_left_action_0", 1000)
                .putInt("assistant_gesture_left_action", 1001)
                .apply();
        open(activity, "手势增强");
        tapRowButton(pageContent(activity), "侧边手势区域");
        View overlay = overlay(activity);
        tierMenu(overlay, 1);
        // The picker opens on the custom tab, which lists both; the slot's target is the second.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        // Row 1 holds target 1001, the one the side slot uses. Its delete button asks for
        // confirmation, which is answered with the positive button.
        withText(list.getAdapter().getView(1, null, list), "删除").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(overlay(activity), (RectF) field(overlay, "saveControl"));

        // With its target gone, the side slot is saved as action 2, and the store drops 1001 but
        // keeps 1000, which the fan slot still names.
        assertEquals(2, activity.prefs().getInt("assistant_gesture_left_action", -1));
        List<SideGestureTargetStore.Target> kept =
                SideGestureTargetStore.parse(SideGestureTargetStore.readRaw(activity.prefs()));
        assertEquals(1, kept.size());
        assertEquals(1000, kept.get(0).id);
    }

    @Test
    public void distanceOutsideItsBoundsIsRefusedAndBackDiscardsTheEdit() throws ReflectiveOperationException {
        MainActivity activity = start();
        open(activity, "手势增强");
        tapRowButton(pageContent(activity), "侧边手势区域");
        View overlay = overlay(activity);
        tierMenu(overlay, 0);
        Dialog input = ShadowDialog.getLatestDialog();
        EditText distance = find(input.getWindow().getDecorView(), EditText.class).get(0);
        // 241 is refused, since the positive button leaves the dialog showing. 120 is accepted and
        // closes it, so 241 lies outside the allowed range and 120 inside it.
        distance.setText("241");
        ((androidx.appcompat.app.AlertDialog) input).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(input.isShowing());
        distance.setText("120");
        ((androidx.appcompat.app.AlertDialog) input).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(input.isShowing());

        // Back while the editor is open closes it without saving: the overlay is detached and the
        // distance key was never written, so 120 lived only in the editor.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(null, overlay.getParent());
        assertFalse(activity.prefs().contains("assistant_gesture_distance_dp"));
        // The page stays; the next Back leaves it.
        withText(pageContent(activity), "侧边手势区域");
    }

    @Test
    public void fanEditorTakesALongDistanceWithinItsBounds() throws ReflectiveOperationException {
        MainActivity activity = start();
        open(activity, "手势增强");
        tapRowButton(pageContent(activity), "扇形手势区域");
        View overlay = overlay(activity);
        // Entry 0 of the second tier's menu opens the long-distance input. The accepted 300 shows
        // up under the long-distance key only after the save tap.
        tierMenu(overlay, 1, 0);
        Dialog input = ShadowDialog.getLatestDialog();
        find(input.getWindow().getDecorView(), EditText.class).get(0).setText("300");
        ((androidx.appcompat.app.AlertDialog) input).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(input.isShowing());

        tap(overlay(activity), (RectF) field(overlay, "saveControl"));
        assertEquals(300, activity.prefs().getInt("assistant_gesture_long_distance_dp", -1));
    }

    @Test
    public void zoneColourIsPickedPreviewedFromTheDraftAndSaved() {
        MainActivity activity = start();
        open(activity, "手势增强");
        String key = "assistant_gesture_zone_short_color";
        TextView swatch = withText(pageContent(activity), "#3F8CFF");
        swatch.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ColorPaletteView palette = find(dialog.getWindow().getDecorView(), ColorPaletteView.class).get(0);
        // Every palette view is checked, and the one whose content description is the colour is
        // clicked; String.valueOf turns a missing description into text that matches nothing.
        for (View preset : find(palette, View.class)) {
            if ("#34C759".contentEquals(String.valueOf(preset.getContentDescription()))) preset.performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals("#34C759", swatch.getText().toString());
        // Confirming changes only the draft: the swatch text and the draft read update, while the
        // preference stays unset until the save row is tapped.
        assertFalse(activity.prefs().contains(key));
        assertEquals(0xFF34C759, activity.readAssistantGestureZoneDraft(key, 0));
        View nearZone = withText(pageContent(activity), "近距离");
        // The opacity percent scales to an alpha byte by 2.55 and rounding, then joins the
        // colour's RGB. At 50 percent, 127.5 rounds to 128, giving 0x8034C759.
        int fillAlpha = Math.round(2.55f * SettingsStore.defaultInt("assistant_gesture_zone_fill_opacity_percent"));
        assertEquals((fillAlpha << 24) | 0x34C759,
                ((android.graphics.drawable.GradientDrawable) nearZone.getBackground()).getColor().getDefaultColor());

        tapRowButton(pageContent(activity), "保存区域颜色");
        assertEquals(0xFF34C759, activity.prefs().getInt(key, 0));
    }
}
