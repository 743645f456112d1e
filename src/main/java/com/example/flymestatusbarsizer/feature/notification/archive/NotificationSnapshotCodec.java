/*
 * Turns notification events held in a Bundle into compact JSON text and derives the strings used
 * for display, search, filtering and duplicate detection. compactEvent rewrites an event in place:
 * it resolves the source package, stores the payload, summary and search text, then drops the live
 * Notification and the pending-intent Bundle. summary and searchText return the cached strings
 * once they exist and otherwise read the live Notification, while the FromPayload methods work
 * only from stored JSON. A recursive encoder wraps any object as {"type","value"} JSON under
 * depth, item-count and cycle limits, and reflection helpers read PendingIntent internals into
 * Bundles that the full snapshot prefers over live PendingIntents.
 */
package com.example.flymestatusbarsizer.feature.notification.archive;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcelable;
import android.util.SparseArray;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
final class NotificationSnapshotCodec {
    /**
     * Caps the entries that value() and bundle() encode from one Bundle, Map, Iterable, array or
     * SparseArray; later entries are silently dropped.
     */
    private static final int MAX_ITEMS = 512;
    /**
     * Once value() is called at this depth, non-scalar objects are written as their toString text
     * instead of being expanded.
     */
    private static final int MAX_DEPTH = 12;

    private NotificationSnapshotCodec() {}

    /**
     * Builds the version-2 compact payload. Android's JSONObject.put removes a key when given a
     * null value, so absent string fields are left out of the output. Absent ints become -1 (user,
     * uid, initialPid) or 0 (id), and absent longs become 0.
     */
    static String encode(Bundle event) {
        JSONObject root = new JSONObject();
        try {
            root.put("version", 2);
            root.put("package", event.getString("package_name"));
            root.put("user", event.getInt("user_id", -1));
            root.put("key", event.getString("notification_key"));
            root.put("eventTime", event.getLong("event_time"));
            root.put("utcTime", event.getLong("utc_time"));
            root.put("id", event.getInt("notification_id", 0));
            root.put("tag", event.getString("notification_tag"));
            root.put("opPackage", event.getString("op_package"));
            root.put("uid", event.getInt("uid", -1));
            root.put("initialPid", event.getInt("initial_pid", -1));
            root.put("groupKey", event.getString("group_key"));
            root.put("overrideGroupKey", event.getString("override_group_key"));
            root.put("instanceId", event.getString("instance_id"));
            root.put("reason", event.getString("reason"));
            // Only a real Notification gets a nested object, and it is the text-only compact form,
            // not the full snapshot.
            Parcelable parcel = event.getParcelable("notification");
            if (parcel instanceof Notification) {
                root.put("notification", compactNotification((Notification) parcel));
            }
        } catch (Throwable ignored) {
        }
        // If any put or the compaction throws, whatever was already added is still returned, so
        // the result is always valid JSON, possibly partial.
        return root.toString();
    }

    /**
     * Rewrites a stored payload into the compact shape. It keeps only the listed top-level keys
     * and flattens notification fields to plain text. Null or blank input is returned unchanged,
     * and so is text that fails to parse.
     */
    static String compactPayload(String payload) {
        if (payload == null || payload.trim().isEmpty()) {
            return payload;
        }
        try {
            JSONObject source = new JSONObject(payload);
            JSONObject result = new JSONObject();
            for (String name : new String[]{"version", "package", "user", "key", "eventTime",
                    "utcTime", "id", "tag", "opPackage", "uid", "initialPid", "groupKey",
                    "overrideGroupKey", "instanceId", "reason", "droppedCount", "dropped_count",
                    "lost"}) {
                // opt returns the raw value, so numbers and strings keep their JSON types at the
                // top level.
                if (source.has(name)) result.put(name, source.opt(name));
            }
            JSONObject old = source.optJSONObject("notification");
            if (old != null) {
                JSONObject item = new JSONObject();
                for (String name : new String[]{"when", "channel", "group", "category", "flags",
                        "visibility", "ticker", "title", "text", "bigText", "subText",
                        "summaryText", "conversationTitle", "textLines"}) {
                    // textValue unwraps encoder wrappers, so
                    // {"type":"java.lang.String","value":"Hi"} becomes "Hi". A wrapper whose value
                    // is a JSON array, such as wrapped textLines, becomes the array's JSON text.
                    if (old.has(name)) item.put(name, textValue(old.opt(name)));
                }
                // Extras may be plain or wrapped as {"type":"android.os.Bundle","value":{...}};
                // unwrapObject accepts both. The key is left out when no whitelisted extra has
                // text.
                JSONObject extras = compactExtras(unwrapObject(old.opt("extras")));
                if (extras.length() != 0) item.put("extras", extras);
                result.put("notification", item);
            }
            // Set after the copy so the output always claims version 2, even when the source
            // carried another number.
            result.put("version", 2);
            return result.toString();
        } catch (Throwable ignored) {
        }
        return payload;
    }

