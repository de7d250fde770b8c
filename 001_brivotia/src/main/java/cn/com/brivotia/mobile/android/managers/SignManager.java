/*
 * Provides signing and signature verification for users, each in a blocking form and a listener
 * form, built on IMSSignAction, IMSCertAction and CertManager. Each public signing method checks
 * its arguments, confirms the user has a certificate, and verifies the PIN through a new
 * CertManager. Only when that returns the result ID "000000" does it call the matching private
 * worker. A worker either signs locally in one call or runs a collaborative flow: a begin call
 * builds a request map, the map is posted to a server path formed from IMSSdk.APP_NAME, and a
 * final call combines the reply with the Jointer made for that attempt. Online verification skips
 * the PIN step and passes the server reply to verifyFinal, while the offline checks delegate
 * directly and return a boolean.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSSignAction;
import cn.com.brivotia.mobile.android.Jointer;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.KeyStoreUtil;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 签名管理器
 */
@Keep
public class SignManager {
    /**
     * Kept so that each worker call and each PIN check can build its own IMSSignAction or
     * CertManager with the Context given to the constructor.
     */
    private Context mContext;
    /**
     * Shared instance used by all the online and offline verification methods. The signing workers
     * do not use this field and create their own IMSSignAction on each call instead.
     */
    private IMSSignAction imsSignAction;
    /**
     * Used only for the certExist check, which runs in every public signing method after argument
     * validation and before PIN verification.
     */
    private IMSCertAction imsCertAction;
    private KeyStoreUtil keyStoreUtil;

    /**
     * The helpers are created here, when the manager is built. A SignManager therefore already
     * holds one IMSSignAction and one IMSCertAction tied to the given Context before any method is
     * called.
     */
    public SignManager(Context context) {
        mContext = context;
        imsSignAction = new IMSSignAction(context);
        imsCertAction = new IMSCertAction(context);
        keyStoreUtil = KeyStoreUtil.getInstance(context);
    }

