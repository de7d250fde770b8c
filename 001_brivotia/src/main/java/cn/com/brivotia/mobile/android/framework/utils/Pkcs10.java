/*
 * Handles certificate signing requests: parseCSR decodes a DER PKCS#10 request and, unless told
 * not to, checks its signature with the request's own key; parseMozillaCSR does the same for a
 * Netscape SPKAC; genCSR builds, signs through an IHSM and PEM-wraps a new request. Both parse
 * paths turn the SubjectPublicKeyInfo into a JCA PublicKey through genPublicKey. The parsed object
 * keeps request, key and subject for the getters, and getCertificateExtension reads requested
 * extensions from the kept request.
 */
package cn.com.brivotia.mobile.android.framework.utils;

import cn.com.brivotia.asn1.ASN1Encodable;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.ASN1Set;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERBoolean;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DEROutputStream;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.cms.Attribute;
import cn.com.brivotia.asn1.pkcs.CertificationRequest;
import cn.com.brivotia.asn1.pkcs.CertificationRequestInfo;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.X509Extension;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.mobile.android.framework.crypto.HSM;
import cn.com.brivotia.mobile.android.framework.crypto.IHSM;
import cn.com.brivotia.mobile.android.framework.crypto.SM2Id;
import cn.com.brivotia.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;

public class Pkcs10 {
	/**
	 * PEM markers that genCSR puts around the Base64 request.
	 */
	private static final String CERTIFICATE_REQ_BEGIN = "-----BEGIN NEW CERTIFICATE REQUEST-----";
    private static final String CERTIFICATE_REQ_END = "-----END NEW CERTIFICATE REQUEST-----";
    /**
     * Attribute type whose first value getCertificateExtension reads as a sequence of extensions,
     * as it reads PKCS#9 extensionRequest.
     */
    private static final String CERTIFICATE_EXT_OID = "1.3.6.1.4.1.311.2.1.14";
    
    /**
     * These fields are set only by the parse factories; parseMozillaCSR sets only publicKey, so
     * getSubject and getCsr then return null.
     */
    private X509Name subject;
    private PublicKey publicKey;
    private CertificationRequest csr;
    
    /**
     * Parses with signature checking turned on.
     */
    public static Pkcs10 parseCSR(byte[] p10data) throws Exception{
    	return parseCSR(p10data, true);
    }
    
	/**
	 * Decodes the request, converts its key, and when signatureVerify is set checks the signature
	 * against that same key, throwing on failure. Closing a ByteArrayInputStream has no effect, so
	 * reading after bais.close still works.
	 */
	public static Pkcs10 parseCSR(byte[] p10data, boolean signatureVerify) throws Exception{
		ByteArrayInputStream bais = new ByteArrayInputStream(p10data);
		ASN1InputStream dIn = new ASN1InputStream(bais);
		bais.close();
		
		CertificationRequest p10 = new CertificationRequest((ASN1Sequence)dIn.readObject());
		CertificationRequestInfo p10Req = p10.getCertificationRequestInfo();
		PublicKey publicKey = genPublicKey(p10Req.getSubjectPublicKeyInfo());		
		if(signatureVerify){
			byte[] sig = p10.getSignature().getBytes();
			String sigAlgOid = p10.getSignatureAlgorithm().getObjectId().getId(); 
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DEROutputStream dout = new DEROutputStream(baos);
			// The signature is checked over this re-encoded DER of the request info, so the info
			// must have been signed in its DER form.
			dout.writeObject(p10Req.getDERObject());
			dout.close();
			byte[] plain = baos.toByteArray();
			baos.close();
			
			// The request's own public key verifies it, so passing shows the requester holds the
			// matching private key.
			boolean pass = HSM.getInst("").verify(plain, sig, publicKey, sigAlgOid, SM2Id.getVerifyId("CSR"));
			if(!pass) throw new Exception("Invalid CSR: verify signature failed.");
		}
		
		Pkcs10 pkcs10 = new Pkcs10();
		pkcs10.csr = p10;
		pkcs10.publicKey = publicKey;
		pkcs10.subject = p10Req.getSubject();
		
		return pkcs10;
	}
	
//  PublicKeyAndChallenge ::= SEQUENCE {
//  spki SubjectPublicKeyInfo, 
//  challenge IA5STRING
//	}
//	SignedPublicKeyAndChallenge ::= SEQUENCE {
//	publicKeyAndChallenge PublicKeyAndChallenge, 
//	signatureAlgorithm AlgorithmIdentifier, 
//	signature BIT STRING
//	}
	
