/*
 * Stand-in for the InfosecSign natives of the SDK's native library libInfosecMSSL.so: the Java side
 * that its entry points (stubs/src/main/c/InfosecMSSL/InfosecSign.c) call. Envelopes are Base64 of
 * the PKCS#7 EnvelopedData of stubs.crypto.Envelope, made to a certificate and opened with the
 * alias's key from the CertStore, or with a given private key: Base64 of a PKCS#8
 * EncryptedPrivateKeyInfo that the PIN opens.
 * Signatures (stubs.crypto.PKCS7) are made with the alias's signing key, which the PIN opens: raw
 * ones Base64 of the signature, PKCS#7 ones Base64 of a SignedData wrapped around a raw signature
 * (one made here or given from outside, e.g. a collaborative one); a verify answers the signer's
 * certificate (Base64), null when the signature fails. A signed envelope is the envelope of the
 * attached SignedData (DER) of the plain text. A failure fills the SDK's IMSError fields.
 */
package stubs.natives;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.function.Supplier;

import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import stubs.crypto.Envelope;
import stubs.crypto.Keys;
import stubs.crypto.PKCS7;
import stubs.crypto.SM2;

public final class InfosecSign {

    private InfosecSign() {
    }

    /** An envelope to the alias's own signing or encryption certificate. */
    public static String makeEnvelopeNative(Object self, String alias, String symmetricAlgorithm, byte[] plain, boolean isSignCert) {
        CertStore.Entry e = CertStore.open().entry(alias);
        X509Certificate cert = e == null ? null : e.cert(isSignCert ? "sign" : "enc");
        return cert == null ? null : Base64.getEncoder().encodeToString(Envelope.make(cert, symmetricAlgorithm, plain));
    }

    /** An envelope to a Base64 certificate. */
    public static String externalMakeEnvelopeNative(Object self, String encCert, String symmetricAlgorithm, byte[] plain) {
        return Base64.getEncoder().encodeToString(Envelope.make(Keys.certificate(encCert), symmetricAlgorithm, plain));
    }

    /** Opens an envelope with the alias's signing or encryption key; null when that fails. */
    public static byte[] openEnvelopeNative(Object self, String pin, String alias, String envelope, boolean isSignCert) {
        CertStore.Entry e = CertStore.open().entry(alias);
        PrivateKey key = e == null ? null : e.key(isSignCert ? "sign" : "enc", pin);
        return key == null ? null : open(key, envelope);
    }

