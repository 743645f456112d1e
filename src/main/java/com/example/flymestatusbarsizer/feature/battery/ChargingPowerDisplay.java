/*
 * Shows the live charging power, in watts, as a pill drawn into a status bar view, and animates
 * the pill as its text appears or goes away. One static sampler serves every display: while any
 * display is registered, it holds the battery broadcast receiver and an observer on the bypass
 * setting. Whenever some visible display is on external power or always enabled, it reads current
 * and voltage on a worker thread every 1.5 s, smooths the result and publishes a label to all
 * displays. A display joins the sampler on its first update() while attached and enabled, and
 * leaves on detach or on a disabling update. Each label change resizes the pill through the
 * onSizeChanged callback and invalidates the view.
 */
package com.example.flymestatusbarsizer.feature.battery;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;

import com.example.flymestatusbarsizer.config.ModuleConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class ChargingPowerDisplay implements View.OnAttachStateChangeListener {
  // System setting that reads 1 while bypass charging is active.
  private static final String BYPASS_CHARGING_SETTING = "mz_charger_bypass_status";

  // Battery voltage in microvolts, combined with the current to compute power.
  private static final File BATTERY_VOLTAGE = new File("/sys/class/power_supply/battery/voltage_now");
  /**
   * Static and shared: once the sysfs read fails and the file is not readable, later reads use the
   * broadcast's voltage extra instead.
   */
  private static boolean voltageFileReadable = true;

  private static final long SAMPLE_INTERVAL_MS = 1500L;

  private static final PathInterpolator MORPH_INTERPOLATOR = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
  private static final long MORPH_DURATION_MS = 220L;

  // One sampler shared by every display: the battery state is device-wide, so
  // a single receiver and reader drive all displays.
  private static final PowerSampler SAMPLER = new PowerSampler();

  /**
   * Held weakly so the display does not keep the view alive. Every use checks for null.
   */
  private final WeakReference<View> target;
  private final Context context;
  private final PowerManager power;
  private final Consumer<View> onSizeChanged;
  private final ChargingPowerIconPainter painter = new ChargingPowerIconPainter();
  /**
   * Animates pillFraction between 0 (collapsed) and 1 (full width). The update listener resizes
   * the pill on every frame.
   */
  private final ValueAnimator morphAnimator = new ValueAnimator();

  private final Rect bounds = new Rect();
  /**
   * Measured pill size read by width() and height(). It is empty whenever there is no label to
   * draw.
   */
  private final Rect preferredSize = new Rect();

  /**
   * Runs on every global layout pass, so visibility changes can end a morph and start or stop
   * sampling.
   */
  private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::reconcile;

  /**
   * Non-null exactly while this display is registered with the sampler. It doubles as the
   * observing flag.
   */
  private ViewTreeObserver observer;

  private boolean statusBarVisible = true;

  /**
   * Null hides the pill. An empty string keeps the pill present but collapsed, with no reading.
   * Non-empty text shows it expanded.
   */
  private String label;
  private boolean charging;
  /**
   * The outgoing text, kept so it is still drawn while the pill shrinks. It is cleared once the
   * fraction reaches 0.
   */
  private String fadingLabel;
  private float pillFraction;
  private boolean alwaysEnabled;
  private int fontWeight;
  private float textSizePx;

  public ChargingPowerDisplay(View view, Consumer<View> onSizeChanged) {
    target = new WeakReference<>(view);
    context = view.getContext();
    power = context.getSystemService(PowerManager.class);
    this.onSizeChanged = onSizeChanged;
    morphAnimator.setDuration(MORPH_DURATION_MS);
    morphAnimator.setInterpolator(MORPH_INTERPOLATOR);
    morphAnimator.addUpdateListener(animator -> {
      pillFraction = (float) animator.getAnimatedValue();
      // At the end of a collapse, the faded text is dropped, so activePainterLabel falls back to
      // the current label.
      if (pillFraction == 0f) {
        fadingLabel = null;
      }
      View attached = target.get();
      if (attached != null) {
        updateSizeAndInvalidate(attached);
      }
    });
    // Lets a detach tear down observing and sampler membership.
    view.addOnAttachStateChangeListener(this);
  }

  public void update(boolean enabled, ModuleConfig config) {
    View view = target.get();
    if (!enabled || view == null || !view.isAttachedToWindow()) {
      stopObserving();
      return;
    }
    alwaysEnabled = config.batteryPowerAlwaysEnabled;

    float newSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        config.batteryChargingPowerTextSizeSp,
        view.getResources().getDisplayMetrics()
    );
    // Re-measures only when the font weight or the pixel size actually changes.
    if (fontWeight != config.batteryChargingPowerFontWeight || textSizePx != newSize) {
      fontWeight = config.batteryChargingPowerFontWeight;
      textSizePx = newSize;
      updateSizeAndInvalidate(view);
    }

    // Only the first successful update registers. Later calls just refresh config and state.
    if (observer == null) {
      observer = view.getViewTreeObserver();
      observer.addOnGlobalLayoutListener(layoutListener);
      SAMPLER.add(this);
    }
    // Pushes the sampler's current label right away, so a new display does not wait for the next
    // sample.
    SAMPLER.applyTo(this);
    reconcile();
  }

  public void setStatusBarVisible(boolean visible) {
    statusBarVisible = visible;
    reconcile();
  }

  public boolean isShowing() {
    return label != null;
  }

  public int width() {
    return preferredSize.width();
  }

  public int height() {
    return preferredSize.height();
  }

  public void draw(View view, Canvas canvas, int backgroundColor, int textColor, int chargingColor) {
    bounds.set(0, 0, view.getWidth(), view.getHeight());
    draw(canvas, bounds, backgroundColor, textColor, chargingColor);
  }

  void draw(Canvas canvas, Rect bounds, int backgroundColor, int textColor, int chargingColor) {
    String drawLabel = activePainterLabel();
    if (drawLabel == null) {
      return;
    }
    painter.draw(canvas, bounds, drawLabel, pillFraction, backgroundColor, textSizePx, fontWeight, textColor, chargingColor, charging);
  }

  @Override
  public void onViewAttachedToWindow(View attachedView) {
  }

  @Override
  public void onViewDetachedFromWindow(View detachedView) {
    stopObserving();
  }

  private void stopObserving() {
    if (observer == null) {
      return;
    }
    // A ViewTreeObserver that is no longer alive throws on removal, so the listener is removed
    // only while it is alive.
    if (observer.isAlive()) {
      observer.removeOnGlobalLayoutListener(layoutListener);
    }
    observer = null;
    SAMPLER.remove(this);
    // value is null, so setLabel takes its instant branch and hides the pill without a morph.
    setLabel(null, false);
  }

  // The pill only morphs when the view is genuinely visible — shown in an
  // attached, visible window on an interactive screen. Anything else toggles
  // instantly (and tears down in-flight morph state).
  private boolean isVisible() {
    View view = target.get();
    if (observer == null || !statusBarVisible || view == null || !view.isShown() || view.getWindowVisibility() != View.VISIBLE) {
      return false;
    }
    Display display = view.getDisplay();
    return display != null && display.getState() == Display.STATE_ON && power.isInteractive();
  }

  private void reconcile() {
    if (observer == null) {
      return;
    }
    // ending the animator jumps to its final value, so a hidden view never stays stuck halfway.
    if (morphAnimator.isStarted() && !isVisible()) {
      morphAnimator.end();
    }
    SAMPLER.reconcile();
  }

  private void setPowerLabel(String text, boolean pluggedIn, boolean nowCharging) {
    String value = text == null ? "" : text;
    // A null sampler label becomes the empty string: the pill exists but is collapsed while
    // plugged in or always enabled. Otherwise the label is null and nothing shows.
    setLabel(alwaysEnabled || pluggedIn ? value : null, nowCharging);
  }

  private void setLabel(String value, boolean nowCharging) {
    // Duplicate updates are ignored, so repeated publishes cause no resize or redraw.
    if (Objects.equals(label, value) && charging == nowCharging) {
      return;
    }
    String previous = label;
    label = value;
    charging = nowCharging;

    View view = target.get();
    boolean hadText = previous != null && !previous.isEmpty();
    boolean nowShowing = value != null && !value.isEmpty();
    float targetFraction = nowShowing ? 1f : 0f;
    // A morph happens only when the pill exists before and after, the view is visible, and text
    // appears or disappears. For example, "" to "5.2W" grows from the current fraction to 1, and
    // "5.2W" to "" shrinks while still drawing "5.2W". Changing from "5.2W" to "5.3W" falls
    // through to a plain resize.
    if (value != null && previous != null && isVisible()) {
      if (hadText != nowShowing) {
        morphAnimator.cancel();
        fadingLabel = nowShowing ? null : previous;
        morphAnimator.setFloatValues(pillFraction, targetFraction);
        morphAnimator.start();
        // Returning skips the immediate resize, because the animator's update listener resizes on
        // each frame.
        return;
      }
    } else {
      // Any other case snaps straight to the target fraction and drops any fading text.
      morphAnimator.cancel();
      fadingLabel = null;
      pillFraction = targetFraction;
    }
    if (view != null) {
      updateSizeAndInvalidate(view);
    }
  }

  private String activePainterLabel() {
    return fadingLabel != null ? fadingLabel : label;
  }

  private void updateSizeAndInvalidate(View view) {
    int oldWidth = width();
    int oldHeight = height();
    String drawLabel = activePainterLabel();
    if (drawLabel == null) {
      preferredSize.setEmpty();
    } else {
      painter.measure(drawLabel, pillFraction, textSizePx, fontWeight, preferredSize);
    }
    // Layout is notified only on a real size change, but the view is always redrawn because the
    // text may differ.
    if (oldWidth != width() || oldHeight != height()) {
      onSizeChanged.accept(view);
    }
    view.invalidate();
  }

  /** Battery intent extras, with defaults when no intent is available. */
  private static int plugType(Intent intent) {
    // A plug type of 0 means unplugged. A missing intent reads as unplugged with unknown status.
    return intent == null ? 0 : intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
  }

  private static int batteryStatus(Intent intent) {
    return intent == null ? BatteryManager.BATTERY_STATUS_UNKNOWN : intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
  }

  private static boolean isPluggedIn(Intent intent) {
    return plugType(intent) != 0;
  }

  // Plugged in alone is not charging; the status must also report charging.
  private static boolean isCharging(Intent intent) {
    return plugType(intent) != 0 && batteryStatus(intent) == BatteryManager.BATTERY_STATUS_CHARGING;
  }

  /**
   * Reads the current plug and charging state from the sticky battery
   * broadcast. Null when no battery broadcast is available.
   */
  public static BatteryState readBatteryState(Context context) {
    // Registering a null receiver just returns the current sticky battery intent without
    // subscribing.
    Intent intent =
        context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (intent == null) {
      return null;
    }
    return new BatteryState(plugType(intent) != 0, isCharging(intent));
  }

  public record BatteryState(boolean pluggedIn, boolean charging) {
  }

  /**
   * Its state is read and written on the main looper: the receiver, the observer's handler and the
   * posted callbacks all run there. Only readPower runs on the worker.
   */
  private static final class PowerSampler {
    private final Set<ChargingPowerDisplay> displays = new HashSet<>();
    private final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
    private final Executor worker = Executors.newSingleThreadExecutor();
    private final Runnable sample = this::sample;

    private Context context;
    private BatteryManager battery;
    private android.content.Intent batteryState;
    private boolean onExternalPower;
    private boolean bypassCharging;
    /**
     * NaN means there is no current reading. The next sample then starts fresh instead of
     * averaging.
     */
    private double watts = Double.NaN;
    private String label;
    private boolean sampling;
    /**
     * Increased each time sampling stops. A worker result tagged with an older generation is
     * discarded in acceptSample.
     */
    private int generation;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context eventContext, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
          // The sticky registration delivers the current value once — already
          // read in add().
          if (isInitialStickyBroadcast()) {
            return;
          }
          Intent previous = batteryState;
          batteryState = intent;
          int oldPlug = plugType(previous);
          int newPlug = plugType(intent);
          // A plug change resets power, clearing the label and recomputing external power. A
          // change in status alone keeps the label but republishes it with the new charging flag.
          if (oldPlug != newPlug) {
            resetPower();
          } else if (batteryStatus(previous) != batteryStatus(intent)) {
            // Plug type is unchanged but the charging status moved: restart
            // sampling and republish the current label with the new state.
            stopSampling();
            publish(label);
          }
        }
        // Screen on and off are also delivered here. isVisible depends on interactivity, so each
        // broadcast re-evaluates sampling.
        reconcile();
      }
    };

    private final ContentObserver bypassObserver = new ContentObserver(main) {
      @Override
      public void onChange(boolean selfChange) {
        // context is null once the last display has left, and readBypassCharging needs it.
        if (context == null) {
          return;
        }
        boolean newBypass = readBypassCharging();
        if (newBypass != bypassCharging) {
          bypassCharging = newBypass;
          resetPower();
          reconcile();
        }
      }
    };

    void add(ChargingPowerDisplay display) {
      // The first display's context is used for all registrations until the set is empty again.
      if (displays.isEmpty()) {
        context = display.context;
        battery = context.getSystemService(BatteryManager.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The return value is the current sticky battery intent, used as the initial state. Its
        // sticky redelivery to the receiver is skipped.
        batteryState = context.registerReceiver(receiver, filter);
        context.getContentResolver().registerContentObserver(
            Settings.System.getUriFor(BYPASS_CHARGING_SETTING), false, bypassObserver);
        bypassCharging = readBypassCharging();
        onExternalPower = !bypassCharging && isPluggedIn(batteryState);
      }
      displays.add(display);
    }

    void remove(ChargingPowerDisplay display) {
      displays.remove(display);
      // Only the last removal unregisters and clears the shared state. Earlier removals just
      // shrink the set.
      if (displays.isEmpty()) {
        // Last display gone: unregister and drop the shared state.
        context.unregisterReceiver(receiver);
        context.getContentResolver().unregisterContentObserver(bypassObserver);
        context = null;
        battery = null;
        batteryState = null;
        label = null;
        onExternalPower = false;
      }
      // Reconciling here stops sampling when no remaining display needs it.
      reconcile();
    }

    private boolean readBypassCharging() {
      return Settings.System.getInt(context.getContentResolver(), BYPASS_CHARGING_SETTING, 0) == 1;
    }

    /** Connection state changed: stop sampling, clear readings, arm fresh. */
    private void resetPower() {
      stopSampling();
      // External power counts only when plugged in without bypass charging.
      onExternalPower = !bypassCharging && isPluggedIn(batteryState);
      publish(null);
    }

    /** Screen on/off or view visibility changed: start or stop sampling. */
    void reconcile() {
      if (!hasSamplingDisplays()) {
        stopSampling();
        return;
      }
      // The sampling flag keeps one sample chain alive. Later passes do not post a duplicate
      // runnable.
      if (!sampling) {
        sampling = true;
        main.post(sample);
      }
    }

    private boolean hasSamplingDisplays() {
      // Sample while a visible display is on external power or always enabled.
      if (batteryState == null || bypassCharging) {
        return false;
      }
      for (ChargingPowerDisplay display : displays) {
        if ((onExternalPower || display.alwaysEnabled) && display.isVisible()) {
          return true;
        }
      }
      return false;
    }

    private void stopSampling() {
      // The reading is cleared even when sampling is already off, so a restart never averages with
      // a stale value.
      watts = Double.NaN;
      if (!sampling) {
        return;
      }
      sampling = false;
      generation++;
      // Removes the pending runnable. The generation bump covers a read already running on the
      // worker.
      main.removeCallbacks(sample);
    }

    private void sample() {
      if (!hasSamplingDisplays()) {
        stopSampling();
        return;
      }
      // The fields are captured on the main thread, because remove() may clear them before the
      // worker runs.
      int sampleGeneration = generation;
      BatteryManager manager = battery;
      android.content.Intent intent = batteryState;

      // Sysfs/binder reads stay off the UI thread; the generation guard drops
      // any read that finishes after sampling stopped.
      worker.execute(() -> {
        double read = readPower(manager, intent);
        main.post(() -> acceptSample(sampleGeneration, read));
      });
    }

    private void acceptSample(int sampleGeneration, double watts) {
      if (sampleGeneration != generation) {
        return;
      }
      if (!hasSamplingDisplays()) {
        stopSampling();
        return;
      }
      if (!Double.isNaN(watts) && !Double.isNaN(this.watts)) {
        // Each new value is averaged with the stored average, which gives an exponential moving
        // average with weight 1/2. For example, stored 10.0 and a new 12.0 give 11.0.
        watts = (this.watts + watts) / 2.0;
      }
      this.watts = watts;
      String label = null;
      if (!Double.isNaN(this.watts)) {
        // The absolute value is rounded to one decimal. For example, -4.56 becomes "4.6W". At 100
        // W and above no decimal is shown, so 123.4 becomes "123W". Locale.ROOT keeps '.' as the
        // separator.
        watts = Math.round(Math.abs(this.watts) * 10.0) / 10.0;
        label = watts < 100.0
            ? String.format(Locale.ROOT, "%.1fW", watts)
            : String.format(Locale.ROOT, "%.0fW", watts);
      }
      publish(label);
      // The chain reschedules itself here and continues until stopSampling removes it or the
      // generation changes.
      main.postDelayed(sample, SAMPLE_INTERVAL_MS);
    }

    private void publish(String newLabel) {
      label = newLabel;
      for (ChargingPowerDisplay display : displays) {
        applyTo(display);
      }
    }

    void applyTo(ChargingPowerDisplay display) {
      // The charging flag needs both external power and a charging status, so bypass or a full
      // battery reports false.
      display.setPowerLabel(label, onExternalPower, onExternalPower && isCharging(batteryState));
    }

    private static double readPower(BatteryManager battery, android.content.Intent intent) {
      try {
        long current = battery.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        // BatteryManager returns Long.MIN_VALUE when the property is unsupported.
        if (current == Long.MIN_VALUE) {
          return Double.NaN;
        }
        long voltage = readVoltage(intent);
        if (voltage <= 0L) {
          return Double.NaN;
        }
        // Microamps times microvolts over 10^12 gives watts. For example, 2,000,000 µA times
        // 4,000,000 µV is 8 W. The sign is kept here and dropped when the label is formatted.
        return current * (voltage / 1_000_000_000_000.0);
      } catch (RuntimeException ignored) {
        // A failed read yields no sample.
        return Double.NaN;
      }
    }

    private static long readVoltage(android.content.Intent intent) {
      if (voltageFileReadable) {
        try (BufferedReader reader = new BufferedReader(new FileReader(BATTERY_VOLTAGE))) {
          // An empty file makes readLine return null, and parseLong then throws
          // NumberFormatException, which is caught below.
          long microvolts = Long.parseLong(reader.readLine());
          if (microvolts > 0L) {
            return microvolts;
          }
        } catch (IOException | NumberFormatException ignored) {
          // Stop trying the file once it can no longer be read.
          voltageFileReadable = BATTERY_VOLTAGE.canRead();
        }
      }
      // The broadcast reports millivolts, so multiplying by 1000 gives microvolts. A missing extra
      // gives -1000, which readPower rejects.
      return intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) * 1_000L;
    }
  }
}
