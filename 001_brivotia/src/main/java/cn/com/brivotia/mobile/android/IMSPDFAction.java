/*
 * Builds request bodies and interprets server replies for a server-backed PDF signing flow. Each
 * *Begin method checks its inputs and the user's stored certificate, then returns a map of POST
 * fields; on any failure it stores a Result via setLatestResult and returns null, so callers must
 * check for null and read the latest result. Each *Final method turns a JSON reply into a Result,
 * passing on the Result from checkResponseData unchanged unless its ID is 000000. The server's
 * random value and fileHash flow from the upload or URL steps into digestBegin, whose reply feeds
 * one of the sign methods, whose reply goes to signFinal. collaborateSignPre must run before
 * collaborateSignBegin, because the two share the HOMO_KEY_LABEL and COLLABORATE_SESSION cache
 * entries.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see IMSCertAction
 */
public class IMSPDFAction extends IMSAction {

    /**
     * Used to check that a user's certificate exists and to read its encoded form and numbered
     * fields before building request bodies.
     */
    private IMSCertAction imsCertAction;
    /**
     * Signs the server-supplied data locally in signBegin, choosing plain signing or SM3 hash
     * signing.
     */
    private IMSSignAction imsSignAction;
    /**
     * Native bridge used for server-assisted signing in signServerBegin and for homomorphic key
     * handling and the two collaborative signing rounds.
     */
    private Jointer jointer;

    /**
     * Each instance creates its own certificate, signing and native helpers from the given
     * context; none is shared between instances.
     */
    public IMSPDFAction(Context context) {
        super(context);
        imsCertAction = new IMSCertAction(context);
        imsSignAction = new IMSSignAction(context);

        jointer = new Jointer();
    }

