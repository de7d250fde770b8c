/*
 * Represents a point on the SM2 prime curve in Jacobian coordinates (x, y, z), where the affine
 * point is (x/z^2, y/z^3) and a point with all three coordinates null is the point at infinity.
 * The abstract class holds the coordinates, the conversion to an affine ECPoint used by equals,
 * hashCode and encoding, and scalar multiplication. Multiplication hands the point to a lazily
 * created wNAF multiplier, which stores a table of precomputed multiples back on the point for
 * later calls. The nested Fp class supplies addition, doubling, negation and encoding. Conversion
 * and infinity always use the fixed SM2 modulus and curve, not the curve field.
 */
package cn.com.brivotia.jce.oscca;

import cn.com.brivotia.asn1.x9.X9IntegerConverter;
import cn.com.brivotia.math.ec.ECCurve;
import cn.com.brivotia.math.ec.ECFieldElement;
import cn.com.brivotia.math.ec.ECPoint;

import java.math.BigInteger;

public abstract class JPECPoint
{

    /**
     * Shared by every point; getEncoded uses it for the coordinate byte length and for fixed-width
     * big-endian output.
     */
    private final static X9IntegerConverter converter = new X9IntegerConverter();

    /**
     * All of curve, x, y and z are null for the point at infinity.
     */
    ECCurve curve;
    ECFieldElement x;
    ECFieldElement y;
    ECFieldElement z;
    protected boolean withCompression;

    protected JPECPoint infinity = null;
    /**
     * Created on the first multiply by assertECMultiplier and then kept for this point.
     */
    protected JPECMultiplier multiplier = null;
    /**
     * Filled by the multiplier after a multiply and passed back to it on the next one, so the
     * table of odd multiples is built only once per point.
     */
    protected JPPreCompInfo preCompInfo = null;

