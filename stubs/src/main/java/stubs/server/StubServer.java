/*
 * Stand-in for the server the SDK talks to ("/MAuthServer/..."), which can't be had here: a small
 * working replacement on the JDK's com.sun.net.httpserver, bound to the loopback address. It reads
 * form posts, runs the API check of the app's check type (settings key A14), calls the handler of
 * the path, and answers JSON. Each area's paths are in their own class (an Area), installed below
 * with one line each.
 */
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.crypto.HMAC;
import stubs.crypto.OTP;
import stubs.crypto.SM3;
import stubs.crypto.SM4;

public final class StubServer {

    /** Every path lives under "/" + IMSSdk.APP_NAME. */
    public static final String ROOT = "/MAuthServer";

    /** The paths of one area; installed in the constructor with one line. */
    public interface Area {
        void register(StubServer server);
    }

    /** Handles one path. */
    @FunctionalInterface
    public interface Handler {
        /**
         * Returns the reply fields ("resultcode" "000000" is added unless given), or null when it
         * has answered through request.exchange() itself (file downloads). Throws Refusal for an
         * error reply.
         */
        Map<String, ?> handle(Request request) throws Exception;
    }

    /**
     * One request: its form and query params (after the API check, with encdata decrypted and the
     * check's own fields removed), the raw body (e.g. multipart) and the exchange.
     */
    public record Request(StubServer server, Map<String, String> params, byte[] body, HttpExchange exchange) {
        /** The param, or a refusal RS9006 when it is missing or empty. */
        public String require(String name) {
            String v = params.get(name);
            if (v == null || v.isEmpty()) throw new Refusal("RS9006", "请求参数不存在: " + name);
            return v;
        }

        /** The param Base64-decoded; a refusal RS9006 when it is missing, RS0059 when it is no Base64. */
        public byte[] base64(String name) {
            try {
                return Base64.getDecoder().decode(require(name));
            } catch (IllegalArgumentException e) {
                throw new Refusal("RS0059", "参数无效: " + name);
            }
        }
    }

    /** An error reply: {"resultcode": code, "resultmsg": message}. */
    public static final class Refusal extends RuntimeException {
        public final String code;

        public Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private record Route(Handler handler, boolean checked) {
    }

    private static final List<String> CHECK_FIELDS =
            Arrays.asList("s_random", "s_appid", "s_clienttime", "s_hash", "encdata", "otptype", "otpnum");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<Class<?>, Area> areas = new LinkedHashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;

