/*
 * Stand-in crypto shared by the native stand-ins and the stand-in server: the signatures the SDK's
 * native library makes and checks (InfosecSign), as DESIGN.md chooses them.
 * - Raw signatures: "SM3withSM2" for SM2 keys (DER SEQUENCE{r, s}, default user id, as
 *   stubs.crypto.SM2), "SHA256withRSA" for RSA keys (PKCS#1 v1.5). A hash signature signs the
 *   given hash: for SM2 the value e = SM3(Z || M) (so it verifies as a signature over M), for RSA
 *   the DigestInfo of the hash.
 * - PKCS#7 SignedData (DER ContentInfo) of a signature made before, over the content itself (no
 *   authenticated attributes), holding the signer's certificate and, attached, the content. SM2:
 *   GM/T 0010 content types (signedData 1.2.156.10197.6.1.4.2.2, data 1.2.156.10197.6.1.4.2.1),
 *   digest sm3, signature sm2sign-with-sm3 (1.2.156.10197.1.501); RSA: PKCS#7 OIDs, sha256,
 *   rsaEncryption. Bouncy Castle's CMS (bcpkix) verifies them.
 */
package stubs.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * Builds and checks raw signatures and SignedData for SM2 and RSA keys, picking the algorithm from
 * the key type as Keys does. signedData assembles the ASN.1 by hand around a signature made
 * earlier, so it never signs anything itself. The verify methods hand the work to Bouncy Castle's
 * Signature and CMS classes with the SM2.BC provider, and they turn any failure into false or null
 * instead of throwing. When verify checks a SignedData, every signer must pass, and the
 * certificate it returns is the last signer's.
 */
public final class PKCS7 {

    static final ASN1ObjectIdentifier GM_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    private static final ASN1ObjectIdentifier GM_SIGNED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");

    private PKCS7() {
    }

    /** The raw signature algorithm of a key: "SM3withSM2" or "SHA256withRSA". */
    private static String algorithm(PublicKey key) {
        return key instanceof RSAPublicKey ? "SHA256withRSA" : "SM3withSM2";
    }

    /** A raw signature of data with the key's algorithm. */
    public static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Signature s = Signature.getInstance(algorithm(Keys.publicOf(key)), SM2.BC);
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A raw signature of a hash (named e.g. "sm3", "SHA256"): see the top of the file. */
    public static byte[] signHash(PrivateKey key, byte[] hash, String hashAlgorithm) {
        if (!"RSA".equals(key.getAlgorithm())) {
            return SM2.signHash(Keys.sm2Private(key), hash);
        }
        try {
            AlgorithmIdentifier alg = new DefaultDigestAlgorithmIdentifierFinder().find(hashAlgorithm.toUpperCase());
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.doFinal(new DigestInfo(alg, hash).getEncoded("DER"));
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Whether signature is a raw signature of data by the certificate's key (algorithm(key)). */
    public static boolean verify(X509Certificate cert, byte[] data, byte[] signature) {
        try {
            Signature s = Signature.getInstance(algorithm(cert.getPublicKey()), SM2.BC);
            s.initVerify(cert.getPublicKey());
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** The SignedData (DER) of a raw signature by the certificate's key, attached when content isn't null. */
    public static byte[] signedData(X509Certificate cert, byte[] signature, byte[] content) {
        boolean rsa = cert.getPublicKey() instanceof RSAPublicKey;
        AlgorithmIdentifier digest = rsa ? new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE)
                : new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
        AlgorithmIdentifier sigAlg = rsa ? new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
                : new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        try {
            Certificate c = Certificate.getInstance(cert.getEncoded());
            SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(X500Name.getInstance(c.getIssuer()),
                    cert.getSerialNumber())), digest, (ASN1Set) null, sigAlg, new DEROctetString(signature), null);
            ContentInfo data = new ContentInfo(rsa ? PKCSObjectIdentifiers.data : GM_DATA, content == null ? null : new DEROctetString(content));
            // PKCS#7 version 1 (SignedData's constructor gives 3 for a content type other than data)
            SignedData sd = SignedData.getInstance(new DERSequence(new ASN1Encodable[]{new ASN1Integer(1), new DERSet(digest), data,
                    new DERTaggedObject(false, 0, new DERSet(c)), new DERSet(si)}));
            return new ContentInfo(rsa ? PKCSObjectIdentifiers.signedData : GM_SIGNED, sd).getEncoded("DER");
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies a SignedData (DER) over its own content, or over the given detached content.
     *
     * @return the signer's certificate, or null when it is no SignedData or a signature fails
     */
    public static X509Certificate verify(byte[] p7, byte[] detached) {
        try {
            CMSSignedData sd = detached == null ? new CMSSignedData(p7) : new CMSSignedData(new CMSProcessableByteArray(detached), p7);
            if (detached == null && sd.getSignedContent() == null) return null;
            X509Certificate signer = null;
            for (SignerInformation si : sd.getSignerInfos().getSigners()) {
                X509CertificateHolder h = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
                signer = Keys.certificate(h.getEncoded());
                if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SM2.BC).build(signer))) return null;
            }
            return signer;
        } catch (Exception e) {
            return null;
        }
    }

    /** The attached content of a SignedData (DER), or null. */
    public static byte[] content(byte[] p7) {
        try {
            Object c = new CMSSignedData(p7).getSignedContent().getContent();
            return (byte[]) c;
        } catch (Exception e) {
            return null;
        }
    }
}