	public static Pkcs10 parseMozillaCSR(byte[] p10data) throws Exception{
		// Reads the SPKAC laid out above; only the element counts are checked before the casts.
		ASN1Sequence spkac = (ASN1Sequence)new ASN1InputStream(new ByteArrayInputStream(p10data)).readObject();
		
		if(spkac.size() != 3)
			throw new IllegalArgumentException("invalid SPKAC (size):"+spkac.size());
		
		ASN1Sequence pkac = (ASN1Sequence)spkac.getObjectAt(0);
		if(pkac.size() != 2)
			throw new IllegalArgumentException("invalid PKAC (len): "+pkac.size());
		
		PublicKey publicKey = genPublicKey(new SubjectPublicKeyInfo((ASN1Sequence)pkac.getObjectAt(0)));
		String sigAlgOid = AlgorithmIdentifier.getInstance((DERSequence)spkac.getObjectAt(1)).getObjectId().getId();
		DERBitString signature = (DERBitString)spkac.getObjectAt(2);
		
		// Verifies over the encoded PublicKeyAndChallenge with no signer id; the challenge string
		// is not compared to anything.
		boolean pass = HSM.getInst("").verify(pkac.getEncoded(), signature.getBytes(), publicKey, sigAlgOid, null);
		
		if(pass){
			Pkcs10 p10 = new Pkcs10();
			p10.publicKey = publicKey;
			return p10;
		}else{
			throw new Exception("Invalid CSR: verify signature failed.");
		} 
		
	}
	
	/**
	 * Builds a PEM request for subject signed by the key under alias inside the given IHSM; the
	 * request has no attributes, hence no extensions.
	 */
	public static String genCSR(X509Name subject, 
										String alias,
										int keyLen,
										String signatureAlgorithm,
										char[] pwd,
										IHSM HSM,
										String signerId) throws Exception { 
		String keyAlg = null;
		String sigAlgOid = null;
		
		// Any name containing "rsa" in any case means an RSA key and must be SHA1withRSA or
		// SHA256withRSA, so "SHA512withRSA" throws; every other name, such as "ECDSA", gives an
		// SM2 key signed as SM3withSM2.
		if(signatureAlgorithm.toLowerCase().indexOf("rsa") > -1){
			keyAlg = "RSA"; 
			if(signatureAlgorithm.equalsIgnoreCase("SHA1withRSA")) 
				sigAlgOid = PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
			else if(signatureAlgorithm.equalsIgnoreCase("SHA256withRSA")) 
				sigAlgOid = PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
			else throw new Exception(signatureAlgorithm + " NOT support.");
		}else{
			keyAlg = "SM2";
			sigAlgOid = IHSM.SM3withSM2Oid;
		}
			
		// export the signing public key
		PublicKey publicKey = HSM.exportPublicKey(keyAlg,
										"SIGN",
										alias, 
										keyLen,
										pwd);
		// The key's X.509 encoding is parsed back into a SubjectPublicKeyInfo for the request
		// body.
		SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(new ByteArrayInputStream(publicKey.getEncoded())).readObject());
		
		CertificationRequestInfo p10Info = new CertificationRequestInfo(
				subject, publicKeyInfo, null); // no attribute

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DEROutputStream dout = new DEROutputStream(baos);
		dout.writeObject(p10Info.getDERObject());
		dout.close();
		byte[] plain = baos.toByteArray();
		baos.close();

		// Signs the DER request info with the key under alias, passing the caller's algorithm name
		// and signerId through; the bytes become the BIT STRING signature.
		byte[] signature = HSM.sign(alias, 
				keyLen, 
				pwd, 
				plain, 
				signatureAlgorithm, 
				signerId);
		DERBitString signatureEncoding = new DERBitString(signature);

		// The algorithm identifier comes from the OID chosen above and has to match the algorithm
		// the IHSM signed with.
		ASN1Encodable p10 = new CertificationRequest(p10Info, 
				new AlgorithmIdentifier(sigAlgOid),
				signatureEncoding);

		baos = new ByteArrayOutputStream();
		dout = new DEROutputStream(baos);
		dout.writeObject(p10.getDERObject());
		dout.close();
		byte[] p10_der = baos.toByteArray();
		baos.close();

		// Breaks the Base64 text after every 64th character with the platform line separator, then
		// adds a separator and the end marker; a 100-character body gives lines of 64 and 36.
		String p10Pem = Base64.encode(p10_der);
		String crlf = System.getProperty("line.separator");

		StringBuffer ret = new StringBuffer();
		ret.append(CERTIFICATE_REQ_BEGIN).append(crlf);
		for(int i = 0; i < p10Pem.length(); i++){
			ret.append(p10Pem.charAt(i));
			if((i+1) % 64 == 0) ret.append(crlf);
		}
		ret.append(crlf).append(CERTIFICATE_REQ_END);
		
