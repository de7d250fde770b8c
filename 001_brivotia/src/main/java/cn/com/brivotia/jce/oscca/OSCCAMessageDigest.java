/*
 * Hashes a message together with a signer identity and public key in the SM2 style. The static
 * block builds the fixed curve bytes a, b, gx and gy once. When an identity is given, each digest
 * first hashes the bit length of the identity, the identity, those curve bytes and the key
 * coordinates into a value Z, then hashes Z followed by the message. SM3Digest uses SM3 for both
 * steps. SHADigest uses a named JCA provider and, unless the algorithm name ends in 256, computes
 * Z with SHA256 instead.
 */
package cn.com.brivotia.jce.oscca;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class OSCCAMessageDigest {

    private static byte[] abGxGy = null;

    static {
        // The 32 bytes after the first toByteArray byte are kept for a and gy, which relies on
        // those arrays being 33 bytes with a leading sign byte; b and gx are copied at whatever
        // length toByteArray returns.
        byte[] a = SM2Util.gma.toByteArray();
        byte[] a_32 = new byte[32];
        System.arraycopy(a, 1, a_32, 0, 32);
        byte[] b = SM2Util.gmb.toByteArray();
        byte[] gx = SM2Util.gmgx.toByteArray();
        byte[] gy = SM2Util.gmgy.toByteArray();
        byte[] gy_32 = new byte[32];
        System.arraycopy(gy, 1, gy_32, 0, 32);
        abGxGy = new byte[a_32.length + b.length + gx.length + gy_32.length];
        System.arraycopy(a_32, 0, abGxGy, 0, 32);
        System.arraycopy(b, 0, abGxGy, a_32.length, b.length);
        System.arraycopy(gx, 0, abGxGy, a_32.length + b.length, gx.length);
        System.arraycopy(gy_32, 0, abGxGy, a_32.length + b.length + gx.length, gy_32.length);
    }

    /**
     * SM3杂凑算法
     *
     * @param puid 籍别符
     * @param x    公钥坐标
     * @param y    公钥坐标
     * @param M    待杂凑数据
     * @return 杂凑结果
     */
    public static byte[] SM3Digest(byte[] puid, byte[] x, byte[] y, byte[] M) {
        // With no identity the message is hashed alone, and x and y are not read.
        if (puid == null) {
            return SM3.SM3Digest(M);
        }
        byte[] digestM = connect(puid, x, y); // 拼接待杂凑数据
        byte[] digestResult = SM3.SM3Digest(digestM);
        digestResult = connect(digestResult, M);
        return SM3.SM3Digest(digestResult);
    }

    /**
     * @param algorithm 杂凑算法名称
     * @param puid 籍别符
     * @param x    公钥坐标
     * @param y    公钥坐标
     * @param M    待杂凑数据
     * @return 杂凑结果
     */
    public static byte[] SHADigest(String algorithm, byte[] puid, byte[] x, byte[] y, byte[] M) throws NoSuchAlgorithmException, NoSuchProviderException {
        // getInstance throws NoSuchProviderException when that provider is not registered and
        // NoSuchAlgorithmException when it lacks the name.
        MessageDigest md = MessageDigest.getInstance(algorithm, "INFOSEC"); // 根据算法生成MessageDigest对象
        if (puid == null) {
            return md.digest(M);
        }
        byte[] digestM = connect(puid, x, y); // 拼接待杂凑数据
        byte[] digestResult;
        if (algorithm.endsWith("256")) {
            digestResult = md.digest(digestM);
        } else {
            // Z comes from SHA256 here, but the final hash below still uses the requested
            // algorithm.
            MessageDigest sha256 = MessageDigest.getInstance("SHA256", "INFOSEC");
            digestResult = sha256.digest(digestM);
        }
        byte[] toDigest = connect(digestResult, M);
        return md.digest(toDigest); // 生成第二次杂凑结果
    }

    private static byte[] connect(byte[] Z, byte[] M) {
        byte[] toDigest = new byte[Z.length + M.length];
        System.arraycopy(Z, 0, toDigest, 0, Z.length);
        System.arraycopy(M, 0, toDigest, Z.length, M.length);
        return toDigest;
    }

    private static byte[] connect(byte[] puid, byte[] x, byte[] y) {
        // The first two bytes hold the identity's length in bits, big-endian. Example: a 16-byte
        // identity gives 128, so 0x00 0x80; only the low 16 bits are kept, so an identity of 8192
        // bytes or more wraps.
        byte[] puidlen = new byte[2];
        int puidLen = puid.length * 8;
        puidlen[0] = (byte) ((puidLen >> 8) & 0xff);
        puidlen[1] = (byte) ((puidLen) & 0xff);

        byte[] Z = new byte[2 + puid.length + abGxGy.length + x.length + y.length];

        int i = 0;
        System.arraycopy(puidlen, 0, Z, 0, puidlen.length);
        i += puidlen.length;
        System.arraycopy(puid, 0, Z, i, puid.length);
        i += puid.length;
        System.arraycopy(abGxGy, 0, Z, i, abGxGy.length);
        i += abGxGy.length;
        System.arraycopy(x, 0, Z, i, x.length);
        i += x.length;
        System.arraycopy(y, 0, Z, i, y.length);
        return Z;
    }

    public static void main(String[] args) {
        // Hashes a sample string with no identity and discards the result.
        OSCCAMessageDigest.SM3Digest(null, null, null, "11111111".getBytes());
    }
}
