package com.example.flymestatusbarsizer.feature.windowmode;

import android.content.Context;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.feature.assistant.SideGestureActions;

/**
 * The side-gesture action for Flyme's mini-window selection panel (id 13). Neither
 * FlymeMiniWindowLauncher nor ImeWindowModeBridge offers a way to open that panel, so the action
 * reports not ready and a gesture that runs it anyway only logs.
 */
public final class WindowModeSideGestureHooks {
    private WindowModeSideGestureHooks() {
    }

    public static SideGestureActions.Action action(Context context) {
        return new SideGestureActions.Action() {
            @Override
            public void execute(boolean fromLeft, Runnable onDone) {
                FlymeStatusBarSizer.logWindowModeWarning(
                        "Mini-window selection panel has no entry point", null);
            }

            @Override
            public boolean isReady() {
                return false;
            }
        };
    }
}
