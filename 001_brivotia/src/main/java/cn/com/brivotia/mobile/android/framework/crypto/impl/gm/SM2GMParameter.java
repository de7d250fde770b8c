/*
 * Re-exports the SM2 curve order and base point that the gm SM2Util inherits from
 * jce.oscca.SM2Util.
 */
package cn.com.brivotia.mobile.android.framework.crypto.impl.gm;

import cn.com.brivotia.math.ec.ECPoint;

import java.math.BigInteger;

/**
 * The SM2 curve's order n and base point G, as jce.oscca.SM2Util holds them.
 */
public class SM2GMParameter {

	public static final BigInteger gmn = SM2Util.gmn;

	public static final ECPoint gmg = SM2Util.gmg;
}