    /**
     * 真正执行签名的函数
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型（0、1、2）
     * @param resultListener 签名结果监听器
     */
    private void doSign(@NonNull final String userName, @NonNull final String PIN,
                        @NonNull final byte[] plain, final int type, @NonNull final Result.ResultListener resultListener) {
        // A new instance is made for each attempt and captured by the callback below.
        // collaborateSignBegin, getLatestResult and collaborateSignFinal therefore all run on one
        // object that no other call of this manager touches.
        final IMSSignAction imsSignAction = new IMSSignAction(mContext);
        // Chooses the route. When true, a begin map goes to the server and the reply finishes the
        // signature. When false, imsSignAction.sign produces the signature alone, with no network
        // call.
        if (imsSignAction.isCollaborative()) {
            // This one Jointer object is passed to both collaborateSignBegin and
            // collaborateSignFinal for this attempt, and a fresh one is made on every call of
            // doSign.
            final Jointer jointer = new Jointer();
            Map map;
            // The false flag marks a plain signature; doHashSign passes true in the same position.
            // A null map means no request was built, so the else branch reports getLatestResult
            // from this same instance instead of posting.
            if ((map = imsSignAction.collaborateSignBegin(userName, plain, false, jointer)) != null) {
                // The path is "/" + APP_NAME + "/user/getSignedValNew". With an APP_NAME of "demo"
                // the request goes to "/demo/user/getSignedValNew". The listener is answered from
                // inside this callback, not by doSign itself.
                IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        // The reply goes through the callback's decodeFilter before the final step
                        // sees it. The blocking overload hands the object returned by httpPost
                        // straight to collaborateSignFinal without this step.
                        JSONObject jsonObject = super.decodeFilter(callbackData);
                        // The PIN and the signature type reach the collaborative flow only here.
                        // The begin call received just the user name, the plain data and the hash
                        // flag.
                        resultListener.handleResult(imsSignAction.collaborateSignFinal(userName, PIN, plain, type, jsonObject, jointer));
                    }

                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // A network failure maps to IE1007, the same code the local branch uses
                        // when no signature comes back, with the callback's message as the result
                        // text. The listener is called before the failure is logged.
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE,  "签名失败:".concat(errorMsg));
                        XLog.d("签名失败:".concat(errorMsg));
                    }
                });
            } else {
                // Reached when collaborateSignBegin returned null. The listener gets whatever
                // Result this instance reports as latest, and no request is sent.
                resultListener.handleResult(imsSignAction.getLatestResult());
            }
        } else {
            String signData;
            // The only failure signal checked is the returned string. TextUtils.isEmpty treats
            // null and "" alike, so either one leads to IE1007.
            if (TextUtils.isEmpty(signData = imsSignAction.sign(userName, PIN, plain, type))) {
                // The message comes from a new IMSError's toString and is used both in the SEVERE
                // log entry and in the Result handed to the listener.
                String eMsg = new IMSError().toString();
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(eMsg));
                XLog.d("签名失败，signData = null");
                resultListener.handleResult(new Result("IE1007", eMsg));
            } else {
                // On success the Result carries "000000", the same ID the public methods test for
                // after verifyPIN, together with the signature string returned by sign.
                resultListener.handleResult(new Result("000000", signData));
            }
        }
    }

    /**
     * 真正执行签名的函数（同步）
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型（0、1、2）
     * @return 签名结果
     */
    private Result doSign(@NonNull final String userName, @NonNull final String PIN,
                        @NonNull final byte[] plain, final int type) {
        // This follows the same routing as the listener version above, but every outcome is
        // returned directly, and the local instance still keeps the begin and final calls on one
        // object.
        IMSSignAction imsSignAction = new IMSSignAction(mContext);
        if (imsSignAction.isCollaborative()) {
            final Jointer jointer = new Jointer();
            Map map;
            if ((map = imsSignAction.collaborateSignBegin(userName, plain, false, jointer)) != null) {
                // Only the post and the final step are inside this try. An exception from either
                // becomes IE1015 wrapping the exception. Exceptions from isCollaborative,
                // collaborateSignBegin or sign are not caught in this method.
                try {
                    JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), map);
                    return imsSignAction.collaborateSignFinal(userName, PIN, plain, type, jsonObject, jointer);
                } catch (Exception e) {
                    return new Result("IE1015", e);
                }
            } else {
                return imsSignAction.getLatestResult();
            }
        } else {
            String signData;
            if (TextUtils.isEmpty(signData = imsSignAction.sign(userName, PIN, plain, type))) {
                // This is the only worker that builds the failure text from IMSError's static
                // errCode and errMessage joined by ":" (errCode "A" and errMessage "B" give
                // "A:B"). Nothing is logged on this path.
                return new Result("IE1007", IMSError.errCode + ":" + IMSError.errMessage);
            } else {
                return new Result("000000", signData);
            }
        }

    }


    /**
     * 真正执行HashSign的函数
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型
     * @param hashAlg 杂凑算法
     * @param resultListener 签名结果监听器
     */
    private void doHashSign(@NonNull final String userName, @NonNull final String PIN,
        @NonNull final byte[] plain, final int type, @NonNull final String hashAlg, @NonNull final Result.ResultListener resultListener) {
        // Mirrors the listener form of doSign. It differs in the true hash flag, the call to
        // signHash on the local branch, and the "HashSign" prefix on debug lines.
        final IMSSignAction imsSignAction = new IMSSignAction(mContext);
        if (imsSignAction.isCollaborative()) {
            final Jointer jointer = new Jointer();
            Map map;
            // The true flag tells collaborateSignBegin this is a hash signature. The request still
            // goes to getSignedValNew, the same path as plain signing, and hashAlg is not passed
            // to the begin or the final call.
            if ((map = imsSignAction.collaborateSignBegin(userName, plain, true, jointer)) != null) {
                IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject jsonObject = super.decodeFilter(callbackData);
                        // The final call receives the same arguments as in plain signing. Whether
                        // the hash form was used travels only through the begin flag and the
                        // shared Jointer.
                        resultListener.handleResult(imsSignAction.collaborateSignFinal(userName, PIN, plain, type, jsonObject, jointer));
                    }

                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE,  "签名失败:".concat(errorMsg));
                        XLog.d("HashSign签名失败:".concat(errorMsg));
                    }
                });
            } else {
                resultListener.handleResult(imsSignAction.getLatestResult());
            }
        } else {
            // hashAlg is used only here, on the local branch. The public signHash methods have
            // already limited it to "sm3" in any letter case.
            String signData = imsSignAction.signHash(userName, PIN, plain, type, hashAlg);
            if (TextUtils.isEmpty(signData)) {
                String eMsg = new IMSError().toString();
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(eMsg));
                XLog.d("HashSign签名失败:".concat(eMsg));
                resultListener.handleResult(new Result("IE1007", eMsg));
            } else {
                resultListener.handleResult(new Result("000000", signData));
            }
        }
    }


    /**
     * 真正执行HashSign的函数（同步）
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型
     * @param hashAlg 杂凑算法
     * @return 签名结果
     */
    private Result doHashSign(@NonNull final String userName, @NonNull final String PIN,
        @NonNull final byte[] plain, final int type, @NonNull final String hashAlg) {
        // The whole body sits inside the try. Any exception from construction, the begin call, the
        // post, the final call or local hashing becomes IE1015 after its stack trace is printed,
        // which covers more than the blocking doSign does.
        try {
            IMSSignAction imsSignAction = new IMSSignAction(mContext);
            if (imsSignAction.isCollaborative()) {
                final Jointer jointer = new Jointer();
                Map map;
                if ((map = imsSignAction.collaborateSignBegin(userName, plain, true, jointer)) != null) {
                    JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), map);
                    return imsSignAction.collaborateSignFinal(userName, PIN, plain, type, jsonObject, jointer);
                } else {
                    return imsSignAction.getLatestResult();
                }
            } else {
                String signData = imsSignAction.signHash(userName, PIN, plain, type, hashAlg);
                if (TextUtils.isEmpty(signData)) {
                    String eMsg = new IMSError().toString();
                    IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(eMsg));
                    XLog.d("HashSign签名失败:".concat(eMsg));
                    // As in the listener version, the IMSError text is logged at SEVERE and also
                    // used as the message of the returned IE1007 result.
                    return  new Result("IE1007", eMsg);
                } else {
                    return new Result("000000", signData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }


    /**
     * 真正执行前增值签名的函数
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型
     * @param otpTime 时间
     * @param otpChallenge 随机数
     * @param resultListener 签名结果监听器
     */
    private void doSignFrontAuth(@NonNull final String userName, @NonNull final String PIN,
              @NonNull final byte[] plain, final int type, @NonNull final long otpTime,
              @NonNull final String otpChallenge,  @NonNull final Result.ResultListener resultListener) {
        // The begin call here also receives the PIN, otpTime and otpChallenge, so the first
        // request of this flow carries the one-time values, unlike plain signing.
        final IMSSignAction imsSignAction = new IMSSignAction(mContext);
        if (imsSignAction.isCollaborative()) {
            final Jointer jointer = new Jointer();
            Map map;
            if ((map = imsSignAction.collaborateSignFrontAuthBegin(userName, PIN, plain, otpTime, otpChallenge,false, jointer)) != null) {
                // This worker pair is the only one posting to "/user/getSignedValNewFrontAuthPwd".
                // The flow otherwise matches doSign: decodeFilter, then a final call with the
                // captured Jointer.
                IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNewFrontAuthPwd"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject jsonObject = super.decodeFilter(callbackData);
                        // otpTime and otpChallenge are passed again to the final call, so the
                        // begin and final steps receive the same time and challenge values.
                        resultListener.handleResult(imsSignAction.collaborateSignFrontAuthFinal(userName, PIN, plain, type, otpTime, otpChallenge, jsonObject, jointer));
                    }

                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE,  "签名失败:".concat(errorMsg));
                        XLog.d("签名失败:".concat(errorMsg));
                    }
                });
            } else {
                resultListener.handleResult(imsSignAction.getLatestResult());
            }
        } else {
            // The local branch calls sign with only userName, PIN, plain and type. otpTime and
            // otpChallenge take part only when isCollaborative is true.
            String signData;
            if (TextUtils.isEmpty(signData = imsSignAction.sign(userName, PIN, plain, type))) {
                String eMsg = new IMSError().toString();
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(eMsg));
                XLog.d("签名失败:".concat(eMsg));
                resultListener.handleResult(new Result("IE1007", eMsg));
            } else {
                resultListener.handleResult(new Result("000000", signData));
            }
        }
    }


    /**
     * 真正执行前增值签名的函数（同步）
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型
     * @param otpTime 时间
     * @param otpChallenge 随机数
     * @return 签名结果
     */
    private Result doSignFrontAuth(@NonNull final String userName, @NonNull final String PIN,
        @NonNull final byte[] plain, final int type, @NonNull final long otpTime,
        @NonNull final String otpChallenge) {
        // The try covers the whole body, as in the blocking doHashSign. An exception anywhere in
        // the collaborative or local branch returns IE1015 after printing the stack trace.
        try {
            IMSSignAction imsSignAction = new IMSSignAction(mContext);
            if (imsSignAction.isCollaborative()) {
                final Jointer jointer = new Jointer();
                Map map;
                if ((map = imsSignAction.collaborateSignFrontAuthBegin(userName, PIN, plain, otpTime, otpChallenge,false, jointer)) != null) {
                    JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNewFrontAuthPwd"), map);
                    return imsSignAction.collaborateSignFrontAuthFinal(userName, PIN, plain, type, otpTime, otpChallenge, jsonObject, jointer);
                } else {
                    return imsSignAction.getLatestResult();
                }
            } else {
                String signData;
                if (TextUtils.isEmpty(signData = imsSignAction.sign(userName, PIN, plain, type))) {
                    String eMsg = new IMSError().toString();
                    IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(eMsg));
                    // This debug line names signData instead of the IMSError text. The IMSError
                    // text still goes into the SEVERE log and the returned result.
                    XLog.d("签名失败: signData = null");
                    return new Result("IE1007", eMsg);
                } else {
                    return new Result("000000", signData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }


    /**
     * 真正执行动态口令的签名函数
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型
     * @param otpTime 时间
     * @param otpChallenge 随机数
     * @param resultListener 签名结果监听器
     */
    private void doSignWithToken(@NonNull final String userName, @NonNull final String PIN,
              @NonNull final byte[] plain, final int type, @NonNull final long otpTime,
              @NonNull final String otpChallenge, @NonNull final Result.ResultListener resultListener) {
        // Uses collaborateSignWithTokenBegin and collaborateSignWithTokenFinal but posts to the
        // same "/user/getSignedValNew" path as plain signing. How the two flows differ is decided
        // inside the begin and final calls.
        final IMSSignAction imsSignAction = new IMSSignAction(mContext);
        if (imsSignAction.isCollaborative()) {
            final Jointer jointer = new Jointer();
            Map map;
            // The hash flag is false, and the PIN and the one-time values go into the begin map,
            // matching the front-auth flow apart from the method names and the path.
            if ((map = imsSignAction.collaborateSignWithTokenBegin(userName, PIN, plain, otpTime, otpChallenge,false, jointer)) != null) {
                IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject jsonObject = super.decodeFilter(callbackData);
                        resultListener.handleResult(imsSignAction.collaborateSignWithTokenFinal(userName, PIN, plain, type, otpTime, otpChallenge, jsonObject, jointer));
                    }

                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE,  "签名失败:".concat(errorMsg));
                        XLog.d("签名失败:".concat(errorMsg));
                    }
                });
            } else {
                resultListener.handleResult(imsSignAction.getLatestResult());
            }
        } else {
            // As in doSignFrontAuth, the local branch ignores otpTime and otpChallenge and
            // produces a plain signature with sign.
            String signData;
            if (TextUtils.isEmpty(signData = imsSignAction.sign(userName, PIN, plain, type))) {
                String eMsg = new IMSError().toString();
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(eMsg));
                XLog.d("签名失败:".concat(eMsg));
                resultListener.handleResult(new Result("IE1007", eMsg));
            } else {
                resultListener.handleResult(new Result("000000", signData));
            }
        }
    }


    /**
     * 真正执行动态口令的签名函数（同步）
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型
     * @param otpTime 时间
     * @param otpChallenge 随机数
     * @return 签名结果
     */
    private Result doSignWithToken(@NonNull final String userName, @NonNull final String PIN,
        @NonNull final byte[] plain, final int type, @NonNull final long otpTime,
        @NonNull final String otpChallenge) {
        // Blocking form with the whole body in try. Failures during the post or either
        // collaborative step return IE1015 instead of the IE1007 the listener form reports for
        // network failures.
        try {
            IMSSignAction imsSignAction = new IMSSignAction(mContext);
            if (imsSignAction.isCollaborative()) {
                final Jointer jointer = new Jointer();
                Map map;
                if ((map = imsSignAction.collaborateSignWithTokenBegin(userName, PIN, plain, otpTime, otpChallenge,false, jointer)) != null) {
                    JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), map);
                    return imsSignAction.collaborateSignWithTokenFinal(userName, PIN, plain, type, otpTime, otpChallenge, jsonObject, jointer);
                } else {
                    return imsSignAction.getLatestResult();
                }
            } else {
                String signData;
                if (TextUtils.isEmpty(signData = imsSignAction.sign(userName, PIN, plain, type))) {
                    String eMsg = new IMSError().toString();
                    IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(eMsg));
                    XLog.d("签名失败:".concat(eMsg));
                    return new Result("IE1007", eMsg);
                } else {
                    return new Result("000000", signData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }


    /**
     * 签名函数
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型（0、1、2）
     * @param resultListener 结果监听器
     */
    public void sign(@NonNull final String userName, @NonNull final String PIN,
                     @NonNull final byte[] plain, final int type, @NonNull final Result.ResultListener resultListener) {
        //参数校验
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plain == null || plain.length <= 0) {
            //参数错误
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // Only 0, 1 and 2 pass, so type 3 or -1 gives IE1013 before the certificate or PIN is
        // checked. The check above also gives IE1013 for an empty userName or PIN, a null plain,
        // or a zero-length plain.
        if (type != 0 && type != 1 && type != 2) {
            //参数错误
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        //查证书
        if (!imsCertAction.certExist(userName)) {
            // A missing certificate is reported as IE1005 before the PIN is checked. A user with
            // no certificate and a wrong PIN therefore gets IE1005, not the PIN result.
            resultListener.handleResult(new Result("IE1005"));
            return;
        }

        // Only result ID "000000" from verifyPIN leads on to doSign. Any other Result is passed to
        // the caller's listener unchanged, so PIN failures carry CertManager's own codes.
        new CertManager(mContext).verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                String resultID = result.getResultID();
                if (TextUtils.equals("000000", resultID)) {
                    doSign(userName, PIN, plain, type, resultListener);
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }


    /**
     * 签名函数（同步）
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型（0、1、2）
     * @return 签名结果
     */
    public Result sign(@NonNull String userName, @NonNull String PIN,
                                     @NonNull final byte[] plain, final int type) {
        //参数校验
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plain == null || plain.length <= 0) {
            //参数错误
            return new Result("IE1013");
        }
        // Same type rule as the listener form: any value other than 0, 1 or 2 returns IE1013
        // straight away.
        if (type != 0 && type != 1 && type != 2) {
            //参数错误
            return new Result("IE1013");
        }

        //查证书
        if (!imsCertAction.certExist(userName)) {
            // Checked before the PIN, in the same order as the listener form, so both forms return
            // the same code for the same bad input.
            return new Result("IE1005");
        }

        // The blocking verifyPIN returns its Result directly. The signature is attempted only when
        // that result's ID equals "000000".
        Result result = new CertManager(mContext).verifyPIN(userName, PIN);

        String resultID = result.getResultID();
        if (TextUtils.equals("000000", resultID)) {
            // Runs the blocking doSign. Collaborative network errors come back here as IE1015,
            // whereas the listener form reports them as IE1007.
            return doSign(userName, PIN, plain, type);
        } else {
            return result;
        }
    }

    /**
     * hash签名函数（异步）
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型（0、1、2）
     * @param hashAlg 杂凑算法
     * @param resultListener 结果监听器
     */
    public void signHash(@NonNull final String userName, @NonNull final String PIN,
                     @NonNull final byte[] plain, final int type, @NonNull final String hashAlg,
                     @NonNull final Result.ResultListener resultListener) {
        //参数校验
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plain == null || plain.length <= 0) {
            //参数错误
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // Type is checked before hashAlg, so a call with type 5 and hashAlg "md5" reports IE1013
        // from the type check.
        if (type != 0 && type != 1 && type != 2) {
            //参数错误
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // The empty check runs first so that equalsIgnoreCase below is never called on a null
        // hashAlg.
        if (TextUtils.isEmpty(hashAlg)) {
//未设置杂凑算法
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        // equalsIgnoreCase accepts "sm3", "SM3" or "Sm3". Any other name, such as "sha256", gives
        // IE1013, so SM3 is the only hash algorithm this method passes on.
        if (!hashAlg.equalsIgnoreCase("sm3")) {
//未设置正确的杂凑算法
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        //查证书
        if (!imsCertAction.certExist(userName)) {
            resultListener.handleResult(new Result("IE1005"));
            return;
        }

        // Same PIN gate as sign: on "000000" the validated hashAlg goes on to doHashSign, and
        // otherwise the verifyPIN Result reaches the listener unchanged.
        new CertManager(mContext).verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                String resultID = result.getResultID();
                if (TextUtils.equals("000000", resultID)) {
                    doHashSign(userName, PIN, plain, type, hashAlg, resultListener);
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }


    /**
     * hash签名函数（同步）
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型（0、1、2）
     * @param hashAlg 杂凑算法
     * @return 签名结果
     */
    public Result signHash(@NonNull String userName, @NonNull String PIN,
                 @NonNull final byte[] plain, final int type, @NonNull final String hashAlg) {
        //参数校验
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plain == null || plain.length <= 0) {
            //参数错误
            return new Result("IE1013");
        }
        if (type != 0 && type != 1 && type != 2) {
            //参数错误
            return new Result("IE1013");
        }

        // Rejects a null or empty hashAlg with IE1013 before the case-insensitive comparison
        // below.
        if (TextUtils.isEmpty(hashAlg)) {
            return new Result("IE1013");
        }

        // Only "sm3" in any letter case passes. The checks run in the same order as the listener
        // version, so both forms report the same code for the same bad input.
        if (!hashAlg.equalsIgnoreCase("sm3")) {
            return new Result("IE1013");
        }

        //查证书
        if (!imsCertAction.certExist(userName)) {
            return new Result("IE1005");
        }

        // Returns verifyPIN's Result itself when its ID is not "000000", so the caller sees
        // CertManager's code and not one from this class.
        Result result = new CertManager(mContext).verifyPIN(userName, PIN);
        String resultID = result.getResultID();
        if (TextUtils.equals("000000", resultID)) {
            return doHashSign(userName, PIN, plain, type, hashAlg);
        } else {
            return result;
        }
    }


    /**
     * raw验签函数（在线）
     * @param signData 签名数据
     * @param plainText 源文 （非base64编码）
     * @param base64Cert 签名证书串（base64）
     * @param resultListener 结果监听器
     */
    public void rawVerifyOnLine(@NonNull final String signData, @NonNull final String plainText,
                                @NonNull final String base64Cert, @NonNull final Result.ResultListener resultListener) {
        // Online verification uses the shared field, not a fresh instance. The getLatestResult in
        // the else branch therefore reads from the object that every verification call on this
        // manager uses.
        Map map;
        // rawVerifyBegin builds the request from the signature, the plain text and the Base64
        // certificate. A null map skips the network and reports getLatestResult instead.
        if ((map = imsSignAction.rawVerifyBegin(signData, plainText, base64Cert)) != null) {
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/rawVerify"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject jsonObject = super.decodeFilter(callbackData);
                    // After decodeFilter the reply goes to verifyFinal. Every online verification
                    // method, including the token one, finishes the same way.
                    resultListener.handleResult(imsSignAction.verifyFinal(jsonObject));
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    // Verification network failures use IE1042, not the IE1007 used by signing,
                    // and the failure is written to the SEVERE log only, with no XLog line.
                    Result result = new Result("IE1042", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE,  "raw验签失败:".concat(errorMsg));
                }
            });
        } else {
            resultListener.handleResult(imsSignAction.getLatestResult());
        }
    }


    /**
     * raw验签函数（在线_同步）
     * @param signData 签名数据
     * @param plainText 源文 （非base64编码）
     * @param base64Cert 签名证书串（base64）
     * @return 验证结果
     */
    public Result rawVerifyOnLine(@NonNull final String signData, @NonNull final String plainText,
                                  @NonNull final String base64Cert) {
        // The try covers the begin call, the post and verifyFinal. Any exception returns IE1015,
        // and the reply is not passed through decodeFilter on this path.
        try {
            Map map;
            if ((map = imsSignAction.rawVerifyBegin(signData, plainText, base64Cert)) != null) {
                JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/rawVerify"), map);
                return imsSignAction.verifyFinal(jsonObject);
            } else {
                return imsSignAction.getLatestResult();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }


    /**
     * detach验签函数（在线）
     * @param signData 签名数据
     * @param plainText 源文 （非base64编码）
     * @param resultListener 结果监听器
     */
    public void detachVerifyOnLine(@NonNull final String signData, @NonNull final String plainText,
                                   @NonNull final Result.ResultListener resultListener) {
        Map map;
        // Unlike raw verification, no certificate is given. detachVerifyBegin gets only the
        // signature and the plain text.
        if ((map = imsSignAction.detachVerifyBegin(signData, plainText)) != null) {
            // Posts to "/sign/detachedVerify". Success and failure are handled as in
            // rawVerifyOnLine: verifyFinal on the decoded reply, or IE1042 with the error message.
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/detachedVerify"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject jsonObject = super.decodeFilter(callbackData);
                    resultListener.handleResult(imsSignAction.verifyFinal(jsonObject));
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    Result result = new Result("IE1042", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE,  "detach验签失败:".concat(errorMsg));
                }
            });
        } else {
            resultListener.handleResult(imsSignAction.getLatestResult());
        }
    }


    /**
     * detach验签函数（在线_同步）
     * @param signData 签名数据
     * @param plainText 源文 （非base64编码）
     * @return 验证结果
     */
    public Result detachVerifyOnLine(@NonNull final String signData, @NonNull final String plainText) {
        try {
            Map map;
            // Blocking detached verification. A null map returns getLatestResult from the shared
            // instance, and exceptions return IE1015.
            if ((map = imsSignAction.detachVerifyBegin(signData, plainText)) != null) {
                JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/detachedVerify"), map);
                return imsSignAction.verifyFinal(jsonObject);
            } else {
                return imsSignAction.getLatestResult();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }


    /**
     * attach验签函数（在线）
     * @param signData 签名数据
     * @param resultListener 结果监听器
     */
    public void attachVerifyOnLine(@NonNull final String signData,
                                   @NonNull final Result.ResultListener resultListener) {
        Map map;
        // Only the signature data is sent. attachVerifyBegin builds the request map from signData
        // alone, and the request goes to "/sign/attachedVerify".
        if ((map = imsSignAction.attachVerifyBegin(signData)) != null) {
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/attachedVerify"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject jsonObject = super.decodeFilter(callbackData);
                    resultListener.handleResult(imsSignAction.verifyFinal(jsonObject));
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    Result result = new Result("IE1042", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE,  "attach验签失败:".concat(errorMsg));
                }
            });
        } else {
            resultListener.handleResult(imsSignAction.getLatestResult());
        }
    }


    /**
     * attach验签函数（在线_同步）
     * @param signData 签名数据
     * @return 验证结果
     */
    public Result attachVerifyOnLine(@NonNull final String signData) {
        try {
            Map map;
            // Blocking attached verification with the same null-map and exception handling as the
            // other online verify methods.
            if ((map = imsSignAction.attachVerifyBegin(signData)) != null) {
                JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/attachedVerify"), map);
                return imsSignAction.verifyFinal(jsonObject);
            } else {
                return imsSignAction.getLatestResult();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }


    /**
     * raw验签函数（离线，需带证书）
     * @param signData 签名数据（base64）
     * @param plainText 源文 （非base64编码）
     * @param base64Cert 签名证书串（base64）
     * @return 验证结果
     */
    public boolean rawVerifyLocal(@NonNull final String signData, @NonNull final byte[] plainText, @NonNull String base64Cert) {
        // Offline check with no PIN, certificate lookup or network. The caller must supply the
        // Base64 certificate, and the answer is only a boolean, with no error code.
        return imsSignAction.rawVerifyLocal(signData, plainText, base64Cert);
    }



    /**
     * detach验签函数（离线）
     * @param signData 签名数据（base64）
     * @param plainText 源文（非base64编码）
     * @return 验证结果
     */
    public boolean detachVerifyLocal(@NonNull final String signData, @NonNull final byte[] plainText) {
        // Offline detached check. Only the Base64 signature and the raw plain bytes are passed,
        // and the outcome is reduced to true or false.
        return imsSignAction.detachVerifyLocal(signData , plainText);
    }


    /**
     * attach验签函数（离线）
     * @param signData 签名数据（base64）
     * @return 验证结果
     */
    public boolean attachVerifyLocal(@NonNull final String signData) {
        // Offline attached check that takes only the signature data and returns the boolean from
        // imsSignAction.
        return imsSignAction.attachVerifyLocal(signData);
    }


    /**
     * 签名函数
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型
     * @param otpTime 时间
     * @param otpChallenge 随机数
     * @param resultListener 结果监听器
     */
    public void signFrontAuth(@NonNull final String userName, @NonNull final String PIN,
                     @NonNull final byte[] plain, final int type, @NonNull final long otpTime,
                     @NonNull final String otpChallenge, @NonNull final Result.ResultListener resultListener) {
        //参数校验
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plain == null || plain.length <= 0
        || 0L==otpTime || otpTime < 0L || TextUtils.isEmpty(otpChallenge)
        ) {
            //参数错误
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // The check above also rejects an otpTime of zero or below, such as 0 or -5, and an empty
        // otpChallenge with IE1013. The type rule then limits type to 0, 1 or 2.
        if (type != 0 && type != 1 && type != 2) {
            //参数错误
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        //查证书
        if (!imsCertAction.certExist(userName)) {
            resultListener.handleResult(new Result("IE1005"));
            return;
        }

        // After a PIN result of "000000", otpTime and otpChallenge are passed on unchanged to
        // doSignFrontAuth. Any other PIN result goes to the listener as it is.
        new CertManager(mContext).verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                String resultID = result.getResultID();
                if (TextUtils.equals("000000", resultID)) {
                    doSignFrontAuth(userName, PIN, plain, type, otpTime ,otpChallenge, resultListener);
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 签名函数（同步）
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型
     * @param otpTime 时间
     * @param otpChallenge 随机数
     * @return 签名结果
     */
    public Result signFrontAuth(@NonNull final String userName, @NonNull final String PIN,
                     @NonNull final byte[] plain, final int type, @NonNull final long otpTime,
                     @NonNull final String otpChallenge) {
        //参数校验
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plain == null || plain.length <= 0
                || 0L==otpTime || otpTime < 0L || TextUtils.isEmpty(otpChallenge)
        ) {
            //参数错误
            return new Result("IE1013");
        }
        // Same type rule as the listener form. An otpTime of 0, for example, has already returned
        // IE1013 at the check above.
        if (type != 0 && type != 1 && type != 2) {
            //参数错误
            return new Result("IE1013");
        }

        //查证书
        if (!imsCertAction.certExist(userName)) {
            return new Result("IE1005");
        }

        // The PIN is verified before the front-auth flow begins. Because the PIN is also sent in
        // the begin map, an unverified PIN never reaches the server through this method.
        Result result = new CertManager(mContext).verifyPIN(userName, PIN);
        String resultID = result.getResultID();
        if (TextUtils.equals("000000", resultID)) {
            return doSignFrontAuth(userName, PIN, plain, type, otpTime ,otpChallenge);
        } else {
            return result;
        }
    }


    /**
     * 动态口令签名函数
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型
     * @param otpTime 时间
     * @param otpChallenge 随机数
     * @param resultListener 结果监听器
     */
    public void signWithToken(@NonNull final String userName, @NonNull final String PIN,
                    @NonNull final byte[] plain, final int type, @NonNull final long otpTime,
                    @NonNull final String otpChallenge, @NonNull final Result.ResultListener resultListener) {
        //参数校验
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plain == null || plain.length <= 0
                || 0L==otpTime || otpTime < 0L || TextUtils.isEmpty(otpChallenge)
        ) {
            //参数错误
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // Same argument rules as signFrontAuth: a non-empty userName, PIN and otpChallenge, a
        // non-empty plain, an otpTime above zero, and a type of 0, 1 or 2.
        if (type != 0 && type != 1 && type != 2) {
            //参数错误
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        //查证书
        if (!imsCertAction.certExist(userName)) {
            resultListener.handleResult(new Result("IE1005"));
            return;
        }

        // On a PIN result of "000000" this continues to doSignWithToken. Otherwise the verifyPIN
        // Result is forwarded, so the order is validation, then certificate, then PIN, then
        // signing.
        new CertManager(mContext).verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                String resultID = result.getResultID();
                if (TextUtils.equals("000000", resultID)) {
                    doSignWithToken(userName, PIN, plain, type, otpTime, otpChallenge,  resultListener);
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }


    /**
     * 动态口令签名函数（同步）
     * @param userName 用户名
     * @param PIN 密码
     * @param plain 源文
     * @param type 签名类型
     * @param otpTime 时间
     * @param otpChallenge 随机数
     * @return 签名结果
     */
    public Result signWithToken(@NonNull final String userName, @NonNull final String PIN,
                                  @NonNull final byte[] plain, final int type, @NonNull final long otpTime,
                                  @NonNull final String otpChallenge) {
        //参数校验
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plain == null || plain.length <= 0
                || 0L==otpTime || otpTime < 0L || TextUtils.isEmpty(otpChallenge)
        ) {
            //参数错误
            return new Result("IE1013");
        }
        // Type is limited to 0, 1 or 2, as in every other signing entry point.
        if (type != 0 && type != 1 && type != 2) {
            //参数错误
            return new Result("IE1013");
        }

        //查证书
        if (!imsCertAction.certExist(userName)) {
            return new Result("IE1005");
        }

        // Blocking PIN check before the token signing flow. A non-"000000" result is returned
        // unchanged, and the worker's IE1015 covers any exception raised later.
        Result result = new CertManager(mContext).verifyPIN(userName, PIN);
        String resultID = result.getResultID();
        if (TextUtils.equals("000000", resultID)) {
            return doSignWithToken(userName, PIN, plain, type, otpTime, otpChallenge);
        } else {
            return result;
        }
    }



    /**
     * 从令牌接口签名验签合一接口（在线）
     * @param signMode 签名模式
     * @param signData 签名数据
     * @param plainText 原文，base64编码
     * @param base64Cert 证书base64串
     * @param otpCode 动态口令signData或signDB
     * @param otpChallenge 动态口令挑战值
     * @param resultListener 结果监听器
     */
    public void verifyWithTokenOnLine(@NonNull final String signMode, @NonNull final String signData,
                                      @NonNull final String plainText, @NonNull final String base64Cert,
                                      @NonNull final String otpCode, @NonNull final String otpChallenge,
                                      @NonNull final Result.ResultListener resultListener) {
        // No argument validation happens here. All six strings go straight to
        // verifyWithTokenBegin, and a null map returns getLatestResult from the shared instance.
        Map map;
        if ((map = imsSignAction.verifyWithTokenBegin(signMode, signData, plainText, base64Cert, otpCode, otpChallenge)) != null) {
            // Posts to "/sign/verifyTokenAndSign". This is the only verification method that also
            // writes a debug XLog line on network failure, alongside the IE1042 result and the
            // SEVERE log.
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/verifyTokenAndSign"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject jsonObject = super.decodeFilter(callbackData);
                    resultListener.handleResult(imsSignAction.verifyFinal(jsonObject));
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    Result result = new Result("IE1042", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE,  "验签失败:".concat(errorMsg));
                    XLog.d("验签失败:".concat(errorMsg));
                }
            });
        } else {
            resultListener.handleResult(imsSignAction.getLatestResult());
        }
    }


    /**
     * 从令牌接口签名验签合一接口（在线_同步）
     * @param signMode 签名模式
     * @param signData 签名数据
     * @param plainText 原文，base64编码
     * @param base64Cert 证书base64串
     * @param otpCode 动态口令signData或signDB
     * @param otpChallenge 动态口令挑战值
     * @return 验签结果
     */
    public Result verifyWithTokenOnLine(@NonNull final String signMode, @NonNull final String signData,
                                      @NonNull final String plainText, @NonNull final String base64Cert,
                                      @NonNull final String otpCode, @NonNull final String otpChallenge) {
        try {
            Map map;
            // Blocking form of the token verification. A null map returns getLatestResult, an
            // exception from the begin call, the post or verifyFinal returns IE1015, and otherwise
            // the reply goes straight to verifyFinal.
            if ((map = imsSignAction.verifyWithTokenBegin(signMode, signData, plainText, base64Cert, otpCode, otpChallenge)) != null) {
                JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/verifyTokenAndSign"), map);
                return imsSignAction.verifyFinal(jsonObject);
            } else {
                return imsSignAction.getLatestResult();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }
}
