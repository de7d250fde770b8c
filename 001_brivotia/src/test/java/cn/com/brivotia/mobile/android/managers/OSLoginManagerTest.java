/*
 * Tests OSLoginManager's PC binding, push ids, login logs and device moves against the PcPaths
 * stub. The stub's bindCode issues a code for a PC id, and its login records a login. init()
 * initializes the SDK and builds the manager before each test. Binding reaches beyond this
 * manager: a later TokenManager seed request also stores a seed under the bound PC. deviceRegiste
 * restores a user's profile and collaborative OTP seed under a new device identifier.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import stubs.server.OtpPaths;
import stubs.server.PcPaths;

public class OSLoginManagerTest extends SdkTestBase {

    private static final String PIN = "123456";

    private OSLoginManager os;
    private PcPaths pcs;

    @Before
    public void init() {
        assertEquals("000000", initSdk().getResultID());
        os = new OSLoginManager(context);
        pcs = server.area(PcPaths.class);
    }

    @Test
    public void bindWithTheCodeThePcShowsThenListIt() throws Exception {
        String code = pcs.bindCode("pc-1");
        // A wrong code gives RS4023, a code for another PC RS4014, binding an already bound PC
        // RS4037 and an empty code IE1013.
        assertEquals("RS4023", os.bind("ann", "Office", "pc-1", code + "9").getResultID());
        assertEquals("RS4014", os.bind("ann", "Office", "pc-0", code).getResultID());
        Result r = await(l -> os.bind("ann", "Office", "pc-1", code, l));
        assertEquals("000000", r.getResultID());
        assertEquals("RS4037", os.bind("ann", "Office", "pc-1", pcs.bindCode("pc-1")).getResultID());
        assertEquals("IE1013", os.bind("ann", "Office", "pc-1", "").getResultID());

        Result list = await(l -> os.getPCList("ann", l));
        JSONArray pcList = new JSONArray(list.getResultDesc());
        assertEquals(1, pcList.length());
        assertEquals("Office", pcList.getJSONObject(0).getString("pcname"));
        assertEquals("pc-1", pcList.getJSONObject(0).getString("pcimei"));
        // A user with no bound PC gets an empty JSON array, not an error.
        assertEquals("[]", os.getPCList("bob").getResultDesc());
        assertEquals("IE1013", os.getPCList("").getResultID());
        TokenManager tokens = new TokenManager(context);
        // The seed request after binding also stores a seed under pc-1's id.
        assertEquals("000000", tokens.requestSeed("ann", PIN).getResultID());
        assertTrue(tokens.isSeedExistWithID("ann", "pc-1"));
    }

    @Test
    public void getPushIDKeepsOnePerDevice() {
        Result r = await(l -> os.getPushID("cat", "enc-push-1", l));
        assertEquals("enc-push-1", r.getResultDesc());
        // The same push id for a second user gives RS4028; an empty one gives IE1013.
        assertEquals("RS4028", os.getPushID("dan", "enc-push-1").getResultID());
        assertEquals("IE1013", os.getPushID("dan", "").getResultID());
    }

    @Test
    public void getLoginLogOfABoundPc() throws Exception {
        assertEquals("000000", os.bind("eve", "Home", "pc-2", pcs.bindCode("pc-2")).getResultID());
        pcs.login("eve", "pc-2");
        // pc-3 logs in without being bound, so querying its log gives RS0144, while an empty
        // pcimei lists both logins.
        pcs.login("eve", "pc-3");
        Result r = await(l -> os.getLoginLog("eve", "pc-2", l));
        JSONArray log = new JSONArray(r.getResultDesc());
        assertEquals(1, log.length());
        assertEquals("pc-2", log.getJSONObject(0).getString("pcimei"));
        assertEquals(2, new JSONArray(os.getLoginLog("eve", "").getResultDesc()).length());
        assertEquals("RS0144", os.getLoginLog("eve", "pc-3").getResultID());
        assertEquals("IE1013", os.getLoginLog("", "pc-2").getResultID());
    }

    /**
     * The user's certificate on the old device signs its id; on a new device (collaborative
     * server) deviceRegiste moves the user there with its profile and collaborative seed.
     */
    @Test
    public void deviceRegisteOnANewDevice() {
        UserManager users = new UserManager(context);
        assertEquals("000000", users.newUser("fox", "Fox", "13900000009", "", 2, 1).getResultID());
        assertEquals("000000", new CertManager(context).requestCert("fox", PIN).getResultID());
        String oldId = Util.getIdentifier(context);
        // val signs the old device identifier with fox's certificate; otherVal signs different
        // data so the identifier check can be seen to fail.
        String val = new SignManager(context).sign("fox", PIN, oldId.getBytes(StandardCharsets.UTF_8), 0).getResultDesc();
        String otherVal = new SignManager(context).sign("fox", PIN, "x".getBytes(StandardCharsets.UTF_8), 0).getResultDesc();

        // Clearing fox's preferences and changing the device identifier leaves nothing local for
        // fox; A11 is set to 1 before initSdk runs again.
        context.getSharedPreferences("fox", 0).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IMSSDK_DEVICE_IDENTIFIER", "new-phone").commit();
        set("A11", "1");
        assertEquals("000000", initSdk().getResultID());
        // An unknown old device gives RS4026, a signature over other data RS4029 and an empty push
        // id IE1013, each before the successful move.
        assertEquals("RS4026", os.deviceRegiste("fox", "no-phone", val, "push-f").getResultID());
        assertEquals("RS4029", os.deviceRegiste("fox", oldId, otherVal, "push-f").getResultID());
        assertEquals("IE1013", os.deviceRegiste("fox", oldId, val, "").getResultID());
        Result r = await(l -> os.deviceRegiste("fox", oldId, val, "push-f", l));
        assertEquals("000000", r.getResultID());
        assertEquals("Fox", users.getRealName("fox"));
        assertEquals("13900000009", users.getMobileNo("fox"));
        assertTrue(users.getSignedUsers().contains("fox"));
        long now = System.currentTimeMillis() / 1000;
        // Server and client compute the OTP with the same arguments at the same second from fox's
        // collaborative seed, so equal values show the seed was restored.
        assertEquals(server.area(OtpPaths.class).otp("fox", "COLLABORATIVE_OTP_SEED", now, null, 6, 60),
                new InfosecOTP().getOTP("fox_COLLABORATIVE_OTP_SEED", "fox", "GUOMI", now, null, 6, 60));
    }
}
