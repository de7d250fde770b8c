/*
 * Drives CertManager against the stub server. Each test sets server switches, then calls start(),
 * which initializes the SDK and builds a fresh CertManager. It then requests certificates and
 * checks import, renewal, PIN counting, online status, local queries, encryption and envelopes.
 * Certificate text read back is parsed with Keys and compared with what the UserPaths stub
 * recorded, so the local store and the server must agree. Switches must be set before start()
 * calls initSdk. startWithCert adds a successful request under the shared PIN.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.result.Result;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.json.JSONObject;
import org.junit.Test;

import stubs.crypto.Keys;
import stubs.crypto.SM2;
import stubs.server.CertPaths;
import stubs.server.UserPaths;

public class CertManagerTest extends SdkTestBase {

    /**
     * One PIN serves every user; the wrong-PIN checks use 4321 so they always differ from it.
     */
    private static final String PIN = "1234";
    private static final byte[] DATA = "plain text".getBytes(StandardCharsets.UTF_8);
    private static final String SM2_ALG = "SM3withSM2";
    /**
     * These names go to A05; the passing tests pair SM2 with key length 256 and RSA with 1024,
     * while RSA with 512 is refused.
     */
    private static final String RSA_ALG = "SHA256withRSA";

    private CertManager cm;

    /** Initializes the SDK with the server's certificate algorithm, key length and paired switch. */
    private void start(String algorithm, String keyLength, String paired) {
        set("A05", algorithm);
        set("A06", keyLength);
        set("A18", paired);
        assertEquals("000000", initSdk().getResultID());
        cm = new CertManager(context);
    }

    private void startWithCert(String user, String algorithm, String keyLength, String paired) {
        start(algorithm, keyLength, paired);
        assertEquals("000000", cm.requestCert(user, PIN).getResultID());
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static UserPaths.User onServer(String user) {
        return server.area(UserPaths.class).user(user);
    }

    @Test
    public void requestCertSyncImportsAnSm2CertificateOfTheCa() throws Exception {
        start(SM2_ALG, "256", "0");
        // An empty user name is refused with IE1013, and the request for alice that follows must
        // still succeed.
        assertEquals("IE1013", cm.requestCertSync("", PIN).getResultID());
        assertEquals("000000", cm.requestCertSync("alice", PIN).getResultID());
        X509Certificate cert = Keys.certificate(cm.getCert("alice"));
        // The imported certificate must verify under the public key of the CA stub's certificate,
        // which shows the CA issued it.
        cert.verify(server.area(CertPaths.class).ca().certificate(cert.getPublicKey()).getPublicKey());
        assertEquals(cert, onServer("alice").signCert);
        // Field 0 is the subject DN; with the default base DN, O and C come ahead of the CN built
        // from the user and the device identifier.
        assertEquals("O=Stubs,C=CN,CN=alice@" + IMSSdk.deviceIdentifier(), cm.getCertField("alice", 0));
    }

    /** With no base DN (A23 empty) the subject is "CN=user@id", with a key of its own or a joint key (A11=1, A20=0). */
    @Test
    public void withoutBaseDnTheSubjectIsTheCommonName() {
        set("A23", "");
        startWithCert("dan", SM2_ALG, "256", "0");
        assertEquals("CN=dan@" + IMSSdk.deviceIdentifier(), Keys.certificate(cm.getCert("dan")).getSubjectX500Principal().getName());
        set("A11", "1");
        set("A20", "0");
        startWithCert("erin", SM2_ALG, "256", "0");
        assertEquals("CN=erin@" + IMSSdk.deviceIdentifier(), Keys.certificate(cm.getCert("erin")).getSubjectX500Principal().getName());
    }

    @Test
    public void requestCertWithListenerImportsAPairedRsaCertificate() {
        start(RSA_ALG, "1024", "1");
        assertEquals("000000", await(l -> cm.requestCert("bob", PIN, l)).getResultID());
        X509Certificate sign = Keys.certificate(cm.getCert("bob"));
        X509Certificate enc = Keys.certificate(cm.getEncCert("bob"));
        assertEquals("RSA", sign.getPublicKey().getAlgorithm());
        // Paired mode (A18=1) gives separate signing and encryption key pairs, and the server
        // keeps the encryption certificate.
        assertNotEquals(sign.getPublicKey(), enc.getPublicKey());
        assertEquals(enc, onServer("bob").encCert);
    }

    @Test
    public void keyLengthNotOfTheAlgorithmGivesIE1002() {
        // Key length 512 is not accepted with RSA, so the listener reports IE1002.
        start(RSA_ALG, "512", "1");
        assertEquals("IE1002", await(l -> cm.requestCert("rex", PIN, l)).getResultID());
    }

    @Test
    public void requestCertWithAuth() {
        start(SM2_ALG, "256", "0");
        assertEquals("000000", cm.requestCertWithAuth("carol", PIN, "login").getResultID());
        assertTrue(cm.isCertExist("carol"));
    }

    @Test
    public void certificatesNotLicensedAreRefused() {
        set("A02", "0");
        start(SM2_ALG, "256", "0");
        // With A02 at 0, the request answers RS8886 and nothing is stored locally for dan.
        assertEquals("RS8886", cm.requestCert("dan", PIN).getResultID());
        assertFalse(cm.isCertExist("dan"));
    }

    @Test
    public void updateCertRenewsTheCertificate() {
        startWithCert("erin", SM2_ALG, "256", "0");
        // Renewing a user with no certificate gives IE1005 and leaves erin's certificate as it
        // was.
        assertEquals("IE1005", cm.updateCert("nobody", PIN).getResultID());
        String old = cm.getCert("erin");
        assertEquals("000000", cm.updateCert("erin", PIN).getResultID());
        assertNotEquals(old, cm.getCert("erin"));
        assertEquals(cm.getCert("erin"), Keys.text(onServer("erin").signCert));
        // The old PIN still opens the renewed key, so renewal keeps the user's PIN.
        assertEquals("000000", cm.verifyPIN("erin", PIN).getResultID());
    }

    @Test
    public void wrongPinCountsDownThenLocksTheUser() {
        startWithCert("gina", SM2_ALG, "256", "0");
        assertEquals("000000", cm.verifyPIN("gina", PIN).getResultID());
        // Four wrong PINs each give IE1010 with the tries left in the description, counting 4, 3,
        // 2, 1. The fifth wrong PIN gives IE1045 and locks the user on the server. After that,
        // even the right PIN is refused.
        for (int left = 4; left > 0; left--) {
            Result r = cm.verifyPIN("gina", "4321");
            assertEquals("IE1010", r.getResultID());
            assertEquals(String.valueOf(left), r.getResultDesc());
        }
        assertFalse(onServer("gina").locked);
        assertEquals("IE1045", cm.verifyPIN("gina", "4321").getResultID());
        assertTrue(onServer("gina").locked);
        assertEquals("IE1045", cm.verifyPIN("gina", PIN).getResultID());
    }

    @Test
    public void changePinTakesTheNewPin() {
        startWithCert("hank", SM2_ALG, "256", "0");
        assertEquals("IE1005", cm.changePIN("nobody", PIN, "5678").getResultID());
        assertEquals("000000", cm.changePIN("hank", PIN, "5678").getResultID());
        // After the change, the old PIN fails with IE1010 and only the new one passes.
        assertEquals("IE1010", cm.verifyPIN("hank", PIN).getResultID());
        assertEquals("000000", cm.verifyPIN("hank", "5678").getResultID());
    }

    @Test
    public void statusOnLineComparesTheLocalCertificate() throws Exception {
        startWithCert("ivy", SM2_ALG, "256", "0");
        Result r = cm.getStatusOnLine("ivy");
        assertEquals("000000", r.getResultID());
        // The status is a JSON object of string flags: for a fresh, matching certificate
        // localCertExist and isSame are 1, certstate 2 and isexpired 0.
        JSONObject status = new JSONObject(r.getResultDesc());
        assertEquals("1", status.get("localCertExist"));
        assertEquals("2", status.get("certstate"));
        assertEquals("0", status.get("isexpired"));
        assertEquals("1", status.get("isSame"));
        assertTrue(cm.deleteCert("ivy"));
        // After local deletion the server still answers, but localCertExist and isSame drop to 0.
        status = new JSONObject(cm.getStatusOnLine("ivy").getResultDesc());
        assertEquals("0", status.get("localCertExist"));
        assertEquals("0", status.get("isSame"));
    }

    @Test
    public void localQueriesThenDeleteAndClear() {
        startWithCert("jack", SM2_ALG, "256", "0");
        assertEquals("000000", cm.requestCert("kate", PIN).getResultID());
        X509Certificate cert = Keys.certificate(cm.getCert("jack"));
        // Without pairing there is no encryption certificate, so getEncCert returns null.
        assertNull(cm.getEncCert("jack"));
        assertEquals(Keys.serial(cert), cm.getCertField("jack", 1));
        // Field 1 is the serial, field 8 the signature algorithm (containing SM3 for SM2), and
        // field 7 is notAfter formatted with Chinese year, month and day markers.
        assertTrue(cm.getCertField("jack", 8).contains("SM3"));
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(cert.getNotAfter()), cm.getCertField("jack", 7));
        assertEquals(Keys.text(cert.getPublicKey()), cm.getCertPubKey("jack"));
        // InfosecCert reads the same store, so both aliases and jack's certificate appear there.
        InfosecCert infosecCert = new InfosecCert();
        assertTrue(Arrays.asList(infosecCert.getAlias()).containsAll(Arrays.asList("jack", "kate")));
        assertTrue(Arrays.asList(infosecCert.getCerts()).contains(cert));

        assertTrue(cm.deleteCert("jack"));
        assertFalse(cm.isCertExist("jack"));
        assertNull(cm.getCert("jack"));
        assertNull(cm.getCertField("jack", 7));
        // A second delete returns false because nothing is left; clearCertData then removes kate's
        // certificate too.
        assertFalse(cm.deleteCert("jack"));
        assertTrue(cm.clearCertData("kate"));
        assertFalse(cm.isCertExist("kate"));
    }

    @Test
    public void encryptByCertThenDecryptWithTheSigningKey() {
        startWithCert("liam", SM2_ALG, "256", "0");
        // Without pairing, the data is encrypted to the signing certificate, so only the signing
        // key (true) decrypts it. Choosing the encryption key gives IE1056, and input that is not
        // a cipher gives IE1062.
        String cipher = b64(cm.encryptByCert(cm.getCert("liam"), DATA));
        Result r = cm.decryptByCert("liam", PIN, true, cipher);
        assertEquals("000000", r.getResultID());
        assertEquals(b64(DATA), r.getResultDesc());
        assertEquals("IE1056", cm.decryptByCert("liam", PIN, false, cipher).getResultID());
        assertEquals("IE1062", cm.decryptByCert("liam", PIN, true, b64(DATA)).getResultID());
    }

    @Test
    public void encryptByCertThenDecryptWithTheEncryptionKey() {
        startWithCert("mia", RSA_ALG, "1024", "1");
        // In paired mode the encryption certificate is used, so decryption passes false to pick
        // the encryption key.
        String cipher = b64(cm.encryptByCert(cm.getEncCert("mia"), DATA));
        assertEquals(b64(DATA), await(l -> cm.decryptByCert("mia", PIN, false, cipher, l)).getResultDesc());
        assertEquals("IE1062", await(l -> cm.decryptByCert("mia", PIN, true, b64(DATA), l)).getResultID());
    }

    @Test
    public void makeEnvelopThenOpenWithOwnKeys() {
        startWithCert("noah", SM2_ALG, "256", "1");
        // The user-name form with false envelops to noah's encryption certificate, and the
        // certificate form envelops to the signing one. Each opens only with the matching key
        // flag; the other flag gives IE1020.
        String toEnc = cm.makeEnvelop("noah", "sms4-cbc", false, DATA);
        assertEquals(b64(DATA), cm.openEnvelop("noah", PIN, false, toEnc).getResultDesc());
        String toSign = cm.makeEnvelop(cm.getCert("noah"), "des3", DATA);
        assertEquals(b64(DATA), await(l -> cm.openEnvelop("noah", PIN, true, toSign, l)).getResultDesc());
        assertEquals("IE1020", cm.openEnvelop("noah", PIN, true, toEnc).getResultID());
        assertEquals("IE1020", await(l -> cm.openEnvelop("noah", PIN, false, toSign, l)).getResultID());
    }

    @Test
    public void makeEnvelopToAnExternalCertificateThenOpenWithItsKey() throws Exception {
        start(RSA_ALG, "1024", "0");
        // The RSA key lives outside the SDK: the CA stub issues its certificate, and the private
        // key is wrapped as PKCS#8, encrypted under keyPIN with AES-128-CBC.
        KeyPair kp = Keys.generate("RSA", 1024);
        String cert = Keys.text(server.area(CertPaths.class).ca().issue(new X500Name("CN=outside"), kp.getPublic()));
        String key = b64(new JcaPKCS8EncryptedPrivateKeyInfoBuilder(kp.getPrivate()).build(
                new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes128_CBC).setProvider(SM2.BC).build("keyPIN".toCharArray())).getEncoded());
        String envelope = cm.makeEnvelop(cert, "rc4", DATA);
        assertArrayEquals(DATA, cm.openEnvelopWithKey(key, "keyPIN", cert, envelope));
        // A wrong key password makes openEnvelopWithKey return null rather than data.
        assertNull(cm.openEnvelopWithKey(key, "wrong", cert, envelope));
    }

    @Test
    public void getCertForEnvelopFindsTheCertificateByDn() {
        startWithCert("olga", SM2_ALG, "256", "0");
        // The DN from field 0 finds olga's certificate on the server; an unknown DN gives RS0042
        // and an empty one IE1013.
        Result r = await(l -> cm.getCertForEnvelop(cm.getCertField("olga", 0), l));
        assertEquals("000000", r.getResultID());
        assertEquals(cm.getCert("olga"), r.getResultDesc());
        assertEquals("RS0042", cm.getCertForEnvelop("CN=nobody").getResultID());
        assertEquals("IE1013", cm.getCertForEnvelop("").getResultID());
    }

    @Test
    public void dataReadUnderAnotherDeviceIdGivesIE1065() {
        startWithCert("paul", SM2_ALG, "256", "0");
        assertEquals("000000", cm.verifyPIN("paul", PIN).getResultID());
        // Changing the stored device identifier after enrolment makes the user's stored data
        // unreadable: verifyPIN gives IE1065 and makeEnvelop returns null.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IMSSDK_DEVICE_IDENTIFIER", "another").commit();
        assertEquals("IE1065", cm.verifyPIN("paul", PIN).getResultID());
        assertNull(cm.makeEnvelop("paul", "rc4", true, DATA));
    }
}
