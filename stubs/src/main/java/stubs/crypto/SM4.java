/*
 * Stand-in crypto shared by the native stand-ins and the stand-in server (what the SDK's native
 * library and server compute): SM4-CBC with PKCS#7 padding, over Bouncy Castle.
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

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        return cbc(true, key, iv, data);
    }

    /** @throws IllegalArgumentException when the padding is wrong (wrong key or data) */
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
        return cbc(false, key, iv, data);
    }

    private static byte[] cbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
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
