/*
 * Tests the SDK's TLS socket against a loopback echo server built from a certificate made in the
 * test. Before each test the SDK is initialized and a TLS server socket is opened on a free
 * loopback port with a backlog of one. A single thread accepts one connection, reads one line,
 * writes the echo and closes the socket. After each test the server socket is closed, which also
 * ends an accept that never got a client.
 */
package cn.com.brivotia.mobile.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.SdkTestBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** InfosecSocket against a loopback TLS echo server with a certificate of the test's own. */
public class InfosecSocketTest extends SdkTestBase {

    private Loopback site;
    private ServerSocket echo;

    /** Answers one line with "echo:" + the line and closes. */
    @Before
    public void startEcho() throws Exception {
        assertEquals("000000", initSdk().getResultID());
        site = new Loopback("127.0.0.1");
        // Port 0 takes a free port, which the tests read with getLocalPort.
        echo = site.context().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = echo.accept()) {
                // A failed handshake, as in the untrusted test, throws here and is swallowed by
                // the catch below.
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                socket.getOutputStream().write(("echo:" + line + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // the client went away (untrusted certificate)
            }
        }).start();
    }

    @After
    public void stopEcho() throws Exception {
        echo.close();
    }

    @Test
    public void connectWriteReadToEndAndClose() throws Exception {
        InfosecSocket socket = new InfosecSocket();
        socket.setTrustCert(site.certPem);
        // Connects with a 5000 ms timeout; connect reports the outcome as a boolean.
        assertTrue(socket.connect("127.0.0.1", echo.getLocalPort(), 5000));

        socket.getOutputStream().write("hi\n".getBytes(StandardCharsets.UTF_8));
        // readAllBytes returns only because the server closes the socket after its one reply.
        assertEquals("echo:hi\n", new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        socket.close();
        // the released handle is gone: no streams over it, and a second close releases nothing
        assertFalse(socket.isConnected());
        assertThrows(IllegalStateException.class, socket::getInputStream);
        socket.close();
    }

    @Test
    public void untrustedServerCertificateFailsToConnect() throws Exception {
        InfosecSocket socket = new InfosecSocket();
        // A certificate that did not sign the server's makes connect return false, not throw, and
        // leaves the socket unconnected.
        socket.setTrustCert(new Loopback("other").certPem);
        assertFalse(socket.connect("127.0.0.1", echo.getLocalPort(), 5000));
        assertFalse(socket.isConnected());
    }
}
