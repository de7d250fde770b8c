/*
 * Stand-in for the server's certificate paths (apply for and renew a certificate, fetch an
 * encryption certificate by DN): part of the stand-in server (StubServer). The CA (ca()) issues
 * the certificate for the P10's subject and key once the P10's signature verifies; the reply's p7b
 * is Base64 of a DER PKCS#7 certs-only bundle of that certificate and the CA's. With certificates
 * not licensed (setting A02 not 1) every path here refuses with RS8886. On a collaborative server
 * (A11 = 1) CollabPaths issues the certificates of /cert/requestCert and /cert/updateCert.
 *
 * Paired certificates (setting A18 = 1): the server also makes the encryption key pair (the
 * P10's algorithm and size) and its certificate, and returns, with the request's protectionpubkey
 * (stubs.crypto.Keys text: the SM2 point, or the RSA SubjectPublicKeyInfo):
 * - p7dataenc: the p7b of the encryption certificate;
 * - tempukey: Base64 of a random 32-byte secret (SM4 key || IV) encrypted to protectionpubkey
 *   (SM2 ciphertext 04||X||Y || C3 || C2, or RSA PKCS#1 v1.5);
 * - encprivatekey: Base64 of SM4-CBC (PKCS#7 padding) under that key and IV of the PKCS#8 DER of
 *   the encryption private key.
 * The native stand-in (stubs.natives.InfosecCert.importDoubleCertNative) reads the same.
 */
package stubs.server;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;

import stubs.crypto.Keys;
import stubs.crypto.SM4;

public final class CertPaths implements StubServer.Area {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final CA ca = new CA();

    @Override
    public void register(StubServer server) {
        server.path("/cert/requestCert", r -> issue(r, false));
        server.path("/cert/updateCert", r -> issue(r, true));
        server.path("/envelope/getEncCert", this::getEncCert);
    }

    /** The server's CA. */
    public CA ca() {
        return ca;
    }

    /** Refuses with RS8886 unless certificates are licensed (setting A02 = 1). */
    public static void checkLicence(StubServer server) {
        if (!"1".equals(server.get("A02"))) throw new StubServer.Refusal("RS8886", "未授权证书功能，请重新申请licence");
    }

    /**
     * Issues the certificate(s) for the P10 to the user and returns the reply fields: p7b, and
     * for paired certificates (A18 = 1) p7dataenc, encprivatekey and tempukey. A renewal needs a
     * certificate issued before (RS0042).
     */
    public Map<String, String> issue(StubServer.Request r, boolean renew) {
        if ("1".equals(r.server().get("A11"))) return r.server().area(CollabPaths.class).issue(r, renew);
        checkLicence(r.server());
        UserPaths.User user = r.server().area(UserPaths.class).user(r.require("username"));
        if (renew && user.signCert == null) throw new StubServer.Refusal("RS0042", "证书未申请");
        X509Certificate sign = ca.issue(r.require("p10"));
        PublicKey protection = null;
        if ("1".equals(r.server().get("A18"))) {
            try {
                protection = Keys.publicKey(r.require("protectionpubkey"));
            } catch (IllegalArgumentException e) {
                throw new StubServer.Refusal("RS0045", "空的公钥信息");
            }
        }
        return issued(r.server(), user, sign, protection);
    }

    /**
     * Gives the user the certificate and returns the reply fields: p7b, and for paired
     * certificates (A18 = 1) the encryption key for the protection key.
     */
    public Map<String, String> issued(StubServer server, UserPaths.User user, X509Certificate sign, PublicKey protection) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("p7b", ca.p7b(sign));
        X509Certificate enc = null;
        if ("1".equals(server.get("A18"))) {
            PublicKey key = sign.getPublicKey();
            KeyPair kp = Keys.generate(Keys.algorithm(key), key instanceof RSAPublicKey k ? k.getModulus().bitLength() : 256);
            enc = ca.issue(X500Name.getInstance(sign.getSubjectX500Principal().getEncoded()), kp.getPublic());
            byte[] secret = new byte[32];
            RANDOM.nextBytes(secret);
            byte[] encKey = SM4.encrypt(secret, kp.getPrivate().getEncoded());
            reply.put("p7dataenc", ca.p7b(enc));
            reply.put("encprivatekey", Base64.getEncoder().encodeToString(encKey));
            reply.put("tempukey", Base64.getEncoder().encodeToString(Keys.encrypt(protection, secret)));
        }
        user.signCert = sign;
        user.encCert = enc;
        return reply;
    }

    /** The encryption certificate (or, unpaired, the certificate) of the user whose subject is dn. */
    private Map<String, ?> getEncCert(StubServer.Request r) {
        checkLicence(r.server());
        X500Name dn;
        try {
            dn = new X500Name(r.require("dn"));
        } catch (IllegalArgumentException e) {
            throw new StubServer.Refusal("RS0059", "参数无效: dn");
        }
        for (UserPaths.User u : r.server().area(UserPaths.class).users()) {
            X509Certificate c = u.encCert != null ? u.encCert : u.signCert;
            if (c != null && dn.equals(X500Name.getInstance(c.getSubjectX500Principal().getEncoded()))) {
                return Map.of("encCert", Keys.text(c));
            }
        }
        throw new StubServer.Refusal("RS0042", "证书未申请");
    }
}
