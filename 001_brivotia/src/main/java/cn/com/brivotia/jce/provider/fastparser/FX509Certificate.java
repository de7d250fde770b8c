/*
 * Locates the fields of a DER-encoded X.509 certificate inside a byte array as Items holding an
 * absolute offset and a length. parse splits the outer Certificate into tbsCertificate,
 * signatureAlgorithm and signatureValue. It then walks TBSCertificate in field order, taking
 * version, the two unique IDs and extensions only when their context tag comes next. The issuer
 * Item is widened to its whole encoding, while the other fields cover content only, and isRoot and
 * isEqual depend on this when they compare names across two certificates. The parsed array is kept
 * for the byte-copy helpers.
 */
package cn.com.brivotia.jce.provider.fastparser;

/*
 * Certificate ::= SEQUENCE { tbsCertificate TBSCertificate, signatureAlgorithm AlgorithmIdentifier, signatureValue
 * BIT STRING } TBSCertificate ::= SEQUENCE { version [0] EXPLICIT Version DEFAULT v1, serialNumber CertificateSerialNumber,
 * signature AlgorithmIdentifier, issuer Name, validity Validity, subject Name, subjectPublicKeyInfo
 * SubjectPublicKeyInfo, issuerUniqueID [1] IMPLICIT UniqueIdentifier OPTIONAL, subjectUniqueID [2] IMPLICIT
 * UniqueIdentifier OPTIONAL, extensions [3] EXPLICIT Extensions OPTIONAL }
 */
public class FX509Certificate {

	/**
	 * Most fields start as empty Items, so an absent version or extensions reads as that initial
	 * Item, not null; issuerUniqueID and subjectUniqueID have no initializer and stay null when
	 * absent.
	 */
	private Item tbsCertificate = new Item(); // 0
	private Item signatureAlgorithm = new Item(); // 0
	private Item signatureValue = new Item(); // 0

	private Item version = new Item(); // 1
	private Item serialNumber = new Item(); // 1
	private Item signature = new Item(); // 1
	private Item issuer = new Item(); // 1
	private Item validity = new Item(); // 1
	private Item subject = new Item(); // 1
	private Item subjectPublicKeyInfo = new Item(); // 1
	private Item issuerUniqueID;
	private Item subjectUniqueID;
	private Item extensions = new Item(); // 1

	/**
	 * The array last given to parse; the copy helpers read from it, so parse must run before them.
	 */
	private byte[] input = null;

	public FX509Certificate() {
	}

	public FX509Certificate(byte[] indata, Item sdItem) {
		parse(indata, sdItem.offset, sdItem.length);
	}

	/**
	 * Copies a field's content bytes, and a null Item gives an empty array.
	 */
	public byte[] getItemData(Item item) {
		if (item == null)
			return new byte[0];
		byte[] data = new byte[item.length];
		System.arraycopy(input, item.offset, data, 0, item.length);
		return data;
	}

	/**
	 * Takes the tagsize header bytes in front of the content as well; for issuer, which parse has
	 * already widened, this reaches tagsize bytes further back.
	 */
	public byte[] getItemDataAndTag(Item item) {
		if (item == null)
			return new byte[0];
		byte[] data = new byte[item.length + item.tagsize];
		System.arraycopy(input, item.offset - item.tagsize, data, 0, item.length + item.tagsize);
		return data;
	}

