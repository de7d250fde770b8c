/*
 * Runs the PDF seal workflows by pairing each local step in IMSPDFAction with a POST to the
 * application's server. Most operations call a Begin method to build a request map, post it, and
 * hand the JSON reply to the matching Final method. A null map from any Begin step ends the
 * operation with the action's latest result, and success from a prior step is recognised by the
 * result ID "000000". Public operations come in pairs: one blocks on the network and returns a
 * Result, the other reports through a ResultListener. Seal registration and update first sign the
 * formatted seal through SignManager, and PDF signing first verifies the PIN through a fresh
 * CertManager before the digest and signing chain.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSPDFAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
        * PDF签章管理器
        */
@Keep
public class PDFManager {
    /**
     * One instance serves every operation of this manager. It builds the request maps, reads the
     * server replies, supplies the collaborative and server-mode flags, and is the source of the
     * failure Result whenever a Begin step returns null.
     */
    private IMSPDFAction imsPDFAction;
    /**
     * Signs the formatted seal text before registration or update. On success its result carries
     * the signature in the result description.
     */
    private SignManager signManager;

    /**
     * Both helpers are built from the given Context, while PDF signing builds its CertManager from
     * IMSSdk.mContext on each call instead.
     */
    public PDFManager(Context context) {
        imsPDFAction = new IMSPDFAction(context);
        signManager = new SignManager(context);
    }

