/*
 * Computes a one-shot SM3 hash and keeps no fields, so one instance can serve any number of calls.
 */
package cn.com.brivotia.mobile.android.algorithm;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 hash (32-byte digest), used for the API check keys and the OTP of API check type 1.
 */
public class SM3 {

    /**
     * A new digest per call means no state is carried between calls or shared between threads.
     */
    public byte[] digest(byte[] data) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] out = new byte[sm3.getDigestSize()];
        sm3.doFinal(out, 0);
        return out;
    }
}
