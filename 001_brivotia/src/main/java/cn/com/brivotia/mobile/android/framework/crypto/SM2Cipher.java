/*
 * Holds an SM2 ciphertext as x, y, M and C and converts it to and from one flat array: 32 bytes
 * each of x, y and M, then a 4-byte length, then cLen bytes of C. parse and getEncode must agree
 * on the byte order of that length for a round trip to work.
 */
package cn.com.brivotia.mobile.android.framework.crypto;

public class SM2Cipher
{
	public byte[] x = new byte[32];
	public byte[] y = new byte[32];
	public byte[] M = new byte[32];

	public int cLen;
	public byte[] C = new byte[0];

	public static SM2Cipher parse(byte[] encode)
	{
		SM2Cipher result = new SM2Cipher();
		System.arraycopy(encode, 0, result.x, 0, result.x.length);
		System.arraycopy(encode, result.x.length, result.y, 0, result.y.length);
		System.arraycopy(encode, result.x.length + result.y.length, result.M, 0, result.M.length);

		byte[] ba = new byte[4];
		System.arraycopy(encode, result.x.length + result.y.length + result.M.length, ba, 0, ba.length);
		// The length is read low byte first, so bytes 10 00 00 00 give 16. A set high bit in the
		// last byte makes cLen negative, and the allocation on the next line then throws.
		result.cLen = ((ba[0] & 0xFF) + ((ba[1] & 0xFF) << 8) + ((ba[2] & 0xFF) << 16) + ((ba[3] & 0xFF) << 24));

		result.C = new byte[result.cLen];
		System.arraycopy(encode, result.x.length + result.y.length + result.M.length + 4, result.C, 0, result.cLen);
		return result;
	}

	public byte[] getEncode() {
		byte[] encode = new byte[this.x.length + this.y.length + this.M.length + 4 + this.cLen];
		System.arraycopy(this.x, 0, encode, 0, this.x.length);
		System.arraycopy(this.y, 0, encode, this.x.length, this.y.length);
		System.arraycopy(this.M, 0, encode, this.x.length + this.y.length, this.M.length);
		byte[] cLenByte = CipherUtil.intToBytes(this.cLen);
		System.arraycopy(cLenByte, 0, encode, this.x.length + this.y.length + this.M.length, cLenByte.length);
		System.arraycopy(this.C, 0, encode, this.x.length + this.y.length + this.M.length + cLenByte.length, this.cLen);
		return encode;
	}
}
