/*
 * Stand-in for the app's JSON-RPC backend: a small in-memory JSON-RPC 2.0 server for tests and
 * local runs. It loads posts, comments, users and the standings table from /backend-seed.json and
 * keeps every change (counters, comments, likes, users, push settings) in memory.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] COMMENT_FIELDS =
            {"commentId", "author", "content", "dateCreated", "likes", "comment_parent"};
    private static final Map<String, String> POST_COUNTERS = Map.of(
            "addLikeForPost", "likeCount",
            "addDislikeForPost", "dislikeCount",
            "addFacebookShareForPost", "fbShareCount",
            "addTwitterShareForPost", "twitterShareCount",
            "shareOnWhatsapp", "whatsAppShareCount",
            "shareOnPinterest", "pinterestShareCount");

    /** Posts by id; comments in creation order (each also holds postId and userId). */
    private final Map<Integer, JsonObject> posts = new LinkedHashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final JsonArray table;
    private final Map<String, List<JsonObject>> calls = new HashMap<>();
    private final Map<String, JsonObject> pushSettings = new HashMap<>();
    private final Map<String, JsonObject> pushTokens = new HashMap<>();
    private final Map<Integer, Long> lastCommentMillis = new HashMap<>();
    private long minCommentIntervalMillis = 5000;
    private int nextCommentId;
    private int nextUserId;
    private HttpServer server;
    private ExecutorService executor;

    /** Thrown by a method handler; becomes a JSON-RPC error with the given HTTP status. */
    private static final class RpcError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;
        final String data;

        RpcError(int status, int code, String message, String data) {
            super(message);
            this.status = status;
            this.code = code;
            this.data = data;
        }
    }

    public BackendServer() {
        InputStream in = BackendServer.class.getResourceAsStream("/backend-seed.json");
        if (in == null) {
            throw new IllegalStateException("backend-seed.json not found on the class path");
        }
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            JsonObject post = e.getAsJsonObject();
            for (String counter : new String[]{"likeCount", "dislikeCount", "fbShareCount", "twitterShareCount",
                    "googlePlusShareCount", "whatsAppShareCount", "pinterestShareCount"}) {
                if (!post.has(counter)) post.addProperty(counter, 0);
            }
            if (!post.has("imageLink")) post.addProperty("imageLink", "");
            posts.put(post.get("postId").getAsInt(), post);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.add(e.getAsJsonObject());
            nextUserId = Math.max(nextUserId, e.getAsJsonObject().get("id").getAsInt() + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            c.addProperty("author", userById(c.get("userId").getAsInt()).get("display_name").getAsString());
            comments.add(c);
            nextCommentId = Math.max(nextCommentId, c.get("commentId").getAsInt() + 1);
        }
        table = seed.getAsJsonArray("table");
    }

    public BackendServer start() {
        return start(0);
    }

    private synchronized BackendServer start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind port " + port, e);
        }
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer backend = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.baseUrl());
        Thread.currentThread().join();
    }

    // ---- views for tests ----

    public synchronized JsonObject post(int postId) {
        JsonObject post = posts.get(postId);
        return post == null ? null : postJson(post);
    }

    /** The post's comments in the order they were stored (creation order). */
    public synchronized List<JsonObject> comments(int postId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : commentsOf(postId)) list.add(commentJson(c));
        return list;
    }

    public synchronized JsonObject user(String username) {
        JsonObject user = userByName(username);
        return user == null ? null : user.deepCopy();
    }

    public synchronized List<JsonObject> calls(String method) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject params : calls.getOrDefault(method, List.of())) list.add(params.deepCopy());
        return list;
    }

    public synchronized void setMinCommentIntervalMillis(long ms) {
        minCommentIntervalMillis = ms;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject request;
            try {
                request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                // Any body that is not a JSON object ends up here, so a batch array or a bare
                // value such as 5 gets -32700. JSON-RPC 2.0 keeps -32700 for text that cannot be
                // parsed, answers a valid non-object with -32600, and processes a batch array as
                // several calls.
                throw new RpcError(400, -32700, "Parse error", null);
            }
            // A request without an id still gets a reply, with id null. Under JSON-RPC 2.0 such a
            // request is a notification and gets no reply at all.
            reply.add("id", request.has("id") ? request.get("id") : JsonNull.INSTANCE);
            // The request's jsonrpc member is never read, so any version string, or none, is
            // accepted. JSON-RPC 2.0 requires it to be exactly "2.0".
            if (!request.has("method")) throw new RpcError(400, -32600, "Invalid Request", null);
            String method = request.get("method").getAsString();
            // Params sent as an array are replaced by an empty object, so methods that read a
            // parameter then fail with -32602. JSON-RPC 2.0 allows params to be given by position
            // as an array.
            JsonObject params = request.has("params") && request.get("params").isJsonObject()
                    ? request.getAsJsonObject("params") : new JsonObject();
            reply.add("result", dispatch(method, params));
        } catch (RpcError e) {
            status = e.status;
            if (!reply.has("id")) reply.add("id", JsonNull.INSTANCE);
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            if (e.data != null) error.addProperty("data", e.data);
            reply.add("error", error);
        } catch (RuntimeException e) {
            status = 500;
            if (!reply.has("id")) reply.add("id", JsonNull.INSTANCE);
            JsonObject error = new JsonObject();
            error.addProperty("code", -32603);
            error.addProperty("message", "Internal error: " + e);
            reply.add("error", error);
        }
        // toString keeps null members (e.g. "rank": null) and does not escape HTML characters.
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonElement dispatch(String method, JsonObject params) {
        calls.computeIfAbsent(method, m -> new ArrayList<>()).add(params.deepCopy());
        if (POST_COUNTERS.containsKey(method)) {
            JsonObject post = requirePost(intParam(params, "postId"));
            JsonObject result = new JsonObject();
            result.addProperty("count", increment(post, POST_COUNTERS.get(method)));
            return result;
        }
        switch (method) {
            case "getPostsFbTwitter": return getPosts(intParam(params, "page"));
            case "getComments": return getComments(intParam(params, "postId"));
            case "newComment": return addComment(params, 0);
            case "reactOnComment": return addComment(params, intParam(params, "commentId"));
            case "addLikeComment": return likeComment(params);
            case "incrementShares": return incrementShares(params);
            case "url_to_postid": return new JsonPrimitive(postIdForUrl(strParam(params, "url")));
            case "getInfostradaTable": return table.deepCopy();
            case "getUserRanking": return ranking(intParam(params, "userId"));
            case "login": return login(params);
            case "register": return register(params);
            case "save_push_settings":
                pushSettings.put(strParam(params, "token"), params.deepCopy());
                return new JsonPrimitive(1);
            case "save_push_token":
                pushTokens.put(strParam(params, "token"), params.deepCopy());
                return new JsonPrimitive(1);
            default: throw new RpcError(200, -32601, "Method not found", method);
        }
    }

    // ---- methods ----

    private JsonElement getPosts(int page) {
        List<JsonObject> sorted = new ArrayList<>(posts.values());
        sorted.sort(Comparator.comparing((JsonObject p) -> p.get("dateCreated").getAsString())
                .thenComparing(p -> p.get("postId").getAsInt()).reversed());
        JsonArray array = new JsonArray();
        for (int i = page * 10; page >= 0 && i < Math.min(sorted.size(), page * 10 + 10); i++) {
            array.add(postJson(sorted.get(i)));
        }
        JsonObject result = new JsonObject();
        result.add("posts", array);
        return result;
    }

    /** Thread order: top-level comments oldest first, each followed by its replies' subtrees. */
    private JsonElement getComments(int postId) {
        requirePost(postId);
        List<JsonObject> own = commentsOf(postId);
        own.sort(Comparator.comparing((JsonObject c) -> c.get("dateCreated").getAsString())
                .thenComparing(c -> c.get("commentId").getAsInt()));
        JsonArray array = new JsonArray();
        for (JsonObject c : own) {
            if (findComment(own, c.get("comment_parent").getAsInt()) == null) appendThread(own, c, array);
        }
        JsonObject result = new JsonObject();
        result.add("comments", array);
        return result;
    }

    private void appendThread(List<JsonObject> own, JsonObject comment, JsonArray out) {
        out.add(commentJson(comment));
        int id = comment.get("commentId").getAsInt();
        for (JsonObject c : own) {
            if (c.get("comment_parent").getAsInt() == id) appendThread(own, c, out);
        }
    }

    private JsonElement addComment(JsonObject params, int parentId) {
        JsonObject user = userByName(strParam(params, "username"));
        if (user == null || !user.get("password").getAsString().equals(strParam(params, "password"))) {
            throw new RpcError(401, 401, "Unauthorized", "Onjuiste gebruikersnaam of wachtwoord");
        }
        int postId = intParam(params, "postId");
        requirePost(postId);
        if (parentId != 0 && findComment(commentsOf(postId), parentId) == null) {
            throw new RpcError(404, 404, "Not found", "Reactie " + parentId + " bestaat niet");
        }
        int userId = user.get("id").getAsInt();
        String content = strParam(params, "content");
        for (JsonObject c : commentsOf(postId)) {
            if (c.get("userId").getAsInt() == userId && c.get("content").getAsString().equals(content)) {
                throw new RpcError(409, 409, "Conflict", "Deze reactie is al geplaatst");
            }
        }
        long now = System.currentTimeMillis();
        Long last = lastCommentMillis.get(userId);
        if (last != null && now - last < minCommentIntervalMillis) {
            throw new RpcError(429, 429, "Too Many Requests", "Je reageert te snel achter elkaar");
        }
        lastCommentMillis.put(userId, now);
        JsonObject comment = new JsonObject();
        comment.addProperty("commentId", nextCommentId++);
        comment.addProperty("postId", postId);
        comment.addProperty("userId", userId);
        comment.addProperty("comment_parent", parentId);
        comment.addProperty("content", content);
        comment.addProperty("likes", 0);
        comment.addProperty("dateCreated", LocalDateTime.now().format(DATE));
        comment.add("author", user.get("display_name"));
        comments.add(comment);
        JsonObject result = new JsonObject();
        result.add("comment", commentJson(comment));
        return result;
    }

    private JsonElement likeComment(JsonObject params) {
        JsonObject comment = findComment(comments, intParam(params, "commentId"));
        if (comment == null) throw new RpcError(404, 404, "Not found", "Reactie bestaat niet");
        if (params.has("userId")) {
            JsonObject liker = userById(params.get("userId").getAsInt());
            if (liker != null) increment(liker, "likeCount");
        }
        return new JsonPrimitive(increment(comment, "likes"));
    }

    private JsonElement incrementShares(JsonObject params) {
        JsonObject user = userByName(optStr(params, "username"));
        if (user == null) {
            String email = optStr(params, "email");
            for (JsonObject u : users) {
                if (u.get("email").getAsString().equalsIgnoreCase(email)) user = u;
            }
        }
        if (user == null) return new JsonPrimitive(false);
        increment(user, "shareCount");
        return new JsonPrimitive(true);
    }

    private int postIdForUrl(String url) {
        String wanted = stripSlash(url);
        for (JsonObject post : posts.values()) {
            if (stripSlash(post.get("link").getAsString()).equals(wanted)) return post.get("postId").getAsInt();
        }
        return 0;
    }

    private JsonElement ranking(int userId) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject u : users) entries.add(rankingEntry(u));
        entries.sort(Comparator.comparing((JsonObject e) -> -e.get("user_likes").getAsInt())
                .thenComparing(e -> e.get("id").getAsInt()));
        JsonObject result = new JsonObject();
        JsonObject own = new JsonObject();
        own.add("rank", JsonNull.INSTANCE);
        JsonArray topTen = new JsonArray();
        for (int i = 0; i < entries.size(); i++) {
            JsonObject e = entries.get(i);
            e.addProperty("rank", i + 1);
            if (e.remove("id").getAsInt() == userId) own = e;
            if (i < 10) topTen.add(e);
        }
        result.add("user", own);
        result.add("topTen", topTen);
        return result;
    }

    private JsonObject rankingEntry(JsonObject user) {
        int id = user.get("id").getAsInt();
        int likes = user.get("base_likes").getAsInt();
        for (JsonObject c : comments) {
            if (c.get("userId").getAsInt() == id) likes += c.get("likes").getAsInt();
        }
        LocalDateTime now = LocalDateTime.now();
        JsonObject e = new JsonObject();
        e.add("rank", JsonNull.INSTANCE);
        e.addProperty("id", id);
        e.add("display_name", user.get("display_name"));
        e.addProperty("user_likes", likes);
        e.add("likeCount", user.get("likeCount"));
        e.add("user_stars", user.get("user_stars"));
        e.add("shareCount", user.get("shareCount"));
        e.addProperty("mostLikedAllTime", wroteMostLiked(id, null));
        e.addProperty("mostLikedLast24Hours", wroteMostLiked(id, now.minusHours(24)));
        e.addProperty("mostLikedLastMonth", wroteMostLiked(id, now.minusDays(30)));
        e.add("user_registered", user.get("user_registered"));
        return e;
    }

    /** 1 when the most-liked comment (likes > 0, created since {@code since}; ties: oldest) is the user's. */
    private int wroteMostLiked(int userId, LocalDateTime since) {
        JsonObject best = null;
        for (JsonObject c : comments) {
            boolean inWindow = since == null
                    || !LocalDateTime.parse(c.get("dateCreated").getAsString(), DATE).isBefore(since);
            if (inWindow && c.get("likes").getAsInt() > 0
                    && (best == null || c.get("likes").getAsInt() > best.get("likes").getAsInt())) {
                best = c;
            }
        }
        return best != null && best.get("userId").getAsInt() == userId ? 1 : 0;
    }

    private JsonElement login(JsonObject params) {
        JsonObject user = userByName(optStr(params, "username"));
        if (user == null || !user.get("password").getAsString().equals(optStr(params, "password"))) {
            throw new RpcError(200, 1, "Login failed", "Onjuiste gebruikersnaam of wachtwoord");
        }
        JsonObject result = new JsonObject();
        result.add("userId", user.get("id"));
        return result;
    }

    private JsonElement register(JsonObject params) {
        String username = strParam(params, "username");
        String email = strParam(params, "email");
        for (JsonObject u : users) {
            if (u.get("username").getAsString().equalsIgnoreCase(username)) {
                throw new RpcError(200, 2, "Registration failed", "Gebruikersnaam is al in gebruik");
            }
            if (u.get("email").getAsString().equalsIgnoreCase(email)) {
                throw new RpcError(200, 3, "Registration failed", "E-mailadres is al in gebruik");
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", nextUserId++);
        user.addProperty("username", username);
        user.addProperty("password", strParam(params, "password"));
        user.addProperty("email", email);
        user.addProperty("display_name", username);
        user.addProperty("user_stars", 0);
        user.addProperty("base_likes", 0);
        user.addProperty("likeCount", 0);
        user.addProperty("shareCount", 0);
        user.addProperty("user_registered", LocalDateTime.now().format(DATE));
        users.add(user);
        return user.get("id");
    }

    // ---- helpers ----

    private JsonObject postJson(JsonObject post) {
        JsonObject json = post.deepCopy();
        List<JsonObject> own = commentsOf(post.get("postId").getAsInt());
        json.addProperty("commentsCount", own.size());
        if (!own.isEmpty()) json.add("lastComment", commentJson(own.get(own.size() - 1)));
        return json;
    }

    private static JsonObject commentJson(JsonObject comment) {
        JsonObject json = new JsonObject();
        for (String field : COMMENT_FIELDS) json.add(field, comment.get(field));
        return json;
    }

    private List<JsonObject> commentsOf(int postId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : comments) {
            if (c.get("postId").getAsInt() == postId) list.add(c);
        }
        return list;
    }

    private static JsonObject findComment(List<JsonObject> list, int commentId) {
        for (JsonObject c : list) {
            if (c.get("commentId").getAsInt() == commentId) return c;
        }
        return null;
    }

    private JsonObject requirePost(int postId) {
        JsonObject post = posts.get(postId);
        if (post == null) throw new RpcError(404, 404, "Not found", "Bericht " + postId + " bestaat niet");
        return post;
    }

    private JsonObject userById(int id) {
        for (JsonObject u : users) {
            if (u.get("id").getAsInt() == id) return u;
        }
        return null;
    }

    private JsonObject userByName(String username) {
        for (JsonObject u : users) {
            if (u.get("username").getAsString().equals(username)) return u;
        }
        return null;
    }

    private static int increment(JsonObject object, String field) {
        int value = object.get(field).getAsInt() + 1;
        object.addProperty(field, value);
        return value;
    }

    private static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static int intParam(JsonObject params, String name) {
        try {
            return params.get(name).getAsInt();
        } catch (RuntimeException e) {
            throw new RpcError(400, -32602, "Invalid params", "missing or bad " + name);
        }
    }

    private static String strParam(JsonObject params, String name) {
        String value = optStr(params, name);
        if (value == null) throw new RpcError(400, -32602, "Invalid params", "missing " + name);
        return value;
    }

    private static String optStr(JsonObject params, String name) {
        JsonElement value = params.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
