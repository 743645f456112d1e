/*
 * Runs MainActivity's settings cards and its backup and restore. One test taps rows on 时间与网速 with
 * XposedHost started, then reads the results from both the app's preferences and
 * RemoteSettingsSync.remotePrefs. The other exports two chosen features to an in-memory document
 * and delivers the picker result to a recreated activity. It then clears the store and imports
 * twice: once cancelled, once confirmed.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.example.flymestatusbarsizer.config.RemoteSettingsSync;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import standin.xposed.XposedHost;

/** The settings cards' rows and backup and restore, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCardsTest {
    /**
     * The shadow content resolver maps this URI to a byte array for both writing and reading, and
     * each picker result returns it as the chosen document.
     */
    private static final Uri DOCUMENT = Uri.parse("content://com.android.externalstorage.documents/document/backup.json");

    /**
     * XposedHost state is static and outlives a test in this JVM, so it is reset after each test.
     */
    @After
    public void stopFramework() {
        XposedHost.reset();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Answers the file picker the last tap opened with the document. */
    private static void pickDocument(MainActivity activity) {
        // Takes the request code from the latest activity started for a result, so the activity
        // sends the document to the handler that asked for it.
        pickDocument(activity, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    private static void pickDocument(MainActivity activity, int requestCode) {
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
    }

    @Test
    public void cardRowsSaveTheirKeysAndNotifyTheModule() {
        MainActivity activity = start();
        // The framework starts before the taps so that the changes reach the remote preferences
        // asserted below.
        XposedHost.start();
        open(activity, "时间与网速");
        tap(pageContent(activity), "时间粗体");
        tap(pageContent(activity), "在网络信息中显示 Wi-Fi 密码");
        tap(pageContent(activity), "时间与运营商文字大小");
        find(latestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("120");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(activity.prefs().getBoolean("clock_bold_enabled", false));
        // The Wi-Fi password switch is checked in the remote copy, and the text size in both
        // copies.
        assertTrue(RemoteSettingsSync.remotePrefs().getBoolean("wifi_share_password_enabled", false));
        assertEquals(120, activity.prefs().getInt("clock_and_carrier_text_size_percent", 0));
        assertEquals(120, RemoteSettingsSync.remotePrefs().getInt("clock_and_carrier_text_size_percent", 0));
        // tap throws if no view shows "120 %", so this line asserts that the row's summary now
        // shows the saved value.
        tap(pageContent(activity), "120 %");
    }

    /** The picker returns to a new instance, as after a rotation, for the export. */
    @Test
    public void backupOfTwoChosenFeaturesImportsBackOnAClearedStore() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SharedPreferences prefs = activity.prefs();
        prefs.edit().putInt("status_bar_icon_scale_percent", 120).putBoolean("signal_wifi_swap_enabled", true)
                .putBoolean("clock_bold_enabled", true).commit();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Export writes into the captured stream. On each open, the input supplier wraps whatever
        // bytes are in it at that moment, so the import reads what the export wrote.
        shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, file);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(DOCUMENT,
                () -> new ByteArrayInputStream(file.toByteArray()));

        tap(pageContent(activity), "导出配置");
        // 全不选 clears every feature first, so only the two tapped next end up in the backup.
        tap(latestDialog().getWindow().getDecorView(), "全不选");
        tap(latestDialog().getWindow().getDecorView(), "图标外观");
        tap(latestDialog().getWindow().getDecorView(), "移动网络与 Wi-Fi 图标顺序");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request code is read before recreation, because the new instance never started the
        // picker itself.
        int exportRequest = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        activity = controller.recreate().get();
        pickDocument(activity, exportRequest);
        // The store is cleared through the first instance's preferences object, and the import
        // must fill it again.
        prefs.edit().clear().commit();

        tap(pageContent(activity), "导入配置");
        pickDocument(activity);
        // Cancelling the import prompt must write nothing.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(prefs.getAll().isEmpty());

        tap(pageContent(activity), "导入配置");
        pickDocument(activity);
        // Confirming restores the two chosen features. clock_bold_enabled was not chosen, so it
        // stays absent.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(120, prefs.getInt("status_bar_icon_scale_percent", 0));
        assertTrue(prefs.getBoolean("signal_wifi_swap_enabled", false));
        assertFalse(prefs.contains("clock_bold_enabled"));
    }
}
