/*
 * Holds the settings handed to InfosecSocketRequest.initSSLClientNative: CA file list, host IP and
 * port, connect and response timeouts, a signing and an encryption certificate/key pair with a
 * password, a certificate alias and PIN, and an SNI name. The object is filled through setters and
 * passed whole to that native call. Every field is marked @Keep, so field names stay intact
 * through code shrinking and code that looks them up by name still finds them.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public class InfosecSocketParam{
    @Keep
    private String[] caFile;
    @Keep
    private String hostIP;
    @Keep
    private int hostPort;
    @Keep
    private int connectTimeout;
    @Keep
    private int responseTimeout;
    /**
     * Starts at 1 rather than the int default of 0, and no method in this class changes it.
     */
    @Keep
    private int verifyRoot=1;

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
    @Keep
    private String certPIN;

    @Keep
    private String SNI;

    /**
     * Leaves every field at null or 0 except verifyRoot; values are filled in afterwards through
     * the setters.
     */
    public InfosecSocketParam(){

    }

    public int getResponseTimeout() {
        return responseTimeout;
    }

    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this object's CA list.
     */
    public String[] getCaFile() {
        return caFile;
    }

    public void setCaFile(@NonNull String[] caFile) {
        this.caFile = caFile;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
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

    public String getHostIP() {
        return hostIP;
    }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
    }

    public int getHostPort() {
        return hostPort;
    }

    public void setHostPort(int hostPort) {
        this.hostPort = hostPort;
    }
}