	public void parse(byte[] indata, int offset, int length) {
		input = indata;
		Item item = new Item();
		int lastOffset = 0;

		DerUtil.computeOffset(indata, item, offset, lastOffset);
		// The first call decodes the outer Certificate, and calling again at its content start
		// decodes its first child, TBSCertificate.
		DerUtil.computeOffset(indata, item, offset, item.offset);

		// TbsCertificate
		lastOffset = item.offset + item.length;
		item.offset += offset;
		tbsCertificate = new Item(item);
		if (DerUtil.debug) {
			System.out.println("###############TBSCertificate @ FX509Certificate:");
			DerUtil.printItem(indata, tbsCertificate);
		}

		// signatureAlgorithm
		DerUtil.computeOffset(indata, item, offset, lastOffset);
		lastOffset = item.offset + item.length;
		item.offset += offset;
		signatureAlgorithm = new Item(item);
		if (DerUtil.debug) {
			System.out.println("Certificate signatureAlgorithm @ (" + signatureAlgorithm.offset + ","
				+ signatureAlgorithm.length);
			DerUtil.printItem(indata, signatureAlgorithm);
		}

		// signatureValue
		DerUtil.computeOffset(indata, item, offset, lastOffset);
		item.offset += offset;
		signatureValue = new Item(item);
		if (DerUtil.debug) {
			System.out.println("Certificate signatureValue @ (" + signatureValue.offset + "," + signatureValue.length);
			DerUtil.printItem(indata, signatureValue);
		}

		// Step into TBSCertificate
		int tempOffset = tbsCertificate.offset - offset;

		// X509 Version
		if ((indata[tempOffset + offset] & 0xA0) == 0xA0) {
			// The mask test passes for 0xA0, the [0] constructed tag that wraps an explicit
			// version; without it the certificate is v1 and version keeps its empty Item. The
			// stored Item is the wrapper's content, which is the INTEGER inside it.
			DerUtil.computeOffset(indata, item, offset, tempOffset);
			tempOffset = item.offset + item.length;
			item.offset += offset;
			version = new Item(item);
			if (DerUtil.debug) {
				System.out.println("version");
				DerUtil.printItem(indata, version);
			}
		}

		// Certificate Serial Number
		DerUtil.computeOffset(indata, item, offset, tempOffset);
		tempOffset = item.offset + item.length;
		item.offset += offset;
		serialNumber = new Item(item);
		if (DerUtil.debug) {
			System.out.println("serialNumber @ FX509Certificate:");
			DerUtil.printItem(indata, serialNumber);
		}

		// signature
		DerUtil.computeOffset(indata, item, offset, tempOffset);
		tempOffset = item.offset + item.length;
		item.offset += offset;
		signature = new Item(item);

		// Issuer of Certificate, including its tag
		DerUtil.computeOffset(indata, item, offset, tempOffset);
		tempOffset = item.offset + item.length;
		item.offset += offset;
		issuer = new Item(item);
		// Widening to the full tag-length-value puts the header inside issuer.length, so content
		// at 120 with tagsize 4 and length 80 becomes offset 116 and length 84.
		issuer.offset -= issuer.tagsize;
		issuer.length += issuer.tagsize;
		if (DerUtil.debug) {
			System.out.println("issuer @ FX509Certificate:");
			DerUtil.printItem(indata, issuer);
		}

		// Validity
		DerUtil.computeOffset(indata, item, offset, tempOffset);
		tempOffset = item.offset + item.length;
		item.offset += offset;
		validity = new Item(item);

		// Subject of Certificate
		DerUtil.computeOffset(indata, item, offset, tempOffset);
		tempOffset = item.offset + item.length;
		item.offset += offset;
		subject = new Item(item);

		// SubjectPublicKeyInfo of Certificate
		DerUtil.computeOffset(indata, item, offset, tempOffset);
		tempOffset = item.offset + item.length;
		item.offset += offset;
		subjectPublicKeyInfo = new Item(item);

		// issuerUniqueID [1] IMPLICIT UniqueIdentifier OPTIONAL
		if (((tempOffset + offset) < length) && ((indata[tempOffset + offset] & 0xFF) == 0xA1)) {
			// 0xA1 marks issuerUniqueID. The position test compares the absolute index tempOffset
			// + offset with length, and when either test fails issuerUniqueID stays null.
			DerUtil.computeOffset(indata, item, offset, tempOffset);
			tempOffset = item.offset + item.length;
			item.offset += offset;
			issuerUniqueID = new Item(item);
		}

		// subjectUniqueID [2] IMPLICIT UniqueIdentifier OPTIONAL
		if (((tempOffset + offset) < length) && ((indata[tempOffset + offset] & 0xFF) == 0xA2)) {
			// The same pattern with tag 0xA2; it runs only after issuerUniqueID has been taken or
			// skipped, because tempOffset only moves forward.
			DerUtil.computeOffset(indata, item, offset, tempOffset);
			tempOffset = item.offset + item.length;
			item.offset += offset;
			subjectUniqueID = new Item(item);
		}

		// TBSCertificate.extensions
		if (((tempOffset + offset) < (indata.length)) && ((indata[tempOffset + offset] & 0xFF) == 0xA3)) {
			// This check is bounded by indata.length. The stored Item is the content of the
			// explicit [3] wrapper, the Extensions SEQUENCE, and it is the last field read.
			DerUtil.computeOffset(indata, item, offset, tempOffset);
			item.offset += offset;
			extensions = new Item(item);
		}
	}

