/*
 * Multiplies a point by a non-negative scalar using a width-w non-adjacent form. windowNaf
 * rewrites k as signed odd digits with zeros between them, and multiply picks the width from k's
 * bit length. It builds or reuses a table of odd multiples P, 3P, 5P and so on, then walks the
 * digits from the top, doubling and adding or subtracting table entries. The table and 2P are
 * stored back on the point for later calls.
 */
package cn.com.brivotia.jce.oscca;

import java.math.BigInteger;

public class JPWNafMultiplier implements JPECMultiplier
{
	public byte[] windowNaf(
		byte		width,
		BigInteger	k)
	{
		// The window NAF is at most 1 element longer than the binary NAF (BNAF)
		// allocate the maximum possible array for now
		byte[] wnaf = new byte[k.bitLength() + 1];

		// Each nonzero digit is k mod 2^width, mapped into (-2^(width-1), 2^(width-1));
		// subtracting it leaves k divisible by 2^width, so the next width-1 digits are zero.
		short   shift = (short) (0x1 << width);
		byte    digit = 0;
		BigInteger bigIntMod = BigInteger.valueOf(shift);

		int      lim = 0;
		int i = 0;
		for (;;)
		{
			if (k.signum() <= 0)
			{
				break;
			}

			{
				if (k.testBit(0))
				{
					BigInteger remainder = k.mod(bigIntMod);
					if (remainder.testBit(width-1))
					{
						digit = (byte) (remainder.intValue() - shift);
					}
					else
					{
						digit = (byte) remainder.intValue();
					}
					k = k.subtract(BigInteger.valueOf(digit));
					// lim is the last nonzero index, so the array is cut there. Example with width
					// 2 and k = 7: 7 mod 4 = 3 has bit 1 set, so the digit is -1 and k becomes 8;
					// the digits are [-1, 0, 0, 1], which is 8 - 1.
					lim = i;
				}
				else
				{
					digit = 0;
				}

			}

			wnaf[i] = digit;
			k = k.shiftRight(1);
			i++;
		}

		// Reduce the WNAF array to its actual length
		byte[] tmpBF = new byte[lim + 1];
		System.arraycopy(wnaf, 0, tmpBF, 0, tmpBF.length);
		return tmpBF;
	}

	public JPECPoint multiply(
			final JPECPoint p,
			final BigInteger k,
			final JPPreCompInfo preCompInfo)
	{
		JPWNafPreCompInfo wnafPreCompInfo = (preCompInfo != null && preCompInfo instanceof JPWNafPreCompInfo) ? (JPWNafPreCompInfo) preCompInfo
				: new JPWNafPreCompInfo();

		int bitLength = k.bitLength();

		// Wider windows mean fewer additions but a bigger table, so the width grows with the bit
		// length of k.
		int width;
		int T = 1;
		if (bitLength < 13)
		{
			width = 2;
			T = 1;
		} else if (bitLength < 41)
		{
			width = 3;
			T = 2;
		} else if (bitLength < 121)
		{
			width = 4;
			T = 4;
		} else if (bitLength < 337)
		{
			width = 5;
			T = 8;
		} else if (bitLength < 897)
		{
			width = 6;
			T = 16;
		} else if (bitLength < 2305)
		{
			width = 7;
			T = 32;
		} else
		{
			width = 8;
			T = 127;
		}

		JPECPoint[] preComp = wnafPreCompInfo.getPreComp();
		JPECPoint[] preCompP;
		JPECPoint twiceP = wnafPreCompInfo.getTwiceP();

		int preCompLen = 1;
		if (preComp == null)
		{
			preComp = new JPECPoint[1];
			preComp[0] = p;
		} else
		{
			preCompLen = preComp.length;
		}
		if (twiceP == null)
		{
			twiceP = p.twice();
		}

		// Entry i holds (2i+1)P, each made by adding 2P to the one before; a table cached from an
		// earlier call is extended only when it is shorter than T.
		if (preCompLen < T)
		{
			preCompP = new JPECPoint[T];
			System.arraycopy(preComp, 0, preCompP, 0, preCompLen);

			for (int i = preCompLen; i < T; i++)
			{
				preCompP[i] = twiceP.add(preCompP[i - 1]);
			}
		}
		else
		{
			preCompP = preComp;
		}

		byte[] wnaf = this.windowNaf((byte) width, k);
		int length = wnaf.length;
		JPECPoint q = p.getInfinity();
		for (int i = length - 1; i >= 0; i--)
		{
			q = q.twice();
			if (wnaf[i] != 0)
			{
				if (wnaf[i] > 0)
				{
					// A digit d is odd, so (|d|-1)/2 picks the entry equal to |d|P.
					q = q.add(preCompP[(wnaf[i] - 1) / 2]);
				}
				else
				{
					// q = q - P
					q = q.subtract(preCompP[(-wnaf[i] - 1) / 2]);
				}
			}
		}

		wnafPreCompInfo.setPreComp(preCompP);
		wnafPreCompInfo.setTwiceP(twiceP);
		p.setPreCompInfo(wnafPreCompInfo);
		return q;
	}

}
