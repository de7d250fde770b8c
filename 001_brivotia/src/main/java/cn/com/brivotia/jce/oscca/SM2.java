/*
 * Implements SM2 signing, verification, public-key encryption and key generation over one fixed
 * 256-bit prime curve, with SM3 as the hash. signData and verifyData first hash the id,
 * curveParams and the public point into a Z value. They then hash Z with the message and pass the
 * 32-byte result to signHash or verifyHash. encrypt and decrypt share kdf, which turns the shared
 * point's coordinates into a keystream, and both compute the same SM3 check value over x2, the
 * message and y2. Scalars and coordinates move as 32-byte big-endian arrays, and public keys may
 * carry a leading 0x04.
 */
package cn.com.brivotia.jce.oscca;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.math.ec.ECCurve;
import cn.com.brivotia.math.ec.ECPoint;
import cn.com.brivotia.util.BigIntegers;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.Security;

public class SM2 {

	/**
	 * Lazy holder: instance is built on the first getInstance call, and class initialization makes
	 * that creation happen once.
	 */
	static class SM2Holder {
		static SM2 instance = new SM2();
	}

	/**
	 * Byte length of one scalar or coordinate. Raw signatures and bare public keys are two of
	 * these, and 0x04-prefixed keys add one byte.
	 */
	final static int SM2_SIZE = 32;

	/**
	 * Field modulus of the curve: isOnCurve reduces modulo it and requires both coordinates to lie
	 * in [0, gmp).
	 */
	final static BigInteger gmp = new BigInteger(
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
			16);
	/**
	 * Coefficient a of y^2 = x^3 + a*x + b as isOnCurve evaluates it; gmb below is b.
	 */
	final static BigInteger gma = new BigInteger(
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
			16);
	final static BigInteger gmb = new BigInteger(
			"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
			16);
	/**
	 * Curve built from modulus, a and b; every point this class creates, including octect2point
	 * results, lies on it.
	 */
	final static ECCurve gmec256 = new ECCurve.Fp(gmp, gma, gmb);

	final static BigInteger gmgx = new BigInteger(
			"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
			16);
	final static BigInteger gmgy = new BigInteger(
			"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",
			16);
	/**
	 * Point created uncompressed; genKeyPair(byte[],byte[],byte[]) and multiplyPoint multiply from
	 * it.
	 */
	final static ECPoint gmg = gmec256.createPoint(gmgx, gmgy, false);
	/**
	 * Order used for all signature arithmetic: k and d are drawn below it, and r and s must fall
	 * in [1, gmn).
	 */
	final static BigInteger gmn = new BigInteger(
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
			16);

