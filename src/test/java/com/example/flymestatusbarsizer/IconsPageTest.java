/*
 * Tests the icons page, reached from the home list by its title, under Robolectric. Each test taps
 * labelled views and dialog buttons, then checks saved values, dialog state or field errors
 * through the app's preferences, the remote settings or the icon libraries' own loaders. Every
 * dialog is reached as the latest one shown, so steps run in the order a user takes them, and the
 * helpers act on whichever dialog opened last.
 */
package com.example.flymestatusbarsizer;

import static com.example.flymestatusbarsizer.MainActivityTest.find;
import static com.example.flymestatusbarsizer.MainActivityTest.open;
import static com.example.flymestatusbarsizer.MainActivityTest.pageContent;
import static com.example.flymestatusbarsizer.MainActivityTest.start;
import static com.example.flymestatusbarsizer.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.example.flymestatusbarsizer.config.RemoteSettingsSync;
import com.example.flymestatusbarsizer.feature.battery.BatteryIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.BluetoothIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.RingerIconLibrary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.xposed.XposedHost;

/** The icons page, opened from the home list: its switches and the icon library editors its rows open. */
@RunWith(RobolectricTestRunner.class)
public class IconsPageTest {
    /**
     * One test calls XposedHost.start, so reset runs after every test to keep that state from
     * reaching the next.
     */
    @After
    public void stopFramework() {
        XposedHost.reset();
    }

