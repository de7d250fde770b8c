/*
 * Provides the SDK's static entry points. The initialization variants check the context and server
 * address, set up logging to logcat and to rotating files, and build or accept a network layer,
 * then run an online registration with the server through IMSAction. State lives in public static
 * fields (context, network interface, app id and secret, flags) that every method shares, so an
 * initialization call must come before the query methods that build an IMSAction from mContext.
 * Log records that fail to upload are appended to a backup file and resent on the next
 * initialization. A failed registration registers a connectivity receiver that repeats the online
 * step when a network returns, and a later success unregisters it.
 */
package cn.com.brivotia.mobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.mobile.android.log.JSONFormatter;
import cn.com.brivotia.mobile.android.log.MAuthHandler;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import cn.com.brivotia.mobile.android.xlog.LogConfiguration;
import cn.com.brivotia.mobile.android.xlog.XLog;
import cn.com.brivotia.mobile.android.xlog.flattener.ClassicFlattener;
import cn.com.brivotia.mobile.android.xlog.interceptor.BlacklistTagsFilterInterceptor;
import cn.com.brivotia.mobile.android.xlog.printer.AndroidPrinter;
import cn.com.brivotia.mobile.android.xlog.printer.Printer;
import cn.com.brivotia.mobile.android.xlog.printer.file.FilePrinter;
import cn.com.brivotia.mobile.android.xlog.printer.file.backup.FileSizeBackupStrategy;
import cn.com.brivotia.mobile.android.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import cn.com.brivotia.mobile.android.xlog.printer.file.naming.DateFileNameGenerator;
import cn.com.brivotia.mobile.android.xlog.printer.file.writer.SimpleWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <p>
 * SDK的对外接口
 * </p>
 *
 */

@Keep
public class IMSSdk {
    /**
     * First path segment of every server request, e.g. "/MAuthServer/mobile/register" or
     * "/MAuthServer/log/uploadLog"; being non-final, a change redirects all of them.
     */
    public static String APP_NAME = "MAuthServer";

    @Keep
    public static int errCode;
    @Keep
    public static String errMessage;

    /**
     * Set by each initialization path before anything else uses it; getLogFile, the upload thread,
     * the failure callback, the receiver retry and every query method dereference it, so none of
     * them works before initialization.
     */
    public static Context mContext;
    /**
     * Created lazily on the first failed registration and reused afterwards;
     * monitoringNetworkState records whether it is currently registered, so registering and
     * unregistering each happen only when the flag allows.
     */
    private static NetworkStateReceiver networkStateReceiver;
    private static boolean monitoringNetworkState;
    public static final String IMSSDK_LOG_NAME = "IMSSDK_LOG";
    /**
     * Kept in the internal cache dir (getCacheDir), not the log directory, and holds one failed
     * log record per line until the next initialization resends them.
     */
    public static final String BACKUP_LOG_FILE_NAME = "IMSSDK_LOG_REMAINING.txt";
    /**
     * This class never assigns it, yet the core initialization calls addHandler on it, so it must
     * be non-null by then.
     */
    public static Logger mLogger;

    /**
     * Assigned before uploadRemainingLogs starts its thread, because that thread posts each record
     * through this interface.
     */
    public static NetworkInterface networkInterface;

    public static int timeoutMillSeconds;
    public static String appIDentifier;
    public static String appSecretKey;
    /**
     * Set to true only by the initializationWithAppIndex variants and never reset here; it selects
     * the registerNew and testAppId endpoints.
     */
    public static boolean isAppIndex = false;
    public static boolean enableDebugLog = false;
    public static String appIndex = "";
    public static String appSep = "";
    public static boolean enableLogRequestTime;
    private static final String LOG_FILE_NAME = "infosec_log";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, the size at which FileSizeBackupStrategy backs up the
     * current log file.
     */
    private static final long LOG_MAX_SIZE = 100 * 1024 * 1024;
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, the last-modified age after which the clean
     * strategy removes log files.
     */
    private static final long LOG_MAX_TIME = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Replaced on every initXlog call, so it always refers to the file printer of the most recent
     * XLog setup.
     */
    public static Printer globalFilePrinter;
    public static boolean enablePhoneCopy = false;

