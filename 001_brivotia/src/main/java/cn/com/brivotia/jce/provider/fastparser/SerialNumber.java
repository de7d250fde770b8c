/*
 * Holds a certificate serial number as raw big-endian bytes copied from a buffer, together with a
 * separate count of how many bytes are meaningful. The array-and-offset constructor copies only
 * when the range fits, otherwise it stores an empty array but still records len. getSerialNumber
 * uses the smaller of the two, so len 5 out of range gives n = 0 and BigInteger.ZERO.
 */
package cn.com.brivotia.jce.provider.fastparser;

import java.math.BigInteger;
import java.util.Arrays;

public class SerialNumber {
    public static final int MAXLENGTH = 32;
    private byte[] sn = null;
	/**
	 * 当前证书sn(serialNumber)包含的字节数
	 * **/
    private int length;

    public SerialNumber(byte[] src, int offset, int len) {
        this.length = len;
        if (len > 0 && offset >= 0 && offset <= src.length - len) {
            this.sn = new byte[len];//按给定长度创建字节数组
            System.arraycopy(src, offset, this.sn, 0, len);
        } else {
            this.sn = new byte[0];
        }
    }
    public SerialNumber(byte[] src, Item item) {
        this(src,item.offset,item.length);
    }
    /**
     * Preallocates a MAXLENGTH buffer for setSn to fill, with length 0 until setLength is called.
     */
    public SerialNumber() {
        sn = new byte[MAXLENGTH];
        this.length = 0;
    }

    public byte[] getSn() {
        return sn;
    }

    /**
     * BigInteger reads the first length bytes as big-endian two's complement, so {0x80} gives
     * -128. An empty sn gives ZERO.
     */
    public BigInteger getSerialNumber() {
        int n = sn == null ? 0 : Math.min(length, sn.length);
        return n>0?new BigInteger(Arrays.copyOf(sn, n)):BigInteger.ZERO;
    }

    /**
     * Copies into the existing array without resizing it, so an input longer than sn makes
     * arraycopy throw; length is not updated.
     */
    public void setSn(byte[] b) {
        if (b != null && b.length > 0) {
            System.arraycopy(b, 0, this.sn, 0, b.length);
        }
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
