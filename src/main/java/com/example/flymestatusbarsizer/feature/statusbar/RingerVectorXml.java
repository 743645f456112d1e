/*
 * Parses a restricted vector XML string into a cached, read-only tree of groups, clip paths and
 * shapes, and renders or measures that tree. XML that uses resource references, theme attributes,
 * animated-vector or aapt inline attributes is only lightly checked and is kept as text for the
 * platform Compat loaders. parse fills an LRU cache keyed by package name plus XML text.
 * unionDrawingBounds and iconDrawingBounds measure the painted area, and drawRaw paints in
 * viewport units. newDrawable wraps the tree in a VectorIcon, or the Compat drawable in a
 * NativeIcon; both share the Node interface's recursive draw and outline.
 */
package com.example.flymestatusbarsizer.feature.statusbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.util.Xml;

import androidx.annotation.Nullable;
import androidx.core.graphics.PathParser;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** 受限 vector XML 的只读模型。 */
public final class RingerVectorXml {
    /**
     * Every public method first checks whether this is null; when it is, width and height are 24,
     * alpha is 1, and only xml carries content.
     */
    private final Group root; // 交给原生 Compat 解析时为 null
    /**
     * Viewport units from viewportWidth, not the dp or px width attribute, which is only
     * validated.
     */
    private final float width;
    private final float height;
    private final float alpha;
    private final String xml;
    /**
     * Filled lazily by iconDrawingBounds and reused afterwards; an empty rect means nothing
     * visible is drawn.
     */
    private RectF iconDrawingBounds;

    private RingerVectorXml(Group root, float width, float height, float alpha, String xml) {
        this.root = root;
        this.width = width;
        this.height = height;
        this.alpha = alpha;
        this.xml = xml;
    }