    /**
     * Does nothing when there is no Notification. The order matters: package_name is replaced
     * before encode so the payload records the resolved package. Summary and search text are
     * computed while the Notification is still present, because once it is removed both methods
     * can only return these cached strings.
     */
    static void compactEvent(Bundle event) {
        Notification notification = event.getParcelable("notification");
        if (notification == null) return;
        String originalPackage = originalPackageName(notification);
        if (originalPackage != null) {
            event.putString("package_name", originalPackage);
        }
        event.putString("payload", encode(event));
        event.putString("summary", summary(event));
        event.putString("search_text", searchText(event));
        // After this, matchesAnyChannel finds no Notification and returns false for this event.
        event.remove("notification");
        event.remove("pending_intents");
    }

    /**
     * A non-empty android.originalPackageName extra wins. Otherwise a channel id with the prefix
     * below yields the rest of the id, e.g. "mzpush_oripacname_com.example.app" gives
     * "com.example.app".
     */
    static String originalPackageName(Notification notification) {
        if (notification == null) return null;
        if (notification.extras != null) {
            String value = notification.extras.getString("android.originalPackageName");
            if (value != null && !value.isEmpty()) return value;
        }
        // Push notifications relayed by the system carry the real package in the channel id.
        String channel = notification.getChannelId();
        // The length check rejects a channel id that is exactly the prefix, which would otherwise
        // return an empty package name.
        if (channel != null && channel.startsWith("mzpush_oripacname_")
                && channel.length() > "mzpush_oripacname_".length()) {
            return channel.substring("mzpush_oripacname_".length());
        }
        return null;
    }

