/*
 * Stand-in for the server's collaborative paths (A11 = 1): its part of the two-party SM2 key of
 * stubs.crypto.Collab (whose header gives the formats of publickey, spub, cpub, initdata, data,
 * cdata, c1 and dek), and the DEKs of the symmetric key paths: part of the stand-in server
 * (StubServer). It keeps each user's share d2 with the device id ("imei") that made the key, and
 * co-signs, co-decrypts and hands out DEKs only for that device (else RS4029). A share made for a
 * certificate waits until the certificate is issued, then replaces the user's share.
 *
 * Certificates: A20 = 0 /user/genenrateKey, /user/getSignedValNew (the client signs its P10),
 * then /cert/requestCert or /cert/updateCert (CertPaths hands them here); A20 = 1 /user/initP10
 * (num: the OTP of the user's collaborative seed, OtpPaths seed id COLLABORATIVE_OTP_SEED), where
 * the server builds the request info and signs it with the client at /cert/associateRequestCert;
 * A20 = 2 /cert/associateRequestCertOptimize. The subject is built as the SDK builds it: base DN
 * (A23) and "CN=" user@imei. Paired (A18 = 1): as CertPaths, with the joint key as the protection
 * key, and cdata for tempukey's C1.
 *
 * DEKs: 32 random bytes (SM4 key || IV) per dekId, each of one clientId; /secret/getRecentId gives
 * a clientId's latest.
 */
package stubs.server;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;

import stubs.crypto.Collab;
import stubs.crypto.Keys;
import stubs.crypto.SM2;

public final class CollabPaths implements StubServer.Area {

    /** The server's share of one user's key, the device it is bound to, and a pending P10's state. */
    private static final class Share {
        final byte[] d2 = Collab.share();
        final String imei;
        byte[] session;
        byte[] requestInfo;

        Share(String imei) {
            this.imei = imei;
        }
    }

    private record Dek(String clientId, byte[] key) {
    }

    private final Map<String, Share> shares = new ConcurrentHashMap<>();
    private final Map<String, Share> pending = new ConcurrentHashMap<>();
    private final Map<String, Dek> deks = new ConcurrentHashMap<>();
    private final Map<String, String> recent = new ConcurrentHashMap<>();

    @Override
    public void register(StubServer server) {
        server.path("/user/genenrateKey", r -> {
            Share s = new Share(r.require("imei"));
            pending.put(r.require("username"), s);
            return Map.of("publickey", text(Collab.publicValue(s.d2)));
        });
        server.path("/user/getSignedValNew", r -> {
            String user = r.require("username");
            Share s = bound(r, pending.containsKey(user) ? pending : shares);
            String num = r.params().get("num");
            if (num != null && !otp(r).check(user, "COLLABORATIVE_OTP_SEED", num, null)) throw new StubServer.Refusal("RS0016", "令牌口令验证失败");
            return Map.of("data", respond(s, r.require("initdata")));
        });
        server.path("/user/getSignedValNewFrontAuthPwd", r -> {
            Share s = bound(r, shares);
            if (!otp(r).check(r.require("username"), r.require("imei"), r.require("password"), r.require("challenge"))) {
                throw new StubServer.Refusal("RS0019", "挑战口令验证失败");
            }
            return Map.of("data", respond(s, r.require("initdata")));
        });
        server.path("/user/initP10", this::initP10);
        server.path("/cert/associateRequestCert", this::associateRequestCert);
        server.path("/cert/associateRequestCertOptimize", r -> {
            CertPaths.checkLicence(r.server());
            Share s = new Share(r.require("imei"));
            byte[] joint = joint(s, r.require("cpub"));
            X509Certificate cert = r.server().area(CertPaths.class).ca().issue(subject(r), SM2.publicKey(joint));
            Map<String, String> reply = issued(r, s, cert);
            reply.put("spub", text(Collab.publicValue(s.d2)));
            return reply;
        });
        server.path("/user/getDecryptData", r -> Map.of("cdata", text(Collab.partial(bound(r, shares).d2, r.base64("c1")))));
        server.path("/secret/updateId", r -> {
            bound(r, shares);
            String clientId = r.require("clientId");
            String id = UUID.randomUUID().toString().replace("-", "");
            deks.put(id, new Dek(clientId, Collab.share()));
            recent.put(clientId, id);
            return Map.of("dekId", id);
        });
        server.path("/secret/getRecentId", r -> {
            String id = recent.get(r.require("clientId"));
            if (id == null) throw new StubServer.Refusal("RS0059", "参数无效: clientId");
            return Map.of("dekId", id);
        });
        server.path("/secret/getSecret", r -> {
            Share s = bound(r, shares);
            Dek dek = deks.get(r.require("dekId"));
            if (dek == null || !dek.clientId.equals(r.require("clientId"))) throw new StubServer.Refusal("RS0059", "参数无效: dekId");
            byte[] c = SM2.encrypt(SM2.pointOf(user(r).signCert.getPublicKey()), dek.key);
            return Map.of("dek", text(cat(Collab.partial(s.d2, Arrays.copyOf(c, 65)), c)));
        });
    }

