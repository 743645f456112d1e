/*
 * Stand-in for SystemUI's edge-back view, not the host's code: a plain View under the class name the
 * module hooks, with the members its hooks reach. Like the host's, it arms back while the finger pulls
 * and disarms on a cancel; it records each touch action it handled.
 */
package com.flyme.systemui.navigationbar.gestural;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class EdgeBackView extends View {
    public final List<Integer> handled = new ArrayList<>();
    boolean mTriggerBack;

    public EdgeBackView(Context context) {
        super(context);
    }

    void onMotionEvent(MotionEvent event) {
        handled.add(event.getActionMasked());
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) mTriggerBack = true;
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) mTriggerBack = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }
}
