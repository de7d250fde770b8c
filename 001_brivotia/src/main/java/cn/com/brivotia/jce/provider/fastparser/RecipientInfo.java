/*
 * Parses a PKCS#7 RecipientInfo by walking its four elements in order: version,
 * issuerAndSerialNumber, keyEncryptionAlgorithm and encryptedKey. Each step starts where the
 * previous element's content ends. It then copies the encrypted key and the issuer bytes, and
 * reads the key encryption algorithm's OID and optional IV. No constructor parses, so parse must
 * be called before the getters; until then they return empty Items and null arrays.
 */
package cn.com.brivotia.jce.provider.fastparser;

import java.util.ArrayList;

/**
 * PKCS7 RecipientInfo
 * struct RecipientInfo{
 * Integer version;
 * IssuerAndSerialNumber issuerAndSerialNumber;
 * AlgorithmIdentifier keyEncryptionAlgorithm;
 * OCTET STRING encryptedKey
 * }
 */
public class RecipientInfo {

    private Item version = new Item();
    private Item issuerAndSerialNumber = new Item();
    private Item keyEncryptionAlgorithm = new Item();
    private Item encryptedKey = new Item();
    private byte[] bIssuerAndSerialNumber = null;
    private byte[] encKey = null;
    private String encryptedAlgorithmIdenfitier = null;
    private byte[] iv = null;

    /**
     * offset is the start of this RecipientInfo's content and length is its size; input shorter
     * than two bytes leaves every field unset.
     */
    public void parse(byte[] data, int offset, int length) {
        if (length < 2) {
            return;
        }
        Item item = new Item();
        // The position computeOffset fills in is relative to offset, so each step adds offset back
        // to store absolute positions.
        DerUtil.computeOffset(data, item, offset, 0);
        item.offset += offset;
        version = new Item(item);
        // The next element begins at the end of the previous content (offset plus length);
        // subtracting offset gives the relative position that computeOffset expects. For example,
        // with base 100 and a version content at 102 of length 1, the next search starts at
        // relative 3.
        DerUtil.computeOffset(data, item, offset, version.offset
                + version.length - offset);
        item.offset += offset;
        issuerAndSerialNumber = new Item(item);
        // item still holds issuerAndSerialNumber here, so item.offset plus item.length is the end
        // of that element.
        DerUtil.computeOffset(data, item, offset, item.offset
                + item.length - offset);
        item.offset += offset;
        keyEncryptionAlgorithm = new Item(item);
        DerUtil.computeOffset(data, item, offset, keyEncryptionAlgorithm.offset
                + keyEncryptionAlgorithm.length - offset);
        item.offset += offset;
        encryptedKey = new Item(item);
        if (DerUtil.debug) {
            System.out.println("Version is (" + version.offset + "," + version.length + ")\n"
                    + "issuerAndSerialNumber is (" + issuerAndSerialNumber.offset + ","
                    + issuerAndSerialNumber.length + ")\n"
                    + "keyEncryptionAlgorithm is (" + keyEncryptionAlgorithm.offset
                    + "," + keyEncryptionAlgorithm.length + ")\n"
                    + "encryptedKey is (" + encryptedKey.offset + "," + encryptedKey.length + ")");
            DerUtil.printItem(data, encryptedKey);
        }

        // The key bytes are copied only when the element is non-empty and inside the buffer;
        // otherwise getEncKey returns null.
        if (encryptedKey.length > 0 && inBounds(data, encryptedKey.offset, encryptedKey.length)) {
            encKey = new byte[encryptedKey.length];
            System.arraycopy(data, encryptedKey.offset, encKey, 0, encryptedKey.length);
        }
        if (issuerAndSerialNumber.length > 0
                && inBounds(data, issuerAndSerialNumber.offset, issuerAndSerialNumber.length)) {
            bIssuerAndSerialNumber = new byte[issuerAndSerialNumber.length];
            System.arraycopy(data, issuerAndSerialNumber.offset, bIssuerAndSerialNumber, 0,
                    issuerAndSerialNumber.length);
        }
        if (keyEncryptionAlgorithm.length > 0) {
            System.out.println("keyEncryptionAlgorithm=");
            DerUtil.printItem(data, keyEncryptionAlgorithm);
            ArrayList items = new ArrayList(1);
            // The AlgorithmIdentifier SEQUENCE holds an OID and an optional parameter; items
            // receives them in order.
            DerUtil.parseSequence(data, keyEncryptionAlgorithm, items);
            if (items.size() > 0) {
                if (((Item) items.get(0)).length > 0) {
                    encryptedAlgorithmIdenfitier =
                            DerUtil.toDERObjectIdentifier(data, ((Item) items.get(0)).offset,
                                    ((Item) items.get(0)).length);
                }
                if (DerUtil.debug) {
                    DerUtil.printItem(data, ((Item) items.get(0)));
                }
            }
            if (items.size() > 1) {
                Item ivItem = (Item) items.get(1);
                // The tag byte sits tagsize bytes before the content. An out-of-range Item, or tag
                // 0x05 (ASN.1 NULL), means there is no IV. For example, a parameter 04 08 followed
                // by eight bytes has tag 0x04 and its eight bytes are copied, while 05 00 leaves
                // iv null.
                if (!inBounds(data, ivItem.offset, ivItem.length)
                        || ivItem.offset >= data.length
                        || (data[ivItem.offset - ivItem.tagsize] & 0xff) == 0x05) {
                    iv = null;
                } else {
                    iv = new byte[((Item) items.get(1)).length];
                    System.arraycopy(data, ((Item) items.get(1)).offset, iv, 0,
                            ((Item) items.get(1)).length);
                }
                if (DerUtil.debug) {
                    DerUtil.printItem(data, ((Item) items.get(1)));
                }
            }
        }
    }

    /**
     * Compares offset with buf.length minus length so that adding offset and length cannot
     * overflow.
     */
    private static boolean inBounds(byte[] buf, int offset, int length) {
        return buf != null && offset >= 0 && length >= 0 && offset <= buf.length - length;
    }

    public final Item getVersion() {
        return version;
    }

    public final Item getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    public final Item getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    public final Item getEncryptedKey() {
        return encryptedKey;
    }

    public final byte[] getEncKey() {
        return encKey;
    }

    public final String getEncryptedAlgorithmIdenfitier() {
        return encryptedAlgorithmIdenfitier;
    }

    public final byte[] getIvParameter() {
        return iv;
    }

    public final byte[] getIssuerAndSerialNumberBytes() {
        return bIssuerAndSerialNumber;
    }
}
