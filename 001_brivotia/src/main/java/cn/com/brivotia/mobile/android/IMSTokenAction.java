/*
 * Manages a user's OTP seeds on the device and the PIN that protects them. seedBegin creates an
 * SM2 key pair, caches the private half and returns request parameters that carry the public half.
 * seedFinal reads the server response, decrypts each seed with that cached key, re-encrypts it
 * with a public key from InfosecOTP and stores it under the PIN. A seed is stored either under the
 * bare username or under "uname_seedID", and extra IDs are recorded in the per-user "SEED_IDS"
 * string set, which the PIN-change and clear methods walk. seedBegin must run before seedFinal,
 * because seedFinal reads the private key that seedBegin caches.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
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

/**
 * <p/>
 * OTP相关操作
 */
public class IMSTokenAction extends IMSAction {

    /**
     * This one InfosecOTP instance handles every seed write, OTP, PIN check, PIN change and clear
     * call in this class.
     */
    private InfosecOTP infosecOTP = new InfosecOTP();

    public IMSTokenAction(Context context) {
        super(context);
    }

    /**
     * 写入云端种子，生成本地种子
     *
     * @param uname  用户名
     * @param pin    安全口令
     * @param seed   云端种子
     * @param seedID 种子ID
     */
    private void writeSeedWithID(@NonNull String uname, @NonNull String pin, String seed, String seedID) {
        try {
            // seedFinal passes optString results, which are "" when a key is absent, so an entry
            // without a seed or an ID writes nothing and records no ID.
            if (TextUtils.isEmpty(seed) || TextUtils.isEmpty(seedID)) {
                return;
            }
            // This is the private key that seedBegin cached under the same name.
            byte[] privateKey = (byte[]) readCacheData("OTP_SEED_PROTECT_KEY");
            SM2 sm2 = new SM2();
            // The Base64 seed is SM2 ciphertext for that key. It is decrypted, then re-encrypted
            // with the public key InfosecOTP holds for the storage name: user "alice" with seedID
            // "7" gives "alice_7".
            byte[] seedBytes = sm2.decryptWithoutASN(Base64.decode(seed, Base64.NO_WRAP), privateKey);
            String seedFromServer = sm2.encode(Base64.decode(infosecOTP.getPubKey(uname.concat("_").concat(seedID)), Base64.NO_WRAP),
                    seedBytes, false);
            // writeSeed's result is not checked here, so the ID below is recorded whether or not
            // the write succeeded.
            infosecOTP.writeSeed(uname.concat("_").concat(seedID), seedFromServer, pin);
            Set<String> stringSet = getUserSP(uname).getStringSet("SEED_IDS", null);
            // The set read from preferences is copied into a new set before adding, because the
            // Android preferences API forbids changing the set it returns. Writing the same ID
            // twice keeps one entry.
            Set<String> strings = new HashSet<>();
            if (stringSet != null && stringSet.size() > 0) {
                strings.addAll(stringSet);
            }
            strings.add(seedID);
            getUserSP(uname).edit().putStringSet("SEED_IDS", strings).apply();
            XLog.d("writeSeedWithID 成功");
        } catch (IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:JSON异常", e);
            XLog.d("writeSeedWithID 失败:JSON异常" + e);
        }
    }

