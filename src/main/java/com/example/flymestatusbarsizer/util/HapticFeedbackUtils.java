package com.example.flymestatusbarsizer.util;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.View;

/** Haptic feedback that never throws, for the settings app and the hooked host processes alike. */
public final class HapticFeedbackUtils {
    private HapticFeedbackUtils() {}

    /**
     * Plays the feedback on the view. When the view refuses (detached, or haptics off for the view),
     * a short vibration from the context's Vibrator stands in: longer for a long press.
     */
    public static void perform(Context context, View view, int feedbackConstant) {
        try {
            if (view != null && view.performHapticFeedback(feedbackConstant)) return;
            Vibrator vibrator = context.getSystemService(Vibrator.class);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            long durationMs = feedbackConstant == HapticFeedbackConstants.LONG_PRESS ? 30 : 10;
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (RuntimeException ignored) {
            // Feedback is optional: a missing service or permission must not break the tap.
        }
    }
}
