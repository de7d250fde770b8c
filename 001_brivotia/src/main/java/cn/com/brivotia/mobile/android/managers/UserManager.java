/*
 * UserManager gives one set of user operations (create, fetch a sign code, sign up, lock, unlock,
 * query status, update details or email) in two forms: one reports through a
 * Result.ResultListener, the other blocks and returns a Result. Each remote operation runs three
 * steps on the shared IMSUserAction. A *Begin call builds the request parameters or returns null.
 * The parameters are posted through IMSSdk.networkInterface to "/" + IMSSdk.APP_NAME + a
 * "/user/..." path. The JSON reply goes to the matching *Final call, which makes the Result. The
 * remaining methods only forward local queries to IMSUserAction and send nothing over the network.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSUserAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 用户管理类
 */
@Keep
public class UserManager {

    /**
     * Every method in this class goes through this one instance. When a *Begin call returns null,
     * the methods report this instance's getLatestResult() instead of sending anything, so the
     * Begin call and that read must stay together on the same object.
     */
    private IMSUserAction imsUserAction;

    public UserManager(Context context) {
        // The Context is only handed to IMSUserAction and is not kept in this class.
        imsUserAction = new IMSUserAction(context);
    }

    /**
     * 新建用户
     *
     * @param userName     用户名
     * @param realName     真实姓名
     * @param mobileNo     手机号
     * @param emailAddr    邮箱地址
     * @param regCodeFlag  参数标识
     * @param resultListener 回调方法
     */
    public void newUser(@NonNull final String userName, @NonNull final String realName, @NonNull final String mobileNo,
                        @NonNull final String emailAddr, final int regCodeFlag, final int userType, @NonNull final Result.ResultListener resultListener) {
        // A null map from newUserBegin stops the operation before any request is made. In that
        // case the listener is called at once, on the caller's thread, with the action's latest
        // result, and no network callback follows.
        Map<String, String> params = imsUserAction.newUserBegin(userName, realName, mobileNo,
                emailAddr, regCodeFlag, userType);
        if (params == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        // The path is built by concatenation, so an APP_NAME of "app" gives "/app/user/newUser".
        // The blocking newUser below posts to the same path.
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/newUser"),
                params, new NetworkInterface.NetworkCallback<JSONObject>() {
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        // The callback form runs the reply through the base callback's
                        // decodeFilter before newUserFinal sees it. The blocking form below passes
                        // the raw httpPost reply straight to newUserFinal without this step.
                        JSONObject responseobj = super.decodeFilter(callbackData);
                        Result result = imsUserAction.newUserFinal(responseobj);
                        resultListener.handleResult(result);
                    }

                    public void onFailed(@NonNull String errorMsg) {
                        // A transport failure becomes Result "IE1007" carrying the error text. The
                        // listener is called before the two log lines, so a listener that throws
                        // would stop the logging.
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        XLog.d("添加新用户失败：" + errorMsg);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户添加失败:" + errorMsg);
                    }
                });
    }

    /**
     * 新建用户
     *
     * @param userName    用户名
     * @param realName    真实姓名
     * @param mobileNo    手机号
     * @param emailAddr   邮箱地址
     * @param regCodeFlag 参数标识
     * @return 返回处理结果
     */
    public Result newUser(@NonNull final String userName, @NonNull final String realName, @NonNull final String mobileNo,
                          @NonNull final String emailAddr, final int regCodeFlag, final int userType) {
        // The try block covers Begin, the post and Final. An exception from any of the three is
        // caught here and returned as Result "IE1015" wrapping it, so the caller never sees the
        // exception itself.
        try {
            Map<String, String> params = imsUserAction.newUserBegin(userName, realName, mobileNo, emailAddr, regCodeFlag, userType);
            if (params == null) {
                return imsUserAction.getLatestResult();
            }
            //发送信息给服务器
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/newUser"), params);
            //服务器返回数据到本地客户端，解析反馈信息
            return imsUserAction.newUserFinal(jsonObject);
        } catch (Exception e) {
            // The stack trace goes only to standard error. The caller learns of the failure only
            // from the returned "IE1015" Result.
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 获取用户激活码或者动态口令
     *
     * @param resultListener 回调方法
     */
    public void getSignCode(@NonNull final String userName, @NonNull final String uid, final int regCodeFlag, @NonNull final Result.ResultListener resultListener) {
        // The sign code is requested from the "/user/refreshCode" path. signCodeBegin receives the
        // user name, the uid and regCodeFlag, and signCodeFinal receives only the decoded reply.
        Map<String, String> params = imsUserAction.signCodeBegin(userName, uid, regCodeFlag);
        if (params == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/refreshCode"),
                params, new NetworkInterface.NetworkCallback<JSONObject>() {
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject responseobj = super.decodeFilter(callbackData);
                        Result result = imsUserAction.signCodeFinal(responseobj);
                        resultListener.handleResult(result);
                    }

                    public void onFailed(@NonNull String errorMsg) {
                        // The failure code "IE1007" is the same one newUser uses, so the code
                        // alone does not tell these two operations apart.
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "获取签约码失败:" + errorMsg);
                        XLog.d("获取签约码失败:" + errorMsg);
                    }
                });
    }

    /**
     * 获取用户激活码或者动态口令
     *
     * @return 返回处理结果
     */
    public Result getSignCode(@NonNull final String userName, @NonNull final String uid, final int regCodeFlag) {
        // The blocking form follows the callback form step for step, but skips decodeFilter and
        // turns any exception into "IE1015".
        try {
            Map<String, String> params = imsUserAction.signCodeBegin(userName, uid, regCodeFlag);
            if (params == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/refreshCode"), params);
            return imsUserAction.signCodeFinal(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * sdk签约
     *
     * @param userName    用户名
     * @param signCode      签约激活码或动态口令
     * @param resultListener 回调方法
     */
    public void signUp(@NonNull final String userName, @NonNull final String signCode, @NonNull final Result.ResultListener resultListener) {
        // Sign-up posts to "/user/getUserInfo", not to a path named after sign-up. signupFinal
        // receives only the reply.
        Map<String, String> params = imsUserAction.signupBegin(userName, signCode);
        if (params == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getUserInfo"),
                params, new NetworkInterface.NetworkCallback<JSONObject>() {
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject responseobj = super.decodeFilter(callbackData);
                        Result result = imsUserAction.signupFinal(responseobj);
                        resultListener.handleResult(result);
                    }

                    public void onFailed(@NonNull String errorMsg) {
                        // A sign-up transport failure is reported as "IE1026".
                        Result result = new Result("IE1026", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户签约失败:" + errorMsg);
                        XLog.d("用户签约失败:" + errorMsg);
                    }
                });
    }

    /**
     * sdk签约
     *
     * @param userName    用户名
     * @param signCode      签约激活码或动态口令
     * @return 返回处理结果
     */
    public Result signUp(@NonNull final String userName, @NonNull String signCode) {
        try {
            Map<String, String> params = imsUserAction.signupBegin(userName, signCode);
            if (params == null) {
                return imsUserAction.getLatestResult();
            }
            //发送信息给服务器
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getUserInfo"), params);
            //服务器返回数据到本地客户端，解析反馈信息
            return imsUserAction.signupFinal(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 用户锁定
     *
     * @param userName    用户名
     * @param resultListener 回调方法
     */
    public void lockUser(@NonNull final String userName, @NonNull final Result.ResultListener resultListener) {
        // userName is final because the anonymous callback captures it. lockFinal receives the
        // user name together with the reply.
        final Map<String, String> params = imsUserAction.lockBegin(userName);
        if (params == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/lockUser"),
                params, new NetworkInterface.NetworkCallback<JSONObject>() {
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject responseobj = super.decodeFilter(callbackData);
                        Result result = imsUserAction.lockFinal(userName, responseobj);
                        resultListener.handleResult(result);
                    }

                    public void onFailed(@NonNull String errorMsg) {
                        // A lock transport failure is reported as "IE1027".
                        Result result = new Result("IE1027", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户锁定失败:" + errorMsg);
                        XLog.d("用户锁定失败:" + errorMsg);
                    }
                });
    }

    /**
     * 用户锁定
     *
     * @param userName    用户名
     * @return 返回处理结果
     */
    public Result lockUser(@NonNull final String userName) {
        // The same user name goes to both lockBegin and lockFinal. The reply reaches lockFinal
        // without decodeFilter.
        try {
            final Map<String, String> params = imsUserAction.lockBegin(userName);
            if (params == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/lockUser"), params);
            return imsUserAction.lockFinal(userName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 用户解锁
     *
     * @param userName   用户名
     * @param unLockCode 解锁码
     * @param resultListener 回调方法
     */
    public void unLockUser(@NonNull final String userName, @NonNull String unLockCode, @NonNull final Result.ResultListener resultListener) {
        // The unlock code is passed only to unLockBegin. unLockFinal later receives just the user
        // name and the decoded reply.
        final Map<String, String> params = imsUserAction.unLockBegin(userName, unLockCode);
        if (params == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/unlockUser"),
                params, new NetworkInterface.NetworkCallback<JSONObject>() {
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject responseobj = super.decodeFilter(callbackData);
                        Result result = imsUserAction.unLockFinal(userName, responseobj);
                        resultListener.handleResult(result);
                    }

                    public void onFailed(@NonNull String errorMsg) {
                        // "IE1049" is also the failure code for getStatusOnLine, updateUserForAll
                        // and updateUserEmail, so a listener shared between these operations
                        // cannot tell them apart by code.
                        Result result = new Result("IE1049", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户解锁失败:" + errorMsg);
                        XLog.d("用户解锁失败:" + errorMsg);
                    }
                });
    }

    /**
     * 用户解锁
     *
     * @param userName   用户名
     * @param unLockCode 解锁码
     * @return 返回处理结果
     */
    public Result unLockUser(@NonNull final String userName, @NonNull String unLockCode) {
        // The unlock code is used only to build the parameters. Any exception along the way
        // becomes "IE1015".
        try {
            final Map<String, String> params = imsUserAction.unLockBegin(userName, unLockCode);
            if (params == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/unlockUser"), params);
            return imsUserAction.unLockFinal(userName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 获取用户签约状态
     *
     * @param userName   用户名
     * @param resultListener 回调方法
     */
    public void getStatusOnLine(@NonNull String userName, @NonNull final Result.ResultListener resultListener) {
        // userName is not final and is used only here. statusOnLineFinal works from the reply
        // alone and does not receive the name.
        final Map<String, String> params = imsUserAction.statusOnLineBegin(userName);
        if (params == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getUserState"),
                params, new NetworkInterface.NetworkCallback<JSONObject>() {
                    public void onSucceed(@NonNull JSONObject callbackData) {

                        // The reply is decoded before the status is read from it, just as in the
                        // other callbacks.
                        JSONObject responseobj = super.decodeFilter(callbackData);
                        Result result = imsUserAction.statusOnLineFinal(responseobj);
                        resultListener.handleResult(result);
                    }

                    public void onFailed(@NonNull String errorMsg) {
                        Result result = new Result("IE1049", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户状态获取失败:" + errorMsg);
                        XLog.d("用户状态获取失败:" + errorMsg);
                    }
                });
    }

    /**
     * 获取用户签约状态
     *
     * @param userName   用户名
     * @return 返回处理结果
     */
    public Result getStatusOnLine(@NonNull String userName) {
        // The blocking status query posts to "/user/getUserState", the same path the callback form
        // uses.
        try {
            final Map<String, String> params = imsUserAction.statusOnLineBegin(userName);
            if (params == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getUserState"), params);
            return imsUserAction.statusOnLineFinal(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 更新用户信息
     *
     * @param userName       用户名
     * @param emailAddress   邮件地址
     * @param mobile         手机号
     * @param resultListener 回调方法
     */

    public void updateUserForAll(final String userName, String uid, final String emailAddress, @NonNull final String realname, final String mobile, @NonNull final Result.ResultListener resultListener) {
        // The arguments are passed in a different order from this method's parameters: uid first,
        // then userName, realname, emailAddress and mobile. Keep this order if the signature
        // changes. uid is not passed to updateUserForAllFinal.
        final Map<String, String> params = imsUserAction.updateUserForAllBegin(uid, userName, realname, emailAddress, mobile);
        if (params == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/updateUserForAll"),
                params, new NetworkInterface.NetworkCallback<JSONObject>() {
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject responseobj = super.decodeFilter(callbackData);
                        // The new email, real name and mobile are sent to updateUserForAllFinal
                        // together with the decoded reply, not read back from the server reply by
                        // this class.
                        Result result = imsUserAction.updateUserForAllFinal(userName, emailAddress, realname, mobile, responseobj);
                        resultListener.handleResult(result);
                    }

                    public void onFailed(@NonNull String errorMsg) {
                        Result result = new Result("IE1049", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户信息更新失败:" + errorMsg);
                        XLog.d("用户信息更新失败:" + errorMsg);
                    }
                });
    }


    /**
     * 更新用户邮件地址信息
     *
     * @param userName     用户名
     * @param uid          签约号
     * @param emailAddress 邮件地址
     * @param resultListener 回调方法
     */
    public void updateUserEmail(@NonNull final String userName, @NonNull final String uid, @NonNull String emailAddress, @NonNull final Result.ResultListener resultListener) {
        // Email updates post to the general "/user/updateUser" path. updateEmailBegin receives the
        // user name, the uid and the new address.
        final Map<String, String> params = imsUserAction.updateEmailBegin(userName, uid,emailAddress);
        if (params == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }

        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/updateUser"),
                params, new NetworkInterface.NetworkCallback<JSONObject>() {
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject responseobj = super.decodeFilter(callbackData);
                        // updateEmailFinal receives only the user name and the reply. The new
                        // address is not passed to it here.
                        Result result = imsUserAction.updateEmailFinal(userName, responseobj);
                        resultListener.handleResult(result);
                    }

                    public void onFailed(@NonNull String errorMsg) {
                        Result result = new Result("IE1049", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户信息更新失败:" + errorMsg);
                        XLog.d("用户信息更新失败:" + errorMsg);
                    }
                });
    }

    /**
     * 更新用户邮件地址信息
     *
     * @param userName     用户名
     * @param uid          签约号
     * @param emailAddress 邮件地址
     * @return 返回处理结果
     */
    public Result updateUserEmail(@NonNull String userName, @NonNull String uid, @NonNull String emailAddress) {
        // The blocking form uses the same path and the same Begin and Final calls, and any
        // exception becomes "IE1015".
        try {
            Map<String, String> params = imsUserAction.updateEmailBegin(userName, uid, emailAddress);
            if (params == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/updateUser"), params);
            return imsUserAction.updateEmailFinal(userName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 删除用户
     *
     * @param userName 用户名
     * @return 返回处理结果
     */
    public boolean deleteUser(String userName) {

        // Deletion is delegated to IMSUserAction and sends no request from this class. The boolean
        // is returned to the caller unchanged.
        return imsUserAction.deleteUser(userName);
    }

    /**
     * 判断是否是证书用户
     *
     * @param userName 用户名
     * @return true:是，false,不是
     */
    public boolean isCertUser(String userName) {

        // This check, and the other lookups below it, forward directly to IMSUserAction. They make
        // no request, use no listener and do not read getLatestResult.
        return imsUserAction.isCertUser(userName);
    }

    /**
     * 判断是否是口令卡用户
     *
     * @param userName 用户名
     * @return true:是，false,不是
     */
    public boolean isTokenUser(String userName) {

        return imsUserAction.isTokenUser(userName);
    }

    /**
     * 判断用户是否被加锁
     *
     * @param userName 用户名
     * @return true:加锁，false,不加锁
     */
    public boolean isLocked(String userName) {
        // The lock state is read from IMSUserAction, not from the server. A lockUser or unLockUser
        // call that ended in a transport failure never reaches lockFinal or unLockFinal.
        return imsUserAction.isLocked(userName);
    }

    /**
     * 获取签约过的用户
     *
     * @return 返回签约过的用户
     */
    public List<String> getSignedUsers() {

        // The list comes straight from IMSUserAction and is returned exactly as that call gives
        // it.
        return imsUserAction.getSignedUsers();
    }

    /**
     * 获取签约过的用户手机号
     *
     * @return 返回签约过的用户手机号码
     */
    public String getMobileNo(String userName) {

        // The mobile number, email and real name lookups each take a user name and return
        // IMSUserAction's value for that user unchanged.
        return imsUserAction.getMobileNo(userName);
    }

    /**
     * 获取签约过的用户邮箱
     *
     * @return 返回签约过的用户邮箱
     */
    public String getEmail(String userName) {

        return imsUserAction.getEmail(userName);
    }

    /**
     * 获取真实姓名
     *
     * @return 返回真实姓名
     */
    public String getRealName(String userName) {

        // The real name is read from IMSUserAction's local data. updateUserForAllFinal is the only
        // call in this class that passes it a new real name.
        return imsUserAction.getRealName(userName);
    }
}
