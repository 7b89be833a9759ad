/*
 * Stand-in for the OpenAI-style chat server that RohNative.chat posts to, which cannot be had here.
 * It listens on 127.0.0.1 at the given port and answers a POST of {model, messages, stream} with
 * {model, choices: [{message: {role: assistant, content}}]}, the reply worked out from the last user
 * message and the model. Started with a key, it answers 401 to a request whose Bearer key differs.
 * Start it with: java -cp target/test-classes:<android-all jar, for org.json> chatserver.ChatServer PORT [KEY]
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatServer {
    private final HttpServer server;
    private final String key;

    public ChatServer(int port, String key) throws IOException {
        this.key = key == null ? "" : key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ChatServer chat = new ChatServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
        chat.start();
        System.out.println("chat server on http://127.0.0.1:" + chat.port() + "/v1/chat/completions");
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("POST a chat request"));
                return;
            }
            if (!key.isEmpty() && !("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("invalid API key"));
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 400, error("the body is not JSON"));
                return;
            }
            // The stream field is never read, so a request with stream true still gets one JSON
            // object where the real service would stream server-sent events.
            String model = request.optString("model", "local");
            String message = lastUserMessage(request.optJSONArray("messages"));
            if (message == null) {
                send(exchange, 400, error("no user message"));
                return;
            }
            // Instead of model output, the content echoes the input: model local and message "hi
            // there" give "local received 2 words: hi there".
            String content = model + " received " + message.trim().split("\\s+").length + " words: " + message;
            // The reply holds only model and choices, without the id, finish_reason and usage that
            // the real service returns.
            JSONObject reply = new JSONObject().put("model", model).put("choices", new JSONArray().put(
                    new JSONObject().put("index", 0).put("message",
                            new JSONObject().put("role", "assistant").put("content", content))));
            send(exchange, 200, reply);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String lastUserMessage(JSONArray messages) {
        if (messages == null) return null;
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject m = messages.optJSONObject(i);
            if (m != null && "user".equals(m.optString("role"))) return m.optString("content");
        }
        return null;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
