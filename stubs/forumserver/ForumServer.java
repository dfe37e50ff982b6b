// Stand-in for the forum's web service: serves the forum's data from a JSON file over HTTP as JSON.
package forumserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class ForumServer {
    private static final Gson GSON = new Gson();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8731;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/forumserver/forum-data.json");
        HttpServer server = start(port, dataFile);
        System.out.println("Forum server on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, data));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, JsonObject data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/config":
                ok(exchange, data.get("config"));
                break;
            case "/user":
                JsonObject user = findUser(data, queryParam(exchange.getRequestURI().getRawQuery(), "token"));
                if (user == null) {
                    fail(exchange, 401, "Unknown sign-in token");
                } else {
                    ok(exchange, user);
                }
                break;
            case "/statistics":
                ok(exchange, statistics(data));
                break;
            default:
                fail(exchange, 404, "Not found: " + path);
        }
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static JsonObject findUser(JsonObject data, String token) {
        if (token == null) {
            return null;
        }
        for (JsonElement e : data.getAsJsonArray("members")) {
            JsonObject member = e.getAsJsonObject();
            if (token.equals(member.get("token").getAsString())) {
                JsonObject user = new JsonObject();
                user.add("userId", member.get("userId"));
                user.add("userName", member.get("userName"));
                user.add("avatarUrl", member.get("avatarUrl"));
                return user;
            }
        }
        return null;
    }

    private static JsonObject statistics(JsonObject data) {
        JsonArray threads = data.getAsJsonArray("threads");
        int posts = 0;
        Set<String> writers = new HashSet<>();
        for (JsonElement t : threads) {
            for (JsonElement p : t.getAsJsonObject().getAsJsonArray("posts")) {
                posts++;
                writers.add(p.getAsJsonObject().get("userId").getAsString());
            }
        }
        JsonObject online = data.getAsJsonObject("online");
        int guests = online.get("guests").getAsInt();
        JsonObject stats = new JsonObject();
        stats.addProperty("totalThreads", threads.size());
        stats.addProperty("totalPosts", posts);
        stats.addProperty("totalMembers", data.getAsJsonArray("members").size());
        stats.addProperty("activeMembers", writers.size());
        stats.addProperty("totalOnline", online.getAsJsonArray("members").size() + guests);
        stats.addProperty("guestOnline", guests);
        return stats;
    }

    private static void ok(HttpExchange exchange, JsonElement payload) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.add("data", payload);
        send(exchange, 200, body);
    }

    private static void fail(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.addProperty("message", message);
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
