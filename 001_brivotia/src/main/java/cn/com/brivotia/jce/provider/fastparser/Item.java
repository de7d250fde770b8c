/*
 * Plain record of one element's position that the fast parsers pass around and fill; the fields
 * are public and unchecked, and each parser decides whether offset is relative or absolute.
 */
package cn.com.brivotia.jce.provider.fastparser;

/**
 * One DER element (tag, length, value) inside a byte array held by the caller. offset is the index
 * of the first content byte, length the content length and tagsize the size of the tag and length
 * octets, so the whole element spans [offset - tagsize, offset + length). An Item of zeros stands
 * for an absent element.
 */
public class Item {
    public int offset;
    public int length;
    public int tagsize;

    public Item() {
    }

    /**
     * Parsers reuse one scratch Item for every header they read, so they keep a copy like this
     * before the next read overwrites it.
     */
    public Item(Item item) {
        this.offset = item.offset;
        this.length = item.length;
        this.tagsize = item.tagsize;
    }

    public String toString() {
        return "(" + offset + "," + length + "," + tagsize + ")";
    }
}
