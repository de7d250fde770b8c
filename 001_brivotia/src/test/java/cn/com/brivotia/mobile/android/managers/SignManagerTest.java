/*
 * Tests SignManager on a non-collaborative server: raw, attached and detached signatures, signing
 * a precomputed hash, and the front-auth and token flows. Each result is checked by Bouncy Castle
 * and by SignManager's own local and online verifiers. start sets the certificate algorithm and
 * key length, re-initializes the SDK and requests the user's certificate before the SignManager is
 * built, so it runs first in every test. The static constants and helpers are shared with
 * SignManagerCollaborativeTest and QRManagerTest.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import cn.com.brivotia.PkiMaker;
import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.result.Result;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

import stubs.crypto.Collab;
import stubs.crypto.Keys;
import stubs.crypto.SM2;

public class SignManagerTest extends SdkTestBase {

    static final String PIN = "1234";
    static final byte[] PLAIN = "text to sign".getBytes(StandardCharsets.UTF_8);
    /**
     * Differs from PLAIN only in the case of the last letter, so any check that reads the text
     * must tell the two apart.
     */
    static final byte[] OTHER = "text to sigN".getBytes(StandardCharsets.UTF_8);

    private SignManager sm;
    /**
     * The Base64 certificate of the current test's user, set by start.
     */
    private String cert;

    /** Initializes the SDK with the certificate algorithm and applies for the user's certificate. */
    private void start(String user, String algorithm, String keyLength) {
        set("A05", algorithm);
        set("A06", keyLength);
        assertEquals("000000", initSdk().getResultID());
        CertManager cm = new CertManager(context);
        assertEquals("000000", cm.requestCert(user, PIN).getResultID());
        cert = cm.getCert(user);
        sm = new SignManager(context);
    }

    private void start(String user) {
        // SM3withSM2 with 256-bit keys is the default; only the RSA test uses another algorithm.
        start(user, "SM3withSM2", "256");
    }

    static String signed(Result r) {
        // Fails the test on any result code other than 000000, so callers always get the payload.
        assertEquals("000000", r.getResultID());
        return r.getResultDesc();
    }

    /** The signature (Base64) with its last byte changed: the end of the signature value. */
    static String tamper(String signature) {
        byte[] b = Base64.decode(signature, Base64.NO_WRAP);
        // XOR with 1 flips the lowest bit of the last byte, so 0x3A becomes 0x3B; the length stays
        // the same but the signature value changes.
        b[b.length - 1] ^= 1;
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /** The attached signature (Base64) with its text changed. */
    static String tamperText(String signature) {
        // ISO-8859-1 round-trips every byte, so only the embedded "to sign" changes to "to sigN".
        // The replacement has the same length, which leaves every encoded length unchanged while
        // the signed content differs.
        String der = new String(Base64.decode(signature, Base64.NO_WRAP), StandardCharsets.ISO_8859_1).replace("to sign", "to sigN");
        return Base64.encodeToString(der.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
    }

    /** Bouncy Castle's check of a raw signature by the certificate's key. */
    static boolean bcRaw(String cert, byte[] data, String signature) throws Exception {
        X509Certificate c = Keys.certificate(cert);
        // The algorithm follows the certificate's key: SHA256withRSA for an RSA key and SM3withSM2
        // otherwise, both from the Bouncy Castle provider.
        Signature s = Signature.getInstance("RSA".equals(c.getPublicKey().getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2", PkiMaker.BC);
        s.initVerify(c.getPublicKey());
        s.update(data);
        return s.verify(Base64.decode(signature, Base64.NO_WRAP));
    }

    /** Bouncy Castle's check of a PKCS#7 SignedData (attached, or detached over data): its signer's certificate. */
    static String bcSignedData(String p7, byte[] data) throws Exception {
        byte[] der = Base64.decode(p7, Base64.NO_WRAP);
        // When data is null, the SignedData must carry its own content, and that content must
        // equal PLAIN; otherwise data is supplied as the detached content.
        CMSSignedData sd = data == null ? new CMSSignedData(der) : new CMSSignedData(new CMSProcessableByteArray(data), der);
        if (data == null) assertArrayEquals(PLAIN, (byte[]) sd.getSignedContent().getContent());
        // Only the first signer is checked, and its certificate is looked up inside the SignedData
        // by the signer ID.
        SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder h = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
        // Fails unless the signer's signature verifies with that certificate; the certificate is
        // then returned as Base64 for comparison with CertManager's.
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PkiMaker.BC).build(h)));
        return Base64.encodeToString(h.getEncoded(), Base64.NO_WRAP);
    }

    @Test
    public void rawSignatureVerifiesWithBouncyCastleAndLocally() throws Exception {
        start("alice");
        // Type 3 is refused with IE1013, an unknown user gives IE1005 and a wrong PIN gives
        // IE1010.
        assertEquals("IE1013", sm.sign("alice", PIN, PLAIN, 3).getResultID());
        assertEquals("IE1005", sm.sign("nobody", PIN, PLAIN, 0).getResultID());
        assertEquals("IE1010", sm.sign("alice", "4321", PLAIN, 0).getResultID());
        String sig = signed(sm.sign("alice", PIN, PLAIN, 0));
        assertTrue(bcRaw(cert, PLAIN, sig));
        assertTrue(sm.rawVerifyLocal(sig, PLAIN, cert));
        assertFalse(sm.rawVerifyLocal(sig, OTHER, cert));
        assertFalse(sm.rawVerifyLocal(tamper(sig), PLAIN, cert));
    }

    @Test
    public void attachedSignatureWithListenerVerifiesWithBouncyCastleAndLocally() throws Exception {
        start("bob");
        String sig = signed(await(l -> sm.sign("bob", PIN, PLAIN, 1, l)));
        assertEquals(cert, bcSignedData(sig, null));
        assertTrue(sm.attachVerifyLocal(sig));
        assertFalse(sm.attachVerifyLocal(tamper(sig)));
        assertFalse(sm.attachVerifyLocal(tamperText(sig)));
    }

    @Test
    public void detachedSignatureVerifiesWithBouncyCastleAndLocally() throws Exception {
        start("carol");
        String sig = signed(sm.sign("carol", PIN, PLAIN, 2));
        assertEquals(cert, bcSignedData(sig, PLAIN));
        assertTrue(sm.detachVerifyLocal(sig, PLAIN));
        assertFalse(sm.detachVerifyLocal(sig, OTHER));
        assertFalse(sm.detachVerifyLocal(tamper(sig), PLAIN));
    }

    @Test
    public void rsaAttachedSignatureVerifiesWithBouncyCastleAndOnline() throws Exception {
        start("rita", "SHA256withRSA", "1024");
        String sig = signed(sm.sign("rita", PIN, PLAIN, 1));
        assertEquals(cert, bcSignedData(sig, null));
        assertTrue(sm.attachVerifyLocal(sig));
        assertEquals("000000", sm.attachVerifyOnLine(sig).getResultID());
    }

    @Test
    public void signHashSignsTheSm3ValueOfTheText() throws Exception {
        start("dave");
        // signHash signs the value Collab.e derives from the key point and PLAIN, so the result
        // verifies as a signature of PLAIN.
        byte[] e = Collab.e(SM2.pointOf(Keys.certificate(cert).getPublicKey()), PLAIN);
        // "sm3" and "SM3" are both accepted as the hash name, while "SHA256" is refused with
        // IE1013.
        assertEquals("IE1013", sm.signHash("dave", PIN, e, 0, "SHA256").getResultID());
        assertTrue(bcRaw(cert, PLAIN, signed(sm.signHash("dave", PIN, e, 0, "sm3"))));
        String detached = signed(await(l -> sm.signHash("dave", PIN, e, 2, "SM3", l)));
        assertTrue(sm.detachVerifyLocal(detached, PLAIN));
        // a value that is no SM3 hash: the native signature fails
        assertEquals("IE1007", sm.signHash("dave", PIN, PLAIN, 0, "sm3").getResultID());
        assertEquals("IE1007", await(l -> sm.signHash("dave", PIN, PLAIN, 0, "sm3", l)).getResultID());
    }

    @Test
    public void signFrontAuthLocallyGivesTheBareSignature() throws Exception {
        start("erin");
        // A time of 0 is refused with IE1013.
        assertEquals("IE1013", sm.signFrontAuth("erin", PIN, PLAIN, 0, 0L, "c").getResultID());
        String sig = signed(await(l -> sm.signFrontAuth("erin", PIN, PLAIN, 2, System.currentTimeMillis(), "c", l)));
        assertTrue(sm.detachVerifyLocal(sig, PLAIN));
    }

    @Test
    public void signWithTokenLocallyGivesTheBareSignature() throws Exception {
        start("fred");
        assertTrue(bcRaw(cert, PLAIN, signed(sm.signWithToken("fred", PIN, PLAIN, 0, System.currentTimeMillis(), "c"))));
    }

    @Test
    public void rawVerifyOnLineChecksSignatureTextAndIssuer() throws Exception {
        start("gina");
        String text = new String(PLAIN, StandardCharsets.UTF_8);
        String sig = signed(sm.sign("gina", PIN, PLAIN, 0));
        assertEquals("000000", sm.rawVerifyOnLine(sig, text, cert).getResultID());
        assertEquals("RS2003", sm.rawVerifyOnLine(sig, "text to sigN", cert).getResultID());
        assertEquals("RS2003", sm.rawVerifyOnLine(tamper(sig), text, cert).getResultID());
        // An empty text is refused with IE1013.
        assertEquals("IE1013", sm.rawVerifyOnLine(sig, "", cert).getResultID());
        // a good signature by a certificate that isn't the server CA's
        KeyPair kp = PkiMaker.keyPair("SM2");
        // Issuer and subject are both CN=own, so the local check accepts the signature while the
        // online check gives RS2003.
        X509Certificate own = PkiMaker.cert("CN=own", kp.getPublic(), "CN=own", kp.getPrivate(), 1);
        Signature s = Signature.getInstance("SM3withSM2", PkiMaker.BC);
        s.initSign(kp.getPrivate());
        s.update(PLAIN);
        String ownSig = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        String ownCert = Base64.encodeToString(own.getEncoded(), Base64.NO_WRAP);
        assertTrue(sm.rawVerifyLocal(ownSig, PLAIN, ownCert));
        assertEquals("RS2003", await(l -> sm.rawVerifyOnLine(ownSig, text, ownCert, l)).getResultID());
        set("A03", "0");
        // With A03 set to 0, the same online check that passed above now gives RS8885.
        assertEquals("RS8885", sm.rawVerifyOnLine(sig, text, cert).getResultID());
    }

    @Test
    public void detachVerifyOnLineChecksSignatureAndText() {
        start("hank");
        String sig = signed(sm.sign("hank", PIN, PLAIN, 2));
        assertEquals("000000", await(l -> sm.detachVerifyOnLine(sig, new String(PLAIN, StandardCharsets.UTF_8), l)).getResultID());
        assertEquals("RS2003", sm.detachVerifyOnLine(sig, "text to sigN").getResultID());
        assertEquals("RS2003", sm.detachVerifyOnLine(tamper(sig), new String(PLAIN, StandardCharsets.UTF_8)).getResultID());
    }

    @Test
    public void attachVerifyOnLineChecksTheSignature() {
        start("ivan");
        String sig = signed(sm.sign("ivan", PIN, PLAIN, 1));
        assertEquals("000000", await(l -> sm.attachVerifyOnLine(sig, l)).getResultID());
        assertEquals("RS2003", sm.attachVerifyOnLine(tamper(sig)).getResultID());
        assertEquals("RS2003", sm.attachVerifyOnLine(tamperText(sig)).getResultID());
    }

    @Test
    public void verifyWithTokenOnLineChecksSignatureAndOtp() {
        start("jane");
        TokenManager tm = new TokenManager(context);
        assertEquals("000000", tm.requestSeed("jane", PIN).getResultID());
        // The OTP is made for the current time in seconds with challenge chal, 6 digits and period
        // 60; every verify call below passes the same challenge.
        String otp = signed(tm.getOTP("jane", PIN, "GUOMI", System.currentTimeMillis() / 1000, "chal", 6, 60));
        String sig = signed(sm.sign("jane", PIN, PLAIN, 0));
        String b64 = Base64.encodeToString(PLAIN, Base64.NO_WRAP);
        assertEquals("000000", sm.verifyWithTokenOnLine("0", sig, b64, cert, otp, "chal").getResultID());
        // Picks a six-digit code that is certain to differ from the real OTP.
        String wrong = otp.equals("000000") ? "000001" : "000000";
        assertEquals("RS2003", await(l -> sm.verifyWithTokenOnLine("0", sig, b64, cert, wrong, "chal", l)).getResultID());
        assertEquals("RS2003", sm.verifyWithTokenOnLine("0", tamper(sig), b64, cert, otp, "chal").getResultID());
        assertEquals("RS2003", sm.verifyWithTokenOnLine("0", sig, Base64.encodeToString(OTHER, Base64.NO_WRAP), cert, otp, "chal").getResultID());
        String attached = signed(sm.sign("jane", PIN, PLAIN, 1));
        // Type "1" takes an attached signature, so the text and certificate arguments are empty
        // strings and the call still gives 000000.
        assertEquals("000000", sm.verifyWithTokenOnLine("1", attached, "", "", otp, "chal").getResultID());
    }
}