    static {
        // The native libraries load when the class initializes, before any native method such as
        // getVersionNative can run; Security.insertProviderAt with a position past the end of the
        // provider list appends InfosecProvider last, so providers already installed keep
        // precedence.
        System.loadLibrary("sm9");
        System.loadLibrary("InfosecMSSL");
        Security.insertProviderAt(new InfosecProvider(), 99);
    }


    /**
     * SDK的初始化方法，使用默认网络实现
     *
     * @param context                  应用程序上下文
     * @param serverDNS                服务端的域名或IP地址
     * @param httpsTrustCertFileBase64 信任证书文件的Base64编码
     * @param appID                    应用的AppID
     * @param appSecret                应用的密钥
     * @param resultListener           回调接口，用于返回初始化结果
     */
    public static void initialization(Context context, String serverDNS, String httpsTrustCertFileBase64,
                                      String appID, String appSecret, Result.ResultListener resultListener) {
        // Bad input is reported through the listener with IE1013 rather than a return value, so
        // resultListener must be non-null even on this path.
        if (context == null) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        if (TextUtils.isEmpty(serverDNS)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // mContext must be set before initXlog(), because getLogPath() reads the external (or
        // internal) cache dir from it.
        mContext = context;
        initXlog();
        // The delegate sets mContext and calls initXlog again, so logging is configured twice on
        // this path.
        IMSDefaultNetworkImpl networkImpl = new IMSDefaultNetworkImpl(context, serverDNS, httpsTrustCertFileBase64);
        // httpPost returns its response directly, so this call blocks until the registration
        // requests finish and the listener runs on the calling thread.
        initialization(context, networkImpl, appID, appSecret, resultListener);
    }

    /**
     * SDK的初始化方法，使用默认网络实现
     *
     * @param context                  应用程序上下文
     * @param serverDNS                服务端的域名或IP地址
     * @param httpsTrustCertFileBase64 信任证书文件的Base64编码
     * @param appID                    应用的AppID
     * @param appSecret                应用的密钥
     */
    public static Result initialization(Context context, String serverDNS, String httpsTrustCertFileBase64, String appID, String appSecret) {
        if (context == null) {
            return (new Result("IE1013"));
        }
        if (TextUtils.isEmpty(serverDNS)) {
            return (new Result("IE1013"));
        }
        mContext = context;
        initXlog();
        IMSDefaultNetworkImpl networkImpl = new IMSDefaultNetworkImpl(context, serverDNS, httpsTrustCertFileBase64);
        return initialization(context, networkImpl, appID, appSecret);
    }

    /**
     * SDK的初始化方法，使用默认网络实现 使用多应用接口
     *
     * @param context                  应用程序上下文
     * @param serverDNS                服务端的域名或IP地址
     * @param httpsTrustCertFileBase64 信任证书文件的Base64编码
     * @param appID                    应用的AppID
     * @param appSecret                应用的密钥
     * @param resultListener           回调接口，用于返回初始化结果
     */
    public static void initializationWithAppIndex(Context context, String serverDNS, String httpsTrustCertFileBase64,
                                                  String appID, String appSecret, @NonNull Result.ResultListener resultListener) {
        if (context == null) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        if (TextUtils.isEmpty(serverDNS)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        mContext = context;
        initXlog();

        // The flag is set only after both checks pass, so rejected input leaves the endpoint
        // choice unchanged.
        isAppIndex = true;
        IMSDefaultNetworkImpl networkImpl = new IMSDefaultNetworkImpl(context, serverDNS, httpsTrustCertFileBase64);
        initialization(context, networkImpl, appID, appSecret, resultListener);

    }

    /**
     * SDK的初始化方法，使用自定义网络
     *
     * @param appID          应用ID
     * @param appSecret      密钥
     * @param resultListener 回调接口，用于返回初始化结果
     */
    public static void initializationWithAppIndex(Context context, @NonNull NetworkInterface networkInterface,
                                                  String appID, String appSecret, @NonNull Result.ResultListener resultListener) {
        // Only the context is checked here; the supplied network interface is passed on as given.
        if (context == null) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        mContext = context;
        isAppIndex = true;
        initXlog();

        initialization(context, networkInterface, appID, appSecret, resultListener);

    }

    /**
     * SDK的初始化方法，自定义网络
     *
     * @param context          应用程序上下文
     * @param networkInterface 网络请求对象
     * @param appID            应用的AppID
     * @param appSecret        应用的密钥
     * @param resultListener   回调接口，用于返回初始化结果
     */
    public static void initialization(Context context, NetworkInterface networkInterface, String appID, String appSecret, @NonNull Result.ResultListener resultListener) {
        // The order matters: credentials and native setup come first, the network interface is
        // stored before the upload thread that uses it starts, and the log handler is attached
        // before the registration that logs.
        if (context == null) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        mContext = context;
        initXlog();
        appIDentifier = appID;
        appSecretKey = appSecret;
        IMSAction imsAction = new IMSAction(context);
        // Native setup receives the same device identifier that deviceIdentifier() returns.
        imsAction.initNative(Util.getIdentifier(context));
        imsAction.initLogger();
        IMSSdk.networkInterface = networkInterface;
        MAuthHandler handler = new MAuthHandler();
        handler.setFormatter(new JSONFormatter());
        // Each call adds one more MAuthHandler, so calling initialization twice leaves two
        // handlers on mLogger.
        mLogger.addHandler(handler);
        // Starts a background thread and does not wait for it, so resent logs and the registration
        // requests can overlap.
        uploadRemainingLogs();
        Result result = initializationOnLine(context, imsAction);
        resultListener.handleResult(result);
    }

    /**
     * SDK的初始化方法，自定义网络
     *
     * @param context          应用程序上下文
     * @param networkInterface 网络请求对象
     * @param appID            应用的AppID
     * @param appSecret        应用的密钥
     */
    public static Result initialization(Context context, NetworkInterface networkInterface, String appID, String appSecret) {
        // Same sequence as the listener variant, but the Result is returned instead of passed to a
        // callback.
        if (context == null) {
            return (new Result("IE1013"));
        }
        mContext = context;
        initXlog();
        appIDentifier = appID;
        appSecretKey = appSecret;
        IMSAction imsAction = new IMSAction(context);
        imsAction.initNative(Util.getIdentifier(context));
        imsAction.initLogger();
        IMSSdk.networkInterface = networkInterface;
        MAuthHandler handler = new MAuthHandler();
        handler.setFormatter(new JSONFormatter());
        mLogger.addHandler(handler);
        uploadRemainingLogs();
        return initializationOnLine(context, imsAction);
    }

    /**
     * Log records tagged "infosec" go to logcat and to date-named files under getLogPath();
     * records carrying the three blacklisted tags are dropped, files are backed up at LOG_MAX_SIZE
     * and cleaned after LOG_MAX_TIME. Each call re-initializes XLog with fresh printers.
     */
    private static void initXlog() {
        LogConfiguration config = new LogConfiguration.Builder().tag("infosec")
                .addInterceptor(new BlacklistTagsFilterInterceptor("blacklist1", "blacklist2", "blacklist3")).build();
        AndroidPrinter androidPrinter = new AndroidPrinter(true);
        FilePrinter filePrinter = new FilePrinter.Builder(getLogPath())
                .fileNameGenerator(new DateFileNameGenerator())
                .backupStrategy(new FileSizeBackupStrategy(LOG_MAX_SIZE))
                .cleanStrategy(new FileLastModifiedCleanStrategy(LOG_MAX_TIME))
                .flattener(new ClassicFlattener())
                .writer(new SimpleWriter() {
                    @Override
                    public void onNewFileCreated(File file) {
                        // Every new log file begins with a header of device model, Android version
                        // and version(); version() calls native code, which works here because the
                        // static block has already loaded the libraries.
                        super.onNewFileCreated(file);
                        String header =
                                "\n>>>>>>>>>>>>>>>> File Header >>>>>>>>>>>>>>>>\n" +
                                "Device Manufacturer: " + Build.MANUFACTURER + "\n" +
                                "Device Model       : " + Build.MODEL + "\n" +
                                "Android Version    : " + Build.VERSION.RELEASE + "\n" +
                                "Android SDK        : " + Build.VERSION.SDK_INT + "\n" +
                                "SDK VersionName    : " + IMSSdk.version() + "\n" +
                                "<<<<<<<<<<<<<<<< File Header <<<<<<<<<<<<<<<<" +
                                "\n\n";
                        appendLog(header);
                    }
                })
                .build();
        XLog.init(config, new Printer[]{androidPrinter, filePrinter});
        IMSSdk.globalFilePrinter = filePrinter;
    }

    @Keep
    private static File getLogFile() {
        // The internal cache dir stands in when external storage is unavailable.
        File root = IMSSdk.mContext.getExternalCacheDir();
        // The choice is made on every call, so the log directory moves between external and
        // internal cache if external storage availability changes.
        return root != null ? root : IMSSdk.mContext.getCacheDir();
    }

    @Keep
    public static String getLogPath() {
        // Resolves to an infosec_log directory under the cache dir chosen by getLogFile; deleteLog
        // builds the same path.
        File logDir = new File(getLogFile().getPath(), LOG_FILE_NAME);
        return logDir.getPath();
    }

    @Keep
    public static boolean deleteLog() {
        // Returns false when the directory does not exist, otherwise whatever Util.deleteFolder
        // reports.
        File logDir = new File(getLogFile().getPath(), LOG_FILE_NAME);
        if (logDir.exists()) {
            return Util.deleteFolder(logDir);
        } else {
            return false;
        }
    }

    /**
     * All pending lines are read into memory, the file is deleted, and then each line is resent; a
     * record that fails again is appended by transferLogRecord's failure handler to a new backup
     * file and waits for the next initialization.
     */
    private static void uploadRemainingLogs() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    List<String> lines = new ArrayList<>();
                    File file = new File(mContext.getCacheDir(), BACKUP_LOG_FILE_NAME);
                    if (!file.exists()) {
                        return;
                    }
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line = "";
                    // Reading goes on to the end of the file; empty lines are skipped.
                    while ((line = br.readLine()) != null) {
                        if (!TextUtils.isEmpty(line)) lines.add(line);
                    }
                    br.close();
                    // Deleting before the sends matters: a later delete could remove records that
                    // onFailed had already appended again.
                    file.delete();
                    for (String string : lines) {
                        transferLogRecord(string);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Posts one record as the "data" parameter; needs networkInterface to be set, which
     * initialization does before any upload starts.
     */
    public static void transferLogRecord(final String record) {
        Map<String, String> param = new HashMap<>();
        param.put("data", record);
        networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/log/uploadLog", param, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject callbackData) {
                // A successful response only passes through the callback's decodeFilter; nothing
                // else uses its content here.
                super.decodeFilter(callbackData);
            }

            @Override
            public void onFailed(@NonNull String errorMessage) {
                try {
                    File file = new File(mContext.getCacheDir(), BACKUP_LOG_FILE_NAME);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    try (FileWriter writer = new FileWriter(file, true)) {
                        writer.write(record);
                        // The CRLF terminator keeps one record per line, which readLine in
                        // uploadRemainingLogs splits on when resending.
                        writer.write("\r\n");
                        writer.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Static synchronized, so a receiver retry thread and an initialization call cannot run
     * registration at the same time. Example: with isAppIndex false, a "000000" result and
     * getAPICheckType() returning 2, the SDK posts to /MAuthServer/mobile/register, then to
     * /MAuthServer/config/verifyAppId, and returns commonFinal's result.
     */
    private static synchronized Result initializationOnLine(@NonNull Context context, IMSAction imsAction) {
        try {
            //发起SDK初始化请求，向服务端获取初始化信息
            Map<String, String> param = imsAction.initOnLineBegin();
            JSONObject responseData = IMSSdk.networkInterface
                    .httpPost("/" + IMSSdk.APP_NAME + (isAppIndex ? "/mobile/registerNew" : "/mobile/register"), param);
            //服务端返回结果为空，设置接口类型为不验证
            if (null == responseData) {
                // A null response ends here with IE1015, before any receiver is registered, so
                // this failure starts no retry on reconnect.
                imsAction.clearAPICheckType();
                XLog.d("SDK初始化失败");
                return new Result("IE1015", "初始化失败，responseData == null");
            }

            //对服务端返回的结果进行处理、结果验签商密
            Result result = imsAction.initOnLineFinal(responseData);

            //初始化失败时清除接口验证类型，并监听网络变化以便重新初始化
            if (!TextUtils.equals("000000", result.getResultID())) {
                imsAction.clearAPICheckType();
                // The same receiver instance is kept, so the later unregister call refers to the
                // object that was registered.
                if(null == networkStateReceiver){
                    networkStateReceiver = new NetworkStateReceiver();
                }
                if (!monitoringNetworkState) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    context.getApplicationContext().registerReceiver(networkStateReceiver, filter);
                    // Registered once, on the application context that unregisters it below; a
                    // later failure does not register it again.
                    IMSSdk.monitoringNetworkState = true;
                }
            }

            //服务端返回的结果，来验证app的合法性
            switch (imsAction.getAPICheckType()) {
                // Verification runs whenever getAPICheckType() returns 2 or 3, whatever the
                // registration result was, and its result replaces the registration result; case 3
                // falls into default, which only breaks.
                case 2:
                case 3: {
                    //构造请求包
                    if(isAppIndex){
                        Map<String, String> param2 = imsAction.testAppIdBegin();
                        //发起请求，向服务端验证app
                        responseData = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/config/testAppId", param2);
                    }else {
                        Map<String, String> param2 = imsAction.verifyAppIdBegin();
                        //发起请求，向服务端验证app
                        responseData = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/config/verifyAppId", param2);
                    }

                    //对服务端返回的结果进行处理、结果验签商密
                    result = imsAction.commonFinal(responseData);
                }
                default:
                    break;
            }

            // Once initialization succeeds, the receiver of an earlier failure is not needed.
            if (monitoringNetworkState && TextUtils.equals("000000", result.getResultID())) {
                // Guarded by the flag, so unregisterReceiver is only called on a receiver this
                // class registered and has not yet removed.
                context.getApplicationContext().unregisterReceiver(networkStateReceiver);
                monitoringNetworkState = false;
            }
            // When verification ran, this logs the verification response rather than the
            // registration response.
            XLog.d("SDK初始化结果：" + responseData);
            return result;
        } catch (Exception e) {
            // An exception raised before the result check leaves no receiver registered, so such a
            // failure is not retried when the network returns.
            XLog.d("SDK初始化失败：" + e);
            return new Result("IE1015", e);
        }

    }

    /**
     * Acts only on CONNECTIVITY_ACTION broadcasts that arrive while an active network exists; each
     * such broadcast starts a new retry thread, and the synchronized initializationOnLine runs
     * those retries one at a time until a success unregisters the receiver.
     */
    private final static class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION, intent.getAction())){
                return;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(null == connectivityManager){
                return;
            }

            // getActiveNetwork is available from API 23; older devices use getActiveNetworkInfo,
            // and both return null when no network is active.
            if(Build.VERSION.SDK_INT >= 23){
                if(null == connectivityManager.getActiveNetwork()){
                    return;
                }
            } else if (null == connectivityManager.getActiveNetworkInfo()){
                return;
            }
            XLog.d("网络恢复，重新初始化");
            // The retry uses the stored mContext and a new IMSAction, and its Result is discarded.
            // It runs off the main thread, where onReceive is called, as its requests block.
            new Thread() {
                @Override
                public void run() {
                    initializationOnLine(IMSSdk.mContext, new IMSAction(IMSSdk.mContext));
                }
            }.start();
        }
    }

    /**
     * Returns the same identifier that initialization passes to initNative; it needs mContext set.
     */
    public static String deviceIdentifier() {
        return Util.getIdentifier(mContext);
    }

    public static String version() {
        // The native half resolves against the libraries loaded in the static block; the combined
        // string also goes into every log file header.
        return BuildConfig.VERSION_NAME_CODE + ":" + getVersionNative();
    }

    @Keep
    public static native String getVersionNative();

    /**
     * 设置通信超时时间
     * @param timeoutMillSeconds 超时时间，单位：毫秒
     */
    @Keep
    public static void setNetworkTimeout(int timeoutMillSeconds) {
        // Stored as given, in milliseconds, with no range check; before this call the value is 0.
        IMSSdk.timeoutMillSeconds = timeoutMillSeconds;
    }

    @Keep
    public static native boolean initializationNative(Context context, String device);

    /**
     * Like enableDebugLog and enablePhoneCopy, this only stores a static flag that nothing in this
     * class reads.
     */
    public static void enableLogRequestTime(boolean isLogRequestTime) {
        IMSSdk.enableLogRequestTime = isLogRequestTime;
    }

    public static void enableDebugLog(boolean enableDebugLog) {
        IMSSdk.enableDebugLog = enableDebugLog;
    }

    public static void enablePhoneCopy(boolean enable) {
        IMSSdk.enablePhoneCopy = enable;
    }

    @Keep
    public static native void enableOutputNative(boolean enable);

    /**
     * Each query method builds a fresh IMSAction from mContext and returns its answer directly, so
     * nothing is cached in IMSSdk between calls and all of them need an earlier initialization.
     */
    public static boolean isCollaborative() {
        return new IMSAction(mContext).isCollaborative();
    }

    public static int genP10Model() {
        return new IMSAction(mContext).genP10Model();
    }

    public static boolean isCertAvailable() {
        return new IMSAction(mContext).isCertAvailable();
    }

    public static boolean isTokenAvailable() {
        return new IMSAction(mContext).isTokenAvailable();
    }

    public static boolean isPDFAvailable() {
        return new IMSAction(mContext).isPDFAvailable();
    }

    public static boolean isSignAvailable() {
        return new IMSAction(mContext).isSignAvailable();
    }

    public static boolean isAppForceUpdate() {
        return new IMSAction(mContext).isAppForceUpdate();
    }

    public static int getQRLoginPriority() {
        return new IMSAction(mContext).getQRLoginPriority();
    }

    public static boolean isInfosecCollaborative() {
        return new IMSAction(mContext).isInfosecCollaborative();
    }

    public static boolean isServerPDFMode() {
        return new IMSAction(mContext).isServerPDFMode();
    }

    public static boolean isPairedCert() {
        return new IMSAction(mContext).isPairedCert();
    }

    public static int getSealerImageSize() {
        return new IMSAction(mContext).getSealerImageSize();
    }

    /**
     * The value is passed through unchanged; the millisecond unit comes from the name alone, as
     * nothing here converts it.
     */
    public static int getQRCodeExpireMillSeconds() {
        return new IMSAction(mContext).getQRCodeExpireMillSeconds();
    }

    public static int getSignCodeExpireMillSeconds() {
        return new IMSAction(mContext).getSignCodeExpireMillSeconds();
    }

    public static int getOTPLength() {
        return new IMSAction(mContext).getOTPLength();
    }

    public static boolean clientRegistEnable() {
        return new IMSAction(mContext).clientRegistEnable();
    }

    public static int getSignAndTokenMode() {
        return new IMSAction(mContext).getSignAndTokenMode();
    }

}
