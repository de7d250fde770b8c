/*
 * Stand-in crypto shared by the native stand-ins and the stand-in server (what the SDK's native
 * library and server compute): SM4-CBC with PKCS#7 padding, over Bouncy Castle. Every user of it
 * keeps the key and IV together, as 32 bytes key || IV (e.g. an SM3 digest).
 */
package stubs.crypto;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public final class SM4 {

    private SM4() {
    }

    /** Encrypts under keyAndIv (32 bytes: key || IV). */
    public static byte[] encrypt(byte[] keyAndIv, byte[] data) {
        return cbc(true, keyAndIv, data);
    }

    /** @throws IllegalArgumentException when the padding is wrong (wrong key or data) */
    public static byte[] decrypt(byte[] keyAndIv, byte[] data) {
        return cbc(false, keyAndIv, data);
    }

    private static byte[] cbc(boolean encrypt, byte[] keyAndIv, byte[] data) {
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        c.init(encrypt, new ParametersWithIV(new KeyParameter(keyAndIv, 0, 16), keyAndIv, 16, 16));
        byte[] out = new byte[c.getOutputSize(data.length)];
        try {
            int n = c.processBytes(data, 0, data.length, out, 0);
            n += c.doFinal(out, n);
            return java.util.Arrays.copyOf(out, n);
        } catch (InvalidCipherTextException | org.bouncycastle.crypto.DataLengthException e) {
            throw new IllegalArgumentException("SM4: " + e.getMessage(), e);
        }
    }
}
