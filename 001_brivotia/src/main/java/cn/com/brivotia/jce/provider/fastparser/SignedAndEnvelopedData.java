/*
 * Parses a signed-and-enveloped structure from a DER byte array without copying it, recording each
 * component as an Item (offset and length into that array). parse walks the top-level children in
 * a fixed order, reads up to two context-tagged optional blocks and an optional signer-info
 * element, then decodes the encrypted content info and each recipient info into their own objects.
 * The range given to parse starts at the first child, the version, not at an enclosing SEQUENCE
 * header. The stored Items point into the caller's array, so that array must stay unchanged while
 * they are used.
 */
package cn.com.brivotia.jce.provider.fastparser;

import java.util.Vector;

public class SignedAndEnvelopedData {
	private int version;//the syntax version number
	private Item recipientInfos=new Item();//collection of recipient-specific information
	// contains of digestAlgorithms, encryptedContentInfo, certificates(optional), crls(optional), signerInfos
    private Item digestAlgorithms=new Item();//collection of message digest algorithm identifiers
    private Item encryptedContentInfo=new Item();//encrypted content information
    private Item certificates=new Item(); //collection of certificates(optional)
    private Item crls=new Item();//collection of CRLs (optional)
    private Item signerInfos=new Item();//collection of per-signer information
    
    private EncryptedContentInfo oEncryptedContentInfo=new EncryptedContentInfo();
    private Vector vRecipientInfo=new Vector(1);
    public SignedAndEnvelopedData() {
    }
	public SignedAndEnvelopedData(byte[] content,Item ci){
		parse(content,ci.offset,ci.length);
	}
	public void parse(byte[] content, int offset, int length) {
		Item item=new Item();
		int index;
		// computeOffset reports the child's position relative to offset. index therefore tracks
		// the next child relative to offset, and adding offset afterwards makes item.offset
		// absolute.
		DerUtil.computeOffset(content, item, offset, 0);
		index=item.offset+item.length;
		item.offset+=offset;
		version=DerUtil.toInt(content,item.offset,item.length);
		//parse recipient infos
		DerUtil.computeOffset(content, item, offset, index);
		index=item.offset+item.length;
		item.offset+=offset;
		recipientInfos=new Item(item);
		
		//parse digestalgorithm
		DerUtil.computeOffset(content, item, offset, index);
		index=item.offset+item.length;
		item.offset+=offset;
		digestAlgorithms=new Item(item);
		//parse encrypted content info
		DerUtil.computeOffset(content, item, offset, index);
		index=item.offset+item.length;
		item.offset+=offset;
		encryptedContentInfo=new Item(item);
		//parse optional certificates and crls
		int vc=0;
		byte tag;
		// At most two elements are examined. A high nibble of 0xA marks a context-specific
		// constructed tag: [0] and [2] go to certificates, [1] and [3] to CRLs. A byte without
		// that nibble uses up one of the two tries without moving index.
		for(;index<length&&vc<2;vc++){
			if(((tag=content[index+offset])&0xf0)==0xa0){
				tag&=0x0f;
				DerUtil.computeOffset(content, item, offset, index);
				switch(tag){
				case 0:
				case 2:
					certificates=new Item(item);
					//points at the tag of the context-specific element
					certificates.offset=offset+index;
					break;
				case 3:
				case 1:
					crls=new Item(item);
					crls.offset=offset+index;
					break;
				}
				// item.offset is still relative here, so index moves just past the block's
				// content.
				index=item.offset+item.length;
			}
		}
        //parse the optional signerinfos
		if(index<length&&(content[offset+index]&0xa0)!=0xa0)
        {
			DerUtil.computeOffset(content, item, offset, index);
			signerInfos=new Item(item);
			signerInfos.offset+=offset;
        } 
		oEncryptedContentInfo.parse(content,encryptedContentInfo.offset,encryptedContentInfo.length);
		index=0;
		// Here index is relative to recipientInfos.offset. Each child must start at or after
		// index, end strictly past it and stay inside the set, so a zero-length or overrunning
		// child throws instead of looping forever or reading outside the set.
		while(index<recipientInfos.length){
			DerUtil.computeOffset(content, item, recipientInfos.offset, index);
			int next=item.offset+item.length;
			if(item.offset<index||item.length<0||next<=index||next>recipientInfos.length)
				throw new IllegalArgumentException("malformed recipient info");
			index=next;
			item.offset+=recipientInfos.offset;
			RecipientInfo info= new RecipientInfo();
			info.parse(content,item.offset,item.length);
			vRecipientInfo.add(info);
		}
	}
	
	public final Item getCertificates() {
		return certificates;
	}
	public final Item getCrls() {
		return crls;
	}
	public final Item getSignerInfos() {
		return signerInfos;
	}
	public final EncryptedContentInfo getEncryptedContentInfo() {
		return oEncryptedContentInfo;
	}
	public final Vector getRecipientInfo() {
		return vRecipientInfo;
	}
	public Item getDigestAlgorithms() {
		return digestAlgorithms;
	}
	public int getVersion() {
		return version;
	}
}
