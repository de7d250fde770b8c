package cn.com.brivotia.jce.oscca;

import java.math.BigInteger;

/**
 * Scalar multiplication of a JPECPoint.
 */
interface JPECMultiplier
{
    /**
     * @return k * p; preCompInfo is what an earlier multiplication left on p, or null
     */
    JPECPoint multiply(JPECPoint p, BigInteger k, JPPreCompInfo preCompInfo);
}
