package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's server (https://api.example, https://service.example,
 * https://callerdb.example), which cannot be had: a small HTTP server on 127.0.0.1, JDK only, that
 * keeps what it is sent in memory and answers from it. The app reaches it through ApiClient's
 * server setting (system property "callerid.server", e.g. http://127.0.0.1:8080).
 *
 * Routes: GET /api/v1/query/<E164>; POST /api/v1/addComment|removeComment|markHelpful/<E164>;
 * GET /api/v1/regionalDbInfo?country=XX and the database file it names (/files/<name>, one line per
 * number: "<E164>\t<query reply JSON>", read by the nize stand-in); POST /api/v1/connect/contacts,
 * /api/v1/connect/pictures, /api/v1/connect/disconnect. The user is the Bearer token.
 *
 * Start: java -cp <classes> server.CallerServer [port] (default 8080; 0 picks a free port).
 */
public class CallerServer {

    /** One user's report on one number. */
    static final class Report {
        final String id;
        final String user;
        final String callerName;
        final String text;
        final int callerTypeID;
        final int userScore;
        final Set<String> helpfulUsers = new HashSet<>();

        Report(String id, String user, String callerName, String text, int callerTypeID, int userScore) {
            this.id = id;
            this.user = user;
            this.callerName = callerName;
            this.text = text;
            this.callerTypeID = callerTypeID;
            this.userScore = userScore;
        }
    }

    private final HttpServer http;
    // number -> user -> report, in the order reported
    private final Map<String, Map<String, Report>> reports = new LinkedHashMap<>();
    private final Map<String, List<Object>> contacts = new HashMap<>();
    private final Map<String, List<Object>> pictures = new HashMap<>();
    // regional database files built so far, by file name
    private final Map<String, byte[]> files = new HashMap<>();
    private long lastChange = System.currentTimeMillis();
    private int nextId = 1;

    private CallerServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static CallerServer start(int port) throws IOException {
        CallerServer server = new CallerServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        CallerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server replacement listening on " + server.baseUrl());
    }

    /** For example "http://127.0.0.1:8080". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The user's last uploaded contacts ({"name", "numbers"} maps), null when none. */
    public synchronized List<Object> contacts(String user) {
        return contacts.get(user);
    }

    /** The user's last uploaded pictures ({"number", "picture"} maps), null when none. */
    public synchronized List<Object> pictures(String user) {
        return pictures.get(user);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = HttpURLConnection.HTTP_OK;
        Object reply;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            if (user != null && (user.isEmpty() || user.equals("null")))
                user = null;
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            if (method.equals("GET") && path.startsWith("/files/")) {
                byte[] file;
                synchronized (this) {
                    file = files.get(path.substring("/files/".length()));
                }
                if (file == null) {
                    send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, HttpURLConnection.HTTP_OK, "application/octet-stream", file);
                }
                return;
            }

            if (method.equals("GET") && path.startsWith("/api/v1/query/")) {
                reply = caller(path.substring("/api/v1/query/".length()), user);
            } else if (method.equals("GET") && path.equals("/api/v1/regionalDbInfo")) {
                reply = regionalDbInfo(queryParam(exchange, "country"));
            } else if (method.equals("POST") && path.startsWith("/api/v1/")) {
                Map<String, Object> json = parseBody(body);
                if (user == null)
                    throw new IllegalArgumentException("Not signed in");
                reply = post(path.substring("/api/v1/".length()), json, user);
            } else {
                code = HttpURLConnection.HTTP_NOT_FOUND;
                reply = failure("Not found");
            }
        } catch (IllegalArgumentException e) {
            reply = failure(e.getMessage());
        } catch (RuntimeException e) {
            code = HttpURLConnection.HTTP_INTERNAL_ERROR;
            reply = failure(e.toString());
        }
        send(exchange, code, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private Object post(String route, Map<String, Object> json, String user) {
        switch (route) {
            case "connect/contacts":
                synchronized (this) {
                    contacts.put(user, list(json, "contacts"));
                }
                return success(null);
            case "connect/pictures":
                synchronized (this) {
                    pictures.put(user, list(json, "pictures"));
                }
                return success(null);
            case "connect/disconnect":
                synchronized (this) {
                    contacts.remove(user);
                    pictures.remove(user);
                }
                return success(null);
        }
        int slash = route.indexOf('/');
        if (slash < 0)
            throw new IllegalArgumentException("Unknown request");
        String number = checkNumber(route.substring(slash + 1));
        switch (route.substring(0, slash)) {
            case "addComment":
                return success(addComment(number, user, json));
            case "removeComment":
                return success(removeComment(number, user));
            case "markHelpful":
                return success(markHelpful(number, user, json.get("commentId")));
        }
        throw new IllegalArgumentException("Unknown request");
    }

    private synchronized Map<String, Object> addComment(String number, String user, Map<String, Object> json) {
        String callerName = string(json, "callerName");
        String text = string(json, "text");
        int callerTypeID = number(json, "callerTypeID", 1, 11);
        int userScore = number(json, "userScore", 1, 9);
        if (callerName == null && text == null && callerTypeID == 0 && userScore == 0)
            throw new IllegalArgumentException("Empty report");

        Map<String, Report> byUser = reports.computeIfAbsent(number, k -> new LinkedHashMap<>());
        // A new report replaces the user's earlier one, and takes the end of the list
        byUser.remove(user);
        byUser.put(user, new Report(String.valueOf(nextId++), user, callerName, text, callerTypeID, userScore));
        lastChange = System.currentTimeMillis();
        return caller(number, user);
    }

    private synchronized Map<String, Object> removeComment(String number, String user) {
        Map<String, Report> byUser = reports.get(number);
        if (byUser != null && byUser.remove(user) != null) {
            if (byUser.isEmpty())
                reports.remove(number);
            lastChange = System.currentTimeMillis();
        }
        return caller(number, user);
    }

    private synchronized Map<String, Object> markHelpful(String number, String user, Object commentId) {
        Map<String, Report> byUser = reports.get(number);
        Report report = null;
        if (byUser != null && commentId != null) {
            for (Report r : byUser.values()) {
                if (r.id.equals(String.valueOf(commentId)))
                    report = r;
            }
        }
        if (report == null)
            throw new IllegalArgumentException("Unknown comment");
        // One vote per user; voting again changes nothing
        if (report.helpfulUsers.add(user))
            lastChange = System.currentTimeMillis();
        return caller(number, user);
    }

    /** The query reply for the number as seen by the user (null: nobody in particular). */
    private synchronized Map<String, Object> caller(String number, String user) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("query", number);
        List<Object> comments = new ArrayList<>();
        Map<String, Report> byUser = reports.get(number);
        if (byUser != null && !byUser.isEmpty()) {
            Map<String, Integer> names = new LinkedHashMap<>();
            Map<Integer, Integer> types = new LinkedHashMap<>();
            int scoreSum = 0;
            int scoreCount = 0;
            for (Report r : byUser.values()) {
                if (r.callerName != null)
                    names.merge(r.callerName, 1, Integer::sum);
                if (r.callerTypeID != 0)
                    types.merge(r.callerTypeID, 1, Integer::sum);
                if (r.userScore != 0) {
                    scoreSum += r.userScore;
                    scoreCount++;
                }
            }
            Map<String, Object> info = new LinkedHashMap<>();
            if (!names.isEmpty())
                info.put("name", mostFrequent(names));
            if (scoreCount > 0)
                info.put("score", Math.round((double) scoreSum / scoreCount));
            info.put("scoreCount", scoreCount);
            if (!types.isEmpty())
                info.put("callerTypeID", mostFrequent(types));
            reply.put("info", info);

            for (Report r : byUser.values()) {
                Map<String, Object> comment = new LinkedHashMap<>();
                comment.put("id", r.id);
                if (r.text != null)
                    comment.put("text", r.text);
                comment.put("helpful", r.helpfulUsers.size());
                if (r.callerTypeID != 0)
                    comment.put("callerTypeID", r.callerTypeID);
                if (r.userScore != 0)
                    comment.put("userScore", r.userScore);
                if (r.user.equals(user)) {
                    if (r.callerName != null)
                        comment.put("callerName", r.callerName);
                    reply.put("thisUserComment", comment);
                } else if (r.text != null) {
                    comment.put("thisUserMarkedHelpful", r.helpfulUsers.contains(user) ? 1 : 0);
                    comments.add(comment);
                }
            }
        }
        reply.put("comments", comments);
        return reply;
    }

    /** Offers a database built from every reported number, or found:false when there is none. */
    private synchronized Map<String, Object> regionalDbInfo(String country) {
        Map<String, Object> reply = new LinkedHashMap<>();
        if (reports.isEmpty()) {
            reply.put("found", false);
            return reply;
        }
        StringBuilder lines = new StringBuilder();
        for (String number : reports.keySet())
            lines.append(number).append('\t').append(Json.write(caller(number, null))).append('\n');
        byte[] file = lines.toString().getBytes(StandardCharsets.UTF_8);
        String fileName = "regional-" + lastChange + ".db";
        files.put(fileName, file);

        reply.put("found", true);
        reply.put("region", country == null || country.isEmpty() ? "ALL" : country);
        reply.put("sha1", sha1(file));
        reply.put("size", file.length);
        reply.put("timeCreated", lastChange);
        reply.put("ref", baseUrl() + "/files/" + fileName);
        return reply;
    }

    private static <K> K mostFrequent(Map<K, Integer> counts) {
        // Ties go to the value reported first
        K best = null;
        for (Map.Entry<K, Integer> e : counts.entrySet()) {
            if (best == null || e.getValue() > counts.get(best))
                best = e.getKey();
        }
        return best;
    }

    private static String checkNumber(String number) {
        if (!number.matches("\\+[0-9]+"))
            throw new IllegalArgumentException("Invalid number: " + number);
        return number;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseBody(String body) {
        if (body.trim().isEmpty())
            return new HashMap<>();
        Object json = Json.parse(body);
        if (!(json instanceof Map))
            throw new IllegalArgumentException("Body is not a JSON object");
        return (Map<String, Object>) json;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> json, String key) {
        Object value = json.get(key);
        if (!(value instanceof List))
            throw new IllegalArgumentException("Missing " + key);
        return (List<Object>) value;
    }

    private static String string(Map<String, Object> json, String key) {
        Object value = json.get(key);
        if (value != null && !(value instanceof String))
            throw new IllegalArgumentException("Invalid " + key);
        return value == null || ((String) value).isEmpty() ? null : (String) value;
    }

    /** 0 when absent; otherwise must lie in min..max. */
    private static int number(Map<String, Object> json, String key, int min, int max) {
        Object value = json.get(key);
        if (value == null)
            return 0;
        if (!(value instanceof Long) || (Long) value < min || (Long) value > max)
            throw new IllegalArgumentException("Invalid " + key);
        return ((Long) value).intValue();
    }

    private static String queryParam(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static Map<String, Object> success(Map<String, Object> result) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        if (result != null)
            reply.put("result", result);
        return reply;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", false);
        reply.put("message", message);
        return reply;
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
