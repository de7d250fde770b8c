package cn.com.brivotia.jce.oscca;

/**
 * Marker for the precomputed data a JPECMultiplier keeps on a point.
 */
interface JPPreCompInfo
{
}
