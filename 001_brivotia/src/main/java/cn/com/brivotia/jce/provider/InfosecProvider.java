/*
 * Registers a JCA provider that starts from a full copy of Bouncy Castle's services and then
 * replaces or adds three entries. Encoded keys pass through the EC factory, which returns
 * JCESM2PublicKey or JCESM2PrivateKey when the algorithm parameter is the SM2 curve OID and leaves
 * every other key to BC. Those two key types are the only ones the SM3withSM2 service accepts:
 * init copies the key bytes, update buffers the message, and sign or verify hands everything to
 * SM2 in one call. The digest service feeds jce.oscca.SM3.
 */
package cn.com.brivotia.jce.provider;

import cn.com.brivotia.asn1.ASN1Object;
import cn.com.brivotia.asn1.DEREncodable;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.pkcs.PrivateKeyInfo;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.jce.oscca.SM2;
import cn.com.brivotia.jce.oscca.SM3;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigestSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The "INFOSEC" provider: every service of BouncyCastleProvider ("BC"), plus SM2 and SM3 through
 * the jce.oscca classes: KeyFactory "EC" also for keys on the SM2 curve (JCESM2PublicKey and
 * JCESM2PrivateKey), Signature "SM3withSM2" (OID 1.2.156.10197.1.501) and MessageDigest "SM3".
 */
public final class InfosecProvider extends Provider {

    // sm2p256v1, the curve parameter of an SM2 id-ecPublicKey
    static final DERObjectIdentifier SM2_CURVE = new DERObjectIdentifier("1.2.156.10197.1.301");

    public InfosecProvider() {
        // Registers under the name "INFOSEC"; Security.getProvider and getInstance(..., "INFOSEC")
        // find it by this string.
        super("INFOSEC", 1.45, "INFOSEC Security Provider: BC services with SM2/SM3");
        // Copies every entry of a fresh BouncyCastleProvider first, so the puts below replace BC's
        // entries of the same key; putting them before this line would let BC's values overwrite
        // them.
        putAll(new BouncyCastleProvider());
        // Values are binary class names with $, because the JCA loads service classes by name and
        // a nested class is found only under that form.
        put("KeyFactory.EC", "cn.com.brivotia.jce.provider.InfosecProvider$EC");
        put("Signature.SM3withSM2", "cn.com.brivotia.jce.provider.InfosecProvider$SM3withSM2");
        // Both alias forms let Signature.getInstance resolve the OID to SM3withSM2, with or
        // without the "OID." prefix.
        put("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3withSM2");
        put("Alg.Alias.Signature.OID.1.2.156.10197.1.501", "SM3withSM2");
        put("MessageDigest.SM3", "cn.com.brivotia.jce.provider.InfosecProvider$SM3Digest");
    }

    /**
     * True only when the AlgorithmIdentifier parameters equal the SM2 curve OID; other named
     * curves and explicit parameters fall through to BC.
     */
    private static boolean isSM2(DEREncodable curve) {
        return SM2_CURVE.equals(curve);
    }

