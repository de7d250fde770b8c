/*
 * Locates the fields of one SignerInfo inside a DER array and stores each as an Item with an
 * absolute offset. parse unwraps the outer SEQUENCE, then reads the version, issuer and serial,
 * and digest algorithm. Next come optional authenticated attributes, the digest encryption
 * algorithm, the encrypted digest and optional unauthenticated attributes. Each element starts
 * where the previous one ended. Absent optional parts leave their field null, so callers must
 * null-check getAuthenticatedAttributes, getEncryptedDigest and getUnauthenticatedAttributes.
 */
package cn.com.brivotia.jce.provider.fastparser;

public class SignerInfo {
	private Item version,
    issuerAndSerialNumber, //Identifies the signer's certificate by issuer and serial number
    digestAlgorithm, //Message digest algorithm identifier
    aaSet, //contains of aa sequence
    aaSequence,//sequence of all attributes of aaset
    digestEncryptionAlgorithm,//digest encryption algorithm identifier
    encryptedDigest;
    private Item uaSet;//  unauthenticated set
    private Item uaSequence;
    private Item unauthenticatedAttributes;
    private Item authenticatedAttributes;
    
    private IssuerAndSerialNumber oIssuerAndSerialNumber;
    private int signerInfoVersion=0;
    public SignerInfo(){
    	
    }
    public SignerInfo(byte[] _input, int offset, int len){
    	parse(_input, offset, len);
    }
    public SignerInfo(byte[] _input, Item item){
    	parse(_input, item.offset, item.length);
    }
	public final Item getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}
	public final Item getIssuerAndSerialNumberObject() {
		return issuerAndSerialNumber;
	}
	public final Item getDigestAlgorithm() {
		return digestAlgorithm;
	}
	public final Item getAaSet() {
		return aaSet;
	}
	public final Item getAaSequence() {
		return aaSequence;
	}
	public final Item getDigestEncryptionAlgorithm() {
		return digestEncryptionAlgorithm;
	}
	public final Item getEncryptedDigest() {
		return encryptedDigest;
	}
	public final Item getUaSet() {
		return uaSet;
	}
	public final Item getUaSequence() {
		return uaSequence;
	}
	public final Item getUnauthenticatedAttributes() {
		return unauthenticatedAttributes;
	}
	public final Item getAuthenticatedAttributes() {
		return authenticatedAttributes;
	}
	
	public final int getSignerInfoVersion() {
		return signerInfoVersion;
	}
	
	public void parse(byte[] _input, int offset, int len){
    	int index=0;
    	Item item=new Item();
    	// The first call finds the outer SEQUENCE content. The second, started at that content,
    	// finds the version INTEGER. index stays relative to offset and is compared with len,
    	// which covers the whole SignerInfo including its header.
    	DerUtil.computeOffset(_input, item, offset, index);
    	DerUtil.computeOffset(_input, item, offset, item.offset);
    	index=item.offset+item.length;
    	item.offset+=offset;
    	version=new Item(item);
    	signerInfoVersion=DerUtil.toInt(_input, version.offset, version.length);
    	if(DerUtil.debug)System.out.println("version is "+signerInfoVersion);
    	
    	//parse issuerandserno
    	DerUtil.computeOffset(_input, item, offset, index);
    	index=item.offset+item.length;
    	item.offset+=offset;
    	issuerAndSerialNumber=new Item(item);
    	if(DerUtil.debug){
    		System.out.println("issuerAndSerialNumber:");
    		DerUtil.printItem(_input,issuerAndSerialNumber);
    	}
    	//parse digestalgorithm
       	DerUtil.computeOffset(_input, item, offset, index);
    	index=item.offset+item.length;
    	item.offset+=offset;
    	digestAlgorithm=new Item(item);
    	if(DerUtil.debug){
    		System.out.println("digestAlgorithm:");
    		DerUtil.printItem(_input,digestAlgorithm);
    	}
    	//parse optional set of authenticated attributes
    	if(index<len&&(_input[index+offset]&0xa0)==0xa0){
    		DerUtil.computeOffset(_input, item, offset, index);
    		index=item.offset+item.length;
    		item.offset+=offset;
    		authenticatedAttributes=new Item(item);
    	}
    	//parse digestEncryptionAlgorithm
       	DerUtil.computeOffset(_input, item, offset, index);
    	index=item.offset+item.length;
    	item.offset+=offset;
    	digestEncryptionAlgorithm=new Item(item);
    	if(DerUtil.debug){
    		System.out.println("digestEncryptionAlgorithm:");
    		DerUtil.printItem(_input,digestEncryptionAlgorithm);
    	}
    	
    	// Two bytes is the smallest tag-plus-length header. With fewer bytes left, encryptedDigest
    	// and unauthenticatedAttributes both stay null.
    	if(index+2<=len){
    		DerUtil.computeOffset(_input, item, offset, index);
    		index=item.offset+item.length;
    		item.offset+=offset;
    		encryptedDigest=new Item(item);
    		if(DerUtil.debug){
        		System.out.println("encryptedDigest:");
        		DerUtil.printItem(_input,encryptedDigest);
        	}
    		//parse the optional UnAuthenticatedAttributes
    		if(!(index+2<len))
    			return;
        	// Only the exact tag 0xA1 is accepted here, unlike the looser bit test used for the
        	// authenticated attributes.
        	if((_input[offset+index]&0xff)==0xa1){
        		DerUtil.computeOffset(_input, item, offset, index);
        		index=item.offset+item.length;
        		item.offset+=offset;
        		unauthenticatedAttributes=new Item(item);
        	}
    	}
    	return;
	}
}
