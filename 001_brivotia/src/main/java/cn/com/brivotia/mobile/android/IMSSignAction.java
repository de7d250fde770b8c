/*
 * Wraps native signing and verification for certificates looked up by identifier. Each
 * collaborative signing flow is a Begin and Final pair around a server round trip. Begin makes a
 * key label and a session through the Jointer and caches them under HOMO_KEY_LABEL and
 * COLLABORATE_SESSION. It also returns the request fields. Final reads that cache back, joins it
 * with the server's data field, and can wrap the raw signature by type, so Final must use the same
 * Jointer as its Begin. sign, signHash and the local verify methods call native code directly,
 * while the verify Begin methods only build request maps and verifyFinal passes the reply to
 * commonFinal.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on IMSAction for context, setLatestResult, checkResponseData, commonFinal and
 * isInfosecCollaborative. When a Begin or verify-Begin argument check fails, the method returns
 * null and the error is kept only through setLatestResult, so callers must read it from there.
 */
public class IMSSignAction extends IMSAction {

    /**
     * Single signing helper shared by the Final methods, sign, signHash and the local verify
     * methods, both to make raw signatures and to wrap them as attached or detached.
     */
    private InfosecSign infosecSign;

    /**
     * Read only by rawVerifyLocal to get the issuer; the Begin methods declare their own local
     * InfosecCert, which hides this field inside them.
     */
    private InfosecCert infosecCert;

    /**
     * Both native helpers are made once per action and reused by every call on it.
     */
    public IMSSignAction(Context ctx) {
        super(ctx);
        infosecSign = new InfosecSign();
        infosecCert = new InfosecCert();
    }

    // region 签名

    /**
     * 协同签名1
     *
     * @param identifier 证书identifier
     * @param plainData  原文
     * @param hashEnable 是否做hash签名
     * @param jointer    协同密钥工具
     * @return 组包数据
     */
    public Map<String, String> collaborateSignBegin(@NonNull String identifier, byte[] plainData, boolean hashEnable, @NonNull Jointer jointer) {
        // An empty identifier or a null array returns null with IE1013 as the latest result; an
        // empty but non-null array passes this check and goes on to the init call.
        if (TextUtils.isEmpty(identifier) || plainData == null) {
            // plainText exists only so the log shows the data as text; it stays null when
            // plainData is null.
            String plainText = plainData == null ? null : new String(plainData);
            IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:参数不合法", new String[]{identifier, plainText});
            XLog.d("协同签名失败:参数不合法" + Arrays.toString(new String[]{identifier, plainText}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // Zero stays when isInfosecCollaborative is false, and that zero is still cached so
        // collaborateSignFinal can unbox a long and skip deleteHomoKeyNative.
        long keyLabel = 0;
        if (isInfosecCollaborative()) {
            // A new key is made with argument 1024 on each Begin call, and its label is what the
            // matching Final call later deletes.
            keyLabel = jointer.createHomoKeyNative(1024);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.createHomoKeyNative " + keyLabel);
            }
        }
        // Final unboxes this entry as a long, so it must be written before any Final call on the
        // same Jointer.
        jointer.writeCacheData("HOMO_KEY_LABEL", keyLabel);
        InfosecCert infosecCert = new InfosecCert();
        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative " + identifier);
        }
        // The certificate string is resolved from the identifier, and its public key is
        // Base64-encoded without line breaks; only the plain-data init below receives that key.
        String cert = new IMSCertAction(context).getCertString(identifier);
        String publicKey = Base64.encodeToString(infosecCert.getPublicKeyWithCertNative(cert), Base64.NO_WRAP);
        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative, publicKey = " + publicKey);
        }
        byte[][] result = null;
        // With hashEnable, signHashInitNative receives only the key label and data; otherwise
        // signPlainInitNative also receives the encoded public key.
        if (hashEnable) {
            // The length check only keeps an empty array out of the debug log; the init call still
            // runs for it.
            if (plainData.length > 0 && IMSSdk.enableDebugLog) {
                XLog.d("jointer.signHashInitNative" + Arrays.toString(new String[]{String.valueOf(keyLabel), Base64.encodeToString(plainData, Base64.NO_WRAP)}));
            }
            result = jointer.signHashInitNative(keyLabel, plainData);
        } else {
            if (plainData.length > 0 && IMSSdk.enableDebugLog) {
                XLog.d("jointer.signPlainInitNative" + Arrays.toString(new String[]{String.valueOf(keyLabel), Base64.encodeToString(plainData, Base64.NO_WRAP), publicKey}));
            }
            result = jointer.signPlainInitNative(keyLabel, plainData, publicKey);
        }
        // The init result is read as a pair: slot 0 is the session kept on the device, slot 1 is
        // the data sent to the server.
        byte[] session = result[0];
        byte[] signData = result[1];
        if (IMSSdk.enableDebugLog) {
            if (session != null && session.length > 0)
                XLog.d("jointer.signPlainInitNative, session = " + Base64.encodeToString(session, Base64.NO_WRAP));
            if (signData != null && signData.length > 0)
                XLog.d("jointer.signPlainInitNative, signInitData = " + Base64.encodeToString(signData, Base64.NO_WRAP));
        }
        // The session is cached for collaborateSignFinal, which gives it back to signFinalNative
        // together with the server reply.
        jointer.writeCacheData("COLLABORATE_SESSION", session);
        // Request fields are username, the Base64 init data as initdata, a one-time code as num
        // and the device identifier as imei.
        Map<String, String> map = new HashMap<>();
        map.put("username", identifier);
        map.put("initdata", Base64.encodeToString(signData, Base64.NO_WRAP));
        InfosecOTP totp = new InfosecOTP();
        // The seed name joins the identifier with the _COLLABORATIVE_OTP_SEED suffix, and the time
        // is the current time in seconds, e.g. 1700000000999 ms becomes 1700000000; no challenge
        // is passed, and the last two arguments are fixed at 6 and 60.
        String otp = totp.getOTP(identifier + "_" + "COLLABORATIVE_OTP_SEED", identifier, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60);
        map.put("num", otp);
        map.put("imei", Util.getIdentifier(IMSSdk.mContext));
        // The two cache entries stay in the Jointer for the matching Final call to read.
        return map;
    }

