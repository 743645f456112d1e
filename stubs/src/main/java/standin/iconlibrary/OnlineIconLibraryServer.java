/*
 * Stand-in for the shared online icon library server, not the real service: a small in-memory HTTP
 * server, on the JDK's com.sun.net.httpserver, that speaks the JSON protocol of
 * util.OnlineIconLibraryClient. It keeps icons per type with their owner's client id, lists them by
 * "popular" (likes, then downloads, then newest) or "latest", keeps one like per client and icon,
 * counts downloads, and lets only the owner delete. The caller is told apart by the X-Client-Id header.
 * Errors answer {"error": message}. It listens on the loopback address only.
 *
 * main starts it on the given port (8787 by default); README.md gives the command.
 */
package standin.iconlibrary;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnlineIconLibraryServer {
    private static final Set<String> TYPES =
            Set.of("battery", "bluetooth", "ringer_silent", "ringer_vibrate", "ringer_alarm");
    private static final int MAX_BODY_BYTES = 512 * 1024;

    private final HttpServer server;
    private final Map<String, Icon> icons = new LinkedHashMap<>();
    private long nextId = 1;

    public OnlineIconLibraryServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/icons", this::handle);
    }

    public static void main(String[] args) throws IOException {
        OnlineIconLibraryServer server = new OnlineIconLibraryServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        server.start();
        System.out.println("Online icon library stand-in: http://localhost:" + server.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The bound port, which is the one the system chose when the server was created with port 0.
     */
    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject reply;
        try {
            String client = exchange.getRequestHeaders().getFirst("X-Client-Id");
            if (client == null || client.isEmpty()) {
                throw new Failure(400, "缺少客户端标识");
            }
            reply = route(exchange, client);
            status = reply == null ? 204 : 200;
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.getMessage());
        } catch (JSONException error) {
            status = 400;
            reply = error("请求格式错误");
        }
        if (reply == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Paths: /icons (GET list, POST upload), /icons/{id} (DELETE), /icons/{id}/like (PUT) and
     * /icons/{id}/downloads (POST). Returns null for an empty 204 reply.
     */
    private synchronized JSONObject route(HttpExchange exchange, String client)
            throws IOException, JSONException, Failure {
        String method = exchange.getRequestMethod();
        String[] parts = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        if (parts.length == 2 && method.equals("GET")) {
            return list(query(exchange.getRequestURI().getRawQuery()), client);
        }
        if (parts.length == 2 && method.equals("POST")) {
            JSONObject body = body(exchange);
            String type = body.optString("type");
            String name = body.optString("name").trim();
            String payload = body.optString("payload");
            if (!TYPES.contains(type)) throw new Failure(400, "未知的图标类型");
            if (name.isEmpty()) throw new Failure(400, "图标名称不能为空");
            if (payload.isEmpty()) throw new Failure(400, "图标内容不能为空");
            Icon icon = new Icon(nextId++, type, name, payload, client);
            icons.put(icon.id, icon);
            return icon.toJson(client);
        }
        if (parts.length < 3) throw new Failure(404, "接口不存在");
        Icon icon = icons.get(URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
        if (icon == null) throw new Failure(404, "图标不存在或已被删除");
        if (parts.length == 3 && method.equals("DELETE")) {
            if (!icon.owner.equals(client)) throw new Failure(403, "只能删除自己上传的图标");
            icons.remove(icon.id);
            return null;
        }
        if (parts.length == 4 && parts[3].equals("like") && method.equals("PUT")) {
            if (body(exchange).getBoolean("liked")) icon.likedBy.add(client);
            else icon.likedBy.remove(client);
            return icon.toJson(client);
        }
        if (parts.length == 4 && parts[3].equals("downloads") && method.equals("POST")) {
            icon.downloads++;
            return new JSONObject().put("downloads", icon.downloads);
        }
        throw new Failure(404, "接口不存在");
    }

    private JSONObject list(Map<String, String> query, String client) throws JSONException, Failure {
        String type = query.getOrDefault("type", "");
        String sort = query.getOrDefault("sort", "popular");
        if (!TYPES.contains(type)) throw new Failure(400, "未知的图标类型");
        Comparator<Icon> newest = Comparator.comparingLong((Icon icon) -> icon.serial).reversed();
        Comparator<Icon> order = switch (sort) {
            case "latest" -> newest;
            case "popular" -> Comparator.comparingInt((Icon icon) -> icon.likedBy.size()).reversed()
                    .thenComparing(Comparator.comparingInt((Icon icon) -> icon.downloads).reversed())
                    .thenComparing(newest);
            default -> throw new Failure(400, "未知的排序方式");
        };
        List<Icon> matches = new ArrayList<>();
        for (Icon icon : icons.values()) {
            if (icon.type.equals(type)) matches.add(icon);
        }
        matches.sort(order);
        JSONArray array = new JSONArray();
        for (Icon icon : matches) array.put(icon.toJson(client));
        return new JSONObject().put("icons", array);
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException, Failure {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readNBytes(MAX_BODY_BYTES + 1);
            if (bytes.length > MAX_BODY_BYTES) throw new Failure(413, "图标内容过大");
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static final class Icon {
        // Upload order: a larger serial is newer.
        final long serial;
        final String id;
        final String type;
        final String name;
        final String payload;
        final String owner;
        final Set<String> likedBy = new HashSet<>();
        int downloads;

        Icon(long serial, String type, String name, String payload, String owner) {
            this.serial = serial;
            this.id = String.valueOf(serial);
            this.type = type;
            this.name = name;
            this.payload = payload;
            this.owner = owner;
        }

        JSONObject toJson(String client) throws JSONException {
            return new JSONObject().put("id", id).put("type", type).put("name", name)
                    .put("payload", payload).put("likes", likedBy.size()).put("downloads", downloads)
                    .put("liked", likedBy.contains(client)).put("owned", owner.equals(client));
        }
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
