/*
 * Stand-in crypto shared by the native stand-ins and the stand-in server (what the SDK's native
 * library and server compute): the "GUOMI" one-time password of DESIGN.md (GM/T 0021 style).
 */
package stubs.crypto;

import java.nio.ByteBuffer;

/**
 * Computes the time-step OTP in one call; a null challenge is hashed as no bytes.
 */
public final class OTP {

    private OTP() {
    }

    /**
     * S = SM3(K || T || Q), T = timeSec / step as 8 bytes big-endian, Q = the challenge bytes if
     * any; OD = the sum of S's eight 32-bit big-endian words mod 2^32; the OTP is OD mod 10^digits,
     * left-padded with zeros.
     */
    public static String guomi(byte[] key, long timeSec, int step, byte[] challenge, int digits) {
        byte[] t = ByteBuffer.allocate(8).putLong(timeSec / step).array();
        ByteBuffer s = ByteBuffer.wrap(SM3.digest(key, t, challenge == null ? new byte[0] : challenge));
        long od = 0;
        for (int i = 0; i < 8; i++) od += s.getInt() & 0xffffffffL;
        od &= 0xffffffffL;
        long mod = 1;
        for (int i = 0; i < digits; i++) mod *= 10;
        StringBuilder otp = new StringBuilder(Long.toString(od % mod));
        while (otp.length() < digits) otp.insert(0, '0');
        return otp.toString();
    }
}