    /**
     * Opens an envelope with a private key (Base64 of a PKCS#8 EncryptedPrivateKeyInfo that the PIN
     * opens) that belongs to the Base64 certificate; null when that fails.
     */
    public static byte[] externalOpenEnvelopeNative(Object self, String privateKey, String pin, String encCert, String envelope) {
        try {
            byte[] pkcs8 = new PKCS8EncryptedPrivateKeyInfo(Base64.getDecoder().decode(privateKey))
                    .decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(SM2.BC).build(pin.toCharArray()))
                    .getEncoded();
            PrivateKey key = Keys.privateKey(pkcs8);
            if (!Keys.same(Keys.publicOf(key), Keys.certificate(encCert).getPublicKey())) return null;
            return open(key, envelope);
        } catch (Exception x) {
            IMSSdk.log("externalOpenEnvelope: " + x);
            return null;
        }
    }

    /** A raw signature of plain. */
    public static String signNative(Object self, byte[] plain, String alias, String pin, String hashAlg) {
        return call(self, "sign", () -> b64(PKCS7.sign(signKey(alias, pin), plain)));
    }

    /** A raw signature of a hash (for SM2 the value e = SM3(Z || M), 32 bytes). */
    public static String signHashNative(Object self, byte[] hash, String alias, String pin, String hashAlg) {
        return call(self, "signHash", () -> {
            PrivateKey key = signKey(alias, pin);
            if (!"RSA".equals(key.getAlgorithm()) && (hash.length != 32 || !"sm3".equalsIgnoreCase(hashAlg))) {
                throw new IllegalArgumentException("not an SM3 hash");
            }
            return b64(PKCS7.signHash(key, hash, hashAlg));
        });
    }

    /** The attached SignedData of a raw signature of plain by the certificate's key. */
    public static String makeAttachedSignNative(Object self, byte[] plain, String cert, String signature, String hashAlg) {
        return call(self, "makeAttachedSign", () -> b64(PKCS7.signedData(Keys.certificate(cert), b64(signature), plain)));
    }

    /** The detached SignedData of a raw signature by the certificate's key. */
    public static String makeDetachedSignNative(Object self, String cert, String signature, String hashAlg) {
        return call(self, "makeDetachedSign", () -> b64(PKCS7.signedData(Keys.certificate(cert), b64(signature), null)));
    }

    /** Whether the raw signature of plain verifies with the certificate's key. */
    public static boolean rawVerifyNative(Object self, byte[] plain, String cert, String signature, String issuer) {
        return Boolean.TRUE.equals(call(self, "rawVerify", () -> PKCS7.verify(Keys.certificate(cert), plain, b64(signature)) ? true : null));
    }

    public static String detachedVerifyNative(Object self, byte[] plain, String p7) {
        return call(self, "detachedVerify", () -> signer(PKCS7.verify(b64(p7), plain)));
    }

    public static String attachedVerifyNative(Object self, String p7) {
        return call(self, "attachedVerify", () -> signer(PKCS7.verify(b64(p7), null)));
    }

    /** The envelope to encCert of the attached SignedData of plain, signed with the alias's key. */
    public static String makeSignAndEnvelopeNative(Object self, String pin, String alias, String encCert, String symmetricAlgorithm,
                                                   byte[] plain, String hashAlg) {
        return call(self, "makeSignAndEnvelope", () -> {
            PrivateKey key = signKey(alias, pin);
            byte[] p7 = PKCS7.signedData(CertStore.open().entry(alias).cert("sign"), PKCS7.sign(key, plain), plain);
            return b64(Envelope.make(Keys.certificate(encCert), symmetricAlgorithm, p7));
        });
    }

    /** As makeSignAndEnvelopeNative, signed with the key share of the jointer's user and the server's. */
    public static String makeXTSignAndEnvelopeNative(Object self, String pin, String alias, String encCert, String symmetricAlgorithm,
                                                     byte[] plain, String hashAlg, Object jointer) {
        return call(self, "makeXTSignAndEnvelope",
                () -> b64(Envelope.make(Keys.certificate(encCert), symmetricAlgorithm, Jointer.signedData(self, jointer, plain))));
    }

    /** The alias's signing key. @throws IllegalArgumentException when there is none or the PIN is wrong */
    private static PrivateKey signKey(String alias, String pin) {
        CertStore.Entry e = CertStore.open().entry(alias);
        PrivateKey key = e == null ? null : e.key("sign", pin);
        if (key == null) throw new IllegalArgumentException("no signing key or wrong PIN: " + alias);
        return key;
    }

    private static String signer(X509Certificate cert) {
        if (cert == null) throw new IllegalArgumentException("signature doesn't verify");
        return Keys.text(cert);
    }

    /** The work's answer; on an exception or a null answer IMSError is filled and null returned. */
    private static <T> T call(Object self, String what, Supplier<T> work) {
        try {
            T r = work.get();
            return r != null ? r : InfosecOTP.error(self, null, -1, what + " failed");
        } catch (RuntimeException x) {
            return InfosecOTP.error(self, null, -1, what + " failed: " + x.getMessage());
        }
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] b64(String text) {
        return Base64.getDecoder().decode(text);
    }

    private static byte[] open(PrivateKey key, String envelope) {
        try {
            return Envelope.open(key, Base64.getDecoder().decode(envelope));
        } catch (IllegalArgumentException x) {
            IMSSdk.log("openEnvelope: " + x.getMessage());
            return null;
        }
    }
}
