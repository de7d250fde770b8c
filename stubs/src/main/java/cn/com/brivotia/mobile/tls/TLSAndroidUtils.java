/*
 * Stand-in for TLSAndroidUtils of the GM-TLS library (GMTLSv1.1 with SM2 certificates), which can't
 * be had here. GM TLS is not rebuilt: the JDK's standard TLS stands in, trusting the given
 * certificates. Its sockets name the GM protocol and cipher suites among their own (as okhttp's
 * GM connection spec asks of them) and, where those are chosen, negotiate the standard ones.
 */
package cn.com.brivotia.mobile.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Stream;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * createSSLSocketFactory decodes each Base64 certificate into an empty in-memory KeyStore under
 * aliases trust0, trust1 and so on, builds a JDK "TLS" SSLContext with no key managers and wraps
 * its factory in GMSocketFactory, which wraps every socket it creates in GMSocket; any
 * certificate, keystore or context failure surfaces as IllegalStateException. GMSocket passes each
 * call to the JDK socket, but its protocol and cipher-suite getters append the GM names through
 * with (duplicates dropped), while its setters strip them through without and keep the socket's
 * current list when nothing else is left, so setEnabledProtocols({"GMTLSv1.1"}) leaves the enabled
 * protocols as they were.
 */
public final class TLSAndroidUtils {

    private TLSAndroidUtils() {
    }

    /** The version of the TLS library: here, the stand-in's. */
    public static String version() {
        return "JDK TLS stand-in 1.0";
    }

    /** The GM protocol and cipher suites the sockets name. */
    private static final String[] PROTOCOLS = {"GMTLSv1.1"};
    private static final String[] SUITES = {"TLS_ECC_WITH_SM4_SM3", "TLS_ECDHE_WITH_SM4_SM3"};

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
            return new GMSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("TLS stand-in: " + e.getMessage(), e);
        }
    }

    /** names and the extra ones. */
    private static String[] with(String[] names, String[] extra) {
        return Stream.concat(Arrays.stream(names), Arrays.stream(extra)).distinct().toArray(String[]::new);
    }

    /** names less the extra ones; otherwise when none is left. */
    private static String[] without(String[] names, String[] extra, String[] otherwise) {
        String[] left = Arrays.stream(names).filter(n -> !Arrays.asList(extra).contains(n)).toArray(String[]::new);
        return left.length == 0 ? otherwise : left;
    }

    private static final class GMSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory tls;

        GMSocketFactory(SSLSocketFactory tls) {
            this.tls = tls;
        }

        @Override public String[] getDefaultCipherSuites() { return with(tls.getDefaultCipherSuites(), SUITES); }
        @Override public String[] getSupportedCipherSuites() { return with(tls.getSupportedCipherSuites(), SUITES); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return new GMSocket((SSLSocket) tls.createSocket(s, host, port, autoClose));
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return new GMSocket((SSLSocket) tls.createSocket(host, port));
        }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return new GMSocket((SSLSocket) tls.createSocket(host, port, local, localPort));
        }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return new GMSocket((SSLSocket) tls.createSocket(host, port));
        }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return new GMSocket((SSLSocket) tls.createSocket(host, port, local, localPort));
        }
    }

    /** A connected socket of the standard TLS that also names the GM protocol and cipher suites. */
    private static final class GMSocket extends SSLSocket {
        private final SSLSocket tls;

        GMSocket(SSLSocket tls) {
            this.tls = tls;
        }

        @Override public String[] getSupportedProtocols() { return with(tls.getSupportedProtocols(), PROTOCOLS); }
        @Override public String[] getEnabledProtocols() { return with(tls.getEnabledProtocols(), PROTOCOLS); }
        @Override public void setEnabledProtocols(String[] p) { tls.setEnabledProtocols(without(p, PROTOCOLS, tls.getEnabledProtocols())); }
        @Override public String[] getSupportedCipherSuites() { return with(tls.getSupportedCipherSuites(), SUITES); }
        @Override public String[] getEnabledCipherSuites() { return with(tls.getEnabledCipherSuites(), SUITES); }
        @Override public void setEnabledCipherSuites(String[] s) { tls.setEnabledCipherSuites(without(s, SUITES, tls.getEnabledCipherSuites())); }
        @Override public SSLSession getSession() { return tls.getSession(); }
        @Override public SSLSession getHandshakeSession() { return tls.getHandshakeSession(); }
        @Override public void addHandshakeCompletedListener(HandshakeCompletedListener l) { tls.addHandshakeCompletedListener(l); }
        @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { tls.removeHandshakeCompletedListener(l); }
        @Override public void startHandshake() throws IOException { tls.startHandshake(); }
        @Override public void setUseClientMode(boolean mode) { tls.setUseClientMode(mode); }
        @Override public boolean getUseClientMode() { return tls.getUseClientMode(); }
        @Override public void setNeedClientAuth(boolean need) { tls.setNeedClientAuth(need); }
        @Override public boolean getNeedClientAuth() { return tls.getNeedClientAuth(); }
        @Override public void setWantClientAuth(boolean want) { tls.setWantClientAuth(want); }
        @Override public boolean getWantClientAuth() { return tls.getWantClientAuth(); }
        @Override public void setEnableSessionCreation(boolean flag) { tls.setEnableSessionCreation(flag); }
        @Override public boolean getEnableSessionCreation() { return tls.getEnableSessionCreation(); }
        @Override public SSLParameters getSSLParameters() { return tls.getSSLParameters(); }
        @Override public void setSSLParameters(SSLParameters params) { tls.setSSLParameters(params); }
        @Override public String getApplicationProtocol() { return tls.getApplicationProtocol(); }
        @Override public String getHandshakeApplicationProtocol() { return tls.getHandshakeApplicationProtocol(); }
        @Override public InputStream getInputStream() throws IOException { return tls.getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return tls.getOutputStream(); }
        @Override public void close() throws IOException { tls.close(); }
        @Override public boolean isClosed() { return tls.isClosed(); }
        @Override public boolean isConnected() { return tls.isConnected(); }
        @Override public boolean isInputShutdown() { return tls.isInputShutdown(); }
        @Override public boolean isOutputShutdown() { return tls.isOutputShutdown(); }
        @Override public void shutdownInput() throws IOException { tls.shutdownInput(); }
        @Override public void shutdownOutput() throws IOException { tls.shutdownOutput(); }
        @Override public InetAddress getInetAddress() { return tls.getInetAddress(); }
        @Override public InetAddress getLocalAddress() { return tls.getLocalAddress(); }
        @Override public int getPort() { return tls.getPort(); }
        @Override public int getLocalPort() { return tls.getLocalPort(); }
        @Override public SocketAddress getRemoteSocketAddress() { return tls.getRemoteSocketAddress(); }
        @Override public SocketAddress getLocalSocketAddress() { return tls.getLocalSocketAddress(); }
        @Override public void setSoTimeout(int timeout) throws SocketException { tls.setSoTimeout(timeout); }
        @Override public int getSoTimeout() throws SocketException { return tls.getSoTimeout(); }
        @Override public void setTcpNoDelay(boolean on) throws SocketException { tls.setTcpNoDelay(on); }
        @Override public boolean getTcpNoDelay() throws SocketException { return tls.getTcpNoDelay(); }
        @Override public String toString() { return "GM" + tls; }
    }
}
