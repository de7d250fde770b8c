/*
 * Round-trips signed envelopes between two users enrolled in one SDK session. Paul signs the plain
 * text and envelops it to olga's certificate, and olga opens it. The signature inside must then
 * lead back to paul's certificate. start() must run first in each test because it enrols both
 * users under the shared PIN and caches olga's certificate. The NetSign and native forms are each
 * tried synchronously and through a listener.
 */
package cn.com.brivotia.mobile.android.managers;

import static cn.com.brivotia.mobile.android.managers.SignManagerTest.PIN;
import static cn.com.brivotia.mobile.android.managers.SignManagerTest.PLAIN;
import static cn.com.brivotia.mobile.android.managers.SignManagerTest.bcSignedData;
import static cn.com.brivotia.mobile.android.managers.SignManagerTest.signed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.com.brivotia.mobile.android.SdkTestBase;

import org.junit.Test;

/** CertManager's signed envelopes: to olga's certificate, signed by paul, opened by olga. */
public class CertManagerSignedEnvelopTest extends SdkTestBase {

    private CertManager cm;
    private String olga;

    /**
     * Both certificates are requested before olga's is read, so every envelope below has a signer
     * and a recipient in place; any failing step stops the test at its assertion.
     */
    private void start() {
        assertEquals("000000", initSdk().getResultID());
        cm = new CertManager(context);
        assertEquals("000000", cm.requestCert("olga", PIN).getResultID());
        assertEquals("000000", cm.requestCert("paul", PIN).getResultID());
        olga = cm.getCert("olga");
    }

    /** Opens the envelope as olga and checks paul's attached signature of the plain text in it. */
    private void opensToPaulsSignature(String envelope) throws Exception {
        // Passing true opens the envelope with olga's signing key; the opened content goes through
        // SignManagerTest's signed and bcSignedData helpers, and what they give must equal paul's
        // certificate text.
        assertEquals(cm.getCert("paul"), bcSignedData(signed(cm.openEnvelop("olga", PIN, true, envelope)), null));
    }

    @Test
    public void makeSignedEnvelopForNetSignEnvelopsTheAttachedSignature() throws Exception {
        start();
        opensToPaulsSignature(signed(cm.makeSignedEnvelopForNetSign("paul", PIN, olga, PLAIN, "sms4-cbc")));
        opensToPaulsSignature(signed(await(l -> cm.makeSignedEnvelopForNetSign("paul", PIN, olga, PLAIN, "des3", l))));
        // The NetSign form expects IE1013 for the cipher name "aes", while "sms4-cbc" and "des3"
        // pass above.
        assertEquals("IE1013", cm.makeSignedEnvelopForNetSign("paul", PIN, olga, PLAIN, "aes").getResultID());
        // the envelope fails on a certificate that isn't one
        assertEquals("IE1021", cm.makeSignedEnvelopForNetSign("paul", PIN, "bm90IGEgY2VydA==", PLAIN, "rc4").getResultID());
        assertEquals("IE1021", await(l -> cm.makeSignedEnvelopForNetSign("paul", PIN, "bm90IGEgY2VydA==", PLAIN, "rc4", l)).getResultID());
    }

    @Test
    public void makeSignedEnvelopSignsAndEnvelopsNatively() throws Exception {
        start();
        opensToPaulsSignature(signed(cm.makeSignedEnvelop("paul", PIN, olga, PLAIN, "rc4")));
        opensToPaulsSignature(signed(await(l -> cm.makeSignedEnvelop("paul", PIN, olga, PLAIN, "sms4-cbc", l))));
        // PIN 4321 differs from the shared PIN, so signing as paul is refused with IE1010 before
        // any envelope is made.
        assertEquals("IE1010", cm.makeSignedEnvelop("paul", "4321", olga, PLAIN, "rc4").getResultID());
        // the native fails on a certificate that isn't one
        assertEquals("IE1021", await(l -> cm.makeSignedEnvelop("paul", PIN, "bm90IGEgY2VydA==", PLAIN, "rc4", l)).getResultID());
        assertEquals("IE1021", cm.makeSignedEnvelop("paul", PIN, "bm90IGEgY2VydA==", PLAIN, "rc4").getResultID());
        // the listener form's worker threads end once their envelopes are made
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("makeSignedEnvelop")) {
                t.join(10_000);
                assertFalse(t.isAlive());
            }
        }
    }
}
