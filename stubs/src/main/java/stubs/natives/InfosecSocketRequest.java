/*
 * Stand-in for the InfosecSocketRequest natives of the SDK's native library libInfosecMSSL.so (a
 * client socket over GM TLS): the Java side that its entry points
 * (stubs/src/main/c/InfosecMSSL/InfosecSocketRequest.c) call. GM TLS is not rebuilt: the JDK's
 * standard TLS (SSLSocket) trusting the PEM certificates of the parameter's caFile and presenting
 * the client certificate where one is given, or a plain TCP socket where no trust certificate is
 * given. After every call the request's errNo and errMessage tell the outcome in InfosecSocket's
 * ISECE_* codes.
 */
package stubs.natives;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

public final class InfosecSocketRequest {

    private static final int SUCCESS = 0, INVALID_SOCKET = 32, ERROR_SSL_ROOT = 33,
            ERROR_HANDLE = 34, ERROR_SSL = 35, ZERO_RETURN = 40;

    /** One connection: its TLS context (null for plain TCP), timeouts in ms, and its socket. */
    private static final class Connection {
        SSLContext tls;
        int connectTimeout, responseTimeout;
        Socket socket;
    }

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Connection> connections = new ConcurrentHashMap<>();

    private InfosecSocketRequest() {
    }

    /** Reads the InfosecSocketParam; the handle of the new connection, or 0. */
    public static long initSSLClientNative(Object self, Object param, Object jointer) {
        Connection c = new Connection();
        c.connectTimeout = (Integer) InfosecHttpRequest.get(param, "connectTimeout") * 1000;
        c.responseTimeout = (Integer) InfosecHttpRequest.get(param, "responseTimeout") * 1000;
        String[] caFile = (String[]) InfosecHttpRequest.get(param, "caFile");
        if (caFile != null && Arrays.stream(caFile).anyMatch(s -> s != null && !s.isEmpty())) {
            try {
                c.tls = InfosecHttpRequest.sslContext(caFile, param);
            } catch (Exception e) {
                return result(self, ERROR_SSL_ROOT, e.toString(), 0L);
            }
        }
        long handle = handles.incrementAndGet();
        connections.put(handle, c);
        return result(self, SUCCESS, null, handle);
    }

    /** Connects and, with TLS, completes the handshake; 0 when connected. */
    public static int connectWithIPNative(Object self, long context, String ip, int port) {
        Connection c = connections.get(context);
        if (c == null) return result(self, ERROR_HANDLE, "no such connection", ERROR_HANDLE);
        try {
            Socket socket = new Socket();
            c.socket = socket;
            socket.connect(new InetSocketAddress(ip, port), c.connectTimeout);
            socket.setSoTimeout(c.responseTimeout);
            if (c.tls != null) {
                c.socket = c.tls.getSocketFactory().createSocket(socket, ip, port, true);
                ((SSLSocket) c.socket).startHandshake();
            }
            return result(self, SUCCESS, null, SUCCESS);
        } catch (SSLException e) {
            return result(self, ERROR_SSL, e.toString(), ERROR_SSL);
        } catch (IOException | RuntimeException e) {
            return result(self, INVALID_SOCKET, e.toString(), INVALID_SOCKET);
        }
    }

    /** Up to max bytes, waiting for some; null with ZERO_RETURN at the end of the stream. */
    public static byte[] readSSLDataNative(Object self, long context, long max) {
        Connection c = connections.get(context);
        if (c == null || c.socket == null) return result(self, ERROR_HANDLE, "no such connection", null);
        try {
            byte[] buffer = new byte[(int) Math.min(max, 65536)];
            int n = c.socket.getInputStream().read(buffer);
            if (n < 0) return result(self, ZERO_RETURN, "connection closed", null);
            return result(self, SUCCESS, null, Arrays.copyOf(buffer, n));
        } catch (IOException e) {
            return result(self, e instanceof SSLException ? ERROR_SSL : INVALID_SOCKET, e.toString(), null);
        }
    }

    /** The bytes that can be read without waiting. */
    public static int sslPendingNative(Object self, long context) {
        Connection c = connections.get(context);
        if (c == null || c.socket == null) return result(self, ERROR_HANDLE, "no such connection", 0);
        try {
            return result(self, SUCCESS, null, c.socket.getInputStream().available());
        } catch (IOException e) {
            return result(self, INVALID_SOCKET, e.toString(), 0);
        }
    }

    /** Writes all of data; the count written. */
    public static int writeSSLDataNative(Object self, long context, byte[] data) {
        Connection c = connections.get(context);
        if (c == null || c.socket == null) return result(self, ERROR_HANDLE, "no such connection", -1);
        try {
            c.socket.getOutputStream().write(data);
            c.socket.getOutputStream().flush();
            return result(self, SUCCESS, null, data.length);
        } catch (IOException e) {
            return result(self, e instanceof SSLException ? ERROR_SSL : INVALID_SOCKET, e.toString(), -1);
        }
    }

    public static int releaseSSLNative(Object self, long context) {
        Connection c = connections.remove(context);
        if (c == null) return result(self, ERROR_HANDLE, "no such connection", ERROR_HANDLE);
        try {
            if (c.socket != null) c.socket.close();
            return result(self, SUCCESS, null, SUCCESS);
        } catch (IOException e) {
            return result(self, INVALID_SOCKET, e.toString(), INVALID_SOCKET);
        }
    }

    /** Sets the request's errNo and errMessage, and returns value. */
    private static <T> T result(Object self, int errNo, String message, T value) {
        InfosecHttpRequest.set(self, "errNo", errNo);
        InfosecHttpRequest.set(self, "errMessage", message);
        return value;
    }
}
