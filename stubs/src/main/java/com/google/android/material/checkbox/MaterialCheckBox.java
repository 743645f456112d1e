/*
 * Stand-in for Material Components' MaterialCheckBox, not the library's code. Material 1.6.0, the newest
 * version that Debian's aapt v1 builds (see README), has no tri-state API, which ConfigFeatureSelectionDialog
 * calls. This class takes the library's place on the class path (the build keeps it over the unzipped one)
 * with the constructors that the library's view inflater and the app call, and the members the app calls.
 */
package com.google.android.material.checkbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

public class MaterialCheckBox extends AppCompatCheckBox {
    public static final int STATE_UNCHECKED = 0;
    public static final int STATE_CHECKED = 1;
    public static final int STATE_INDETERMINATE = 2;

    private boolean indeterminate;
    private boolean centerIfNoTextEnabled;
    private Paint barPaint;

    public MaterialCheckBox(Context context) {
        super(context);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCheckedState() {
        return indeterminate ? STATE_INDETERMINATE : isChecked() ? STATE_CHECKED : STATE_UNCHECKED;
    }

    /** Indeterminate reads as not checked and shows a bar over the box. */
    public void setCheckedState(int state) {
        setChecked(state == STATE_CHECKED);
        indeterminate = state == STATE_INDETERMINATE;
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        indeterminate = false;
        super.setChecked(checked);
    }

    public void setCenterIfNoTextEnabled(boolean enabled) {
        centerIfNoTextEnabled = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable button = CompoundButtonCompat.getButtonDrawable(this);
        int dx = 0;
        if (centerIfNoTextEnabled && TextUtils.isEmpty(getText()) && button != null) {
            dx = (getWidth() - button.getIntrinsicWidth()) / 2;
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) dx = -dx;
        }
        canvas.save();
        canvas.translate(dx, 0);
        super.onDraw(canvas);
        if (indeterminate && button != null) {
            if (barPaint == null) barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            barPaint.setColor(getCurrentTextColor());
            Rect box = button.getBounds();
            float inset = box.width() * 0.3f;
            float half = Math.max(1f, box.height() * 0.06f);
            canvas.drawRect(box.left + inset, box.exactCenterY() - half, box.right - inset, box.exactCenterY() + half, barPaint);
        }
        canvas.restore();
    }
}
