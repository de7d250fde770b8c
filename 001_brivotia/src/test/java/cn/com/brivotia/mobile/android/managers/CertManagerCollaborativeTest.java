/*
 * Runs CertManager against the stub collaborative server (A11=1) in each A20 mode, paired (A18=1)
 * or not. It checks that the certificates obtained are issued by the server's CA and that data
 * encrypted to them decrypts through the SDK. It also checks that wrong PINs, altered server
 * replies and a changed device identifier are refused. start initializes the SDK again, so one
 * test may switch modes, and tamper swaps the SDK's static network interface. Decrypted results
 * come back as Base64 of the plain data and are compared in that form.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSDefaultNetworkImpl;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.result.Result;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import stubs.crypto.Keys;
import stubs.server.CertPaths;
import stubs.server.UserPaths;

/** CertManager on a collaborative server (A11=1): certificates of a joint key, decryption with it. */
public class CertManagerCollaborativeTest extends SdkTestBase {

    /**
     * The PIN used for every user; 4321 serves as the wrong one.
     */
    static final String PIN = "1234";
    static final byte[] DATA = "plain text".getBytes(StandardCharsets.UTF_8);

    /**
     * Rebuilt by every start, so it belongs to the most recently initialized SDK.
     */
    private CertManager cm;

    /** Initializes the SDK against a collaborative server in that A20 mode, paired (A18) or not. */
    private void start(String mode, String paired) {
        set("A11", "1");
        set("A20", mode);
        set("A18", paired);
        assertEquals("000000", initSdk().getResultID());
        cm = new CertManager(context);
    }

    /** The user's certificate, checked to be the CA's and the server's. */
    private X509Certificate cert(String user) throws Exception {
        // Keys.certificate parses the stored certificate. It must verify with the public key of
        // the CA certificate the server returns for it, and equal the signing certificate the
        // server recorded for the user.
        X509Certificate c = Keys.certificate(cm.getCert(user));
        c.verify(server.area(CertPaths.class).ca().certificate(c.getPublicKey()).getPublicKey());
        assertEquals(c, server.area(UserPaths.class).user(user).signCert);
        return c;
    }

