/*
 * Checks that requests sent after SDK initialization pass the stub server's API check in each
 * check type chosen by setting A14. For each type it posts a log record, confirms the stub stored
 * it, then replaces IMSSdk.appSecretKey so that the same request is refused with RS9999. The GET
 * tests initialize in a check type, post getUserState, then require the sync GET, and in one test
 * also the callback GET, to give the same JSON as the POST.
 */
package cn.com.brivotia.mobile.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.SdkTestBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import stubs.server.StartPaths;

public class NetworkInterfaceTest extends SdkTestBase {

    @Test
    public void apiCheckType1SendsTheOtpOfTheAppSecret() {
        assertRequestsPassTheCheck("1");
    }

    @Test
    public void apiCheckType2SignsTheRequest() {
        assertRequestsPassTheCheck("2");
    }

    @Test
    public void apiCheckType3SignsAndEncryptsTheRequest() {
        assertRequestsPassTheCheck("3");
    }

    /**
     * All getUserState requests use this path, built from IMSSdk.APP_NAME.
     */
    private static final String PATH = "/" + IMSSdk.APP_NAME + "/user/getUserState";

    /** A GET, sync and with a callback, passes the check with its parameters and answers as the POST does. */
    @Test
    public void getSendsItsParametersAndTheCheck() throws Exception {
        JSONObject post = syncGetAnswersAsThePost("2");
        JSONObject[] got = new JSONObject[1];
        // onFailed stores an empty object so the wait ends and the comparison below fails, rather
        // than idling until timeout.
        IMSSdk.networkInterface.httpGet(PATH, user(), new NetworkInterface.NetworkCallback<JSONObject>() {
            public void onSucceed(JSONObject result) { got[0] = result; }
            public void onFailed(String errorMsg) { got[0] = new JSONObject(); }
        });
        idleUntil(() -> got[0] != null);
        assertEquals(post.toString(), got[0].toString());
    }

    /** A sync GET in the encrypted check type is decrypted, as the sync POST is. */
    @Test
    public void syncGetOfCheckType3IsDecrypted() throws Exception {
        syncGetAnswersAsThePost("3");
    }

    /** Initializes in the check type; the sync GET answers as the POST, whose reply is returned. */
    private JSONObject syncGetAnswersAsThePost(String type) throws Exception {
        set("A14", type);
        assertEquals("000000", initSdk().getResultID());
        JSONObject post = IMSSdk.networkInterface.httpPost(PATH, user());
        // The POST must succeed before its reply serves as the expected answer.
        assertEquals("000000", post.optString("resultcode"));
        // The replies are compared as JSON text, so field order counts as well.
        assertEquals(post.toString(), IMSSdk.networkInterface.httpGet(PATH, user()).toString());
        return post;
    }

    private static Map<String, String> user() {
        Map<String, String> params = new HashMap<>();
        params.put("username", "getter");
        return params;
    }

    /** A request after initialization passes the server's check; with another secret it is refused. */
    private void assertRequestsPassTheCheck(String type) {
        set("A14", type);
        assertEquals("000000", initSdk().getResultID());
        assertEquals("000000", uploadLog("checked " + type).optString("resultcode"));
        // The stub keeps the record only when the request passed the check and its data could be
        // read.
        assertTrue(server.area(StartPaths.class).logs().contains("checked " + type));
        // A different key set after initialization is used for the next request, which the server
        // then refuses.
        IMSSdk.appSecretKey = "b3TlEEHkv3TkqpF1";
        assertEquals("RS9999", uploadLog("refused").optString("resultcode"));
    }

    private static JSONObject uploadLog(String record) {
        Map<String, String> params = new HashMap<>();
        params.put("data", record);
        return IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/log/uploadLog", params);
    }
}
