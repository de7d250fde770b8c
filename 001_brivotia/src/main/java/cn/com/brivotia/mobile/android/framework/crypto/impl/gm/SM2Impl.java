/*
 * Static pass-throughs to jce.oscca.SM2. Only decrypt adds work: it sizes the plaintext buffer and
 * turns a false result into null.
 */
package cn.com.brivotia.mobile.android.framework.crypto.impl.gm;

import cn.com.brivotia.jce.oscca.SM2;

/**
 * SM2 for the soft HSM, done by jce.oscca.SM2. Private keys are d (32 bytes), public keys
 * 04 || X || Y (65 bytes), signatures DER SEQUENCE {r, s}, ciphertexts C1 || C3 || C2.
 */
public class SM2Impl {

	public static void genKeyPair(byte[] d, byte[] pub) {
		SM2.getInstance().genKeyPair(d, pub);
	}

	/** Signs a ready e = SM3(Z || M). */
	public static byte[] signHash(byte[] e, byte[] d) {
		return SM2.signHash(e, d);
	}

	/** Verifies a DER signature over e. */
	public static boolean verifyHash(byte[] e, byte[] sig, byte[] pub) {
		return SM2.verifyHash(e, sig, pub);
	}

	public static byte[] encrypt(byte[] msg, byte[] pub) {
		return SM2.encrypt(msg, pub);
	}

	/** The plaintext, or null when ct doesn't decrypt under d. */
	public static byte[] decrypt(byte[] ct, byte[] d) {
		// In SM2, C1 is a 65-byte uncompressed point and C3 a 32-byte SM3 hash, so the plaintext
		// is ct.length − 97 bytes. Math.max stops a short ct from giving a negative size.
		byte[] msg = new byte[Math.max(0, ct.length - 97)];
		return SM2.decrypt(ct, d, msg) ? msg : null;
	}
}