    /**
     * 协同签名2
     *
     * @param identifier    证书identifier
     * @param password      签名口令
     * @param plainData     原文
     * @param type          签名类型
     * @param strSignResult 上一步返回结果
     * @param jointer       协同密钥工具
     * @return 结果
     */
    public Result collaborateSignFinal(@NonNull String identifier, @NonNull String password, byte[] plainData, int type, JSONObject strSignResult, @NonNull Jointer jointer) {
        try {
            // checkResponseData decides whether the reply counts as success; any result id other
            // than 000000 is returned as is, before the cache is touched or any key is deleted.
            Result result = checkResponseData(strSignResult);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // Both entries come from collaborateSignBegin on this same Jointer; the cast unboxes
            // the stored long.
            long keyLabel = (long) jointer.readCacheData("HOMO_KEY_LABEL");
            byte[] session = (byte[]) jointer.readCacheData("COLLABORATE_SESSION");
            // getString throws JSONException when the reply has no data field, and the catch below
            // turns that into IE1008 holding the whole reply text.
            String strSessionData = strSignResult.getString("data");
            // The session is checked for null and length only to guard the debug log;
            // signFinalNative still gets it as it is.
            if (session != null) {
                if (session.length > 0 && IMSSdk.enableDebugLog) {
                    XLog.d("jointer.signFinalNative" + Arrays.toString(new String[]{identifier, null, String.valueOf(keyLabel), "******", Base64.encodeToString(session, Base64.NO_WRAP), strSessionData}));
                }
            }
            // signFinalNative receives the cached label and session, the password and the server's
            // data string, and returns the signature string checked below; every log line shows
            // the password as ******.
            String signResult = jointer.signFinalNative(identifier, null, keyLabel, password, session, strSessionData, true);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative finalSign = " + signResult);
            }
            // The key from Begin is deleted once signFinalNative has run, whether or not a
            // signature came back; label zero means Begin made no key.
            if (isInfosecCollaborative() && 0L != keyLabel) {
                jointer.deleteHomoKeyNative(keyLabel);
            }
            Result finalResult;
            // An empty combined signature ends in IE1007 without wrapping, and the failure log
            // carries the session and data in Base64 with the password masked.
            if (TextUtils.isEmpty(signResult)) {
                IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:合成签名失败", new String[]{identifier, "******", String.valueOf(keyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(plainData, Base64.NO_WRAP), String.valueOf(type)});
                XLog.d("协同签名失败:合成签名失败" + Arrays.toString(new String[]{identifier, "******", String.valueOf(keyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(plainData, Base64.NO_WRAP), String.valueOf(type)}));
                finalResult = new Result("IE1007", "协同签名失败");
            } else {
                // The certificate string is fetched again here because both wrapping calls need
                // it.
                String certString = new IMSCertAction(context).getCertString(identifier);

                if (IMSSdk.enableDebugLog) {
                    XLog.d("签名type = " + type);
                    XLog.d("参数 " + Arrays.toString(new String[]{Base64.encodeToString(plainData, Base64.NO_WRAP), certString, signResult}));
                }
                // 1: attached, 2: detached, 其他保持原始签名
                switch (type) {
                    // Only the attached case passes plainData to the wrapper; the detached case
                    // uses just the certificate and the raw signature.
                    case 1:
                        signResult = infosecSign.makeAttachedSignNative(plainData, certString, signResult, null);
                        break;
                    case 2:
                        signResult = infosecSign.makeDetachedSignNative(certString, signResult, null);
                        break;
                    default:
                        break;
                }
                // On success this variant returns the signature string itself as the Result value,
                // while the FrontAuth and WithToken Final methods wrap it in JSON.
                finalResult = new Result("000000", signResult);
            }
            if (IMSSdk.enableDebugLog) {
                XLog.d("签名结果 " + signResult);
            }
            XLog.d("协同签名成功");
            return finalResult;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:JSON异常", e);
            XLog.d("协同签名失败:JSON异常" + e);
            // Any JSON failure returns IE1008 carrying the full server reply as text.
            return new Result("IE1008", strSignResult.toString());
        }
    }

