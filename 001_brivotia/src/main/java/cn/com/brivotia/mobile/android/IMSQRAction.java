/*
 * Splits scanned QR text into fields and builds and completes QR-login requests. Bad input makes
 * either step record IE1013 and return null. parseQRData accepts three or more "|"-separated
 * fields, while qrLoginBegin takes exactly three, placed by position into the business, random and
 * time fields. qrLoginFinal hands the reply to commonFinal.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class IMSQRAction extends IMSAction {
    public IMSQRAction(Context context) {
        super(context);
    }

    /**
     * 解析二维码数据，按"|"分隔，至少3段。
     */
    public String[] parseQRData(String qrData) {
        if (TextUtils.isEmpty(qrData)) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:参数不合法", new String[]{qrData});
            XLog.d("解析二维码数据失败:参数不合法 qrData = " + qrData);
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // split takes a regular expression, so the pipe must be escaped. Trailing empty fields are
        // dropped: "biz|r1|t1" gives three fields, while "biz|r1|" gives two and is rejected.
        String[] qr = qrData.split("\\|");
        if (qr.length < 3) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:二维码不合法", new String[]{qrData});
            XLog.d("解析二维码数据失败:二维码不合法 qrData = " + qrData);
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // Four or more fields also pass here, but qrLoginBegin then rejects the array because it
        // requires exactly three.
        return qr;
    }

    /**
     * 二维码登录开始。<br />
     *
     * @param dataFromQR 二维码解析后返回的数据
     * @param signedData 签名数据
     * @param flag       取值范围0~3
     */
    public Map<String, String> qrLoginBegin(@NonNull String username, @NonNull String[] dataFromQR, @NonNull String signedData, int flag) {
        // flag must be between 0 and 3 inclusive, so 4 or -1 fails with IE1013 and a null return.
        if (TextUtils.isEmpty(username)
                || 3 != dataFromQR.length
                || TextUtils.isEmpty(signedData)
                || flag < 0
                || flag > 3) {
            IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:参数不合法",
                    new String[]{username, signedData, String.valueOf(flag)});
            XLog.d("二维码登录失败:参数不合法" +
                    Arrays.toString(new String[]{username, signedData, String.valueOf(flag)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        // The order is positional: field 0 is the business, field 1 the random value and field 2
        // the time, as produced by parseQRData.
        params.put("business", dataFromQR[0]);
        params.put("random", dataFromQR[1]);
        params.put("time", dataFromQR[2]);
        params.put("signeddata", signedData);
        params.put("username", username);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        // flag is sent as decimal text, so 2 becomes "2".
        params.put("flag", String.valueOf(flag));
        return params;
    }

    /**
     * 二维码登录收尾。
     */
    public Result qrLoginFinal(JSONObject jsonObject) {
        return commonFinal(jsonObject);
    }
}
