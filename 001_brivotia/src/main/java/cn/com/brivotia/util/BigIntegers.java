package cn.com.brivotia.util;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * BigInteger utilities.
 */
public final class BigIntegers {
    /**
     * Return the passed in value as an unsigned byte array.
     * 
     * @param value value to be converted.
     * @return a byte array without a leading zero byte if present in the signed encoding.
     */
    public static byte[] asUnsignedByteArray(BigInteger value) {
        byte[] bytes;
        // The signed encoding adds a leading zero when the top bit is set: 255 gives {0x00, 0xFF},
        // returned as {0xFF}; zero gives an empty array.
        if ((bytes = value.toByteArray())[0] == 0) {
            int length;
            byte[] tmp;
            System.arraycopy(bytes,
                             1,
                             tmp = new byte[(length = bytes.length - 1)],
                             0,
                             length);

            return tmp;
        }

        return bytes;
    }

    /**
     * Return a random BigInteger not less than min and not greater than max (called by the
     * relocated Bouncy Castle, e.g. its RSA blinding and DH/DSA key generators).
     *
     * @param min the least value that may be generated.
     * @param max the greatest value that may be generated.
     * @param random the source of randomness.
     * @return a random BigInteger value in the range [min,max].
     */
    public static BigInteger createRandomInRange(BigInteger min, BigInteger max, SecureRandom random) {
        int cmp = min.compareTo(max);
        if (cmp >= 0) {
            if (cmp > 0) {
                throw new IllegalArgumentException("'min' may not be greater than 'max'");
            }
            return min;
        }
        BigInteger range = max.subtract(min);
        BigInteger x;
        do {
            x = new BigInteger(range.bitLength(), random);
        } while (x.compareTo(range) > 0);
        return x.add(min);
    }
}
