/*
 * Parses a DER-encoded PKCS#7 ContentInfo held in one byte array, recording positions as Item
 * offsets into that array rather than copying sub-structures. pkcs7SignedData reads the outer
 * content type and then takes one of three branches: plain data, signedData or envelopedData. The
 * signedData branch hands the SignerInfo, IssuerAndSerialNumber, FX509Certificate and SerialNumber
 * parsers Items that point into the same array, then keeps values from a signer whose issuer and
 * serial number match a bundled certificate. The getters expose the fields filled by the last
 * call, so pkcs7SignedData must run before they mean anything.
 */
package cn.com.brivotia.jce.provider.fastparser;

import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.ASN1StreamParser;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.util.Base64;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 实现PKCS7的SIGNED-DATA结构和DigitalEnvelop结构的解析
 * */
public class FastPkcs7 {
    private byte[] p7b;
    /**
     * Content type code returned by DerUtil.getContentType; the switch below handles 1 (data), 2
     * (signedData) and 3 (envelopedData), and other values leave every other field untouched.
     */
    private int contentType = 0;
    private int version = 0;
    private int signVersion = 0;
    private Item contents;
    private ArrayList certs = new ArrayList();
    private ArrayList crls = new ArrayList();
    /**
     * Digest algorithm Items from the signedData set, appended to on each parse and returned live
     * by getDigestAlgorithms.
     */
    private ArrayList daset = new ArrayList();

    private ArrayList signerInfos = new ArrayList();
    /**
     * Certificate Item whose issuer and serial number matched a signer; it stays an empty Item
     * when no signer matches.
     */
    private Item signCert = new Item();
    /**
     * Starts as the first entry of the digest algorithm set, and is replaced by the matching
     * signer's own digest algorithm.
     */
    private String digestAlgorithm = null;
    private String digestEncryptionAlgorithm = null;
    private Item digest = new Item();
    private Item data = new Item();
    /**
     * Position of the inner content bytes: the embedded data content for signedData, or the
     * content of a plain data ContentInfo.
     */
    private Item rawData = new Item();
    private EnvelopedData ed = null;
    private byte[] encryptedContentInfo = null;
    private byte[] encryptedContentInfoAlgId = null;
    private String encryptedContentInfoAlgIdStr = null;
    private byte[] encryptedContentInfoIvParam = null;
    private ArrayList recipientInfos = new ArrayList();

