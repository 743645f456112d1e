/*
 * Parses and validates one battery icon pack from JSON. A pack has a required shell and fill layer
 * plus optional background, charging and quick-charging layers, all vector XML that must share the
 * shell's viewport. While parsing, it derives the bounding boxes used for layout and the text
 * offset, size, outline and opacity. Version 1 packs are converted on the way in, and json keeps a
 * version 2 form without the derived fields, which is what the library stores. Any invalid input
 * ends in an IllegalArgumentException carrying a message for the user.
 */
package com.example.flymestatusbarsizer.feature.battery;

import android.graphics.RectF;

import com.example.flymestatusbarsizer.feature.statusbar.RingerVectorXml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 电池图标包的外壳、电芯填充层、背景和充电层。 */
public final class BatteryIconPack {

    public enum Direction { LEFT_TO_RIGHT, RIGHT_TO_LEFT, BOTTOM_TO_TOP, TOP_TO_BOTTOM }

    public final String name;

    public final RingerVectorXml shell;

    public final RingerVectorXml fill;

    public final RingerVectorXml background;

    /**
     * Null when the pack has no charging layer.
     */
    public final RingerVectorXml charging;

    /**
     * Falls back to charging when no quick-charging layer is given, so it is null only when both
     * layers are absent.
     */
    public final RingerVectorXml quickCharging;

    /**
     * Horizontally, the union of fill, background and shell; its top and bottom are copied from
     * visualBounds.
     */
    public final RectF bodyBounds;
    /**
     * bodyBounds extended by the charging and quick-charging layers.
     */
    public final RectF visualBounds;
    public final RectF fillBounds;
    public final float textOffsetX;
    public final float textOffsetY;
    public final Direction direction;
    public final float textSize;
    public final float textOutline;
    public final float textAlpha;
    public final float width;
    public final float height;
    /**
     * Normalised version 2 JSON, which BatteryIconLibrary.encode writes back.
     */
    public final String json;

    private BatteryIconPack(final JSONObject root) throws JSONException {
        final int version = root.getInt("version");
        if (version != 1 && version != 2) {
            throw new IllegalArgumentException(
                    "无法识别此电池图标包版本，请重新导出或选择兼容的图标包。");
        }
        name = root.getString("name").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("请输入图标包名称");
        // The shell must be parsed first, because width and height come from it and vector()
        // compares every other layer against those fields.
        shell = RingerVectorXml.parse(root.getString("shellXml"));
        width = shell.getViewportWidth();
        height = shell.getViewportHeight();
        fill = vector(root, "fillXml", true);
        background = vector(root, "backgroundXml", false);
        charging = vector(root, "chargingXml", false);
        final RingerVectorXml quick = vector(root, "quickChargingXml", false);
        quickCharging = quick != null ? quick : charging;
        fillBounds = new RectF();
        // An empty fill is rejected, since version 1 text offsets are measured from the centre of
        // fillBounds.
        fill.unionDrawingBounds(fillBounds);
        if (fillBounds.isEmpty()) {
            throw new IllegalArgumentException(
                    "电芯图层没有可见图形。请检查是否包含路径，并确认图形位于画布范围内。");
        }
        bodyBounds = new RectF(fillBounds);
        if (background != null) background.unionDrawingBounds(bodyBounds);
        shell.unionDrawingBounds(bodyBounds);
        visualBounds = new RectF(bodyBounds);
        if (charging != null) charging.unionDrawingBounds(visualBounds);
        // Uses quick, the layer actually given, since quickCharging may only repeat charging.
        if (quick != null) quick.unionDrawingBounds(visualBounds);
        // Giving bodyBounds the vertical extent of visualBounds means the two boxes differ only in
        // width, so switching between them in layoutBounds keeps the same height.
        bodyBounds.top = visualBounds.top;
        bodyBounds.bottom = visualBounds.bottom;
        if (version == 1) {
            final JSONArray text = root.getJSONArray("textBounds");
            if (text.length() != 4) {
                throw new IllegalArgumentException("旧版图标包的数字区域数据不完整，请重新导出该图标包。");
            }
            final float[] values = new float[4];
            for (int index = 0; index < values.length; index++) {
                values[index] = (float) text.getDouble(index);
                if (!Float.isFinite(values[index])) {
                    throw new IllegalArgumentException("旧版图标包的数字区域坐标无效，请重新导出该图标包。");
                }
            }
            final RectF area = new RectF(values[0], values[1], values[2], values[3]);
            if (area.isEmpty() || area.left < 0 || area.top < 0
                    || area.right > width || area.bottom > height) {
                throw new IllegalArgumentException(
                        "旧版图标包的数字显示区域必须位于画布内，且宽度和高度都大于 0。");
            }
            // A version 1 text rectangle becomes the offset between its centre and the fill
            // centre. For example, an area of (10,5,50,45) and fill bounds of (0,0,80,50) give
            // centres (30,25) and (40,25), so the offsets are (-10,0).
            textOffsetX = area.centerX() - fillBounds.centerX();
            textOffsetY = area.centerY() - fillBounds.centerY();
        } else {
            // Missing offsets default to 0, and NaN or infinite values are rejected just below.
            textOffsetX = root.has("textOffsetX") ? (float) root.getDouble("textOffsetX") : 0;
            textOffsetY = root.has("textOffsetY") ? (float) root.getDouble("textOffsetY") : 0;
            if (!Float.isFinite(textOffsetX) || !Float.isFinite(textOffsetY)) {
                throw new IllegalArgumentException("数字水平和垂直偏移必须填写有效数字。");
            }
        }
        direction = switch (root.getString("fillDirection")) {
            case "left_to_right" -> Direction.LEFT_TO_RIGHT;
            case "right_to_left" -> Direction.RIGHT_TO_LEFT;
            case "bottom_to_top" -> Direction.BOTTOM_TO_TOP;
            case "top_to_bottom" -> Direction.TOP_TO_BOTTOM;
            default -> throw new IllegalArgumentException(
                    "电量填充方向无法识别，请重新选择填充方向。");
        };
        textSize = positive(root, "textSize");
        // Outline defaults to 0 and opacity to 1 when absent.
        textOutline = (float) root.optDouble("textOutline", 0);
        textAlpha = (float) root.optDouble("textAlpha", 1);
        if (!Float.isFinite(textOutline) || textOutline < 0) {
            throw new IllegalArgumentException("数字描边宽度不能小于 0。");
        }
        if (!Float.isFinite(textAlpha) || textAlpha < 0 || textAlpha > 1) {
            throw new IllegalArgumentException("数字透明度需填写 0 到 1 之间的数值。");
        }
        // Drops the version 1 textBounds and stored geometry that this class derives itself, then
        // writes the computed offsets under version 2. Parsing json again therefore gives the same
        // pack. The passed-in root is modified in place.
        root.remove("width");
        root.remove("height");
        root.remove("visualBounds");
        root.remove("fillBounds");
        root.remove("textBounds");
        json = root.put("version", 2)
                .put("textOffsetX", textOffsetX)
                .put("textOffsetY", textOffsetY)
                .toString();
    }

