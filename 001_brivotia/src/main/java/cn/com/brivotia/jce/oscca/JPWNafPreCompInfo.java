/*
 * Plain holder for one point's cached multiples; both fields stay null until the setters are
 * called, and nothing checks their contents.
 */
package cn.com.brivotia.jce.oscca;

/**
 * What JPWNafMultiplier caches on a point: the odd multiples P, 3P, 5P, ... and 2P.
 */
class JPWNafPreCompInfo implements JPPreCompInfo
{
    private JPECPoint[] preComp = null;

    private JPECPoint twiceP = null;

    JPECPoint[] getPreComp()
    {
        return preComp;
    }

    void setPreComp(JPECPoint[] preComp)
    {
        // Keeps the caller's array itself, not a copy, so later changes to it show here.
        this.preComp = preComp;
    }

    JPECPoint getTwiceP()
    {
        return twiceP;
    }

    void setTwiceP(JPECPoint twiceP)
    {
        this.twiceP = twiceP;
    }
}
