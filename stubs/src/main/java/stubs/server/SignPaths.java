/*
 * Stand-in for the server's signature verification and QR code login paths: part of the stand-in
 * server (StubServer). Signatures are checked for real (stubs.crypto.PKCS7): against the data and
 * a certificate issued by the server's CA (CertPaths.ca()) and in force; OTPs against the user's
 * seeds (OtpPaths.check). With signing not licensed (setting A03 not 1) the /sign paths refuse
 * with RS8885. A QR code is "business|random|time" (time in ms), good for A10 ms after its time.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import stubs.crypto.Keys;
import stubs.crypto.PKCS7;

public final class SignPaths implements StubServer.Area {

    @Override
    public void register(StubServer server) {
        server.path("/sign/rawVerify", r -> verified(r, raw(r, r.require("plaintext").getBytes(StandardCharsets.UTF_8))));
        server.path("/sign/detachedVerify", r -> verified(r, PKCS7.verify(signed(r), r.require("plaintext").getBytes(StandardCharsets.UTF_8))));
        server.path("/sign/attachedVerify", r -> verified(r, PKCS7.verify(signed(r), null)));
        server.path("/sign/verifyTokenAndSign", this::verifyTokenAndSign);
        server.path("/qrcode/loginByQRCode", this::loginByQRCode);
    }

    /**
     * The signature (raw with cert, attached, or detached over plaintext, which is Base64 here) and
     * the OTP (password, over challenge) of one of the devices of the signer.
     */
    private Map<String, ?> verifyTokenAndSign(StubServer.Request r) {
        String plain = r.params().get("plaintext");
        byte[] data = plain == null || plain.isEmpty() ? null : Base64.getDecoder().decode(plain);
        X509Certificate signer = PKCS7.verify(signed(r), data);
        if (signer == null && data != null && r.params().get("cert") != null) signer = raw(r, data);
        verified(r, signer);
        for (UserPaths.User u : r.server().area(UserPaths.class).users()) {
            if (signer.equals(u.signCert)) {
                for (String device : r.server().area(StartPaths.class).devices().keySet()) {
                    if (r.server().area(OtpPaths.class).check(u.name, device, r.require("password"), r.require("challenge"))) return Map.of();
                }
            }
        }
        throw new StubServer.Refusal("RS2003", "验签失败: 动态口令");
    }

    /**
     * flag 0: signeddata is the OTP of the user's device over random; 1, 2, 3: a raw, attached or
     * detached signature of random by the user's certificate.
     */
    private Map<String, ?> loginByQRCode(StubServer.Request r) {
        long time;
        try {
            time = Long.parseLong(r.require("time"));
        } catch (NumberFormatException e) {
            throw new StubServer.Refusal("RS4016", "随机数为空或者不合法");
        }
        if (System.currentTimeMillis() - time > Long.parseLong(r.server().get("A10"))) throw new StubServer.Refusal("RS4017", "随机数已过期");
        String user = r.require("username");
        String random = r.require("random");
        String signed = r.require("signeddata");
        X509Certificate cert = r.server().area(UserPaths.class).user(user).signCert;
        byte[] data = random.getBytes(StandardCharsets.UTF_8);
        boolean ok = switch (r.require("flag")) {
            case "0" -> r.server().area(OtpPaths.class).check(user, r.require("imei"), signed, random);
            case "1" -> cert != null && PKCS7.verify(cert, data, Base64.getDecoder().decode(signed));
            case "2" -> cert != null && cert.equals(PKCS7.verify(signed(r), null)) && Arrays.equals(data, PKCS7.content(signed(r)));
            case "3" -> cert != null && cert.equals(PKCS7.verify(signed(r), data));
            default -> false;
        };
        if (!ok) throw new StubServer.Refusal("RS4018", "登录失败");
        return Map.of();
    }

    /** The signed text (signedtext, or signeddata of a QR login) Base64-decoded. */
    private static byte[] signed(StubServer.Request r) {
        String s = r.params().get("signedtext");
        try {
            return Base64.getDecoder().decode(s != null ? s : r.require("signeddata"));
        } catch (IllegalArgumentException e) {
            throw new StubServer.Refusal("RS0059", "参数无效: signedtext");
        }
    }

    /** The certificate (cert) when signedtext is its raw signature of data, else null. */
    private static X509Certificate raw(StubServer.Request r, byte[] data) {
        X509Certificate cert;
        try {
            cert = Keys.certificate(r.require("cert"));
        } catch (IllegalArgumentException e) {
            throw new StubServer.Refusal("RS0059", "参数无效: cert");
        }
        return PKCS7.verify(cert, data, signed(r)) ? cert : null;
    }

    /**
     * Refuses RS8885 without the licence, RS2003 unless the signer's certificate is given, in force
     * and issued by the server's CA.
     */
    private static Map<String, ?> verified(StubServer.Request r, X509Certificate signer) {
        if (!"1".equals(r.server().get("A03"))) throw new StubServer.Refusal("RS8885", "未授权签名验签功能，请重新申请licence");
        try {
            signer.checkValidity();
            signer.verify(r.server().area(CertPaths.class).ca().certificate(signer.getPublicKey()).getPublicKey());
        } catch (Exception e) {
            throw new StubServer.Refusal("RS2003", "验签失败");
        }
        return Map.of();
    }
}
