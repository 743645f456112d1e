/*
 * Draws a full-screen overlay window that ignores touch and focus and shows gesture feedback: a
 * rounded icon badge centred below the status bar and a text pill placed near an anchor point. The
 * public show and hide calls only change flags on the inner view, and updateVisibility then acts
 * on those flags. It attaches the window on first need, switches the view between visible and
 * invisible, and requests a redraw. Attaching is tried once per visible period, so a failed
 * attempt is retried only after everything is hidden or close resets the flags. Icons are resolved
 * once per action id and cached on the view.
 */
package com.example.flymestatusbarsizer.feature.assistant;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.config.SideGestureTargetStore;

import java.lang.reflect.Field;

public final class AssistantGestureActionOverlay {
    private static final String TITLE = "FlymeStatusBarSizer:GestureAction";
    // Window types tried in order until one can be added.
    private static final int[] WINDOW_TYPES = {2041, 2017, 2040};

    private final Context context;
    private final WindowManager windowManager;
    /**
     * One view is kept for the life of the overlay; close removes it from the window manager and a
     * later show adds the same instance again.
     */
    private final ActionView view;
    /**
     * Used to load the module's own drawables; resolveIcon creates it lazily and falls back to the
     * host context when that package cannot be found.
     */
    private Context moduleContext;
    /**
     * True only after addView succeeded; attempted blocks repeated failing addView calls until the
     * overlay is fully hidden or closed.
     */
    private boolean attached;
    private boolean attempted;

    public AssistantGestureActionOverlay(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.view = new ActionView(context);
    }

    /**
     * Text and anchor are stored before updateVisibility, so the redraw it posts already uses the
     * new values.
     */
    public void show(String text, float x, float y) {
        view.setText(text);
        view.setTextVisible(true);
        view.setAnchor(x, y);
        updateVisibility();
    }

    public void showIcon(int actionId, ModuleConfig config) {
        // Resolving an icon queries the package manager, so it runs only when the action id
        // changes; the view's initial Integer.MIN_VALUE id forces the first lookup.
        if (view.iconActionId != actionId) {
            view.iconActionId = actionId;
            view.icon = resolveIcon(actionId, config);
        }
        view.setIconVisible(true);
        updateVisibility();
    }

    /**
     * Hides only the text pill; the icon badge stays if it is showing, and the window stays
     * attached either way.
     */
    public void hide() {
        view.setTextVisible(false);
        updateVisibility();
    }

    public void hideIcon() {
        view.setIconVisible(false);
        updateVisibility();
    }

    public void hideAll() {
        view.setTextVisible(false);
        view.setIconVisible(false);
        updateVisibility();
    }

    /**
     * Removes the window if it was added and clears both flags, so the next show or showIcon tries
     * to attach again.
     */
    public void close() {
        if (attached) {
            windowManager.removeViewImmediate(view);
        }
        attached = false;
        attempted = false;
    }

    /**
     * Visible means either piece is showing; this is the single place that attaches, toggles
     * visibility and invalidates.
     */
    private void updateVisibility() {
        boolean visible = view.textVisible || view.iconVisible;
        if (visible && !attached && !attempted) {
            attempted = true;
            attach();
        }
        if (attached) {
            // INVISIBLE keeps the window attached, so later shows need no new addView.
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            if (visible) {
                view.postInvalidateOnAnimation();
            }
        } else if (!visible) {
            // Once nothing is visible, a failed attach may be tried again on the next show.
            attempted = false;
        }
    }

