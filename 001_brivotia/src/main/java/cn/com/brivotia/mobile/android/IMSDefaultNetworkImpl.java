/*
 * Implements the SDK's HTTP layer on one shared OkHttpClient whose TLS setup the constructor picks
 * from the PEM text passed as sslCACert. Empty text gives a default client. Otherwise filterCerts
 * splits out the certificate bodies, and the first certificate's signature algorithm chooses
 * between a TLSAndroidUtils socket factory and a KeyStore built from the given certificates plus
 * the Android CA store. Callback-style GET and POST go through doRequest, which runs the call on
 * OkHttp's threads and posts the outcome to the main looper through mainHandler. The blocking GET,
 * POST and path-based download submit work to the cached thread pool and wait on the Future.
 * getExactHost picks the scheme from sslCACert, and uploads and callback downloads are handed to
 * async tasks along with sslCACert.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.net.FileDownloadAsyncTask;
import cn.com.brivotia.mobile.android.net.FileUploadAsyncTask;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.xlog.XLog;
import cn.com.brivotia.mobile.tls.SSL_PROTOCOL;
import cn.com.brivotia.mobile.tls.TLSAndroidUtils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * default network interface impl
 */
public class IMSDefaultNetworkImpl extends NetworkInterface {
    // host address
    private String HOST;
    /**
     * PEM text holding one or more certificates. Empty or null means plain http and a default
     * OkHttpClient. It is also passed on to the upload and download tasks.
     */
    private String sslCACert;

    /**
     * Built once in the constructor and shared by every request method. It is never null after
     * construction, because every failure path falls back to new OkHttpClient().
     */
    private OkHttpClient okHttpClient;
    /**
     * Cached pool that runs the blocking request variants, so the calling thread only waits on a
     * Future and does no network I/O itself.
     */
    private ExecutorService executors;
    /**
     * Bound to the main looper of the given context, so doRequest always delivers its callbacks on
     * the UI thread.
     */
    final Handler mainHandler;

