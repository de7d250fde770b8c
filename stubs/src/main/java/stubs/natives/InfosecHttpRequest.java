/*
 * Stand-in for the InfosecHttpRequest natives of the SDK's native library libInfosecMSSL.so (an
 * HTTP client over GM TLS, in libcurl's manner): the Java side that its entry points
 * (stubs/src/main/c/InfosecMSSL/InfosecHttpRequest.c) call. GM TLS is not rebuilt: the JDK's
 * HttpURLConnection does the work, over the JDK's standard TLS for https URLs (trusting the PEM
 * certificates of the parameter's caFile, or the JDK's roots without one; presenting the client
 * certificate where one is given) and plain HTTP for http URLs. Error numbers are libcurl's codes.
 */
package stubs.natives;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Stores each context's parameter object in a map, keyed by a number from the same counter that
 * also numbers multipart forms, so setConfigNative must run on a context before any perform call
 * reads that object's URL, timeouts, headers and TLS settings through reflection. Each perform
 * sends one request through HttpURLConnection and copies the body while calling the request
 * object's progressCallback. It reports the outcome by writing errNo, errMsg, responseCode, header
 * and contentType onto the request object, not by the return value alone.
 */
public final class InfosecHttpRequest {

    private static final AtomicLong handles = new AtomicLong();
    /** Context -> the InfosecHttpParam given to setConfigNative. */
    private static final Map<Long, Object> configs = new ConcurrentHashMap<>();
    /** Form -> its parts, each {field, content (byte[]) or file (File), content type, file name}. */
    private static final Map<Long, List<Object[]>> forms = new ConcurrentHashMap<>();

    private InfosecHttpRequest() {
    }

    public static long createContextNative(Object self) {
        return handles.incrementAndGet();
    }

    public static int setConfigNative(Object self, long context, Object param) {
        configs.put(context, param);
        return 0;
    }

    public static int initConnectNative(Object self, long context) {
        return 0;
    }

    public static byte[] performGetNative(Object self, long context, Object info) {
        return perform(self, context, false, 0, null);
    }

    /** POSTs the form of formHandle (multipart), or else the param's postField. */
    public static byte[] performPostNative(Object self, long context, long formHandle, Object info) {
        return perform(self, context, true, formHandle, null);
    }

    /** GETs the param's serverURL into its filePath; 0 on success, else the error number. */
    public static int performDownloadNative(Object self, long context, Object info) {
        File file = new File((String) get(configs.get(context), "filePath"));
        perform(self, context, false, 0, file);
        return (Integer) get(self, "errNo");
    }

    /** Adds a field (a file part when name is given); form 0 starts a new form. */
    public static long formAddBufferNative(Object clazz, long form, String field, byte[] content, String type, String name) {
        return formAdd(form, new Object[]{field, content, type, name});
    }

    public static long formAddFileNative(Object clazz, long form, String field, String path, String contentType) {
        File file = new File(path);
        return formAdd(form, new Object[]{field, file, contentType == null ? "application/octet-stream" : contentType, file.getName()});
    }

    private static long formAdd(long form, Object[] part) {
        long handle = form == 0 ? handles.incrementAndGet() : form;
        forms.computeIfAbsent(handle, h -> new ArrayList<>()).add(part);
        return handle;
    }