    /** The DEK of that id (32 bytes: SM4 key || IV), or null. */
    public byte[] dek(String dekId) {
        Dek d = deks.get(dekId);
        return d == null ? null : d.key;
    }

    /** The user's share, for a request from the device it is bound to (PdfPaths' co-signing). */
    byte[] share(StubServer.Request r) {
        return bound(r, shares).d2;
    }

    /**
     * /cert/requestCert and /cert/updateCert of a collaborative server: the certificate for the
     * P10 signed with the key whose share /user/genenrateKey made.
     */
    Map<String, String> issue(StubServer.Request r, boolean renew) {
        CertPaths.checkLicence(r.server());
        if (renew && user(r).signCert == null) throw new StubServer.Refusal("RS0042", "证书未申请");
        Share s = bound(r, pending);
        return issued(r, s, r.server().area(CertPaths.class).ca().issue(r.require("p10")));
    }

    /** A20 = 1: the request info for the joint key, to be signed with the client (cdata: Q1 || e). */
    private Map<String, ?> initP10(StubServer.Request r) {
        CertPaths.checkLicence(r.server());
        String user = r.require("username");
        if (!otp(r).check(user, "COLLABORATIVE_OTP_SEED", r.require("num"), null)) throw new StubServer.Refusal("RS0016", "令牌口令验证失败");
        Share s = new Share(r.require("imei"));
        byte[] joint = joint(s, r.require("cpub"));
        s.requestInfo = Collab.requestInfo(subject(r), joint);
        byte[][] init = Collab.init(Collab.e(joint, s.requestInfo), joint);
        s.session = init[0];
        pending.put(user, s);
        return Map.of("spub", text(Collab.publicValue(s.d2)), "cdata", text(init[1]));
    }

    /** A20 = 1: finishes the joint signature of the request info with the client's cdata. */
    private Map<String, ?> associateRequestCert(StubServer.Request r) {
        Share s = bound(r, pending);
        if (s.session == null) throw new StubServer.Refusal("RS0042", "证书未申请");
        byte[] sig;
        try {
            sig = Collab.finish(s.d2, s.session, r.base64("cdata"), null);
        } catch (IllegalArgumentException e) {
            throw new StubServer.Refusal("RS0117", "验证应答信息失败");
        }
        String p10 = Base64.getEncoder().encodeToString(Collab.p10(s.requestInfo, sig));
        return issued(r, s, r.server().area(CertPaths.class).ca().issue(p10));
    }

    /** Makes the share the user's, and answers as CertPaths does, with cdata for a paired key. */
    private Map<String, String> issued(StubServer.Request r, Share s, X509Certificate cert) {
        String user = r.require("username");
        Map<String, String> reply = r.server().area(CertPaths.class).issued(r.server(), user(r), cert, cert.getPublicKey());
        String tempukey = reply.get("tempukey");
        if (tempukey != null) reply.put("cdata", text(Collab.partial(s.d2, Arrays.copyOf(Base64.getDecoder().decode(tempukey), 65))));
        pending.remove(user, s);
        shares.put(user, s);
        return reply;
    }

    /** The user's share in that map, when the request comes from the device it is bound to. */
    private static Share bound(StubServer.Request r, Map<String, Share> in) {
        Share s = in.get(r.require("username"));
        if (s == null) throw new StubServer.Refusal("RS0042", "证书未申请");
        if (!s.imei.equals(r.require("imei"))) throw new StubServer.Refusal("RS4029", "用户认证信息不匹配");
        return s;
    }

    private static String respond(Share s, String initdata) {
        try {
            return text(Collab.respond(s.d2, Base64.getDecoder().decode(initdata)));
        } catch (IllegalArgumentException e) {
            throw new StubServer.Refusal("RS0059", "参数无效: initdata");
        }
    }

    private static byte[] joint(Share s, String cpub) {
        try {
            return Collab.joint(s.d2, SM2.fromText(cpub));
        } catch (IllegalArgumentException e) {
            throw new StubServer.Refusal("RS0115", "客户端公钥为空");
        }
    }

    /** The subject as the SDK builds it: A23, then "CN=" user@imei. */
    private static X500Name subject(StubServer.Request r) {
        String base = r.server().get("A23");
        String cn = r.require("username") + "@" + r.require("imei");
        return new X500Name(base == null || base.isEmpty() ? "CN=" + cn : base.contains("CN=") ? base + cn : base + ",CN=" + cn);
    }

    private static UserPaths.User user(StubServer.Request r) {
        return r.server().area(UserPaths.class).user(r.require("username"));
    }

    private static OtpPaths otp(StubServer.Request r) {
        return r.server().area(OtpPaths.class);
    }

    private static String text(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
