/*
 * Round-trips one message through PKCS7EnvelopedData to an RSA certificate with every cipher,
 * chosen by int constant and by name, and also with the provider and public key given. It then
 * checks that decrypt refuses a certificate differing only in serial number, and a DER ContentInfo
 * that holds plain data.
 */
package cn.com.brivotia.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import cn.com.brivotia.PkiMaker;
import cn.com.brivotia.jce.exception.CertificateNotMatchException;
import cn.com.brivotia.jce.provider.InfosecProvider;

import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKCS7EnvelopedDataTest {
    static KeyPair user;
    static X509Certificate cert;
    static X509Certificate other;
    static final byte[] PLAIN = "envelope content".getBytes();

    @BeforeClass
    public static void setUp() throws Exception {
        // Registered so "INFOSEC" can be named in the provider-taking encrypt and decrypt calls.
        Security.addProvider(new InfosecProvider());
        KeyPair ca = PkiMaker.keyPair("RSA");
        user = PkiMaker.keyPair("RSA");
        cert = PkiMaker.cert("CN=User,O=Test,C=CN", user.getPublic(), "CN=Root,O=Test,C=CN", ca.getPrivate(), 7);
        // Same subject, issuer and key as cert but serial 8 against 7, so the refusal tests the
        // serial number.
        other = PkiMaker.cert("CN=User,O=Test,C=CN", user.getPublic(), "CN=Root,O=Test,C=CN", ca.getPrivate(), 8);
    }

    @Test
    public void encryptsToAnRsaCertificateForEachCipherByConstantAndByName() throws Exception {
        PKCS7EnvelopedData env = new PKCS7EnvelopedData();
        int[] ids = {PKCS7EnvelopedData.RC4, PKCS7EnvelopedData.TRIPLE_DES_CBC, PKCS7EnvelopedData.DES_CBC,
                PKCS7EnvelopedData.RC2_CBC};
        for (int id : ids) {
            // The int constants cover RC4, triple DES, DES and RC2; AES is reached only by name.
            assertArrayEquals("cipher " + id, PLAIN, env.decrypt(env.encrypt(PLAIN, cert, id), cert, user.getPrivate()));
        }
        for (String name : new String[] {"RC4", "DES", "3DES", "RC2", "AES"}) {
            assertArrayEquals(name, PLAIN, env.decrypt(env.encrypt(PLAIN, cert, name), cert, user.getPrivate()));
            byte[] der = env.encrypt(PLAIN, cert, name, "INFOSEC", user.getPublic());
            assertArrayEquals(name, PLAIN, env.decrypt(der, cert, user.getPrivate(), "INFOSEC"));
        }
    }

    @Test
    public void refusesAnotherCertificateAndInputThatIsNotEnveloped() throws Exception {
        PKCS7EnvelopedData env = new PKCS7EnvelopedData();
        byte[] der = env.encrypt(PLAIN, cert, "RC4");
        try {
            env.decrypt(der, other, user.getPrivate());
            fail("another serial number");
        } catch (CertificateNotMatchException expected) {
        }
        // The refused call leaves env working, and the right certificate still opens der.
        assertArrayEquals(PLAIN, env.decrypt(der, cert, user.getPrivate()));
        // The outer structure parses, but its content type is data, not enveloped data.
        byte[] data = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(PLAIN)).getEncoded("DER");
        try {
            env.decrypt(data, cert, user.getPrivate());
            fail("not enveloped");
        } catch (SecurityException expected) {
        }
    }
}