    /** What decrypting data encrypted to the user's certificate (or encryption certificate) gives. */
    private String roundTrip(String user, boolean signKey) {
        // signKey picks the signing certificate, otherwise the encryption one; the ciphertext is
        // Base64 without line breaks, the form decryptByCert is given.
        String cert = signKey ? cm.getCert(user) : cm.getEncCert(user);
        String cipher = Base64.encodeToString(cm.encryptByCert(cert, DATA), Base64.NO_WRAP);
        return cm.decryptByCert(user, PIN, signKey, cipher).getResultDesc();
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Replaces the SDK's network with one that alters a field of the replies of one path. */
    static void tamper(String path, String field) {
        // Replaces a static field, so every later call in the test goes through this network until
        // the field is set again.
        IMSSdk.networkInterface = new IMSDefaultNetworkImpl(IMSSdk.mContext, host(), "") {
            @Override
            public JSONObject httpPost(String urlSuffix, Map<String, String> params) {
                JSONObject reply = super.httpPost(urlSuffix, params);
                try {
                    // Only replies for URLs ending in path change: the low bit of the last byte of
                    // the decoded field is flipped.
                    if (urlSuffix.endsWith(path)) {
                        byte[] b = Base64.decode(reply.getString(field), Base64.NO_WRAP);
                        b[b.length - 1] ^= 1;
                        reply.put(field, Base64.encodeToString(b, Base64.NO_WRAP));
                    }
                } catch (Exception e) {
                    // A reply without the field, or without valid Base64 in it, fails the test at
                    // once instead of being passed on.
                    throw new AssertionError(e);
                }
                return reply;
            }
        };
    }

    @Test
    public void mode0RequestAndUpdateMakeCertificatesOfJointKeys() throws Exception {
        start("0", "0");
        assertEquals("000000", cm.requestCertSync("alice", PIN).getResultID());
        X509Certificate first = cert("alice");
        assertEquals(b64(DATA), roundTrip("alice", true));
        // A wrong PIN on update is refused with IE1010.
        assertEquals("IE1010", await(l -> cm.updateCert("alice", "4321", l)).getResultID());
        assertEquals("000000", await(l -> cm.updateCert("alice", PIN, l)).getResultID());
        // Update makes a new joint key, so the public key differs, and the round trip after it
        // uses the new key.
        assertNotEquals(first.getPublicKey(), cert("alice").getPublicKey());
        assertEquals(b64(DATA), roundTrip("alice", true));
    }

    @Test
    public void mode0PairedImportsTheEncryptionKeyOpenedWithTheJointKey() throws Exception {
        start("0", "1");
        assertEquals("000000", cm.requestCert("bob", PIN).getResultID());
        cert("bob");
        // In paired mode the key of the encryption certificate decrypts too, so signKey is false
        // here.
        assertEquals(b64(DATA), roundTrip("bob", false));
    }

    @Test
    public void mode2RequestsSingleAndPairedCertificates() throws Exception {
        start("2", "0");
        assertEquals("000000", await(l -> cm.requestCert("carol", PIN, l)).getResultID());
        cert("carol");
        // Unpaired mode 2 issues no encryption certificate.
        assertNull(cm.getEncCert("carol"));
        assertEquals(b64(DATA), roundTrip("carol", true));
        // Starts again inside the same test to switch to paired mode.
        start("2", "1");
        assertEquals("000000", cm.requestCertSync("dave", PIN).getResultID());
        cert("dave");
        assertEquals(b64(DATA), roundTrip("dave", false));
    }

    @Test
    public void mode1SignsTheServersRequestWithTheOtpOfTheCollaborativeSeed() throws Exception {
        start("1", "0");
        // Sets up the user's collaborative seed with SignManagerCollaborativeTest's helper before
        // the request.
        SignManagerCollaborativeTest.collaborativeSeed("fay");
        assertEquals("000000", cm.requestCert("fay", PIN).getResultID());
        // Field 0 is the subject as the stub server builds it: organisation, country, and the user
        // name joined to the device identifier with @.
        assertEquals("O=Stubs,C=CN,CN=fay@" + IMSSdk.deviceIdentifier(), cm.getCertField("fay", 0));
        assertEquals(b64(DATA), roundTrip("fay", true));
        start("1", "1");
        SignManagerCollaborativeTest.collaborativeSeed("gil");
        // fay, enrolled in unpaired mode, is updated after the switch to paired mode.
        assertEquals("000000", await(l -> cm.updateCert("fay", PIN, l)).getResultID());
        assertEquals("000000", cm.requestCertSync("gil", PIN).getResultID());
        cert("gil");
        assertEquals(b64(DATA), roundTrip("gil", false));
    }

    @Test
    public void makeSignedEnvelopSignsWithTheServersShareInsideTheEnvelope() throws Exception {
        start("2", "1");
        SignManagerCollaborativeTest.collaborativeSeed("hal");
        assertEquals("000000", cm.requestCert("hal", PIN).getResultID());
        // The envelope is made to hal's own encryption certificate, so openEnvelop with signKey
        // false can open it. Its content is Base64 of a PKCS#7 signed-data whose signer must be
        // hal's signing certificate.
        Result r = await(l -> cm.makeSignedEnvelop("hal", PIN, cm.getEncCert("hal"), SignManagerTest.PLAIN, "sms4-cbc", l));
        String p7 = cm.openEnvelop("hal", PIN, false, r.getResultDesc()).getResultDesc();
        assertEquals(cm.getCert("hal"), SignManagerTest.bcSignedData(b64(Base64.decode(p7, Base64.NO_WRAP)), null));
        // A string that is not a certificate gives IE1021.
        assertEquals("IE1021", cm.makeSignedEnvelop("hal", PIN, "not a certificate", DATA, "sms4-cbc").getResultID());
    }

    @Test
    public void theSigningKeyDecryptsAndOpensEnvelopesWithTheServersShareOnly() {
        start("2", "0");
        assertEquals("000000", cm.requestCert("erin", PIN).getResultID());
        String cipher = b64(cm.encryptByCert(cm.getCert("erin"), DATA));
        // The envelope is made to erin's signing certificate, so it is opened with signKey true.
        String envelope = cm.makeEnvelop("erin", "sms4-cbc", true, DATA);
        assertEquals(b64(DATA), cm.decryptByCert("erin", PIN, true, cipher).getResultDesc());
        assertEquals(b64(DATA), await(l -> cm.openEnvelop("erin", PIN, true, envelope, l)).getResultDesc());
        assertEquals("IE1010", cm.decryptByCert("erin", "4321", true, cipher).getResultID());
        // From here the decrypted data returned on that path is altered, so decryption gives
        // IE1062 and opening the envelope gives IE1020.
        tamper("/user/getDecryptData", "cdata");
        assertEquals("IE1062", cm.decryptByCert("erin", PIN, true, cipher).getResultID());
        assertEquals("IE1020", cm.openEnvelop("erin", PIN, true, envelope).getResultID());
        // After the SDK is initialized again, enablePhoneCopy is turned on and the stored device
        // identifier is replaced with another value, and decryption is then refused with RS4029.
        initSdk();
        IMSSdk.enablePhoneCopy = true;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IMSSDK_DEVICE_IDENTIFIER", "another").commit();
        assertEquals("RS4029", cm.decryptByCert("erin", PIN, true, cipher).getResultID());
    }
}
