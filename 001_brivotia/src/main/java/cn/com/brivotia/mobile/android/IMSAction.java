/*
 * Base class for the SDK's server actions. Operations are split into a ...Begin method that builds
 * the parameter map to send and a ...Final method that turns the server's JSON reply into a
 * Result. The online-initialization reply is decoded field by field from Base64 and written to the
 * app's default SharedPreferences. The many small getters read those values back and return 0,
 * null or an empty string until that reply has been stored. State is shared through the Context, a
 * per-instance cache and IMSSdk's static fields, so IMSSdk.mContext and IMSSdk.mLogger must be
 * set, as initNative and initLogger do, before the methods that use them run.
 */
package cn.com.brivotia.mobile.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.algorithm.SM3;
import cn.com.brivotia.mobile.android.algorithm.SM4;
import cn.com.brivotia.mobile.android.log.JSONFormatter;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class IMSAction {

    /**
     * Used for preferences, for the log directory and to seed IMSSdk.mContext in initNative.
     */
    protected Context context;

    /**
     * In-memory values of any type, keyed by string; they last only as long as this instance and
     * are emptied by cleanCache.
     */
    private Map<String,Object> cacheMap;

    // 上一次结果
    private Result latestResult;

    public IMSAction(Context context) {
        this.context = context;
        this.cacheMap = new HashMap<>();
    }

    /**
     * Decodes one Base64 field and builds text from the bytes with the platform default charset. A
     * field missing from the reply arrives as "" from optString and comes back as an empty string.
     * Malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    private String parseStringData(String fromServer) {
        byte[] rs = Base64.decode(fromServer, Base64.NO_WRAP);
        return new String(rs);
    }

    /**
     * Decodes like parseStringData, then parses decimal text. Empty text gives 0, so an absent
     * field reads as 0. Non-numeric text throws NumberFormatException. Example: decoded text
     * "30000" yields 30000.
     */
    private int parseIntData(String fromServer) {
        byte[] rs = Base64.decode(fromServer, Base64.NO_WRAP);
        String intStr = new String(rs);
        if (TextUtils.isEmpty(intStr)) {
            return  0;
        } else {
            return Integer.parseInt(intStr);
        }
    }

    /**
     * Long variant of parseIntData, used for the A16 size, which is stored with putLong.
     */
    private long parseLongData(String fromServer) {
        byte[] rs = Base64.decode(fromServer, Base64.NO_WRAP);
        String longStr = new String(rs);
        if (TextUtils.isEmpty(longStr)) {
            return 0L;
        } else {
            return Long.parseLong(longStr);
        }
    }

    public Result getLatestResult() {
        return latestResult;
    }

    public void setLatestResult(Result latestResult) {
        this.latestResult = latestResult;
    }

    /**
     * Every server-supplied setting lives in this single app-wide preferences file.
     */
    protected SharedPreferences getGlobalSP(){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One private preferences file per account, named by the user name passed in.
     */
    protected SharedPreferences getUserSP(String userName) {
        return context.getSharedPreferences(userName, Context.MODE_PRIVATE);
    }

    /**
     * Value of field A20 as stored by initOnLineFinal; 0 before the init reply arrives.
     */
    public int genP10Model(){
        return getGlobalSP().getInt("GEN_P10_BY_SERVER",0);
    }

    /**
     * Returns IE1048 for a null or empty object. Otherwise the Result ID is the reply's
     * resultcode, and any code other than "000000" is a failure; only then is resultmsg copied
     * into the description, if present. A non-empty reply without resultcode makes getString throw
     * JSONException, which callers map to IE1008.
     */
    protected Result checkResponseData(JSONObject responseData) throws JSONException {
        Result result = null;
        if (responseData == null || responseData.length() <= 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "错误的响应数据", responseData);
            XLog.d("请求失败 responseData is null");
            result = new Result("IE1048", "responseData is null");
        } else {
            result = new Result(responseData.getString("resultcode"));
            if(!TextUtils.equals("000000",result.getResultID())){
                XLog.d("请求失败 resultID = " + result .getResultID());
                if(responseData.has("resultmsg")){
                    result.setResultDesc(responseData.getString("resultmsg"));
                }
            }else{
                XLog.d("请求成功");
            }
        }
        return result;
    }

    /* 没有use begin和use final的方法 */

    /**
     * @return 当前服务器是否是协同服务器
     */
    public boolean isCollaborative(){
        // Flag getters like this one treat only a stored 1 as true; 0, an absent key or any other
        // number reads as false. This flag comes from field A11.
        return 1 == getGlobalSP().getInt("IS_COLLABORATIVE", 0);
    }

    /**
     * @return 服务器是否允许申请证书类操作
     */
    public boolean isCertAvailable() {
        return 1 == getGlobalSP().getInt("DIGITAL_CERT_AVAILABLE", 0);
    }

    /**
     * @return 服务器是否允许申请OTP类操作
     */
    public boolean isTokenAvailable(){
        return 1 == getGlobalSP().getInt("OTP_AVAILABLE", 0);
    }

    /**
     * @return 服务器是否允许申请PDF类操作
     */
    public boolean isPDFAvailable() {
        return 1 == getGlobalSP().getInt("PDF_AVAILABLE", 0);
    }

    /**
     * @return 服务器 在请求下载接口时  是否支持使用证书进行签名
     */
    public boolean isSignAvailable() {
        return 1 == getGlobalSP().getInt("DIGITAL_SIGN_AVAILABLE", 0);
    }

    /**
     * @return APP是否需要检测升级更新
     */
    public boolean isAppForceUpdate() {
        return 1 == getGlobalSP().getInt("APP_FORCE_UPDATE", 0);
    }

    /**
     * Stored from field A12; a stored 2 would still read false, because only 1 counts.
     */
    public boolean isInfosecCollaborative() {
        return 1 == getGlobalSP().getInt("COLLABORATIVE_MODE", 0);
    }

    /**
     * Stored from field A13 under PDF_SIGN_MODE.
     */
    public boolean isServerPDFMode() {
        return 1 == getGlobalSP().getInt("PDF_SIGN_MODE", 0);
    }

    /**
     * @return 当前下载的证书是否是公私钥证书对
     */
    public boolean isPairedCert() {
        return 1 == getGlobalSP().getInt("IS_PAIRED_CERT", 0);
    }

    /**
     * @return 文件类型签名操作方式
     */
    public int getSignAndTokenMode() {
        // Raw int from field A24, not reduced to a boolean.
        return getGlobalSP().getInt("SIGN_WITH_TOKEN_MODE", 0);
    }

    /**
     * @return 印章图片文件最大容量
     */
    public int getSealerImageSize() {
        return getGlobalSP().getInt("NETSEAL_IMAGE_SIZE", 0);
    }

    /**
     * @return 二维码的过期时间(毫秒)
     */
    public int getQRCodeExpireMillSeconds(){
        // Field A10 stored unchanged; 0 until initialized.
        return getGlobalSP().getInt("QR_CODE_EXPIRE_MILLSECONDS", 0);
    }

    /**
     * @return 签章码过期时间
     */
    public int getSignCodeExpireMillSeconds() {
        return getGlobalSP().getInt("SIGN_CODE_EXPIRE_MILLSECONDS", 0);
    }

    /**
     * @return 调用接口前是否需要校验
     */
    public int getAPICheckType() {
        return getGlobalSP().getInt("API_CHECK_TYPE", 0);
    }

    /**
     *清空接口权限
     */
    public void clearAPICheckType() {
        // Writes 0 rather than removing the key, so getAPICheckType returns 0 either way; apply
        // updates memory at once and writes to disk later.
        SharedPreferences.Editor editor = getGlobalSP().edit();
        editor.putInt("API_CHECK_TYPE", 0);
        editor.apply();
    }

    /**
     * @return 证书的加密算法
     */
    public String getCertAlgorithm() {
        // Decoded text of field A05, or null before initialization.
        return getGlobalSP().getString("CERT_ALGORITHM", null);
    }

    /**
     * @return 证书的加密算法长度
     */
    public int getCertKeyLength() {
        // The key is spelled CERT_KEY_LENGTN both here and in initOnLineFinal; the two must stay
        // identical. Holds 256 when A06 was "SM3withSM2".
        return getGlobalSP().getInt("CERT_KEY_LENGTN", 0);
    }

    /**
     * @return 本地硬件生成P10功能是否开放
     */
    public boolean clientRegistEnable() {
        return 1 == getGlobalSP().getInt("CLIENT_REGISTER_ENABLE", 0);
    }

    /**
     * @return 申请证书 获取的参数中 一码通和二维码哪个优先
     */
    public int getQRLoginPriority() {
        // Field A21 stored unchanged.
        return getGlobalSP().getInt("QR_CERT_FIRST", 0);
    }


    public int getOTPLength() {
        return getGlobalSP().getInt("OTP_LENGTH", 0);
    }

    /**
     * Defaults to an empty string, unlike getCertAlgorithm, which defaults to null.
     */
    public String getBaseDN() {
        return getGlobalSP().getString("BASE_DN","");
    }

    <T> void writeCacheData(String key,T value){
        // Replaces any earlier value under the same key; the value's type is not checked.
        cacheMap.put(key,value);
    }

    /**
     * Unchecked cast: a wrong T only fails with ClassCastException where the caller uses the
     * value, and a missing key yields null.
     */
    @SuppressWarnings("unchecked")
    <T> T readCacheData(String key) {
        return (T) cacheMap.get(key);
    }

    void cleanCache() {
        cacheMap.clear();
    }

    void initNative(@NonNull String IMEI) {
        // Sets the static context that initOnLineBegin and testAppIdBegin read later.
        IMSSdk.mContext = context;
        IMSSdk.initializationNative(context,IMEI);
    }

    /**
     * Points IMSSdk.mLogger at the named logger and appends JSON-formatted records to
     * IMSSDK_LOG.txt. An IOException is only printed, which leaves the logger without a file
     * handler.
     */
    public void initLogger() {
        try {
            IMSSdk.mLogger = Logger.getLogger(IMSSdk.IMSSDK_LOG_NAME);

            // This block configure the logger with handler and formatter
            File file = null;
            // API 29+ uses the app's own external Downloads directory. API 23–28 uses public
            // Downloads only when WRITE_EXTERNAL_STORAGE is granted and otherwise internal
            // storage. Older versions always use public Downloads.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            } else if (android.os.Build.VERSION.SDK_INT >= 23) {  // 6.0
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                } else {
                    file = context.getFilesDir();
                }
            } else {
                file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }

            final File _file = new File(file, "IMSSDK_LOG.txt");

            // The second argument true appends to an existing log instead of truncating it.
            final FileHandler fh = new FileHandler(_file.getPath(), true);    // append

            final JSONFormatter jsonLogFormatter = new JSONFormatter();
            fh.setFormatter(jsonLogFormatter);
            // Logger.getLogger returns the same named instance each time, so every call of
            // initLogger attaches one more FileHandler to it.
            IMSSdk.mLogger.addHandler(fh);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Device description for online init. deviceType is always "2". The three app fields are added
     * only when IMSSdk.isAppIndex is set.
     */
    public Map<String,String> initOnLineBegin() {
        Map<String,String> dataToBeSend = new HashMap<>();
        dataToBeSend.put("imei", Util.getIdentifier(IMSSdk.mContext));
        dataToBeSend.put("deviceName", android.os.Build.DEVICE);
        dataToBeSend.put("deviceVersion","Android "+ android.os.Build.VERSION.RELEASE + " " + android.os.Build.MODEL );
        dataToBeSend.put("deviceType", "2");
        if (IMSSdk.isAppIndex) {
            dataToBeSend.put("appType", "android");
            dataToBeSend.put("appPack", IMSSdk.mContext.getPackageName());
            dataToBeSend.put("s_appid", IMSSdk.appIDentifier);
        }
        return dataToBeSend;
    }

    /**
     * Decodes fields A01–A27 of the init reply and persists them for the getters above. A failed
     * check is returned as is, and nothing is stored.
     */
    Result initOnLineFinal(JSONObject responseData) {
        try {
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) return result;

            /*0:不可申请, 1:可申请*/
            int pdfAvailable = parseIntData(responseData.optString("A01"));
            int digitalCertAvailable = parseIntData(responseData.optString("A02"));
            int digitalSignAvailable = parseIntData(responseData.optString("A03"));
            int otpAvailable = parseIntData(responseData.optString("A04"));

            /*A05:证书的加密算法*/
            String certAlgorithm = parseStringData(responseData.optString("A05"));
            /*A06:密钥的加密的长度*/
            String certKeyLength = parseStringData(responseData.optString("A06"));

            // A06 holds either the text "SM3withSM2", mapped to 256, or a decimal length such as
            // "2048". Empty text leaves 0. Any other text throws NumberFormatException, which the
            // JSONException handler does not catch.
            int certLen = 0;
            if ("SM3withSM2".equals(certKeyLength)) {
                certLen = 256;
            } else if (!TextUtils.isEmpty(certKeyLength)) {
                certLen = Integer.parseInt(certKeyLength);
            }

            /*app升级:0:不需要, 1,需要*/
            int appForceUpdate = parseIntData(responseData.optString("A07"));
            /*A08:签章码过期时间(毫秒)*/
            int signCodeExpireMillSeconds = parseIntData(responseData.optString("A08"));
            /*A09: 签章码长度*/
            int signCodeLength = parseIntData(responseData.optString("A09"));
            /*A10:二维码过期时间*/
            int qrCodeExpireMillSeconds = parseIntData(responseData.optString("A10"));
            /*A14: 客户端调用清单接口检测模式*/
            int apiCheckType = parseIntData(responseData.optString("A14"));
            /*A15: 一个离线包最多升级的客户端数量*/
            int osMaxPcNum = parseIntData(responseData.optString("A15"));
            /*是否是协同服务器*/
            int isCollaborative = parseIntData(responseData.optString("A11"));
            /*A17:印章图片文件最大容量(KB)*/
            int sealerImageSize = parseIntData(responseData.optString("A17"));
            /*A16:PDF文档文件最大容量(KB)*/
            long pdfSize = parseLongData(responseData.optString("A16"));
            /*A18:设备证书是否是公私钥证书对 0为仅公钥证书*/
            int isPairedCert = parseIntData(responseData.optString("A18"));
            /*A12:协同签名服务器版本*/
            int collaborativeMode = parseIntData(responseData.optString("A12"));
            /*A13:文件类型签名模式*/
            int pdfSignMode = parseIntData(responseData.optString("A13"));
            /*A19:硬件生成P10*/
            int clientRegisterEnable = parseIntData(responseData.optString("A19"));
            /*A20:服务端生成P10*/
            int genP10ByServer = parseIntData(responseData.optString("A20"));
            /*A21:申请证书方式*/
            int qrCodeFirstLogin = parseIntData(responseData.optString("A21"));

            /*A23: basedn*/
            String baseDn = parseStringData(responseData.optString("A23"));

            /*A24: SIGN_WITH_TOKEN_MODE*/
            int signWithTokenMode = parseIntData(responseData.optString("A24"));

            /*A25:APP索引*/
            String appIndex = parseStringData(responseData.optString("A25")); /* appindex */
            // Replaces the static app index only when app-index mode is on and the reply carries a
            // non-empty value; otherwise the previous one stays.
            if (IMSSdk.isAppIndex && !TextUtils.isEmpty(appIndex))
                IMSSdk.appIndex = appIndex;

            /*A26:APP索引分隔符*/
            String appSep = parseStringData(responseData.optString("A26"));	/* appsep */
            // Kept unless the reply supplies a non-empty separator.
            if (!TextUtils.isEmpty(appSep))
                IMSSdk.appSep = appSep;

            /*A27:OTP长度*/
            int otpLength = parseIntData(responseData.optString("A27"));

            // All values are written through one editor and a single apply, so readers see the
            // whole set together.
            SharedPreferences.Editor spRef = getGlobalSP().edit();

            spRef.putInt("IS_COLLABORATIVE", isCollaborative);
            spRef.putInt("NETSEAL_IMAGE_SIZE", sealerImageSize);
            spRef.putLong("FILE_UPLOAD_PDF_SIZE", pdfSize);
            spRef.putInt("OS_MAX_PC_NUM", osMaxPcNum);
            spRef.putInt("API_CHECK_TYPE", apiCheckType);
            spRef.putInt("QR_CODE_EXPIRE_MILLSECONDS", qrCodeExpireMillSeconds);
            spRef.putInt("SIGN_CODE_EXPIRE_MILLSECONDS", signCodeExpireMillSeconds);
            spRef.putInt("SIGN_CODE_LENGTH", signCodeLength);
            spRef.putInt("APP_FORCE_UPDATE", appForceUpdate);
            spRef.putInt("CERT_KEY_LENGTN", certLen);
            spRef.putString("CERT_ALGORITHM", certAlgorithm);
            spRef.putInt("OTP_AVAILABLE", otpAvailable);
            spRef.putInt("DIGITAL_SIGN_AVAILABLE",digitalSignAvailable);
            spRef.putInt("DIGITAL_CERT_AVAILABLE",digitalCertAvailable);
            spRef.putInt("PDF_AVAILABLE",pdfAvailable);
            spRef.putInt("IS_PAIRED_CERT",isPairedCert);
            spRef.putInt("COLLABORATIVE_MODE",collaborativeMode);
            spRef.putInt("PDF_SIGN_MODE",pdfSignMode);
            spRef.putInt("CLIENT_REGISTER_ENABLE",clientRegisterEnable);
            spRef.putInt("GEN_P10_BY_SERVER",genP10ByServer);
            spRef.putInt("QR_CERT_FIRST",qrCodeFirstLogin);
            spRef.putString("BASE_DN",baseDn);
            spRef.putInt("SIGN_WITH_TOKEN_MODE",signWithTokenMode);
            spRef.putInt("OTP_LENGTH",otpLength);
            spRef.apply();
            // A fresh Result carrying only the code, with no description.
            return new Result(responseData.getString("resultcode"));
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "在线初始化失败:JSON异常", e);
            // responseData cannot be null here, because a null reply returns IE1048 from
            // checkResponseData without throwing.
            return new Result("IE1008", responseData.toString());
        }
    }

    /**
     * Builds the app-verification request: 64 random bytes, Base64 encoded into 88 characters, are
     * sent with the version string and its encryption under a key derived from the app secret.
     */
    public Map<String, String> verifyAppIdBegin() {
        SecureRandom random = new SecureRandom();
        byte[] rndEntropy = new byte[64];
        random.nextBytes(rndEntropy);
        String rndStr = Base64.encodeToString(rndEntropy, Base64.NO_WRAP);

        Map<String,String> dataToBeSend = new HashMap<>();
        dataToBeSend.put("appId", IMSSdk.appIDentifier);
        dataToBeSend.put("random", rndStr);
        dataToBeSend.put("ori", BuildConfig.VERSION_NAME_CODE);

        // Secret plus the per-request random string, so each request derives a different key.
        String secretKey = IMSSdk.appSecretKey.concat(rndStr);

        // SM3 yields 32 bytes: bytes 0–15 become the SM4 key and bytes 16–31 the CBC IV.
        byte[] skBin = new SM3().digest(secretKey.getBytes());

        byte[] key = Arrays.copyOf(skBin, 16);
        byte[] iv = Arrays.copyOfRange(skBin, 16, skBin.length);

        SM4 sm4 = new SM4();
        // Knowing the secret and the random string that is sent, the receiver can derive the same
        // key and IV and decrypt this to compare with "ori".
        byte[] data = sm4.encryptCBC(BuildConfig.VERSION_NAME_CODE.getBytes(), key, iv);

        dataToBeSend.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        return dataToBeSend;
    }

    /**
     * Sends only the device identifier and reads IMSSdk.mContext.
     */
    public Map<String, String> testAppIdBegin() {
        Map<String,String> dataToBeSend = new HashMap<>();
        dataToBeSend.put("imei",Util.getIdentifier(IMSSdk.mContext));
        return dataToBeSend;
    }

    /**
     * Response handling for operations that need only the result code; a JSON error becomes
     * IE1008.
     */
    protected Result commonFinal(JSONObject responseData) {
        try {
            return checkResponseData(responseData);
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "操作失败:JSON异常", e);
            return new Result("IE1008", responseData.toString());
        }
    }

}
