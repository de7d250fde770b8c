/*
 * Packs certificates into a DER-encoded PKCS#7 SignedData that carries only certificates, with no
 * digest algorithms, no content and no signer infos.
 */
package cn.com.brivotia.mobile.android.framework.utils;

import cn.com.brivotia.asn1.DERConstructedSequence;
import cn.com.brivotia.asn1.DERConstructedSet;
import cn.com.brivotia.asn1.DERInputStream;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROutputStream;
import cn.com.brivotia.asn1.DERTaggedObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class PKCS7CertChianGenerator {
	private final String ID_PKCS7_DATA = "1.2.840.113549.1.7.1";
	private final String ID_PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";
	
	/**
	 * Builds ContentInfo { signedData OID, [0] SignedData { version 1, empty digestAlgorithms,
	 * data ContentInfo without content, [0] certificates, empty signerInfos } } in that field
	 * order; an empty array gives an empty certificates set.
	 */
	public byte[] genP7CertChain(Certificate[] certs) {
		try {
			DERConstructedSet digestAlgorithms = new DERConstructedSet();
			
			DERConstructedSequence contentInfo = new DERConstructedSequence();
			contentInfo.addObject(new DERObjectIdentifier(ID_PKCS7_DATA));
			
			DERConstructedSet signerInfos = new DERConstructedSet();
			
			DERConstructedSet certificates = new DERConstructedSet();
			// Each certificate's encoding is parsed back into an ASN.1 object so it is embedded
			// unchanged in the set.
			for(int i = 0; i < certs.length; i++)
				certificates.addObject(new DERInputStream(new ByteArrayInputStream(certs[i].getEncoded())).readObject());
			
			DERConstructedSequence p7SignedData = new DERConstructedSequence();
			p7SignedData.addObject(new DERInteger(1));
			p7SignedData.addObject(digestAlgorithms);
			p7SignedData.addObject(contentInfo);
			// false makes this [0] tag implicit, replacing the SET tag, as SignedData's
			// certificates field expects.
			p7SignedData.addObject(new DERTaggedObject(false, 0, certificates));
			p7SignedData.addObject(signerInfos);
			
			DERConstructedSequence p7CertChian = new DERConstructedSequence();
			p7CertChian.addObject(new DERObjectIdentifier(ID_PKCS7_SIGNED_DATA));
			// This [0] uses the explicit form, wrapping SignedData as the outer ContentInfo's
			// content.
			p7CertChian.addObject(new DERTaggedObject(0, p7SignedData));
			
			ByteArrayOutputStream p7CertChianBAOS = new ByteArrayOutputStream();
			DEROutputStream derOut = new DEROutputStream(p7CertChianBAOS);
			derOut.writeObject(p7CertChian);
			derOut.close();
			
			return p7CertChianBAOS.toByteArray();
		} catch (IOException | CertificateEncodingException e) {
			// rethrow never returns; the throw only satisfies the compiler, and callers receive
			// the original checked exception undeclared.
			throw rethrow(e);
		}
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
