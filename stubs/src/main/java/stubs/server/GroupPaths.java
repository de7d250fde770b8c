/*
 * Stand-in for the server's group signature paths (/group/...): part of the stand-in server
 * (StubServer). It keeps groups, their keys and members in memory; the signatures are the stand-in
 * scheme of stubs.crypto.GroupSig (not SM9), which it checks and opens.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.bouncycastle.math.ec.ECPoint;

import stubs.crypto.GroupSig;

public final class GroupPaths implements StubServer.Area {

    /** One group: its keys, the join nonces by user name and the members' names by their F. */
    private record Group(String identify, GroupSig.Keys keys, Map<String, String> nonces, Map<String, String> members) {
    }

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Group> groups = new ConcurrentHashMap<>();

    @Override
    public void register(StubServer server) {
        server.path("/group/createGroup", r -> {
            byte[] id = new byte[16];
            RANDOM.nextBytes(id);
            String groupId = HexFormat.of().formatHex(id);
            groups.put(groupId, new Group(r.require("groupIdentify"), GroupSig.Keys.generate(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>()));
            return info(groupId);
        });
        server.path("/group/getGroupInfo", r -> {
            String groupId = r.params().get("groupId"), identify = r.params().get("groupIdentify");
            for (Map.Entry<String, Group> g : groups.entrySet()) {
                if ((groupId == null || groupId.equals(g.getKey())) && (identify == null || identify.equals(g.getValue().identify))) {
                    return info(g.getKey());
                }
            }
            throw new StubServer.Refusal("RS0401", "群组不存在");
        });
        server.path("/group/publishMemberStart", r -> {
            r.require("imei");
            byte[] nonce = new byte[32];
            RANDOM.nextBytes(nonce);
            String random = Base64.getEncoder().encodeToString(nonce);
            group(r).nonces.put(r.require("username"), random);
            return Map.of("random", random);
        });
        server.path("/group/publishMemberEnd", this::publishMemberEnd);
        server.path("/group/verifyGroupSignature", r -> {
            signer(group(r), json(r.require("signValue")), r.require("bsn"), r.require("text"));
            return Map.of();
        });
        server.path("/group/openGroupSignature", r -> {
            Map<String, String> sig = json(r.require("signValue"));
            return Map.of("username", signer(group(r), sig, sig.get("bsn"), sig.get("m")));
        });
        server.path("/group/deleteGroup", r -> {
            if (groups.remove(r.require("groupId")) == null) throw new StubServer.Refusal("RS0401", "群组不存在");
            return Map.of();
        });
    }

    /** The member's join: its proof for this user's nonce; the reply is its credential. */
    private Map<String, ?> publishMemberEnd(StubServer.Request r) {
        r.require("imei");
        String groupId = r.require("groupId");
        Group g = group(r);
        Map<String, String> median = json(r.require("medianValue"));
        String random = g.nonces.remove(r.require("username"));
        ECPoint F = null;
        try {
            if (random != null && random.equals(median.get("random"))) {
                F = GroupSig.joined(g.keys, decode(median.get("F_x")), decode(median.get("F_y")),
                        decode(median.get("v")), decode(median.get("w")), decode(random));
            }
        } catch (RuntimeException malformed) {
            // refused below
        }
        if (F == null) throw new StubServer.Refusal("RS0402", "成员加入失败");
        g.members.put(Base64.getEncoder().encodeToString(F.getEncoded(false)), r.require("username"));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("signCertificate", blob(GroupSig.credential(g.keys, F)));
        reply.put("groupOpeningKey", blob(GroupSig.openingKey(g.keys)));
        reply.put("groupId", groupId);
        return reply;
    }

    /** The name of the member who made the signature over bsn and m (Base64), or a refusal. */
    private static String signer(Group g, Map<String, String> sig, String bsn, String m) {
        byte[] F = null;
        try {
            F = GroupSig.verify(g.keys, sig, decode(bsn), decode(m));
        } catch (RuntimeException malformed) {
            // refused below
        }
        String member = F == null ? null : g.members.get(Base64.getEncoder().encodeToString(F));
        if (member == null) throw new StubServer.Refusal("RS0403", "集团签名验证失败");
        return member;
    }

    private Group group(StubServer.Request r) {
        Group g = groups.get(r.require("groupId"));
        if (g == null) throw new StubServer.Refusal("RS0401", "群组不存在");
        return g;
    }

    private Map<String, ?> info(String groupId) {
        Group g = groups.get(groupId);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("groupId", groupId);
        reply.put("groupParam", blob(GroupSig.params()));
        reply.put("groupPubKey", blob(GroupSig.publicKey(g.keys)));
        reply.put("groupOpeningKey", blob(GroupSig.openingKey(g.keys)));
        return reply;
    }

    /** Base64 of the JSON of the values, each Base64. */
    private static String blob(Map<String, byte[]> values) {
        Map<String, String> m = new LinkedHashMap<>();
        values.forEach((k, v) -> m.put(k, Base64.getEncoder().encodeToString(v)));
        return Base64.getEncoder().encodeToString(GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    /** The JSON object of a Base64 blob; a refusal when it is none. */
    private static Map<String, String> json(String blob) {
        try {
            Map<String, String> m = GSON.fromJson(new String(decode(blob), StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType());
            if (m != null) return m;
        } catch (RuntimeException malformed) {
            // refused below
        }
        throw new StubServer.Refusal("RS9006", "请求参数不合法");
    }

    private static byte[] decode(String b64) {
        return Base64.getDecoder().decode(b64);
    }
}