    protected JPECPoint(ECCurve curve, ECFieldElement x, ECFieldElement y, ECFieldElement z)
    {
        this.curve = curve;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * An affine point becomes z = 1 over the SM2 modulus; the point at infinity becomes all nulls,
     * curve included.
     */
    public JPECPoint(ECPoint ecPoint)
    {
        if (ecPoint.isInfinity())
        {
            curve = null;
            x = null;
            y = null;
            z = null;
        }
        else
        {
            curve = ecPoint.getCurve();
            x = ecPoint.getX();
            y = ecPoint.getY();
            z = new ECFieldElement.Fp(SM2.gmp, BigInteger.ONE);
        }
    }

    public ECCurve getCurve()
    {
        return curve;
    }

    public ECFieldElement getX()
    {
        return x;
    }

    public ECFieldElement getY()
    {
        return y;
    }

    public ECFieldElement getZ()
    {
        return z;
    }

    public boolean isInfinity()
    {
        if (x == null && y == null && z == null)
        {
            return true;
        }
        return false;
    }

    /**
     * Builds from the fixed curve's infinity, which takes the all-null branch of the ECPoint
     * constructor, so the result is the same whatever this point's curve is.
     */
    public JPECPoint getInfinity()
    {
        return new Fp(SM2.gmec256.getInfinity());
    }

    public boolean isCompressed()
    {
        return withCompression;
    }

    public boolean equals(
        Object other)
    {
        if (other == this)
        {
            return true;
        }

        if (!(other instanceof JPECPoint))
        {
            return false;
        }

        JPECPoint o = (JPECPoint) other;

        if (isInfinity())
        {
            return o.isInfinity();
        }

        // Compares the affine values, so one point held with different Z is equal to itself.
        return toECPoint().equals(o.toECPoint());
    }

    public int hashCode()
    {
        if (isInfinity())
        {
            return 0;
        }

        // Uses the same affine values as equals, so equal points get equal hashes.
        return toECPoint().hashCode();
    }

    void setPreCompInfo(JPPreCompInfo preCompInfo)
    {
        this.preCompInfo = preCompInfo;
    }

    public abstract byte[] getEncoded();

    public abstract JPECPoint add(JPECPoint b);

    public abstract JPECPoint subtract(JPECPoint b);

    public abstract JPECPoint negate();

    public abstract JPECPoint twice();

    /**
     * Synchronized so that concurrent first calls on one point leave a single multiplier in place.
     */
    synchronized void assertECMultiplier()
    {
        if (this.multiplier == null)
        {
            this.multiplier = new JPWNafMultiplier();
        }
    }

    // Converts Jacobian coordinates (X, Y, Z) to affine (X/Z^2, Y/Z^3)
    ECPoint toECPoint()
    {
        BigInteger p = SM2.gmp;
        // modInverse throws ArithmeticException when z is 0 mod p. Example: x = 4, y = 8, z = 2
        // gives 1/z, then x/4 = 1 and y/8 = 1, so the affine point is (1, 1).
        BigInteger Z1 = z.toBigInteger().modInverse(p);
        BigInteger Z2 = Z1.multiply(Z1);
        BigInteger X1 = x.toBigInteger().multiply(Z2).mod(p);
        BigInteger Y1 = y.toBigInteger().multiply(Z1).multiply(Z2).mod(p);
        return SM2.gmec256.createPoint(X1, Y1, false);
    }



    /**
     * A negative k throws, infinity is returned as is, and k = 0 yields a new point at infinity;
     * every other case goes to the wNAF multiplier together with the cached precomputation.
     */
    public JPECPoint multiply(BigInteger k)
    {
        if (k.signum() < 0)
        {
            throw new IllegalArgumentException("The multiplicator cannot be negative");
        }
        if (this.isInfinity())
        {
            return this;
        }
        if (k.signum() == 0)
        {
            return getInfinity();
        }

        assertECMultiplier();

        return multiplier.multiply(this, k, preCompInfo);
    }

    public static class Fp extends JPECPoint
    {

        public Fp(ECCurve curve, ECFieldElement x, ECFieldElement y, ECFieldElement z)
        {
            this(curve, x, y, z, false);
        }

        /**
         * Takes an affine point by using 1 as z.
         */
        public Fp(ECCurve curve, ECFieldElement x, ECFieldElement y)
        {
            this(curve, x, y, SM2Constants.ONE, false);
        }

        public Fp(ECPoint ecPoint) {
            super(ecPoint);
        }

        /**
         * Only a mismatch between x and y is rejected; z is not checked here.
         */
        public Fp(ECCurve curve, ECFieldElement x, ECFieldElement y, ECFieldElement z, boolean withCompression) {
            super(curve, x, y, z);
            if ((x == null && y != null) || (x != null && y == null))
            {
                throw new IllegalArgumentException("Exactly one of the field elements is null");
            }
            this.withCompression = withCompression;
        }

        public byte[] getEncoded()
        {
            // Infinity encodes as a single zero byte.
            if (this.isInfinity())
            {
                return new byte[1];
            }

            // Encoding works on affine values, so one point held with different z encodes the
            // same; the prefix is 2 for even y and 3 for odd y, as in the usual compressed form.
            ECPoint temp = toECPoint();
            int qLen = converter.getByteLength(temp.getX());
            int PC = 0;
            BigInteger bb = temp.getY().toBigInteger();
            if (bb.testBit(0))
            {
                PC = 3;
            }
            else
            {
                PC = 2;
            }
            if (withCompression)
            {
                byte[] PO = converter.integerToBytes(temp.getX()
                    .toBigInteger(), qLen);

                byte[] rv = new byte[1 + PO.length];
                rv[0] = (byte) PC;
                System.arraycopy(PO, 0, rv, 1, PO.length);
                return rv;
            }

            // Uncompressed form is 0x04 then x then y, each left-padded to qLen bytes; for a
            // 256-bit field that is 1 + 32 + 32 = 65 bytes, and the compressed form is 33.
            byte[] X = converter.integerToBytes(temp.getX().toBigInteger(), qLen);
            byte[] Y = converter.integerToBytes(temp.getY().toBigInteger(), qLen);

            byte[] PO = new byte[1 + X.length + Y.length];

            PO[0] = 0x04;
            System.arraycopy(X, 0, PO, 1, X.length);
            System.arraycopy(Y, 0, PO, X.length + 1, Y.length);

            return PO;
        }

        public JPECPoint add(JPECPoint b)
        {
            if (this.isInfinity())
            {
                return b;
            }
            if (b.isInfinity())
            {
                return this;
            }

            // U1 and U2 put both x values on the scale of z1^2 * z2^2, and S1 and S2 put both y
            // values on the scale of z1^3 * z2^3, so they can be compared and subtracted without
            // any inversion.
            ECFieldElement Z1Squared = z.square();
            ECFieldElement Z2Squared = b.getZ().square();

            ECFieldElement U1 = x.multiply(Z2Squared);
            ECFieldElement U2 = b.getX().multiply(Z1Squared);
            ECFieldElement S1 = y.multiply(Z2Squared);
            S1 = S1.multiply(b.getZ());

            ECFieldElement S2 = b.getY().multiply(Z1Squared);
            S2 = S2.multiply(z);

            // The general formula below needs H != 0. Equal x with equal y (on that common scale)
            // is a doubling; equal x with different y means the points are negatives of each other.
            if (U1.equals(U2))
            {
                if (S1.equals(S2))
                {
                    return twice();
                }
                return getInfinity();
            }
            ECFieldElement H = U1.subtract(U2);
            ECFieldElement R = S1.subtract(S2);

            ECFieldElement _2S = S1.add(S2);
            ECFieldElement _2U = U1.add(U2);

            // X3 = R^2 - (U1+U2)H^2, Y3 = (((U1+U2)H^2 - 2X3)R - (S1+S2)H^3) / 2, Z3 = z1 z2 H.
            ECFieldElement X = R.square().subtract(_2U.multiply(H.square()));
            ECFieldElement Y = _2U.multiply(H.square()).subtract(X).subtract(X).multiply(R).subtract(_2S.multiply(H.square()).multiply(H)).divide(SM2Constants.TWO);
            ECFieldElement Z = z.multiply(b.getZ()).multiply(H);

            return new JPECPoint.Fp(curve,X,Y,Z);
        }

        public JPECPoint twice()
        {
            if (this.isInfinity())
            {
                return this;
            }

            // 3 * x^2 + a * z^4
            ECFieldElement M = SM2Constants.THREE.multiply(x.square()).add(z.square().square().multiply(SM2Constants.A));
            // S = 4xy^2 and U = 8y^4; the result is X3 = M^2 - 2S, Y3 = M(S - X3) - U, Z3 = 2yz.
            ECFieldElement S = SM2Constants.FOUR.multiply(x).multiply(y.square());
            ECFieldElement U = SM2Constants.EIGHT.multiply(y.square().square());
            ECFieldElement W = M.square().subtract(SM2Constants.TWO.multiply(S));
            ECFieldElement H = S.subtract(W).multiply(M).subtract(U);
            ECFieldElement D = SM2Constants.TWO.multiply(y).multiply(z);
            return new JPECPoint.Fp(curve,W,H,D);
        }

        /**
         * Built as adding the negation, so it takes the same doubling and opposite-point branches
         * as add.
         */
        public JPECPoint subtract(JPECPoint b)
        {
            if (b.isInfinity())
            {
                return this;
            }

            return add(b.negate());
        }

        public JPECPoint negate()
        {
            if (this.isInfinity())
            {
                return this;
            }
            // In Jacobian form the negative keeps x and z and flips only y.
            return new JPECPoint.Fp(curve, x, y.negate(), z);
        }

        synchronized void assertECMultiplier()
        {
            if (this.multiplier == null)
            {
                this.multiplier = new JPWNafMultiplier();
            }
        }
    }


}
