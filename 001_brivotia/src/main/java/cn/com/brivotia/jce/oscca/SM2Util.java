/*
 * Provides SM2 helpers for the recommended 256-bit prime curve. The curve and base point are built
 * once from fixed parameters, and public keys are converted between 33-, 64- and 65-byte encodings
 * and ECPoint. getZA builds the block ENTL||ID||a||b||Gx||Gy||Px||Py and digests it with SM3; for
 * a 33-byte key it first recovers Y through getY and getBeta, which take a square root of x^3 + a
 * x + b mod p. Signatures (r, s) are wrapped in and unwrapped from a DER SEQUENCE of two INTEGERs,
 * and I2OSP gives a 4-byte big-endian counter.
 */
package cn.com.brivotia.jce.oscca;

import cn.com.brivotia.asn1.ASN1Object;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.math.ec.ECConstants;
import cn.com.brivotia.math.ec.ECCurve;
import cn.com.brivotia.math.ec.ECFieldElement;
import cn.com.brivotia.math.ec.ECPoint;
import cn.com.brivotia.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class SM2Util {

    /**
     * Byte length of one coordinate or field element; every fixed-width copy below uses it.
     */
    public static final int SM2_SIZE = 32;
    /**
     * Prime modulus p of the field; its low three bits are 111, so p mod 8 is 7.
     */
    public static final BigInteger gmp =
                            new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    /**
     * Coefficients a and b of y^2 = x^3 + a x + b, the equation getBeta evaluates.
     */
    public static final BigInteger gma =
                            new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    public static final BigInteger gmb =
                            new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    //SM2推荐曲线
    public static final ECCurve gmec256 = new ECCurve.Fp(gmp, gma, gmb);

    public static final BigInteger gmgx =
                            new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    public static final BigInteger gmgy =
                            new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
    //SM2推荐曲线基点
    public static final ECPoint gmg = gmec256.createPoint(gmgx, gmgy, false);
    //SM2推荐曲线点的阶
    public static final BigInteger gmn =
                            new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);

    /**
     * Small constants and the coefficient a as field elements modulo gmp, set once in the static
     * initializer.
     */
    static ECFieldElement ONE, TWO, FOUR, THREE, EIGHT;
    static ECFieldElement A;
    static {
        ONE = new ECFieldElement.Fp(gmp, ECConstants.ONE);
        TWO = new ECFieldElement.Fp(gmp, ECConstants.TWO);
        FOUR = new ECFieldElement.Fp(gmp, ECConstants.FOUR);
        THREE = new ECFieldElement.Fp(gmp, ECConstants.THREE);
        EIGHT = new ECFieldElement.Fp(gmp, BigInteger.valueOf(8));

        A = new ECFieldElement.Fp(gmp, gma);
    }

    public static byte[] getZA(byte[]IDa, byte[] Pa) {
        // Sized for the 2-byte ENTL, the ID, and six 32-byte values (a, b, Gx, Gy, Px, Py): 2 +
        // len + 192.
        byte[] za = new byte[192+IDa.length+2];

        System.arraycopy(getENTLa(IDa), 0, za, 0, 2);
        System.arraycopy(IDa, 0, za, 2, IDa.length);
        int idx = 2 + IDa.length;

        // a and Gy have their top bit set, so toByteArray yields 33 bytes with a leading zero sign
        // byte, and the last 32 are copied; b and Gx fit in 32 bytes, so they are copied from
        // offset 0.
        byte[] a = gma.toByteArray();
        System.arraycopy(a, a.length - SM2_SIZE, za, idx, SM2_SIZE);
        idx += SM2_SIZE;

        byte[] b = gmb.toByteArray();
        System.arraycopy(b, 0, za, idx, SM2_SIZE);
        idx += SM2_SIZE;

        byte[] x2 = gmgx.toByteArray();
        System.arraycopy(x2, 0, za, idx, SM2_SIZE);
        idx += SM2_SIZE;

        // Skips the sign byte, as for a.
        byte[] y2 = gmgy.toByteArray();
        System.arraycopy(y2, y2.length - SM2_SIZE, za, idx, SM2_SIZE);
        idx += SM2_SIZE;

        // The key may come as raw X||Y, as 0x04||X||Y, or as a prefix byte followed by X; in each
        // case X and Y fill the last 64 bytes.
        if (Pa.length == 64) {
            System.arraycopy(Pa, 0, za, idx, Pa.length);
        } else if (Pa.length == 65){    //with 0x04 in head.
            System.arraycopy(Pa, 1, za, idx, 64);
        } else if (Pa.length == 33) {   //压缩
            System.arraycopy(Pa, 1, za, idx, 32);
            idx += 32;  int ypb = Pa[0];   //压缩标志 (02|03)

            // Recovers Y from X and the prefix; a short Y is right-aligned in its 32-byte slot, so
            // a 31-byte Y starts one byte in.
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(Pa, 1, 33));
            BigInteger Y = getY(x, ypb);
            byte[] yb = BigIntegers.asUnsignedByteArray(Y);
            System.arraycopy(yb, 0, za, idx + 32 - yb.length, yb.length);
        }

        // The SM3 digest of the whole block is the ZA value.
        return SM3.SM3Digest(za);
    }

    static private BigInteger getBeta(BigInteger x) {

        BigInteger alpha = null;
        BigInteger THREE = new BigInteger("3");
        BigInteger beta;

        BigInteger curvePrime_ = gmp;
        // t = x^3 + a x + b mod p, the value whose square root is Y.
        BigInteger t = x.modPow(THREE, curvePrime_).add(gma.multiply(x)).add(gmb).mod(curvePrime_);
        BigInteger []ept = curvePrime_.divideAndRemainder(new BigInteger("8"));
        // The root method is chosen by p mod 8; for gmp the remainder is 7, so the case 6/7 branch
        // runs, and any remainder outside 5, 6 and 7 returns the initial null.
        switch (ept[1].intValue()) {
            case 5:
                int i2 = t.modPow(ept[0].add(ept[0]).add(BigInteger.ONE),curvePrime_).intValue();
                if (i2 == -1) {
                    BigInteger _2t = t.add(t);
                    alpha = _2t.multiply(_2t.add(_2t).modPow(ept[0],curvePrime_));
                }
                else if (i2 == 1) {
                    alpha = t.modPow(ept[0].add(BigInteger.ONE), curvePrime_);
                } else {
                    return null;
                }
                break;
            case 6:
            case 7:
                // (p + 1) / 4 = 2 * (p / 8) + 2 for p = 7 mod 8
                alpha = t.modPow(ept[0].add(ept[0]).add(ECConstants.TWO), curvePrime_);
                // Squaring the candidate back checks that t is a square; an x with no point on the
                // curve gives null here, and so also in getY and octect2point.
                beta = alpha.multiply(alpha).mod(curvePrime_);
                if (beta.compareTo(t) != 0) {   // Not a QuadRatic Residue
                    return null;
                }
                break;
            default:
                break;
        }
        return alpha;
    }

    static BigInteger getY (BigInteger x, int ypb){

        // Null means x has no point on the curve.
        BigInteger beta = getBeta(x);
        if (beta == null) { return null; }

        byte[] betaBytes = BigIntegers.asUnsignedByteArray(beta);
        // Prefix 02 or 03 gives 0 or 1, which is compared with the low bit of beta; otherwise
        // p - beta is returned.
        if ( (betaBytes[betaBytes.length-1]&0x01)  == ypb - 2) {
            return beta;
        } else {
            // p - beta is the other root, with the opposite parity because p is odd.
            return gmp.add(beta.negate());
        }
    }

    public static byte[] point2octect(ECPoint p)
    {
        // Uncompressed form: 0x04, then X and Y each right-aligned in 32 bytes; a coordinate wider
        // than 32 bytes gives null.
        byte[] pb = new byte[65];
        pb[0] = 0x04;
        byte[] xp=  BigIntegers.asUnsignedByteArray(p.getX().toBigInteger());
        if (xp.length > SM2_SIZE)
            return null;
        // For example, a 31-byte X goes to offset 2, leaving pb[1] zero.
        System.arraycopy(xp, 0, pb, 1 + SM2_SIZE - xp.length, xp.length);

        byte[] yp=  BigIntegers.asUnsignedByteArray(p.getY().toBigInteger());
        if (yp.length > SM2_SIZE)
            return null;
        System.arraycopy(yp, 0, pb, 1 + 2*SM2_SIZE - yp.length, yp.length);
        return pb;

    }

    /**
     * Writes X and Y, each left-padded with zeros to 32 bytes; xp and yp need room for 32 bytes.
     */
    public static void point2octect(ECPoint p, byte[] xp, byte[] yp)
    {
        // X is taken from bytes 1..32 and Y from bytes 33..64 of the 65-byte form.
        byte[] pb = point2octect(p);
        System.arraycopy(pb, 1, xp, 0, SM2_SIZE);

        System.arraycopy(pb, 1 + SM2_SIZE, yp, 0, SM2_SIZE);
    }

    public static ECPoint octect2point(byte[] pb)
    {
        byte[] xp = new byte[SM2_SIZE];
        byte[] yp = new byte[SM2_SIZE];

        // Length picks the format: 33 is compressed, 64 is raw X||Y, 65 carries the 0x04 tag, and
        // any other length returns null.
        switch (pb.length) {
            case 33:
                System.arraycopy(pb, 1, xp, 0, SM2_SIZE);
                BigInteger x = new BigInteger(1, xp);
                // The prefix byte itself is passed as ypb, so only 02 or 03 select a parity in
                // getY.
                BigInteger y = getY(x, (int)pb[0]);
                if (y == null) { return null; }
                return gmec256.createPoint(x, y, false);
            case 64:
                System.arraycopy(pb, 0, xp, 0, SM2_SIZE);
                System.arraycopy(pb, SM2_SIZE, yp, 0, SM2_SIZE);
                break;
            case 65:
                if (pb[0] != 0x04) { return null; }

                System.arraycopy(pb, 1, xp, 0, SM2_SIZE);
                System.arraycopy(pb, 1 + SM2_SIZE, yp, 0, SM2_SIZE);
                break;
            default:
                return null;
        }

        return gmec256.createPoint(new BigInteger(1,xp), new BigInteger(1,yp), false);
    }

    static byte[] getENTLa(byte[] IDa) {
        byte[] ret = new byte[2];

        // Bit length of the ID, stored big-endian in two bytes; a 16-byte ID gives 128, written as
        // 0x00 0x80. Only the low 16 bits are kept.
        int len = 8 * IDa.length;
        ret[1] = (byte)(len & 0xff);
        ret[0] = (byte)((len>>8) & 0xff);

        return ret;
    }

    public static byte[] derEncode(BigInteger r, BigInteger s)
    {
        // r and s become a DER SEQUENCE of two INTEGERs; an IOException is printed and yields
        // null.
        try {
            DERInteger[] der_r = new DERInteger[2];
            der_r[0] = new DERInteger(r);
            der_r[1] = new DERInteger(s);

            DERSequence seq = new DERSequence(der_r);

            return  seq.getEncoded("DER");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static BigInteger[] derDecode(byte[] input)
    {
        try {
            // Expects a SEQUENCE whose first two elements are the INTEGERs r and s; only
            // IOException is caught and turned into null, so other failures, such as a wrong
            // element type, propagate.
            ASN1Sequence seq = (ASN1Sequence)ASN1Object.fromByteArray(input);

            BigInteger[] rs = new BigInteger[2];
            rs[0] = ((DERInteger)seq.getObjectAt(0)).getValue();
            rs[1] = ((DERInteger)seq.getObjectAt(1)).getValue();
            return rs;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 4-byte big-endian form of n; 1 gives 00 00 00 01, and a negative n gives its
     * two's-complement bytes.
     */
    public static byte[] I2OSP(int n) {
        byte[] ret = new byte[4];

        ret[0] = (byte)(n >>> 24); ret[1] = (byte)(n >>> 16);
        ret[2] = (byte)(n >>> 8);  ret[3] = (byte)(n);
        return ret;
    }
}