    private StubServer(int port, Path settingsFile) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/server.properties")) {
            load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        if (settingsFile != null) {
            try (Reader in = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
                load(in);
            }
        }
        // the areas: one line each
        install(new StartPaths());
        install(new OtpPaths());
        install(new GroupPaths());
        install(new UserPaths());
        install(new CertPaths());
        install(new CollabPaths());
        install(new SignPaths());
        install(new PdfPaths());
        install(new PcPaths());

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on the port (0 = a free one) with the default settings. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port, null);
        } catch (IOException e) {
            throw new IllegalStateException("stub server: " + e.getMessage(), e);
        }
    }

    /** Arguments: port (0 = a free one), then optionally a settings file (properties). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = new StubServer(port, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("StubServer listening on 127.0.0.1:" + server.port() + ROOT);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void set(String key, String value) {
        if (value == null) settings.remove(key);
        else settings.put(key, value);
    }

    public String get(String key) {
        return settings.get(key);
    }

    /** Stops the server at once. */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The installed area of that class. */
    public <T extends Area> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    /** Registers a path (under ROOT) that passes the API check first. */
    public void path(String path, Handler handler) {
        routes.put(ROOT + path, new Route(handler, true));
    }

    /**
     * Registers a path (under ROOT) without the API check: the SDK sends none there (registration,
     * app verification, and the native file transfers).
     */
    public void open(String path, Handler handler) {
        routes.put(ROOT + path, new Route(handler, false));
    }

    private void install(Area area) {
        areas.put(area.getClass(), area);
        area.register(this);
    }

    private void load(Reader in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        for (String k : p.stringPropertyNames()) settings.put(k, p.getProperty(k).trim());
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            Route route = routes.get(ex.getRequestURI().getPath());
            if (route == null) {
                System.err.println("StubServer: no handler for " + ex.getRequestMethod() + " " + ex.getRequestURI());
                reply(ex, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            Map<String, Object> fields;
            boolean wrap = false;
            try {
                if (route.checked) {
                    check(params);
                    wrap = "3".equals(get("A14"));
                }
                Map<String, ?> r = route.handler.handle(new Request(this, params, body, ex));
                if (r == null) return;
                fields = new LinkedHashMap<>();
                fields.put("resultcode", "000000");
                fields.putAll(r);
            } catch (Refusal e) {
                fields = new LinkedHashMap<>();
                fields.put("resultcode", e.code);
                fields.put("resultmsg", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                fields = new LinkedHashMap<>();
                fields.put("resultcode", "999999");
                fields.put("resultmsg", String.valueOf(e));
            }
            String json = GSON.toJson(fields);
            if (wrap) json = GSON.toJson(Map.of("data", encryptReply(json)));
            reply(ex, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /**
     * The API check of the server's check type (A14), as the SDK's NetworkInterface builds it:
     * 1 = otpnum is the GUOMI OTP of the app secret (current or previous 60 s step); 2 = s_hash is
     * the HMAC-SHA256 (key: the Base64-decoded app secret) of all values sorted by key; 3 = as 2,
     * after the fields in encdata (SM4-CBC, key and IV from SM3(secret + s_random)) are joined in.
     * Leaves in params only the request's own fields.
     */
    private void check(Map<String, String> params) {
        String secret = get("appSecret");
        switch (String.valueOf(get("A14"))) {
            case "1" -> {
                long now = System.currentTimeMillis() / 1000;
                byte[] key = secret.getBytes(StandardCharsets.UTF_8);
                String otp = params.get("otpnum");
                if (otp == null || !otp.equals(OTP.guomi(key, now, 60, null, 6)) && !otp.equals(OTP.guomi(key, now - 60, 60, null, 6))) {
                    throw new Refusal("RS9999", "通信验证失败: otpnum");
                }
            }
            case "2", "3" -> {
                String random = params.get("s_random");
                String hash = params.get("s_hash");
                if (random == null || hash == null || params.get("s_clienttime") == null) {
                    throw new Refusal("RS9999", "通信验证失败: s_random, s_clienttime, s_hash");
                }
                if (!get("appId").equals(params.get("s_appid"))) throw new Refusal("RS9000", "AppID验证失败");
                String enc = params.remove("encdata");
                if (enc != null && "3".equals(get("A14"))) {
                    try {
                        byte[] plain = SM4.decrypt(secretKey(random), Base64.getDecoder().decode(enc));
                        parseForm(new String(plain, StandardCharsets.UTF_8), params);
                    } catch (IllegalArgumentException e) {
                        throw new Refusal("RS9999", "通信验证失败: encdata");
                    }
                }
                List<String> keys = new ArrayList<>(params.keySet());
                keys.remove("s_hash");
                Collections.sort(keys);
                StringBuilder data = new StringBuilder();
                for (String k : keys) data.append(params.get(k));
                byte[] mac = HMAC.sha256(Base64.getDecoder().decode(secret), data.toString().getBytes(StandardCharsets.UTF_8));
                if (!Base64.getEncoder().encodeToString(mac).equals(hash)) throw new Refusal("RS9999", "通信验证失败: s_hash");
            }
            default -> {
            }
        }
        params.keySet().removeAll(CHECK_FIELDS);
    }

    /** A reply of check type 3: Base64(SM4-CBC under secretKey("")). */
    private String encryptReply(String json) {
        return Base64.getEncoder().encodeToString(SM4.encrypt(secretKey(""), json.getBytes(StandardCharsets.UTF_8)));
    }

    /** SM3(app secret + random): the SM4 key || IV of the app's encrypted fields. */
    byte[] secretKey(String random) {
        return SM3.digest((get("appSecret") + random).getBytes(StandardCharsets.UTF_8));
    }
}
