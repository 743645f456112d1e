/*
 * Builds settings rows that show an integer color as a tappable hex swatch, plus a dialog for
 * editing that color. The dialog keeps a text field, a palette view and three RGB sliders in step.
 * The text field is the hub: palette picks and slider drags write hex into it, and its watcher
 * parses the text and pushes the color back to the preview, palette and sliders. Applying a color
 * or restoring the default saves the value under the key, then repaints the row's swatch.
 */
package com.example.flymestatusbarsizer.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.config.SettingsStore;

import java.util.Locale;

/** Hex/RGB color editor for integer color settings. */
public final class ColorPreferenceEditor {
  /**
   * Host activity that supplies sizing, theming, click and dialog helpers, and settings storage.
   */
  private final MainActivity activity;

  public ColorPreferenceEditor(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Adds one label-and-swatch row to parent. The swatch starts at the stored color, and tapping it
   * opens the editor dialog with the same key and default.
   */
  public void addColor(LinearLayout parent, String title, String key, int defaultValue) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, activity.dp(4), 0, activity.dp(4));
    TextView label = new TextView(activity);
    label.setText(title);
    label.setTextSize(16f);
    label.setTextColor(activity.textColor());
    row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView swatch = new TextView(activity);
    swatch.setTextSize(14f);
    swatch.setGravity(Gravity.CENTER);
    swatch.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
    swatch.setMinHeight(activity.dp(44));
    swatch.setContentDescription(title + "颜色，点击修改");
    updateSwatch(swatch, readColor(key, defaultValue));
    row.addView(swatch);
    activity.setTapClickListener(swatch, ignored -> showColorDialog(title, key, defaultValue, swatch));
    parent.addView(row);
  }

  private void showColorDialog(String title, String key, int defaultValue, TextView swatch) {
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
    TextView preview = new TextView(activity);
    preview.setGravity(Gravity.CENTER);
    content.addView(preview, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44)));
    EditText input = new EditText(activity);
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    input.setHint("#RRGGBB，例如 #088BFF");
    input.setContentDescription("十六进制颜色");
    content.addView(input);
    // Held in a one-element array that the text watcher and both button listeners read.
    final ColorPaletteView[] palette = new ColorPaletteView[1];
    palette[0] = new ColorPaletteView(activity, rgb -> input.setText(hex(rgb)));
    // Index 0 puts the palette above the preview and input, even though it is created after them.
    content.addView(palette[0], 0);
    SeekBar[] sliders = new SeekBar[3];
    String[] names = {"红", "绿", "蓝"};
    for (int i = 0; i < 3; i++) {
      LinearLayout sliderRow = new LinearLayout(activity);
      sliderRow.setGravity(Gravity.CENTER_VERTICAL);
      TextView channel = new TextView(activity);
      channel.setText(names[i]);
      channel.setTextSize(15f);
      channel.setTextColor(activity.textColor());
      sliderRow.addView(channel, new LinearLayout.LayoutParams(
          activity.dp(42), ViewGroup.LayoutParams.WRAP_CONTENT));
      SeekBar slider = new SeekBar(activity);
      // 255 is the range of one 8-bit color channel.
      slider.setMax(255);
      slider.setContentDescription(names[i] + "色分量");
      activity.styleSeekBar(slider);
      sliders[i] = slider;
      sliderRow.addView(slider, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(40)));
      slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar ignored, int progress, boolean fromUser) {
          // Only user drags rebuild the hex. The watcher's own setProgress calls arrive with
          // fromUser false, so sliders and text do not keep re-triggering each other.
          if (fromUser) {
            input.setText(hex(Color.rgb(
                sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress())));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar ignored) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar ignored) {
        }
      });
      content.addView(sliderRow);
    }
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit. For a partial or invalid value, the preview and sliders keep the
        // last valid color and the palette's current color is cleared; no error shows until Apply.
        try {
          int color = parseColor(s.toString());
          input.setError(null);
          updateSwatch(preview, color);
          palette[0].setCurrentColor(color);
          sliders[0].setProgress(Color.red(color));
          sliders[1].setProgress(Color.green(color));
          sliders[2].setProgress(Color.blue(color));
        } catch (IllegalArgumentException ignored) {
          palette[0].setCurrentColor(null);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });
    // Setting the text after the watcher is attached fires it once, so the preview, palette and
    // sliders start at the stored color.
    input.setText(hex(readColor(key, defaultValue)));
    ScrollView colorScroll = new ScrollView(activity);
    colorScroll.addView(content);
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(title + "颜色")
        .setMessage("输入色值或拖动红、绿、蓝滑块。支持六位十六进制颜色。")
        .setView(colorScroll)
        .setNegativeButton("取消", null)
        .setNeutralButton("恢复默认", (ignored, which) -> {
          // Restoring the default saves at once, without passing through the text field.
          palette[0].recordApplied(defaultValue);
          putColor(key, defaultValue);
          updateSwatch(swatch, defaultValue);
        })
        .setPositiveButton("应用", null)
        .create();
    dialog.show();
    activity.styleDialog(dialog);
    activity.attachDialogButtonHaptics(dialog);
    // getButton only returns the button after dialog.show(). Only text that parses is recorded,
    // saved and shown on the swatch before the dialog is dismissed.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
      try {
        int color = parseColor(input.getText().toString());
        palette[0].recordApplied(color);
        putColor(key, color);
        updateSwatch(swatch, color);
        dialog.dismiss();
      } catch (IllegalArgumentException exception) {
        input.setError("请输入六位十六进制颜色，例如 #088BFF");
      }
    });
  }

  private void updateSwatch(TextView swatch, int color) {
    // Forces full alpha, so any stored alpha is ignored for display; the label shows RGB only.
    int opaque = color | 0xff000000;
    swatch.setText(hex(opaque));
    swatch.setBackground(
        activity.outlinedRect(opaque, activity.strokeColor(), 1, 12));
    // Weighted brightness from 0 to 255. For example, #088BFF gives 8*0.299 + 139*0.587 +
    // 255*0.114 ≈ 113.1, which is at most 150, so the text is white.
    double luminance = (Color.red(opaque) * 0.299)
        + (Color.green(opaque) * 0.587) + (Color.blue(opaque) * 0.114);
    swatch.setTextColor(luminance > 150 ? Color.BLACK : Color.WHITE);
  }

  private int readColor(String key, int defaultValue) {
    // Keys with this prefix read from the activity's assistant gesture zone draft instead of
    // prefs. putColor applies the same test, so reads and writes stay paired.
    if (key.startsWith("assistant_gesture_zone_")) {
      return activity.readAssistantGestureZoneDraft(key, defaultValue);
    }
    return SettingsStore.readInt(activity.prefs(), key, defaultValue);
  }

  private void putColor(String key, int value) {
    if (key.startsWith("assistant_gesture_zone_")) {
      activity.putAssistantGestureZoneDraft(key, value);
    } else {
      activity.putIntSetting(key, value);
    }
  }

  /**
   * Accepts exactly six hex digits, with an optional leading '#' and surrounding whitespace;
   * three- or eight-digit forms throw. For example, " #088bff " gives 0xFF088BFF.
   */
  private static int parseColor(String value) {
    String normalized = value.trim();
    if (normalized.startsWith("#")) normalized = normalized.substring(1);
    if (!normalized.matches("[0-9a-fA-F]{6}")) {
      throw new IllegalArgumentException("Invalid RGB");
    }
    return 0xff000000 | Integer.parseInt(normalized, 16);
  }

  /**
   * Drops alpha and zero-pads to six uppercase digits, so 0xFF00000A becomes #00000A. Locale.US
   * keeps the digits ASCII.
   */
  private static String hex(int color) {
    return String.format(Locale.US, "#%06X", color & 0xffffff);
  }
}
