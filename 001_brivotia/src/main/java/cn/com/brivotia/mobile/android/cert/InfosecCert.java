/*
 * Wraps native certificate routines behind a Java API keyed by alias. It covers PKCS#10 request
 * creation, importing single or dual (sign and encrypt) certificates, listing, reading, checking
 * and clearing stored certificates. Most public methods check their arguments, if at all, and then
 * forward to a private native method. getCert and getCerts turn the base64 strings that native
 * code returns into X509Certificate objects through the platform X.509 CertificateFactory. The
 * class holds no fields, so state lives only behind the native calls, and failures reach the
 * caller as null or false, usually with a debug log.
 */
package cn.com.brivotia.mobile.android.cert;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.xlog.XLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 证书
 *
 */
@Keep
public class InfosecCert {


    /**
     * 创建p10证书
     * @param DN 证书主题
     * @param PIN PIN码
     * @param sigAlgorithm 签名算法(必须是以RSA或SM2结尾)
     * @param keyLength 密钥长度(根据签名算法配套长度 SM2 - 256; RSA 1024,2048)
     * @return p10的base64编码
     */
    public String[] createP10DoubleCert(@NonNull String DN, @NonNull String PIN, @NonNull String sigAlgorithm, int keyLength){

        // An empty DN, PIN or algorithm, or a zero key length, stops the call before native code
        // runs, and the caller gets null rather than an empty array.
        if (TextUtils.isEmpty(DN) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(sigAlgorithm) || keyLength==0) {
            XLog.d("createP10: 参数为空，无法创建P10");
            return null;
        }
        // Algorithm names ending in RSA pass only with 1024 or 2048, so an RSA name with 512 logs
        // and returns null.
        if (sigAlgorithm.endsWith("RSA") & (1024 != keyLength) & (2048 != keyLength)){
            XLog.d("createP10: 算法与密钥长度不符");
            return null;
        }
        // Names ending in SM2 need exactly 256. A name ending in neither suffix skips both checks
        // and reaches native code with any nonzero length.
        if (sigAlgorithm.endsWith("SM2") & (256 != keyLength)){
            XLog.d("createP10: 算法与密钥长度不符");
            return null;
        }
        // The trailing false is passed as the native bUkeyFlag, and the returned array comes
        // straight from native code unchanged.
        return createP10DoubleNative(DN, PIN, sigAlgorithm, keyLength, false);
    }

    /**
     * 将base64编码的证书导入
     * @param base64cert base64的证书
     * @param alias 别名
     * @return true：成功；false：失败
     */
    public boolean importCert(@NonNull String base64cert, @NonNull String alias){
        // No argument check happens here, so empty strings go to native code as given.
        return importCertNative(base64cert, alias);
    }


    /**
     * 导入双证书
     * @param signCert base64编码的签名证书
     * @param encCert base64编码的加密证书
     * @param encodedPriKey base64编码的加密私钥
     * @param encodedSecretKey base64编码的会话密钥
     * @param alias 别名
     * @param PIN PIN码
     * @return true：表示成功
     */
    public boolean importDoubleCert(@NonNull String signCert, @NonNull String encCert,
                                    @NonNull String encodedPriKey, @NonNull String encodedSecretKey,
                                    @NonNull String alias, @NonNull String PIN){

        return importDoubleCertNative(signCert, encCert, encodedPriKey, encodedSecretKey, alias, PIN);
    }

