/*
 * Checks CertificateChainUtil.sortCertificates on a three-level RSA chain made with PkiMaker. A
 * root signs an intermediate, and the intermediate signs a user certificate. Given shuffled, the
 * chain must come back user, intermediate, root. A user certificate signed by the wrong key must
 * make the sort throw with the message "Certificate in chain does not verify".
 */
package cn.com.brivotia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.brivotia.PkiMaker;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CertificateChainUtilTest {

    @Test
    public void sortsAChainUserFirstAndRefusesOneThatDoesNotVerify() throws Exception {
        KeyPair root = PkiMaker.keyPair("RSA");
        KeyPair inter = PkiMaker.keyPair("RSA");
        KeyPair user = PkiMaker.keyPair("RSA");
        X509Certificate rootCert = PkiMaker.cert("CN=Root", root.getPublic(), "CN=Root", root.getPrivate(), 1);
        X509Certificate interCert = PkiMaker.cert("CN=Inter", inter.getPublic(), "CN=Root", root.getPrivate(), 2);
        X509Certificate userCert = PkiMaker.cert("CN=User", user.getPublic(), "CN=Inter", inter.getPrivate(), 3);
        X509Certificate[] chain = {interCert, rootCert, userCert};
        assertArrayEquals(new X509Certificate[] {userCert, interCert, rootCert},
                CertificateChainUtil.sortCertificates(chain));

        // The subject and issuer names still link this certificate to Inter, but it is signed with
        // the user's own private key, so its signature fails against inter's public key.
        X509Certificate forged = PkiMaker.cert("CN=User", user.getPublic(), "CN=Inter", user.getPrivate(), 4);
        try {
            CertificateChainUtil.sortCertificates(new X509Certificate[] {rootCert, forged, interCert});
            fail("a certificate that does not verify");
        } catch (Exception e) {
            assertEquals("Certificate in chain does not verify", e.getMessage());
        }
    }
}
