/*
 * Records where the algorithm identifier and, for RSA keys, the modulus and exponent sit inside a
 * DER SubjectPublicKeyInfo. It can then build a java.security PublicKey from those bytes. Parsing
 * stores only Items, so getPublicKey must be given the same array that was parsed, since it copies
 * bytes at the stored offsets.
 */
package cn.com.brivotia.jce.provider.fastparser;

import cn.com.brivotia.jce.provider.InfosecProvider;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;

public  class SubjectPublicKeyInfo{
	private Item alg=new Item();
	private Item param=new Item();
	private Item pkn=new Item();
	private Item pke=new Item();
	// DER content of the rsaEncryption OID (1.2.840.113549.1.1.1)
	private static byte[] rsaAlgByte={42,-122,72,-122,-9,13,1,1,1};
	public SubjectPublicKeyInfo() {
	}
	public SubjectPublicKeyInfo(byte[] _input,Item item) {
		parse(_input, item.offset, item.length);
	}
	private void parse(byte[] _input, int offset, int len) {
		ArrayList v=new ArrayList();
		ArrayList pub=new ArrayList();
		// v receives the top-level children: the algorithm identifier first and the public key bit
		// string second.
		DerUtil.parseSequence(_input, offset, len, v);
		if(v.size()>0){
			Item item=new Item((Item)v.get(0));
			DerUtil.parseSequence(_input, item.offset, item.length, pub);
			if(pub.size()>0)alg=new Item((Item)pub.get(0));
			if(DerUtil.debug)System.out.println("algorithm="+DerUtil.toDERObjectIdentifier(_input, alg.offset, alg.length));
			if(pub.size()>1)param=new Item((Item)pub.get(1));
			pub.clear();
		}
		// The comparison covers rsaAlgByte.length bytes from alg.offset. For any other algorithm,
		// pkn and pke stay as constructed.
		if(v.size()>1 && DerUtil.isEqual(_input, alg.offset, rsaAlgByte, 0, rsaAlgByte.length)){
			Item item=new Item((Item)v.get(1));
			// The +1 skips the bit string's leading unused-bits byte, so base points at the inner
			// SEQUENCE header. computeOffset returns its content relative to base, hence
			// item.offset+base below.
			int base=item.offset+1;
			DerUtil.computeOffset(_input, item, base, 0);
			DerUtil.parseSequence(_input, item.offset+base, item.length, pub);
			if(pub.size()>0)pkn=new Item((Item)pub.get(0));
			if(pub.size()>1)pke=new Item((Item)pub.get(1));
			if(DerUtil.debug)System.out.println("PKN="+pkn+"\nPKE="+pke);
		}
	}
	public final Item getAlg() {
		return alg;
	}
	public final Item getParam() {
		return param;
	}
	public final Item getPkn() {
		return pkn;
	}
	public final Item getPke() {
		return pke;
	}
	public PublicKey getPublicKey(byte[] _input) {
		if(_input==null||pke==null||pkn==null)
			return null;
		// Both ranges must fit inside the array before any copy is made.
		if(!inBounds(_input, pke)||!inBounds(_input, pkn))
			return null;
		byte[] pkeBytes=new byte[pke.length];
		byte[] pknBytes=new byte[pkn.length];
		System.arraycopy(_input, pkn.offset, pknBytes, 0, pkn.length);
		System.arraycopy(_input, pke.offset, pkeBytes, 0, pke.length);
		if(DerUtil.debug){
			DerUtil.printBytes(pknBytes,0,pknBytes.length,16);
			DerUtil.printBytes(pkeBytes,0,pkeBytes.length,16);
		}
		if(pkeBytes.length<=0||pknBytes.length<=0)
			return null;
		try{
			
			if(DerUtil.debug)System.out.println("PKE="+new BigInteger(pkeBytes)+"\nPKN="+new BigInteger(pknBytes));
		    // Security.addProvider returns -1 and changes nothing when a provider of the same name
		    // is already installed, so repeated calls add nothing.
		    Security.addProvider(new InfosecProvider());
            // BigInteger(byte[]) reads big-endian two's complement, as DER INTEGER content is
            // encoded. A modulus with a leading 0x00 byte therefore stays positive.
            RSAPublicKeySpec rsaSpec = new RSAPublicKeySpec(new BigInteger(pknBytes), new BigInteger(pkeBytes));
		    KeyFactory fact = KeyFactory.getInstance("RSA", "INFOSEC");
            return fact.generatePublic(rsaSpec);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;

	}
	private static boolean inBounds(byte[] _input, Item item) {
		// The check is written as offset <= length - item.length so the sum cannot overflow. With
		// a 10-byte array, offset 4 and length 6 pass (4<=4), while length 7 fails (4<=3).
		return item.offset>=0&&item.length>=0&&item.offset<=_input.length-item.length;
	}
}
