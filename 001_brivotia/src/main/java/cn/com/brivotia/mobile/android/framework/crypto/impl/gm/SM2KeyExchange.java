/*
 * Derives a shared session key for two parties on the elliptic-curve group whose order and base
 * point come from SM2GMParameter. genKeyPair draws a random scalar and multiplies the base point
 * by it, writing the scalar and a 65-byte encoded point into caller buffers. genSessionKeyClient
 * and genSessionKeyServer each combine their own private scalars with the peer's points into one
 * curve point. They then feed its coordinates and the two identity hashes from getZA through
 * SM2Util.kdf. Every method relies on the static fields set in the static block, which class
 * loading runs first.
 */
package cn.com.brivotia.mobile.android.framework.crypto.impl.gm;

import cn.com.brivotia.math.ec.ECPoint;
import cn.com.brivotia.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

public class SM2KeyExchange {
    private static final int SM2_SIZE = 32;
    private static int nBitLength;
    /**
     * 2^127. twoToW - 1 masks an x-coordinate to its low 127 bits, and adding twoToW back sets bit
     * 127. This gives the reduced value used as the weight in both derivations.
     */
    private static final BigInteger twoToW;
    private static final BigInteger cofactor;

    private static SecureRandom random;
    private static final BigInteger order;

    private static final ECPoint basePoint;

    /**
     * Prefers the SHA1PRNG algorithm and falls back to the default SecureRandom when getInstance
     * throws, so the result is never null.
     */
    public static SecureRandom getSecureRandom() {
        SecureRandom secureRandom;
        try {
            secureRandom = SecureRandom.getInstance("SHA1PRNG");

        } catch (Exception e) {
            secureRandom = new SecureRandom();
        }
        return secureRandom;
    }

    public static void genKeyPair(ECPoint key, BigInteger nn) {
        BigInteger bigInteger;
        do {
            // Takes nBitLength random bits and reduces them mod order. The loop rejects zero, so
            // the scalar lies in 1..order-1.
            bigInteger = new BigInteger(nBitLength, random).mod(order);
        } while (bigInteger.compareTo(BigInteger.ZERO) <= 0);
        basePoint.multiply(bigInteger);
    }

    public static void genKeyPair(byte[] privateKey, byte[] publicKey) {
        BigInteger bigInteger;
        do {
            bigInteger = new BigInteger(nBitLength, random).mod(order);
        } while (bigInteger.compareTo(BigInteger.ZERO) <= 0);
        ECPoint ecPoint = basePoint.multiply(bigInteger);
        // Unsigned bytes carry no leading zeros, so data may be shorter than privateKey.
        // privateKey must be at least data.length long or arraycopy throws.
        byte data[] = BigIntegers.asUnsignedByteArray(bigInteger);
        // right-align so that leading zero bytes are kept
        System.arraycopy(data, 0, privateKey, privateKey.length - data.length, data.length);

        // Exactly 65 bytes are copied, so publicKey needs room for 65.
        System.arraycopy(SM2Util.point2octect(ecPoint), 0, publicKey, 0, 65);
    }


    public static byte[] genSessionKeyClient(byte[] ra, byte[] pa, byte[] rb, byte[] pb, byte[] ras, byte[] da, byte[] ida, byte[] idb, int sessionKeyLength) {
        byte[] iRA = new byte[SM2_SIZE];
        byte[] iRB = new byte[SM2_SIZE];
        // Skips the first byte of the 65-byte encoding and reads bytes 1..32 as rb's x-coordinate.
        // iRA is only scratch here and is later overwritten with the shared point's x.
        System.arraycopy(rb, 1, iRA, 0, SM2_SIZE);
        BigInteger X2 = new BigInteger(1, iRA);
        // Example: if the low 127 bits of X2 equal 5, wpb = 2^127 + 5, whatever the higher bits
        // are.
        BigInteger wpb = twoToW.add(X2.and(twoToW.add(BigInteger.ONE.negate())));
        // t = (da + wpb·ras) mod order, times the cofactor, which is one here.
        BigInteger tb = new BigInteger(1, da).add(wpb.multiply(new BigInteger(1, ras))).mod(order).multiply(cofactor);
        ECPoint ECra = SM2Util.octect2point(ra);
        BigInteger X1 = ECra.getX().toBigInteger();
        BigInteger wpa = twoToW.add(X1.and(twoToW.add(BigInteger.ONE.negate())));
        // Computes t·(pa + wpa·ra).
        ECPoint finalP = SM2Util.octect2point(pa).multiply(tb).add(ECra.multiply(wpa.multiply(tb)));
        // The point at infinity yields no key, and the caller gets null.
        if (finalP.isInfinity()) {
            return null;
        }

        byte[] za = SM2Util.getZA(ida, pa);
        byte[] zb = SM2Util.getZA(idb, pb);
        // Layout is 32 bytes x, 32 bytes y, then za, then zb. Both sides must use the same order
        // and identities or their keys differ.
        byte[] tmp = new byte[za.length + 64 + zb.length];
        SM2Util.point2octect(finalP, iRA, iRB);
        System.arraycopy(iRA, 0, tmp, 0, SM2_SIZE);
        System.arraycopy(iRB, 0, tmp, SM2_SIZE, SM2_SIZE);
        System.arraycopy(za, 0, tmp, 64, za.length);
        System.arraycopy(zb, 0, tmp, 64 + za.length, zb.length);
        byte[] key = new byte[sessionKeyLength];
        System.arraycopy(SM2Util.kdf(tmp, sessionKeyLength), 0, key, 0, sessionKeyLength);
        return key;
    }

