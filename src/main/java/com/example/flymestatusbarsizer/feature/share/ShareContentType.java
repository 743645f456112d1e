package com.example.flymestatusbarsizer.feature.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What a share carries, which picks the share rules profile. Unlike OpenWithContentType there is
 * no web, package or archive type: those, like every unknown type, share as DEFAULT.
 */
public enum ShareContentType {
    DEFAULT,
    TEXT,
    IMAGE,
    VIDEO,
    AUDIO,
    PDF;

    /**
     * Lower-cases the type and drops parameters, so "Image/PNG; q=1" gives IMAGE. Null, empty and
     * wildcard types give DEFAULT.
     */
    public static ShareContentType fromMime(String mime) {
        if (mime == null) return DEFAULT;
        String normalized = mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("image/")) return IMAGE;
        if (normalized.startsWith("video/")) return VIDEO;
        if (normalized.startsWith("text/")) return TEXT;
        if (normalized.equals("application/pdf")) return PDF;
        if (normalized.startsWith("audio/")) return AUDIO;
        return DEFAULT;
    }

    /**
     * Classifies the shared intent; a chooser intent is looked through to the intent it wraps.
     * When the intent's own type says nothing specific, such as a wildcard, the shared streams
     * decide: each by its provider type, else by its file extension. Streams of different types
     * give DEFAULT.
     */
    public static ShareContentType resolve(Activity activity, Intent intent, Cache cache) {
        Intent shared = intent;
        if (shared != null && Intent.ACTION_CHOOSER.equals(shared.getAction())) {
            Parcelable target = shared.getParcelableExtra(Intent.EXTRA_INTENT);
            if (target instanceof Intent) shared = (Intent) target;
        }
        if (shared == null) return DEFAULT;
        ShareContentType byMime = fromMime(shared.getType());
        if (byMime != DEFAULT) return byMime;

        ShareContentType result = null;
        for (Uri stream : streams(shared)) {
            ShareContentType type = streamType(activity, stream, cache);
            if (result != null && result != type) return DEFAULT;
            result = type;
        }
        return result == null ? DEFAULT : result;
    }

    /**
     * EXTRA_STREAM holds one Uri for SEND and a list for SEND_MULTIPLE; the clip data may carry
     * the same URIs again.
     */
    private static List<Uri> streams(Intent intent) {
        List<Uri> result = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) result.addAll(many);
        } else {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) result.add(one);
        }
        ClipData clip = intent.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            if (uri != null && !result.contains(uri)) result.add(uri);
        }
        return result;
    }

    private static ShareContentType streamType(Context context, Uri stream, Cache cache) {
        if ("content".equals(stream.getScheme())) {
            ShareContentType byProvider = fromMime(cache.typeOf(context, stream));
            if (byProvider != DEFAULT) return byProvider;
        }
        String path = stream.getLastPathSegment();
        if (path == null) return DEFAULT;
        int dot = path.lastIndexOf('.');
        // At least one character must follow the dot: "a.pdf" gives "pdf", "a." is skipped.
        if (dot < 0 || dot == path.length() - 1) return DEFAULT;
        return fromMime(MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT)));
    }

    /**
     * Remembers the provider type of recently shared URIs, so each rebuild of a share sheet does
     * not ask the provider again. Safe to share between threads; keeps the latest 32 URIs.
     */
    public static final class Cache {
        private static final int LIMIT = 32;

        private final Map<Uri, String> types = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Uri, String> eldest) {
                return size() > LIMIT;
            }
        };

        /**
         * The provider is asked outside the lock. A provider failure counts as an unknown type,
         * which is remembered too.
         */
        String typeOf(Context context, Uri uri) {
            synchronized (types) {
                if (types.containsKey(uri)) return types.get(uri);
            }
            String type;
            try {
                type = context.getContentResolver().getType(uri);
            } catch (RuntimeException ignored) {
                type = null;
            }
            synchronized (types) {
                types.put(uri, type);
            }
            return type;
        }
    }
}
