/*
 * Adapts the project's own SM2 for app use: a key pair comes back in a two-slot array, decryption
 * sizes the plaintext buffer from the ciphertext length, and encryption returns Base64, optionally
 * rewrapped as a DER SEQUENCE. All the cryptography runs in the parent class; this class only
 * slices and wraps bytes.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.util.Base64;
import android.util.SparseArray;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DERSequence;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * SM2 key pairs and encryption for the keys that protect OTP seeds and PC passwords in transit,
 * on the project's own SM2 (jce.oscca). Keys: private 32 bytes, public 04||X||Y (65 bytes).
 * Ciphertext without ASN.1: C1 (65) || C3 (32) || C2.
 */
public class SM2 extends cn.com.brivotia.jce.oscca.SM2 {

    /**
     * @param user the owner of the pair; it does not enter the key
     * @return 0: private key, 1: public key
     */
    public SparseArray<byte[]> genKeyPair(String user) {
        byte[] privateKey = new byte[32];
        byte[] publicKey = new byte[65];
        // The parent fills both arrays in place, so they are allocated at their fixed sizes first.
        genKeyPair(privateKey, publicKey);
        SparseArray<byte[]> pair = new SparseArray<>(2);
        pair.put(0, privateKey);
        pair.put(1, publicKey);
        return pair;
    }

    public byte[] decryptWithoutASN(byte[] cipher, byte[] privateKey) throws IOException {
        // 97 = 65 bytes of C1 + 32 bytes of C3, so the rest is C2, as long as the plaintext.
        // Example: 113 bytes give 16. max keeps a short input from producing a negative size.
        byte[] plain = new byte[Math.max(cipher.length - 97, 0)];
        // The parent signals failure with false, which becomes an IOException.
        if (!decrypt(cipher, privateKey, plain)) {
            throw new IOException("SM2 decryption failed");
        }
        return plain;
    }

    /**
     * @return Base64 of the ciphertext; with asn1, of the GM/T 0009 SEQUENCE {x, y, hash, cipher}
     */
    public String encode(byte[] publicKey, byte[] plain, boolean asn1) throws IOException {
        byte[] cipher = encrypt(plain, publicKey);
        if (asn1) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            // Bytes 1 to 32 hold X, after the 04 prefix, and 33 to 64 hold Y; signum 1 keeps them
            // positive, so DER adds a 00 octet when the top bit is set.
            v.add(new DERInteger(new BigInteger(1, Arrays.copyOfRange(cipher, 1, 33))));
            v.add(new DERInteger(new BigInteger(1, Arrays.copyOfRange(cipher, 33, 65))));
            // Bytes 65 to 96 are C3 and everything after 97 is C2, taken in the order C1, C3, C2.
            v.add(new DEROctetString(Arrays.copyOfRange(cipher, 65, 97)));
            v.add(new DEROctetString(Arrays.copyOfRange(cipher, 97, cipher.length)));
            cipher = new DERSequence(v).getEncoded();
        }
        // NO_WRAP leaves out line breaks, so the string is one line.
        return Base64.encodeToString(cipher, Base64.NO_WRAP);
    }
}