    private static MainActivity openIconsPage() {
        MainActivity activity = start();
        open(activity, "状态栏图标与电池");
        return activity;
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static View latestWindow() {
        return latestDialog().getWindow().getDecorView();
    }

    /**
     * Casts to the framework AlertDialog, so it serves only where the latest dialog is of that
     * class.
     */
    private static void confirmLatest(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
    }

    /** Opens the vector import from the icons page and pastes xml into its field. */
    private static EditText pasteVector(MainActivity activity, String xml) {
        tap(pageContent(activity), "粘贴代码、修改属性并保存到图标库");
        EditText field = find(latestWindow(), EditText.class).get(0);
        field.setText(xml);
        return field;
    }

    @Test
    public void switchesSaveTheirKeysAndReachTheModule() {
        MainActivity activity = openIconsPage();
        // The host is started after the page opens and before the taps, so the taps' changes are
        // the ones expected in the remote preferences.
        XposedHost.start();
        tap(pageContent(activity), "隐藏WLAN");
        tap(pageContent(activity), "使用静音矢量图标");
        tap(pageContent(activity), "显示电量数字");
        tap(pageContent(activity), "验证码自动复制");

        assertTrue(activity.prefs().getBoolean("status_bar_hide_wifi", false));
        // The hide-WLAN and code auto-copy keys are checked in the remote preferences as well as
        // locally.
        assertTrue(RemoteSettingsSync.remotePrefs().getBoolean("status_bar_hide_wifi", false));
        assertTrue(activity.prefs().getBoolean("status_bar_silent_vector_icon_enabled", false));
        // The read falls back to true, so it passes only when the tap stored false for the battery
        // digits.
        assertFalse(activity.prefs().getBoolean("battery_level_text_enabled", true));
        assertTrue(RemoteSettingsSync.remotePrefs().getBoolean("ime_verification_code_auto_copy_enabled", false));
    }

    @Test
    public void batteryEditorSavesANewPack() {
        MainActivity activity = openIconsPage();
        tap(pageContent(activity), "电池图标库");
        tap(latestWindow(), "新增");
        tap(latestWindow(), "保存");

        // The new pack keeps its default name through the save and is found by that name after the
        // library is loaded from preferences.
        assertTrue(BatteryIconLibrary.load(activity.prefs()).entries.stream()
                .anyMatch(entry -> entry.pack().name.equals("自定义电池")));
    }

    @Test
    public void bluetoothEditorSavesANewPack() {
        MainActivity activity = openIconsPage();
        tap(pageContent(activity), "蓝牙图标包");
        tap(latestWindow(), "添加图标包");
        // Confirming with the positive button stores the pack without renaming it.
        confirmLatest(DialogInterface.BUTTON_POSITIVE);

        assertTrue(BluetoothIconLibrary.load(activity.prefs(), activity).packs().stream()
                .anyMatch(pack -> pack.name().equals("自定义图标包")));
    }

    /** The first icon goes into an empty library, the fresh-install state. */
    @Test
    public void ringerEditorSavesAndSelectsANewIcon() {
        MainActivity activity = openIconsPage();
        tap(pageContent(activity), "静音图标");
        // Adds an icon, saves it, names it in the dialog that follows and confirms. The icon is
        // then read back as the SILENT library's selected entry.
        tap(latestWindow(), "＋");
        tap(latestWindow(), "保存");
        find(latestWindow(), EditText.class).get(0).setText("细线静音");
        confirmLatest(DialogInterface.BUTTON_POSITIVE);

        RingerIconLibrary.Entry selected = RingerIconLibrary.load(activity.prefs(), RingerIconLibrary.Target.SILENT)
                .selectedEntry();
        assertEquals("细线静音", selected.name());
        // The page row now carries the icon's name followed by the arrow.
        tap(pageContent(activity), "细线静音  ›");
    }

    @Test
    public void vectorEditorSavesAnImportedIconIntoALibrary() {
        MainActivity activity = openIconsPage();
        // The built-in ALARM vector serves as valid input. The first confirm imports it into the
        // editor, and after the save tap a second confirm stores it.
        pasteVector(activity, RingerIconLibrary.builtInXml(RingerIconLibrary.Target.ALARM));
        confirmLatest(DialogInterface.BUTTON_POSITIVE);
        tap(latestWindow(), "保存");
        confirmLatest(DialogInterface.BUTTON_POSITIVE);

        // The entry is looked up at the first position of the VIBRATE library, under the default
        // imported name.
        assertEquals("自定义矢量图标", RingerIconLibrary.load(activity.prefs(), RingerIconLibrary.Target.VIBRATE)
                .entries.get(0).name());
    }

    /** A vector whose android: attributes lack their namespace declaration fails as malformed XML. */
    @Test
    public void importOfXmlWithAnUndeclaredPrefixKeepsTheDialogOpenWithTheParserMessage() {
        MainActivity activity = openIconsPage();
        EditText field = pasteVector(activity, "<vector android:width=\"24dp\" android:height=\"24dp\" android:viewportWidth=\"24\""
                + " android:viewportHeight=\"24\"><path android:pathData=\"M0,0h24v24z\"/></vector>");
        confirmLatest(DialogInterface.BUTTON_POSITIVE);

        // The import dialog stays open and the field's error begins with the parser message
        // prefix. The error text is also the assertion message, so a failure shows it.
        assertTrue(latestDialog().isShowing());
        assertTrue(String.valueOf(field.getError()), String.valueOf(field.getError()).startsWith("XML 格式错误："));
    }

    /** A gradient fill written inside its path, as aapt:attr, imports into the editor. */
    @Test
    public void vectorWithAnInlineGradientFillImports() {
        MainActivity activity = openIconsPage();
        EditText field = pasteVector(activity, "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " xmlns:aapt=\"http://schemas.android.com/aapt\" android:width=\"24dp\""
                + " android:height=\"24dp\" android:viewportWidth=\"24\" android:viewportHeight=\"24\">"
                + "<path android:pathData=\"M0,0h24v24z\"><aapt:attr name=\"android:fillColor\">"
                + "<gradient android:startColor=\"#FFFF0000\" android:endColor=\"#FF0000FF\"/>"
                + "</aapt:attr></path></vector>");
        // Kept before confirming, because after a good import the latest dialog is the editor, not
        // the import dialog.
        Dialog importDialog = latestDialog();
        confirmLatest(DialogInterface.BUTTON_POSITIVE);

        assertFalse(String.valueOf(field.getError()), importDialog.isShowing());
        // The editor shows a gradient label for the fill; withText throws if it is absent.
        GesturePageTest.withText(latestWindow(), "渐变");
    }

    /** A cleared colour field is refused with the colour message, and the dialog stays open. */
    @Test
    public void vectorEditorRefusesAnEmptyColour() {
        MainActivity activity = openIconsPage();
        pasteVector(activity, RingerIconLibrary.builtInXml(RingerIconLibrary.Target.ALARM));
        confirmLatest(DialogInterface.BUTTON_POSITIVE);
        // The white colour chip opens a colour field; clearing it and confirming is refused with
        // the message checked below.
        tap(latestWindow(), "#FFFFFFFF");
        EditText colour = find(latestWindow(), EditText.class).get(0);
        colour.setText("");
        confirmLatest(DialogInterface.BUTTON_POSITIVE);

        assertTrue(latestDialog().isShowing());
        assertEquals("请输入合法颜色，例如 #FFFFFFFF", String.valueOf(colour.getError()));
    }
}
