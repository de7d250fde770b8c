/*
 * Reads a PKCS#7 ContentInfo without building ASN.1 objects. It maps the type OID to a small code
 * through DerUtil.getContentType and records where the optional explicit content sits in the
 * caller's array.
 */
package cn.com.brivotia.jce.provider.fastparser;

/**
 * ContentInfo ::= SEQUENCE { contentType ContentType, content [0] EXPLICIT ANY DEFINED BY
 * contentType OPTIONAL }, parsed from the content span of the SEQUENCE.
 */
public class ContentInfo {
    /**
     * Defaults stand when the span is too short or has no content: type 0 and an all-zero Item.
     */
    private int contentType = 0;
    private Item content = new Item();

    public ContentInfo(byte[] _input, Item item) {
        this(_input, item.offset, item.length);
    }

    public ContentInfo(byte[] _input, int offset, int length) {
        // Fewer than 2 bytes cannot hold even a tag and a length, so the defaults are kept.
        if (length < 2) {
            return;
        }
        Item item = new Item();
        DerUtil.computeOffset(_input, item, offset, 0);
        // getContentType wants the absolute index of the OID content, hence offset plus the
        // relative item.offset.
        contentType = DerUtil.getContentType(_input, offset + item.offset);
        int index = item.offset + item.length;
        // the optional [0] wrapper; content is the span inside it
        if (index < length) {
            // computeOffset gives an offset relative to offset; adding offset makes the stored
            // Item absolute, so callers parse the inner element from content.offset.
            DerUtil.computeOffset(_input, item, offset, index);
            item.offset += offset;
            content = new Item(item);
        }
    }

    /**
     * @return 1 data, 2 signedData, 3 envelopedData, 4 signedAndEnvelopedData, 5 digestedData,
     * 6 encryptedData (PKCS#7 or GM/T 0010 OIDs), 0 if unknown
     */
    public int getContentType() {
        return contentType;
    }

    public Item getContent() {
        return content;
    }
}