    /**
     * BC's EC key factory, giving JCESM2PublicKey and JCESM2PrivateKey for encoded keys on the SM2
     * curve.
     */
    public static class EC extends cn.com.brivotia.jce.provider.asymmetric.ec.KeyFactory.EC {

        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            // Only X.509 SubjectPublicKeyInfo encodings are inspected here; any other spec goes
            // straight to BC.
            if (keySpec instanceof X509EncodedKeySpec) {
                try {
                    SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(
                            ASN1Object.fromByteArray(((X509EncodedKeySpec) keySpec).getEncoded()));
                    // For a key on another curve the try block ends without returning, and BC
                    // decodes the same bytes again below.
                    if (isSM2(info.getAlgorithmId().getParameters())) {
                        // The BIT STRING's bytes, the encoded point, are what JCESM2PublicKey is
                        // built from.
                        return new JCESM2PublicKey(info.getPublicKeyData().getBytes());
                    }
                } catch (Exception e) {
                    // Any parse or construction failure ends here as InvalidKeySpecException,
                    // before BC gets a try, even for an encoding BC might read.
                    throw new InvalidKeySpecException(e.toString());
                }
            }
            return super.engineGeneratePublic(keySpec);
        }

        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                try {
                    byte[] encoded = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
                    PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
                    if (isSM2(info.getAlgorithmId().getParameters())) {
                        // The full PKCS#8 encoding goes to JCESM2PrivateKey, not only the inner
                        // private key octets.
                        return new JCESM2PrivateKey(encoded);
                    }
                } catch (Exception e) {
                    throw new InvalidKeySpecException(e.toString());
                }
            }
            return super.engineGeneratePrivate(keySpec);
        }
    }

    /**
     * SM2 signature of SM3(Z || M) with the default user id, over SM2.signData/verifyData. The
     * signature is DER SEQUENCE { r, s }.
     */
    public static class SM3withSM2 extends SignatureSpi {
        /**
         * The whole message is buffered because SM2.signData and verifyData take it in one piece,
         * so memory grows with the message.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private byte[] privateKey;
        private byte[] publicKey;

        protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            if (!(key instanceof JCESM2PublicKey)) {
                throw new InvalidKeyException("SM2 public key expected");
            }
            JCESM2PublicKey pub = (JCESM2PublicKey) key;
            // Builds the uncompressed point 04 || X || Y, 1 + 32 + 32 = 65 bytes, taking the first
            // 32 bytes of getX and of getY.
            publicKey = new byte[65];
            publicKey[0] = 0x04;
            System.arraycopy(pub.getX(), 0, publicKey, 1, 32);
            System.arraycopy(pub.getY(), 0, publicKey, 33, 32);
            // Clearing the buffer at every init drops bytes left over from an earlier unfinished
            // operation.
            data.reset();
        }

        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            if (!(key instanceof JCESM2PrivateKey)) {
                throw new InvalidKeyException("SM2 private key expected");
            }
            // Keeps the array getD returns as it is; signing reads it only when engineSign runs.
            privateKey = ((JCESM2PrivateKey) key).getD();
            data.reset();
        }

        protected void engineUpdate(byte b) {
            data.write(b);
        }

        protected void engineUpdate(byte[] b, int off, int len) {
            data.write(b, off, len);
        }

        protected byte[] engineSign() throws SignatureException {
            // The buffer is reset whether signing worked or not, so the next signature starts from
            // an empty buffer.
            byte[] signature = SM2.signData(data.toByteArray(), privateKey);
            data.reset();
            // signData reports failure with null, which becomes the checked SignatureException the
            // JCA contract expects.
            if (signature == null) {
                throw new SignatureException("SM2 signing failed");
            }
            return signature;
        }

        protected boolean engineVerify(byte[] sigBytes) {
            // A signature that does not check out yields false, not an exception; the buffer is
            // cleared either way.
            boolean ok = SM2.verifyData(data.toByteArray(), sigBytes, publicKey);
            data.reset();
            return ok;
        }

        protected void engineSetParameter(String param, Object value) {
            // No parameters are accepted, so callers cannot pass a user id through this interface.
            throw new InvalidParameterException("no parameters");
        }

        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException("no parameters");
        }
    }

    /**
     * MessageDigest "SM3" over jce.oscca.SM3.
     */
    public static class SM3Digest extends MessageDigestSpi {
        private SM3 sm3 = new SM3();

        protected void engineUpdate(byte input) {
            sm3.update(input);
        }

        /**
         * SM3.update takes only whole arrays, so the slice is copied out first.
         */
        protected void engineUpdate(byte[] input, int offset, int len) {
            byte[] b = new byte[len];
            System.arraycopy(input, offset, b, 0, len);
            sm3.update(b);
        }

        protected byte[] engineDigest() {
            // SM3.digest also resets the hash state, which MessageDigest expects after
            // engineDigest.
            byte[] out = new byte[32];
            sm3.digest(out);
            return out;
        }

        protected void engineReset() {
            // A new SM3 instance drops any input buffered so far.
            sm3 = new SM3();
        }
    }
}