    /**
     * 解析P7数据(原始数据、签名数据或数字信封)，结果通过各get方法获取
     *
     * @param p7b
     * @return 总是返回true
     */
    public boolean pkcs7SignedData(byte[] p7b) {
        Item signedDataItem = new Item();
        // Offset 0 is the outer SEQUENCE, so this Item locates its content; with a base of 0 the
        // offsets it fills in are absolute.
        DerUtil.computeOffset(p7b, signedDataItem, 0, 0);

        Item contentInfoLen = new Item();
        // The first element inside the outer SEQUENCE is the contentType OID.
        DerUtil.computeOffset(p7b, contentInfoLen, 0, signedDataItem.offset);

        contentType = DerUtil.getContentType(p7b, contentInfoLen.offset);
        // The next element starts right after the OID's content, at offset plus length, and is the
        // explicit content wrapper; contentInfoLen is reused to hold it.
        DerUtil.computeOffset(p7b, contentInfoLen, 0,
                contentInfoLen.offset + contentInfoLen.length);

        contents = new Item(contentInfoLen);
        switch (contentType) {
            case 2: { // signedData
                SignedData signedData = new SignedData(p7b, contents);
                version = signedData.getVersion();
                // Embedded content is only extracted when its own type is data (1); detached or
                // other inner types leave rawData empty.
                if (signedData.getContentInfo().getContentType() == 1) {

                    Item ci = new Item(signedData.getContentInfo().getContent());
                    RawData rd = new RawData(p7b, ci);
                    rawData = new Item(rd.getRawData());
                }

                certs.addAll(signedData.getCertificates());
                crls.addAll(signedData.getCrls());
                // addAll returns false for an empty set, which skips both the debug print and the
                // default algorithm below, leaving digestAlgorithm null until a signer matches.
                boolean added = getDigestAlgorithms().addAll(signedData.getDigestAlgorithms()); //默认取第一个摘要算法
                if (added) {
                    if (DerUtil.debug) {
                        for (int k = 0; k < getDigestAlgorithms().size(); k++) {
                            DerUtil.printItemAndTag(p7b, (Item) getDigestAlgorithms().get(k));
                            System.out.println("Digest Algorithms: "
                                    + DerUtil.toDERObjectIdentifier(p7b, ((Item) getDigestAlgorithms().get(k)).offset, ((Item) getDigestAlgorithms().get(k)).length));
                        }
                    }
                    this.digestAlgorithm = DerUtil.toDERObjectIdentifier(p7b, ((Item) getDigestAlgorithms().get(0)).offset, ((Item) getDigestAlgorithms()
                            .get(0)).length);
                }
                ArrayList siList = new ArrayList();
                added = siList.addAll(signedData.getSignerInfos());
                if (added) {
                    for (int i = 0; i < siList.size(); i++) {
                        Item signInfo = (Item) siList.get(i);
                        // Items point past the tag-and-length header, whose size is tagsize, so
                        // subtracting it and adding it to the length gives SignerInfo the whole
                        // encoded element.
                        SignerInfo si = new SignerInfo(p7b, signInfo.offset - signInfo.tagsize, signInfo.length + signInfo.tagsize);
                        signerInfos.add(si);
                        if (DerUtil.debug) {
                            printSignerInfo(p7b, si);
                        }
                        IssuerAndSerialNumber isas = new IssuerAndSerialNumber(p7b, si.getIssuerAndSerialNumber());
                        Item isItem = new Item(isas.getIssuer());
                        if (DerUtil.debug) {
                            System.out.println("IssuerItem:");
                            DerUtil.printItem(p7b, isItem);
                        }
                        // Each certificate is checked against this signer. break stops only this
                        // loop, so when several signers match, the values of the last matching
                        // signer remain.
                        for (int c = 0; c < certs.size(); c++) {
                            Item certItem = new Item();
                            // Widen the stored certificate Item to include its header, as done for
                            // the SignerInfo above, before FX509Certificate parses it.
                            certItem.tagsize = ((Item) certs.get(c)).tagsize;
                            certItem.length = ((Item) certs.get(c)).length + certItem.tagsize;
                            certItem.offset = ((Item) certs.get(c)).offset - certItem.tagsize;
                            FX509Certificate fcert = new FX509Certificate(p7b, certItem);
                            // A serial number that falls outside the buffer skips this certificate
                            // instead of failing the copy below.
                            if (!inBounds(p7b, fcert.getSerialNumber().offset, fcert.getSerialNumber().length)) {
                                continue;
                            }
                            byte[] sn = new byte[fcert.getSerialNumber().length];
                            System.arraycopy(p7b, fcert.getSerialNumber().offset, sn, 0, fcert.getSerialNumber().length);
                            // Cheap byte comparison first; if the encodings differ, compareDN
                            // parses both as X509Name so that equal names with different encodings
                            // can still match.
                            if (DerUtil.isEqual(p7b, isItem.offset - isItem.tagsize, p7b, fcert.getIssuer().offset, isItem.length + isItem.tagsize)
                                    || compareDN(p7b, isItem.offset - isItem.tagsize, isItem.length + isItem.tagsize, p7b, fcert.getIssuer().offset, fcert.getIssuer().length + fcert.getIssuer().tagsize)) {
                                // The serial numbers are compared by numeric value, not by length
                                // and bytes.
                                if (DerUtil.isNumberEqual(sn, isas.getSerialNumber().getSn())) {
                                    signCert = new Item((Item) certs.get(c));
                                    this.digestAlgorithm = DerUtil.toDERObjectIdentifier(p7b, si.getDigestAlgorithm().offset, si.getDigestAlgorithm().length);
                                    this.digestEncryptionAlgorithm = DerUtil.toDERObjectIdentifier(p7b, si.getDigestEncryptionAlgorithm().offset, si.getDigestEncryptionAlgorithm().length);
                                    this.digest = new Item(si.getEncryptedDigest());
                                    this.signVersion = si.getSignerInfoVersion();
                                    break;
                                }
                            }
                        }
                    }
                    siList.clear();
                }
            }

            break;
            case 1: { // data
                // A plain data ContentInfo: the explicit wrapper located above is the data Item,
                // and the element inside it is the content.
                data = new Item(contentInfoLen);
                if (data.length > 0) {
                    // computeOffset is given data.offset as its base, and the line after adds that
                    // base back to make rawData.offset absolute.
                    DerUtil.computeOffset(p7b, this.rawData, data.offset, 0);
                    rawData.offset += data.offset;
                }

            }
            break;
            case 3: { // envelopedData
                ed = new EnvelopedData(p7b, contents);
                if (ed.getEncryptedContentInfoObject() != null) {
                    {
                        Item algLen =
                                ed.getEncryptedContentInfoObject().getContentEncryptionAlgorithm();
                        if (algLen.length > 0) {
                            encryptedContentInfoAlgIdStr =
                                    DerUtil.toDERObjectIdentifier(p7b, algLen.offset,
                                            algLen.length);
                        }
                    }
                    {
                        Item algLen =
                                ed.getEncryptedContentInfoObject().getIvParameter();
                        // The tag byte sits tagsize bytes before the content; tag 0x05 is ASN.1
                        // NULL, which means no IV, so only a non-NULL, in-bounds parameter is
                        // copied.
                        if ((algLen.length > 0)
                                && inBounds(p7b, algLen.offset, algLen.length)
                                && ((p7b[algLen.offset - algLen.tagsize] & 0xff) != 0x05)) {
                            encryptedContentInfoIvParam = new byte[algLen.length];
                            System.arraycopy(p7b, algLen.offset, encryptedContentInfoIvParam,
                                    0, algLen.length);
                        }
                    }
                    {
                        Item lenObj =
                                ed.getEncryptedContentInfoObject().getEncryptedContent();
                        // Encrypted content is copied only when non-empty and inside the buffer;
                        // otherwise encryptedContentInfo stays null.
                        if (lenObj.length > 0 && inBounds(p7b, lenObj.offset, lenObj.length)) {
                            encryptedContentInfo = new byte[lenObj.length];
                            System.arraycopy(p7b, lenObj.offset, encryptedContentInfo, 0,
                                    lenObj.length);
                        }
                    }
                }
                // Replaces the list instead of appending, so getRecipientInfos returns the
                // EnvelopedData's own list.
                recipientInfos = ed.getVRecipientInfo();
                if (DerUtil.debug) {
                    System.out.println("Version is " + ed.getVer());
                    DerUtil.printItem(p7b, ed.getEncryptedContentInfo());
                }
            }
            break;
        }

        // Returns true for every content type, including unrecognised ones; callers must check
        // getContentType and the getters to learn what was found.
        return true;
    }

