/*
 * Stand-in for SM9 group signatures (what libsm9 and the server compute for the SDK's group
 * signatures). It is NOT SM9 and uses no pairings (Bouncy Castle has no SM9): a stand-in scheme of
 * the same shape (the byte sizes and values GroupSignManager reads and sends), with SM3 hashes for
 * its proofs, written once and used by the native stand-in (stubs.natives.SM9) and by the server's
 * verify and open (stubs.server.GroupPaths). Every value is a 32-byte big-endian number or point
 * coordinate on the SM2 curve, whose generator is P1; the 64-byte "G2" values (P2, PK_X, PK_Y) hold
 * a curve point in Fp2 form (32 zero bytes, then the coordinate).
 * - Join: the member's secret f, F = f*P1, and a proof of f bound to the issuer's nonce (random):
 *   v = H(PK_X, PK_Y, F, w*P1 - v*F, random).
 * - Credential, from the issuer's secrets x, y: A = r*P1, B = y*A, D = r*y*F, C = x*(A + D). Where
 *   SM9 would check it with pairings, the issuer checks it with x and y.
 * - Sign: J = H(bsn) on the curve, link tag K = f*J, a proof (c1, s1) that F and K share f over
 *   c1 = H(J, K, F, s1*P1 - c1*F, s1*J - c1*K, bsn, nv, m); the credential multiplied by a random l;
 *   F encrypted for the opener under the opening key (Q, V, W): C1 = a*Q, C2 = b*V, C3 = F + (a+b)*W.
 * - Open (opening secrets x1, x2, with Q = W/x1 and V = W/x2): F = C3 - x1*C1 - x2*C2. Verify opens,
 *   then checks the proof and the credential; the server names the member whose F it is.
 */
package stubs.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

public final class GroupSig {

    private static final ECCurve CURVE = SM2.DOMAIN.getCurve();
    private static final ECPoint P1 = SM2.DOMAIN.getG();
    private static final BigInteger N = SM2.DOMAIN.getN();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A group's secrets, kept by the server: the issuer's x, y and the opener's x1, x2, W. */
    public record Keys(BigInteger x, BigInteger y, BigInteger x1, BigInteger x2, ECPoint w) {
        public static Keys generate() {
            return new Keys(scalar(), scalar(), scalar(), scalar(), P1.multiply(scalar()).normalize());
        }
    }

    private GroupSig() {
    }

    /** groupParam: a, b, q (field prime), t (cofactor), p (order), P1, P2. */
    public static Map<String, byte[]> params() {
        Map<String, byte[]> m = new LinkedHashMap<>();
        m.put("a", bytes(CURVE.getA().toBigInteger()));
        m.put("b", bytes(CURVE.getB().toBigInteger()));
        m.put("q", bytes(CURVE.getField().getCharacteristic()));
        m.put("t", bytes(SM2.DOMAIN.getH()));
        m.put("p", bytes(N));
        put(m, "P1", P1, false);
        put(m, "P2", P1, true);
        return m;
    }

