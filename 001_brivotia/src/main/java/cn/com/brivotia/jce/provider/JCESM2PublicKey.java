/*
 * Holds an SM2 public point as two 32-byte coordinates and builds a fixed-layout encoding by
 * putting head in front of x and then y. The encoding is built lazily and cached in encoded. Both
 * setters clear that cache so the next getEncoded call rebuilds it, and hashCode and equals both
 * work through it.
 */
package cn.com.brivotia.jce.provider;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Arrays;

public class JCESM2PublicKey implements PublicKey {
	
	private int bits = 256;
	
	private byte[] x;
	
	private byte[] y;
	
	private byte[] encoded;
	
	// DER prefix placed before the uncompressed point coordinates x and y in the encoded form
	private byte[] head = {0x30,0x59,0x30,0x13,0x06,0x07,0x2a,(byte)0x86,0x48,(byte)0xce,0x3d,0x02,0x01,0x06,0x08,0x2a,(byte)0x81,0x1c,
			(byte)0xcf,0x55,0x01,(byte)0x82,0x2d,0x03,0x42,0x00,0x04};
	
	public JCESM2PublicKey() {
		this.x = new byte[32];
		this.y = new byte[32];
	}
	
	// The last 64 bytes of the input are taken as x followed by y
	public JCESM2PublicKey(byte[] pubk) {
		this.x = new byte[32];
		this.y = new byte[32];
		// pubk needs at least 64 bytes; a 65-byte input copies bytes 1 to 32 into x and 33 to 64
		// into y.
		System.arraycopy(pubk, pubk.length - 64, x, 0, 32);
		System.arraycopy(pubk, pubk.length - 32, y, 0, 32);
	}

	public int getBits() {
		return bits;
	}
	
	public void setBits(int bits) {
		this.bits = bits;
	}
	
	public byte[] getX() {
		return x;
	}
	
	public void setX(byte[] x) {
		// Clearing the cache first stops getEncoded from returning bytes built from the old
		// coordinate.
		this.encoded = null;
		System.arraycopy(x, 0, this.x, 0, 32);
	}

	public byte[] getY() {
		return y;
	}
	
	public void setY(byte[] y) {
		this.encoded = null;
		System.arraycopy(y, 0, this.y, 0, 32);
	}
	
	public byte[] getEncoded() {
		if(this.encoded != null) {
			return this.encoded;
		}
		// The length is 27 + 64 = 91 bytes.
		this.encoded = new byte[head.length + 64];
		System.arraycopy(head, 0, this.encoded, 0, this.head.length);
		System.arraycopy(x, 0, this.encoded, this.head.length, 32);
		System.arraycopy(y, 0, this.encoded, this.head.length + 32, 32);
		return this.encoded;
	}
	
	public String getAlgorithm() {
		return "EC";
	}
	
	public String getFormat() {
		return "X.509";
	}
	
	public int hashCode() {
		return new BigInteger(getEncoded()).hashCode();
	}
	
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (this == o)
			return true;
		if (o instanceof JCESM2PublicKey) {
			JCESM2PublicKey jcekey = (JCESM2PublicKey) o;
			// Two keys match exactly when their x and y match, because the encodings share the
			// same head; bits is ignored.
			return Arrays.equals(getEncoded(),jcekey.getEncoded());
		} else {
			return false;
		}
	}

}
