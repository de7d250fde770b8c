/*
 * Checks that X509CRLObjectFX reads and verifies version-2 CRLs signed with RSA and with SM2 keys,
 * both with and without a nextUpdate. Each CRL is built and signed with Bouncy Castle, and only
 * its DER bytes are handed over. Every getter is then compared with what the builder was given.
 * Verification is tried once with the signing key and once with a second key of the same
 * algorithm. The provider is added first because infosecKey looks it up by name.
 */
package cn.com.brivotia.jce.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.PkiMaker;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.junit.Test;

public class X509CRLObjectFXTest {

    /**
     * Rebuilds the key through the registered provider's KeyFactory from its X.509
     * SubjectPublicKeyInfo encoding, so verify receives a key of that provider's classes; any
     * algorithm other than RSA, here SM2, is requested under "EC".
     */
    static PublicKey infosecKey(PublicKey key) throws Exception {
        return KeyFactory.getInstance("RSA".equals(key.getAlgorithm()) ? "RSA" : "EC", "INFOSEC")
                .generatePublic(new X509EncodedKeySpec(key.getEncoded()));
    }

    @Test
    public void readsAndVerifiesRsaAndSm2CrlsWithAndWithoutNextUpdate() throws Exception {
        // Security.addProvider leaves the list as it is when a provider of that name is already
        // installed, so a second run in the same JVM adds nothing.
        Security.addProvider(new InfosecProvider());
        KeyPair certCa = PkiMaker.keyPair("RSA");
        // Serial 5 matches the single entry each CRL gets below and serial 6 matches none, which
        // is what the two isRevoked checks rely on.
        X509Certificate revoked = PkiMaker.cert("CN=A", certCa.getPublic(), "CN=CA", certCa.getPrivate(), 5);
        X509Certificate valid = PkiMaker.cert("CN=B", certCa.getPublic(), "CN=CA", certCa.getPrivate(), 6);
        // Truncated to whole seconds because the CRL's time fields hold no milliseconds; for
        // example 1234 ms becomes 1000, so the date read back equals thisUpdate exactly.
        Date thisUpdate = new Date(System.currentTimeMillis() / 1000 * 1000);
        Date nextUpdate = new Date(thisUpdate.getTime() + PkiMaker.DAY);
        X500Name issuer = new X500Name("CN=CA,O=Test");
        for (String alg : new String[] {"RSA", "SM2"}) {
            KeyPair ca = PkiMaker.keyPair(alg);
            KeyPair other = PkiMaker.keyPair(alg);
            // A null next leaves setNextUpdate uncalled, so the CRL has no nextUpdate and
            // getNextUpdate must return null.
            for (Date next : new Date[] {nextUpdate, null}) {
                X509v2CRLBuilder b = new X509v2CRLBuilder(issuer, thisUpdate);
                if (next != null) {
                    b.setNextUpdate(next);
                }
                b.addCRLEntry(BigInteger.valueOf(5), thisUpdate, CRLReason.keyCompromise);
                // The X509v2CRLBuilder writes a v2 CRL, which getVersion reports as 2, and this
                // non-critical CRL number gives getNonCriticalExtensionOIDs one OID to report.
                b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.TEN));
                X509CRLObjectFX crl = new X509CRLObjectFX(b.build(PkiMaker.signer(ca.getPrivate())).getEncoded());

                // what labels each failure with the algorithm and the nextUpdate case, since the
                // loops run four combinations.
                String what = alg + " nextUpdate " + next;
                assertEquals(what, new X500Principal(issuer.getEncoded()), crl.getIssuerX500Principal());
                assertEquals(what, thisUpdate, crl.getThisUpdate());
                assertEquals(what, next, crl.getNextUpdate());
                assertEquals(what, 2, crl.getVersion());
                assertTrue(what, crl.isRevoked(revoked));
                assertFalse(what, crl.isRevoked(valid));
                assertTrue(what, crl.getNonCriticalExtensionOIDs().contains(Extension.cRLNumber.getId()));
                // verify must return normally with the signing key; with the other key only a
                // SignatureException passes, and any other exception fails the test.
                crl.verify(infosecKey(ca.getPublic()));
                try {
                    crl.verify(infosecKey(other.getPublic()));
                    fail(what + ": verified with a wrong key");
                } catch (SignatureException expected) {
                }
            }
        }
    }
}
