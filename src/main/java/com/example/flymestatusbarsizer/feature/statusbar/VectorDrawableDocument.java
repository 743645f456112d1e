/*
 * Parses Android vector or animated-vector XML into a mutable tree of Node objects, checking each
 * tag against a fixed list and each attribute against per-tag specs, and writes the tree back out
 * with toXml. parse walks pull-parser events with a stack of open nodes and attaches each new
 * element to the node on top of the stack. Once the tree is built, it serializes the tree and
 * passes the text to RingerVectorXml.parse, so a document is returned only if that call does not
 * throw. SPECS maps each tag to its editable attributes with labels, kinds and defaults. Parsing
 * uses SPECS to accept attributes, and callers read it through specsFor. Nodes store android
 * attributes without their prefix and aapt attributes under an "aapt:" key, and appendNode
 * restores the prefixes.
 */
package com.example.flymestatusbarsizer.feature.statusbar;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class VectorDrawableDocument {
    /**
     * Attributes in this namespace are accepted on any supported tag, even when no spec names
     * them, and toXml always declares this namespace on the root.
     */
    public static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Attributes in this namespace are stored under "aapt:"-prefixed keys, so serialization can
     * write them back with that prefix.
     */
    private static final String AAPT = "http://schemas.android.com/apk/res-auto";
    /**
     * Built once when the class loads and read-only afterwards; its keys match the TAGS entries.
     */
    private static final Map<String, List<AttributeSpec>> SPECS = specs();
    /**
     * The only element names parse accepts, compared against the prefix-qualified name from
     * qualifiedTag, so aapt:attr matches only when it is written with the prefix aapt.
     */
    private static final String[] TAGS = {
            "vector", "animated-vector", "group", "path", "clip-path", "target",
            "objectAnimator", "set", "propertyValuesHolder", "keyframe", "aapt:attr",
            "gradient", "item"
    };
    /**
     * After a successful parse this is a vector or animated-vector element.
     */
    private final Node root;

    private VectorDrawableDocument(Node root) { this.root = root; }

    /**
     * name is the attribute key without a namespace prefix, and defaultValue is a starting value
     * for editing. In the table below, choices is filled only for ENUM kinds, and its first entry
     * equals the default.
     */
    public record AttributeSpec(
            String name,
            String label,
            Kind kind,
            String defaultValue,
            String... choices
    ) {}

    public enum Kind { TEXT, DIMENSION, NUMBER, COLOR, BOOLEAN, ENUM }

    /**
     * Attributes keep insertion order, so toXml writes them in parsed order, with newly set keys
     * at the end. Children are added only during parsing and are exposed read-only.
     */
    public static final class Node {
        private final String tag;
        private final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        private final ArrayList<Node> children = new ArrayList<>();

        private Node(String tag) { this.tag = tag; }
        public String tag() { return tag; }
        public List<Node> children() { return Collections.unmodifiableList(children); }
        public String get(String name) { return attributes.get(name); }
        public boolean has(String name) { return attributes.containsKey(name); }
        /**
         * A null value is stored as an empty string, so serialization never meets null.
         * Overwriting an existing key keeps that key's original position.
         */
        public void set(String name, String value) { attributes.put(name, value == null ? "" : value); }
        public void remove(String name) { attributes.remove(name); }
        /**
         * Returns a snapshot copy, so callers can remove attributes while iterating over the
         * result.
         */
        public List<String> attributeNames() { return List.copyOf(attributes.keySet()); }
    }

    public Node root() { return root; }
    /**
     * A tag with no entry yields an empty list rather than null.
     */
    public static List<AttributeSpec> specsFor(String tag) { return SPECS.getOrDefault(tag, List.of()); }

    public static VectorDrawableDocument parse(String xml) {
        // Blank input is rejected before a parser is created.
        if (xml == null || xml.trim().isEmpty()) {
            throw new IllegalArgumentException("请输入 Android Vector XML");
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces processed, names arrive without prefixes and namespaces arrive as
            // resolved URIs, and the attribute check below depends on both.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            Node root = null;
            ArrayDeque<Node> stack = new ArrayDeque<>();
            int event = parser.next();
            // Counts path and clip-path elements at any depth, for the completeness check after
            // the loop.
            int pathCount = 0;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = qualifiedTag(parser);
                    if (!isSupportedTag(tag)) {
                        throw new IllegalArgumentException("不支持标签：" + tag);
                    }
                    // Depth 1 is top level, so a second top-level element after the root is
                    // rejected.
                    if (parser.getDepth() == 1 && root != null) {
                        throw new IllegalArgumentException("XML 只能有一个根标签");
                    }
                    if (parser.getDepth() > 1 && root == null) {
                        throw new IllegalArgumentException("根标签必须是 vector");
                    }
                    // The first element becomes the root, so it must be one of the two drawable
                    // roots.
                    if (root == null && !"vector".equals(tag) && !"animated-vector".equals(tag)) {
                        throw new IllegalArgumentException("根标签必须是 vector 或 animated-vector");
                    }
                    Node node = new Node(tag);
                    List<AttributeSpec> supported = specsFor(tag);
                    // An attribute is rejected only when no spec for this tag has its local name
                    // and its namespace is neither android, aapt nor empty. For example, a
                    // foreign-namespace attribute named pathData passes on a path, while one named
                    // foo does not.
                    for (int index = 0; index < parser.getAttributeCount(); index++) {
                        String name = parser.getAttributeName(index);
                        String namespace = parser.getAttributeNamespace(index);
                        if (supported.stream().noneMatch(spec -> spec.name().equals(name))
                                && !ANDROID.equals(namespace)
                                && !AAPT.equals(namespace)
                                && !namespace.isEmpty()) {
                            throw new IllegalArgumentException("不支持属性：" + name);
                        }
                        // Values are trimmed before they are stored, so surrounding whitespace is
                        // not kept in the tree.
                        String value = parser.getAttributeValue(index).trim();
                        // Apart from aapt keys, the namespace is dropped, so android:fillColor is
                        // stored as fillColor. Two attributes with the same local name in
                        // different namespaces would share one key, and the later one wins.
                        node.attributes.put(AAPT.equals(namespace) ? "aapt:" + name : name, value);
                    }
                    if (root == null) {
                        root = node;
                    } else {
                        // path and clip-path are leaves: any element nested inside them fails
                        // here, except an aapt:attr directly inside a path.
                        if (stack.isEmpty() || ("path".equals(stack.peek().tag) && !"aapt:attr".equals(tag))
                                || "clip-path".equals(stack.peek().tag)) {
                            throw new IllegalArgumentException("path 不能包含子标签");
                        }
                        stack.peek().children.add(node);
                    }
                    // Every element is pushed, the root included, so the matching END_TAG can pop
                    // it.
                    stack.push(node);
                    if ("path".equals(tag) || "clip-path".equals(tag)) pathCount++;
                } else if (event == XmlPullParser.END_TAG) {
                    // Each closing tag must pop the node with the same qualified name that its
                    // start tag pushed.
                    if (stack.isEmpty() || !stack.pop().tag.equals(qualifiedTag(parser))) {
                        throw new IllegalArgumentException("标签嵌套有误：" + parser.getName());
                    }
                } else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    // Whitespace between elements is allowed; any other text content is rejected.
                    throw new IllegalArgumentException("矢量标签中不能包含文本");
                }
                event = parser.next();
            }
            // A vector root needs at least one path or clip-path, while an animated-vector root
            // may have none. For example, a vector that holds only an empty group fails here.
            if (root == null || !stack.isEmpty() || (pathCount == 0 && !"animated-vector".equals(root.tag))) {
                throw new IllegalArgumentException("请提供包含 path 的完整 vector XML");
            }
            if (!"vector".equals(root.tag) && !"animated-vector".equals(root.tag)) {
                throw new IllegalArgumentException("根标签必须是 vector 或 animated-vector");
            }
            VectorDrawableDocument document = new VectorDrawableDocument(root);
            // The output of RingerVectorXml.parse is discarded, and only whether it throws
            // matters. A RuntimeException it throws is handled by the catch below.
            RingerVectorXml.parse(document.toXml());
            return document;
        } catch (XmlPullParserException | IOException | RuntimeException error) {
            // The platform parser reports an undeclared prefix as a plain RuntimeException; the
            // checks above throw IllegalArgumentException with their own message.
            if (error instanceof IllegalArgumentException) throw (IllegalArgumentException) error;
            // Parser, IO and other runtime errors are wrapped with a prefixed message, and the
            // original error is kept as the cause.
            throw new IllegalArgumentException("XML 格式错误：" + error.getMessage(), error);
        }
    }

    /**
     * Produces no XML declaration, indents four spaces per level and ends every element with a
     * newline.
     */
    public String toXml() {
        StringBuilder builder = new StringBuilder();
        appendNode(builder, root, 0, true);
        return builder.toString();
    }

    /**
     * Namespace declarations are written only when root is true, so they appear once, on the
     * outermost element.
     */
    private static void appendNode(StringBuilder builder, Node node, int depth, boolean root) {
        indent(builder, depth).append('<').append(node.tag);
        if (root) {
            // The android namespace is declared even when no attribute uses it.
            builder.append(" xmlns:android=\"").append(ANDROID).append('"');
            // Tag names and attribute keys are scanned. An "aapt:" attribute key on its own also
            // adds this declaration.
            if (containsAapt(node)) builder.append(" xmlns:aapt=\"").append(AAPT).append('"');
        }
        for (Map.Entry<String, String> entry : node.attributes.entrySet()) {
            String name = entry.getKey();
            // The name attribute of aapt:attr is written without a prefix, because it was stored
            // without one and its value, such as android:fillColor, names the target.
            if ("aapt:attr".equals(node.tag) && "name".equals(name)) {
                builder.append(" name=\"").append(escape(entry.getValue())).append('"');
            } else if (name.contains(":")) {
                builder.append(' ').append(name).append("=\"")
                        .append(escape(entry.getValue())).append('"');
            } else {
                // Any other key gets the android prefix back, so fillColor is written as
                // android:fillColor.
                builder.append(" android:").append(name).append("=\"")
                        .append(escape(entry.getValue())).append('"');
            }
        }
        // Elements without children close themselves, as in <path ... />.
        if (node.children.isEmpty()) {
            builder.append(" />\n");
            return;
        }
        builder.append(">\n");
        for (Node child : node.children) appendNode(builder, child, depth + 1, false);
        indent(builder, depth).append("</").append(node.tag).append(">\n");
    }

    /**
     * Returns the builder so the caller can keep appending to it in the same expression.
     */
    private static StringBuilder indent(StringBuilder builder, int depth) {
        for (int index = 0; index < depth; index++) builder.append("    ");
        return builder;
    }

    /**
     * & must be replaced first, or the entities added afterwards would be escaped again. For
     * example, a"<b becomes a&quot;&lt;b. Single quotes are left alone because values are always
     * written inside double quotes.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Exact, case-sensitive match against the 13 names in TAGS.
     */
    private static boolean isSupportedTag(String tag) {
        for (String supported : TAGS) if (supported.equals(tag)) return true;
        return false;
    }

    /**
     * The prefix is kept as written, so an element written as x:attr yields "x:attr" and fails the
     * TAGS check even when x is bound to the aapt namespace.
     */
    private static String qualifiedTag(XmlPullParser parser) {
        String prefix = parser.getPrefix();
        return prefix == null || prefix.isEmpty() ? parser.getName() : prefix + ":" + parser.getName();
    }

    /**
     * Recurses through the whole subtree and stops at the first tag or attribute key starting with
     * "aapt:".
     */
    private static boolean containsAapt(Node node) {
        if (node.tag.startsWith("aapt:")) return true;
        for (String key : node.attributes.keySet()) if (key.startsWith("aapt:")) return true;
        for (Node child : node.children) if (containsAapt(child)) return true;
        return false;
    }

    /**
     * Each list is immutable and the map is wrapped as unmodifiable, so specsFor callers cannot
     * change the table. Insertion order is kept.
     */
    private static Map<String, List<AttributeSpec>> specs() {
        LinkedHashMap<String, List<AttributeSpec>> result = new LinkedHashMap<>();
        result.put("vector", List.of(
                new AttributeSpec("name", "名称", Kind.TEXT, "自定义图标"),
                new AttributeSpec("width", "显示宽度", Kind.DIMENSION, "24dp"),
                new AttributeSpec("height", "显示高度", Kind.DIMENSION, "24dp"),
                new AttributeSpec("viewportWidth", "坐标宽度", Kind.NUMBER, "24"),
                new AttributeSpec("viewportHeight", "坐标高度", Kind.NUMBER, "24"),
                new AttributeSpec("alpha", "整体透明度", Kind.NUMBER, "1"),
                new AttributeSpec("tint", "整体颜色", Kind.COLOR, "#FFFFFFFF"),
                new AttributeSpec("tintMode", "颜色混合模式", Kind.ENUM, "src_in",
                        "src_in", "src_over", "src_atop", "multiply", "screen", "add"),
                new AttributeSpec("autoMirrored", "自动镜像", Kind.BOOLEAN, "false")
        ));
        // The drawable reference has no useful default, so the default is empty.
        result.put("animated-vector", List.of(new AttributeSpec("drawable", "矢量资源", Kind.TEXT, "")));
        result.put("group", List.of(
                new AttributeSpec("name", "名称", Kind.TEXT, "图层组"),
                new AttributeSpec("rotation", "旋转角度", Kind.NUMBER, "0"),
                new AttributeSpec("pivotX", "旋转中心 X", Kind.NUMBER, "0"),
                new AttributeSpec("pivotY", "旋转中心 Y", Kind.NUMBER, "0"),
                new AttributeSpec("scaleX", "水平缩放", Kind.NUMBER, "1"),
                new AttributeSpec("scaleY", "垂直缩放", Kind.NUMBER, "1"),
                new AttributeSpec("translateX", "水平位移", Kind.NUMBER, "0"),
                new AttributeSpec("translateY", "垂直位移", Kind.NUMBER, "0")
        ));
        result.put("path", pathSpecs());
        result.put("clip-path", List.of(
                new AttributeSpec("name", "名称", Kind.TEXT, "裁剪区域"),
                new AttributeSpec("pathData", "路径数据", Kind.TEXT, "M0,0L1,0L1,1Z"),
                new AttributeSpec("fillType", "填充规则", Kind.ENUM, "nonZero", "nonZero", "evenOdd")
        ));
        // The key carries the prefix because qualifiedTag returns "aapt:attr" for this element.
        result.put("aapt:attr", List.of(new AttributeSpec("name", "目标属性", Kind.TEXT, "android:fillColor")));
        result.put("gradient", List.of(
                new AttributeSpec("type", "渐变类型", Kind.ENUM, "linear", "linear", "radial", "sweep"),
                new AttributeSpec("startX", "起点 X", Kind.NUMBER, "0"),
                new AttributeSpec("startY", "起点 Y", Kind.NUMBER, "0"),
                new AttributeSpec("endX", "终点 X", Kind.NUMBER, "0"),
                new AttributeSpec("endY", "终点 Y", Kind.NUMBER, "0"),
                new AttributeSpec("centerX", "中心 X", Kind.NUMBER, "0"),
                new AttributeSpec("centerY", "中心 Y", Kind.NUMBER, "0"),
                new AttributeSpec("gradientRadius", "渐变半径", Kind.NUMBER, "0"),
                new AttributeSpec("tileMode", "平铺模式", Kind.ENUM, "clamp", "clamp", "repeat", "mirror"),
                new AttributeSpec("startColor", "起始颜色", Kind.COLOR, "#FFFFFFFF"),
                new AttributeSpec("centerColor", "中心颜色", Kind.COLOR, "#FFFFFFFF"),
                new AttributeSpec("endColor", "结束颜色", Kind.COLOR, "#00000000")
        ));
        result.put("item", List.of(
                new AttributeSpec("color", "颜色", Kind.COLOR, "#FFFFFFFF"),
                new AttributeSpec("offset", "偏移", Kind.NUMBER, "0")
        ));
        result.put("target", List.of(
                new AttributeSpec("name", "目标名称", Kind.TEXT, ""),
                new AttributeSpec("animation", "动画资源", Kind.TEXT, "")
        ));
        result.put("objectAnimator", List.of(
                new AttributeSpec("propertyName", "属性名称", Kind.TEXT, "alpha"),
                new AttributeSpec("duration", "持续时间", Kind.NUMBER, "300"),
                new AttributeSpec("startOffset", "开始延迟", Kind.NUMBER, "0"),
                new AttributeSpec("repeatCount", "重复次数", Kind.NUMBER, "0"),
                new AttributeSpec("repeatMode", "重复模式", Kind.ENUM, "restart", "restart", "reverse"),
                new AttributeSpec("valueFrom", "起始值", Kind.TEXT, "0"),
                new AttributeSpec("valueTo", "结束值", Kind.TEXT, "1"),
                new AttributeSpec("interpolator", "插值器", Kind.TEXT, "@android:interpolator/linear")
        ));
        result.put("set", List.of(new AttributeSpec("ordering", "播放顺序", Kind.ENUM, "together", "together", "sequentially")));
        result.put("propertyValuesHolder", List.of(new AttributeSpec("propertyName", "属性名称", Kind.TEXT, "alpha")));
        result.put("keyframe", List.of(
                new AttributeSpec("fraction", "关键帧比例", Kind.NUMBER, "0"),
                new AttributeSpec("value", "关键帧值", Kind.TEXT, "0"),
                new AttributeSpec("interpolator", "插值器", Kind.TEXT, "@android:interpolator/linear")
        ));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Kept in its own helper because the path list is the longest. Each ENUM default is also its
     * first choice, for example nonZero for fillType.
     */
    private static List<AttributeSpec> pathSpecs() {
        return List.of(
                new AttributeSpec("name", "名称", Kind.TEXT, "形状"),
                new AttributeSpec("pathData", "路径数据", Kind.TEXT, "M0,0L1,0L1,1Z"),
                new AttributeSpec("fillColor", "填充颜色", Kind.COLOR, "#FFFFFFFF"),
                new AttributeSpec("fillAlpha", "填充透明度", Kind.NUMBER, "1"),
                new AttributeSpec("fillType", "填充规则", Kind.ENUM, "nonZero", "nonZero", "evenOdd"),
                new AttributeSpec("strokeColor", "描边颜色", Kind.COLOR, "#00000000"),
                new AttributeSpec("strokeAlpha", "描边透明度", Kind.NUMBER, "1"),
                new AttributeSpec("strokeWidth", "描边宽度", Kind.NUMBER, "0"),
                new AttributeSpec("strokeLineCap", "线头样式", Kind.ENUM, "butt", "butt", "round", "square"),
                new AttributeSpec("strokeLineJoin", "拐角样式", Kind.ENUM, "miter", "miter", "round", "bevel"),
                new AttributeSpec("strokeMiterLimit", "斜接限制", Kind.NUMBER, "4"),
                new AttributeSpec("trimPathStart", "裁剪起点", Kind.NUMBER, "0"),
                new AttributeSpec("trimPathEnd", "裁剪终点", Kind.NUMBER, "1"),
                new AttributeSpec("trimPathOffset", "裁剪偏移", Kind.NUMBER, "0")
        );
    }
}
