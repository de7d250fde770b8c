/*
 * Stand-in crypto shared by the native stand-ins (stubs.natives.Jointer) and the stand-in server
 * (stubs.server.CollabPaths): the collaborative (two-party) SM2 scheme of DESIGN.md, which the
 * SDK's native library and server compute. The client holds the share d1, the server d2; each
 * side's public value is d^-1*G, and the joint public key P = d1^-1 * (d2^-1*G) - G =
 * (d1*d2)^-1*G - G, so the joint private key is (d1*d2)^-1 - 1 and any SM2 verifier checks the
 * joint signatures against P alone.
 *
 * Signing: the initiator (holding session k1 || e [|| P]) sends Q1 || e with Q1 = k1*G and
 * e = SM3(Z_P || message); the responder (share d) picks k2, k3 and answers r || s2 || s3 with
 * r = x(k3*Q1 + k2*G) + e, s2 = d*k3, s3 = d*(r + k2); the initiator (share d') finishes with
 * s = d'*k1*s2 + d'*s3 - r (mod n) and checks (r, s) against P. The device is the initiator in
 * the signing flows and the responder in doSignForServer; the server the other way round.
 * Decryption of an SM2 ciphertext C1 || C3 || C2 to P: the server answers T = d2^-1*C1 to C1,
 * and the client finds the shared point d1^-1*T - C1 = ((d1*d2)^-1 - 1)*C1.
 *
 * Formats (all Base64 on the wire; points are 04||X||Y, numbers 32 bytes big-endian):
 * - publickey, spub, cpub: the public value d^-1*G of a share; the joint key likewise (65 bytes);
 * - initdata (client to server), and cdata of /user/initP10 (server to client): Q1 || e;
 * - data (server's answer to initdata), and cdata of /cert/associateRequestCert: r || s2 || s3;
 * - c1 of /user/getDecryptData: X || Y of C1 (64 bytes); its cdata answer: the point T;
 * - cdata beside a paired certificate: the point T for C1 of tempukey;
 * - dek of /secret/getSecret: T || C, with C the SM2 ciphertext to P of the 32-byte DEK (SM4 key
 *   || IV) and T the server's answer for its C1.
 */
