/*
 * Shows a floating quick-tools panel in a full-screen overlay window when a side gesture fires,
 * and drives system settings from it. install hooks every QSTileHost constructor to remember the
 * latest host, which later lets the panel find or create the screen-record tile. action lazily
 * builds one shared QuickToolsPanel and wraps it in an Action whose execute calls show. show
 * refreshes state on the main thread and either replays the opening animation on an attached
 * window or attaches a new one. PanelView draws everything by hand in onDraw, records hit
 * rectangles there, and onTouchEvent maps touches back onto them; closing removes the window and
 * resets the attach flags.
 */
package com.example.flymestatusbarsizer.feature.assistant;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.util.HapticFeedbackUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 侧边手势呼出的快捷工具面板：亮度与音量滑条、媒体控制，
 * 以及 Wi-Fi、铃声模式、蓝牙、自动旋转、截图、锁屏、手电筒、录屏按钮。
 */
final class QuickToolsPanel {
    /**
     * Window title set on every layout params built by buildLayoutParams.
     */
    private static final String TITLE = "FlymeStatusBarSizer:QuickTools";
    // 依次尝试的窗口类型，第一个能添加成功的生效。
    private static final int[] WINDOW_TYPES = {2041, 2017, 2040};
    /**
     * The order fixes the tool index used throughout PanelView: 0 Wi-Fi, 1 ringer, 2 Bluetooth, 3
     * rotation, 4 screenshot, 5 lock, 6 flashlight, 7 screen record. Its length sizes the button
     * arrays, and its entries name the tool in failure logs.
     */
    private static final String[] TOOL_DESCRIPTIONS = {
            "Wi-Fi", "铃声模式", "蓝牙", "自动旋转", "截图", "锁屏", "手电筒", "屏幕录制",
    };
    /**
     * Tiles made on demand by getTile, keyed by tile spec. Every access is synchronized on the map
     * itself, and the map is emptied whenever a new QSTileHost is constructed, so tiles from an
     * older host are not reused.
     */
    private static final Map<String, Object> CREATED_TILES = new HashMap<>();

    /**
     * Most recently constructed QSTileHost, volatile because the constructor hook writes it and
     * getTile reads it from the panel's thread. It stays null until a host is built after install.
     */
    private static volatile Object qsHost;
    /**
     * Single panel for the process, created on the first call to action under the class lock.
     */
    private static QuickToolsPanel instance;

    private final Context context;
    private final WindowManager windowManager;
    private final PanelView view;
    private final FrameLayout root;
    private final AssistantPanelBlur panelBlur;
    /**
     * True while root is added to the window manager; set in attach and cleared in the close
     * animation's end action.
     */
    private boolean attached;
    /**
     * Set before attach runs so repeated show calls do not add the window again; cleared only in
     * the close animation's end action.
     */
    private boolean attempted;

    /**
     * Hooks each declared constructor, so whichever overload builds the host is covered.
     */
    static void install(FlymeStatusBarSizer sizer, ClassLoader systemUiLoader)
            throws ReflectiveOperationException {
        Class<?> hostClass = Class.forName("com.android.systemui.qs.QSTileHost", false, systemUiLoader);
        for (Constructor<?> constructor : hostClass.getDeclaredConstructors()) {
            constructor.setAccessible(true);
            sizer.intercept(constructor, chain -> {
                Object result = chain.proceed();
                // After chain.proceed returns, the new host is recorded and tiles cached from the
                // previous host are dropped.
                qsHost = chain.getThisObject();
                synchronized (CREATED_TILES) {
                    CREATED_TILES.clear();
                }
                return result;
            });
        }
    }

    /**
     * Each call returns a new Action, but every Action wraps the same instance, so all gestures
     * share one window and one set of state.
     */
    static synchronized SideGestureActions.Action action(Context context) {
        if (instance == null) instance = new QuickToolsPanel(context);
        return new Action(instance);
    }

