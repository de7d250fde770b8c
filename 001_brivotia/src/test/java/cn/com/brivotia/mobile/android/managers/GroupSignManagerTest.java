/*
 * Exercises GroupSignManager's group lifecycle against the stub server and the SM9 native stub:
 * create a group, enrol alice, sign, verify, open, change the PIN and delete. start() builds a
 * fresh manager after initSdk for each test. groupWithAlice returns the id from createGroup's JSON
 * reply after publishing alice under PIN 1234. Most calls use the listener form through await. The
 * Result's description carries JSON or the signature value.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.result.Result;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubs.natives.SM9;

public class GroupSignManagerTest extends SdkTestBase {

    /**
     * PLAIN is the signed message; NV and BSN go to signing, and BSN again to verification.
     */
    private static final byte[] PLAIN = "pay 100".getBytes(StandardCharsets.UTF_8);
    private static final byte[] NV = "nonce-1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] BSN = "shop".getBytes(StandardCharsets.UTF_8);

    private GroupSignManager manager;

    @Before
    public void start() {
        assertEquals("000000", initSdk().getResultID());
        manager = new GroupSignManager(context);
    }

    /** A new group's id, with alice enrolled under PIN 1234. */
    private String groupWithAlice(String identify) throws Exception {
        Result created = await(l -> manager.createGroup(identify, l));
        assertEquals("000000", created.getResultID());
        // createGroup's description is JSON holding groupId, and also groupPubKey, as the next
        // test checks.
        String groupId = new JSONObject(created.getResultDesc()).getString("groupId");
        assertEquals("000000", manager.publishMember(groupId, "alice", "1234", "").getResultID());
        return groupId;
    }

    private String sign(String groupId, String pin) {
        // Returns only the description, the signature value, without checking the result code.
        return await(l -> manager.groupSignature(groupId, PLAIN, NV, BSN, "alice", pin, l)).getResultDesc();
    }

    @Test
    public void createGroupRepliesWithTheGroup() throws Exception {
        Result result = await(l -> manager.createGroup("team", l));
        assertEquals("000000", result.getResultID());
        assertTrue(new JSONObject(result.getResultDesc()).has("groupPubKey"));
        // A 65-character identify is refused with IE1013, while short ones like "team" pass.
        assertEquals("IE1013", await(l -> manager.createGroup(new String(new char[65]).replace('\0', 'x'), l)).getResultID());
    }

    @Test
    public void getGroupInfoFindsTheGroupByItsIdentify() throws Exception {
        Result created = await(l -> manager.createGroup("lookup", l));
        // A null id with an identify looks the group up by identify; both empty gives IE1013.
        Result result = await(l -> manager.getGroupInfo(null, "lookup", l));
        assertEquals("000000", result.getResultID());
        assertEquals(new JSONObject(created.getResultDesc()).getString("groupId"), new JSONObject(result.getResultDesc()).getString("groupId"));
        assertEquals("IE1013", await(l -> manager.getGroupInfo("", "", l)).getResultID());
    }

    @Test
    public void publishMemberEnrolsInTheGroup() throws Exception {
        groupWithAlice("enrol");
        // Enrolling into an unknown group gives RS0401.
        assertEquals("RS0401", manager.publishMember("no-such-group", "bob", "1234", "").getResultID());
    }

    @Test
    public void groupSignatureSignsWithThePIN() throws Exception {
        String groupId = groupWithAlice("pin");
        Result signed = await(l -> manager.groupSignature(groupId, PLAIN, NV, BSN, "alice", "1234", l));
        assertEquals("000000", signed.getResultID());
        // The signature value decodes from Base64 to JSON whose m field is the Base64 of the
        // signed message.
        JSONObject signValue = new JSONObject(new String(Base64.getDecoder().decode(signed.getResultDesc()), StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(PLAIN), signValue.getString("m"));
        Result wrong = await(l -> manager.groupSignature(groupId, PLAIN, NV, BSN, "alice", "9999", l));
        // A wrong PIN gives IE1013 here, not a PIN-specific code.
        assertEquals("IE1013", wrong.getResultID());
    }

    @Test
    public void verifyGroupSignatureChecksSignerAndData() throws Exception {
        String groupId = groupWithAlice("verify");
        String signValue = sign(groupId, "1234");
        assertEquals("000000", await(l -> manager.verifyGroupSignature(groupId, signValue, PLAIN, BSN, l)).getResultID());
        byte[] other = "pay 999".getBytes(StandardCharsets.UTF_8);
        // Changed data makes verification fail with RS0403.
        assertEquals("RS0403", await(l -> manager.verifyGroupSignature(groupId, signValue, other, BSN, l)).getResultID());
        // alice of another group is no member of this one
        String outsider = sign(groupWithAlice("other"), "1234");
        // The outsider signature comes from a second group also holding alice, so only group
        // membership differs.
        assertEquals("RS0403", await(l -> manager.verifyGroupSignature(groupId, outsider, PLAIN, BSN, l)).getResultID());
    }

    @Test
    public void openGroupSignatureNamesTheSigner() throws Exception {
        String groupId = groupWithAlice("open");
        String signValue = sign(groupId, "1234");
        Result result = await(l -> manager.openGroupSignature(groupId, signValue, "auditor", "", l));
        assertEquals("000000", result.getResultID());
        // Opening returns JSON naming alice as the signer; a 4097-character signature value is
        // refused with IE1013.
        assertEquals("alice", new JSONObject(result.getResultDesc()).getString("username"));
        String tooLong = new String(new char[4097]).replace('\0', 'A');
        assertEquals("IE1013", await(l -> manager.openGroupSignature(groupId, tooLong, "auditor", "", l)).getResultID());
    }

    @Test
    public void deleteGroupRemovesItFromTheServer() throws Exception {
        String groupId = groupWithAlice("delete");
        assertEquals("000000", await(l -> manager.deleteGroup(groupId, l)).getResultID());
        // After deletion, looking the group up by id gives RS0401, as for a group that never
        // existed.
        assertEquals("RS0401", await(l -> manager.getGroupInfo(groupId, null, l)).getResultID());
        assertEquals("IE1013", await(l -> manager.deleteGroup("", l)).getResultID());
    }

    @Test
    public void changePINReplacesTheGroupPIN() throws Exception {
        String groupId = groupWithAlice("change");
        // A wrong old PIN returns false and leaves 1234 in force; the right one switches to 5678,
        // after which 1234 gives IE1013.
        assertFalse(manager.changePIN(groupId, "alice", "0000", "5678"));
        assertTrue(manager.changePIN(groupId, "alice", "1234", "5678"));
        assertEquals("IE1013", await(l -> manager.groupSignature(groupId, PLAIN, NV, BSN, "alice", "1234", l)).getResultID());
        assertEquals("000000", await(l -> manager.groupSignature(groupId, PLAIN, NV, BSN, "alice", "5678", l)).getResultID());
    }

    @Test
    public void groupSignatureWorksAfterARestart() throws Exception {
        String groupId = groupWithAlice("restart");
        SM9.restart(); // the app restarts: the native handles are gone, the preferences stay
        GroupSignManager afterRestart = new GroupSignManager(context);
        // A new manager must still sign with PIN 1234, so alice's key has to be rebuilt from what
        // the preferences hold.
        Result result = await(l -> afterRestart.groupSignature(groupId, PLAIN, NV, BSN, "alice", "1234", l));
        assertEquals("000000", result.getResultID());
    }
}
