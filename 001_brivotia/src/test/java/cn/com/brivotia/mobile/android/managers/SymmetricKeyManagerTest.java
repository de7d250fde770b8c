/*
 * Tests SymmetricKeyManager on a collaborative server. genSymmKey makes a DEK for a user and
 * client id, and each result is compared with one computed from the stub server's copy of that
 * key. Encryption is checked against SM4/CBC/PKCS5Padding computed here, and HMACs against Bouncy
 * Castle's Mac for each accepted hash name.
 */
package cn.com.brivotia.mobile.android.managers;

import static cn.com.brivotia.mobile.android.managers.CertManagerCollaborativeTest.DATA;
import static cn.com.brivotia.mobile.android.managers.CertManagerCollaborativeTest.PIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import stubs.server.CollabPaths;

public class SymmetricKeyManagerTest extends SdkTestBase {

    private SymmetricKeyManager skm;

    /** A collaborative server and a user with a certificate of a joint key; a new DEK of client "app". */
    private String startWithDek(String user) {
        set("A11", "1");
        set("A20", "2");
        assertEquals("000000", initSdk().getResultID());
        assertEquals("000000", new CertManager(context).requestCert(user, PIN).getResultID());
        skm = new SymmetricKeyManager(context);
        // genSymmKey's description is the new DEK's id, which startWithDek returns.
        Result r = skm.genSymmKey(user, "app");
        assertEquals("000000", r.getResultID());
        return r.getResultDesc();
    }

    private static byte[] dek(String id) {
        return server.area(CollabPaths.class).dek(id);
    }

    @Test
    public void genSymmKeyAndGetDEKIDNeedACollaborativeServer() {
        assertEquals("000000", initSdk().getResultID());
        skm = new SymmetricKeyManager(context);
        // Without the collaborative settings, genSymmKey gives IE1063.
        assertEquals("IE1063", skm.genSymmKey("ann", "app").getResultID());
        String id = startWithDek("ann");
        assertEquals(id, skm.getDEKID("ann", "app").getResultDesc());
        String next = await(l -> skm.genSymmKey("ann", "app", l)).getResultDesc();
        // Each genSymmKey call gives a new id, and getDEKID then returns the newest one.
        assertNotEquals(id, next);
        assertEquals(next, await(l -> skm.getDEKID("ann", "app", l)).getResultDesc());
        assertEquals("IE1005", skm.getDEKID("nobody", "app").getResultID());
    }

    @Test
    public void encryptDataThenDecryptDataGivesTheDataBack() throws Exception {
        String id = startWithDek("ben");
        byte[] k = dek(id);
        Cipher sm4 = Cipher.getInstance("SM4/CBC/PKCS5Padding", new BouncyCastleProvider());
        // Bytes 0 to 16 of the DEK are the SM4 key and bytes 16 to 32 are the IV.
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(k, 16), "SM4"), new IvParameterSpec(Arrays.copyOfRange(k, 16, 32)));
        Result enc = skm.encryptData("ben", PIN, "app", id, 2, 1, DATA);
        assertEquals(Base64.encodeToString(sm4.doFinal(DATA), Base64.NO_WRAP), enc.getResultDesc());
        byte[] cipher = Base64.decode(enc.getResultDesc(), Base64.NO_WRAP);
        // A second manager decrypts, not the one that encrypted.
        SymmetricKeyManager other = new SymmetricKeyManager(context);
        assertEquals("IE1010", other.decryptData("ben", "4321", "app", id, 2, 1, cipher).getResultID());
        Result dec = await(l -> other.decryptData("ben", PIN, "app", id, 2, 1, cipher, l));
        assertArrayEquals(DATA, Base64.decode(dec.getResultDesc(), Base64.NO_WRAP));
        CertManagerCollaborativeTest.tamper("/secret/getSecret", "dek");
        // After the dek field of the getSecret reply is altered, decryption gives IE1061; this
        // call passes 1, 1 where the calls above passed 2, 1.
        assertEquals("IE1061", new SymmetricKeyManager(context).decryptData("ben", PIN, "app", id, 1, 1, cipher).getResultID());
    }

    @Test
    public void hmacDataForEachHashNameItAccepts() throws Exception {
        String id = startWithDek("cid");
        for (String alg : new String[]{"SM3", "MD5", "SHA1", "SHA256", "SHA512"}) {
            Mac mac = Mac.getInstance("Hmac" + alg, new BouncyCastleProvider());
            mac.init(new SecretKeySpec(dek(id), "Hmac" + alg));
            // The algorithm name is the assertion message, so a failure shows which hash went
            // wrong.
            assertEquals(alg, Base64.encodeToString(mac.doFinal(DATA), Base64.NO_WRAP), skm.hmacData("cid", PIN, "app", id, alg, DATA).getResultDesc());
        }
        // The lower-case name "sha256" is refused with IE1013, although "SHA256" is accepted
        // above.
        assertEquals("IE1013", skm.hmacData("cid", PIN, "app", id, "sha256", DATA).getResultID());
    }
}
