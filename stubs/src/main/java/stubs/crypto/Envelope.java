/*
 * Stand-in crypto shared by the native stand-ins and the stand-in server: the digital envelope
 * the SDK's native library makes and opens (InfosecSign), as DESIGN.md chooses it: a DER PKCS#7
 * EnvelopedData (ContentInfo) with one KeyTransRecipientInfo (issuer and serial number of the
 * recipient's certificate).
 * - SM2 certificates: GM/T 0010 OIDs (envelopedData 1.2.156.10197.6.1.4.2.3, data
 *   1.2.156.10197.6.1.4.2.1), key transport sm2encrypt (1.2.156.10197.1.301.3) with the GM/T 0009
 *   SM2Cipher SEQUENCE {x INTEGER, y INTEGER, hash OCTET STRING, cipherText OCTET STRING}.
 * - RSA certificates: PKCS#7 OIDs, key transport rsaEncryption (PKCS#1 v1.5).
 * - Content ciphers: "des3" (DES-EDE3-CBC, IV 8), "rc4" (RC4, 128-bit key, no parameters),
 *   "sms4-cbc" (SM4-CBC 1.2.156.10197.1.104.2, IV 16); the CBC ciphers pad with PKCS#7.
 */
package stubs.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.BigIntegers;

public final class Envelope {

    private static final ASN1ObjectIdentifier GM_ENVELOPED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
    private static final ASN1ObjectIdentifier DES3 = PKCSObjectIdentifiers.des_EDE3_CBC;
    private static final ASN1ObjectIdentifier RC4 = new ASN1ObjectIdentifier("1.2.840.113549.3.4");
    private static final SecureRandom RANDOM = new SecureRandom();

    private Envelope() {
    }

    /**
     * The envelope (DER) of plain for the holder of the certificate, with the content cipher
     * "des3", "rc4" or "sms4-cbc".
     */
    public static byte[] make(X509Certificate recipient, String cipher, byte[] plain) {
        ASN1ObjectIdentifier alg = switch (cipher) {
            case "des3" -> DES3;
            case "rc4" -> RC4;
            case "sms4-cbc" -> GMObjectIdentifiers.sms4_cbc;
            default -> throw new IllegalArgumentException("unknown cipher " + cipher);
        };
        byte[] key = new byte[alg == DES3 ? 24 : 16];
        byte[] iv = alg == RC4 ? null : new byte[alg == DES3 ? 8 : 16];
        RANDOM.nextBytes(key);
        if (iv != null) RANDOM.nextBytes(iv);
        byte[] content = crypt(Cipher.ENCRYPT_MODE, alg, key, iv, plain);

        PublicKey pub = recipient.getPublicKey();
        boolean rsa = pub instanceof RSAPublicKey;
        ASN1OctetString encryptedKey = new DEROctetString(rsa ? Keys.encrypt(pub, key) : sm2Cipher(Keys.encrypt(pub, key)));
        IssuerAndSerialNumber id = new IssuerAndSerialNumber(
                X500Name.getInstance(recipient.getIssuerX500Principal().getEncoded()), recipient.getSerialNumber());
        AlgorithmIdentifier keyAlg = rsa
                ? new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
                : new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt);
        RecipientInfo ri = new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(id), keyAlg, encryptedKey));
        AlgorithmIdentifier contentAlg = iv == null ? new AlgorithmIdentifier(alg) : new AlgorithmIdentifier(alg, new DEROctetString(iv));
        EncryptedContentInfo eci = new EncryptedContentInfo(rsa ? PKCSObjectIdentifiers.data : PKCS7.GM_DATA, contentAlg, new DEROctetString(content));
        EnvelopedData ed = new EnvelopedData(null, new DERSet(ri), eci, (ASN1Set) null);
        try {
            return new ContentInfo(rsa ? PKCSObjectIdentifiers.envelopedData : GM_ENVELOPED, ed).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens an envelope with the recipient's private key.
     *
     * @throws IllegalArgumentException when it is no envelope or doesn't open with this key
     */
    public static byte[] open(PrivateKey key, byte[] envelope) {
        byte[] k = Keys.decrypt(key, encryptedKey(envelope));
        return open(envelope, k);
    }

    /**
     * The encrypted content key of an envelope: an SM2 ciphertext 04||X||Y || C3 || C2, or the
     * RSA one.
     *
     * @throws IllegalArgumentException when it is no envelope
     */
    public static byte[] encryptedKey(byte[] envelope) {
        try {
            KeyTransRecipientInfo ri = KeyTransRecipientInfo.getInstance(
                    RecipientInfo.getInstance(enveloped(envelope).getRecipientInfos().getObjectAt(0)).getInfo());
            byte[] encryptedKey = ri.getEncryptedKey().getOctets();
            return ri.getKeyEncryptionAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption) ? encryptedKey : sm2Raw(encryptedKey);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("envelope: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts the content of an envelope with its content key.
     *
     * @throws IllegalArgumentException when it is no envelope or doesn't open with this key
     */
    public static byte[] open(byte[] envelope, byte[] contentKey) {
        try {
            EncryptedContentInfo eci = enveloped(envelope).getEncryptedContentInfo();
            ASN1Encodable params = eci.getContentEncryptionAlgorithm().getParameters();
            byte[] iv = params instanceof ASN1OctetString o ? o.getOctets() : null;
            return crypt(Cipher.DECRYPT_MODE, eci.getContentEncryptionAlgorithm().getAlgorithm(), contentKey, iv, eci.getEncryptedContent().getOctets());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("envelope: " + e.getMessage(), e);
        }
    }

    private static EnvelopedData enveloped(byte[] envelope) {
        return EnvelopedData.getInstance(ContentInfo.getInstance(envelope).getContent());
    }

    private static byte[] crypt(int mode, ASN1ObjectIdentifier alg, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher c;
            if (alg.equals(RC4)) {
                c = Cipher.getInstance("RC4", SM2.BC);
                c.init(mode, new SecretKeySpec(key, "RC4"));
            } else {
                boolean des3 = alg.equals(DES3);
                if (!des3 && !alg.equals(GMObjectIdentifiers.sms4_cbc)) throw new IllegalArgumentException("unknown cipher " + alg);
                c = Cipher.getInstance(des3 ? "DESede/CBC/PKCS5Padding" : "SM4/CBC/PKCS5Padding", SM2.BC);
                c.init(mode, new SecretKeySpec(key, des3 ? "DESede" : "SM4"), new IvParameterSpec(iv));
            }
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** GM/T 0009 SM2Cipher DER of a ciphertext 04||X||Y || C3 || C2. */
    private static byte[] sm2Cipher(byte[] c) {
        try {
            return new DERSequence(new ASN1Encodable[]{
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))),
                    new DEROctetString(Arrays.copyOfRange(c, 65, 97)),
                    new DEROctetString(Arrays.copyOfRange(c, 97, c.length))}).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ciphertext 04||X||Y || C3 || C2 of a GM/T 0009 SM2Cipher DER. */
    private static byte[] sm2Raw(byte[] der) {
        ASN1Sequence s = ASN1Sequence.getInstance(der);
        byte[] x = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(0)).getValue());
        byte[] y = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(1)).getValue());
        byte[] h = ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets();
        byte[] c2 = ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets();
        byte[] out = new byte[1 + 64 + h.length + c2.length];
        out[0] = 4;
        System.arraycopy(x, 0, out, 1, 32);
        System.arraycopy(y, 0, out, 33, 32);
        System.arraycopy(h, 0, out, 65, h.length);
        System.arraycopy(c2, 0, out, 65 + h.length, c2.length);
        return out;
    }
}
