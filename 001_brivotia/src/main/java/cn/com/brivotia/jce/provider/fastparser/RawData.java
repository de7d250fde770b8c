/*
 * Finds the single element inside a data content wrapper and copies its bytes, keeping both the
 * copied array and an Item that gives the element's position in the source buffer.
 */
package cn.com.brivotia.jce.provider.fastparser;

/**
 * OID PKCS7_DATA AND CONTENT
 */
public class RawData {

    private byte[] data = null;
    private Item rawData = new Item();

    public RawData(byte[] certBytes, Item item) {
        parse(certBytes, item.offset, item.length);
    }

    private void parse(byte[] data, int offset, int length) {

        if (DerUtil.debug) {
            System.out.println("Entering RawData Parse @ (" + Integer.toHexString(offset) + "," + length + ")");
            DerUtil.printBytes(data, offset, length, 16);
        }

        // Fewer than two bytes cannot hold a tag and a length, so nothing is parsed and data stays
        // null.
        if (length < 2) {
            return;
        }
        // The offset is found relative to the start of the wrapper, and the line after adds that
        // start back so that rawData indexes the whole buffer.
        DerUtil.computeOffset(data, rawData, offset, 0);
        rawData.offset += offset;

        // A zero length or an out-of-range position resets rawData to a fresh Item, so callers
        // never get a position they cannot copy.
        if (rawData.length > 0 && rawData.offset >= 0
                && rawData.offset <= data.length - rawData.length) {
            this.data = new byte[rawData.length];

            System.arraycopy(data, rawData.offset, this.data, 0, rawData.length);
            if (DerUtil.debug) {
                System.out.println("Data @ RawData Class:");
                DerUtil.printBytes(this.data, 0, this.data.length, 16);
            }
        } else {
            this.rawData = new Item();
        }
    }

    /**
     * Returns an empty array instead of null when nothing was copied.
     */
    public byte[] getData() {
        return data != null ? data : new byte[0];
    }

    public Item getRawData() {
        return rawData;
    }

    public void getRawData(byte[] contentBytes, Item item, byte[] data) {

        if (item.length > 0 && (item.offset + item.length) <= contentBytes.length) {
            byte[] rawData = new byte[item.length];
            System.arraycopy(contentBytes, item.offset, rawData, 0, item.length);
        }
    }
}
