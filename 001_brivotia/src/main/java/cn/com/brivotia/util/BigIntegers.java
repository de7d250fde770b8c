package cn.com.brivotia.util;

import java.math.BigInteger;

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
}
