/*
 * Stand-in for the InfosecSign natives of the SDK's native library libInfosecMSSL.so: the Java side
 * that its entry points (stubs/src/main/c/InfosecMSSL/InfosecSign.c) call. Envelopes are Base64 of
 * the PKCS#7 EnvelopedData of stubs.crypto.Envelope, made to a certificate and opened with the
 * alias's key from the CertStore, or with a given private key: Base64 of a PKCS#8
 * EncryptedPrivateKeyInfo that the PIN opens.
 */
package stubs.natives;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import stubs.crypto.Envelope;
import stubs.crypto.Keys;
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

    private static byte[] open(PrivateKey key, String envelope) {
        try {
            return Envelope.open(key, Base64.getDecoder().decode(envelope));
        } catch (IllegalArgumentException x) {
            IMSSdk.log("openEnvelope: " + x.getMessage());
            return null;
        }
    }
}