    /**
     * 获取证书。
     * @return X509Certificate
     */
    public X509Certificate getCert(@NonNull String alias){
        // Type 0 is passed to the native lookup, and only the first returned string is used; any
        // further entries are ignored.
        String[] certs = getCertNative(alias,0);
        if (certs != null && certs.length > 0) {
            String b64cert = certs[0];
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // Base64.DEFAULT accepts line-wrapped input, and DER bytes that do not parse raise
                // CertificateException, which is caught below so the method falls through to null.
                return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(b64cert, Base64.DEFAULT)));
            } catch (CertificateException e) {
                e.printStackTrace();
                XLog.d("getCert: 序列化证书失败"+e);
            }
        }
        return null;
    }

    /**
     * 获取所有证书
     * @return X509Certificate[]
     */
    public X509Certificate[] getCerts(){
        String[] certs = getCertsNative();
        X509Certificate[] x509Certificates;
        if (certs != null && certs.length > 0) {
            x509Certificates = new X509Certificate[certs.length];
            // The try block surrounds the whole loop, so a single unparsable entry makes the
            // method return null instead of a partly filled array.
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < certs.length; i++) {
                    String b64cert = certs[i];
                    x509Certificates[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(b64cert, Base64.DEFAULT)));
                }
                return x509Certificates;
            } catch (CertificateException e) {
                e.printStackTrace();
                XLog.d("getCerts: 序列化证书失败");
            }
        } else {
            // A null or empty native result ends here with null, the same value returned when
            // parsing fails.
            XLog.d("getCerts: 本地证书获取失败");
        }
        return null;
    }

    /**
     * 获取本地存储证书的别名数组
     */
    public String[] getAlias(){
        return getAliasNative();
    }

    /**
     * 获取指定别名key的公钥
     * @param alias 证书别名
     * @return 公钥的base64
     */
    public String getPublicKey(@NonNull String alias){
        // An empty alias returns null without any native call. The existence check runs before the
        // key lookup, so a missing alias also yields null.
        if (TextUtils.isEmpty(alias)) return null;
        if (!checkCertExist(alias)) return null;
        return getPublicKeyNative(alias);
    }

    /**
     * 检测证书是否存在
     * @param alias 证书别名
     * @return true：存在
     */
    public boolean checkCertExist(@NonNull String alias){
        // An empty alias returns false directly, and getPublicKey relies on that result.
        if (TextUtils.isEmpty(alias)) return false;
        return checkCertExistNative(alias);
    }

    /**
     * 获取证书的信息
     * @param field 字段
     * @return 指定字段信息
     */
    public String getCertInfo(@NonNull String alias, int field){
        // The meaning of field is decided by native code, and the value is passed through
        // unchanged without any check.
        return getCertInfoNative(alias,field);
    }

    /**
     * Pure pass-through with no validation, unlike createP10DoubleCert, so every argument reaches
     * native code as given.
     */
    public String[] genP10PubKey(String PIN, int keyLen, int keyType, String sessionId, String serverPublicKey)
    {
        return genP10PubKeyNative(PIN, keyLen, keyType, sessionId, serverPublicKey);
    }

    /**
     * 清空本地证书。
     */
    public boolean clearData(@NonNull String alias){
        return clearDataNative(alias);
    }

    @Keep
    private native boolean importCertNative(String base64cert, String alias);

    @Keep
    private native boolean importPfxCertNative(String pfxBase64, String PIN, String alias);

    @Keep
    private native String[] createP10DoubleNative(String DN, String PIN, String sigAlgorithm, int keyLength, boolean bUkeyFlag);

    @Keep
    private native boolean importDoubleCertNative(String signCert, String encCert, String encodedPriKey, String encodedSecretKey, String alias, String PIN);

    @Keep
    private native String[] getCertNative(String alias, int type);

    @Keep
    private native String[] getCertsNative();

    @Keep
    private native String[] getAliasNative();

    @Keep
    private native String getPublicKeyNative(String alias);

    @Keep
    private native byte[] exportPFXNative(String alias, String PIN);

    @Keep
    private native boolean checkCertExistNative(String alias);

    @Keep
    private native boolean clearDataNative(String alias);

    @Keep
    private native byte[] getP10RequestPublicKeyNative(String alias);

    @Keep
    private native String[] genP10PubKeyNative(String PIN, int keyLen, int keyType, String sessionId, String serverPublicKey);

    /**
     * Public native methods can be called directly, bypassing the Java-side checks used by the
     * wrappers above.
     */
    @Keep
    public native String getEncryptCertNative(String alias);

    @Keep
    public native byte[] getPublicKeyWithCertNative(String alias);

    @Keep
    public native boolean deleteCertNative(String alias);

    @Keep
    public native String createP10Native(String DN, String PIN, String sigAlgorithm, int keyLength, boolean bUkeyFlag);

    @Keep
    private native byte[] hashNative(String PIN, byte[] data);

    @Keep
    private native byte[] hmacNative(byte[] key, String type, byte[] data);

    @Keep
    public native boolean changePINNative(String alias, String oldPin, String newPin);

    @Keep
    public native int checkPINNative(String alias, String PIN);

    @Keep
    public native String getCertInfoNative(String alias, int field);

    @Keep
    private native byte[] symmEncryptNative(byte[] PIN, byte[] algorithm, int iv, int keylen, int data, boolean mode, byte[] data1);

    @Keep
    public native byte[] certEncryptDataNative(String alias, byte[] plainByte);

    @Keep
    public native byte[] certDecryptCipherNative(String alias, String PIN, byte[] cipherByte, boolean bUkeyFlag);

    @Keep
    public native byte[] sm2EncryptDataNative(byte[] publicKey, byte[] plainByte);

}
