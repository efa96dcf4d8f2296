/*
 * Stand-in for the SDK's own server (rtapi, stats, dtapi and assets hosts, their qa./staging./dr.
 * variants and a self-hosted URL). Every host is answered alike, by the path after "/api/" or
 * "/sdk/", from the files in one data folder (see stubs/data/sdk/README.md):
 *   GET  api/apps                                  -> apps.json
 *   GET  api/promotions, api/promotionsSelfHosted  -> promotions.json
 *   GET  api/promotions/<id>                       -> promotions/<id>.json; a "content" object or
 *                                                     array is sent as Base64 of its JSON text
 *   GET  sdk/<path>                                -> assets/<path>
 *   POST api/events, users, logs, pm_events        -> {} and the body appended to
 *                                                     received/<route>.jsonl
 * Power mode (the operator's side), answered from operators.json ({"<user name>": "<password>"}):
 *   POST api/auth                                  -> {"data": {"token": ...}} for an operator with
 *                                                     that password, else 401 {"data": {"msg": ...}}
 *   GET  api/private/whoAmI/<token>                -> 200 while the token is one this server gave,
 *                                                     else 401 (a new server knows none)
 *   POST api/protected/promotions[/<id>]           -> the campaigns of promotions.json (or the one),
 *                                                     each with its content, for a known "auth"
 *   POST api/private/apps/<app>/segmentations      -> {"data": [segmentations.json]} for a known
 *                                                     "auth" (goals, elements, views)
 *   POST api/private/apps/<app>/segmentations      -> (no categories query) a captured element:
 *                                                     {"data": {"id": ...}}, kept and listed
 *   POST api/private/apps/<app>/segmentations/<id> -> a recaptured screen, kept and listed
 *   POST api/private/apps/<app>/promotions/<id>    -> a saved walkthrough, kept; 403 when read_only
 * A file <name>.headers.json ({"header": "value"}) beside a JSON data file adds response headers,
 * and a file <name>.status (a number) replaces the status 200. With a keys.json
 * ({"<app key>": "<secret>"}) the x-abbi-key and x-abbi-secret headers are checked.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {
    /** The stats routes the SDK posts to (AnalyticsTracker, PowerModeTracker). */
    private static final List<String> POST_ROUTES = Arrays.asList("events", "users", "logs", "pm_events");
    /** AnalyticsTracker.fetchAppConfig reads this "err" as "Application key not found". */
    private static final String KEY_NOT_FOUND = "{\"err\":\"090218\"}";

    private final HttpsServer server;
    private final Path dataFolder;
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, List<JSONObject>> queries = new HashMap<>();
    private final Map<String, List<String>> hosts = new HashMap<>();
    /** The operators' tokens this server gave, to their user names. */
    private final Map<String, String> tokens = new HashMap<>();

    public SdkServer(Path dataFolder, int port) throws Exception {
        this.dataFolder = dataFolder;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LoginLookupServer.tlsContext()));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies posted to a route ("events", "users", ...), oldest first; array items one by one. */
    public List<JSONObject> received(String route) {
        synchronized (received) {
            return new ArrayList<>(received.getOrDefault(route, new ArrayList<>()));
        }
    }

    /** The query parameters of the GETs of a route ("apps", "promotions", "promotions/7", ...). */
    public List<JSONObject> queries(String route) {
        synchronized (queries) {
            return new ArrayList<>(queries.getOrDefault(route, new ArrayList<>()));
        }
    }

    /** The host names the requests of a route ("apps", "events", ...) were sent to, oldest first. */
    public List<String> hosts(String route) {
        synchronized (hosts) {
            return new ArrayList<>(hosts.getOrDefault(route, new ArrayList<>()));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException | RuntimeException e) {
            sendJson(exchange, 500, "{\"err\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        // A self-hosted URL may carry a path of its own before "/api/" or "/sdk/".
        int api = path.indexOf("/api/");
        int sdk = path.indexOf("/sdk/");
        if (sdk >= 0 && (api < 0 || sdk < api) && "GET".equals(method)) {
            sendAsset(exchange, path.substring(sdk + "/sdk/".length()));
            return;
        }
        if (api < 0) {
            sendJson(exchange, 404, "{}");
            return;
        }
        String route = path.substring(api + "/api/".length());
        String host = exchange.getRequestHeaders().getFirst("Host");
        record(hosts, route, host == null ? null : host.replaceAll(":\\d+$", ""));
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.startsWith("multipart/");
        // Multipart uploads (MultipartUploader) carry no key headers.
        if (!multipart && !keyAccepted(exchange)) {
            // The SDK reads "err" only from a 2xx answer to apps; elsewhere a 401 is a failure.
            sendJson(exchange, "apps".equals(route) ? 200 : 401, KEY_NOT_FOUND);
            return;
        }
        if ("GET".equals(method)) {
            record(queries, route, queryParams(exchange.getRequestURI().getRawQuery()));
            if (route.startsWith("private/whoAmI/")) {
                boolean known;
                synchronized (tokens) {
                    known = tokens.containsKey(route.substring("private/whoAmI/".length()));
                }
                sendJson(exchange, known ? 200 : 401, known ? "{\"data\": {}}" : "{\"data\": {\"msg\": \"Token expired\"}}");
            } else if ("apps".equals(route)) {
                sendDataFile(exchange, dataFolder.resolve("apps.json"), false);
            } else if ("promotions".equals(route) || "promotionsSelfHosted".equals(route)) {
                sendDataFile(exchange, dataFolder.resolve("promotions.json"), false);
            } else if (route.matches("promotions/[A-Za-z0-9_-]+")) {
                sendDataFile(exchange, dataFolder.resolve(route + ".json"), true);
            } else {
                sendJson(exchange, 404, "{}");
            }
        } else if ("POST".equals(method) && !multipart && answerEdit(exchange, route)) {
            return;
        } else if ("POST".equals(method) && !multipart && answerPowerMode(exchange, route)) {
            return;
        } else if ("POST".equals(method) && POST_ROUTES.contains(route)) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            store(route, multipart ? null : parseBody(body), body, contentType);
            sendJson(exchange, 200, "{}");
        } else {
            sendJson(exchange, 404, "{}");
        }
    }

    /** The power-mode POSTs; false for any other route. */
    private boolean answerPowerMode(HttpExchange exchange, String route) throws IOException, JSONException {
        if (!"auth".equals(route) && !route.matches("protected/promotions(/[A-Za-z0-9_-]+)?")
                && !route.matches("private/apps/[^/]+/segmentations"))
            return false;
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        store(route.replaceAll("/.*", ""), List.of(body), text, null);
        if ("auth".equals(route)) {
            Path file = dataFolder.resolve("operators.json");
            JSONObject operators = Files.isRegularFile(file) ? new JSONObject(read(file)) : new JSONObject();
            String user = body.optString("username");
            if (!operators.has(user) || !operators.getString(user).equals(body.optString("password"))) {
                sendJson(exchange, 401, "{\"data\": {\"msg\": \"Wrong user name or password\"}}");
                return true;
            }
            String token = UUID.randomUUID().toString();
            synchronized (tokens) {
                tokens.put(token, user);
            }
            sendJson(exchange, 200, new JSONObject().put("data", new JSONObject().put("token", token).put("username", user)).toString());
            return true;
        }
        synchronized (tokens) {
            if (!tokens.containsKey(body.optString("auth"))) {
                sendJson(exchange, 401, "{\"data\": {\"msg\": \"Token expired\"}}");
                return true;
            }
        }
        JSONObject result;
        if (route.startsWith("private/")) {
            Path file = dataFolder.resolve("segmentations.json");
            result = Files.isRegularFile(file) ? new JSONObject(read(file)) : new JSONObject();
            addCaptured(result);
        } else {
            // Each campaign of the list with its content, Base64-encoded as GET promotions/<id> sends it.
            JSONArray list = new JSONObject(read(dataFolder.resolve("promotions.json"))).getJSONArray("*");
            JSONArray promotions = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Path content = dataFolder.resolve("promotions/" + item.getLong("_id") + ".json");
                if (route.startsWith("protected/promotions/") && !route.endsWith("/" + item.getLong("_id")) || !Files.isRegularFile(content))
                    continue;
                JSONObject data = new JSONObject(read(content));
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    item.put(key, data.get(key));
                }
                item.put("content", Base64.getEncoder().encodeToString(data.getJSONObject("content").toString().getBytes(StandardCharsets.UTF_8)));
                promotions.put(item);
            }
            result = new JSONObject().put("promotions", promotions);
        }
        sendJson(exchange, 200, new JSONObject().put("data", new JSONArray().put(result)).toString());
        return true;
    }

    /**
     * The operator's edits; false for any other route. A captured element (a segmentations post
     * without a categories query) gets an id, a recaptured screen keeps its own; both are kept in
     * received/segmentations.jsonl, and later lists of segmentations hold them. A walkthrough
     * saved to promotions/<id> is kept in received/promotions.jsonl, unless promotions.json has
     * no campaign of that id (404) or marks it read_only (403).
     */
    private boolean answerEdit(HttpExchange exchange, String route) throws IOException, JSONException {
        String query = exchange.getRequestURI().getRawQuery();
        boolean capture = route.matches("private/apps/[^/]+/segmentations") && (query == null || !query.contains("categories"));
        if (!capture && !route.matches("private/apps/[^/]+/(segmentations|promotions)/[A-Za-z0-9_-]+"))
            return false;
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        synchronized (tokens) {
            if (!tokens.containsKey(body.optString("auth"))) {
                sendJson(exchange, 401, "{\"data\": {\"msg\": \"Token expired\"}}");
                return true;
            }
        }
        String id = capture ? UUID.randomUUID().toString() : route.substring(route.lastIndexOf('/') + 1);
        body.put("id", id);
        if (route.contains("/promotions/")) {
            JSONObject campaign = null;
            JSONArray list = new JSONObject(read(dataFolder.resolve("promotions.json"))).getJSONArray("*");
            for (int i = 0; i < list.length(); i++)
                if (id.equals(String.valueOf(list.getJSONObject(i).opt("_id"))))
                    campaign = list.getJSONObject(i);
            if (campaign == null || campaign.optBoolean("read_only")) {
                sendJson(exchange, campaign == null ? 404 : 403, campaign == null ? "{}" : "{\"data\": {\"msg\": \"The campaign is read-only\"}}");
                return true;
            }
            store("promotions", List.of(body), text, null);
        } else {
            store("segmentations", List.of(body), text, null);
        }
        sendJson(exchange, 200, new JSONObject().put("data", new JSONObject().put("id", id)).toString());
        return true;
    }

    /**
     * Adds the kept captures to a list of segmentations: each captured element under its id,
     * named by its label; a recaptured screen takes the name of the screen it was captured on.
     */
    private void addCaptured(JSONObject result) throws IOException, JSONException {
        Path file = dataFolder.resolve("received/segmentations.jsonl");
        if (!Files.isRegularFile(file))
            return;
        JSONObject elements = result.optJSONObject("elements") != null ? result.getJSONObject("elements") : new JSONObject();
        JSONArray views = result.optJSONArray("views") != null ? result.getJSONArray("views") : new JSONArray();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            JSONObject kept = new JSONObject(line);
            if ("element".equals(kept.optString("type"))) {
                elements.put(kept.getString("id"), new JSONObject().put("id", kept.getString("id"))
                        .put("name", kept.optString("artifact_label")).put("artifact_data", kept.optString("artifact_data")));
            } else {
                for (int i = 0; i < views.length(); i++)
                    if (kept.getString("id").equals(views.getJSONObject(i).optString("id")))
                        views.getJSONObject(i).put("name", kept.optString("view_id"));
            }
        }
        result.put("elements", elements).put("views", views);
    }

    private boolean keyAccepted(HttpExchange exchange) throws IOException, JSONException {
        Path keysFile = dataFolder.resolve("keys.json");
        if (!Files.isRegularFile(keysFile))
            return true;
        JSONObject keys = new JSONObject(read(keysFile));
        String key = exchange.getRequestHeaders().getFirst("x-abbi-key");
        String secret = exchange.getRequestHeaders().getFirst("x-abbi-secret");
        return key != null && keys.has(key) && keys.getString(key).equals(secret);
    }

    /** A JSON data file, with its optional .headers.json and .status side files. */
    private void sendDataFile(HttpExchange exchange, Path file, boolean encodeContent) throws IOException, JSONException {
        if (!Files.isRegularFile(file)) {
            sendJson(exchange, 404, "{}");
            return;
        }
        JSONObject body = new JSONObject(read(file));
        Object content = body.opt("content");
        // AnalyticsTracker.getPromotionById decodes "content" with android.util.Base64.DEFAULT
        // and parses the UTF-8 text as a JSON object; a string in the file is sent as it is.
        if (encodeContent && (content instanceof JSONObject || content instanceof JSONArray))
            body.put("content", Base64.getEncoder().encodeToString(content.toString().getBytes(StandardCharsets.UTF_8)));
        String name = file.getFileName().toString().replaceAll("\\.json$", "");
        Map<String, List<String>> headers = new HashMap<>();
        Path headersFile = file.resolveSibling(name + ".headers.json");
        if (Files.isRegularFile(headersFile)) {
            JSONObject extra = new JSONObject(read(headersFile));
            for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
                String header = it.next();
                JSONArray values = extra.optJSONArray(header);
                List<String> list = new ArrayList<>();
                if (values == null)
                    list.add(extra.getString(header));
                else
                    for (int i = 0; i < values.length(); i++)
                        list.add(values.getString(i));
                headers.put(header, list);
            }
        }
        Path statusFile = file.resolveSibling(name + ".status");
        int status = Files.isRegularFile(statusFile) ? Integer.parseInt(read(statusFile).trim()) : 200;
        send(exchange, status, "application/json", headers, json(body));
    }

    private void sendAsset(HttpExchange exchange, String relative) throws IOException {
        Path root = dataFolder.resolve("assets").toAbsolutePath().normalize();
        // getPath() has already decoded the escapes.
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            sendJson(exchange, 404, "{}");
            return;
        }
        send(exchange, 200, contentType(file.getFileName().toString()), new HashMap<>(), Files.readAllBytes(file));
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "svg": return "image/svg+xml";
            case "json": return "application/json";
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    /** A JSON object, or each item of a JSON array (a queued event batch); null if it is no JSON. */
    private static List<JSONObject> parseBody(String body) {
        List<JSONObject> bodies = new ArrayList<>();
        try {
            if (body.trim().startsWith("[")) {
                JSONArray array = new JSONArray(body);
                for (int i = 0; i < array.length(); i++)
                    bodies.add(array.getJSONObject(i));
            } else {
                bodies.add(body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
            }
            return bodies;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Anything but JSON (a multipart upload) is kept as {"raw": text, "content_type": ...}. */
    private void store(String route, List<JSONObject> bodies, String body, String contentType) throws IOException, JSONException {
        if (bodies == null)
            bodies = List.of(new JSONObject().put("raw", body).put("content_type", contentType));
        synchronized (received) {
            Path folder = dataFolder.resolve("received");
            Files.createDirectories(folder);
            StringBuilder lines = new StringBuilder();
            for (JSONObject item : bodies)
                lines.append(item).append('\n');
            Files.write(folder.resolve(route + ".jsonl"), lines.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            received.computeIfAbsent(route, r -> new ArrayList<>()).addAll(bodies);
        }
    }

    private static <T> void record(Map<String, List<T>> map, String route, T value) {
        synchronized (map) {
            map.computeIfAbsent(route, r -> new ArrayList<>()).add(value);
        }
    }

    private static JSONObject queryParams(String query) throws JSONException {
        JSONObject params = new JSONObject();
        if (query == null)
            return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private static byte[] json(JSONObject body) {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", new HashMap<>(), body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, Map<String, List<String>> headers,
                             byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().putAll(headers);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** java stubs.SdkServer [data folder] [port] */
    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data/sdk");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        new SdkServer(data, port).start();
        System.out.println("SDK server stand-in on port " + port + ", data " + data.toAbsolutePath());
    }
}