    /** groupPubKey: PK_X = x*P2, PK_Y = y*P2. */
    public static Map<String, byte[]> publicKey(Keys k) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        put(m, "PK_X", P1.multiply(k.x), true);
        put(m, "PK_Y", P1.multiply(k.y), true);
        return m;
    }

    /** groupOpeningKey: Q = W/x1, V = W/x2, W. */
    public static Map<String, byte[]> openingKey(Keys k) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        put(m, "opk_Q", k.w.multiply(k.x1.modInverse(N)), false);
        put(m, "opk_V", k.w.multiply(k.x2.modInverse(N)), false);
        put(m, "opk_W", k.w, false);
        return m;
    }

    /** The member's join: {f, F_x, F_y, v, w} for the issuer's nonce and public key. */
    public static byte[][] join(byte[] random, byte[] pkXx, byte[] pkXy, byte[] pkYx, byte[] pkYy) {
        BigInteger f = scalar(), r = scalar();
        ECPoint F = P1.multiply(f).normalize();
        BigInteger v = hash(pkXx, pkXy, pkYx, pkYy, enc(F), enc(P1.multiply(r)), random);
        BigInteger w = r.add(v.multiply(f)).mod(N);
        return new byte[][]{bytes(f), x(F), y(F), bytes(v), bytes(w)};
    }

    /** The issuer's check of a join: F when (v, w) proves its f for this nonce, else null. */
    public static ECPoint joined(Keys k, byte[] fx, byte[] fy, byte[] v, byte[] w, byte[] random) {
        ECPoint F = point(fx, fy);
        Map<String, byte[]> pk = publicKey(k);
        BigInteger c = new BigInteger(1, v);
        ECPoint R = P1.multiply(new BigInteger(1, w)).subtract(F.multiply(c));
        byte[] h = bytes(hash(pk.get("PK_X_x"), pk.get("PK_X_y"), pk.get("PK_Y_x"), pk.get("PK_Y_y"), enc(F), enc(R), random));
        return Arrays.constantTimeAreEqual(h, v) ? F : null;
    }

    /** The issuer's credential for F: signCertificate's A_x, A_y, B_x, ..., D_y. */
    public static Map<String, byte[]> credential(Keys k, ECPoint F) {
        BigInteger r = scalar();
        ECPoint A = P1.multiply(r), D = F.multiply(r.multiply(k.y));
        Map<String, byte[]> m = new LinkedHashMap<>();
        put(m, "A", A, false);
        put(m, "B", A.multiply(k.y), false);
        put(m, "C", A.add(D).multiply(k.x), false);
        put(m, "D", D, false);
        return m;
    }

    /** J = H(bsn) on the curve: {J_x, J_y}. */
    public static byte[][] basePoint(byte[] bsn) {
        for (int i = 0; ; i++) {
            byte[] x = SM3.digest("J".getBytes(StandardCharsets.UTF_8), bsn, BigIntegers.asUnsignedByteArray(4, BigInteger.valueOf(i)));
            try {
                ECPoint J = CURVE.decodePoint(Arrays.prepend(x, (byte) 2)).normalize();
                return new byte[][]{x(J), y(J)};
            } catch (IllegalArgumentException notOnCurve) {
                // next counter
            }
        }
    }

    /** The member's proof over bsn, nv and m: {c1, s1, K_x, K_y}. */
    public static byte[][] prove(byte[] f, byte[] fx, byte[] fy, byte[] bsn, byte[] nv, byte[] m, byte[] jx, byte[] jy) {
        BigInteger sk = new BigInteger(1, f), r = scalar();
        ECPoint F = point(fx, fy), J = point(jx, jy), K = J.multiply(sk).normalize();
        BigInteger c1 = hash(enc(J), enc(K), enc(F), enc(P1.multiply(r)), enc(J.multiply(r)), bsn, nv, m);
        return new byte[][]{bytes(c1), bytes(r.add(c1.multiply(sk)).mod(N)), x(K), y(K)};
    }

    /**
     * The signature's last part: the credential (8 coordinates) multiplied by a random l, then F
     * encrypted under the opening key: {A_out_x, ..., D_out_y, C1_x, ..., C3_y}.
     */
    public static byte[][] finish(byte[][] opk, byte[] fx, byte[] fy, byte[][] cred) {
        BigInteger l = scalar(), a = scalar(), b = scalar();
        ECPoint[] c = new ECPoint[7];
        for (int i = 0; i < 4; i++) c[i] = point(cred[2 * i], cred[2 * i + 1]).multiply(l);
        ECPoint W = point(opk[4], opk[5]);
        c[4] = point(opk[0], opk[1]).multiply(a);
        c[5] = point(opk[2], opk[3]).multiply(b);
        c[6] = point(fx, fy).add(W.multiply(a.add(b)));
        byte[][] out = new byte[14][];
        for (int i = 0; i < 7; i++) {
            ECPoint p = c[i].normalize();
            out[2 * i] = x(p);
            out[2 * i + 1] = y(p);
        }
        return out;
    }

    /**
     * The server's check of a signValue (its JSON fields, Base64 values) over bsn and m: the signer's
     * F (x||y, 64 bytes) when it opens and its proof and credential hold, else null. The caller
     * checks that F is a member.
     */
    public static byte[] verify(Keys k, Map<String, String> sig, byte[] bsn, byte[] m) {
        try {
            ECPoint F = point(field(sig, "C3_x"), field(sig, "C3_y"))
                    .subtract(point(field(sig, "C1_x"), field(sig, "C1_y")).multiply(k.x1))
                    .subtract(point(field(sig, "C2_x"), field(sig, "C2_y")).multiply(k.x2)).normalize();
            byte[][] j = basePoint(bsn);
            ECPoint J = point(j[0], j[1]), K = point(field(sig, "K_x"), field(sig, "K_y"));
            BigInteger c1 = new BigInteger(1, field(sig, "c1")), s1 = new BigInteger(1, field(sig, "s1"));
            ECPoint R1 = P1.multiply(s1).subtract(F.multiply(c1)), R2 = J.multiply(s1).subtract(K.multiply(c1));
            BigInteger h = hash(enc(J), enc(K), enc(F), enc(R1), enc(R2), bsn, field(sig, "nv"), m);
            ECPoint A = point(field(sig, "A_out_x"), field(sig, "A_out_y"));
            ECPoint B = point(field(sig, "B_out_x"), field(sig, "B_out_y"));
            ECPoint C = point(field(sig, "C_out_x"), field(sig, "C_out_y"));
            ECPoint D = point(field(sig, "D_out_x"), field(sig, "D_out_y"));
            boolean ok = h.equals(c1) && !A.isInfinity() && A.multiply(k.y).equals(B) && A.add(D).multiply(k.x).equals(C);
            return ok ? enc(F) : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static byte[] field(Map<String, String> sig, String name) {
        return Base64.getDecoder().decode(sig.get(name));
    }

    /** A point from its coordinates (32 bytes each, or 64 in Fp2 form). */
    private static ECPoint point(byte[] x, byte[] y) {
        ECPoint p = CURVE.createPoint(new BigInteger(1, x), new BigInteger(1, y));
        if (!p.isValid()) throw new IllegalArgumentException("not a curve point");
        return p;
    }

    private static void put(Map<String, byte[]> m, String name, ECPoint p, boolean g2) {
        p = p.normalize();
        m.put(name + "_x", g2 ? Arrays.concatenate(new byte[32], x(p)) : x(p));
        m.put(name + "_y", g2 ? Arrays.concatenate(new byte[32], y(p)) : y(p));
    }

    /** SM3 over the parts, each after its length (4 bytes), as a number mod the order. */
    private static BigInteger hash(byte[]... parts) {
        byte[][] all = new byte[2 * parts.length][];
        for (int i = 0; i < parts.length; i++) {
            all[2 * i] = BigIntegers.asUnsignedByteArray(4, BigInteger.valueOf(parts[i].length));
            all[2 * i + 1] = parts[i];
        }
        return new BigInteger(1, SM3.digest(all)).mod(N);
    }

    private static BigInteger scalar() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
    }

    private static byte[] enc(ECPoint p) {
        return p.normalize().getEncoded(false);
    }

    private static byte[] x(ECPoint p) {
        return bytes(p.getAffineXCoord().toBigInteger());
    }

    private static byte[] y(ECPoint p) {
        return bytes(p.getAffineYCoord().toBigInteger());
    }

    private static byte[] bytes(BigInteger v) {
        return BigIntegers.asUnsignedByteArray(32, v);
    }
}
