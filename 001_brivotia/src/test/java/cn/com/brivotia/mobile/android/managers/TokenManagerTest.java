/*
 * Exercises TokenManager against the stub server: each test first gets a seed with requestSeed,
 * then checks that the OTPs the SDK computes equal the ones the stub computes for the same user,
 * seed ID, time, challenge, length and period. Before each test, init requires SDK initialization
 * to succeed, then takes the stub's OTP area and the device identifier that the user's own seed is
 * filed under. Success is always the result ID "000000". Both the sync and the callback form of
 * each call are run; the callback form goes through await. Several tests depend on call order,
 * since every wrong PIN uses up one try and a successful verify counts too.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.HashSet;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import stubs.server.OtpPaths;
import stubs.server.PcPaths;
import stubs.server.UserPaths;

public class TokenManagerTest extends SdkTestBase {

    private static final String PIN = "123456";
    /**
     * One fixed time is passed to both the SDK and the stub, so their OTPs can be compared
     * exactly.
     */
    private static final long TIME = 1_700_000_000L;

    private TokenManager tokens;
    private OtpPaths otp;
    private String imei;

    @Before
    public void init() {
        assertEquals("000000", initSdk().getResultID());
        tokens = new TokenManager(context);
        otp = server.area(OtpPaths.class);
        // Seed ID of the user's own seed: the expected OTPs for the own seed are computed with it,
        // while bound PCs add seeds under their own IDs.
        imei = Util.getIdentifier(context);
    }

    /** The OTP the SDK makes from the user's own seed (sync getOTP), or the error code. */
    private String sdkOtp(String user, String pin, String challenge) {
        Result r = tokens.getOTP(user, pin, "GUOMI", TIME, challenge, 6, 60);
        // On failure the error code is returned in place of the OTP, so a mismatched assertion
        // shows that code rather than a missing value.
        return "000000".equals(r.getResultID()) ? r.getResultDesc() : r.getResultID();
    }

    @Test
    public void requestSeed() {
        Result r = await(l -> tokens.requestSeed("ann", PIN, l));
        assertEquals("000000", r.getResultID());
        assertTrue(tokens.isSeedExist("ann"));
        // The seed already exists, yet an empty PIN is refused with IE1013 before anything else
        // happens.
        assertEquals("IE1013", tokens.requestSeed("ann", "").getResultID());

        set("A04", "0");
        // Once setting A04 is "0", requestSeed fails with RS8887 even though the user and PIN are
        // valid.
        assertEquals("RS8887", tokens.requestSeed("ann", PIN).getResultID());
    }

    @Test
    public void getOTPIsTheServersOwn() {
        // Binding pc1 gives bob a second seed; the OTP below must still come from the seed filed
        // under the device identifier.
        server.area(PcPaths.class).bindPc("bob", "pc1", "PC");
        assertEquals("000000", tokens.requestSeed("bob", PIN).getResultID());
        assertEquals(otp.otp("bob", imei, TIME, "r4nd0m", 6, 60), sdkOtp("bob", PIN, "r4nd0m"));

        // Different length and period (8 digits, 30 s) with a null challenge, through the callback
        // form.
        Result r = await(l -> tokens.getOTP("bob", PIN, "GUOMI", TIME, null, 8, 30, l));
        assertEquals(otp.otp("bob", imei, TIME, null, 8, 30), r.getResultDesc());

        Result wrong = tokens.getOTP("bob", "654321", "GUOMI", TIME, null, 6, 60);
        assertEquals("IE1010", wrong.getResultID());
        // A wrong PIN gives IE1010, and the description carries the tries left: "4" after the
        // first miss.
        assertEquals("4", wrong.getResultDesc());
    }

    @Test
    public void getOTPWithSeed() {
        server.area(PcPaths.class).bindPc("cat", "pc7", "PC");
        assertEquals("000000", tokens.requestSeed("cat", PIN).getResultID());
        // The seed is chosen by its ID, so the expected OTP uses "pc7" as the seed ID in place of
        // the device identifier.
        Result pc = await(l -> tokens.getOTPWithSeed("cat", "pc7", PIN, "GUOMI", TIME, "c", 6, 60, l));
        assertEquals(otp.otp("cat", "pc7", TIME, "c", 6, 60), pc.getResultDesc());

        Result none = await(l -> tokens.getOTPWithSeed("cat", "pc8", PIN, "GUOMI", TIME, "c", 6, 60, l));
        // No seed is bound under "pc8", so the call fails with IE1046 rather than falling back to
        // another seed.
        assertEquals("IE1046", none.getResultID());
    }

    @Test
    public void updateSeed() {
        assertEquals("000000", tokens.requestSeed("dan", PIN).getResultID());
        String first = sdkOtp("dan", PIN, null);

        assertEquals("000000", tokens.updateSeed("dan", PIN).getResultID());
        String second = sdkOtp("dan", PIN, null);
        // At the same time and challenge, a new seed must give a different OTP, and the next line
        // checks that the server moved to the same new seed.
        assertNotEquals(first, second);
        assertEquals(otp.otp("dan", imei, TIME, null, 6, 60), second);

        Result r = await(l -> tokens.updateSeed("dan", PIN, l));
        assertEquals("000000", r.getResultID());
        String third = sdkOtp("dan", PIN, null);
        assertNotEquals(second, third);
        assertEquals(otp.otp("dan", imei, TIME, null, 6, 60), third);

        // A wrong PIN refuses the update with IE1010; the next line shows that the server's seed
        // stays the one that gave the third OTP.
        assertEquals("IE1010", tokens.updateSeed("dan", "000000").getResultID());
        assertEquals(third, otp.otp("dan", imei, TIME, null, 6, 60));
    }

    @Test
    public void getStatusOnLine() {
        // With no seed yet the call gives IE1022; once a seed exists the stub answers IE1023, and
        // an empty user gives IE1013.
        assertEquals("IE1022", tokens.getStatusOnLine("gus").getResultID());
        assertEquals("000000", tokens.requestSeed("gus", PIN).getResultID());
        Result r = await(l -> tokens.getStatusOnLine("gus", l));
        assertEquals("IE1023", r.getResultID());
        assertEquals("IE1013", tokens.getStatusOnLine("").getResultID());
    }

    @Test
    public void verifyPINAndChangePIN() {
        assertEquals("000000", tokens.requestSeed("eve", PIN).getResultID());
        assertEquals("000000", tokens.verifyPIN("eve", PIN).getResultID());
        assertEquals("000000", tokens.changePIN("eve", PIN, "654321").getResultID());
        // After changePIN the old PIN is refused; the seed now opens only with the new PIN, which
        // also works for getOTPWithSeed under the device identifier.
        assertEquals("IE1010", tokens.verifyPIN("eve", PIN).getResultID());
        Result r = await(l -> tokens.verifyPIN("eve", "654321", l));
        assertEquals("000000", r.getResultID());
        Result seed = await(l -> tokens.getOTPWithSeed("eve", imei, "654321", "GUOMI", TIME, null, 6, 60, l));
        assertEquals(otp.otp("eve", imei, TIME, null, 6, 60), seed.getResultDesc());
        // Builds a 256-character PIN of '1's by replacing the NUL chars of a new char array; a new
        // PIN that long is refused with IE1012.
        assertEquals("IE1012", tokens.changePIN("eve", "654321", new String(new char[256]).replace('\0', '1')).getResultID());

        runOutOfTries("eve");
        // The last wrong PIN gives IE1045 and locks the user locally; after that even the right
        // PIN gives IE1045.
        assertEquals("IE1045", tokens.verifyPIN("eve", "000000").getResultID());
        assertTrue(new UserManager(context).isLocked("eve"));
        assertEquals("IE1045", tokens.verifyPIN("eve", "654321").getResultID());

        assertEquals("000000", tokens.requestSeed("ivy", PIN).getResultID());
        runOutOfTries("ivy");
        // Same lockout through the callback form for a fresh user; this time the check is that the
        // server also marks ivy as locked.
        Result last = await(l -> tokens.verifyPIN("ivy", "000000", l));
        assertEquals("IE1045", last.getResultID());
        assertTrue(server.area(UserPaths.class).user("ivy").locked);
    }

    /** Wrong PINs until one try is left. */
    private void runOutOfTries(String user) {
        // Expects 4, 3, 2, 1 tries left, so the count must be full on entry, as it is for a fresh
        // seed or after the successful verify of eve with the new PIN.
        for (int left = 4; left > 0; left--) {
            assertEquals(String.valueOf(left), tokens.verifyPIN(user, "000000").getResultDesc());
        }
    }

    @Test
    public void seedQueriesAndClearTokenData() {
        assertFalse(tokens.isSeedExist("fay"));
        // With no seed the ID set is null, not empty.
        assertNull(tokens.getSeedIDs("fay"));
        server.area(PcPaths.class).bindPc("fay", "pc2", "PC");
        assertEquals("000000", tokens.requestSeed("fay", PIN).getResultID());
        assertTrue(tokens.isSeedExist("fay"));
        assertTrue(tokens.isSeedExistWithID("fay", "pc2"));
        assertFalse(tokens.isSeedExistWithID("fay", "pc3"));
        // The IDs are the device identifier for the user's own seed plus every bound PC, here pc2.
        assertEquals(new HashSet<>(Arrays.asList(imei, "pc2")), tokens.getSeedIDs("fay"));

        // clearTokenData returns true and removes every seed of the user, own and bound alike.
        assertTrue(tokens.clearTokenData("fay"));
        assertFalse(tokens.isSeedExist("fay"));
        assertFalse(tokens.isSeedExistWithID("fay", imei));
        assertFalse(tokens.isSeedExistWithID("fay", "pc2"));
    }
}
