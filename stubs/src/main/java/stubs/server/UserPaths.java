/*
 * Stand-in for the server's user paths (user state, locking, new users, sign-up codes, sign-up,
 * unlocking, profile updates): part of the stand-in server (StubServer). It keeps the users'
 * state, which the other areas read and extend: a user is made on first use of its name
 * (user(name)); /user/newUser registers it (uid). Sign-up and unlock codes are not sent anywhere:
 * a test reads them from the user's state (signCode, unlockCode), as the user would from a message.
 */
package stubs.server;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.crypto.Keys;

public final class UserPaths implements StubServer.Area {

    /** One user's state on the server; each area adds the fields it needs. */
    public static final class User {
        public final String name;
        /** Locked by /user/lockUser (PIN tries exhausted on the device). */
        public volatile boolean locked;
        /** The certificates issued last (the encryption one only for paired certificates). */
        public volatile X509Certificate signCert;
        public volatile X509Certificate encCert;
        /** Registered by /user/newUser: its uid (null before) and profile. */
        public volatile String uid, realName, mobile = "", email = "", userType;
        /** The sign-up code issued last (null once used) and when (ms); the code of the last lock. */
        public volatile String signCode, unlockCode;
        volatile long signCodeTime;

        User(String name) {
            this.name = name;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, User> users = new ConcurrentHashMap<>();

    @Override
    public void register(StubServer server) {
        server.path("/user/getUserState", this::getUserState);
        server.path("/user/lockUser", r -> {
            User u = user(r.require("username"));
            u.unlockCode = digits(8);
            u.locked = true;
            return Map.of();
        });
        server.path("/user/newUser", this::newUser);
        server.path("/user/refreshCode", r -> {
            send(r, registered(r), r.require("flag"));
            return Map.of();
        });
        server.path("/user/getUserInfo", this::getUserInfo);
        server.path("/user/unlockUser", this::unlockUser);
        server.path("/user/updateUserForAll", r -> {
            User u = registered(r);
            u.realName = r.require("realname");
            u.email = r.params().getOrDefault("email", "");
            u.mobile = r.params().getOrDefault("mobile", "");
            return profile(u);
        });
        server.path("/user/updateUser", r -> {
            User u = registered(r);
            u.email = r.require("email");
            return profile(u);
        });
    }

    /** The user of that name, made on first use. */
    public User user(String name) {
        return users.computeIfAbsent(name, User::new);
    }

    /** Every user. */
    public Iterable<User> users() {
        return users.values();
    }

    /**
     * netpassstate (OtpPaths), userstate and certstate: 0 none, 1 frozen (locked), 2 valid;
     * with a certificate, its certNotAfter ("yyyy-MM-dd HH:mm:ss", the server's time zone) and sn
     * (hex).
     */
    private Map<String, ?> getUserState(StubServer.Request r) {
        User u = user(r.require("username"));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("netpassstate", r.server().area(OtpPaths.class).netpassstate(u.name));
        reply.put("userstate", u.locked ? "1" : "2");
        X509Certificate c = u.signCert;
        reply.put("certstate", c == null ? "0" : "2");
        if (c != null) {
            reply.put("certNotAfter", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getNotAfter()));
            reply.put("sn", Keys.serial(c));
        }
        return reply;
    }

    /** Registers the user (RS0097 if registered before) and sends a sign-up code (flag). */
    private synchronized Map<String, ?> newUser(StubServer.Request r) {
        User u = user(r.require("username"));
        if (u.uid != null) throw new StubServer.Refusal("RS0097", "用户已存在");
        String realName = r.require("realname");
        String userType = r.require("istoken");
        u.mobile = r.params().getOrDefault("mobile", "");
        u.email = r.params().getOrDefault("email", "");
        send(r, u, r.require("flag"));
        u.realName = realName;
        u.userType = userType;
        u.uid = UUID.randomUUID().toString().replace("-", "");
        return Map.of("uid", u.uid);
    }

    /**
     * A new sign-up code (A09 digits) in place of the last one, sent to the user's email (flag 1)
     * or mobile (flag 2), which must be known (RS5006, RS5005).
     */
    private static void send(StubServer.Request r, User u, String flag) {
        if ("1".equals(flag) && u.email.isEmpty()) throw new StubServer.Refusal("RS5006", "邮箱为空");
        if ("2".equals(flag) && u.mobile.isEmpty()) throw new StubServer.Refusal("RS5005", "手机号为空");
        u.signCode = digits(Integer.parseInt(r.server().get("A09")));
        u.signCodeTime = System.currentTimeMillis();
    }

    /**
     * Sign-up with the code sent last (once; RS0145 for another, RS0004 after A08 ms): the
     * profile, and the collaborative OTP seed (OtpPaths, seed id COLLABORATIVE_OTP_SEED) encrypted
     * to sm2pubkey on a collaborative server (A11 = 1).
     */
    private Map<String, ?> getUserInfo(StubServer.Request r) {
        User u = registered(r);
        String code = r.require("tattedcode");
        synchronized (u) {
            if (u.signCode == null || !u.signCode.equals(code)) throw new StubServer.Refusal("RS0145", "注册码不正确");
            if (System.currentTimeMillis() - u.signCodeTime > Long.parseLong(r.server().get("A08"))) throw new StubServer.Refusal("RS0004", "注册码已经失效");
            u.signCode = null;
        }
        StubServer s = r.server();
        Map<String, Object> reply = new LinkedHashMap<>(profile(u));
        reply.put("iscert", "1".equals(s.get("A02")) ? 1 : 0);
        reply.put("istoken", Integer.valueOf(u.userType));
        reply.put("keylength", s.get("A06"));
        reply.put("algorithm", s.get("A05"));
        if ("1".equals(s.get("A11"))) {
            reply.put("seed", s.area(OtpPaths.class).seedFor(u.name, "COLLABORATIVE_OTP_SEED", r.require("sm2pubkey"), true));
        }
        return reply;
    }

    /** Unlocks a locked user given the code of its lock (RS0009 otherwise). */
    private Map<String, ?> unlockUser(StubServer.Request r) {
        User u = user(r.require("username"));
        String code = r.require("locktrade");
        synchronized (u) {
            if (!u.locked || !code.equals(u.unlockCode)) throw new StubServer.Refusal("RS0009", "错误的解锁码");
            u.locked = false;
            u.unlockCode = null;
        }
        return Map.of();
    }

    /** The registered user of the request's uid, else of its username (RS0003 if none). */
    User registered(StubServer.Request r) {
        String uid = r.params().get("uid");
        for (User u : users.values()) {
            if (u.uid != null && (uid != null ? uid.equals(u.uid) : u.name.equals(r.require("username")))) return u;
        }
        throw new StubServer.Refusal("RS0003", "用户不存在");
    }

    /** The profile that replies carry. */
    private static Map<String, String> profile(User u) {
        return Map.of("realname", u.realName, "mobile", u.mobile, "email", u.email);
    }

    private static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }
}
