/*
 * Builds the request parameter maps and reads the JSON responses for a step-by-step certificate
 * workflow: plain enrollment, two-party (collaborative) enrollment, online status lookup, fetching
 * a server encryption certificate, and collaborative decryption, with thin wrappers over local
 * certificate, PIN, envelope and encryption calls. A *Begin method checks its input and returns a
 * String map for the caller to send, or returns null after recording an error through
 * setLatestResult. The next step takes the server's JSONObject reply, runs it through
 * checkResponseData, and continues only when the result ID is "000000". Collaborative enrollment
 * carries state between steps through the inherited readCacheData/writeCacheData under keys such
 * as PUB_KEY_LABEL, SERVER_PUB_KEY, HOMO_KEY_LABEL and COLLABORATE_SESSION, so the steps must run
 * in the order those writes and reads imply. The cryptographic work is handed to Jointer,
 * InfosecCert, InfosecSign and InfosecOTP objects.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobile.android.util.Util;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited members for the result slot (setLatestResult), the step cache, response
 * checking and configuration getters such as getCertAlgorithm, getBaseDN, isCollaborative and
 * isPairedCert; it adds only the two helper fields below.
 */
public class IMSCertAction extends IMSAction {

    /**
     * Only forwards the context; the methods below read the device identifier through
     * IMSSdk.mContext rather than through this argument.
     */
    public IMSCertAction(Context context) {
        super(context);
    }

    /**
     * One Jointer per action object is shared by every collaborative step and by
     * makeSignedEnvelop, which sets a user and PIN on it before passing it to the native signer.
     */
    private Jointer jointer = new Jointer();

    /**
     * Used by the non-collaborative enrollment path and by the local lookup, PIN, delete and
     * encryption wrappers further down.
     */
    private InfosecCert infosecCert = new InfosecCert();

    /**
     * 获取服务端公钥<br>
     * 请求头
     *
     * @param userName   用户名
     * @param Auth       登录请求参数
     * @return 获取服务端公钥 请求头，请求错误时返回null
     */
    public Map<String, String> serverPubKeyBegin(@NonNull String userName, String Auth) {

        // The request is refused both for an empty user name and whenever isCollaborative() is
        // false; either case records IE1013 and returns null, so the caller must check for null
        // before sending.
        if (TextUtils.isEmpty(userName) || !isCollaborative()) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:参数不合法", new String[]{userName});
            XLog.d("获取服务器公钥失败:参数不合法" + Arrays.toString(new String[]{userName}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The configured algorithm name is tested by suffix only.
        String certAlgorithm = getCertAlgorithm();
        // Names ending in "rsa" or "RSA" are refused with IE1047; a mixed-case suffix such as
        // "Rsa" is not caught by this test, and every other name continues.
        if (certAlgorithm.endsWith("rsa") || certAlgorithm.endsWith("RSA")) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:错误的算法", new String[]{userName, certAlgorithm});
            XLog.d("获取服务器公钥失败:错误的算法" + Arrays.toString(new String[]{userName, certAlgorithm}));
            setLatestResult(new Result("IE1047"));
            return null;
        }

        // The device identifier is sent as imei here and in every other request map built by this
        // class.
        String imei = Util.getIdentifier(IMSSdk.mContext);
        Map<String, String> stringMap = new HashMap<String, String>();

        stringMap.put("username", userName);
        // isnew is set to "1" unconditionally by this method.
        stringMap.put("isnew", "1");
        stringMap.put("imei", imei);

        // loginReq is added only when Auth is non-empty, so a null or "" Auth just omits the key;
        // the other Auth-taking methods follow the same rule.
        if (!TextUtils.isEmpty(Auth)) {
            stringMap.put("loginReq", Auth);
        }

        return stringMap;
    }

    /**
     * 服务器协同模式：生成客户端公钥<br>
     * 请求头
     *
     * @param userName   用户名
     * @param PIN        PIN
     * @param Auth       登录请求参数
     * @return 请求头，请求错误时返回null
     */
    public Map<String, String> associateRequestCertOptimizeBegin(@NonNull String userName, @NonNull String PIN, String Auth) {

        // Only the PIN length is checked: 256 characters or more gives IE1013, while the user name
        // and Auth pass through unchecked. A null PIN would throw on length().
        if (PIN.length() >= 256) {
            XLog.d("获取服务器公钥失败:PIN过长");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        String pubKeyLable;
        String clientPubKey;

        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.genHomoP10PubKeyNative" + Arrays.toString(new String[]{PIN, null}));
        }
        // With a null second argument the returned array is read at indexes 0 and 1 only: a key
        // label and the client public key.
        String[] keys = jointer.genHomoP10PubKeyNative(PIN, null);
        pubKeyLable = keys[0];
        clientPubKey = keys[1];
        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.genHomoP10PubKeyNative pubKeyLable " + pubKeyLable);
            XLog.d("jointer.genHomoP10PubKeyNative clientPubKey " + clientPubKey);
        }

        // This overwrites any label cached by an earlier flow; collaborateCertByServerBegin,
        // collaborateCertBegin and collaborateCertFinal all read PUB_KEY_LABEL back.
        writeCacheData("PUB_KEY_LABEL", pubKeyLable);

        Map<String, String> stringMap = new HashMap<String, String>();
        stringMap.put("username", userName);
        stringMap.put("imei", Util.getIdentifier(IMSSdk.mContext));
        // cpub carries the client public key; no P10 is built in this step.
        stringMap.put("cpub", clientPubKey);

        if (!TextUtils.isEmpty(Auth)) {
            stringMap.put("loginReq", Auth);
        }

        return stringMap;
    }

    /**
     * 服务器协同模式：以OTP的形式向服务器申请证书<br>
     * 请求头
     *
     * @param userName   用户名
     * @param PIN        P10保护Key PIN
     * @param Auth       登录请求参数
     * @return 服务器协同模式：以OTP的形式向服务器申请证书 请求头，请求错误时返回null
     */
    public Map<String, String> collaborateP10ByServerBegin(@NonNull String userName, @NonNull String PIN, String Auth) {

        // Same 256-character PIN limit as the other collaborative steps, checked before any key is
        // generated so a rejected PIN leaves the cache untouched.
        if (PIN.length() >= 256) {
            XLog.d("获取服务器公钥失败:PIN过长");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        String pubKeyLable;
        String clientPubKey;

        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.genHomoP10PubKeyNative" + Arrays.toString(new String[]{PIN, null}));
        }
        // Same key generation and PUB_KEY_LABEL caching as associateRequestCertOptimizeBegin;
        // collaborateCertByServerBegin later uses that label to sign the server's challenge.
        String[] keys = jointer.genHomoP10PubKeyNative(PIN, null);
        pubKeyLable = keys[0];
        clientPubKey = keys[1];
        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.genHomoP10PubKeyNative pubKeyLable " + pubKeyLable);
            XLog.d("jointer.genHomoP10PubKeyNative clientPubKey " + clientPubKey);
        }

        writeCacheData("PUB_KEY_LABEL", pubKeyLable);

        Map<String, String> stringMap = new HashMap<String, String>();
        stringMap.put("username", userName);
        stringMap.put("cpub", clientPubKey);

