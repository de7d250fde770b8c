/*
 * Exercises the software key store behind IHSM. A key named by a file path under a temporary
 * folder is created on first use, and signing, verifying, encryption and decryption then all refer
 * to it by that path and a password. A second instance reaches the same stored key, which shows
 * the key lives in files rather than in the instance. A wrong password surfaces as
 * CryptoException. The SM2 signature is also checked by Bouncy Castle against the public key file
 * the store writes.
 */
package cn.com.brivotia.mobile.android.framework.crypto.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.mobile.android.framework.crypto.CryptoException;
import cn.com.brivotia.mobile.android.framework.crypto.HSM;
import cn.com.brivotia.mobile.android.framework.crypto.IHSM;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoftImplTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The same eight-character password creates and later opens every key.
	 */
	private final char[] pwd = "11111111".toCharArray();
	private final byte[] data = "data to sign".getBytes();

	@BeforeClass
	public static void provider() {
		Security.addProvider(new InfosecProvider());
	}

	@Test
	public void rsaKeyIsMadeStoredAndSigns() throws Exception {
		// A null name gives the default implementation.
		IHSM hsm = HSM.getInst(null);
		String idx = dir.getRoot() + "/rsa";
		// The first export creates the 1024-bit RSA signing key at idx and returns its public
		// part.
		PublicKey pub = hsm.exportPublicKey("RSA", "SIGN", idx, 1024, pwd);
		byte[] sig = hsm.sign(idx, 1024, pwd, data, "SHA256withRSA", null);
		// The signature algorithm may be given as an OID instead of a name; here it is the OID for
		// SHA-256 with RSA, matching the algorithm used to sign.
		assertTrue(hsm.verify(data, sig, pub, "1.2.840.113549.1.1.11", null));
		assertFalse(hsm.verify("other data".getBytes(), sig, pub, "SHA256withRSA", null));

		// a custom HSM of the same class reads the key from <idx>.jks
		SoftImpl other = (SoftImpl) HSM.getInst(HSM.CUSTOM_HSM + SoftImpl.class.getName());
		assertArrayEquals(pub.getEncoded(), other.exportPublicKey("RSA", "SIGN", idx, 1024, pwd).getEncoded());
		assertTrue(hsm.verify(data, other.sign(idx, 1024, pwd, data, "SHA1withRSA", null), pub, "SHA1withRSA", null));
		assertArrayEquals(data, other.asymDec(other.asymEnc(data, pub), idx, "RSA", pwd));
		// A wrong password must throw CryptoException; the AssertionError after the call is not a
		// CryptoException and so escapes the catch.
		try {
			other.sign(idx, 1024, "22222222".toCharArray(), data, "SHA1withRSA", null);
			throw new AssertionError("signed with a wrong password");
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void sm2KeyIsMadeStoredSignsAndDecrypts() throws Exception {
		SoftImpl hsm = new SoftImpl();
		String idx = dir.getRoot() + "/sm2";
		PublicKey pub = hsm.exportPublicKey("SM2", "SIGN", idx, 256, pwd);
		// The last argument is the SM2 user id, and verification passes only with the same id.
		byte[] sig = hsm.sign(idx, 256, pwd, data, "SM3withSM2", "1234567812345678");
		assertTrue(hsm.verify(data, sig, pub, "1.2.156.10197.1.501", "1234567812345678"));
		assertFalse(hsm.verify(data, sig, pub, "SM3withSM2", "8765432187654321"));

		// Bouncy Castle checks the signature against the SubjectPublicKeyInfo in <idx>.pub
		BouncyCastleProvider bc = new BouncyCastleProvider();
		// No SM2ParameterSpec is set, so Bouncy Castle uses its default user id, which is the
		// string passed to sign above.
		byte[] spki = Files.readAllBytes(Paths.get(idx + ".pub"));
		Signature verifier = Signature.getInstance("SM3withSM2", bc);
		verifier.initVerify(KeyFactory.getInstance("EC", bc).generatePublic(new X509EncodedKeySpec(spki)));
		verifier.update(data);
		assertTrue(verifier.verify(sig));

		// the private key comes back from <idx>.pri only with the right password, also once it was used
		byte[] cipher = hsm.asymEnc(data, hsm.exportPublicKey("SM2", "ENC", idx, 256, pwd));
		assertArrayEquals(data, hsm.asymDec(cipher, idx, "SM2", pwd));
		try {
			hsm.asymDec(cipher, idx, "SM2", "22222222".toCharArray());
			throw new AssertionError("decrypted with a wrong password");
		} catch (CryptoException expected) {
		}
	}
}
