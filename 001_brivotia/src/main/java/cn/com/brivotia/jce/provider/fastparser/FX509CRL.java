/*
 * Finds the fields of a DER-encoded X.509 CRL inside a byte array and records each as an Item
 * holding an absolute offset and a content length. parse splits the outer CertificateList into its
 * three parts, then steps into TBSCertList and walks its fields in order. The optional version,
 * nextUpdate, revokedCertificates and crlExtensions are taken only when the next tag or the
 * remaining space allows. fetchSN reduces the revoked entries to their serial numbers. The parsed
 * array is kept so that getItemData and getItemDataAndTag can copy a field's bytes back out, which
 * means parse must run first.
 */
package cn.com.brivotia.jce.provider.fastparser;

import java.io.FileInputStream;
import java.util.Vector;

/*
 * CertificateList ::= SEQUENCE { tbsCertList TBSCertList, signatureAlgorithm AlgorithmIdentifier, signatureValue BIT
 * STRING } TBSCertList ::= SEQUENCE { version Version OPTIONAL, -- if present, must be v2 signature
 * AlgorithmIdentifier, issuer Name, thisUpdate Time, nextUpdate Time OPTIONAL, revokedCertificates SEQUENCE OF SEQUENCE
 * { userCertificate CertificateSerialNumber, revocationDate Time, crlEntryExtensions Extensions OPTIONAL -- if present,
 * must be v2 } OPTIONAL, crlExtensions [0] EXPLICIT Extensions OPTIONAL -- if present, must be v2 }
 */
public class FX509CRL {

	private Item TBSCertList;
	private Item signatureAlgorithm;
	private Item signatureValue;

	/**
	 * Set only when the first TBSCertList field is a one-byte value of 1; otherwise it stays null.
	 */
	private Item version;

	private Item signature; // TBSCertList.signature
	private Item issuer; // TBSCertList.issuer
	private Item thisUpdate; // TBSCertList.thisUpdate
	/**
	 * Stays null when the CRL has no nextUpdate or TBSCertList ends after thisUpdate.
	 */
	private Item nextUpdate; // TBSCertList.nextUpdate
	private Item revokedCertificates = new Item(); // TBSCertList.revokedCertificates
	private Item crlExtensions = new Item(); // TBSCertList.crlExtensions

	/**
	 * Holds one Item per revoked entry, each spanning that entry's userCertificate serial number
	 * at an absolute offset.
	 */
	private Vector vsn = new Vector(0); // SN[]
	/**
	 * The array last given to parse; getItemData indexes it with the stored absolute offsets.
	 */
	private byte[] input = null;

	public FX509CRL() {
	}

	public FX509CRL(byte[] indata, Item crlItem) {
		parse(indata, crlItem.offset, crlItem.length);
	}

	/**
	 * Walks the entries of a revoked list whose content starts at offset and spans length bytes.
	 * item is each entry SEQUENCE and sn is its first child, the serial. A fresh sn is built on
	 * each pass because that object itself goes into vsn. The loop runs while at least three bytes
	 * remain, so a length of 40 stops once i reaches 38.
	 */
	private void fetchSN(byte[] indata, int offset, int length, Vector vsn) {
		Item item = new Item();
		int i = 0;
		for (; i < length - 2; ) {
			Item sn = new Item();
			DerUtil.computeOffset(indata, item, offset, i);
			DerUtil.computeOffset(indata, sn, offset, item.offset);
			i = item.offset + item.length;
			sn.offset += offset;
			if (DerUtil.debug) {
				DerUtil.printItem(indata, sn);
			}
			vsn.add(sn);
		}
	}

