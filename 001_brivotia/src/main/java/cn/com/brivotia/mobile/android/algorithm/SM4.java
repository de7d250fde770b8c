/*
 * SM4 encryption and decryption in CBC mode with PKCS#7 padding, both through one helper that
 * builds a fresh Bouncy Castle cipher for each call.
 */
package cn.com.brivotia.mobile.android.algorithm;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

/**
 * SM4 in CBC mode with PKCS#7 padding: 16-byte key and 16-byte IV.
 */
public class SM4 {

    public byte[] encryptCBC(byte[] data, byte[] key, byte[] iv) {
        return crypt(true, data, key, iv);
    }

    /**
     * @return the plain bytes, empty when the key is wrong or the data broken
     */
    public byte[] decryptCBC(byte[] data, byte[] key, byte[] iv) {
        return crypt(false, data, key, iv);
    }

    private static byte[] crypt(boolean encrypt, byte[] data, byte[] key, byte[] iv) {
        // A new cipher each call, so nothing is shared between calls or threads.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        // getOutputSize is an upper bound. Encrypting always adds padding: 20 bytes give 32, and
        // 16 bytes give 32. Decrypting gives at most the input length.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            // doFinal writes the last block and adds or strips the padding; len then holds the
            // true output length.
            len += cipher.doFinal(out, len);
        } catch (InvalidCipherTextException | DataLengthException e) {
            // Bad padding, or an input that is not a whole number of blocks, gives an empty array
            // instead of an exception.
            return new byte[0];
        }
        // Trims the buffer to the bytes actually written, which matters after padding is removed.
        return Arrays.copyOf(out, len);
    }
}