    /**
     * Runs the request of the context's param; sets errNo, errMsg, responseCode, header and
     * contentType on the request. Returns the body, or writes it to toFile (an HTTP error is then
     * errNo 22) and returns null.
     */
    private static byte[] perform(Object self, long context, boolean post, long form, File toFile) {
        Object param = configs.get(context);
        set(self, "errNo", 0);
        set(self, "errMsg", null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL((String) get(param, "serverURL")).openConnection();
            if (connection instanceof HttpsURLConnection https) {
                String caFile = (String) get(param, "caFile");
                https.setSSLSocketFactory(sslContext(caFile == null || caFile.isEmpty() ? null : new String[]{caFile}, param).getSocketFactory());
            }
            connection.setConnectTimeout((Integer) get(param, "connectTimeout"));
            connection.setReadTimeout((Integer) get(param, "requestTimeout"));
            connection.setInstanceFollowRedirects((Integer) get(param, "autoRedirectURL") != 0);
            Map<?, ?> headers = (Map<?, ?>) get(param, "headers");
            if (headers != null) headers.forEach((k, v) -> connection.setRequestProperty((String) k, (String) v));
            if (post) send(self, connection, form != 0 ? forms.get(form) : null, (byte[]) get(param, "postField"));
            int code = connection.getResponseCode();
            set(self, "responseCode", code);
            set(self, "contentType", connection.getContentType());
            StringBuilder header = new StringBuilder();
            for (int i = 0; connection.getHeaderField(i) != null; i++) {
                String key = connection.getHeaderFieldKey(i);
                header.append(key == null ? "" : key + ": ").append(connection.getHeaderField(i)).append("\r\n");
            }
            set(self, "header", header.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (toFile == null) return in == null ? new byte[0] : in.readAllBytes();
            if (code >= 400) throw new CurlError(22, "The requested URL returned error: " + code);
            try (InputStream body = in; OutputStream out = new FileOutputStream(toFile)) {
                copy(self, body, out, connection.getContentLengthLong());
            }
        } catch (CurlError e) {
            fail(self, e.code, e.getMessage());
        } catch (FileNotFoundException e) {
            fail(self, toFile != null ? 23 : 26, e.toString());
        } catch (MalformedURLException e) {
            fail(self, 3, e.toString());
        } catch (UnknownHostException e) {
            fail(self, 6, e.toString());
        } catch (ConnectException e) {
            fail(self, 7, e.toString());
        } catch (SocketTimeoutException e) {
            fail(self, 28, e.toString());
        } catch (SSLHandshakeException e) {
            fail(self, 60, e.toString());
        } catch (SSLException | GeneralSecurityException e) {
            fail(self, 35, e.toString());
        } catch (IOException e) {
            fail(self, 56, e.toString());
        }
        return null;
    }

    /** Writes the multipart form of parts, or else body, as the POST body. */
    private static void send(Object self, HttpURLConnection connection, List<Object[]> parts, byte[] body) throws IOException {
        List<Object> pieces = new ArrayList<>();
        if (parts != null) {
            String boundary = UUID.randomUUID().toString();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (Object[] part : parts) {
                pieces.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part[0] + "\""
                        + (part[3] == null ? "" : "; filename=\"" + part[3] + "\"")
                        + (part[2] == null ? "" : "\r\nContent-Type: " + part[2]) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                pieces.add(part[1]);
                pieces.add("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            pieces.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } else {
            pieces.add(body == null ? new byte[0] : body);
        }
        long total = 0;
        for (Object piece : pieces) total += piece instanceof File f ? f.length() : ((byte[]) piece).length;
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(total);
        try (OutputStream out = connection.getOutputStream()) {
            for (Object piece : pieces) {
                try (InputStream in = piece instanceof File f ? new FileInputStream(f) : new ByteArrayInputStream((byte[]) piece)) {
                    copy(self, in, out, total);
                }
            }
        }
    }

    /** Copies in to out, calling the request's progressCallback(total, done so far, share done). */
    private static void copy(Object self, InputStream in, OutputStream out, long total) throws IOException {
        long now = 0;
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            now += n;
            try {
                self.getClass().getMethod("progressCallback", long.class, long.class, float.class)
                        .invoke(self, Math.max(total, 0), now, total > 0 ? (float) now / total : 0f);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void fail(Object self, int code, String message) {
        set(self, "errNo", code);
        set(self, "errMsg", message);
    }

    private static final class CurlError extends IOException {
        final int code;

        CurlError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * A TLS context of the JDK's standard TLS that trusts the PEM certificates of trustPem (the
     * JDK's roots when null) and presents the client certificate that param (InfosecHttpParam or
     * InfosecSocketParam) names: signCert with the PEM key signKey (encrypted with sslPasswd, if it
     * is), or else the signing certificate and key of certAlias in the SDK's store, opened with
     * certPIN.
     */
    static SSLContext sslContext(String[] trustPem, Object param) throws GeneralSecurityException, IOException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (trustPem == null) {
            trust.init((KeyStore) null);
        } else {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null);
            int i = 0;
            for (String pem : trustPem)
                for (Certificate c : certificates(pem)) store.setCertificateEntry("trust" + i++, c);
            trust.init(store);
        }
        String cert = (String) get(param, "signCert"), key = (String) get(param, "signKey"), alias = (String) get(param, "certAlias");
        PrivateKey privateKey = null;
        Certificate[] chain = null;
        if (cert != null && !cert.isEmpty() && key != null && !key.isEmpty()) {
            privateKey = privateKey(key, (String) get(param, "sslPasswd"));
            chain = certificates(cert).toArray(new Certificate[0]);
        } else if (alias != null && !alias.isEmpty()) {
            CertStore.Entry entry = CertStore.open().entry(alias);
            privateKey = entry == null ? null : entry.key("sign", (String) get(param, "certPIN"));
            if (privateKey == null) throw new GeneralSecurityException("client certificate: no key of " + alias + " for that PIN");
            chain = new Certificate[]{entry.cert("sign")};
        }
        KeyManagerFactory keys = null;
        if (privateKey != null) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null);
            store.setKeyEntry("client", privateKey, new char[0], chain);
            keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, new char[0]);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys == null ? null : keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private static List<Certificate> certificates(String pem) throws GeneralSecurityException {
        return new ArrayList<>(CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
                .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
    }

    private static PrivateKey privateKey(String pem, String password) throws IOException, GeneralSecurityException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object key = parser.readObject();
            char[] pass = password == null ? new char[0] : password.toCharArray();
            try {
                if (key instanceof PKCS8EncryptedPrivateKeyInfo encrypted)
                    key = encrypted.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(pass));
                if (key instanceof PEMEncryptedKeyPair encrypted)
                    key = encrypted.decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(pass));
            } catch (Exception e) {
                throw new GeneralSecurityException("client key: " + e.getMessage(), e);
            }
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (key instanceof PEMKeyPair pair) return converter.getPrivateKey(pair.getPrivateKeyInfo());
            if (key instanceof PrivateKeyInfo info) return converter.getPrivateKey(info);
            throw new GeneralSecurityException("client key: no PEM private key");
        }
    }

    /** The value of the field name of object (declared on its class or a superclass). */
    static Object get(Object object, String name) {
        try {
            return field(object, name).get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object object, String name, Object value) {
        try {
            field(object, name).set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object object, String name) throws NoSuchFieldException {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
