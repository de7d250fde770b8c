/*
 * keyPair, signer and cert chain together: signer picks the signature algorithm from the private
 * key's type. cert issues a certificate valid from a day ago to a day ahead, then has the JDK
 * reparse it. stdout swaps System.out for a buffer while a body runs. BC is one provider object
 * that is passed by reference, not registered.
 */
package cn.com.brivotia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys, certificates and captured output for the tests, made with bcprov/bcpkix-jdk18on. */
public final class PkiMaker {
    public static final Provider BC = new BouncyCastleProvider();
    public static final long DAY = 86400000L;

    /** An RSA 1024 key pair, or an SM2 (sm2p256v1) one for "SM2". */
    public static KeyPair keyPair(String alg) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("SM2".equals(alg) ? "EC" : alg, BC);
        if ("SM2".equals(alg)) {
            g.initialize(new ECGenParameterSpec("sm2p256v1"));
        } else {
            // Any other name is used as given and sized 1024, which suits RSA.
            g.initialize(1024);
        }
        return g.generateKeyPair();
    }

    public static ContentSigner signer(PrivateKey key) throws Exception {
        // Every key that isn't RSA, such as one from keyPair("SM2"), signs with SM3withSM2.
        String alg = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2";
        return new JcaContentSignerBuilder(alg).setProvider(BC).build(key);
    }

    public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, long serial)
            throws Exception {
        // Valid for one day either side of now, so small clock differences don't put the
        // certificate out of date.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + DAY),
                new X500Name(subject), key);
        // basicConstraints is critical and marks a CA only when the subject and issuer strings are
        // equal, as for a self-issued root.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(subject.equals(issuer)));
        // Reparsing the DER gives tests the JDK's X509Certificate instead of Bouncy Castle's
        // holder.
        return cert(b.build(signer(signer)).getEncoded());
    }

    /** The JDK's own X.509 certificate of the encoding. */
    public static X509Certificate cert(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    public interface Body {
        void run() throws Exception;
    }

    /** Runs body with System.out captured and returns what it printed. */
    public static String stdout(Body body) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush pushes each println through to the buffer.
        System.setOut(new PrintStream(out, true));
        try {
            body.run();
        } finally {
            // Restored in finally, so a failing body doesn't leave System.out pointing at the
            // buffer.
            System.setOut(old);
        }
        // Decoded with the platform charset.
        return out.toString();
    }
}
