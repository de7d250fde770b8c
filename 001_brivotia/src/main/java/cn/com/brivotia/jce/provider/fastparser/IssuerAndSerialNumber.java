/*
 * Splits an IssuerAndSerialNumber SEQUENCE into its first element, the issuer name Item, and its
 * second, wrapped as a SerialNumber; a shorter sequence leaves the missing field null.
 */
package cn.com.brivotia.jce.provider.fastparser;

import java.util.ArrayList;

/**
 * 对应X509Name还有关联的 SerialNumber
 */
public class IssuerAndSerialNumber {

    private Item issuer;
    private SerialNumber serialNumber;

    public IssuerAndSerialNumber() {
    }

    public IssuerAndSerialNumber(byte[] data, Item item) {
        parse(data, item.offset, item.length);
    }

    /**
     * The item's offset and length are passed straight to parseSequence, so the Item must already
     * cover the sequence content.
     */
    private void parse(byte[] data, int offset, int length) {
        ArrayList list = new ArrayList();
        DerUtil.parseSequence(data, offset, length, list);
        if (list.size() > 0) {
            issuer = (Item) list.get(0);
        }
        if (list.size() > 1) {
            serialNumber = new SerialNumber(data, (Item) list.get(1));
        }
    }

    public final Item getIssuer() {
        return issuer;
    }

    public final SerialNumber getSerialNumber() {
        return serialNumber;
    }
}
