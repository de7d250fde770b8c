/*
 * Runs phone-to-PC login requests: binding a PC, decrypting a PC push ID, listing bound PCs,
 * registering a new device and reading PC login logs, each in a callback form and a blocking form.
 * Unless IMSSdk.enablePhoneCopy is set, each call first checks the local key store for the account
 * and stops on any result ID other than "000000". An IMSOSLoginAction Begin method then builds the
 * request map, the map is POSTed to a path under IMSSdk.APP_NAME, and the matching Final method
 * turns the JSON reply into a Result. A null map means Begin failed, and the result then comes
 * from getLatestResult on the same action object.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSOSLoginAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.KeyStoreUtil;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 电脑登录
 */
@Keep
public class OSLoginManager {

    /**
     * Builds every request map and parses every reply, and also keeps the latest result, which is
     * read from this same instance right after a Begin call returns null.
     */
    private IMSOSLoginAction imsOSLoginAction;
    /**
     * Checks the account's local key material before any request is built; result ID "000000" is
     * the only one that lets a call go on.
     */
    private KeyStoreUtil keyStoreUtil;


    /**
     * Both helpers are created here from the given Context, so no method needs a null check on
     * them; the manager holds no other state.
     */
    public OSLoginManager(Context context) {
        imsOSLoginAction = new IMSOSLoginAction(context);
        keyStoreUtil = KeyStoreUtil.getInstance(context);
    }


    /** "绑定PC" 请求
     *
     * @param loginName
     *        登录帐号
     *        
     * @param pcServerName
     *        电脑服务器名称
     * 
     * @param pcServerMACOrIMEI
     *        电脑服务器MAC/IMEI
     * 
     * @param bindCode
     *        绑定码
     * 
     * @param resultListener
     *        请求返回回调事件句柄
     */
    public void bind(@NonNull String loginName, @NonNull String pcServerName, @NonNull String pcServerMACOrIMEI, @NonNull String bindCode, @NonNull final Result.ResultListener resultListener) {
    	//未启用 enablePhoneCopy 时先校验本地密钥
    	if(!IMSSdk.enablePhoneCopy){
	        // The key store Result goes to the listener unchanged, so the caller sees its own ID
	        // rather than a code chosen by this class.
	        Result result = keyStoreUtil.initCheck(loginName);
	        if (!result.getResultID().equals("000000"))
	        {
	        	resultListener.handleResult(result);
	            return;
	        }
    	}


        // Begin returns the request parameters for the bind, or null when it could not build them.
        final Map map = imsOSLoginAction.bindBegin(loginName, pcServerName, pcServerMACOrIMEI, bindCode);
        if (null == map)
        {
            // No request is sent in this case; the listener gets whatever result the action object
            // last stored.
            resultListener.handleResult(imsOSLoginAction.getLatestResult());
            return;
        }

        // The path is "/" plus IMSSdk.APP_NAME plus "/mobilePC/bindPC"; with an APP_NAME of "app"
        // the request goes to "/app/mobilePC/bindPC".
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/bindPC", map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject resp) {
                // The reply goes through the callback base class's decodeFilter before bindFinal
                // reads it, so bindFinal works on the filtered JSON.
                JSONObject respDecoded = super.decodeFilter(resp);
                resultListener.handleResult(imsOSLoginAction.bindFinal(respDecoded));
            }