    /**
     * Uploads a signed seal. uploadSealerBegin packs the plain seal, its signature, the algorithm
     * value (callers pass the seal type here) and the company into a request. The request is
     * posted to the update path when isUpdate is true and to the register path otherwise, and
     * uploadSealerFinal turns the reply into the Result. Any exception from these steps or the
     * blocking post becomes an IE1015 result.
     */
    private Result doSealerUpload(@NonNull String userName, String sealerPlain, String sealerSign, int algorithm, String companyName, boolean isUpdate) {
        try {
            Map data = imsPDFAction.uploadSealerBegin(userName, sealerPlain, sealerSign, algorithm, companyName);
            if (null == data) {
                return imsPDFAction.getLatestResult();
            }

            JSONObject callbackData = IMSSdk.networkInterface
                    .httpPost('/' + IMSSdk.APP_NAME + (isUpdate ? "/stamper/cert/update" : "/stamper/cert/register"), data);
            return imsPDFAction.uploadSealerFinal(callbackData);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * First signing stage: digestBegin builds the request from the random, file hash, index, seal
     * position and reason. The reply is not finalised here; it goes with the PIN to doSignPDF,
     * which reads the same two mode flags again. Both stages therefore post to matching endpoints
     * only while those flags stay unchanged between the two reads.
     */
    private Result doPDFDigest(@NonNull String userName, @NonNull String PIN, int signAlg,
                               @NonNull String random, @NonNull String base64Value, int certIndex, @NonNull Rect sealerPos, @NonNull String reason) {
        try {
            Map data = imsPDFAction.digestBegin(userName, random, signAlg, base64Value, certIndex, sealerPos, reason);
            if (null == data) {
                return imsPDFAction.getLatestResult();
            }

            // Only collaborative server mode uses initPdfData; every other combination, including
            // collaborative client mode, uses getPdfData.
            String api = (imsPDFAction.isCollaborative() && imsPDFAction.isServerPDFMode()) ? "/pdf/initPdfData" : "/pdf/getPdfData";

            JSONObject callbackData = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + api, data);
            return doSignPDF(userName, PIN, random, callbackData);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Second stage, chosen by the same two flags. Collaborative server mode signs through
     * signServerBegin and getXTPdfUrl. Collaborative client mode first sends collaborateSignPre to
     * getSignedValNew and continues in doPDFcollaborateSign. Non-collaborative mode signs through
     * signBegin and getPdfUrl. Every branch ends in signFinal, and any null map ends the chain
     * early with the latest result.
     */
    private Result doSignPDF(@NonNull String userName, @NonNull String PIN, @NonNull String random, @NonNull JSONObject callbackData) {
        try {
            if (imsPDFAction.isCollaborative()) {
                if (imsPDFAction.isServerPDFMode()) { // 协同，服务端签章模式
                    Map data = imsPDFAction.signServerBegin(userName, PIN, random, callbackData);
                    if (null == data) {
                        return imsPDFAction.getLatestResult();
                    }

                    JSONObject httpResult = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/pdf/getXTPdfUrl", data);
                    return imsPDFAction.signFinal(httpResult);
                } else { // 协同，客户端签章模式
                    // This branch does not finish here: the reply of this extra round trip becomes
                    // the input for collaborateSignBegin.
                    Map data = imsPDFAction.collaborateSignPre(userName, callbackData);
                    if (null == data) {
                        return imsPDFAction.getLatestResult();
                    }

                    JSONObject httpResult = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getSignedValNew", data);
                    return doPDFcollaborateSign(userName, PIN, random, httpResult);
                }
            } else { // 非协同
                Map data = imsPDFAction.signBegin(userName, PIN, random, callbackData);
                if (null == data) {
                    return imsPDFAction.getLatestResult();
                }

                JSONObject httpResult = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/pdf/getPdfUrl", data);
                return imsPDFAction.signFinal(httpResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Third stage, used only in collaborative client mode. collaborateSignBegin combines the PIN,
     * the random and the getSignedValNew reply, and the request goes to the same getPdfUrl
     * endpoint as the non-collaborative path. Exceptions are caught here as well, so doSignPDF
     * receives a returned IE1015 result rather than a thrown exception.
     */
    private Result doPDFcollaborateSign(@NonNull String userName, @NonNull String PIN, @NonNull String random, @NonNull JSONObject callbackData) {
        try {
            Map data = imsPDFAction.collaborateSignBegin(userName, PIN, random, callbackData);
            if (null == data) {
                return imsPDFAction.getLatestResult();
            }

            JSONObject httpResult = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/pdf/getPdfUrl", data);
            return imsPDFAction.signFinal(httpResult);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 解析PDF二维码
     *
     * @param qrData 二维码解析后的数据
     * @return random
     */
    public String randomFromQR(String qrData) {
        // Purely local: no request is posted, unlike the file-based lookups below.
        return imsPDFAction.randomFromQR(qrData);
    }

    /**
     * 上传本地PDF文件获取二维码解析后本地文件对应的随机数
     *
     * @param userName       当前登陆用户
     * @param pdfFile        pdf文件对象
     * @param resultListener 结果监听器
     */
    public void randomFromFile(@NonNull String userName, @NonNull File pdfFile, @NonNull final Result.ResultListener resultListener) {
        // No try block wraps this Begin call, so an exception it throws reaches the caller rather
        // than the listener. A null map is reported synchronously through the listener, and no
        // request is posted.
        Map map = imsPDFAction.randomFromFileBegin(userName, pdfFile);
        if (null == map) {
            resultListener.handleResult(imsPDFAction.getLatestResult());
            return;
        }

        IMSSdk.networkInterface.httpPost(
                '/' + IMSSdk.APP_NAME + "/stamper/qrcode/image/get/base64",
                map, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        // The listener path passes the reply through the callback's decodeFilter
                        // before randomFromFileFinal, whereas the blocking overload hands the raw
                        // reply straight to the same Final method.
                        JSONObject decodedData = super.decodeFilter(callbackData);
                        resultListener.handleResult(imsPDFAction.randomFromFileFinal(decodedData));
                    }

                    @Override
                    public void onFailed(@NonNull String message) {
                        // A transport failure becomes IE1031 carrying the callback message, and is
                        // logged to both loggers only after the listener has run.
                        Result result = new Result("IE1031", message);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:" + message);
                        XLog.d("上传本地文件失败:" + message);
                    }
                });
    }

    /**
     * 上传本地PDF文件获取二维码解析后本地文件对应的随机数
     *
     * @param userName 当前登陆用户
     * @param pdfFile  pdf文件对象
     * @return 结果对象
     */
    public Result randomFromFile(@NonNull String userName, @NonNull File pdfFile) {
        try {
            Map map = imsPDFAction.randomFromFileBegin(userName, pdfFile);
            if (null == map) {
                return imsPDFAction.getLatestResult();
            }

            // Any exception from building the request, posting or reading the reply is returned as
            // IE1015 rather than thrown.
            JSONObject callbackData = IMSSdk.networkInterface.httpPost('/' + IMSSdk.APP_NAME + "/stamper/qrcode/image/get/base64",
                    map);
            return imsPDFAction.randomFromFileFinal(callbackData);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 注册电子印章
     *
     * @param userName       当前登陆用户
     * @param pin            证书PIN
     * @param sealerFile     电子印章图片文件
     * @param sealerType     电子印章类别
     * @param companyName    签章企业名称
     * @param resultListener 结果监听器
     */
    public void registeSealer(@NonNull String userName, @NonNull String pin, @NonNull File sealerFile,
                              int sealerType, @NonNull String companyName, @NonNull final Result.ResultListener resultListener) {
        // The seal file is turned into a string; a null or empty string means formatting failed,
        // and the action's latest result is reported instead. This registration path passes false,
        // while updateSealer passes true.
        final String sealerPlain = imsPDFAction.formatSealer(sealerFile, false);
        if (TextUtils.isEmpty(sealerPlain)) {
            resultListener.handleResult(imsPDFAction.getLatestResult());
            return;
        }

        // The seal text is encoded with the platform default charset and signed with 0 as the
        // fourth argument. Only result ID "000000" counts as success, in which case the signature
        // from the result description goes on to a register upload.
        signManager.sign(userName, pin, sealerPlain.getBytes(), 0, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String rawSign = result.getResultDesc();
                    // doSealerUpload posts synchronously, so it runs on whatever thread
                    // signManager uses to deliver this callback.
                    resultListener.handleResult(doSealerUpload(userName, sealerPlain, rawSign, sealerType, companyName, false));
                } else {
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "签章注册失败:" + result.toString());
                }
            }
        });
    }

    /**
     * 注册电子印章
     *
     * @param userName    当前登陆用户
     * @param pin         证书PIN
     * @param sealerFile  电子印章图片文件
     * @param sealerType  电子印章类别
     * @param companyName 签章企业名称
     * @return 结果对象
     */
    public Result registeSealer(@NonNull String userName, @NonNull String pin, @NonNull File sealerFile, int sealerType, @NonNull String companyName) {
        String sealerPlain = imsPDFAction.formatSealer(sealerFile, false);
        if (TextUtils.isEmpty(sealerPlain)) {
            return imsPDFAction.getLatestResult();
        }

        // Same sequence as the listener overload, but each step blocks. A failed signature is
        // logged and returned unchanged, and no upload is attempted.
        Result signResult = signManager.sign(userName, pin, sealerPlain.getBytes(), 0);
        if (TextUtils.equals("000000", signResult.getResultID())) {
            String rawSign = signResult.getResultDesc();
            return doSealerUpload(userName, sealerPlain, rawSign, sealerType, companyName, false);
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "签章注册失败:" + signResult.toString());
            return signResult;
        }
    }

    /**
     * 更新电子印章
     *
     * @param userName       当前登陆用户
     * @param pin            证书PIN
     * @param sealerFile     电子印章图片文件
     * @param sealerType     电子印章类别
     * @param companyName    签章企业名称
     * @param resultListener 结果监听器
     */
    public void updateSealer(@NonNull String userName, @NonNull String pin, @NonNull File sealerFile,
                             int sealerType, @NonNull String companyName, @NonNull final Result.ResultListener resultListener) {
        // Passing true here is the only formatting difference from registration; the later upload
        // goes to the update path because isUpdate is true.
        final String sealerPlain = imsPDFAction.formatSealer(sealerFile, true);
        if (TextUtils.isEmpty(sealerPlain)) {
            resultListener.handleResult(imsPDFAction.getLatestResult());
            return;
        }

        signManager.sign(userName, pin, sealerPlain.getBytes(), 0, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String rawSign = result.getResultDesc();
                    resultListener.handleResult(doSealerUpload(userName, sealerPlain, rawSign, sealerType, companyName, true));
                } else {
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "签章更新失败:" + result.toString());
                }
            }
        });
    }

