/*
 * Tests ConfigBackup against the store from SettingsStore.prefs. One test round-trips chosen
 * features through JSON text, one exports and imports an untouched store and checks the defaults,
 * and one shows that values of the wrong type export as their defaults. emptyPrefs clears the
 * single shared store, so calling it a second time in a test also wipes the source.
 */
package com.example.flymestatusbarsizer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.example.flymestatusbarsizer.feature.battery.BatteryIconLibrary;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigBackupTest {

    private static SharedPreferences emptyPrefs() {
        SharedPreferences prefs = SettingsStore.prefs(RuntimeEnvironment.getApplication());
        // commit clears the store at once, so the writes that follow cannot be lost to a pending
        // apply.
        prefs.edit().clear().commit();
        return prefs;
    }

    @Test
    public void chosenFeaturesRoundTripWithTheirTypes() throws Exception {
        SharedPreferences prefs = emptyPrefs();
        String fanFar = SettingsStore.SIDE_GESTURE_FAN_ACTION_KEYS[2][1];
        // Builds a library from the stored entries with ONEUI selected, and its encoded form is
        // saved for export.
        BatteryIconLibrary oneUi = new BatteryIconLibrary(BatteryIconLibrary.load(prefs).entries, BatteryIconLibrary.ONEUI);
        prefs.edit()
                .putBoolean("enabled", false)
                .putInt("status_bar_icon_scale_percent", 120)
                .putString("side_gesture_targets_json", "[{\"id\":1000,\"type\":9,\"label\":\"a\",\"value\":\"b\"}]")
                .putInt(fanFar, -1)
                .putString("battery_icon_library", oneUi.encode())
                .putBoolean("wifi_share_password_enabled", true)
                .commit();
        EnumSet<ConfigBackup.Feature> chosen = EnumSet.of(ConfigBackup.Feature.MODULE_SWITCH,
                ConfigBackup.Feature.ICON_APPEARANCE, ConfigBackup.Feature.SIDE_GESTURE,
                ConfigBackup.Feature.BATTERY_ICON);
        // The export is turned into text so that readBackup's parsing is part of the round trip.
        String file = ConfigBackup.exportSettings(prefs, chosen).toString();

        // This clears the same store that was just exported, so the import below starts from
        // empty.
        SharedPreferences restored = emptyPrefs();
        JSONObject backup = ConfigBackup.readBackup(file);
        assertEquals(chosen, ConfigBackup.includedFeatures(backup));
        ConfigBackup.importSettings(restored, backup, chosen);

        Map<String, ?> values = restored.getAll();
        assertEquals(Boolean.FALSE, values.get("enabled"));
        assertEquals(120, values.get("status_bar_icon_scale_percent"));
        assertEquals(-1, values.get(fanFar));
        // Key [0][0] was never written yet comes back as 3, so the export stores a value even for
        // a side gesture action that was never set.
        assertEquals(3, values.get(SettingsStore.SIDE_GESTURE_ACTION_KEYS[0][0]));
        assertEquals(1, SideGestureTargetStore.parse(SideGestureTargetStore.readRaw(restored)).size());
        assertEquals(BatteryIconLibrary.ONEUI, BatteryIconLibrary.load(restored).selected);
        // The Wi-Fi password feature was not chosen, so its key is neither exported nor restored.
        assertFalse(values.containsKey("wifi_share_password_enabled"));
    }

    @Test
    public void untouchedSettingsRestoreUnchanged() throws Exception {
        SharedPreferences prefs = emptyPrefs();
        // The gesture tables are read before the round trip, to be compared with what the readers
        // return after it.
        int[][] side = SettingsStore.readSideGestureActions(prefs, false);
        int[][] corner = SettingsStore.readCornerGestureActions(prefs, false);
        int[][] fan = SettingsStore.readSideGestureFanActions(prefs);
        JSONObject backup = ConfigBackup.exportSettings(prefs, EnumSet.allOf(ConfigBackup.Feature.class));
        ConfigBackup.importSettings(prefs, backup, EnumSet.allOf(ConfigBackup.Feature.class));

        // The defaults the gesture readers give at their call sites.
        Map<String, Integer> ints = Map.of("assistant_gesture_distance_dp", 140,
                "assistant_gesture_long_distance_dp", 280, "assistant_gesture_up_angle", 242,
                "assistant_gesture_down_angle", 242, "assistant_gesture_min_vertical_dp", 24,
                "side_gesture_fan_corner_distance_dp", 80, "corner_gesture_distance_dp", 80,
                "corner_gesture_long_distance_dp", 180, "corner_gesture_far_distance_dp", 280);
        for (Map.Entry<String, Integer> entry : ints.entrySet()) {
            // -2 as the fallback tells a missing key apart from a stored value.
            assertEquals(entry.getKey(), entry.getValue().intValue(), prefs.getInt(entry.getKey(), -2));
        }
        // These values were never written, so the import must have stored them: true for the
        // Bluetooth vector icons, false for the corner split and the open-with switch, and "[]"
        // for the target list.
        assertTrue(prefs.getBoolean("status_bar_bluetooth_vector_icons_enabled", false));
        assertFalse(prefs.getBoolean("corner_gesture_split_enabled", true));
        assertFalse(prefs.getBoolean("open_with_targets_enabled", true));
        assertEquals("[]", prefs.getString("side_gesture_targets_json", null));
        assertTrue(Arrays.deepEquals(side, SettingsStore.readSideGestureActions(prefs, false)));
        assertTrue(Arrays.deepEquals(corner, SettingsStore.readCornerGestureActions(prefs, false)));
        assertTrue(Arrays.deepEquals(fan, SettingsStore.readSideGestureFanActions(prefs)));
    }

    @Test
    public void aValueOfAnotherTypeExportsAsItsDefault() throws Exception {
        SharedPreferences prefs = emptyPrefs();
        // Each key gets a value of the wrong type: a string where an int is read, and an int where
        // a boolean is read.
        prefs.edit().putString("status_bar_icon_scale_percent", "90").putInt("enabled", 0).commit();
        JSONObject groups = ConfigBackup.exportSettings(prefs, EnumSet.of(ConfigBackup.Feature.ICON_APPEARANCE,
                ConfigBackup.Feature.MODULE_SWITCH)).getJSONObject("groups");
        // The export writes the defaults, 100 and true, in place of the wrong-typed values, under
        // the group names icons_battery and tools_debug.
        assertEquals(100, groups.getJSONObject("icons_battery").get("status_bar_icon_scale_percent"));
        assertEquals(true, groups.getJSONObject("tools_debug").get("enabled"));
    }
}
