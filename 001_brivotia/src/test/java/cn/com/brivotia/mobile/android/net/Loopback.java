package cn.com.brivotia.mobile.android.net;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test helper: a self-signed EC certificate for 127.0.0.1 (bcpkix), and loopback servers. */
public final class Loopback {

    public final X509Certificate cert;
    public final String certPem;
    public final String keyPem;
    private final KeyPair keys;

    public Loopback(String commonName) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A 256-bit EC key, signed below with SHA256withECDSA.
        generator.initialize(256);
        keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + commonName);
        long now = System.currentTimeMillis();
        // The serial is the creation time in milliseconds, and issuer and subject are the same
        // name, so the certificate signs itself. It is valid from one minute before creation to
        // one hour after.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + 3_600_000), name, keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        certPem = pem("CERTIFICATE", cert.getEncoded());
        keyPem = pem("PRIVATE KEY", keys.getPrivate().getEncoded());
    }

    public static String pem(String type, byte[] der) {
        // MIME Base64 with 64-character lines separated by "\n", between BEGIN and END lines,
        // ending with a newline.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** A TLS context presenting this certificate and trusting the given ones (for client certificates). */
    public SSLContext context(X509Certificate... trusted) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty in-memory store.
        store.load(null);
        // The entry and the key manager both use an empty password; they must match, or init fails
        // to recover the key.
        store.setKeyEntry("key", keys.getPrivate(), new char[0], new Certificate[]{cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null);
        // Each certificate is filed under its subject name, so two trusted certificates with the
        // same subject leave only the last one.
        for (X509Certificate t : trusted) trust.setCertificateEntry(t.getSubjectX500Principal().getName(), t);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // With no trusted certificates, null makes the context use the platform's default trust
        // managers.
        context.init(keyManagers.getKeyManagers(), trusted.length == 0 ? null : trustManagers.getTrustManagers(), null);
        return context;
    }

    /** Starts an HTTP server (tls null) or an HTTPS server that asks for a client certificate. */
    public static HttpServer serve(SSLContext tls, HttpHandler handler) throws Exception {
        // Port 0 on the loopback address picks a free port, read back through getAddress.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        HttpServer server = tls == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        if (tls != null) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls) {
                @Override
                public void configure(HttpsParameters params) {
                    // Want, not need: a client without a certificate still completes the
                    // handshake.
                    params.setWantClientAuth(true);
                }
            });
        }
        server.createContext("/", handler);
        server.start();
        return server;
    }
}