    /**
     * 更新电子印章
     *
     * @param userName    当前登陆用户
     * @param pin         证书PIN
     * @param sealerFile  电子印章图片文件
     * @param sealerType  电子印章类别
     * @param companyName 签章企业名称
     * @return 结果对象
     */
    public Result updateSealer(@NonNull String userName, @NonNull String pin, @NonNull File sealerFile, int sealerType, @NonNull String companyName) {
        String sealerPlain = imsPDFAction.formatSealer(sealerFile, true);
        if (TextUtils.isEmpty(sealerPlain)) {
            return imsPDFAction.getLatestResult();
        }

        Result signResult = signManager.sign(userName, pin, sealerPlain.getBytes(), 0);
        if (TextUtils.equals("000000", signResult.getResultID())) {
            String rawSign = signResult.getResultDesc();
            return doSealerUpload(userName, sealerPlain, rawSign, sealerType, companyName, true);
        } else {
            // Unlike the other three seal methods, this failure branch returns the signing result
            // without logging it.
            return signResult;
        }
    }

    /**
     * 下载已注册签章
     *
     * @param userName       当前登陆用户
     * @param sealerType     电子印章类别
     * @param resultListener 结果监听器
     */
    public void downloadSealer(@NonNull String userName, int sealerType, @NonNull final Result.ResultListener resultListener) {
        // registedSealerURLBegin puts the user and seal type into the request map; a null map is
        // reported through the listener, and nothing is posted.
        Map map = imsPDFAction.registedSealerURLBegin(userName, sealerType);
        if (null == map) {
            resultListener.handleResult(imsPDFAction.getLatestResult());
            return;
        }

        IMSSdk.networkInterface.httpPost(
                '/' + IMSSdk.APP_NAME + "/stamper/stamper/get",
                map, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject decodedData = super.decodeFilter(callbackData);
                        resultListener.handleResult(imsPDFAction.registedSealerURLFinal(decodedData));
                    }

                    @Override
                    public void onFailed(@NonNull String message) {
                        // IE1033 marks a transport failure of the seal download, whereas
                        // exceptions in the blocking overload still map to IE1015.
                        Result result = new Result("IE1033", message);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "签章下载失败:" + message);
                    }
                });
    }

    /**
     * 下载已注册签章
     *
     * @param userName   当前登陆用户
     * @param sealerType 电子印章类别
     * @return 结果对象
     */
    public Result downloadSealer(@NonNull String userName, int sealerType) {
        try {
            Map map = imsPDFAction.registedSealerURLBegin(userName, sealerType);
            if (null == map) {
                return imsPDFAction.getLatestResult();
            }

            JSONObject callbackData = IMSSdk.networkInterface.httpPost('/' + IMSSdk.APP_NAME + "/stamper/stamper/get", map);
            return imsPDFAction.registedSealerURLFinal(callbackData);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 收取PDF
     *
     * @param userName       当前登陆用户
     * @param random         PDF对应的随机数
     * @param resultListener 结果监听器
     */
    public void downloadPDF(@NonNull String userName, @NonNull String random, @NonNull final Result.ResultListener resultListener) {
        // fileURLBegin builds the request from the user and the PDF's random; the reply's decoded
        // form goes to fileURLFinal.
        Map map = imsPDFAction.fileURLBegin(userName, random);
        if (null == map) {
            resultListener.handleResult(imsPDFAction.getLatestResult());
            return;
        }

        IMSSdk.networkInterface.httpPost(
                '/' + IMSSdk.APP_NAME + "/stamper/sign/pdf/plain/download",
                map, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject decodedData = super.decodeFilter(callbackData);
                        resultListener.handleResult(imsPDFAction.fileURLFinal(decodedData));
                    }

                    @Override
                    public void onFailed(@NonNull String message) {
                        // IE1034 distinguishes a PDF download transport failure from the seal
                        // download's IE1033.
                        Result result = new Result("IE1034", message);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "PDF下载失败:" + message);
                    }
                });
    }

    /**
     * 收取PDF
     *
     * @param userName 当前登陆用户
     * @param random   PDF对应的随机数
     * @return 结果对象
     */
    public Result downloadPDF(@NonNull String userName, @NonNull String random) {
        try {
            Map map = imsPDFAction.fileURLBegin(userName, random);
            if (null == map) {
                return imsPDFAction.getLatestResult();
            }

            JSONObject callbackData = IMSSdk.networkInterface.httpPost(
                    '/' + IMSSdk.APP_NAME + "/stamper/sign/pdf/plain/download",
                    map);
            return imsPDFAction.fileURLFinal(callbackData);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * PDF签章
     *
     * @param userName       当前登陆用户
     * @param pin            证书PIN
     * @param sealerType     电子印章类别
     * @param random         PDF随机数
     * @param fileHash       PDF文件hash值
     * @param page           签章页码
     * @param posInfo        签章位置
     * @param reason         签章原因
     * @param resultListener 结果监听器
     */
    public void signPDF(@NonNull final String userName, @NonNull final String pin, final int sealerType,
                        @NonNull final String random, @NonNull final String fileHash,
                        final int page, @NonNull final Rect posInfo, @NonNull final String reason,
                        @NonNull final Result.ResultListener resultListener) {
        // A new CertManager is built on each call from the SDK-wide IMSSdk.mContext. The PIN must
        // verify with "000000" before any PDF data is sent.
        CertManager certManager = new CertManager(IMSSdk.mContext);
        certManager.verifyPIN(userName, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // sealerType travels on as signAlg and page as certIndex. The whole blocking
                    // digest-and-sign chain then runs inside this PIN callback.
                    resultListener.handleResult(doPDFDigest(userName, pin, sealerType, random, fileHash, page, posInfo, reason));
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * PDF签名
     *
     * @param userName 当前登陆用户
     * @param pin      证书PIN
     * @param sealer   电子印章类别
     * @param random   PDF随机数
     * @param hash     PDF文件hash值
     * @param page     签名页码
     * @param location 签名位置Rect
     * @param reason   签名原因
     * @return 结果对象
     */
    public Result signPDF(@NonNull String userName, @NonNull String pin, int sealer,
                          @NonNull String random, @NonNull String hash, int page, @NonNull Rect location, @NonNull String reason) {
        CertManager certManager = new CertManager(IMSSdk.mContext);
        // Blocking PIN check: a failed verification result is returned as it is, and no request is
        // posted.
        Result verifyResult = certManager.verifyPIN(userName, pin);
        if (TextUtils.equals("000000", verifyResult.getResultID())) {
            return doPDFDigest(userName, pin, sealer, random, hash, page, location, reason);
        } else {
            return verifyResult;
        }
    }

    /**
     * PDF验签
     *
     * @param userName       当前登陆用户
     * @param file           本地待验签PDF文件
     * @param resultListener 结果监听器对象
     */
    public void verifyPDFFile(String userName, File file, final Result.ResultListener resultListener) {
        // verifyPDFBegin builds the request from the user and the local file; a null map is
        // reported through the listener without posting.
        Map map = imsPDFAction.verifyPDFBegin(userName, file);
        if (null == map) {
            resultListener.handleResult(imsPDFAction.getLatestResult());
            return;
        }

        IMSSdk.networkInterface.httpPost(
                '/' + IMSSdk.APP_NAME + "/sign/pdfSignedVerifyContent",
                map, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject callbackData) {
                        JSONObject decodedData = super.decodeFilter(callbackData);
                        resultListener.handleResult(imsPDFAction.verifyPDFFinal(decodedData));
                    }

                    @Override
                    public void onFailed(@NonNull String message) {
                        // IE1035 marks a transport failure of verification, kept apart from the
                        // download codes IE1033 and IE1034.
                        Result result = new Result("IE1035", message);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "PDF验签失败:" + message);
                    }
                });
    }

    /**
     * PDF验签
     *
     * @param userName 当前登陆用户
     * @param file     本地待验签PDF文件
     * @return 结果对象
     */
    public Result verifyPDFFile(String userName, File file) {
        try {
            Map map = imsPDFAction.verifyPDFBegin(userName, file);
            if (null == map) {
                return imsPDFAction.getLatestResult();
            }

            JSONObject callbackData = IMSSdk.networkInterface.httpPost(
                    '/' + IMSSdk.APP_NAME + "/sign/pdfSignedVerifyContent",
                    map);
            // The raw reply goes to verifyPDFFinal here, while the listener overload decodes it
            // with decodeFilter first.
            return imsPDFAction.verifyPDFFinal(callbackData);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }
}
