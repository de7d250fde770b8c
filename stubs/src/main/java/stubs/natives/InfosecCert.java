/*
 * Stand-in for the InfosecCert natives of the SDK's native library libInfosecMSSL.so: the Java side
 * that its entry points (stubs/src/main/c/InfosecMSSL/InfosecCert.c) call. Keys and certificates
 * are kept per alias in the PIN-protected CertStore. SM2 and RSA keys (the algorithm is read from
 * the signature algorithm's suffix); certificates and P10s are Base64 DER, public keys Base64 of
 * the SM2 point or the RSA SubjectPublicKeyInfo (stubs.crypto.Keys).
 *
 * Paired certificates (createP10DoubleNative, importDoubleCertNative): the P10 comes with a
 * protection public key (a key pair of the P10's algorithm, kept with the P10's key); the server
 * returns the encryption key as stubs.server.CertPaths describes: tempukey = Base64 of the
 * 32-byte secret (SM4 key || IV) encrypted to the protection key (Keys.encrypt), encprivatekey =
 * Base64 of SM4-CBC(that key, IV, PKCS#8 of the encryption private key).
 */
package stubs.natives;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import stubs.crypto.Keys;
import stubs.crypto.SM2;
import stubs.crypto.SM4;

public final class InfosecCert {

    private InfosecCert() {
    }

    public static String createP10Native(Object self, String dn, String pin, String sigAlgorithm, int keyLength, boolean ukey) {
        String[] r = createP10(dn, pin, sigAlgorithm, keyLength, false);
        return r == null ? null : r[0];
    }

    /** {P10, protection public key}. */
    public static String[] createP10DoubleNative(Object self, String dn, String pin, String sigAlgorithm, int keyLength, boolean ukey) {
        return createP10(dn, pin, sigAlgorithm, keyLength, true);
    }

    public static boolean importCertNative(Object self, String base64Cert, String alias) {
        X509Certificate cert = issued(base64Cert);
        CertStore store = CertStore.open();
        CertStore.Entry e = cert == null ? null : store.pending(cert.getPublicKey());
        if (e == null) {
            IMSSdk.log("importCert: no waiting key for the certificate");
            return false;
        }
        e.cert("sign", cert);
        store.put(alias, e);
        return true;
    }

    public static boolean importDoubleCertNative(Object self, String signCert, String encCert, String encodedPriKey,
                                                 String encodedSecretKey, String alias, String pin) {
        X509Certificate sign = issued(signCert);
        X509Certificate enc = issued(encCert);
        CertStore store = CertStore.open();
        CertStore.Entry e = sign == null || enc == null ? null : store.pending(sign.getPublicKey());
        if (e == null) return false;
        PrivateKey protection = e.key("protection", pin);
        if (protection == null) return false;
        try {
            e.secret("enc", encryptionKey(Keys.decrypt(protection, Base64.getDecoder().decode(encodedSecretKey)), encodedPriKey, enc), pin);
        } catch (IllegalArgumentException x) {
            IMSSdk.log("importDoubleCert: " + x.getMessage());
            return false;
        }
        e.secret("protection", null, pin);
        e.cert("sign", sign);
        e.cert("enc", enc);
        store.put(alias, e);
        return true;
    }

    /** Base64 DER certificates of the alias: the signing one first, then the encryption one. */
    public static String[] getCertNative(Object self, String alias, int type) {
        CertStore.Entry e = CertStore.open().entry(alias);
        if (e == null) return null;
        List<String> out = new ArrayList<>();
        for (String name : new String[]{"sign", "enc"}) {
            X509Certificate c = e.cert(name);
            if (c != null) out.add(Keys.text(c));
        }
        return out.toArray(new String[0]);
    }

    /** The signing certificates of every alias. */
    public static String[] getCertsNative(Object self) {
        CertStore store = CertStore.open();
        List<String> out = new ArrayList<>();
        for (String alias : store.aliases()) out.add(Keys.text(store.entry(alias).cert("sign")));
        return out.toArray(new String[0]);
    }

    public static String[] getAliasNative(Object self) {
        return CertStore.open().aliases();
    }

    public static boolean checkCertExistNative(Object self, String alias) {
        return CertStore.open().entry(alias) != null;
    }

    public static String getPublicKeyNative(Object self, String alias) {
        CertStore.Entry e = CertStore.open().entry(alias);
        return e == null ? null : Keys.text(e.cert("sign").getPublicKey());
    }

    public static String getEncryptCertNative(Object self, String alias) {
        CertStore.Entry e = CertStore.open().entry(alias);
        X509Certificate c = e == null ? null : e.cert("enc");
        return c == null ? null : Keys.text(c);
    }

    public static boolean deleteCertNative(Object self, String alias) {
        return CertStore.open().delete(alias);
    }

    public static boolean clearDataNative(Object self, String alias) {
        CertStore.open().delete(alias);
        return true;
    }

