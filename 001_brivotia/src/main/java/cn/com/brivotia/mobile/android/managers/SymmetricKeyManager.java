/*
 * Obtains data-encryption keys (DEKs) and their IDs from the server, and encrypts, decrypts or
 * computes an HMAC with a DEK once the user's PIN is verified. Each server exchange has three
 * steps: an IMSSymmKeyAction Begin call builds the request body, NetworkInterface posts it to a
 * path under IMSSdk.APP_NAME, and the matching Final call turns the reply into a Result. Each
 * crypto method checks its arguments and verifies the PIN through a new CertManager. It then uses
 * the cached DEK for the dekID or fetches it through getSymmKey, and puts the NO_WRAP Base64
 * output in the Result description. Every public operation comes as a pair, a listener form and a
 * blocking form, with the same steps.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSSymmKeyAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 用于保护对称密钥和用对称密钥执行加解密运算能力相关的对外接口（API）。
 */
@Keep
public class SymmetricKeyManager {

    /**
     * Created once in the constructor and shared by every call; it builds request bodies, parses
     * replies, is asked for cached DEKs and performs the HMAC and cipher work.
     */
    private IMSSymmKeyAction imsSymmKeyAction;

    /**
     * Used only to build a new CertManager for each PIN check.
     */
    private Context mContext;

    // 支持的HMAC哈希算法
    private String[] hmacHashAlgs= { "SM3", "MD5", "SHA1", "SHA256", "SHA512" };

    /**
     * The same context feeds the helper and every later CertManager; no network or key work
     * happens here.
     */
    public SymmetricKeyManager(Context context) {
        imsSymmKeyAction = new IMSSymmKeyAction(context);
        mContext = context;
    }

    /**
     * 用DEK密钥计算消息的Hmac
     * @param message 待Hmac数据
     * @return 计算完成的Hmac结果  计算失败无数据返回（null或者长度为0）
     */
    private byte[] doHmacData(@NonNull String userName, @NonNull String PIN, @NonNull String hashAlg, String dek, byte[] message) {
        // Pass-through to the helper; callers treat a null or empty array as failure and replace
        // the Result with IE1061.
        return imsSymmKeyAction.hmac(userName, PIN, hashAlg, dek, message);
    }

    /**
     * 用DEK密钥加解密数据
     * @param mode 加解密模式
     * @param paddingMode 填充模式
     * @param flag true为加密，false为解密
     * @param data 待加解密数据
     * @return 计算完成的加解密结果  计算失败无数据返回（null或者长度为0）
     */
    private byte[] doCryptoData(@NonNull String userName, @NonNull String PIN, int mode, int paddingMode, boolean flag, String dek, byte[] data) {
        // flag sets the direction: the encrypt methods pass true and the decrypt methods false;
        // public callers have already limited mode to 1–2 and padding to 0–1.
        return imsSymmKeyAction.crypto(userName, PIN, mode, paddingMode, flag, dek, data);
    }

    /**
     * 用DEKID获取服务器保护的DEK密钥
     * @param dekID DEK密钥ID
     */
    private Result getSymmKey(@NonNull String userName, @NonNull String clientID, @NonNull String dekID) {
        // Blocking fetch of a DEK by ID. If getDEKBegin yields no body, the helper's latest Result
        // is returned as is. Otherwise the /secret/getSecret reply goes to getDEKFinal. When that
        // Result's ID is 000000, callers use its description as the DEK.
        try {
            Map body = imsSymmKeyAction.getDEKBegin(userName, clientID, dekID);
            if (body == null)
                return imsSymmKeyAction.getLatestResult();
            JSONObject postValue = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/secret/getSecret", body);
            return imsSymmKeyAction.getDEKFinal(userName, clientID, dekID, postValue);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the helper or the post becomes an IE1015 Result, so callers get a
            // Result instead of a throw.
            return new Result("IE1015", e);
        }
    }