        // The OTP seed name is the user name, an underscore, then COLLABORATIVE_OTP_SEED: user1
        // gives "user1_COLLABORATIVE_OTP_SEED". The user name itself is also passed as the seed
        // PIN.
        String otpName = userName.concat("_").concat("COLLABORATIVE_OTP_SEED");
        String seedPIN = userName;
        String keytype = "GUOMI";
        // Current time in whole seconds since the epoch (integer division drops the milliseconds)
        // goes to getOTP together with the fixed arguments 6 and 60; the returned value is sent as
        // num.
        long time = System.currentTimeMillis() / 1000;
        InfosecOTP infosecOTP = new InfosecOTP();
        String otp = infosecOTP.getOTP(otpName, seedPIN, keytype, time, null, 6, 60);
        stringMap.put("num", otp);

        stringMap.put("imei", Util.getIdentifier(IMSSdk.mContext));
        if (!TextUtils.isEmpty(Auth)) {
            stringMap.put("loginReq", Auth);
        }

        return stringMap;
    }

    /**
     * 服务器协同模式：向服务器申请协同证书<br>
     * 请求头
     *
     * @param userName     用户名
     * @param PIN          P10保护Key PIN
     * @param Auth         登录请求参数
     * @param responseBody 上一步响应体，获取服务器公钥
     * @return 服务器协同模式：向服务器申请协同证书 请求头，请求错误时返回null
     */
    public Map<String, String> collaborateP10Begin(@NonNull String userName, @NonNull String PIN, String Auth, JSONObject responseBody) {

        try {

            // A failed previous step is stored as the latest result and stops the flow before any
            // key material is generated or cached.
            Result result = checkResponseData(responseBody);
            if (!TextUtils.equals(result.getResultID(), "000000")) {
                setLatestResult(result);
                return null;
            }

            // The PIN limit is checked after the response check, so a server error is reported in
            // preference to an over-long PIN.
            if (PIN.length() >= 256) {
                XLog.d("获取服务器公钥失败:PIN过长");
                setLatestResult(new Result("IE1013"));
                return null;
            }

            // getString throws JSONException when publickey is missing, which the catch below
            // turns into IE1008.
            String serverPubKey = responseBody.getString("publickey");
            String subjectDN;
            // The subject DN always ends in userName@identifier. With baseDN "O=Org,CN=" and user1
            // it becomes "O=Org,CN=user1@" plus the identifier; with baseDN "O=Org" a ",CN=" is
            // inserted first, giving "O=Org,CN=user1@..."; with no baseDN it is just "user1@...".
            // Any baseDN containing "CN=" anywhere gets the user name appended with no separator.
            String baseDN = getBaseDN();
            if (!TextUtils.isEmpty(baseDN)) {
                if (baseDN.contains("CN=")) {
                    subjectDN = baseDN.concat(userName).concat("@");
                } else {
                    subjectDN = baseDN.concat(",CN=").concat(userName).concat("@");
                }
                // When isAppIndex is set and appIndex is non-empty, appSep and appIndex follow the
                // identifier; if appIndex is empty the DN ends at the identifier as in the
                // non-index case.
                if (IMSSdk.isAppIndex) {
                    if (TextUtils.isEmpty(IMSSdk.appIndex)) {
                        subjectDN = subjectDN.concat(Util.getIdentifier(IMSSdk.mContext));
                    } else {
                        subjectDN = subjectDN.concat(Util.getIdentifier(IMSSdk.mContext)).concat(IMSSdk.appSep).concat(IMSSdk.appIndex);
                    }
                } else {
                    subjectDN = subjectDN.concat(Util.getIdentifier(IMSSdk.mContext));
                }
            } else {
                if (IMSSdk.isAppIndex) {
                    if (TextUtils.isEmpty(IMSSdk.appIndex)) {
                        subjectDN = userName.concat("@").concat(Util.getIdentifier(IMSSdk.mContext));
                    } else {
                        subjectDN = userName.concat("@").concat(Util.getIdentifier(IMSSdk.mContext)).concat(IMSSdk.appSep).concat(IMSSdk.appIndex);
                    }
                } else {
                    subjectDN = userName.concat("@").concat(Util.getIdentifier(IMSSdk.mContext));
                }
            }
            String pubKeyLable;
            String clientPubKey;
            String finalPubKey;

            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.genHomoP10PubKeyNative" + Arrays.toString(new String[]{PIN, serverPubKey}));
            }
            // Passing the server public key this time makes the array carry a third element at
            // index 2, finalPubKey, which is the key placed into the P10 request info below.
            String[] keys = jointer.genHomoP10PubKeyNative(PIN, serverPubKey);
            pubKeyLable = keys[0];
            clientPubKey = keys[1];
            finalPubKey = keys[2];
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.genHomoP10PubKeyNative pubKeyLable " + pubKeyLable);
                XLog.d("jointer.genHomoP10PubKeyNative clientPubKey " + clientPubKey);
                XLog.d("jointer.genHomoP10PubKeyNative finalPubKey " + finalPubKey);
            }

            // These three values plus HOMO_KEY_LABEL, P10_REQ_INFO and COLLABORATE_SESSION are
            // exactly what collaborateCertBegin reads back; SERVER_PUB_KEY is also read by
            // collaborateCertFinal unless genP10Model() returns 2.
            writeCacheData("PUB_KEY_LABEL", pubKeyLable);
            writeCacheData("SERVER_PUB_KEY", serverPubKey);
            writeCacheData("FINAL_PUB_KEY", finalPubKey);

            // homoKeyLabel stays 0 unless isInfosecCollaborative() is true, in which case a native
            // key is created with the argument 1024. The 0 is still cached, and
            // collaborateCertBegin treats a zero label as nothing to delete.
            long homoKeyLabel = 0;
            if (isInfosecCollaborative()) {
                homoKeyLabel = jointer.createHomoKeyNative(1024);
            }
            writeCacheData("HOMO_KEY_LABEL", homoKeyLabel);

            byte[] p10ReqInfo;
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.genSM2P10RequestInfoNative" + Arrays.toString(new String[]{subjectDN, finalPubKey}));
            }
            // The request info is built for finalPubKey with false as the last flag, and cached
            // raw so collaborateCertBegin can combine it with the finished signature into the full
            // P10.
            p10ReqInfo = jointer.genSM2P10RequestInfoNative(subjectDN, finalPubKey, false);
            if (p10ReqInfo != null && p10ReqInfo.length > 0 && IMSSdk.enableDebugLog) {
                XLog.d("jointer.genSM2P10RequestInfoNative, p10ReqInfo = " + Base64.encodeToString(p10ReqInfo, Base64.NO_WRAP));
            }

            writeCacheData("P10_REQ_INFO", p10ReqInfo);

            byte[] initData;
            byte[] session;
            if (p10ReqInfo != null && p10ReqInfo.length > 0 && IMSSdk.enableDebugLog) {
                XLog.d("jointer.signPlainInitNative" + Arrays.toString(new String[]{String.valueOf(homoKeyLabel), Base64.encodeToString(p10ReqInfo, Base64.NO_WRAP), finalPubKey}));
            }
            // The native init returns two byte arrays: index 0 is the session, kept only in the
            // cache, and index 1 is the init data sent to the server as initdata.
            // collaborateCertBegin later finishes the signature with the session and the server's
            // data field.
            byte[][] initDataAndSession = jointer.signPlainInitNative(homoKeyLabel, p10ReqInfo, finalPubKey);
            session = initDataAndSession[0];
            initData = initDataAndSession[1];
            if (IMSSdk.enableDebugLog) {
                if (session != null && session.length > 0) {
                    XLog.d("jointer.signPlainInitNative, session = " + Base64.encodeToString(session, Base64.NO_WRAP));
                }
                if (initData != null && initData.length > 0) {
                    XLog.d("jointer.signPlainInitNative, signInitData = " + Base64.encodeToString(initData, Base64.NO_WRAP));
                }
            }
            writeCacheData("COLLABORATE_SESSION", session);

            Map<String, String> stringMap = new HashMap<String, String>();
            stringMap.put("username", userName);
            // NO_WRAP keeps the Base64 text free of line breaks, as with every Base64 value this
            // class produces.
            stringMap.put("initdata", Base64.encodeToString(initData, Base64.NO_WRAP));
            stringMap.put("imei", Util.getIdentifier(IMSSdk.mContext));
            if (!TextUtils.isEmpty(Auth)) {
                stringMap.put("loginReq", Auth);
            }

            return stringMap;

        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:JSON异常", e);
            XLog.d("获取服务器公钥失败:JSON异常" + e);
            setLatestResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * 服务器协同模式：签名服务器下发的数据并向服务器申请证书<br>
     * 请求头
     *
     * @param userName     用户名
     * @param PIN          P10保护Key PIN
     * @param responseBody 上一步响应体
     * @return 请求头，请求错误时返回null
     */
    public Map<String, String> collaborateCertByServerBegin(@NonNull String userName, @NonNull String PIN, JSONObject responseBody) {

        try {

            Result result = checkResponseData(responseBody);
            if (!TextUtils.equals(result.getResultID(), "000000")) {
                setLatestResult(result);
                return null;

            }

            // Reuses the key label cached by an earlier step such as collaborateP10ByServerBegin.
            // The server's spub is cached as SERVER_PUB_KEY so collaborateCertFinal can read it
            // when genP10Model() is not 2.
            String pubKeyLable = (String) readCacheData("PUB_KEY_LABEL");
            String spub = responseBody.getString("spub");
            writeCacheData("SERVER_PUB_KEY", spub);
            String cdata = responseBody.getString("cdata");
            String signature;
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.doSignForServerNative" + Arrays.toString(new String[]{pubKeyLable, PIN, cdata}));
            }
            // The server's challenge cdata is signed with the cached key under the PIN, with null
            // as the first argument; the signature goes back to the server as cdata alongside flag
            // "1".
            signature = jointer.doSignForServerNative(null, pubKeyLable, PIN, cdata);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.doSignForServerNative, signData = " + signature);
            }

            Map<String, String> stringMap = new HashMap<String, String>();
            stringMap.put("username", userName);
            stringMap.put("cdata", signature);
            stringMap.put("imei", Util.getIdentifier(IMSSdk.mContext));
            stringMap.put("flag", "1");

            return stringMap;

        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:JSON异常", e);
            XLog.d("协同P10失败:JSON异常" + e);
            setLatestResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * 协同模式：向服务器申请协同证书<br>
     * 请求头
     *
     * @param userName     用户名
     * @param PIN          P10保护Key PIN
     * @param responseBody 上一步响应体，协同P10
     * @return 协同模式：向服务器申请协同证书 请求头，请求错误时返回null
     */
    public Map<String, String> collaborateCertBegin(@NonNull String userName, @NonNull String PIN, JSONObject responseBody) {

        try {

            // Server errors stop here before any cached value is touched.
            Result result = checkResponseData(responseBody);
            if (!TextUtils.equals(result.getResultID(), "000000")) {
                setLatestResult(result);
                return null;
            }

            // All five values come from collaborateP10Begin's cache writes, so this step is only
            // meaningful after that one; the (Long) cast on HOMO_KEY_LABEL is unboxed into a
            // primitive and would throw NullPointerException if the read yielded null.
            String pubKeyLable = (String) readCacheData("PUB_KEY_LABEL");
            long homoKeyLabel = (Long) readCacheData("HOMO_KEY_LABEL");
            byte[] session = (byte[]) readCacheData("COLLABORATE_SESSION");
            byte[] p10ReqInfo = (byte[]) readCacheData("P10_REQ_INFO");
            String finalPubKey = (String) readCacheData("FINAL_PUB_KEY");

            String data = responseBody.getString("data");
            if (session != null && session.length > 0 && IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative" + Arrays.toString(new String[]{pubKeyLable, String.valueOf(homoKeyLabel), PIN, Base64.encodeToString(session, Base64.NO_WRAP), data}));
            }
            // The server's data completes the two-party signature over the cached session, with
            // true as the last argument; the String result finalSign is what makeSM2P10Native
            // joins with the cached request info.
            String finalSign = jointer.signFinalNative(null, pubKeyLable, homoKeyLabel, PIN, session, data, true);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative finalSign = " + finalSign);
            }
            // The temporary key is deleted only in isInfosecCollaborative mode and only for a
            // non-zero label, matching the condition under which collaborateP10Begin created it;
            // this runs right after signing and before the P10 is assembled.
            if (isInfosecCollaborative() && 0 != homoKeyLabel) {
                jointer.deleteHomoKeyNative(homoKeyLabel);
            }
            String p10;
            if (p10ReqInfo != null && p10ReqInfo.length > 0 && IMSSdk.enableDebugLog) {
                XLog.d("jointer.makeSM2P10Native" + Arrays.toString(new String[]{Base64.encodeToString(p10ReqInfo, Base64.NO_WRAP), finalSign}));
            }
            p10 = jointer.makeSM2P10Native(p10ReqInfo, finalSign);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.makeSM2P10Native, p10 = " + p10);
            }

            Map<String, String> stringMap = new HashMap<String, String>();
            stringMap.put("username", userName);
            // The assembled P10 is the only certificate material sent; the caller then passes the
            // server's reply to collaborateCertFinal.
            stringMap.put("p10", p10);
            stringMap.put("imei", Util.getIdentifier(IMSSdk.mContext));

            return stringMap;

        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:JSON异常", e);
            XLog.d("协同P10失败:JSON异常" + e);
            setLatestResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * 协同证书申请结果
     *
     * @param userName     用户名
     * @param PIN          P10保护Key PIN
     * @param responseBody 管理中心响应报文，包含签名证书与加密证书
     */
    public Result collaborateCertFinal(@NonNull String userName, @NonNull String PIN, JSONObject responseBody) {

        try {

            // Unlike the Begin steps, a failed response is returned directly to the caller rather
            // than stored with setLatestResult.
            Result result = checkResponseData(responseBody);

            if (!TextUtils.equals(result.getResultID(), "000000")) {
                XLog.d("collaborateCertFinal 协同证书失败： " + result.getResultID());
                return result;
            }

            // The same key label that signed the P10 is used to bind the imported certificates.
            String pubKeyLable = (String) readCacheData("PUB_KEY_LABEL");
            String serverPubKey;
            boolean flag;

            // When genP10Model() returns 2 the server key comes from this response's spub, where
            // optString gives "" if absent; otherwise it is the SERVER_PUB_KEY cached by
            // collaborateP10Begin or collaborateCertByServerBegin.
            serverPubKey = IMSSdk.genP10Model() == 2 ? responseBody.optString("spub") : (String) readCacheData("SERVER_PUB_KEY");
            String p7b = responseBody.getString("p7b");

            // The dual-certificate branch is taken only when all four of p7dataenc, encprivatekey,
            // tempukey and cdata are present; if any one is missing the else branch imports just
            // the signing certificate and ignores the others.
            if (responseBody.has("p7dataenc") && responseBody.has("encprivatekey") && responseBody.has("tempukey") && responseBody.has("cdata")) {
                //双证模式

                if (IMSSdk.enableDebugLog) XLog.d("双证模式");
                String p7dataenc = responseBody.getString("p7dataenc");
                String encprivatekey = responseBody.getString("encprivatekey");
                String tempukey = responseBody.getString("tempukey");
                String cdata = responseBody.getString("cdata");

                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.importHomoSignCertNative" + Arrays.toString(new String[]{p7b, userName, PIN, pubKeyLable, serverPubKey}));
                }
                // The signing certificate is imported first; a false return gives IE1003
                // immediately, so no encryption certificate import is attempted.
                flag = jointer.importHomoSignCertNative(p7b, userName, PIN, pubKeyLable, serverPubKey);
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.importHomoSignCertNative" + flag);
                }
                if (!flag) {
                    IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:导入协同签名证书失败", new String[]{p7b, p7dataenc, tempukey, cdata});
                    XLog.d("协同证书失败:导入协同签名证书失败" + Arrays.toString(new String[]{p7b, p7dataenc, tempukey, cdata}));
                    return new Result("IE1003", "导入协同签名证书失败");
                }

                byte[] tempat;
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.decryptCipherNative" + Arrays.toString(new String[]{userName, pubKeyLable, PIN, cdata, tempukey}));
                }
                // tempukey is Base64-decoded to bytes and decrypted with the server's cdata, the
                // cached key label and the PIN; the resulting tempat is handed to
                // importHomoEncCertNative, whose boolean alone decides success.
                tempat = jointer.decryptCipherNative(userName, pubKeyLable, PIN, cdata, Base64.decode(tempukey, Base64.NO_WRAP));
                if (tempat != null && tempat.length > 0 && IMSSdk.enableDebugLog) {
                    XLog.d("jointer.decryptCipherNative" + Base64.encodeToString(tempat, Base64.NO_WRAP));
                }
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.importHomoEncCertNative" + Arrays.toString(new String[]{userName, pubKeyLable, PIN, p7dataenc, encprivatekey}));
                }
                flag = jointer.importHomoEncCertNative(userName, pubKeyLable, PIN, p7dataenc, encprivatekey, tempat);
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.importHomoEncCertNative" + flag);
                }
                if (!flag) {
                    IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:导入协同加密证书失败", new String[]{p7b, p7dataenc, tempukey, cdata});
                    XLog.d("协同证书失败:导入协同加密证书失败" + Arrays.toString(new String[]{p7b, p7dataenc, tempukey, cdata}));
                    return new Result("IE1003", "导入协同加密证书失败");
                }
            } else {
                //单证模式
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.importHomoSignCertNative" + Arrays.toString(new String[]{p7b, userName, PIN, pubKeyLable, serverPubKey}));
                }
                flag = jointer.importHomoSignCertNative(p7b, userName, PIN, pubKeyLable, serverPubKey);
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.importHomoSignCertNative" + flag);
                }
            }

            // On success the server's resultcode is reported rather than a fixed code; getString
            // throws if resultcode is missing, which the catch turns into IE1008.
            XLog.d("协同证书结果：" + (flag ? responseBody.getString("resultcode") : "IE1003"));

            return new Result(flag ? responseBody.getString("resultcode") : "IE1003");

        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:JSON异常", e);
            XLog.d("协同证书失败:JSON异常" + e);
            // The raw response text is put into the description so the caller can see what failed
            // to parse.
            return new Result("IE1008", responseBody.toString());
        }
    }

    /**
     * 申请证书<br>
     * 请求头
     *
     * @param userName 用户名
     * @param PIN      PIN
     * @return 申请证书 请求头，请求错误时返回null
     */
    public Map<String, String> certBegin(@NonNull String userName, @NonNull String PIN) {

        // Both the user name and the PIN must be non-empty here, whereas the collaborative steps
        // check only the PIN length.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN)) {
            IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:参数不合法", new String[]{userName});
            XLog.d("证书申请失败:参数不合法" + Arrays.toString(new String[]{userName}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (PIN.length() >= 256) {
            XLog.d("证书申请失败:PIN过长");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        String certAlgorithm = getCertAlgorithm();
        // Algorithm and key length come from configuration; an empty algorithm or a key length of
        // 0 stops with IE1013 before any key is generated.
        int certKeyLength = getCertKeyLength();
        if (TextUtils.isEmpty(certAlgorithm) || certKeyLength == 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:没有正确配置证书算法或者密钥长度", new String[]{userName, certAlgorithm, String.valueOf(certKeyLength)});
            XLog.d("证书申请失败:没有正确配置证书算法或者密钥长度" + Arrays.toString(new String[]{userName, certAlgorithm, String.valueOf(certKeyLength)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // Built by the same rules as in collaborateP10Begin: e.g. baseDN "O=Org" and user1 give
        // "O=Org,CN=user1@" plus the identifier, with appSep and appIndex appended when isAppIndex
        // is set and appIndex is non-empty.
        String subjectDN;
        String baseDN = getBaseDN();
        if (!TextUtils.isEmpty(baseDN)) {
            if (baseDN.contains("CN=")) {
                subjectDN = baseDN.concat(userName).concat("@");
            } else {
                subjectDN = baseDN.concat(",CN=").concat(userName).concat("@");
            }
            if (IMSSdk.isAppIndex) {
                if (TextUtils.isEmpty(IMSSdk.appIndex)) {
                    subjectDN = subjectDN.concat(Util.getIdentifier(IMSSdk.mContext));
                } else {
                    subjectDN = subjectDN.concat(Util.getIdentifier(IMSSdk.mContext)).concat(IMSSdk.appSep).concat(IMSSdk.appIndex);
                }
            } else {
                subjectDN = subjectDN.concat(Util.getIdentifier(IMSSdk.mContext));
            }
        } else {
            if (IMSSdk.isAppIndex) {
                if (TextUtils.isEmpty(IMSSdk.appIndex)) {
                    subjectDN = userName.concat("@").concat(Util.getIdentifier(IMSSdk.mContext));
                } else {
                    subjectDN = userName.concat("@").concat(Util.getIdentifier(IMSSdk.mContext)).concat(IMSSdk.appSep).concat(IMSSdk.appIndex);
                }

            } else {
                subjectDN = userName.concat("@").concat(Util.getIdentifier(IMSSdk.mContext));
            }
        }
        String p10;
        Map<String, String> stringMap = new HashMap<String, String>();
        stringMap.put("username", userName);

        // Paired mode gets an array from createP10DoubleCert whose index 0 is the P10 and index 1
        // is sent as protectionpubkey.
        if (isPairedCert()) {

            String[] p10Datas = infosecCert.createP10DoubleCert(subjectDN, PIN, certAlgorithm, certKeyLength);

            // p10 is assigned inside the condition; the null test short-circuits first so a null
            // array is never indexed, and a null array or empty P10 both give IE1002.
            if (p10Datas == null || TextUtils.isEmpty(p10 = p10Datas[0])) {
                IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:生成P10失败",
                        new String[]{userName, certAlgorithm, String.valueOf(certKeyLength)});
                XLog.d("证书申请失败:生成P10失败" + Arrays.toString(new String[]{userName, certAlgorithm, String.valueOf(certKeyLength)}));
                setLatestResult(new Result("IE1002"));

                return null;
            }
            stringMap.put("p10", p10);

            stringMap.put("protectionpubkey", p10Datas[1]);
        } else {

            // Single mode builds one P10 from createP10Native with false as the last flag; an
            // empty result gives IE1002 and no map.
            if (TextUtils.isEmpty(p10 = infosecCert.createP10Native(subjectDN, PIN, certAlgorithm, certKeyLength, false))) {
                IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:生成P10失败",
                        new String[]{userName, certAlgorithm, String.valueOf(certKeyLength)});
                XLog.d("证书申请失败:生成P10失败" + Arrays.toString(new String[]{userName, certAlgorithm, String.valueOf(certKeyLength)}));
                setLatestResult(new Result("IE1002"));

                return null;
            }
            stringMap.put("p10", p10);

        }

        stringMap.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return stringMap;
    }

    /**
     * 证书申请结果
     *
     * @param userName     用户名
     * @param PIN          PIN
     * @param responseBody 上一步响应体，申请证书
     * @return 证书导入结果
     */
    public Result certFinal(@NonNull String userName, @NonNull String PIN, JSONObject responseBody) {

        try {

            Result result = checkResponseData(responseBody);
            if (!TextUtils.equals(result.getResultID(), "000000")) {
                return result;
            }

            // p7b is required in both import branches; a missing key throws and becomes IE1008.
            String p7b = responseBody.getString("p7b");

            boolean flag;
            // The three encryption-certificate fields together select importDoubleCert, which also
            // uses the PIN; if any is missing, importCert stores p7b alone and the PIN is not
            // used.
            if (responseBody.has("p7dataenc") && responseBody.has("encprivatekey") && responseBody.has("tempukey")) {
                String p7dataenc = responseBody.getString("p7dataenc");
                String encprivatekey = responseBody.getString("encprivatekey");
                String tempukey = responseBody.getString("tempukey");
                flag = infosecCert.importDoubleCert(p7b, p7dataenc, encprivatekey, tempukey, userName, PIN);
            } else {
                flag = infosecCert.importCert(p7b, userName);
            }

            XLog.d("证书申请结果 " + (flag ? responseBody.getString("resultcode") : "IE1003"));

            // A false import gives IE1003; otherwise the server's own resultcode becomes the
            // result ID.
            return new Result(flag ? responseBody.getString("resultcode") : "IE1003");

        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:JSON异常", e);
            XLog.d("证书申请失败:JSON异常" + e);
            return new Result("IE1008", responseBody.toString());
        }
    }

    /**
     * 从管理中心获取用户证书状态<br>
     * 请求头
     *
     * @param userName 用户名
     * @return 从管理中心获取用户证书状态 请求头，请求错误时返回null
     */
    public Map<String, String> statusOnLineBegin(@NonNull String userName) {

        // Only an empty user name is rejected; the map then carries just the user name and device
        // identifier.
        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:参数不合法", new String[]{userName});
            XLog.d("获取状态失败:参数不合法" + Arrays.toString(new String[]{userName}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> stringMap = new HashMap<String, String>();
        stringMap.put("username", userName);
        stringMap.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return stringMap;
    }

    /**
     * 从管理中心获取用户证书状态结果
     *
     * @param userName     用户名
     * @param responseBody 上一步响应体，获取用户证书状态
     * @return result.getdesc() 状态详细信息<br>
     * <b>localCertExist</b>: 本地是否存在证书，0 本地不存在，1 本地存在<br>
     * <b>userstate</b>: 用户状态<br>
     * <b>certstate</b>: 证书状态<br>
     * <b>certnotafter</b>: 证书到期时间<br>
     * <b>isexpired</b>: 证书是否过期<br>
     * <b>sn</b>: 云端证书序列号<br>
     * <b>isSame</b>: 本地证书与云端证书是否相同<br>
     */
    public Result statusOnLineFinal(String userName, JSONObject responseBody) {

        try {

            Result result = checkResponseData(responseBody);
            if (!TextUtils.equals(result.getResultID(), "000000")) {
                return result;
            }

            // The desc of the returned Result is this JSON object serialized, holding only the
            // keys that apply.
            JSONObject resultDTO = new JSONObject();
            // localCertExist is computed from the device store regardless of the server fields, so
            // it appears in every successful status result.
            resultDTO.put("localCertExist", certExist(userName) ? "1" : "0");

            // optString yields "" for absent keys, so each server field is copied only when it is
            // non-empty.
            String userstate = responseBody.optString("userstate");
            if (!TextUtils.isEmpty(userstate)) {
                resultDTO.put("userstate", userstate);
            }
            String certstate = responseBody.optString("certstate");
            if (!TextUtils.isEmpty(certstate)) {
                resultDTO.put("certstate", certstate);
            }
            // The server key is certNotAfter but the output key is certnotafter. The value must
            // match yyyy-MM-dd HH:mm:ss in the device's default time zone; isexpired is "1" only
            // when now is strictly after it, and a non-matching string throws ParseException,
            // reported below as IE1008.
            String certNotAfter = responseBody.optString("certNotAfter");
            if (!TextUtils.isEmpty(certNotAfter)) {
                resultDTO.put("certnotafter", certNotAfter);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(certNotAfter);
                Date now = new Date();
                resultDTO.put("isexpired", now.after(date) ? "1" : "0");
            }

            // isSame is written only when the server supplies a non-empty sn.
            String cloudSN = responseBody.optString("sn");
            if (!TextUtils.isEmpty(cloudSN)) {
                resultDTO.put("sn", cloudSN);
                // The cloud sn is compared, ignoring case, with local field code 1; with no local
                // certificate getCertField returns null, equalsIgnoreCase gives false, and isSame
                // is "0".
                String localSN = getCertField(userName, 1);
                resultDTO.put("isSame", cloudSN.equalsIgnoreCase(localSN) ? "1" : "0");
            }

            // The description is replaced while the result ID stays as checkResponseData produced
            // it.
            result.setResultDesc(resultDTO.toString());

            XLog.d("获取状态成功：" + result.getResultID());

            return result;

        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:JSON异常", e);
            XLog.d("获取状态失败:JSON异常" + e);
            return new Result("IE1008", responseBody.toString());
        } catch (ParseException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:日期格式化异常", e);
            XLog.d("获取状态失败:日期格式化异常" + e);
            return new Result("IE1008", responseBody.toString());
        }
    }

    /**
     * 获取证书<br>
     * 请求头
     *
     * @param certDN 证书DN
     * @return 获取证书 请求头，请求错误时返回null
     */
    public Map<String, String> certForEnvelopBegin(@NonNull String certDN) {

        // An empty DN stops with IE1013; otherwise the map carries the DN as dn and the device
        // identifier.
        if (TextUtils.isEmpty(certDN)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器加密证书:参数不合法", new String[]{certDN});
            XLog.d("获取服务器加密证书:参数不合法" + Arrays.toString(new String[]{certDN}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> stringMap = new HashMap<String, String>();
        stringMap.put("dn", certDN);
        stringMap.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return stringMap;
    }

    /**
     * 获取服务器加密证书结果
     *
     * @param responseBody 上一步响应体，获取证书
     * @return result.getdesc() 目标证书 Base64 编码证书
     */
    public Result certForEnvelopFinal(JSONObject responseBody) {

        try {

            Result result = checkResponseData(responseBody);
            if (!TextUtils.equals(result.getResultID(), "000000")) {
                return result;
            }

            // encCert is required; its value is passed back unchanged as the description, and a
            // missing key gives IE1008 with the response text.
            result.setResultDesc(responseBody.getString("encCert"));

            XLog.d("获取服务器加密证书成功");

            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器加密证书:JSON异常", e);
            XLog.d("获取服务器加密证书:JSON异常" + e);
            return new Result("IE1008", responseBody.toString());
        }
    }

    /**
     * 获取证书Base64编码字符串
     *
     * @param userName 用户名
     * @return 获取证书Base64编码字符串，获取失败返回null
     */
    public String getCertString(@NonNull String userName) {

        X509Certificate x509Certificate;
        try {
            // The DER encoding from getEncoded is returned as Base64 without line breaks; null
            // covers both a missing certificate and an encoding failure.
            x509Certificate = infosecCert.getCert(userName);
            if (x509Certificate != null) {
                return Base64.encodeToString(x509Certificate.getEncoded(), Base64.NO_WRAP);
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取加密证书
     *
     * @param userName 用户名
     * @return 加密证书，获取失败返回null
     */
    public String getEncCert(@NonNull String userName) {

        // Delegates straight to the native lookup with no check on the user name.
        return infosecCert.getEncryptCertNative(userName);

    }

    /**
     * 删除用户证书
     *
     * @param userName 用户名
     * @return 是否删除成功
     */
    public boolean deleteCert(@NonNull String userName) {

        // Two guards return false before any native call, an empty name and a user with no stored
        // certificate, so false does not tell "nothing to delete" apart from a failed deletion.
        if (TextUtils.isEmpty(userName)) {
            return false;
        }

        if (!certExist(userName)) {
            return false;
        }

        return infosecCert.deleteCertNative(userName);

    }

    /**
     * 验证PIN
     *
     * @param userName 用户名
     * @param PIN      PIN
     * @return PIN验证结果
     */
    public int verifyPIN(@NonNull String userName, @NonNull String PIN) {

        // The int from the native check is returned unchanged; this class gives its values no
        // meaning.
        return infosecCert.checkPINNative(userName, PIN);
    }

    /**
     * 更改PIN
     *
     * @param userName 用户名
     * @param oldPIN   旧PIN
     * @param newPIN   新PIN
     * @return 是否更改成功
     */
    public boolean changePIN(@NonNull String userName, @NonNull String oldPIN, @NonNull String newPIN) {

        // Both PINs are passed straight through; no length or emptiness check is made here.
        return infosecCert.changePINNative(userName, oldPIN, newPIN);

    }

    /**
     * 证书是否存在
     *
     * @param userName 用户名
     * @return 证书是否存在
     */
    public boolean certExist(@NonNull String userName) {

        return infosecCert.checkCertExist(userName);

    }

    /**
     * 获取证书相关字段
     *
     * @param userName  用户名
     * @param fieldCode 字段ID，6 颁发时间，7 到期时间
     * @return 证书相关字段
     */
    public String getCertField(@NonNull String userName, int fieldCode) {

        // Without a stored certificate every field code returns null. Codes 6 and 7 are answered
        // from the X509Certificate notBefore and notAfter dates in the pattern yyyy年MM月dd日
        // HH:mm:ss; any other code, or 6 or 7 with a null date, falls through to the native lookup
        // on the Base64 certificate.
        if (!certExist(userName)) return null;
        if (6 == fieldCode) {
            Date date = infosecCert.getCert(userName).getNotBefore();
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                return sdf.format(date);
            }

        } else if (7 == fieldCode) {
            Date date = infosecCert.getCert(userName).getNotAfter();
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                return sdf.format(date);
            }

        }

        // Native values may carry \x-escaped bytes: each \x becomes %, then the text is
        // URL-decoded as UTF-8, so "\x41" becomes "%41" and then "A". URLDecoder also turns any +
        // into a space, and a malformed escape such as "\xZZ" throws IllegalArgumentException,
        // which is not caught here.
        String value = infosecCert.getCertInfoNative(getCertString(userName), fieldCode);
        if (!TextUtils.isEmpty(value)) {
            // "\x" 转义的字节按 URL 编码解码
            if (value.contains("\\x")) {
                try {
                    value = URLDecoder.decode(value.replace("\\x", "%"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        }
        return value;

    }

    /**
     * 清除证书信息
     *
     * @param userName 用户名
     * @return 清除证书信息
     */
    public boolean clearCertData(@NonNull String userName) {

        // Delegates entirely to clearData; unlike deleteCert there is no existence or empty-name
        // guard in front of it.
        return infosecCert.clearData(userName);

    }

    /**
     * 获取用户保护公钥
     *
     * @param userName 用户名
     * @return 获取证书保护公钥，获取失败返回null
     */
    public String getCertPubKey(@NonNull String userName) {

        // Returns whatever getPublicKey yields for the user, with no local checks.
        return infosecCert.getPublicKey(userName);
    }

    /**
     * 本地证书加密信封
     *
     * @param userName           用户名
     * @param symmetricAlgorithm 对称算法
     * @param isSign             是否使用签名证书加密
     * @param plain              原始数据
     * @return 已加密过的BASE64数据，失败返回null
     */
    public String makeEnvelop(@NonNull String userName, @NonNull String symmetricAlgorithm, boolean isSign, @NonNull byte[] plain) {

        // Debug logging needs both enableDebugLog and a non-empty plain; the envelope call itself
        // runs either way.
        if (plain != null && plain.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("makeEnvelopeNative " + Arrays.toString(new String[]{userName, symmetricAlgorithm, String.valueOf(isSign), Base64.encodeToString(plain, Base64.NO_WRAP)}));
        }

        InfosecSign infosecSign = new InfosecSign();
        // A new InfosecSign is made per call; isSign is passed as the last argument to choose
        // which stored certificate encrypts.
        String b64Envelope = infosecSign.makeEnvelopeNative(userName, symmetricAlgorithm, plain, isSign);

        if (IMSSdk.enableDebugLog) {
            XLog.d("makeEnvelopeNative " + b64Envelope);
        }
        return b64Envelope;
    }

    /**
     * 用证书生成数字信封
     *
     * @param encCert            加密证书
     * @param symmetricAlgorithm 对称算法
     * @param plain              原始数据
     * @return BASE64数字信封串，失败返回null
     */
    public String makeEnvelopWithCert(@NonNull String encCert, @NonNull String symmetricAlgorithm, @NonNull byte[] plain) {

        // Encrypts for a certificate supplied as a string rather than one in the device store, so
        // no user name or PIN is involved.
        if (plain != null && plain.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("externalMakeEnvelopeNative " + Arrays.toString(new String[]{encCert, symmetricAlgorithm, Base64.encodeToString(plain, Base64.NO_WRAP)}));
        }

        InfosecSign infosecSign = new InfosecSign();
        String b64Envelope = infosecSign.externalMakeEnvelopeNative(encCert, symmetricAlgorithm, plain);

        if (IMSSdk.enableDebugLog) {
            XLog.d("externalMakeEnvelopeNative " + b64Envelope);
        }
        return b64Envelope;
    }

    /**
     * 本地证书解密信封
     *
     * @param userName     用户名
     * @param PIN          PIN
     * @param isSign       是否使用签名证书解密
     * @param b64Envelope 已加密过的BASE64数据
     * @return 解密得到的数据，失败返回null
     */
    public byte[] openEnvelop(@NonNull String userName, @NonNull String PIN, boolean isSign, @NonNull String b64Envelope) {

        if (IMSSdk.enableDebugLog) {
            XLog.d("openEnvelopeNative " + Arrays.toString(new String[]{PIN, userName, b64Envelope, String.valueOf(isSign)}));
        }

        InfosecSign infosecSign = new InfosecSign();

        byte[] value;
        // The native call takes the PIN before the user name, the reverse of this method's own
        // parameter order.
        value = infosecSign.openEnvelopeNative(PIN, userName, b64Envelope, isSign);
        if (value != null && value.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("openEnvelopeNative " + Base64.encodeToString(value, Base64.NO_WRAP));
        }
        return value;
    }

    /**
     * 用证书生成数字信封
     *
     * @param encCert            加密证书
     * @param symmetricAlgorithm 对称算法
     * @param plain              原始数据
     * @return BASE64数字信封串，失败返回null
     */
    public String makeEnvelopWithPubCert(@NonNull String encCert, @NonNull String symmetricAlgorithm, @NonNull byte[] plain) {

        if (plain != null && plain.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("externalMakeEnvelopeNative " + Arrays.toString(new String[]{encCert, symmetricAlgorithm, Base64.encodeToString(plain, Base64.NO_WRAP)}));
        }

        InfosecSign infosecSign = new InfosecSign();
        // Issues the same externalMakeEnvelopeNative call with the same argument order as
        // makeEnvelopWithCert.
        String b64Envelope = infosecSign.externalMakeEnvelopeNative(encCert, symmetricAlgorithm, plain);

        if (IMSSdk.enableDebugLog) {
            XLog.d("externalMakeEnvelopeNative " + b64Envelope);
        }
        return b64Envelope;
    }

    /**
     * 私钥解密信封
     *
     * @param base64PrivateKey 私钥
     * @param PIN              PIN
     * @param b64EncCert       加密证书
     * @param b64Envelope     已加密过的BASE64数据
     * @return 解密得到的数据，失败返回null
     */
    public byte[] openEnvelopWithPriKey(@NonNull String base64PrivateKey, @NonNull String PIN, @NonNull String b64EncCert, @NonNull String b64Envelope) {


        if (IMSSdk.enableDebugLog) {
            XLog.d("externalOpenEnvelopeNative " + Arrays.toString(new String[]{base64PrivateKey, PIN, b64EncCert, b64Envelope}));
        }

        InfosecSign infosecSign = new InfosecSign();

        byte[] value;
        // Decrypts with a caller-supplied private key and its encryption certificate rather than
        // with anything in the device store; the PIN is passed alongside.
        value = infosecSign.externalOpenEnvelopeNative(base64PrivateKey, PIN, b64EncCert, b64Envelope);
        if (value != null && value.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("externalOpenEnvelopeNative " + Base64.encodeToString(value, Base64.NO_WRAP));
        }
        return value;
    }

    /**
     * 使用证书加密
     *
     * @param base64EncCert    服务端加密证书
     * @param plain 原始数据
     * @return 加密数据，失败返回null
     */
    public byte[] encryptByCert(@NonNull String base64EncCert, byte[] plain) {

        if (plain != null && plain.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("certEncryptDataNative " + Arrays.toString(new String[]{base64EncCert, Base64.encodeToString(plain, Base64.NO_WRAP)}));
        }

        // plain is forwarded as given, including null; only the debug log above tests it.
        byte[] encrypted = infosecCert.certEncryptDataNative(base64EncCert, plain);

        if (encrypted != null && encrypted.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("certEncryptDataNative " + Base64.encodeToString(encrypted, Base64.NO_WRAP));
        }
        return encrypted;
    }

    /**
     * 使用证书解密
     *
     * @param userName     用户名
     * @param PIN          PIN
     * @param encryptData  加密的数据
     * @param isSign       是否使用签名证书
     * @return 解密数据，失败返回null
     */
    public byte[] decryptByCert(@NonNull String userName, @NonNull String PIN, byte[] encryptData, boolean isSign) {

        if (encryptData != null && encryptData.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("certDecryptCipherNative " + Arrays.toString(new String[]{userName, PIN, Base64.encodeToString(encryptData, Base64.NO_WRAP), String.valueOf(isSign)}));
        }

        byte[] value;
        // isSign is forwarded as the last argument to pick the signing or encryption certificate
        // for decryption.
        value = infosecCert.certDecryptCipherNative(userName, PIN, encryptData, isSign);

        if (value != null && value.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("certDecryptCipherNative " + Base64.encodeToString(value, Base64.NO_WRAP));
        }
        return value;
    }

    /**
     * 生成加密并签名信封
     *
     * @param userName           用户名
     * @param PIN                PIN
     * @param encCert            服务端加密证书
     * @param plain              待签名原文
     * @param hashAlg            Hash算法
     * @param symmetricAlgorithm 数字信封使用的对称算法
     * @return 签名信封，失败返回null
     */
    public String makeSignedEnvelop(@NonNull String userName, @NonNull String PIN, @NonNull String encCert, byte[] plain, String hashAlg, @NonNull String symmetricAlgorithm) {

        String signEnvelopResult;
        InfosecSign infosecSign = new InfosecSign();

        // In collaborative mode the user and PIN are set on the shared jointer and the jointer
        // itself is passed into the native call; otherwise a purely local sign-and-envelope call
        // runs. Both paths pass the PIN before the user name.
        if (isCollaborative()) {

            jointer.setUser(userName);
            jointer.setPIN(PIN);

            if (plain != null && plain.length > 0 && IMSSdk.enableDebugLog) {
                XLog.d("makeXTSignAndEnvelopeNative " + Arrays.toString(new String[]{PIN, userName, encCert, symmetricAlgorithm, Base64.encodeToString(plain, Base64.NO_WRAP), hashAlg}));
            }
            signEnvelopResult = infosecSign.makeXTSignAndEnvelopeNative(PIN, userName, encCert, symmetricAlgorithm, plain, hashAlg, jointer);
            if (IMSSdk.enableDebugLog) {
                XLog.d("makeXTSignAndEnvelopeNative " + signEnvelopResult);
            }

            return signEnvelopResult;
        }

        if (plain != null && plain.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("makeSignAndEnvelopeNative " + Arrays.toString(new String[]{PIN, userName, encCert, symmetricAlgorithm, Base64.encodeToString(plain, Base64.NO_WRAP), hashAlg}));
        }
        // hashAlg may be null; it is passed through unchecked on both paths.
        signEnvelopResult = infosecSign.makeSignAndEnvelopeNative(PIN, userName, encCert, symmetricAlgorithm, plain, hashAlg);
        if (IMSSdk.enableDebugLog) {
            XLog.d("makeSignAndEnvelopeNative " + signEnvelopResult);
        }

        return signEnvelopResult;

    }

    /**
     * 证书协同解密信封头
     *
     * @param userName    用户名
     * @param envelopData 证书加密数据
     * @return 证书协同解密信封头
     */
    public Map<String, String> openCollaorativeEnvelopBegin(String userName, String envelopData) {

        // Both the user name and the envelope text must be non-empty, else IE1013 and no map.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(envelopData)) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同解密信封失败:参数不合法", new String[]{userName, envelopData});
            XLog.d("协同解密信封失败:参数不合法" + Arrays.toString(new String[]{userName, envelopData}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.PKCS7GetC1WithEnvelopeNative" + Arrays.toString(new String[]{userName, envelopData}));
        }
        // C1 is extracted from the envelope for this user; an empty result stops with IE1020 and
        // nothing is sent.
        String C1 = jointer.PKCS7GetC1WithEnvelopeNative(userName, envelopData);
        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.PKCS7GetC1WithEnvelopeNative,C1 = " + C1);
        }
        if (TextUtils.isEmpty(C1)) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同解密信封失败:解密C1失败", new String[]{userName, envelopData, C1});
            XLog.d("协同解密信封失败:解密C1失败" + Arrays.toString(new String[]{userName, envelopData, C1}));
            setLatestResult(new Result("IE1020"));
            return null;
        }

        Map<String, String> stringMap = new HashMap<String, String>();
        stringMap.put("username", userName);
        stringMap.put("imei", Util.getIdentifier(IMSSdk.mContext));
        // Only C1 goes to the server; the caller keeps the full envelope and must pass it again to
        // openCollaorativeEnvelopFinal.
        stringMap.put("c1", C1);

        return stringMap;
    }

    /**
     * 证书协同解密信封尾
     *
     * @param userName       用户名
     * @param PIN            PIN
     * @param envelopeData   证书加密数据
     * @param responseBody 上一步响应体，开启证书协同解密信封头
     * @return 返回的 result.getDesc 为解密后的原文数据，Base64编码
     */
    public Result openCollaorativeEnvelopFinal(String userName, String PIN, String envelopeData, JSONObject responseBody) {

        try {

            Result result = checkResponseData(responseBody);
            if (!TextUtils.equals(result.getResultID(), "000000")) {
                return result;
            }

            String cdata = responseBody.getString("cdata");

            byte[] plainBytes;
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.PKCS7DecryptWithPINNative" + Arrays.toString(new String[]{userName, PIN, envelopeData, cdata}));
            }
            // The server's cdata and the full envelope are combined under the PIN; a null or empty
            // result gives IE1020, otherwise the plain bytes are returned Base64-encoded in the
            // description.
            plainBytes = jointer.PKCS7DecryptWithPINNative(userName, PIN, envelopeData, cdata);
            if (plainBytes == null || plainBytes.length == 0) {
                XLog.d("协同解密信封失败， jointer.PKCS7DecryptWithPINNative 返回 null");
                return new Result("IE1020");
            }

            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.PKCS7DecryptWithPINNative,plainBytes = " + Base64.encodeToString(plainBytes, Base64.NO_WRAP));
            }

            String value = Base64.encodeToString(plainBytes, Base64.NO_WRAP);

            result.setResultDesc(value);

            XLog.d("协同解密信封成功");

            return result;

        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同解密信封失败:JSON异常", e);
            XLog.d("协同解密信封失败:JSON异常" + e);
            return new Result("IE1008", responseBody.toString());
        }
    }

    /**
     * 证书协同解密头
     *
     * @param userName  用户名
     * @param cipherSrc 证书加密数据
     * @return 证书协同解密头
     */
    public Map<String, String> decryptByCertCollaborativeBegin(String userName, String cipherSrc) {

        // Both the user name and the Base64 ciphertext must be non-empty, else IE1013.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(cipherSrc)) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同解密失败:参数不合法", new String[]{userName, cipherSrc});
            XLog.d("协同解密失败:参数不合法" + Arrays.toString(new String[]{userName, cipherSrc}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // Base64.decode throws IllegalArgumentException on malformed text. copyOfRange zero-pads
        // C1 to 64 bytes when the decoded data is shorter than 65 bytes, and throws when the
        // decoded data is empty.
        byte[] byteData = Base64.decode(cipherSrc, Base64.NO_WRAP);

        // C1 为密文第一个字节之后的 64 字节
        byte[] C1 = Arrays.copyOfRange(byteData, 1, 65);
        if (C1 == null || C1.length <= 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同解密失败:解密C1失败", new String[]{userName, cipherSrc, "C1 is null"});
            XLog.d("协同解密失败:解密C1失败" + Arrays.toString(new String[]{userName, cipherSrc, "C1 is null"}));
            setLatestResult(new Result("IE1062"));
            return null;
        }

        Map<String, String> stringMap = new HashMap<String, String>();
        stringMap.put("username", userName);
        stringMap.put("imei", Util.getIdentifier(IMSSdk.mContext));
        stringMap.put("c1", Base64.encodeToString(C1, Base64.NO_WRAP));

        return stringMap;
    }

    /**
     * 证书协同解密尾
     *
     * @param userName       用户名
     * @param PIN            PIN
     * @param cipherSrc      证书加密数据
     * @param responseBody 上一步响应体，开启证书协同解密头
     * @return 返回的 result.getDesc 为解密后的原文数据，Base64编码
     */
    public Result decryptByCertCollaborativeFinal(String userName, String PIN, String cipherSrc, JSONObject responseBody) {

        try {

            Result result = checkResponseData(responseBody);
            if (!TextUtils.equals(result.getResultID(), "000000")) {
                return result;
            }

            // The 256-character limit is applied only after the response check, so a server error
            // is reported first.
            if (PIN.length() >= 256) {
                XLog.d("协同解密失败,PIN过长");
                return new Result("IE1013");
            }

            byte[] byteData = Base64.decode(cipherSrc, Base64.NO_WRAP);
            //去掉加密数据的第一个字节
            byte[] encData = Arrays.copyOfRange(byteData, 1, byteData.length);
            // encData still begins with the same 64 bytes that were sent as C1, since only the
            // leading byte was dropped.
            String cdata = responseBody.getString("cdata");

            byte[] result_byte;
            if (encData != null && encData.length > 0 && IMSSdk.enableDebugLog) {
                XLog.d("jointer.decryptCipherNative" + Arrays.toString(new String[]{userName, null, PIN, cdata, Base64.encodeToString(encData, Base64.NO_WRAP)}));
            }
            // Decrypts the remaining bytes with the server's cdata under the PIN, passing null as
            // the key label where collaborateCertFinal passes the cached one.
            result_byte = jointer.decryptCipherNative(userName, null, PIN, cdata, encData);
            if (result_byte != null && result_byte.length > 0 && IMSSdk.enableDebugLog) {
                XLog.d("jointer.decryptCipherNative" + Base64.encodeToString(result_byte, Base64.NO_WRAP));
            }
            // A null or empty decryption replaces the whole result with IE1062, discarding the
            // server's success result; otherwise the plain bytes go into the description as
            // Base64.
            if (result_byte != null && result_byte.length > 0) {
                String value = Base64.encodeToString(result_byte, Base64.NO_WRAP);
                result.setResultDesc(value);

            } else {
                result = new Result("IE1062");
            }

            XLog.d("协同解密成功");

            return result;

        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同解密失败:JSON异常", e);
            XLog.d("协同解密失败:JSON异常" + e);
            return new Result("IE1008", responseBody.toString());
        }
    }

}