	// Compares the issuer of the first certificate with the subject of the second one
	public final boolean isRoot(byte[] certData, int certOffset, int certLength, byte[] subjectCertData,
										int subjectCertOffset, int subjectCertLength) {
		// Both encodings are parsed into fresh objects, so this instance's own fields are neither
		// read nor changed.
		FX509Certificate target = new FX509Certificate();
		FX509Certificate subjectTarget = new FX509Certificate();
		target.parse(certData, certOffset, certLength);
		subjectTarget.parse(subjectCertData, subjectCertOffset, subjectCertLength);

		Item s_issuer, s_subject;
		s_issuer = target.getIssuer();
		s_subject = subjectTarget.getSubject();
		// issuer includes its tag, so subject is compared from its tag too
		return DerUtil.isEqual(certData, s_issuer.offset, subjectCertData, s_subject.offset - s_subject.tagsize, s_issuer.length);
	}

	public final boolean isEqual(byte[] certData, int certOffset, int certLength, byte[] subjectCertData,
										 int subjectCertOffset, int subjectCertLength) {
		// Both certificates are parsed afresh, and subjects are compared first by content over the
		// first subject's length. The issuers, both widened to their full encoding, are compared
		// only when the subjects match. Every span comes from the first certificate, so the second
		// is read over those same lengths.
		FX509Certificate target = new FX509Certificate();
		FX509Certificate subjectTarget = new FX509Certificate();
		target.parse(certData, certOffset, certLength);
		subjectTarget.parse(subjectCertData, subjectCertOffset, subjectCertLength);

		Item s_issuer, s_subject;
		s_subject = target.getSubject();
		boolean temp = DerUtil.isEqual(certData, s_subject.offset, subjectCertData, subjectTarget.getSubject().offset,
			s_subject.length);
		if (temp) {
			s_issuer = target.getIssuer();
			temp = DerUtil.isEqual(certData, s_issuer.offset, subjectCertData, subjectTarget.getIssuer().offset,
				s_issuer.length);
			return temp;
		} else {
			return false;
		}
	}

	public final Item getTbsCertificate() {
		return tbsCertificate;
	}

	public final Item getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public final Item getSignatureValue() {
		return signatureValue;
	}

	public final Item getVersion() {
		return version;
	}

	public final Item getSerialNumber() {
		return serialNumber;
	}

	public final Item getSignature() {
		return signature;
	}

	/**
	 * Spans the whole issuer encoding, tag and length included.
	 */
	public final Item getIssuer() {
		return issuer;
	}

	public final Item getValidity() {
		return validity;
	}

	/**
	 * Covers content only, unlike getIssuer, so a caller comparing it with an issuer must step
	 * back by tagsize.
	 */
	public final Item getSubject() {
		return subject;
	}

	public final Item getSubjectPublicKeyInfo() {
		return subjectPublicKeyInfo;
	}

	public final Item getIssuerUniqueID() {
		return issuerUniqueID;
	}

	public final Item getSubjectUniqueID() {
		return subjectUniqueID;
	}

	public final Item getExtensions() {
		return extensions;
	}
}
