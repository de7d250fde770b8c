/*
 * Requests or renews a certificate and token for a user through a chain of IMSCertAndTokenAction
 * steps. Each step produces request parameters that are posted to the server, and each reply feeds
 * the next step. The public request and update methods only set isUpdate and call doGet. doGet
 * rejects unsupported modes, then follows either the collaborative chain (collaborateP10, then
 * collaborateCert) or a single certBegin/certFinal exchange. All four entry points run
 * synchronously on the calling thread, and the listener forms call handleResult before returning.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSCertAndTokenAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class CertAndTokenManager {
    private IMSCertAndTokenAction imsCertAndTokenAction;
    /**
     * Selects the update endpoint or the first-request endpoint. It is instance state written by
     * the public methods just before doGet, and read by doGet and collaborateCert, so it must be
     * set first.
     */
    private boolean isUpdate;

    public CertAndTokenManager(Context context) {
        imsCertAndTokenAction = new IMSCertAndTokenAction(context);
    }

    private Result doGet(String userName, String PIN) {
        try {
            // The checks run in a fixed order, and the first one that fails decides the result.
            // Missing certificate or token rights give IE1055. Paired-certificate mode, SDK-level
            // collaborative mode, or a non-zero genP10Model each give IE1013 with a reason.
            if (!IMSSdk.isCertAvailable() || !IMSSdk.isTokenAvailable()) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:没有证书或者令牌权限", new String[]{userName});
                XLog.d("获取服务器公钥失败:没有证书或者令牌权限" + userName);
                return new Result("IE1055");
            }

            //不支持双证模式
            if (IMSSdk.isPairedCert()) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:不支持双证模式", new String[]{userName});
                XLog.d("获取服务器公钥失败:不支持双证模式" + userName);
                return new Result("IE1013", "不支持双证模式");
            }

            //不支持协同模式
            if (IMSSdk.isCollaborative()) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:不支持协同模式", new String[]{userName});
                XLog.d("获取服务器公钥失败:不支持协同模式" + userName);
                return new Result("IE1013", "不支持协同模式");
            }

            //不支持服务器端生成P10模式
            if (imsCertAndTokenAction.genP10Model() != 0) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:不支持服务器端生成P10模式", new String[]{userName});
                XLog.d("获取服务器公钥失败:不支持服务器端生成P10模式" + userName);
                return new Result("IE1013", "不支持服务器端生成P10模式");
            }

            // This branch depends on the action's own isCollaborative, which is separate from the
            // IMSSdk check above. It requests server key material and hands the reply to
            // collaborateP10.
            if (imsCertAndTokenAction.isCollaborative()) {

                Map<String, String> requestMap = imsCertAndTokenAction.serverPubKeyBegin(userName, null);
                if (requestMap == null) {
                    return imsCertAndTokenAction.getLatestResult();
                }

                JSONObject callbackData = IMSSdk.networkInterface.httpPost("/" +
                        IMSSdk.APP_NAME + "/user/genenrateKey", requestMap);

                return collaborateP10(userName, PIN, callbackData);
            }

            // Otherwise there is a single exchange: certBegin builds the request, and certFinal
            // interprets the reply for the same user and PIN.
            Map<String, String> requestMap = imsCertAndTokenAction.certBegin(userName, PIN);
            if (requestMap == null) {
                return imsCertAndTokenAction.getLatestResult();
            }
            JSONObject callbackData = IMSSdk.networkInterface.httpPost("/" +
                            IMSSdk.APP_NAME + (isUpdate ? "/cert/updateCertAndUpdateOptKey" : "/cert/requestCertAndGetOptKey"),
                    requestMap);
            return imsCertAndTokenAction.certFinal(userName, PIN, callbackData);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 协同模式
     */
    private Result collaborateP10(@NonNull String userName,
                                  @NonNull String PIN,
                                  @NonNull JSONObject callbackData) {
        try {
            Map<String, String> requestMap;

            //开始协同模式P10
            requestMap = imsCertAndTokenAction.collaborateP10Begin(userName, PIN, null, callbackData);
            if (requestMap == null) {
                return imsCertAndTokenAction.getLatestResult();
            }

            //请求服务器
            JSONObject signVal = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getSignedValNew",
                    requestMap);

            return collaborateCert(userName, PIN, signVal);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 开始协同模式第三部分
     */
    private Result collaborateCert(@NonNull String userName,
                                   @NonNull String PIN,
                                   @NonNull JSONObject callbackData) {
        try {
            // Last collaborative step: builds the certificate request from the signed value
            // returned by getSignedValNew.
            Map<String, String> requestMap = imsCertAndTokenAction.collaborateCertBegin(userName, PIN, callbackData);
            if (requestMap == null) {
                return imsCertAndTokenAction.getLatestResult();
            }

            // This uses the same isUpdate-based path as the non-collaborative request, and
            // collaborateCertFinal works from its reply.
            JSONObject cert = IMSSdk.networkInterface.httpPost("/" +
                            IMSSdk.APP_NAME + (isUpdate ? "/cert/updateCertAndUpdateOptKey" : "/cert/requestCertAndGetOptKey"),
                    requestMap);

            return imsCertAndTokenAction.collaborateCertFinal(userName, PIN, cert);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    public void request(@NonNull String userName,
                        @NonNull String PIN,
                        @NonNull final Result.ResultListener resultListener) {
        // Each entry point assigns isUpdate before calling doGet, so the previous call's choice
        // does not carry over.
        isUpdate = false;
        resultListener.handleResult(doGet(userName, PIN));
    }

    public void update(@NonNull String userName,
                       @NonNull String PIN,
                       @NonNull final Result.ResultListener resultListener) {
        isUpdate = true;
        resultListener.handleResult(doGet(userName, PIN));
    }

    public Result request(@NonNull String userName,
                          @NonNull String PIN) {
        isUpdate = false;
        return doGet(userName, PIN);
    }

    public Result update(@NonNull String userName,
                         @NonNull String PIN) {
        isUpdate = true;
        return doGet(userName, PIN);
    }
}
