/*
 * Stand-in for an OpenAI-compatible model service, not a model and no service's code: the endpoint that the
 * AI organizer page's connection test calls. A JDK HTTPS server on this machine, whose self-signed
 * certificate for 127.0.0.1 and localhost the JDK's keytool makes at start. It answers POST
 * /v1/chat/completions and /chat/completions as Chat Completions and /v1/responses as Responses, each computed
 * from the request: the model it was asked for, and as reply the last user message cut to the token limit,
 * one character a token. A body that is no JSON object with a model gets 400, other paths 404.
 */
package standin.ai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModelEndpoint {
    private final HttpsServer server;
    private final X509Certificate certificate;

    private ModelEndpoint(HttpsServer server, X509Certificate certificate) {
        this.server = server;
        this.certificate = certificate;
    }

    /** Serves on 127.0.0.1 at this port, 0 for a free one. */
    public static ModelEndpoint start(int port) throws Exception {
        char[] password = UUID.randomUUID().toString().toCharArray();
        Path directory = Files.createTempDirectory("model-endpoint");
        Path store = directory.resolve("endpoint.p12");
        Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "endpoint", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true)
                .start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(store)) {
            keys.load(input, password);
        }
        Files.delete(store);
        Files.delete(directory);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ModelEndpoint::handle);
        server.start();
        return new ModelEndpoint(server, (X509Certificate) keys.getCertificate("endpoint"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The certificate a client must trust. */
    public X509Certificate certificate() {
        return certificate;
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean responses = path.equals("/v1/responses");
        int status;
        JSONObject answer;
        try {
            if (!responses && !path.equals("/v1/chat/completions") && !path.equals("/chat/completions")) {
                status = 404;
                answer = error("no endpoint " + path);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = error("POST only");
            } else {
                JSONObject request = new JSONObject(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String model = request.getString("model");
                JSONArray messages = request.optJSONArray(responses ? "input" : "messages");
                String prompt = "";
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    if ("user".equals(message.optString("role"))) prompt = message.optString("content");
                }
                int limit = request.optInt(responses ? "max_output_tokens" : "max_tokens", prompt.length());
                String reply = prompt.substring(0, Math.max(0, Math.min(limit, prompt.length())));
                status = 200;
                answer = responses ? responsesAnswer(model, reply, prompt.length())
                        : chatAnswer(model, reply, prompt.length());
            }
        } catch (JSONException e) {
            status = 400;
            answer = error(e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static JSONObject chatAnswer(String model, String reply, int promptTokens) throws JSONException {
        return new JSONObject()
                .put("id", "chatcmpl-" + UUID.randomUUID())
                .put("object", "chat.completion")
                .put("created", System.currentTimeMillis() / 1000)
                .put("model", model)
                .put("choices", new JSONArray().put(new JSONObject()
                        .put("index", 0)
                        .put("message", new JSONObject().put("role", "assistant").put("content", reply))
                        .put("finish_reason", "length")))
                .put("usage", new JSONObject()
                        .put("prompt_tokens", promptTokens)
                        .put("completion_tokens", reply.length())
                        .put("total_tokens", promptTokens + reply.length()));
    }

    private static JSONObject responsesAnswer(String model, String reply, int promptTokens) throws JSONException {
        return new JSONObject()
                .put("id", "resp-" + UUID.randomUUID())
                .put("object", "response")
                .put("created_at", System.currentTimeMillis() / 1000)
                .put("status", "completed")
                .put("model", model)
                .put("output", new JSONArray().put(new JSONObject()
                        .put("type", "message")
                        .put("role", "assistant")
                        .put("content", new JSONArray().put(new JSONObject()
                                .put("type", "output_text").put("text", reply)))))
                .put("usage", new JSONObject()
                        .put("input_tokens", promptTokens)
                        .put("output_tokens", reply.length())
                        .put("total_tokens", promptTokens + reply.length()));
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves at the port given (8443 without one), prints its base URL and the certificate to trust. */
    public static void main(String[] args) throws Exception {
        ModelEndpoint endpoint = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Base URL: https://127.0.0.1:" + endpoint.port());
        System.out.println("-----BEGIN CERTIFICATE-----");
        System.out.println(Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(endpoint.certificate().getEncoded()));
        System.out.println("-----END CERTIFICATE-----");
    }
}