    /**
     * Dynamic action ids are first mapped through the stored target list to their underlying type
     * and value. Type 9 tries the app's icon and type 10 the activity's icon. Every other type, an
     * empty package, an unparsable component or a failed lookup returns the white-tinted module
     * drawable.
     */
    private Drawable resolveIcon(int actionId, ModuleConfig config) {
        if (moduleContext == null) {
            try {
                moduleContext = context.createPackageContext("com.fiyme.statusbarsizer",
                        Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException ignored) {
                moduleContext = context;
            }
        }

        SideGestureTargetStore.Target target = SideGestureTargetStore
                .isDynamicAction(actionId)
                ? SideGestureTargetStore.find(config.sideGestureTargetsJson, actionId)
                : null;
        int resolvedActionId = target == null ? actionId : target.type;
        // mutate gives this drawable its own state, so tinting it white does not alter other users
        // of the same resource.
        Drawable fallback = moduleContext.getDrawable(actionIconResource(resolvedActionId)).mutate();
        fallback.setTint(Color.WHITE);
        String value = target == null ? "" : target.value;
        String packageName = null;
        ComponentName component = null;
        // A fixed action id takes its app or activity from the single configured target; a dynamic
        // one takes it from the target's value.
        if (resolvedActionId == 9) {
            packageName = target == null ? config.sideGestureTargetApp : value;
        } else if (resolvedActionId == 10) {
            component = ComponentName.unflattenFromString(target == null
                    ? config.sideGestureTargetActivity
                    : value);
        }
        try {
            if (component != null) {
                return context.getPackageManager().getActivityIcon(component);
            }
            if (packageName != null && !packageName.isEmpty()) {
                return context.getPackageManager().getApplicationIcon(packageName);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return fallback;
    }

    /**
     * Maps an action type to its drawable; any id without a case, such as 2, gets the none icon.
     */
    private static int actionIconResource(int actionId) {
        switch (actionId) {
            case 0:
                return R.drawable.gesture_action_global_assistant;
            case 1:
                return R.drawable.gesture_action_task_scale;
            case 3:
                return R.drawable.gesture_action_back;
            case 4:
                return R.drawable.gesture_action_home;
            case 5:
                return R.drawable.gesture_action_recents;
            case 6:
                return R.drawable.gesture_action_task_switcher;
            case 7:
                return R.drawable.gesture_action_quick_tools;
            case 8:
                return R.drawable.gesture_action_app_launcher;
            case 9:
                return R.drawable.gesture_action_open_app;
            case 10:
                return R.drawable.gesture_action_open_activity;
            case 11:
                return R.drawable.gesture_action_open_intent_uri;
            case 12:
                return R.drawable.gesture_action_open_scheme_url;
            case 13:
                return R.drawable.gesture_action_window_panel;
            case 14:
                return R.drawable.gesture_action_welt_window;
            case 15:
                return R.drawable.gesture_action_lock;
            case 16:
                return R.drawable.gesture_action_end_task;
            default:
                return R.drawable.gesture_action_none;
        }
    }

    /**
     * Window types are tried in order and the first successful addView wins. The view is set
     * INVISIBLE before adding; updateVisibility then sets the real state. After a failure,
     * removeViewImmediate clears any partial registration so the same view can be added with the
     * next type. If every type fails, only a warning is logged and attached stays false.
     */
    private void attach() {
        if (windowManager == null) {
            return;
        }
        Throwable lastError = null;
        for (int windowType : WINDOW_TYPES) {
            WindowManager.LayoutParams params = buildLayoutParams(windowType);
            try {
                view.setVisibility(View.INVISIBLE);
                windowManager.addView(view, params);
                attached = true;
                return;
            } catch (Throwable throwable) {
                lastError = throwable;
                try {
                    windowManager.removeViewImmediate(view);
                } catch (Throwable ignored) {
                }
            }
        }
        AssistantHooks.warn("Cannot attach gesture action overlay", lastError);
    }

    /**
     * The layout is full screen, passes touches through, takes no focus, and extends under system
     * insets and display cutouts, so the view spans the whole display.
     */
    private WindowManager.LayoutParams buildLayoutParams(int type) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.token = new Binder();
        params.gravity = Gravity.TOP | Gravity.START;
        params.setFitInsetsTypes(0);
        params.setTitle(TITLE);
        params.packageName = context.getPackageName();
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        applyTrustedOverlay(params);
        return params;
    }

    /**
     * Both steps are best effort: first the public setter is called by reflection, then a bit is
     * set in the hidden privateFlags field. Any failure is ignored, and the window is added
     * without them.
     */
    private static void applyTrustedOverlay(WindowManager.LayoutParams params) {
        try {
            WindowManager.LayoutParams.class.getMethod("setTrustedOverlay").invoke(params);
        } catch (Throwable ignored) {
        }
        try {
            Field privateFlags = WindowManager.LayoutParams.class.getDeclaredField("privateFlags");
            privateFlags.setAccessible(true);
            privateFlags.setInt(params, privateFlags.getInt(params) | (1 << 29));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the platform status_bar_height dimension when it exists and otherwise 24 dp, which is
     * 72 px at density 3.
     */
    private int statusBarHeight() {
        int resource = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resource == 0 ? dp(24) : context.getResources().getDimensionPixelSize(resource);
    }

    /**
     * Rounds to whole pixels, unlike ActionView.dp, which returns the unrounded product.
     */
    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Holds the drawing state that the outer class sets and paints both pieces in onDraw; density
     * and status bar height are read once at construction.
     */
    private final class ActionView extends View {
        private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect textBounds = new Rect();
        private final float density;
        private final float scaledDensity;
        private final int statusBarHeight;
        private String text = "";
        private Drawable icon;
        private int iconActionId = Integer.MIN_VALUE;
        private boolean textVisible;
        private boolean iconVisible;
        private float anchorX;
        private float anchorY;

        ActionView(Context context) {
            super(context);
            density = getResources().getDisplayMetrics().density;
            scaledDensity = getResources().getDisplayMetrics().scaledDensity;
            statusBarHeight = AssistantGestureActionOverlay.this.statusBarHeight();
            background.setColor(0xE6222222);
            outline.setColor(0x55FFFFFF);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeWidth(dp(1));
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(scaledDensity * 15);
            textPaint.setTypeface(Typeface.create("sans", Typeface.BOLD));
        }

        void setText(String value) {
            // Null is stored as empty, so onDraw's isEmpty check needs no null test.
            text = value == null ? "" : value;
        }

        void setTextVisible(boolean value) {
            textVisible = value;
        }

        void setIconVisible(boolean value) {
            iconVisible = value;
        }

        void setAnchor(float x, float y) {
            anchorX = x;
            anchorY = y;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Skips drawing until layout has given the view a width.
            if (getWidth() <= 0) {
                return;
            }
            if (iconVisible && icon != null) {
                // The badge is a 44 dp rounded square, centred horizontally and 8 dp below the
                // status bar, with a 26 dp icon centred inside. At density 3 that is a 132 px box
                // and a 78 px icon with a 27 px margin.
                float size = dp(44);
                float left = (getWidth() - size) / 2f;
                float top = statusBarHeight + dp(8);
                RectF box = new RectF(left, top, left + size, top + size);
                canvas.drawRoundRect(box, dp(12), dp(12), background);
                canvas.drawRoundRect(box, dp(12), dp(12), outline);

                int iconSize = Math.round(dp(26));
                int iconLeft = Math.round((getWidth() - iconSize) / 2f);
                int iconTop = Math.round(top + (size - iconSize) / 2f);
                icon.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);
                icon.draw(canvas);
            }

            if (textVisible && !text.isEmpty()) {
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                float horizontalPadding = dp(18);
                float height = dp(40);
                float width = textBounds.width() + horizontalPadding * 2f;
                // Centres the pill on the anchor, then clamps it 8 dp inside both side edges. At
                // density 2, a 200 px pill anchored at x=50 would start at -50 and is moved to 16.
                float left = Math.max(dp(8), Math.min(getWidth() - width - dp(8), anchorX - width / 2f));
                // The pill is vertically centred on the anchor but kept at least 4 dp below the
                // status bar and 8 dp above the bottom edge; when both limits conflict, the top
                // limit wins.
                float top = Math.max(statusBarHeight + dp(4),
                        Math.min(getHeight() - height - dp(8), anchorY - height / 2f));
                RectF box = new RectF(left, top, left + width, top + height);
                canvas.drawRoundRect(box, dp(20), dp(20), background);
                canvas.drawRoundRect(box, dp(20), dp(20), outline);

                Paint.FontMetrics metrics = textPaint.getFontMetrics();
                // metrics.top is negative, so this baseline puts the middle of the font's
                // top-to-bottom span at the pill's vertical centre; horizontal centring uses
                // measureText rather than the tight bounds.
                float baseline = top + (height - metrics.bottom - metrics.top) / 2f;
                float textWidth = textPaint.measureText(text);
                canvas.drawText(text, left + (width - textWidth) / 2f, baseline, textPaint);
            }
        }

        private float dp(float value) {
            return value * density;
        }
    }
}
