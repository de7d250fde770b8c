/*
 * Java side of a native two-party SM2 client: it holds the user and PIN that native code reads
 * from its fields, a general-purpose cache, and native methods for creating key shares, building
 * certificate requests, signing, decrypting and importing certificates. A signature takes two
 * steps: signPlainInitNative or signHashInitNative returns a client session and data for the
 * server, and signFinalNative later takes that session with the server's reply. Key shares are
 * named by long labels, and the request info from genSM2P10RequestInfoNative goes to
 * makeSM2P10Native with a signature.
 */
package cn.com.brivotia.mobile.android;

import android.support.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

/**
 * The client half of the collaborative (two-party) SM2 key: key shares held natively under a
 * label or an alias and protected by a PIN, and the client steps of the joint signature,
 * decryption and certificate request. The natives that work for a user read {@link #user} and
 * {@link #PIN}. A small cache carries state between the steps of one operation.
 */
@Keep
public class Jointer {

    @Keep
    private String user;
    @Keep
    private String PIN;

    /**
     * One map per instance, not synchronized; values of any type stay under their string keys as
     * long as the object lives.
     */
    private Map<String, Object> cacheMap = new HashMap<>();

    public void setUser(String user) {
        this.user = user;
    }

    public void setPIN(String PIN) {
        this.PIN = PIN;
    }

    /**
     * Writing to an existing key replaces the earlier value.
     */
    public <T> void writeCacheData(String key, T value) {
        cacheMap.put(key, value);
    }

    /**
     * The cast is unchecked: reading a value as the wrong type fails with ClassCastException where
     * the caller assigns it, and a missing key gives null.
     */
    @SuppressWarnings("unchecked")
    public <T> T readCacheData(String key) {
        return (T) cacheMap.get(key);
    }

    /**
     * @return {label of the new key share, client public key, joint public key when serverPubKey is given}
     */
    @Keep
    public native String[] genHomoP10PubKeyNative(String PIN, String serverPubKey);

    /**
     * The returned long is the kind of label the other natives take as homoKeyLabel.
     */
    @Keep
    public native long createHomoKeyNative(int bits);

    @Keep
    public native boolean deleteHomoKeyNative(long homoKeyLabel);

    /**
     * @return DER CertificationRequestInfo for the subject and the joint public key
     */
    @Keep
    public native byte[] genSM2P10RequestInfoNative(String subjectDN, String publicKey, boolean bUkeyFlag);

    /**
     * Takes the request info returned by genSM2P10RequestInfoNative together with a signature
     * string, and returns the request as a String.
     */
    @Keep
    public native String makeSM2P10Native(byte[] requestInfo, String signature);

    /**
     * @return {session kept on the client, data for the server}
     */
    @Keep
    public native byte[][] signPlainInitNative(long homoKeyLabel, byte[] plain, String publicKey);

    /**
     * @return {session kept on the client, data for the server}
     */
    @Keep
    public native byte[][] signHashInitNative(long homoKeyLabel, byte[] hash);

    /**
     * session is the first element of an init result; serverData is what the server sent back for
     * the second.
     */
    @Keep
    public native String signFinalNative(String alias, String pubKeyLabel, long homoKeyLabel, String PIN, byte[] session,
                                         String serverData, boolean derEncoded);

    @Keep
    public native String doSignForServerNative(String alias, String pubKeyLabel, String PIN, String serverData);

    @Keep
    public native boolean importHomoSignCertNative(String p7b, String alias, String PIN, String pubKeyLabel, String serverPubKey);

    @Keep
    public native boolean importHomoEncCertNative(String alias, String pubKeyLabel, String PIN, String p7EncCert,
                                                  String encPrivateKey, byte[] sessionKey);

    @Keep
    public native byte[] decryptCipherNative(String alias, String pubKeyLabel, String PIN, String serverData, byte[] cipher);

    @Keep
    public native String PKCS7GetC1WithEnvelopeNative(String alias, String envelope);

    @Keep
    public native byte[] PKCS7DecryptWithPINNative(String alias, String PIN, String envelope, String serverData);

    @Keep
    public native byte[] cryptoEncryptWithDekNative(String alias, String PIN, int type, int algCategory, int alg,
                                                    boolean encrypt, String dek, byte[] data);

    @Keep
    public native byte[] cryptoHmacWithDekNative(String alias, String PIN, String alg, String dek, byte[] data);
}
