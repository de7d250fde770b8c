/*
 * Builds two self-signed RSA certificates that share one key pair and wraps them with
 * genP7CertChain. It then checks that the JDK CertificateFactory reads the same certificates back
 * from the result, in the same order.
 */
package cn.com.brivotia.mobile.android.framework.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class PKCS7CertChianGeneratorTest {

	@Test
	public void certificatesGoIntoACertsOnlyPkcs7() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		Certificate[] chain = new Certificate[2];
		// Serials 1 and 2 come from i + 1; each certificate is valid from now for one minute.
		for (int i = 0; i < 2; i++) {
			X500Name name = new X500Name("CN=cert" + i);
			chain[i] = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
					BigInteger.valueOf(i + 1), new Date(), new Date(System.currentTimeMillis() + 60000), name,
					kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		}
		byte[] p7 = new PKCS7CertChianGenerator().genP7CertChain(chain);
		// Certificate equality compares encodings, so the lists match only if every certificate
		// comes back byte for byte and in order.
		assertEquals(Arrays.asList(chain), new ArrayList<>(
				CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(p7))));
	}
}
