/*
 * Stand-in crypto shared by the native stand-ins and the stand-in server (what the SDK's native
 * library and server compute): key pairs, public key text, certificates and PKCS#7 certificate
 * bundles, and public key encryption, for SM2 and RSA keys alike, over Bouncy Castle.
 * Formats: public key text = Base64 of the SM2 point 04||X||Y (DESIGN.md), or of the X.509
 * SubjectPublicKeyInfo of an RSA key; private keys are kept as PKCS#8; encryption is SM2 (the
 * ciphertext 04||X||Y || C3 || C2 of stubs.crypto.SM2) or RSA PKCS#1 v1.5; a certificate bundle
 * ("p7b") is Base64 of a DER PKCS#7 certs-only SignedData.
 */
package stubs.crypto;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.BigIntegers;

/**
 * Converts keys and certificates between Java objects, bytes and Base64 text, choosing SM2 or RSA
 * by key type. A key is handled as RSA only when it is an RSA key object or names RSA, and as SM2
 * otherwise, so a key of any other algorithm reaches the SM2 helpers. The parsers tell formats
 * apart by shape: a 65-byte array starting with 4 is an SM2 point, and anything else is read as a
 * SubjectPublicKeyInfo, with the key factory chosen by its OID. certificates first tries a PKCS#7
 * bundle and falls back to a single DER certificate. Failures surface as IllegalArgumentException
 * or IllegalStateException.
 */
public final class Keys {

    private Keys() {
    }

    /** "SM2" or "RSA": the kind of a key. */
    public static String algorithm(java.security.Key key) {
        return "RSA".equals(key.getAlgorithm()) ? "RSA" : "SM2";
    }

    /** A new key pair: "SM2" (256 bits) or "RSA" of the given size. */
    public static KeyPair generate(String algorithm, int bits) {
        if ("SM2".equals(algorithm)) {
            SM2.KeyPair k = SM2.generate();
            return new KeyPair(SM2.publicKey(k.publicKey()), SM2.privateKey(k.privateKey()));
        }
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(bits);
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The 32-byte private value of an SM2 key, as stubs.crypto.SM2 takes it. */
    public static byte[] sm2Private(PrivateKey key) {
        return BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) key).getS());
    }

    /** The public key of a private key (SM2, or RSA with CRT values as generated). */
    public static PublicKey publicOf(PrivateKey key) {
        if (key instanceof RSAPrivateCrtKey k) {
            try {
                return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return SM2.publicKey(SM2.publicKeyOf(sm2Private(key)));
    }

    /** True when both are the same public key. */
    public static boolean same(PublicKey a, PublicKey b) {
        return Arrays.equals(bytes(a), bytes(b));
    }

    /** Public key bytes: the SM2 point 04||X||Y, or the RSA SubjectPublicKeyInfo DER. */
    public static byte[] bytes(PublicKey key) {
        return key instanceof RSAPublicKey ? key.getEncoded() : SM2.pointOf(key);
    }

    /** Public key text: Base64 of bytes(key). */
    public static String text(PublicKey key) {
        return Base64.getEncoder().encodeToString(bytes(key));
    }

    /** The public key of bytes(key) or text(key), or of a SubjectPublicKeyInfo DER. */
    public static PublicKey publicKey(byte[] bytes) {
        if (bytes.length == 65 && bytes[0] == 4) return SM2.publicKey(bytes);
        try {
            String oid = SubjectPublicKeyInfo.getInstance(bytes).getAlgorithm().getAlgorithm().getId();
            return KeyFactory.getInstance(oid, SM2.BC).generatePublic(new X509EncodedKeySpec(bytes));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("not a public key", e);
        }
    }

    public static PublicKey publicKey(String text) {
        return publicKey(Base64.getDecoder().decode(text));
    }

    /** The private key of its PKCS#8 encoding (key.getEncoded()). */
    public static PrivateKey privateKey(byte[] pkcs8) {
        try {
            String oid = PrivateKeyInfo.getInstance(pkcs8).getPrivateKeyAlgorithm().getAlgorithm().getId();
            return KeyFactory.getInstance(oid, SM2.BC).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("not a private key", e);
        }
    }

    /** Encrypts to a public key: SM2 (04||X||Y || C3 || C2) or RSA PKCS#1 v1.5. */
    public static byte[] encrypt(PublicKey key, byte[] data) {
        if (!(key instanceof RSAPublicKey)) return SM2.encrypt(SM2.pointOf(key), data);
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** @throws IllegalArgumentException when the ciphertext doesn't open with this key */
    public static byte[] decrypt(PrivateKey key, byte[] cipher) {
        if (!"RSA".equals(key.getAlgorithm())) return SM2.decrypt(sm2Private(key), cipher);
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            return c.doFinal(cipher);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("RSA decrypt: " + e.getMessage(), e);
        }
    }

    /** The subject of a DN text; one without "=" (the SDK's "user@id" with no base DN) is the common name. */
    public static X500Name subject(String dn) {
        return new X500Name(dn.contains("=") ? dn : "CN=" + dn);
    }

    /** The certificate of its DER encoding. */
    public static X509Certificate certificate(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509", SM2.BC).generateCertificate(new ByteArrayInputStream(der));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not a certificate", e);
        }
    }

    /** The certificate of its Base64 DER text. */
    public static X509Certificate certificate(String base64) {
        return certificate(Base64.getDecoder().decode(base64));
    }

    /** Base64 DER text of a certificate. */
    public static String text(X509Certificate cert) {
        try {
            return Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The serial number as hex text, as the native library and the server both show it. */
    public static String serial(X509Certificate cert) {
        return cert.getSerialNumber().toString(16).toUpperCase();
    }

    /** A p7b: Base64 of a DER PKCS#7 certs-only SignedData holding the certificates. */
    public static String p7b(X509Certificate... certs) {
        try {
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addCertificates(new JcaCertStore(Arrays.asList(certs)));
            return Base64.getEncoder().encodeToString(g.generate(new CMSAbsentContent()).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The certificates of a p7b, or of Base64 DER certificate text. */
    public static List<X509Certificate> certificates(String p7bOrCert) {
        byte[] der = Base64.getDecoder().decode(p7bOrCert.trim());
        List<X509Certificate> certs = new ArrayList<>();
        try {
            for (X509CertificateHolder h : new CMSSignedData(der).getCertificates().getMatches(null)) {
                certs.add(certificate(h.getEncoded()));
            }
        } catch (Exception e) {
            certs.add(certificate(der));
        }
        return certs;
    }
}
