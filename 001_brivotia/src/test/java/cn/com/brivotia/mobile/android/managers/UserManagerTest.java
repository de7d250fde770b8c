/*
 * Exercises UserManager against the stub server's user area, reading the codes the stub generates
 * (signCode, unlockCode) straight from its state to finish sign-up and unlock flows. init
 * initializes the SDK and takes UserPaths before each test. The local queries (getSignedUsers,
 * getRealName, isLocked and the rest) reflect data the SDK stores only after a server call
 * succeeds, so each test checks the server state and the local state side by side. Validation
 * failures give IE1013 before any request is made.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubs.server.OtpPaths;
import stubs.server.UserPaths;

public class UserManagerTest extends SdkTestBase {

    private UserManager users;
    private UserPaths state;

    @Before
    public void init() {
        assertEquals("000000", initSdk().getResultID());
        users = new UserManager(context);
        state = server.area(UserPaths.class);
    }

    /** A new user (token user, code sent by mail) signed up with the code the server sent; its uid. */
    private String signedUp(String user) {
        // The mobile number depends only on the name's length: "fay" gets 13800003, and hal and
        // ida get the same number.
        Result r = users.newUser(user, "Real " + user, "1380000" + user.length(), user + "@mail.test", 1, 1);
        assertEquals("000000", r.getResultID());
        assertEquals("000000", users.signUp(user, state.user(user).signCode).getResultID());
        // newUser returns the new uid in the description.
        return r.getResultDesc();
    }

    @Test
    public void newUserGivesItsUid() {
        Result r = await(l -> users.newUser("ada", "Ada", "13800000001", "", 2, 0, l));
        assertEquals("000000", r.getResultID());
        // The uid in the description is the one the stub stored for the user.
        assertEquals(state.user("ada").uid, r.getResultDesc());
        // Creating the same name again is refused with RS0097.
        assertEquals("RS0097", users.newUser("ada", "Ada", "13800000001", "", 2, 0).getResultID());
        // With these last two arguments an empty mobile is refused, while an empty email was
        // accepted just above.
        assertEquals("IE1013", users.newUser("bea", "Bea", "", "bea@mail.test", 2, 0).getResultID());
    }

    @Test
    public void signUpNeedsTheCodeSentLast() {
        assertEquals("000000", users.newUser("cid", "Cid", "13800000002", "cid@mail.test", 1, 1).getResultID());
        String first = state.user("cid").signCode;
        // A resend by name with type 2 replaces the stored sign code.
        assertEquals("000000", users.getSignCode("cid", "", 2).getResultID());
        String second = state.user("cid").signCode;
        // Appending "0" when the two codes happen to match guarantees a code that is no longer
        // valid, so the RS0145 check cannot pass by chance.
        assertEquals("RS0145", users.signUp("cid", first.equals(second) ? second + "0" : first).getResultID());
        // A failed sign-up stores nothing locally.
        assertTrue(users.getSignedUsers().isEmpty());
        assertNull(users.getRealName("cid"));

        Result r = await(l -> users.signUp("cid", second, l));
        assertEquals("000000", r.getResultID());
        // The details given to newUser are stored locally only after the sign-up succeeds.
        assertEquals(Collections.singletonList("cid"), users.getSignedUsers());
        assertEquals("Cid", users.getRealName("cid"));
        assertEquals("13800000002", users.getMobileNo("cid"));
        assertEquals("cid@mail.test", users.getEmail("cid"));
        // The 1, 1 flags make cid both a certificate user and a token user; dot, created with 1,
        // 0, is no token user.
        assertTrue(users.isCertUser("cid"));
        assertTrue(users.isTokenUser("cid"));
        // The code is used up: signing up with it again gives RS0145.
        assertEquals("RS0145", users.signUp("cid", second).getResultID());
        assertEquals("IE1013", users.signUp("cid", "").getResultID());
    }

    @Test
    public void getSignCodeByUidOrName() {
        String uid = users.newUser("dot", "Dot", "", "dot@mail.test", 1, 0).getResultDesc();
        // A lookup by uid alone, with the name left empty.
        Result r = await(l -> users.getSignCode("", uid, 1, l));
        assertEquals("000000", r.getResultID());
        String code = state.user("dot").signCode;
        // Type 2 for dot, who has no mobile number, gives RS5005 and leaves the code from the uid
        // request in place, so signUp with it below still succeeds.
        assertEquals("RS5005", users.getSignCode("dot", "", 2).getResultID());
        // An unknown name gives RS0003; with neither name nor uid the result is IE1013.
        assertEquals("RS0003", users.getSignCode("nobody", "", 1).getResultID());
        assertEquals("IE1013", users.getSignCode("", "", 1).getResultID());
        assertEquals("000000", users.signUp("dot", code).getResultID());
        assertFalse(users.isTokenUser("dot"));
    }

    @Test
    public void signUpOnACollaborativeServerStoresTheSeed() {
        set("A11", "1");
        // Initializes again so that setting A11 takes effect.
        assertEquals("000000", initSdk().getResultID());
        signedUp("eli");
        long now = System.currentTimeMillis() / 1000;
        // The SDK must have stored the seed under the key "eli_COLLABORATIVE_OTP_SEED" at sign-up;
        // both sides use the same now, so the OTPs match only if the seed is the same.
        String otp = new InfosecOTP().getOTP("eli_COLLABORATIVE_OTP_SEED", "eli", "GUOMI", now, null, 6, 60);
        assertEquals(server.area(OtpPaths.class).otp("eli", "COLLABORATIVE_OTP_SEED", now, null, 6, 60), otp);
    }

    @Test
    public void lockUnlockAndStatus() throws Exception {
        signedUp("fay");
        // The status description is JSON: userstate is "2" after sign-up and "1" while the user is
        // locked.
        assertEquals("2", new JSONObject(users.getStatusOnLine("fay").getResultDesc()).getString("userstate"));
        Result locked = await(l -> users.lockUser("fay", l));
        assertEquals("000000", locked.getResultID());
        assertTrue(users.isLocked("fay"));
        Result status = await(l -> users.getStatusOnLine("fay", l));
        assertEquals("1", new JSONObject(status.getResultDesc()).getString("userstate"));

        String code = state.user("fay").unlockCode;
        // A wrong unlock code gives RS0009 and the user stays locked.
        assertEquals("RS0009", users.unLockUser("fay", code + "1").getResultID());
        assertTrue(users.isLocked("fay"));
        Result unlocked = await(l -> users.unLockUser("fay", code, l));
        assertEquals("000000", unlocked.getResultID());
        assertFalse(users.isLocked("fay"));
        assertEquals("2", new JSONObject(users.getStatusOnLine("fay").getResultDesc()).getString("userstate"));
        // An unlock code works once: reusing it gives RS0009.
        assertEquals("RS0009", users.unLockUser("fay", code).getResultID());
        assertEquals("IE1013", users.unLockUser("fay", "").getResultID());
        assertEquals("IE1013", users.lockUser("").getResultID());
        assertEquals("IE1013", users.getStatusOnLine("").getResultID());
    }

    @Test
    public void updateUserForAllAndEmail() throws Exception {
        String uid = signedUp("gil");
        // Clears the mobile (empty string), changes email and real name, and passes null as the
        // last argument.
        Result r = await(l -> users.updateUserForAll("gil", "", "gil@new.test", "Gil New", null, l));
        assertEquals("000000", r.getResultID());
        // The reply echoes the stored fields: the mobile is "" at the server but null locally.
        assertEquals("", new JSONObject(r.getResultDesc()).getString("mobile"));
        assertEquals("Gil New", users.getRealName("gil"));
        assertNull(users.getMobileNo("gil"));
        assertEquals("", state.user("gil").mobile);

        // Updates by name and uid; the callback call below passes the name only.
        assertEquals("000000", users.updateUserEmail("gil", uid, "gil@third.test").getResultID());
        assertEquals("gil@third.test", state.user("gil").email);
        Result mail = await(l -> users.updateUserEmail("gil", "", "gil@fourth.test", l));
        assertEquals("gil@fourth.test", new JSONObject(mail.getResultDesc()).getString("email"));
        assertEquals("gil@fourth.test", users.getEmail("gil"));
        assertEquals("gil@fourth.test", state.user("gil").email);

        // No await: bad.get() is read right after the call, so this relies on the validation
        // failure reaching the callback before the call returns.
        AtomicReference<Result> bad = new AtomicReference<>();
        // An empty real name with a null email is refused with IE1013.
        users.updateUserForAll("gil", "", null, "", null, bad::set);
        assertEquals("IE1013", bad.get().getResultID());
        // An unknown uid gives RS0003; with neither name nor uid the result is IE1013.
        assertEquals("RS0003", users.updateUserEmail("", "no-such-uid", "x@mail.test").getResultID());
        assertEquals("IE1013", users.updateUserEmail("", "", "x@mail.test").getResultID());
    }

    @Test
    public void deleteUserClearsItsData() {
        signedUp("hal");
        signedUp("ida");
        CertManager certs = new CertManager(context);
        // Gives hal a certificate so the test can check that deleteUser removes it too.
        assertEquals("000000", certs.requestCert("hal", "123456").getResultID());
        // Deleting hal leaves ida's data in place and removes hal's profile, certificate flag and
        // stored certificate.
        assertTrue(users.deleteUser("hal"));
        assertEquals(Collections.singletonList("ida"), users.getSignedUsers());
        assertNull(users.getMobileNo("hal"));
        assertFalse(users.isCertUser("hal"));
        assertFalse(certs.isCertExist("hal"));
        assertNotEquals(null, users.getMobileNo("ida"));
        // A second delete, or an empty name, returns false.
        assertFalse(users.deleteUser("hal"));
        assertFalse(users.deleteUser(""));
    }
}
