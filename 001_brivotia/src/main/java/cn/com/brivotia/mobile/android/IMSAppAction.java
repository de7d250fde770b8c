/*
 * Checks whether the host app has a newer build on the server. checkIntegratorVersionBegin sends
 * the package name and an app type of "2". checkIntegratorVersionFinal compares the server's
 * version number with the installed versionCode and returns a download address when the server's
 * is higher.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class IMSAppAction extends IMSAction{

    public IMSAppAction(Context context) {
        super(context);
    }

    /**
     * @return  data to be send
     */
    public Map<String, String> checkIntegratorVersionBegin() {
        Map<String,String> dataToBeSend = new HashMap<>();
        dataToBeSend.put("apppack", IMSSdk.mContext.getPackageName());
        dataToBeSend.put("apptype", "2");
        return dataToBeSend;
    }

    /**
     * @param responseData response
     * @return  code ==> "000000" if needs upgrade
     *          message is the real address
     *
     *          code ==>"IE1017" if latest version
     *
     *          others
     */
    public Result checkIntegratorVersionFinal(JSONObject responseData) {
        try {
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) return result;
            // Missing or non-integer "version" throws JSONException, which is reported as IE1008.
            int serverVersion = responseData.getInt("version");
            PackageInfo packageInfo = null;
            try {
                packageInfo = IMSSdk.mContext.getPackageManager().getPackageInfo(IMSSdk.mContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Strictly greater only. Example: server 51 and installed 50 give "000000" with host
            // plus appurl; 50 against 50 gives IE1017.
            if (serverVersion > packageInfo.versionCode) {
                // The download address is the network layer's exact host concatenated with the
                // relative appurl from the reply.
                return new Result("000000", IMSSdk.networkInterface.getExactHost().concat(responseData.getString("appurl")));
            } else {
                return new Result("IE1017");    // 当前已经是最新版本
            }
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "检查APP版本失败:JSON异常", e);
            XLog.d("检查APP版本失败:JSON异常" + e);
            return new Result("IE1008", responseData.toString());
        }
    }

}
