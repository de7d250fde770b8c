/*
 * Checks the integrating app's version against the server through IMSAppAction, in an asynchronous
 * form that reports through a listener and a blocking form that returns a Result. Both ask
 * IMSAppAction for the request parameters first, post them to the getSysAppVersion endpoint, and
 * let IMSAppAction turn the reply into a Result.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSAppAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class AppManager {
    private IMSAppAction imsAppAction;

    public AppManager(Context context) {
        imsAppAction = new IMSAppAction(context);
    }

    public void checkIntegratorVersion(@NonNull final Result.ResultListener resultListener) {
        Map<String, String> requestMap = imsAppAction.checkIntegratorVersionBegin();
        // A null request map means the preparation step failed. The action's latest Result
        // explains why, and no request is sent.
        if (requestMap == null) {
            resultListener.handleResult(imsAppAction.getLatestResult());
            return;
        }

        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobile/getSysAppVersion", requestMap,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        // The reply passes through decodeFilter before checkIntegratorVersionFinal
                        // reads it.
                        JSONObject decodedData = super.decodeFilter(callbackData);
                        Result result = imsAppAction.checkIntegratorVersionFinal(decodedData);
                        resultListener.handleResult(result);
                    }

                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // A network failure is reported as IE1041 with the transport's message,
                        // then written to both loggers.
                        Result result = new Result("IE1041", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "检查APP版本失败:" + errorMsg);
                        XLog.d("检查APP版本失败:" + errorMsg);
                    }
                });
    }

    public Result checkIntegratorVersion() {
        try {
            Map<String, String> requestMap = imsAppAction.checkIntegratorVersionBegin();
            if (requestMap == null) {
                return imsAppAction.getLatestResult();
            }
            // Here the raw reply goes straight to checkIntegratorVersionFinal, without the
            // decodeFilter step of the callback form; any exception becomes IE1015.
            JSONObject callbackData = IMSSdk.networkInterface.httpPost("/" +
                            IMSSdk.APP_NAME + "/mobile/getSysAppVersion",
                    requestMap);

            return imsAppAction.checkIntegratorVersionFinal(callbackData);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }
}
