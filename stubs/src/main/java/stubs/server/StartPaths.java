/*
 * Stand-in for the server's paths of starting (device registration, app verification, log upload,
 * the app's latest version): part of the stand-in server (StubServer).
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import stubs.crypto.SM4;

public final class StartPaths implements StubServer.Area {

    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void register(StubServer server) {
        server.open("/mobile/register", this::register);
        server.open("/mobile/registerNew", r -> {
            if (!r.server().get("appId").equals(r.params().get("s_appid"))) {
                throw new StubServer.Refusal("RS0061", "没有对应的APP信息");
            }
            return register(r);
        });
        server.open("/config/verifyAppId", this::verifyAppId);
        server.path("/config/testAppId", this::testAppId);
        server.path("/log/uploadLog", r -> {
            logs.add(r.require("data"));
            return Map.of();
        });
        server.path("/mobile/getSysAppVersion", r -> Map.of("version", Integer.valueOf(r.server().get("appVersion")), "appurl", r.server().get("appUrl")));
    }

    /** The registered devices: device id ("imei") to the fields it registered with. */
    public Map<String, Map<String, String>> devices() {
        return devices;
    }

    /** The log records received at /log/uploadLog, in order. */
    public List<String> logs() {
        return logs;
    }

    /** Registers the device and hands out the switches A01..A27 of the settings, Base64-encoded. */
    private Map<String, ?> register(StubServer.Request r) {
        String imei = r.params().get("imei");
        if (imei == null || imei.isEmpty()) throw new StubServer.Refusal("RS0043", "IMEI获取失败");
        devices.put(imei, Map.copyOf(r.params()));
        Map<String, String> reply = new TreeMap<>();
        for (int i = 1; i <= 27; i++) {
            String key = String.format("A%02d", i);
            String value = r.server().get(key);
            if (value != null) reply.put(key, Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
        }
        return reply;
    }

    /**
     * The app proves it holds the secret: data = SM4-CBC(ori) under key and IV from
     * SM3(secret + random).
     */
    private Map<String, ?> verifyAppId(StubServer.Request r) {
        StubServer s = r.server();
        if (!s.get("appId").equals(r.params().get("appId"))) throw new StubServer.Refusal("RS9000", "AppID验证失败");
        byte[] k = s.secretKey(r.require("random"));
        String ori = r.require("ori");
        try {
            byte[] plain = SM4.decrypt(k, Base64.getDecoder().decode(r.require("data")));
            if (ori.equals(new String(plain, StandardCharsets.UTF_8))) return Map.of();
        } catch (IllegalArgumentException e) {
            // wrong key or not Base64: refused below
        }
        throw new StubServer.Refusal("RS9000", "AppID验证失败");
    }

    /** App-index mode's check: a registered device of this app index (A25). */
    private Map<String, ?> testAppId(StubServer.Request r) {
        if (!devices.containsKey(r.require("imei"))) throw new StubServer.Refusal("RS0077", "客户端无效");
        String index = r.params().get("appIndex");
        if (index != null && !index.equals(r.server().get("A25"))) throw new StubServer.Refusal("RS0061", "没有对应的APP信息");
        return Map.of();
    }
}