	/**
	 * Hashed in place of the two-byte bit length and id when signData or verifyData get a null id,
	 * so signer and verifier must agree on null versus an explicit id.
	 */
	final public static byte[] defaultIdAndLength = { 0x00, (byte) 0x80,
			(byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x35,
			(byte) 0x36, (byte) 0x37, (byte) 0x38, (byte) 0x31, (byte) 0x32,
			(byte) 0x33, (byte) 0x34, (byte) 0x35, (byte) 0x36, (byte) 0x37,
			(byte) 0x38 };

	// a || b || Gx || Gy, hashed into the user's Z value
	private final static byte[] curveParams = {
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe, 
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfc, 
			(byte) 0x28, (byte) 0xe9, (byte) 0xfa, (byte) 0x9e, 
			(byte) 0x9d, (byte) 0x9f, (byte) 0x5e, (byte) 0x34, 
			(byte) 0x4d, (byte) 0x5a, (byte) 0x9e, (byte) 0x4b, 
			(byte) 0xcf, (byte) 0x65, (byte) 0x09, (byte) 0xa7, 
			(byte) 0xf3, (byte) 0x97, (byte) 0x89, (byte) 0xf5, 
			(byte) 0x15, (byte) 0xab, (byte) 0x8f, (byte) 0x92, 
			(byte) 0xdd, (byte) 0xbc, (byte) 0xbd, (byte) 0x41, 
			(byte) 0x4d, (byte) 0x94, (byte) 0x0e, (byte) 0x93, 
			(byte) 0x32, (byte) 0xc4, (byte) 0xae, (byte) 0x2c, 
			(byte) 0x1f, (byte) 0x19, (byte) 0x81, (byte) 0x19, 
			(byte) 0x5f, (byte) 0x99, (byte) 0x04, (byte) 0x46, 
			(byte) 0x6a, (byte) 0x39, (byte) 0xc9, (byte) 0x94, 
			(byte) 0x8f, (byte) 0xe3, (byte) 0x0b, (byte) 0xbf, 
			(byte) 0xf2, (byte) 0x66, (byte) 0x0b, (byte) 0xe1, 
			(byte) 0x71, (byte) 0x5a, (byte) 0x45, (byte) 0x89, 
			(byte) 0x33, (byte) 0x4c, (byte) 0x74, (byte) 0xc7, 
			(byte) 0xbc, (byte) 0x37, (byte) 0x36, (byte) 0xa2, 
			(byte) 0xf4, (byte) 0xf6, (byte) 0x77, (byte) 0x9c, 
			(byte) 0x59, (byte) 0xbd, (byte) 0xce, (byte) 0xe3, 
			(byte) 0x6b, (byte) 0x69, (byte) 0x21, (byte) 0x53, 
			(byte) 0xd0, (byte) 0xa9, (byte) 0x87, (byte) 0x7c, 
			(byte) 0xc6, (byte) 0x2a, (byte) 0x47, (byte) 0x40, 
			(byte) 0x02, (byte) 0xdf, (byte) 0x32, (byte) 0xe5, 
			(byte) 0x21, (byte) 0x39, (byte) 0xf0, (byte) 0xa0, };

	/**
	 * Shared by signHash and both genKeyPair methods; encrypt creates its own instance instead.
	 */
	static private final SecureRandom random = getRandom();

	/**
	 * Prefers the SHA1PRNG algorithm and falls back to the default SecureRandom if it cannot be
	 * obtained, so the result is never null.
	 */
	static private SecureRandom getRandom() {
		SecureRandom rand = null;
		try {
			rand = SecureRandom.getInstance("SHA1PRNG");
		} catch (Exception e) {
			rand = new SecureRandom();
		}
		return rand;
	}

	public static SM2 getInstance() {
	  return SM2Holder.instance;
	}

	/**
	 * The range test runs before the equation, so a coordinate congruent to a valid one but
	 * outside [0, p) is refused. For example, x = p fails even though it reduces to 0.
	 */
	private static boolean isOnCurve(BigInteger x, BigInteger y) {
		if (x.signum() < 0 || x.compareTo(gmp) >= 0 || y.signum() < 0 || y.compareTo(gmp) >= 0)
			return false;
		BigInteger lhs = y.multiply(y).mod(gmp);
		BigInteger rhs = x.multiply(x).add(gma).multiply(x).add(gmb).mod(gmp);
		return lhs.equals(rhs);
	}

	private static ECPoint multiplyPoint(ECPoint p, BigInteger k) {
	  // Rebuilds p as a JPECPoint on the same curve, multiplies there and converts back, so
	  // callers keep working with ECPoint.
	  return (new JPECPoint.Fp(gmec256, p.getX(), p.getY())).multiply(k).toECPoint();
	}

	/**
	 * Returns null instead of throwing when the hash or key is not exactly 32 bytes, so callers
	 * must check for null. The key is read as an unsigned big-endian integer d.
	 */
	static public byte[] signHash(byte[] msg_hash, byte[] privkey) {
		if (msg_hash.length != SM2_SIZE || privkey.length != SM2_SIZE)
			return null;

		BigInteger e = new BigInteger(1, msg_hash);
		BigInteger k = null;
		BigInteger r = null;
		BigInteger s = null;

		BigInteger n = null;
		BigInteger d = null;
		// Each loop level retries with a fresh k. k must be in [1, n-1], r = x1 mod n must be
		// nonzero, e + r must not be exactly n, and the final s must be nonzero.
		do {
			do {
				do {
					do {
						do {
							int bitlen = gmn.bitLength();
							// Draws bitLength(n) random bits. Values of 0 or at least n are
							// discarded rather than reduced, so every accepted k lies in [1, n-1].
							k = new BigInteger(bitlen, random);
						} while (k.equals(BigInteger.ZERO));
					} while (k.compareTo(gmn) >= 0);

					ECPoint p = multiplyPoint(gmg, k);
					BigInteger x1 = p.getX().toBigInteger();
					n = gmn;
					r = x1.mod(n);
				} while (r.equals(BigInteger.ZERO));
			} while (e.add(r).compareTo(n) == 0);

			d = new BigInteger(1, privkey);
			// r = (e + x1) mod n
			r = e.add(r).mod(n);
			// s = (1 + d)^-1 * (k - r*d) mod n, and k - r*d may be negative before the final mod.
			// modInverse throws ArithmeticException when 1 + d shares a factor with n, as for d =
			// n - 1.
			BigInteger d1 = BigInteger.ONE.add(d);
			BigInteger d1Inverse = d1.modInverse(n);
			BigInteger rd = r.multiply(d).negate();
			BigInteger dk = k.add(rd);
			s = d1Inverse.multiply(dk).mod(n);
		} while (s.equals(BigInteger.ZERO));
		// r and s go in as minimal unsigned bytes, and xy2sign adds a sign byte where needed, so
		// the DER length varies.
		return xy2sign(BigIntegers.asUnsignedByteArray(r), BigIntegers.asUnsignedByteArray(s));
	}

	/**
	 * Computes k*P + l*Q in one pass. From the top bit down it doubles R, then adds P+Q, P or Q by
	 * the two bits. For k = 2 and l = 3: bit 1 adds Z, giving P+Q; bit 0 doubles to 2P+2Q and adds
	 * Q, giving 2P+3Q.
	 */
	private static ECPoint implShamirsTrick(JPECPoint P, BigInteger k,
			JPECPoint Q, BigInteger l) {
		// The longer scalar sets the bit count, so the shorter one contributes zero bits at the
		// top.
		int m = Math.max(k.bitLength(), l.bitLength());
		JPECPoint Z = P.add(Q);
		JPECPoint R = P.getInfinity();

		for (int i = m - 1; i >= 0; --i) {
			R = R.twice();

			if (k.testBit(i)) {
				if (l.testBit(i)) {
					R = R.add(Z);
				} else {
					R = R.add(P);
				}
			} else {
				if (l.testBit(i)) {
					R = R.add(Q);
				}
			}
		}

		return R.toECPoint();
	}

	/**
	 * Takes a 32-byte hash, a signature as DER or raw r||s (optionally 0x04-prefixed), and a 64-
	 * or 65-byte public key. Returns false for the lengths and ranges it checks.
	 */
	static public boolean verifyHash(byte[] msg_hash, byte[] signature,
			byte[] pubkey) {
		if (msg_hash.length != SM2_SIZE)
			return false;
		if (signature.length != 2 * SM2_SIZE && signature.length != 2 * SM2_SIZE + 1 && signature[0] != 0x30)
			return false;
		if (pubkey.length != 2 * SM2_SIZE && pubkey.length != 2 * SM2_SIZE + 1)
			return false;

		BigInteger e = new BigInteger(1, msg_hash);
		BigInteger r = null;
		BigInteger s = null;

		// A leading 0x30 selects DER parsing unless the array is exactly 64 bytes. In that case it
		// is read as raw r||s whose r happens to start with 0x30.
		if (signature[0] == 0x30 && signature.length != 2 * SM2_SIZE) { // DER, shorter when r or s is short
			byte[] rr = new byte[SM2_SIZE];
			byte[] rs = new byte[SM2_SIZE];
			sign2xy(signature, rr, rs);
			r = new BigInteger(1, rr);
			s = new BigInteger(1, rs);
		} else {
			byte[] p = new byte[SM2_SIZE];
			int offset = 0;
			// A 65-byte raw signature starting with 0x04 is read after that byte; any other raw
			// form is read from offset 0.
			if (signature[0] == (byte)0x04 && signature.length == 2 * SM2_SIZE + 1) {
				offset++;
			}
			System.arraycopy(signature, offset, p, 0, SM2_SIZE);
			r = new BigInteger(1, p);
			System.arraycopy(signature, offset + SM2_SIZE, p, 0, SM2_SIZE);
			s = new BigInteger(1, p);
		}
		if (r.compareTo(BigInteger.ONE) < 0 || r.compareTo(gmn) >= 0)
			return false;
		if (s.compareTo(BigInteger.ONE) < 0 || s.compareTo(gmn) >= 0)
			return false;

		// t = (r + s) mod n. The check recomputes x1 from s times SM2Constants.jg plus t times the
		// public point, and accepts when (e + x1) mod n equals r.
		BigInteger t = r.add(s);
		BigInteger n = gmn;
		t = t.mod(n);

		// octect2point returns null for a 65-byte key without the 0x04 prefix, or for any length
		// other than 64 or 65.
		ECPoint p = octect2point(pubkey);
		ECPoint p1 = implShamirsTrick(SM2Constants.jg, s, new JPECPoint.Fp(p), t);
		BigInteger x1 = p1.getX().toBigInteger();
		BigInteger R = e.add(x1).mod(n);

		if (R.compareTo(r) == 0)
			return true;
		else
			return false;
	}

	/**
	 * Parses an uncompressed point. A 65-byte input must start with 0x04 and then takes the
	 * 64-byte path with offset 1; any other length returns null.
	 */
	public static ECPoint octect2point(byte[] pb) {
		int offset;
		byte[] x = new byte[SM2_SIZE];
		byte[] y = new byte[SM2_SIZE];
		offset = 0;
		switch (pb.length) {
		case 2 * SM2_SIZE + 1: {
			if (pb[0] != (byte) 0x04) {
				return null;
			}
			offset = 1;
		}
		// falls through
		case 2 * SM2_SIZE: {
			System.arraycopy(pb, offset, x, 0, SM2_SIZE);
			offset += SM2_SIZE;
			System.arraycopy(pb, offset, y, 0, SM2_SIZE);
			break;
		}

		default:
			return null;
		}

		return gmec256.createPoint(new BigInteger(1, x), new BigInteger(1, y),
				false);
	}

	/**
	 * Same parsing as octect2point(byte[]), but over pb starting at offset. len, not pb.length,
	 * selects the format, so pb may hold other data around the point.
	 */
	public static ECPoint octect2point(byte[] pb, int offset, int len) {
		int s_offset;
		byte[] x = new byte[SM2_SIZE];
		byte[] y = new byte[SM2_SIZE];
		s_offset = offset;
		switch (len) {
		case 2 * SM2_SIZE + 1: {
			if (pb[offset] != (byte) 0x04) {
				return null;
			}
			s_offset = offset + 1;
		}
		// falls through
		case 2 * SM2_SIZE: {
			System.arraycopy(pb, s_offset, x, 0, SM2_SIZE);
			s_offset += SM2_SIZE;
			System.arraycopy(pb, s_offset, y, 0, SM2_SIZE);
			break;
		}

		default:
			return null;
		}

		return gmec256.createPoint(new BigInteger(1, x), new BigInteger(1, y),
				false);
	}
	
	/**
	 * Assumes single-byte DER lengths: r's length sits at byte 3 with its value from byte 4, and
	 * s's tag, length and value follow. Each value is copied backwards from its last byte into a
	 * 32-byte slot, so a leading 00 of a 33-byte INTEGER drops off and shorter values get zero
	 * padding.
	 */
	public static void sign2xy(byte[] sign, byte[] xx, byte[] xy) {
		// r and s are minimal DER INTEGERs: up to 33 bytes with a leading 00, fewer for a small value
		int rsize = sign[3] & 0xff;
		// For rsize = 32, s's length byte sits at index 37 and its value starts at index 38.
		int start_RY = 4 + rsize + 2;
		int ssize = sign[start_RY - 1] & 0xff;
		int i = 0;
		for (i = 0; i < SM2_SIZE; i++) {
			xx[SM2_SIZE - 1 - i] = i < rsize ? sign[4 + rsize - 1 - i] : 0;
			xy[SM2_SIZE - 1 - i] = i < ssize ? sign[start_RY + ssize - 1 - i] : 0;
		}
	}

	// DER SEQUENCE { INTEGER r, INTEGER s }, each INTEGER minimal
	public static byte[] xy2sign(byte[] xx, byte[] xy) {
		// toByteArray adds a 00 byte when the top bit is set, so a full-size value becomes 32 or
		// 33 bytes and a small one fewer.
		byte[] r = new BigInteger(1, xx).toByteArray();
		byte[] s = new BigInteger(1, xy).toByteArray();
		byte[] sign = new byte[6 + r.length + s.length];
		sign[0] = 0x30;
		// Short-form length byte: even with two 33-byte integers the content is 70 bytes, below
		// 128.
		sign[1] = (byte) (4 + r.length + s.length);
		sign[2] = 0x02;
		sign[3] = (byte) r.length;
		System.arraycopy(r, 0, sign, 4, r.length);
		sign[4 + r.length] = 0x02;
		sign[5 + r.length] = (byte) s.length;
		System.arraycopy(s, 0, sign, 6 + r.length, s.length);
		return sign;
	}
	
	/**
	 * Z = SM3(ENTL || id || curveParams || Px || Py), then e = SM3(Z || message). The public point
	 * comes from the last 64 bytes of pubkey, so 64- and 65-byte keys both work. When pubkey is
	 * null, the point is recomputed from privkey.
	 */
	static public byte[] signData(byte[] id, byte[] message, byte[] privkey, byte[] pubkey) {
		SM3 sm3 = new SM3();
		
		if(id == null) {
			sm3.update(defaultIdAndLength);
		}
		else {
			// The bit length is written as two big-endian bytes. An id of 8192 bytes or more gives
			// 65536 bits or more and keeps only the low 16 bits.
			int idlen = id.length * 8; // ENTL: the length of the id in bits
			sm3.update((byte) (idlen >> 8));
			sm3.update((byte) (idlen & 0x0ff));
			sm3.update(id);
		}
		
		sm3.update(curveParams);
		
		if(pubkey == null) {
			BigInteger d = new BigInteger(1, privkey);
			// The public point is d times SM2Constants.jg. Each coordinate is left-padded to 32
			// bytes, matching the layout of a supplied key.
			ECPoint pubp = SM2Constants.jg.multiply(d).toECPoint();
			
			byte [] x = new byte[SM2_SIZE];
			byte [] xx = BigIntegers.asUnsignedByteArray(pubp.getX().toBigInteger());
			System.arraycopy(xx, 0, x, SM2_SIZE - xx.length, xx.length);
			sm3.update(x);
			
			byte [] y = new byte[SM2_SIZE];
			byte [] yx = BigIntegers.asUnsignedByteArray(pubp.getY().toBigInteger());
			System.arraycopy(yx, 0, y, SM2_SIZE - yx.length, yx.length);
			sm3.update(y);
		}
		else {
			// Copies the final 64 bytes of pubkey, which skips a 0x04 prefix when present.
			sm3.update(ByteBuffer.allocate(2*SM2_SIZE).put(pubkey, pubkey.length - 2*SM2_SIZE, 2*SM2_SIZE).array());
		}
		
		byte[] zhash = new byte[SM2_SIZE];
		sm3.digest(zhash);
		
		sm3 = new SM3();
		sm3.update(zhash);
		sm3.update(message);
		byte[] e = new byte[SM2_SIZE];
		sm3.digest(e);
		
		return signHash(e, privkey);
	}
	
	/**
	 * Default id, and the public key is recomputed from privkey.
	 */
	static public byte[] signData(byte[] message, byte[] privkey) {
		byte[] id = null;
		byte[] pubkey = null;
		return signData(id, message, privkey, pubkey);
	}

	static public byte[] signData(byte[] message, byte[] privkey, byte[] pubkey) {
		byte[] id = null;
		return signData(id, message, privkey, pubkey);
	}
	
	/**
	 * Must build Z exactly as signData does for the signature to match. Null message, signature or
	 * key returns false. A pubkey shorter than 64 bytes makes the copy throw before verifyHash
	 * checks lengths.
	 */
	static public boolean verifyData(byte[] id, byte[] msg, byte[] signature,
			byte[] pubkey) {
		if (msg == null || signature == null || pubkey == null)
			return false;

		SM3 sm3 = new SM3();
		
		if(id == null) {
			sm3.update(defaultIdAndLength);
		}
		else {
			int idlen = id.length * 8; // ENTL: the length of the id in bits
			sm3.update((byte) (idlen >> 8));
			sm3.update((byte) (idlen & 0x0ff));
			sm3.update(id);
		}
		
		sm3.update(curveParams);
		sm3.update(ByteBuffer.allocate(2*SM2_SIZE).put(pubkey, pubkey.length - 2*SM2_SIZE, 2*SM2_SIZE).array());
		byte[] zhash = new byte[SM2_SIZE];
		sm3.digest(zhash);
		
		sm3 = new SM3();
		sm3.update(zhash);
		sm3.update(msg);
		byte[] e = new byte[SM2_SIZE];
		sm3.digest(e);
		
		return verifyHash(e, signature, pubkey);
	}

	static public boolean verifyData(byte[] msg, byte[] signature,
			byte[] pubkey) {
		byte[] id = null;
		return verifyData(id, msg, signature, pubkey);
	}
	
	/**
	 * Counter-mode derivation: each block is SM3(sharedInfo || counter), with a 4-byte big-endian
	 * counter starting at 1. For keylen = 70 there are two full blocks (counters 1, 2), and
	 * counter 3 supplies bytes 64 to 69. A keylen below 1 returns null.
	 */
	static public byte[] kdf(byte[] sharedInfo, int keylen) {
		if (keylen < 1)
			return null;
		
		SM3 sm3 = new SM3();
		int digSize = 32;
		int m = keylen / digSize;
		int n = keylen % digSize;
		byte[] key = new byte[keylen];
		int i = 0;
		byte[] kz = new byte[digSize];
		byte[] btcount = null;
		int ct = 1;
		try {
			for(i = 0; i < m; i++) {
				btcount = ByteBuffer.allocate(4).putInt(ct++).array();
				sm3.update(sharedInfo);
				sm3.update(btcount);
				sm3.digest(key, i * digSize);
			}
		} catch (Exception e) {
			throw new RuntimeException("internal error");
		}

		if (n != 0) {
			btcount = ByteBuffer.allocate(4).putInt(ct++).array();
			sm3.update(sharedInfo);
			sm3.update(btcount);
			sm3.digest(kz);
			// After the loop i equals m, so the partial block lands right after the full ones.
			System.arraycopy(kz, 0, key, i * digSize, n);
		}

		return key;
	}
	
	// ciphertext layout: C1 (65) || C3 (32) || C2
	static public byte[] encrypt(byte[] msg, byte[] pubkey) {
		// Total length is msg.length + 97: a 65-byte C1, a 32-byte check value, then the XORed
		// message.
		byte[] ct = new byte[msg.length + 1 + 2 * SM2_SIZE + 32];
		int klen = msg.length;
		int bitlen = gmn.bitLength();
		byte[] kz = null;
		BigInteger k = null;
		ECPoint c1 = null;
		ECPoint c2 = null;
		SecureRandom rand;
		
		try {
			// Same algorithm choice and fallback as getRandom.
			rand = SecureRandom.getInstance("SHA1PRNG");
		} catch (Exception e) {
			rand = new SecureRandom();
		}
		do {
			do {
				// Here k is reduced mod n rather than redrawn, and only 0 is retried. A new k is
				// also drawn when k times the recipient point is infinity.
				k = new BigInteger(bitlen, rand);
				k = k.mod(gmn);
			} while (k.compareTo(BigInteger.ZERO) <= 0);

			// C1 is k times SM2Constants.jg. The shared point c2 is k times the recipient key,
			// which is reparsed on every attempt.
			c1 = SM2Constants.jg.multiply(k).toECPoint();
			ECPoint p = octect2point(pubkey);
			c2 = new JPECPoint.Fp(p).multiply(k).toECPoint();
			if (!c2.isInfinity())
				break;
		} while (true);

		byte[] c1x = BigIntegers.asUnsignedByteArray(c1.getX().toBigInteger());
		ct[0] = 0x04;
		// Coordinates are right-aligned in their 32-byte slots; leading bytes stay zero from array
		// creation.
		System.arraycopy(c1x, 0, ct, 1 + SM2_SIZE - c1x.length, c1x.length);
		byte[] c1y = BigIntegers.asUnsignedByteArray(c1.getY().toBigInteger());
		System.arraycopy(c1y, 0, ct, 1 + 2 * SM2_SIZE - c1y.length,
				c1y.length);
		
		byte[] c2p = new byte[1 + 2 * SM2_SIZE];
		c2p[0] = 0x04;
		byte[] c2x = BigIntegers.asUnsignedByteArray(c2.getX().toBigInteger());
		System.arraycopy(c2x, 0, c2p, 1 + SM2_SIZE - c2x.length, c2x.length);
		byte[] c2y = BigIntegers.asUnsignedByteArray(c2.getY().toBigInteger());
		System.arraycopy(c2y, 0, c2p, 1 + 2 * SM2_SIZE - c2y.length, c2y.length);
		// Keystream comes from x2||y2, the shared point without its prefix, one byte per message
		// byte.
		kz = kdf(ByteBuffer.allocate(2 * SM2_SIZE).put(c2p, 1, 2 * SM2_SIZE).array(), klen);
		for (int i = 0; i < klen; i++)
			ct[1 + 2 * SM2_SIZE + 32 + i] = (byte) (kz[i] ^ msg[i]);
		// Check value is SM3(x2 || msg || y2), written at offset 65, between C1 and the encrypted
		// message.
		SM3 sm3 = new SM3();
		sm3.update(ByteBuffer.allocate(SM2_SIZE).put(c2p, 1, SM2_SIZE).array());
		sm3.update(msg);
		sm3.update(ByteBuffer.allocate(SM2_SIZE).put(c2p, 1 + SM2_SIZE, SM2_SIZE).array());
		sm3.digest(ct, 1 + 2 * SM2_SIZE);

		return ct;
	}

	/**
	 * Returns false on a ciphertext under 98 bytes, a key that is not 32 bytes, a missing 0x04, an
	 * off-curve C1 or a check-value mismatch. msg is written only on success and needs at least
	 * ct.length - 97 bytes.
	 */
	static public boolean decrypt(byte[] ct, byte[] privkey, byte[] msg) {
		if (ct.length < 1 + 2 * SM2_SIZE + 32 + 1
				|| privkey.length != SM2_SIZE)
			return false;
		byte[] c2 = ByteBuffer.allocate(ct.length - (1 + 2 * SM2_SIZE + 32)).put(ct, 1 + 2 * SM2_SIZE + 32, ct.length - (1 + 2 * SM2_SIZE + 32)).array();
		byte[] c3 = ByteBuffer.allocate(32).put(ct, 1 + 2
				* SM2_SIZE, 32).array();
		byte[] c1b = ByteBuffer.allocate(1 + 2 * SM2_SIZE).put(ct, 0, 1 + 2 * SM2_SIZE).array();
		if (c1b[0] != (byte) 0x04)
			return false;
		BigInteger px = new BigInteger(1, ByteBuffer.allocate(SM2_SIZE).put(c1b, 1, SM2_SIZE).array());
		BigInteger py = new BigInteger(1, ByteBuffer.allocate(SM2_SIZE).put(c1b, 1 + SM2_SIZE, SM2_SIZE).array());
		// C1 must satisfy the curve equation, with coordinates in range, before the private key is
		// applied to it.
		if (!isOnCurve(px, py))
			return false;
		ECPoint tmp = octect2point(c1b);
		if (tmp == null)
			return false;
		// For a matching key pair, d times C1 equals the k times public key point from encrypt, so
		// kdf over it reproduces the keystream.
		ECPoint c1 = tmp.multiply(new BigInteger(1, privkey));
		byte[] c1x = BigIntegers.asUnsignedByteArray(c1.getX().toBigInteger());
		byte[] c1p = new byte[2 * SM2_SIZE];
		System.arraycopy(c1x, 0, c1p, SM2_SIZE - c1x.length, c1x.length);
		byte[] c1y = BigIntegers.asUnsignedByteArray(c1.getY().toBigInteger());
		System.arraycopy(c1y, 0, c1p, 2 * SM2_SIZE - c1y.length, c1y.length);
		
		byte[] kz = kdf(c1p, c2.length);

		byte[] plain = new byte[c2.length];
		for (int i = 0; i < c2.length; i++) {
			plain[i] = (byte) (c2[i] ^ kz[i]);
		}

		SM3 sm3 = new SM3();
		sm3.update(ByteBuffer.allocate(SM2_SIZE).put(c1p, 0, SM2_SIZE).array());
		sm3.update(plain);
		sm3.update(ByteBuffer.allocate(SM2_SIZE).put(c1p, SM2_SIZE, SM2_SIZE).array());
		byte[] c3_prime = new byte[32];
		sm3.digest(c3_prime);
		// Every byte of the recomputed check value must match, or nothing is copied to msg.
		for (int i = 0; i < 32; i++)
			if ((c3_prime[i]&0xff) != (c3[i]&0xff))
				return false;

		System.arraycopy(plain, 0, msg, 0, plain.length);
		return true;
	}
	
	/**
	 * Self-test: makes a key pair and times signHash and verifyHash. It also checks a fixed
	 * signature against a fixed key, then runs signData/verifyData with an id and an
	 * encrypt/decrypt round trip. Exceptions are printed, not rethrown.
	 */
	public static void main(String[] args) {
		try {
			Security.addProvider(new InfosecProvider());
			SM2 sm2 = SM2.getInstance();
			byte[] privkey = new byte[SM2_SIZE];
			byte[] pubkey = new byte[2*SM2_SIZE + 1];
			byte[] msg_hash = new byte[32];
			String msg = "This is string to sign";
			byte[] signature = new byte[6 + (1 + SM2_SIZE) * 2];
			boolean result = false;
			
			int rounds = 1;
			
			sm2.genKeyPair(privkey, pubkey);
			for (int i = 0; i < SM2_SIZE; i++) {
				msg_hash[i] = (byte) (privkey[i] ^ pubkey[i + 1]);
			}

			long startTime = System.currentTimeMillis();
			for( int i = 0; i < rounds; i++) {
				SM3 sm3 = new SM3();
				sm3.update(msg.getBytes());
				sm3.digest(msg_hash);
				signature = SM2.signHash(msg_hash, privkey);
			}
			long stopTime = System.currentTimeMillis();
			long elapsedTime = stopTime - startTime;
			// The division is done in double, so a run under 1 ms prints Infinity instead of
			// failing.
			System.out.println(rounds + " sm2sign operation(s) has elapsed " + elapsedTime + " ms\n" + " or " + 1000.*rounds/elapsedTime + " ops");
			
			startTime = System.currentTimeMillis();
			for( int i = 0; i < rounds; i++) {
				SM3 sm3 = new SM3();
				sm3.update(msg.getBytes());
				sm3.digest(msg_hash);
				result = SM2.verifyHash(msg_hash, signature, pubkey);
			}
			stopTime = System.currentTimeMillis();
			elapsedTime = stopTime - startTime;
			System.out.println(rounds + " sm2verify operation(s) has elapsed " + elapsedTime + " ms\n" + " or " + 1000.*rounds/elapsedTime + " ops");
			
			if (!result)
				System.out.println("SM2 Verification failed!");
			else
				System.out.println("SM2 verification is OK!");

			byte[] msgHash = { (byte)0xfb, (byte)0x39, (byte)0xa3, (byte)0xfb, (byte)0x4d, (byte)0xde,
				        (byte)0x5a, (byte)0xf4, (byte)0x03, (byte)0x44, (byte)0xb9, (byte)0xe1, (byte)0x7e,
				        (byte)0x8f, (byte)0xc8, (byte)0x30, (byte)0x85, (byte)0x72, (byte)0x0e, (byte)0xc2,
				        (byte)0xc7, (byte)0x61, (byte)0x57, (byte)0x79, (byte)0x51, (byte)0x53, (byte)0x22,
				        (byte)0xa1, (byte)0xb8, (byte)0xb8, (byte)0x1e, (byte)0x04 };
			
			byte[] vsignature = { (byte)0x30, (byte)0x45, (byte)0x02, (byte)0x20, (byte)0x7d,
				        (byte)0xce, (byte)0x4d, (byte)0x2d, (byte)0x74, (byte)0xa7, (byte)0x31,
				        (byte)0x1b, (byte)0x89, (byte)0x91, (byte)0xf1, (byte)0x0b, (byte)0x13,
				        (byte)0xd2, (byte)0xbb, (byte)0x1e, (byte)0xed, (byte)0xfb, (byte)0x17,
				        (byte)0xd8, (byte)0x40, (byte)0xb0, (byte)0x2f, (byte)0xa1, (byte)0x78,
				        (byte)0x53, (byte)0xd0, (byte)0x94, (byte)0x8c, (byte)0xf1, (byte)0x23,
				        (byte)0x31, (byte)0x02, (byte)0x21, (byte)0x00, (byte)0xb7, (byte)0x54,
				        (byte)0x8c, (byte)0xe1, (byte)0xb2, (byte)0x43, (byte)0x59, (byte)0x02,
				        (byte)0x1f, (byte)0x04, (byte)0x1c, (byte)0x79, (byte)0x23, (byte)0x19,
				        (byte)0x21, (byte)0xb5, (byte)0xf5, (byte)0x09, (byte)0xc7, (byte)0x5b,
				        (byte)0xd4, (byte)0xa1, (byte)0x94, (byte)0x90, (byte)0x9b,
				        (byte)0x5c, (byte)0x28, (byte)0xa7, (byte)0x94, (byte)0x2b, (byte)0xf6,
				        (byte)0x23 };
			
			byte[] vpubkey = { (byte)0x04, (byte)0xe9, (byte)0xc9, (byte)0xcb, (byte)0x7e, (byte)0x89,
				        (byte)0xc5, (byte)0x37, (byte)0xd5, (byte)0xc8, (byte)0x38, (byte)0x4e,
				        (byte)0x46, (byte)0x19, (byte)0x95, (byte)0xde, (byte)0x8c, (byte)0x22,
				        (byte)0x6d, (byte)0x2a, (byte)0x03, (byte)0x64, (byte)0x4a, (byte)0x5b,
				        (byte)0xcb, (byte)0xbf, (byte)0x45, (byte)0x9e, (byte)0xc7, (byte)0x09,
				        (byte)0xef, (byte)0x1b, (byte)0xbe, (byte)0x9e, (byte)0xba, (byte)0x53,
				        (byte)0x2d, (byte)0xb7, (byte)0xdc, (byte)0x42, (byte)0x81, (byte)0xb6,
				        (byte)0xb1, (byte)0xfa, (byte)0x6a, (byte)0xe3, (byte)0xe1,
				        (byte)0x70, (byte)0x95, (byte)0xb5, (byte)0x52, (byte)0x9a, (byte)0xcd,
				        (byte)0xbb, (byte)0x14, (byte)0x50, (byte)0x18, (byte)0x63, (byte)0xe2,
				        (byte)0x0f, (byte)0x1b, (byte)0x7c, (byte)0x8a, (byte)0x93, (byte)0x92 };
			
			result = SM2.verifyHash(msgHash, vsignature, vpubkey);
			if (!result)
				System.out.println("SM2 Vector Verification failed!");
			else
				System.out.println("SM2 Vector verification is OK!");
			
			msg = "Sample Cipher Lab is a Chinese company based in \u5317\u4eac."; 
			// pubkey null makes signData recompute the public point from privkey, while verifyData
			// reads the generated 65-byte key.
			signature = signData("sample user".getBytes(), msg.getBytes(), privkey, null);
			
			result = verifyData("sample user".getBytes(), msg.getBytes(), signature, pubkey);
			if (!result)
				System.out.println("SM2 with ID Verification failed!");
			else
				System.out.println("SM2 with ID verification is OK!");
			
			byte[] encryptedMsg = encrypt(msg.getBytes(), pubkey);
			// The recovered message is the ciphertext minus the 97 bytes of C1 and the check
			// value.
			byte[] recoveredMsg = new byte[encryptedMsg.length - (1 + 2 * SM2_SIZE + 32)];
			result = decrypt(encryptedMsg, privkey, recoveredMsg);
			if (!result)
				System.out.println("SM2 encryption/decryption failed!");
			else
				System.out.println("SM2 encryption/decryption is OK!\n" + new String(recoveredMsg));
			
			System.out.println("End!");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills three caller-supplied 32-byte arrays with d and Q's x and y, each zeroed first and
	 * then right-aligned. d is reduced mod n, and a result at infinity (d = 0) triggers a redraw.
	 */
	public void genKeyPair(byte[] prvKey, byte[] pubkey_x, byte[] pubkey_y) {
		int bitlen = gmn.bitLength();
		BigInteger d = null;
		byte[] x;
		byte[] y;
		ECPoint Q;
		
		do {
			d = new BigInteger(bitlen, random).mod(gmn);
			
			Q = gmg.multiply(d);
			ECPoint Qp = multiplyPoint(gmg, d);
			System.out.println("KG:\n" + Q.toString() + "\n" + Qp.toString());
		} while (Q.isInfinity());

		for (int i = 0; i < SM2_SIZE; i++) {
			prvKey[i] = 0;
			pubkey_x[i] = 0;
			pubkey_y[i] = 0;
		}

		x = BigIntegers.asUnsignedByteArray(d);
		System.arraycopy(x, 0, prvKey, SM2_SIZE - x.length, x.length);

		x = BigIntegers.asUnsignedByteArray(Q.getX().toBigInteger());
		System.arraycopy(x, 0, pubkey_x, SM2_SIZE - x.length, x.length);
		y = BigIntegers.asUnsignedByteArray(Q.getY().toBigInteger());
		System.arraycopy(y, 0, pubkey_y, SM2_SIZE - y.length, y.length);
	}

	/**
	 * Writes d into a 32-byte prvKey and Q as 0x04||x||y into a 65-byte pubKey. Zeroing first
	 * gives short values leading zeros.
	 */
	public void genKeyPair(byte[] prvKey, byte[] pubKey) {
		int bitlen = gmn.bitLength();
		BigInteger d = null;
		byte[] x;
		ECPoint Q;
		
		do {
			d = new BigInteger(bitlen, random).mod(gmn);
			
			Q = SM2Constants.jg.multiply(d).toECPoint();
		} while (Q.isInfinity());

		for (int i = 0; i < SM2_SIZE; i++) {
			prvKey[i] = 0;
		}

		x = BigIntegers.asUnsignedByteArray(d);
		System.arraycopy(x, 0, prvKey, SM2_SIZE - x.length, x.length);

		pubKey[0] = 0x04;
		for (int i = 1; i < 1 + 2 * SM2_SIZE; i++) {
			pubKey[i] = 0;
		}

		x = BigIntegers.asUnsignedByteArray(Q.getX().toBigInteger());
		System.arraycopy(x, 0, pubKey, 1 + SM2_SIZE - x.length, x.length);
		x = BigIntegers.asUnsignedByteArray(Q.getY().toBigInteger());
		System.arraycopy(x, 0, pubKey, 1 + 2 * SM2_SIZE - x.length, x.length);

	}

	/**
	 * Packs r and s into raw r||s and x, y into a 0x04 key. Each input must hold at least 32
	 * bytes, and only the first 32 are used.
	 */
	public boolean verifyHash(byte[] msg_hash, byte[] r, byte[] s, byte[] pub_x, byte[] pub_y) {
		byte[] signature = new byte[2 * SM2_SIZE];
		byte[] pubkey = new byte[2 * SM2_SIZE + 1];
		
		System.arraycopy(r, 0, signature, 0, SM2_SIZE);
		System.arraycopy(s, 0, signature, SM2_SIZE, SM2_SIZE);
		
		pubkey[0] = (byte)0x04;
		System.arraycopy(pub_x, 0, pubkey, 1, SM2_SIZE);
		System.arraycopy(pub_y, 0, pubkey, 1 + SM2_SIZE, SM2_SIZE);
		
		return verifyHash(msg_hash, signature, pubkey);
	}
}
