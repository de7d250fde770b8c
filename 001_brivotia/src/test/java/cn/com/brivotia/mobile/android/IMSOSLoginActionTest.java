/*
 * Checks the password exchange of IMSOSLoginAction. getPasswdBegin returns parameters holding an
 * SM2 public key. The reply's two fields are encrypted to that key, and getPasswdFinal must
 * decrypt them and join them with a colon. A second test compares deriveComplexPasswd with Base64
 * of the SM3 KDF output.
 */
package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import stubs.crypto.SM2;
import stubs.crypto.SM3;

public class IMSOSLoginActionTest extends SdkTestBase {

    /** What the PC sends back: the text SM2-encrypted to the phone's key. */
    private static String encrypted(String publicKey, String text) {
        // The text is taken as UTF-8, encrypted to the key parsed from its text form, and
        // Base64-encoded as the JSON reply carries it.
        return Base64.getEncoder().encodeToString(SM2.encrypt(SM2.fromText(publicKey), text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void getPasswdDecryptsBothPartsWithTheKeyOfBegin() throws Exception {
        assertEquals("000000", initSdk().getResultID());
        IMSOSLoginAction action = new IMSOSLoginAction(context);
        Map<String, String> params = action.getPasswdBegin("ann", "pc-1");
        String pub = params.get("sm2pubkey");
        JSONObject reply = new JSONObject().put("resultcode", "000000")
                .put("mdata", encrypted(pub, "ann-pc")).put("mdata2", encrypted(pub, "s3cret"));
        assertEquals("ann-pc:s3cret", action.getPasswdFinal(reply).getResultDesc());
        // An empty mdata yields an empty first part that is still joined, giving ":s3cret".
        assertEquals(":s3cret", action.getPasswdFinal(reply.put("mdata", "")).getResultDesc());

        // After a second begin, data encrypted to the first begin's key is refused with IE1008.
        action.getPasswdBegin("ann", "pc-1");
        assertEquals("IE1008", action.getPasswdFinal(reply.put("mdata", encrypted(pub, "ann-pc"))).getResultID());
        // An empty second argument makes begin return null and leaves IE1013 as the latest result.
        assertEquals(null, action.getPasswdBegin("ann", ""));
        assertEquals("IE1013", action.getLatestResult().getResultID());
    }

    @Test
    public void deriveComplexPasswdIsThePcsDerivation() {
        IMSOSLoginAction action = new IMSOSLoginAction(context);
        byte[] plain = "ann-pc:s3cret".getBytes(StandardCharsets.UTF_8);
        // The lengths 32 and 16 are passed unchanged to the KDF, so each output must match the
        // KDF's output of that length.
        assertEquals(Base64.getEncoder().encodeToString(SM3.kdf(plain, 32)), action.deriveComplexPasswd("ann-pc:s3cret", 32));
        assertEquals(Base64.getEncoder().encodeToString(SM3.kdf(plain, 16)), action.deriveComplexPasswd("ann-pc:s3cret", 16));
    }
}
