/*
 * Gathers every setting for one InfosecHttpRequest call: URL, timeouts, redirect and SNI flags,
 * the CA and client certificate files, custom headers, output path, cookie file and debug flags.
 * The request hands the whole object to setConfigNative. @Keep on the class and on its private
 * fields keeps their names through code shrinking, including fields that have no getter. The int
 * flags default to 0, except enableSNI.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import cn.com.brivotia.mobile.android.Jointer;

import java.util.HashMap;

@Keep
public class InfosecHttpParam {
    /**
     * Units are not fixed by this class; 0 is kept when no setter is called.
     */
    @Keep
    private int connectTimeout;
    @Keep
    private int requestTimeout;
    /**
     * Stored as an int flag, not a boolean; 0 unless setAutoRedirectURL is called.
     */
    @Keep
    private int autoRedirectURL;

    /**
     * Raw request body; the array reference is stored as given, so later changes by the caller to
     * the same array are seen here.
     */
    @Keep
    private byte[] postField;

    @Keep
    private String caFile;
    @Keep
    private String serverURL;
    @Keep
    private String filePath;
    //自定义HTTP Header
    @Keep
    private HashMap<String,String> headers;

    /**
     * Starts at 1 and, unlike the other flags, has no setter in this class.
     */
    @Keep
    private int enableSNI = 1;

    /**
     * Separate signing and encryption certificate/key pairs are kept, with sslPasswd alongside;
     * all are plain strings with no checks in this class.
     */
    @Keep
    private String signCert;
    @Keep
    private String signKey;
    @Keep
    private String encCert;
    @Keep
    private String encKey;
    @Keep
    private String sslPasswd;

    @Keep
    private String certAlias;
    /**
     * Stored and returned as given, like certAlias.
     */
    @Keep
    private String certPIN;

    @Keep
    private Jointer jointer;

    @Keep
    private int debug;

    @Keep
    private int verifyPeer;

    @Keep
    private int verifyHost;

    @Keep
    private String userAgent;

    @Keep
    private int authDecompress;

    private int autoResume;

    @Keep
    private String cookieFile;

    public int getAutoResume() {
        return autoResume;
    }

    public void setAutoResume(int autoResume) {
        this.autoResume = autoResume;
    }

    public void setDebug(int debug) {
        this.debug = debug;
    }

    public void setVerifyHost(int verifyHost){this.verifyHost = verifyHost;}

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public int getAutoRedirectURL() {
        return autoRedirectURL;
    }

    public void setAutoRedirectURL(int autoRedirectURL) {
        this.autoRedirectURL = autoRedirectURL;
    }

    public byte[] getPostField() {
        return postField;
    }

    public void setPostField(@NonNull byte[] postField) {
        this.postField = postField;
    }

    public String getCaFile() {
        return caFile;
    }

    public void setCaFile(@NonNull String caFile) {
        this.caFile = caFile;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(@NonNull String serverURL) {
        this.serverURL = serverURL;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(@NonNull String filePath) {
        this.filePath = filePath;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Replaces the whole map by reference, dropping headers added earlier through addHeader; later
     * addHeader calls write into the caller's map.
     */
    public void setHeaders(@NonNull HashMap<String, String> headers) {
        this.headers = headers;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getSignKey() {
        return signKey;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public String getEncCert() {
        return encCert;
    }

    public void setEncCert(String encCert) {
        this.encCert = encCert;
    }

    public String getEncKey() {
        return encKey;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    public String getSslPasswd() {
        return sslPasswd;
    }

    public void setSslPasswd(String sslPasswd) {
        this.sslPasswd = sslPasswd;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    public String getCertPIN() {
        return certPIN;
    }

    public void setCertPIN(String certPIN) {
        this.certPIN = certPIN;
    }
    public Jointer getJointer() {
        return jointer;
    }

    public void setJointer(Jointer jointer) {
        this.jointer = jointer;
    }

    @Keep
    public void addHeader(@NonNull String key, @NonNull String val) {
        if (this.headers == null) {
            this.headers = new HashMap<String, String>();
        }
        this.headers.put(key, val);
    }

    public String getCookieFile() {
        return cookieFile;
    }

    public void setCookieFile(String cookieFile) {
        this.cookieFile = cookieFile;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
