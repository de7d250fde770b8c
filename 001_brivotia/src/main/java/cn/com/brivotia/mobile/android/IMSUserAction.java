/*
 * Runs the client side of user account operations against a server and keeps the local record of
 * signed-up users. Most operations come as a Begin/Final pair. The Begin method checks its
 * arguments. On bad input it records a Result with ID IE1013 through setLatestResult and returns
 * null; otherwise it returns the request parameters. The Final method passes the server's JSON to
 * checkResponseData and returns that Result unchanged unless its ID is "000000". signupFinal,
 * lockFinal, unLockFinal, updateUserForAllFinal and updateEmailFinal then write into the per-user
 * SharedPreferences from getUserSP, which the getters read; signupFinal and deleteUser also edit
 * the REGISTED_USERS set in getGlobalSP, and signupBegin and updateEmailBegin cache values that
 * their Final methods read back, so each Begin must precede its Final.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户管理类，实现签约、获取用户信息、删除用户、锁定用户、解锁用户、申请签约码与用户信息更新功能。
 */
public class IMSUserAction extends IMSAction {

    /**
     * The context is handed to IMSAction; deleteUser later passes the inherited context field to
     * the certificate and token actions it creates.
     */
    public IMSUserAction(final Context context) {
        super(context);
    }

    /**
     * 用户签约。
     * @param userName 用户名，不能为空。
     * @param signCode 签约码，不能为空。
     * @return 网络请求数据，发生错误时返回<code>null</code>。
     */
    public Map<String, String> signupBegin(@NonNull final String userName, @NonNull final String signCode){
        // TextUtils.isEmpty treats null and "" alike, so either one for either argument stops the
        // call before anything is cached or sent.
        if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(signCode)){
            IMSSdk.mLogger.log(Level.SEVERE , "签约失败:参数不合法", new String[]{userName, signCode});
            XLog.d("签约失败:参数不合法" + Arrays.toString(new String[]{userName, signCode}));
            // Because the return value is just null, the IE1013 Result is recorded with
            // setLatestResult, as in every Begin method in this class.
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // These cache entries are how signupFinal learns which user and sign code the response
        // belongs to; a second signupBegin before signupFinal overwrites them, so the last begun
        // signup wins.
        writeCacheData("USER_NAME", userName);
        writeCacheData("TATTED_CODE", signCode);

        Map<String, String> params = new HashMap<>();
        params.put("username",userName);
        params.put("tattedcode",signCode);
        // A public key is attached only in collaborative mode, taken from the OTP entry named by
        // the user name plus a fixed suffix, e.g. "alice" gives "alice_COLLABORATIVE_OTP_SEED";
        // signupFinal writes the returned seed under the same name, so both places must build it
        // the same way.
        if(isCollaborative()){
            InfosecOTP infosecOTP = new InfosecOTP();
            // 将otp种子拼接用户名作为key
            params.put("sm2pubkey", infosecOTP.getPubKey(userName.concat("_").concat("COLLABORATIVE_OTP_SEED")));
        }

        // The identifier from Util.getIdentifier is sent under the key "imei", here and in the
        // other Begin methods whenever a user name identifies the account.
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 签约第二步响应
     * @param respData 服务器返回的JSON数据
     * @return 响应结果 {@link Result}
     */
    public Result signupFinal(JSONObject respData){

        try {
            // checkResponseData builds the Result for the response and can throw JSONException,
            // which the catch turns into an IE1008 Result carrying the raw JSON; only the ID
            // "000000" goes on to change local state.
            Result result = checkResponseData(respData);
            if(!TextUtils.equals("000000", result.getResultID())){
                XLog.d("签约失败：" + result.getResultID());
                return result;
            }

            // Reads back the values signupBegin cached, so signupBegin must have been called first
            // for this response.
            String userName = (String) readCacheData("USER_NAME");
            String signCode = (String) readCacheData("TATTED_CODE");

            // 将签约成功的用户信息保存到用户配置文件中
            SharedPreferences.Editor userSpEditor = getUserSP(userName).edit();
            userSpEditor.putString("userName", userName);
            userSpEditor.putString("signCode", signCode);
            // optString and optInt do not throw on missing fields: an absent mobile, realname or
            // email is stored as "", and an absent iscert, istoken or keylength as 0, which
            // isCertUser and isTokenUser then read as false.
            userSpEditor.putString("mobileNo", respData.optString("mobile"));
            userSpEditor.putString("realName", respData.optString("realname"));
            userSpEditor.putString("email", respData.optString("email"));
            userSpEditor.putInt("isCertEnable", respData.optInt("iscert"));
            userSpEditor.putInt("isTokenEnable", respData.optInt("istoken"));
            userSpEditor.putInt("keyLength", respData.optInt("keylength"));
            userSpEditor.putString("algorithm", respData.optString("algorithm"));
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the getters see the new values right after this call.
            userSpEditor.apply();

            // The seed is stored only when collaborative mode is on and the response has a seed
            // field; signup still succeeds without one.
            if(isCollaborative() && respData.has("seed")){
                String seed = respData.getString("seed");
                InfosecOTP infosecOTP = new InfosecOTP();
                infosecOTP.writeSeed(userName.concat("_").concat("COLLABORATIVE_OTP_SEED"), seed, userName);
            }

            // 将签约成功的用户写到已签约用户列表
            SharedPreferences globalSP = getGlobalSP();
            // The stored set is copied rather than edited, since Android does not allow changing
            // the instance getStringSet returns; e.g. stored {"a"} plus user "b" saves {"a","b"},
            // and a user already present leaves the set as it was.
            Set<String> signedUsers = globalSP.getStringSet("REGISTED_USERS", null);
            Set<String> newSignedUsers = new HashSet<>();
            if(signedUsers!=null && signedUsers.size()>0){
                newSignedUsers.addAll(signedUsers);
            }
            newSignedUsers.add(userName);
            globalSP.edit().putStringSet("REGISTED_USERS", newSignedUsers).apply();

            XLog.d("签约成功");
            // getString throws JSONException if resultcode is absent, which lands in the catch
            // after the preferences and the user list have already been written.
            return new Result(respData.getString("resultcode"));
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "签约失败:JSON异常", e);
            XLog.d("签约失败:JSON异常：" + e);
            return new Result("IE1008", respData.toString());
        }
    }