    /**
     * Builds the view tree once: a transparent full-screen FrameLayout that catches taps outside
     * the panel, with the PanelView placed in it at the computed size. Nothing is added to the
     * window manager until the first show.
     */
    private QuickToolsPanel(Context context) {
        this.context = context;
        windowManager = context.getSystemService(WindowManager.class);
        view = new PanelView(context);
        panelBlur = new AssistantPanelBlur(view, context.getResources().getDisplayMetrics().density);
        // The anonymous root forwards configuration changes so the panel switches its light or
        // dark colors while it is shown.
        root = new FrameLayout(context) {
            @Override protected void onConfigurationChanged(Configuration configuration) {
                super.onConfigurationChanged(configuration); view.updateDarkMode(configuration);
            }
        };
        root.setBackgroundColor(Color.TRANSPARENT);
        // 窗体占满屏幕：点击面板外的空白处或窗口外即收起。
        root.setOnTouchListener((v, event) -> {
            // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH, and ACTION_DOWN arrives
            // for taps on root that PanelView did not consume. Returning true keeps the rest of
            // the gesture on root.
            if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE
                    || event.getActionMasked() == MotionEvent.ACTION_DOWN) hide();
            return true;
        });
        // Initial gravity is top-left; alignToGestureAnchor later picks the left or right edge and
        // the top margin.
        FrameLayout.LayoutParams panel = new FrameLayout.LayoutParams(
                panelWidth(), panelHeight(), Gravity.TOP | Gravity.LEFT);
        panel.leftMargin = dp(8); panel.rightMargin = dp(8);
        root.addView(view, panel);
    }

    /**
     * Entry point from Action.execute. anchorY is the gesture's y in window pixels, and 0 or less
     * means the panel is centered vertically (see alignToGestureAnchor). The state refresh is
     * posted to the main handler rather than run inline.
     */
    private void show(boolean left, float anchorY) {
        view.fromLeft = left; view.anchorY = anchorY; view.updateDarkMode(context.getResources().getConfiguration());
        view.main.post(view::refreshState);
        // When already attached, including during a close, the polling loop restarts and the
        // opening animation replays. animateIn cancels a running close animation, and a cancelled
        // ViewPropertyAnimator does not run its end action, so the window stays.
        if (attached) {
            view.startBrightnessRefresh();
            view.alignToGestureAnchor(); view.animateIn();
        } else if (!attempted) { attempted = true; attach(); }
        view.invalidate();
    }

    /**
     * Does nothing when no window is attached; otherwise animateClose removes the window when its
     * animation ends.
     */
    private void hide() { if (attached) view.animateClose(); }

    /**
     * Tries each window type in WINDOW_TYPES order and keeps the first that addView accepts. On
     * success it starts the blur, the refresh loop and, once laid out, the entrance animation. If
     * every type throws, the last error is logged and attached stays false.
     */
    private void attach() {
        if (windowManager == null) return;
        Throwable last = null;
        for (int type : WINDOW_TYPES) {
            WindowManager.LayoutParams params = buildLayoutParams(type);
            // After a failed addView, removeViewImmediate is tried before the next type so root is
            // not left registered; errors from that removal are ignored.
            try {
                windowManager.addView(root, params); attached = true;
                panelBlur.start();
                view.startBrightnessRefresh();
                // Posted because the panel and root have no height until the first layout pass,
                // and alignToGestureAnchor returns early while either height is 0.
                root.post(() -> { view.alignToGestureAnchor(); view.animateIn(); });
                return;
            } catch (Throwable e) { last = e; try { windowManager.removeViewImmediate(root); } catch (Throwable ignored) {} }
        }
        AssistantHooks.warn("Cannot attach quick tools panel", last);
    }

    /**
     * The window is full screen so root can catch taps anywhere. FLAG_NOT_TOUCH_MODAL with
     * FLAG_WATCH_OUTSIDE_TOUCH yields ACTION_OUTSIDE for touches beyond the window.
     * FLAG_LAYOUT_IN_SCREEN, setFitInsetsTypes(0) and cutout mode ALWAYS let it cover the bars and
     * the cutout, while the panel itself keeps clear of them through alignToGestureAnchor's
     * margins.
     */
    private WindowManager.LayoutParams buildLayoutParams(int type) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // A fresh Binder serves as the window token for each attempt.
        p.token = new Binder(); p.gravity = Gravity.TOP | Gravity.START; p.setFitInsetsTypes(0); p.setTitle(TITLE); p.packageName = context.getPackageName();
        p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        applyTrustedOverlay(p); return p;
    }

    /**
     * Panel width is the screen width minus 22 dp, held between 147 dp and 193 dp. At density 3 on
     * a 1080 px screen: 1080 - 66 = 1014, raised to at least 441 and capped at 579, giving 579 px.
     * On a 400 px screen the 441 px floor wins, even though it exceeds the screen less its
     * margins.
     */
    private int panelWidth() {
        int screen = context.getResources().getDisplayMetrics().widthPixels;
        float density = context.getResources().getDisplayMetrics().density;
        return Math.min(Math.round(193f * density), Math.max(
                Math.round(147f * density), screen - Math.round(22f * density)));
    }

    /**
     * Height matches onDraw's layout: 121 dp of sliders and media card, two rows of square buttons
     * with one gap between them, and 10 dp of bottom padding. Each card is a quarter of the width
     * left after 12 dp of padding and three 5 dp gaps. At density 3 and width 579: card = (579 -
     * 36 - 45) / 4 = 124.5, height = round(363 + 249 + 15 + 30) = 657.
     */
    private int panelHeight() {
        int gap = dp(5);
        float card = (panelWidth() - dp(12) - gap * 3) / 4f;
        return Math.round(dp(113f + 8f) + card * 2f + gap + dp(10f));
    }

    /**
     * The outer dp rounds to whole pixels; PanelView has its own float dp.
     */
    private int dp(float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    /**
     * Two independent steps, each silently skipped on any failure: calling setTrustedOverlay when
     * that method exists, and ORing bit 29 into the non-public privateFlags field.
     */
    private static void applyTrustedOverlay(WindowManager.LayoutParams params) {
        try { WindowManager.LayoutParams.class.getMethod("setTrustedOverlay").invoke(params); } catch (Throwable ignored) {}
        try {
            Field field = WindowManager.LayoutParams.class.getDeclaredField("privateFlags");
            field.setAccessible(true);
            field.setInt(params, field.getInt(params) | (1 << 29));
        } catch (Throwable ignored) {}
    }

    /** 亮度/音量滑条、媒体按钮和 8 枚工具按钮，带展开/收起动画。 */
    private final class PanelView extends View {
        /**
         * Single shared Paint. Drawing helpers change its color, style and stroke and set the
         * style back to FILL when done, so callers can assume FILL.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * View-local bounds refreshed in each onDraw; onTouchEvent rejects an ACTION_DOWN outside
         * them.
         */
        private final RectF bounds = new RectF();
        private final RectF drawRect = new RectF();
        /**
         * Scratch rect and path shared by drawing code, reset or overwritten before each use.
         */
        private final Path drawPath = new Path();
        /**
         * These hit rectangles are computed in onDraw and read by onTouchEvent, so touches line up
         * with what was last drawn.
         */
        private final RectF brightnessTrack = new RectF();
        private final RectF brightnessIcon = new RectF();
        private final RectF volumeCard = new RectF();
        private final RectF volumeTrack = new RectF();
        /**
         * Five media slots: 0 previous, 1 play/pause, 2 next, 3 volume up, 4 volume down.
         */
        private final RectF[] mediaButtons = new RectF[5];
        private final RectF[] buttons = new RectF[TOOL_DESCRIPTIONS.length];
        /**
         * Index 1 stays null; buttonDrawable chooses the ringer icon by mode instead.
         */
        private final Drawable[] buttonIcons = new Drawable[TOOL_DESCRIPTIONS.length];
        private final LottieDrawable brightnessAnimation = new LottieDrawable();
        private final LottieDrawable volumeAnimation = new LottieDrawable();
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Cached toggle states filled by refreshState and read by buttonActive while drawing.
         */
        private boolean fromLeft = true, closing, wifi, bluetooth, rotationAuto, flashlight, recording, brightnessAuto;
        private float anchorY;
        /**
         * activeSlider is 0 when no drag is in progress, 1 while brightness is dragged and 2 while
         * volume is dragged. brightness lives in the framework's setting range
         * brightnessMin..brightnessMax, which defaults to 1..255.
         */
        private int volume, volumeMax, brightness, brightnessMin = 1, brightnessMax = 255,
                activeSlider, ringerMode = AudioManager.RINGER_MODE_NORMAL;
        /**
         * True only when the Lottie composition loaded; otherwise static drawables or hand-drawn
         * vectors are used.
         */
        private boolean brightnessAnimationReady, volumeAnimationReady;
        /**
         * Last tint applied through a Lottie value callback. It starts at 0, so the first draw
         * always installs one.
         */
        private int volumeAnimationTint, brightnessAnimationTint;
        private final float density = getResources().getDisplayMetrics().density;
        private final Drawable ringerNormalIcon;
        private final Drawable ringerVibrateIcon;
        private final Drawable ringerSilentIcon;
        private final Drawable volumeMediaDrawable;
        private final Drawable volumeMuteDrawable;
        private final Drawable previousMediaDrawable;
        private final Drawable playMediaDrawable;
        private final Drawable pauseMediaDrawable;
        private final Drawable nextMediaDrawable;
        /**
         * Background thread on which setStreamVolume runs, keeping those calls off the main thread
         * during a drag.
         */
        private final HandlerThread volumeThread = new HandlerThread("FlymeVolumeWriter");
        private final Handler volumeHandler;
        private final Object volumeWriteLock = new Object();
        /**
         * Latest requested volume, or -1 when nothing is pending; guarded by volumeWriteLock.
         */
        private int pendingVolume = -1;
        /**
         * True from the moment a write is posted until volumeWriter finds nothing pending. It is
         * volatile because refreshVolumeState reads it outside the lock.
         */
        private volatile boolean volumeWriteQueued;
        private boolean darkMode;
        /**
         * Drains pendingVolume on volumeThread and writes only the newest value. If the slider
         * moves from 3 to 5 to 7 before the writer runs, only 7 is written, and a value set during
         * a write is picked up on the next loop pass. The flag is cleared inside the lock when
         * nothing is pending, so requestVolumeUpdate either leaves its value for this loop or
         * posts a new run.
         */
        private final Runnable volumeWriter = new Runnable() {
            @Override public void run() {
                while (true) {
                    int latest;
                    synchronized (volumeWriteLock) {
                        latest = pendingVolume;
                        pendingVolume = -1;
                        if (latest < 0) {
                            volumeWriteQueued = false;
                            return;
                        }
                    }
                    AudioManager manager = getContext().getSystemService(AudioManager.class);
                    if (manager != null) manager.setStreamVolume(
                            AudioManager.STREAM_MUSIC, latest, 0);
                }
            }
        };
        /**
         * Polls faster while a slider is dragged and slower when idle.
         */
        private static final long REFRESH_ACTIVE_INTERVAL_MS = 120L;
        private static final long REFRESH_IDLE_INTERVAL_MS = 500L;
        /**
         * Self-rescheduling poll on the main handler that keeps the shown values in step with
         * changes made elsewhere. It skips brightness during any drag and volume during a volume
         * drag, so polling never overwrites the value under the finger. It stops once the window
         * is detached or closing.
         */
        private final Runnable brightnessRefresh = new Runnable() {
            @Override public void run() {
                if (!attached || closing) return;
                if (activeSlider == 0) refreshBrightnessState();
                if (activeSlider != 2) refreshVolumeState();
                invalidate();
                main.postDelayed(this, activeSlider == 0
                        ? REFRESH_IDLE_INTERVAL_MS : REFRESH_ACTIVE_INTERVAL_MS);
            }
        };

        /**
         * Resources come from the package context named here, so R ids resolve against that
         * package's resources. If that context cannot be created, the given context is used.
         */
        private Context moduleResourceContext(Context context) {
            try {
                return context.createPackageContext("com.fiyme.statusbarsizer",
                        Context.CONTEXT_IGNORE_SECURITY);
            } catch (Throwable ignored) {
                return context;
            }
        }

        /**
         * mutate gives each loaded drawable its own state, so setTint here does not alter other
         * users of the same resource. Any failure returns null, which sends drawing to the
         * hand-drawn fallbacks.
         */
        private Drawable loadDrawable(Context context, int id) {
            try { return context.getDrawable(id).mutate(); }
            catch (Throwable ignored) { return null; }
        }

        /**
         * Loads all icons and both Lottie animations synchronously, starts the volume writer
         * thread and allocates the button rects. volumeHandler is bound to the started thread's
         * looper here, so it exists before any touch arrives.
         */
        PanelView(Context context) {
            super(context);
            Context resourceContext = moduleResourceContext(context);
            buttonIcons[0] = loadDrawable(resourceContext, R.drawable.quick_tool_wifi);
            buttonIcons[2] = loadDrawable(resourceContext, R.drawable.quick_tool_bluetooth);
            buttonIcons[3] = loadDrawable(resourceContext, R.drawable.quick_tool_rotate);
            buttonIcons[4] = loadDrawable(resourceContext, R.drawable.quick_tool_screenshot);
            buttonIcons[5] = loadDrawable(resourceContext, R.drawable.quick_tool_lock);
            buttonIcons[6] = loadDrawable(resourceContext, R.drawable.quick_tool_flashlight);
            buttonIcons[7] = loadDrawable(resourceContext, R.drawable.quick_tool_screen_record);
            ringerNormalIcon = loadDrawable(resourceContext, R.drawable.quick_tool_bell);
            ringerVibrateIcon = loadDrawable(resourceContext, R.drawable.quick_tool_vibrate);
            ringerSilentIcon = loadDrawable(resourceContext, R.drawable.quick_tool_mute);
            volumeMediaDrawable = loadDrawable(resourceContext, R.drawable.ic_qs_volume_media);
            volumeMuteDrawable = loadDrawable(resourceContext, R.drawable.ic_qs_volume_media_mute);
            previousMediaDrawable = loadDrawable(resourceContext, R.drawable.quick_tool_previous);
            playMediaDrawable = loadDrawable(resourceContext, R.drawable.quick_tool_play);
            pauseMediaDrawable = loadDrawable(resourceContext, R.drawable.quick_tool_pause);
            nextMediaDrawable = loadDrawable(resourceContext, R.drawable.quick_tool_next);
            // A missing or unparsable asset leaves the ready flag false.
            try {
                LottieComposition brightness = LottieCompositionFactory.fromAssetSync(
                        resourceContext, "brightness.json").getValue();
                if (brightness != null) {
                    brightnessAnimation.setComposition(brightness);
                    brightnessAnimationReady = true;
                }
            } catch (Throwable ignored) {}
            try {
                LottieComposition volume = LottieCompositionFactory.fromAssetSync(
                        resourceContext, "volume.json").getValue();
                if (volume != null) {
                    volumeAnimation.setComposition(volume);
                    volumeAnimationReady = true;
                }
            } catch (Throwable ignored) {}
            volumeThread.start();
            volumeHandler = new Handler(volumeThread.getLooper());
            setFocusable(false);
            // Initial theme comes from the view's own resources; later changes arrive through
            // updateDarkMode.
            darkMode = isNightMode(getResources().getConfiguration());
            setContentDescription("快捷工具，亮度、音量、上一曲、播放暂停、下一曲、增加音量、减小音量、"
                    + "Wi-Fi、铃声模式、蓝牙、旋转、截图、锁屏、手电筒、录屏");
            setElevation(dp(7f));
            updateBackground();
            // Rect objects are allocated once here and only re-set in onDraw.
            for (int i = 0; i < buttons.length; i++) buttons[i] = new RectF();
            for (int i = 0; i < mediaButtons.length; i++) mediaButtons[i] = new RectF();
        }

        @Override protected void onConfigurationChanged(Configuration configuration) {
            super.onConfigurationChanged(configuration); updateDarkMode(configuration);
        }

        /**
         * Rebuilds the background only when the night-mode bit actually flips.
         */
        void updateDarkMode(Configuration configuration) {
            boolean dark = isNightMode(configuration);
            if (darkMode == dark) return;
            darkMode = dark; updateBackground(); invalidate();
        }

        private boolean isNightMode(Configuration configuration) {
            return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
        }

        /**
         * Rounded translucent card with alpha 0x98 on Android 12 and later and 0xF5 before; in
         * dark mode on Android 12+ the fill is 0x982A2C2F. The border is a 1 dp stroke in
         * translucent white or black.
         */
        private void updateBackground() {
            int alpha = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 0x98 : 0xF5;
            int fill = darkMode ? 0x2A2C2F : 0xFFFFFF;
            int border = darkMode ? 0x38FFFFFF : 0x24000000;
            GradientDrawable panel = new GradientDrawable();
            panel.setColor((alpha << 24) | fill);
            panel.setCornerRadius(Math.round(dp(12)));
            panel.setStroke(Math.round(dp(1)), border);
            setBackground(panel);
        }

        /**
         * Places the panel at the gesture's edge, centered on anchorY and kept between status bar
         * + 8 dp and the navigation bar - 8 dp. Example at density 3 with root 2400, panel 657,
         * status bar 100, nav bar 50: maxY = 1693; anchorY 300 gives centeredY = round(-28.5) =
         * -28, clamped up to 124. It is a no-op until attached and laid out.
         */
        void alignToGestureAnchor() {
            if (!attached || root.getHeight() <= 0 || getHeight() <= 0) return;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.gravity = Gravity.TOP | (fromLeft ? Gravity.LEFT : Gravity.RIGHT);
            params.leftMargin = Math.round(dp(8)); params.rightMargin = Math.round(dp(8));
            int maxY = Math.max(statusBarHeight(), root.getHeight()
                    - navigationBarHeight() - getHeight());
            // An anchorY of 0 or less centers the panel in root.
            int centeredY = anchorY > 0 ? Math.round(anchorY - getHeight() / 2f)
                    : (root.getHeight() - getHeight()) / 2;
            // On short screens where maxY - 24 falls below the lower bound, the lower bound wins
            // and the panel sits just under the status bar.
            params.topMargin = Math.max(statusBarHeight() + Math.round(dp(8f)),
                    Math.min(maxY - Math.round(dp(8f)), centeredY));
            setLayoutParams(params);
        }

        /**
         * Grows out of the gesture edge. Pivot x is the near side and pivot y is the anchor
         * clamped into the view. It starts at 8% by 28% scale, 90% alpha and 14 dp toward the
         * edge, then eases to full size over 320 ms. Cancelling first drops any running close
         * animation together with its end action.
         */
        void animateIn() {
            closing = false; animate().cancel();
            setPivotX(fromLeft ? 0f : getWidth());
            setPivotY(Math.max(0f, Math.min(getHeight(), anchorY - getTop())));
            setScaleX(.08f); setScaleY(.28f); setAlpha(.90f);
            setTranslationX(fromLeft ? -dp(14) : dp(14));
            animate().scaleX(1f).scaleY(1f).alpha(1f).translationX(0f)
                    .setDuration(320).setInterpolator(new PathInterpolator(.4f, 0f, .6f, 1f)).start();
        }

        /**
         * Reverse of animateIn over 240 ms. The closing flag makes repeated calls no-ops and stops
         * the refresh loop. The end action stops the blur, removes root, and clears attached and
         * attempted so the next show attaches afresh.
         */
        void animateClose() {
            if (!attached || closing) return; closing = true;
            stopBrightnessRefresh();
            animate().cancel(); setPivotX(fromLeft ? 0f : getWidth());
            setPivotY(Math.max(0f, Math.min(getHeight(), anchorY - getTop())));
            animate().scaleX(.08f).scaleY(.28f).alpha(.90f)
                    .translationX(fromLeft ? -dp(14) : dp(14)).setDuration(240)
                    .setInterpolator(new PathInterpolator(.4f, 0f, .6f, 1f)).withEndAction(() -> {
                        panelBlur.stop();
                        if (attached) {
                            try { windowManager.removeViewImmediate(root); } catch (Throwable ignored) {}
                            attached = false;
                        }
                        attempted = false; closing = false;
                    }).start();
        }

        /**
         * Pulls every displayed state in one pass. It runs on the main thread through the post in
         * show, and again after tool buttons and the auto-brightness toggle.
         */
        void refreshState() {
            refreshBrightnessState();
            AudioManager audioManager = getContext().getSystemService(AudioManager.class);
            if (audioManager != null) ringerMode = audioManager.getRingerMode();
            refreshVolumeState();
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifi = wifiManager != null && wifiManager.isWifiEnabled();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            bluetooth = adapter != null && adapter.isEnabled();
            try {
                // A missing or unreadable setting counts as auto-rotate on.
                rotationAuto = systemInt(Settings.System.ACCELEROMETER_ROTATION, 1) != 0;
            } catch (Throwable ignored) { rotationAuto = true; }
            flashlight = flashlightState(); recording = screenRecordState();
        }

        /**
         * Skipped while the volume slider is dragged or a write is still queued, so a read taken
         * before the write lands cannot snap the slider back. volumeMax is at least 1 because it
         * is used as a divisor.
         */
        private void refreshVolumeState() {
            if (activeSlider == 2 || volumeWriteQueued) return;
            AudioManager audioManager = getContext().getSystemService(AudioManager.class);
            if (audioManager == null) return;
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeMax = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }

        /**
         * Removing before posting keeps only one copy of the loop scheduled.
         */
        void startBrightnessRefresh() {
            main.removeCallbacks(brightnessRefresh);
            main.post(brightnessRefresh);
        }

        void stopBrightnessRefresh() { main.removeCallbacks(brightnessRefresh); }

        /**
         * Prefers the live display brightness when the reflective read works and lies within 0..1.
         * Otherwise it uses the stored setting clamped into range, with 128 as the fallback. It
         * also updates the accessibility description to say whether auto brightness is on.
         */
        private void refreshBrightnessState() {
            refreshBrightnessRange();
            int storedBrightness;
            try {
                storedBrightness = clampBrightness(systemInt(Settings.System.SCREEN_BRIGHTNESS, 128));
            } catch (Throwable ignored) { storedBrightness = clampBrightness(128); }
            float display = currentDisplayBrightness();
            brightness = display >= 0 ? brightnessFromDisplay(display) : storedBrightness;
            brightnessAuto = systemInt(Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings
                    .System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            setContentDescription("快捷工具，亮度、自动亮度" + (brightnessAuto ? "开启" : "关闭")
                    + "、音量、上一曲、播放暂停、下一曲、增加音量、减小音量、"
                    + "Wi-Fi、铃声模式、蓝牙、旋转、截图、锁屏、手电筒、录屏");
        }

        /**
         * Lays out and draws in one pass, in dp: the brightness track spans 13-25 and the volume
         * track 52-64, both from 42 dp to width - 17 dp; the volume card spans 38-116; the tool
         * grid runs from 121 to 10 dp above the bottom. The grid's square size is the smaller of
         * its width and height limits, and the grid is centered both ways. At density 3 and 579 x
         * 657, both limits give 124.5 px and the grid starts 18 px from the left.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            bounds.set(0, 0, getWidth(), getHeight());
            float sliderLeft = dp(42f), sliderRight = getWidth() - dp(17f);
            brightnessTrack.set(sliderLeft, dp(13f), sliderRight, dp(25f));
            volumeTrack.set(sliderLeft, dp(52f), sliderRight, dp(64f));
            brightnessIcon.set(sliderLeft - dp(32f), dp(2f), sliderLeft, dp(34f));
            volumeCard.set(dp(8f), dp(38f), getWidth() - dp(8f), dp(116f));
            drawSlider(canvas, brightnessTrack, brightnessFraction(), 0, brightnessAuto);
            drawVolumeCard(canvas);
            float top = dp(121f), gap = dp(5f);
            float buttonSize = Math.min((getWidth() - dp(12f) - gap * 3f) / 4f,
                    (getHeight() - top - dp(10f) - gap) / 2f);
            float groupWidth = buttonSize * 4f + gap * 3f;
            float left = (getWidth() - groupWidth) / 2f;
            float groupHeight = buttonSize * 2f + gap;
            top += (getHeight() - top - dp(10f) - groupHeight) / 2f;
            for (int i = 0; i < buttons.length; i++) {
                // Buttons fill row by row, four per row, so index 5 lands at row 1, column 1.
                int row = i / 4, column = i % 4;
                float x = left + column * (buttonSize + gap);
                float y = top + row * (buttonSize + gap);
                buttons[i].set(x, y, x + buttonSize, y + buttonSize);
                drawButton(canvas, buttons[i], buttonActive(i), i);
            }
        }

        /**
         * Draws the volume icon and track, then five equal-width media slots across the card below
         * them. Each slot's full rect is kept for hit-testing, while the visible pill is inset by
         * 3 dp and 2 dp. Slot 1 uses a filled style and accent colors; the rest are outlined.
         */
        private void drawVolumeCard(Canvas canvas) {
            drawSliderIcon(canvas, volumeTrack.left - dp(16f), volumeTrack.centerY(), dp(10f), 1, false);
            drawProgressTrack(canvas, volumeTrack, volume / (float) Math.max(1, volumeMax));
            float buttonTop = volumeCard.top + dp(38f);
            float buttonWidth = (volumeCard.width() - dp(8f)) / mediaButtons.length;
            float left = volumeCard.left + dp(4f);
            for (int i = 0; i < mediaButtons.length; i++) {
                float x = left + i * buttonWidth;
                mediaButtons[i].set(x, buttonTop, x + buttonWidth, buttonTop + dp(32f));
                drawRect.set(x + dp(3f), buttonTop + dp(2f),
                        x + buttonWidth - dp(3f), buttonTop + dp(30f));
                boolean play = i == 1;
                paint.setColor(play ? (darkMode ? 0x4277C6C1 : 0x304BA8A4)
                        : (darkMode ? 0x1EFFFFFF : 0x22000000));
                canvas.drawRoundRect(drawRect, dp(14f), dp(14f), paint);
                paint.setColor(play ? (darkMode ? 0xFFA9DED9 : 0xFF2D7D79)
                        : (darkMode ? 0xFFE0E5E7 : 0xFF374249));
                paint.setStyle(play ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1.8f)); paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                drawMediaIcon(canvas, mediaButtons[i].centerX(), mediaButtons[i].centerY(), dp(7.5f), i);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * Draws the full rounded track, then the same rounded rect clipped to the filled width, so
         * the fill keeps the round left end. The fraction is clamped to 0..1; with width 300 and
         * fraction 0.4 the fill ends 120 px from the left, and at 0 nothing is filled.
         */
        private void drawProgressTrack(Canvas canvas, RectF rect, float fraction) {
            fraction = Math.max(0f, Math.min(1f, fraction));
            float radius = rect.height() / 2f;
            paint.setColor(darkMode ? 0x24555D62 : 0x24000000);
            canvas.drawRoundRect(rect, radius, radius, paint);
            float right = rect.left + rect.width() * fraction;
            if (right > rect.left) {
                int save = canvas.save(); canvas.clipRect(rect.left, rect.top, right, rect.bottom);
                paint.setColor(darkMode ? 0xE666C9C3 : 0xE6318F8A);
                canvas.drawRoundRect(rect, radius, radius, paint); canvas.restoreToCount(save);
            }
        }

        /**
         * Slots 0-2 use drawables when they loaded, and slot 1 shows pause while music is playing
         * and play otherwise. Without a drawable, vectors are drawn: skip arrows with a bar for 0
         * and 2, pause bars or a play triangle for 1, and a chevron pointing up for 3 and down for
         * 4, matching volume raise and lower.
         */
        private void drawMediaIcon(Canvas canvas, float cx, float cy, float size, int index) {
            Drawable drawable = index == 0 ? previousMediaDrawable
                    : index == 1 ? (isMusicActive() ? pauseMediaDrawable : playMediaDrawable)
                    : index == 2 ? nextMediaDrawable : null;
            if (drawable != null) {
                drawDrawable(canvas, drawable, cx, cy, dp(22f),
                        darkMode ? 0xFFE0E5E7 : 0xFF374249);
                return;
            }
            drawPath.reset();
            if (index == 0 || index == 2) {
                float direction = index == 0 ? -1f : 1f;
                float x = cx + direction * size * .90f;
                canvas.drawLine(x, cy - size, x, cy + size, paint);
                drawPath.moveTo(cx - direction * size * .70f, cy - size);
                drawPath.lineTo(cx + direction * size * .55f, cy);
                drawPath.lineTo(cx - direction * size * .70f, cy + size);
                drawPath.close(); canvas.drawPath(drawPath, paint);
            } else if (index == 1) {
                AudioManager audioManager = getContext().getSystemService(AudioManager.class);
                if (audioManager != null && audioManager.isMusicActive()) {
                    drawRect.set(cx - size * .55f, cy - size, cx - size * .05f, cy + size);
                    canvas.drawRoundRect(drawRect, dp(1f), dp(1f), paint);
                    drawRect.set(cx + size * .05f, cy - size, cx + size * .55f, cy + size);
                    canvas.drawRoundRect(drawRect, dp(1f), dp(1f), paint);
                } else {
                    drawPath.moveTo(cx - size * .55f, cy - size);
                    drawPath.lineTo(cx + size * .85f, cy);
                    drawPath.lineTo(cx - size * .55f, cy + size);
                    drawPath.close(); canvas.drawPath(drawPath, paint);
                }
            } else {
                // A direction of 1 puts the wings below the tip, giving an upward chevron.
                float direction = index == 3 ? 1f : -1f;
                drawPath.moveTo(cx - size * .75f, cy + direction * size * .45f);
                drawPath.lineTo(cx, cy - direction * size * .45f);
                drawPath.lineTo(cx + size * .75f, cy + direction * size * .45f);
                canvas.drawPath(drawPath, paint);
            }
        }

        private boolean isMusicActive() {
            AudioManager audioManager = getContext().getSystemService(AudioManager.class);
            return audioManager != null && audioManager.isMusicActive();
        }

        private void drawSlider(Canvas c, RectF track, float fraction, int mode) {
            drawSlider(c, track, fraction, mode, false);
        }

        /**
         * Draws a slider's leading icon and then its track; mode 0 is brightness and mode 1 is
         * volume. When auto brightness is on, a small bold "A" is drawn beside the brightness
         * icon.
         */
        private void drawSlider(Canvas c, RectF track, float fraction, int mode, boolean autoBrightness) {
            float iconX = track.left - dp(16);
            int iconColor = darkMode ? 0xFFF2F5F5 : 0xFF3D474D;
            paint.setColor(mode == 0 ? iconColor : autoBrightness
                    ? (darkMode ? 0xFF77C6C1 : 0xFF2E8884)
                    : (darkMode ? 0xFFC5CCCF : 0xFF566169));
            drawSliderIcon(c, iconX, track.centerY(), dp(8f), mode, autoBrightness);
            if (mode == 0 && brightnessAuto) {
                paint.setColor(iconColor);
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                paint.setTextSize(dp(7f));
                c.drawText("A", iconX + dp(6f), track.centerY() + dp(8f), paint);
            }
            drawProgressTrack(c, track, fraction);
        }

        /**
         * Draws a tool button as a rounded square tinted by its active state, then the icon in the
         * matching foreground color. Vector fallbacks are sized at most 18 dp or 32% of the
         * button.
         */
        private void drawButton(Canvas c, RectF rect, boolean active, int index) {
            paint.setColor(active ? (darkMode ? 0x4277C6C1 : 0x304BA8A4)
                    : (darkMode ? 0x18FFFFFF : 0x18000000));
            c.drawRoundRect(rect, dp(8), dp(8), paint);
            paint.setColor(active ? (darkMode ? 0xFFA9DED9 : 0xFF2D7D79)
                    : (darkMode ? 0xFFE2E6E7 : 0xFF3D474D));
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.8f));
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            drawIcon(c, index, rect.centerX(), rect.centerY(),
                    Math.min(dp(18f), rect.width() * .32f), paint.getColor());
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * For volume (mode 1) the icon is the muted drawable at zero volume, else the Lottie
         * animation when loaded, else the static drawable, else drawn bars. For brightness it is
         * the Lottie animation when loaded, else a sun drawn as a circle and eight rays. Each
         * animation is scrubbed so its frame tracks the slider value.
         */
        private void drawSliderIcon(Canvas c, float x, float y, float size, int mode,
                                    boolean autoBrightness) {
            if (mode == 1) {
                Drawable icon = volume <= 0 ? volumeMuteDrawable
                        : volumeAnimationReady ? volumeAnimation : volumeMediaDrawable;
                int tint = darkMode ? 0xFFF2F5F5 : 0xFF4C5961;
                // Color filters on the animation are replaced only when the tint changes, such as
                // on a dark-mode switch, not on every frame.
                if (icon == volumeAnimation && volumeAnimationTint != tint) {
                    volumeAnimation.addValueCallback(new KeyPath("**"),
                            LottieProperty.COLOR_FILTER,
                            new LottieValueCallback<>(new SimpleColorFilter(tint)));
                    volumeAnimationTint = tint;
                }
                if (icon != null) {
                    if (volumeAnimationReady && icon == volumeAnimation) {
                        // Frame = min + round(range * fraction); with frames 0..60 and volume 5 of
                        // 15 this sets frame 20.
                        int min = Math.round(volumeAnimation.getMinFrame());
                        int range = Math.round(volumeAnimation.getMaxFrame()) - min;
                        float fraction = volume / (float) Math.max(1, volumeMax);
                        volumeAnimation.setFrame(min + Math.round(range * Math.max(0f,
                                Math.min(1f, fraction))));
                    }
                    drawSliderDrawable(c, icon, mode, x, y, dp(16f), tint);
                } else {
                    drawVolumeLevelIcon(c, x, y, size, tint);
                }
                return;
            }
            if (brightnessAnimationReady) {
                int tint = darkMode ? 0xFFF2F5F5 : 0xFF3D474D;
                if (brightnessAnimationTint != tint) {
                    brightnessAnimation.addValueCallback(new KeyPath("**"),
                            LottieProperty.COLOR_FILTER,
                            new LottieValueCallback<>(new SimpleColorFilter(tint)));
                    brightnessAnimationTint = tint;
                }
                int min = Math.round(brightnessAnimation.getMinFrame());
                int range = Math.round(brightnessAnimation.getMaxFrame()) - min;
                int frame = min + Math.round(range * Math.max(0f,
                        Math.min(1f, brightnessFraction())));
                brightnessAnimation.setFrame(frame);
                drawSliderDrawable(c, brightnessAnimation, mode, x, y, dp(16f), tint);
                return;
            }
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f));
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            if (mode == 0) {
                c.drawCircle(x, y, size * .42f, paint);
                if (autoBrightness) {
                    paint.setStyle(Paint.Style.FILL);
                    c.drawCircle(x, y, size * .25f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
                // Eight rays at 45-degree steps, running from 68% to 95% of size out from the
                // center.
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI * i / 4;
                    float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                    c.drawLine(x + cos * size * .68f, y + sin * size * .68f,
                            x + cos * size * .95f, y + sin * size * .95f, paint);
                }
            } else {
                drawPath.reset();
                drawPath.moveTo(x - size * .9f, y - size * .28f);
                drawPath.lineTo(x - size * .35f, y - size * .28f);
                drawPath.lineTo(x + size * .25f, y - size * .72f);
                drawPath.lineTo(x + size * .25f, y + size * .72f);
                drawPath.lineTo(x - size * .35f, y + size * .28f);
                drawPath.lineTo(x - size * .9f, y + size * .28f);
                drawPath.close(); c.drawPath(drawPath, paint);
                drawRect.set(x - size * .12f, y - size * .58f, x + size * .95f, y + size * .58f);
                c.drawArc(drawRect, -55, 110, false, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Draws a speaker outline, with a slash when volume is 0 and otherwise one to three arcs.
         * Up to one third of max gives 1 arc, up to two thirds gives 2, and above that gives 3.
         * With a max of 15, volume 5 gives 1 arc, 6 gives 2 and 11 gives 3.
         */
        private void drawVolumeLevelIcon(Canvas c, float x, float y, float size, int color) {
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f)); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND); drawPath.reset();
            drawPath.moveTo(x - size * .90f, y - size * .28f);
            drawPath.lineTo(x - size * .35f, y - size * .28f);
            drawPath.lineTo(x + size * .20f, y - size * .72f);
            drawPath.lineTo(x + size * .20f, y + size * .72f);
            drawPath.lineTo(x - size * .35f, y + size * .28f);
            drawPath.lineTo(x - size * .90f, y + size * .28f);
            drawPath.close(); c.drawPath(drawPath, paint);
            if (volume <= 0) {
                c.drawLine(x + size * .40f, y - size * .48f, x + size * .95f,
                        y + size * .48f, paint);
            } else {
                float fraction = volume / (float) Math.max(1, volumeMax);
                int bars = fraction <= 1/3f ? 1 : fraction <= 2/3f ? 2 : 3;
                for (int i = 0; i < bars; i++) {
                    float radius = size * (.42f + i * .28f);
                    drawRect.set(x - size * .12f, y - radius, x + radius, y + radius);
                    c.drawArc(drawRect, -55, 110, false, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Uses the drawable from buttonDrawable when present, with the ringer icon sized by mode
         * at 21, 18 or 19 dp. Otherwise it draws a vector for the index: Wi-Fi arcs, a speaker
         * with slash, wave lines or arc for the ringer, a Bluetooth rune, a rotate arrow, a
         * screenshot frame with corners, a padlock, a flashlight, and a double circle for index 7.
         */
        private void drawIcon(Canvas c, int index, float x, float y, float s, int color) {
            Drawable drawable = buttonDrawable(index);
            if (drawable != null) {
                float size = index == 1 ? (ringerMode == AudioManager.RINGER_MODE_VIBRATE ? dp(21f)
                        : ringerMode == AudioManager.RINGER_MODE_SILENT ? dp(18f)
                        : dp(19f)) : dp(19f);
                drawButtonDrawable(c, drawable, index, x, y, size, color);
                return;
            }
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            if (index == 0) {
                drawRect.set(x - s, y - s * .70f, x + s, y + s);
                c.drawArc(drawRect, 225, 90, false, paint);
                drawRect.set(x - s * .62f, y - s * .28f, x + s * .62f, y + s * .78f);
                c.drawArc(drawRect, 225, 90, false, paint);
                c.drawCircle(x, y + s * .42f, s * .12f, paint);
            } else if (index == 1) {
                drawPath.reset();
                drawPath.moveTo(x - s * .90f, y - s * .28f);
                drawPath.lineTo(x - s * .30f, y - s * .28f);
                drawPath.lineTo(x + s * .28f, y - s * .74f);
                drawPath.lineTo(x + s * .28f, y + s * .74f);
                drawPath.lineTo(x - s * .30f, y + s * .28f);
                drawPath.lineTo(x - s * .90f, y + s * .28f);
                drawPath.close(); c.drawPath(drawPath, paint);
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    c.drawLine(x - s * .95f, y - s * .95f, x + s * .90f,
                            y + s * .95f, paint);
                } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    c.drawLine(x + s * .55f, y - s * .55f, x + s * .88f,
                            y - s * .35f, paint);
                    c.drawLine(x + s * .55f, y + s * .55f, x + s * .88f,
                            y + s * .35f, paint);
                } else {
                    drawRect.set(x - s * .12f, y - s * .62f, x + s, y + s * .62f);
                    c.drawArc(drawRect, -55, 110, false, paint);
                }
            } else if (index == 2) {
                drawPath.reset();
                drawPath.moveTo(x, y - s); drawPath.lineTo(x, y + s);
                drawPath.moveTo(x, y - s); drawPath.lineTo(x + s * .80f, y - s * .25f);
                drawPath.lineTo(x - s * .65f, y + s * .70f); drawPath.moveTo(x, y + s);
                drawPath.lineTo(x + s * .80f, y + s * .25f); drawPath.lineTo(x - s * .65f, y - s * .70f);
                c.drawPath(drawPath, paint);
            } else if (index == 3) {
                drawRect.set(x - s, y - s, x + s, y + s); c.drawArc(drawRect, 225, 245, false, paint);
                drawPath.reset(); drawPath.moveTo(x - s * .95f, y - s * .05f);
                drawPath.lineTo(x - s * .95f, y - s * .70f); drawPath.lineTo(x - s * .35f, y - s * .38f);
                c.drawPath(drawPath, paint);
            } else if (index == 4) {
                c.drawRect(x - s * .82f, y - s * .66f, x + s * .82f, y + s * .66f, paint);
                c.drawLine(x - s * .5f, y - s * .95f, x - s * .95f, y - s * .95f, paint);
                c.drawLine(x - s * .95f, y - s * .95f, x - s * .95f, y - s * .5f, paint);
                c.drawLine(x + s * .5f, y + s * .95f, x + s * .95f, y + s * .95f, paint);
                c.drawLine(x + s * .95f, y + s * .95f, x + s * .95f, y + s * .5f, paint);
            } else if (index == 5) {
                drawRect.set(x - s * .72f, y - s * .05f, x + s * .72f, y + s * .85f);
                c.drawRoundRect(drawRect, s * .12f, s * .12f, paint);
                drawRect.set(x - s * .48f, y - s * .80f, x + s * .48f, y + s * .25f);
                c.drawArc(drawRect, 180, 180, false, paint);
            } else if (index == 6) {
                drawPath.reset(); drawPath.moveTo(x - s * .48f, y - s * .82f);
                drawPath.lineTo(x + s * .48f, y - s * .82f); drawPath.lineTo(x + s * .34f, y - s * .35f);
                drawPath.lineTo(x + s * .20f, y + s * .80f); drawPath.lineTo(x - s * .20f, y + s * .80f);
                drawPath.lineTo(x - s * .34f, y - s * .35f); drawPath.close(); c.drawPath(drawPath, paint);
                c.drawLine(x - s * .55f, y - s * .35f, x + s * .55f, y - s * .35f, paint);
            } else {
                c.drawCircle(x, y, s * .42f, paint); c.drawCircle(x, y, s * .90f, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * The ringer icon follows ringerMode. Other indices come from buttonIcons and may be null,
         * and out-of-range indices return null.
         */
        private Drawable buttonDrawable(int index) {
            if (index == 1) return ringerMode == AudioManager.RINGER_MODE_SILENT ? ringerSilentIcon
                    : ringerMode == AudioManager.RINGER_MODE_VIBRATE ? ringerVibrateIcon
                    : ringerNormalIcon;
            return index >= 0 && index < buttonIcons.length ? buttonIcons[index] : null;
        }

        /**
         * Fits the drawable into a size-by-size square centered at (cx, cy), keeping its aspect
         * ratio. A 24 x 12 drawable with size 22 gets scale min(0.917, 1.833) and is drawn 22 x
         * 11. A missing intrinsic size is treated as 1.
         */
        private void drawDrawable(Canvas canvas, Drawable drawable, float cx, float cy,
                                  float size, int color) {
            drawable.setTint(color);
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            int width = intrinsicWidth > 0 ? intrinsicWidth : 1;
            int height = intrinsicHeight > 0 ? intrinsicHeight : 1;
            float scale = Math.min(size / width, size / height);
            int scaledWidth = Math.max(1, Math.round(width * scale));
            int scaledHeight = Math.max(1, Math.round(height * scale));
            drawable.setBounds(Math.round(cx - scaledWidth / 2f), Math.round(cy - scaledHeight / 2f),
                    Math.round(cx + scaledWidth / 2f), Math.round(cy + scaledHeight / 2f));
            drawable.draw(canvas);
        }

        /**
         * The min and max fractions give where the visible glyph sits inside the drawable's
         * intrinsic box, for brightness at index 0 and volume otherwise. The glyph box, not the
         * whole drawable, is scaled so its longer side equals size and is centered on (cx, cy).
         * For a 24 x 24 brightness icon and size 48: glyph width 19.6, scale 2.45, drawn 58.8 px
         * wide with its left edge at cx - 29.4.
         */
        private void drawSliderDrawable(Canvas canvas, Drawable drawable, int index,
                                        float cx, float cy, float size, int color) {
            float minX = index == 0 ? 0.0917f : 0.0417f;
            float minY = index == 0 ? 0.1000f : 0.0833f;
            float maxX = index == 0 ? 0.9083f : 1.0000f;
            float maxY = index == 0 ? 0.9083f : 0.9167f;
            // The volume animation gets its color from the Lottie value callback, so setTint is
            // skipped for it.
            if (drawable != volumeAnimation) drawable.setTint(color);
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            float pathWidth = width * (maxX - minX);
            float pathHeight = height * (maxY - minY);
            float scale = size / Math.max(pathWidth, pathHeight);
            float scaledWidth = width * scale;
            float scaledHeight = height * scale;
            float left = cx - (minX + maxX) * .5f * scaledWidth;
            float top = cy - (minY + maxY) * .5f * scaledHeight;
            drawable.setBounds(Math.round(left), Math.round(top),
                    Math.round(left + scaledWidth), Math.round(top + scaledHeight));
            drawable.draw(canvas);
        }

        /**
         * Uses the same glyph-box fitting as drawSliderDrawable with per-button fractions. The
         * ringer entry depends on ringerMode because each ringer icon has its own glyph box. An
         * index outside 0..7 uses the whole drawable.
         */
        private void drawButtonDrawable(Canvas canvas, Drawable drawable, int index,
                                        float cx, float cy, float size, int color) {
            float minX, minY, maxX, maxY;
            if (index == 0) { minX = .1125f; minY = .2000f; maxX = .8750f; maxY = .8000f; }
            else if (index == 1 && ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                minX = .0278f; minY = .1250f; maxX = .9722f; maxY = .8750f;
            } else if (index == 1 && ringerMode == AudioManager.RINGER_MODE_SILENT) {
                minX = .2250f; minY = .1083f; maxX = .7833f; maxY = .8250f;
            } else if (index == 1) {
                minX = .2083f; minY = .1667f; maxX = .7833f; maxY = .8250f;
            } else if (index == 2) { minX = .2000f; minY = .1125f; maxX = .7750f; maxY = .9250f; }
            else if (index == 3) { minX = .1250f; minY = .1667f; maxX = .8750f; maxY = .8333f; }
            else if (index == 4) { minX = .0694f; minY = .0556f; maxX = .9306f; maxY = .9306f; }
            else if (index == 5) { minX = .1667f; minY = .0833f; maxX = .8333f; maxY = .9167f; }
            else if (index == 6) { minX = .2188f; minY = .2071f; maxX = .7813f; maxY = .8000f; }
            else if (index == 7) { minX = .0417f; minY = .1667f; maxX = .9583f; maxY = .8333f; }
            else { minX = 0; minY = 0; maxX = 1; maxY = 1; }
            drawable.setTint(color);
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            float pathWidth = width * (maxX - minX);
            float pathHeight = height * (maxY - minY);
            float scale = size / Math.max(pathWidth, pathHeight);
            float scaledWidth = width * scale;
            float scaledHeight = height * scale;
            float left = cx - (minX + maxX) * .5f * scaledWidth;
            float top = cy - (minY + maxY) * .5f * scaledHeight;
            drawable.setBounds(Math.round(left), Math.round(top),
                    Math.round(left + scaledWidth), Math.round(top + scaledHeight));
            drawable.draw(canvas);
        }

        /**
         * The ringer counts as active unless silent; screenshot and lock (indices 4 and 5) are
         * never shown as active.
         */
        private boolean buttonActive(int index) {
            return index == 0 ? wifi : index == 1 ? ringerMode != AudioManager.RINGER_MODE_SILENT
                    : index == 2 ? bluetooth : index == 3 ? rotationAuto : index == 6 ? flashlight
                    : index == 7 && recording;
        }

        /**
         * ACTION_DOWN picks a drag target. The brightness icon and any area away from both tracks
         * leave activeSlider at 0, while a point within 16 dp of a track starts dragging that
         * track. Taps without a drag are resolved on ACTION_UP in order: icon, media slots, then
         * tool buttons. Every accepted event is consumed, so a tap on the panel never reaches
         * root's hide listener.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Returning false lets a down outside the drawn bounds go on to root, which hides
                // the panel.
                if (!bounds.contains(x, y)) return false;
                if (brightnessIcon.contains(x, y)) activeSlider = 0;
                else if (containsWithInset(brightnessTrack, x, y, dp(16f)))
                    activeSlider = 1;
                else if (containsWithInset(volumeTrack, x, y, dp(16f)))
                    activeSlider = 2;
                else activeSlider = 0;
                // Restarting the loop switches it to the 120 ms interval and drops brightness
                // polling for the drag.
                if (activeSlider != 0) {
                    main.removeCallbacks(brightnessRefresh);
                    main.post(brightnessRefresh);
                    updateSlider(x);
                }
                return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE && activeSlider != 0) {
                updateSlider(x);
                return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                if (activeSlider != 0) {
                    updateSlider(x);
                    // During the drag brightness is only set as temporary, and it is persisted
                    // here; volume was already written on each move.
                    if (activeSlider == 1) commitBrightness();
                    activeSlider = 0; return true;
                }
                if (brightnessIcon.contains(x, y)) { toggleBrightnessAuto(); return true; }
                for (int i = 0; i < mediaButtons.length; i++) {
                    if (mediaButtons[i].contains(x, y)) {
                        executeMediaButton(i); return true;
                    }
                }
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i].contains(x, y)) { executeButton(i); return true; }
                }
            } else if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // A cancelled drag still persists the brightness shown.
                if (activeSlider == 1) commitBrightness();
                activeSlider = 0;
            }
            return true;
        }

        /**
         * Maps x onto the active track's width, clamped to 0..1. With a track starting at 126 px
         * and 400 px wide, x = 326 gives 0.5. That is brightness 1 + round(0.5 * 254) = 128 with
         * the default range, or volume round(0.5 * 15) = 8 for a max of 15.
         */
        private void updateSlider(float x) {
            RectF track = activeSlider == 1 ? brightnessTrack : volumeTrack;
            float fraction = Math.max(0, Math.min(1, (x - track.left) / track.width()));
            if (activeSlider == 1) {
                brightness = brightnessFromFraction(fraction); setTemporaryBrightness();
            } else {
                volume = Math.round(fraction * volumeMax); requestVolumeUpdate(volume);
            }
            invalidate();
        }

        /**
         * Stores the newest value and posts volumeWriter only if one is not already queued, so a
         * fast drag produces at most one queued runnable.
         */
        private void requestVolumeUpdate(int value) {
            synchronized (volumeWriteLock) {
                pendingVolume = value;
                if (volumeWriteQueued) return;
                volumeWriteQueued = true;
            }
            volumeHandler.post(volumeWriter);
        }

        /**
         * Slots 3 and 4 step the media volume and re-read it at once. Slots 0-2 send a media key
         * down/up pair with the same timestamp through AudioManager.
         */
        private void executeMediaButton(int index) {
            performClickHaptic();
            AudioManager audioManager = getContext().getSystemService(AudioManager.class);
            if (audioManager == null) return;
            if (index == 3 || index == 4) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        index == 3 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
                refreshVolumeState(); invalidate();
                return;
            }
            int mediaKey = index == 0 ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
                    : index == 1 ? KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    : KeyEvent.KEYCODE_MEDIA_NEXT;
            long now = SystemClock.uptimeMillis();
            audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, mediaKey, 0));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, mediaKey, 0));
        }

        /**
         * Reads the framework's brightness setting range by resource name. A negative minimum
         * becomes 0, and a maximum at or below the minimum resets both to 1..255.
         */
        private void refreshBrightnessRange() {
            brightnessMin = integerResource("config_screenBrightnessSettingMinimum", 1);
            brightnessMax = integerResource("config_screenBrightnessSettingMaximum", 255);
            if (brightnessMin < 0) brightnessMin = 0;
            if (brightnessMax <= brightnessMin) { brightnessMin = 1; brightnessMax = 255; }
        }

        /**
         * Looks up an integer in the android package by name; an id of 0 means it is absent and
         * yields the fallback.
         */
        private int integerResource(String name, int fallback) {
            int id = getResources().getIdentifier(name, "integer", "android");
            if (id == 0) return fallback;
            try { return getResources().getInteger(id); }
            catch (Throwable ignored) { return fallback; }
        }

        private int clampBrightness(int value) {
            return Math.max(brightnessMin, Math.min(brightnessMax, value));
        }

        /**
         * Position of brightness within min..max, used for the slider fill and the brightness
         * animation frame; with 1..255, a brightness of 128 gives 0.5.
         */
        private float brightnessFraction() {
            return (brightness - brightnessMin) / (float) (brightnessMax - brightnessMin);
        }

        private int brightnessFromFraction(float fraction) {
            return clampBrightness(brightnessMin
                    + Math.round(fraction * (brightnessMax - brightnessMin)));
        }

        /**
         * Brightness as a 0..1 float for DisplayManager, computed against brightnessMax alone: 128
         * of 255 gives about 0.502.
         */
        private float brightnessFloat() {
            return Math.max(0f, Math.min(1f, brightness / (float) brightnessMax));
        }

        /**
         * Inverse of brightnessFloat: 0.5 with a max of 255 gives round(127.5) = 128, which is
         * then clamped.
         */
        private int brightnessFromDisplay(float value) {
            return clampBrightness(Math.round(value * brightnessMax));
        }

        /**
         * Falls back to the default display before the view is attached to one.
         */
        private int displayId() {
            Display display = getDisplay();
            return display == null ? Display.DEFAULT_DISPLAY : display.getDisplayId();
        }

        private DisplayManager displayManager() {
            return (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        }

        /**
         * Reflectively calls DisplayManager.getBrightness(displayId). It returns -1 when that is
         * unavailable, not a Float, or outside 0..1, which tells refreshBrightnessState to use the
         * stored setting.
         */
        private float currentDisplayBrightness() {
            try {
                DisplayManager displayManager = displayManager();
                if (displayManager == null) return -1;
                Method method = displayManager.getClass().getMethod("getBrightness", int.class);
                Object value = method.invoke(displayManager, displayId());
                if (!(value instanceof Float) || (Float) value < 0 || (Float) value > 1) return -1;
                return (Float) value;
            } catch (Throwable ignored) {
                return -1;
            }
        }

        /**
         * Reflectively applies brightnessFloat to the display as a temporary value without saving
         * it; failures are ignored.
         */
        private void setTemporaryBrightness() {
            try {
                DisplayManager displayManager = displayManager();
                if (displayManager == null) return;
                Method method = displayManager.getClass().getMethod("setTemporaryBrightness",
                        int.class, float.class);
                method.invoke(displayManager, displayId(), brightnessFloat());
            } catch (Throwable ignored) {}
        }

        /**
         * Persists the brightness through DisplayManager.setBrightness when that reflective call
         * succeeds, and otherwise by writing the screen brightness setting. The temporary value is
         * then set again to the same level.
         */
        private void commitBrightness() {
            boolean primary = false;
            try {
                DisplayManager displayManager = displayManager();
                if (displayManager != null) {
                    Method method = displayManager.getClass().getMethod("setBrightness",
                            int.class, float.class);
                    method.invoke(displayManager, displayId(), brightnessFloat()); primary = true;
                }
            } catch (Throwable ignored) {}
            if (!primary) putSystemInt(Settings.System.SCREEN_BRIGHTNESS, brightness);
            setTemporaryBrightness();
        }

        /**
         * Flips the local flag first, so the written mode is the opposite of what was shown;
         * refreshState then re-reads the actual mode.
         */
        private void toggleBrightnessAuto() {
            performClickHaptic();
            brightnessAuto = !brightnessAuto;
            putSystemInt(Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessAuto
                    ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                    : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            refreshState(); invalidate();
        }

        /**
         * Hit-test that widens rect by inset on every side, so a 12 dp tall track accepts touches
         * up to 16 dp above or below it.
         */
        private boolean containsWithInset(RectF rect, float x, float y, float inset) {
            return x >= rect.left - inset && x <= rect.right + inset
                    && y >= rect.top - inset && y <= rect.bottom + inset;
        }

        /**
         * Runs the tool at index with haptic feedback. Toggles refresh state at once and again 800
         * ms later, so changes that take effect later show up. Screen record hides and then clicks
         * the tile, lock sleeps the screen and then hides, and screenshot hides and captures 260
         * ms later, after the 240 ms close animation. Any exception is logged with the tool's name
         * and skips the refresh.
         */
        private void executeButton(int index) {
            performClickHaptic();
            try {
                if (index == 0) toggleWifi();
                else if (index == 1) toggleRinger();
                else if (index == 2) toggleBluetooth();
                else if (index == 3) toggleRotation();
                else if (index == 6) toggleFlashlight();
                else if (index == 7) {
                    hide();
                    toggleScreenRecord();
                    return;
                } else if (index == 5) {
                    lockScreen();
                    hide();
                    return;
                }
                else if (index == 4) {
                    hide();
                    // The capture runs later on the main handler, outside the surrounding try, so
                    // it needs its own catch.
                    main.postDelayed(() -> {
                        try { takeScreenshot(); }
                        catch (Throwable error) {
                            AssistantHooks.warn("Quick tool failed: "
                                    + TOOL_DESCRIPTIONS[index], error);
                        }
                    }, 260);
                    return;
                }
            } catch (Throwable error) {
                AssistantHooks.warn("Quick tool failed: " + TOOL_DESCRIPTIONS[index], error);
                return;
            }
            refreshState(); invalidate();
            main.postDelayed(() -> { refreshState(); invalidate(); }, 800);
        }

        private void performClickHaptic() {
            HapticFeedbackUtils.perform(getContext(), this, HapticFeedbackConstants.CONTEXT_CLICK);
        }

        private void toggleWifi() {
            WifiManager manager = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // A false return from setWifiEnabled is turned into an exception so that executeButton
            // logs it.
            if (manager == null || !manager.setWifiEnabled(!manager.isWifiEnabled()))
                throw new IllegalStateException("Wi-Fi control unavailable");
        }

        /**
         * Cycles normal -> vibrate -> silent -> normal based on the current system mode, not the
         * cached ringerMode.
         */
        private void toggleRinger() {
            AudioManager audioManager = getContext().getSystemService(AudioManager.class);
            if (audioManager == null) return;
            int mode = audioManager.getRingerMode();
            audioManager.setRingerMode(mode == AudioManager.RINGER_MODE_NORMAL
                    ? AudioManager.RINGER_MODE_VIBRATE
                    : mode == AudioManager.RINGER_MODE_VIBRATE
                    ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
        }

        /**
         * Prefers the host's BluetoothController, looked up through Dependency.get. If any
         * reflective step fails, it toggles the default adapter directly.
         */
        private void toggleBluetooth() {
            ClassLoader loader = getContext().getClassLoader();
            try {
                Class<?> dependency = Class.forName("com.android.systemui.Dependency", false, loader);
                Class<?> controller = Class.forName(
                        "com.android.systemui.statusbar.policy.BluetoothController", false, loader);
                Object instance = dependency.getMethod("get", Class.class).invoke(null, controller);
                boolean enabled = invokeBoolean(instance, "isBluetoothEnabled");
                controller.getMethod("setBluetoothEnabled", boolean.class).invoke(instance, !enabled);
            } catch (Throwable ignored) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) { if (adapter.isEnabled()) adapter.disable(); else adapter.enable(); }
            }
        }

        /**
         * When auto-rotate is on, it first stores the default display's current rotation as the
         * user rotation and then turns auto-rotate off, so the screen stays in its present
         * orientation. When auto-rotate is off, it only turns it back on.
         */
        private void toggleRotation() {
            if (systemInt(Settings.System.ACCELEROMETER_ROTATION, 1) != 0) {
                DisplayManager displays = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
                Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
                putSystemInt(Settings.System.USER_ROTATION, display == null ? Surface.ROTATION_0 : display.getRotation());
                putSystemInt(Settings.System.ACCELEROMETER_ROTATION, 0);
            } else putSystemInt(Settings.System.ACCELEROMETER_ROTATION, 1);
        }

        /**
         * Prefers the host's FlashlightController. The fallback picks the first camera that
         * reports a flash unit and sets torch mode to the inverse of the cached flashlight flag,
         * updating the flag in the same step. Camera exceptions propagate to executeButton.
         */
        private void toggleFlashlight() throws Exception {
            ClassLoader loader = getContext().getClassLoader();
            try {
                Class<?> dependency = Class.forName("com.android.systemui.Dependency", false, loader);
                Class<?> controller = Class.forName(
                        "com.android.systemui.statusbar.policy.FlashlightController", false, loader);
                Object instance = dependency.getMethod("get", Class.class).invoke(null, controller);
                flashlight = !invokeBoolean(instance, "isEnabled");
                controller.getMethod("setFlashlight", boolean.class).invoke(instance, flashlight);
            } catch (Throwable ignored) {
                CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
                String cameraId = null;
                if (manager != null) {
                    for (String id : manager.getCameraIdList()) {
                        Boolean available = manager.getCameraCharacteristics(id)
                                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (Boolean.TRUE.equals(available)) { cameraId = id; break; }
                    }
                    if (cameraId != null) manager.setTorchMode(cameraId, flashlight = !flashlight);
                }
            }
        }

        /**
         * Reads FlashlightController.isEnabled, falling back to the cached flag.
         */
        private boolean flashlightState() {
            try {
                ClassLoader loader = getContext().getClassLoader();
                Class<?> dependency = Class.forName("com.android.systemui.Dependency", false, loader);
                Class<?> controller = Class.forName(
                        "com.android.systemui.statusbar.policy.FlashlightController", false, loader);
                return invokeBoolean(dependency.getMethod("get", Class.class).invoke(null, controller), "isEnabled");
            } catch (Throwable ignored) { return flashlight; }
        }

        /**
         * Builds ScreenshotHelper with this context and calls takeScreenshot(int, Handler,
         * Consumer) with type argument 1, the main handler and no callback. Consumer is loaded
         * through the class loader only to build the method signature.
         */
        private void takeScreenshot() throws Exception {
            Class<?> helperClass = Class.forName("com.android.internal.util.ScreenshotHelper", false, getContext().getClassLoader());
            Object helper = helperClass.getConstructor(Context.class).newInstance(getContext());
            Class<?> consumer = Class.forName("java.util.function.Consumer", false, getContext().getClassLoader());
            helperClass.getMethod("takeScreenshot", int.class, Handler.class, consumer).invoke(helper, 1, main, null);
        }

        /**
         * Reflectively calls PowerManager.goToSleep with the current uptime.
         */
        private void lockScreen() throws Exception {
            PowerManager powerManager = getContext().getSystemService(PowerManager.class);
            if (powerManager == null) throw new IllegalStateException("Power service unavailable");
            powerManager.getClass().getMethod("goToSleep", long.class)
                    .invoke(powerManager, SystemClock.uptimeMillis());
        }

        /**
         * Clicks the screen-record tile through handleClick with a null Expandable. It throws when
         * no tile can be found, so the failure is logged.
         */
        private void toggleScreenRecord() throws Exception {
            Object tile = getTile("screenrecord", "ScreenRecordTile");
            if (tile == null) throw new IllegalStateException("Screen recording tile unavailable");
            Class<?> expandable = Class.forName("com.android.systemui.animation.Expandable", false, getContext().getClassLoader());
            tile.getClass().getMethod("handleClick", expandable).invoke(tile, new Object[]{null});
        }

        /**
         * Reads the tile's mController field and reports recording if either isRecordingForQS or
         * isRecording returns true; any failure counts as not recording.
         */
        private boolean screenRecordState() {
            try {
                Object recordingController = fieldValue(getTile("screenrecord", "ScreenRecordTile"), "mController");
                if (recordingController == null) return false;
                return invokeBoolean(recordingController, "isRecordingForQS") || invokeBoolean(recordingController, "isRecording");
            } catch (Throwable ignored) { return false; }
        }

        /**
         * A null or non-Boolean result counts as false.
         */
        private boolean invokeBoolean(Object target, String method) throws Exception {
            return Boolean.TRUE.equals(target.getClass().getMethod(method).invoke(target));
        }

        /**
         * Looks first among the host's live tiles by simple class name, then in CREATED_TILES by
         * spec, and only then asks the host to create a tile, initializing and caching it once. It
         * returns null when no host has been seen or any reflective step fails. A tile whose
         * initialize throws is still cached.
         */
        private Object getTile(String spec, String className) {
            Object host = qsHost; if (host == null) return null;
            try {
                Object current = host.getClass().getMethod("getTiles").invoke(host);
                if (current instanceof Collection<?>) {
                    for (Object tile : (Collection<?>) current)
                        if (tile.getClass().getSimpleName().equals(className)) return tile;
                }
                synchronized (CREATED_TILES) {
                    Object cached = CREATED_TILES.get(spec); if (cached != null) return cached;
                    Object tile = host.getClass().getMethod("createTile", String.class).invoke(host, spec);
                    if (tile != null) {
                        try { tile.getClass().getMethod("initialize").invoke(tile); } catch (Throwable ignored) {}
                        CREATED_TILES.put(spec, tile);
                    }
                    return tile;
                }
            } catch (Throwable ignored) { return null; }
        }

        /**
         * Tries a public field first, which includes inherited public ones, then a declared field
         * of the runtime class made accessible; returns null on failure.
         */
        private Object fieldValue(Object target, String name) {
            if (target == null) return null;
            try { return target.getClass().getField(name).get(target); }
            catch (Throwable ignored) {
                try { Field field = target.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(target); }
                catch (Throwable alsoIgnored) { return null; }
            }
        }

        /**
         * Reads a system setting for the current user through the non-public getIntForUser. It
         * falls back to the public getInt for this context's user, and finally to fallback.
         */
        private int systemInt(String key, int fallback) {
            try {
                // -2：UserHandle.USER_CURRENT
                Object value = Settings.System.class.getMethod(
                        "getIntForUser", ContentResolver.class, String.class, int.class, int.class)
                        .invoke(null, getContext().getContentResolver(), key, fallback, -2);
                return value instanceof Integer ? (Integer) value : fallback;
            } catch (Throwable ignored) {
                try { return Settings.System.getInt(getContext().getContentResolver(), key, fallback); }
                catch (Throwable ignoredAgain) { return fallback; }
            }
        }

        /**
         * Writes for the current user through the non-public putIntForUser when available. The
         * public putInt fallback is not caught, so its exception reaches the caller.
         */
        private void putSystemInt(String key, int value) {
            try {
                // -2：UserHandle.USER_CURRENT
                Settings.System.class.getMethod("putIntForUser", ContentResolver.class,
                        String.class, int.class, int.class).invoke(null,
                        getContext().getContentResolver(), key, value, -2);
            } catch (Throwable ignored) {
                Settings.System.putInt(getContext().getContentResolver(), key, value);
            }
        }

        /**
         * Float dp; unlike the outer dp, it does no rounding.
         */
        private float dp(float value) { return value * density; }
        /**
         * System status bar height, or 24 dp when the resource is absent.
         */
        private int statusBarHeight() {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            return id == 0 ? Math.round(dp(24f)) : getResources().getDimensionPixelSize(id);
        }
        /**
         * System navigation bar height, or 24 dp when the resource is absent.
         */
        private int navigationBarHeight() {
            int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            return id == 0 ? Math.round(dp(24f)) : getResources().getDimensionPixelSize(id);
        }
    }

    /**
     * Adapter handed to SideGestureActions: it always reports ready and shows the shared panel.
     */
    private static final class Action implements SideGestureActions.Action {
        private final QuickToolsPanel panel;
        Action(QuickToolsPanel panel) { this.panel = panel; }
        @Override public boolean isReady() { return true; }
        /**
         * Without an anchor, y = 0 centers the panel vertically.
         */
        @Override public void execute(boolean fromLeft, Runnable timeout) { execute(fromLeft, 0f, timeout); }
        @Override public void execute(boolean fromLeft, float anchorY, Runnable timeout) {
            // timeout runs right after show returns; the panel stays up until a touch or a later
            // show changes it.
            panel.show(fromLeft, anchorY); if (timeout != null) timeout.run();
        }
    }
}
