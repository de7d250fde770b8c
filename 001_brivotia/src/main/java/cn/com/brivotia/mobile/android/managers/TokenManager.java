/*
 * Manages a user's one-time-password token on top of IMSTokenAction: it fetches or refreshes the
 * token seed from the server, queries the user's online state, verifies and changes the PIN, and
 * produces OTP values. Most operations come in two forms: a listener form that reports through a
 * Result.ResultListener, and a blocking form that returns a Result. Server calls follow one
 * pattern: a begin method on imsTokenAction builds the request map, the map is posted through
 * IMSSdk.networkInterface, and the decoded reply goes to the matching final method. PIN-gated
 * operations run verifyPIN first and continue only on result 000000. Unless IMSSdk.enablePhoneCopy
 * is set, keyStoreUtil.initCheck must also return 000000 before PIN checks and status queries run.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSTokenAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.KeyStoreUtil;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class TokenManager {
    /**
     * Does the token work itself: it builds requests, stores seeds, counts PIN tries and computes
     * OTPs. Every public method here ends in a call on it.
     */
    IMSTokenAction imsTokenAction;
    /**
     * Instance taken from KeyStoreUtil.getInstance(context). It is only used for the initCheck
     * gate.
     */
    private KeyStoreUtil keyStoreUtil;
    public TokenManager(Context context) {
        this.imsTokenAction = new IMSTokenAction(context);
        this.keyStoreUtil=KeyStoreUtil.getInstance(context);

    }

    /**
     * Posts the seedBegin request to /<APP_NAME>/otp/getOptKey. The decoded reply and the same
     * userName and PIN then go to seedFinal, whose Result goes to the listener. A transport
     * failure gives IE1030. Unlike the blocking form, this path does not lock on IMSSdk.class.
     */
    public void requestSeed(@NonNull final String userName, @NonNull final String PIN, @NonNull final Result.ResultListener resultListener) {


       final Map request;
        // seedBegin returns null when the request can't be built. The reason is then read from
        // getLatestResult, so the caller still gets a specific Result.
        if ((request = imsTokenAction.seedBegin(userName, PIN)) == null) {
            resultListener.handleResult(imsTokenAction.getLatestResult());
            return;
        }


        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/otp/getOptKey", request, new NetworkInterface.NetworkCallback<JSONObject>() {
            public void onSucceed(@NonNull JSONObject callbackData) {

                // decodeFilter comes from NetworkCallback. The reply is filtered before seedFinal
                // sees it.
                JSONObject response = super.decodeFilter(callbackData);

                resultListener.handleResult(imsTokenAction.seedFinal(userName, PIN, response));
            }

            public void onFailed(@NonNull String errorMsg) {
                // The error message from the network layer becomes the description of the IE1030
                // result.
                Result result = new Result("IE1030", errorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:" + errorMsg);
                XLog.d("申请种子失败:" + errorMsg);
            }
        });


    }

    /**
     * Blocking seed request. It holds the IMSSdk.class monitor for the whole begin, post and final
     * sequence. Blocking seed requests therefore run one at a time, and so does any other code
     * that locks IMSSdk.class. Any exception thrown along the way becomes IE1015 carrying the
     * exception.
     */
    public Result requestSeed(@NonNull String userName, @NonNull String PIN) {
        Map request;
        JSONObject response = null;
        synchronized (IMSSdk.class) {
            try {
                if ((request = this.imsTokenAction.seedBegin(userName, PIN)) == null) {
                    return this.imsTokenAction.getLatestResult();
                } else {
                    response =
                            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/otp/getOptKey", request);
                    return this.imsTokenAction.seedFinal(userName, PIN, response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Result("IE1015", e);
            }
        }
    }

    /**
     * Verifies the PIN before asking for a new seed. Any result other than 000000 goes to the
     * caller unchanged. On success the seedBegin request is posted to /<APP_NAME>/otp/updateOptKey
     * and finished with seedFinal, the same way as requestSeed.
     */
    public void updateSeed(@NonNull final String userName, @NonNull final String PIN, @NonNull final Result.ResultListener resultListener) {


        verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    final Map request;
                    if ((request = imsTokenAction.seedBegin(userName, PIN)) == null) {
                        resultListener.handleResult(imsTokenAction.getLatestResult());
                        return;
                    }


                    IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/otp/updateOptKey", request, new NetworkInterface.NetworkCallback<JSONObject>() {
                        public void onSucceed(@NonNull JSONObject callbackData) {
                            JSONObject response = super.decodeFilter(callbackData);

                            resultListener.handleResult(imsTokenAction.seedFinal(userName, PIN, response));
                        }

                        public void onFailed(@NonNull String errorMsg) {
                            Result result = new Result("IE1030", errorMsg);
                            resultListener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "更新种子失败:" + errorMsg);
                            XLog.d("更新种子失败:" + errorMsg);
                        }
                    });
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * Blocking update. After a successful PIN check it returns the blocking requestSeed result, so
     * the request is posted to the getOptKey path under the IMSSdk.class lock. An exception from
     * either step becomes IE1015.
     */
    public Result updateSeed(@NonNull String userName, @NonNull String PIN) {
        Result result;
        try {
            if (!TextUtils.equals("000000", (result = verifyPIN(userName, PIN)).getResultID())) {
                return result;
            }
            return requestSeed(userName, PIN);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Result("IE1015", e);
        }
        return result;

    }

    /**
     * Reports the user's server-side state. It runs the initCheck gate, then statusOnLineBegin,
     * then a post to /<APP_NAME>/user/getUserState, then statusOnLineFinal on the decoded reply. A
     * transport failure gives IE1029.
     */
    public void getStatusOnLine(@NonNull final String userName, @NonNull final Result.ResultListener resultListener) {
        Result result;
        // The && short-circuits, so when enablePhoneCopy is true, initCheck is not called at all.
        if (!IMSSdk.enablePhoneCopy && !(result = keyStoreUtil.initCheck(userName)).getResultID().equals("000000")) {
            resultListener.handleResult(result);
            return ;
        }

        final Map request;
        if ((request = imsTokenAction.statusOnLineBegin(userName)) == null) {
            resultListener.handleResult(imsTokenAction.getLatestResult());
            return;
        }

        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserState", request, new NetworkInterface.NetworkCallback<JSONObject>() {
            public void onSucceed(@NonNull JSONObject callbackData) {

                JSONObject response = super.decodeFilter(callbackData);

                resultListener.handleResult(imsTokenAction.statusOnLineFinal(response));
            }

            public void onFailed(@NonNull String errorMsg) {
                Result result = new Result("IE1029", errorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:" + errorMsg);
                XLog.d("获取状态失败:" + errorMsg);
            }
        });


    }

    /**
     * Blocking state query with the same gate and endpoint. The initCheck gate runs outside the
     * try block, so only the begin, post and final steps are mapped to IE1015.
     */
    public Result getStatusOnLine(@NonNull String userName) {
        Result result ;
        if (!IMSSdk.enablePhoneCopy&&!(result=keyStoreUtil.initCheck(userName)).getResultID().equals("000000")){
            return result;
        }
        Map request;
        JSONObject response = null;
        try {
            if ((request = this.imsTokenAction.statusOnLineBegin(userName)) == null) {
                return this.imsTokenAction.getLatestResult();
            } else {
                response = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserState", request);
                return this.imsTokenAction.statusOnLineFinal(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Verifies the PIN, then asks imsTokenAction.getOTPWithID for a code from the chosen seed. The
     * algorithm, timestamp, challenge, length and interval are passed through unchanged. An empty
     * or null code gives IE1046.
     */
    public void getOTPWithSeed(@NonNull final String userName, @NonNull final String seedID, @NonNull final String PIN, @NonNull final String algorithm, final long timestamp, final String challenge, final int length, final int interval, final Result.ResultListener resultListener) {
        verifyPINWithID(userName, seedID, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {

                if (TextUtils.equals("000000", result.getResultID())) {
                    String OTP = imsTokenAction.getOTPWithID(userName, seedID, PIN, algorithm, timestamp, challenge, length, interval);

                    if (!TextUtils.isEmpty(OTP)) {
                        // The 000000 Result from verification is reused. The OTP is written into
                        // its description, so callers read the code from the description.
                        result.setResultDesc(OTP);
                        resultListener.handleResult(result);

                    } else {
                        resultListener.handleResult(new Result("IE1046"));
                    }
                } else {
                    resultListener.handleResult(result);
                }
            }
        });


    }


    /**
     * Delegates to verifyPIN with userName and PIN. It has the same result codes and the same
     * tries-left handling.
     */
    public void verifyPINWithID(@NonNull String userName, @NonNull String seedID, @NonNull String PIN, @NonNull Result.ResultListener resultListener) {
        verifyPIN(userName, PIN, resultListener);

    }

    /**
     * Works like getOTPWithSeed but without a seed ID, through imsTokenAction.getOTP. A failed PIN
     * check goes to the listener unchanged after a debug log.
     */
    public void getOTP(@NonNull final String userName, @NonNull final String PIN, @NonNull final String algorithm, final long timestamp, final String challenge, final int length, final int interval, final Result.ResultListener resultListener) {
        verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String OTP = imsTokenAction.getOTP(userName, PIN, algorithm, timestamp, challenge, length, interval);

                    if (!TextUtils.isEmpty(OTP)) {
                        result.setResultDesc(OTP);
                        resultListener.handleResult(result);

                    } else {
                        resultListener.handleResult(new Result("IE1046"));
                    }
                } else {
                    XLog.d("getOTP，密码错误");
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * Blocking OTP. It builds a new Result("000000", OTP) instead of changing the verification
     * result, and gives IE1046 when the code is empty.
     */
    public Result getOTP(@NonNull String userName, @NonNull String PIN, @NonNull String algorithm, long timestamp, String challenge, int length, int interval) {
        Result result;
        if (!TextUtils.equals("000000", (result = verifyPIN(userName, PIN)).getResultID())) {
            return result;
        } else {
            String OTP = this.imsTokenAction.getOTP(userName, PIN, algorithm, timestamp, challenge, length, interval);


            if (!TextUtils.isEmpty(OTP)) {
                result = new Result("000000", OTP);
                return result;

            } else {
                return new Result("IE1046");
            }
        }

    }

    /**
     * The old PIN must pass verifyPIN before anything changes. A failed check is passed through
     * unchanged. After that, a new PIN that is too long and a failed change both give IE1012. On
     * success the listener gets the verification result.
     */
    public void changePIN(@NonNull final String userName, @NonNull final String oldPIN, @NonNull final String newPIN, final Result.ResultListener resultListener) {
        verifyPIN(userName, oldPIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // Checked only after the old PIN is verified. At most 255 characters are
                    // accepted: a new PIN of length 256 gives IE1012 and imsTokenAction.changePIN
                    // is not called.
                    if (newPIN.length() >= 256) {
                        XLog.d("修改PIN失败，新PIN过长" + Arrays.toString(new String[]{String.valueOf(newPIN.length())}));
                        resultListener.handleResult(new Result("IE1012"));
                        return;
                    }
                    if (imsTokenAction.changePIN(userName, oldPIN, newPIN)) {
                        resultListener.handleResult(result);
                    } else {
                        // The static IMSError fields are read here to log the error code, message
                        // and detail next to the user name.
                        IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                        XLog.d("修改PIN失败:" + Arrays.toString(new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail}));
                        resultListener.handleResult(new Result("IE1012"));
                    }
                } else {
                    XLog.d("changePIN，密码错误");
                    resultListener.handleResult(result);
                }
            }
        });

    }

    /**
     * Blocking form with the same order: old-PIN check, then the length limit, then
     * imsTokenAction.changePIN. Success returns a fresh 000000 result.
     */
    public Result changePIN(@NonNull String userName, @NonNull String oldPIN, @NonNull String newPIN) {
        Result result;
        if (!TextUtils.equals("000000", (result = verifyPIN(userName, oldPIN)).getResultID())) {
            return result;
        } else {
            if (newPIN.length() >= 256) {
                XLog.d("修改PIN失败，新PIN过长" + Arrays.toString(new String[]{String.valueOf(newPIN.length())}));
                result = new Result("IE1012");
                return result;
            } else if (this.imsTokenAction.changePIN(userName, oldPIN, newPIN)) {
                result = new Result("000000");
                return result;
            } else {
                IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                result = new Result("IE1012");
                return result;
            }
        }
    }

    /**
     * A direct pass-through to imsTokenAction. It runs no PIN check or initCheck.
     */
    public boolean isSeedExist(@NonNull String userName) {
        return this.imsTokenAction.checkSeedExist(userName);
    }

    /**
     * Like isSeedExist, but checks for one seed ID. It has no PIN check either.
     */
    public boolean isSeedExistWithID(@NonNull String userName, String seedID) {
        return this.imsTokenAction.checkSeedExistWithID(userName, seedID);
    }

    /**
     * Result codes: 000000 on success, IE1013 for empty input or a PIN that is too long, IE1010
     * for a wrong PIN, IE1045 (or a failed lock's result) when the count reaches zero, and IE1044
     * for any other error.
     */
    public void verifyPIN(@NonNull String userName, @NonNull String PIN, @NonNull Result.ResultListener resultListener) {

        // In the log, a non-empty PIN is shown as ******. An empty PIN is logged as it is, so no
        // secret appears.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || resultListener == null) {
            IMSSdk.mLogger.log(Level.SEVERE, "参数为空", new String[]{userName, TextUtils.isEmpty(PIN) ? PIN : "******"});
            XLog.d("参数为空" + Arrays.toString(new String[]{userName, TextUtils.isEmpty(PIN) ? PIN : "******"}));
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // The limit matches changePIN: 255 characters pass and 256 give IE1013, before any try is
        // counted.
        if (PIN.length() >= 256) {
            XLog.d("尝试验证PIN,但PIN过长" + Arrays.toString(new String[]{String.valueOf(PIN.length())}));
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        Result result;
        // The keystore gate runs after the input checks and before imsTokenAction.verifyPIN, so a
        // failed gate leaves the try count untouched.
        if (!IMSSdk.enablePhoneCopy && !(result = keyStoreUtil.initCheck(userName)).getResultID().equals("000000")) {
            resultListener.handleResult(result);
            return ;
        }
        // The return value is coded. 10000 means the PIN matched, a positive value is the number
        // of tries left, 0 means no tries are left, and a negative value means an error. For
        // example, 3 gives IE1010 with description "3".
        int triesLeft = this.imsTokenAction.verifyPIN(userName, PIN);
        if (10000 == triesLeft) {
            resultListener.handleResult(new Result("000000"));
        } else if (triesLeft > 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{userName, String.valueOf(triesLeft)});
            XLog.d("尝试验证PIN,但验证失败" + Arrays.toString(new String[]{userName, String.valueOf(triesLeft)}));
            // The tries-left count goes into the description so the caller can show how many
            // attempts remain.
            resultListener.handleResult(new Result("IE1010", String.valueOf(triesLeft)));
        } else if (triesLeft == 0) {
            // A zero count gives IE1045, after the user is locked unless already locked; a failed
            // lock gives the lockUser result.
            if (new UserManager(IMSSdk.mContext).isLocked(userName)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定:", userName);
                XLog.d("PIN尝试次数达到上限,该用户已经被锁定:" + userName);
                resultListener.handleResult(new Result("IE1045"));
            } else {
                Result locked = new UserManager(IMSSdk.mContext).lockUser(userName);
                resultListener.handleResult(TextUtils.equals("000000", locked.getResultID()) ? new Result("IE1045") : locked);
            }
        } else {
            // This branch is reached only when triesLeft is negative. The IMSError details are
            // logged and the caller gets the generic IE1044.
            IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误:", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
            XLog.d("验证PIN码时发生错误:" + Arrays.toString(new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail}));
            resultListener.handleResult(new Result("IE1044"));
        }


    }

    /**
     * Blocking form of verifyPIN with the same order of checks and the same result codes. It
     * returns the Result instead of calling a listener, and it has no listener null test.
     */
    public Result verifyPIN(@NonNull String userName, @NonNull String PIN) {
        Result result;
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(PIN)) {
            if (PIN.length() >= 256) {
                XLog.d("尝试验证PIN,但PIN过长" + Arrays.toString(new String[]{String.valueOf(PIN.length())}));
                result = new Result("IE1013");
                return result;
            } else {
                // Here result is assigned only inside the condition. When enablePhoneCopy is true
                // it stays unassigned until the tries-left branches set it.
                if (!IMSSdk.enablePhoneCopy && !(result = keyStoreUtil.initCheck(userName)).getResultID().equals("000000")) {
                    return result;
                }
                int triesLeft = this.imsTokenAction.verifyPIN(userName, PIN);
                if (10000 == triesLeft) {
                    result = new Result("000000");
                } else if (triesLeft > 0) {
                    IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{userName, String.valueOf(triesLeft)});
                    XLog.d("尝试验证PIN,但验证失败" + Arrays.toString(new String[]{userName, String.valueOf(triesLeft)}));
                    result = new Result("IE1010", String.valueOf(triesLeft));
                } else if (triesLeft == 0) {
                    if (new UserManager(IMSSdk.mContext).isLocked(userName)) {
                        IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定:", userName);
                        XLog.d("PIN尝试次数达到上限,该用户已经被锁定:" + userName);
                        result = new Result("IE1045");
                    } else {
                        // A failed lock returns the lockUser result itself. A successful lock is
                        // turned into IE1045, the same code as an already locked user.
                        result = new UserManager(IMSSdk.mContext).lockUser(userName);
                        if (TextUtils.equals("000000", result.getResultID())) result = new Result("IE1045");
                    }
                } else {
                    IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误:", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                    XLog.d("验证PIN码时发生错误:" + Arrays.toString(new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail}));
                    result = new Result("IE1044");
                }
                return result;
            }
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "参数为空", new String[]{userName, TextUtils.isEmpty(PIN) ? PIN : "******"});
            XLog.d("参数为空" + Arrays.toString(new String[]{userName, TextUtils.isEmpty(PIN) ? PIN : "******"}));
            result = new Result("IE1013");
            return result;
        }
    }

    /**
     * Returns the user's seed IDs straight from imsTokenAction, without a PIN check.
     */
    public Set<String> getSeedIDs(@NonNull String userName) {
        return this.imsTokenAction.getSeedIDs(userName);
    }

    /**
     * Clears the user's token data through imsTokenAction with no PIN check. The boolean is its
     * success flag.
     */
    public boolean clearTokenData(@NonNull String userName) {
        return this.imsTokenAction.clearTokenData(userName);
    }

}
