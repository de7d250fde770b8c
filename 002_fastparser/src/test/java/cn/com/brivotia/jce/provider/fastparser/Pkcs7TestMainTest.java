/*
 * Runs Pkcs7Test.main with System.out redirected into a buffer, and restores the original stream
 * in finally even if main throws. It then checks the printed text for the signer's digest and
 * digest-encryption OIDs, the signing certificate and public key, an issuer line, and a count of
 * one parsed package.
 */
package cn.com.brivotia.jce.provider.fastparser;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Pkcs7TestMainTest {

    @Test
    public void mainPrintsTheSignerFieldsAndCertificateOfItsSample() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Pkcs7Test.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String text = out.toString();
        assertTrue(text, text.contains("DigestAlgorithm=1.3.14.3.2.26\nDigestEncryptionAlgorithm=1.2.840.113549.1.1.1\n"
                + "Signing Certificate:(") && text.contains("Signing PublicKey: X.509\nPublic Key:")
                && text.contains("Issuer=") && text.contains("parsed 1 PKCS#7 package"));
    }
}