    /**
     * 获取By SDK签约成功的本地用户名列表。<p>
     * 签约成功的用户名都会被保存在SharedPreference中，用户名列列表可从本方法获取。
     * @return 由签约用户名组成的列表
     */
    public List<String> getSignedUsers(){
        // Returns a fresh list, empty rather than null when nobody has signed up; its order
        // follows the stored set and is not fixed.
        List<String> signedUsers = new ArrayList<>();
        // 从配置中获取已签约的用户
        Set<String> strings = getGlobalSP().getStringSet("REGISTED_USERS", null);
        if(strings!=null && strings.size()>0){
            signedUsers.addAll(strings);
        }
        return signedUsers;
    }

    /**
     * 获取用户的签约码。
     * @param userName 用户名，不能为空。
     * @return 该用户的签约码。
     */
    public String getSignCode(String userName){
        // Each per-user getter returns null when nothing is stored, e.g. before signup or after
        // deleteUser cleared that user's preferences.
        return getUserSP(userName).getString("signCode", null);
    }

    /**
     * 获取用户绑定的手机号码。
     * @param userName 用户名，不能为空。
     * @return 用户绑定的手机号码。
     */
    public String getMobileNo(String userName){
        return getUserSP(userName).getString("mobileNo", null);
    }

    /**
     * 获取用户绑定的邮箱地址。
     * @param userName 用户名，不能为空。
     * @return 用户绑定的邮箱地址。
     */
    public String getEmail(String userName){
        return getUserSP(userName).getString("email", null);
    }

    /**
     * 获取用户描述。
     * @param userName 用户名，不能为空。
     * @return 用户的真实姓名描述。
     */
    public String getRealName(String userName){
        return getUserSP(userName).getString("realName", null);
    }

    /**
     * 判断用户是否被锁定
     * @param userName 用户名，不能为空。
     * @return <code>true</code>：被锁定、<code>false</code>:未锁定。
     */
    public boolean isLocked(String userName){
        // The lock flag is written only by lockFinal and unLockFinal; a user never locked reads as
        // false.
        return getUserSP(userName).getBoolean("USER_LOCKED", false);
    }

    /**
     * 判断用户是否是证书用户。
     * @param userName 用户名，不能为空。
     * @return <code>true</code>：是证书用户、<code>false</code>:不是证书用户。
     */
    public boolean isCertUser(String userName){
        // signupFinal stores iscert as an int, and only the value 1 counts as true; 0, a missing
        // value or any other number gives false.
        return 1 == getUserSP(userName).getInt("isCertEnable", 0);
    }

