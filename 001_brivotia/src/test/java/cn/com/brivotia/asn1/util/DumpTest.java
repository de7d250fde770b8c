/*
 * Writes an RSA-signed certificate with serial 77 to a temporary DER file and runs Dump.main on
 * its path. It then checks that the printout begins with the outer sequence and shows the serial,
 * the subject's CN as a UTF8String, and the SHA256withRSA OID that signer chose.
 */
package cn.com.brivotia.asn1.util;

import static org.junit.Assert.assertTrue;

import cn.com.brivotia.PkiMaker;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

import org.junit.Test;

public class DumpTest {

    @Test
    public void mainPrintsTheAsn1OfADerFile() throws Exception {
        KeyPair kp = PkiMaker.keyPair("RSA");
        File der = File.createTempFile("dump", ".der");
        der.deleteOnExit();
        Files.write(der.toPath(), PkiMaker.cert("CN=Dump Subject", kp.getPublic(), "CN=Dump Issuer", kp.getPrivate(), 77)
                .getEncoded());
        String out = PkiMaker.stdout(() -> Dump.main(new String[] {der.getPath()}));
        assertTrue(out, out.startsWith("DER Sequence") && out.contains("Integer(77)")
                && out.contains("UTF8String(Dump Subject)") && out.contains("1.2.840.113549.1.1.11"));
    }
}
