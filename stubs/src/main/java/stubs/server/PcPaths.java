/*
 * Stand-in for the server's PC login paths (binding a phone to a PC, push ids, the PC list, moving
 * a user to a new device, the PC login log): part of the stand-in server (StubServer). There is no
 * PC here: what a PC would do (show a bind code, log a user in) is done through this object
 * (bindCode, login).
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.crypto.PKCS7;

public final class PcPaths implements StubServer.Area {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** PC id -> the bind code it shows */
    private final Map<String, String> bindCodes = new ConcurrentHashMap<>();
    /** user -> PC id -> PC name */
    private final Map<String, Map<String, String>> bound = new ConcurrentHashMap<>();
    /** user -> the user's PC logins */
    private final Map<String, List<Map<String, String>>> logs = new ConcurrentHashMap<>();
    /** user + " " + device id -> push id */
    private final Map<String, String> pushIds = new ConcurrentHashMap<>();

    @Override
    public void register(StubServer server) {
        server.path("/mobilePC/bindPC", this::bindPC);
        server.path("/mobilePC/getPushId", r -> Map.of("pushId", push(r)));
        server.path("/mobilePC/getPcList", r -> {
            List<Map<String, String>> list = new ArrayList<>();
            pcs(r.require("username")).forEach((id, name) -> list.add(Map.of("pcimei", id, "pcname", name)));
            return Map.of("pcList", list);
        });
        server.path("/cert/registNewDevice", this::registNewDevice);
        server.path("/mobilePC/mobileUserLog", this::mobileUserLog);
    }

    /** The PC (id) shows a new bind code, in place of the one before. */
    public String bindCode(String pcId) {
        String code = Integer.toString(100000 + RANDOM.nextInt(900000));
        bindCodes.put(pcId, code);
        return code;
    }

    /** The user logs in on the PC (id): a record of the login log. */
    public void login(String user, String pcId) {
        logs.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>())
                .add(Map.of("pcimei", pcId, "logintime", Long.toString(System.currentTimeMillis())));
    }

    /** Binds the PC (id, name) to the user: its OTP seed (seed id pcId) goes out with the user's (OtpPaths). */
    public void bindPc(String user, String pcId, String pcName) {
        pcs(user).put(pcId, pcName);
    }

    /** The PCs bound to the user: PC id -> PC name. */
    Map<String, String> pcs(String user) {
        return bound.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
    }

    /**
     * Binds the user to the PC with the code the PC shows (once; RS4014 for an unknown PC, RS4023
     * for another code, RS4037 when bound before); the PC's OTP seed then goes with the user's.
     */
    private Map<String, ?> bindPC(StubServer.Request r) {
        String user = r.require("username");
        String pc = r.require("pcimei");
        String code = bindCodes.get(pc);
        if (code == null) throw new StubServer.Refusal("RS4014", "pc设备不存在");
        if (pcs(user).containsKey(pc)) throw new StubServer.Refusal("RS4037", "用户已绑定此PC，请勿重复绑定");
        if (!code.equals(r.require("bindcode")) || !bindCodes.remove(pc, code)) throw new StubServer.Refusal("RS4023", "注册码无效或者已过期");
        bindPc(user, pc, r.require("pcname"));
        return Map.of();
    }

    /** Keeps the push id of the user's device; one held by another device is refused (RS4028). */
    private String push(StubServer.Request r) {
        String key = r.require("username") + " " + r.require("imei");
        String id = r.require("pushid");
        synchronized (pushIds) {
            for (Map.Entry<String, String> e : pushIds.entrySet()) {
                if (e.getValue().equals(id) && !e.getKey().equals(key)) throw new StubServer.Refusal("RS4028", "pushId已经存在");
            }
            pushIds.put(key, id);
        }
        return id;
    }

    /**
     * Moves a registered user to this device: val must be the raw signature (Base64) of the old
     * device id by the user's certificate (RS4027 without one, RS4029 if it fails), the old device
     * registered (RS4026). Replies the profile, and on a collaborative server (A11 = 1) the
     * collaborative OTP seed encrypted to sm2pubkey.
     */
    private Map<String, ?> registNewDevice(StubServer.Request r) {
        StubServer s = r.server();
        UserPaths.User u = s.area(UserPaths.class).registered(r);
        String old = r.require("oldimei");
        if (!s.area(StartPaths.class).devices().containsKey(old)) throw new StubServer.Refusal("RS4026", "旧设备不存在");
        X509Certificate cert = u.signCert;
        if (cert == null) throw new StubServer.Refusal("RS4027", "无旧设备证书信息，认证失败");
        boolean signed;
        try {
            signed = PKCS7.verify(cert, old.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(r.require("val")));
        } catch (IllegalArgumentException e) {
            signed = false;
        }
        if (!signed) throw new StubServer.Refusal("RS4029", "用户认证信息不匹配");
        push(r);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("mobile", u.mobile);
        reply.put("realname", u.realName);
        if ("1".equals(s.get("A11"))) {
            reply.put("seed", s.area(OtpPaths.class).seedFor(u.name, "COLLABORATIVE_OTP_SEED", r.require("sm2pubkey"), true));
        }
        return reply;
    }

    /** The user's logins on the PC (pcimei; all PCs when empty), which must be bound (RS0144). */
    private Map<String, ?> mobileUserLog(StubServer.Request r) {
        String user = r.require("username");
        String pc = r.params().getOrDefault("pcimei", "");
        if (!pc.isEmpty() && !pcs(user).containsKey(pc)) throw new StubServer.Refusal("RS0144", "该设备没有和PC登录的用户进行绑定");
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> login : logs.getOrDefault(user, List.of())) {
            if (pc.isEmpty() || pc.equals(login.get("pcimei"))) list.add(login);
        }
        return Map.of("logList", list);
    }
}
