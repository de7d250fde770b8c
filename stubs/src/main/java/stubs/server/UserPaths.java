/*
 * Stand-in for the server's user paths (user state, locking): part of the stand-in server
 * (StubServer). It keeps the users' state, which the other areas read and extend: a user is made
 * on first use of its name (user(name)).
 */
package stubs.server;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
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

        User(String name) {
            this.name = name;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();

    @Override
    public void register(StubServer server) {
        server.path("/user/getUserState", this::getUserState);
        server.path("/user/lockUser", r -> {
            user(r.require("username")).locked = true;
            return Map.of();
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
}
