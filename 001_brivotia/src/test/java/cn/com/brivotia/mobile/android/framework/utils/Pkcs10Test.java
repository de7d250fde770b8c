/*
 * Checks Pkcs10 making certificate requests through a SoftImpl key store and reading them back.
 * genCSR creates or opens a key under a temporary path, signs the request and returns PEM.
 * parseCSR decodes the DER, verifies the signature, and exposes the subject and requested
 * extensions. Bouncy Castle also verifies each request on its own, and a one-bit change must make
 * parseCSR refuse it.
 */
package cn.com.brivotia.mobile.android.framework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.x509.X509Extension;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.mobile.android.framework.crypto.SM2Id;
import cn.com.brivotia.mobile.android.framework.crypto.impl.SoftImpl;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Pkcs10Test {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void provider() {
		Security.addProvider(new InfosecProvider());
	}

	@Test
	public void rsaAndSm2RequestsAreMadeAndParsed() throws Exception {
		// Each algorithm gets its own key path under the folder, so the RSA and SM2 keys do not
		// collide.
		for (String alg : new String[] {"SHA256withRSA", "SM3withSM2"}) {
			String pem = Pkcs10.genCSR(new X509Name("CN=user,O=infosec,C=CN"), dir.getRoot() + "/" + alg, 1024, alg,
					"11111111".toCharArray(), new SoftImpl(), SM2Id.getSignId("CSR"));
			assertTrue(pem, pem.startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----"));
			// Removes the BEGIN and END lines; the MIME decoder skips the line breaks left in the
			// Base64 body.
			byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
			// The subject keeps the order it was given in.
			assertEquals("CN=user,O=infosec,C=CN", Pkcs10.parseCSR(der).getSubject().toString());

			PKCS10CertificationRequest request = new PKCS10CertificationRequest(der);
			assertTrue(alg, request.isSignatureValid(new JcaContentVerifierProviderBuilder()
					.setProvider(new BouncyCastleProvider()).build(request.getSubjectPublicKeyInfo())));

			// The last DER byte belongs to the signature BIT STRING, the final field of the
			// request, so flipping one bit breaks only the signature.
			der[der.length - 1] ^= 1;
			try {
				Pkcs10.parseCSR(der);
				throw new AssertionError("a changed signature passed");
			} catch (Exception e) {
				assertEquals("Invalid CSR: verify signature failed.", e.getMessage());
			}
		}
	}

	@Test
	public void extensionsOfAStandardRequestAreRead() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		// DER of a KeyUsage with only digitalSignature set, placed as a critical extension in the
		// extension-request attribute.
		byte[] usage = new KeyUsage(KeyUsage.digitalSignature).getEncoded();
		PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=user"), kp.getPublic())
				.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
						new Extensions(new Extension(Extension.keyUsage, true, usage)))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
		X509Extension extension = Pkcs10.parseCSR(request.getEncoded()).getCertificateExtension()
				.get(new DERObjectIdentifier("2.5.29.15"));
		assertTrue(extension.isCritical());
		// The extension value's octets are the same DER that went in.
		assertArrayEquals(usage, extension.getValue().getOctets());
	}
}
