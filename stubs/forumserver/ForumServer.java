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
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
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
        server.createContext("/", exchange -> {
            synchronized (data) {
                handle(exchange, data);
            }
        });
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
        String query = exchange.getRequestURI().getRawQuery();
        JsonObject member;
        switch (path) {
            case "/config":
                ok(exchange, data.get("config"));
                break;
            case "/user":
            case "/messages":
            case "/conversations":
                member = findMember(data, "token", param(query, "token"));
                if (member == null) {
                    fail(exchange, 401, "Unknown sign-in token");
                } else if (path.equals("/user")) {
                    ok(exchange, user(member));
                } else if (path.equals("/messages")) {
                    ok(exchange, messages(data, member));
                } else {
                    ok(exchange, conversations(data, member));
                }
                break;
            case "/signin":
            case "/signup":
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String userName = param(form, "userName");
                String password = param(form, "password");
                member = findMember(data, "userName", userName);
                if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
                    fail(exchange, 400, "Enter a user name and a password");
                } else if (path.equals("/signin") && (member == null || !password.equals(member.get("password").getAsString()))) {
                    fail(exchange, 401, "Wrong user name or password");
                } else if (path.equals("/signup") && !"1".equals(data.getAsJsonObject("config").get("signUpAllowed").getAsString())) {
                    fail(exchange, 403, "Sign-up is closed");
                } else if (path.equals("/signup") && member != null) {
                    fail(exchange, 409, "The user name is taken");
                } else {
                    if (member == null) {
                        member = new JsonObject();
                        member.addProperty("userId", String.valueOf(data.getAsJsonArray("members").size() + 1));
                        member.addProperty("userName", userName);
                        member.addProperty("avatarUrl", "");
                        member.addProperty("token", UUID.randomUUID().toString());
                        member.addProperty("password", password);
                        data.getAsJsonArray("members").add(member);
                    }
                    JsonObject signIn = new JsonObject();
                    signIn.add("token", member.get("token"));
                    signIn.addProperty("reportId", "report-" + member.get("userId").getAsString());
                    ok(exchange, signIn);
                }
                break;
            case "/members":
                JsonArray members = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("members")) {
                    members.add(user(e.getAsJsonObject()));
                }
                ok(exchange, members);
                break;
            case "/search":
                ok(exchange, search(data, param(query, "query")));
                break;
            case "/statistics":
                ok(exchange, statistics(data));
                break;
            default:
                fail(exchange, 404, "Not found: " + path);
        }
    }

    private static String param(String encoded, String name) {
        if (encoded == null) {
            return null;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    /** The member whose field holds the value, or null. */
    private static JsonObject findMember(JsonObject data, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : data.getAsJsonArray("members")) {
            JsonObject member = e.getAsJsonObject();
            if (value.equals(member.get(field).getAsString())) {
                return member;
            }
        }
        return null;
    }

    private static String userName(JsonObject data, String userId) {
        return findMember(data, "userId", userId).get("userName").getAsString();
    }

    private static JsonObject user(JsonObject member) {
        JsonObject user = new JsonObject();
        user.add("userId", member.get("userId"));
        user.add("userName", member.get("userName"));
        user.add("avatarUrl", member.get("avatarUrl"));
        return user;
    }

    /** The private messages to the member, with their senders' names. */
    private static JsonArray messages(JsonObject data, JsonObject member) {
        JsonArray messages = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("messages")) {
            JsonObject message = e.getAsJsonObject();
            if (message.get("to").equals(member.get("userId"))) {
                JsonObject row = new JsonObject();
                row.addProperty("sender", userName(data, message.get("from").getAsString()));
                row.add("text", message.get("text"));
                messages.add(row);
            }
        }
        return messages;
    }

    /** The conversations the member takes part in, with the names of the other members. */
    private static JsonArray conversations(JsonObject data, JsonObject member) {
        JsonArray conversations = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("conversations")) {
            JsonObject conversation = e.getAsJsonObject();
            JsonArray memberIds = conversation.getAsJsonArray("members");
            if (memberIds.contains(member.get("userId"))) {
                JsonArray others = new JsonArray();
                for (JsonElement id : memberIds) {
                    if (!id.equals(member.get("userId"))) {
                        others.add(userName(data, id.getAsString()));
                    }
                }
                JsonObject row = new JsonObject();
                row.add("title", conversation.get("title"));
                row.add("members", others);
                conversations.add(row);
            }
        }
        return conversations;
    }

    /** The titles of the threads whose title or posts hold the query, case aside. */
    private static JsonArray search(JsonObject data, String query) {
        String needle = query == null ? "" : query.toLowerCase(Locale.ROOT);
        JsonArray titles = new JsonArray();
        for (JsonElement t : data.getAsJsonArray("threads")) {
            JsonObject thread = t.getAsJsonObject();
            boolean found = thread.get("title").getAsString().toLowerCase(Locale.ROOT).contains(needle);
            for (JsonElement p : thread.getAsJsonArray("posts")) {
                found |= p.getAsJsonObject().get("text").getAsString().toLowerCase(Locale.ROOT).contains(needle);
            }
            if (found) {
                titles.add(thread.get("title"));
            }
        }
        return titles;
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