    /**
     * 从服务器获取DEK密钥。
     *
     * @param userName 用户名
     * @param clientID 客户端ID
     * @param resultListener 获取DEK密钥(服务器保护DEK密钥)结果的解析监听器
     */
    public void genSymmKey(@NonNull String userName, @NonNull String clientID, @NonNull final Result.ResultListener resultListener) {
        // A null body means the request could not be built; the helper's latest Result goes
        // straight to the listener, and no network call is made.
        Map body = imsSymmKeyAction.genDEKBegin(userName, clientID);
        if (body == null) {
            Result result = imsSymmKeyAction.getLatestResult();
            resultListener.handleResult(result);
            return;
        }
        // The listener gets a Result on each path: the Begin failure, genDEKFinal after a reply,
        // or IE1059 after a network failure.
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/secret/updateId", body, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject callbackData) {
                // The raw reply passes through decodeFilter from the callback base class before
                // genDEKFinal parses it, whereas the blocking form hands the httpPost return value
                // on directly.
                JSONObject postValue = super.decodeFilter(callbackData);
                Result result = imsSymmKeyAction.genDEKFinal(userName, clientID, postValue);
                resultListener.handleResult(result);
            }

            @Override
            public void onFailed(@NonNull String errorMsg) {
                // The listener is told first, with IE1059 and the error text; the same text then
                // goes to the SDK logger at SEVERE and to XLog.
                Result result = new Result("IE1059", errorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "生成DEK失败:" + errorMsg);
                XLog.d("生成DEK失败:" + errorMsg);
            }
        });
    }

    /**
     * Blocking form of the call above: same Begin, post to /secret/updateId and Final, with
     * exceptions turned into IE1015 as in getSymmKey.
     */
    public Result genSymmKey(@NonNull String userName, @NonNull String clientID) {
        try {
            Map body = imsSymmKeyAction.genDEKBegin(userName, clientID);
            if (body == null)
                return imsSymmKeyAction.getLatestResult();
            JSONObject postValue = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/secret/updateId", body);
            return imsSymmKeyAction.genDEKFinal(userName, clientID, postValue);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 从服务器获取DEK密钥ID。
     *
     * @param userName 用户名
     * @param clientID 客户端ID
     * @param resultListener 获取DEK密钥ID请求结果的解析监听器
     */
    public void getDEKID(@NonNull String userName, @NonNull String clientID, @NonNull final Result.ResultListener resultListener) {
        // Same three-step pattern as genSymmKey, posted to /secret/getRecentId; getDEKIDFinal
        // builds the Result for the listener.
        Map body = imsSymmKeyAction.getDEKIDBegin(userName, clientID);
        if (body == null) {
            Result result = imsSymmKeyAction.getLatestResult();
            resultListener.handleResult(result);
            return;
        }
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/secret/getRecentId", body, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject callbackData) {
                // The reply is filtered through decodeFilter before getDEKIDFinal reads it, as in
                // genSymmKey.
                JSONObject postValue = super.decodeFilter(callbackData);
                Result result = imsSymmKeyAction.getDEKIDFinal(userName, clientID, postValue);
                resultListener.handleResult(result);
            }

            @Override
            public void onFailed(@NonNull String errorMsg) {
                // Network failure here is reported as IE1060 rather than genSymmKey's IE1059, then
                // logged to both loggers.
                Result result = new Result("IE1060", errorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "获取DEKID失败:" + errorMsg);
                XLog.d("获取DEKID失败:" + errorMsg);
            }
        });
    }

    /**
     * Blocking form of getDEKID; a null body returns the helper's latest Result and any exception
     * becomes IE1015.
     */
    public Result getDEKID(@NonNull String userName, @NonNull String clientID) {
        try {
            Map body = imsSymmKeyAction.getDEKIDBegin(userName, clientID);
            if (body == null)
                return imsSymmKeyAction.getLatestResult();
            JSONObject postValue = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/secret/getRecentId", body);
            return imsSymmKeyAction.getDEKIDFinal(userName, clientID, postValue);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 用对称密钥加密数据。
     *
     * @param userName 用户名
     * @param PIN 用户为证书指定的PIN
     * @param clientID 客户端ID
     * @param dekID DEK密钥ID，由SDK从IMS服务器获得。
     * @param mode 加解密模式
     * @param padding 填充模式
     * @param plainBytes 待加密数据
     * @param resultListener 加密结果的解析监听器
     */
    public void encryptData(@NonNull String userName, @NonNull String PIN, @NonNull String clientID, @NonNull String dekID,
                            int mode, int padding, byte[] plainBytes, final Result.ResultListener resultListener) {
        // All four strings must be non-empty, mode 1 or 2, padding 0 or 1, and the data at least
        // one byte. For example, mode 3 or an empty array sends IE1013 to the listener, and no PIN
        // check or key work follows.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(clientID)
                || TextUtils.isEmpty(dekID) || !(1 == mode || 2 == mode) || !(0 == padding || 1 == padding)
                || null == plainBytes || plainBytes.length <= 0) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // The cache is read before PIN verification starts, so the callback uses the value seen at
        // call time; decryptData and hmacData read it only after the PIN check passes.
        final String cachedDEK = imsSymmKeyAction.getCachedDEK(dekID);
        CertManager cm = new CertManager(mContext);
        // Only a result ID of 000000 counts as a passed PIN check; any other verify Result reaches
        // the listener unchanged.
        cm.verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result verifyResult) {
                if (TextUtils.equals("000000", verifyResult.getResultID())) {
                    if (TextUtils.isEmpty(cachedDEK)) {
                        // On a cache miss the DEK is fetched with a blocking server call inside
                        // this callback; a failed fetch goes to the listener as returned by
                        // getSymmKey.
                        Result result = getSymmKey(userName, clientID, dekID);
                        if (TextUtils.equals("000000", result.getResultID())) {
                            // The fetched Result's description holds the DEK on the way in and is
                            // overwritten with the Base64 ciphertext, keeping its success ID. With
                            // NO_WRAP, a 16-byte ciphertext becomes 24 characters with no line
                            // break.
                            byte[] ret = doCryptoData(userName, PIN, mode, padding, true, result.getResultDesc(), plainBytes);
                            if (null != ret && ret.length > 0)
                                result.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                            else
                                result = new Result("IE1061");
                        }
                        resultListener.handleResult(result);
                    } else {
                        // On a cache hit the PIN-check Result carries the output, so success
                        // returns ID 000000 with the ciphertext as its description.
                        byte[] ret = doCryptoData(userName, PIN, mode, padding, true, cachedDEK, plainBytes);
                        if (null != ret && ret.length > 0)
                            verifyResult.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                        else
                            verifyResult = new Result("IE1061");
                        resultListener.handleResult(verifyResult);
                    }
                } else {
                    resultListener.handleResult(verifyResult);
                }
            }
        });
    }

    /**
     * Same checks, cache read and branches as the listener form, but verifyPIN returns its Result
     * directly, and each branch returns instead of calling a listener.
     */
    public Result encryptData(@NonNull String userName, @NonNull String PIN, @NonNull String clientID, @NonNull String dekID, int mode, int padding, byte[] plainBytes) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(clientID)
                || TextUtils.isEmpty(dekID) || !(1 == mode || 2 == mode) || !(0 == padding || 1 == padding)
                || null == plainBytes || plainBytes.length <= 0)
            return new Result("IE1013");
        // Read before the PIN check, matching the listener form of encryptData.
        final String cachedDEK = imsSymmKeyAction.getCachedDEK(dekID);
        CertManager cm = new CertManager(mContext);
        Result verifyResult = cm.verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", verifyResult.getResultID())) {
            if (TextUtils.isEmpty(cachedDEK)) {
                // A failed fetch is returned unchanged, so the caller sees getSymmKey's own ID,
                // such as IE1015.
                Result result = getSymmKey(userName, clientID, dekID);
                if (TextUtils.equals("000000", result.getResultID())) {
                    byte[] ret = doCryptoData(userName, PIN, mode, padding, true, result.getResultDesc(), plainBytes);
                    if (null != ret && ret.length > 0)
                        result.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                    else
                        result = new Result("IE1061");
                }
                return result;
            } else {
                // The PIN-check Result is reused to carry the Base64 ciphertext, or replaced by
                // IE1061 on empty output.
                byte[] ret = doCryptoData(userName, PIN, mode, padding, true, cachedDEK, plainBytes);
                if (null != ret && ret.length > 0)
                    verifyResult.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                else
                    verifyResult = new Result("IE1061");
                return verifyResult;
            }
        } else {
            return verifyResult;
        }
    }

    /**
     * 用对称密钥解密数据
     *
     * @param userName 用户名
     * @param PIN 用户为证书指定的PIN
     * @param clientID 客户端ID
     * @param dekID DEK密钥ID，由SDK从IMS服务器获得。
     * @param mode 加解密模式
     * @param padding 填充模式
     * @param cipherBytes 待解密数据
     * @param resultListener 解密结果的解析监听器
     */
    public void decryptData(@NonNull String userName, @NonNull String PIN, @NonNull String clientID, @NonNull String dekID,
                            int mode, int padding, byte[] cipherBytes, final Result.ResultListener resultListener) {
        // Same argument rules as encryption, applied to cipherBytes.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(clientID)
                || TextUtils.isEmpty(dekID) || !(1 == mode || 2 == mode) || !(0 == padding || 1 == padding)
                || null == cipherBytes || cipherBytes.length <= 0) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        CertManager cm = new CertManager(mContext);
        cm.verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result verifyResult) {
                if (TextUtils.equals("000000", verifyResult.getResultID())) {
                    // The cache is read only after the PIN passes, so a failed PIN check never
                    // touches it.
                    String cachedDEK = imsSymmKeyAction.getCachedDEK(dekID);
                    if (TextUtils.isEmpty(cachedDEK)) {
                        Result result = getSymmKey(userName, clientID, dekID);
                        if (TextUtils.equals("000000", result.getResultID())) {
                            // With flag false the DEK decrypts; the plaintext also comes back as
                            // Base64, so callers must decode the description to get the original
                            // bytes.
                            byte[] ret = doCryptoData(userName, PIN, mode, padding, false, result.getResultDesc(), cipherBytes);
                            if (null != ret && ret.length > 0)
                                result.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                            else
                                result = new Result("IE1061");
                        }
                        resultListener.handleResult(result);
                    } else {
                        // Cache hit: the PIN-check Result carries the Base64 plaintext; empty
                        // output becomes IE1061.
                        byte[] ret = doCryptoData(userName, PIN, mode, padding, false, cachedDEK, cipherBytes);
                        if (null != ret && ret.length > 0)
                            verifyResult.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                        else
                            verifyResult = new Result("IE1061");
                        resultListener.handleResult(verifyResult);
                    }
                } else {
                    resultListener.handleResult(verifyResult);
                }
            }
        });
    }

    /**
     * Blocking decryption with the same order as its listener form: argument check, PIN check,
     * cache read, then fetch or cached key.
     */
    public Result decryptData(@NonNull String userName, @NonNull String PIN, @NonNull String clientID, @NonNull String dekID, int mode, int padding, byte[] cipherBytes) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(clientID)
                || TextUtils.isEmpty(dekID) || !(1 == mode || 2 == mode) || !(0 == padding || 1 == padding)
                || null == cipherBytes || cipherBytes.length <= 0)
            return new Result("IE1013");
        CertManager cm = new CertManager(mContext);
        Result verifyResult = cm.verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", verifyResult.getResultID())) {
            // Cache read after the PIN passes, as in the listener form.
            String cachedDEK = imsSymmKeyAction.getCachedDEK(dekID);
            if (TextUtils.isEmpty(cachedDEK)) {
                Result result = getSymmKey(userName, clientID, dekID);
                if (TextUtils.equals("000000", result.getResultID())) {
                    // The fetched DEK in the description is replaced by the Base64 plaintext on
                    // success.
                    byte[] ret = doCryptoData(userName, PIN, mode, padding, false, result.getResultDesc(), cipherBytes);
                    if (null != ret && ret.length > 0)
                        result.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                    else
                        result = new Result("IE1061");
                }
                return result;
            } else {
                byte[] ret = doCryptoData(userName, PIN, mode, padding, false, cachedDEK, cipherBytes);
                if (null != ret && ret.length > 0)
                    verifyResult.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                else
                    verifyResult = new Result("IE1061");
                // Returns ID 000000 with the plaintext, or IE1061 if the helper produced nothing.
                return verifyResult;
            }
        } else {
            return verifyResult;
        }
    }

    /**
     * 计算消息的消息认证码（HMAC）。
     *
     * @param userName 用户名
     * @param PIN 用户为证书指定的PIN
     * @param clientID 客户端ID
     * @param dekID DEK密钥ID，由SDK从IMS服务器获得。
     * @param hashAlg HMAC算法名称
     * @param plainBytes 待HMAC的数据
     * @param resultListener 存放HMAC结果的解析监听器
     */
    public void hmacData(@NonNull String userName, @NonNull String PIN, @NonNull String clientID, @NonNull String dekID, @NonNull String hashAlg,
                         byte[] plainBytes, final Result.ResultListener resultListener) {
        // Besides the four identity strings, hashAlg must be non-empty; there are no mode or
        // padding arguments here.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(clientID)
                || TextUtils.isEmpty(dekID) || TextUtils.isEmpty(hashAlg)
                || null == plainBytes || plainBytes.length <= 0) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // Matching uses String.equals over hmacHashAlgs, so it is case-sensitive. SHA256 passes,
        // while sha256 or SHA-256 gives IE1013 before any PIN check.
        if (!Arrays.asList(hmacHashAlgs).contains(hashAlg)){
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        CertManager cm = new CertManager(mContext);
        cm.verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result verifyResult) {
                if (TextUtils.equals("000000", verifyResult.getResultID())) {
                    // Cache read after the PIN passes, as in decryptData.
                    String cachedDEK = imsSymmKeyAction.getCachedDEK(dekID);
                    if (TextUtils.isEmpty(cachedDEK)) {
                        Result result = getSymmKey(userName, clientID, dekID);
                        if (TextUtils.equals("000000", result.getResultID())) {
                            // The MAC replaces the DEK in the description as Base64; a 32-byte
                            // SHA256 MAC, for example, becomes 44 characters.
                            byte[] ret = doHmacData(userName, PIN, hashAlg, result.getResultDesc(), plainBytes);
                            if (null != ret && ret.length > 0)
                                result.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                            else
                                result = new Result("IE1061");
                        }
                        resultListener.handleResult(result);
                    } else {
                        // Cache hit: the PIN-check Result carries the MAC.
                        byte[] ret = doHmacData(userName, PIN, hashAlg, cachedDEK, plainBytes);
                        if (null != ret && ret.length > 0)
                            verifyResult.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                        else
                            verifyResult = new Result("IE1061");
                        resultListener.handleResult(verifyResult);
                    }
                } else {
                    resultListener.handleResult(verifyResult);
                }
            }
        });
    }

    /**
     * Blocking HMAC with the same argument and algorithm checks as the listener form, each
     * returning IE1013 directly.
     */
    public Result hmacData(@NonNull String userName, @NonNull String PIN, @NonNull String clientID, @NonNull String dekID, @NonNull String hashAlg,
                           byte[] plainBytes) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(clientID)
                || TextUtils.isEmpty(dekID) || TextUtils.isEmpty(hashAlg)
                || null == plainBytes || plainBytes.length <= 0)
            return new Result("IE1013");
        // Same case-sensitive list check as the listener form.
        if (!Arrays.asList(hmacHashAlgs).contains(hashAlg))
            return new Result("IE1013");
        CertManager cm = new CertManager(mContext);
        Result verifyResult = cm.verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", verifyResult.getResultID())) {
            String cachedDEK = imsSymmKeyAction.getCachedDEK(dekID);
            if (TextUtils.isEmpty(cachedDEK)) {
                // A cache miss costs a server round trip; a failed fetch is returned unchanged.
                Result result = getSymmKey(userName, clientID, dekID);
                if (TextUtils.equals("000000", result.getResultID())) {
                    byte[] ret = doHmacData(userName, PIN, hashAlg, result.getResultDesc(), plainBytes);
                    if (null != ret && ret.length > 0)
                        result.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                    else
                        result = new Result("IE1061");
                }
                return result;
            } else {
                // Empty HMAC output from the helper is reported as IE1061, the same ID used for
                // failed encryption and decryption.
                byte[] ret = doHmacData(userName, PIN, hashAlg, cachedDEK, plainBytes);
                if (null != ret && ret.length > 0)
                    verifyResult.setResultDesc(Base64.encodeToString(ret, Base64.NO_WRAP));
                else
                    verifyResult = new Result("IE1061");
                return verifyResult;
            }
        } else {
            // A failed PIN check is returned as produced by CertManager.
            return verifyResult;
        }
    }

}
