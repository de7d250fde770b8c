/*
 * Decodes DER by hand on Items: computeOffset reads one tag and length into an Item, parseSequence
 * walks a span with it, and ContentInfo and EncryptedContentInfo chain those calls to reach inner
 * fields. The other helpers copy spans, turn them into numbers, OID strings or content type codes,
 * compare them, and print hex dumps. Everything is static; the only shared state is the debug
 * flag. computeOffset returns offsets relative to its base, so each caller adds the base itself
 * before keeping an Item.
 */
package cn.com.brivotia.jce.provider.fastparser;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.DERObject;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * DER helpers of the fast parsers. They work on Items: spans of one element inside the caller's
 * byte array (see Item).
 */
public class DerUtil {
    /**
     * Global switch read by the parsers, for example EncryptedContentInfo, to print what they
     * found; it affects every thread.
     */
    public static boolean debug = false;

    // DER encodings of the PKCS#7 content type OIDs 1.2.840.113549.1.7.1 to .6
    public static final byte[] OID_Data = pkcs7Oid(1);
    /**
     * Each constant is a full element: tag 06, length 09 and nine content octets, the last being
     * n.
     */
    public static final byte[] OID_SignedData = pkcs7Oid(2);
    public static final byte[] OID_EnvelopedData = pkcs7Oid(3);
    public static final byte[] OID_SignedAndEnvelopedData = pkcs7Oid(4);
    public static final byte[] OID_DigestedData = pkcs7Oid(5);
    public static final byte[] OID_EncryptedData = pkcs7Oid(6);

