/*
 * Builds the small field constants and the curve coefficient once, at class load, as elements mod
 * SM2.gmp, and the base point as a JPECPoint. Every user of the class shares these static finals
 * instead of creating new elements.
 */
package cn.com.brivotia.jce.oscca;

import cn.com.brivotia.math.ec.ECFieldElement;

import java.math.BigInteger;

/**
 * Field constants of the SM2 curve (mod SM2.gmp) and its base point G in Jacobian coordinates.
 */
class SM2Constants
{
    /**
     * Every constant shares the modulus SM2.gmp, so arithmetic between them stays in the same
     * field.
     */
    static final ECFieldElement ONE = new ECFieldElement.Fp(SM2.gmp, BigInteger.ONE);
    static final ECFieldElement TWO = new ECFieldElement.Fp(SM2.gmp, BigInteger.valueOf(2));
    static final ECFieldElement THREE = new ECFieldElement.Fp(SM2.gmp, BigInteger.valueOf(3));
    static final ECFieldElement FOUR = new ECFieldElement.Fp(SM2.gmp, BigInteger.valueOf(4));
    static final ECFieldElement EIGHT = new ECFieldElement.Fp(SM2.gmp, BigInteger.valueOf(8));
    // the curve coefficient a
    static final ECFieldElement A = new ECFieldElement.Fp(SM2.gmp, SM2.gma);

    /**
     * Built from SM2.gmg, so loading this class first loads SM2 and reads its base point.
     */
    static final JPECPoint jg = new JPECPoint.Fp(SM2.gmg);
}