	/**
	 * Sizes the buffer from available() and fills it with one read; any exception is printed and
	 * the method returns null.
	 */
	static byte[] readCRL(String file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Prints its arguments, parses a fixed CRL file from disk and prints each revoked serial
	 * numbered from 1; a null from readCRL makes indata.length throw.
	 */
	public static void main(String[] args) {
		FX509CRL crl = new FX509CRL();
		for (int i = 0; i < args.length; i++) {
			System.out.println(args[i]);
		}

		byte[] indata = readCRL("D:/testuser/PKITS_data/crls/BasicSelfIssuedOldKeySelfIssuedCertCRL.crl");
		System.out.println("\nFast:\n");
		crl.parse(indata, 0, indata.length);

		Vector snv = crl.getRevokedCertificateSNs();
		for (int i = 0, j = 1; i < snv.size(); j++) {
			System.out.print("SN[" + j + "]=");
			Item snItem = new Item((Item) snv.get(i));
			DerUtil.printItem(indata, snItem);
			i++;
		}
	}

	public void parse(byte[] indata, int offset, int length) {
		input = indata;
		int lastOffset = 0;
		Item item = new Item();
		DerUtil.computeOffset(indata, item, offset, lastOffset);
		// Only the content start is kept, so the next call decodes the first child of
		// CertificateList instead of skipping past the whole structure.
		lastOffset = item.offset;
		item.offset += offset;

		// tbsCertList
		DerUtil.computeOffset(indata, item, offset, lastOffset);
		lastOffset = item.offset + item.length;
		item.offset += offset;
		TBSCertList = new Item(item);
		// signatureAlgorithm
		DerUtil.computeOffset(indata, item, offset, lastOffset);
		lastOffset = item.offset + item.length;
		item.offset += offset;
		signatureAlgorithm = new Item(item);
		// signatureValue
		DerUtil.computeOffset(indata, item, offset, lastOffset);
		item.offset += offset;
		signatureValue = new Item(item);

		// Step into TBSCertList
		DerUtil.computeOffset(indata, item, offset, (TBSCertList.offset - offset));
		// Version
		if ((item.length == 1) && (indata[offset + item.offset] == 0x01)) {
			// A v2 CRL encodes its version as the one-byte INTEGER 1, and only the length and
			// value are tested. On a match item moves to the next field, so the steps below always
			// begin at signature.
			version = new Item(item);
			version.offset += offset;
			DerUtil.computeOffset(indata, item, offset, (item.offset + item.length));
		}

		// signature @ TBSCertList
		lastOffset = item.offset + item.length;
		item.offset += offset;
		signature = new Item(item);
		if (DerUtil.debug) {
			System.out.println("signature:");
			DerUtil.printItem(indata, signature);
		}

		// issuer @ TBSCertList
		DerUtil.computeOffset(indata, item, offset, lastOffset);
		lastOffset = item.offset + item.length;
		item.offset += offset;
		issuer = new Item(item);
		if (DerUtil.debug) {
			System.out.println("issuer:");
			DerUtil.printItem(indata, issuer);
		}

		// thisUpdate
		DerUtil.computeOffset(indata, item, offset, lastOffset);
		lastOffset = item.offset + item.length;
		item.offset += offset;
		thisUpdate = new Item(item);
		if (DerUtil.debug) {
			System.out.println("thisUpdate:");
			DerUtil.printItem(indata, thisUpdate);
		}

		// Nothing left in TBSCertList
		if ((offset + lastOffset) > (TBSCertList.offset + TBSCertList.length - 1)) {
			// Returning here leaves nextUpdate null and revokedCertificates and crlExtensions as
			// their empty initial Items; with TBSCertList content at 10 and length 100, this
			// happens once lastOffset reaches the last byte, 109.
			return;
		}

		// nextUpdate (optional): a UTCTime or GeneralizedTime
		if ((indata[offset + lastOffset] & 0xFF) == 0x17 || (indata[offset + lastOffset] & 0xFF) == 0x18) {
			// 0x17 and 0x18 are the UTCTime and GeneralizedTime tags, the two Time choices, so any
			// other tag means nextUpdate was left out.
			DerUtil.computeOffset(indata, item, offset, lastOffset);
			lastOffset = item.offset + item.length;
			item.offset += offset;
			nextUpdate = new Item(item);
			if (DerUtil.debug) {
				System.out.println("nextUpdate:");
				DerUtil.printItem(indata, nextUpdate);
			}
		}

		// check if "revokedCertificates" is present
		if (offset + lastOffset < (TBSCertList.offset + TBSCertList.length - 1) && ((indata[offset + lastOffset] & 0xFF) != 0xA0)) {
			// Any tag other than 0xA0, the [0] constructed tag of crlExtensions, is taken as the
			// revokedCertificates SEQUENCE; the test needs at least a tag and a length byte left,
			// so with TBSCertList ending at 109 the field must start at 108 or earlier.
			DerUtil.computeOffset(indata, item, offset, lastOffset);
			lastOffset = item.offset + item.length;
			item.offset += offset;
			revokedCertificates = new Item(item);
			if (DerUtil.debug) {
				System.out.println("revokedCertificates:");
			}
			// revokedCertificates.offset is already absolute, so fetchSN adds it to each entry
			// offset that it finds relative to that start.
			fetchSN(indata, revokedCertificates.offset, revokedCertificates.length, vsn);
		}

		// check if "crlExtensions" is present
		if (offset + lastOffset < (TBSCertList.offset + TBSCertList.length - 1) && ((indata[offset + lastOffset] & 0xFF) == 0xA0)) {
			// The stored Item is the content of the explicit [0] wrapper, which is the Extensions
			// SEQUENCE.
			DerUtil.computeOffset(indata, item, offset, lastOffset);
			item.offset += offset;
			crlExtensions = new Item(item);
			if (DerUtil.debug) {
				System.out.println("crlExtensions:");
				DerUtil.printItem(indata, crlExtensions);
			}
		}
	}

	/**
	 * Copies a field's content bytes from the parsed array, and a null Item gives an empty array;
	 * before parse runs, input is null and System.arraycopy throws.
	 */
	public byte[] getItemData(Item item) {
		if (item == null)
			return new byte[0];
		byte[] data = new byte[item.length];
		System.arraycopy(input, item.offset, data, 0, item.length);
		return data;
	}

	/**
	 * Also copies the tagsize header bytes in front of the content, so offset 50, tagsize 2 and
	 * length 10 copy 12 bytes starting at 48.
	 */
	public byte[] getItemDataAndTag(Item item) {
		if (item == null)
			return new byte[0];
		byte[] data = new byte[item.length + item.tagsize];
		System.arraycopy(input, item.offset - item.tagsize, data, 0, item.length + item.tagsize);
		return data;
	}

	public final Item getTBSCertList() {
		return TBSCertList;
	}

	public final Item getSignature() {
		return signature;
	}

	public final Item getIssuer() {
		return issuer;
	}

	public final Item getThisUpdate() {
		return thisUpdate;
	}

	public final Item getNextUpdate() {
		return nextUpdate;
	}

	/**
	 * A raw Vector of Item; callers cast each element.
	 */
	public final Vector getRevokedCertificateSNs() {
		return vsn;
	}

	public final Item getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public final Item getSignatureValue() {
		return signatureValue;
	}
}
