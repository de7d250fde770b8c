/*
 * Tests the SDK's HTTPS connection class against a loopback HTTPS server. Before each test a new
 * site certificate and client certificate are made, and startHttps serves with the site
 * certificate while trusting the given client certificate. The server asks for a client
 * certificate but does not require one, so a request without one is still answered with "none" as
 * the peer. open builds the URL with InfosecURLStreamHandler, so openConnection returns
 * InfosecHttpsURLConnection. Each test sets the server certificate to trust before it makes its
 * request. The SDK-store test stops the server and starts it again with a different trusted
 * certificate, and stopHttps then stops the replacement.
 */
package cn.com.brivotia.mobile.android.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.managers.CertManager;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.crypto.Keys;
import stubs.server.CertPaths;

/** InfosecHttpsURLConnection against a loopback HTTPS server with a certificate of the test's own. */
public class InfosecHttpsURLConnectionTest extends SdkTestBase {

    private static final byte[] BINARY = {0, (byte) 0x80, (byte) 0xFF, 'a'};
    private Loopback site;
    private Loopback client;
    private HttpServer https;

    /**
     * GET answers BINARY; POST answers "body|client certificate|X-Test" with 201. Started in each
     * test, where the TLS provider of the sandbox (Conscrypt) is in place.
     */
    @Before
    public void startHttps() throws Exception {
        site = new Loopback("127.0.0.1");
        client = new Loopback("client");
        startHttps(client.cert);
    }

    /**
     * The handler echoes what the client sent, so each test can check its request from the reply.
     */
    private void startHttps(X509Certificate trusted) throws Exception {
        https = Loopback.serve(site.context(trusted), exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String peer;
            try {
                // The peer's name is read from the TLS session; a client that sent no certificate
                // throws, and that is reported as "none".
                peer = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
            } catch (SSLPeerUnverifiedException e) {
                peer = "none";
            }
            String test = exchange.getRequestHeaders().getFirst("X-Test");
            boolean get = exchange.getRequestMethod().equals("GET");
            byte[] reply = get ? BINARY : (body + "|" + peer + "|" + test).getBytes(StandardCharsets.UTF_8);
            // String.valueOf turns a missing header into the text "null" rather than failing.
            exchange.getResponseHeaders().add("X-Echo", String.valueOf(test));
            exchange.getResponseHeaders().add("X-Since", String.valueOf(exchange.getRequestHeaders().getFirst("If-Modified-Since")));
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // GET answers 200 and POST 201, so the code shows which branch served the request.
            exchange.sendResponseHeaders(get ? 200 : 201, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
    }

    @After
    public void stopHttps() {
        https.stop(0);
    }

    private InfosecHttpsURLConnection open() throws Exception {
        // Passing InfosecURLStreamHandler makes openConnection return the SDK class rather than
        // the platform's.
        URL url = new URL(null, "https://127.0.0.1:" + https.getAddress().getPort() + "/x", new InfosecURLStreamHandler());
        return (InfosecHttpsURLConnection) url.openConnection();
    }

    @Test
    public void getSendsHeadersAndReadsCodeHeadersAndBinaryBody() throws Exception {
        InfosecHttpsURLConnection connection = open();
        // A property that was never set reads as null.
        assertNull(connection.getRequestProperty("X-Test"));
        connection.setTrustCert(site.certPem);
        connection.setRequestProperty("X-Test", "abc");
        // Milliseconds; it is sent as an HTTP date in If-Modified-Since, which the server echoes
        // in X-Since.
        connection.setIfModifiedSince(1_700_000_000_000L);

        // BINARY holds a zero byte, high bytes and a letter, so a body decoded as text would not
        // compare equal.
        assertArrayEquals(BINARY, connection.getInputStream().readAllBytes());
        assertEquals(200, connection.getResponseCode());
        assertEquals("abc", connection.getHeaderField("X-Echo"));
        assertEquals("Tue, 14 Nov 2023 22:13:20 GMT", connection.getHeaderField("X-Since"));
        // the header lines by index, up to the null after the last
        List<String> keys = new ArrayList<>();
        for (int i = 0; connection.getHeaderField(i) != null; i++) {
            keys.add(connection.getHeaderFieldKey(i));
        }
        // By index the key keeps the server's casing "X-echo", while the lookup by name above
        // matched "X-Echo" regardless of case.
        assertTrue(keys.toString(), keys.contains("X-echo"));
        // The index after the last header also has a null key.
        assertNull(connection.getHeaderFieldKey(keys.size()));
        assertEquals("application/octet-stream", connection.getContentType());
    }

    @Test
    public void postSendsBodyWithClientCertificate() throws Exception {
        InfosecHttpsURLConnection connection = open();
        connection.setTrustCert(site.certPem);
        // Client certificate and key given as PEM; the other three arguments are null.
        connection.setClientCert(client.certPem, client.keyPem, null, null, null);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Test", "t");
        connection.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));

        // "CN=client" in the reply shows the server received the client certificate.
        assertEquals("hello|CN=client|t", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(201, connection.getResponseCode());
    }

    @Test
    public void postWithClientCertificateOfTheSdkStore() throws Exception {
        set("A05", "SHA256withRSA");
        set("A06", "1024");
        // Initializes with settings A05 and A06 set just above, before carol's certificate is
        // requested.
        assertEquals("000000", initSdk().getResultID());
        CertManager certManager = new CertManager(context);
        assertEquals("000000", certManager.requestCert("carol", "1234").getResultID());
        stopHttps();
        // The new server trusts a certificate the stub CA issues for the public key in carol's
        // stored certificate.
        startHttps(server.area(CertPaths.class).ca().certificate(Keys.certificate(certManager.getCert("carol")).getPublicKey()));
        InfosecHttpsURLConnection connection = open();
        connection.setTrustCert(site.certPem);
        // The client certificate comes from the SDK's store, chosen by user name and unlocked with
        // the PIN.
        connection.setClientCert("carol", "1234");
        connection.setRequestMethod("POST");
        connection.getOutputStream().write("hi".getBytes(StandardCharsets.UTF_8));

        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The subject holds more after "carol@", so only that part is checked.
        assertTrue(reply, reply.startsWith("hi|") && reply.contains("CN=carol@"));
    }

    @Test
    public void untrustedServerCertificateFailsWithErrorStream() throws Exception {
        InfosecHttpsURLConnection connection = open();
        // The trust is set to the client's certificate, which did not sign the site's, so the
        // handshake must fail.
        connection.setTrustCert(client.certPem);

        // The failure does not throw: the input stream is empty, and the error stream holds the
        // code before a colon.
        assertEquals(-1, connection.getInputStream().read());
        String error = new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("60", error.substring(0, error.indexOf(':')));
    }
}
