/*
 * Implements an X.509 CRL that can be built two ways: from an already decoded CertificateList, or
 * from raw bytes that a lightweight fast parser (FX509CRL) indexes without building the full ASN.1
 * tree. Most getters first return a cached field, then try the fast parser's item offsets when
 * fxCRL is set, and only then fall back to the full CertificateList. That structure is decoded
 * lazily from bsCRL by invokeConstructMethod, once per object, when a method needs extensions,
 * entries or the version. parseData derives the signature name, parameters and indirect-CRL flag
 * from the full structure.
 */
package cn.com.brivotia.jce.provider;

import cn.com.brivotia.asn1.ASN1Encodable;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1OutputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROutputStream;
import cn.com.brivotia.asn1.util.ASN1Dump;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.CRLDistPoint;
import cn.com.brivotia.asn1.x509.CRLNumber;
import cn.com.brivotia.asn1.x509.CertificateList;
import cn.com.brivotia.asn1.x509.IssuingDistributionPoint;
import cn.com.brivotia.asn1.x509.TBSCertList;
import cn.com.brivotia.asn1.x509.Time;
import cn.com.brivotia.asn1.x509.X509Extension;
import cn.com.brivotia.asn1.x509.X509Extensions;
import cn.com.brivotia.jce.X509Principal;
import cn.com.brivotia.jce.provider.fastparser.DerUtil;
import cn.com.brivotia.jce.provider.fastparser.FX509CRL;
import cn.com.brivotia.jce.provider.fastparser.Item;
import cn.com.brivotia.util.encoders.Hex;
import cn.com.brivotia.x509.extension.X509ExtensionUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class X509CRLObjectFX extends X509CRL {
	/**
	 * Full decoded CRL. For byte-built objects it stays null until invokeConstructMethod or
	 * getCertificateList decodes bsCRL.
	 */
	private CertificateList certificateList;

	private String sigAlgName;
	private byte[] sigAlgParams;
	/**
	 * True when the IssuingDistributionPoint extension marks the CRL as indirect. It is passed to
	 * each X509CRLEntryObject so entries can carry their own certificate issuer.
	 */
	private boolean isIndirect;
	/**
	 * Guard flag for the one-time lazy decode.
	 */
	boolean isInvokeConstructMethod = false;
	/**
	 * Original encoded CRL bytes. They are set only by the byte[] constructor.
	 */
	byte[] bsCRL = null;
	/**
	 * Fast-parser view of bsCRL. Its items are offsets that the getters copy bytes out of.
	 */
	FX509CRL fxCRL = null;
	HashMap hmCRLs = new HashMap();

	public X509CRLObjectFX(CertificateList c) {
		this.certificateList = c;
		parseData();
	}

	/**
	 * Decodes the full structure from bsCRL at most once, using double-checked locking on this
	 * object. If decoding fails, certificateList stays null, and getCertificateList gets one more
	 * try.
	 */
	private void invokeConstructMethod() {
		if (this.isInvokeConstructMethod)
			return;
		synchronized (this) {
			if (!this.isInvokeConstructMethod) {
				// The flag is set before decoding because parseData calls isIndirectCRL, which
				// calls getExtensionValue and then getCertificateList. Those calls re-enter here
				// and must return at once instead of decoding again.
				this.isInvokeConstructMethod = true;
				if (this.bsCRL != null) {
					try {
						this.certificateList = CertificateList
								.getInstance(new ASN1InputStream(new ByteArrayInputStream(this.bsCRL)).readObject());
					} catch (IOException e) {
						return;
					}
					try {
						// A bad extension here is swallowed, so the object stays usable for the
						// fast-parser getters.
						parseData();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Fills sigAlgName, sigAlgParams and isIndirect from certificateList, which must already be
	 * set. Any failure becomes a CRLException thrown unchecked, because the constructor that calls
	 * this declares no exceptions.
	 */
	private void parseData() {
		try {
			this.sigAlgName = X509SignatureUtil.getSignatureName(this.certificateList.getSignatureAlgorithm());

			if (this.certificateList.getSignatureAlgorithm().getParameters() != null)
				this.sigAlgParams = ((ASN1Encodable) this.certificateList.getSignatureAlgorithm().getParameters())
						.getDEREncoded();
			else {
				this.sigAlgParams = null;
			}
			this.isIndirect = isIndirectCRL();
		} catch (Exception e) {
			throw sneakyThrow(new CRLException("CRL contents invalid: " + e));
		}
	}

	/**
	 * Parses only the outer layout with FX509CRL and turns each revoked serial's bytes into a
	 * BigInteger up front. isRevoked can then test membership without decoding the full CRL.
	 */
	public X509CRLObjectFX(byte[] obj) throws CRLException {
		this.bsCRL = obj;
		try {
			FX509CRL fcrl = new FX509CRL();
			fcrl.parse(obj, 0, obj.length);
			this.bsCRL = obj;
			this.fxCRL = fcrl;

			Vector vtRevokedCertSN = fcrl.getRevokedCertificateSNs();
			this.vtRevokedCertSN = new ArrayList(vtRevokedCertSN.size());
			for (int i = 0; i < vtRevokedCertSN.size(); ++i) {
				byte[] bsItem = DerUtil.copyByteArray(obj, (Item) vtRevokedCertSN.get(i));
				// The serial bytes are read as a two's-complement big-endian integer. For example,
				// bytes 0x01 0x00 give 256.
				BigInteger val = new BigInteger(bsItem);
				this.vtRevokedCertSN.add(val);
			}
		} catch (Exception e) {
			throw new CRLException("CRL contents invalid: " + e);
		}
	}

	/**
	 * Returns null when the bytes cannot be decoded. Callers that chain into getTBSCertList()
	 * would then fail with a NullPointerException.
	 */
	private CertificateList getCertificateList() {
		invokeConstructMethod();
		if (this.certificateList != null)
			return this.certificateList;
		if (this.bsCRL != null) {
			CertificateList cl = null;
			try {
				cl = CertificateList.getInstance(new ASN1InputStream(new ByteArrayInputStream(this.bsCRL)).readObject());
			} catch (IOException e) {
				return null;
			}
			try {
				parseData();
			} catch (Exception e) {
			}
			this.certificateList = cl;
			return cl;
		}
		return null;
	}

	/**
	 * Returns null unless the CRL is version 2 and has extensions. Otherwise it builds a new set
	 * of dotted OID strings whose critical flag equals the argument.
	 */
	private Set getExtensionOIDs(boolean critical) {
		invokeConstructMethod();
		if ((getVersion() == 2) && (getCertificateList().getTBSCertList().getExtensions() != null)) {
			Set set = new HashSet();
			X509Extensions extensions = getCertificateList().getTBSCertList().getExtensions();
			Enumeration e = extensions.oids();

			while (e.hasMoreElements()) {
				DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
				X509Extension ext = extensions.getExtension(oid);
				if (critical == ext.isCritical()) {
					set.add(oid.getId());
				}
			}
			return set;
		}
		return null;
	}

	/**
	 * Walks the revoked entries in order. Each entry gets the certificate issuer of the entry
	 * before it, and the first entry gets the CRL issuer. This is how issuer inheritance works in
	 * an indirect CRL, so the order of the walk matters even though the result is an unordered
	 * HashSet.
	 */
	private Set<X509CRLEntryObject> loadCRLEntries() {
		invokeConstructMethod();
		Set entrySet = new HashSet();

		Enumeration<?> revoked = getCertificateList().getRevokedCertificateEnumeration();

		X500Principal previousCertificateIssuer = getIssuerX500Principal();
		while (revoked.hasMoreElements()) {
			TBSCertList.CRLEntry entry = (TBSCertList.CRLEntry) revoked.nextElement();

			X509CRLEntryObject crlEntry = new X509CRLEntryObject(entry, this.isIndirect, previousCertificateIssuer);

			entrySet.add(crlEntry);

			previousCertificateIssuer = crlEntry.getCertificateIssuer();
		}

		return entrySet;
	}

	/**
	 * Reads the IssuingDistributionPoint extension, if present, and returns its indirectCRL flag.
	 * A malformed value raises ExtCRLException.
	 */
	private boolean isIndirectCRL() throws ExtCRLException {
		invokeConstructMethod();
		byte[] extData = getExtensionValue(X509Extensions.IssuingDistributionPoint.getId());
		if (extData != null) {
			try {
				IssuingDistributionPoint p = IssuingDistributionPoint
						.getInstance(X509ExtensionUtil.fromExtensionValue(extData));
				return p.isIndirectCRL();
			} catch (Exception e) {
				throw new ExtCRLException("Exception reading IssuingDistributionPoint", e);
			}
		}

		return false;
	}

	/**
	 * Only IssuingDistributionPoint and DeltaCRLIndicator count as handled. Removing them is
	 * harmless because getExtensionOIDs returns a new set on each call.
	 */
	public boolean hasUnsupportedCriticalExtension() {
		invokeConstructMethod();
		Set extensions = getCriticalExtensionOIDs();

		if (extensions == null) {
			return false;
		}

		extensions.remove(RFC3280CertPathUtilities.ISSUING_DISTRIBUTION_POINT);
		extensions.remove(RFC3280CertPathUtilities.DELTA_CRL_INDICATOR);

		return !(extensions.isEmpty());
	}

	public Set getCriticalExtensionOIDs() {
		invokeConstructMethod();
		return getExtensionOIDs(true);
	}

	public Set getNonCriticalExtensionOIDs() {
		invokeConstructMethod();
		return getExtensionOIDs(false);
	}

	/**
	 * Returns the DER encoding of the extension's OCTET STRING, including its tag and length. It
	 * returns null when the CRL has no extensions or lacks this OID.
	 */
	public byte[] getExtensionValue(String oid) {
		invokeConstructMethod();
		X509Extensions exts = getCertificateList().getTBSCertList().getExtensions();
		if (exts != null) {
			X509Extension ext = exts.getExtension(new DERObjectIdentifier(oid));

			if (ext != null) {
				try {
					return ext.getValue().getEncoded();
				} catch (Exception e) {
					throw new IllegalStateException("error parsing " + e.toString());
				}

			}

		}

		return null;
	}

	/**
	 * When the object was built from bytes, the stored array itself is returned rather than a
	 * copy.
	 */
	public byte[] getEncoded() throws CRLException {
		if (this.bsCRL != null)
			return this.bsCRL;
		if (this.fxCRL != null) {
			return this.bsCRL;
		}
		// Objects built from a CertificateList are re-encoded as DER on every call.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DEROutputStream dOut = new DEROutputStream(bOut);
		try {
			dOut.writeObject(this.certificateList);
			return bOut.toByteArray();
		} catch (IOException e) {
			throw new CRLException(e.toString());
		}
	}

	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		// Uses the provider registered under the name "INFOSEC".
		verify(key, "INFOSEC");
	}

	/**
	 * Decodes the outer signatureAlgorithm from the fast parser's bytes and caches it.
	 * ASN1InputStream needs tag and length, hence getItemDataAndTag. Without fxCRL, this returns
	 * whatever is already cached.
	 */
	public AlgorithmIdentifier getSignatureAlgorithm() {
		if (this.signatureAlgorithm != null) {
			return this.signatureAlgorithm;
		}
		if (this.fxCRL != null) {
			byte[] algsByteArray = this.fxCRL
					.getItemDataAndTag(this.fxCRL.getSignatureAlgorithm());
			ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(algsByteArray));
			try {
				this.signatureAlgorithm = AlgorithmIdentifier.getInstance(aIn.readObject());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		return this.signatureAlgorithm;
	}

	/**
	 * Same as getSignatureAlgorithm, but for the algorithm inside the TBSCertList. verify compares
	 * the two.
	 */
	public AlgorithmIdentifier getTBSSignature() {
		if (this.tbsSignatureAlgorithm != null) {
			return this.tbsSignatureAlgorithm;
		}
		if (this.fxCRL != null) {
			byte[] algsByteArray = this.fxCRL.getItemDataAndTag(this.fxCRL.getSignature());
			ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(algsByteArray));
			try {
				this.tbsSignatureAlgorithm = AlgorithmIdentifier.getInstance(aIn.readObject());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}

		}

		return this.tbsSignatureAlgorithm;
	}

	public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		// The outer and inner algorithm identifiers must match before any cryptographic check. The
		// fast-parser objects are compared when present, and otherwise those of the full
		// structure.
		if (fxCRL != null) {
			if (!(getSignatureAlgorithm().equals(getTBSSignature())))
				throw new CRLException("Signature algorithm on CertificateList does not match TBSCertList.");
		} else if (!(getCertificateList().getSignatureAlgorithm()).equals(getCertificateList().getTBSCertList().getSignature()))
			throw new CRLException("Signature algorithm on CertificateList does not match TBSCertList.");

		Signature sig = Signature.getInstance(getSigAlgName(), sigProvider);
		sig.initVerify(key);
		// The signature covers the TBSCertList exactly as encoded. On the fast path these are the
		// original bytes, and on the other path they are a DER re-encoding.
		sig.update(getTBSCertList());

		if (!(sig.verify(getSignature())))
			throw new SignatureException("CRL does not verify with supplied public key.");
	}

	public int getVersion() {
		invokeConstructMethod();
		return getCertificateList().getVersion();
	}

	/**
	 * Serials from the byte[] constructor. This is null for objects built from a CertificateList.
	 */
	ArrayList<BigInteger> vtRevokedCertSN = null;

	/**
	 * The fields below are lazy caches filled by the fast-parser branches of their getters.
	 */
	Principal issuerDN = null;

	AlgorithmIdentifier signatureAlgorithm = null;

	AlgorithmIdentifier tbsSignatureAlgorithm = null;

	X500Principal issuerX500Principal = null;

	Date thisUpdate = null;
	Date nextUpdate = null;
	byte[] tbsCertList = null;
	byte[] signature = null;
	String sigAlgOID = null;

	/**
	 * The fast path caches the principal, but the fallback builds a new X509Principal on each
	 * call.
	 */
	public Principal getIssuerDN() {
		if (this.issuerDN != null)
			return this.issuerDN;
		if (this.fxCRL != null) {
			byte[] issuerByteArray = this.fxCRL
					.getItemDataAndTag(this.fxCRL.getIssuer());
			try {
				this.issuerDN = new X509Principal(issuerByteArray);
				return this.issuerDN;
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		return new X509Principal(getCertificateList().getIssuer());
	}

	/**
	 * The fallback writes the issuer Name out with ASN1OutputStream and builds the principal from
	 * those bytes. An encoding failure becomes IllegalStateException.
	 */
	public X500Principal getIssuerX500Principal() {
		if (this.issuerX500Principal != null) {
			return this.issuerX500Principal;
		}
		if (this.fxCRL != null) {
			byte[] issuerByteArray = this.fxCRL
					.getItemDataAndTag(this.fxCRL.getIssuer());
			this.issuerX500Principal = (new X500Principal(issuerByteArray));
			return this.issuerX500Principal;
		}
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();

			new ASN1OutputStream(bOut).writeObject(getCertificateList().getIssuer());

			return new X500Principal(bOut.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException("can't encode issuer DN");
		}
	}

	public Date getThisUpdate() {
		if (this.thisUpdate != null) {
			return this.thisUpdate;
		}
		// Time.getInstance accepts either UTCTime or GeneralizedTime, so both encodings give a
		// Date.
		if (this.fxCRL != null) {
			byte[] dateByteArray = this.fxCRL
					.getItemDataAndTag(this.fxCRL.getThisUpdate());

			ASN1InputStream dIn = new ASN1InputStream(new ByteArrayInputStream(dateByteArray));

			try {
				return (this.thisUpdate = Time.getInstance(dIn.readObject()).getDate());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		return getCertificateList().getThisUpdate().getDate();
	}

	public Date getNextUpdate() {
		if (this.nextUpdate != null) {
			return this.nextUpdate;
		}
		// nextUpdate is optional in a CRL. The fast parser returns a null item when it is absent,
		// and the fallback returns null in that case too.
		if (this.fxCRL != null && this.fxCRL.getNextUpdate() != null) {
			byte[] dateByteArray = this.fxCRL
					.getItemDataAndTag(this.fxCRL.getNextUpdate());

			ASN1InputStream dIn = new ASN1InputStream(new ByteArrayInputStream(dateByteArray));

			try {
				return (this.nextUpdate = Time.getInstance(dIn.readObject()).getDate());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		return (getCertificateList().getNextUpdate() != null) ? getCertificateList().getNextUpdate().getDate() : null;
	}

	/**
	 * Scans the entries linearly. Each entry is built even when it does not match, so the
	 * certificate issuer passes forward exactly as in loadCRLEntries. The first match is returned,
	 * or null when none matches.
	 */
	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		invokeConstructMethod();
		Enumeration<?> revoked = getCertificateList().getRevokedCertificateEnumeration();
		X500Principal previousCertificateIssuer = getIssuerX500Principal();
		while (revoked.hasMoreElements()) {
			TBSCertList.CRLEntry entry = (TBSCertList.CRLEntry) revoked.nextElement();

			X509CRLEntryObject crlEntry = new X509CRLEntryObject(entry, this.isIndirect, previousCertificateIssuer);

			if (serialNumber.equals(entry.getUserCertificate().getValue())) {
				return crlEntry;
			}

			previousCertificateIssuer = crlEntry.getCertificateIssuer();
		}

		return null;
	}

	/**
	 * Returns null, not an empty set, when the CRL lists no revoked certificates. A non-empty
	 * result is read-only.
	 */
	public Set getRevokedCertificates() {
		invokeConstructMethod();
		Set entrySet = loadCRLEntries();

		if (!(entrySet.isEmpty())) {
			return Collections.unmodifiableSet(entrySet);
		}
		return null;
	}

	public byte[] getTBSCertList() throws CRLException {
		if (this.tbsCertList != null) {
			return this.tbsCertList;
		}
		if (this.fxCRL != null) {
			// The slice is cached and returned without copying.
			return this.tbsCertList = this.fxCRL
					.getItemDataAndTag(this.fxCRL.getTBSCertList());
		}
		try {
			return getCertificateList().getTBSCertList().getEncoded("DER");
		} catch (IOException e) {
			throw new CRLException(e.toString());
		}
	}

	public byte[] getSignature() {
		if (this.signature != null) {
			return this.signature;
		}
		if (this.fxCRL != null) {
			// getItemData yields only the BIT STRING content, without tag and length.
			byte[] signData = this.fxCRL
					.getItemData(this.fxCRL.getSignatureValue());

			// skip the leading unused-bits byte of the BIT STRING
			byte[] outSignData = new byte[signData.length - 1];
			// For example, content of 257 bytes, a 0x00 unused-bits byte followed by 256 signature
			// bytes, gives a 256-byte signature.
			System.arraycopy(signData, 1, outSignData, 0, signData.length - 1);
			this.signature = outSignData;
			return this.signature;
		}

		return getCertificateList().getSignature().getBytes();
	}

	/**
	 * A CertificateList-built object gets this value from parseData. A byte-built object derives
	 * it from the fast parser's algorithm identifier on first use.
	 */
	public String getSigAlgName() {
		if (this.sigAlgName != null) {
			return this.sigAlgName;
		}
		if (this.fxCRL != null) {
			this.sigAlgName = X509SignatureUtil.getSignatureName(getSignatureAlgorithm());
		}
		return this.sigAlgName;
	}

	public String getSigAlgOID() {
		if (this.sigAlgOID != null) {
			return this.sigAlgOID;
		}
		// The OID is read from the fast parser's signatureAlgorithm bytes and cached. The fallback
		// reads it from the full structure without caching.
		if (this.fxCRL != null) {
			byte[] signAlgByteArray = this.fxCRL
					.getItemData(this.fxCRL.getSignatureAlgorithm());
			try {
				return (this.sigAlgOID = AlgorithmIdentifier.getInstance(
						DerUtil.getDerObject(signAlgByteArray)).getObjectId().getId());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		return getCertificateList().getSignatureAlgorithm().getObjectId().getId();
	}

	/**
	 * Returns a copy so callers cannot change the stored parameters.
	 */
	public byte[] getSigAlgParams() {
		invokeConstructMethod();
		if (this.sigAlgParams != null) {
			byte[] tmp = new byte[this.sigAlgParams.length];

			System.arraycopy(this.sigAlgParams, 0, tmp, 0, tmp.length);

			return tmp;
		}

		return null;
	}

	public String toString() {
		invokeConstructMethod();
		StringBuffer buf = new StringBuffer();
		String nl = System.getProperty("line.separator");

		buf.append("              Version: ").append(getVersion()).append(nl);
		buf.append("             IssuerDN: ").append(getIssuerDN()).append(nl);
		buf.append("          This update: ").append(getThisUpdate()).append(nl);
		buf.append("          Next update: ").append(getNextUpdate()).append(nl);
		buf.append("  Signature Algorithm: ").append(getSigAlgName()).append(nl);

		byte[] sig = getSignature();

		// The signature is shown as hex, 20 bytes per line. For a 50-byte signature, the first
		// line holds bytes 0 to 19. The loop then prints bytes 20 to 39 at i=20, because 20 < 30,
		// and bytes 40 to 49 at i=40, where only 10 bytes remain.
		buf.append("            Signature: ").append(new String(Hex.encode(sig, 0, 20))).append(nl);

		for (int i = 20; i < sig.length; i += 20) {
			if (i < sig.length - 20) {
				buf.append("                       ").append(new String(Hex.encode(sig, i, 20))).append(nl);
			} else {
				buf.append("                       ").append(new String(Hex.encode(sig, i, sig.length - i)))
						.append(nl);
			}
		}

		X509Extensions extensions = getCertificateList().getTBSCertList().getExtensions();

		if (extensions != null) {
			Enumeration e = extensions.oids();

			if (e.hasMoreElements()) {
				buf.append("           Extensions: ").append(nl);
			}

			while (e.hasMoreElements()) {
				DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
				X509Extension ext = extensions.getExtension(oid);

				// Known CRL extensions are decoded into their typed forms for printing, and any
				// other OID is dumped as generic ASN.1. If decoding fails, the line shows "*****"
				// instead of throwing.
				if (ext.getValue() != null) {
					byte[] octs = ext.getValue().getOctets();
					ASN1InputStream dIn = new ASN1InputStream(octs);
					buf.append("                       critical(").append(ext.isCritical()).append(") ");
					try {
						if (oid.equals(X509Extensions.CRLNumber)) {
							buf.append(new CRLNumber(DERInteger.getInstance(dIn.readObject()).getPositiveValue()))
									.append(nl);
						} else if (oid.equals(X509Extensions.DeltaCRLIndicator)) {
							buf.append("Base CRL: "
									+ new CRLNumber(DERInteger.getInstance(dIn.readObject()).getPositiveValue()))
									.append(nl);
						} else if (oid.equals(X509Extensions.IssuingDistributionPoint)) {
							buf.append(new IssuingDistributionPoint((ASN1Sequence) dIn.readObject())).append(nl);
						} else if (oid.equals(X509Extensions.CRLDistributionPoints)) {
							buf.append(new CRLDistPoint((ASN1Sequence) dIn.readObject())).append(nl);
						} else if (oid.equals(X509Extensions.FreshestCRL)) {
							buf.append(new CRLDistPoint((ASN1Sequence) dIn.readObject())).append(nl);
						} else {
							buf.append(oid.getId());
							buf.append(" value = ").append(ASN1Dump.dumpAsString(dIn.readObject())).append(nl);
						}
					} catch (Exception ex) {
						buf.append(oid.getId());
						buf.append(" value = ").append("*****").append(nl);
					}

				} else {
					buf.append(nl);
				}
			}
		}

		Set set = getRevokedCertificates();

		if (set != null) {
			Iterator it = set.iterator();

			while (it.hasNext()) {
				buf.append(it.next());
				buf.append(nl);
			}
		}

		return buf.toString();
	}

	/**
	 * Accepts only X.509 certificates. It still needs the full structure, and it returns false
	 * when the CRL has no entries.
	 */
	public boolean isRevoked(Certificate cert) {
		if (!(cert.getType().equals("X.509"))) {
			throw new RuntimeException("X.509 CRL used with non X.509 Cert");
		}

		TBSCertList.CRLEntry[] certs = getCertificateList().getRevokedCertificates();
		if (certs != null) {
			BigInteger serial = ((X509Certificate) cert).getSerialNumber();
			int size = certs.length;

			for (int i = 0; i < size; ++i) {
				// When the serial list from the byte[] constructor exists, membership in it
				// decides the result. Otherwise each entry's serial is compared with the
				// certificate's.
				if (this.vtRevokedCertSN != null) {
					if (this.vtRevokedCertSN.contains(serial)) {
						return true;
					}
				} else {
					if (certs[i].getUserCertificate().getValue().equals(serial))
						return true;
				}
			}
			return false;
		}

		return false;
	}

	// Rethrows a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generics erase the cast, so the checked exception passes through unchanged. The
		// RuntimeException return type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
}
