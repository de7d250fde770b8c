/*
 * Thin wrapper over Bouncy Castle's SM3Digest: bytes go in through update and digest finishes the
 * hash, and SM3Digest builds a fresh instance for one-shot hashing.
 */
package cn.com.brivotia.jce.oscca;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 hash (GM/T 0004) over Bouncy Castle's SM3Digest. digest writes the 32-byte hash and resets
 * the state, so one instance serves several hashes in turn.
 */
public class SM3
{
    private final SM3Digest md = new SM3Digest();

    public void update(byte b)
    {
        md.update(b);
    }

    public void update(byte[] b)
    {
        // The whole array is hashed; there is no offset or length form.
        md.update(b, 0, b.length);
    }

    public void digest(byte[] out)
    {
        digest(out, 0);
    }

    public void digest(byte[] out, int off)
    {
        md.doFinal(out, off);
    }

    public static byte[] SM3Digest(byte[] data)
    {
        // 32 bytes is SM3's fixed digest size, the room digest needs from offset 0.
        byte[] out = new byte[32];
        SM3 sm3 = new SM3();
        sm3.update(data);
        sm3.digest(out);
        return out;
    }
}
