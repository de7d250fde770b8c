/*
 * Manages a user's certificate through IMSCertAction: issuing and renewing it, verifying and
 * changing its PIN, querying its status, decrypting, and building and opening digital envelopes.
 * Each server-backed step pairs an imsCertAction Begin call with a post under IMSSdk.APP_NAME and
 * a Final call on the response; a null map from a Begin call is reported through getLatestResult.
 * Most operations have a callback overload and a blocking overload returning Result, and "000000"
 * means success. The isUpdate field chooses the issuing path; the public request and update
 * methods set it before doGetCert runs.
 */
package cn.com.brivotia.mobile.android.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.KeyStoreUtil;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class CertManager {
    /**
     * Performs every cryptographic and request-building step. When one of its Begin methods
     * returns null, getLatestResult on this same object supplies the Result that the flows below
     * pass to the caller.
     */
    IMSCertAction imsCertAction;
    /**
     * Obtained through KeyStoreUtil.getInstance. Whenever IMSSdk.enablePhoneCopy is false, its
     * initCheck gates PIN verification, status queries and envelope building, and any result other
     * than "000000" ends the operation with that result.
     */
    private KeyStoreUtil keyStoreUtil;

    /**
     * Set to true by updateCert and to false by every request method. doGetCert and
     * collaborateCert read it to post to /cert/updateCert instead of /cert/requestCert. It is an
     * instance field, so a pending callback sees whatever value the most recent entry point on
     * this instance left.
     */
    private boolean isUpdate;
    /**
     * Symmetric algorithm names accepted by makeSignedEnvelopForNetSign. Any other value is
     * rejected there with IE1013.
     */
    private String[] algs = {"des3", "rc4", "sms4-cbc"};


    /**
     * Each instance builds its own IMSCertAction from the given context. The TokenManager,
     * UserManager and SignManager objects used below are built from IMSSdk.mContext instead.
     */
    public CertManager(Context context) {
        imsCertAction = new IMSCertAction(context);
        keyStoreUtil = KeyStoreUtil.getInstance(context);
    }


    /**
     * Callback form of certificate issuing. A non-collaborative certificate takes one round trip:
     * certBegin, a post to the request or update path, then certFinal. A collaborative one
     * branches on genP10Model. Mode 0 fetches a server key from /user/genenrateKey and continues
     * in collaborateP10, three round trips in all. Mode 1 goes to collaborateP10ByServer (two
     * round trips) and mode 2 goes to collaborateP10ByServerOptimize (one).
     */
    private void doGetCert(@NonNull final String userName, @NonNull final String PIN, final String authParam, @NonNull final Result.ResultListener resultListener) {
        if (imsCertAction.isCollaborative()) {//协同
            int opModel = imsCertAction.genP10Model();
            switch (opModel) {
                case 0: {//端侧产生P10
                    Map<String, String> map = imsCertAction.serverPubKeyBegin(userName, authParam);
                    if (map == null) {//serverPubKeyBegin失败
                        resultListener.handleResult(imsCertAction.getLatestResult());
                    } else {
                        // On success the raw response goes through decodeFilter before the next
                        // step. A transport failure is reported as IE1028 carrying the error text
                        // and is logged to both IMSSdk.mLogger and XLog.
                        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/genenrateKey", map, new NetworkInterface.NetworkCallback<JSONObject>() {
                            @Override
                            public void onSucceed(@NonNull JSONObject callbackData) {
                                JSONObject decodeData = super.decodeFilter(callbackData);
                                collaborateP10(userName, PIN, authParam, decodeData, resultListener);
                            }

                            @Override
                            public void onFailed(@NonNull String errorMsg) {
                                Result result = new Result("IE1028", errorMsg);
                                resultListener.handleResult(result);
                                IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:" + errorMsg);
                                XLog.d("获取服务器公钥失败:" + errorMsg);
                            }
                        });
                    }
                    break;
                }
                case 1: //服务端产生P10
                    collaborateP10ByServer(userName, PIN, authParam, resultListener);
                    break;
                case 2: //服务端产生P10(优化)
                    collaborateP10ByServerOptimize(userName, PIN, authParam, resultListener);
                    break;
                default:
                    // Any mode other than 0, 1 or 2 ends the flow with IE1013 without contacting
                    // the server.
                    resultListener.handleResult(new Result("IE1013"));
                    break;
            }
        } else {
            // certBegin receives only the user name and PIN, so authParam has no effect on the
            // non-collaborative path.
            Map<String, String> map = imsCertAction.certBegin(userName, PIN);
            if (map == null) {//certBegin失败
                resultListener.handleResult(imsCertAction.getLatestResult());
            } else {
                // The path depends on isUpdate at the moment of this post. After updateCert has
                // set it, the request lands on /cert/updateCert.
                IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + (isUpdate ? "/cert/updateCert" : "/cert/requestCert"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject decodeData = super.decodeFilter(callbackData);
                        resultListener.handleResult(imsCertAction.certFinal(userName, PIN, decodeData));
                    }

                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        Result result = new Result("IE1028", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "申请证书失败:" + errorMsg);
                        XLog.d("申请证书失败:" + errorMsg);
                    }
                });
            }
        }
    }

    /**
     * Second leg of mode 1. collaborateP10ByServerBegin builds the request for /user/initP10, and
     * the decoded reply goes to collaborateCertByServer, which asks /cert/associateRequestCert for
     * the certificate. Neither path reads isUpdate, so an update in this mode posts to the same
     * endpoints as a first request.
     */
    private void collaborateP10ByServer(@NonNull final String userName, @NonNull final String PIN, final String authParam, Result.ResultListener resultListener) {
        Map<String, String> map = imsCertAction.collaborateP10ByServerBegin(userName, PIN, authParam);
        if (map == null) {//collaborateP10ByServerBegin失败
            resultListener.handleResult(imsCertAction.getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/initP10", map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject decodeData = super.decodeFilter(callbackData);
                    collaborateCertByServer(userName, PIN, decodeData, resultListener);
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    Result result = new Result("IE1028", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:" + errorMsg);
                    XLog.d("协同P10失败:" + errorMsg);
                }
            });
        }
    }

    /**
     * Mode 2 finishes in one exchange: associateRequestCertOptimizeBegin builds the request,
     * /cert/associateRequestCertOptimize answers, and collaborateCertFinal turns the decoded reply
     * into the final Result. Like mode 1, it ignores isUpdate.
     */
    private void collaborateP10ByServerOptimize(@NonNull final String userName, @NonNull final String PIN, final String authParam, Result.ResultListener resultListener) {
        Map<String, String> map = imsCertAction.associateRequestCertOptimizeBegin(userName, PIN, authParam);
        if (map == null) {//associateRequestCertOptimizeBegin失败
            resultListener.handleResult(imsCertAction.getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/cert/associateRequestCertOptimize", map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject decodeData = super.decodeFilter(callbackData);
                    resultListener.handleResult(imsCertAction.collaborateCertFinal(userName, PIN, decodeData));
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    Result result = new Result("IE1028", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "服务端产生P10（优化）失败:" + errorMsg);
                    XLog.d("服务端产生P10（优化）失败:" + errorMsg);
                }
            });
        }
    }

    /**
     * Middle leg of mode 0. The decoded /user/genenrateKey reply feeds collaborateP10Begin, whose
     * map is posted to /user/getSignedValNew. That reply then moves on to collaborateCert for the
     * final certificate request.
     */
    private void collaborateP10(@NonNull final String userName, @NonNull final String PIN, final String authParam, @NonNull JSONObject responseJson, Result.ResultListener resultListener) {
        Map<String, String> map = imsCertAction.collaborateP10Begin(userName, PIN, authParam, responseJson);
        if (map == null) {//collaborateP10Begin失败
            resultListener.handleResult(imsCertAction.getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getSignedValNew", map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject decodeData = super.decodeFilter(callbackData);
                    collaborateCert(userName, PIN, decodeData, resultListener);
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    Result result = new Result("IE1028", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:" + errorMsg);
                    XLog.d("协同P10失败:" + errorMsg);
                }
            });
        }
    }

    /**
     * Final leg of mode 1. It turns the /user/initP10 reply into a request for
     * /cert/associateRequestCert and ends with collaborateCertFinal, the same finishing call that
     * modes 0 and 2 use.
     */
    private void collaborateCertByServer(@NonNull final String userName, @NonNull final String PIN, @NonNull JSONObject responseJson, Result.ResultListener resultListener) {
        Map<String, String> map = imsCertAction.collaborateCertByServerBegin(userName, PIN, responseJson);
        if (map == null) {//collaborateCertByServerBegin失败
            resultListener.handleResult(imsCertAction.getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/cert/associateRequestCert", map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject decodeData = super.decodeFilter(callbackData);
                    resultListener.handleResult(imsCertAction.collaborateCertFinal(userName, PIN, decodeData));
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    Result result = new Result("IE1028", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:" + errorMsg);
                    XLog.d("协同证书失败:" + errorMsg);
                }
            });
        }
    }

    /**
     * Final leg of mode 0, and the only collaborative step that reads isUpdate. It posts to
     * /cert/updateCert or /cert/requestCert accordingly, and collaborateCertFinal then produces
     * the Result.
     */
    private void collaborateCert(@NonNull final String userName, @NonNull final String PIN, @NonNull JSONObject responseJson, Result.ResultListener resultListener) {
        Map<String, String> map = imsCertAction.collaborateCertBegin(userName, PIN, responseJson);
        if (map == null) {//collaborateCertBegin失败
            resultListener.handleResult(imsCertAction.getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + (isUpdate ? "/cert/updateCert" : "/cert/requestCert"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject decodeData = super.decodeFilter(callbackData);
                    resultListener.handleResult(imsCertAction.collaborateCertFinal(userName, PIN, decodeData));
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    Result result = new Result("IE1028", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:" + errorMsg);
                    XLog.d("协同证书失败:" + errorMsg);
                }
            });
        }
    }

    /**
     * Blocking counterpart of the callback doGetCert, with the same branches and endpoints. The
     * whole chain, every network round trip included, runs while holding the IMSSdk.class monitor,
     * so blocking issuances never overlap each other or other code locking that class. Each
     * httpPost result is passed to the next step directly, with no decodeFilter call here. Any
     * exception becomes IE1015 carrying the exception, after its stack trace is printed.
     */
    private Result doGetCert(@NonNull String userName, @NonNull String PIN, String authParam) {
        synchronized (IMSSdk.class) {
            try {
                if (!imsCertAction.isCollaborative()) { //非协同
                    Map<String, String> map = imsCertAction.certBegin(userName, PIN);
                    if (map == null) {//certBegin失败
                        return imsCertAction.getLatestResult();
                    } else {
                        JSONObject responseJson = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + (isUpdate ? "/cert/updateCert" : "/cert/requestCert"), map);
                        return imsCertAction.certFinal(userName, PIN, responseJson);
                    }
                } else { //协同
                    int opModel = imsCertAction.genP10Model();
                    if (opModel == 0) { //端侧产生
                        Map<String, String> map = imsCertAction.serverPubKeyBegin(userName, authParam);
                        if (map == null) {//serverPubKeyBegin失败
                            return imsCertAction.getLatestResult();
                        } else {
                            JSONObject initP10Json = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/genenrateKey", map);
                            return collaborateP10(userName, PIN, authParam, initP10Json);
                        }
                    } else if (opModel == 1) { //服务端产生
                        return collaborateP10ByServer(userName, PIN, authParam);
                    } else if (opModel == 2) { //服务端产生（优化）
                        return collaborateP10ByServerOptimize(userName, PIN, authParam);
                    } else {
                        return new Result("IE1013");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Result("IE1015", e);
            }
        }
    }

    /**
     * Blocking middle leg of mode 0. Each of these helpers has its own try block, so an exception
     * inside a nested helper becomes IE1015 there and comes back as an ordinary Result rather than
     * reaching the catch in doGetCert.
     */
    private Result collaborateP10(@NonNull String userName, @NonNull String PIN, String authParam, @NonNull JSONObject responseJson) {
        try {
            Map<String, String> map = imsCertAction.collaborateP10Begin(userName, PIN, authParam, responseJson);
            if (map == null) {//collaborateP10Begin失败
                return imsCertAction.getLatestResult();
            } else {
                JSONObject signVal = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getSignedValNew", map);
                return collaborateCert(userName, PIN, signVal);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Blocking mode 1: posts to /user/initP10, then hands the reply to collaborateCertByServer.
     */
    private Result collaborateP10ByServer(@NonNull String userName, @NonNull String PIN, String authParam) {
        try {
            Map<String, String> map = imsCertAction.collaborateP10ByServerBegin(userName, PIN, authParam);
            if (map == null) {//collaborateP10ByServerBegin失败
                return imsCertAction.getLatestResult();
            } else {
                JSONObject p10 = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/initP10", map);
                return collaborateCertByServer(userName, PIN, p10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Blocking mode 2: a single post to /cert/associateRequestCertOptimize finished by
     * collaborateCertFinal.
     */
    private Result collaborateP10ByServerOptimize(@NonNull String userName, @NonNull String PIN, String authParam) {
        try {
            Map<String, String> map = imsCertAction.associateRequestCertOptimizeBegin(userName, PIN, authParam);
            if (map == null) {//associateRequestCertOptimizeBegin失败
                return imsCertAction.getLatestResult();
            } else {
                JSONObject cert = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/cert/associateRequestCertOptimize", map);
                return imsCertAction.collaborateCertFinal(userName, PIN, cert);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Blocking final leg of mode 1, posting to the fixed /cert/associateRequestCert path.
     */
    private Result collaborateCertByServer(@NonNull String userName, @NonNull String PIN, @NonNull JSONObject responseJson) {
        try {
            Map<String, String> map = imsCertAction.collaborateCertByServerBegin(userName, PIN, responseJson);
            if (map == null) {//collaborateCertByServerBegin失败
                return imsCertAction.getLatestResult();
            } else {
                JSONObject cert = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/cert/associateRequestCert", map);
                return imsCertAction.collaborateCertFinal(userName, PIN, cert);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Blocking final leg of mode 0. Like the callback form, it reads isUpdate to choose its path.
     */
    private Result collaborateCert(@NonNull String userName, @NonNull String PIN, @NonNull JSONObject responseJson) {
        try {
            Map<String, String> map = imsCertAction.collaborateCertBegin(userName, PIN, responseJson);
            if (map == null) {//collaborateCertBegin失败
                return imsCertAction.getLatestResult();
            } else {
                JSONObject cert = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + (isUpdate ? "/cert/updateCert" : "/cert/requestCert"), map);
                return imsCertAction.collaborateCertFinal(userName, PIN, cert);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }


    /**
     * Callback form of collaborative sign-key decryption. decryptByCertCollaborativeBegin builds
     * the request from the user name and ciphertext only, and /user/getDecryptData answers.
     * decryptByCertCollaborativeFinal then combines that reply with the PIN and the original
     * ciphertext. A transport failure is reported as IE1029, not the IE1028 used by the issuing
     * flows.
     */
    private void decryptByCertCollaborative(final String userName, final String PIN, final String encryptData, final Result.ResultListener resultListener) {
        Map<String, String> map = imsCertAction.decryptByCertCollaborativeBegin(userName, encryptData);
        if (map == null) {//decryptByCertCollaborativeBegin失败
            resultListener.handleResult(imsCertAction.getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getDecryptData", map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject decodeData = super.decodeFilter(callbackData);
                    resultListener.handleResult(imsCertAction.decryptByCertCollaborativeFinal(userName, PIN, encryptData, decodeData));
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    Result result = new Result("IE1029", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "获取服务器加密证书失败:" + errorMsg);
                    XLog.d("获取服务器加密证书失败:" + errorMsg);
                }
            });
        }
    }

    /**
     * Blocking form of the same exchange; any exception becomes IE1015.
     */
    private Result decryptByCertCollaborative(String userName, String PIN, final String encryptData) {
        try {
            Map<String, String> map = imsCertAction.decryptByCertCollaborativeBegin(userName, encryptData);
            if (map == null) {//decryptByCertCollaborativeBegin失败
                return imsCertAction.getLatestResult();
            } else {
                JSONObject responseJson = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getDecryptData", map);
                return imsCertAction.decryptByCertCollaborativeFinal(userName, PIN, encryptData, responseJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Opens an envelope whose sign key is held collaboratively. It uses the same
     * /user/getDecryptData endpoint as decryption, but with the envelope Begin and Final calls.
     * Only this blocking form exists, so the callback openEnvelop calls it directly and the
     * request runs on whatever thread invokes that callback.
     */
    private Result openEnvelopWithCollaborative(String userName, String PIN, final String envelopData) {
        try {
            Map<String, String> map = imsCertAction.openCollaorativeEnvelopBegin(userName, envelopData);
            if (map == null) {//openCollaorativeEnvelopBegin失败
                return imsCertAction.getLatestResult();
            } else {
                JSONObject responseJson = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getDecryptData", map);
                return imsCertAction.openCollaorativeEnvelopFinal(userName, PIN, envelopData, responseJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }


    /**
     * 异步申请证书
     *
     * @param userName       用户名
     * @param PIN            PIN
     * @param resultListener 结果监听器
     */
    public void requestCert(@NonNull final String userName, @NonNull final String PIN, @NonNull final Result.ResultListener resultListener) {
        // Clearing isUpdate makes later steps post to the request path. If
        // IMSSdk.getSignAndTokenMode is non-zero and the user has no token seed yet, a seed is
        // requested first. Issuing continues only when that request returns "000000"; otherwise
        // the seed request's own Result reaches the listener. In mode 0, or when a seed already
        // exists, issuing starts at once with a null authParam.
        isUpdate = false;
        TokenManager tokenManager = new TokenManager(IMSSdk.mContext);
        if ((IMSSdk.getSignAndTokenMode() != 0) && !tokenManager.isSeedExist(userName)) {
            tokenManager.requestSeed(userName, PIN, new Result.ResultListener() {
                @Override
                public void handleResult(Result code) {
                    if (TextUtils.equals("000000", code.getResultID())) {
                        doGetCert(userName, PIN, null, resultListener);
                    } else {
                        resultListener.handleResult(code);
                        XLog.d("下证失败");
                    }
                }
            });
        } else {
            doGetCert(userName, PIN, null, resultListener);
        }
    }

    /**
     * 同步申请证书
     *
     * @param userName 用户名
     * @param PIN      PIN
     * @return 申请结果
     */
    public Result requestCert(@NonNull String userName, @NonNull String PIN) {
        // Blocking form of the same seed-then-issue sequence. Here authParam is null, so the
        // collaborative Begin calls that take it receive null.
        isUpdate = false;
        TokenManager tokenManager = new TokenManager(IMSSdk.mContext);
        if ((IMSSdk.getSignAndTokenMode() != 0) && !tokenManager.isSeedExist(userName)) {
            Result requestSeedResult = tokenManager.requestSeed(userName, PIN);
            if (TextUtils.equals("000000", requestSeedResult.getResultID())) {
                return doGetCert(userName, PIN, null);
            } else {
                XLog.d("下证失败");
                return requestSeedResult;
            }
        } else {
            return doGetCert(userName, PIN, null);
        }
    }


    /**
     * 异步申请证书(带认证参数)
     *
     * @param userName       用户名
     * @param PIN            PIN
     * @param authParam      认证参数
     * @param resultListener 结果监听器
     */
    public void requestCertWithAuth(@NonNull final String userName, @NonNull final String PIN, final String authParam,
                                    @NonNull final Result.ResultListener resultListener) {
        // Same as requestCert, but forwards authParam, which only the collaborative Begin calls
        // use.
        isUpdate = false;
        TokenManager tokenManager = new TokenManager(IMSSdk.mContext);
        if ((IMSSdk.getSignAndTokenMode() != 0) && !tokenManager.isSeedExist(userName)) {
            tokenManager.requestSeed(userName, PIN, new Result.ResultListener() {
                @Override
                public void handleResult(Result code) {
                    if (TextUtils.equals("000000", code.getResultID())) {
                        doGetCert(userName, PIN, authParam, resultListener);
                    } else {
                        resultListener.handleResult(code);
                        XLog.d("下证失败");
                    }
                }
            });
        } else {
            doGetCert(userName, PIN, authParam, resultListener);
        }
    }

    /**
     * 同步申请证书(带认证参数)
     *
     * @param userName  用户名
     * @param PIN       PIN
     * @param authParam 认证参数
     * @return 申请结果
     */
    public Result requestCertWithAuth(@NonNull String userName, @NonNull String PIN, String authParam) {
        // Blocking form. The seed check and its failure handling match the two-argument
        // requestCert.
        isUpdate = false;
        TokenManager tokenManager = new TokenManager(IMSSdk.mContext);
        if ((IMSSdk.getSignAndTokenMode() != 0) && !tokenManager.isSeedExist(userName)) {
            Result requestSeedResult = tokenManager.requestSeed(userName, PIN);
            if (TextUtils.equals("000000", requestSeedResult.getResultID())) {
                return doGetCert(userName, PIN, authParam);
            } else {
                XLog.d("下证失败");
                return requestSeedResult;
            }
        } else {
            return doGetCert(userName, PIN, authParam);
        }
    }

    /**
     * 同步申请证书
     *
     * @param userName 用户名
     * @param PIN      PIN
     * @return 申请结果
     */
    public Result requestCertSync(@NonNull String userName, @NonNull String PIN) {
        // Runs exactly the same steps as requestCert(userName, PIN), including the seed check and
        // the null authParam.
        isUpdate = false;
        TokenManager tokenManager = new TokenManager(IMSSdk.mContext);
        if ((IMSSdk.getSignAndTokenMode() != 0) && !tokenManager.isSeedExist(userName)) {
            Result requestSeedResult = tokenManager.requestSeed(userName, PIN);
            if (TextUtils.equals("000000", requestSeedResult.getResultID())) {
                return doGetCert(userName, PIN, null);
            } else {
                XLog.d("下证失败");
                return requestSeedResult;
            }
        } else {
            return doGetCert(userName, PIN, null);
        }
    }

    /**
     * 异步更新证书
     *
     * @param userName       用户名
     * @param PIN            PIN
     * @param resultListener 结果监听器
     */
    public void updateCert(@NonNull final String userName, @NonNull final String PIN, @NonNull final Result.ResultListener resultListener) {
        // isUpdate is set before the PIN check, so the issuing chain later posts to
        // /cert/updateCert. Renewal needs an existing certificate and the correct PIN. Any
        // verifyPIN failure, such as IE1005 when no certificate exists, is passed on unchanged,
        // and doGetCert runs only on "000000". Unlike requestCert, no token seed is ever
        // requested.
        isUpdate = true;
        verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result code) {
                if (TextUtils.equals("000000", code.getResultID())) {
                    doGetCert(userName, PIN, null, resultListener);
                } else {
                    resultListener.handleResult(code);
                    XLog.d("更新证书失败");
                }
            }
        });
    }

    /**
     * 同步更新证书
     *
     * @param userName 用户名
     * @param PIN      PIN
     * @return 更新结果
     */
    public Result updateCert(@NonNull String userName, @NonNull String PIN) {
        // Blocking form with the same order of steps: isUpdate set, PIN verified, then the
        // blocking doGetCert.
        isUpdate = true;
        Result verify = verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", verify.getResultID())) {
            return doGetCert(userName, PIN, null);
        } else {
            XLog.d("更新证书失败");
            return verify;
        }
    }

    /**
     * 异步验证PIN
     *
     * @param userName       用户名
     * @param PIN            PIN
     * @param resultListener 结果监听器
     */
    public void verifyPIN(@NonNull final String userName, @NonNull final String PIN, @NonNull final Result.ResultListener resultListener) {
        // Checks run in a fixed order and the first failure wins. An empty user name or PIN gives
        // IE1013, a missing certificate gives IE1005, a PIN of 256 or more characters gives
        // IE1013, and a failed keystore check returns its own Result. So a 300-character PIN for a
        // user without a certificate yields IE1005, not IE1013. Nothing here defers work, so the
        // listener is always called before this method returns.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        if (!isCertExist(userName)) {
            Result result = new Result("IE1005");
            resultListener.handleResult(result);
        } else {
            if (PIN.length() >= 256) {
                XLog.d("尝试验证PIN失败,PIN过长");
                resultListener.handleResult(new Result("IE1013"));
                return;
            }
            // The keystore check is skipped entirely while IMSSdk.enablePhoneCopy is true. The
            // static field is read on every call, so a change takes effect on the next
            // verification.
            if (!IMSSdk.enablePhoneCopy) {
                Result result = keyStoreUtil.initCheck(userName);
                if (!result.getResultID().equals("000000")) {
                    resultListener.handleResult(result);
                    return;
                }
            }
            // 10000 means success and is tested first, so it never reaches the positive branch.
            // Any other positive value gives IE1010 with the number as its description; for
            // example, 3 gives IE1010 with "3". Zero, the case logged as the attempt limit being
            // reached, leads to IE1045. A negative value gives IE1044.
            int ret = imsCertAction.verifyPIN(userName, PIN);
            if (10000 == ret) {
                resultListener.handleResult(new Result("000000"));
            } else if (ret > 0) {
                IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{userName, String.valueOf(ret)});
                XLog.d("尝试验证PIN,但验证失败" + Arrays.toString(new String[]{userName, String.valueOf(ret)}));
                resultListener.handleResult(new Result("IE1010", String.valueOf(ret)));
            } else if (ret == 0) {
                // If the user is already locked, only IE1045 is reported. Otherwise lockUser is
                // tried: success also gives IE1045, and failure returns lockUser's own Result
                // instead.
                if (new UserManager(IMSSdk.mContext).isLocked(userName)) {//锁定用户
                    IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定", userName);
                    XLog.d("PIN尝试次数达到上限,该用户已经被锁定" + userName);
                    resultListener.handleResult(new Result("IE1045"));
                } else {
                    Result result = new UserManager(IMSSdk.mContext).lockUser(userName);
                    if (TextUtils.equals("000000", result.getResultID())) {
                        IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定", userName);
                        XLog.d("PIN尝试次数达到上限,该用户已经被锁定" + userName);
                        resultListener.handleResult(new Result("IE1045"));
                    } else {
                        IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,但用户锁定失败", userName);
                        XLog.d("PIN尝试次数达到上限,但用户锁定失败" + userName);
                        resultListener.handleResult(result);
                    }
                }
            } else {
                // The user name and IMSError's code, message and detail are logged, but the caller
                // receives only IE1044.
                IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                XLog.d("验证PIN码时发生错误" + Arrays.toString(new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail}));
                resultListener.handleResult(new Result("IE1044"));
            }
        }
    }

    /**
     * 同步验证PIN
     *
     * @param userName 用户名
     * @param PIN      PIN
     * @return 验证结果
     */
    public Result verifyPIN(@NonNull final String userName, @NonNull String PIN) {
        // Blocking form with the same checks, order and codes. Here one UserManager instance
        // serves both the lock check and lockUser.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN)) {
            return new Result("IE1013");
        }
        if (!isCertExist(userName)) {
            return new Result("IE1005");
        } else {
            if (PIN.length() >= 256) {
                XLog.d("尝试验证PIN失败,PIN过长");
                return new Result("IE1013");
            }
            if (!IMSSdk.enablePhoneCopy) {
                Result result = keyStoreUtil.initCheck(userName);
                if (!result.getResultID().equals("000000")) {
                    return result;
                }
            }
            int ret = imsCertAction.verifyPIN(userName, PIN);
            if (10000 == ret) {
                return new Result("000000");
            } else if (ret > 0) {
                IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{userName, String.valueOf(ret)});
                XLog.d("尝试验证PIN,但验证失败" + Arrays.toString(new String[]{userName, String.valueOf(ret)}));
                return new Result("IE1010", String.valueOf(ret));
            } else if (ret == 0) {
                UserManager userManager = new UserManager(IMSSdk.mContext);
                if (userManager.isLocked(userName)) {//锁定用户
                    IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定", userName);
                    XLog.d("PIN尝试次数达到上限,该用户已经被锁定" + userName);
                    return new Result("IE1045");
                } else {
                    Result result = userManager.lockUser(userName);
                    if (TextUtils.equals("000000", result.getResultID())) {
                        IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定", userName);
                        XLog.d("PIN尝试次数达到上限,该用户已经被锁定" + userName);
                        return new Result("IE1045");
                    } else {
                        IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,但用户锁定失败", userName);
                        XLog.d("PIN尝试次数达到上限,但用户锁定失败" + userName);
                        return result;
                    }
                }
            } else {
                IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                XLog.d("验证PIN码时发生错误" + Arrays.toString(new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail}));
                return new Result("IE1044");
            }
        }
    }


    /**
     * 异步修改PIN
     *
     * @param userName       用户名
     * @param oldPIN         旧PIN
     * @param newPIN         新PIN
     * @param resultListener 结果监听器
     */
    public void changePIN(@NonNull final String userName, @NonNull final String oldPIN, @NonNull final String newPIN, final Result.ResultListener resultListener) {
        // Both PINs are length-checked before verifyPIN. An oversized new PIN is therefore
        // rejected with IE1013 before imsCertAction.verifyPIN ever sees the old PIN. Empty input
        // and a missing certificate give the same codes as verifyPIN itself.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(oldPIN) || TextUtils.isEmpty(newPIN)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        if (!isCertExist(userName)) {
            Result result = new Result("IE1005");
            resultListener.handleResult(result);
        } else {
            if (oldPIN.length() >= 256) {
                XLog.d("修改PIN失败,旧PIN过长");
                resultListener.handleResult(new Result("IE1013"));
                return;
            }
            if (newPIN.length() >= 256) {
                XLog.d("修改PIN失败,新PIN过长");
                resultListener.handleResult(new Result("IE1013"));
                return;
            }
            // verifyPIN answers before it returns, so this callback runs on the caller's thread,
            // and so does imsCertAction.changePIN.
            verifyPIN(userName, oldPIN, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    if (TextUtils.equals("000000", result.getResultID())) { //PIN通过验证
                        // On success the verification Result, "000000", is passed on rather than a
                        // new one. A false from imsCertAction.changePIN becomes IE1012 after
                        // IMSError is logged.
                        if (imsCertAction.changePIN(userName, oldPIN, newPIN)) {
                            resultListener.handleResult(result);
                        } else {
                            IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                            XLog.d("修改PIN失败:" + Arrays.toString(new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail}));
                            resultListener.handleResult(new Result("IE1012"));
                        }
                    } else {
                        resultListener.handleResult(result);
                    }
                }
            });
        }
    }

    /**
     * 同步修改PIN
     *
     * @param userName 用户名
     * @param oldPIN   旧PIN
     * @param newPIN   新PIN
     * @return 修改结果
     */
    public Result changePIN(@NonNull final String userName, @NonNull final String oldPIN, @NonNull final String newPIN) {
        // Blocking form with the same order of checks. The old PIN goes through verifyPIN, so a
        // wrong old PIN can end in IE1010, IE1045 or IE1044 exactly as there.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(oldPIN) || TextUtils.isEmpty(newPIN)) {
            return new Result("IE1013");
        }
        if (!isCertExist(userName)) {
            return new Result("IE1005");
        } else {
            if (oldPIN.length() >= 256) {
                XLog.d("修改PIN失败,旧PIN过长");
                return new Result("IE1013");
            }
            if (newPIN.length() >= 256) {
                XLog.d("修改PIN失败,新PIN过长");
                return new Result("IE1013");
            }
            Result result = verifyPIN(userName, oldPIN);
            if (TextUtils.equals("000000", result.getResultID())) {//PIN通过验证
                if (imsCertAction.changePIN(userName, oldPIN, newPIN)) {
                    return result;
                } else {
                    IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                    XLog.d("修改PIN失败:" + Arrays.toString(new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail}));
                    return new Result("IE1012");
                }
            } else {
                return result;
            }
        }
    }

    /**
     * 异步获取证书状态
     *
     * @param userName       用户名
     * @param resultListener 结果监听器
     */
    public void getStatusOnLine(@NonNull final String userName, @NonNull final Result.ResultListener resultListener) {
        // Needs no PIN and does not check that a certificate exists. Only the keystore check runs
        // before statusOnLineBegin, and a transport failure is reported as IE1029.
        if (!IMSSdk.enablePhoneCopy) {
            Result result = keyStoreUtil.initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                resultListener.handleResult(result);
                return;
            }
        }
        Map<String, String> map = imsCertAction.statusOnLineBegin(userName);
        if (map == null) {//statusOnLineBegin失败
            resultListener.handleResult(imsCertAction.getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserState", map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject decodeData = super.decodeFilter(callbackData);
                    resultListener.handleResult(imsCertAction.statusOnLineFinal(userName, decodeData));
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    Result result = new Result("IE1029", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:" + errorMsg);
                    XLog.d("获取状态失败:" + errorMsg);
                }
            });
        }
    }

    /**
     * The keystore check sits outside the try block. The Begin, post and Final steps are inside
     * it, so any exception there becomes IE1015.
     */
    public Result getStatusOnLine(@NonNull String userName) {
        if (!IMSSdk.enablePhoneCopy) {
            Result result = keyStoreUtil.initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                return result;
            }
        }
        try {
            Map<String, String> map = imsCertAction.statusOnLineBegin(userName);
            if (map == null) {//statusOnLineBegin失败
                return imsCertAction.getLatestResult();
            } else {
                JSONObject responseJson = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserState", map);
                return imsCertAction.statusOnLineFinal(userName, responseJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }


    /**
     * 获取证书的字符串形式
     *
     * @param userName 用户名
     * @return 证书字符串形式
     */
    public String getCert(@NonNull String userName) {
        return imsCertAction.getCertString(userName);
    }

    /**
     * 删除证书
     *
     * @param userName 用户名
     * @return 删除结果
     */
    public boolean deleteCert(@NonNull String userName) {
        return imsCertAction.deleteCert(userName);
    }


    /**
     * 获取加密证书
     *
     * @param userName 用户名
     * @return 加密证书
     */
    public String getEncCert(@NonNull String userName) {
        return imsCertAction.getEncCert(userName);
    }

    /**
     * 获取证书域信息
     *
     * @param userName  用户名
     * @param fieldCode 域信息对应的代码
     * @return 证书域信息
     */
    public String getCertField(@NonNull String userName, int fieldCode) {
        // fieldCode is passed on unchanged; imsCertAction.getCertField decides which codes it
        // accepts.
        return imsCertAction.getCertField(userName, fieldCode);
    }

    /**
     * 判断证书是否存在
     *
     * @param userName 用户名
     * @return 证书是否存在
     */
    public boolean isCertExist(@NonNull String userName) {
        // verifyPIN and changePIN use this as their existence check, so false here becomes IE1005
        // there.
        return imsCertAction.certExist(userName);
    }

    /**
     * Delegates straight to imsCertAction.clearCertData, with no PIN or keystore check.
     */
    public boolean clearCertData(@NonNull String userName) {
        return imsCertAction.clearCertData(userName);
    }

    /**
     * 获取证书公钥
     *
     * @param userName 用户名
     */
    public String getCertPubKey(@NonNull String userName) {
        return imsCertAction.getCertPubKey(userName);
    }

    /**
     * 证书公钥加密
     *
     * @param base64Cert 用户证书,base64格式
     * @param data       要加密的数据
     * @return 加密后的数据
     */
    public byte[] encryptByCert(@NonNull String base64Cert, byte[] data) {
        // Returns null without calling imsCertAction when the certificate string is empty or data
        // is null or zero-length. Otherwise it returns imsCertAction.encryptByCert's result as is.
        // No keystore check is made here.
        if (!TextUtils.isEmpty(base64Cert) && (data != null) && (data.length > 0)) {
            return imsCertAction.encryptByCert(base64Cert, data);
        }
        return null;
    }


    /**
     * 使用证书解密数据
     *
     * @param userName       用户名
     * @param PIN            PIN
     * @param isSignKey      是否使用签名证书
     * @param encryptData    已加密的数据
     * @param resultListener 解密结果回调
     */
    public void decryptByCert(@NonNull final String userName, @NonNull final String PIN, final boolean isSignKey, final String encryptData, @NonNull final Result.ResultListener resultListener) {
        // The PIN is verified first, and its Result object is reused: on success, its description
        // is replaced with the plaintext as NO_WRAP Base64. With isSignKey, a collaborative
        // certificate decrypts through the server exchange and any other decrypts locally. Without
        // it, the second key is used only when isPairedCert is true; otherwise the result is
        // IE1056. A null local result becomes IE1062.
        verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) { //PIN通过验证
                    if (isSignKey) {
                        if (imsCertAction.isCollaborative()) {
                            decryptByCertCollaborative(userName, PIN, encryptData, resultListener);
                        } else {
                            byte[] decryptedData = imsCertAction.decryptByCert(userName, PIN, Base64.decode(encryptData, Base64.NO_WRAP), true);
                            if (decryptedData == null) { resultListener.handleResult(new Result("IE1062")); return; }
                            result.setResultDesc(Base64.encodeToString(decryptedData, Base64.NO_WRAP));
                            resultListener.handleResult(result);
                        }
                    } else {
                        // Without a paired certificate there is no second key, so IE1056 is
                        // returned even though the PIN was correct.
                        if (imsCertAction.isPairedCert()) {
                            byte[] decryptedData = imsCertAction.decryptByCert(userName, PIN, Base64.decode(encryptData, Base64.NO_WRAP), false);
                            if (decryptedData == null) { resultListener.handleResult(new Result("IE1062")); return; }
                            result.setResultDesc(Base64.encodeToString(decryptedData, Base64.NO_WRAP));
                            resultListener.handleResult(result);
                        } else {
                            resultListener.handleResult(new Result("IE1056"));
                        }
                    }
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 使用证书解密数据
     *
     * @param userName    用户名
     * @param PIN         PIN
     * @param isSignKey   是否使用签名证书
     * @param encryptData 已加密的数据
     * @return 解密结果
     */
    public Result decryptByCert(@NonNull String userName, @NonNull String PIN, boolean isSignKey, String encryptData) {
        // Blocking form with the same branches and codes. The collaborative case goes through the
        // blocking decryptByCertCollaborative.
        Result result = verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", result.getResultID())) { //PIN通过验证
            if (isSignKey) {
                if (imsCertAction.isCollaborative()) {
                    return decryptByCertCollaborative(userName, PIN, encryptData);
                } else {
                    byte[] decryptedData = imsCertAction.decryptByCert(userName, PIN, Base64.decode(encryptData, Base64.NO_WRAP), true);
                    if (decryptedData == null) return new Result("IE1062");
                    result.setResultDesc(Base64.encodeToString(decryptedData, Base64.NO_WRAP));
                    return result;
                }
            } else {
                if (imsCertAction.isPairedCert()) {
                    byte[] decryptedData = imsCertAction.decryptByCert(userName, PIN, Base64.decode(encryptData, Base64.NO_WRAP), false);
                    if (decryptedData == null) return new Result("IE1062");
                    result.setResultDesc(Base64.encodeToString(decryptedData, Base64.NO_WRAP));
                    return result;
                } else {
                    return new Result("IE1056");
                }
            }
        } else {
            return result;
        }
    }

    /**
     * 制作数字信封
     *
     * @param userName            用户名
     * @param symmetricAlgorithm, 对称加密算法
     * @param isSignKey,          是否使用签名证书加密
     * @param data,               待加密的数据
     * @return 数字信封字符串
     */
    public String makeEnvelop(@NonNull String userName, @NonNull String symmetricAlgorithm, boolean isSignKey, @NonNull byte[] data) {
        // Every failure yields null: an empty argument, empty data or a failed keystore check, so
        // a caller cannot tell the reasons apart. No PIN is taken or checked, and isSignKey goes
        // straight to imsCertAction.makeEnvelop.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(symmetricAlgorithm) && (data != null) && (data.length > 0)) {
            if (!IMSSdk.enablePhoneCopy) {
                Result result = keyStoreUtil.initCheck(userName);
                if (!result.getResultID().equals("000000")) {
                    return null;
                }
            }
            return imsCertAction.makeEnvelop(userName, symmetricAlgorithm, isSignKey, data);
        }
        return null;
    }

    /**
     * 解数字信封
     *
     * @param userName       用户名
     * @param PIN            PIN
     * @param isSignKey      是否使用签名证书
     * @param envelopData    已加密的数据
     * @param resultListener 解数字信封结果回调
     */
    public void openEnvelop(@NonNull final String userName, @NonNull final String PIN, final boolean isSignKey, @NonNull final String envelopData, @NonNull final Result.ResultListener resultListener) {
        // Mirrors decryptByCert, with a PIN check first and then the sign key or the paired key.
        // Here a null from imsCertAction.openEnvelop becomes IE1020, and the collaborative case
        // uses openEnvelopWithCollaborative. envelopData is passed on as a string, not
        // Base64-decoded here.
        verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) { //PIN通过验证
                    if (isSignKey) {
                        if (imsCertAction.isCollaborative()) {
                            resultListener.handleResult(openEnvelopWithCollaborative(userName, PIN, envelopData));
                        } else {
                            byte[] decryptedData = imsCertAction.openEnvelop(userName, PIN, true, envelopData);
                            if (decryptedData == null) { resultListener.handleResult(new Result("IE1020")); return; }
                            result.setResultDesc(Base64.encodeToString(decryptedData, Base64.NO_WRAP));
                            resultListener.handleResult(result);
                        }
                    } else {
                        if (imsCertAction.isPairedCert()) {
                            byte[] decryptedData = imsCertAction.openEnvelop(userName, PIN, false, envelopData);
                            if (decryptedData == null) { resultListener.handleResult(new Result("IE1020")); return; }
                            result.setResultDesc(Base64.encodeToString(decryptedData, Base64.NO_WRAP));
                            resultListener.handleResult(result);
                        } else {
                            resultListener.handleResult(new Result("IE1056"));
                        }
                    }
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 解数字信封
     *
     * @param userName    用户名
     * @param PIN         PIN
     * @param isSignKey   是否使用签名证书
     * @param envelopData 已加密的数据
     * @return 解数字信封结果
     */
    public Result openEnvelop(@NonNull String userName, @NonNull String PIN, boolean isSignKey, @NonNull String envelopData) {
        // Blocking form with the same branches and codes as the callback openEnvelop.
        Result result = verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", result.getResultID())) { //PIN通过验证
            if (isSignKey) {
                if (imsCertAction.isCollaborative()) {
                    return openEnvelopWithCollaborative(userName, PIN, envelopData);
                } else {
                    byte[] decryptedData = imsCertAction.openEnvelop(userName, PIN, true, envelopData);
                    if (decryptedData == null) return new Result("IE1020");
                    result.setResultDesc(Base64.encodeToString(decryptedData, Base64.NO_WRAP));
                    return result;
                }
            } else {
                if (imsCertAction.isPairedCert()) {
                    byte[] decryptedData = imsCertAction.openEnvelop(userName, PIN, false, envelopData);
                    if (decryptedData == null) return new Result("IE1020");
                    result.setResultDesc(Base64.encodeToString(decryptedData, Base64.NO_WRAP));
                    return result;
                } else {
                    return new Result("IE1056");
                }
            }
        } else {
            return result;
        }
    }

    /**
     * 制作数字信封
     *
     * @param base64Cert,         用户证书,base64
     * @param symmetricAlgorithm, 对称加密算法
     * @param data,               待加密的数据
     * @return 数字信封字符串
     */
    public String makeEnvelop(@NonNull String base64Cert, @NonNull String symmetricAlgorithm, @NonNull byte[] data) {
        // This overload is chosen by argument count. It encrypts to a supplied Base64 certificate,
        // skips the keystore check, and returns null when any argument is empty.
        if (!TextUtils.isEmpty(base64Cert) && !TextUtils.isEmpty(symmetricAlgorithm) && (data != null) && (data.length > 0)) {
            return imsCertAction.makeEnvelopWithCert(base64Cert, symmetricAlgorithm, data);
        }
        return null;
    }


    /**
     * 解数字信封
     *
     * @param keyPIN      用户的加密私钥密码
     * @param privateKey  用户的加密私钥
     * @param encCert     加密证书,base64
     * @param envelopData 待解密的字符串
     * @return 数字信封解密结果
     */
    public byte[] openEnvelopWithKey(@NonNull String privateKey, @NonNull String keyPIN, @NonNull String encCert, @NonNull String envelopData) {
        // Passes privateKey first and keyPIN second, with no validation. The result, including
        // null, is whatever imsCertAction.openEnvelopWithPriKey returns.
        return imsCertAction.openEnvelopWithPriKey(privateKey, keyPIN, encCert, envelopData);
    }


    /**
     * netSign，先对原文签名，再用证书将签名结果制作数字信封
     *
     * @param userName            用户名
     * @param PIN                 PIN
     * @param cert                用户证书,base64
     * @param plain               待签名原文
     * @param symmetricAlgorithm, 对称加密算法 only support "des3", "rc4", "sms4-cbc"
     * @param resultListener      签名结果回调
     */
    public void makeSignedEnvelopForNetSign(@NonNull final String userName, @NonNull final String PIN, @NonNull final String cert, final byte[] plain, @NonNull final String symmetricAlgorithm,
                                            @NonNull final Result.ResultListener resultListener) {
        // Inputs are checked before any cryptographic work. Empty arguments, null or empty plain,
        // a PIN of 256 or more characters, or an algorithm outside algs all give IE1013. A failed
        // keystore check then returns its own Result. The PIN is not verified here; it goes to
        // SignManager.sign.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(cert) || (plain == null) || (plain.length <= 0) || TextUtils.isEmpty(symmetricAlgorithm)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        if (PIN.length() >= 256) {
            XLog.d("制作带签名的数字信封,PIN过长");
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // Exact, case-sensitive match against algs, so "sms4-cbc" passes and "SMS4-CBC" does not.
        if (!Arrays.asList(algs).contains(symmetricAlgorithm)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        if (!IMSSdk.enablePhoneCopy) {
            Result result = keyStoreUtil.initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                resultListener.handleResult(result);
                return;
            }
        }
        SignManager signManager = new SignManager(IMSSdk.mContext);
        signManager.sign(userName, PIN, plain, 1, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) { //签名成功
                    // On "000000", the signing description is decoded as Base64 signature bytes,
                    // which are enveloped for cert with the three-argument makeEnvelop. An empty
                    // envelope becomes IE1021; a non-empty one becomes a new success Result
                    // carrying the envelope.
                    byte[] signBytes = Base64.decode(result.getResultDesc(), Base64.NO_WRAP);
                    String envelope = makeEnvelop(cert, symmetricAlgorithm, signBytes);
                    result = TextUtils.isEmpty(envelope) ? new Result("IE1021") : new Result("000000", envelope);
                }
                resultListener.handleResult(result);
            }
        });
    }

    /**
     * netSign，先对原文签名，再用证书将签名结果制作数字信封
     *
     * @param userName            用户名
     * @param PIN                 PIN
     * @param cert                用户证书,base64
     * @param plain               待签名原文
     * @param symmetricAlgorithm, 对称加密算法 only support "des3", "rc4", "sms4-cbc"
     * @return 签名结果
     */
    public Result makeSignedEnvelopForNetSign(@NonNull String userName, @NonNull String PIN, @NonNull String cert, byte[] plain, @NonNull String symmetricAlgorithm) {
        // Blocking form with the same validation order and outcomes.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(cert) || (plain == null) || (plain.length <= 0) || TextUtils.isEmpty(symmetricAlgorithm)) {
            return new Result("IE1013");
        }
        if (PIN.length() >= 256) {
            XLog.d("制作带签名的数字信封,PIN过长");
            return new Result("IE1013");
        }
        if (!Arrays.asList(algs).contains(symmetricAlgorithm)) {
            return new Result("IE1013");
        }
        if (!IMSSdk.enablePhoneCopy) {
            Result result = keyStoreUtil.initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                return result;
            }
        }
        SignManager signManager = new SignManager(IMSSdk.mContext);
        // A signing Result with any code other than "000000" is returned unchanged.
        Result result = signManager.sign(userName, PIN, plain, 1);
        if (TextUtils.equals("000000", result.getResultID())) { //签名成功
            byte[] signBytes = Base64.decode(result.getResultDesc(), Base64.NO_WRAP);
            String envelope = makeEnvelop(cert, symmetricAlgorithm, signBytes);
            result = TextUtils.isEmpty(envelope) ? new Result("IE1021") : new Result("000000", envelope);
        }
        return result;
    }

    /**
     * 制作带签名的数字信封的获取加密证书
     */
    public void getCertForEnvelop(@NonNull String dn, @NonNull final Result.ResultListener resultListener) {
        // Fetches the encryption certificate for dn. certForEnvelopBegin builds the request,
        // /envelope/getEncCert answers, and certForEnvelopFinal produces the Result. No user, PIN
        // or keystore check is involved, and a transport failure gives IE1029.
        Map<String, String> map = imsCertAction.certForEnvelopBegin(dn);
        if (map == null) {//certForEnvelopBegin失败
            resultListener.handleResult(imsCertAction.getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/envelope/getEncCert", map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject callbackData) {
                    JSONObject decodeData = super.decodeFilter(callbackData);
                    resultListener.handleResult(imsCertAction.certForEnvelopFinal(decodeData));
                }

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    Result result = new Result("IE1029", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "获取服务器加密证书失败:" + errorMsg);
                    XLog.d("获取服务器加密证书失败:" + errorMsg);
                }
            });
        }
    }

    /**
     * 制作带签名的数字信封的获取加密证书
     */
    public Result getCertForEnvelop(@NonNull String dn) {
        // Blocking form; any exception becomes IE1015.
        try {
            Map<String, String> map = imsCertAction.certForEnvelopBegin(dn);
            if (map == null) {//certForEnvelopBegin失败
                return imsCertAction.getLatestResult();
            } else {
                JSONObject responseJson = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/envelope/getEncCert", map);
                return imsCertAction.certForEnvelopFinal(responseJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }


    /**
     * 制作数字信封,并使用签名证书签名,将签名后的信息放入数字信封中
     *
     * @param userName            用户名
     * @param PIN                 PIN
     * @param cert                用户证书,base64
     * @param plain               待加密原文
     * @param symmetricAlgorithm, 对称加密算法
     * @param resultListener      签名结果回调
     */
    public void makeSignedEnvelop(@NonNull final String userName, @NonNull final String PIN, @NonNull final String cert, final byte[] plain, @NonNull final String symmetricAlgorithm,
                                  @NonNull final Result.ResultListener resultListener) {
        // Validates inputs like the NetSign variant, but does not check symmetricAlgorithm against
        // algs. A separate CertManager verifies the PIN, and that includes the keystore check. Its
        // listener runs on this thread before verifyPIN returns.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(cert) || (plain == null) || (plain.length <= 0) || TextUtils.isEmpty(symmetricAlgorithm)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        if (PIN.length() >= 256) {
            XLog.d("制作带签名的数字信封,PIN过长");
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        CertManager certManager = new CertManager(IMSSdk.mContext);
        certManager.verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) { //PIN通过验证
                    // On success, the envelope is built on a new HandlerThread so the work runs
                    // off the calling thread. The result comes back through mainHandler.
                    HandlerThread makeSignedEnvelopThread = new HandlerThread("makeSignedEnvelop");
                    makeSignedEnvelopThread.start();
                    // 在当前线程接收工作线程制作好的信封
                    @SuppressLint("HandlerLeak") final Handler mainHandler = new Handler() {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            super.handleMessage(msg);
                            final String str = (String) msg.obj;
                            if (TextUtils.isEmpty(str)) {
                                resultListener.handleResult(new Result("IE1021"));
                            } else {
                                resultListener.handleResult(new Result("000000", str));
                            }
                        }
                    };
                    // The empty message only triggers this callback on the worker's looper. There
                    // imsCertAction.makeSignedEnvelop runs with the fixed string "sm3". The result
                    // is posted to mainHandler before quit, so stopping the worker does not drop
                    // it. Returning false lets the Handler's own empty handleMessage run too.
                    new Handler(makeSignedEnvelopThread.getLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message msg) {
                            String str = imsCertAction.makeSignedEnvelop(userName, PIN, cert, plain, "sm3", symmetricAlgorithm);
                            Message.obtain(mainHandler, 0, str).sendToTarget();
                            makeSignedEnvelopThread.quit();
                            return false;
                        }
                    }).sendEmptyMessage(0);
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }


    /**
     * 制作数字信封,并使用签名证书签名,将签名后的信息放入数字信封中
     *
     * @param userName            用户名
     * @param PIN                 PIN
     * @param cert                用户证书,base64
     * @param plain               待加密原文
     * @param symmetricAlgorithm, 对称加密算法
     */
    public Result makeSignedEnvelop(@NonNull String userName, @NonNull String PIN, @NonNull String cert, byte[] plain, @NonNull String symmetricAlgorithm) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(cert) || (plain == null) || (plain.length <= 0) || TextUtils.isEmpty(symmetricAlgorithm)) {
            return new Result("IE1013");
        }
        if (PIN.length() >= 256) {
            XLog.d("制作带签名的数字信封,PIN过长");
            return new Result("IE1013");
        }
        // Blocking form. It verifies the PIN on this instance, then builds the envelope on the
        // caller's thread with the same "sm3" argument; an empty string becomes IE1021.
        Result result = verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", result.getResultID())) { //PIN通过验证
            String str = imsCertAction.makeSignedEnvelop(userName, PIN, cert, plain, "sm3", symmetricAlgorithm);
            result = TextUtils.isEmpty(str) ? new Result("IE1021") : new Result("000000", str);
        }
        return result;
    }
}
