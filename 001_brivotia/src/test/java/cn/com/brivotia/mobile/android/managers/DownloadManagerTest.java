/*
 * Checks DownloadManager's synchronous and callback downloads against a loopback JDK HttpServer.
 * The server answers every path with the same 20,000-byte body and records the request URI. Each
 * test runs between startHttp, which initializes the SDK and starts the plain HTTP server, and
 * stopHttp, which stops it. The HTTPS test swaps IMSSdk.networkInterface for default network
 * instances built from trust certificate text, then restores the JVM-wide hostname verifier in its
 * finally block.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.IMSDefaultNetworkImpl;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.net.Loopback;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.crypto.Keys;
import stubs.server.CertPaths;
import okhttp3.internal.tls.OkHostnameVerifier;

/** Downloads through the SDK's network interface from a loopback HTTP server of the test's own. */
public class DownloadManagerTest extends SdkTestBase {

    private static final byte[] CONTENT = new byte[20_000];
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    private static volatile String requested;
    private static final HttpHandler SERVE = exchange -> {
        requested = exchange.getRequestURI().toString();
        // The length is sent before the body, so the async progress can reach 20000/20000.
        exchange.sendResponseHeaders(200, CONTENT.length);
        exchange.getResponseBody().write(CONTENT);
        exchange.close();
    };
    private HttpServer http;

    @Before
    public void startHttp() throws Exception {
        assertEquals("000000", initSdk().getResultID());
        // One nonzero byte, so a file of only zeros cannot pass the comparison by chance.
        CONTENT[1] = (byte) 0xFF;
        http = Loopback.serve(null, SERVE);
    }

    @After
    public void stopHttp() {
        http.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/files/a.bin";
    }

    @Test
    public void syncDownloadWritesTheFile() throws Exception {
        File file = new File(context.getCacheDir(), "sync.bin");
        Result result = new DownloadManager().download(url(), file.getPath());

        assertEquals("000000", result.getResultID());
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    /** The GM branch of the default network (an SM2 first trust certificate) over the GM-TLS stand-in. */
    @Test
    public void syncDownloadOverHttpsWithAnSm2TrustCertificate() throws Exception {
        // Android's default hostname verifier, which the SDK's verifier asks (the JDK's refuses every name)
        HostnameVerifier jdkVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        Loopback site = new Loopback("127.0.0.1");
        HttpServer https = Loopback.serve(site.context(), SERVE);
        // An SM2 CA certificate first in the trust text selects the GM branch; appending the
        // site's own certificate lets the handshake succeed.
        String sm2Ca = Loopback.pem("CERTIFICATE", server.area(CertPaths.class).ca().certificate(Keys.generate("SM2", 256).getPublic()).getEncoded());
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/a.bin";
        File file = new File(context.getCacheDir(), "gm.bin");
        try {
            IMSSdk.networkInterface = new IMSDefaultNetworkImpl(context, host(), sm2Ca + site.certPem);
            assertEquals("000000", new DownloadManager().download(url, file.getPath()).getResultID());
            assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));

            // With only the SM2 certificate the site is not trusted, and the download gives
            // IE1015.
            IMSSdk.networkInterface = new IMSDefaultNetworkImpl(context, host(), sm2Ca);
            assertEquals("IE1015", new DownloadManager().download(url, file.getPath()).getResultID());
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(jdkVerifier);
            https.stop(0);
        }
    }

    @Test
    public void asyncDownloadReportsStartProgressAndFile() throws Exception {
        List<Object> events = new ArrayList<>();
        // a query pair whose text is in the path too: only the query's value is encoded
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/files/v=1/2?v=1/2";
        // The file goes to dl/async.bin under the cache directory; callbacks arrive on another
        // thread, so the test idles until the last event is a File or a failure.
        new DownloadManager().download(url, "async.bin", new File(context.getCacheDir(), "dl"),
                new NetworkInterface.NetworkDownloadCallback() {
                    public void onStart() { events.add("start"); }
                    public void onProgress(int progress, int max) {
                        // Progress must never exceed max, and every step is recorded as
                        // progress/max for the final check.
                        assertTrue(progress + "/" + max, progress <= max);
                        events.add(progress + "/" + max);
                    }
                    public void onSucceed(File result) { events.add(result); }
                    public void onFailed(String errorMsg) { events.add("failed " + errorMsg); }
                });
        idleUntil(() -> events.get(events.size() - 1) instanceof File || events.get(events.size() - 1).toString().startsWith("failed"));

        assertEquals("/files/v=1/2?v=1%2F2", requested);
        assertEquals("start", events.get(0));
        assertTrue(events.contains(CONTENT.length + "/" + CONTENT.length));
        assertArrayEquals(CONTENT, Files.readAllBytes(((File) events.get(events.size() - 1)).toPath()));
    }
}
