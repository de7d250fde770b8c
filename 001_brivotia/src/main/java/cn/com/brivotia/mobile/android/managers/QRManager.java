/*
 * Logs a user in by QR code. The scanned string is split by IMSQRAction.parseQRData, and its
 * second element is either signed with the user's certificate through SignManager or used as input
 * for a one-time password from TokenManager. The resulting value is posted with the split data to
 * the loginByQRCode endpoint. Each login has a blocking form returning a Result and a listener
 * form; both stop early with the action's latest result when parsing yields null, and only result
 * ID "000000" from the signing or token step counts as success.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSQRAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
        * 二维码业务管理器
        */
@Keep
public class QRManager {
    private IMSQRAction imsQRAction;
    private SignManager signManager;
    private TokenManager tokenManager;

    public QRManager(Context context) {
        imsQRAction = new IMSQRAction(context);
        signManager = new SignManager(context);
        tokenManager = new TokenManager(context);
    }

    /**
     * Shared final step: qrLoginBegin builds the request from the split QR data, the signature or
     * password, and an algorithm value. The request is posted with a blocking call, and
     * qrLoginFinal converts the reply. Exceptions become IE1015. Certificate logins pass signAlg +
     * 1 here and token logins pass 0.
     */
    private Result doQRLogin(@NonNull String userName, String[] qrOriginData, String sign, int signAlg) {
        try {
            Map data = imsQRAction.qrLoginBegin(userName, qrOriginData, sign, signAlg);
            if (null == data) {
                return imsQRAction.getLatestResult();
            }

            JSONObject callbackData = IMSSdk.networkInterface.
                    httpPost("/" + IMSSdk.APP_NAME + "/qrcode/loginByQRCode", data);
            return imsQRAction.qrLoginFinal(callbackData);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 根据证书登录二维码
     *
     * @param userName       当前登录用户
     * @param pin            证书PIN
     * @param qrOriginData   二维码对应的原始字符串数据
     * @param signAlg        签名算法
     * @param resultListener 结果监听器
     */
    public void qrLoginByCert(@NonNull final String userName, @NonNull String pin, @NonNull String qrOriginData, final int signAlg, @NonNull final Result.ResultListener resultListener) {
        // parseQRData must return at least two elements, because index 1 is read next; a null
        // array means parsing failed.
        final String[] qrOriginDataArr = imsQRAction.parseQRData(qrOriginData);
        if (null == qrOriginDataArr) {
            resultListener.handleResult(imsQRAction.getLatestResult());
            return;
        }

        signManager.sign(userName, pin, qrOriginDataArr[1].getBytes(), signAlg, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String signData = result.getResultDesc();
                    // The value sent to the server is one more than the value used for signing:
                    // signAlg 0 is sent as 1, while token logins send 0. doQRLogin blocks inside
                    // this callback.
                    resultListener.handleResult(doQRLogin(userName, qrOriginDataArr, signData, signAlg + 1));
                } else {
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:" + result.toString());
                    XLog.d("二维码登录失败:" + result.toString());
                }
            }
        });
    }

    /**
     * 根据证书登录二维码
     *
     * @param userName     当前登录用户
     * @param pin          证书PIN
     * @param qrOriginData 二维码对应的原始字符串数据
     * @param signAlg      签名算法
     * @return 操作结果对象
     */
    public Result qrLoginByCert(@NonNull String userName, @NonNull String pin, @NonNull String qrOriginData, int signAlg) {
        String[] qrOriginDataArr = imsQRAction.parseQRData(qrOriginData);
        if (null == qrOriginDataArr) {
            return imsQRAction.getLatestResult();
        }

        // Blocking form of the same steps. A failed signature is logged to both loggers and
        // returned unchanged, so no login request is posted.
        Result result = signManager.sign(userName, pin, qrOriginDataArr[1].getBytes(), signAlg);
        if (TextUtils.equals("000000", result.getResultID())) {
            String signData = result.getResultDesc();
            return doQRLogin(userName, qrOriginDataArr, signData, signAlg + 1);
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:" + result.toString());
            XLog.d("二维码登录失败:" + result.toString());
            return result;
        }
    }

    /**
     * 根据动态口令登录二维码
     *
     * @param userName       当前登录用户
     * @param pin            证书PIN
     * @param qrOriginData   二维码对应的原始字符串数据
     * @param resultListener 结果监听器
     */
    public void qrLoginByToken(@NonNull final String userName, @NonNull String pin, @NonNull String qrOriginData, @NonNull final Result.ResultListener resultListener) {
        final String[] qrOriginDataArr = imsQRAction.parseQRData(qrOriginData);
        if (null == qrOriginDataArr) {
            resultListener.handleResult(imsQRAction.getLatestResult());
            return;
        }
        //二维码扫描登录，get口令时使用的hash算法为GUOMI
        tokenManager.getOTP(userName, pin, "GUOMI", System.currentTimeMillis() / 1000L, qrOriginDataArr[1], 6, 60, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String signData = result.getResultDesc();
                    resultListener.handleResult(doQRLogin(userName, qrOriginDataArr, signData, 0));
                } else {
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:" + result.toString());
                    XLog.d("二维码登录失败:" + result.toString());
                }
            }
        });
    }

    /**
     * 根据动态口令登录二维码
     *
     * @param userName     当前登录用户
     * @param pin          证书PIN
     * @param qrOriginData 二维码对应的原始字符串数据
     * @return 操作结果对象
     */
    public Result qrLoginByToken(@NonNull String userName, @NonNull String pin, @NonNull String qrOriginData) {
        String[] qrOriginDataArr = imsQRAction.parseQRData(qrOriginData);
        if (null == qrOriginDataArr) {
            return imsQRAction.getLatestResult();
        }

        //二维码扫描登录，get口令时使用的hash算法为GUOMI
        Result tokenGetResult = tokenManager.getOTP(userName, pin, "GUOMI", System.currentTimeMillis() / 1000L, qrOriginDataArr[1], 6, 60);
        if (TextUtils.equals("000000", tokenGetResult.getResultID())) {
            String signData = tokenGetResult.getResultDesc();
            // Only a "000000" token result reaches the login post; any other result is logged and
            // returned as it is.
            return doQRLogin(userName, qrOriginDataArr, signData, 0);
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:" + tokenGetResult.toString());
            XLog.d("二维码登录失败:" + tokenGetResult.toString());
            return tokenGetResult;
        }
    }
}
