/*
 * Parses a SignedData structure from a range that begins with its outer SEQUENCE header, turning
 * the children into Items and lists of Items that point into the input array. The version, digest
 * algorithms and content info are read in fixed order, and the content info is also wrapped in a
 * ContentInfo. Up to two context-tagged blocks then fill the certificate and CRL lists, and a
 * trailing universal element is split into signer infos. Every position is found by chaining
 * computeOffset calls, each child starting where the previous one ended.
 */
package cn.com.brivotia.jce.provider.fastparser;

import java.util.ArrayList;
import java.util.Collection;

public class SignedData {
    private Item version=new Item();
    private int _ver=0;
    private Item digestAlgorithms=new Item();
    private ArrayList daset=new ArrayList();
    private Item contentInfo=new Item();
    private ContentInfo oci=null;
    private ArrayList vcerts=new ArrayList();
    private ArrayList vcrls=new ArrayList();
    private ArrayList vSignerInfos =new ArrayList();
    
    private static final int OPTIONS_NUM=2;
    public SignedData(byte[] _input,Item ci){
    	parse(_input,ci.offset,ci.length);
    	
    }
    public SignedData(byte[] _input,int offset,int length){
    	parse(_input,offset,length);
    }	
    public void parse(byte[] _input, int offset, int length) {
    	int index=0;
    	Item item=new Item();
    	if(DerUtil.debug)System.out.println("SignedData Parsing...\n");
    	// The first call gives the outer SEQUENCE's content. The second, started at that content,
    	// gives the first child, the version INTEGER, so index ends up just past it.
    	DerUtil.computeOffset(_input, item, offset, index);
    	DerUtil.computeOffset(_input, item, offset, item.offset);
    	index=item.offset+item.length;
    	item.offset+=offset;
    	version=new Item(item);
    	_ver=DerUtil.toInt(_input, version.offset, version.length);
    	
    	//parse digestAlgorithms
    	DerUtil.computeOffset(_input, item, offset, index);
    	index=item.offset+item.length;
    	item.offset+=offset;
    	digestAlgorithms=new Item(item);
    	// The individual algorithm identifiers inside the SET are collected into daset, which
    	// getDigestAlgorithms returns.
    	DerUtil.parseSequence(_input, digestAlgorithms, daset);
    	if(DerUtil.debug){
    		System.out.println("Parsing digestAlgorithms....");
    		DerUtil.printItem(_input,digestAlgorithms);
    	}
    	//parse contentInfo
    	
    	DerUtil.computeOffset(_input, item, offset, index);
    	index=item.offset+item.length;
    	item.offset+=offset;
    	contentInfo=new Item(item);
    	if(DerUtil.debug){
    		System.out.println("Parsing contentInfo....");
    		DerUtil.printItem(_input,item);
    	}
    	oci=new ContentInfo(_input,contentInfo);
    	//parse optional certificates and crls
        byte tag;
        // At most two tries are made. Tags [0] and [2] are treated as certificates, [1] and [3] as
        // CRLs. A byte whose high nibble is not 0xA uses up a try without advancing index.
        for(int oc=0;index<length&&oc<OPTIONS_NUM;oc++)
        	if(((tag=_input[index+offset])&0xf0)==0xa0){
        		tag&=0x0f;
    			//calculate the offset
                DerUtil.computeOffset(_input, item, offset, index);
				index=item.offset+item.length;
				item.offset+=offset;
				switch(tag)
				{
				case 0://signed certificates
				case 2:
					if(DerUtil.debug){
						System.out.println("Parsing Certificates....");
						DerUtil.printItem(_input,item);
			    	}
					DerUtil.parseSequence(_input, item, vcerts);
					break;
				case 3://signed crls
				case 1:
					if(DerUtil.debug){
						System.out.println("Parsing CRLs....");
						DerUtil.printItem(_input,item);
			    	}
					// This overload takes the same range as the Item form used for certificates.
					DerUtil.parseSequence(_input,item.offset, item.length, vcrls);
					break;
				}
        	}
        //parse the optional signerinfos
		if(index<length&&(_input[offset+index]&0xa0)!=0xa0)
        {
			DerUtil.computeOffset(_input, item, offset, index);
			item.offset+=offset;
			DerUtil.parseSequence(_input, item, vSignerInfos);
        } 
    }
    public final Collection getDigestAlgorithms() {
		return daset;
	}
	public final ContentInfo getContentInfo() {
		return oci;
	}
	public Collection getCertificates() {
		return vcerts;
	}
	public Collection getCrls() {
		return vcrls;
	}
	public Collection getSignerInfos() {
		return vSignerInfos;
	}
	/**
	 * This does not use the parsed state. It decodes a fresh ContentInfo from ci and maps content
	 * type codes 1 to 6 to the matching OID byte arrays; any other code returns null. The local
	 * oci shadows the field.
	 */
	public byte[] getSignedContentTypeOID(byte[] _input,Item ci){
		ContentInfo oci=new ContentInfo(_input,ci.offset,ci.length);
		switch(oci.getContentType()){
		case 1:
			return DerUtil.OID_Data;
		case 2:
			return DerUtil.OID_SignedData;
		case 3:
			return DerUtil.OID_EnvelopedData;
		case 4:
			return DerUtil.OID_SignedAndEnvelopedData;
		case 5:
			return DerUtil.OID_DigestedData;
		case 6:
			return DerUtil.OID_EncryptedData;
		}
		return null;
	}
	/**
	 * Returns the raw content info range, not the decoded object that getContentInfo returns.
	 */
	public Item  getSignedContent(){
		return contentInfo;
	}
	public int getVersion() {
		return _ver;
	}
}
