/*
 * Checks jce.oscca's SM2 against Bouncy Castle on the sm2p256v1 curve. It covers key generation,
 * hash and data signatures, encryption in C1C3C2 order, and signatures accepted both ways,
 * including DER integers shorter than 32 bytes. It also covers the Z-value digests of
 * OSCCAMessageDigest, Jacobian point addition, and the self-check messages the mains print.
 */
package cn.com.brivotia.jce.oscca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.PkiMaker;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

public class SM2Test {
    static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(X9);

    // true when r or s is below 2^247, so that its minimal DER INTEGER is shorter than 32 bytes
    static boolean isShort(byte[] der) {
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        return ASN1Integer.getInstance(seq.getObjectAt(0)).getValue().bitLength() < 248
                || ASN1Integer.getInstance(seq.getObjectAt(1)).getValue().bitLength() < 248;
    }

    @Test
    public void signsVerifiesEncryptsAndAgreesWithBouncyCastle() throws Exception {
        byte[] priv = new byte[32];
        byte[] pub = new byte[65];
        SM2.getInstance().genKeyPair(priv, pub);
        BigInteger d = new BigInteger(1, priv);
        // The public key must equal d·G, uncompressed as 04 || X || Y the way Bouncy Castle
        // encodes it.
        assertArrayEquals(X9.getG().multiply(d).normalize().getEncoded(false), pub);

        byte[] hash = SM3.SM3Digest("hash".getBytes());
        assertTrue(SM2.verifyHash(hash, SM2.signHash(hash, priv), pub));
        assertFalse(SM2.verifyHash(SM3.SM3Digest("other".getBytes()), SM2.signHash(hash, priv), pub));
        byte[] id = "alice@example".getBytes();
        byte[] msg = "message".getBytes();
        assertTrue(SM2.verifyData(id, msg, SM2.signData(id, msg, priv, pub), pub));
        // Without the id, verifyData works from another Z, so the signature made with id fails.
        assertFalse(SM2.verifyData(msg, SM2.signData(id, msg, priv, pub), pub));
        byte[] raw = Arrays.copyOfRange(pub, 1, 65);
        // Both calls also accept the 64-byte X || Y key without the 04 prefix.
        assertTrue(SM2.verifyData(id, msg, SM2.signData(id, msg, priv, raw), raw));

        byte[] ct = SM2.encrypt(msg, pub);
        // The buffer is the plaintext's size, the same size SM2Impl.decrypt computes.
        byte[] back = new byte[msg.length];
        assertTrue(SM2.decrypt(ct, priv, back));
        assertArrayEquals(msg, back);
        // Bouncy Castle's engine opens the same ciphertext, so the C1 || C3 || C2 layout matches.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
        assertArrayEquals(msg, engine.processBlock(ct, 0, ct.length));

        // each way, until a signature with a short r or s has been checked too (about 1 in 256)
        ECPublicKeyParameters bcPub = new ECPublicKeyParameters(X9.getCurve().decodePoint(pub), DOMAIN);
        boolean shortOurs = false;
        boolean shortTheirs = false;
        // Stops after 5000 rounds or once both kinds have shown a short integer. The assertion
        // after the loop fails if either never did.
        for (int i = 0; i < 5000 && !(shortOurs && shortTheirs); i++) {
            byte[] m = ("m" + i).getBytes();
            // One signer serves both checks, since init resets it for each direction.
            SM2Signer signer = new SM2Signer();
            if (!shortOurs) {
                byte[] ours = SM2.signData(id, m, priv, pub);
                signer.init(false, new ParametersWithID(bcPub, id));
                signer.update(m, 0, m.length);
                assertTrue("ours " + i, signer.verifySignature(ours));
                shortOurs = isShort(ours);
            }
            if (!shortTheirs) {
                signer.init(true, new ParametersWithID(new ECPrivateKeyParameters(d, DOMAIN), id));
                signer.update(m, 0, m.length);
                byte[] theirs = signer.generateSignature();
                assertTrue("theirs " + i, SM2.verifyData(id, m, theirs, pub));
                shortTheirs = isShort(theirs);
            }
        }
        assertTrue(shortOurs && shortTheirs);
        // r and s both short (DER of 68 bytes or less): e and k are chosen so that they are 5 and 7
        BigInteger r = BigInteger.valueOf(5);
        BigInteger s = BigInteger.valueOf(7);
        // Verification forms t = r + s and takes x of s·G + t·d·G = (s·(d + 1) + r·d)·G, which is
        // k·G. It accepts when e + x ≡ r mod n, so e = r − x(k·G) passes with r = 5 and s = 7.
        BigInteger k = s.multiply(d.add(BigInteger.ONE)).add(r.multiply(d)).mod(DOMAIN.getN());
        BigInteger e = r.subtract(X9.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(DOMAIN.getN());
        // Two one-byte INTEGERs give 30 06 02 01 05 02 01 07, eight bytes in all.
        byte[] small = new DERSequence(new ASN1Encodable[] {new ASN1Integer(r), new ASN1Integer(s)}).getEncoded();
        // e as 32 unsigned bytes, left-padded with zeros.
        assertTrue(SM2.verifyHash(BigIntegers.asUnsignedByteArray(32, e), small, pub));

        // OSCCAMessageDigest gives the e = SM3(Z || M) that the SM2 signature covers
        byte[] x = Arrays.copyOfRange(pub, 1, 33);
        byte[] y = Arrays.copyOfRange(pub, 33, 65);
        byte[] last = ("m" + 0).getBytes();
        assertTrue(SM2.verifyHash(OSCCAMessageDigest.SM3Digest(id, x, y, last), SM2.signData(id, last, priv, pub), pub));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // Z is laid out by hand as SM2 defines it, with SHA-256 in place of SM3: the id's bit
        // length as two bytes, then the id, a, b, Gx, Gy, X and Y. The high length byte is fixed
        // at 0, so this layout holds for ids under 32 bytes; "alice@example" is 13 bytes, or 104
        // bits.
        byte[] z = sha.digest(concat(new byte[] {0, (byte) (id.length * 8)}, id, X9.getCurve().getA().getEncoded(),
                X9.getCurve().getB().getEncoded(), X9.getG().getAffineXCoord().getEncoded(),
                X9.getG().getAffineYCoord().getEncoded(), x, y));
        java.security.Security.addProvider(new cn.com.brivotia.jce.provider.InfosecProvider());
        // SHADigest must give SHA-256(Z || M), the signing input with SHA-256 in place of SM3.
        assertArrayEquals(sha.digest(concat(z, last)), OSCCAMessageDigest.SHADigest("SHA256", id, x, y, last));
    }

    @Test
    public void jacobianPointsAddWhateverTheirZ() {
        JPECPoint g = new JPECPoint.Fp(SM2.gmg);
        // 2G held with Z != 1 plus 2G held with Z = 1 doubles
        assertEquals(SM2.gmg.multiply(BigInteger.valueOf(4)), g.twice().add(new JPECPoint.Fp(SM2.gmg.twice())).toECPoint());
        // P + (−P) must be the point at infinity.
        assertTrue(g.add(g.negate()).isInfinity());
    }

    /**
     * Joins the byte arrays in order.
     */
    static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    @Test
    public void mainsRun() throws Exception {
        // Both mains print to System.out, and the capture must hold all four self-check lines.
        String out = PkiMaker.stdout(() -> {
            SM2.main(new String[0]);
            OSCCAMessageDigest.main(new String[0]);
        });
        assertTrue(out, out.contains("SM2 verification is OK!") && out.contains("SM2 Vector verification is OK!")
                && out.contains("SM2 with ID verification is OK!") && out.contains("SM2 encryption/decryption is OK!"));
    }
}
