/*
 * Stand-in for TLSAndroidUtils of the GM-TLS library (GMTLSv1.1 with SM2 certificates), which can't
 * be had here. GM TLS is not rebuilt: the JDK's standard TLS stands in, trusting the given
 * certificates.
 */
package cn.com.brivotia.mobile.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class TLSAndroidUtils {

    private TLSAndroidUtils() {
    }

    /** The version of the TLS library: here, the stand-in's. */
    public static String version() {
        return "JDK TLS stand-in 1.0";
    }

    /**
     * A socket factory of the JDK's standard TLS that trusts exactly the given certificates (Base64
     * DER; SM2 ones are read through Bouncy Castle). The protocol name is taken and not used.
     */
    public static SSLSocketFactory createSSLSocketFactory(String protocol, String[] trustCerts) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null);
            for (int i = 0; i < trustCerts.length; i++) {
                byte[] der = Base64.getDecoder().decode(trustCerts[i]);
                trustStore.setCertificateEntry("trust" + i, factory.generateCertificate(new ByteArrayInputStream(der)));
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("TLS stand-in: " + e.getMessage(), e);
        }
    }
}
