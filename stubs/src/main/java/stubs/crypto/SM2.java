/*
 * Stand-in crypto shared by the native stand-ins and the stand-in server (what the SDK's native
 * library and server compute): SM2 over Bouncy Castle, in DESIGN.md's formats. Private key: 32
 * bytes; public key: the 65-byte point 04||X||Y, as text its Base64; signature: DER SEQUENCE{r, s}
 * with the default user id "1234567812345678"; ciphertext: 04||X||Y || C3 (32) || C2.
 */
package stubs.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.BigIntegers;

public final class SM2 {

    /** The Bouncy Castle provider the stand-ins use for JCA work (certificates, PKCS#7). */
    public static final Provider BC = new BouncyCastleProvider();

    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    public static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);
    private static final ECParameterSpec SPEC = new ECParameterSpec(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An SM2 key pair: private key (32 bytes) and public point (04||X||Y). */
    public record KeyPair(byte[] privateKey, byte[] publicKey) {
    }

    private SM2() {
    }

    public static KeyPair generate() {
        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        AsymmetricCipherKeyPair kp = g.generateKeyPair();
        BigInteger d = ((ECPrivateKeyParameters) kp.getPrivate()).getD();
        return new KeyPair(BigIntegers.asUnsignedByteArray(32, d), ((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false));
    }

    /** The public point d*G of a private key. */
    public static byte[] publicKeyOf(byte[] privateKey) {
        return DOMAIN.getG().multiply(new BigInteger(1, privateKey)).normalize().getEncoded(false);
    }

    public static byte[] sign(byte[] privateKey, byte[] data) {
        SM2Signer s = new SM2Signer();
        s.init(true, new ParametersWithRandom(privateParams(privateKey), RANDOM));
        s.update(data, 0, data.length);
        try {
            return s.generateSignature();
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signature (DER) of a given e = SM3(Z || M) (Collab.e), so that it verifies as sign() over M. */
    public static byte[] signHash(byte[] privateKey, byte[] e) {
        BigInteger n = DOMAIN.getN();
        BigInteger d = new BigInteger(1, privateKey);
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            r = new BigInteger(1, e).add(DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (r.signum() == 0 || r.add(s).equals(n) || s.signum() == 0);
        try {
            return StandardDSAEncoding.INSTANCE.encode(n, r, s);
        } catch (java.io.IOException x) {
            throw new IllegalStateException(x);
        }
    }

    public static boolean verify(byte[] publicKey, byte[] data, byte[] signature) {
        try {
            SM2Signer s = new SM2Signer();
            s.init(false, publicParams(publicKey));
            s.update(data, 0, data.length);
            return s.verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static byte[] encrypt(byte[] publicKey, byte[] data) {
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        e.init(true, new ParametersWithRandom(publicParams(publicKey), RANDOM));
        try {
            return e.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException x) {
            throw new IllegalStateException(x);
        }
    }

    /** @throws IllegalArgumentException when the ciphertext doesn't open with this key */
    public static byte[] decrypt(byte[] privateKey, byte[] cipher) {
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        e.init(false, privateParams(privateKey));
        try {
            return e.processBlock(cipher, 0, cipher.length);
        } catch (InvalidCipherTextException | RuntimeException x) {
            throw new IllegalArgumentException("SM2 decrypt: " + x.getMessage(), x);
        }
    }

    /** Public key text: Base64 of 04||X||Y. */
    public static String toText(byte[] publicKey) {
        return Base64.getEncoder().encodeToString(publicKey);
    }

    public static byte[] fromText(String publicKeyText) {
        return Base64.getDecoder().decode(publicKeyText);
    }

    private static ECPrivateKeyParameters privateParams(byte[] privateKey) {
        return new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN);
    }

    private static ECPublicKeyParameters publicParams(byte[] publicKey) {
        return new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(publicKey), DOMAIN);
    }

    /** The JCA key (provider BC) of a private key, e.g. for certificate signing. */
    public static PrivateKey privateKey(byte[] privateKey) {
        try {
            return KeyFactory.getInstance("EC", BC).generatePrivate(new ECPrivateKeySpec(new BigInteger(1, privateKey), SPEC));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JCA key (provider BC) of a public point. */
    public static PublicKey publicKey(byte[] publicKey) {
        try {
            return KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(SPEC.getCurve().decodePoint(publicKey), SPEC));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The point 04||X||Y of a JCA EC public key (e.g. from a certificate). */
    public static byte[] pointOf(PublicKey key) {
        try {
            return ((ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(key)).getQ().getEncoded(false);
        } catch (java.security.InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