    public RectF layoutBounds(final boolean charging) {
        // quickCharging is non-null whenever either charging layer exists, so this returns
        // visualBounds while charging exactly when the pack has a charging layer.
        return charging && (this.charging != null || quickCharging != null)
                ? visualBounds : bodyBounds;
    }

    public static BatteryIconPack parse(final String json) {
        try {
            // JSON syntax errors and missing required keys arrive as JSONException and are
            // rewrapped, so callers see only IllegalArgumentException.
            return new BatteryIconPack(new JSONObject(json));
        } catch (final JSONException exception) {
            throw new IllegalArgumentException(
                    "图标包 JSON 格式错误：" + exception.getMessage(), exception);
        }
    }

    private static float positive(final JSONObject root, final String key) throws JSONException {
        final float value = (float) root.getDouble(key);
        // Rejects zero, negatives, NaN and infinities. Only textSize is given a readable label in
        // the message.
        if (!Float.isFinite(value) || value <= 0) {
            final String label = key.equals("textSize") ? "数字字号" : key;
            throw new IllegalArgumentException(label + "需填写大于 0 的数值。");
        }
        return value;
    }

    private RingerVectorXml vector(
            final JSONObject root, final String key, final boolean required)
            throws JSONException {
        // A missing required layer throws JSONException from getString, while an optional layer
        // that is absent or blank yields null.
        final String xml = required ? root.getString(key) : root.optString(key, "");
        if (!required && xml.isBlank()) return null;
        final RingerVectorXml parsed = RingerVectorXml.parse(xml);
        // Canvas sizes are compared exactly, so a fill with viewportWidth 151 against a shell of
        // 150 is rejected.
        if (parsed.getViewportWidth() != width || parsed.getViewportHeight() != height) {
            final String layer = switch (key) {
                case "fillXml" -> "电芯";
                case "backgroundXml" -> "空电量背景";
                case "chargingXml" -> "充电";
                case "quickChargingXml" -> "快充";
                default -> key;
            };
            throw new IllegalArgumentException(layer + "图层的画布尺寸与外壳图层不一致。"
                    + "所有图层的 viewportWidth 和 viewportHeight 都必须与外壳图层相同。"
                    + "若要加宽图形，请保留画布数值并横向缩放图形；若要修改画布，请同步修改所有图层。");
        }
        return parsed;
    }
}