    // content octets of the arcs 1.2.840.113549.1.7 (PKCS#7) and 1.2.156.10197.6.1.4.2 (GM/T 0010)
    private static final byte[] PKCS7_ARC = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07};
    /**
     * Nine octets, so a content type OID under this arc has ten content octets, which
     * getContentType checks.
     */
    private static final byte[] GM_ARC = {0x2a, (byte) 0x81, 0x1c, (byte) 0xcf, 0x55, 0x06, 0x01, 0x04, 0x02};

    /**
     * A new array for each call, so the six constants never share one array.
     */
    private static byte[] pkcs7Oid(int n) {
        byte[] oid = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, (byte) n};
        return oid;
    }

    /**
     * Reads the tag and length at d[base + start]. out.tagsize is the size of the tag and length
     * octets, out.offset the content start relative to base (start + tagsize) and out.length the
     * content length.
     */
    public static void computeOffset(byte[] d, Item out, int base, int start) {
        // The tag is taken to be one octet. In short form the next octet is the length; in long
        // form its low 7 bits count the length octets that follow. Example: 30 82 01 2c gives n =
        // 2, len = 0x012c = 300 and tagsize 4.
        int p = base + start + 1;
        int len = d[p++] & 0xff;
        if ((len & 0x80) != 0) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (d[p++] & 0xff);
            }
        }
        // tagsize is measured from base + start, so offset = start + tagsize stays relative to
        // base.
        out.tagsize = p - base - start;
        out.offset = start + out.tagsize;
        out.length = len;
    }

    /**
     * Appends one Item per element of the span [off, off + len); offsets are absolute.
     */
    public static void parseSequence(byte[] d, int off, int len, ArrayList out) {
        // Each step jumps to the end of the element just read, that is the start of the next one.
        // Example: span 02 01 05 04 02 aa bb gives (2,1) then i = 3, then (5,2) and i = 7, which
        // ends the loop.
        for (int i = 0; i < len; ) {
            Item item = new Item();
            computeOffset(d, item, off, i);
            i = item.offset + item.length;
            // Items are stored absolute, so callers can use them without knowing off.
            item.offset += off;
            out.add(item);
        }
    }

    public static void parseSequence(byte[] d, Item container, ArrayList out) {
        parseSequence(d, container.offset, container.length, out);
    }

    /**
     * Dotted form of an OID, from its content octets or from a span that starts with an OID
     * element (06 ..), such as the content of an AlgorithmIdentifier.
     */
    public static String toDERObjectIdentifier(byte[] d, int off, int len) {
        // With an 06 header the given len is replaced by the element's own content length.
        if (d[off] == 0x06) {
            Item item = new Item();
            computeOffset(d, item, off, 0);
            off += item.offset;
            len = item.length;
        }
        StringBuffer sb = new StringBuffer();
        BigInteger v = BigInteger.ZERO;
        boolean first = true;
        for (int i = off; i < off + len; i++) {
            // Base 128: each octet adds 7 bits, and an octet with the high bit clear ends one
            // subidentifier. Example: 86 48 gives 6 * 128 + 72 = 840.
            v = v.shiftLeft(7).or(BigInteger.valueOf(d[i] & 0x7f));
            if ((d[i] & 0x80) == 0) {
                if (first) {
                    // The first subidentifier packs two arcs as X * 40 + Y, with X = 2 for every
                    // value from 80 up. Example: 2a = 42 gives 1.2.
                    int arc = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
                    sb.append(arc).append('.').append(v.subtract(BigInteger.valueOf(arc * 40)));
                    first = false;
                } else {
                    sb.append('.').append(v);
                }
                v = BigInteger.ZERO;
            }
        }
        return sb.toString();
    }

    /**
     * @param off index of the content of a content type OID
     * @return n for 1.2.840.113549.1.7.n and 1.2.156.10197.6.1.4.2.n, 0 for any other OID
     */
    public static int getContentType(byte[] d, int off) {
        // The length is read from the octet just before off, which assumes the short length form.
        int len = d[off - 1] & 0xff;
        // The OID must be exactly the arc plus one more octet; longer or shorter OIDs under the
        // same arc give 0.
        if ((len == PKCS7_ARC.length + 1 && isEqual(d, off, PKCS7_ARC, 0, PKCS7_ARC.length))
                || (len == GM_ARC.length + 1 && isEqual(d, off, GM_ARC, 0, GM_ARC.length))) {
            // The last content octet is the code. Example: 1.2.840.113549.1.7.2 has 9 octets, 9 =
            // 8 + 1, so d[off + 8] = 2.
            return d[off + len - 1];
        }
        return 0;
    }

    /**
     * Folds bytes big-endian and unsigned. Example: 01 00 gives 256. The value is exact for up to
     * 3 bytes, and for 4 when the top bit is clear.
     */
    public static int toInt(byte[] d, int off, int len) {
        int v = 0;
        for (int i = off; i < off + len; i++) {
            v = (v << 8) | (d[i] & 0xff);
        }
        return v;
    }

    public static boolean isEqual(byte[] a, int ao, byte[] b, int bo, int len) {
        // The bounds test subtracts len instead of adding it, so large offsets cannot overflow;
        // any out-of-range span gives false rather than an exception.
        if (ao < 0 || bo < 0 || len < 0 || ao > a.length - len || bo > b.length - len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[ao + i] != b[bo + i]) {
                return false;
            }
        }
        return true;
    }

    // compares two INTEGER contents as unsigned numbers, leading zero octets ignored
    public static boolean isNumberEqual(byte[] a, byte[] b) {
        // Signum 1 reads both arrays as positive. Example: 00 80 and 80 are both 128 and compare
        // equal; two empty arrays are both zero.
        return new BigInteger(1, a).equals(new BigInteger(1, b));
    }

    /**
     * @return the whole element (tag, length and content), or byte[0] for a null or empty Item
     */
    public static byte[] getItemDataAndTag(byte[] d, Item item) {
        // A zero Item stands for an absent element, so an empty array comes back instead of a copy
        // from index 0.
        if (item == null || (item.tagsize == 0 && item.length == 0)) {
            return new byte[0];
        }
        byte[] data = new byte[item.length + item.tagsize];
        // The copy starts tagsize bytes before the content, so the tag and length octets are
        // included.
        System.arraycopy(d, item.offset - item.tagsize, data, 0, data.length);
        return data;
    }

    // the content of the element only
    public static byte[] copyByteArray(byte[] d, Item item) {
        // Copies the content only; a zero-length Item gives an empty array.
        byte[] data = new byte[item.length];
        System.arraycopy(d, item.offset, data, 0, item.length);
        return data;
    }

    // the first ASN.1 object of data
    public static DERObject getDerObject(byte[] data) throws IOException {
        // Bytes after the first object are not read.
        return new ASN1InputStream(data).readObject();
    }

    /**
     * Prints the content only, 16 bytes a line, or "null" for a missing Item.
     */
    public static void printItem(byte[] d, Item item) {
        if (item == null) {
            System.out.println("null");
            return;
        }
        printBytes(d, item.offset, item.length, 16);
    }

    /**
     * Widens the span back by tagsize so the header octets are printed too.
     */
    public static void printItemAndTag(byte[] d, Item item) {
        printBytes(d, item.offset - item.tagsize, item.length + item.tagsize, 16);
    }

    // hex dump of [off, off + len), perLine bytes a line, cut at the end of d
    public static void printBytes(byte[] d, int off, int len, int perLine) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len && off + i < d.length; i++) {
            if (i > 0 && i % perLine == 0) {
                sb.append('\n');
            }
            // OR-ing 0x100 and dropping the first character yields two hex digits with a leading
            // zero. Example: 0x0a becomes "10a", then "0a".
            sb.append(Integer.toHexString((d[off + i] & 0xff) | 0x100).substring(1)).append(' ');
        }
        System.out.println(sb.toString());
    }
}
