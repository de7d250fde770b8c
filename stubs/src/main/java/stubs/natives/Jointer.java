/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.Jointer in the SDK's native library
 * libInfosecMSSL.so: the Java side that its entry points (stubs/src/main/c/InfosecMSSL/Jointer.c)
 * call. It does the client's part of the collaborative SM2 scheme of stubs.crypto.Collab (whose
 * header gives the formats of the values exchanged with the server).
 *
 * The client share d1 is a secret ("share") of a CertStore entry under the PIN: a new share waits
 * as a pending entry under its public value, whose Base64 text is also the share's label, until
 * importHomoSignCertNative binds it, with the certificate of the joint key, to the alias. Paired
 * certificates: the server's secret (SM4 key || IV, tempukey) is encrypted to the joint key and
 * opened with decryptCipherNative; it decrypts encprivatekey as for InfosecCert's paired import.
 * DEKs (dek) open the same way; cryptoEncryptWithDek: type 1 = SM4, mode 1 = ECB, 2 = CBC (the IV
 * of the DEK), padding 1 = PKCS#7, 0 = none. The homomorphic key (A12 = 1) is a label that is
 * accepted and otherwise ignored. InfosecSign's makeXTSignAndEnvelopeNative signs through
 * signedData here. A failure fills the SDK's IMSError fields.
 */
package stubs.natives;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.crypto.Collab;
import stubs.crypto.Envelope;
import stubs.crypto.Keys;
import stubs.crypto.PKCS7;
import stubs.crypto.SM2;

