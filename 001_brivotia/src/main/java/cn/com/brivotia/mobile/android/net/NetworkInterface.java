/*
 * Prepares request parameters before handing them to abstract transport methods that subclasses
 * implement. httpGet and httpPost add appIndex and run doAuthentication, unless the URL ends with
 * an exempt suffix, then call doHTTPGet or doHTTPPost; the synchronous variants pass the result
 * through decodeFilter. doAuthentication chooses one of four treatments on every call from
 * IMSAction's API check type: none, one-time-password fields, an HMAC signature, or an HMAC
 * signature plus an SM4-encrypted payload. In the encrypted mode, responses are decrypted by
 * handleHMacDecodeAuth. Credentials come from static IMSSdk fields. Downloads and uploads bypass
 * all of this.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.algorithm.SM3;
import cn.com.brivotia.mobile.android.algorithm.SM4;
import cn.com.brivotia.mobile.android.util.Util;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public abstract class NetworkInterface {

    /**
     * Endpoints that skip both appIndex and doAuthentication. Inside httpGet and httpPost a
     * parameter of the same name shadows this field, but notContainUrl always reads the field.
     */
    private final String[] urlSuffix = new String[]{"/mobile/register", "/mobile/registerNew","/config/verifyAppId"};

    public NetworkInterface() {
    }

    /**
     * 统一处理鉴权 - HMAC
     *
     * @param params 请求参数
     * @return 处理好的参数MAP，包含s_random，s_appid，s_clienttime，s_hash等参数；
     * appId或密钥为空则返回null，计算失败则返回原参数。
     */
    private Map<String, String>handleHMacAuth(Map<String, String> params){
        try {
            // A null map is replaced with a new one. Otherwise the caller's own map is filled in
            // and returned, so the caller sees the added auth fields afterwards.
            if (params == null) {
                params = new HashMap<>(4);
            }

            // Missing app id or secret yields null, which httpGet and httpPost report as an
            // encoding failure; these checks run before anything is put into the map.
            if (TextUtils.isEmpty(IMSSdk.appIDentifier)) {
                return null;
            }

            if (TextUtils.isEmpty(IMSSdk.appSecretKey)) {
                return null;
            }

            // A UUID without hyphens gives a 32-character hex nonce; together with the millisecond
            // client time it changes the signed data on every call.
            String random = UUID.randomUUID().toString();
            random = random.replace("-", "");
            String appId = IMSSdk.appIDentifier;
            String clientTime = String.valueOf(System.currentTimeMillis());

            params.put("s_random", random);
            params.put("s_appid", appId);
            params.put("s_clienttime", clientTime);

            // Keys are sorted in String order, and only the values are joined, with no keys or
            // separators. Example: params {b=2, a=1} sign "1" + "2" + appid + clienttime + random,
            // since a < b < s_appid < s_clienttime < s_random. A null value would be appended as
            // the text "null".
            List<String> keyList = new ArrayList<>(params.size() + 3);
            keyList.addAll(params.keySet());
            Collections.sort(keyList);

            StringBuilder sb = new StringBuilder();

            for (String key : keyList){
                sb.append(params.get(key));
            }

            String data = sb.toString();

            Mac Hmac_SHA256 = Mac.getInstance("HmacSHA256");
            // The secret is Base64 text decoded into raw key bytes; malformed Base64 makes
            // Base64.decode throw IllegalArgumentException, which is caught below.
            SecretKeySpec key = new SecretKeySpec(Base64.decode(IMSSdk.appSecretKey, Base64.NO_WRAP), "HmacSHA256");
            Hmac_SHA256.init(key);

            // getBytes() converts the joined values with the platform default charset; the HMAC
            // result is stored as Base64 without line breaks.
            byte[] hmacBytes = Hmac_SHA256.doFinal(data.getBytes());
            String s_hash = Base64.encodeToString(hmacBytes, Base64.NO_WRAP);
            params.put("s_hash", s_hash);

            return params;
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "handleHMacAuth 失败", params);
            XLog.d("handleHMacAuth 失败："+e);
        } catch (IllegalArgumentException e){
            XLog.d("handleHMacAuth 失败："+e);
        }

        // After a crypto failure, the map is returned with s_random, s_appid and s_clienttime set
        // but no s_hash, so the caller still gets a non-null result.
        return params;
    }

    /**
     * 统一处理加密鉴权 - HMAC
     *
     * @param params 请求参数
     * @return 处理好的参数MAP，包含s_random，s_appid，s_clienttime，s_hash及加密后的encdata；
     * 失败则返回null。
     */
    private Map<String, String>handleHMacEncodeAuth(Map<String, String> params){
        // Signs first, so s_hash covers the plaintext value of every parameter; those values are
        // then replaced by one encrypted field. A null from signing, meaning missing credentials,
        // is passed on as null.
        Map<String, String> hMap = handleHMacAuth(params);
        if(hMap==null){
            return null;
        }

        if (TextUtils.isEmpty(IMSSdk.appIDentifier)) {
            return null;
        }

        if (TextUtils.isEmpty(IMSSdk.appSecretKey)) {
            return null;
        }

        // Builds key=URL-encoded-value& for each non-auth entry, in HashMap iteration order, and
        // keeps the trailing '&'. Example: {name=a b} gives "name=a+b&". The one-argument
        // URLEncoder.encode uses the platform default charset.
        StringBuilder needEncryptStr= new StringBuilder();
        for (Map.Entry<String,String> entry : hMap.entrySet()) {
            if(TextUtils.equals("s_random", entry.getKey())){
                continue;
            }
            if(TextUtils.equals("s_appid", entry.getKey())){
                continue;
            }
            if(TextUtils.equals("s_clienttime", entry.getKey())){
                continue;
            }
            if(TextUtils.equals("s_hash", entry.getKey())){
                continue;
            }

            needEncryptStr.append(entry.getKey())
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue()))
                    .append("&");
        }

        // With no business parameters there is nothing to encrypt, so the signed map is returned
        // as is and sent without encdata.
        if(TextUtils.isEmpty(needEncryptStr.toString())){
            return hMap;
        }

        SM3 sm3=new SM3();

        // Per-request key material is SM3 over the secret text followed by s_random. An SM3 digest
        // is 32 bytes; it is split into its first 16 bytes and the rest, which become the two CBC
        // inputs to SM4. Because s_random changes on every call, this material does too.
        byte[] sm3Result=sm3.digest(IMSSdk.appSecretKey.concat(hMap.get("s_random")).getBytes());
        SM4 sm4=new SM4();
        byte[] sm4Result=sm4.encryptCBC(needEncryptStr.toString().getBytes(), Arrays.copyOf(sm3Result,16),Arrays.copyOfRange(sm3Result,16,sm3Result.length));
        // Only the four auth fields and the Base64 ciphertext are returned, so the original
        // parameter values are not sent in the clear.
        Map<String, String> encodeMap=new HashMap<>();
        encodeMap.put("s_random",hMap.get("s_random"));
        encodeMap.put("s_appid",hMap.get("s_appid"));
        encodeMap.put("s_clienttime",hMap.get("s_clienttime"));
        encodeMap.put("s_hash",hMap.get("s_hash"));
        encodeMap.put("encdata",Base64.encodeToString(sm4Result, Base64.NO_WRAP));
        return encodeMap;
    }

    /**
     * 统一处理动态口令鉴权
     *
     * @param params 其它请求参数
     * @return 处理好的参数MAP，包含otptype，otpnum等参数。
     */
    private Map<String, String>handleOTPAuth(Map<String, String> params){
        // Adds otptype and otpnum only when absent, so a caller can supply its own values; the map
        // is changed in place.
        if(params==null)params=new HashMap<>(2);

        if(!params.containsKey("otptype")) params.put("otptype", "2");
        if(!params.containsKey("otpnum")) params.put("otpnum", Util.getAuthToken());

        return params;
    }

    /**
     * 对返回值解密
     *
     * @param response 返回值JSONObject，加密内容在data字段中；
     * 无加密内容或解析失败则返回原值。
     */
    public static JSONObject handleHMacDecodeAuth(JSONObject response){
        // optString returns an empty string when data is absent, so such responses pass through
        // unchanged.
        String encdata=response.optString("data");

        if(TextUtils.isEmpty(encdata)){
            return response;
        }
        SM3 sm3=new SM3();

        // Unlike request encryption, the key material here is SM3 over the secret alone, with no
        // s_random, so it is the same for every response.
        byte[] sm3Result=sm3.digest(IMSSdk.appSecretKey.getBytes());
        SM4 sm4=new SM4();

        byte[] decrypted=sm4.decryptCBC(Base64.decode(encdata, Base64.NO_WRAP),Arrays.copyOf(sm3Result,16),Arrays.copyOfRange(sm3Result,16,sm3Result.length));

        try {
            // On success, the decrypted JSON replaces the whole response, and other top-level
            // fields of the original are dropped. If the decrypted bytes are not valid JSON, the
            // original response is returned.
            return new JSONObject(new String(decrypted));
        } catch (JSONException e) {
            XLog.d("handleHMacDecodeAuth 失败："+e);
            return response;
        }
    }

    /**
     * 判断一个url是否不以urlSuffix中的任一后缀结尾
     *
     * @param url 待判定的url。
     *            true or false。
     */
    private boolean notContainUrl(String url) {
        // A plain endsWith test: "/api/mobile/register" is exempt, but "/mobile/register?x=1" is
        // not, because the query follows the suffix.
        boolean contain = false;
        for (String suffix : urlSuffix) {
            if (url.endsWith(suffix)) {
                contain = true;
                break;
            }
        }
        return !contain;
    }

    public abstract String getExactHost();

    public abstract String getSSLTrustCert();


    /**
     * 异步发Get请求
     *
     * @param urlSuffix 待请求URL。
     * @param params    请求参数。请根据不同的URL传入不同的参数。
     */
    public void httpGet(String urlSuffix, Map<String ,String>params, NetworkCallback<JSONObject> callback){
        // params must be non-null when appIndex is on and the URL is not exempt, since put is
        // called on it directly. appIndex is added before authentication, so it is covered by the
        // HMAC signature or the encrypted payload.
        if(IMSSdk.isAppIndex){
            if(notContainUrl(urlSuffix)){
                params.put("appIndex",IMSSdk.appIndex);
            }
        }

        XLog.d("开始请求接口 " + urlSuffix);

        // Logged before authentication, so the debug log shows the plaintext parameters.
        if(IMSSdk.enableDebugLog){XLog.d("请求参数 " + params);}
        if(notContainUrl(urlSuffix)){
            params = doAuthentication(params);
        }
        // Null means either params was null and stayed so, or an HMAC mode found the app id or
        // secret empty; in both cases nothing is sent.
        if(params==null){
            callback.onFailed("请求数据编码失败");
            return;
        }
        // The async path hands the callback to the subclass and does not call decodeFilter here.
        doHTTPGet(urlSuffix, params, callback);
    }

    /**
     * 异步Get请求。该方法交由子类去具体实现。
     */
    protected abstract void doHTTPGet(String urlSuffix, Map<String ,String> params, NetworkCallback<JSONObject> callback);

    /**
     * 同步Get请求
     *
     * @param urlSuffix 待请求URL。
     * @param params    请求参数。请根据不同的URL传入不同的参数。
     */
    public JSONObject httpGet(String urlSuffix, Map<String ,String> params) throws InterruptedException, ExecutionException {
        // Same preparation as the async httpGet, but failure is reported as a null return instead
        // of through a callback.
        if(IMSSdk.isAppIndex){
            if(notContainUrl(urlSuffix)){
                params.put("appIndex",IMSSdk.appIndex);
            }
        }

        XLog.d("开始请求接口 " + urlSuffix);

        if(IMSSdk.enableDebugLog){XLog.d("请求参数 " + params);}
        if(notContainUrl(urlSuffix)){
            params = doAuthentication(params);
        }
        if(params==null){
            return null;
        }
        // decodeFilter decrypts only when the API check type is 3, and passes a null result
        // through.
        return decodeFilter(doHTTPGet(urlSuffix, params));
    }

    /**
     * 同步Get请求。该方法交由子类去具体实现。
     */
    protected abstract JSONObject doHTTPGet(String urlSuffix, Map<String ,String> params) throws InterruptedException, ExecutionException;


    /**
     * 异步Post请求
     *
     * @param urlSuffix 待请求URL。
     * @param params    请求参数。请根据不同的URL传入不同的参数。
     */
    public void httpPost(String urlSuffix, Map<String ,String> params,NetworkCallback<JSONObject> callback){
        // Same steps as the async httpGet, ending in doHTTPPost.
        if(IMSSdk.isAppIndex){
            if(notContainUrl(urlSuffix)){
                params.put("appIndex",IMSSdk.appIndex);
            }
        }

        XLog.d("开始请求接口 " + urlSuffix);

        if(IMSSdk.enableDebugLog){XLog.d("请求参数 " + params);}
        if(notContainUrl(urlSuffix)){
            params = doAuthentication(params);
        }
        if(params==null){
            callback.onFailed("请求数据编码失败");
            return;
        }
        doHTTPPost(urlSuffix, params,callback);
    }

    /**
     * 异步Post请求。该方法交由子类去具体实现。
     */
    protected abstract void doHTTPPost(String urlSuffix, Map<String ,String> params, NetworkCallback<JSONObject> callback);

    /**
     * 同步Post请求
     *
     * @param urlSuffix 待请求URL。
     * @param params    请求参数。请根据不同的URL传入不同的参数。
     */
    public JSONObject httpPost(String urlSuffix, Map<String ,String> params){
        // Mirrors the synchronous httpGet: returns null when authentication yields null, otherwise
        // the subclass result run through decodeFilter.
        if(IMSSdk.isAppIndex){
            if(notContainUrl(urlSuffix)){
                params.put("appIndex",IMSSdk.appIndex);
            }
        }

        XLog.d("开始请求接口 " + urlSuffix);

        if(IMSSdk.enableDebugLog){XLog.d("请求参数 " + params);}
        if(notContainUrl(urlSuffix)){
            params = doAuthentication(params);
        }
        if(params==null){
            return null;
        }
        return decodeFilter(doHTTPPost(urlSuffix, params));
    }

    /**
     * 同步Post请求。该方法交由子类去具体实现。
     */
    protected abstract JSONObject doHTTPPost(String urlSuffix, Map<String ,String> params);
    /**
     * 文件下载
     *
     * @param url          下载链接
     * @param filePath     文件存储命名
     * @param saveDir      文件存储文件夹
     * @param callback     回调接口
     */
    public void download(String url, String filePath, File saveDir, NetworkDownloadCallback callback){
        // Downloads skip appIndex, authentication and decoding; the subclass receives the
        // arguments as given.
        doDownload(url, filePath, saveDir, callback);
    }

    /**
     * 文件下载。该方法交由子类去具体实现。
     */
    protected abstract void doDownload(String url, String filePath, File saveDir, NetworkDownloadCallback callback);


    /**
     * 同步文件下载
     *
     * @param url          下载链接
     * @param filePath     文件下载完成后在本地的存储路径，包括文件存储命名
     */
    public boolean download(String url, String filePath) throws InterruptedException, ExecutionException {
        // Synchronous form, likewise with no authentication.
        return doDownload(url, filePath);
    }

    /**
     * 文件下载。该方法交由子类去具体实现。
     */
    protected abstract boolean doDownload(String url, String filePath) throws InterruptedException, ExecutionException;


    /**
     * 文件上传
     *
     * @param url          文件接收链接
     * @param paramKey     文件key
     * @param srcFile      文件内容
     * @param params       其它请求参数
     * @param callback     回调接口
     */
    public void upload(String url, String paramKey, File srcFile, Map<String,String> params, NetworkUploadCallback callback){
        // Upload parameters are passed on without appIndex or authentication.
        doUpload(url, paramKey, srcFile,params, callback);
    }

    /**
     * 文件上传。该方法交由子类去具体实现。
     */
    protected abstract void doUpload(String url, String paramKey, File srcFile,Map<String,String> params, NetworkUploadCallback callback);


    /**
     * 按接口校验类型对请求参数进行鉴权
     *
     * @param params       请求参数
     */
    public Map<String, String> doAuthentication(Map<String, String> params) {

        // The check type is read from a new IMSAction on every call, so a change takes effect on
        // the next request. Any value other than 1, 2 or 3, such as 0, returns params as given,
        // even when it is null.
        int action = new IMSAction(IMSSdk.mContext).getAPICheckType();
        if(3 == action){
            return handleHMacEncodeAuth(params);//加密的HMAC,敏感数据HMAC
        }else if(2 == action){
            return handleHMacAuth(params);//只HMAC
        }else if(1 == action){
            return handleOTPAuth(params);//动态口令
        }

        return params;
    }

    /**
     * Base callback; its decodeFilter lets receivers decrypt a response, which happens only when
     * the API check type is 3.
     */
    @Keep
    public static abstract class NetworkCallback<T> {
        public abstract void onSucceed(@NonNull T result);

        public abstract void onFailed(@NonNull String errorMsg);

        //需要时重写
        public JSONObject decodeFilter(JSONObject response) {
            if(3 == new IMSAction(IMSSdk.mContext).getAPICheckType()){
                return NetworkInterface.handleHMacDecodeAuth(response);
            }
            return response;
        }
    }

    /**
     * Adds start and progress hooks, and delivers a File on success.
     */
    @Keep
    public static abstract class NetworkDownloadCallback extends NetworkCallback<File> {
        public abstract void onStart();

        public abstract void onProgress(int progress, int max);
    }

    /**
     * Null passes through as null; otherwise decryption applies only when the check type is 3.
     */
    public JSONObject decodeFilter(JSONObject response) {
        if(response!=null){
            if(3 == new IMSAction(IMSSdk.mContext).getAPICheckType()){
                return NetworkInterface.handleHMacDecodeAuth(response);
            }
            return response;
        }else {
            return null;
        }
    }

    /**
     * Adds start and progress hooks, and delivers a String on success.
     */
    @Keep
    public static abstract class NetworkUploadCallback extends NetworkCallback<String> {
        public abstract void onStart();

        public abstract void onProgress(int progress, int max);
    }

    /**
     * 把请求参数转化成：xx=xxx&aa=aaa的请求参数格式
     *
     * @param params 请求参数
     * @return 编码后的参数串
     */
    protected String encodeParametersForGet(Map<String, String> params) {
        // Entries come out in map iteration order with a trailing '&', and null or empty values
        // give "key=". Example: {a=1, b=""} becomes "a=1&b=&" or "b=&a=1&". The one-argument
        // URLEncoder.encode uses the platform default charset.
        StringBuilder seStringBuilder = new StringBuilder();
        String value;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            seStringBuilder.append(URLEncoder.encode(entry.getKey()));
            seStringBuilder.append('=');
            value=entry.getValue();
            if (!TextUtils.isEmpty(value)) {
                seStringBuilder.append(URLEncoder.encode(value));
            }

            seStringBuilder.append('&');
        }
        return seStringBuilder.toString();
    }

    /**
     * 把请求参数转化成：xx=xxx&aa=aaa的请求参数格式
     *
     * @param params 请求参数
     * @param paramsEncoding 编码方式
     * @return 编码后的参数字节
     */
    protected byte[] encodeParametersForPost(Map<String, String> params, String paramsEncoding) {
        // Same format as encodeParametersForGet, but keys, values and the final bytes all use
        // paramsEncoding. An unknown encoding name surfaces as an unchecked RuntimeException
        // wrapping the UnsupportedEncodingException.
        StringBuilder encodedParams = new StringBuilder();
        try {
            String value;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                value=entry.getValue();
                if (!TextUtils.isEmpty(value)) {
                    encodedParams.append(URLEncoder.encode(value, paramsEncoding));
                }
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("不支持的编码格式: " + paramsEncoding, uee);
        }
    }
}
