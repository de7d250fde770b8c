/*
 * Tests PDFManager against the stub server from SdkTestBase. PDFs and PNG seals are generated into
 * the cache directory, and randomFromFile uploads a PDF and returns the random that names the
 * upload on the server; that random is then used to download, stamp and verify the PDF.
 * userWithSeal gives a user a certificate and a type-1 seal. signedPdf uploads a two-page PDF,
 * signs page 2 and checks the downloaded result with PDFBox and the PKCS#7 stub. collaborative and
 * dropData change server settings or network replies, so within a test they must run before the
 * calls they are meant to affect.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSDefaultNetworkImpl;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.result.Result;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubs.crypto.Keys;
import stubs.crypto.PKCS7;
import stubs.server.PdfPaths;

public class PDFManagerTest extends SdkTestBase {

    /**
     * Every certificate and seal here is requested with this PIN, so signing calls made with it
     * succeed.
     */
    private static final String PIN = "1234";
    private PDFManager pm;

    /**
     * Runs before each test: initSdk must report 000000 before the PDFManager is built.
     */
    @Before
    public void start() {
        assertEquals("000000", initSdk().getResultID());
        pm = new PDFManager(context);
    }

    /** A PDF of that name with pages blank pages. */
    private File pdf(String name, int pages) throws Exception {
        // The file keeps the given name in the cache directory, so a later call with the same name
        // overwrites the earlier file.
        File f = new File(context.getCacheDir(), name);
        // try-with-resources closes the PDFBox document once it is saved; every page is a
        // default-size blank PDPage.
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < pages; i++) d.addPage(new PDPage());
            d.save(f);
        }
        return f;
    }

    /** A PNG of that name, one colour. */
    private File image(String name, Color colour) throws Exception {
        // A 60 by 40 RGB image filled wholly with one colour, so images of different colours have
        // different bytes; registeredAndUpdatedSealsAreDownloaded relies on this to tell red from
        // blue by their Base64.
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 60, 40);
        File f = new File(context.getCacheDir(), name);
        ImageIO.write(img, "png", f);
        return f;
    }

    private File download(String url, String name) throws Exception {
        File f = new File(context.getCacheDir(), name);
        // Fails the test at once unless DownloadManager reports 000000, so callers always get a
        // file they can read.
        assertEquals("000000", new DownloadManager().download(url, f.getPath()).getResultID());
        return f;
    }

    private static String b64(File f) throws Exception {
        // NO_WRAP gives a single Base64 line with no breaks, the form that downloadSealer's result
        // is compared against.
        return Base64.encodeToString(Files.readAllBytes(f.toPath()), Base64.NO_WRAP);
    }

    /** A certificate for the user (and on a collaborative server the collaborative seed) and the user's seal of type 1. */
    private void userWithSeal(String user) throws Exception {
        assertEquals("000000", new CertManager(context).requestCert(user, PIN).getResultID());
        // The extra sign-up runs only on a collaborative server, where it stores the collaborative
        // seed.
        if (IMSSdk.isCollaborative()) SignManagerCollaborativeTest.collaborativeSeed(user);
        // Registers a red seal of type 1; signPDF below always stamps with type 1, so this is the
        // seal it uses.
        assertEquals("000000", pm.registeSealer(user, PIN, image("seal.png", Color.RED), 1, "Stubs").getResultID());
    }

    /** A collaborative server (A11=1) in that PDF sign mode (A13: 1 = the server finishes the signature). */
    private void collaborative(String pdfSignMode) {
        set("A11", "1");
        set("A20", "2");
        set("A13", pdfSignMode);
        // initSdk runs again after the three settings and must report 000000 before the caller
        // goes on.
        assertEquals("000000", initSdk().getResultID());
    }

    /** The replies of the digest step come without data. */
    private static void dropData() {
        // Replaces the SDK's network interface for the rest of the test. Every POST is forwarded
        // to the default implementation, and for URL suffixes containing PdfData the data field is
        // removed from the reply; all other replies pass through unchanged.
        IMSSdk.networkInterface = new IMSDefaultNetworkImpl(IMSSdk.mContext, host(), "") {
            @Override
            public JSONObject httpPost(String urlSuffix, Map<String, String> params) {
                JSONObject reply = super.httpPost(urlSuffix, params);
                // In org.json, remove on a key that is absent does nothing, so a reply that
                // already lacks data passes through as it is.
                if (urlSuffix.contains("PdfData")) reply.remove("data");
                return reply;
            }
        };
    }

    /** Stamps page 2 of the uploaded PDF with the user's seal of type 1. */
    private Result signPDF(String user, String random) throws Exception {
        // downloadPDF's description is JSON, and its fileHash field is the hash that signPDF takes
        // together with the same random.
        String hash = new JSONObject(pm.downloadPDF(user, random).getResultDesc()).getString("fileHash");
        // Stamps page 2 in the rectangle (100, 300, 250, 200) with the note "approved";
        // verifyPDFFileChecksTheSignature later rewrites that text to break the signature.
        return pm.signPDF(user, PIN, 1, random, hash, 2, new Rect(100, 300, 250, 200), "approved");
    }

    /** Uploads a PDF of two pages and stamps it: the signed PDF, checked. */
    private File signedPdf(String user) throws Exception {
        // The random returned by the upload is the handle used by both downloadPDF and signPDF.
        String random = pm.randomFromFile(user, pdf(user + ".pdf", 2)).getResultDesc();
        Result r = signPDF(user, random);
        assertEquals("000000", r.getResultID());
        JSONObject desc = new JSONObject(r.getResultDesc());
        // The signed result must return the same random it was given.
        assertEquals(random, desc.getString("random"));
        File f = download(desc.getString("url"), user + " signed.pdf");
        byte[] bytes = Files.readAllBytes(f.toPath());
        try (PDDocument d = Loader.loadPDF(bytes)) {
            List<PDSignature> sigs = d.getSignatureDictionaries();
            assertEquals(1, sigs.size());
            // The third and fourth byte-range entries are the offset and length of the part after
            // the signature contents, so their sum equals the file length only when the signature
            // covers the file to its last byte. For example, a range of [0, 1000, 9000, 500] on a
            // 9500-byte file passes.
            assertEquals(bytes.length, sigs.get(0).getByteRange()[2] + sigs.get(0).getByteRange()[3]);
            // The PKCS#7 contents are re-read as DER and verified over the signed bytes; the
            // signer certificate this returns must equal the one CertManager holds for the user.
            assertEquals(Keys.certificate(new CertManager(context).getCert(user)),
                    PKCS7.verify(new ASN1InputStream(sigs.get(0).getContents(bytes)).readObject().getEncoded(), sigs.get(0).getSignedContent(bytes)));
            // getPage is zero-based, so index 1 is page 2, the page signPDF stamped; it must carry
            // exactly one annotation.
            assertEquals(1, d.getPage(1).getAnnotations().size());
        }
        return f;
    }

    @Test
    public void randomFromQRGivesTheSecondOfThreeFields() {
        // "a|abc|b" has three fields and the second is returned; when the third field is empty,
        // the result is null.
        assertEquals("abc", pm.randomFromQR("a|abc|b"));
        assertNull(pm.randomFromQR("a|abc|"));
    }

    @Test
    public void randomFromFileUploadsAPdfWhoseNameHasSpaces() throws Exception {
        File f = pdf("my contract.pdf", 1);
        // await turns the listener form into a Result. The stub server must hold bytes identical
        // to the local file under that random, even though the file name contains a space.
        Result r = await(l -> pm.randomFromFile("alice", f, l));
        assertEquals("000000", r.getResultID());
        assertArrayEquals(Files.readAllBytes(f.toPath()), server.area(PdfPaths.class).pdfBytes(r.getResultDesc()));
    }

    @Test
    public void downloadPDFGivesTheUrlThatServesThePdf() throws Exception {
        File f = pdf("plain.pdf", 3);
        String random = pm.randomFromFile("bob", f).getResultDesc();
        JSONObject desc = new JSONObject(await(l -> pm.downloadPDF("bob", random, l)).getResultDesc());
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(download(desc.getString("url"), "got.pdf").toPath()));
    }

    @Test
    public void oversizedAndNonPdfFilesAreRefused() throws Exception {
        set("A16", "1");
        // After A16 is set to 1 and the SDK is re-initialized, an 800-byte file is refused with
        // IE1052 and gets no random, and a PNG given to verifyPDFFile is refused with IE1013.
        assertEquals("000000", initSdk().getResultID());
        File big = new File(context.getCacheDir(), "big.pdf");
        Files.write(big.toPath(), new byte[800]);
        assertEquals("IE1052", pm.randomFromFile("carol", big).getResultID());
        assertEquals("IE1013", pm.verifyPDFFile("carol", image("page.png", Color.BLUE)).getResultID());
    }

    @Test
    public void registeredAndUpdatedSealsAreDownloaded() throws Exception {
        assertEquals("000000", new CertManager(context).requestCert("dave", PIN).getResultID());
        File red = image("red.png", Color.RED);
        File blue = image("blue.png", Color.BLUE);
        // Updating a seal from a file that does not exist, before any seal is registered, gives
        // IE1064.
        assertEquals("IE1064", pm.updateSealer("dave", PIN, new File("none.png"), 2, "").getResultID());
        assertEquals("000000", await(l -> pm.registeSealer("dave", PIN, red, 2, "Stubs", l)).getResultID());
        // The downloaded seal is the Base64 of the exact file bytes registered, so the update to
        // blue must change it.
        assertEquals(b64(red), await(l -> pm.downloadSealer("dave", 2, l)).getResultDesc());
        assertEquals("000000", await(l -> pm.updateSealer("dave", PIN, blue, 2, "", l)).getResultID());
        assertEquals(b64(blue), pm.downloadSealer("dave", 2).getResultDesc());
    }

    @Test
    public void signPDFWithTheDeviceKeyStampsTheSealOrGivesIE1008WithoutData() throws Exception {
        userWithSeal("erin");
        signedPdf("erin");
        // From here on, PdfData replies carry no data, and signPDF gives IE1008 instead of a
        // signed PDF.
        dropData();
        assertEquals("IE1008", signPDF("erin", pm.randomFromFile("erin", pdf("erin.pdf", 2)).getResultDesc()).getResultID());
    }

    @Test
    public void signPDFCollaborativelyInClientMode() throws Exception {
        collaborative("0");
        userWithSeal("gina");
        signedPdf("gina");
    }

    @Test
    public void signPDFCollaborativelyInServerModeOrGivesIE1008WithoutData() throws Exception {
        collaborative("1");
        userWithSeal("hank");
        signedPdf("hank");
        dropData();
        assertEquals("IE1008", signPDF("hank", pm.randomFromFile("hank", pdf("hank.pdf", 2)).getResultDesc()).getResultID());
    }

    @Test
    public void verifyPDFFileChecksTheSignature() throws Exception {
        userWithSeal("fred");
        File f = signedPdf("fred");
        assertEquals("000000", await(l -> pm.verifyPDFFile("fred", f, l)).getResultID());
        String pdf = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char and back, so only the note changes. "disputed" has
        // the same eight characters as "approved", which keeps every byte offset in place, and the
        // signature check then fails with RS2003.
        Files.write(f.toPath(), pdf.replace("approved", "disputed").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("RS2003", pm.verifyPDFFile("fred", f).getResultID());
    }
}
