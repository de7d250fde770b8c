/*
 * Builds the request parameter maps for binding a PC, fetching a PC account password, registering
 * a push ID, listing bound PCs, registering the device and reading login logs, and turns each JSON
 * reply into a Result. Each operation is a Begin/Final pair. A Begin method rejects empty required
 * arguments by recording IE1013 through setLatestResult and returning null; otherwise it returns a
 * map of request fields that includes the device identifier. Most Final methods run
 * checkResponseData, pass through any result whose ID is not "000000", extract the reply fields,
 * and turn JSON failures into IE1008 carrying the raw reply. getPasswdBegin must run before
 * getPasswdFinal, because the SM2 private key it caches is what decrypts the reply.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMSOSLoginAction extends IMSAction {

    public IMSOSLoginAction(Context context) {
        super(context);
    }

    /**
     * 绑定PC端。
     */
    public Map<String, String> bindBegin(@NonNull String username, @NonNull String pcName, @NonNull String pcID, String bindCode) {
        // TextUtils.isEmpty treats null and "" alike, so a null bindCode, which has no @NonNull,
        // is rejected the same way as an empty one. A null return means no request should be sent,
        // and the cause is left in the latest result.
        if (TextUtils.isEmpty(username) ||
                TextUtils.isEmpty(pcName) ||
                TextUtils.isEmpty(pcID) ||
                TextUtils.isEmpty(bindCode)) {
            IMSSdk.mLogger.log(Level.SEVERE, "绑定PC失败:参数不合法", new String[]{username, pcName, pcID, bindCode});
            XLog.d("绑定PC失败:参数不合法" + Arrays.toString(new String[]{username, pcName, pcID, bindCode}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        params.put("pcname", pcName);
        params.put("pcimei", pcID);
        params.put("bindcode", bindCode);

        // 附加参数
        params.put("devicename", Build.DEVICE);
        // The Android release string gets a prefix, so release "9" is sent as "Android 9".
        params.put("deviceversion", "Android " + Build.VERSION.RELEASE);
        params.put("devicetype", Build.MODEL);
        return params;
    }

    /**
     * 绑定PC端收尾工作。
     */
    public Result bindFinal(JSONObject jsonObject) {
        // Binding needs nothing from the reply beyond what commonFinal interprets.
        return commonFinal(jsonObject);
    }

    /**
     * 获取账号密码。
     * <p>
     * 生成SM2密钥对，缓存私钥，公钥随请求发送。
     */
    public Map<String, String> getPasswdBegin(@NonNull String username, @NonNull String pcID) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pcID)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取密码失败:参数不合法", new String[]{username, pcID});
            XLog.d("获取密码失败:参数不合法" + Arrays.toString(new String[]{username, pcID}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        SM2 sm2 = new SM2();
        // The key pair is read by index: entry 1 is the public key and entry 0 is the private key.
        SparseArray<byte[]> keyArray = sm2.genKeyPair(null);
        // NO_WRAP keeps the Base64 public key on one line, so it fits in a single form field.
        String encodedPubKey = Base64.encodeToString(keyArray.get(1), Base64.NO_WRAP);
        // The private key stays on the device under PC_PASSWD_DECODE_KEY, where getPasswdFinal
        // reads it back. Only the public half leaves in the request.
        writeCacheData("PC_PASSWD_DECODE_KEY", keyArray.get(0));

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("pcId", pcID);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        params.put("sm2pubkey", encodedPubKey);

        return params;
    }

    /**
     * 获取账号密码收尾工作。
     * <p>
     * 用缓存的私钥解密mdata和mdata2，结果以":"连接。
     */
    public Result getPasswdFinal(JSONObject jsonObject) {
        try {
            Result result = checkResponseData(jsonObject);
            // A failed reply returns before any cached key is read or any decryption is tried.
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            String encrypedPlain1 = jsonObject.getString("mdata");
            String plain1 = "";
            String plain2 = "";
            // This is the raw private key bytes stored by the matching getPasswdBegin call.
            byte[] decryptKey = (byte[]) readCacheData("PC_PASSWD_DECODE_KEY");
            // An empty mdata leaves plain1 as "". If mdata decrypts to "alice" and mdata2 to "pw",
            // the result text is "alice:pw"; if both are empty it is just ":".
            if (!TextUtils.isEmpty(encrypedPlain1)) {
                byte[] encryped = Base64.decode(encrypedPlain1, Base64.NO_WRAP);
                SM2 sm2 = new SM2();
                // The decrypted bytes become text through the platform default charset.
                plain1 = new String(sm2.decryptWithoutASN(encryped, decryptKey));
            }
            // getString throws when mdata2 is absent, so the whole call ends in IE1008 even if
            // mdata was already decrypted.
            String encrypedPlain2 = jsonObject.getString("mdata2");
            if (!TextUtils.isEmpty(encrypedPlain2)) {
                byte[] encryped = Base64.decode(encrypedPlain2, Base64.NO_WRAP);
                SM2 sm2 = new SM2();
                plain2 = new String(sm2.decryptWithoutASN(encryped, decryptKey));
            }
            return new Result(jsonObject.getString("resultcode"),
                    plain1.concat(":").concat(plain2));
        } catch (JSONException | IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取密码失败:JSON异常", e);
            XLog.d("获取密码失败:JSON异常" + e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    /**
     * 用户注册pushID。
     */
    public Map<String, String> getPushIDBegin(@NonNull String username, @NonNull String pushID) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pushID)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取pushID失败:参数不合法", new String[]{username, pushID});
            XLog.d("获取pushID失败:参数不合法" + Arrays.toString(new String[]{username, pushID}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("pushid", pushID);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 用户注册pushID收尾工作。
     */
    public Result getPushIDFinal(JSONObject jsonObject) {
        try {
            Result result = checkResponseData(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // The reply field is spelled "pushId", while the request uses "pushid".
            String pushID = jsonObject.getString("pushId");
            return new Result(jsonObject.getString("resultcode"), pushID);
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取pushID失败:JSON异常", e);
            XLog.d("获取pushID失败:JSON异常" + e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    /**
     * 获取绑定信息列表。
     */
    public Map<String, String> getPCListBegin(@NonNull String username) {
        if (TextUtils.isEmpty(username)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PCList失败:参数不合法", new String[]{username});
            XLog.d("获取PCList失败:参数不合法" + Arrays.toString(new String[]{username}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 获取绑定信息列表收尾工作。
     */
    public Result getPCListFinal(JSONObject jsonObject) {
        try {
            Result result = checkResponseData(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            JSONArray pcList = jsonObject.getJSONArray("pcList");
            // The bound-PC list goes back to the caller as JSON array text, and the caller has to
            // parse it again.
            return new Result(jsonObject.getString("resultcode"), pcList.toString());
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PCList失败:JSON异常", e);
            XLog.d("获取PCList失败:JSON异常" + e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    /**
     * 设备的注册工作。
     */
    public Map<String, String> deviceRegisteBegin(@NonNull String username, @NonNull String oldDeviceID, @NonNull String oldDeviceIDSignature, @NonNull String pushID) {
        if (TextUtils.isEmpty(username)
                || TextUtils.isEmpty(oldDeviceID)
                || TextUtils.isEmpty(oldDeviceIDSignature)
                || TextUtils.isEmpty(pushID)) {
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:参数不合法",
                    new String[]{username, oldDeviceID, oldDeviceIDSignature, pushID});
            XLog.d("设备注册失败:参数不合法" +
                    Arrays.toString(new String[]{username, oldDeviceID, oldDeviceIDSignature, pushID}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        params.put("oldimei", oldDeviceID);
        params.put("val", oldDeviceIDSignature);
        params.put("pushid", pushID);

        // 协同OTP是否开启
        if (isCollaborative()) {
            // 生成公钥
            params.put("sm2pubkey",
                    new InfosecOTP().getPubKey(username.concat("_").concat("COLLABORATIVE_OTP_SEED")));
        }
        // 附加参数
        params.put("devicename", Build.DEVICE);
        params.put("deviceversion", "Android " + Build.VERSION.RELEASE);
        params.put("devicetype", Build.MODEL);

        return params;
    }

    /**
     * 设备的注册收尾工作。
     */
    public Result deviceRegisteFinal(@NonNull String username, JSONObject jsonObject) {
        try {
            Result result = checkResponseData(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            // The profile is applied before the seed is read. If "seed" is later missing, the
            // profile is still saved even though the call returns IE1008.
            SharedPreferences.Editor editor = getUserSP(username).edit();
            editor.putString("userName", username);
            // optString returns "" for an absent mobile or realname, so these two fields never
            // raise an error.
            editor.putString("mobileNo", jsonObject.optString("mobile"));
            editor.putString("realName", jsonObject.optString("realname"));
            editor.apply();

            if (isCollaborative()) {
                // In collaborative mode the reply must contain "seed", and getString throws when
                // it does not.
                String seed = jsonObject.getString("seed");
                InfosecOTP infosecOTP = new InfosecOTP();
                infosecOTP.writeSeed(username.concat("_").concat("COLLABORATIVE_OTP_SEED"), seed, username);
            }

            // 保存登录过的账号
            SharedPreferences sharedPreferences = getGlobalSP();
            // The returned set is copied into a new HashSet rather than modified, because Android
            // requires that a set returned by getStringSet not be changed. A username that is
            // already present is not added twice.
            Set<String> set = sharedPreferences.getStringSet("REGISTED_USERS", null);
            HashSet<String> tmpSet = new HashSet<>();
            if (null != set && set.size() > 0) {
                tmpSet.addAll(set);
            }
            tmpSet.add(username);
            sharedPreferences.edit().putStringSet("REGISTED_USERS", tmpSet).apply();
            // On success the result carries only the result code. The profile and user list are
            // available from preferences.
            return new Result(jsonObject.getString("resultcode"));
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:JSON异常", e);
            XLog.d("设备注册失败:JSON异常" + e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    /**
     * 获取用户登录日志。
     */
    public Map<String, String> getLoginLogBegin(@NonNull String username, @NonNull String pcID) {
        if (TextUtils.isEmpty(username)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取Log失败:参数不合法", new String[]{username});
            XLog.d("获取Log失败:参数不合法" + Arrays.toString(new String[]{username, pcID}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        // Only the username is validated, so pcimei is sent exactly as given.
        params.put("pcimei", pcID);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 获取用户登录日志收尾工作。
     */
    public Result getLoginLogFinal(JSONObject jsonObject) {
        try {
            Result result = checkResponseData(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            JSONArray logList = jsonObject.getJSONArray("logList");
            // The log entries go back as JSON array text, just as getPCListFinal returns its list.
            return new Result(jsonObject.getString("resultcode"), logList.toString());
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:JSON异常", e);
            XLog.d("设备注册失败:JSON异常" + e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    public String deriveComplexPasswd(@NonNull String plain, int keySize) {
        // The input is encoded with the platform default charset and passed with keySize to the
        // native derivation. The derived bytes come back as single-line Base64.
        return Base64.encodeToString(InfosecUtils.deriveKeyFromPlainNative(plain.getBytes(), keySize), Base64.NO_WRAP);
    }
}
