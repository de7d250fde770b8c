/*
 * Wraps the server round-trips for symmetric data-encryption keys in Begin/Final pairs. Each Begin
 * method checks its arguments, requires collaborative mode and an existing certificate for the
 * account, then returns the request fields as a map. On any failed check it returns null and
 * records the reason with setLatestResult. The caller sends the map and passes the JSON reply to
 * the matching Final method, which checks it with checkResponseData, stores the key id or key, and
 * returns it as the Result description. Key ids go into per-account preferences under "DEKID_"
 * plus clientId, and key values into the cache under "DEK_" plus dekId, where getCachedDEK reads
 * them back.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IMS 对称密钥操作
 */

public class IMSSymmKeyAction extends IMSAction {

    /**
     * Used by every Begin method to refuse building a request when the account has no certificate.
     */
    private InfosecCert infosecCert = new InfosecCert();
    /**
     * Native bridge that performs the encryption, decryption and HMAC work for crypto and hmac.
     */
    private Jointer jointer = new Jointer();

    public IMSSymmKeyAction(Context context) {
        super(context);
    }

    /**
     * 生成对称密钥
     */
    public Map<String, String> genDEKBegin(@NonNull String account, @NonNull String clientId) {

        // A null or empty account or clientId ends here with IE1013; the method only returns null,
        // so callers must read the latest result to learn why.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(clientId)) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:参数不合法", new String[]{account, clientId});
            XLog.d("生成对称秘钥失败:参数不合法" + Arrays.toString(new String[]{account, clientId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The checks run in a fixed order (arguments, mode, certificate) and the first failure
        // decides the code, so an empty clientId in non-collaborative mode reports IE1013 rather
        // than IE1063.
        if (!isCollaborative()) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:非协同模式", new String[]{account, clientId});
            XLog.d("生成对称秘钥失败:非协同模式" + Arrays.toString(new String[]{account, clientId}));
            setLatestResult(new Result("IE1063"));
            return null;
        }

        //判断证书是否存在
        if (!infosecCert.checkCertExist(account)) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:证书不存在", new String[]{account, clientId});
            XLog.d("生成对称秘钥失败:证书不存在" + Arrays.toString(new String[]{account, clientId}));
            setLatestResult(new Result("IE1005"));
            return null;
        }

        // The device identifier is taken from IMSSdk.mContext, not from the context given to the
        // constructor.
        Map<String, String> map = new HashMap<>();
        map.put("username", account);
        map.put("clientId", clientId);
        map.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return map;
    }

    /**
     * 生成对称密钥
     */
    public Result genDEKFinal(@NonNull String account, @NonNull String clientId, @NonNull JSONObject response) {
        Result result;
        try {

            // Any result ID other than "000000" is returned unchanged, so server errors reach the
            // caller and nothing is stored.
            result = checkResponseData(response);

            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            // getString throws when "dekId" is missing, which the catch turns into IE1008; a
            // present but empty value gives IE1059 instead. Otherwise the id is saved with apply,
            // which queues the write rather than waiting for it.
            String dekId = response.getString("dekId");
            if (TextUtils.isEmpty(dekId)) {
                IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:找不到KEYID", response.toString());
                XLog.d("生成对称秘钥失败:找不到KEYID " + response);
                return new Result("IE1059", response.toString());
            }

            //写入
            getUserSP(account).edit()
                    .putString("DEKID_".concat(clientId), dekId)
                    .apply();

            //onSuccess
            result.setResultDesc(dekId);

            XLog.d("生成对称秘钥成功");
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:JSON异常", e);
            XLog.d("生成对称秘钥失败:JSON异常" + e);
            // The raw reply is attached to the Result so the caller can inspect what failed to
            // parse.
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * Only clientId goes into the request; account is used just for the certificate check and
     * later picks the preferences file in getDEKIDFinal.
     */
    public Map<String, String> getDEKIDBegin(@NonNull String account, @NonNull String clientId) {

        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(clientId)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取DEKID失败:参数不合法", new String[]{account, clientId});
            XLog.d("获取DEKID失败:参数不合法" + Arrays.toString(new String[]{account, clientId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (!isCollaborative()) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:非协同模式", new String[]{account, clientId});
            XLog.d("生成对称秘钥失败:非协同模式" + Arrays.toString(new String[]{account, clientId}));
            setLatestResult(new Result("IE1063"));
            return null;
        }

        //判断证书是否存在
        if (!infosecCert.checkCertExist(account)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取DEKID失败:证书不存在", new String[]{account, clientId});
            XLog.d("获取DEKID失败:证书不存在" + Arrays.toString(new String[]{account, clientId}));
            setLatestResult(new Result("IE1005"));
            return null;
        }

        Map<String, String> map = new HashMap<>();
        map.put("clientId", clientId);

        return map;
    }

    /**
     * 获取DEKID
     */
    public Result getDEKIDFinal(@NonNull String account, @NonNull String clientId, @NonNull JSONObject response) {
        Result result;
        try {

            // Stores under the same "DEKID_" plus clientId key as genDEKFinal, so whichever call
            // finishes last decides the saved id.
            result = checkResponseData(response);//JSON检查

            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            String dekId = response.getString("dekId");
            if (TextUtils.isEmpty(dekId)) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取DEKID失败:找不到KEYID", response.toString());
                XLog.d("获取DEKID失败:找不到KEYID " + response);
                return new Result("IE1059", response.toString());
            }

            //写入
            getUserSP(account).edit()
                    .putString("DEKID_".concat(clientId), dekId)
                    .apply();

            //onSuccess
            result.setResultDesc(dekId);

            XLog.d("获取DEKID成功");
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取DEKID失败:JSON异常", e);
            XLog.d("获取DEKID失败:JSON异常" + e);
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * Unlike the other Begin methods, this also requires a non-empty dekId, since it names the key
     * the server should return.
     */
    public Map<String, String> getDEKBegin(@NonNull String account, @NonNull String clientId, @NonNull String dekId) {

        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(dekId)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取对称秘钥失败:参数不合法", new String[]{account, clientId, dekId});
            XLog.d("获取对称秘钥失败:参数不合法" + Arrays.toString(new String[]{account, clientId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (!isCollaborative()) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:非协同模式", new String[]{account, clientId});
            XLog.d("生成对称秘钥失败:非协同模式" + Arrays.toString(new String[]{account, clientId}));
            setLatestResult(new Result("IE1063"));
            return null;
        }

        //判断证书是否存在
        if (!infosecCert.checkCertExist(account)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取对称秘钥失败:证书不存在", new String[]{account, clientId});
            XLog.d("获取对称秘钥失败:证书不存在" + Arrays.toString(new String[]{account, clientId}));
            setLatestResult(new Result("IE1005"));
            return null;
        }

        Map<String, String> map = new HashMap<>();
        map.put("username", account);
        map.put("clientId", clientId);
        map.put("dekId", dekId);
        map.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return map;
    }

    /**
     * 获取DEK
     */
    public Result getDEKFinal(@NonNull String account, @NonNull String clientId, @NonNull String dekId, @NonNull JSONObject response) {
        Result result;
        try {

            result = checkResponseData(response);

            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            // The key value is cached under "DEK_" plus dekId with no account in the name, so two
            // accounts asking for the same dekId share one entry.
            String dek = response.getString("dek");
            if (TextUtils.isEmpty(dek)) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取对称秘钥失败:找不到DEK", response.toString());
                XLog.d("获取对称秘钥失败:找不到DEK " + response);
                return new Result("IE1059", response.toString());
            }

            //写入
            writeCacheData("DEK_".concat(dekId), dek);

            //onSuccess
            result.setResultDesc(dek);

            XLog.d("获取对称秘钥成功");
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取对称秘钥失败:JSON异常", e);
            XLog.d("获取对称秘钥失败:JSON异常" + e);
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * 获取缓存的DEK
     */
    public String getCachedDEK(@NonNull String dekId) {
        // Only finds keys stored by getDEKFinal, and the dekId must match the one passed there
        // exactly.
        return (String) readCacheData("DEK_".concat(dekId));
    }

    /**
     * 数据加解密运算
     */
    public byte[] crypto(@NonNull String account, @NonNull String pin, int algCategory, int alg, boolean encrypt, String key, byte[] data) {

        // When debug logging is on, PIN and key are replaced by asterisks and the input data is
        // logged as Base64 on one line.
        if (IMSSdk.enableDebugLog) {
            // PIN and key are masked in the log
            XLog.d("jointer.makeSM2P10Native"
                    + Arrays.toString(new String[]{account, "******", String.valueOf(algCategory), String.valueOf(alg),
                    String.valueOf(encrypt), "******", Base64.encodeToString(data, Base64.NO_WRAP)}));
        }

        // The whole operation, including the choice of encrypt or decrypt, is done in native code;
        // this method adds no padding or checks of its own.
        byte[] resultBytes = jointer.cryptoEncryptWithDekNative(account, pin, 1, algCategory, alg, encrypt, key, data);
        // A null or empty native result is returned as is and skips the output log, so callers
        // must test for both cases.
        if (resultBytes == null || resultBytes.length <= 0)
            return resultBytes;

        if (IMSSdk.enableDebugLog) {
            // Output bytes are logged only in debug mode.
            XLog.d("jointer.makeSM2P10Native, bytes = " + Arrays.toString(new String[]{Base64.encodeToString(resultBytes, Base64.NO_WRAP)}));
        }

        return resultBytes;
    }

    /**
     * 创建HMAC
     */
    public byte[] hmac(@NonNull String accountId, @NonNull String pin, @NonNull String alg, String key, byte[] data) {

        // Same masking as in crypto: the PIN and key never reach the log, while accountId, the
        // algorithm name and the data do.
        if (IMSSdk.enableDebugLog) {
            // PIN and key are masked in the log
            XLog.d("jointer.cryptoHmacWithDekNative"
                    + Arrays.toString(new String[]{accountId, "******", alg, "******", Base64.encodeToString(data, Base64.NO_WRAP)}));
        }

        // Unlike crypto, this passes the algorithm as a string and has no extra fixed argument.
        byte[] resultBytes = jointer.cryptoHmacWithDekNative(accountId, pin, alg, key, data);
        // Null or empty output is passed back unchanged, just as in crypto.
        if (resultBytes == null || resultBytes.length <= 0)
            return resultBytes;

        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.cryptoHmacWithDekNative, bytes = " + Arrays.toString(new String[]{Base64.encodeToString(resultBytes, Base64.NO_WRAP)}));
        }

        return resultBytes;
    }
}