    /**
     * 协同签名1 with 前置认证
     *
     * @param identifier 证书identifier
     * @param password   签名口令
     * @param plainData  原文
     * @param otpTime    令牌时间戳
     * @param challenge  挑战码
     * @param hashEnable 是否做hash签名
     * @param jointer    协同密钥对象
     * @return 组包数据
     */
    public Map<String, String> collaborateSignFrontAuthBegin(@NonNull String identifier, @NonNull String password, byte[] plainData, @NonNull long otpTime, @NonNull String challenge, boolean hashEnable, @NonNull Jointer jointer) {
        // Checks and key and session setup match collaborateSignBegin; password, otpTime and
        // challenge are not checked here.
        if (TextUtils.isEmpty(identifier) || plainData == null) {
            String plainText = plainData == null ? null : new String(plainData);
            IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:参数不合法", new String[]{identifier, plainText});
            XLog.d("协同签名失败:参数不合法" + Arrays.toString(new String[]{identifier, plainText}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        long keyLabel = 0;
        if (isInfosecCollaborative()) {
            keyLabel = jointer.createHomoKeyNative(1024);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.createHomoKeyNative " + keyLabel);
            }
        }
        jointer.writeCacheData("HOMO_KEY_LABEL", keyLabel);
        InfosecCert infosecCert = new InfosecCert();
        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative " + identifier);
        }
        String cert = new IMSCertAction(context).getCertString(identifier);
        String publicKey = Base64.encodeToString(infosecCert.getPublicKeyWithCertNative(cert), Base64.NO_WRAP);
        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative, publicKey = " + publicKey);
        }
        byte[][] result = null;
        if (hashEnable) {
            // Unlike collaborateSignBegin, this debug log also runs when plainData is empty.
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signHashInitNative" + Arrays.toString(new String[]{String.valueOf(keyLabel), Base64.encodeToString(plainData, Base64.NO_WRAP)}));
            }
            result = jointer.signHashInitNative(keyLabel, plainData);
        } else {
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signPlainInitNative" + Arrays.toString(new String[]{String.valueOf(keyLabel), Base64.encodeToString(plainData, Base64.NO_WRAP), publicKey}));
            }
            result = jointer.signPlainInitNative(keyLabel, plainData, publicKey);
        }
        // Same layout as the other init results: session first, server data second.
        byte[] session = result[0];
        byte[] signData = result[1];
        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.signPlainInitNative, session = " + Base64.encodeToString(session, Base64.NO_WRAP));
            XLog.d("jointer.signPlainInitNative, signInitData = " + Base64.encodeToString(signData, Base64.NO_WRAP));
        }
        jointer.writeCacheData("COLLABORATE_SESSION", session);
        Map<String, String> map = new HashMap<>();
        map.put("username", identifier);
        map.put("initdata", Base64.encodeToString(signData, Base64.NO_WRAP));
        InfosecOTP totp = new InfosecOTP();
        // This code comes from identifier, password, the caller's otpTime in milliseconds turned
        // into seconds, and the challenge; if getOTPLength is 0 then 6 is passed, otherwise the
        // set value, e.g. 8 stays 8.
        String otp = totp.getOTP(identifier, password, "GUOMI", otpTime / 1000, challenge, IMSSdk.getOTPLength() == 0 ? 6 : IMSSdk.getOTPLength(), 60);
        // The derived code is sent under password along with the challenge, so the map holds the
        // code and not the raw password.
        map.put("password", otp);
        map.put("challenge", challenge);
        map.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return map;
    }

    /**
     * 协同签名2 with 前置认证
     *
     * @param identifier    证书identifier
     * @param password      签名口令
     * @param plainData     原文
     * @param type          签名类型
     * @param otpTime       令牌时间戳
     * @param challenge     挑战码
     * @param strSignResult 上一步返回结果
     * @param jointer       协同密钥对象
     * @return 结果
     */
    public Result collaborateSignFrontAuthFinal(@NonNull String identifier, @NonNull String password, byte[] plainData, int type, @NonNull long otpTime, @NonNull String challenge, JSONObject strSignResult, @NonNull Jointer jointer) {
        try {
            // Same early return as collaborateSignFinal: any reply other than 000000 comes back
            // unchanged and the cached key is kept.
            Result result = checkResponseData(strSignResult);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // Reads the entries written by collaborateSignFrontAuthBegin, so the same Jointer must
            // be passed to both.
            long keyLabel = (long) jointer.readCacheData("HOMO_KEY_LABEL");
            byte[] session = (byte[]) jointer.readCacheData("COLLABORATE_SESSION");
            String strSessionData = strSignResult.getString("data");
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative" + Arrays.toString(new String[]{identifier, null, String.valueOf(keyLabel), "******", Base64.encodeToString(session, Base64.NO_WRAP), strSessionData}));
            }
            // Same arguments as in collaborateSignFinal, with null second and true last.
            String signResult = jointer.signFinalNative(identifier, null, keyLabel, password, session, strSessionData, true);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative finalSign = " + signResult);
            }
            // The key is deleted after combining, before the result is checked, as in the other
            // Final methods.
            if (isInfosecCollaborative() && 0L != keyLabel) {
                jointer.deleteHomoKeyNative(keyLabel);
            }
            Result finalResult;
            if (TextUtils.isEmpty(signResult)) {
                IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:合成签名失败", new String[]{identifier, "******", String.valueOf(keyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(plainData, Base64.NO_WRAP), String.valueOf(type)});
                XLog.d("协同签名失败:合成签名失败" + Arrays.toString(new String[]{identifier, "******", String.valueOf(keyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(plainData, Base64.NO_WRAP), String.valueOf(type)}));
                finalResult = new Result("IE1007", "协同签名失败");
            } else {
                String certString = new IMSCertAction(context).getCertString(identifier);

                if (IMSSdk.enableDebugLog) {
                    XLog.d("签名type = " + type);
                    XLog.d("参数 " + Arrays.toString(new String[]{Base64.encodeToString(plainData, Base64.NO_WRAP), certString, signResult}));
                }
                // Type 1 and 2 wrap as in collaborateSignFinal; any other value keeps the string
                // from signFinalNative.
                switch (type) {
                    case 1:
                        signResult = infosecSign.makeAttachedSignNative(plainData, certString, signResult, null);
                        break;
                    case 2:
                        signResult = infosecSign.makeDetachedSignNative(certString, signResult, null);
                        break;
                    default:
                        break;
                }
                // The success payload is a JSON object whose signData holds the final signature,
                // e.g. {"signData":"..."}, and otpCode is added in one mode only.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("signData", signResult);
                // Only sign-and-token mode 3 adds otpCode, computed from the same identifier,
                // password, otpTime, challenge and length rule as collaborateSignFrontAuthBegin
                // uses.
                if (3 == IMSSdk.getSignAndTokenMode()) {
                    String otp = new InfosecOTP().getOTP(identifier, password, "GUOMI", otpTime / 1000, challenge, IMSSdk.getOTPLength() == 0 ? 6 : IMSSdk.getOTPLength(), 60);
                    jsonObject.put("otpCode", otp);
                }
                // The Result value is the JSON text, not the bare signature, so callers must parse
                // signData out of it.
                finalResult = new Result("000000", jsonObject.toString());
            }
            if (IMSSdk.enableDebugLog) {
                XLog.d("签名结果 " + signResult);
            }
            XLog.d("FrontAuth协同签名成功");
            return finalResult;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "FrontAuth协同签名失败:JSON异常", e);
            XLog.d("FrontAuth协同签名失败:JSON异常" + e);
            // jsonObject.put can also throw JSONException here, and it ends in the same IE1008
            // result as a missing data field.
            return new Result("IE1008", strSignResult.toString());
        }
    }

    /**
     * 协同签名1 with 令牌阶段
     *
     * @param identifier 证书identifier
     * @param password   签名口令
     * @param plainData  原文
     * @param otpTime    令牌时间戳
     * @param challenge  挑战码
     * @param hashEnable 是否做hash签名
     * @param jointer    协同密钥对象
     * @return 组包数据
     */
    public Map<String, String> collaborateSignWithTokenBegin(@NonNull String identifier, @NonNull String password, byte[] plainData, @NonNull long otpTime, @NonNull String challenge, boolean hashEnable, @NonNull Jointer jointer) {
        // Only identifier and plainData are checked, with log text marked SignWithToken; failure
        // returns null with IE1013.
        if (TextUtils.isEmpty(identifier) || plainData == null) {
            String plainText = plainData == null ? null : new String(plainData);
            IMSSdk.mLogger.log(Level.SEVERE, "SignWithToken协同签名失败:参数不合法", new String[]{identifier, plainText});
            XLog.d("SignWithToken协同签名失败:参数不合法" + Arrays.toString(new String[]{identifier, plainText}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        long keyLabel = 0;
        if (isInfosecCollaborative()) {
            keyLabel = jointer.createHomoKeyNative(1024);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.createHomoKeyNative " + keyLabel);
            }
        }
        // Cached for collaborateSignWithTokenFinal the same way the other Begin methods do it.
        jointer.writeCacheData("HOMO_KEY_LABEL", keyLabel);
        InfosecCert infosecCert = new InfosecCert();
        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative " + identifier);
        }
        String cert = new IMSCertAction(context).getCertString(identifier);
        String publicKey = Base64.encodeToString(infosecCert.getPublicKeyWithCertNative(cert), Base64.NO_WRAP);
        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative, publicKey = " + publicKey);
        }
        byte[][] result = null;
        if (hashEnable) {
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signHashInitNative" + Arrays.toString(new String[]{String.valueOf(keyLabel), Base64.encodeToString(plainData, Base64.NO_WRAP)}));
            }
            result = jointer.signHashInitNative(keyLabel, plainData);
        } else {
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signPlainInitNative" + Arrays.toString(new String[]{String.valueOf(keyLabel), Base64.encodeToString(plainData, Base64.NO_WRAP), publicKey}));
            }
            // As in the other Begin methods, only the plain-data init gets the public key.
            result = jointer.signPlainInitNative(keyLabel, plainData, publicKey);
        }
        byte[] session = result[0];
        byte[] signData = result[1];
        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.signPlainInitNative, session = " + Base64.encodeToString(session, Base64.NO_WRAP));
            XLog.d("jointer.signPlainInitNative, signInitData = " + Base64.encodeToString(signData, Base64.NO_WRAP));
        }
        jointer.writeCacheData("COLLABORATE_SESSION", session);
        // This map carries no one-time code; in mode 1 the code is made in
        // collaborateSignWithTokenFinal and sent with the signature instead.
        Map<String, String> map = new HashMap<>();
        map.put("username", identifier);
        map.put("initdata", Base64.encodeToString(signData, Base64.NO_WRAP));
        map.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return map;
    }

    /**
     * 协同签名2 with 令牌阶段
     *
     * @param identifier    证书identifier
     * @param password      签名口令
     * @param plainData     原文
     * @param type          签名类型
     * @param otpTime       令牌时间戳
     * @param challenge     挑战码
     * @param strSignResult 上一步返回结果
     * @param jointer       协同密钥对象
     * @return 结果
     */
    public Result collaborateSignWithTokenFinal(@NonNull String identifier, @NonNull String password, byte[] plainData, int type, @NonNull long otpTime, @NonNull String challenge, JSONObject strSignResult, @NonNull Jointer jointer) {
        try {
            // Any reply other than 000000 is returned before the cache is read.
            Result result = checkResponseData(strSignResult);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            long keyLabel = (long) jointer.readCacheData("HOMO_KEY_LABEL");
            byte[] session = (byte[]) jointer.readCacheData("COLLABORATE_SESSION");
            String strSessionData = strSignResult.getString("data");
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative" + Arrays.toString(new String[]{identifier, null, String.valueOf(keyLabel), "******", Base64.encodeToString(session, Base64.NO_WRAP), strSessionData}));
            }
            // Same combining call and fixed arguments as the other two Final methods.
            String signResult = jointer.signFinalNative(identifier, null, keyLabel, password, session, strSessionData, true);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative finalSign = " + signResult);
            }
            // The key is deleted after combining, whatever signFinalNative returned.
            if (isInfosecCollaborative() && 0L != keyLabel) {
                jointer.deleteHomoKeyNative(keyLabel);
            }
            Result finalResult;
            if (TextUtils.isEmpty(signResult)) {
                IMSSdk.mLogger.log(Level.SEVERE, "SignWithToken协同签名失败:合成签名失败", new String[]{identifier, "******", String.valueOf(keyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(plainData, Base64.NO_WRAP), String.valueOf(type)});
                XLog.d("SignWithToken协同签名失败:合成签名失败" + Arrays.toString(new String[]{identifier, "******", String.valueOf(keyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(plainData, Base64.NO_WRAP), String.valueOf(type)}));
                finalResult = new Result("IE1007", "协同签名失败");
            } else {
                String certString = new IMSCertAction(context).getCertString(identifier);

                if (IMSSdk.enableDebugLog) {
                    XLog.d("签名type = " + type);
                    XLog.d("参数 " + Arrays.toString(new String[]{Base64.encodeToString(plainData, Base64.NO_WRAP), certString, signResult}));
                }
                switch (type) {
                    case 1:
                        signResult = infosecSign.makeAttachedSignNative(plainData, certString, signResult, null);
                        break;
                    case 2:
                        signResult = infosecSign.makeDetachedSignNative(certString, signResult, null);
                        break;
                    default:
                        break;
                }
                // The payload format matches the FrontAuth variant, with signData always present.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("signData", signResult);
                // Mode 1 here, where the FrontAuth Final uses mode 3, adds otpCode from the
                // caller's otpTime and challenge with the same length rule of 0 meaning 6.
                if (1 == IMSSdk.getSignAndTokenMode()) {
                    String otp = new InfosecOTP().getOTP(identifier, password, "GUOMI", otpTime / 1000, challenge, IMSSdk.getOTPLength() == 0 ? 6 : IMSSdk.getOTPLength(), 60);
                    jsonObject.put("otpCode", otp);
                }
                finalResult = new Result("000000", jsonObject.toString());
            }
            if (IMSSdk.enableDebugLog) {
                XLog.d("签名结果 " + signResult);
            }
            XLog.d("SignWithToken协同签名成功");
            return finalResult;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "SignWithToken协同签名失败:JSON异常", e);
            XLog.d("SignWithToken协同签名失败:JSON异常" + e);
            // A missing data field or a failed put gives IE1008 with the reply text.
            return new Result("IE1008", strSignResult.toString());
        }
    }

    /**
     * 单机签名
     *
     * @param identifier 证书identifier
     * @param password   签名口令
     * @param plainData  原文
     * @param type       签名类型
     * @return 签名结果
     */
    public String sign(@NonNull String identifier, @NonNull String password, byte[] plainData, int type) {
        // Local signing needs no server round trip and no Jointer; the password appears as ******
        // in the log.
        if (IMSSdk.enableDebugLog) {
            XLog.d("signNative " + Arrays.toString(new String[]{Base64.encodeToString(plainData, Base64.NO_WRAP), identifier, "******"}));
        }
        // The raw signature from signNative goes straight to wrapping, with no emptiness check
        // before it.
        String signResult = infosecSign.signNative(plainData, identifier, password, null);
        if (IMSSdk.enableDebugLog) {
            XLog.d("signNative signResult " + signResult);
        }
        // The certificate string is needed for both wrapping types, so it is fetched whatever the
        // type.
        String certString = new IMSCertAction(context).getCertString(identifier);
        // Type 1 wraps with plainData, type 2 without it; other types return the raw signNative
        // result.
        switch (type) {
            case 1:
                signResult = infosecSign.makeAttachedSignNative(plainData, certString, signResult, null);
                break;
            case 2:
                signResult = infosecSign.makeDetachedSignNative(certString, signResult, null);
                break;
            default:
                break;
        }
        if (IMSSdk.enableDebugLog) {
            XLog.d("签名type = " + type);
            XLog.d("签名结果 " + signResult);
        }
        XLog.d("签名成功");
        return signResult;
    }

    /**
     * 单机私钥签名
     *
     * @param identifier 证书identifier
     * @param password   签名口令
     * @param plainData  原文摘要
     * @param type       签名类型
     * @param hashAlg    摘要算法
     * @return 签名结果
     */
    public String signHash(@NonNull String identifier, @NonNull String password, byte[] plainData, int type, String hashAlg) {
        // The debug log shows the data in Base64, the identifier, the masked password and hashAlg.
        if (IMSSdk.enableDebugLog) {
            XLog.d("signHashNative " + Arrays.toString(new String[]{Base64.encodeToString(plainData, Base64.NO_WRAP), identifier, "******", hashAlg}));
        }
        // plainData is used as the digest and hashAlg names the digest algorithm. For type 1 the
        // attached envelope is built over plainData itself, that is, the digest.
        String signResult = infosecSign.signHashNative(plainData, identifier, password, hashAlg);
        // The wrapping step is the same as in sign, so the type rules there apply here too.
        String certString = new IMSCertAction(context).getCertString(identifier);
        switch (type) {
            case 1:
                signResult = infosecSign.makeAttachedSignNative(plainData, certString, signResult, null);
                break;
            case 2:
                signResult = infosecSign.makeDetachedSignNative(certString, signResult, null);
                break;
            default:
                break;
        }
        if (IMSSdk.enableDebugLog) {
            XLog.d("签名type = " + type);
            XLog.d("签名结果 " + signResult);
        }
        // Unlike sign, the log line depends on whether the final string is empty, and an empty
        // string is still returned to the caller.
        if (TextUtils.isEmpty(signResult)) {
            XLog.d("签名失败");
        } else {
            XLog.d("签名成功");
        }
        return signResult;
    }

    // endregion

    // region 验签

    /**
     * 服务端验签1
     *
     * @param signedText 签名数据
     * @param strText    原文
     * @param strCert    证书
     * @return 组包数据
     */
    public Map<String, String> rawVerifyBegin(@NonNull String signedText, @NonNull String strText, @NonNull String strCert) {
        // All three inputs must be non-empty; otherwise the method returns null with IE1013 as the
        // latest result.
        if (TextUtils.isEmpty(signedText) || TextUtils.isEmpty(strText) || TextUtils.isEmpty(strCert)) {
            IMSSdk.mLogger.log(Level.SEVERE, "raw验签失败:参数不合法", new String[]{signedText, strText, strCert});
            XLog.d("raw验签失败:参数不合法" + Arrays.toString(new String[]{signedText, strText, strCert}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("plaintext", strText);
        map.put("signedtext", signedText);
        // tsatext is set to the literal EMP in every verify request built in this class.
        map.put("tsatext", "EMP");
        map.put("cert", strCert);
        return map;
    }

    /**
     * 服务端验签1
     *
     * @param signedText 签名数据
     * @param strText    原文
     * @return 组包数据
     */
    public Map<String, String> detachVerifyBegin(@NonNull String signedText, @NonNull String strText) {
        // Both signed text and original text are required; this request carries no certificate.
        if (TextUtils.isEmpty(signedText) || TextUtils.isEmpty(strText)) {
            IMSSdk.mLogger.log(Level.SEVERE, "detach验签失败:参数不合法", new String[]{signedText, strText});
            XLog.d("detach验签失败:参数不合法" + Arrays.toString(new String[]{signedText, strText}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("plaintext", strText);
        map.put("signedtext", signedText);
        map.put("tsatext", "EMP");
        return map;
    }

    /**
     * 服务端验签1
     *
     * @param signedText 签名数据
     * @return 组包数据
     */
    public Map<String, String> attachVerifyBegin(@NonNull String signedText) {
        // Only the signed text is required, since this request has no plaintext or cert field.
        if (TextUtils.isEmpty(signedText)) {
            IMSSdk.mLogger.log(Level.SEVERE, "attach验签失败:参数不合法", new String[]{signedText});
            XLog.d("attach验签失败:参数不合法" + Arrays.toString(new String[]{signedText}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("signedtext", signedText);
        map.put("tsatext", "EMP");
        return map;
    }

    /**
     * 服务端验签1 with 令牌阶段
     *
     * @param strSignMode 签名模式
     * @param strSignText 签名数据
     * @param strText     原文，可选
     * @param strCert     证书，可选
     * @param otpCode     令牌口令
     * @param challenge   挑战码
     * @return 组包数据
     */
    public Map<String, String> verifyWithTokenBegin(@NonNull String strSignMode, @NonNull String strSignText, @NonNull String strText, @NonNull String strCert, @NonNull String otpCode, @NonNull String challenge) {
        // Only signed text, one-time code and challenge are required; strText and strCert are
        // optional even though they are marked NonNull.
        if (TextUtils.isEmpty(strSignText) || TextUtils.isEmpty(otpCode) || TextUtils.isEmpty(challenge)) {
            IMSSdk.mLogger.log(Level.SEVERE, "验签失败:参数不合法", new String[]{strSignText, otpCode, challenge});
            // The mLogger line records all three checked values, while this debug line shows only
            // the signed text.
            XLog.d("验签失败:参数不合法" + Arrays.toString(new String[]{strSignText}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> map = new HashMap<>();
        // An empty string leaves the plaintext key out of the map entirely.
        if (!TextUtils.isEmpty(strText)) {
            map.put("plaintext", strText);
        }
        map.put("signedtext", strSignText);
        map.put("tsatext", "EMP");
        // Likewise an empty certificate leaves out the cert key.
        if (!TextUtils.isEmpty(strCert)) {
            map.put("cert", strCert);
        }
        map.put("signMode", strSignMode);
        // needcert true and flag 0 are fixed for every token verify request, and the one-time code
        // goes under password.
        map.put("needcert", "true");
        map.put("flag", "0");
        map.put("password", otpCode);
        map.put("challenge", challenge);
        return map;
    }

    /**
     * The Result is whatever commonFinal builds from the reply; nothing verify-specific happens
     * here.
     */
    public Result verifyFinal(JSONObject strVerifyResult) {
        return commonFinal(strVerifyResult);
    }

    /**
     * Checks the signature on the device: the issuer is read from the certificate with getCertInfo
     * argument 8, then passed to rawVerifyNative with the data, certificate and signed text.
     */
    public boolean rawVerifyLocal(@NonNull String signedText, @NonNull byte[] plainData, @NonNull String strCert) {
        String issuer = infosecCert.getCertInfo(strCert, 8);
        if (IMSSdk.enableDebugLog) {
            XLog.d("rawVerifyNative " + Arrays.toString(new String[]{signedText, Base64.encodeToString(plainData, Base64.NO_WRAP), strCert}));
        }
        boolean result = infosecSign.rawVerifyNative(plainData, strCert, signedText, issuer);
        if (IMSSdk.enableDebugLog) {
            XLog.d("rawVerifyNative " + result);
        }
        return result;
    }

    /**
     * Success means only that detachedVerifyNative returned a non-empty string; the content is
     * thrown away, so null and empty both give false.
     */
    public boolean detachVerifyLocal(@NonNull String signedText, @NonNull byte[] plainData) {
        if (IMSSdk.enableDebugLog) {
            XLog.d("detachedVerifyNative " + Arrays.toString(new String[]{Base64.encodeToString(plainData, Base64.NO_WRAP), signedText}));
        }
        String result = infosecSign.detachedVerifyNative(plainData, signedText);
        if (IMSSdk.enableDebugLog) {
            XLog.d("detachedVerifyNative " + result);
        }
        return !TextUtils.isEmpty(result);
    }

    /**
     * attachedVerifyNative takes only the signed text, and as in detachVerifyLocal any non-empty
     * returned string counts as verified.
     */
    public boolean attachVerifyLocal(@NonNull String signedText) {
        if (IMSSdk.enableDebugLog) {
            XLog.d("attachedVerifyNative " + signedText);
        }
        String result = infosecSign.attachedVerifyNative(signedText);
        if (IMSSdk.enableDebugLog) {
            XLog.d("attachedVerifyNative " + result);
        }
        return !TextUtils.isEmpty(result);
    }

    // endregion

}
