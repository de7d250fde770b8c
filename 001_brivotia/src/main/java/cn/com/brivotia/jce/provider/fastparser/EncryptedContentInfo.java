/*
 * Reads an EncryptedContentInfo in place and keeps four Items into the caller's array: the content
 * type OID, the algorithm identifier, its parameters and the encrypted octets. parse must run
 * before the getters; until then, and for an absent field, they return all-zero Items. One scratch
 * Item is reused for each step and copied into the fields, and every stored offset is made
 * absolute.
 */
package cn.com.brivotia.jce.provider.fastparser;

/**
 * EncryptedContentInfo ::= SEQUENCE { contentType ContentType, contentEncryptionAlgorithm
 * AlgorithmIdentifier, encryptedContent [0] IMPLICIT OCTET STRING OPTIONAL }, parsed from the
 * content span of the SEQUENCE.
 */
public class EncryptedContentInfo {
    /**
     * All four stay zero Items until parse runs; ivParameter also stays zero when the algorithm
     * has no parameters.
     */
    private Item ct = new Item();
    private Item contentEncryptionAlgorithm = new Item();
    private Item ivParameter = new Item();
    private Item encryptedContent = new Item();

    /**
     * Construction parses nothing; call parse with the SEQUENCE content span.
     */
    public EncryptedContentInfo() {
    }

    public void parse(byte[] _input, int offset, int length) {
        Item item = new Item();
        // The first element is the content type OID; index keeps the relative position after it.
        DerUtil.computeOffset(_input, item, offset, 0);
        int index = item.offset + item.length;
        item.offset += offset;
        ct = new Item(item);

        // contentEncryptionAlgorithm: the content of the AlgorithmIdentifier, starting at its OID
        DerUtil.computeOffset(_input, item, offset, index);
        index = item.offset + item.length;
        item.offset += offset;
        contentEncryptionAlgorithm = new Item(item);
        // Reads the OID inside the algorithm content. If bytes remain after it, the next element
        // is taken as the parameters. Example: 06 08 plus 8 octets, then 04 10 plus 16 octets: the
        // OID ends at 10, 10 < 28, so ivParameter has length 16.
        DerUtil.computeOffset(_input, item, contentEncryptionAlgorithm.offset, 0);
        if (item.offset + item.length < contentEncryptionAlgorithm.length) {
            DerUtil.computeOffset(_input, item, contentEncryptionAlgorithm.offset, item.offset + item.length);
            item.offset += contentEncryptionAlgorithm.offset;
            ivParameter = new Item(item);
        }

        // encryptedContent: [0] IMPLICIT (0x80), or [0] constructed (0xA0) around an OCTET STRING
        if (index < length) {
            // The tag is saved before computeOffset, which reads only the length.
            int tag = _input[offset + index] & 0xff;
            DerUtil.computeOffset(_input, item, offset, index);
            item.offset += offset;
            // For a constructed [0] the first header read covers the wrapper, so a second read at
            // its content start moves the Item into the inner OCTET STRING's content.
            if (tag == 0xa0) {
                int base = item.offset;
                DerUtil.computeOffset(_input, item, base, 0);
                item.offset += base;
            }
            encryptedContent = new Item(item);
        }
        // Dumps only the encrypted content, for tracing the parse.
        if (DerUtil.debug) {
            System.out.println("encryptedContent:");
            DerUtil.printItem(_input, encryptedContent);
        }
    }

    public Item getCt() {
        return ct;
    }

    public Item getContentEncryptionAlgorithm() {
        return contentEncryptionAlgorithm;
    }

    public Item getIvParameter() {
        return ivParameter;
    }

    public Item getEncryptedContent() {
        return encryptedContent;
    }
}
