/*
 * Stand-in crypto shared by the native stand-ins and the stand-in server (what the SDK's native
 * library and server compute): SM3 and its key derivation function, over Bouncy Castle.
 */
package stubs.crypto;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;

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

    /** The SM3 KDF of GM/T 0003 (SM3(z || counter), counter from 1): length bytes from z. */
    public static byte[] kdf(byte[] z, int length) {
        KDF2BytesGenerator g = new KDF2BytesGenerator(new SM3Digest());
        g.init(new KDFParameters(z, null));
        byte[] out = new byte[length];
        g.generateBytes(out, 0, length);
        return out;
    }
}
