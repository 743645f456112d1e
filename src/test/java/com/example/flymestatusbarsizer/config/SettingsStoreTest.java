/*
 * Pins down how SettingsStore reads the side-swipe, corner and fan action tables, maps a swipe
 * length to a tier and an angle to a fan zone, and reads fan zone boundaries. Slots may inherit
 * from the tier before them, either because their key is missing or because it holds -1. The read
 * methods resolve that inheritance only when asked to.
 */
package com.example.flymestatusbarsizer.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    /**
     * An infinite boundary can never be reached, so a tier behind it is switched off.
     */
    private static final float NEVER = Float.POSITIVE_INFINITY;

    /**
     * Cleared with commit so that every read in the test starts from the built-in defaults.
     */
    private static SharedPreferences emptyPrefs() {
        SharedPreferences prefs = SettingsStore.prefs(RuntimeEnvironment.getApplication());
        prefs.edit().clear().commit();
        return prefs;
    }

    @Test
    public void gestureReadersReturnWhatTheEditorSaved() {
        SharedPreferences prefs = emptyPrefs();
        // The side and corner editors remove the key of an inheriting slot; the fan editor and an
        // import store -1.
        prefs.edit()
                .putInt(SettingsStore.sideGestureActionKey(0, 3), 5)
                .putInt(SettingsStore.sideGestureActionKey(1, 3), 1000)
                .remove(SettingsStore.sideGestureActionKey(2, 3))
                .putInt(SettingsStore.sideGestureActionKey(2, 4), -1)
                .putInt(SettingsStore.sideGestureActionKey(2, 5), 7)
                .putInt(SettingsStore.cornerGestureActionKey(0, 1), 4)
                .putInt(SettingsStore.cornerGestureActionKey(1, 0), 8)
                .putInt(SettingsStore.SIDE_GESTURE_FAN_ACTION_KEYS[1][7], 6)
                .putInt(SettingsStore.SIDE_GESTURE_FAN_ACTION_KEYS[2][3], -1)
                .commit();

        // Without resolving, tier 0 defaults to 3, tier 1 to 0 and tier 2 to -1, so the removed
        // key (2,3) and the stored -1 at (2,4) read the same; resolving fills tier 2's -1 slots
        // from tier 1, giving 1000 at slot 3 and keeping its own 7.
        int[][] side = SettingsStore.readSideGestureActions(prefs, false);
        assertArrayEquals(new int[]{3, 3, 3, 5, 3, 3}, side[0]);
        assertArrayEquals(new int[]{0, 0, 0, 1000, 0, 0}, side[1]);
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, 7}, side[2]);
        assertArrayEquals(new int[]{0, 0, 0, 1000, 0, 7}, SettingsStore.readSideGestureActions(prefs, true)[2]);

        // Corner rows resolve down the rows: row 1 takes 4 from row 0 at index 1, and row 2 copies
        // the resolved row 1.
        assertArrayEquals(new int[][]{{13, 4}, {8, -1}, {-1, -1}}, SettingsStore.readCornerGestureActions(prefs, false));
        assertArrayEquals(new int[][]{{13, 4}, {8, 4}, {8, 4}}, SettingsStore.readCornerGestureActions(prefs, true));

        // The three fan rows hold 6, 10 and 4 zones; the fan reader has no resolve flag, and a
        // stored -1 matches the default of row 2.
        int[][] fan = SettingsStore.readSideGestureFanActions(prefs);
        assertArrayEquals(new int[]{3, 3, 3, 3, 3, 3}, fan[0]);
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, 6, 0, 0}, fan[1]);
        assertArrayEquals(new int[]{-1, -1, -1, -1}, fan[2]);
        // Each call gives a table of its own, which the editor changes in place.
        fan[1][7] = 2;
        assertEquals(6, SettingsStore.readSideGestureFanActions(prefs)[1][7]);
    }

    @Test
    public void tiersAndFanZonesTakeTheirBoundaries() {
        // A boundary belongs to the higher tier: 279.9 stays in tier 0, while exactly 280 and 420
        // move up.
        assertEquals(0, SettingsStore.sideGestureTier(279.9f, 280, 420));
        assertEquals(1, SettingsStore.sideGestureTier(280, 280, 420));
        assertEquals(2, SettingsStore.sideGestureTier(420, 280, 420));
        assertEquals(1, SettingsStore.sideGestureTier(900, 280, NEVER));
        assertEquals(0, SettingsStore.sideGestureTier(900, NEVER, NEVER));

        // Boundaries are tenths of a degree, so -250 splits at -25; the zone is the count of
        // boundaries at or below the angle, giving 3 for 0 against {-600, -300, 0, 300} and 4 for
        // 89.
        int[] shortBoundaries = {-250, 250};
        assertEquals(0, SettingsStore.sideGestureFanZone(-25.1f, shortBoundaries));
        assertEquals(1, SettingsStore.sideGestureFanZone(-25f, shortBoundaries));
        assertEquals(1, SettingsStore.sideGestureFanZone(24.9f, shortBoundaries));
        assertEquals(2, SettingsStore.sideGestureFanZone(25f, shortBoundaries));
        assertEquals(3, SettingsStore.sideGestureFanZone(0f, new int[]{-600, -300, 0, 300}));
        assertEquals(4, SettingsStore.sideGestureFanZone(89f, new int[]{-600, -300, 0, 300}));
    }

    @Test
    public void fanBoundariesAreCopiesAndBrokenOnesFallBack() {
        SharedPreferences prefs = emptyPrefs();
        String[] left = SettingsStore.SIDE_GESTURE_FAN_SHORT_BOUNDARY_KEYS[0];
        String[] right = SettingsStore.SIDE_GESTURE_FAN_SHORT_BOUNDARY_KEYS[1];
        int[] defaults = {-250, 250};
        // Unset keys give the defaults, but as a new array, so callers may change the result
        // without touching the caller's defaults.
        int[] leftRead = SettingsStore.readSideGestureFanBoundaries(prefs, left, defaults);
        assertArrayEquals(defaults, leftRead);
        assertNotSame(defaults, leftRead);

        // The left pair -400, 100 is used as stored, while the right pairs 300, 305 and then -900,
        // 0 both read back as the defaults.
        prefs.edit().putInt(left[0], -400).putInt(left[1], 100)
                .putInt(right[0], 300).putInt(right[1], 305).commit();
        assertArrayEquals(new int[]{-400, 100}, SettingsStore.readSideGestureFanBoundaries(prefs, left, defaults));
        int[] rightRead = SettingsStore.readSideGestureFanBoundaries(prefs, right, defaults);
        assertArrayEquals(defaults, rightRead);
        assertNotSame(defaults, rightRead);
        prefs.edit().putInt(right[0], -900).putInt(right[1], 0).commit();
        assertArrayEquals(defaults, SettingsStore.readSideGestureFanBoundaries(prefs, right, defaults));
    }
}
