/*
 * Adds whole-array update and digest overloads to Bouncy Castle's SM3 engine, each passing offset
 * zero to the inherited call.
 */
package cn.com.brivotia.mobile.android.framework.crypto.impl.gm;

/**
 * SM3 for the framework: Bouncy Castle's SM3Digest with the whole-array calls CipherUtil makes.
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {

	public void update(byte[] in) {
		update(in, 0, in.length);
	}

	/** Writes the 32-byte hash to out and resets. */
	public int digest(byte[] out) {
		return doFinal(out, 0);
	}
}