    /**
     * The context supplies only the main looper for mainHandler. host is stored without a scheme,
     * and sslCACert decides both the client's TLS setup and whether http or https is used.
     */
    public IMSDefaultNetworkImpl(Context context, String host, String sslCACert) {
        this.HOST = host;
        this.sslCACert = sslCACert;
        TLSAndroidUtils.version();
        executors = Executors.newCachedThreadPool();
        mainHandler = new Handler(context.getMainLooper());
        try {
            if (TextUtils.isEmpty(sslCACert)) {
                //behave like okHttpDefault
                okHttpClient = new OkHttpClient();
            } else {
                // filterCerts keeps only the Base64 bodies between BEGIN and END markers. If the
                // text holds no complete block, the array is empty and trustCerts[0] throws, which
                // lands in the catch below and yields the default client.
                String[] trustCerts = filterCerts(sslCACert);
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // Only the first certificate decides which branch is taken; all the certificates
                // still go into the trust material of either factory.
                ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(trustCerts[0], Base64.NO_WRAP));
                X509Certificate certificate = (X509Certificate) factory.generateCertificate(inputStream);
                if (certificate != null) {
                    String sigAlg = certificate.getSigAlgOID();
                    // SM2 signature OID selects the GM TLS stack
                    if (TextUtils.equals(sigAlg, "1.2.156.10197.1.501")) {
                        // Read, connect and write timeouts all come from
                        // IMSSdk.timeoutMillSeconds, while the default-client branches keep
                        // OkHttp's own timeouts.
                        okHttpClient = new OkHttpClient.Builder()
                                .sslSocketFactory(createGMSSLSocketFactory(trustCerts), new MyX509TrustManager(trustCerts))
                                .connectionSpecs(getConnectionSpecs(SSL_PROTOCOL.GM))
                                .hostnameVerifier(new MyHostNameVerifier())
                                .readTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .connectTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .writeTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .build();
                    } else {
                        // Same builder as above, but with the KeyStore-based socket factory from
                        // createGJSSLSocketFactory and the plain MODERN_TLS spec.
                        okHttpClient = new OkHttpClient.Builder()
                                .sslSocketFactory(createGJSSLSocketFactory(trustCerts), new MyX509TrustManager(trustCerts))
                                .connectionSpecs(getConnectionSpecs(SSL_PROTOCOL.GJ))
                                .hostnameVerifier(new MyHostNameVerifier())
                                .readTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .connectTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .writeTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .build();
                    }
                } else {
                    // Taken only if the factory returned null; the client then behaves as if
                    // sslCACert were empty, although getExactHost still uses https.
                    okHttpClient = new OkHttpClient();
                }
            }
        } catch (Exception e) {
            //behave like okHttpDefault
            okHttpClient = new OkHttpClient();
            // Any failure while parsing a certificate or building a factory ends here, including
            // exceptions rethrown by sneakyThrow. The object stays usable but without the custom
            // trust setup.
            e.printStackTrace();
        }
    }

    /**
     * Enqueues the request asynchronously and reports exactly one of onSucceed or onFailed on the
     * main thread. urlSuffix is used only in log lines. start is captured before enqueue, so the
     * logged time includes queueing and connection setup.
     */
    private void doRequest(final NetworkCallback<JSONObject> callback, final String urlSuffix, Request request) {
        final long start = System.currentTimeMillis();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // The IOException is translated by parseError inside the posted Runnable, so
                // failures reach the callback on the main thread just like successes.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (IMSSdk.enableLogRequestTime) {
                            long timeConsuming = System.currentTimeMillis() - start;
                            XLog.d("接口 " + urlSuffix + " 请求时间: " + timeConsuming + "ms");
                        }
                        XLog.d("接口 " + urlSuffix + " 请求失败" + e);
                        parseError(e, callback, urlSuffix);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (IMSSdk.enableLogRequestTime) {
                    long timeConsuming = System.currentTimeMillis() - start;
                    XLog.d("接口 " + urlSuffix + " 请求时间: " + timeConsuming + "ms");
                }
                // The body is read here on the OkHttp callback thread because string() does
                // blocking I/O and consumes the body; only the resulting String crosses to the
                // main thread.
                final String s = response.body().string();
                if (IMSSdk.enableDebugLog) XLog.d("接口 " + urlSuffix + " 响应数据: " + s);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-2xx status still delivers the body text through onFailed. A 2xx
                        // body that is not a JSON object, such as an empty string or a JSON array,
                        // goes to onFailed as a parse error.
                        if (response.isSuccessful()) {
                            try {
                                callback.onSucceed(new JSONObject(s));
                            } catch (JSONException e) {
                                callback.onFailed("Json解析异常: " + s);
                                XLog.d("接口 " + urlSuffix + " Json解析异常: " + s);
                            }
                        } else {
                            callback.onFailed("网络请求失败: " + s);
                            XLog.d("接口 " + urlSuffix + " 网络请求失败: " + s);
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies each map entry into a url-encoded form body in the map's iteration order; an empty
     * map yields an empty form body.
     */
    private FormBody getRequestBody(Map<String, String> params) {
        FormBody.Builder requestBody = new FormBody.Builder();
        Set<Map.Entry<String, String>> entries = params.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            String value = entry.getValue();
            requestBody.add(key, value);
        }
        return requestBody.build();
    }

    /**
     * 解析异常
     */
    final void parseError(@NonNull IOException error, NetworkCallback<JSONObject> callback, String urlSuffix) {
        // The first matching instanceof wins, so order matters. SocketTimeoutException and
        // ConnectTimeoutException both extend InterruptedIOException, so they must be tested
        // before that branch or timeouts would be reported as IO interruption.
        String errorMsg;
        if (error instanceof ConnectTimeoutException) {
            errorMsg = "连接服务器超时";
        } else if (error instanceof SocketTimeoutException) {
            errorMsg = "请求超时";
        } else if (error instanceof UnknownHostException) {
            errorMsg = "域名解析异常";
        } else if (error instanceof SSLHandshakeException) {
            errorMsg = "SSL握手异常";
        } else if (error instanceof InterruptedIOException) {
            errorMsg = "IO中断异常";
        } else if (error instanceof EOFException) {
            errorMsg = "流结束异常";
        } else if (error instanceof UnsupportedEncodingException) {
            errorMsg = "编码异常";
        } else if (error instanceof ProtocolException) {
            errorMsg = "协议异常";
        } else if (!TextUtils.isEmpty(error.getMessage())) {
            errorMsg = "网络请求失败，原因: " + error.getMessage();
        } else {
            errorMsg = "网络请求失败";
        }
        XLog.d("接口 " + urlSuffix + " 请求失败 callback = " + errorMsg);
        callback.onFailed(errorMsg);
    }


    /**
     * The returned list holds a single spec and no CLEARTEXT entry, so a client built with it can
     * only make TLS connections. This matches getExactHost choosing https whenever sslCACert is
     * set.
     */
    private ArrayList<ConnectionSpec> getConnectionSpecs(SSL_PROTOCOL protocol) {
        ArrayList<ConnectionSpec> connectionSpecs = new ArrayList<>();
        switch (protocol) {
            case GJ:
                connectionSpecs.add(ConnectionSpec.MODERN_TLS);
                break;
            case GM:
                // Starts from MODERN_TLS and replaces its protocol versions and cipher suites with
                // the names given here.
                ConnectionSpec gm = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions("GMTLSv1.1")
                        .cipherSuites("TLS_ECC_WITH_SM4_SM3", "TLS_ECDHE_WITH_SM4_SM3")
                        .build();
                connectionSpecs.add(gm);
                break;
            // Reached for any other enum constant; the exception propagates to the constructor's
            // catch, which falls back to the default client.
            default:
                throw new IllegalArgumentException("protocol not supported " + protocol);
        }
        return connectionSpecs;
    }

    /**
     * Builds a trust store holding every certificate from trustCerts, under the aliases CACert0,
     * CACert1 and so on, plus every entry of the Android system CA store. That store initialises
     * the SSLContext's trust managers.
     */
    private SSLSocketFactory createGJSSLSocketFactory(String[] trustCerts) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty store; without it, setCertificateEntry throws
            // KeyStoreException.
            trustStore.load(null);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < trustCerts.length; i++) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(trustCerts[i], Base64.NO_WRAP));
                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
                trustStore.setCertificateEntry("CACert" + i, certificate);
            }
            // The system CA entries are copied under their own aliases after the given
            // certificates, so chains ending at either set are in the trust store.
            KeyStore androidCAKeyStore = KeyStore.getInstance("AndroidCAStore");
            androidCAKeyStore.load(null);
            Enumeration<String> aliases = androidCAKeyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = androidCAKeyStore.getCertificate(alias);
                trustStore.setCertificateEntry(alias, cert);
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(trustStore);
            // No key managers are supplied, so the client presents no certificate of its own
            // during the handshake.
            sslContext.init(new KeyManager[0], trustManagerFactory.getTrustManagers(), SecureRandom.getInstance("SHA1PRNG"));
            return sslContext.getSocketFactory();
        } catch (Throwable e) {
            // Any failure, checked or not, is rethrown unchanged and reaches the constructor's
            // catch.
            throw sneakyThrow(e);
        }
    }

    /**
     * 原样抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown as is, without
        // wrapping and without a throws clause. The declared RuntimeException return only lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    private SSLSocketFactory createGMSSLSocketFactory(String[] trustCerts) {
        // Delegates entirely to TLSAndroidUtils, passing the protocol name and the Base64
        // certificate bodies from filterCerts.
        return TLSAndroidUtils.createSSLSocketFactory("GMTLSV1.1", trustCerts);
    }

    /**
     * 获取SSL信任证书
     *
     * @return SSL信任证书
     */
    @Override
    public String getSSLTrustCert() {
        return sslCACert;
    }

    @Override
    public String getExactHost() {
        String s = TextUtils.isEmpty(sslCACert) ? "http" : "https";
        return s.concat("://").concat(HOST);
    }

    /**
     * 重写doHTTPGet
     *
     * @param urlSuffix  请求url
     * @param params     请求参数
     * @param callback   请求回调
     */
    @Override
    protected void doHTTPGet(final String urlSuffix, final Map<String, String> params, final NetworkCallback<JSONObject> callback) {
        // '?' is appended even for an empty map, and the query keeps the encoder's trailing '&'.
        // For example, suffix /a with {x=1} gives host/a?x=1&, and with {} it gives host/a?. Here
        // the full URL serves as the log label.
        String exactUrl = getExactHost().concat(urlSuffix).concat("?").concat(encodeParametersForGet(params));
        Request.Builder requestBuilder = new Request.Builder();
        Request request = requestBuilder.url(exactUrl).get().build();
        doRequest(callback, exactUrl, request);
    }

    /**
     * 重写doHTTPPost
     *
     * @param urlSuffix  请求url
     * @param params     请求参数
     * @param callback   请求回调
     */
    @Override
    protected void doHTTPPost(String urlSuffix, Map<String, String> params, NetworkCallback<JSONObject> callback) {
        // The form body comes from getRequestBody, not from encodeParametersForPost.
        String exactUrl = getExactHost().concat(urlSuffix);
        FormBody formBody = getRequestBody(params);
        Request.Builder requestBuilder = new Request.Builder();
        Request request = requestBuilder.url(exactUrl).post(formBody).build();
        doRequest(callback, urlSuffix, request);
    }

    @Override
    protected JSONObject doHTTPGet(final String urlSuffix, final Map<String, String> params) throws InterruptedException, ExecutionException {
        // Runs the call synchronously on the cached pool and blocks the caller in result.get(). An
        // IOException or JSONException inside call() surfaces as ExecutionException, while a
        // non-2xx status returns null instead of throwing.
        Future<JSONObject> result = executors.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                long start = System.currentTimeMillis();
                String exactUrl = getExactHost().concat(urlSuffix).concat("?").concat(encodeParametersForGet(params));
                Request.Builder requestBuilder = new Request.Builder();
                Request request = requestBuilder.url(exactUrl).get().build();
                Response response = okHttpClient.newCall(request).execute();
                if (IMSSdk.enableLogRequestTime) {
                    long timeConsuming = System.currentTimeMillis() - start;
                    XLog.d("接口 " + urlSuffix + " 请求时间: " + timeConsuming + "ms");
                }
                String s = response.body().string();
                if (IMSSdk.enableDebugLog) XLog.d("接口 " + urlSuffix + " 响应数据: " + s);
                if (response.isSuccessful()) {
                    return new JSONObject(s);
                } else {
                    XLog.d("接口 " + urlSuffix + " doHTTPGet 网络请求失败");
                }
                return null;
            }
        });
        return result.get();
    }

    @Override
    protected JSONObject doHTTPPost(final String urlSuffix, final Map<String, String> params) {
        // Same flow as the blocking GET, except that exceptions and interruption are logged and
        // turned into null. A null result therefore covers errors and non-2xx responses alike.
        Future<JSONObject> result = executors.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                long start = System.currentTimeMillis();
                String exactUrl = getExactHost().concat(urlSuffix);
                FormBody formBody = getRequestBody(params);
                Request.Builder requestBuilder = new Request.Builder();
                Request request = requestBuilder.url(exactUrl).post(formBody).build();
                Response response = okHttpClient.newCall(request).execute();
                if (IMSSdk.enableLogRequestTime) {
                    long timeConsuming = System.currentTimeMillis() - start;
                    XLog.d("接口 " + urlSuffix + " 请求时间: " + timeConsuming + "ms");
                }
                String s = response.body().string();
                if (IMSSdk.enableDebugLog) XLog.d("接口 " + urlSuffix + " 响应数据: " + s);
                if (response.isSuccessful()) {
                    return new JSONObject(s);
                } else {
                    XLog.d("接口 " + urlSuffix + " doHTTPPost 网络请求失败");
                }
                return null;
            }
        });
        try {
            return result.get();
        } catch (ExecutionException | InterruptedException e) {
            XLog.d("接口 " + urlSuffix + " 网络请求失败", e);
        }
        return null;
    }

    /**
     * 文件下载
     *
     * @param urlSuffix            请求url
     * @param key                  key
     * @param destFileParentDir    目标文件夹
     * @param downloadFileCallback 下载进度回调
     */
    @Override
    protected void doDownload(String urlSuffix, String key, File destFileParentDir, NetworkDownloadCallback downloadFileCallback) {
        // The three execute arguments are urlSuffix, key and sslCACert; this client and its thread
        // pool take no part.
        new FileDownloadAsyncTask(destFileParentDir, downloadFileCallback).execute(urlSuffix, key, sslCACert);
    }


    @Override
    protected boolean doDownload(final String urlSuffix, final String destFilePath) throws InterruptedException, ExecutionException {
        // urlSuffix must be a complete URL here, because it is used as is without getExactHost.
        Future<File> future = executors.submit(new Callable<File>() {
            @Override
            public File call() throws IOException {
                Request request = new Request.Builder().url(urlSuffix).build();
                Response response = okHttpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    File file = new File(destFilePath);
                    // Creates the file only if it is missing. The FileOutputStream below truncates
                    // an existing file, so old content does not survive a successful response.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    InputStream inputStream = response.body().byteStream();
                    FileOutputStream fileOutputStream = new FileOutputStream(destFilePath);
                    byte[] temps = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, and the > 0 test stops on that as well.
                    while ((len = inputStream.read(temps)) > 0) {
                        fileOutputStream.write(temps, 0 , len);
                    }
                    //关闭文件流
                    inputStream.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    return file;
                } else {
                    // A non-2xx status makes future.get() throw an ExecutionException that wraps
                    // this exception.
                    throw new IllegalStateException("服务器返回错误的响应码:" + response);
                }
            }
        });
        File file = future.get();
        // true only when at least one byte was written; an empty 2xx body gives false.
        return file.length() > 0;
    }

    /**
     * 文件上传
     *
     * @param urlSuffix          请求url
     * @param key                key
     * @param file               文件
     * @param params             请求参数
     * @param uploadFileCallback 文件上传进度回调
     */
    @Override
    protected void doUpload(String urlSuffix, String key, File file, Map<String, String> params, NetworkUploadCallback uploadFileCallback) {
        // The three execute arguments are urlSuffix, key and sslCACert; this client is not used.
        new FileUploadAsyncTask(file, params, uploadFileCallback).execute(urlSuffix, key, sslCACert);
    }

    /**
     * POST请求参数编码
     *
     * @param params
     * @param paramsEncoding
     * @return
     */
    @Override
    protected byte[] encodeParametersForPost(Map<String, String> params, String paramsEncoding) {
        // Emits key=value& for every entry, encoding both key and value with paramsEncoding. A
        // null or empty value gives key= with nothing after it, and the trailing '&' is kept. For
        // example, {a=1, b=null} becomes a=1&b=& in map iteration order.
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                String value = entry.getValue();
                if (!TextUtils.isEmpty(value))
                    encodedParams.append(URLEncoder.encode(value, paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            // An unknown charset name is rethrown unchecked, with the name in the message.
            throw new RuntimeException("不支持的编码格式: " + paramsEncoding, uee);
        }
    }

    /**
     * GET请求参数编码
     *
     * @param params 参数键值对集合
     * @return
     */
    @Override
    protected String encodeParametersForGet(Map<String, String> params) {
        // Same format as the POST encoder, but it uses the one-argument URLEncoder.encode, which
        // relies on the platform default charset. Spaces become '+', so {q=a b} gives q=a+b&.
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encodedParams.append(URLEncoder.encode(entry.getKey()));
            encodedParams.append('=');
            String value = entry.getValue();
            if (!TextUtils.isEmpty(value))
                encodedParams.append(URLEncoder.encode(value));
            encodedParams.append('&');
        }
        return encodedParams.toString();
    }

    private static final class MyX509TrustManager implements X509TrustManager {
        /**
         * Base64 certificate bodies as returned by filterCerts; the array reference is stored
         * without copying.
         */
        private String[] trustCerts;

        public MyX509TrustManager(String[] trustCerts) {
            this.trustCerts = trustCerts;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Re-decodes every Base64 body on each call using the INFOSEC provider. If that
            // provider is absent or a body fails to parse, the exception is printed and null is
            // returned instead of an array.
            try {
                X509Certificate[] trustCAs = new X509Certificate[trustCerts.length];
                for (int i = 0; i < trustCerts.length; i++) {
                    CertificateFactory factory = CertificateFactory.getInstance("X.509", "INFOSEC");
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(trustCerts[i], Base64.NO_WRAP));
                    X509Certificate certificate = (X509Certificate) factory.generateCertificate(inputStream);
                    trustCAs[i] = certificate;
                }
                return trustCAs;
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private static final class MyHostNameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Delegates each check to the platform default verifier from HttpsURLConnection, which
            // is looked up at verify time.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    public String[] filterCerts(String strCert) {

        // Scans the text line by line: lines between a BEGIN CERTIFICATE marker and the next END
        // marker are trimmed and joined into one Base64 string per certificate, and text outside
        // markers is ignored.
        String[] lineCert = strCert.split("\n");
        List<String> listCert = new ArrayList<>();
        StringBuilder curCert = new StringBuilder();
        boolean beginFlag = false;
        for (String line : lineCert) {
            // startsWith lets marker lines with trailing text, such as a '\r' from CRLF input,
            // still match, and trim() removes '\r' from the body lines.
            if (line.startsWith("-----BEGIN CERTIFICATE-----")) {
                beginFlag = true;
                continue;
            }
            if (line.startsWith("-----END CERTIFICATE-----")) {
                beginFlag = false;
                listCert.add(curCert.toString());
                curCert = new StringBuilder();
                continue;
            }
            if (beginFlag) {
                curCert.append(line.trim());
            }
        }
        // A BEGIN block with no matching END is dropped, and text with no complete block gives an
        // empty array.
        return listCert.toArray(new String[0]);
    }
}