    /**
     * The title falls back to conversationTitle, and the text tries text, bigText, summaryText,
     * then subText. Title "A" with empty text and bigText "B" gives "A · B"; an empty title gives
     * just the text. Null or unparsable input gives "".
     */
    static String summaryFromPayload(String payload) {
        try {
            JSONObject notification = new JSONObject(payload).optJSONObject("notification");
            if (notification == null) return "";
            String title = textValue(notification.opt("title"));
            if (title.isEmpty()) title = textValue(notification.opt("conversationTitle"));
            String text = textValue(notification.opt("text"));
            if (text.isEmpty()) text = textValue(notification.opt("bigText"));
            if (text.isEmpty()) text = textValue(notification.opt("summaryText"));
            if (text.isEmpty()) text = textValue(notification.opt("subText"));
            return !title.isEmpty() && !text.isEmpty()
                    ? title + " · " + text : title.isEmpty() ? text : title;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Applies the same two rules as originalPackageName to stored JSON. It reads extras whether
     * they are wrapped or compact, and returns fallback when neither rule matches or parsing
     * fails.
     */
    static String packageNameFromPayload(String payload, String fallback) {
        try {
            JSONObject notification = new JSONObject(payload).optJSONObject("notification");
            JSONObject extras = notification == null
                    ? null : unwrapObject(notification.opt("extras"));
            String value = extras == null ? ""
                    : textValue(extras.opt("android.originalPackageName"));
            if (!value.isEmpty()) return value;
            String channel = notification == null ? ""
                    : textValue(notification.opt("channel"));
            if (channel.startsWith("mzpush_oripacname_")
                    && channel.length() > "mzpush_oripacname_".length()) {
                return channel.substring("mzpush_oripacname_".length());
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * Starts with the payload summary, then appends every extras value, each after a space.
     * Wrapped values are unwrapped by textValue, and the result is cut to 32768 characters.
     */
    static String searchTextFromPayload(String payload) {
        StringBuilder builder = new StringBuilder(summaryFromPayload(payload));
        try {
            JSONObject notification = new JSONObject(payload).optJSONObject("notification");
            JSONObject extras = notification == null ? null : unwrapObject(notification.opt("extras"));
            if (extras != null) {
                JSONArray names = extras.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        // Nested wrapped values, such as a wrapped array, are appended as their
                        // JSON text.
                        builder.append(' ').append(textValue(extras.opt(names.getString(i))));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return builder.length() > 32768 ? builder.substring(0, 32768) : builder.toString();
    }

    /**
     * A cached summary takes priority. Without a Notification it falls back to the event's reason,
     * or "" if there is none. Only android.title and android.text are used here, unlike the wider
     * fallback chain in summaryFromPayload.
     */
    static String summary(Bundle event) {
        String cached = event.getString("summary");
        if (cached != null) return cached;
        Notification notification = event.getParcelable("notification");
        if (notification == null) return event.getString("reason", "");
        CharSequence title = notification.extras == null
                ? null : notification.extras.getCharSequence("android.title");
        CharSequence text = notification.extras == null
                ? null : notification.extras.getCharSequence("android.text");
        String value = String.valueOf(title == null ? "" : title);
        String body = String.valueOf(text == null ? "" : text);
        return !value.isEmpty() && !body.isEmpty() ? value + " · " + body
                : value.isEmpty() ? body : value;
    }

    /**
     * Builds a key from everything the user can see so that two notifications can be compared by
     * content. Each value is written as "length:text|", so "ab","c" gives "2:ab|1:c|" and "a","bc"
     * gives "1:a|2:bc|", and the two never collide. The notification must not be null.
     */
    static String visibleContentKey(Notification notification) {
        StringBuilder builder = new StringBuilder();
        appendVisibleValue(builder, notification.getChannelId());
        appendVisibleValue(builder, notification.getGroup());
        appendVisibleValue(builder, notification.category);
        appendVisibleValue(builder, notification.tickerText);
        if (notification.extras != null) {
            for (String key : new String[]{
                    "android.title", "android.title.big", "android.text",
                    "android.bigText", "android.subText", "android.summaryText",
                    "android.conversationTitle", "android.textLines", "extra_special_title"
            }) {
                appendVisibleValue(builder, notification.extras.get(key));
            }
            // Each message Bundle adds its text, sender and time. Two messages with the same text
            // but different times therefore produce different keys.
            Object messages = notification.extras.get("android.messages");
            if (messages instanceof Object[]) {
                for (Object message : (Object[]) messages) {
                    if (!(message instanceof Bundle)) continue;
                    Bundle bundle = (Bundle) message;
                    appendVisibleValue(builder, bundle.get("text"));
                    appendVisibleValue(builder, bundle.get("sender"));
                    appendVisibleValue(builder, bundle.get("time"));
                }
            }
        }
        // Media notifications update their actions constantly, so they are left out of the key.
        if (!"transport".equals(notification.category)
                && (notification.extras == null
                || !notification.extras.containsKey("android.mediaSession"))
                && notification.actions != null) {
            // A null entry in the actions array is skipped rather than recorded.
            for (android.app.Notification.Action action : notification.actions) {
                if (action != null) appendVisibleValue(builder, action.title);
            }
        }
        return builder.toString();
    }

    /**
     * Null becomes "-1:" and an empty string becomes "0:|", so the two stay distinguishable. A
     * CharSequence array becomes "count[" followed by its encoded items and "]".
     */
    private static void appendVisibleValue(StringBuilder builder, Object value) {
        if (value == null) {
            builder.append("-1:");
            return;
        }
        if (value instanceof CharSequence[]) {
            CharSequence[] values = (CharSequence[]) value;
            builder.append(values.length).append('[');
            for (CharSequence item : values) appendVisibleValue(builder, item);
            builder.append(']');
            return;
        }
        String text = String.valueOf(value);
        builder.append(text.length()).append(':').append(text).append('|');
    }

    /**
     * Joins the ticker and the listed extras with spaces. The original package name is included so
     * a keyword can match the source app. The result is capped at 32768 characters, and a cached
     * value is returned unchanged.
     */
    static String searchText(Bundle event) {
        String cached = event.getString("search_text");
        if (cached != null) return cached;
        Notification notification = event.getParcelable("notification");
        if (notification == null) return event.getString("reason", "");
        StringBuilder builder = new StringBuilder();
        appendSearchValue(builder, notification.tickerText);
        if (notification.extras != null) {
            for (String key : new String[]{
                    "android.title", "android.title.big", "android.text", "android.bigText",
                    "android.subText", "android.summaryText", "android.conversationTitle",
                    "android.textLines", "android.originalPackageName", "extra_special_title"
            }) {
                appendSearchValue(builder, notification.extras.get(key));
            }
        }
        return builder.length() > 32768 ? builder.substring(0, 32768) : builder.toString();
    }

    /**
     * Null and empty values add nothing. Array items are flattened one by one, each preceded by a
     * space.
     */
    private static void appendSearchValue(StringBuilder builder, Object value) {
        if (value == null) return;
        if (value instanceof CharSequence[]) {
            for (CharSequence item : (CharSequence[]) value) appendSearchValue(builder, item);
            return;
        }
        String text = String.valueOf(value);
        if (!text.isEmpty()) builder.append(' ').append(text);
    }

    /**
     * The expression is split on commas and newlines, and each entry is trimmed and lower-cased
     * with Locale.ROOT. A case-insensitive substring match on any entry is enough. For "Foo,
     * bar\nbaz", text containing "FOO" matches; empty entries from input such as "a,,b" are
     * skipped.
     */
    static boolean matchesAnyKeyword(Bundle event, String expression) {
        if (expression == null || expression.trim().isEmpty()) return false;
        String search = searchText(event).toLowerCase(Locale.ROOT);
        for (String item : expression.split("[,\\n]")) {
            String keyword = item.trim().toLowerCase(Locale.ROOT);
            if (!keyword.isEmpty() && search.contains(keyword)) return true;
        }
        return false;
    }

    /**
     * Needs the live Notification. Each comma- or newline-separated entry must equal the channel
     * id exactly after trimming, and case is significant.
     */
    static boolean matchesAnyChannel(Bundle event, String expression) {
        if (expression == null || expression.trim().isEmpty()) return false;
        Notification notification = event.getParcelable("notification");
        if (notification == null) return false;
        String channel = notification.getChannelId();
        if (channel == null || channel.isEmpty()) return false;
        for (String item : expression.split("[,\\n]")) {
            if (channel.equals(item.trim())) return true;
        }
        return false;
    }

    /**
     * Builds the full snapshot, with every value passed through the typed encoder. bundleContext
     * is the Bundle from capturePendingIntents; its templates take priority over reading the live
     * PendingIntents.
     */
    private static JSONObject notification(Notification source, Bundle bundleContext)
            throws Exception {
        JSONObject object = new JSONObject();
        object.put("when", source.when);
        object.put("channel", source.getChannelId());
        object.put("group", source.getGroup());
        object.put("category", source.category);
        object.put("flags", source.flags);
        object.put("visibility", source.visibility);
        // Each call gets a fresh identity map, so cycle detection applies only within one field's
        // object graph.
        object.put("ticker", value(source.tickerText, 0, new IdentityHashMap<>()));
        object.put("title", value(source.extras == null ? null
                : source.extras.get("android.title"), 0, new IdentityHashMap<>()));
        object.put("text", value(source.extras == null ? null
                : source.extras.get("android.text"), 0, new IdentityHashMap<>()));
        object.put("textLines", value(source.extras == null ? null
                : source.extras.get("android.textLines"), 0, new IdentityHashMap<>()));
        object.put("extras", value(source.extras, 0, new IdentityHashMap<>()));
        object.put("contentView", value(source.contentView, 0, new IdentityHashMap<>()));
        object.put("bigContentView", value(source.bigContentView, 0, new IdentityHashMap<>()));
        object.put("headsUpContentView", value(source.headsUpContentView, 0, new IdentityHashMap<>()));
        object.put("smallIcon", icon(source.getSmallIcon()));
        object.put("largeIcon", icon(source.getLargeIcon()));
        // The public version is encoded with no template context, so its intents are always read
        // live.
        object.put("publicVersion", source.publicVersion == null ? JSONObject.NULL
                : notification(source.publicVersion, null));
        object.put("bubble", value(source.getBubbleMetadata(), 0, new IdentityHashMap<>()));
        object.put("contentIntent", pendingIntentTemplate(bundleContext, "contentIntent",
                source.contentIntent));
        object.put("deleteIntent", pendingIntentTemplate(bundleContext, "deleteIntent",
                source.deleteIntent));
        object.put("fullScreenIntent", pendingIntentTemplate(bundleContext, "fullScreenIntent",
                source.fullScreenIntent));
        // There is no live fallback here, so the bubble intent appears only when a captured
        // template exists.
        object.put("bubbleIntent", pendingIntentTemplate(bundleContext, "bubbleIntent", null));
        // The notification's allPendingIntents collection is read by reflection; if it is not
        // Iterable, the list stays empty.
        Object raw = field(source, "allPendingIntents");
        JSONArray pending = new JSONArray();
        if (raw instanceof Iterable) {
            for (Object item : (Iterable<?>) raw) {
                if (item instanceof PendingIntent) {
                    pending.put(pendingIntent((PendingIntent) item));
                }
            }
        }
        ArrayList<Bundle> templates = bundleContext == null ? null
                : bundleContext.getParcelableArrayList("allPendingIntents");
        // When captured templates exist, they replace the live list entirely rather than being
        // merged with it.
        if (templates != null) {
            pending = new JSONArray();
            for (Bundle template : templates) pending.put(pendingIntent(template));
        }
        object.put("allPendingIntents", pending);
        JSONArray actions = new JSONArray();
        if (source.actions != null) {
            for (int i = 0; i < source.actions.length; i++) {
                android.app.Notification.Action action = source.actions[i];
                JSONObject item = new JSONObject();
                item.put("title", value(action.title, 0, new IdentityHashMap<>()));
                item.put("semanticAction", action.getSemanticAction());
                item.put("contextual", action.isContextual());
                item.put("allowGeneratedReplies", action.getAllowGeneratedReplies());
                // The "action:" + index key must match the key used by capturePendingIntents for
                // the same action.
                item.put("intent", pendingIntentTemplate(bundleContext, "action:" + i,
                        action.actionIntent));
                item.put("remoteInputs", value(action.getRemoteInputs(), 0, new IdentityHashMap<>()));
                item.put("dataOnlyRemoteInputs", value(action.getDataOnlyRemoteInputs(),
                        0, new IdentityHashMap<>()));
                actions.put(item);
            }
        }
        object.put("actions", actions);
        object.put("style", style(source));
        return object;
    }

    /**
     * Text-only form used by encode. Every text field goes through textValue, so a CharSequence is
     * stored as its toString. Intents, icons and views are left out.
     */
    private static JSONObject compactNotification(Notification source) throws Exception {
        JSONObject object = new JSONObject();
        object.put("when", source.when);
        object.put("channel", source.getChannelId());
        object.put("group", source.getGroup());
        object.put("category", source.category);
        object.put("flags", source.flags);
        object.put("visibility", source.visibility);
        object.put("ticker", textValue(source.tickerText));
        if (source.extras != null) {
            object.put("title", textValue(source.extras.get("android.title")));
            object.put("text", textValue(source.extras.get("android.text")));
            object.put("bigText", textValue(source.extras.get("android.bigText")));
            object.put("subText", textValue(source.extras.get("android.subText")));
            object.put("summaryText", textValue(source.extras.get("android.summaryText")));
            object.put("conversationTitle", textValue(source.extras.get("android.conversationTitle")));
            JSONObject extras = compactExtras(source.extras);
            if (extras.length() != 0) object.put("extras", extras);
        }
        return object;
    }

    /**
     * Keeps only the ten whitelisted extras that have non-empty text, so an empty result is
     * possible and callers then omit it.
     */
    private static JSONObject compactExtras(Bundle extras) throws Exception {
        JSONObject result = new JSONObject();
        if (extras == null) return result;
        for (String key : new String[]{
                "android.title", "android.text", "android.bigText", "android.subText",
                "android.summaryText", "android.conversationTitle",
                "android.originalPackageName", "extra_special_title",
                "extra_app_push_task_Id", "extra_app_push_task_timestamp"
        }) {
            String value = textValue(extras.get(key));
            if (!value.isEmpty()) result.put(key, value);
        }
        return result;
    }

    /**
     * Applies the same whitelist to stored JSON. Wrapped values are unwrapped to text before the
     * emptiness check.
     */
    private static JSONObject compactExtras(JSONObject extras) throws Exception {
        JSONObject result = new JSONObject();
        if (extras == null) return result;
        for (String key : new String[]{
                "android.title", "android.text", "android.bigText", "android.subText",
                "android.summaryText", "android.conversationTitle",
                "android.originalPackageName", "extra_special_title",
                "extra_app_push_task_Id", "extra_app_push_task_timestamp"
        }) {
            String value = textValue(extras.opt(key));
            if (!value.isEmpty()) result.put(key, value);
        }
        return result;
    }

    /**
     * Returns the inner object of a {"value":{...}} wrapper, the object itself when it has no
     * object-valued "value", or null for anything that is not a JSONObject.
     */
    private static JSONObject unwrapObject(Object value) {
        if (!(value instanceof JSONObject)) return null;
        JSONObject wrapped = (JSONObject) value;
        Object nested = wrapped.opt("value");
        return nested instanceof JSONObject ? (JSONObject) nested : wrapped;
    }

    /**
     * JSON null becomes "". A wrapper is unwrapped recursively, a JSONObject without "value" gives
     * "", and anything else becomes its String.valueOf text.
     */
    private static String textValue(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            return object.has("value") ? textValue(object.opt("value")) : "";
        }
        return String.valueOf(value);
    }

    /**
     * Without extras, the template type is JSON null and messages is an empty array, so both keys
     * are always present.
     */
    private static JSONObject style(Notification notification) throws Exception {
        JSONObject object = new JSONObject();
        object.put("type", notification.extras == null ? JSONObject.NULL
                : notification.extras.getString("android.template"));
        if (notification.extras != null) {
            object.put("conversationTitle", value(notification.extras.get(
                    "android.conversationTitle"), 0, new IdentityHashMap<>()));
            object.put("messages", value(notification.extras.get(
                    "android.messages"), 0, new IdentityHashMap<>()));
        } else {
            object.put("messages", new JSONArray());
        }
        return object;
    }

    /**
     * Returns null for a missing icon, and put then omits the key. The resource package and id are
     * recorded only for resource icons, and the URI only for the two URI types.
     */
    private static JSONObject icon(Icon source) throws Exception {
        if (source == null) return null;
        JSONObject object = new JSONObject();
        object.put("type", source.getType());
        if (source.getType() == Icon.TYPE_RESOURCE) {
            object.put("package", source.getResPackage());
            object.put("resourceId", source.getResId());
        }
        if (source.getType() == Icon.TYPE_URI || source.getType() == Icon.TYPE_URI_ADAPTIVE_BITMAP) {
            object.put("uri", String.valueOf(source.getUri()));
        }
        object.put("description", source.toString());
        return object;
    }

    /**
     * Any step that cannot be read comes back null and flows through invoke and field. For a
     * sender outside this process, every key field is absent, allIntents is empty and
     * allResolvedTypes is JSON null.
     */
    private static JSONObject pendingIntent(PendingIntent source) throws Exception {
        if (source == null) return null;
        JSONObject object = new JSONObject();
        // Reads the sender's key record through reflection; only works for local senders.
        Object target = invoke(source, "getTarget");
        Object binder = target instanceof IInterface ? ((IInterface) target).asBinder()
                : invoke(target, "asBinder");
        Object local = invoke(binder, "queryLocalInterface",
                new Class[]{String.class}, "android.content.IIntentSender");
        // queryLocalInterface returns null when the interface is not local, and the code then
        // falls back to the binder object itself.
        Object sender = local == null ? binder : local;
        Object key = field(sender, "key");
        object.put("type", field(key, "type"));
        object.put("user", field(key, "userId"));
        object.put("package", field(key, "packageName"));
        object.put("requestCode", field(key, "requestCode"));
        object.put("flags", field(key, "flags"));
        object.put("requestIntent", intent(field(key, "requestIntent")));
        object.put("requestResolvedType", field(key, "requestResolvedType"));
        Object values = field(key, "allIntents");
        JSONArray all = new JSONArray();
        // Array.getLength and Array.get work for any array type, so allIntents needs no fixed
        // element class. Items that are not Intents become absent entries.
        if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                all.put(intent(Array.get(values, i)));
            }
        }
        object.put("allIntents", all);
        object.put("allResolvedTypes", value(field(key, "allResolvedTypes"),
                0, new IdentityHashMap<>()));
        return object;
    }

    /**
     * A captured Bundle stored under key wins; otherwise the live PendingIntent is read. A null
     * context or missing key with a null fallback gives null.
     */
    private static JSONObject pendingIntentTemplate(Bundle context, String key, PendingIntent fallback)
            throws Exception {
        Bundle template = context == null ? null : context.getBundle(key);
        return template == null ? pendingIntent(fallback) : pendingIntent(template);
    }

    /**
     * Reads the Bundle layout written by capturePendingIntent. The -1 and 0 defaults match the
     * ones used at capture time.
     */
    private static JSONObject pendingIntent(Bundle template) throws Exception {
        if (template == null) return null;
        JSONObject object = new JSONObject();
        object.put("type", template.getInt("type", -1));
        object.put("user", template.getInt("user", -1));
        object.put("package", template.getString("package"));
        object.put("requestCode", template.getInt("requestCode", 0));
        object.put("flags", template.getInt("flags", 0));
        object.put("requestIntent", intent(template.getParcelable("requestIntent")));
        object.put("requestResolvedType", template.getString("requestResolvedType"));
        JSONArray values = new JSONArray();
        ArrayList<Intent> intents = template.getParcelableArrayList("allIntents");
        if (intents != null) {
            for (Intent item : intents) values.put(intent(item));
        }
        object.put("allIntents", values);
        object.put("allResolvedTypes", value(template.getStringArrayList("allResolvedTypes"),
                0, new IdentityHashMap<>()));
        return object;
    }

    /**
     * Snapshots every reachable PendingIntent into a Bundle while the senders can still be read.
     * The keys contentIntent, deleteIntent, fullScreenIntent, bubbleIntent and action:index match
     * the lookups in notification(). Unreadable intents get no entry, so the result may be empty
     * but is never null for a non-null notification.
     */
    static Bundle capturePendingIntents(Notification notification) {
        if (notification == null) return null;
        Bundle result = new Bundle();
        capturePendingIntent(result, "contentIntent", notification.contentIntent);
        capturePendingIntent(result, "deleteIntent", notification.deleteIntent);
        capturePendingIntent(result, "fullScreenIntent", notification.fullScreenIntent);
        if (notification.getBubbleMetadata() != null) {
            capturePendingIntent(result, "bubbleIntent", notification.getBubbleMetadata().getIntent());
        }
        if (notification.actions != null) {
            for (int i = 0; i < notification.actions.length; i++) {
                capturePendingIntent(result, "action:" + i, notification.actions[i].actionIntent);
            }
        }
        Object raw = field(notification, "allPendingIntents");
        if (raw instanceof Iterable) {
            ArrayList<Bundle> values = new ArrayList<>();
            for (Object item : (Iterable<?>) raw) {
                if (item instanceof PendingIntent) {
                    Bundle captured = capturePendingIntent((PendingIntent) item);
                    if (captured != null) values.add(captured);
                }
            }
            // Stored whenever the collection exists, even when no item could be captured.
            result.putParcelableArrayList("allPendingIntents", values);
        }
        return result;
    }

    /**
     * Adds the key only when the capture succeeded, so readers can treat a missing key as "read
     * live instead".
     */
    private static void capturePendingIntent(Bundle result, String key, PendingIntent value) {
        Bundle captured = capturePendingIntent(value);
        if (captured != null) result.putBundle(key, captured);
    }

    /**
     * Same reflection path as pendingIntent, but it copies the raw values into a Bundle. Any
     * throwable or a missing key record gives null instead of a partial result.
     */
    private static Bundle capturePendingIntent(PendingIntent source) {
        if (source == null) return null;
        try {
            Object target = invoke(source, "getTarget");
            Object binder = target instanceof IInterface ? ((IInterface) target).asBinder()
                    : invoke(target, "asBinder");
            Object local = invoke(binder, "queryLocalInterface",
                    new Class[]{String.class}, "android.content.IIntentSender");
            Object sender = local == null ? binder : local;
            Object key = field(sender, "key");
            if (key == null) return null;
            Bundle result = new Bundle();
            result.putInt("type", intValue(field(key, "type"), -1));
            result.putInt("user", intValue(field(key, "userId"), -1));
            result.putString("package", stringValue(field(key, "packageName")));
            result.putInt("requestCode", intValue(field(key, "requestCode"), 0));
            result.putInt("flags", intValue(field(key, "flags"), 0));
            Object requestIntent = field(key, "requestIntent");
            // The request intent is kept only if it can be parcelled into the Bundle; otherwise
            // the key is absent and later reads give null.
            if (requestIntent instanceof Parcelable) {
                result.putParcelable("requestIntent", (Parcelable) requestIntent);
            }
            result.putString("requestResolvedType", stringValue(field(key, "requestResolvedType")));
            Object rawIntents = field(key, "allIntents");
            if (rawIntents != null && rawIntents.getClass().isArray()) {
                ArrayList<Intent> values = new ArrayList<>();
                for (int i = 0; i < Array.getLength(rawIntents); i++) {
                    Object item = Array.get(rawIntents, i);
                    // Non-Intent entries are dropped, so this list can be shorter than the source
                    // array.
                    if (item instanceof Intent) values.add((Intent) item);
                }
                result.putParcelableArrayList("allIntents", values);
            }
            Object rawTypes = field(key, "allResolvedTypes");
            if (rawTypes != null && rawTypes.getClass().isArray()) {
                ArrayList<String> values = new ArrayList<>();
                for (int i = 0; i < Array.getLength(rawTypes); i++) {
                    // Null entries stay null, keeping positions aligned with the intents.
                    values.add(stringValue(Array.get(rawTypes, i)));
                }
                result.putStringArrayList("allResolvedTypes", values);
            }
            return result;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null and non-numeric values both return the fallback; larger numeric types are narrowed with
     * intValue.
     */
    private static int intValue(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * Keeps null as null instead of turning it into the text "null".
     */
    private static String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns null for anything that is not an Intent. The selector is encoded by recursion, and
     * clip data is limited to its first 32 items.
     */
    private static JSONObject intent(Object raw) throws Exception {
        if (!(raw instanceof Intent)) return null;
        Intent source = (Intent) raw;
        JSONObject object = new JSONObject();
        object.put("action", source.getAction());
        object.put("data", source.getDataString());
        object.put("type", source.getType());
        object.put("component", source.getComponent() == null ? null
                : source.getComponent().flattenToString());
        object.put("package", source.getPackage());
        object.put("flags", source.getFlags());
        object.put("categories", value(source.getCategories(), 0, new IdentityHashMap<>()));
        object.put("selector", source.getSelector() == null ? null : intent(source.getSelector()));
        ClipData clipData = source.getClipData();
        if (clipData != null) {
            // This local JSONObject shares its name with the value method. Java keeps method and
            // variable names apart, so value(...) below still calls the encoder.
            JSONObject value = new JSONObject();
            value.put("description", value(clipData.getDescription(), 0, new IdentityHashMap<>()));
            JSONArray items = new JSONArray();
            for (int index = 0; index < Math.min(clipData.getItemCount(), 32); index++) {
                ClipData.Item item = clipData.getItemAt(index);
                JSONObject itemValue = new JSONObject();
                itemValue.put("text", value(item.getText(), 0, new IdentityHashMap<>()));
                itemValue.put("htmlText", item.getHtmlText());
                itemValue.put("uri", item.getUri() == null ? JSONObject.NULL : item.getUri().toString());
                itemValue.put("intent", item.getIntent() == null ? JSONObject.NULL : intent(item.getIntent()));
                items.put(itemValue);
            }
            value.put("items", items);
            object.put("clipData", value);
        }
        object.put("extras", value(source.getExtras(), 0, new IdentityHashMap<>()));
        return object;
    }

    /**
     * Wraps source as {"type":className,"value":...}. Scalars are checked first so they are never
     * cut off by depth. active holds the objects currently being expanded; put returning a
     * previous entry means the object is its own ancestor.
     */
    private static Object value(Object source, int depth, IdentityHashMap<Object, Boolean> active)
            throws Exception {
        if (source == null) return JSONObject.NULL;
        JSONObject wrapper = new JSONObject();
        wrapper.put("type", source.getClass().getName());
        if (source instanceof CharSequence || source instanceof Number || source instanceof Boolean) {
            wrapper.put("value", source.toString());
        } else if (depth >= MAX_DEPTH) {
            wrapper.put("value", safeString(source));
        } else if (active.put(source, Boolean.TRUE) != null) {
            wrapper.put("value", "<cycle>");
            // Returns early without removing the entry, because the outer visit that added it
            // removes it when it finishes.
            return wrapper;
        } else if (source instanceof Bundle) {
            // Bundle, Intent, PendingIntent and Icon are all Parcelable, so they must be tested
            // before the generic Parcelable branch. A Bundle uses two depth levels: at depth 0,
            // bundle() runs at 1 and its values at 2.
            wrapper.put("value", bundle((Bundle) source, depth + 1, active));
        } else if (source instanceof Map) {
            JSONObject map = new JSONObject();
            int count = 0;
            for (Object item : ((Map<?, ?>) source).entrySet()) {
                if (count++ >= MAX_ITEMS) break;
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
                map.put(String.valueOf(entry.getKey()), value(entry.getValue(), depth + 1, active));
            }
            wrapper.put("value", map);
        } else if (source instanceof Iterable) {
            JSONArray values = new JSONArray();
            int count = 0;
            for (Object item : (Iterable<?>) source) {
                if (count++ >= MAX_ITEMS) break;
                values.put(value(item, depth + 1, active));
            }
            wrapper.put("value", values);
        } else if (source.getClass().isArray()) {
            JSONArray values = new JSONArray();
            int count = Math.min(Array.getLength(source), MAX_ITEMS);
            for (int index = 0; index < count; index++) {
                values.put(value(Array.get(source, index), depth + 1, active));
            }
            wrapper.put("value", values);
        } else if (source instanceof Intent) {
            wrapper.put("value", intent(source));
        } else if (source instanceof PendingIntent) {
            wrapper.put("value", pendingIntent((PendingIntent) source));
        } else if (source instanceof Icon) {
            wrapper.put("value", icon((Icon) source));
        } else if (source instanceof SparseArray) {
            JSONObject sparse = new JSONObject();
            SparseArray<?> array = (SparseArray<?>) source;
            for (int i = 0; i < Math.min(array.size(), MAX_ITEMS); i++) {
                sparse.put(String.valueOf(array.keyAt(i)), value(array.valueAt(i), depth + 1, active));
            }
            wrapper.put("value", sparse);
        } else if (source instanceof Parcelable) {
            // Any other Parcelable is expanded field by field through reflection.
            wrapper.put("value", objectFields(source, depth + 1, active));
        } else {
            wrapper.put("value", safeString(source));
        }
        // Removing the entry on exit means only ancestors count as cycles. A list holding the same
        // Bundle twice encodes it fully both times.
        active.remove(source);
        return wrapper;
    }

    /**
     * The class loader is set before reading so values of this module's classes can be
     * unparcelled. A key whose value fails to read is recorded as
     * {"type":"unreadable","value":exceptionClass} instead of aborting the whole Bundle.
     */
    private static JSONObject bundle(Bundle source, int depth, IdentityHashMap<Object, Boolean> active)
            throws Exception {
        JSONObject object = new JSONObject();
        if (source == null) return object;
        source.setClassLoader(NotificationSnapshotCodec.class.getClassLoader());
        int count = 0;
        for (String key : source.keySet()) {
            if (count++ >= MAX_ITEMS) break;
            try { object.put(key, value(source.get(key), depth + 1, active)); }
            catch (Throwable error) {
                object.put(key, new JSONObject().put("type", "unreadable")
                        .put("value", error.getClass().getName()));
            }
        }
        return object;
    }

    /**
     * Walks the class and each superclass up to Object, reading instance fields by reflection. The
     * description is always present; a failing field records the exception class under
     * "unreadable".
     */
    private static JSONObject objectFields(Object source, int depth, IdentityHashMap<Object, Boolean> active)
            throws Exception {
        JSONObject object = new JSONObject();
        object.put("description", safeString(source));
        JSONArray fields = new JSONArray();
        Class<?> type = source.getClass();
        int count = 0;
        // depth never changes inside the loop, so this is all or nothing. Called at depth 12, it
        // writes only the description.
        while (type != null && type != Object.class && depth < MAX_DEPTH) {
            for (Field field : type.getDeclaredFields()) {
                // The counter also advances for static fields before they are skipped, so the 64
                // limit is shared by all fields seen across the hierarchy. After the limit, each
                // remaining superclass breaks at its first field.
                if (count++ >= 64) break;
                if ((field.getModifiers() & Modifier.STATIC) != 0) continue;
                JSONObject item = new JSONObject().put("name", field.getName());
                try { field.setAccessible(true); item.put("value", value(field.get(source), depth + 1, active)); }
                catch (Throwable error) { item.put("unreadable", error.getClass().getName()); }
                fields.put(item);
            }
            type = type.getSuperclass();
        }
        object.put("fields", fields);
        return object;
    }

    /**
     * Searches the class and then its superclasses, so a subclass field hides a superclass field
     * with the same name. A missing field or an access failure gives null.
     */
    private static Object field(Object source, String name) {
        if (source == null) return null;
        Class<?> type = source.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(source);
            } catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
            catch (Throwable ignored) { return null; }
        }
        return null;
    }

    private static Object invoke(Object source, String name) {
        return invoke(source, name, new Class<?>[0]);
    }

    /**
     * Needs exact parameter types and searches superclasses like field(). A missing method, access
     * failure, or exception inside the call gives null, so callers cannot tell a null result from
     * a failure.
     */
    private static Object invoke(Object source, String name, Class<?>[] types, Object... values) {
        if (source == null) return null;
        Class<?> type = source.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(source, values);
            } catch (NoSuchMethodException ignored) { type = type.getSuperclass(); }
            catch (Throwable ignored) { return null; }
        }
        return null;
    }

    /**
     * toString can throw on partly built or foreign objects; the fixed marker keeps one bad value
     * from aborting the encode.
     */
    private static String safeString(Object source) {
        try { return String.valueOf(source); }
        catch (Throwable ignored) { return "<unavailable>"; }
    }
}
