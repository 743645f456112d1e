package com.example.flymestatusbarsizer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.flymestatusbarsizer.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking client for the shared online icon library: JSON over HTTP at a base URL. Every call runs
 * on a worker thread and throws an IOException whose message can be shown to the user as it is.
 * Each request carries this install's client id, so the server can tell which icons the caller
 * uploaded and liked.
 */
public final class OnlineIconLibraryClient {
    private static final String PREFS = "online_icon_library";
    // When set, overrides the base URL string resource, e.g. to reach a server on another port.
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final int TIMEOUT_MS = 15000;

    private OnlineIconLibraryClient() {
    }

    /**
     * sort is "popular" or "latest".
     */
    public static List<RemoteIcon> list(Context host, String type, String sort) throws Exception {
        JSONArray array = request(host, "GET",
                "/icons?type=" + encode(type) + "&sort=" + encode(sort), null).getJSONArray("icons");
        List<RemoteIcon> icons = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            icons.add(icon(array.getJSONObject(i)));
        }
        return icons;
    }

    public static RemoteIcon upload(Context host, String type, String name, String payload) throws Exception {
        return icon(request(host, "POST", "/icons", new JSONObject()
                .put("type", type).put("name", name).put("payload", payload)));
    }

    /**
     * liked is the wanted state, not a toggle. Returns the icon as the server now has it.
     */
    public static RemoteIcon like(Context host, String id, boolean liked) throws Exception {
        return icon(request(host, "PUT", "/icons/" + encode(id) + "/like",
                new JSONObject().put("liked", liked)));
    }

    /**
     * The server refuses unless this install uploaded the icon.
     */
    public static void delete(Context host, String id) throws Exception {
        request(host, "DELETE", "/icons/" + encode(id), null);
    }

    /**
     * Returns the icon's new download count.
     */
    public static int recordDownload(Context host, String id) throws Exception {
        return request(host, "POST", "/icons/" + encode(id) + "/downloads", null).getInt("downloads");
    }

    private static JSONObject request(Context host, String method, String path, JSONObject body)
            throws IOException {
        SharedPreferences prefs = host.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String baseUrl = prefs.getString(KEY_BASE_URL, host.getString(R.string.online_icon_library_base_url));
        int code;
        String text;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl.replaceAll("/+$", "") + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Client-Id", clientId(prefs));
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            text = in == null ? "" : read(in);
        } catch (IOException error) {
            // Refused connections, timeouts and malformed addresses all end here. Some of them
            // carry no message of their own.
            String reason = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            throw new IOException("无法连接在线图标库：" + reason, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (code < 200 || code >= 300) {
            String message = null;
            try {
                message = new JSONObject(text).optString("error", null);
            } catch (JSONException ignored) {
                // Not a JSON error body, e.g. from a proxy. The status code is reported instead.
            }
            throw new IOException(message == null || message.isEmpty() ? "在线图标库出错（HTTP " + code + "）" : message);
        }
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException error) {
            throw new IOException("在线图标库返回的数据无法识别", error);
        }
    }

    /**
     * Made once per install and kept, so the server keeps recognising this install's uploads and
     * likes.
     */
    private static synchronized String clientId(SharedPreferences prefs) {
        String id = prefs.getString(KEY_CLIENT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_CLIENT_ID, id).commit();
        }
        return id;
    }

    private static RemoteIcon icon(JSONObject json) throws JSONException {
        return new RemoteIcon(json.getString("id"), json.getString("type"), json.getString("name"),
                json.getString("payload"), json.getInt("likes"), json.getInt("downloads"),
                json.getBoolean("liked"), json.getBoolean("owned"));
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * One icon as listed for this install: liked and owned are computed by the server for the
     * calling client id.
     */
    public record RemoteIcon(String id, String type, String name, String payload, int likes,
                             int downloadCount, boolean liked, boolean owned) {
    }
}
