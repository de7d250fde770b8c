/*
 * Checks InfosecProvider, registered under "INFOSEC". It must serve RSA keys, certificates,
 * signatures, ciphers, digests and PKCS12 key stores whose results agree with the JDK's SunRsaSign
 * and with Bouncy Castle. Its EC key factory must turn SM2 keys into the provider's SM2 key
 * classes, which sign and verify SM3withSM2 with Bouncy Castle, and must hand other EC keys back
 * unchanged.
 */
package cn.com.brivotia.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.PkiMaker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public class InfosecProviderTest {
    static final String P = "INFOSEC";
    static final byte[] DATA = "provider data".getBytes();

    /**
     * provider may be a name or a Provider object, matching the two Signature.getInstance
     * overloads; sign and verify both work over DATA.
     */
    static boolean verify(String alg, Object provider, PublicKey key, byte[] sig) throws Exception {
        Signature v = provider instanceof String ? Signature.getInstance(alg, (String) provider)
                : Signature.getInstance(alg, (java.security.Provider) provider);
        v.initVerify(key);
        v.update(DATA);
        return v.verify(sig);
    }

    static byte[] sign(String alg, Object provider, PrivateKey key) throws Exception {
        Signature s = provider instanceof String ? Signature.getInstance(alg, (String) provider)
                : Signature.getInstance(alg, (java.security.Provider) provider);
        s.initSign(key);
        s.update(DATA);
        return s.sign();
    }

    @Test
    public void servesBouncyCastleServicesAndSm2Sm3() throws Exception {
        Security.addProvider(new InfosecProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", P);
        kpg.initialize(1024);
        KeyPair rsa = kpg.generateKeyPair();
        // A self-signed certificate, parsed by the provider's own X.509 factory.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", P).generateCertificate(
                new ByteArrayInputStream(PkiMaker.cert("CN=P", rsa.getPublic(), "CN=P", rsa.getPrivate(), 3).getEncoded()));
        // The key factory must rebuild a public key equal to the generated one.
        assertEquals(rsa.getPublic(), KeyFactory.getInstance("RSA", P)
                .generatePublic(new X509EncodedKeySpec(cert.getPublicKey().getEncoded())));

        for (String alg : new String[] {"SHA1withRSA", "SHA256withRSA", "MD5withRSA"}) {
            // Signed through INFOSEC and verified by the JDK's SunRsaSign, so the output must
            // follow the standard RSA signature form.
            assertTrue(alg, verify(alg, "SunRsaSign", cert.getPublicKey(), sign(alg, P, rsa.getPrivate())));
        }
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", P);
        rsaCipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        // Encrypted with the certificate's key, then decrypted with the private key.
        byte[] wrapped = rsaCipher.doFinal(DATA);
        rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        assertArrayEquals(DATA, rsaCipher.doFinal(wrapped));
        for (String alg : new String[] {"RC4", "DES", "DESede", "RC2", "AES"}) {
            SecretKey key = KeyGenerator.getInstance(alg, P).generateKey();
            // Decrypting with the key alone works only if the provider's default mode for the bare
            // name needs no IV.
            Cipher c = Cipher.getInstance(alg, P);
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] ct = c.doFinal(DATA);
            c.init(Cipher.DECRYPT_MODE, key);
            assertArrayEquals(alg, DATA, c.doFinal(ct));
        }
        // Each pair holds the provider's digest name and the standard name, and each result must
        // match Bouncy Castle's.
        for (String[] md : new String[][] {{"SHA1", "SHA-1"}, {"SHA256", "SHA-256"}, {"MD5", "MD5"}, {"SM3", "SM3"}}) {
            assertArrayEquals(md[0], MessageDigest.getInstance(md[1], PkiMaker.BC).digest(DATA),
                    MessageDigest.getInstance(md[0], P).digest(DATA));
        }

        char[] pwd = "secret".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", P);
        // An empty store must be loaded before entries can be set.
        ks.load(null, null);
        ks.setKeyEntry("k", rsa.getPrivate(), pwd, new Certificate[] {cert});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        ks.store(p12, pwd);
        KeyStore back = KeyStore.getInstance("PKCS12", P);
        back.load(new ByteArrayInputStream(p12.toByteArray()), pwd);
        // The private key must survive a store and reload under the same password.
        assertArrayEquals(rsa.getPrivate().getEncoded(), back.getKey("k", pwd).getEncoded());

        // SM2 keys, SM3withSM2 both ways against bcprov-jdk18on, ordinary EC keys still through BC
        KeyPair sm2 = PkiMaker.keyPair("SM2");
        KeyFactory ec = KeyFactory.getInstance("EC", P);
        PublicKey pub = ec.generatePublic(new X509EncodedKeySpec(sm2.getPublic().getEncoded()));
        PrivateKey priv = ec.generatePrivate(new PKCS8EncodedKeySpec(sm2.getPrivate().getEncoded()));
        // Keys on the SM2 curve come back as the provider's SM2 key classes.
        assertTrue(pub instanceof JCESM2PublicKey && priv instanceof JCESM2PrivateKey);
        // Re-encoding gives back Bouncy Castle's exact bytes.
        assertArrayEquals(sm2.getPublic().getEncoded(), pub.getEncoded());
        assertTrue(verify("SM3withSM2", PkiMaker.BC, sm2.getPublic(), sign("SM3withSM2", P, priv)));
        byte[] theirs = sign("SM3withSM2", PkiMaker.BC, sm2.getPrivate());
        // Naming the algorithm by its OID still verifies Bouncy Castle's SM3withSM2 signature.
        assertTrue(verify("1.2.156.10197.1.501", P, pub, theirs));
        // A freshly made SM2 key must reject the same signature.
        assertFalse(verify("SM3withSM2", P, ec.generatePublic(new X509EncodedKeySpec(
                PkiMaker.keyPair("SM2").getPublic().getEncoded())), theirs));
        // A 256-bit EC key from the default provider, which the factory must return with its
        // encoding unchanged.
        KeyPairGenerator p256 = KeyPairGenerator.getInstance("EC");
        p256.initialize(256);
        byte[] encoded = p256.generateKeyPair().getPublic().getEncoded();
        assertArrayEquals(encoded, ((ECPublicKey) ec.generatePublic(new X509EncodedKeySpec(encoded))).getEncoded());
    }
}
