/*
 * Stand-in crypto shared by the native stand-ins and the stand-in server (what the SDK's native
 * library and server compute): SM3, over Bouncy Castle.
 */
package stubs.crypto;

import org.bouncycastle.crypto.digests.SM3Digest;

public final class SM3 {

    private SM3() {
    }

    /** SM3 of the parts joined. */
    public static byte[] digest(byte[]... parts) {
        SM3Digest d = new SM3Digest();
        for (byte[] p : parts) d.update(p, 0, p.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }
}
