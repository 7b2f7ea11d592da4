package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's backend (a game's server, not rebuilt here): a small HTTP server on
 * 127.0.0.1 that answers the SDK's requests in the form its parsing code reads, computed from each
 * request. Routes:
 * <ul>
 * <li>GET /cdn/fpcs: the CDN bootstrap (config host list, seid source, acc regions);</li>
 * <li>POST /config: the game config; the Authorization signature is checked with the game key of the
 * environment the request names, and
 * config_set (the JSON file beside this class) is AES-encrypted with that key when the version asks
 * for it;</li>
 * <li>GET /ts: the server time.</li>
 * </ul>
 * Every request is recorded, and printed, so a run shows what the backend received.
 */
public class BackendStandIn {

    public static final String CONFIG_SET_FILE = "stubs/backend/config_set.json";

    /** One request as the backend received it; headers are keyed in lower case. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;

        Received(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    /** What a route answers: an HTTP status and a body. */
    public static class Answer {
        public final int status;
        public final String body;
        /** A file's bytes, sent instead of the body (which then names them in the log); null for text. */
        public final byte[] bytes;

        public Answer(int status, String body) {
            this(status, body, null);
        }

        public Answer(int status, String body, byte[] bytes) {
            this.status = status;
            this.body = body;
            this.bytes = bytes;
        }
    }

    /** One path of the backend; each area of the SDK adds the routes its jobs use. */
    public interface Route {
        Answer answer(Received request) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Map<String, String>> gameKeys;
    /** game id to the environment its latest accepted config request named: the game's other requests are signed with that environment's key */
    private final Map<String, String> environments = new ConcurrentHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private volatile JSONObject configSet;
    private boolean stopped;

    /**
     * @param port     the port of the backend URLs that the app's settings name
     * @param gameKeys environment ("sandbox", "production") to game id to game key, for the signatures and the config encryption
     */
    public BackendStandIn(int port, Map<String, Map<String, String>> gameKeys) throws IOException, JSONException {
        this.gameKeys = gameKeys;
        this.configSet = new JSONObject(new String(Files.readAllBytes(Paths.get(CONFIG_SET_FILE)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        route("/cdn/fpcs", request -> new Answer(200, cdnBootstrap().toString()));
        route("/config", request -> new Answer(200, config(form(request.body), request.headers.get("authorization")).toString()));
        route("/ts", request -> new Answer(200, new JSONObject().put("ts", System.currentTimeMillis()).toString()));
        route("/remote_config", new RemoteConfigRoute());
        UtilsRoutes.register(this, routes.get("/config"));
        route(BiCollector.PATH, new BiCollector());
        route(RumCollector.PATH, new RumCollector());
        new PassportStandIn(this);
        new CgidServer(this);
        new WebShopRoutes(this);
        route(PushServer.PATH, new PushServer());
        ShortLinkRoutes.register(this);
        ShareImageRoute.register(this);
        route(CmpRulesRoute.PATH, new CmpRulesRoute());
        AppUpdateRoutes.register(this);
        WebResourceRoutes.register(this);
        PaymentRoutes.register(this);
        WebCashierRoutes gateway = WebCashierRoutes.register(this, routes.get("/cdn/fpcs"));
        SupportRoutes.register(this, routes.get("/cdn/fpcs"));
        DaldazoRoutes.register(this, gateway);
    }

    public BackendStandIn route(String path, Route route) {
        routes.put(path, route);
        return this;
    }

    /** The game key of a game id in the environment it installed in (sandbox until then), or null for an unknown game. */
    public String gameKey(String gameId) {
        return gameId == null ? null : gameKey(gameId, environments.getOrDefault(gameId, "sandbox"));
    }

    private String gameKey(String gameId, String environment) {
        Map<String, String> keys = environment == null ? null : gameKeys.get(environment);
        return keys == null ? null : keys.get(gameId);
    }

    public BackendStandIn start() {
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            server.stop(0);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Replaces the config set that /config delivers. */
    public void setConfigSet(JSONObject configSet) {
        this.configSet = configSet;
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Received request = new Received(exchange.getRequestMethod(), path, rawQuery == null ? new LinkedHashMap<>() : form(rawQuery), headers, body);
        received.add(request);
        Answer answer;
        try {
            Route route = routes.get(path);
            // a route registered with a trailing '/' answers every path below it
            for (int cut = path.lastIndexOf('/'); route == null && cut > 0; cut = path.lastIndexOf('/', cut - 1)) {
                route = routes.get(path.substring(0, cut + 1));
            }
            answer = route != null ? route.answer(request) : new Answer(404, "{}");
        } catch (Exception e) {
            answer = new Answer(500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        System.out.println("[backend] " + exchange.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery)
                + (body.isEmpty() ? "" : " " + body) + " -> " + answer.status + " " + answer.body);
        byte[] bytes = answer.bytes != null ? answer.bytes : answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.bytes != null ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject cdnBootstrap() throws Exception {
        JSONObject fpcs = new JSONObject()
                .put("host", new JSONArray().put(baseUrl() + "/config"))
                .put("source", "standin");
        return new JSONObject()
                .put("fpcs", fpcs)
                .put("acc", new JSONObject().put("default", "APA"))
                .put("age_compliance", baseUrl() + "/cdn");
    }

    /**
     * status 1 with the config set when the signature matches the game's key; status 0 otherwise.
     */
    private JSONObject config(Map<String, String> params, String authorization) throws Exception {
        String gameId = params.get("game_id");
        String key = gameKey(gameId, params.get("environment"));
        if (key == null || authorization == null || !authorization.equals(signature(gameId, key, params))) {
            return new JSONObject().put("status", 0).put("message", "invalid signature");
        }
        environments.put(gameId, params.get("environment"));
        JSONObject answer = new JSONObject()
                .put("status", 1)
                .put("country_code", "US")
                .put("ip", "127.0.0.1");
        String version = params.get("version");
        if ("4.0".equals(version) || "3.0".equals(version)) {
            answer.put("config_set", encrypt(configSet.toString(), key))
                    .put("ts", System.currentTimeMillis())
                    .put("idx", params.get("environment") + "-" + version);
        } else {
            answer.put("config_set", configSet);
        }
        return answer;
    }

    /** "FP id:" + md5 of the values sorted by key, each followed by '#', then the game key. */
    static String signature(String gameId, String key, Map<String, String> params) throws Exception {
        StringBuilder joined = new StringBuilder();
        for (String name : new TreeSet<>(params.keySet())) {
            joined.append(params.get(name)).append('#');
        }
        joined.append(key);
        return "FP " + gameId + ":" + md5(joined.toString());
    }

    /** AES/ECB with PKCS#5/7 padding, keyed with md5hex(key)[8..24], then base64. */
    static String encrypt(String plain, String key) throws Exception {
        SecretKeySpec spec = new SecretKeySpec(md5(key).substring(8, 24).getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, spec);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
