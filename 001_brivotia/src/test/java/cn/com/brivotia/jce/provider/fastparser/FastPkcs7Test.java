/*
 * Tests FastPkcs7 and the parsers it works with (certificates, CRLs, SignedAndEnvelopedData,
 * issuer and serial) against structures encoded by Bouncy Castle. setUp runs once and builds the
 * shared inputs that the tests only read: an RSA root, a leaf with serial 0x1234, a CRL listing
 * serial 9, an attached and a detached signed message, and a triple-DES enveloped message. The
 * parsers return Item spans (offset, length, tagsize) into the input array. Each check turns such
 * a span back into bytes with DerUtil and compares them with Bouncy Castle's own encoding of the
 * same field.
 */
package cn.com.brivotia.jce.provider.fastparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.PkiMaker;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class FastPkcs7Test {
    /**
     * getBytes uses the platform charset, but the text is ASCII, so the bytes are the same on any
     * platform.
     */
    static final byte[] DATA = "signed content".getBytes();
    static X509Certificate caCert;
    static X509Certificate userCert;
    static byte[] crl;
    static CMSSignedData attached;
    /**
     * Same signer, certificates and CRL as attached, but carrying no encapsulated content.
     */
    static CMSSignedData detached;
    static CMSEnvelopedData enveloped;
    static KeyPair ca;
    static KeyPair user;

    @BeforeClass
    public static void setUp() throws Exception {
        ca = PkiMaker.keyPair("RSA");
        user = PkiMaker.keyPair("RSA");
        caCert = PkiMaker.cert("CN=Root,O=Test", ca.getPublic(), "CN=Root,O=Test", ca.getPrivate(), 1);
        // The leaf is signed by the root key, and its serial 0x1234 is what assertRecipient later
        // expects in the recipient's IssuerAndSerialNumber.
        userCert = PkiMaker.cert("CN=User,O=Test", user.getPublic(), "CN=Root,O=Test", ca.getPrivate(), 0x1234);
        X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(new X500Name("CN=Root,O=Test"), new Date());
        crlBuilder.setNextUpdate(new Date(System.currentTimeMillis() + PkiMaker.DAY));
        // The CRL's single entry, serial 9, is what parsesACrlInsideAP7b reads back as the revoked
        // serial.
        crlBuilder.addCRLEntry(BigInteger.valueOf(9), new Date(), 1);
        crl = crlBuilder.build(PkiMaker.signer(ca.getPrivate())).getEncoded();

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // One generator produces both signed messages, so they share signer, certificates and CRL
        // and differ only in whether DATA is encapsulated.
        gen.addSignerInfoGenerator(signerInfo(PkiMaker.signer(user.getPrivate()), userCert));
        gen.addCertificates(new JcaCertStore(Arrays.asList(caCert, userCert)));
        gen.addCRL(new X509CRLHolder(crl));
        attached = gen.generate(new CMSProcessableByteArray(DATA), true);
        detached = gen.generate(new CMSProcessableByteArray(DATA), false);

        CMSEnvelopedDataGenerator env = new CMSEnvelopedDataGenerator();
        // The content key is wrapped for userCert, so each recipient info names userCert's issuer
        // and serial 0x1234.
        env.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(userCert).setProvider(PkiMaker.BC));
        enveloped = env.generate(new CMSProcessableByteArray(DATA),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(PkiMaker.BC).build());
    }

    static SignerInfoGenerator signerInfo(ContentSigner signer, X509Certificate cert) throws Exception {
        return new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(PkiMaker.BC).build())
                .build(signer, cert);
    }

    /**
     * Returns the whole element an Item points at (tag, length and contents), matching the full
     * DER encodings used as expected values.
     */
    static byte[] tlv(byte[] d, Item item) {
        return DerUtil.getItemDataAndTag(d, item);
    }

    /**
     * Parses p7 and checks every field FastPkcs7 exposes for a signed message. The expected signer
     * values always come from attached's signer info.
     */
    static void assertSigned(byte[] p7, byte[] content) throws Exception {
        FastPkcs7 fp = new FastPkcs7();
        fp.pkcs7SignedData(p7);
        SignerInformation si = attached.getSignerInfos().getSigners().iterator().next();
        // getContentType numbers the kind of message: 2 for this signed data, and 3 for the
        // enveloped data in a later test.
        assertEquals(2, fp.getContentType());
        assertEquals(1, fp.getVersion());
        assertEquals(1, fp.getSignInfoVersion());
        // Two certificates, root and leaf, of which getSignCert must pick the leaf, as the
        // comparison with userCert's encoding shows.
        assertEquals(2, fp.getCerts().size());
        assertArrayEquals(crl, tlv(p7, (Item) fp.getCrls().get(0)));
        assertArrayEquals(userCert.getEncoded(), tlv(p7, fp.getSignCert()));
        assertEquals(si.getDigestAlgOID(), fp.getDigestAlgorithm());
        assertEquals(si.getEncryptionAlgOID(), fp.getDigestEncryptionAlgorithm());
        // copyByteArray copies only the contents of a span, so getDigest must cover the signature
        // value's contents, which equal the raw signature bytes.
        assertArrayEquals(si.getSignature(), DerUtil.copyByteArray(p7, fp.getDigest()));
        // For the detached message getRawData covers zero bytes, hence the expected new byte[0].
        assertArrayEquals(content, DerUtil.copyByteArray(p7, fp.getRawData()));
    }

    @Test
    public void parsesSignedDataAndItsCertificates() throws Exception {
        byte[] p7 = attached.toASN1Structure().getEncoded("DER");
        assertSigned(p7, DATA);
        assertSigned(detached.toASN1Structure().getEncoded("DER"), new byte[0]);
        FastPkcs7 fp = new FastPkcs7();
        fp.pkcs7SignedData(p7);
        for (int i = 0; i < 2; i++) {
            // Entries of getCerts start after the header. Moving offset back by tagsize and adding
            // tagsize to length makes the span start at the tag, which is what FX509Certificate
            // takes. For example, contents at 120 with tagsize 4 and length 800 become offset 116
            // and length 804.
            Item item = new Item((Item) fp.getCerts().get(i));
            item.offset -= item.tagsize;
            item.length += item.tagsize;
            FX509Certificate fc = new FX509Certificate(p7, item);
            // The same certificate decoded by Bouncy Castle supplies the expected encoding of each
            // field.
            Certificate c = Certificate.getInstance(tlv(p7, (Item) fp.getCerts().get(i)));
            TBSCertificate tbs = c.getTBSCertificate();
            assertArrayEquals(tbs.getEncoded(), fc.getItemDataAndTag(fc.getTbsCertificate()));
            assertArrayEquals(c.getSignatureAlgorithm().getEncoded(), fc.getItemDataAndTag(fc.getSignatureAlgorithm()));
            assertArrayEquals(c.getSignature().getEncoded(), fc.getItemDataAndTag(fc.getSignatureValue()));
            // The expected value is the explicit [0] wrapper around the INTEGER, so fc.getVersion
            // spans the context tag and not only the version number.
            assertArrayEquals(new DERTaggedObject(0, tbs.getVersion()).getEncoded(), fc.getItemDataAndTag(fc.getVersion()));
            assertArrayEquals(tbs.getSerialNumber().getEncoded(), fc.getItemDataAndTag(fc.getSerialNumber()));
            assertArrayEquals(tbs.getSignature().getEncoded(), fc.getItemDataAndTag(fc.getSignature()));
            // For issuer and extensions the contents part of the Item, without its header, equals
            // Bouncy Castle's full encoding of the field, unlike the other fields, which compare
            // tag and contents.
            assertArrayEquals(tbs.getIssuer().getEncoded(), fc.getItemData(fc.getIssuer()));
            assertArrayEquals(tbs.getSubject().getEncoded(), fc.getItemDataAndTag(fc.getSubject()));
            assertArrayEquals(tbs.getSubjectPublicKeyInfo().getEncoded(), fc.getItemDataAndTag(fc.getSubjectPublicKeyInfo()));
            assertArrayEquals(tbs.getExtensions().getEncoded(), fc.getItemData(fc.getExtensions()));
            // SubjectPublicKeyInfo re-reads the key span in place, and getPublicKey must return a
            // key whose encoding is the original SubjectPublicKeyInfo.
            assertArrayEquals(tbs.getSubjectPublicKeyInfo().getEncoded(),
                    new SubjectPublicKeyInfo(p7, fc.getSubjectPublicKeyInfo()).getPublicKey(p7).getEncoded());
        }
    }

    /** The signer's certificate is the one whose whole issuer matches, not one that differs only in its last byte. */
    @Test
    public void findsTheSignerCertificateByItsWholeIssuer() throws Exception {
        // near has the same subject, key and serial as userCert, and its issuer differs only in
        // the last character, so choosing by subject, serial, length or a prefix of the issuer
        // would wrongly pick it.
        X509Certificate near = PkiMaker.cert("CN=User,O=Test", user.getPublic(), "CN=Root,O=Tesu", ca.getPrivate(), 0x1234);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(signerInfo(PkiMaker.signer(user.getPrivate()), userCert));
        gen.addCertificates(new JcaCertStore(Arrays.asList(near, userCert)));
        // DL keeps the certificates in the order given
        byte[] p7 = gen.generate(new CMSProcessableByteArray(DATA), true).toASN1Structure().getEncoded(ASN1Encoding.DL);
        FastPkcs7 fp = new FastPkcs7();
        fp.pkcs7SignedData(p7);
        // Confirms that near really comes first, so getSignCert had to pass over it to reach
        // userCert.
        assertArrayEquals(near.getEncoded(), tlv(p7, (Item) fp.getCerts().get(0)));
        assertArrayEquals(userCert.getEncoded(), tlv(p7, fp.getSignCert()));
    }

    @Test
    public void comparesIssuerWithSubjectAndReadsASerialOfItsLength() throws Exception {
        byte[] root = caCert.getEncoded();
        byte[] leaf = userCert.getEncoded();
        FX509Certificate fc = new FX509Certificate();
        // isRoot is true when the first certificate's issuer equals the second's subject: the root
        // issues itself, the leaf is issued by the root, and the leaf's issuer Root differs from
        // its own subject User.
        assertTrue(fc.isRoot(root, 0, root.length, root, 0, root.length));
        assertTrue(fc.isRoot(leaf, 0, leaf.length, root, 0, root.length));
        assertFalse(fc.isRoot(leaf, 0, leaf.length, leaf, 0, leaf.length));

        SerialNumber sn = new SerialNumber();
        sn.setSn(new byte[] {0x12, 0x34});
        // The length limits how many bytes of the array are read; {0x12, 0x34} with length 2 reads
        // as 0x1234, which is 4660.
        sn.setLength(2);
        assertEquals(BigInteger.valueOf(0x1234), sn.getSerialNumber());
    }

    /** The digestAlgorithms SET is read whole: empty in a certs-only p7b, two entries for two signers. */
    @Test
    public void readsEveryDigestAlgorithm() throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificates(new JcaCertStore(Arrays.asList(caCert, userCert)));
        gen.addCRL(new X509CRLHolder(crl));
        FastPkcs7 certsOnly = new FastPkcs7();
        // With no signers and CMSAbsentContent the message carries only certificates and the CRL;
        // its empty digestAlgorithms SET must give an empty list and a null getDigestAlgorithm,
        // not a failure.
        certsOnly.pkcs7SignedData(gen.generate(new CMSAbsentContent()).toASN1Structure().getEncoded("DER"));
        assertEquals(0, certsOnly.getDigestAlgorithms().size());
        assertNull(certsOnly.getDigestAlgorithm());

        // The generator still holds the certificates and CRL added above; the second signer uses
        // SHA-384, so the SET gets two distinct entries.
        gen.addSignerInfoGenerator(signerInfo(PkiMaker.signer(user.getPrivate()), userCert));
        gen.addSignerInfoGenerator(signerInfo(new JcaContentSignerBuilder("SHA384withRSA").setProvider(PkiMaker.BC)
                .build(ca.getPrivate()), caCert));
        CMSSignedData twoSigners = gen.generate(new CMSProcessableByteArray(DATA), true);
        byte[] p7 = twoSigners.toASN1Structure().getEncoded("DER");
        FastPkcs7 fp = new FastPkcs7();
        fp.pkcs7SignedData(p7);
        // Bouncy Castle decodes the same bytes, so its SET lists the entries in their encoded
        // order, which is the order the parser must report them in.
        ASN1Set set = SignedData.getInstance(twoSigners.toASN1Structure().getContent()).getDigestAlgorithms();
        assertEquals(2, fp.getDigestAlgorithms().size());
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(set.getObjectAt(i).toASN1Primitive().getEncoded(), tlv(p7, (Item) fp.getDigestAlgorithms().get(i)));
        }
    }

    /** A CRL that a p7b holds, given by its span from the tag, is read at its place in the p7b. */
    @Test
    public void parsesACrlInsideAP7b() throws Exception {
        byte[] p7 = attached.toASN1Structure().getEncoded("DER");
        FastPkcs7 fp = new FastPkcs7();
        fp.pkcs7SignedData(p7);
        // As with certificates, the CRL's span is widened back to its tag so that FX509CRL reads
        // it in place inside p7.
        Item item = new Item((Item) fp.getCrls().get(0));
        item.offset -= item.tagsize;
        item.length += item.tagsize;
        FX509CRL fc = new FX509CRL(p7, item);
        CertificateList cl = CertificateList.getInstance(crl);
        TBSCertList tbs = cl.getTBSCertList();
        assertArrayEquals(tbs.getEncoded(), fc.getItemDataAndTag(fc.getTBSCertList()));
        assertArrayEquals(cl.getSignatureAlgorithm().getEncoded(), fc.getItemDataAndTag(fc.getSignatureAlgorithm()));
        assertArrayEquals(cl.getSignature().getEncoded(), fc.getItemDataAndTag(fc.getSignatureValue()));
        assertArrayEquals(tbs.getSignature().getEncoded(), fc.getItemDataAndTag(fc.getSignature()));
        assertArrayEquals(tbs.getIssuer().getEncoded(), fc.getItemDataAndTag(fc.getIssuer()));
        assertArrayEquals(tbs.getThisUpdate().toASN1Primitive().getEncoded(), fc.getItemDataAndTag(fc.getThisUpdate()));
        // nextUpdate is present because setUp set it to one day ahead.
        assertArrayEquals(tbs.getNextUpdate().toASN1Primitive().getEncoded(), fc.getItemDataAndTag(fc.getNextUpdate()));
        assertEquals(1, fc.getRevokedCertificateSNs().size());
        // The revoked serial's contents, read as a big-endian two's-complement integer, give 9.
        assertEquals(BigInteger.valueOf(9), new BigInteger(fc.getItemData((Item) fc.getRevokedCertificateSNs().get(0))));
    }

    @Test
    public void parsesEnvelopedAndSignedAndEnvelopedData() throws Exception {
        byte[] p7 = enveloped.toASN1Structure().getEncoded("DER");
        EnvelopedData ed = EnvelopedData.getInstance(enveloped.toASN1Structure().getContent());
        byte[] iv = ASN1OctetString.getInstance(ed.getEncryptedContentInfo().getContentEncryptionAlgorithm()
                .getParameters()).getOctets();
        // an IV may start with the byte of a NULL tag (0x05)
        int at = Collections.indexOfSubList(list(p7), list(iv));
        // at is where the IV bytes first occur in p7. Overwriting one byte keeps every length
        // unchanged, so p7 stays well-formed, and the expected iv is changed the same way so the
        // comparison still holds.
        iv[0] = p7[at] = 0x05;
        // The ciphertext is never decrypted, only compared byte for byte, so the altered IV does
        // not affect this check.
        byte[] ciphertext = ed.getEncryptedContentInfo().getEncryptedContent().getOctets();
        KeyTransRecipientInfo kt = KeyTransRecipientInfo.getInstance(ed.getRecipientInfos().getObjectAt(0));

        FastPkcs7 fp = new FastPkcs7();
        fp.pkcs7SignedData(p7);
        assertEquals(3, fp.getContentType());
        // The dotted OID string of the content cipher chosen in setUp.
        assertEquals("1.2.840.113549.3.7", fp.getEncryptedContentInfoAlgIdStr());
        assertArrayEquals(iv, fp.getEncryptedContentInfoIvParam());
        assertArrayEquals(ciphertext, fp.getEncryptedContentInfo());
        assertEquals(1, fp.getRecipientInfos().size());
        assertRecipient(p7, (RecipientInfo) fp.getRecipientInfos().get(0), kt);

        SignedData sd = SignedData.getInstance(attached.toASN1Structure().getContent());
        // Builds a SignedAndEnvelopedData body from parts of the two messages, in the order the
        // parser reads them: version, recipientInfos, digestAlgorithms, encryptedContentInfo,
        // certificates under implicit [0], signerInfos.
        ASN1Encodable[] fields = {new ASN1Integer(1), ed.getRecipientInfos(), sd.getDigestAlgorithms(),
                ed.getEncryptedContentInfo(), new DERTaggedObject(false, 0, sd.getCertificates()), sd.getSignerInfos()};
        byte[] sae = new DERSequence(fields).getEncoded("DER");
        Item all = new Item();
        // computeOffset fills all with the position of the outer SEQUENCE starting at index 0, the
        // span SignedAndEnvelopedData needs to begin with.
        DerUtil.computeOffset(sae, all, 0, 0);
        SignedAndEnvelopedData p = new SignedAndEnvelopedData(sae, all);
        assertEquals(1, p.getVersion());
        assertRecipient(sae, (RecipientInfo) p.getRecipientInfo().get(0), kt);
        assertArrayEquals(sd.getDigestAlgorithms().getEncoded(), tlv(sae, p.getDigestAlgorithms()));
        assertArrayEquals(ciphertext, DerUtil.copyByteArray(sae, p.getEncryptedContentInfo().getEncryptedContent()));
        // This span starts at its tag, unlike the certificate entries of FastPkcs7, so the
        // expected bytes run from offset for tagsize plus length instead of going through tlv.
        Item certs = p.getCertificates();
        assertArrayEquals(fields[4].toASN1Primitive().getEncoded(),
                Arrays.copyOfRange(sae, certs.offset, certs.offset + certs.tagsize + certs.length));
        assertArrayEquals(sd.getSignerInfos().getEncoded(), tlv(sae, p.getSignerInfos()));
    }

    static void assertRecipient(byte[] d, RecipientInfo ri, KeyTransRecipientInfo kt) throws Exception {
        // Recipient checks shared by the enveloped and the SignedAndEnvelopedData cases: the
        // wrapped key bytes, the key-transport algorithm as a dotted string, no IV for key
        // transport, and userCert's issuer with serial 0x1234.
        assertArrayEquals(kt.getEncryptedKey().getOctets(), ri.getEncKey());
        assertEquals("1.2.840.113549.1.1.1", ri.getEncryptedAlgorithmIdenfitier());
        assertEquals(null, ri.getIvParameter());
        IssuerAndSerialNumber isn = new IssuerAndSerialNumber(d, ri.getIssuerAndSerialNumber());
        assertEquals(BigInteger.valueOf(0x1234), isn.getSerialNumber().getSerialNumber());
        assertArrayEquals(userCert.getIssuerX500Principal().getEncoded(), tlv(d, isn.getIssuer()));
    }

    /**
     * Boxes each byte so that Collections.indexOfSubList can search for the IV inside p7.
     */
    static java.util.List<Byte> list(byte[] b) {
        java.util.List<Byte> l = new java.util.ArrayList<Byte>();
        for (byte x : b) {
            l.add(x);
        }
        return l;
    }

    @Test
    public void mainParsesItsSample() throws Exception {
        // main's standard output is captured as a string; DerUtil.debug is then set to false so
        // that later tests in the same JVM parse with it off.
        String out = PkiMaker.stdout(() -> FastPkcs7.main(new String[0]));
        DerUtil.debug = false;
        // main parses a sample of its own, and its printout must report one certificate and the
        // signer certificate at offset 65.
        assertTrue(out, out.contains("certs size=1\nsign cert offset=65"));
    }
}