    /** 10000 = right PIN, >0 = tries left, 0 = none left, -1 = no such alias. */
    public static int checkPINNative(Object self, String alias, String pin) {
        CertStore.Entry e = CertStore.open().entry(alias);
        return e == null ? -1 : e.checkPIN(pin);
    }

    public static boolean changePINNative(Object self, String alias, String oldPin, String newPin) {
        CertStore.Entry e = CertStore.open().entry(alias);
        return e != null && newPin != null && !newPin.isEmpty() && e.changePIN(oldPin, newPin);
    }

    /**
     * A field of a Base64 certificate: 0 subject DN, 1 serial number (hex), 2 issuer DN, 8
     * signature algorithm name; null for other fields.
     */
    public static String getCertInfoNative(Object self, String base64Cert, int field) {
        if (base64Cert == null) return null;
        X509Certificate c = Keys.certificate(base64Cert);
        return switch (field) {
            case 0 -> X500Name.getInstance(c.getSubjectX500Principal().getEncoded()).toString();
            case 1 -> Keys.serial(c);
            case 2 -> X500Name.getInstance(c.getIssuerX500Principal().getEncoded()).toString();
            case 8 -> new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(c.getSigAlgOID()));
            default -> null;
        };
    }

    /** The public key of a Base64 certificate: the SM2 point, or the RSA SubjectPublicKeyInfo. */
    public static byte[] getPublicKeyWithCertNative(Object self, String base64Cert) {
        return Keys.bytes(Keys.certificate(base64Cert).getPublicKey());
    }

    /** Encrypts to a Base64 certificate: SM2 (04||X||Y || C3 || C2) or RSA PKCS#1 v1.5. */
    public static byte[] certEncryptDataNative(Object self, String base64Cert, byte[] plain) {
        return Keys.encrypt(Keys.certificate(base64Cert).getPublicKey(), plain);
    }

    /** Decrypts with the alias's signing or encryption key; null when that fails. */
    public static byte[] certDecryptCipherNative(Object self, String alias, String pin, byte[] cipher, boolean sign) {
        CertStore.Entry e = CertStore.open().entry(alias);
        PrivateKey key = e == null ? null : e.key(sign ? "sign" : "enc", pin);
        try {
            return key == null ? null : Keys.decrypt(key, cipher);
        } catch (IllegalArgumentException x) {
            IMSSdk.log("certDecryptCipher: " + x.getMessage());
            return null;
        }
    }

    /**
     * The encryption private key (PKCS#8) of a paired certificate: encprivatekey (Base64) opened
     * with the server's secret (SM4 key || IV).
     *
     * @throws IllegalArgumentException when it doesn't open or isn't the key of the certificate
     */
    static byte[] encryptionKey(byte[] secret, String encPrivateKey, X509Certificate enc) {
        byte[] pkcs8 = SM4.decrypt(secret, Base64.getDecoder().decode(encPrivateKey));
        if (enc == null || !Keys.same(Keys.publicOf(Keys.privateKey(pkcs8)), enc.getPublicKey())) {
            throw new IllegalArgumentException("not the key of the certificate");
        }
        return pkcs8;
    }

    /** The single certificate of a p7b (or Base64 certificate) that isn't a CA's, or null. */
    static X509Certificate issued(String p7b) {
        try {
            for (X509Certificate c : Keys.certificates(p7b)) if (c.getBasicConstraints() < 0) return c;
        } catch (IllegalArgumentException e) {
            IMSSdk.log("not a certificate: " + e.getMessage());
        }
        return null;
    }

    /** Makes the key (and the protection key) and the P10; the keys wait under the PIN. */
    private static String[] createP10(String dn, String pin, String sigAlgorithm, int keyLength, boolean paired) {
        String alg = sigAlgorithm.endsWith("SM2") ? "SM2" : sigAlgorithm.endsWith("RSA") ? "RSA" : null;
        if (alg == null || pin == null || pin.isEmpty() || ("SM2".equals(alg) ? keyLength != 256 : keyLength < 1024)) return null;
        try {
            KeyPair kp = Keys.generate(alg, keyLength);
            byte[] p10 = new JcaPKCS10CertificationRequestBuilder(Keys.subject(dn), kp.getPublic())
                    .build(new JcaContentSignerBuilder(sigAlgorithm).setProvider(SM2.BC).build(kp.getPrivate())).getEncoded();
            CertStore store = CertStore.open();
            CertStore.Entry e = store.create(pin);
            e.secret("sign", kp.getPrivate().getEncoded(), pin);
            String protection = null;
            if (paired) {
                KeyPair pk = Keys.generate(alg, keyLength);
                e.secret("protection", pk.getPrivate().getEncoded(), pin);
                protection = Keys.text(pk.getPublic());
            }
            store.addPending(e, kp.getPublic());
            return new String[]{Base64.getEncoder().encodeToString(p10), protection};
        } catch (Exception x) {
            IMSSdk.log("createP10: " + x);
            return null;
        }
    }
}