    /**
     * 申请种子过程1
     *
     * @param uname 用户名
     * @param pin   安全口令
     * @return 申请种子过程1的结果
     */
    public Map<String, String> seedBegin(@NonNull String uname, @NonNull String pin) {
        // Bad input is reported through setLatestResult, and the method returns null instead of a
        // map, so callers must check for null before sending.
        if (TextUtils.isEmpty(uname) || TextUtils.isEmpty(pin)) {
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:参数不合法", new String[]{uname});
            XLog.d("申请种子失败:参数不合法" + Arrays.toString(new String[]{uname}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // A PIN of 256 or more characters is rejected with the same IE1013 code; 255 characters
        // passes. The PIN is not used otherwise in this step.
        if (pin.length() >= 256) {
            XLog.d("申请种子失败:PIN过长");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> result = new HashMap<>();
        result.put("username", uname);
        SM2 sm2 = new SM2();
        // Index 0 is kept on the device as the seed-protection key, and index 1 is sent to the
        // server as "sm2pubkey" for it to encrypt seeds.
        SparseArray<byte[]> sparseArray = sm2.genKeyPair(uname);
        writeCacheData("OTP_SEED_PROTECT_KEY", sparseArray.get(0));
        result.put("sm2pubkey", Base64.encodeToString(sparseArray.get(1), Base64.NO_WRAP));
        result.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return result;
    }

    /**
     * 申请种子过程2
     *
     * @param uname        用户名
     * @param pin          安全口令
     * @param responseData 申请种子过程2的JSON
     * @return 申请种子过程2的结果
     */
    public Result seedFinal(@NonNull String uname, @NonNull String pin, JSONObject responseData) {
        try {
            String resultCode;
            // Any result ID other than "000000" is returned unchanged, and nothing is written.
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.d("下载种子失败： " + result.getResultID());
                return result;
            } else {

                // getString throws if "seed" is missing, which ends in IE1008 with the raw
                // response attached.
                String seed = responseData.getString("seed");
                // When "seedId" is present, the primary seed is also stored under "uname_seedId".
                writeSeedWithID(uname, pin, seed, responseData.optString("seedId"));
                JSONArray pcseeds = responseData.optJSONArray("pcseeds");
                // "pcseeds" is optional. Each of its objects goes through writeSeedWithID, and an
                // entry that is not an object throws JSONException, which gives IE1008.
                if (pcseeds != null && pcseeds.length() > 0) {
                    for (int i = 0; i < pcseeds.length(); i++) {
                        JSONObject jsonObject = pcseeds.getJSONObject(i);
                        writeSeedWithID(uname, pin, jsonObject.optString("seed"), jsonObject.optString("seedId"));
                    }
                }

                // The primary seed is decrypted again here so it can be stored under the bare
                // username, which getOTP, verifyPIN and checkSeedExist use.
                byte[] privateKey = (byte[]) readCacheData("OTP_SEED_PROTECT_KEY");
                SM2 sm2 = new SM2();
                byte[] seedBytes = sm2.decryptWithoutASN(Base64.decode(seed, Base64.NO_WRAP), privateKey);
                String seedFromServer = sm2.encode(Base64.decode(infosecOTP.getPubKey(uname), Base64.NO_WRAP),
                        seedBytes, false);
                XLog.d("申请种子成功");
                // The server's "resultcode" is returned only if the bare-name write succeeds;
                // otherwise the result is IE1004. If "resultcode" is missing, the result is IE1008
                // even though the seeds are already stored.
                if (infosecOTP.writeSeed(uname, seedFromServer, pin)) {
                    resultCode = responseData.getString("resultcode");
                } else {
                    resultCode = "IE1004";
                }
                return new Result(resultCode);
            }
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:JSON异常", e);
            XLog.d("申请种子失败:JSON异常：" + e);
            return new Result("IE1008", responseData.toString());
        } catch (IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:JSON异常", e);
            XLog.d("申请种子失败:JSON异常：" + e);
            return new Result("IE1008", responseData.toString());
        }
    }

    /**
     * 获取在线临时密码状态1
     *
     * @param uname   用户名
     * @return 获取在线临时密码状态1的结果
     */
    public Map<String, String> statusOnLineBegin(@NonNull String uname) {
        // An empty name sets IE1013 and returns null. Otherwise the map holds only the username
        // and the device identifier.
        if (TextUtils.isEmpty(uname)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:参数不合法", new String[]{uname});
            XLog.d("获取状态失败:参数不合法" + Arrays.toString(new String[]{uname}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", uname);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 获取在线临时密码状态2
     *
     * @param responseData 获取在线临时密码状态2的JSON
     * @return 获取在线临时密码状态2的结果
     */
    public Result statusOnLineFinal(JSONObject responseData) {
        try {
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            } else {
                // A netpassstate of 0 maps to IE1022, 1 to IE1024, 2 to IE1023 and 3 to IE1025.
                // Any other value leaves the "000000" result from checkResponseData. A missing key
                // throws, which gives IE1008.
                int netpassstate = responseData.getInt("netpassstate");
                switch (netpassstate) {
                    case 0:
                        result = new Result("IE1022");
                        break;
                    case 1:
                        result = new Result("IE1024");
                        break;
                    case 2:
                        result = new Result("IE1023");
                        break;
                    case 3:
                        result = new Result("IE1025");
                        break;
                }
                XLog.d("获取状态成功：" + result.getResultID());
                return result;
            }
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:JSON异常", e);
            XLog.d("获取状态失败:JSON异常" + e);
            return new Result("IE1008", responseData.toString());
        }
    }

    /**
     * 获取OTP
     *
     * @param uname     用户名
     * @param pin       安全口令
     * @param algorithm 算法类型
     * @param time      时间
     * @param challenge 挑战信息
     * @param digit     OTP的位数
     * @param step      步长
     * @return OTP
     */
    public String getOTP(@NonNull String uname, @NonNull String pin, @NonNull String algorithm, long time, String challenge,
                         int digit, int step) {
        // With debug logging on, the PIN is logged as "***", but the other arguments and the OTP
        // itself are written to the log.
        if (IMSSdk.enableDebugLog)
            XLog.d("getOTP" + Arrays.toString(new String[]{uname, "***", algorithm, String.valueOf(time), challenge, String.valueOf(digit), String.valueOf(step)}));
        // The native code computes the OTP from the seed stored under the bare username.
        String otp = infosecOTP.getOTPNative(uname, pin, algorithm, time, challenge, digit, step);
        if (IMSSdk.enableDebugLog)
            XLog.d("getOTP " + otp);
        return otp;
    }

    /**
     * 获取指定 用户与设备绑定对应的OTP
     *
     * @param uname     用户名
     * @param seedID    用户与设备绑定对应的种子ID，在申请种子的时候由服务器指定
     * @param pin       安全口令
     * @param algorithm 算法类型
     * @param time      时间
     * @param challenge 挑战信息
     * @param digit     OTP的位数
     * @param step      步长
     * @return OTP
     */
    public String getOTPWithID(@NonNull String uname, @NonNull String seedID, @NonNull String pin, @NonNull String algorithm, long time,
                               String challenge, int digit, int step) {
        if (IMSSdk.enableDebugLog)
            XLog.d("getOTPWithID" + Arrays.toString(new String[]{uname, seedID, "***", algorithm, String.valueOf(time), challenge, String.valueOf(digit), String.valueOf(step)}));
        // The native code computes from the seed stored under "uname_seedID", which seedFinal
        // writes when the server sends that ID.
        String otp = infosecOTP.getOTPNative(uname.concat("_").concat(seedID), pin, algorithm, time, challenge, digit, step);
        if (IMSSdk.enableDebugLog)
            XLog.d("getOTPWithID " + otp);
        return otp;
    }

    /**
     * 修改安全口令
     *
     * @param uname  用户名
     * @param oldpin 原安全口令
     * @param newpin 新安全口令
     * @return 修改是否成功
     */
    public boolean changePIN(@NonNull String uname, @NonNull String oldpin, @NonNull String newpin) {
        // The return value reflects only the bare-name seed. Each recorded seed ID is then
        // re-protected with the same old and new PIN, and the results of those per-ID changes are
        // not used.
        boolean ret = infosecOTP.changePINNative(uname, oldpin, newpin);
        Set<String> set = getSeedIDs(uname);
        if (set != null && set.size() > 0) {
            for (String seedID : set) {
                infosecOTP.changePINNative(uname.concat("_").concat(seedID), oldpin, newpin);
            }
        }
        return ret;
    }

    /**
     * 修改指定 用户与设备绑定的安全口令
     *
     * @param uname  用户名
     * @param seedID 用户与设备绑定对应的种子ID，在申请种子的时候由服务器指定
     * @param oldpin 原安全口令
     * @param newpin 新安全口令
     * @return 修改是否成功
     */
    public boolean changePINWithID(@NonNull String uname, @NonNull String seedID, @NonNull String oldpin, @NonNull String newpin) {
        // This hands off to changePIN, so the bare-name seed and every recorded ID get the new
        // PIN, not only the seed for seedID.
        return changePIN(uname, oldpin, newpin);
    }

    /**
     * 检测种子是否存在
     *
     * @param uname 用户名
     * @return 是否存在种子
     */
    public boolean checkSeedExist(@NonNull String uname) {
        return infosecOTP.checkSeedNative(uname);
    }

    /**
     * 检测指定 用户与设备绑定的种子是否存在
     *
     * @param uname  用户名
     * @param seedID 用户与设备绑定对应的种子ID，在申请种子的时候由服务器指定
     * @return 是否存在种子
     */
    public boolean checkSeedExistWithID(@NonNull String uname, @NonNull String seedID) {
        // This checks only the seed stored under "uname_seedID", not the bare-name seed.
        return infosecOTP.checkSeedNative(uname.concat("_").concat(seedID));
    }

    /**
     * 验证安全口令
     *
     * @param uname 用户名
     * @param pin   安全口令
     * @return 验证结果
     */
    public int verifyPIN(@NonNull String uname, @NonNull String pin) {
        // The native int result is returned as is, with no mapping to a Result code.
        return infosecOTP.verifyPINNative(uname, pin);
    }

    /**
     * 验证指定 用户与设备绑定的安全口令
     *
     * @param uname  用户名
     * @param seedID 用户与设备绑定对应的种子ID，在申请种子的时候由服务器指定
     * @param pin    安全口令
     * @return 验证结果
     */
    public int verifyPINWithID(@NonNull String uname, @NonNull String seedID, @NonNull String pin) {
        return infosecOTP.verifyPINNative(uname.concat("_").concat(seedID), pin);
    }

    /**
     * 获取指定用户名下的种子ID集合
     *
     * @param uname 用户名
     * @return 种子ID集合
     */
    public Set<String> getSeedIDs(@NonNull String uname) {
        // This returns null when no ID has been recorded; the callers in this class check for both
        // null and an empty set.
        return getUserSP(uname).getStringSet("SEED_IDS", null);
    }

    /**
     * 注销，删除操作 Token，清除种子
     *
     * @param uname 用户名
     * @return 删除是否成功
     */
    public boolean clearTokenData(@NonNull String uname) {
        // The bare-name seed is cleared first and then each recorded ID, and only the bare-name
        // result is returned.
        boolean ret = infosecOTP.clearData(uname);
        Set<String> set = getSeedIDs(uname);
        if (set != null && set.size() > 0) {
            for (String seedID : set) {
                infosecOTP.clearData(uname.concat("_").concat(seedID));
            }
        }
        return ret;
    }

}
