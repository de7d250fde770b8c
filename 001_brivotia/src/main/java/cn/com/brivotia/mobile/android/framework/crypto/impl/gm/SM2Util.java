/*
 * Subclasses jce.oscca.SM2Util so this package reaches its constants and methods under the same
 * name, and adds kdf as a direct call to SM2.kdf.
 */
package cn.com.brivotia.mobile.android.framework.crypto.impl.gm;

import cn.com.brivotia.jce.oscca.SM2;

/**
 * SM2 helpers of the key exchange: jce.oscca.SM2Util's curve, Z value and point coding, and the SM2
 * KDF of jce.oscca.SM2.
 */
public class SM2Util extends cn.com.brivotia.jce.oscca.SM2Util {

	/** klen bytes of SM3(z || ct) with a 32-bit big-endian counter ct from 1. */
	public static byte[] kdf(byte[] z, int klen) {
		return SM2.kdf(z, klen);
	}
}