    /**
     * 解析二维码获取数字摘要
     *
     * @param qrcode 二维码
     * @return 解析出的字符串
     */
    public String randomFromQR(String qrcode) {

        // A null or empty code is rejected with IE1013 before any splitting.
        if (TextUtils.isEmpty(qrcode)) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:参数不合法", qrcode);
            XLog.d("解析二维码数据失败:参数不合法" + qrcode);
            setLatestResult(new Result("IE1013"));
            return null;
        }
        String[] splitQRString;
        // The pipe is escaped because String.split takes a regex. Trailing empty fields are
        // dropped by split, so "a|b|" yields two parts and is rejected, while "a|b|c" yields
        // three.
        if ((splitQRString = qrcode.split("\\|")).length < 3) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:二维码不合法", qrcode);
            XLog.d("解析二维码数据失败:二维码不合法" + qrcode);
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // Returns the second field; for "a|b|c" the result is "b". Fields beyond the third are
        // ignored.
        return splitQRString[1];
    }

    /**
     * POST PDF文件获取数字摘要
     *
     * @param userName 用户编码
     * @param pdfFile  PDF文件
     * @return <table>
     * <tr>
     * <th>KEY</th>
     * <th>VALUE</th>
     * </tr>
     * <tr>
     * <td>username</td>
     * <td>用户编码</td>
     * </tr>
     * <tr>
     * <td>businesscode</td>
     * <td>infosec</td>
     * </tr>
     * <tr>
     * <td>filename</td>
     * <td>文件名称</td>
     * </tr>
     * <tr>
     * <td>file</td>
     * <td>PDF文件Base64值</td>
     * </tr>
     * </table>
     */
    public Map<String, String> randomFromFileBegin(@NonNull String userName, @NonNull File pdfFile) {

        // The name must be non-empty and the file must already exist; both failures share IE1013.
        if (TextUtils.isEmpty(userName) || !pdfFile.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:参数不合法", new String[]{userName, pdfFile.getPath()});
            XLog.d("上传本地文件失败:参数不合法" + Arrays.toString(new String[]{userName, pdfFile.getPath()}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The path is URL-encoded, and the "+" that URLEncoder writes for spaces is turned into
        // %20, before the extension is taken. If encoding throws, extension stays null and the
        // MIME check below rejects the file.
        String extension = null;
        try {
            extension = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(pdfFile.getPath(), "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The PDF test looks only at the extension's MIME type, not at the file's bytes, so a file
        // is accepted by its name alone.
        if (!TextUtils.equals("application/pdf", MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:非PDF文件", new String[]{userName, pdfFile.getPath()});
            XLog.d("上传本地文件失败:非PDF文件" + Arrays.toString(new String[]{userName, pdfFile.getPath()}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        String encodedPDF;
        FileInputStream fis;
        try {
            fis = new FileInputStream(pdfFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Copies the file in 1024-byte chunks until read reports end of stream; the whole file
            // is held in memory before encoding.
            while ((n = fis.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            fis.close();
            // NO_WRAP keeps the Base64 text on a single line so it can travel as one form field.
            encodedPDF = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:IO读写异常", e);
            XLog.d("上传本地文件失败:IO读写异常" + e);
            setLatestResult(new Result("IE1015", e));
            return null;
        }

        // The limit comes from global preferences in units of 1024 Base64 characters, not raw
        // bytes, and defaults to 0, which rejects every file until the key is set. With a stored
        // value of 500 the cap is 512000 characters, about 384000 raw bytes, since Base64 turns
        // every 3 bytes into 4 characters.
        long maxSize = getGlobalSP().getLong("FILE_UPLOAD_PDF_SIZE", 0);
        if (TextUtils.isEmpty(encodedPDF) || (maxSize * 1024) < encodedPDF.length()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:PDF文件过大", encodedPDF);
            XLog.d("上传本地文件失败:PDF文件过大" + encodedPDF);
            setLatestResult(new Result("IE1052"));
            return null;
        }

        // Field names and the fixed businesscode value must match what the server expects; the
        // file travels inline as Base64.
        Map<String, String> body = new HashMap<>();
        body.put("username", userName);
        body.put("businesscode", "infosec");
        body.put("filename", pdfFile.getName());
        body.put("file", encodedPDF);
        return body;
    }

    /**
     * POST PDF文件获取数字摘要回调
     *
     * @param responseData 数据
     * @return {@link Result}
     */
    public Result randomFromFileFinal(JSONObject responseData) {

        try {
            // checkResponseData decides success; any Result other than 000000 is returned to the
            // caller unchanged.
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // getString throws when "random" is missing, which lands in the catch and yields
            // IE1008 carrying the raw response text.
            String random = responseData.getString("random");
            XLog.d("上传本地文件成功");
            // The Result ID is the server's resultcode and its data is the random value that the
            // URL and digest steps need.
            return new Result(responseData.getString("resultcode"), random);
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:JSON异常", e);
            XLog.d("上传本地文件失败:JSON异常" + e);
            return new Result("IE1008", responseData.toString());
        }
    }

    /**
     * POST 数字摘要获取PDF文件URL
     *
     * @param userName 用户名
     * @param random   数字摘要
     * @return <table>
     * <tr>
     * <th>KEY</th>
     * <th>VALUE</th>
     * </tr>
     * <tr>
     * <td>username</td>
     * <td>用户名</td>
     * </tr>
     * <tr>
     * <td>companyid</td>
     * <td>用户编码</td>
     * </tr>
     * <tr>
     * <td>random</td>
     * <td>数字摘要</td>
     * </tr>
     * <tr>
     * <td>business</td>
     * <td>固定值infosec</td>
     * </tr>
     * </table>
     */
    public Map<String, String> fileURLBegin(@NonNull String userName, @NonNull String random) {

        // Both the user name and the random value from an earlier step are required.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(random)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取URL失败:参数不合法", new String[]{userName, random});
            XLog.d("获取URL失败:参数不合法" + Arrays.toString(new String[]{userName, random}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> body = new HashMap<>();
        body.put("username", userName);
        // companyid is filled with the user name as well; the server receives the same value under
        // two keys.
        body.put("companyid", userName);
        body.put("random", random);
        body.put("business", "infosec");
        return body;
    }

    /**
     * POST 数字摘要获取PDF文件URL回调
     *
     * @param responseData 数据
     * @return {@link Result}
     */
    public Result fileURLFinal(JSONObject responseData) {

        try {
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            // pdfurl and fileHash are mandatory and throw into the IE1008 path if absent.
            String pdfUrl = responseData.getString("pdfurl");
            JSONObject data = new JSONObject();
            // The full address is the current host plus the fixed MAuthServer segment plus the
            // relative path, so host "H" and pdfurl "a.pdf" give "H/MAuthServer/a.pdf".
            data.put("url", IMSSdk.networkInterface.getExactHost().concat("/MAuthServer/").concat(pdfUrl));
            data.put("fileHash", responseData.getString("fileHash"));
            // random is copied only when the server sent it, so callers must treat it as optional
            // in the returned JSON.
            if (responseData.has("random")) {
                data.put("random", responseData.optString("random"));
            }
            XLog.d("获取URL成功");
            // The Result data is a JSON string holding url, fileHash and sometimes random, not a
            // JSON object.
            return new Result(responseData.getString("resultcode"), data.toString());
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取URL失败:JSON异常", e);
            XLog.d("获取URL失败:JSON异常" + e);
            return new Result("IE1008", responseData.toString());
        }
    }

    /**
     * Reads a seal image into a single-line Base64 string subject to a size limit, returning null
     * after storing an error Result. isUpdate only selects the code for a missing file, IE1064
     * when true and IE1032 otherwise; read failures always give IE1032.
     */
    public String formatSealer(@NonNull File sealer, boolean isUpdate) {

        if (sealer == null || !sealer.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片不存在", "");
            XLog.d("上传本地文件失败:签章图片不存在");
            if (isUpdate) {
                setLatestResult(new Result("IE1064"));
            } else {
                setLatestResult(new Result("IE1032"));
            }
            return null;
        }
        String encodedImage;
        FileInputStream fisImage;
        ByteArrayOutputStream baosImage;
        try {
            fisImage = new FileInputStream(sealer);
            baosImage = new ByteArrayOutputStream();
            byte[] bufImage = new byte[2048];
            int nImage;
            // Copies the image in 2048-byte chunks until read reports end of stream.
            while ((nImage = fisImage.read(bufImage)) > 0) {
                baosImage.write(bufImage, 0, nImage);
            }
            fisImage.close();
            encodedImage = Base64.encodeToString(baosImage.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片解析失败", e);
            XLog.d("上传本地文件失败:签章图片解析失败" + e);
            setLatestResult(new Result("IE1032"));
            return null;
        }
        // NETSEAL_IMAGE_SIZE is counted in units of 1024 Base64 characters and defaults to 0, so
        // every image is rejected until the preference is set; the product is computed in int
        // arithmetic.
        if (getGlobalSP().getInt("NETSEAL_IMAGE_SIZE", 0) * 1024 < encodedImage.length()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片过大", encodedImage);
            XLog.d("上传本地文件失败:签章图片过大" + encodedImage);
            setLatestResult(new Result("IE1051"));
            return null;
        }
        return encodedImage;
    }

    /**
     * POST 上传签章图片
     *
     * @param userName    用户名
     * @param sealerPlain 签章图片明文
     * @param sealerSign  签章图片签名
     * @param sealerType  签章图片类型
     * @param companyName 公司名
     * @return <table>
     * <tr>
     * <th>KEY</th>
     * <th>VALUE</th>
     * </tr>
     * <tr>
     * <td>username</td>
     * <td>用户名</td>
     * </tr>
     * <tr>
     * <td>companyname</td>
     * <td>公司名</td>
     * </tr>
     * <tr>
     * <td>cert</td>
     * <td>签章证书</td>
     * </tr>
     * <tr>
     * <td>picdata</td>
     * <td>签章图片</td>
     * </tr>
     * <tr>
     * <td>stampertype</td>
     * <td>签章类型</td>
     * </tr>
     * <tr>
     * <td>picsignature</td>
     * <td>签章图片签名</td>
     * </tr>
     * <tr>
     * <td>imei</td>
     * <td>用户IMEI值</td>
     * </tr>
     * </table>
     */
    public Map<String, String> uploadSealerBegin(
            @NonNull String userName,
            @NonNull String sealerPlain,
            @NonNull String sealerSign,
            int sealerType,
            @NonNull String companyName) {

        // sealerType must lie in 0 to 4; companyName may be empty and is then left out of the
        // body.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(sealerPlain)
                || TextUtils.isEmpty(sealerSign) || (sealerType < 0 || sealerType > 4)) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传签章失败:参数不合法", new String[]{userName, sealerPlain, sealerSign, String.valueOf(sealerType)});
            XLog.d("上传签章失败:参数不合法" + Arrays.toString(new String[]{userName, sealerPlain, sealerSign, String.valueOf(sealerType)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // A certificate must already be stored for this user, since its encoded form is sent with
        // the seal.
        if (!imsCertAction.certExist(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传签章失败:证书不存在", new String[]{userName, sealerPlain, sealerSign, String.valueOf(sealerType)});
            XLog.d("上传签章失败:证书不存在" + Arrays.toString(new String[]{userName, sealerPlain, sealerSign, String.valueOf(sealerType)}));
            setLatestResult(new Result("IE1005"));
            return null;
        }
        String cert = imsCertAction.getCertString(userName);

        Map<String, String> body = new HashMap<>();
        body.put("username", userName);
        if (!TextUtils.isEmpty(companyName)) {
            body.put("companyname", companyName);
        }
        body.put("cert", cert);
        body.put("picdata", sealerPlain);
        // Type 0 omits stampertype entirely; types 1 to 4 are sent with a "00" prefix, so 3
        // becomes "003".
        if (sealerType != 0) {
            body.put("stampertype", "00".concat(String.valueOf(sealerType)));
        }
        body.put("picsignature", sealerSign);
        // The device identifier from Util is sent with the seal upload.
        body.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return body;
    }

    /**
     * POST 上传签章图片回调
     *
     * @param responseData 数据
     * @return {@link Result}
     */
    public Result uploadSealerFinal(JSONObject responseData) {
        // Success and failure handling is delegated to commonFinal in the base class.
        return commonFinal(responseData);
    }

    /**
     * POST 获取签章图片URL
     *
     * @param userName   用户名
     * @param sealerType 签章类型
     * @return <table>
     * <tr>
     * <th>KEY</th>
     * <th>VALUE</th>
     * </tr>
     * <tr>
     * <td>username</td>
     * <td>用户名</td>
     * </tr>
     * <tr>
     * <td>identification</td>
     * <td>用户证书字段</td>
     * </tr>
     * <tr>
     * <td>stampertype</td>
     * <td>签章类型</td>
     * </tr>
     * </table>
     */
    public Map<String, String> registedSealerURLBegin(@NonNull String userName, int sealerType) {

        // Uses the same 0 to 4 seal type range as the upload method; the user name must be
        // non-empty.
        if (TextUtils.isEmpty(userName) || (sealerType < 0 || sealerType > 4)) {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:参数不合法", userName);
            XLog.d("下载签章失败:参数不合法" + Arrays.toString(new String[]{userName, String.valueOf(sealerType)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The body needs a value read from the user's certificate, so a missing certificate stops
        // the request with IE1005.
        if (!imsCertAction.certExist(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:证书不存在", userName);
            XLog.d("下载签章失败:证书不存在" + userName);
            setLatestResult(new Result("IE1005"));
            return null;
        }

        // Reads field index 0 of the user's certificate, as IMSCertAction numbers its fields, and
        // sends it as identification.
        String identification = imsCertAction.getCertField(userName, 0);

        Map<String, String> body = new HashMap<>();
        body.put("username", userName);
        body.put("identification", identification);
        // Same encoding as the upload: 0 omits the key, 1 to 4 become "001" to "004".
        if (sealerType != 0) {
            body.put("stampertype", "00".concat(String.valueOf(sealerType)));
        }
        return body;
    }

    /**
     * POST 获取签章图片URL回调
     *
     * @param responseData 数据
     * @return {@link Result} 成功包含签章图片URL
     */
    public Result registedSealerURLFinal(JSONObject responseData) {

        try {
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            XLog.d("下载签章成功");
            // A missing stamperImg throws into the IE1008 path; on success the image value is the
            // Result data.
            return new Result(responseData.getString("resultcode"), responseData.getString("stamperImg"));
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:JSON异常", e);
            XLog.d("下载签章失败:JSON异常" + e);
            return new Result("IE1008", responseData.toString());
        }
    }

    /**
     * POST 获取PDF摘要
     *
     * @param userName    用户名
     * @param random      数字摘要
     * @param stamperType 签章类型
     * @param fileHash    文件HASH值
     * @param page        页码
     * @param position    签章位置
     * @param signReason  签名原因
     * @return <table>
     * <tr>
     * <th>KEY</th>
     * <th>VALUE</th>
     * </tr>
     * <tr>
     * <td>pos</td>
     * <td>图片坐标</td>
     * </tr>
     * <tr>
     * <td>page</td>
     * <td>页码</td>
     * </tr>
     * <tr>
     * <td>cert</td>
     * <td>用户证书</td>
     * </tr>
     * <tr>
     * <td>digestalg</td>
     * <td>摘要算法(非RSA证书使用SM3)</td>
     * </tr>
     * <tr>
     * <td>fileHash</td>
     * <td>文件HASH值</td>
     * </tr>
     * <tr>
     * <td>reason</td>
     * <td>签名原因</td>
     * </tr>
     * <tr>
     * <td>imei</td>
     * <td>用户IMEI值</td>
     * </tr>
     * <tr>
     * <td>username</td>
     * <td>用户名</td>
     * </tr>
     * <tr>
     * <td>companyid</td>
     * <td>用户编码</td>
     * </tr>
     * </table>
     */
    public Map<String, String> digestBegin(
            @NonNull String userName,
            @NonNull String random,
            int stamperType,
            @NonNull String fileHash,
            int page,
            Rect position,
            @NonNull String signReason) {

        // Besides non-empty strings and a seal type of 0 to 4, the page must be at least 1 and the
        // rectangle must have top greater than bottom and right greater than left. For example
        // left 100, bottom 200, right 300, top 400 passes, while the same box with top and bottom
        // swapped is rejected.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(random)
                || TextUtils.isEmpty(fileHash) || TextUtils.isEmpty(signReason)
                || (stamperType < 0 || stamperType > 4) || page <= 0
                || null == position || position.top - position.bottom <= 0
                || position.right - position.left <= 0) {

            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:参数不合法", new String[]{userName, random, String.valueOf(page), signReason});
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (!imsCertAction.certExist(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:证书不存在", new String[]{userName, random, String.valueOf(page), signReason});
            setLatestResult(new Result("IE1005"));
            return null;
        }
        // The certificate is loaded as an X509Certificate to read its signature algorithm and DER
        // encoding.
        InfosecCert infosecCert = new InfosecCert();
        X509Certificate cert = infosecCert.getCert(userName);

        String digestalg;
        // A signature algorithm ending in RSA keeps the part before "with", so "SHA256withRSA"
        // gives "SHA256". Any other name, or an empty one, sends "SM3".
        if ((!TextUtils.isEmpty(digestalg = cert.getSigAlgName())) && (digestalg.endsWith("RSA") || digestalg.endsWith("rsa"))) {
            digestalg = digestalg.split("with")[0];
        } else {
            digestalg = "SM3";
        }

        // If encoding fails, IE1013 is stored and sCert stays null, so the empty check below
        // returns null.
        String sCert = null;
        try {
            sCert = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
        } catch (CertificateEncodingException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:无法解析证书", cert.getSubjectDN());
            setLatestResult(new Result("IE1013"));
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(sCert)) {
            return null;
        }

        Map<String, String> body = new HashMap<>();
        body.put("digestalg", digestalg);
        body.put("random", random);
        body.put("cert", sCert);
        body.put("fileHash", fileHash);
        body.put("reason", signReason);
        // The position is sent as left@bottom@right@top, so the example rectangle above becomes
        // "100@200@300@400".
        body.put("pos", String.valueOf(position.left)
                .concat("@").concat(String.valueOf(position.bottom))
                .concat("@").concat(String.valueOf(position.right))
                .concat("@").concat(String.valueOf(position.top)));
        body.put("username", userName);
        body.put("imei", Util.getIdentifier(IMSSdk.mContext));
        body.put("page", String.valueOf(page));
        body.put("companyid", userName);
        // Seal type 0 omits stampertype, as in the other seal requests.
        if (stamperType != 0) {
            body.put("stampertype", "00".concat(String.valueOf(stamperType)));
        }

        return body;
    }

    /**
     * POST 数字签名
     *
     * @param userName     用户名
     * @param pin          口令
     * @param random       数字摘要
     * @param responseData 服务器返回数据
     * @return 请求参数
     */
    public Map<String, String> signBegin(
            @NonNull String userName,
            @NonNull String pin,
            @NonNull String random,
            JSONObject responseData) {

        // A JSONException from reading "data" stores IE1008 and returns null.
        try {
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pin)
                    || TextUtils.isEmpty(random)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", responseData);
                setLatestResult(new Result("IE1013"));
                return null;
            }
            // responseData is the server reply to the digest request; a failed reply is stored as
            // the latest result and no signature is made.
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) {
                setLatestResult(result);
                return null;
            }

            InfosecCert infosecCert = new InfosecCert();
            X509Certificate cert = infosecCert.getCert(userName);

            // signalg is the public key's algorithm name, such as "RSA", not the digest name sent
            // earlier.
            String signalg = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(signalg)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                setLatestResult(new Result("IE1047"));
                return null;
            }

            Map<String, String> body = new HashMap<>();
            body.put("signalg", signalg);
            body.put("random", random);
            body.put("username", userName);
            body.put("imei", Util.getIdentifier(IMSSdk.mContext));

            String signature;
            // The server's data is Base64 and is decoded to raw bytes before signing.
            String data = responseData.getString("data");
            String sigAlgName = imsCertAction.getCertField(userName, 8);
            // Certificate field 8 decides the path: without SM3 in either case the bytes are
            // signed directly, otherwise they are signed as a hash with SM3.
            if (!sigAlgName.contains("SM3") && !sigAlgName.contains("sm3")) {
                signature = imsSignAction.sign(userName, pin, Base64.decode(data, Base64.NO_WRAP), 0);
            } else {
                signature = imsSignAction.signHash(userName, pin, Base64.decode(data, Base64.NO_WRAP), 0, "SM3");
            }
            // An empty signature from either signing path gives IE1007 and no body.
            if (TextUtils.isEmpty(signature)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:签名失败", result.getResultID());
                setLatestResult(new Result("IE1007"));
                return null;
            }

            body.put("data", signature);
            return body;
        } catch (JSONException e) {
            e.printStackTrace();
            setLatestResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * POST 数字签名
     *
     * @param userName     用户名
     * @param pin          口令
     * @param random       数字摘要
     * @param responseData 服务器返回数据
     * @return 请求参数
     */
    public Map<String, String> signServerBegin(
            @NonNull String userName,
            @NonNull String pin,
            @NonNull String random,
            JSONObject responseData) {

        // Validation and reply checking match signBegin; only the signing step differs.
        try {
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pin)
                    || TextUtils.isEmpty(random)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", responseData);
                setLatestResult(new Result("IE1013"));
                return null;
            }
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) {
                setLatestResult(result);
                return null;
            }

            InfosecCert infosecCert = new InfosecCert();
            X509Certificate cert = infosecCert.getCert(userName);

            String signalg = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(signalg)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                setLatestResult(new Result("IE1047"));
                return null;
            }

            Map<String, String> body = new HashMap<>();
            body.put("signalg", signalg);
            body.put("random", random);
            body.put("username", userName);
            body.put("imei", Util.getIdentifier(IMSSdk.mContext));

            String signature;

            String data = responseData.getString("data");
            // Debug logging of the user name and server data happens only when the SDK's debug
            // flag is on.
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.doSignForServerNative"
                        + Arrays.toString(new String[]{userName, data}));
            }
            // Unlike signBegin, the Base64 data is handed to the native signer without decoding,
            // and the second argument is null.
            signature = jointer.doSignForServerNative(userName, null, pin, data);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.doSignForServerNative, signData = " + signature);
            }
            // An empty signature from the native call gives IE1007.
            if (TextUtils.isEmpty(signature)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:签名失败", result.getResultID());
                setLatestResult(new Result("IE1007"));
                return null;
            }

            body.put("data", signature);
            return body;
        } catch (JSONException e) {
            e.printStackTrace();
            setLatestResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * POST 协同签名服务器
     *
     * @param userName     用户名
     * @param responseData 服务器返回数据
     * @return 请求参数
     */
    public Map<String, String> collaborateSignPre(
            @NonNull String userName,
            JSONObject responseData) {

        // Unlike the other sign methods this one checks no user name or PIN; it only requires a
        // successful prior reply.
        try {
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) {
                setLatestResult(result);
                return null;
            }

            InfosecCert infosecCert = new InfosecCert();
            X509Certificate cert = infosecCert.getCert(userName);

            // The certificate's key algorithm is checked here although it is not placed in this
            // body; an empty name stops the request with IE1047.
            String signalg = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(signalg)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                setLatestResult(new Result("IE1047"));
                return null;
            }

            Map<String, String> body = new HashMap<>();
            String data = responseData.getString("data");

            // A homomorphic key is created, with argument 1024, only when isInfosecCollaborative
            // is true; otherwise the handle stays 0.
            long homoKey = 0L;
            if (isInfosecCollaborative()) {
                homoKey = jointer.createHomoKeyNative(1024);
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.createHomoKeyNative" + homoKey);
                }
            }
            // The handle is cached even when it is 0, because collaborateSignBegin reads it back
            // and unboxes it, so this method must run first in the same session.
            writeCacheData("HOMO_KEY_LABEL", homoKey);

            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signHashInitNative" + Arrays.toString(new String[]{String.valueOf(homoKey), data}));

            }
            // The native call returns two arrays: index 0 is the session state kept on the device
            // and index 1 is the init data sent to the server.
            byte[][] initAndSessionData = jointer.signHashInitNative(homoKey, Base64.decode(data, Base64.NO_WRAP));
            byte[] session = initAndSessionData[0];
            byte[] signInitData = initAndSessionData[1];
            if (IMSSdk.enableDebugLog) {
                if (session != null && session.length > 0) {
                    XLog.d("jointer.signPlainInitNative, session = " + Base64.encodeToString(session, Base64.NO_WRAP));
                }
                if (signInitData != null && signInitData.length > 0) {
                    XLog.d("jointer.signPlainInitNative, signInitData = " + Base64.encodeToString(signInitData, Base64.NO_WRAP));
                }
            }
            // The session is cached, not sent, and is needed by signFinalNative in the second
            // round.
            writeCacheData("COLLABORATE_SESSION", session);

            body.put("username", userName);
            body.put("initdata", Base64.encodeToString(signInitData, Base64.NO_WRAP));
            // num is a one-time code built from a per-user seed label ending in
            // COLLABORATIVE_OTP_SEED and the current Unix time in seconds, with the further
            // arguments 6 and 60.
            body.put("num", new InfosecOTP().getOTP(userName.concat("_").concat("COLLABORATIVE_OTP_SEED"),
                    userName, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60));
            body.put("imei", Util.getIdentifier(IMSSdk.mContext));
            return body;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON解析失败", responseData);
            setLatestResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * POST 协同签名
     *
     * @param userName     用户名
     * @param pin          口令
     * @param random       数字摘要
     * @param responseData 服务器返回数据
     * @return 请求参数
     */
    public Map<String, String> collaborateSignBegin(
            @NonNull String userName,
            @NonNull String pin,
            @NonNull String random,
            JSONObject responseData) {

        try {
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pin)
                    || TextUtils.isEmpty(random)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", responseData);
                setLatestResult(new Result("IE1013"));
                return null;
            }
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) {
                setLatestResult(result);
                return null;
            }

            // Both cache entries come from collaborateSignPre; without that earlier call the
            // handle cast and unboxing have nothing valid to read.
            long homoKey = (Long) readCacheData("HOMO_KEY_LABEL");
            byte[] session = (byte[]) readCacheData("COLLABORATE_SESSION");
            String data = responseData.getString("data");

            // The session is logged only when it is non-empty and debug logging is on.
            if (null != session && session.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.signFinalNative"
                            + Arrays.toString(new String[]{userName, null, String.valueOf(homoKey),
                            Base64.encodeToString(session, Base64.NO_WRAP), data}));

                }
            }

            // Combines the cached session and homomorphic handle with the server's second-round
            // data and the PIN to produce the final signature.
            String finalSign = jointer.signFinalNative(userName, null, homoKey, pin, session, data, true);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative finalSign = " + finalSign);
            }
            // The homomorphic key is freed right after the final native call, before the result is
            // checked, so it is released on both success and failure; a 0 handle is never freed.
            if (isInfosecCollaborative()) {
                if (0L != homoKey) {
                    jointer.deleteHomoKeyNative(homoKey);
                }
            }
            // An empty combined signature gives IE1048.
            if (TextUtils.isEmpty(finalSign)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:合成签名失败",
                        new String[]{userName, String.valueOf(homoKey), String.valueOf(session), random});
                setLatestResult(new Result("IE1048"));
                return null;
            }
            //证书算法
            InfosecCert infosecCert = new InfosecCert();
            X509Certificate cert = infosecCert.getCert(userName);

            //签名算法
            String signalg = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(signalg)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                setLatestResult(new Result("IE1047"));
                return null;
            }

            // The final body uses the same keys as the other sign methods, so signFinal handles
            // replies from all three paths.
            Map<String, String> body = new HashMap<>();
            body.put("signalg", signalg);
            body.put("random", random);
            body.put("username", userName);
            body.put("imei", Util.getIdentifier(IMSSdk.mContext));
            body.put("data", finalSign);
            return body;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON解析失败", responseData);
            setLatestResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * POST PDF签章回调
     *
     * @param responseData 服务器返回数据
     * @return {@link Result} 成功时返回包含URL的JSON
     */
    public Result signFinal(JSONObject responseData) {

        try {
            Result result = checkResponseData(responseData);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            // Here the host is joined directly to the returned url, with no MAuthServer segment as
            // in fileURLFinal.
            String url = responseData.getString("url");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", IMSSdk.networkInterface.getExactHost().concat(url));
            // fileHash and random are both required here; either missing leads to IE1008.
            jsonObject.put("fileHash", responseData.getString("fileHash"));
            jsonObject.put("random", responseData.getString("random"));
            // The Result data is a JSON string with url, fileHash and random for the signed file.
            return new Result(responseData.getString("resultcode"), jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON异常", e);
            return new Result("IE1008", responseData.toString());
        }
    }

    /**
     * POST 验证PDF签章
     *
     * @param userName 用户名
     * @param pdfFile  PDF文件
     * @return <table>
     * <tr>
     * <th>KEY</th>
     * <th>VALUE</th>
     * </tr>
     * <tr>
     * <td>signedpdfinhex</td>
     * <td>签名后的PDF文件</td>
     * </tr>
     * <tr>
     * <td>filelength</td>
     * <td>文件大小</td>
     * </tr>
     * </table>
     */
    public Map<String, String> verifyPDFBegin(String userName, File pdfFile) {

        // Requires a non-empty user name and an existing file, though the user name is not sent in
        // the body.
        if (TextUtils.isEmpty(userName) || !pdfFile.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:参数不合法", new String[]{userName, pdfFile.getPath()});
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // Takes the extension from the Uri-encoded file name only, not the full path as
        // randomFromFileBegin does; the test is still by extension.
        if (!TextUtils.equals("application/pdf", MimeTypeMap.getSingleton().getMimeTypeFromExtension
                (MimeTypeMap.getFileExtensionFromUrl(Uri.encode(pdfFile.getName()))))) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:非PDF文件", new String[]{userName, pdfFile.getPath()});
            setLatestResult(new Result("IE1013"));
            return null;
        }

        String encodedPDF;
        FileInputStream fis;
        try {
            fis = new FileInputStream(pdfFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads the file in 1024-byte chunks into memory before Base64 encoding.
            while ((n = fis.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            fis.close();
            encodedPDF = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:IO读写异常", e);
            setLatestResult(new Result("IE1015", e));
            return null;
        }

        // The same FILE_UPLOAD_PDF_SIZE limit and zero default as the upload step apply, measured
        // in Base64 characters.
        long maxSize = getGlobalSP().getLong("FILE_UPLOAD_PDF_SIZE", 0);
        if (TextUtils.isEmpty(encodedPDF) || (maxSize * 1024) < encodedPDF.length()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:PDF文件过大", encodedPDF);
            setLatestResult(new Result("IE1052"));
            return null;
        }

        Map<String, String> body = new HashMap<>();
        body.put("signedpdfinhex", encodedPDF);
        // filelength is the length of the Base64 text, not the raw file size: a 3000-byte file
        // gives 4000.
        body.put("filelength", String.valueOf(encodedPDF.length()));
        return body;
    }

    /**
     * POST 验证PDF签章回调
     *
     * @param responseData 服务器返回数据
     * @return {@link Result}
     */
    public Result verifyPDFFinal(
            JSONObject responseData) {
        // Reply handling is delegated to commonFinal in the base class.
        return commonFinal(responseData);
    }
}
