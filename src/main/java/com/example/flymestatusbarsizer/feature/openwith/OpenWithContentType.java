/*
 * Sorts an incoming intent or a MIME string into one of a fixed set of content categories, each
 * holding a display label and a sample MIME type. resolve tries the URI scheme first, then the
 * intent's type. When that type is generic, it asks the content resolver instead. As a last step
 * it guesses from the file extension. Every route ends in fromMime, and isGenericMime decides
 * which types say nothing useful.
 */
package com.example.flymestatusbarsizer.feature.openwith;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public enum OpenWithContentType {
    DEFAULT("默认 / 其他", "*/*"),
    WEB("网页", "text/html"),
    IMAGE("图片", "image/jpeg"),
    VIDEO("视频", "video/mp4"),
    TEXT("文本", "text/plain"),
    PDF("PDF", "application/pdf"),
    AUDIO("音频", "audio/mpeg"),
    APK("安装包", "application/vnd.android.package-archive"),
    ARCHIVE("压缩包", "application/zip"),
    OTHER("其他文件", "application/octet-stream");

    public final String label;
    public final String mime;

    OpenWithContentType(String label, String mime) {
        this.label = label;
        this.mime = mime;
    }

    /**
     * The scheme test comes first, so an https URI whose intent type is image/png still resolves
     * to WEB.
     */
    public static OpenWithContentType resolve(Context context, Intent intent) {
        if (intent == null) return DEFAULT;
        Uri data = intent.getData();
        if (data != null
                && ("http".equals(data.getScheme()) || "https".equals(data.getScheme()))) {
            return WEB;
        }

        String type = intent.getType();
        // Only content URIs are sent to the resolver; a RuntimeException from the provider counts
        // as no type, which fromMime turns into DEFAULT.
        if (isGenericMime(type) && data != null && "content".equals(data.getScheme())) {
            try {
                type = context.getContentResolver().getType(data);
            } catch (RuntimeException ignored) {
                type = null;
            }
        }
        OpenWithContentType byMime = fromMime(type);
        if (byMime != DEFAULT) return byMime;

        if (data != null) {
            String path = data.getLastPathSegment();
            if (path != null) {
                int dot = path.lastIndexOf('.');
                // A name with no dot, or one ending in a dot, skips the lookup. "photo.JPG"
                // becomes "jpg", which MimeTypeMap maps to image/jpeg, giving IMAGE. An unknown
                // extension yields null and so DEFAULT.
                if (dot >= 0 && dot < path.length() - 1) {
                    String guessed = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
                    return fromMime(guessed);
                }
            }
        }
        return DEFAULT;
    }

    public static OpenWithContentType fromMime(String mime) {
        if (isGenericMime(mime)) return DEFAULT;
        // Parameters are stripped, so "Text/Plain; charset=utf-8" becomes "text/plain", giving
        // TEXT. text/html must be tested before the "text/" prefix, or web pages would land in
        // TEXT.
        String normalized = mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("text/html") || normalized.equals("application/xhtml+xml")) {
            return WEB;
        }
        if (normalized.startsWith("image/")) return IMAGE;
        if (normalized.startsWith("video/")) return VIDEO;
        if (normalized.startsWith("text/")) return TEXT;
        if (normalized.equals("application/pdf")) return PDF;
        if (normalized.startsWith("audio/")) return AUDIO;
        if (normalized.equals("application/vnd.android.package-archive")) return APK;
        if (normalized.equals("application/zip")
                || normalized.equals("application/x-7z-compressed")
                || normalized.equals("application/x-rar-compressed")) {
            return ARCHIVE;
        }
        // Any specific type with no rule, for example application/json, falls here rather than
        // DEFAULT.
        return OTHER;
    }

    /**
     * Null, empty, wildcard and octet-stream types all count as generic. This is why fromMime
     * returns DEFAULT, not OTHER, for application/octet-stream.
     */
    private static boolean isGenericMime(String mime) {
        if (mime == null) return true;
        String normalized = mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty()
                || normalized.equals("*/*")
                || normalized.equals("application/*")
                || normalized.equals("application/octet-stream");
    }
}
