package cn.com.brivotia.mobile.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cn.com.brivotia.mobile.android.net.Loopback;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GM-TLS library's socket factory (stand-in) trusts exactly the given certificates. */
@RunWith(RobolectricTestRunner.class)
public class TLSAndroidUtilsTest {

    @Test
    public void createSSLSocketFactoryTrustsTheGivenCertificates() throws Exception {
        Loopback site = new Loopback("127.0.0.1");
        String other = Base64.getEncoder().encodeToString(new Loopback("other").cert.getEncoded());
        String trusted = Base64.getEncoder().encodeToString(site.cert.getEncoded());
        try (ServerSocket server = site.context().getServerSocketFactory().createServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = server.accept()) {
                        socket.getOutputStream().write(7);
                    } catch (Exception e) {
                        // the untrusted handshake
                    }
                }
            }).start();

            SSLSocket untrusted = (SSLSocket) TLSAndroidUtils.createSSLSocketFactory("GMTLSV1.1", new String[]{other})
                    .createSocket("127.0.0.1", server.getLocalPort());
            assertThrows(SSLHandshakeException.class, untrusted::startHandshake);
            Socket socket = TLSAndroidUtils.createSSLSocketFactory("GMTLSV1.1", new String[]{other, trusted})
                    .createSocket("127.0.0.1", server.getLocalPort());
            assertEquals(7, socket.getInputStream().read());
        }
    }
}
