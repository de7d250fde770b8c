/*
 * encode builds its String from the encoder's ASCII output with the platform charset, and both
 * decode overloads pass straight through.
 */
package cn.com.brivotia.util;

/**
 * Base64 text on one line (no line breaks), over util.encoders.Base64.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return new String(cn.com.brivotia.util.encoders.Base64.encode(data));
    }

    public static byte[] decode(byte[] data) {
        return cn.com.brivotia.util.encoders.Base64.decode(data);
    }

    public static byte[] decode(String data) {
        return cn.com.brivotia.util.encoders.Base64.decode(data);
    }
}
