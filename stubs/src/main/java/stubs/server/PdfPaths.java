/*
 * Stand-in for the server's PDF and seal paths (the stamper and PDF signing service): part of the
 * stand-in server (StubServer). It keeps, in memory:
 * - the uploaded PDFs, each under a random id (hex), with its fileHash (hex of SM3 of the bytes);
 *   GET /stamper/pdf/file?random=ID serves the current bytes (the signed PDF once it is signed);
 * - the seals (Base64 images) per user and stamper type ("000" when none is sent), registered or
 *   updated only with a picsignature that verifies with the user's certificate over the ASCII
 *   bytes of picdata.
 * Signing a PDF (Apache PDFBox): the digest step puts the user's seal at the page and position
 * given as a visible signature, saves the PDF incrementally with room for the signature, and
 * answers in data the value to be signed over the signed attributes of a CMS SignedData (content
 * type, signing time, message digest of the byte range, algorithm protection): for SM2 e =
 * SM3(Z || attributes) of the certificate's key (default user id), for RSA the attributes (DER);
 * the sign step puts the device's signature into that SignedData (detached, with the certificate)
 * and the SignedData into the PDF, and keeps the PDF only when its signatures verify.
 * Verifying (/sign/pdfSignedVerifyContent): each signature of the PDF verifies over its byte range
 * (Bouncy Castle's CMS), its certificate is the server CA's, and the last one covers the whole file.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import stubs.crypto.Collab;
import stubs.crypto.Keys;
import stubs.crypto.PKCS7;
import stubs.crypto.SM2;
import stubs.crypto.SM3;

public final class PdfPaths implements StubServer.Area {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** An uploaded PDF: its current bytes, and the signature being made over it. */
    private static final class Pdf {
        volatile byte[] bytes;
        volatile Pending pending;

        Pdf(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /** The PDF saved with room for the signature, and what the signature's SignedData holds. */
    private record Pending(String user, X509Certificate cert, String algorithm, Calendar time, byte[] prepared, int at,
                           byte[] content, byte[] session) {
    }

    private final Map<String, Pdf> pdfs = new ConcurrentHashMap<>();
    private final Map<String, String> seals = new ConcurrentHashMap<>();

    @Override
    public void register(StubServer server) {
        server.path("/stamper/qrcode/image/get/base64", this::upload);
        server.path("/stamper/sign/pdf/plain/download", r -> {
            String random = r.require("random");
            pdf(random);
            return Map.of("pdfurl", "stamper/pdf/file?random=" + random, "fileHash", fileHash(random), "random", random);
        });
        server.open("/stamper/pdf/file", this::serve);
        server.path("/stamper/cert/register", r -> seal(r, false));
        server.path("/stamper/cert/update", r -> seal(r, true));
        server.path("/stamper/stamper/get", r -> {
            X509Certificate cert = cert(r);
            try {
                if (!new X500Name(r.require("identification")).equals(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()))) {
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException e) {
                throw new StubServer.Refusal("RS0059", "参数无效: identification");
            }
            return Map.of("stamperImg", seal(r));
        });
        server.path("/pdf/getPdfData", r -> digest(r, false));
        server.path("/pdf/initPdfData", r -> digest(r, true));
        server.path("/pdf/getPdfUrl", r -> sign(r, false));
        server.path("/pdf/getXTPdfUrl", r -> sign(r, true));
        server.path("/sign/pdfSignedVerifyContent", r -> {
            byte[] pdf = r.base64("signedpdfinhex");
            if (!String.valueOf(r.params().get("signedpdfinhex").length()).equals(r.params().get("filelength"))) {
                throw new StubServer.Refusal("RS2005", "文件长度错误");
            }
            verify(r.server(), pdf);
            return Map.of();
        });
    }

    /** The current bytes of the PDF of that random id, or null. */
    public byte[] pdfBytes(String random) {
        Pdf p = pdfs.get(random);
        return p == null ? null : p.bytes;
    }

    /** Keeps an uploaded PDF under a new random id. */
    private Map<String, ?> upload(StubServer.Request r) throws Exception {
        r.require("username");
        byte[] pdf = r.base64("file");
        try (PDDocument d = Loader.loadPDF(pdf)) {
            if (d.getNumberOfPages() == 0) throw new StubServer.Refusal("RS2002", "Pdf文件为空");
        } catch (java.io.IOException e) {
            throw new StubServer.Refusal("RS2104", "文件类型错误");
        }
        byte[] id = new byte[16];
        RANDOM.nextBytes(id);
        String random = HexFormat.of().formatHex(id);
        pdfs.put(random, new Pdf(pdf));
        return Map.of("random", random);
    }

    /** GET: the PDF's bytes, or 404. */
    private Map<String, ?> serve(StubServer.Request r) throws Exception {
        Pdf p = pdfs.get(String.valueOf(r.params().get("random")));
        byte[] body = p == null ? new byte[0] : p.bytes;
        r.exchange().getResponseHeaders().set("Content-Type", "application/pdf");
        r.exchange().sendResponseHeaders(p == null ? 404 : 200, p == null ? -1 : body.length);
        try (OutputStream out = r.exchange().getResponseBody()) {
            out.write(body);
        }
        return null;
    }

    /** Registers or updates the user's seal of the stamper type. */
    private Map<String, ?> seal(StubServer.Request r, boolean update) {
        X509Certificate cert = cert(r);
        String picdata = r.require("picdata");
        byte[] signature = r.base64("picsignature");
        if (!PKCS7.verify(cert, picdata.getBytes(java.nio.charset.StandardCharsets.US_ASCII), signature)) {
            throw new StubServer.Refusal("RS0109", "验签失败");
        }
        String key = sealKey(r);
        if (update && !seals.containsKey(key)) throw new StubServer.Refusal("RS2101", "图片文件不存在");
        seals.put(key, picdata);
        return Map.of();
    }

    /** The user's seal of the request's stamper type. */
    private String seal(StubServer.Request r) {
        String seal = seals.get(sealKey(r));
        if (seal == null) throw new StubServer.Refusal("RS2101", "图片文件不存在");
        return seal;
    }

    private static String sealKey(StubServer.Request r) {
        return r.require("username") + "/" + r.params().getOrDefault("stampertype", "000");
    }

    /**
     * The digest step: the PDF with the user's seal as a visible signature at pos on page, saved
     * with room for the signature; data = the value the device signs (see the top of the file).
     */
    private Map<String, ?> digest(StubServer.Request r, boolean collaborative) throws Exception {
        X509Certificate cert = cert(r);
        String random = r.require("random");
        Pdf pdf = pdf(random);
        if (!fileHash(random).equals(r.require("fileHash"))) throw new StubServer.Refusal("RS0059", "参数无效: fileHash");
        String digest = r.require("digestalg");
        String algorithm = "SM3".equals(digest) ? "SM3withSM2" : digest + "withRSA";
        byte[] image = Base64.getDecoder().decode(seal(r));
        PDRectangle rect;
        int page;
        try {
            String[] pos = r.require("pos").split("@");
            float left = Float.parseFloat(pos[0]);
            float bottom = Float.parseFloat(pos[1]);
            rect = new PDRectangle(left, bottom, Float.parseFloat(pos[2]) - left, Float.parseFloat(pos[3]) - bottom);
            page = Integer.parseInt(r.require("page")) - 1;
        } catch (RuntimeException e) {
            throw new StubServer.Refusal("RS2102", "签章位置为空或者格式错误");
        }
        Calendar time = Calendar.getInstance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] content;
        int at;
        try (PDDocument doc = Loader.loadPDF(pdf.bytes); SignatureOptions options = new SignatureOptions()) {
            if (page < 0 || page >= doc.getNumberOfPages()) throw new StubServer.Refusal("RS2102", "签章位置为空或者格式错误");
            PDSignature sig = new PDSignature();
            sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            sig.setName(r.require("username"));
            sig.setReason(r.params().get("reason"));
            sig.setSignDate(time);
            options.setVisualSignature(new ByteArrayInputStream(appearance(doc.getPage(page).getMediaBox(), rect, image)));
            options.setPage(page);
            doc.addSignature(sig, options);
            ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(out);
            content = external.getContent().readAllBytes();
            external.setSignature(new byte[0]);
            at = sig.getByteRange()[1] + 1;
        }
        byte[] attributes = signedData(cert, algorithm, time, content, new byte[0]).attributes;
        byte[] data = algorithm.endsWith("SM2") ? Collab.e(Keys.bytes(cert.getPublicKey()), attributes) : attributes;
        byte[][] init = collaborative ? Collab.init(data, Keys.bytes(cert.getPublicKey())) : new byte[][]{null, data};
        pdf.pending = new Pending(r.require("username"), cert, algorithm, time, out.toByteArray(), at, content, init[0]);
        data = init[1];
        return Map.of("data", Base64.getEncoder().encodeToString(data));
    }

    /** The sign step: the device's signature (data) into the PDF prepared by the digest step. */
    private Map<String, ?> sign(StubServer.Request r, boolean collaborative) throws Exception {
        String random = r.require("random");
        Pdf pdf = pdf(random);
        Pending p = pdf.pending;
        if (p == null || !p.user.equals(r.require("username"))) throw new StubServer.Refusal("RS2105", "签名对象为空");
        byte[] signature = r.base64("data");
        if (collaborative) {
            try {
                signature = Collab.finish(r.server().area(CollabPaths.class).share(r), p.session, signature, null);
            } catch (IllegalArgumentException e) {
                throw new StubServer.Refusal("RS2106", "签名失败");
            }
        }
        Signed signed = signedData(p.cert, p.algorithm, p.time, p.content, signature);
        byte[] signedPdf = p.prepared.clone();
        byte[] hex = HexFormat.of().formatHex(signed.cms).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(hex, 0, signedPdf, p.at, hex.length);
        verify(r.server(), signedPdf);
        pdf.bytes = signedPdf;
        pdf.pending = null;
        return Map.of("url", StubServer.ROOT + "/stamper/pdf/file?random=" + random, "fileHash", fileHash(random), "random", random);
    }

    /** The signed attributes (DER) and the SignedData (DER) of a signature over them. */
    private record Signed(byte[] attributes, byte[] cms) {
    }

    private static Signed signedData(X509Certificate cert, String algorithm, Calendar time, byte[] content, byte[] signature)
            throws Exception {
        AlgorithmIdentifier alg = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
        ByteArrayOutputStream attributes = new ByteArrayOutputStream();
        ContentSigner signer = new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return alg;
            }

            public OutputStream getOutputStream() {
                return attributes;
            }

            public byte[] getSignature() {
                return signature;
            }
        };
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(SM2.BC).build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(
                        new Attribute(CMSAttributes.signingTime, new DERSet(new Time(time.getTime()))))))
                .build(signer, cert));
        g.addCertificate(new JcaX509CertificateHolder(cert));
        byte[] cms = g.generate(new CMSProcessableByteArray(content), false).getEncoded("DER");
        return new Signed(attributes.toByteArray(), cms);
    }

    /**
     * Checks each signature of the PDF over its byte range, with a certificate of the server's CA,
     * the last one over the whole file.
     *
     * @throws StubServer.Refusal RS2003 when it is no PDF, has no signature or one fails
     */
    static void verify(StubServer server, byte[] pdf) {
        CA ca = server.area(CertPaths.class).ca();
        try (PDDocument d = Loader.loadPDF(pdf)) {
            int end = -1;
            for (PDSignature s : d.getSignatureDictionaries()) {
                // the SignedData, without the zeros after it
                byte[] cms = new ASN1InputStream(s.getContents(pdf)).readObject().getEncoded();
                X509Certificate cert = PKCS7.verify(cms, s.getSignedContent(pdf));
                if (cert == null) throw new GeneralSecurityException("the signature fails");
                cert.verify(ca.certificate(cert.getPublicKey()).getPublicKey());
                int[] range = s.getByteRange();
                end = range[2] + range[3];
            }
            if (end == pdf.length) return;
        } catch (Exception e) {
            // refused below
        }
        throw new StubServer.Refusal("RS2003", "验签失败");
    }

    /** A one-page document whose signature field shows the image in rect: PDFBox's visual signature. */
    private static byte[] appearance(PDRectangle mediaBox, PDRectangle rect, byte[] image) throws Exception {
        try (PDDocument t = new PDDocument()) {
            PDPage page = new PDPage(mediaBox);
            t.addPage(page);
            PDAcroForm form = new PDAcroForm(t);
            t.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            form.getFields().add(field);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(rect);
            widget.setPage(page);
            page.getAnnotations().add(widget);
            PDFormXObject xo = new PDFormXObject(new PDStream(t));
            xo.setResources(new PDResources());
            xo.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
            PDAppearanceStream stream = new PDAppearanceStream(xo.getCOSObject());
            PDAppearanceDictionary ap = new PDAppearanceDictionary();
            ap.setNormalAppearance(stream);
            widget.setAppearance(ap);
            try (PDPageContentStream cs = new PDPageContentStream(t, stream)) {
                cs.drawImage(PDImageXObject.createFromByteArray(t, image, "seal"), 0, 0, rect.getWidth(), rect.getHeight());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.save(out);
            return out.toByteArray();
        }
    }

    /** The user's certificate on the server (issued by CertPaths), which a cert param must be. */
    private static X509Certificate cert(StubServer.Request r) {
        X509Certificate cert = r.server().area(UserPaths.class).user(r.require("username")).signCert;
        if (cert == null) throw new StubServer.Refusal("RS0042", "证书未申请");
        if (r.params().containsKey("cert") && !Keys.text(cert).equals(r.params().get("cert"))) {
            throw new StubServer.Refusal("RS0059", "参数无效: cert");
        }
        return cert;
    }

    private Pdf pdf(String random) {
        Pdf p = pdfs.get(random);
        if (p == null) throw new StubServer.Refusal("RS2004", "文件未找到");
        return p;
    }

    private String fileHash(String random) {
        return HexFormat.of().formatHex(SM3.digest(pdf(random).bytes));
    }
}
