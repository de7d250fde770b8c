/*
 * Tests QR login through QRManager, both by certificate signature and by OTP token, against the
 * stub server. The qr helper builds a three-field code: a fresh random in the second field and a
 * creation time in the third. Codes aged 120 seconds are refused with RS4017. Changing the
 * server's copy of the user's certificate or seed makes the next login give RS4018.
 */
package cn.com.brivotia.mobile.android.managers;

import static cn.com.brivotia.mobile.android.managers.SignManagerTest.PIN;
import static org.junit.Assert.assertEquals;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.SdkTestBase;

import org.junit.Test;

import stubs.crypto.SM2;
import stubs.server.OtpPaths;
import stubs.server.UserPaths;

public class QRManagerTest extends SdkTestBase {

    /** A QR code of the server's login page, made ageMs ago. */
    private static String qr(long ageMs) {
        // System.nanoTime makes each random distinct, so repeated logins in one test never reuse a
        // code. The third field is the creation time in milliseconds; for example, qr(120_000)
        // stamps a time two minutes in the past.
        return "login|r" + System.nanoTime() + "|" + (System.currentTimeMillis() - ageMs);
    }

    @Test
    public void qrLoginByCertWithEachSignatureType() {
        assertEquals("000000", initSdk().getResultID());
        CertManager cm = new CertManager(context);
        assertEquals("000000", cm.requestCert("kate", PIN).getResultID());
        assertEquals("000000", cm.requestCert("liam", PIN).getResultID());
        QRManager qm = new QRManager(context);
        // A code with no third field is refused with IE1013.
        assertEquals("IE1013", qm.qrLoginByCert("kate", PIN, "login|r1", 0).getResultID());
        assertEquals("000000", qm.qrLoginByCert("kate", PIN, qr(0), 0).getResultID());
        assertEquals("000000", await(l -> qm.qrLoginByCert("kate", PIN, qr(0), 1, l)).getResultID());
        assertEquals("000000", qm.qrLoginByCert("kate", PIN, qr(0), 2).getResultID());
        assertEquals("RS4017", qm.qrLoginByCert("kate", PIN, qr(120_000), 0).getResultID());
        // the server holds another certificate for kate than the one that signs
        UserPaths users = server.area(UserPaths.class);
        // kate's record on the server now holds liam's signing certificate, so the signature the
        // device makes with kate's key no longer matches.
        users.user("kate").signCert = users.user("liam").signCert;
        assertEquals("RS4018", qm.qrLoginByCert("kate", PIN, qr(0), 1).getResultID());
    }

    @Test
    public void qrLoginByTokenSendsTheOtpOverTheRandom() {
        assertEquals("000000", initSdk().getResultID());
        assertEquals("000000", new TokenManager(context).requestSeed("mona", PIN).getResultID());
        QRManager qm = new QRManager(context);
        assertEquals("000000", qm.qrLoginByToken("mona", PIN, qr(0)).getResultID());
        assertEquals("000000", await(l -> qm.qrLoginByToken("mona", PIN, qr(0), l)).getResultID());
        assertEquals("RS4017", qm.qrLoginByToken("mona", PIN, qr(120_000)).getResultID());
        // the server renews mona's seed: the device's OTP is no longer good
        server.area(OtpPaths.class).seedFor("mona", IMSSdk.deviceIdentifier(), SM2.toText(SM2.generate().publicKey()), true);
        assertEquals("RS4018", qm.qrLoginByToken("mona", PIN, qr(0)).getResultID());
    }
}
