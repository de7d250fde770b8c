/*
 * Checks SM2KeyExchange's two session-key functions against each other and against Bouncy Castle's
 * SM2 key agreement, using fixed small private scalars so every run derives the same keys. The
 * server side takes A's ephemeral and static private keys and the client side takes B's. Both take
 * all four public points and both user ids, and both must give identical keys of the requested
 * length. Helpers build 32-byte scalars, their public points and Bouncy Castle parameter objects
 * for the same keys.
 */
package cn.com.brivotia.mobile.android.framework.crypto.impl.gm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.PkiMaker;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

public class SM2KeyExchangeTest {
	private static final X9ECParameters SM2P256V1 = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2P256V1);

	/**
	 * Returns the private scalar as 32 big-endian bytes with leading zeros kept.
	 */
	private static byte[] key(int d) {
		return BigIntegers.asUnsignedByteArray(32, BigInteger.valueOf(d));
	}

	/**
	 * Returns the uncompressed public point d·G: 0x04, X, Y, 65 bytes.
	 */
	private static byte[] pub(byte[] d) {
		return SM2P256V1.getG().multiply(new BigInteger(1, d)).getEncoded(false);
	}

	/**
	 * true marks A as the initiator; the first key is the static one and the second the ephemeral
	 * one.
	 */
	private static ParametersWithID bcPriv(byte[] d, byte[] r, byte[] id) {
		return new ParametersWithID(new SM2KeyExchangePrivateParameters(true,
				new ECPrivateKeyParameters(new BigInteger(1, d), DOMAIN),
				new ECPrivateKeyParameters(new BigInteger(1, r), DOMAIN)), id);
	}

	/**
	 * Holds the peer's static, then ephemeral, public key, each rebuilt by decoding its
	 * uncompressed encoding.
	 */
	private static ParametersWithID bcPub(byte[] d, byte[] r, byte[] id) {
		return new ParametersWithID(new SM2KeyExchangePublicParameters(
				new ECPublicKeyParameters(SM2P256V1.getCurve().decodePoint(pub(d)), DOMAIN),
				new ECPublicKeyParameters(SM2P256V1.getCurve().decodePoint(pub(r)), DOMAIN)), id);
	}

	@Test
	public void bothSidesDeriveBouncyCastlesKey() {
		// static and ephemeral keys of A and B whose shared point has a 246-bit Y
		byte[] da = key(1254), ra = key(2254), db = key(3254), rb = key(4254);
		byte[] ida = "ALICE@EXAMPLE".getBytes(), idb = "BOB@EXAMPLE".getBytes();

		// A's side takes its ephemeral private ra and its point, its static private da, B's
		// ephemeral point, both static points, both ids and a 40-byte length.
		byte[] keyA = SM2KeyExchange.genSessionKeyServer(ra, pub(ra), da, pub(rb), pub(da), pub(db), ida, idb, 40);
		// B's side gets the same four points and ids together with its own private rb and db.
		byte[] keyB = SM2KeyExchange.genSessionKeyClient(pub(ra), pub(da), pub(rb), pub(db), rb, db, ida, idb, 40);
		assertEquals(40, keyA.length);
		assertArrayEquals(keyA, keyB);

		org.bouncycastle.crypto.agreement.SM2KeyExchange bc = new org.bouncycastle.crypto.agreement.SM2KeyExchange();
		bc.init(bcPriv(da, ra, ida));
		// Bouncy Castle takes the length in bits, 40 * 8 = 320. Acting as initiator with A's keys,
		// it must give the same 40 bytes.
		assertArrayEquals(bc.calculateKey(40 * 8, bcPub(db, rb, idb)), keyA);
	}

	@Test
	public void compressedPublicKeysGiveTheSameKey() {
		// the static keys' public Y is below 2^248 and its last byte is neither 0 nor 1
		byte[] da = key(441), ra = key(2254), db = key(484), rb = key(4254);
		byte[] ida = "ALICE@EXAMPLE".getBytes(), idb = "BOB@EXAMPLE".getBytes();
		byte[] key = SM2KeyExchange.genSessionKeyServer(ra, pub(ra), da, pub(rb), pub(da), pub(db), ida, idb, 16);
		// Compressed points are 33 bytes with a 02 or 03 prefix. Both sides must recover the same
		// points from them, so the key must not change.
		assertArrayEquals(key, SM2KeyExchange.genSessionKeyServer(ra, compressed(ra), da, compressed(rb), compressed(da), compressed(db), ida, idb, 16));
		assertArrayEquals(key, SM2KeyExchange.genSessionKeyClient(compressed(ra), compressed(da), compressed(rb), compressed(db), rb, db, ida, idb, 16));
	}

	private static byte[] compressed(byte[] d) {
		// Returns the compressed form of d·G.
		return SM2P256V1.getG().multiply(new BigInteger(1, d)).getEncoded(true);
	}

	@Test
	public void mainPrintsEqualKeys() throws Exception {
		// main's console output, trimmed and split on any line break.
		String[] lines = PkiMaker.stdout(() -> SM2KeyExchange.main(new String[0])).trim().split("\\R");
		assertEquals(128, lines.length);
		// Each line must be two uppercase hex digits, '=', and the same two digits again, enforced
		// by the back-reference \1.
		for (String line : lines)
			assertTrue(line, line.matches("([0-9A-F]{2})=\\1"));
	}
}