    public static byte[] genSessionKeyServer(byte[] rbs, byte[] ra, byte[] db, byte[] rb, byte[] pa, byte[] pb, byte[] ida, byte[] idb, int sessionKeyLength) {


        ECPoint ECra = SM2Util.octect2point(ra);
        BigInteger X1 = ECra.getX().toBigInteger();
        BigInteger wpa = twoToW.add(X1.and(twoToW.add(BigInteger.ONE.negate())));
        // t = (wpa·rbs + db) mod order, times the cofactor.
        BigInteger ta = wpa.multiply(new BigInteger(1, rbs)).add(new BigInteger(1, db)).mod(order).multiply(cofactor);

        ECPoint ECrb = SM2Util.octect2point(rb);

        // An rb that decodes to null ends the derivation before its coordinates are read.
        if (ECrb == null) {
            return null;
        }
        BigInteger X2 = ECrb.getX().toBigInteger();
        BigInteger wpb = twoToW.add(X2.and(twoToW.add(BigInteger.ONE.negate())));
        ECPoint ECpb = SM2Util.octect2point(pb);
        // Computes t·(wpb·rb + pb).
        ECPoint finalP = ECrb.multiply(ta.multiply(wpb)).add(ECpb.multiply(ta));
        if (finalP.isInfinity()) {
            return null;
        }

        byte[] iRA = new byte[SM2_SIZE];
        byte[] iRB = new byte[SM2_SIZE];
        // Uses the same buffer layout and KDF as the client, so matching points and identities
        // give identical keys.
        SM2Util.point2octect(finalP, iRA, iRB);
        byte[] za = SM2Util.getZA(ida, pa);
        byte[] zb = SM2Util.getZA(idb, pb);
        byte[] tmp = new byte[za.length + 64 + zb.length];
        System.arraycopy(iRA, 0, tmp, 0, SM2_SIZE);
        System.arraycopy(iRB, 0, tmp, SM2_SIZE, SM2_SIZE);
        System.arraycopy(za, 0, tmp, 64, za.length);
        System.arraycopy(zb, 0, tmp, 64 + za.length, zb.length);

        byte[] key = new byte[sessionKeyLength];
        System.arraycopy(SM2Util.kdf(tmp, sessionKeyLength), 0, key, 0, sessionKeyLength);
        return key;
    }


    /**
     * Makes two long-term and two ephemeral key pairs and runs both derivations with the roles'
     * scalars and points crossed. Both points then equal the product of the two combined scalars
     * times the base point, and the 128 key bytes print side by side as key1=key2.
     */
    public static void main(String[] args) {
        byte[] da = new byte[32];
        byte[] db = new byte[32];
        byte[] ra = new byte[32];
        byte[] ras = new byte[65];

        byte[] pa = new byte[65];
        byte[] pb = new byte[65];

        genKeyPair(da, pa);
        genKeyPair(db, pb);

        genKeyPair(ra, ras);
        byte rbi[] = new byte[32];
        byte[] rbs = new byte[65];
        genKeyPair(rbi, rbs);

        byte ida[] = "USER-A@MAIL.EXAMPLE".getBytes();
        byte idb[] = "USER-B@MAIL.EXAMPLE".getBytes();
        int keyBytes = 128;

        byte[] key1 = genSessionKeyClient(ras, pa, rbs, pb, rbi, db, ida, idb, keyBytes);
        byte[] key2 = genSessionKeyServer(ra, ras, da, rbs, pa, pb, ida, idb, keyBytes);
        for (int i = 0; i < keyBytes; i++)
            System.out.println(String.format("%02X", key1[i]) + "=" + String.format("%02X", key2[i]));
    }

    static {
        twoToW = new BigInteger("80000000000000000000000000000000", 16);
        order = SM2GMParameter.gmn;
        basePoint = SM2GMParameter.gmg;
        cofactor = BigInteger.ONE;
        // One random instance serves every genKeyPair call. nBitLength follows order, so sampled
        // values span its full bit length.
        random = getSecureRandom();
        nBitLength = order.bitLength();
    }
}
