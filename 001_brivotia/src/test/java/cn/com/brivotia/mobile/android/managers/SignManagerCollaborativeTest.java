/*
 * Repeats the SignManager checks on a collaborative server, with the homomorphic switch A12 both
 * off and on. Every result is verified with the user's certificate alone, using SignManagerTest's
 * Bouncy Castle helpers. start must run first in each test: it sets the server options,
 * re-initializes the SDK, requests the certificate, stores the collaborative seed and only then
 * builds the SignManager. collaborativeSeed is static so PDFManagerTest can reuse it.
 */
package cn.com.brivotia.mobile.android.managers;

import static cn.com.brivotia.mobile.android.managers.SignManagerTest.PIN;
import static cn.com.brivotia.mobile.android.managers.SignManagerTest.PLAIN;
import static cn.com.brivotia.mobile.android.managers.SignManagerTest.bcRaw;
import static cn.com.brivotia.mobile.android.managers.SignManagerTest.bcSignedData;
import static cn.com.brivotia.mobile.android.managers.SignManagerTest.signed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;

import stubs.crypto.Collab;
import stubs.crypto.Keys;
import stubs.crypto.SM2;
import stubs.server.OtpPaths;
import stubs.server.UserPaths;

/** SignManager on a collaborative server (A11=1): every signature is made with the server's share. */
public class SignManagerCollaborativeTest extends SdkTestBase {

    private SignManager sm;
    private String cert;

    /** A collaborative server (homomorphic key switch A12), and the user's certificate and seeds. */
    private void start(String user, String homomorphic) {
        set("A11", "1");
        set("A20", "2");
        set("A12", homomorphic);
        assertEquals("000000", initSdk().getResultID());
        CertManager cm = new CertManager(context);
        assertEquals("000000", cm.requestCert(user, PIN).getResultID());
        // Kept as Base64 so it can be compared directly with the signer certificate that
        // bcSignedData returns.
        cert = cm.getCert(user);
        collaborativeSeed(user);
        sm = new SignManager(context);
    }

    /** Signs the user up with the code the server sent, which stores the collaborative OTP seed. */
    static void collaborativeSeed(String user) {
        UserManager users = new UserManager(IMSSdk.mContext);
        // newUser must succeed first; the stub server then holds a sign code for the user, which
        // signUp reads back from the user's record.
        assertEquals("000000", users.newUser(user, "Real " + user, "13800000001", user + "@mail.test", 1, 1).getResultID());
        assertEquals("000000", users.signUp(user, server.area(UserPaths.class).user(user).signCode).getResultID());
    }

    @Test
    public void signOfEachTypeVerifiesWithTheCertificateAlone() throws Exception {
        start("alice", "0");
        // Type 0 gives a raw signature, type 1 an attached SignedData checked against its own
        // embedded text, and type 2 a detached one checked against PLAIN.
        assertTrue(bcRaw(cert, PLAIN, signed(sm.sign("alice", PIN, PLAIN, 0))));
        assertEquals(cert, bcSignedData(signed(await(l -> sm.sign("alice", PIN, PLAIN, 1, l))), null));
        assertEquals(cert, bcSignedData(signed(sm.sign("alice", PIN, PLAIN, 2)), PLAIN));
        // A wrong PIN gives IE1010.
        assertEquals("IE1010", sm.sign("alice", "4321", PLAIN, 0).getResultID());
        // After the data field of the getSignedValNew reply is altered, signing fails with IE1007.
        CertManagerCollaborativeTest.tamper("/user/getSignedValNew", "data");
        assertEquals("IE1007", sm.sign("alice", PIN, PLAIN, 0).getResultID());
    }

    /** Each signing flow (sign and signHash, signFrontAuth, signWithToken) makes and deletes its own homomorphic key. */
    @Test
    public void eachSigningFlowWithAHomomorphicKey() throws Exception {
        start("bob", "1");
        assertTrue(bcRaw(cert, PLAIN, signed(sm.sign("bob", PIN, PLAIN, 0))));
        // signHash signs the value Collab.e derives from the public key point and PLAIN, so its
        // result must verify as an SM3withSM2 signature of PLAIN itself.
        byte[] e = Collab.e(SM2.pointOf(Keys.certificate(cert).getPublicKey()), PLAIN);
        assertTrue(bcRaw(cert, PLAIN, signed(await(l -> sm.signHash("bob", PIN, e, 0, "sm3", l)))));
        // signFrontAuth and signWithToken both need a token seed, so one is requested first.
        assertEquals("000000", new TokenManager(context).requestSeed("bob", PIN).getResultID());
        long now = System.currentTimeMillis();
        // These flows return JSON, and the signature is in its signData field.
        assertTrue(bcRaw(cert, PLAIN, new JSONObject(signed(sm.signFrontAuth("bob", PIN, PLAIN, 0, now, "chal"))).getString("signData")));
        assertTrue(bcRaw(cert, PLAIN, new JSONObject(signed(sm.signWithToken("bob", PIN, PLAIN, 0, now, "c"))).getString("signData")));
    }

    @Test
    public void signFrontAuthChecksTheOtpAndChallenge() throws Exception {
        start("carol", "0");
        assertEquals("000000", new TokenManager(context).requestSeed("carol", PIN).getResultID());
        long now = System.currentTimeMillis();
        JSONObject r = new JSONObject(signed(sm.signFrontAuth("carol", PIN, PLAIN, 0, now, "chal")));
        assertTrue(bcRaw(cert, PLAIN, r.getString("signData")));
        // The same challenge with a time one hour earlier is refused with RS0019.
        assertEquals("RS0019", sm.signFrontAuth("carol", PIN, PLAIN, 0, now - 3600_000L, "chal").getResultID());
    }

    @Test
    public void signWithTokenSignsWithoutAnOtpAndGivesTheTokensOtp() throws Exception {
        set("A24", "1");
        start("dave", "0");
        long now = System.currentTimeMillis();
        JSONObject r = new JSONObject(signed(await(l -> sm.signWithToken("dave", PIN, PLAIN, 2, now, "c", l))));
        assertEquals(cert, bcSignedData(r.getString("signData"), PLAIN));
        // The otpCode returned must equal the stub's OTP for dave on this device at now in
        // seconds, with challenge c, 6 digits and period 60.
        assertEquals(server.area(OtpPaths.class).otp("dave", IMSSdk.deviceIdentifier(), now / 1000, "c", 6, 60), r.getString("otpCode"));
    }
}
