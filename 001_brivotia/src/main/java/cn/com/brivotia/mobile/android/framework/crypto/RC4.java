/*
 * Produces a keystream one byte at a time from a key-derived 256-byte permutation and XORs it into
 * buffers in place, so the same call both encrypts and decrypts. State carries over between calls,
 * so pieces must be processed in their original order.
 */
package cn.com.brivotia.mobile.android.framework.crypto;

public final class RC4
{
	private final byte[] _s = new byte[256];
	private int _i;
	private int _j;

	public RC4(byte[] key) {
		int keyLen = key.length;
		for (int i = 0; i < 256; i++) {
			this._s[i] = (byte)i;
		}
		int j = 0;
		for (int ix = 0; ix < 256; ix++) {
			// Key bytes repeat cyclically over the 256 steps; an empty key makes ix % keyLen throw
			// ArithmeticException.
			j = (j + key[(ix % keyLen)] + this._s[ix]) & 0xFF;
			byte t = this._s[ix];
			this._s[ix] = this._s[j];
			this._s[j] = t;
		}
		this._i = 0;
		this._j = 0;
	}

	public static void main(String[] args)
	{
	}

	public byte output()
	{
		this._i = ((this._i + 1) & 0xFF);
		this._j = ((this._j + this._s[this._i]) & 0xFF);
		byte t = this._s[this._i];
		this._s[this._i] = this._s[this._j];
		this._s[this._j] = t;
		return this._s[((this._s[this._i] + this._s[this._j]) & 0xFF)];
	}

	public void encrypt(byte[] in)
	{
		for (int i = 0; i < in.length; i++)
			in[i] = (byte)(in[i] ^ output());
	}

	public void encrypt(byte[] in, int off, int len)
	{
		for (int i = off; i < off + len; i++)
			in[i] = (byte)(in[i] ^ output());
	}
}
