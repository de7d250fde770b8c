/*
 * Locates the parts of a DER-encoded CMS EnvelopedData inside a byte array and records each as an
 * Item holding an absolute offset and a content length. parse walks the outer SEQUENCE to version,
 * recipientInfos and encryptedContentInfo. It hands encryptedContentInfo to an
 * EncryptedContentInfo, then turns each element of the recipientInfos SET into a parsed
 * RecipientInfo. The getters return these results, and their offsets index the array that was
 * parsed.
 */
package cn.com.brivotia.jce.provider.fastparser;

import java.util.ArrayList;

public class EnvelopedData {
	private Item version = new Item();
	private Item recipientInfos = new Item();
	private Item encryptedContentInfo = new Item();
	/**
	 * Filled by parse with one RecipientInfo per element of the recipientInfos SET, in encoded
	 * order; parse appends to it and never clears it.
	 */
	private ArrayList vRecipientInfo = new ArrayList(1);
	private EncryptedContentInfo oEncryptedContentInfo = new EncryptedContentInfo();

	public EnvelopedData() {
	}

	public EnvelopedData(byte[] indata, Item sdItem) {
		parse(indata, sdItem.offset, sdItem.length);
	}

	/*
	 * EnvelopedData ::= SEQUENCE { version CMSVersion, recipientInfos
	 * RecipientInfos, encryptedContentInfo EncryptedContentInfo,
	 * unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
	 */
	public void parse(byte[] indata, int offset, int length) {
		int lastOffset = 0;
		if (DerUtil.debug) {
			DerUtil.printBytes(indata, offset, length, 16);
		}

		Item item = new Item();
		DerUtil.computeOffset(indata, item, offset, lastOffset);
		// Step into the enclosing SEQUENCE
		DerUtil.computeOffset(indata, item, offset, item.offset);
		// Offsets from computeOffset are used relative to offset: content start plus length gives
		// the next sibling's start, and offset is added only afterwards to make the stored value
		// absolute.
		lastOffset = item.offset + item.length;
		item.offset += offset;
		version = new Item(item);

		DerUtil.computeOffset(indata, item, offset, lastOffset);
		lastOffset = item.offset + item.length;
		item.offset += offset;
		recipientInfos = new Item(item);

		DerUtil.computeOffset(indata, item, offset, lastOffset);
		item.offset += offset;
		encryptedContentInfo = new Item(item);

		if (DerUtil.debug) {
			System.out.println("Version is (" + version.offset + "," + version.length + ")\n" +
				"RecipientInfos is (" + recipientInfos.offset + "," + recipientInfos.length + ")\n" +
				"encryptedContentInfo is (" + encryptedContentInfo.offset + "," + encryptedContentInfo.length + ")");
		}

		oEncryptedContentInfo.parse(indata, encryptedContentInfo.offset, encryptedContentInfo.length);

		// i is relative to the SET's content start and each pass moves it past one element, so an
		// empty SET leaves vRecipientInfo empty; an element with a 2-byte header and 20 content
		// bytes gives item.offset 2, length 20 and a next i of 22.
		for (int i = 0; i < recipientInfos.length; ) {
			DerUtil.computeOffset(indata, item, recipientInfos.offset, i);
			i = item.offset + item.length;
			item.offset += recipientInfos.offset;
			RecipientInfo info = new RecipientInfo();
			info.parse(indata, item.offset, item.length);
			if (DerUtil.debug) {
				DerUtil.printItem(indata, item);
			}
			vRecipientInfo.add(info);
		}
	}

	public final Item getVer() {
		return version;
	}

	public final Item getRecipientInfos() {
		return recipientInfos;
	}

	public final Item getEncryptedContentInfo() {
		return encryptedContentInfo;
	}

	public final ArrayList getVRecipientInfo() {
		return vRecipientInfo;
	}

	public final EncryptedContentInfo getEncryptedContentInfoObject() {
		return oEncryptedContentInfo;
	}
}