    /**
     * 判断用户是否是令牌用户。
     * @param userName 用户名，不能为空。
     * @return <code>true</code>：是令牌用户、<code>false</code>:不是令牌用户。
     */
    public boolean isTokenUser(String userName){
        // Same rule as isCertUser, applied to the istoken value saved at signup.
        return 1 == getUserSP(userName).getInt("isTokenEnable", 0);
    }

    /**
     * 删除用户。
     * <p>删除用户后将会将用户信息、用户证书、用户令牌等用户相关信息从本地手机中全部清除。
     * @param userName 用户名，不能为空。
     * @return 用户是否删除成功。 <code>true</code>删除成功；<code>false</code>删除失败。
     */
    public boolean deleteUser(String userName){
        // A null or empty name returns false before any preferences are touched.
        if(TextUtils.isEmpty(userName)){
            return false;
        }

        // 删除该用户的所有信息、包括用户名、手机号、邮箱地址等
        getUserSP(userName).edit().clear().apply();

        // 从签约列表中查询该用户是否存在
        SharedPreferences globalSP = getGlobalSP();
        // The per-user preferences were cleared above, before this lookup, so a name missing from
        // REGISTED_USERS still loses its stored details even though false is returned.
        Set<String> stringSet = globalSP.getStringSet("REGISTED_USERS", null);
        // A missing set is treated as empty, which makes the contains check fail and return false.
        if(stringSet==null){
            stringSet = new HashSet<>();
        }
        // 不存在该用户直接返回
        if(!stringSet.contains(userName)){
            return false;
        }
        // 将剩下的签约用户保存到配置文件设置
        HashSet<String> newSet = new HashSet<>(stringSet);
        // As in signupFinal, a copy is edited because the set from getStringSet must not be
        // changed in place.
        newSet.remove(userName);
        globalSP.edit().putStringSet("REGISTED_USERS", newSet).apply();
        // 删除所有该用户下的证书信息
        IMSCertAction certAction = new IMSCertAction(context);
        // Certificate and token data are cleared only for a user that was in the signed-up list;
        // the early return above skips both.
        certAction.clearCertData(userName);
        // 删除所有该用户下的令牌信息
        IMSTokenAction tokenAction = new IMSTokenAction(context);
        tokenAction.clearTokenData(userName);

        XLog.d("删除用户成功");
        // true means the name was found in the list and every clearing step was run.
        return true;
    }