		return ret.toString();
	}
	
	/**
	 * Picks a KeyFactory by the key's algorithm OID, id-ecPublicKey giving EC and rsaEncryption
	 * giving RSA, both from the provider named INFOSEC, which must be registered or getInstance
	 * throws NoSuchProviderException; any other OID throws NoSuchAlgorithmException.
	 */
	private static PublicKey genPublicKey(SubjectPublicKeyInfo subPubKeyInfo)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeySpecException, IOException {
		KeyFactory keyFac = null;

		String algName = subPubKeyInfo.getAlgorithmId().getObjectId().getId();
		X509EncodedKeySpec x509eks = new X509EncodedKeySpec(
				subPubKeyInfo.getEncoded());

		// id-ecPublicKey
		if (algName.equalsIgnoreCase("1.2.840.10045.2.1"))
			keyFac = KeyFactory.getInstance("EC", "INFOSEC");
		else if (algName
				.equalsIgnoreCase(PKCSObjectIdentifiers.rsaEncryption.getId()))
			keyFac = KeyFactory.getInstance("RSA", "INFOSEC");
		else
			throw new NoSuchAlgorithmException(
					"Public Key getAlgorithmId not support (" + algName + ").");

		return keyFac.generatePublic(x509eks);
	}
	
	public PublicKey getPublicKey() {
		return publicKey;
	}

	public X509Name getSubject() {
		return subject;
	}
	
	/**
	 * Collects extensions keyed by OID from attributes of type PKCS#9 extensionRequest or
	 * CERTIFICATE_EXT_OID. Each entry must be OID, optional BOOLEAN critical, OCTET STRING; a
	 * two-element entry is non-critical, other shapes throw IOException, and a later duplicate OID
	 * replaces the earlier one.
	 */
	public Hashtable<DERObjectIdentifier, X509Extension> getCertificateExtension() throws IOException{
		Hashtable<DERObjectIdentifier, X509Extension> extTable = new Hashtable<DERObjectIdentifier, X509Extension>();
		// A request parsed from SPKAC has no csr, and one without attributes has nothing to read;
		// both give an empty table.
		if(csr == null) return extTable;
		ASN1Set attributes = csr.getCertificationRequestInfo().getAttributes();
		if(attributes == null) return extTable;
		for (int i = 0, size = attributes.size(); i < size; i++) {
			Attribute attr = Attribute.getInstance(attributes.getObjectAt(i));
			DERObjectIdentifier derOID = attr.getAttrType();
			if (derOID.getId().equals(CERTIFICATE_EXT_OID) || derOID.equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
				// Only the first value of the attribute is read.
				ASN1Sequence ext = (ASN1Sequence) attr.getAttrValues().getObjectAt(0);
				for(Enumeration<?> e = ext.getObjects(); e.hasMoreElements(); ){
					Object obj = e.nextElement();
					// Elements that are not sequences are skipped, not rejected.
					if(!(obj instanceof ASN1Sequence)) continue;
					ASN1Sequence seq = (ASN1Sequence)obj;
					int len = seq.size();
					boolean critical = false;
					DERObjectIdentifier oid = null;
					DEROctetString value = null;
					
					if(!(seq.getObjectAt(0) instanceof DERObjectIdentifier)) throw new IOException("format error, not a oid");
					else oid = (DERObjectIdentifier)seq.getObjectAt(0);
					if(len != 3 && len != 2) throw new IOException("format error, not an Extension");
					if(len == 2) {
						critical = false;
						if(!(seq.getObjectAt(1) instanceof DEROctetString)) throw new IOException("format error, not a DEROctetString");
						else value = (DEROctetString)seq.getObjectAt(1);
					}else if(len == 3) {
						if(!(seq.getObjectAt(1) instanceof DERBoolean)) throw new IOException("format error, not a DERBoolean");
						critical = ((DERBoolean)seq.getObjectAt(1)).isTrue();
						if(!(seq.getObjectAt(2) instanceof DEROctetString)) throw new IOException("format error, not a DEROctetString");
						value = (DEROctetString)seq.getObjectAt(2);
					}
					
					// Keeps only criticality and the raw OCTET STRING; the value inside is not
					// decoded.
					X509Extension extension = new X509Extension(critical, value);
					if(oid != null)
						extTable.put(oid, extension);
				}
			}
		}
		
		return extTable;
	}

	public CertificationRequest getCsr() {
		return csr;
	}

}