    /**
     * Without a context the key has no package prefix, so every context-free caller shares the
     * same cache entries.
     */
    public static RingerVectorXml parse(String xml) { return parse(xml, null); }
    public static RingerVectorXml parse(String xml, Context context) {
        // The newline separates the package name from the XML, so identical XML parsed for
        // different packages gets separate cache entries.
        String key = (context == null ? "" : context.getPackageName()) + "\n" + xml;
        RingerVectorXml cached = CACHE.get(key);
        // A cache hit returns the same instance as the earlier call, including any bounds it has
        // already computed.
        if (cached != null) return cached;
        // 含资源引用、主题属性或动画的 XML 交给原生解析。
        if (xml.contains("<animated-vector") || xml.contains("<aapt:attr")
                || xml.contains("=\"@") || xml.contains("=\"?")) {
            // Only well-formedness, stray text and the root element name are checked here; bad
            // attributes or references surface later in newDrawable.
            validateNativeXml(xml);
            // The XML is not read for its viewport or alpha here, so the bounds of this instance
            // cover the whole 24 by 24 square.
            RingerVectorXml parsed = new RingerVectorXml(null, 24f, 24f, 1f, xml);
            CACHE.put(key, parsed);
            return parsed;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, android: attributes report the full URI, which is
            // compared against ANDROID below. xmlns declarations are not reported as attributes,
            // so they pass the attribute check.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            // Holds the open vector and group elements; the top is the parent for each new node,
            // and the root vector sits at the bottom.
            ArrayDeque<Group> stack = new ArrayDeque<>();
            Group root = null;
            float width = 0, height = 0, alpha = 1;
            int shapes = 0;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Elements must be unprefixed, so any element in a namespace is rejected
                    // before the tag whitelist.
                    if (!"".equals(parser.getNamespace()))
                        throw new IllegalArgumentException("标签不支持命名空间：" + name);
                    // 标签和属性按 VectorDrawable 的受限命名空间逐项放行。
                    Set<String> allowed = switch (name) {
                        case "vector" -> Set.of("name", "width", "height", "viewportWidth", "viewportHeight",
                                "alpha", "tint", "tintMode", "autoMirrored");
                        case "group" -> Set.of("name", "rotation", "pivotX", "pivotY",
                                "scaleX", "scaleY", "translateX", "translateY");
                        case "clip-path" -> Set.of("name", "pathData", "fillType");
                        case "path" -> Set.of("name", "pathData", "fillColor", "fillAlpha", "fillType",
                                "strokeColor", "strokeAlpha", "strokeWidth", "strokeLineCap", "strokeLineJoin",
                                "strokeMiterLimit", "trimPathStart", "trimPathEnd", "trimPathOffset");
                        default -> throw new IllegalArgumentException("不支持标签：" + name);
                    };
                    // Each attribute must be in the android namespace and in the tag's allowed
                    // set; one unknown or unprefixed attribute rejects the whole document.
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String attr = parser.getAttributeName(i);
                        if (!ANDROID.equals(parser.getAttributeNamespace(i)) || !allowed.contains(attr))
                            throw new IllegalArgumentException("不支持属性：" + attr);
                    }
                    // The first start tag becomes the root; it must be vector at depth 1.
                    if (root == null) {
                        if (!"vector".equals(name) || parser.getDepth() != 1)
                            throw new IllegalArgumentException("根标签必须是 vector");
                        // A default of 0 makes a missing viewport size fail the positivity check
                        // below.
                        width = number(parser, "viewportWidth", 0);
                        height = number(parser, "viewportHeight", 0);
                        if (width <= 0 || height <= 0)
                            throw new IllegalArgumentException("viewportWidth 和 viewportHeight 必须大于 0");
                        // Width and height are validated only and never stored. For example,
                        // "24dp" and "1.5px" pass, while "24" (no unit) and "-1dp" fail the
                        // pattern. "0dp" passes the pattern but is rejected as not positive.
                        for (String dimension : new String[]{"width", "height"}) {
                            String value = attr(parser, dimension, "");
                            if (value.startsWith("@") || value.startsWith("?")) continue;
                            if (!value.matches("[+]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:dp|dip|px)"))
                                throw new IllegalArgumentException(dimension + " 需填写正数及 dp 或 px 单位");
                            // Removing the lowercase letters leaves the number, so "24dp" becomes
                            // "24".
                            float size = Float.parseFloat(value.replaceAll("[a-z]", ""));
                            if (!Float.isFinite(size) || size <= 0) throw new IllegalArgumentException(dimension + " 必须大于 0");
                        }
                        alpha = unit(parser, "alpha", 1);
                        // The tint value is validated for format only; the result is discarded
                        // because VectorIcon applies the caller's tint instead.
                        if (parser.getAttributeValue(ANDROID, "tint") != null)
                            color(parser, "tint", Color.WHITE);
                        String mirror = attr(parser, "autoMirrored", "false");
                        if (!mirror.equals("true") && !mirror.equals("false"))
                            throw new IllegalArgumentException("autoMirrored 需为 true 或 false");
                        // 仅用于校验受支持的系统叠加混合模式；最终 tint 由调用方实际控制。
                        String tintMode = attr(parser, "tintMode", "src_in");
                        if (!Set.of("src_in", "src_over", "src_atop", "multiply", "screen", "add")
                                .contains(tintMode))
                            throw new IllegalArgumentException("不支持 tintMode：" + tintMode);
                        // The root group has an identity matrix, so top-level nodes stay in
                        // viewport coordinates.
                        stack.push(root = new Group(new Matrix()));
                        continue;
                    }
                    // The depth must equal the open-group count plus one. A path directly under
                    // vector is at depth 2 with one entry on the stack. A path nested inside
                    // another path (depth 3, stack size 1), or any element after vector closes
                    // (empty stack), is rejected.
                    if (stack.isEmpty() || "vector".equals(name) || parser.getDepth() != stack.size() + 1)
                        throw new IllegalArgumentException("标签嵌套有误：" + name);
                    if ("group".equals(name)) {
                        // The matrix moves the pivot to the origin, scales, rotates in degrees,
                        // and then moves back, adding the translation. With pivot (12,12) and
                        // scale 2, the point (12,12) stays fixed and (13,12) moves to (14,12).
                        float px = number(parser, "pivotX", 0), py = number(parser, "pivotY", 0);
                        Matrix matrix = new Matrix();
                        matrix.postTranslate(-px, -py);
                        matrix.postScale(number(parser, "scaleX", 1), number(parser, "scaleY", 1));
                        matrix.postRotate(number(parser, "rotation", 0));
                        matrix.postTranslate(px + number(parser, "translateX", 0),
                                py + number(parser, "translateY", 0));
                        Group child = new Group(matrix);
                        stack.peek().children.add(child);
                        stack.push(child);
                    } else {
                        String data = attr(parser, "pathData", "");
                        // pathData 需以 M/m 开头，且只含路径命令、数字和分隔符。
                        if (data.isBlank() || !data.trim().matches("(?s)[Mm].*")
                                || !data.matches("[MmZzLlHhVvCcSsQqTtAa0-9eE+.,\\s-]+"))
                            throw new IllegalArgumentException("pathData 路径命令无效");
                        // Malformed numbers inside otherwise allowed characters make PathParser
                        // throw a RuntimeException, which the catch below wraps.
                        Path path = PathParser.createPathFromPathData(data);
                        String fill = attr(parser, "fillType", "nonZero");
                        path.setFillType(switch (fill) {
                            case "nonZero" -> Path.FillType.WINDING;
                            case "evenOdd" -> Path.FillType.EVEN_ODD;
                            default -> throw new IllegalArgumentException("不支持 fillType：" + fill);
                        });
                        // clip-path 仅记录裁剪区域，不参与 trimPath 和着色。
                        if ("clip-path".equals(name)) {
                            // Clips are stored in document order among the siblings; when drawn
                            // they clip only the nodes that follow them in the same group.
                            stack.peek().children.add(new Clip(path));
                            continue;
                        }
                        float trimStart = number(parser, "trimPathStart", 0);
                        float trimEnd = number(parser, "trimPathEnd", 1);
                        float trimOffset = number(parser, "trimPathOffset", 0);
                        // Trimming runs only when start or end differ from their defaults; an
                        // offset with default start and end leaves the path unchanged.
                        if (trimStart != 0f || trimEnd != 1f) {
                            PathMeasure strip = new PathMeasure(path, false);
                            float len = strip.getLength();
                            // The positions wrap into [0,1), and the extra +1 keeps negatives
                            // positive. For example, start 0.8 with offset 0.3 gives 0.1, and -0.2
                            // gives 0.8; the result is then scaled by the path length.
                            float start = ((trimStart + trimOffset) % 1f + 1f) % 1f * len;
                            // trimEnd 1 with no offset wraps to 0. With trimStart 0.25 and length
                            // 100, start is 25 and end is 0, so the wrap branch copies 25..100
                            // plus an empty 0..0 segment.
                            float end = ((trimEnd + trimOffset) % 1f + 1f) % 1f * len;
                            Path cropped = new Path();
                            cropped.setFillType(path.getFillType());
                            // Start past end means the trimmed window crosses the path's origin,
                            // so the tail and the head are joined.
                            if (start > end) {
                                strip.getSegment(start, len, cropped, true);
                                strip.getSegment(0, end, cropped, true);
                            } else {
                                strip.getSegment(start, end, cropped, true);
                            }
                            // The zero-length relative line ensures the cropped path ends with an
                            // explicit drawing operation. Some platform versions otherwise may not
                            // render a path built only from getSegment on a hardware canvas.
                            cropped.rLineTo(0, 0);
                            path = cropped;
                        }
                        // The default of 0 is fully transparent, so a missing color disables that
                        // fill or stroke. Only the color's alpha is kept, because all shapes are
                        // painted with one paint color set by the caller.
                        int fillColor = color(parser, "fillColor", 0);
                        int strokeColor = color(parser, "strokeColor", 0);
                        float strokeWidth = number(parser, "strokeWidth", 0);
                        float miter = number(parser, "strokeMiterLimit", 4);
                        if (strokeWidth < 0 || miter < 0)
                            throw new IllegalArgumentException("描边宽度及斜接限制不能小于 0");
                        String cap = attr(parser, "strokeLineCap", "butt");
                        Paint.Cap strokeCap = switch (cap) {
                            case "butt" -> Paint.Cap.BUTT;
                            case "round" -> Paint.Cap.ROUND;
                            case "square" -> Paint.Cap.SQUARE;
                            default -> throw new IllegalArgumentException("strokeLineCap 无效");
                        };
                        String join = attr(parser, "strokeLineJoin", "miter");
                        Paint.Join strokeJoin = switch (join) {
                            case "miter" -> Paint.Join.MITER;
                            case "round" -> Paint.Join.ROUND;
                            case "bevel" -> Paint.Join.BEVEL;
                            default -> throw new IllegalArgumentException("strokeLineJoin 无效");
                        };
                        float fillAlpha = unit(parser, "fillAlpha", 1);
                        float strokeAlpha = unit(parser, "strokeAlpha", 1);
                        // The stored fill and stroke values are opacities only. For example,
                        // fillColor #80FF0000 with fillAlpha 0.5 gives 128/255 × 0.5, about 0.25.
                        stack.peek().children.add(new Shape(path, Color.alpha(fillColor) / 255f * fillAlpha,
                                Color.alpha(strokeColor) / 255f * strokeAlpha, strokeWidth, strokeCap,
                                strokeJoin, miter));
                        // Only path elements count, so a vector containing just groups or clip
                        // paths is rejected after parsing.
                        shapes++;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // Only vector and group were pushed; path and clip-path end tags must not pop
                    // the stack.
                    if ("group".equals(parser.getName()) || "vector".equals(parser.getName())) stack.pop();
                } else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    throw new IllegalArgumentException("矢量标签中不能包含文本");
                }
            }
            // root is null only when the document had no start tag at all.
            if (root == null || shapes == 0) throw new IllegalArgumentException("请提供包含 path 的完整 vector XML");
            RingerVectorXml parsed = new RingerVectorXml(root, width, height, alpha, xml);
            CACHE.put(key, parsed);
            return parsed;
        } catch (XmlPullParserException | IOException ex) {
            throw new IllegalArgumentException("XML 格式错误：" + ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            // NumberFormatException from Float.parseFloat is an IllegalArgumentException, so it
            // passes through unwrapped with its own message.
            if (ex instanceof IllegalArgumentException) throw ex;
            throw new IllegalArgumentException("路径或属性格式错误：" + ex.getMessage(), ex);
        }
    }

    /**
     * Present values are trimmed; the fallback is returned as given.
     */
    private static String attr(XmlPullParser parser, String name, String fallback) {
        String value = parser.getAttributeValue(ANDROID, name);
        return value == null ? fallback : value.trim();
    }
    private static float number(XmlPullParser parser, String name, float fallback) {
        String text = attr(parser, name, Float.toString(fallback));
        if (text.startsWith("@") || text.startsWith("?")) return fallback;
        // Float.parseFloat accepts "NaN" and "Infinity", hence the finiteness check.
        float value = Float.parseFloat(text);
        if (!Float.isFinite(value)) throw new IllegalArgumentException(name + " 必须为有限数值");
        return value;
    }
    /**
     * Both ends are inclusive, so 0 and 1 are valid.
     */
    private static float unit(XmlPullParser parser, String name, float fallback) {
        float value = number(parser, name, fallback);
        if (value < 0 || value > 1) throw new IllegalArgumentException(name + " 需在 0 到 1 之间");
        return value;
    }
    /**
     * Missing values and references return the fallback. Short forms are expanded by doubling each
     * digit, so "#F0A" becomes "#FF00AA" and "#8F0A" becomes "#88FF00AA".
     */
    private static int color(XmlPullParser parser, String name, int fallback) {
        String value = attr(parser, name, "");
        if (value.isEmpty() || value.startsWith("@") || value.startsWith("?")) return fallback;
        if (!value.matches("#[0-9a-fA-F]{3,8}")) {
            throw new IllegalArgumentException(name + " 需填写 #RGB、#ARGB、#RRGGBB 或 #AARRGGBB");
        }
        if (value.length() == 4 || value.length() == 5) {
            StringBuilder expanded = new StringBuilder("#");
            for (int i = 1; i < value.length(); i++) expanded.append(value.charAt(i)).append(value.charAt(i));
            value = expanded.toString();
        }
        return Color.parseColor(value);
    }

    /**
     * Checks well-formedness, stray non-whitespace text and the root element name only; element
     * and attribute names are left to Compat.
     */
    private static void validateNativeXml(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            String rootName = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only the first start tag is recorded; deeper elements are scanned solely for
                // text.
                if (event == XmlPullParser.START_TAG && rootName == null) rootName = parser.getName();
                if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    throw new IllegalArgumentException("矢量标签中不能包含文本");
                }
            }
            if (!"vector".equals(rootName) && !"animated-vector".equals(rootName)) {
                throw new IllegalArgumentException("根标签必须是 vector 或 animated-vector");
            }
        } catch (XmlPullParserException | IOException error) {
            throw new IllegalArgumentException("XML 格式错误：" + error.getMessage(), error);
        }
    }

    /**
     * In native mode these return 24, not a value read from the XML.
     */
    public float getViewportWidth() { return width; }
    public float getViewportHeight() { return height; }

    /**
     * Returns the ink bounds as fractions of a unit canvas. It returns null in native mode or when
     * nothing visible is drawn.
     */
    RectF iconDrawingBounds() {
        if (root == null) return null;
        if (iconDrawingBounds == null) {
            // 把视口坐标下的绘制范围换算为居中单位画布上的比例。
            iconDrawingBounds = new RectF();
            // The union is first built in viewport units, then converted in place.
            unionDrawingBounds(iconDrawingBounds);
            if (!iconDrawingBounds.isEmpty()) {
                // The unit square and the viewport's aspect ratio go to IconMetrics, and each
                // coordinate is mapped linearly into the returned rect as left + x × rectWidth /
                // width. For a 24×24 viewport inked from x 4 to 20, a returned full unit square
                // gives 0.167 to 0.833.
                IconMetrics.VisualCanvas viewport = IconMetrics.resolveCenteredVisualCanvas(
                        new RectF(0, 0, 1, 1), width / height, null);
                iconDrawingBounds.set(
                        viewport.rect.left + iconDrawingBounds.left * viewport.rect.width() / width,
                        viewport.rect.top + iconDrawingBounds.top * viewport.rect.height() / height,
                        viewport.rect.left + iconDrawingBounds.right * viewport.rect.width() / width,
                        viewport.rect.top + iconDrawingBounds.bottom * viewport.rect.height() / height);
            }
        }
        // A null result makes VectorIcon fall back to the whole unit square.
        return iconDrawingBounds.isEmpty() ? null : iconDrawingBounds;
    }

    /**
     * Adds this icon's painted area in viewport units to bounds. Native mode adds the whole
     * viewport, and a zero root alpha adds nothing. RectF.union ignores an empty drawn rect, so an
     * invisible tree leaves bounds unchanged.
     */
    public void unionDrawingBounds(RectF bounds) {
        if (root == null) {
            bounds.union(0, 0, width, height);
            return;
        }
        if (alpha == 0) return;
        Path outline = root.outline();
        Path clip = new Path();
        clip.addRect(0, 0, width, height, Path.Direction.CW);
        // Intersecting with the viewport matches the clipRect that both drawRaw and VectorIcon
        // apply before drawing.
        outline.op(clip, Path.Op.INTERSECT);
        RectF drawn = new RectF();
        // Passing true computes exact bounds from the curves rather than from control points.
        outline.computeBounds(drawn, true);
        bounds.union(drawn);
    }

    /**
     * The canvas must already be in viewport units. The paint's style, stroke settings and alpha
     * are left as the last shape set them.
     */
    public void drawRaw(Canvas canvas, Paint paint, int color) {
        if (root == null) return;
        // Any filter from an earlier use of the shared paint is cleared, so the color below is
        // drawn as given.
        paint.setColorFilter(null);
        paint.setColor(color);
        int save = canvas.save();
        canvas.clipRect(0, 0, width, height);
        // The color's alpha joins the vector alpha; for example, 0x80 with alpha 1 passes about
        // 0.5 down, and each Shape then overrides the paint alpha with its own product.
        root.draw(canvas, paint, alpha * Color.alpha(color) / 255f);
        canvas.restoreToCount(save);
    }

    /**
     * Tree mode builds a VectorIcon whose intrinsic size comes from IconMetrics for this context.
     * Native mode resolves references with the same context before inflating, and any failure is
     * rethrown as IllegalArgumentException.
     */
    public Drawable newDrawable(Context context) {
        if (root != null) return new VectorIcon(IconMetrics.resolveSignalBoxHeight(context, 1), iconDrawingBounds());
        try {
            // 先把资源引用换成数字 id，再交给 Compat 解析。
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(resolveResourceIds(xml, context)));
            int event;
            // The createFromXmlInner methods expect the parser positioned on the root start tag,
            // so earlier events are skipped.
            do {
                event = parser.next();
            } while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT);
            // If the document has no start tag, getName returns null, and the switch throws a
            // NullPointerException that the catch below wraps.
            Drawable drawable = switch (parser.getName()) {
                case "vector" -> VectorDrawableCompat.createFromXmlInner(context.getResources(), parser,
                        Xml.asAttributeSet(parser), null);
                case "animated-vector" -> AnimatedVectorDrawableCompat.createFromXmlInner(context,
                        context.getResources(), parser, Xml.asAttributeSet(parser), null);
                default -> throw new IllegalArgumentException("根标签必须是 vector 或 animated-vector");
            };
            return new NativeIcon(drawable, IconMetrics.resolveSignalBoxHeight(context, 1));
        } catch (XmlPullParserException | IOException | RuntimeException ex) {
            throw new IllegalArgumentException("系统无法解析矢量资源：" + ex.getMessage(), ex);
        }
    }

    private static String resolveResourceIds(String xml, Context context)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter output = new StringWriter();
        serializer.setOutput(output);
        serializer.startDocument(null, null);
        // Iteration starts from the current event, START_DOCUMENT, which falls into the empty
        // default branch.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG -> {
                    // Every prefix in scope at this depth is bound on the serializer before the
                    // tag starts, so android: and other prefixed attributes keep their namespaces
                    // in the output.
                    for (int index = 0; index < parser.getNamespaceCount(parser.getDepth()); index++) {
                        serializer.setPrefix(parser.getNamespacePrefix(index), parser.getNamespaceUri(index));
                    }
                    serializer.startTag(parser.getNamespace(), parser.getName());
                    for (int index = 0; index < parser.getAttributeCount(); index++) {
                        String value = parser.getAttributeValue(index);
                        if (value.startsWith("@") || value.startsWith("?")) {
                            String reference = value.substring(1);
                            String packageName = context.getPackageName();
                            int packageEnd = reference.indexOf(':');
                            // A colon at index 0 is not treated as a package separator; only a
                            // non-empty package name overrides the context's package.
                            if (packageEnd > 0) {
                                packageName = reference.substring(0, packageEnd);
                                reference = reference.substring(packageEnd + 1);
                            }
                            int typeEnd = reference.indexOf('/');
                            if (typeEnd > 0) {
                                int identifier = context.getResources().getIdentifier(
                                        reference.substring(typeEnd + 1), reference.substring(0, typeEnd),
                                        packageName);
                                // getIdentifier returns 0 for an unknown resource, so an
                                // unresolvable reference fails here instead of inside Compat.
                                if (identifier == 0) {
                                    throw new IllegalArgumentException("找不到资源引用：" + value);
                                }
                                value = (value.startsWith("?") ? "?" : "@") + "0x"
                                        + Integer.toHexString(identifier);
                            }
                        }
                        serializer.attribute(parser.getAttributeNamespace(index),
                                parser.getAttributeName(index), value);
                    }
                }
                // The remaining events are copied verbatim, so the output keeps the input's
                // structure apart from the rewritten attribute values.
                case XmlPullParser.END_TAG -> serializer.endTag(parser.getNamespace(), parser.getName());
                case XmlPullParser.TEXT -> serializer.text(parser.getText());
                case XmlPullParser.CDSECT -> serializer.cdsect(parser.getText());
                case XmlPullParser.PROCESSING_INSTRUCTION -> serializer.processingInstruction(parser.getText());
                case XmlPullParser.COMMENT -> serializer.comment(parser.getText());
                case XmlPullParser.DOCDECL -> serializer.docdecl(parser.getText());
                default -> {
                }
            }
        }
        serializer.endDocument();
        return output.toString();
    }

    /**
     * A non-static inner class that draws the enclosing parsed tree. All shapes are painted white
     * and then recolored by either the caller's color filter or the current tint.
     */
    final class VectorIcon extends Drawable {
        private final int size;
        private final RectF drawingBounds;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Both visual canvases are reused across draw calls to avoid allocating them on every
         * frame.
         */
        private final IconMetrics.VisualCanvas sourceVisual = new IconMetrics.VisualCanvas();
        private final IconMetrics.VisualCanvas targetVisual = new IconMetrics.VisualCanvas();
        private int drawableAlpha = 255;
        /**
         * A white tint with SRC_IN leaves the white shapes white until a caller sets another tint.
         */
        private ColorStateList tint = ColorStateList.valueOf(Color.WHITE);
        private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
        private ColorFilter filter;

        VectorIcon(int size, RectF drawingBounds) {
            this.size = size;
            // The bounds are copied, so later changes to the caller's rect do not affect drawing;
            // null means the ink fills the whole unit square.
            this.drawingBounds = drawingBounds == null ? new RectF(0, 0, 1, 1) : new RectF(drawingBounds);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // sourceVisual receives where the full viewport sits inside the drawable bounds; an
            // empty result means there is nothing to draw.
            IconMetrics.resolveCenteredVisualCanvas(bounds, RingerVectorXml.this.width / RingerVectorXml.this.height,
                    sourceVisual);
            if (sourceVisual.isEmpty()) return;
            float width = bounds.width();
            float height = bounds.height();
            // The target is the ink rect scaled from fractions to the drawable bounds; for 48×48
            // bounds and fractions 0.25..0.75, the target spans 12..36.
            RectF target = new RectF(bounds.left + drawingBounds.left * width,
                    bounds.top + drawingBounds.top * height,
                    bounds.left + drawingBounds.right * width,
                    bounds.top + drawingBounds.bottom * height);
            float targetHeight = target.height();
            if (targetHeight <= 0) return;

            // targetVisual is the rect that IconMetrics centers for the ink's own aspect ratio
            // within the same bounds.
            IconMetrics.resolveCenteredVisualCanvas(bounds, target.width() / targetHeight, targetVisual);
            if (targetVisual.isEmpty()) return;

            paint.setColor(Color.WHITE);
            // 有外部滤镜时优先使用，否则按 tint 着色。
            paint.setColorFilter(filter != null ? filter
                    : new PorterDuffColorFilter(tint.getColorForState(getState(), tint.getDefaultColor()), tintMode));

            // The transforms apply innermost first: viewport units go into sourceVisual, and then
            // the ink rect is scaled uniformly so its top-left lands on targetVisual's. In the
            // 48×48 example, if targetVisual is the full square, the scale is 48/24 = 2 and the
            // offset is -24, so the ink spans 0..48.
            float scale = targetVisual.rect.height() / targetHeight;
            int save = canvas.save();
            canvas.translate(targetVisual.rect.left - target.left * scale,
                    targetVisual.rect.top - target.top * scale);
            canvas.scale(scale, scale);
            canvas.translate(sourceVisual.rect.left, sourceVisual.rect.top);
            canvas.scale(sourceVisual.rect.width() / RingerVectorXml.this.width,
                    sourceVisual.rect.height() / RingerVectorXml.this.height);
            // The viewport clip is applied in viewport units after all transforms, matching the
            // clip used when bounds are measured.
            canvas.clipRect(0, 0, RingerVectorXml.this.width, RingerVectorXml.this.height);
            // The parsed vector alpha and the drawable alpha multiply; for example, 0.5 × 128/255
            // gives about 0.25.
            root.draw(canvas, paint, RingerVectorXml.this.alpha * drawableAlpha / 255f);
            canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int alpha) { drawableAlpha = alpha; invalidateSelf(); }
        @Override public int getAlpha() { return drawableAlpha; }
        @Override public void setColorFilter(ColorFilter colorFilter) { filter = colorFilter; invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * Only a stateful tint list makes the drawable respond to state, and draw reads the
         * current state's color each time.
         */
        @Override public boolean isStateful() { return tint.isStateful(); }
        /**
         * It always reports a change, because the tint color is looked up again on the next draw.
         */
        @Override protected boolean onStateChange(int[] stateSet) { invalidateSelf(); return true; }
        @Override public void setTintList(@Nullable ColorStateList tint) {
            // A null tint list resets to white instead of disabling tinting.
            this.tint = tint == null ? ColorStateList.valueOf(Color.WHITE) : tint;
            invalidateSelf();
        }
        @Override public void setTintMode(PorterDuff.Mode tintMode) {
            this.tintMode = tintMode;
            invalidateSelf();
        }
    }

    /**
     * Wraps a Compat vector or animated vector, forwarding drawing, tint, alpha and state while
     * reporting its own intrinsic size. It registers as the delegate's callback so animation
     * frames invalidate and schedule through this wrapper's own callback.
     */
    static final class NativeIcon extends Drawable implements Animatable, Drawable.Callback {
        private final Drawable delegate;
        private final int size;

        NativeIcon(Drawable delegate, int size) {
            // mutate gives the delegate its own state, so the tint and alpha set here do not leak
            // into other drawables inflated from the same constant state.
            this.delegate = delegate.mutate();
            this.size = size;
            this.delegate.setCallback(this);
        }

        @Override public void draw(Canvas canvas) {
            // The bounds are pushed again before each draw in case the delegate's bounds were
            // changed elsewhere.
            delegate.setBounds(getBounds());
            delegate.draw(canvas);
        }
        @Override protected void onBoundsChange(Rect bounds) { delegate.setBounds(bounds); }
        @Override public void setAlpha(int alpha) { delegate.setAlpha(alpha); invalidateSelf(); }
        @Override public int getAlpha() { return delegate.getAlpha(); }
        @Override public void setColorFilter(@Nullable ColorFilter colorFilter) {
            delegate.setColorFilter(colorFilter);
            invalidateSelf();
        }
        @Override public int getOpacity() { return delegate.getOpacity(); }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public boolean isStateful() { return delegate.isStateful(); }
        @Override protected boolean onStateChange(int[] stateSet) {
            boolean changed = delegate.setState(stateSet);
            if (changed) invalidateSelf();
            return changed;
        }
        @Override public void setTintList(@Nullable ColorStateList tint) {
            delegate.setTintList(tint);
            invalidateSelf();
        }
        @Override public void setTintMode(PorterDuff.Mode tintMode) {
            delegate.setTintMode(tintMode);
            invalidateSelf();
        }
        @Override public boolean setVisible(boolean visible, boolean restart) {
            // The non-short-circuit | ensures the delegate always receives the visibility change,
            // even when the wrapper's own state is unchanged.
            boolean changed = super.setVisible(visible, restart) | delegate.setVisible(visible, restart);
            if (delegate instanceof Animatable animatable) {
                // Becoming visible starts the animation if a restart is requested or it is idle;
                // becoming hidden stops it.
                if (visible && (restart || !animatable.isRunning())) animatable.start();
                else if (!visible) animatable.stop();
            }
            return changed;
        }
        @Override public void start() { if (delegate instanceof Animatable a) a.start(); }
        @Override public void stop() { if (delegate instanceof Animatable a) a.stop(); }
        @Override public boolean isRunning() { return delegate instanceof Animatable a && a.isRunning(); }
        /**
         * These forward the delegate's redraw and scheduling requests so its animation frames
         * reach whoever hosts this wrapper.
         */
        @Override public void invalidateDrawable(Drawable who) { invalidateSelf(); }
        @Override public void scheduleDrawable(Drawable who, Runnable what, long when) { scheduleSelf(what, when); }
        @Override public void unscheduleDrawable(Drawable who, Runnable what) { unscheduleSelf(what); }
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Holds up to 32 parsed documents counted per entry; the oldest entry is evicted when a new
     * key is added past that limit.
     */
    private static final LruCache<String, RingerVectorXml> CACHE = new LruCache<>(32);

    /**
     * 可裁剪、旋转和变换的矢量节点。
     */
    private interface Node {
        /**
         * The alpha argument is the accumulated opacity multiplier in [0,1] that each shape
         * multiplies by its own fill or stroke opacity.
         */
        void draw(Canvas canvas, Paint paint, float alpha);
        Path outline();
    }

    private record Clip(Path path) implements Node {
        /**
         * The clip stays on the canvas until the enclosing Group restores it, so it affects only
         * the siblings drawn after it.
         */
        @Override public void draw(Canvas canvas, Paint paint, float alpha) { canvas.clipPath(path); }
        @Override public Path outline() { return new Path(path); }
    }

    /** 路径节点。绘制与外轮廓共用同一套填充/描边判断。 */
    private record Shape(Path path, float fill, float stroke, float strokeWidth,
                         Paint.Cap cap, Paint.Join join, float miter) implements Node {

        /**
         * Only the style, stroke settings and alpha of the caller's paint are changed; its color
         * or filter decides the hue. For alpha 0.5 and fill 0.5, the paint alpha is round(63.75) =
         * 64.
         */
        @Override public void draw(Canvas canvas, Paint paint, float alpha) {
            if (fill > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(Math.round(255 * alpha * fill));
                canvas.drawPath(path, paint);
            }
            if (stroke > 0 && strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setStrokeCap(cap);
                paint.setStrokeJoin(join);
                paint.setStrokeMiter(miter);
                paint.setAlpha(Math.round(255 * alpha * stroke));
                canvas.drawPath(path, paint);
            }
        }

        /**
         * The outline uses the same fill and stroke conditions as draw, so an invisible part adds
         * nothing to the measured bounds.
         */
        @Override public Path outline() {
            // 描边轮廓由临时 Paint 按相同的描边参数生成。
            Path result = fill > 0 ? new Path(path) : new Path();
            if (stroke > 0 && strokeWidth > 0) {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setStrokeCap(cap);
                paint.setStrokeJoin(join);
                paint.setStrokeMiter(miter);
                Path strokePath = new Path();
                // getFillPath turns the stroke into a fillable outline, including its width, caps,
                // joins and miter limit, so the bounds include the stroke's thickness.
                paint.getFillPath(path, strokePath);
                result.op(strokePath, Path.Op.UNION);
            }
            return result;
        }
    }

    private record Group(Matrix matrix, List<Node> children) implements Node {

        Group(Matrix matrix) { this(matrix, new ArrayList<>()); }

        /**
         * Saving and restoring scopes both this group's matrix and any sibling clip to the
         * children of this group.
         */
        @Override public void draw(Canvas canvas, Paint paint, float alpha) {
            int save = canvas.save();
            canvas.concat(matrix);
            for (Node child : children) child.draw(canvas, paint, alpha);
            canvas.restoreToCount(save);
        }

        /**
         * Clip paths intersect with one another in order and mask only the later siblings,
         * mirroring draw. For children A, C (a clip) and B, A counts in full and B only within C.
         * The union is then moved into the parent's coordinates by this group's matrix.
         */
        @Override public Path outline() {
            Path local = new Path();
            Path mask = null;
            for (Node child : children) {
                Path childPath = child.outline();
                if (child instanceof Clip) {
                    if (mask == null) {
                        mask = childPath;
                    } else {
                        mask.op(childPath, Path.Op.INTERSECT);
                    }
                } else {
                    if (mask != null) childPath.op(mask, Path.Op.INTERSECT);
                    local.op(childPath, Path.Op.UNION);
                }
            }
            local.transform(matrix);
            return local;
        }

    }
}