public final class Jointer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Jointer() {
    }

    /** {label, client public value, joint public key (null without the server's public value)}. */
    public static String[] genHomoP10PubKeyNative(Object self, String pin, String serverPubKey) {
        if (pin == null || pin.isEmpty()) return InfosecOTP.error(self, null, -1, "genHomoP10PubKey: no PIN");
        byte[] d1 = Collab.share();
        byte[] p1 = Collab.publicValue(d1);
        CertStore store = CertStore.open();
        CertStore.Entry e = store.create(pin);
        e.secret("share", d1, pin);
        store.addPending(e, SM2.publicKey(p1));
        String joint = serverPubKey == null ? null : SM2.toText(Collab.joint(d1, SM2.fromText(serverPubKey)));
        return new String[]{SM2.toText(p1), SM2.toText(p1), joint};
    }

    public static long createHomoKeyNative(Object self, int bits) {
        return 1 + (RANDOM.nextLong() >>> 1);
    }

    public static boolean deleteHomoKeyNative(Object self, long label) {
        return true;
    }

    public static byte[] genSM2P10RequestInfoNative(Object self, String dn, String publicKey, boolean ukey) {
        return Collab.requestInfo(Keys.subject(dn), SM2.fromText(publicKey));
    }

    public static String makeSM2P10Native(Object self, byte[] requestInfo, String signature) {
        return Base64.getEncoder().encodeToString(Collab.p10(requestInfo, Base64.getDecoder().decode(signature)));
    }

    public static byte[][] signPlainInitNative(Object self, long homoKey, byte[] plain, String publicKey) {
        byte[] pub = SM2.fromText(publicKey);
        return Collab.init(Collab.e(pub, plain), pub);
    }

    public static byte[][] signHashInitNative(Object self, long homoKey, byte[] hash) {
        return Collab.init(hash, null);
    }

    /** The joint signature (Base64 DER) once it verifies with the joint key; else null. */
    public static String signFinalNative(Object self, String alias, String label, long homoKey, String pin, byte[] session,
                                         String serverData, boolean der) {
        Share s = share(self, alias, label, pin);
        try {
            byte[] pub = session.length > 64 ? null : SM2.pointOf(s.entry.cert("sign").getPublicKey());
            byte[] sig = Collab.finish(s.d1, session, Base64.getDecoder().decode(serverData), pub);
            return Base64.getEncoder().encodeToString(sig);
        } catch (RuntimeException x) {
            return InfosecOTP.error(self, null, -2, "signFinal: " + x.getMessage());
        }
    }

    /** The client's answer (Base64 r || s2 || s3) to the server's Q1 || e. */
    public static String doSignForServerNative(Object self, String alias, String label, String pin, String serverData) {
        Share s = share(self, alias, label, pin);
        try {
            return Base64.getEncoder().encodeToString(Collab.respond(s.d1, Base64.getDecoder().decode(serverData)));
        } catch (RuntimeException x) {
            return InfosecOTP.error(self, null, -2, "doSignForServer: " + x.getMessage());
        }
    }

    /** Binds the share and the certificate of its joint key with the server's public value to the alias. */
    public static boolean importHomoSignCertNative(Object self, String p7b, String alias, String pin, String label, String serverPubKey) {
        Share s = share(self, null, label, pin);
        X509Certificate cert = s == null ? null : InfosecCert.issued(p7b);
        if (cert == null || alias == null || alias.isEmpty()
                || !Arrays.equals(SM2.pointOf(cert.getPublicKey()), Collab.joint(s.d1, SM2.fromText(serverPubKey)))) {
            return InfosecOTP.error(self, false, -3, "importHomoSignCert: no share of the certificate's key");
        }
        s.entry.cert("sign", cert);
        CertStore.open().put(alias, s.entry);
        return true;
    }

    /** Imports the encryption key (encprivatekey, opened with tempat) and its certificate. */
    public static boolean importHomoEncCertNative(Object self, String alias, String label, String pin, String p7EncCert,
                                                  String encPrivateKey, byte[] tempat) {
        Share s = share(self, alias, label, pin);
        X509Certificate enc = s == null ? null : InfosecCert.issued(p7EncCert);
        try {
            s.entry.secret("enc", InfosecCert.encryptionKey(tempat, encPrivateKey, enc), pin);
        } catch (RuntimeException x) {
            return InfosecOTP.error(self, false, -3, "importHomoEncCert: " + x.getMessage());
        }
        s.entry.cert("enc", enc);
        s.entry.save();
        return true;
    }

    /** Decrypts a ciphertext to the joint key with the server's answer (Base64 T); null when that fails. */
    public static byte[] decryptCipherNative(Object self, String alias, String label, String pin, String serverData, byte[] cipher) {
        Share s = share(self, alias, label, pin);
        try {
            return Collab.decrypt(s.d1, Base64.getDecoder().decode(serverData), cipher);
        } catch (RuntimeException x) {
            return InfosecOTP.error(self, null, -4, "decryptCipher: " + x.getMessage());
        }
    }

    /** C1 (Base64 X || Y) of the content key's SM2 ciphertext in an envelope. */
    public static String PKCS7GetC1WithEnvelopeNative(Object self, String alias, String envelope) {
        try {
            return Base64.getEncoder().encodeToString(Arrays.copyOfRange(Envelope.encryptedKey(Base64.getDecoder().decode(envelope)), 1, 65));
        } catch (RuntimeException x) {
            return InfosecOTP.error(self, null, -4, "PKCS7GetC1: " + x.getMessage());
        }
    }

    /** Opens an envelope to the joint key with the server's answer (Base64 T) for its C1. */
    public static byte[] PKCS7DecryptWithPINNative(Object self, String alias, String pin, String envelope, String serverData) {
        Share s = share(self, alias, null, pin);
        try {
            byte[] env = Base64.getDecoder().decode(envelope);
            return Envelope.open(env, Collab.decrypt(s.d1, Base64.getDecoder().decode(serverData), Envelope.encryptedKey(env)));
        } catch (RuntimeException x) {
            return InfosecOTP.error(self, null, -4, "PKCS7Decrypt: " + x.getMessage());
        }
    }

    public static byte[] cryptoEncryptWithDekNative(Object self, String alias, String pin, int type, int mode, int padding,
                                                    boolean encrypt, String dek, byte[] data) {
        try {
            byte[] k = dek(self, alias, pin, dek);
            if (type != 1 || mode < 1 || mode > 2 || padding < 0 || padding > 1) throw new IllegalArgumentException("no such cipher");
            Cipher c = Cipher.getInstance("SM4/" + (mode == 1 ? "ECB" : "CBC") + (padding == 1 ? "/PKCS5Padding" : "/NoPadding"), SM2.BC);
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(k, 16), "SM4");
            int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (mode == 1) c.init(op, key);
            else c.init(op, key, new IvParameterSpec(Arrays.copyOfRange(k, 16, 32)));
            return c.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException x) {
            return InfosecOTP.error(self, null, -5, "cryptoEncryptWithDek: " + x.getMessage());
        }
    }

    /** HMAC with the DEK (all 32 bytes) of "SM3", "MD5", "SHA1", "SHA256" or "SHA512". */
    public static byte[] cryptoHmacWithDekNative(Object self, String alias, String pin, String alg, String dek, byte[] data) {
        try {
            Mac mac = Mac.getInstance("Hmac" + alg, SM2.BC);
            mac.init(new SecretKeySpec(dek(self, alias, pin, dek), "Hmac" + alg));
            return mac.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException x) {
            return InfosecOTP.error(self, null, -5, "cryptoHmacWithDek: " + x.getMessage());
        }
    }

    /**
     * The attached SignedData of plain, signed with the key of the jointer's user (its fields user
     * and PIN), the server co-signing: the native library's own request to /user/getSignedValNew,
     * here sent through the SDK's network (IMSSdk.networkInterface), with num the OTP of the user's
     * collaborative seed.
     */
    static byte[] signedData(Object self, Object jointer, byte[] plain) {
        try {
            String user = (String) InfosecHttpRequest.get(jointer, "user");
            Share s = share(self, user, null, (String) InfosecHttpRequest.get(jointer, "PIN"));
            X509Certificate cert = s.entry.cert("sign");
            byte[] pub = SM2.pointOf(cert.getPublicKey());
            byte[][] init = Collab.init(Collab.e(pub, plain), pub);
            Map<String, String> request = new HashMap<>();
            request.put("username", user);
            request.put("initdata", Base64.getEncoder().encodeToString(init[1]));
            request.put("num", SeedStore.otp(user + "_COLLABORATIVE_OTP_SEED", user, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60));
            request.put("imei", IMSSdk.device());
            Class<?> sdk = Class.forName("cn.com.brivotia.mobile.android.IMSSdk", true, jointer.getClass().getClassLoader());
            Object network = sdk.getField("networkInterface").get(null);
            Object reply = network.getClass().getMethod("httpPost", String.class, Map.class)
                    .invoke(network, "/" + sdk.getField("APP_NAME").get(null) + "/user/getSignedValNew", request);
            String data = (String) reply.getClass().getMethod("optString", String.class).invoke(reply, "data");
            return PKCS7.signedData(cert, Collab.finish(s.d1, init[0], Base64.getDecoder().decode(data), null), plain);
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }

    /** A share and the entry that holds it. */
    private record Share(CertStore.Entry entry, byte[] d1) {
    }

    /**
     * The share of the label (while it waits) or else of the alias, opened with the PIN; null when
     * there is none or the PIN is wrong.
     */
    private static Share share(Object self, String alias, String label, String pin) {
        CertStore store = CertStore.open();
        CertStore.Entry e = label == null ? null : store.pending(SM2.publicKey(SM2.fromText(label)));
        if (e == null) e = store.entry(alias);
        byte[] d1 = e == null ? null : e.secret("share", pin);
        return d1 == null ? InfosecOTP.error(self, null, -1, "no share, or a wrong PIN") : new Share(e, d1);
    }

    /** The 32-byte DEK (SM4 key || IV) of the server's dek text. */
    private static byte[] dek(Object self, String alias, String pin, String dek) {
        byte[] d = Base64.getDecoder().decode(dek);
        return Collab.decrypt(share(self, alias, null, pin).d1, Arrays.copyOf(d, 65), Arrays.copyOfRange(d, 65, d.length));
    }
}
