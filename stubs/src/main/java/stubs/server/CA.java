/*
 * Stand-in for the certificate authority behind the server: part of the stand-in server
 * (StubServer). Two CA keys are made when the server starts, SM2 and RSA (2048); a certificate for
 * an SM2 key is signed SM3withSM2 by the SM2 CA, one for an RSA key SHA256withRSA by the RSA CA,
 * valid from an hour ago for a year, with a random serial number.
 */
package stubs.server;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import stubs.crypto.Keys;
import stubs.crypto.SM2;

public final class CA {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyPair sm2 = Keys.generate("SM2", 256);
    private final KeyPair rsa = Keys.generate("RSA", 2048);
    private final X509Certificate sm2Cert = issue(new X500Name("CN=Stubs SM2 CA,O=Stubs,C=CN"), sm2.getPublic(), true);
    private final X509Certificate rsaCert = issue(new X500Name("CN=Stubs RSA CA,O=Stubs,C=CN"), rsa.getPublic(), true);

    /** The CA certificate that signs certificates for keys of this kind. */
    public X509Certificate certificate(PublicKey key) {
        return "RSA".equals(Keys.algorithm(key)) ? rsaCert : sm2Cert;
    }

    /**
     * A certificate for the subject and public key of a P10 (Base64 DER).
     *
     * @throws StubServer.Refusal RS0059 when it is no P10 or its signature doesn't verify
     */
    public X509Certificate issue(String p10) {
        try {
            PKCS10CertificationRequest r = new PKCS10CertificationRequest(Base64.getDecoder().decode(p10));
            if (r.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(SM2.BC).build(r.getSubjectPublicKeyInfo()))) {
                return issue(r.getSubject(), Keys.publicKey(r.getSubjectPublicKeyInfo().getEncoded()), false);
            }
        } catch (Exception e) {
            // refused below
        }
        throw new StubServer.Refusal("RS0059", "参数无效: p10");
    }

    /** A certificate for the subject and public key. */
    public X509Certificate issue(X500Name subject, PublicKey key) {
        return issue(subject, key, false);
    }

    /** A p7b (Base64 DER PKCS#7 certs-only) of the certificate and the CA certificate. */
    public String p7b(X509Certificate cert) {
        return Keys.p7b(cert, certificate(cert.getPublicKey()));
    }

    private X509Certificate issue(X500Name subject, PublicKey key, boolean ca) {
        boolean rsaKey = "RSA".equals(Keys.algorithm(key));
        X500Name issuer = ca ? subject : X500Name.getInstance((rsaKey ? rsaCert : sm2Cert).getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        try {
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, RANDOM).setBit(62),
                    new Date(now - 3600_000L), new Date(now + 365L * 24 * 3600_000L), subject, key);
            if (ca) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            return Keys.certificate(b.build(new JcaContentSignerBuilder(rsaKey ? "SHA256withRSA" : "SM3withSM2")
                    .setProvider(SM2.BC).build((rsaKey ? rsa : sm2).getPrivate())).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