            @Override
            public void onFailed(@NonNull String httpErrorMsg) {
                // An HTTP failure is reported with ID IE1037 and the error text as message;
                // bindFinal is not called on this path.
                Result result = new Result("IE1037", httpErrorMsg);
                resultListener.handleResult(result);
                // Logging comes after the listener call, so an exception thrown by the listener
                // would prevent both log lines.
                IMSSdk.mLogger.log(Level.SEVERE, "绑定PC失败:" + httpErrorMsg);
                XLog.d( "绑定PC失败:" + httpErrorMsg);
            }
        });
    }


    /** "绑定PC" 请求
     * 
     * @param loginName
     *        登录帐号
     *        
     * @param pcServerName
     *        电脑服务器名称
     * 
     * @param pcServerMACOrIMEI
     *        电脑服务器MAC
     * 
     * @param bindCode
     *        绑定码
     * 
     * @return 返回结果集
     */
    public Result bind(@NonNull String loginName, @NonNull String pcServerName, @NonNull String pcServerMACOrIMEI, @NonNull String bindCode){
    	//未启用 enablePhoneCopy 时先校验本地密钥
    	if(!IMSSdk.enablePhoneCopy){
	        // In the blocking form this check sits outside the try block, so an exception from
	        // initCheck reaches the caller instead of becoming IE1015.
	        Result result = keyStoreUtil.initCheck(loginName);
	        if (!result.getResultID().equals("000000"))
	        {
	            return result;
	        }
    	}

    	// The try covers Begin, the POST and bindFinal, so an exception from any of them yields
    	// one Result with ID IE1015 carrying that exception.
    	try {
            Map map = imsOSLoginAction.bindBegin(loginName, pcServerName, pcServerMACOrIMEI, bindCode);
            if (null == map)
            {
                // Returns the action object's latest result and sends no request when no map was
                // built.
                return imsOSLoginAction.getLatestResult();
            }
            
            // This httpPost overload returns the reply JSON directly, so the method blocks until
            // the response arrives; on Android it belongs off the main thread.
            JSONObject resp = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/bindPC",map);
            return imsOSLoginAction.bindFinal(resp);
        } catch (Exception e) {
            e.printStackTrace();
            // IE1015 is shared by all five blocking methods, so the ID alone does not tell which
            // request failed; the attached exception does.
            return new Result("IE1015", e);
        }
    }

    /** 获取电脑登录解密PushID
     * @param loginName
     *        登录帐号
     *        
     * @param encryptedPushID   
     *        加密的PushID
     * 
     * @param resultListener
     *        请求返回回调事件句柄
     */
    public void getPushID(@NonNull String loginName, @NonNull String encryptedPushID, @NonNull final Result.ResultListener resultListener) {
    	//未启用 enablePhoneCopy 时先校验本地密钥
    	if(!IMSSdk.enablePhoneCopy){
	        // Same key store gate as bind; a failing result is handed straight to the listener.
	        Result result = keyStoreUtil.initCheck(loginName);
	        if (!result.getResultID().equals("000000"))
	        {
	        	resultListener.handleResult(result);
	            return;
	        }
    	}


        // Builds the map from the login name and the encrypted push ID; null again means no
        // request is sent.
        final Map map = imsOSLoginAction.getPushIDBegin(loginName, encryptedPushID);
        if (null == map)
        {
            resultListener.handleResult(imsOSLoginAction.getLatestResult());
            return;
        }

        // Posted to "/mobilePC/getPushId" under APP_NAME; getPushIDFinal turns the decoded reply
        // into the listener's Result.
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/getPushId", map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject resp) {
                JSONObject respDecoded = super.decodeFilter(resp);
                resultListener.handleResult(imsOSLoginAction.getPushIDFinal(respDecoded));
            }

            @Override
            public void onFailed(@NonNull String httpErrorMsg) {
                // HTTP failures of the push ID request carry ID IE1039.
                Result result = new Result("IE1039", httpErrorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "获取密PushID失败:" + httpErrorMsg);
                XLog.d("获取密PushID失败:" + httpErrorMsg);
            }
        });
    }

    /** 获取电脑登录解密PushID
     * @param loginName
     *        登录帐号
     *        
     * @param encryptedPushID   
     *        加密的PushID
     * 
     * @return 返回结果集
     */
    public Result getPushID(@NonNull String loginName, @NonNull String encryptedPushID){
    	//未启用 enablePhoneCopy 时先校验本地密钥
    	if(!IMSSdk.enablePhoneCopy){
	        Result result = keyStoreUtil.initCheck(loginName);
	        if (!result.getResultID().equals("000000"))
	        {
	            return result;
	        }
    	}

    	try {
             // Same sequence as the blocking bind, only with getPushIDBegin and getPushIDFinal;
             // any exception in between becomes IE1015.
             Map map = imsOSLoginAction.getPushIDBegin(loginName, encryptedPushID);
             if (null == map)
             {
                 return imsOSLoginAction.getLatestResult();
             }
             JSONObject resp = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/getPushId",map);
             return imsOSLoginAction.getPushIDFinal(resp);
         } catch (Exception e) {
             e.printStackTrace();
             return new Result("IE1015", e);
         }
    }

    /** 获取一个账号绑定的电脑
     * @param loginName
     *        登录帐号
     *        
     * @param resultListener
     *        请求返回回调事件句柄
     */
    public void getPCList(@NonNull String loginName, @NonNull final Result.ResultListener resultListener) {
    	//未启用 enablePhoneCopy 时先校验本地密钥
    	if(!IMSSdk.enablePhoneCopy){
	        Result result = keyStoreUtil.initCheck(loginName);
	        if (!result.getResultID().equals("000000")) {
	        	resultListener.handleResult(result);
	            return;
	        }
    	}

        // Listing bound PCs needs nothing but the login name to build the request map.
        final Map map = imsOSLoginAction.getPCListBegin(loginName);
        if (null == map){
            resultListener.handleResult(imsOSLoginAction.getLatestResult());
            return;
        }

        // Posted to "/mobilePC/getPcList" under APP_NAME; the decoded reply is parsed by
        // getPCListFinal.
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/getPcList", map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject resp) {
                JSONObject respDecoded = super.decodeFilter(resp);
                resultListener.handleResult(imsOSLoginAction.getPCListFinal(respDecoded));
            }

            @Override
            public void onFailed(@NonNull String httpErrorMsg) {
                // HTTP failures of the PC list request carry ID IE1040.
                Result result = new Result("IE1040", httpErrorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "获取密PCList失败:" + httpErrorMsg);
                XLog.d("获取密PCList失败:" + httpErrorMsg);
            }
        });
    }

    /** 获取一个账号绑定的电脑
     * @param loginName
     *        登录帐号
     * 
     * @return 返回结果集
     */
    public Result getPCList(@NonNull String loginName){
    	//未启用 enablePhoneCopy 时先校验本地密钥
    	if(!IMSSdk.enablePhoneCopy){
	        Result result = keyStoreUtil.initCheck(loginName);
	        if (!result.getResultID().equals("000000"))
	        {
	            return result;
	        }
    	}

    	try {
             // Blocking PC list: a null map returns the latest result, and an exception from
             // Begin, the POST or getPCListFinal becomes IE1015.
             Map map = imsOSLoginAction.getPCListBegin(loginName);
             if (null == map)
             {
                 return imsOSLoginAction.getLatestResult();
             }
             JSONObject resp = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/getPcList",map);
             return imsOSLoginAction.getPCListFinal(resp);
         } catch (Exception e) {
             e.printStackTrace();
             return new Result("IE1015", e);
         }
    }

    
    /** 新设备更改得新设备ID为服务器维护的设备ID
     * @param loginName
     *        登录帐号
     *        
     * @param oldDeviceID
     *        老的设备ID
     *        
     * @param oldDeviceIDSignature
     *        老的设备ID签名
     * 
     * @param pushID
     *        PushID
     * 
     * @param resultListener
     *        请求返回回调事件句柄
     */
    public void deviceRegiste(@NonNull final String loginName, @NonNull String oldDeviceID, @NonNull String oldDeviceIDSignature, @NonNull String pushID, @NonNull final Result.ResultListener resultListener) {
    	//未启用 enablePhoneCopy 时先校验本地密钥
    	if(!IMSSdk.enablePhoneCopy){
	        Result result = keyStoreUtil.initCheck(loginName);
	        if (!result.getResultID().equals("000000"))
	        {
	        	resultListener.handleResult(result);
	            return;
	        }
    	}

        // Registration sends the old device ID, its signature and the push ID, all packed by
        // deviceRegisteBegin.
        final Map map = imsOSLoginAction.deviceRegisteBegin(loginName, oldDeviceID, oldDeviceIDSignature, pushID);
        if (null == map){
            resultListener.handleResult(imsOSLoginAction.getLatestResult());
            return;
        }

        // This request goes to "/cert/registNewDevice" rather than under "/mobilePC" like the
        // other requests here.
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/cert/registNewDevice", map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject resp) {
                JSONObject respDecoded = super.decodeFilter(resp);
                // loginName is a final parameter so this callback can pass it to
                // deviceRegisteFinal together with the decoded reply.
                resultListener.handleResult(imsOSLoginAction.deviceRegisteFinal(loginName, respDecoded));
            }
            
            @Override
            public void onFailed(@NonNull String httpErrorMsg) {
                // HTTP failures of device registration carry ID IE1043.
                Result result = new Result("IE1043", httpErrorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:" + httpErrorMsg);
                XLog.d("设备注册失败:" + httpErrorMsg);
            }
        });
    }

    /** 新设备更改得新设备ID为服务器维护的设备ID
     * @param loginName
     *        登录帐号
     *        
     * @param oldDeviceID
     *        老的设备ID
     *        
     * @param oldDeviceIDSignature
     *        老的设备ID签名
     * 
     * @param pushID
     *        PushID
     * 
     * @return 返回结果集
     */
    public Result deviceRegiste(@NonNull String loginName, @NonNull String oldDeviceID, @NonNull String oldDeviceIDSignature, @NonNull String pushID){
    	//未启用 enablePhoneCopy 时先校验本地密钥
    	if(!IMSSdk.enablePhoneCopy){
	        Result result = keyStoreUtil.initCheck(loginName);
	        if (!result.getResultID().equals("000000"))
	        {
	            return result;
	        }
    	}

    	try {
             Map map = imsOSLoginAction.deviceRegisteBegin(loginName, oldDeviceID, oldDeviceIDSignature, pushID);
             if (null == map)
             {
                 return imsOSLoginAction.getLatestResult();
             }
             JSONObject resp = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/cert/registNewDevice",map);
             // deviceRegisteFinal takes the login name as well as the reply, unlike the other
             // Final methods, which take only the JSON.
             return imsOSLoginAction.deviceRegisteFinal(loginName, resp);
         } catch (Exception e) {
             e.printStackTrace();
             return new Result("IE1015", e);
         }
    }



    /** 获取电脑登录日志
     * @param loginName
     *        登录帐号
     *        
     * @param pcIMEI
     *        电脑标识
     * 
     * @param resultListener
     *        请求返回回调事件句柄
     */
    public void getLoginLog(@NonNull String loginName, @NonNull String pcIMEI, @NonNull final Result.ResultListener resultListener) {
    	//未启用 enablePhoneCopy 时先校验本地密钥
    	if(!IMSSdk.enablePhoneCopy){
	        Result result = keyStoreUtil.initCheck(loginName);
	        if (!result.getResultID().equals("000000"))
	        {
	        	resultListener.handleResult(result);
	            return;
	        }
    	}


        // The log request map is built from the login name and the PC identifier.
        final Map map = imsOSLoginAction.getLoginLogBegin(loginName, pcIMEI);
        if (null == map)
        {
            resultListener.handleResult(imsOSLoginAction.getLatestResult());
            return;
        }

        // Posted to "/mobilePC/mobileUserLog" under APP_NAME; getLoginLogFinal parses the decoded
        // reply.
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/mobileUserLog", map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject resp) {
                JSONObject respDecoded = super.decodeFilter(resp);
                resultListener.handleResult(imsOSLoginAction.getLoginLogFinal(respDecoded));
            }

            @Override
            public void onFailed(@NonNull String httpErrorMsg) {
                // This uses IE1043, the same ID as the registration callback, so only the log text
                // "获取Log失败" tells the two failures apart.
                Result result = new Result("IE1043", httpErrorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "获取Log失败:" + httpErrorMsg);
                XLog.d("获取Log失败:" + httpErrorMsg);
            }
        });
    }


    /** 获取电脑登录日志
     * 
     * @param loginName
     *        登录帐号
     *        
     * @param pcIMEI
     *        电脑标识
     * 
     * @return 返回结果集
     */
    public Result getLoginLog(@NonNull String loginName, @NonNull String pcIMEI){
    	//未启用 enablePhoneCopy 时先校验本地密钥
    	if(!IMSSdk.enablePhoneCopy){
	        Result result = keyStoreUtil.initCheck(loginName);
	        if (!result.getResultID().equals("000000"))
	        {
	            return result;
	        }
    	}


    	try {
             // Blocking login log: a null map returns the latest result, and an exception anywhere
             // from Begin to getLoginLogFinal becomes IE1015.
             Map map = imsOSLoginAction.getLoginLogBegin(loginName, pcIMEI);
             if (null == map)
             {
                 return imsOSLoginAction.getLatestResult();
             }
             JSONObject resp = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/mobileUserLog",map);
             return imsOSLoginAction.getLoginLogFinal(resp);
         } catch (Exception e) {
             e.printStackTrace();
             return new Result("IE1015", e);
         }
    }
}