    /**
     * 锁定用户。
     * @param userName 用户名，不能为空。
     * @return 网络请求数据，参数不合法时返回<code>null</code>。
     */
    public Map<String, String> lockBegin(@NonNull String userName){
        // Only the user name is needed; lockFinal receives it again as an argument rather than
        // through the cache.
        if(TextUtils.isEmpty(userName)){
            IMSSdk.mLogger.log(Level.SEVERE , "锁定失败:参数不合法", new String[]{userName});
            XLog.d("锁定失败:参数不合法" + Arrays.toString(new String[]{userName}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 锁定用户第二步响应。
     * @param userName 用户名，不能为空。
     * @param respData JSON数据，不能为空。
     * @return 响应结果 {@link Result}
     */
    public Result lockFinal(String userName, JSONObject respData){

        try {
            Result checkResult = checkResponseData(respData);
            if(!TextUtils.equals("000000", checkResult.getResultID())){
                XLog.d("锁定用户失败：" + checkResult.getResultID());
                return checkResult;
            }

            // The flag is set only after the "000000" check, so a refused lock leaves isLocked
            // unchanged.
            SharedPreferences.Editor userSPEditor = getUserSP(userName).edit();
            userSPEditor.putBoolean("USER_LOCKED", true);
            userSPEditor.apply();

            XLog.d("锁定用户成功");
            return new Result(respData.getString("resultcode"));
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "锁定失败:JSON异常", e);
            XLog.d("锁定失败:JSON异常：" + e);
            return new Result("IE1008", respData.toString());
        }
    }

    /**
     * 解锁用户。
     * @param userName 用户名，不能为空。
     * @param unLockCode 解锁码，不能为空。
     * @return 网络请求数据，参数不合法时返回<code>null</code>。
     */
    public Map<String, String> unLockBegin(@NonNull String userName, @NonNull String unLockCode){
        // Both the user name and the unlock code must be non-empty; the code is sent under the key
        // "locktrade".
        if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(unLockCode)){
            IMSSdk.mLogger.log(Level.SEVERE , "解锁失败:参数不合法", new String[]{userName, unLockCode});
            XLog.d("解锁失败:参数不合法" + Arrays.toString(new String[]{userName, unLockCode}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("locktrade", unLockCode);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 解锁用户第二步响应。
     * @param userName 用户名，不能为空。
     * @param respData JSON数据，不能为空。
     * @return 响应结果 {@link Result}
     */
    public Result unLockFinal(String userName, JSONObject respData){

        try {
            Result checkResult = checkResponseData(respData);
            if(!TextUtils.equals("000000", checkResult.getResultID())){
                XLog.d("解锁失败：" + checkResult.getResultID());
                return checkResult;
            }

            SharedPreferences.Editor userSPEditor = getUserSP(userName).edit();
            // Writing false rather than removing the key gives isLocked the same answer as for a
            // user who was never locked.
            userSPEditor.putBoolean("USER_LOCKED", false);
            userSPEditor.apply();

            XLog.d("解锁成功");
            return new Result(respData.getString("resultcode"));
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "解锁失败:JSON异常", e);
            XLog.d("解锁失败:JSON异常：" + e);
            return new Result("IE1008", respData.toString());
        }
    }

    /**
     * 添加新用户
     * @param userName 用户名，不能为空；
     * @param realName 真实姓名，不能为空；
     * @param mobileNo 手机号码，指定发送到手机时不能为空；
     * @param emailAddr 邮箱地址，指定发送到邮箱时不能为空；
     * @param regCodeFlag 激活码发送类型，2-发送到手机； 1-发送到邮箱；
     * @param userType 用户类型，作为istoken参数发送
     * @return 网络请求数据，发生错误时返回<code>null</code>。
     */
    public Map<String, String> newUserBegin(@NonNull String userName, @NonNull String realName,
                                    @NonNull String mobileNo, @NonNull String emailAddr, int regCodeFlag, int userType){
        // The arguments are gathered once so each failure log below reports all of them, with the
        // flag as a string.
        String [] occurParams = new String[]{userName, realName, mobileNo, emailAddr, String.valueOf(regCodeFlag)};
        if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(realName)){
            IMSSdk.mLogger.log(Level.SEVERE , "添加新用户失败:参数不合法", occurParams);
            XLog.d("添加新用户失败：" + "添加新用户失败:参数不合法" + Arrays.toString(occurParams));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // 指定手机号码发送激活码方式但是手机号码却为空
        if(2 == regCodeFlag && TextUtils.isEmpty(mobileNo)){
            IMSSdk.mLogger.log(Level.SEVERE , "添加新用户失败:指定发送到手机但手机号为空", occurParams);
            XLog.d("添加新用户失败：" + "添加新用户失败:指定发送到手机但手机号为空" + Arrays.toString(occurParams));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // 指定邮箱发送激活码方式但是邮箱地址却为空
        if(1 == regCodeFlag && TextUtils.isEmpty(emailAddr)){
            IMSSdk.mLogger.log(Level.SEVERE , "添加新用户失败:指定发送到邮箱但地址为空", occurParams);
            XLog.d("添加新用户失败：" + "添加新用户失败:指定发送到邮箱但地址为空" + Arrays.toString(occurParams));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // Any regCodeFlag other than 1 or 2 passes both checks with no contact required; e.g. flag
        // 1 with mobile "" and email "x" sends flag, email and no mobile key, since empty contact
        // values are left out below.
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("realname", realName);
        params.put("flag", String.valueOf(regCodeFlag));
        // userType is sent under the istoken key as its decimal string, e.g. 1 becomes "1".
        params.put("istoken", String.valueOf(userType));

        if(!TextUtils.isEmpty(mobileNo)){
            params.put("mobile", mobileNo);
        }

        if(!TextUtils.isEmpty(emailAddr)){
            params.put("email", emailAddr);
        }
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 添加新用户第二步响应
     * @param respData 服务器返回的JSON数据
     * @return 响应结果 {@link Result}
     */
    public Result newUserFinal(JSONObject respData){
        try {
            Result result = checkResponseData(respData);
            if(!TextUtils.equals("000000", result.getResultID())){
                XLog.d("添加新用户失败：" + result.getResultID());
                return result;
            }

            // On success the response must contain uid; if it is absent, JSONException yields
            // IE1008. The uid is passed to Result with the resultcode, and nothing is stored
            // locally.
            String uid = respData.getString("uid");
            XLog.d("添加新用户成功");
            return new Result(respData.getString("resultcode"), uid);
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "添加新用户失败:JSON异常", e);
            XLog.d("添加新用户失败:JSON异常：" + e);
            return new Result("IE1008", respData.toString());
        }
    }

    /**
     * 申请签约码
     * @param userName 用户名，uid、userName必须指定一个；
     * @param uid 唯一标识码，uid、userName必须指定一个；
     * @param regCodeFlag 激活码发送类型；
     * @return 网络请求数据，发生错误时返回<code>null</code>。
     */
    public Map<String, String> signCodeBegin(@NonNull String userName, @NonNull String uid, int regCodeFlag){
        // The check fails only when both identifiers are empty; either one is enough.
        if(TextUtils.isEmpty(userName) && TextUtils.isEmpty(uid)){
            IMSSdk.mLogger.log(Level.SEVERE , "获取签约码失败:参数不合法", new String[]{userName, uid, String.valueOf(regCodeFlag)});
            XLog.d("获取签约码失败:参数不合法" + Arrays.toString(new String[]{userName, uid, String.valueOf(regCodeFlag)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        // uid takes precedence: with both given, only uid and flag are sent, and the device
        // identifier goes out only with a user name, e.g. uid "u1" and name "alice" give the keys
        // uid and flag.
        if(TextUtils.isEmpty(uid)){
            params.put("username", userName);
            params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        }else{
            params.put("uid", uid);
        }
        params.put("flag", String.valueOf(regCodeFlag));
        return params;
    }

    /**
     * 申请签约码第二步响应。
     * @param respData JSON数据，不能为空。
     * @return 响应结果 {@link Result}
     */
    public Result signCodeFinal(JSONObject respData){

        try {
            // The checked Result is returned as is, success or not; this operation changes no
            // local state.
            return checkResponseData(respData);
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取签约码失败:JSON异常", e);
            XLog.d("获取签约码失败:JSON异常：" + e);
            return new Result("IE1008", respData.toString());
        }
    }

    /**
     * 根据用户名获取用户账户状态
     * @param userName 用户名，不能为空；
     * @return 网络请求数据，发生错误时返回<code>null</code>。
     */
    public Map<String, String> statusOnLineBegin(@NonNull String userName){
        if(TextUtils.isEmpty(userName)){
            IMSSdk.mLogger.log(Level.SEVERE , "获取状态失败:参数不合法", userName);
            XLog.d("获取状态失败:参数不合法" + userName);
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 获取用户账户状态第二步响应。
     * @param respData JSON数据，不能为空。
     * @return 响应结果 {@link Result}
     */
    public Result statusOnLineFinal(JSONObject respData){

        try {
            Result result = checkResponseData(respData);
            if(!TextUtils.equals("000000", result.getResultID())){
                XLog.d("获取状态失败：" + result.getResultID());
                return result;
            }
            // On success the description becomes the response minus resultcode, e.g. a body with
            // resultcode and two other fields gives a description holding only those two; remove()
            // changes the caller's JSONObject, so respData lacks resultcode afterwards.
            Result replyResult = new Result(respData.getString("resultcode"));
            respData.remove("resultcode");
            replyResult.setResultDesc(respData.toString());
            XLog.d("获取状态成功");
            return replyResult;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:JSON异常", e);
            XLog.d("获取状态失败:JSON异常：" + e);
            return new Result("IE1008", respData.toString());
        }
    }

    /**
     * 更新用户信息
     * @param uid 用户唯一标识，uid、userName必须指定一个
     * @param userName 用户名，uid、userName必须指定一个
     * @param realname 用户真实姓名，不能为空
     * @param email 用户邮箱
     * @param mobile 用户手机号码
     * @return 网络请求数据，发生错误时返回<code>null</code>。
     */
    public Map<String, String> updateUserForAllBegin(String uid, String userName, @NonNull String realname,
                                             String email, String mobile){

        // realname is checked first, so an empty realname is reported even when both identifiers
        // are also missing.
        if(TextUtils.isEmpty(realname)){
            IMSSdk.mLogger.log(Level.SEVERE , "更新用户失败:参数不合法，真实姓名为空");
            XLog.d("更新用户失败:参数不合法，真实姓名为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }
        if(TextUtils.isEmpty(userName) && TextUtils.isEmpty(uid)){
            IMSSdk.mLogger.log(Level.SEVERE , "更新用户失败:参数不合法", new String[]{userName, uid});
            XLog.d("更新用户失败:参数不合法" + Arrays.toString(new String[]{userName, uid}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        // Same identifier rule as signCodeBegin: a non-empty uid wins, and only the user-name path
        // sends the device identifier.
        if(TextUtils.isEmpty(uid)){
            params.put("username", userName);
            params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        }else{
            params.put("uid", uid);
        }
        // email and mobile may be null; a null one is left out, as a form field can't be null.
        if(email != null){
            params.put("email", email);
        }
        if(mobile != null){
            params.put("mobile", mobile);
        }
        // Unlike newUserBegin, which skips empty contact values, an email or mobile of "" is still
        // sent here.
        params.put("realname", realname);
        return params;
    }


    /**
     * 更新用户信息。
     * @param userName 用户名。
     * @param respData JSON数据，不能为空。
     * @return 响应结果 {@link Result}
     */
    public Result updateUserForAllFinal(String userName, String emailAddress,
                                        @NonNull String realname, String mobile,
                                        JSONObject respData){
        try {
            Result result = checkResponseData(respData);
            if(!TextUtils.equals("000000", result.getResultID())){
                XLog.d("更新信息失败：" + result.getResultID());
                return result;
            }

            // 将更新后的用户信息保存到用户配置文件中
            SharedPreferences.Editor userSpEditor = getUserSP(userName).edit();
            // The values stored are the caller's arguments, not fields from the response; a null
            // passed to putString removes that key, so the matching getter then returns null.
            userSpEditor.putString("email", emailAddress);
            userSpEditor.putString("mobileNo", mobile);
            userSpEditor.putString("realName", realname);
            userSpEditor.apply();

            // As in statusOnLineFinal, the description is the response with resultcode removed
            // from respData.
            Result replyResult = new Result(respData.getString("resultcode"));
            respData.remove("resultcode");
            replyResult.setResultDesc(respData.toString());
            XLog.d("更新信息成功");
            return replyResult;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "更新信息失败:JSON异常", e);
            XLog.d("更新信息失败:JSON异常：" + e);
            return new Result("IE1008", respData.toString());
        }
    }

    /**
     * 邮箱更新
     * @param userName 用户名，uid、userName必须指定一个
     * @param uid 用户标识，uid、userName必须指定一个
     * @param emailAddress 新邮箱地址
     * @return 网络请求数据，发生错误时返回<code>null</code>。
     */
    public Map<String, String> updateEmailBegin(@NonNull String userName, @NonNull String uid,
                                                @NonNull String emailAddress){
        // Either identifier is enough; emailAddress itself is not checked for emptiness.
        if(TextUtils.isEmpty(userName) && TextUtils.isEmpty(uid)){
            IMSSdk.mLogger.log(Level.SEVERE , "邮箱更新失败:参数不合法", new String[]{userName, uid});
            XLog.d("邮箱更新失败:参数不合法" + Arrays.toString(new String[]{userName, uid}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        if(TextUtils.isEmpty(uid)){
            params.put("username", userName);
            params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        }else{
            params.put("uid", uid);
        }
        params.put("email", emailAddress);
        // The new address is cached so updateEmailFinal can store it once the server accepts it; a
        // second updateEmailBegin before that Final replaces it.
        writeCacheData("email", emailAddress);
        return params;
    }

    /**
     * 邮箱更新的第二步响应。
     * @param userName 用户名。
     * @param respData JSON数据，不能为空。
     * @return 响应结果 {@link Result}
     */
    public Result updateEmailFinal(@NonNull String userName, JSONObject respData){

        try {
            Result result = checkResponseData(respData);
            if(!TextUtils.equals("000000", result.getResultID())){
                XLog.d("更新邮箱失败：" + result.getResultID());
                return result;
            }
            // Reads the address cached by updateEmailBegin, so the two must be called in that
            // order; the cache has a single "email" entry, not one per user.
            String newEmail = (String) readCacheData("email");
            // 将更新后的邮箱保存到用户配置文件中
            SharedPreferences.Editor userSpEditor = getUserSP(userName).edit();
            userSpEditor.putString("email", newEmail);
            userSpEditor.apply();

            // Same description rule as statusOnLineFinal: resultcode is removed from respData and
            // the rest becomes the description.
            Result replyResult = new Result(respData.getString("resultcode"));
            respData.remove("resultcode");
            replyResult.setResultDesc(respData.toString());
            XLog.d("更新邮箱成功");
            return replyResult;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "更新邮箱失败:JSON异常", e);
            XLog.d("更新邮箱失败:JSON异常：" + e);
            return new Result("IE1008", respData.toString());
        }
    }

}
