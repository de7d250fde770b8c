/*
 * Checks CertAndTokenManager, which gets a user both a certificate and an OTP seed, through the
 * stub server. After request and after update, the certificate is stored and the seed is kept
 * under the device identifier. The OTP the SDK computes must equal the one the server computes for
 * that identifier. Server flags set before start make request and update refuse with error codes.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.Collections;

import org.junit.Test;

import stubs.server.OtpPaths;

public class CertAndTokenManagerTest extends SdkTestBase {

    private static final String PIN = "1234";
    /**
     * A fixed time in seconds, so the SDK and the server compute the OTP for the same instant.
     */
    private static final long TIME = 1_700_000_000L;

    /**
     * Every call runs initSdk again, after any flags changed with set.
     */
    private CertAndTokenManager start() {
        assertEquals("000000", initSdk().getResultID());
        return new CertAndTokenManager(context);
    }

    /** The OTP the SDK makes from the user's own seed, and the server's for the device's seed. */
    private void assertServersOtp(String user) {
        // The same time, "c", 6 and 60 go to the server's otp, so only the seed can make the two
        // values differ.
        Result r = new TokenManager(context).getOTP(user, PIN, "GUOMI", TIME, "c", 6, 60);
        assertEquals(server.area(OtpPaths.class).otp(user, Util.getIdentifier(context), TIME, "c", 6, 60), r.getResultDesc());
    }

    @Test
    public void requestAndUpdateGiveACertificateAndASeed() {
        CertAndTokenManager ctm = start();
        String imei = Util.getIdentifier(context);
        Result[] got = new Result[1];
        // got[0] is read as soon as request returns, so here the callback has already run by then.
        ctm.request("hal", PIN, r -> got[0] = r);
        assertEquals("000000", got[0].getResultID());
        CertManager cm = new CertManager(context);
        TokenManager tm = new TokenManager(context);
        String cert = cm.getCert("hal");
        assertTrue(tm.isSeedExistWithID("hal", imei));
        // The device identifier is the user's only seed id.
        assertEquals(Collections.singleton(imei), tm.getSeedIDs("hal"));
        assertServersOtp("hal");

        assertEquals("000000", ctm.update("hal", PIN).getResultID());
        // Update issues a new certificate; afterwards the OTP still matches and the PIN still
        // verifies.
        assertNotEquals(cert, cm.getCert("hal"));
        assertServersOtp("hal");
        assertEquals("000000", cm.verifyPIN("hal", PIN).getResultID());

        // An empty user name gives IE1013.
        assertEquals("IE1013", ctm.request("", PIN).getResultID());
    }

    @Test
    public void refusedWithoutCertificatesAndTokens() {
        set("A04", "0");
        // With A04 set to 0, request fails with IE1055; the flag is set back to 1 before the next
        // case.
        assertEquals("IE1055", start().request("ida", PIN).getResultID());
        set("A04", "1");
        set("A02", "0");
        // With A02 set to 0, update fails with IE1055 in the same way.
        assertEquals("IE1055", start().update("ida", PIN).getResultID());
        set("A02", "1");
        set("A18", "1");
        // With A18 set to 1, request returns IE1013.
        assertEquals("IE1013", start().request("ida", PIN).getResultID());
    }
}