package stubs.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public final class Collab {

    private static final BigInteger N = SM2.DOMAIN.getN();
    private static final ECPoint G = SM2.DOMAIN.getG();
    private static final byte[] ID = "1234567812345678".getBytes();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Collab() {
    }

    /** A new share (32 bytes). */
    public static byte[] share() {
        return num(random());
    }

    /** The public value d^-1*G of a share. */
    public static byte[] publicValue(byte[] share) {
        return enc(G.multiply(inverse(share)));
    }

    /** The joint public key d^-1*other - G of a share and the other side's public value. */
    public static byte[] joint(byte[] share, byte[] otherPublicValue) {
        return enc(point(otherPublicValue).multiply(inverse(share)).subtract(G));
    }

    /** e = SM3(Z || data) for the public key (default user id), as SM2 signs data. */
    public static byte[] e(byte[] publicKey, byte[] data) {
        ECPoint p = point(publicKey);
        byte[] z = SM3.digest(new byte[]{0, (byte) (ID.length * 8)}, ID, SM2.DOMAIN.getCurve().getA().getEncoded(),
                SM2.DOMAIN.getCurve().getB().getEncoded(), G.getAffineXCoord().getEncoded(), G.getAffineYCoord().getEncoded(),
                p.getAffineXCoord().getEncoded(), p.getAffineYCoord().getEncoded());
        return SM3.digest(z, data);
    }

    /** The initiator's first step over e: {session k1 || e [|| publicKey], message Q1 || e}. */
    public static byte[][] init(byte[] e, byte[] publicKey) {
        BigInteger k1 = random();
        byte[] session = cat(num(k1), num(new BigInteger(1, e).mod(N)), publicKey == null ? new byte[0] : publicKey);
        return new byte[][]{session, cat(enc(G.multiply(k1)), Arrays.copyOfRange(session, 32, 64))};
    }

    /** The responder's step with its share over the message Q1 || e: r || s2 || s3. */
    public static byte[] respond(byte[] share, byte[] message) {
        if (message.length != 97) throw new IllegalArgumentException("not Q1 || e");
        ECPoint q1 = point(Arrays.copyOf(message, 65));
        BigInteger e = new BigInteger(1, Arrays.copyOfRange(message, 65, 97));
        BigInteger d = new BigInteger(1, share);
        while (true) {
            BigInteger k2 = random();
            BigInteger k3 = random();
            BigInteger r = q1.multiply(k3).add(G.multiply(k2)).normalize().getAffineXCoord().toBigInteger().add(e).mod(N);
            if (r.signum() != 0) return cat(num(r), num(d.multiply(k3).mod(N)), num(d.multiply(r.add(k2)).mod(N)));
        }
    }

    /**
     * The initiator's last step with its share: the DER signature SEQUENCE{r, s}.
     *
     * @param publicKey the joint key the signature must verify with (null: the one in the session)
     * @throws IllegalArgumentException when the reply is malformed or the signature doesn't verify
     */
    public static byte[] finish(byte[] share, byte[] session, byte[] reply, byte[] publicKey) {
        if (reply.length != 96 || session.length < 64) throw new IllegalArgumentException("not r || s2 || s3");
        BigInteger d = new BigInteger(1, share);
        BigInteger k1 = new BigInteger(1, Arrays.copyOf(session, 32));
        BigInteger r = new BigInteger(1, Arrays.copyOf(reply, 32));
        BigInteger s2 = new BigInteger(1, Arrays.copyOfRange(reply, 32, 64));
        BigInteger s3 = new BigInteger(1, Arrays.copyOfRange(reply, 64, 96));
        BigInteger s = d.multiply(k1).multiply(s2).add(d.multiply(s3)).subtract(r).mod(N);
        ECPoint p = point(publicKey != null ? publicKey : Arrays.copyOfRange(session, 64, session.length));
        BigInteger t = r.add(s).mod(N);
        boolean ok = r.signum() > 0 && s.signum() > 0 && t.signum() > 0
                && G.multiply(s).add(p.multiply(t)).normalize().getAffineXCoord().toBigInteger()
                .add(new BigInteger(1, Arrays.copyOfRange(session, 32, 64))).mod(N).equals(r);
        if (!ok) throw new IllegalArgumentException("the joint signature doesn't verify");
        try {
            return new DERSequence(new ASN1Encodable[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded("DER");
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
    }

    /** The server's answer T = d^-1*C1 to C1 (X || Y, or 04 || X || Y). */
    public static byte[] partial(byte[] share, byte[] c1) {
        return enc(point(c1.length == 64 ? cat(new byte[]{4}, c1) : c1).multiply(inverse(share)));
    }

    /**
     * Decrypts an SM2 ciphertext to the joint key (C1 || C3 || C2, with or without the leading
     * 04 of C1) with the share and the other side's answer T for its C1.
     *
     * @throws IllegalArgumentException when it doesn't decrypt (C3 doesn't match)
     */
    public static byte[] decrypt(byte[] share, byte[] partial, byte[] cipher) {
        for (byte[] c : new byte[][]{cipher, cat(new byte[]{4}, cipher)}) {
            try {
                if (c.length < 97) continue;
                ECPoint c1 = point(Arrays.copyOf(c, 65));
                byte[] xy = Arrays.copyOfRange(enc(point(partial).multiply(inverse(share)).subtract(c1)), 1, 65);
                byte[] m = Arrays.copyOfRange(c, 97, c.length);
                byte[] t = SM3.kdf(xy, m.length);
                for (int i = 0; i < m.length; i++) m[i] ^= t[i];
                if (Arrays.equals(SM3.digest(Arrays.copyOf(xy, 32), m, Arrays.copyOfRange(xy, 32, 64)), Arrays.copyOfRange(c, 65, 97))) {
                    return m;
                }
            } catch (IllegalArgumentException notThisForm) {
                // the other form
            }
        }
        throw new IllegalArgumentException("the collaborative decryption doesn't open the ciphertext");
    }

    /** DER CertificationRequestInfo of the subject and an SM2 public key (named curve sm2p256v1). */
    public static byte[] requestInfo(X500Name subject, byte[] publicKey) {
        point(publicKey);
        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1), publicKey);
        try {
            return new CertificationRequestInfo(subject, spki, new DERSet()).getEncoded("DER");
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
    }

    /** DER PKCS#10 of a request info and its SM3withSM2 signature (DER). */
    public static byte[] p10(byte[] requestInfo, byte[] signature) {
        try {
            return new CertificationRequest(CertificationRequestInfo.getInstance(ASN1Sequence.getInstance(requestInfo)),
                    new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3), new DERBitString(signature)).getEncoded("DER");
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
    }

    private static BigInteger random() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
    }

    private static BigInteger inverse(byte[] share) {
        return new BigInteger(1, share).modInverse(N);
    }

    /** The curve point of 04||X||Y. @throws IllegalArgumentException when it is none */
    private static ECPoint point(byte[] encoded) {
        ECPoint p = SM2.DOMAIN.getCurve().decodePoint(encoded);
        if (p.isInfinity()) throw new IllegalArgumentException("point at infinity");
        return p;
    }

    private static byte[] enc(ECPoint p) {
        return p.normalize().getEncoded(false);
    }

    private static byte[] num(BigInteger v) {
        return BigIntegers.asUnsignedByteArray(32, v);
    }

    private static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }
}