    // 按X509Name比较两个DN编码,解析失败返回false
    private boolean compareDN(byte[] issuerArr, int issuerOffset, int issuerLen, byte[] certIssuerArr, int certIssuerOffset, int certIssuerLen) {
        // Both ranges are checked first so that the copies below cannot throw; an out-of-range
        // range just counts as no match.
        if (!inBounds(issuerArr, issuerOffset, issuerLen) || !inBounds(certIssuerArr, certIssuerOffset, certIssuerLen)) {
            return false;
        }
        byte[] issuer = new byte[issuerLen];
        System.arraycopy(issuerArr, issuerOffset, issuer, 0, issuerLen);
        byte[] data = new byte[certIssuerLen];
        System.arraycopy(certIssuerArr, certIssuerOffset, data, 0, certIssuerLen);
        // Any parse failure, including a first object that is not a SEQUENCE (which fails the
        // cast), is printed and treated as a mismatch.
        try {
            ASN1StreamParser asn1p = new ASN1StreamParser(issuer);
            X509Name x1 = new X509Name((ASN1Sequence) asn1p.readObject().getDERObject());
            asn1p = new ASN1StreamParser(data);
            X509Name x2 = new X509Name((ASN1Sequence) asn1p.readObject().getDERObject());
            if (x1.equals(x2)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Written as offset <= buf.length - length so that offset + length cannot overflow; for a
     * 10-byte buffer, offset 8 with length 2 passes and length 3 fails.
     */
    private static boolean inBounds(byte[] buf, int offset, int length) {
        return buf != null && offset >= 0 && length >= 0 && offset <= buf.length - length;
    }

    /**
     * Returns the internal list itself, so changes a caller makes show up in this object and in
     * later parses.
     */
    public final ArrayList getDigestAlgorithms() {
        return daset;
    }

    public final ArrayList getCerts() {
        return certs;
    }

    public final ArrayList getCrls() {
        return crls;
    }

    public final Item getSignCert() {
        return signCert;
    }

    public final String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public final String getDigestEncryptionAlgorithm() {
        return digestEncryptionAlgorithm;
    }

    public final Item getDigest() {
        return digest;
    }

    public final Item getRawData() {
        return rawData;
    }

    public byte[] getPkcs7(byte[] data) {
        // A leading 0x30 (the DER SEQUENCE tag) is taken as binary DER and returned as is;
        // anything else is Base64-decoded, and a decode failure gives an empty array. An empty
        // input array makes the first-byte check throw.
        if (data[0] == 0x30) {
            return data;
        } else {
            try {
                return Base64.decode(data);
            } catch (Exception e) {
                return new byte[0];
            }
        }
    }

    /**
     * Turns on debug output, parses an embedded Base64 signedData sample, and prints the
     * certificate count and the matched signing certificate's offset.
     */
    public static void main(String[] args) throws IOException {
        FastPkcs7 fp7 = new FastPkcs7();
        DerUtil.debug = true;
        fp7.pkcs7SignedData(Base64.decode("MIICaAYKKoEcz1UGAQQCAqCCAlgwggJUAgEBMQ4wDAYIKoEcz1UBgxEFADAMBgoqgRzPVQYBBAIBoIIBkDCCAYwwggEwoAMCAQICBRAAABFWMAwGCCqBHM9VAYN1BQAwJzELMAkGA1UEBhMCQ04xGDAWBgNVBAoMD0NGQ0Egc20yIFJDQTExMTAeFw0xMzAyMjYwMjU5MjFaFw0xNDAyMjEwMjU5MjFaMB8xCzAJBgNVBAYTAkNOMRAwDgYDVQQDDAdzbTJ0ZXN0MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE7VVu9jkN1i0oUDtp0ocl8pXKF0eHXtKewa8wzmR9Ym98j67PDOhxq8YUr9VuRw+CDaJmmXZuHuf+VYjSx3qIwqNPME0wHwYDVR0jBBgwFoAUAJAK6++jihENFsJYJe0OJ5DtGCcwCwYDVR0PBAQDAgbAMB0GA1UdDgQWBBRbEMk1WzZ9V7LCM/Ae/LJEvkDMizAMBggqgRzPVQGDdQUAA0gAMEUCIHqrOB1qmaYKJPUz6j5dyxcHlyjlyqM49ixHiJQ/m/TXAiEA1+o0P25BzTa7rygPOVFXU7CKspXQHW8tyQyc/+2rsoAxgZwwgZkCAQEwMDAnMQswCQYDVQQGEwJDTjEYMBYGA1UECgwPQ0ZDQSBzbTIgUkNBMTExAgUQAAARVjAMBggqgRzPVQGDEQUAMAwGCCqBHM9VAYN1BQAwRgIhAJdtI9zvURu8XmIU9mmD6vguOg6H27d+iqwy1xafJ1GuAiEA3aeMC6gdLX1jsZrCtb81cjWSVNf+oYqlCQIh7hVx+Dg="));
        System.out.println("certs size="+fp7.certs.size());
        System.out.println("sign cert offset="+fp7.signCert.offset);
    }

    /**
     * Debug dump of one SignerInfo: each Item is printed, the two algorithm OIDs are converted to
     * strings, and the serial number is printed as a BigInteger.
     */
    public void printSignerInfo(byte[] p7b, SignerInfo si) {
        System.out.println("getAaSequence:");
        DerUtil.printItem(p7b, si.getAaSequence());
        System.out.println("getAuthenticatedAttributes:");
        DerUtil.printItem(p7b, si.getAuthenticatedAttributes());
        System.out.println("getDigestAlgorithm: "
                + DerUtil.toDERObjectIdentifier(p7b, si.getDigestAlgorithm().offset, si.getDigestAlgorithm().length));
        DerUtil.printItem(p7b, si.getDigestAlgorithm());
        System.out.println("getDigestEncryptionAlgorithm: "
                + DerUtil.toDERObjectIdentifier(p7b, si.getDigestEncryptionAlgorithm().offset, si.getDigestEncryptionAlgorithm().length));
        DerUtil.printItem(p7b, si.getDigestEncryptionAlgorithm());
        System.out.println("getIssuerAndSerialNumber:");
        DerUtil.printItem(p7b, si.getIssuerAndSerialNumber());
        IssuerAndSerialNumber isas = new IssuerAndSerialNumber(p7b, si.getIssuerAndSerialNumber());
        System.out.println("SN=" + isas.getSerialNumber().getSerialNumber());
        System.out.println("getUnauthenticatedAttributes:");
        DerUtil.printItem(p7b, si.getUnauthenticatedAttributes());
    }

    public final EnvelopedData getEnvelopedData() {
        return ed;
    }

    public final byte[] getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    public final String getEncryptedContentInfoAlgIdStr() {
        return encryptedContentInfoAlgIdStr;
    }

    public final byte[] getEncryptedContentInfoIvParam() {
        return encryptedContentInfoIvParam;
    }

    public final ArrayList getRecipientInfos() {
        return recipientInfos;
    }

    public final int getContentType() {
        return this.contentType;
    }

    public final int getVersion() {
        return this.version;
    }

    public final int getSignInfoVersion() {
        return this.signVersion;
    }
}
