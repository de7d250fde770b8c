/*
 * Checks CipherUtil's static helpers, and the RC4 and SM2Cipher types beside it, against results
 * computed separately with the JDK or Bouncy Castle. The areas covered are packing raw key blobs
 * into standard encodings, SM3 and SM3-with-id digests, PKCS#5 and PKCS#1 padding, RC4 and
 * password-based encryption, HMAC, certificate and ARL checks, and the SM2Cipher byte layout.
 * Bouncy Castle is held as a provider instance and passed explicitly to each lookup.
 * InfosecProvider is registered globally once before any test. Each test makes its own keys, so
 * tests share nothing but that registration and the fixed sample data.
 */
package cn.com.brivotia.mobile.android.framework.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.mobile.android.framework.crypto.impl.gm.SM2Impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CipherUtilTest {
	/**
	 * Passed explicitly to every getInstance that needs SM2 or SM3 and never added to the Security
	 * provider list.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * 16 bytes long; the PKCS#1 layout and the ciphertext length checks below depend on that size.
	 */
	private final byte[] data = "data of the test".getBytes();

	@BeforeClass
	public static void provider() {
		// Runs once before all tests of the class, and the registration stays in the JVM-wide
		// provider list afterwards.
		Security.addProvider(new InfosecProvider());
	}

	/**
	 * Gives a fresh random SM2 key pair on the sm2p256v1 curve from Bouncy Castle's EC generator
	 * on every call.
	 */
	private static KeyPair sm2Keys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
		kpg.initialize(new ECGenParameterSpec("sm2p256v1"));
		return kpg.generateKeyPair();
	}

	/**
	 * Left-pads the unsigned magnitude with zeros to exactly len bytes, because BigInteger drops
	 * leading zeros and the raw key layouts below need fixed-width fields; Bouncy Castle throws if
	 * the value is wider than len.
	 */
	private static byte[] fixed(BigInteger v, int len) {
		return BigIntegers.asUnsignedByteArray(len, v);
	}

	/**
	 * Builds raw fixed-width key layouts, hands them to packageKeyPair and checks that the
	 * standard encodings it returns decode to the same key numbers.
	 */
	@Test
	public void hsmKeysBecomeStandardKeys() throws Exception {
		KeyPair sm2 = sm2Keys();
		// The uncompressed encoding is 65 bytes: 0x04, then 32-byte X, then 32-byte Y; only X||Y
		// (bytes 1 to 64) is passed on.
		byte[] point = ((ECPublicKey) sm2.getPublic()).getQ().getEncoded(false);
		byte[] d = fixed(((ECPrivateKey) sm2.getPrivate()).getD(), 32);
		byte[][] pair = CipherUtil.packageKeyPair(new byte[][] {Arrays.copyOfRange(point, 1, 65), d}, "SM2");
		assertArrayEquals(point, CipherUtil.sm2PublicKeyToByte(CipherUtil.getPublicKey("EC", pair[0])));
		// The packaged SM2 private blob holds d in its second 32 bytes, offsets 32 up to 64.
		assertArrayEquals(d, Arrays.copyOfRange(pair[1], 32, 64));

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) kpg.generateKeyPair().getPrivate();
		ByteArrayOutputStream pub = new ByteArrayOutputStream(), pri = new ByteArrayOutputStream();
		// The public layout is four zero bytes, then the 2048-bit modulus as 256 bytes, 260 bytes
		// in all.
		pub.write(new byte[4]);
		pub.write(fixed(rsa.getModulus(), 256));
		// The private layout is four zero bytes, then the modulus and private exponent at 256
		// bytes each, then p, q, dP, dQ and qInv at 128 bytes each: 4 + 512 + 640 = 1156 bytes.
		pri.write(new byte[4]);
		pri.write(fixed(rsa.getModulus(), 256));
		pri.write(fixed(rsa.getPrivateExponent(), 256));
		for (BigInteger v : new BigInteger[] {rsa.getPrimeP(), rsa.getPrimeQ(), rsa.getPrimeExponentP(),
				rsa.getPrimeExponentQ(), rsa.getCrtCoefficient()})
			pri.write(fixed(v, 128));
		pair = CipherUtil.packageKeyPair(new byte[][] {pub.toByteArray(), pri.toByteArray()}, "RSA");
		// pair[0] is a SubjectPublicKeyInfo whose BIT STRING holds a PKCS#1 RSAPublicKey, and that
		// key's first INTEGER is the modulus.
		byte[] pkcs1 = SubjectPublicKeyInfo.getInstance(pair[0]).getPublicKeyData().getBytes();
		assertEquals(rsa.getModulus(), ASN1Integer.getInstance(ASN1Sequence.getInstance(pkcs1).getObjectAt(0)).getValue());
		// pair[1] parses directly as a PKCS#1 RSAPrivateKey.
		assertEquals(rsa.getPrivateExponent(), RSAPrivateKey.getInstance(pair[1]).getPrivateExponent());

		// getPublicKey also accepts the bare PKCS#1 form, and publicKeyHash equals SHA-1 over
		// exactly those PKCS#1 bytes.
		PublicKey rsaPub = CipherUtil.getPublicKey("RSA", pkcs1);
		assertEquals(rsa.getModulus(), ((RSAPublicKey) rsaPub).getModulus());
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(pkcs1), CipherUtil.publicKeyHash(rsaPub));
	}

	@Test
	public void digestsWithAndWithoutId() throws Exception {
		// This is the standard SM3 test value for the input abc; hash picks its algorithm by name,
		// and for SHA-256 it must equal the JDK digest.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Hex.toHexString(CipherUtil.hash("SM3", "abc".getBytes())));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), CipherUtil.hash("SHA-256", data));

		// SM3WithId gives the e = SM3(Z || M) that Bouncy Castle signs for that id
		KeyPair sm2 = sm2Keys();
		Signature signer = Signature.getInstance("SM3withSM2", BC);
		// With ALICE@EXAMPLE as the SM2 user id, Bouncy Castle's signature covers a Z value
		// computed from that id and the public key.
		signer.setParameter(new SM2ParameterSpec("ALICE@EXAMPLE".getBytes()));
		signer.initSign(sm2.getPrivate());
		signer.update(data);
		byte[] sig = signer.sign();
		byte[] point = CipherUtil.sm2PublicKeyToByte(sm2.getPublic());
		// verifyHash takes a finished digest, so it passes only when SM3WithId builds the same Z;
		// the BOB id changes Z and the check fails.
		assertTrue(SM2Impl.verifyHash(CipherUtil.SM3WithId(data, "ALICE@EXAMPLE".getBytes(), sm2.getPublic()), sig, point));
		assertFalse(SM2Impl.verifyHash(CipherUtil.SM3WithId(data, "BOB@EXAMPLE".getBytes(), sm2.getPublic()), sig, point));
	}

	@Test
	public void paddings() {
		// Five bytes with block 8 need three more, each of value 3.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 3, 3, 3}, CipherUtil.pkcs5padding(new byte[] {1, 2, 3, 4, 5}, 8));
		// An input that is already a multiple of the block gains a whole extra block of padding,
		// here two bytes of value 2.
		assertArrayEquals(new byte[] {1, 2, 2, 2}, CipherUtil.pkcs5padding(new byte[] {1, 2}, 2));

		// 1024 bits gives a 128-byte block: 00 01, FF filler, one 00 separator, then the 16 data
		// bytes at 112 to 127.
		byte[] sign = CipherUtil.pkcs1Padding(data, 1024, "SIGN");
		byte[] expected = new byte[128];
		// Fills indices 2 through 110 with FF; index 0 and index 111 stay 00.
		Arrays.fill(expected, 2, 128 - data.length - 1, (byte) 0xFF);
		expected[1] = 1;
		System.arraycopy(data, 0, expected, 128 - data.length, data.length);
		assertArrayEquals(expected, sign);
		assertArrayEquals(data, CipherUtil.pkcs1UnPadding(sign));
		// The encryption block carries type 2. Only its marker byte is fixed here and the filler
		// is not compared, yet unpadding must still recover the data.
		byte[] enc = CipherUtil.pkcs1Padding(data, 1024, "ENC");
		assertEquals(2, enc[1]);
		assertArrayEquals(data, CipherUtil.pkcs1UnPadding(enc));
	}

	@Test
	public void rc4AndPbe() throws Exception {
		byte[] text = "..Plaintext..".getBytes();
		// Encrypts in place only the 9 bytes from offset 2, so the two dots at each end (2e2e)
		// stay plain: 2 + 9 + 2 = 13 bytes.
		new RC4("Key".getBytes()).encrypt(text, 2, 9);
		assertEquals("2e2e" + "bbf316e8d940af0ad3" + "2e2e", Hex.toHexString(text));

		byte[] key = CipherUtil.genSymKey(128);
		assertEquals(16, key.length);
		byte[] cipher = CipherUtil.symEncrpt(key, data);
		// The ciphertext is exactly 8 bytes longer than the input, 24 bytes for the 16-byte data.
		assertEquals(8 + data.length, cipher.length);
		assertArrayEquals(data, CipherUtil.symDecrpt(key, cipher));

		// PBE: an 8-byte prefix, then the data under RC4 keyed by SM3(password)
		byte[] pbe = CipherUtil.PBEencrypt("pass".toCharArray(), data);
		assertArrayEquals(data, CipherUtil.PBEdecrypt("pass".toCharArray(), pbe));
		// A wrong password does not throw; it just yields different bytes.
		assertFalse(Arrays.equals(data, CipherUtil.PBEdecrypt("word".toCharArray(), pbe)));
		byte[] body = Arrays.copyOfRange(pbe, 8, pbe.length);
		// After skipping the 8-byte prefix, running RC4 keyed with SM3(pass) again decrypts the
		// body, since RC4 applies the same keystream both ways.
		new RC4(CipherUtil.hash("SM3", "pass".getBytes())).encrypt(body);
		assertArrayEquals(data, body);
	}

	@Test
	public void hmacs() throws Exception {
		// The 100-byte key is longer than SHA-256's 64-byte block, so HMAC hashes it first, but
		// shorter than SHA-512's 128-byte block, where it is only padded; the loop compares both
		// key paths with the JDK Mac.
		byte[] key = new byte[100];
		Arrays.fill(key, (byte) 7);
		for (String[] alg : new String[][] {{"SHA-256", "HmacSHA256"}, {"SHA-512", "HmacSHA512"}}) {
			Mac mac = Mac.getInstance(alg[1]);
			mac.init(new SecretKeySpec(key, alg[1]));
			assertArrayEquals(alg[0], mac.doFinal(data), CipherUtil.hmac(key, data, alg[0]));
		}
		// The two-argument hmac must match Bouncy Castle's HMAC over SM3, a 32-byte result.
		HMac sm3 = new HMac(new org.bouncycastle.crypto.digests.SM3Digest());
		sm3.init(new KeyParameter(key));
		sm3.update(data, 0, data.length);
		byte[] mac = new byte[32];
		sm3.doFinal(mac, 0);
		assertArrayEquals(mac, CipherUtil.hmac(key, data));
	}

	/**
	 * The issuer is always CN=CA and the serial is the current time in milliseconds; from and to
	 * are millisecond offsets from now, so negative values put the validity window in the past.
	 */
	private static X509Certificate cert(String subject, PublicKey key, PrivateKey caKey, long from, long to)
			throws Exception {
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name("CN=CA"), BigInteger.valueOf(now), new Date(now + from), new Date(now + to),
				new X500Name(subject), key).build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(caKey)));
	}

	@Test
	public void certificatesAndRevocationAreChecked() throws Exception {
		KeyPair ca = sm2Keys(), user = sm2Keys();
		long day = 86400000L;
		X509Certificate caCert = cert("CN=CA", ca.getPublic(), ca.getPrivate(), -day, day);
		X509Certificate userCert = cert("CN=user", user.getPublic(), ca.getPrivate(), -day, day);
		X509Certificate expired = cert("CN=user", user.getPublic(), ca.getPrivate(), -day, -1000);
		// certValid returns 0 for a current certificate signed by a current issuer. It returns -1
		// when the subject certificate ended a second ago, -2 when the issuer certificate has
		// expired, and -3 when the signature was made with another key (here the user's own).
		assertEquals(0, CipherUtil.certValid(userCert, caCert));
		assertEquals(-1, CipherUtil.certValid(expired, caCert));
		assertEquals(-2, CipherUtil.certValid(userCert, expired));
		assertEquals(-3, CipherUtil.certValid(cert("CN=user", user.getPublic(), user.getPrivate(), -day, day), caCert));

		// Truncated to whole seconds because CRL times are encoded at second precision; otherwise
		// the returned next-update Date would differ by the dropped milliseconds.
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		Date next = new Date(now.getTime() + day);
		X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("CN=CA"), now);
		crl.setNextUpdate(next);
		// Serial 3 is listed as revoked; serial 2 is not.
		crl.addCRLEntry(BigInteger.valueOf(3), now, CRLReason.keyCompromise);
		File arl = dir.newFile("ca.crl");
		Files.write(arl.toPath(), crl.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(ca.getPrivate())).getEncoded());
		// With the right issuer certificate and an unlisted serial, checkRevoke returns the ARL's
		// next-update time.
		assertEquals(next, CipherUtil.checkRevoke(arl.getPath(), caCert, BigInteger.valueOf(2)));
		// In the first case serial 3 is listed. In the second, the ARL was signed with the CA key,
		// so checking it against the user certificate fails.
		for (Object[] c : new Object[][] {{caCert, 3, "ca is REVOKED by it's parent"},
				{userCert, 2, "the ARL May NOT correct (verify signature failed)"}}) {
			try {
				CipherUtil.checkRevoke(arl.getPath(), (X509Certificate) c[0], BigInteger.valueOf((Integer) c[1]));
				// AssertionError is an Error, not an Exception, so the catch below does not
				// swallow it when no exception was thrown.
				throw new AssertionError(c[2]);
			} catch (Exception e) {
				assertEquals(c[2], e.getMessage());
			}
		}
	}

	@Test
	public void sm2CipherLayout() {
		SM2Cipher cipher = new SM2Cipher();
		// x, y and M together take 96 bytes, followed by a four-byte length of C and then C: 96 +
		// 4 + 200 = 300.
		Arrays.fill(cipher.x, (byte) 1);
		Arrays.fill(cipher.y, (byte) 2);
		Arrays.fill(cipher.M, (byte) 3);
		cipher.C = new byte[200];
		Arrays.fill(cipher.C, (byte) 4);
		cipher.cLen = 200;
		byte[] encoded = cipher.getEncode();
		assertEquals(300, encoded.length);
		// The length field sits at bytes 96 to 99 and reads back as 200 through bytesToInt.
		assertEquals(200, CipherUtil.bytesToInt(Arrays.copyOfRange(encoded, 96, 100)));
		// parse takes cLen from that field, and encoding the result again gives identical bytes.
		SM2Cipher parsed = SM2Cipher.parse(encoded);
		assertEquals(200, parsed.cLen);
		assertArrayEquals(encoded, parsed.getEncode());
	}
}
