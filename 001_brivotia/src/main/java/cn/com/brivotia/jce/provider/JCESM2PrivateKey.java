/*
 * Holds an SM2 private scalar D, normally a 32-byte array, and converts it to and from byte form.
 * The byte-array constructor takes either a raw value, possibly with up to three leading bytes, or
 * a DER structure that it walks through two ASN.1 sequences. getEncoded builds a fixed-layout
 * encoding by putting HEADER in front of D. PKCS#12 bag attributes are handed to a separate
 * carrier object, and equality and hashing depend only on D.
 */
package cn.com.brivotia.jce.provider;

import cn.com.brivotia.asn1.ASN1Object;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DEREncodable;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.jce.interfaces.PKCS12BagAttributeCarrier;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Enumeration;

public class JCESM2PrivateKey implements PrivateKey, PKCS12BagAttributeCarrier {

	private static final long serialVersionUID = 9223372036731319018L;

	// DER prefix placed before the 32-byte private value D in the encoded form
	private static final byte[] HEADER = {0x30,0x41,(byte)0x02,0x01,0x00,0x30,0x13,0x06,0x07,(byte)0x2a,(byte)0x86,0x48,(byte)0xce,0x3d,0x02,0x01,
		0x06,0x08,(byte)0x2a,(byte)0x81,0x1c,(byte)0xcf,0x55,0x01,(byte)0x82,0x2d,0x04,0x27,0x30,0x25,(byte)0x02,0x01,
		0x01,0x04,0x20};
	
	private int bits = 256;

	private byte[] D;
	
	private PKCS12BagAttributeCarrierImpl attrCarrier = new PKCS12BagAttributeCarrierImpl();


	public JCESM2PrivateKey() {
		D = new byte[32];
	}
	
	// Up to 35 bytes: the last 32 bytes are taken as D; longer input is parsed as a DER-encoded key
	public JCESM2PrivateKey(byte[] prik) throws InvalidKeyException {
		D = new byte[32];
		if(prik.length < 32) {
			throw new InvalidKeyException("Illegal key length:" + prik.length);
		} else if(prik.length <= 35) {
			// For example, a 33-byte input copies bytes 1 through 32 and drops the first byte.
			System.arraycopy(prik, prik.length - 32, D, 0, 32);
		} else {
			// In this branch D takes the length of the parsed octet string, which need not be 32.
			D = parseKey(prik);
		}
	}

	private byte[] parseKey(byte[] prik) throws InvalidKeyException {
		try {
			ASN1Sequence s1 = (ASN1Sequence) ASN1Object.fromByteArray(prik);
			// Element 2 of the outer sequence must be an octet string whose content is itself a
			// DER sequence, and element 1 of that inner sequence holds D; any cast or index
			// failure becomes an InvalidKeyException.
			ASN1Sequence s2 = (ASN1Sequence) ASN1Object.fromByteArray((((DEROctetString)s1.getObjectAt(2)).getOctets()));
			return ((DEROctetString)s2.getObjectAt(1)).getOctets();
		} catch(Exception e) {
			throw new InvalidKeyException(e);
		}
	}

	public int getBits() {
		return bits;
	}

	public void setBits(int bits) {
		this.bits = bits;
	}

	public byte[] getD() {
		return D;
	}

	public void setD(byte d[]) {
		// Only the first 32 bytes are copied into the existing array, so d must have at least 32
		// bytes or arraycopy throws.
		System.arraycopy(d, 0, D, 0, 32);
	}

	public String getAlgorithm() {
		return "SM2";
	}

	public byte[] getEncoded() {
		// For a 32-byte D the result is 35 + 32 = 67 bytes.
		byte[] key = new byte[HEADER.length + D.length];
		System.arraycopy(HEADER, 0, key, 0, HEADER.length);
		System.arraycopy(D, 0, key, HEADER.length, D.length);
		return key;
	}

	public String getFormat() {
		return "X.509";
	}

	public void setBagAttribute(DERObjectIdentifier oid, DEREncodable attribute) {
		attrCarrier.setBagAttribute(oid, attribute);
	}

	public DEREncodable getBagAttribute(DERObjectIdentifier oid) {
		return attrCarrier.getBagAttribute(oid);
	}

	public Enumeration getBagAttributeKeys() {
		return attrCarrier.getBagAttributeKeys();
	}

	public int hashCode() {
		if (D != null) {
			// BigInteger reads D as a signed big-endian number, so equal byte arrays give equal
			// hashes, which matches equals.
			return new BigInteger(D).hashCode();
		} else {
			return 42949672;
		}
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (this == o)
			return true;
		if (o instanceof JCESM2PrivateKey) {
			JCESM2PrivateKey jcekey = (JCESM2PrivateKey) o;
			// Keys are equal when both D are null or both arrays hold the same bytes; bits and bag
			// attributes are ignored.
			if ((this.D == null && jcekey.D != null) || (this.D != null && jcekey.D == null))
				return false;
			if (this.D == jcekey.D)
				return true;
			return Arrays.equals(this.D, jcekey.D);
		} else {
			return false;
		}
	}
}
