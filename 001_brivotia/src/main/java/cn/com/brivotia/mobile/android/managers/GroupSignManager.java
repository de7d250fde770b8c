/*
 * Drives a client-side group-signature workflow: each public operation checks its input in a
 * ...Begin method, posts the resulting map to a /group/ endpoint of the server, and hands the
 * reply to a ...Final method that checks the result code and parses Base64-wrapped JSON payloads.
 * Group parameters, public and opening keys, the member certificate, generated member secrets and
 * a salted PIN hash are kept in a SharedPreferences file named after the group id, and later steps
 * read them back from there. groupSignature runs locally through the SM9 native calls and needs
 * that stored data, so createGroup or getGroupInfo must store the group parameters first, and
 * publishMember must then finish before signing works. Byte-array fields serve as shared buffers
 * for these calls, and latestResult carries a validation error out of a Begin method that returns
 * null.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.algorithm.SM9;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps mutable buffers, the native handle slot, the last server nonce and
 * latestResult in fields, so every call on the same instance reads and overwrites the same state.
 */
public class GroupSignManager {

    /**
     * Used for every SharedPreferences access; each group id names its own private preferences
     * file, so data for different groups never shares keys.
     */
    Context context;
    /**
     * Written by the Begin methods just before they return null, so a public method can pass the
     * error on after a null map. It is never cleared, so it is only meaningful right after such a
     * null return.
     */
    private Result latestResult;

    /**
     * The context is kept as given; all later storage and retrieval go through it.
     */
    public GroupSignManager(Context context) {
        this.context = context;
    }

    /**
     * Accepts an identifier of 1 to 64 characters. For example, a 65-character value, null or ""
     * sets latestResult to IE1013 and returns null. A valid value gives a map with the single key
     * groupIdentify.
     */
    private Map<String, String> createGroupBegin(String groupIdentify) {
        if (TextUtils.isEmpty(groupIdentify) || groupIdentify.length() > 64) {

            IMSSdk.mLogger.log(Level.SEVERE, "createGroup 失败:参数不合法", new String[]{groupIdentify});
            XLog.d("createGroup 失败:参数不合法" + Arrays.toString(new String[]{groupIdentify}));
            // Must be set before returning null, because createGroup reports getLatestResult() to
            // the listener when the map is null.
            setLatestResult(new Result("IE1013"));
            return null;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("groupIdentify", groupIdentify);

        return params;

    }

    /**
     * Runs checkResponseData first. Any code other than "000000" is returned unchanged and nothing
     * is stored. On success the group data is parsed and persisted, and the result description
     * becomes the whole response.
     */
    private Result createGroupFinal(JSONObject jsonObject) {
        try {
            Result result = checkResponseData(jsonObject);

            // Only the exact string "000000" counts as success. Any other code, including IE1048
            // for an empty reply, skips parsing and storage.
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            // Throws JSONException when a decoded payload is not JSON text. The catch below then
            // turns that into IE1008, but fields and preferences written before the failing step
            // stay changed.
            parseGroupInfo(jsonObject);

            // The listener receives the full reply JSON, including groupId, which later calls need
            // as their key.
            result.setResultDesc(jsonObject.toString());
            XLog.d("createGroup 成功：" + result.getResultID());
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "createGroup 失败:JSON异常", e);
            XLog.d("createGroup 失败:JSON异常" + e);
            // IE1008 carries the raw reply text so the caller can see what failed to parse.
            return new Result("IE1008", jsonObject.toString());
        }

    }

    /**
     * Group curve parameters and keys decoded from server replies. The 32- and 64-byte initial
     * arrays are replaced by whatever Base64.decode returns, so after parsing their lengths follow
     * the server data.
     */
    byte[] a = new byte[32];
    byte[] b = new byte[32];
    byte[] q = new byte[32];
    byte[] t = new byte[32];
    byte[] p = new byte[32];
    byte[] P1_x = new byte[32];
    byte[] P1_y = new byte[32];
    byte[] P2_x = new byte[32];
    byte[] P2_y = new byte[32];
    /**
     * The group public key coordinates start as 64-byte buffers, unlike the 32-byte fields around
     * them. groupGenFvwf reads them in publishMemberEndBegin.
     */
    byte[] PK_X_x = new byte[64];
    byte[] PK_X_y = new byte[64];
    byte[] PK_Y_x = new byte[64];
    byte[] PK_Y_y = new byte[64];
    byte[] publish_x = new byte[32];
    byte[] publish_y = new byte[32];
    byte[] opk_Q_x = new byte[32];
    byte[] opk_Q_y = new byte[32];
    byte[] opk_V_x = new byte[32];
    byte[] opk_V_y = new byte[32];
    byte[] opk_W_x = new byte[32];
    byte[] opk_W_y = new byte[32];
    byte[] opk_alpha = new byte[32];
    byte[] opk_beta = new byte[32];

    /**
     * Each of groupOpeningKey, groupPubKey and groupParam is Base64 text whose decoded bytes are a
     * JSON object of further Base64 fields. For example, groupParam decodes to
     * {"a":"...","b":"...",...}, and each inner value is decoded into the field of the same name.
     * Storage goes to the preferences file named by the groupId in the reply, not by the caller's
     * argument.
     */
    private void parseGroupInfo(JSONObject jsonObject) throws JSONException {
        // optString returns "" for an absent key instead of throwing. Missing outer fields only
        // fail later, when the decoded text is parsed as JSON.
        String g_openingKey = jsonObject.optString("groupOpeningKey");
        String groupId = jsonObject.optString("groupId");
        String groupPubKey = jsonObject.optString("groupPubKey");
        String groupParam = jsonObject.optString("groupParam");

        // NO_WRAP matches the encoding used everywhere in this class: no line breaks inside the
        // Base64 text.
        byte[] groupOpeningKey = Base64.decode(g_openingKey, Base64.NO_WRAP);

        // new String(byte[]) uses the platform default charset, which on Android is UTF-8.
        JSONObject jsonObject0 = new JSONObject(new String(groupOpeningKey));

        opk_Q_x = Base64.decode(jsonObject0.optString("opk_Q_x"), Base64.NO_WRAP);
        opk_Q_y = Base64.decode(jsonObject0.optString("opk_Q_y"), Base64.NO_WRAP);
        opk_V_x = Base64.decode(jsonObject0.optString("opk_V_x"), Base64.NO_WRAP);
        opk_V_y = Base64.decode(jsonObject0.optString("opk_V_y"), Base64.NO_WRAP);
        opk_W_x = Base64.decode(jsonObject0.optString("opk_W_x"), Base64.NO_WRAP);
        opk_W_y = Base64.decode(jsonObject0.optString("opk_W_y"), Base64.NO_WRAP);

        // The Base64 text from the reply is stored unchanged through the String overload, with the
        // JSON field name as the key. retrieveByteArray decodes it back to bytes when
        // groupSignature needs it.
        storeByteArray(context, groupId, "opk_Q_x", jsonObject0.optString("opk_Q_x"));
        storeByteArray(context, groupId, "opk_Q_y", jsonObject0.optString("opk_Q_y"));
        storeByteArray(context, groupId, "opk_V_x", jsonObject0.optString("opk_V_x"));
        storeByteArray(context, groupId, "opk_V_y", jsonObject0.optString("opk_V_y"));
        storeByteArray(context, groupId, "opk_W_x", jsonObject0.optString("opk_W_x"));
        storeByteArray(context, groupId, "opk_W_y", jsonObject0.optString("opk_W_y"));


        byte[] groupPK = Base64.decode(groupPubKey, Base64.NO_WRAP);

        // The same local variable is reused for the second nested object, so the opening-key
        // object is no longer reachable after this point.
        jsonObject0 = new JSONObject(new String(groupPK));

        PK_X_x = Base64.decode(jsonObject0.optString("PK_X_x"), Base64.NO_WRAP);
        PK_X_y = Base64.decode(jsonObject0.optString("PK_X_y"), Base64.NO_WRAP);
        PK_Y_x = Base64.decode(jsonObject0.optString("PK_Y_x"), Base64.NO_WRAP);
        PK_Y_y = Base64.decode(jsonObject0.optString("PK_Y_y"), Base64.NO_WRAP);

        // These four entries are read back by publishMemberEndBegin as input to groupGenFvwf.
        storeByteArray(context, groupId, "PK_X_x", jsonObject0.optString("PK_X_x"));
        storeByteArray(context, groupId, "PK_X_y", jsonObject0.optString("PK_X_y"));
        storeByteArray(context, groupId, "PK_Y_x", jsonObject0.optString("PK_Y_x"));
        storeByteArray(context, groupId, "PK_Y_y", jsonObject0.optString("PK_Y_y"));


        byte[] groupPM = Base64.decode(groupParam, Base64.NO_WRAP);

        jsonObject0 = new JSONObject(new String(groupPM));

        // These nine values are the inputs to groupInitParaHandle, both in publishMemberEndBegin
        // and in groupSignature.
        a = Base64.decode(jsonObject0.optString("a"), Base64.NO_WRAP);
        b = Base64.decode(jsonObject0.optString("b"), Base64.NO_WRAP);
        q = Base64.decode(jsonObject0.optString("q"), Base64.NO_WRAP);
        t = Base64.decode(jsonObject0.optString("t"), Base64.NO_WRAP);
        p = Base64.decode(jsonObject0.optString("p"), Base64.NO_WRAP);
        P1_x = Base64.decode(jsonObject0.optString("P1_x"), Base64.NO_WRAP);
        P1_y = Base64.decode(jsonObject0.optString("P1_y"), Base64.NO_WRAP);
        P2_x = Base64.decode(jsonObject0.optString("P2_x"), Base64.NO_WRAP);
        P2_y = Base64.decode(jsonObject0.optString("P2_y"), Base64.NO_WRAP);

        // Keys a, b, q, t and p are stored as single letters in the group's file. They must stay
        // identical to the keys retrieveByteArray uses later.
        storeByteArray(context, groupId, "a", jsonObject0.optString("a"));
        storeByteArray(context, groupId, "b", jsonObject0.optString("b"));
        storeByteArray(context, groupId, "q", jsonObject0.optString("q"));
        storeByteArray(context, groupId, "t", jsonObject0.optString("t"));
        storeByteArray(context, groupId, "p", jsonObject0.optString("p"));
        storeByteArray(context, groupId, "P1_x", jsonObject0.optString("P1_x"));
        storeByteArray(context, groupId, "P1_y", jsonObject0.optString("P1_y"));
        storeByteArray(context, groupId, "P2_x", jsonObject0.optString("P2_x"));
        storeByteArray(context, groupId, "P2_y", jsonObject0.optString("P2_y"));

    }

    /**
     * groupId must have 1 to 64 characters and signValue 1 to 4096 characters. For example, a
     * 5000-character signature is rejected with IE1013 before any request is sent.
     */
    private Map<String, String> openGroupSignatureBegin(String groupId, String signValue) {
        //校验入参
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "openGroupSignature 失败:参数不合法", new String[]{groupId});
            XLog.d("openGroupSignature 失败:参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The signature produced by groupSignature is Base64 of a JSON text, so its length grows
        // with the signed message. A long message can push it past this 4096-character limit.
        if (TextUtils.isEmpty(signValue) || signValue.length() > 4096) {
            IMSSdk.mLogger.log(Level.SEVERE, "openGroupSignature 失败:参数不合法", new String[]{signValue});
            XLog.d("openGroupSignature 失败:参数不合法" + Arrays.toString(new String[]{signValue}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        params.put("signValue", signValue);

        return params;
    }

    /**
     * Follows the same result-code check as the other Finals. It stores nothing locally and only
     * passes the reply back.
     */
    private Result openGroupSignatureFinal(JSONObject jsonObject) {
        try {
            Result result = checkResponseData(jsonObject);

            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // The reply names the signer, so the listener gets the whole response JSON.
            result.setResultDesc(jsonObject.toString());
            XLog.d("openGroupSignature 成功");
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "openGroupSignature 失败:JSON异常", e);
            XLog.d("openGroupSignature 失败:JSON异常" + e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    /**
     * At least one of groupId and groupIdentify must be non-empty, and any non-empty one must be
     * at most 64 characters. For example, groupId "" with groupIdentify "abc" gives the map
     * {groupIdentify=abc}. Both empty, or either one longer than 64, gives IE1013 and null.
     */
    private Map<String, String> getGroupInfoBegin(String groupId, String groupIdentify) {
        //校验入参
        if (TextUtils.isEmpty(groupId) && TextUtils.isEmpty(groupIdentify)) {
            XLog.d("getGroupInfoBegin 失败:groupId 参数不合法，groupId、groupIdentify 都为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // Checked only when present, because an empty groupId is allowed as long as groupIdentify
        // is given.
        if (!TextUtils.isEmpty(groupId) && groupId.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "getGroupInfoBegin 失败:groupId 参数不合法", new String[]{groupId});
            XLog.d("getGroupInfoBegin 失败:groupId 参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        if (!TextUtils.isEmpty(groupIdentify) && groupIdentify.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "getGroupInfoBegin 失败:groupIdentify 参数不合法", new String[]{groupIdentify});
            XLog.d("getGroupInfoBegin 失败:groupIdentify 参数不合法" + Arrays.toString(new String[]{groupIdentify}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        final Map<String, String> params = new HashMap<>();
        // Only non-empty values are sent, so the server never receives an empty key.
        if (!TextUtils.isEmpty(groupId)) {
            params.put("groupId", groupId);
        }
        if (!TextUtils.isEmpty(groupIdentify)) {
            params.put("groupIdentify", groupIdentify);
        }
        return params;
    }

    /**
     * Parsing is the same as after createGroup, so either call can supply the parameters that
     * publishMember and groupSignature read back. The storage key is the groupId from the reply.
     */
    private Result getGroupInfoFinal(JSONObject jsonObject) {
        try {
            Result result = checkResponseData(jsonObject);

            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            parseGroupInfo(jsonObject);
            result.setResultDesc(jsonObject.toString());
            XLog.d("getGroupInfo 成功：" + result.getResultID());
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "getGroupInfo 失败:JSON异常", e);
            XLog.d("getGroupInfo 失败:JSON异常" + e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    /**
     * A one-element out parameter: groupInitParaHandle writes the native handle into index 0.
     * publishMemberEndBegin and groupSignature both overwrite it.
     */
    long[] handleArray = new long[1];
    /**
     * Server nonce from publishMemberStart, kept as Base64 text. It is also written to preferences
     * so publishMemberEndBegin can read it back.
     */
    String random = "";

    /**
     * Checks groupId (1 to 64 characters), userName and PIN in that order. The PIN is only checked
     * for emptiness here and is not put in the request. The map carries groupId, username and a
     * device identifier.
     */
    private Map<String, String> publishMemberStartBegin(String groupId, String userName, String PIN) {
        //校验入参
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberStart 失败:groupId 参数不合法", new String[]{groupId});
            XLog.d("publishMemberStart 失败:groupId 参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberStart 失败:username 为空");
            XLog.d("publishMemberStart 失败:username 为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (TextUtils.isEmpty(PIN)) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberStart 失败:PIN 为空");
            XLog.d("publishMemberStart 失败:PIN 为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        params.put("username", userName);
        // The device identifier comes from the SDK-wide context, not from the context passed to
        // this manager.
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return params;
    }

    /**
     * Stores the server nonce under the caller's groupId. The very next step,
     * publishMemberEndBegin, reads it back from there rather than from the field.
     */
    private Result publishMemberStartFinal(String groupId, JSONObject jsonObject) {
        try {
            Result result = checkResponseData(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // A reply without "random" yields "", which is stored as is and then decoded in
            // publishMemberEndBegin.
            random = jsonObject.optString("random");

            XLog.d("publishMemberStart 成功：" + result.getResultID());

            storeByteArray(context, groupId, "random", random);

            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberStart 失败:JSON异常", e);
            XLog.d("publishMemberStart 失败:JSON异常" + e);
            return new Result("IE1008", jsonObject.toString());
        }


    }

    /**
     * Member secrets and public values filled in by groupGenFvwf (prikey_f, F, v, w), and the
     * member certificate points A to D parsed in publishMemberEndFinal.
     */
    byte[] prikey_f = new byte[32];
    byte[] F_x = new byte[32];
    byte[] F_y = new byte[32];
    byte[] v = new byte[32];
    byte[] w = new byte[32];
    byte[] A_x = new byte[32];
    byte[] A_y = new byte[32];
    byte[] B_x = new byte[32];
    byte[] B_y = new byte[32];
    byte[] C_x = new byte[32];
    byte[] C_y = new byte[32];
    byte[] D_x = new byte[32];
    byte[] D_y = new byte[32];
    byte[] c = new byte[32];
    byte[] s = new byte[32];

    /**
     * Rebuilds the native group handle from stored parameters, generates the member values from
     * the stored nonce and group public key, persists them, and sends F_x, F_y, v, w and the nonce
     * as one Base64-wrapped JSON text. A non-zero native return code, or empty input, yields
     * IE1013 and null.
     */
    private Map<String, String> publishMemberEndBegin(String groupId, String userName) {

        //校验入参
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberEnd 失败:groupId 参数不合法", new String[]{groupId});
            XLog.d("publishMemberEnd 失败:groupId 参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberEnd 失败:username 为空");
            XLog.d("publishMemberEnd 失败:username 为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // retrieveByteArray returns null for any key never stored for this groupId. Group
        // parameters therefore have to be saved by createGroup or getGroupInfo under the same id
        // first.
        a = retrieveByteArray(context, groupId, "a");
        b = retrieveByteArray(context, groupId, "b");
        q = retrieveByteArray(context, groupId, "q");
        t = retrieveByteArray(context, groupId, "t");
        p = retrieveByteArray(context, groupId, "p");
        P1_x = retrieveByteArray(context, groupId, "P1_x");
        P1_y = retrieveByteArray(context, groupId, "P1_y");
        P2_x = retrieveByteArray(context, groupId, "P2_x");
        P2_y = retrieveByteArray(context, groupId, "P2_y");
        SM9 sm9 = new SM9();
        // Zero means success. Any other return value is logged and mapped to IE1013, and the
        // handle in handleArray[0] is then not used.
        int groupInitParaHandle = sm9.groupInitParaHandle(a, b, q, t, p, P1_x, P1_y, P2_x, P2_y, handleArray);
        if (groupInitParaHandle != 0) {
            XLog.e("groupInitParaHandle 失败：" + groupInitParaHandle);
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // The native handle is persisted per group; groupSignature makes its own, since a handle
        // does not outlive the process.
        storeLong(context, groupId, "handleArray", handleArray[0]);
        // The nonce was stored as Base64 text and is decoded just before the native call.
        random = retrieveString(context, groupId, "random");
        PK_X_x = retrieveByteArray(context, groupId, "PK_X_x");
        PK_X_y = retrieveByteArray(context, groupId, "PK_X_y");
        PK_Y_x = retrieveByteArray(context, groupId, "PK_Y_x");
        PK_Y_y = retrieveByteArray(context, groupId, "PK_Y_y");
        // prikey_f, F_x, F_y, v and w are output buffers the native code writes in place, so they
        // must be allocated arrays. The constructor gives them 32 bytes, but groupSignature
        // replaces them with decoded arrays of the stored lengths.
        int groupGenFvwf = sm9.groupGenFvwf(handleArray[0], Base64.decode(random, Base64.NO_WRAP), PK_X_x, PK_X_y, PK_Y_x, PK_Y_y, prikey_f, F_x, F_y, v, w);
        if (groupGenFvwf != 0) {
            XLog.e("groupGenFvwf 失败：" + groupGenFvwf);
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // The byte[] overload Base64-encodes before storing. groupSignature later reads prikey_f,
        // F_x and F_y back from these entries.
        storeByteArray(context, groupId, "prikey_f", prikey_f);
        storeByteArray(context, groupId, "F_x", F_x);
        storeByteArray(context, groupId, "F_y", F_y);
        storeByteArray(context, groupId, "v", v);
        storeByteArray(context, groupId, "w", w);

        // Re-encoded here because the request carries the values as Base64 strings inside JSON.
        String f_x = new String(Base64.encode(F_x, Base64.NO_WRAP));
        String f_y = new String(Base64.encode(F_y, Base64.NO_WRAP));
        String v_ = new String(Base64.encode(v, Base64.NO_WRAP));
        String w_ = new String(Base64.encode(w, Base64.NO_WRAP));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("F_x", f_x);
            jsonObject.put("F_y", f_y);
            jsonObject.put("v", v_);
            jsonObject.put("w", w_);
            // The nonce is echoed back in the same Base64 form it arrived in.
            jsonObject.put("random", random);
        } catch (JSONException e) {
            // put with a non-null key and a String value does not fail in practice. Any
            // JSONException is rethrown unchecked instead of being reported as a Result.
            throw new RuntimeException(e);
        }
        // This local s hides the field s of the same name within this method.
        String s = jsonObject.toString();
        final Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        params.put("username", userName);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        // medianValue is Base64 of the JSON text, for example Base64 of
        // {"F_x":"...","F_y":"...","v":"...","w":"...","random":"..."}. The request repeats
        // groupId, username and the device identifier.
        params.put("medianValue", Base64.encodeToString(s.getBytes(), Base64.NO_WRAP));
        return params;
    }

    /**
     * On success, decodes the member certificate (points A to D) and the group opening key from
     * their Base64 JSON wrappers and stores both, as Base64 text, under the groupId from the
     * reply.
     */
    private Result publishMemberEndFinal(JSONObject jsonObject) {

        try {
            Result result = checkResponseData(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            String g_cert = jsonObject.optString("signCertificate");
            String groupOpeningKey = jsonObject.optString("groupOpeningKey");
            // Storage uses the reply's group id. groupSignature reads these entries with the
            // caller's groupId, so both ids have to be equal for signing to find them.
            String g_id = jsonObject.optString("groupId");

            byte[] certificate = Base64.decode(g_cert, Base64.NO_WRAP);

            JSONObject jsonObject0 = new JSONObject(new String(certificate));

            // The decoded points are also kept in fields. groupSignature still reloads them from
            // preferences before signing.
            A_x = Base64.decode(jsonObject0.optString("A_x"), Base64.NO_WRAP);
            A_y = Base64.decode(jsonObject0.optString("A_y"), Base64.NO_WRAP);
            B_x = Base64.decode(jsonObject0.optString("B_x"), Base64.NO_WRAP);
            B_y = Base64.decode(jsonObject0.optString("B_y"), Base64.NO_WRAP);
            C_x = Base64.decode(jsonObject0.optString("C_x"), Base64.NO_WRAP);
            C_y = Base64.decode(jsonObject0.optString("C_y"), Base64.NO_WRAP);
            D_x = Base64.decode(jsonObject0.optString("D_x"), Base64.NO_WRAP);
            D_y = Base64.decode(jsonObject0.optString("D_y"), Base64.NO_WRAP);

            storeByteArray(context, g_id, "A_x", jsonObject0.optString("A_x"));
            storeByteArray(context, g_id, "A_y", jsonObject0.optString("A_y"));
            storeByteArray(context, g_id, "B_x", jsonObject0.optString("B_x"));
            storeByteArray(context, g_id, "B_y", jsonObject0.optString("B_y"));
            storeByteArray(context, g_id, "C_x", jsonObject0.optString("C_x"));
            storeByteArray(context, g_id, "C_y", jsonObject0.optString("C_y"));
            storeByteArray(context, g_id, "D_x", jsonObject0.optString("D_x"));
            storeByteArray(context, g_id, "D_y", jsonObject0.optString("D_y"));

            // The opening key is parsed the same way as in parseGroupInfo and overwrites what that
            // method stored.
            byte[] groupOK = Base64.decode(groupOpeningKey, Base64.NO_WRAP);
            jsonObject0 = new JSONObject(new String(groupOK));

            opk_Q_x = Base64.decode(jsonObject0.optString("opk_Q_x"), Base64.NO_WRAP);
            opk_Q_y = Base64.decode(jsonObject0.optString("opk_Q_y"), Base64.NO_WRAP);
            opk_V_x = Base64.decode(jsonObject0.optString("opk_V_x"), Base64.NO_WRAP);
            opk_V_y = Base64.decode(jsonObject0.optString("opk_V_y"), Base64.NO_WRAP);
            opk_W_x = Base64.decode(jsonObject0.optString("opk_W_x"), Base64.NO_WRAP);
            opk_W_y = Base64.decode(jsonObject0.optString("opk_W_y"), Base64.NO_WRAP);

            storeByteArray(context, g_id, "opk_Q_x", jsonObject0.optString("opk_Q_x"));
            storeByteArray(context, g_id, "opk_Q_y", jsonObject0.optString("opk_Q_y"));
            storeByteArray(context, g_id, "opk_V_x", jsonObject0.optString("opk_V_x"));
            storeByteArray(context, g_id, "opk_V_y", jsonObject0.optString("opk_V_y"));
            storeByteArray(context, g_id, "opk_W_x", jsonObject0.optString("opk_W_x"));
            storeByteArray(context, g_id, "opk_W_y", jsonObject0.optString("opk_W_y"));

            XLog.d("publishMemberEnd 成功：" + result.getResultID());
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberEnd 失败:JSON异常", e);
            XLog.d("publishMemberEnd 失败:JSON异常" + e);
            return new Result("IE1008", jsonObject.toString());
        }
    }


    /**
     * groupId must have 1 to 64 characters and signValue must be non-empty. Unlike
     * openGroupSignatureBegin, signValue has no upper length bound here. plain and bsn are sent
     * Base64-encoded as text and bsn.
     */
    private Map<String, String> verifyGroupSignatureBegin(String groupId, String signValue, byte[] plain, byte[] bsn) {
        //校验入参
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "verifyGroupSignatureBegin 失败:groupId 参数不合法", new String[]{groupId});
            XLog.d("verifyGroupSignatureBegin 失败:groupId 参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        if (TextUtils.isEmpty(signValue)) {
            IMSSdk.mLogger.log(Level.SEVERE, "verifyGroupSignatureBegin 失败:signValue 为空");
            XLog.d("verifyGroupSignatureBegin 失败:signValue 为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        // The message goes out under the key text, not m as in the signature JSON.
        params.put("text", Base64.encodeToString(plain, Base64.NO_WRAP));
        params.put("bsn", Base64.encodeToString(bsn, Base64.NO_WRAP));
        params.put("signValue", signValue);
        return params;
    }

    /**
     * Success only means the server returned "000000". No other reply fields are read.
     */
    private Result verifyGroupSignatureFinal(JSONObject jsonObject) {
        try {
            Result result = checkResponseData(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            XLog.d("verifyGroupSignature 成功");
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "verifyGroupSignatureFinal 失败:JSON异常", e);
            XLog.d("verifyGroupSignatureFinal 失败:JSON异常" + e);
            return new Result("IE1008", jsonObject.toString());
        }

    }

    /**
     * Same 1 to 64 character rule as the other groupId checks. The map has only groupId.
     */
    private Map<String, String> deleteGroupBegin(String groupId) {
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "deleteGroupBegin 失败:参数不合法", new String[]{groupId});
            XLog.d("deleteGroupBegin 失败:参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        final Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId);

        return params;
    }

    /**
     * On success, writes "" to the groupId entry of that group's file. The other stored keys, PIN
     * entry and certificate stay in place.
     */
    private Result deleteGroupFinal(String groupId, JSONObject jsonObject) {
        try {

            Result result = checkResponseData(jsonObject);

            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            XLog.d("deleteGroup 成功");
            // The caller's groupId, carried through the callback, picks the file, since this reply
            // is not parsed for an id.
            storeByteArray(context, groupId, "groupId", "");

            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "deleteGroupFinal 失败:JSON异常", e);
            XLog.d("deleteGroupFinal 失败:JSON异常" + e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    /**
     * Base64-encodes the bytes and stores them as a string. apply() updates the in-memory
     * preferences at once and writes to disk in the background, so a following retrieve in the
     * same process sees the value.
     */
    private void storeByteArray(Context context, String groupId, String key, byte[] value) {
        SharedPreferences prefs = context.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, Base64.encodeToString(value, Base64.NO_WRAP));
        editor.apply();
    }

    /**
     * Stores the string as given. Callers pass either Base64 text, which retrieveByteArray can
     * decode, or plain text such as a user name, which retrieveString reads.
     */
    private void storeByteArray(Context context, String groupId, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Stores the native handle value under the group's file.
     */
    private void storeLong(Context context, String groupId, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Returns null when the key is absent. Otherwise it decodes the stored Base64 text, so a value
     * stored as plain text would not decode as intended.
     */
    private byte[] retrieveByteArray(Context context, String groupId, String key) {
        SharedPreferences prefs = context.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        String retrieved = prefs.getString(key, null);
        if (retrieved != null) {
            return Base64.decode(retrieved, Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * Returns null when the key is absent.
     */
    private String retrieveString(Context context, String groupId, String key) {
        SharedPreferences prefs = context.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    /**
     * Returns 0 when the key is absent.
     */
    private long retrieveLong(Context context, String groupId, String key) {
        SharedPreferences prefs = context.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        return prefs.getLong(key, 0L);
    }

    /**
     * Salt size in bytes. verifyPIN accepts a stored entry only if its salt decodes to exactly
     * this many bytes.
     */
    private static final int PIN_SALT_LENGTH = 16;
    /**
     * Output size in bytes. derivePINHash asks for PIN_HASH_LENGTH * 8 = 256 bits.
     */
    private static final int PIN_HASH_LENGTH = 32;
    /**
     * Iteration count for PBKDF2. Changing it makes every stored hash fail to verify.
     */
    private static final int PIN_ITERATIONS = 10000;

    /**
     * PBKDF2 with HMAC-SHA1 over the PIN characters and the given salt, 10000 iterations, 256-bit
     * output, which gives 32 bytes. The same PIN with the same salt always gives the same bytes,
     * which is what verifyPIN relies on.
     */
    private static byte[] derivePINHash(String PIN, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(PIN.toCharArray(), salt, PIN_ITERATIONS, PIN_HASH_LENGTH * 8);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] hash = factory.generateSecret(spec).getEncoded();
            // Clears the PIN characters held by the spec once the key has been derived.
            spec.clearPassword();
            return hash;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses a fresh random 16-byte salt on every call, so storing the same PIN twice gives
     * different entries. The entry is "salt:hash" in Base64 under the key userName + "_PIN". A
     * 16-byte salt gives 24 characters and a 32-byte hash gives 44, so the entry is 69 characters.
     */
    private void storePIN(String groupId, String userName, String PIN) {
        byte[] salt = new byte[PIN_SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        byte[] hash = derivePINHash(PIN, salt);
        storeByteArray(context, groupId, userName + "_" + "PIN",
                Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP));
    }

    /**
     * Returns false when no entry exists. A well-formed "salt:hash" entry is checked by rederiving
     * the hash. Any other entry is compared with the PIN as plain text, and on a match it is
     * rewritten in the salted form, so the next check takes the first path.
     */
    private boolean verifyPIN(String groupId, String userName, String PIN) {
        String stored = retrieveString(context, groupId, userName + "_" + "PIN");
        if (stored == null) {
            return false;
        }
        // A limit of -1 keeps trailing empty parts. "abc:" gives two parts and "a:b:c" gives
        // three, and three parts skip the hash path.
        String[] parts = stored.split(":", -1);
        if (parts.length == 2) {
            byte[] salt = null;
            byte[] hash = null;
            // Bad Base64 throws IllegalArgumentException. Swallowing it leaves salt or hash null,
            // so the length check fails and the plain-text comparison runs instead.
            try {
                salt = Base64.decode(parts[0], Base64.NO_WRAP);
                hash = Base64.decode(parts[1], Base64.NO_WRAP);
            } catch (IllegalArgumentException ignored) {
            }
            // Both lengths must match exactly: 16 bytes of salt and 32 bytes of hash.
            if (salt != null && salt.length == PIN_SALT_LENGTH && hash != null && hash.length == PIN_HASH_LENGTH) {
                // MessageDigest.isEqual compares every byte regardless of where the first
                // difference lies.
                return MessageDigest.isEqual(hash, derivePINHash(PIN, salt));
            }
        }
        //早期版本直接保存的PIN，验证通过后改为保存校验值
        if (TextUtils.equals(stored, PIN)) {
            storePIN(groupId, userName, PIN);
            return true;
        }
        return false;
    }

    /**
     * Set by the Begin methods. Callers of the public methods do not need to set it.
     */
    public void setLatestResult(Result result) {
        latestResult = result;
    }

    /**
     * Meaningful only right after a Begin method returned null.
     */
    public Result getLatestResult() {
        return latestResult;
    }

    /**
     * 创建集团签名组
     *
     * @param groupIdentify 与开发者服务器通讯的业务标识，最大长度 64
     * @param resultListener
     */
    public void createGroup(@NonNull final String groupIdentify, @NonNull final Result.ResultListener resultListener) {
        //校验入参，构建参数值
        final Map<String, String> params = createGroupBegin(groupIdentify);
        // A validation failure reaches the listener at once on the calling thread, and no request
        // is sent.
        if (params == null) {
            resultListener.handleResult(getLatestResult());
            return;
        }


        // 发送请求
        IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/group/createGroup",
                params,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        // decodeFilter's return value replaces the reply before parsing, so
                        // createGroupFinal sees the filtered JSON.
                        jsonObject = super.decodeFilter(jsonObject);
                        resultListener.handleResult(createGroupFinal(jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // Transport failures map to IE1007 with the error text. The listener is
                        // called before the failure is logged.
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "createGroup 失败:" + errorMsg);
                        XLog.d("createGroup 失败:" + errorMsg);
                    }

                }
        );
    }


    /**
     * 获取集团信息
     *
     * @param groupId
     * @param groupIdentify
     * @param resultListener
     */
    public void getGroupInfo(final String groupId, final String groupIdentify, @NonNull final Result.ResultListener resultListener) {
        //校验入参，构建参数值
        final Map<String, String> params = getGroupInfoBegin(groupId, groupIdentify);
        // Same immediate failure path as createGroup, with IE1013 from getGroupInfoBegin.
        if (params == null) {
            resultListener.handleResult(getLatestResult());
            return;
        }
        // 发送请求
        IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/group/getGroupInfo",
                params,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        // On success the group data is stored under the groupId from the reply.
                        resultListener.handleResult(getGroupInfoFinal(jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // IE1007, as in the other asynchronous calls.
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "getGroupInfo 失败:" + errorMsg);
                        XLog.d("getGroupInfo 失败:" + errorMsg);
                    }

                }
        );
    }

    /**
     * 成为集团成员：依次请求 publishMemberStart 与 publishMemberEnd，成功后在本地保存用户名与 PIN 校验值
     *
     * @param groupId groupId
     * @param userName userName
     * @param PIN PIN
     * @param authInfo authInfo
     */
    public Result publishMember(@NonNull String groupId, @NonNull String userName, @NonNull String PIN,@NonNull String authInfo) {
        //校验入参，构建参数值
        final Map<String, String> params = publishMemberStartBegin(groupId, userName, PIN);
        // Both steps use the httpPost overload that returns the reply directly, so this method
        // runs synchronously and returns its Result instead of using a listener. authInfo is not
        // used in the shown code.
        if (params == null) {
            return getLatestResult();
        }


        // 发送请求
        JSONObject responseData = IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/group/publishMemberStart",
                params);

        // A null reply maps to IE1015, a code used only in this method.
        if (responseData == null) {
            XLog.d("publishMemberStart 失败，responseData == null");
            return  new Result("IE1015", "publishMemberStart 失败，responseData == null");
        }
        IMSSdk.networkInterface.decodeFilter(responseData);
        // Stores the server nonce under the caller's groupId. A failure code stops the flow before
        // any member values are generated.
        Result result = publishMemberStartFinal(groupId,responseData);
        if (!TextUtils.equals("000000",result.getResultID())){
            XLog.e("publishMemberStart 失败：result " + result.getResultID());
            return  result;
        }
        //publishMemberStart结束，开始publishMemberEnd

        final Map<String, String> params1 = publishMemberEndBegin(groupId,userName);
        // Null here means empty input or a failed native step, for example group parameters
        // missing for this groupId, which make groupInitParaHandle fail.
        if (params1 == null) {
            return getLatestResult();
        }
        JSONObject responseData1 = IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/group/publishMemberEnd",
                params1);

        // As in the first step, a missing reply maps to IE1015.
        if (responseData1 == null) {
            XLog.d("publishMemberEnd 失败，responseData == null");
            return  new Result("IE1015", "publishMemberEnd 失败，responseData == null");

        }
        IMSSdk.networkInterface.decodeFilter(responseData1);
        // Stores the certificate and opening key under the groupId in the reply.
        result = publishMemberEndFinal(responseData1);
        if (!TextUtils.equals("000000",result.getResultID())){
            XLog.e("publishMemberEnd 失败：result " + result.getResultID());
            return  result;
        } else {//publishMemberEnd成功后保存结果
            // Saved only after both steps succeed. The user name and group id are stored as plain
            // text and the PIN as a salted hash. Until this runs, verifyPIN finds no entry and
            // groupSignature refuses to sign.
            storeByteArray(context, groupId, "username", userName);
            storeByteArray(context, groupId, "groupId", groupId);
            storePIN(groupId, userName, PIN);
        }

        // On success, this is the checkResponseData result of the second step.
        return  result;
    }

    /**
     * 产生集团签名
     *
     * @param groupId groupId 此集团的groupId
     * @param plain   待签名的明文
     * @param nv      nv
     * @param bsn     签名基础，用于计算签名
     * @param userName   userName
     * @param PIN        PIN
     * @param resultListener 产生签名的结果回调，执行成功的返回值为 Base64 编码的签名 json 字符串
     */
    public void groupSignature(@NonNull String groupId,
                               byte[] plain, byte[] nv, byte[] bsn,
                               @NonNull String userName,
                               @NonNull String PIN,
                               @NonNull Result.ResultListener resultListener) {
        //校验入参，构建参数值
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            // Unlike the other public methods, groupSignature reports failures with their own
            // description instead of through latestResult. The listener is always called before
            // the method returns, because no network call is made.
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:groupId 参数不合法", new String[]{groupId});
            XLog.d("groupSignature 失败:groupId 参数不合法" + Arrays.toString(new String[]{groupId}));
            resultListener.handleResult(new Result("IE1013",
                    "groupId 参数不合法："  + groupId));
            return;
        }

        // Both userName and PIN must be non-empty. The logged value is groupId, not the rejected
        // input.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN)) {
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:username或者PIN 参数不合法", new String[]{groupId});
            XLog.d("groupSignature 失败:username或者PIN 参数不合法" + Arrays.toString(new String[]{groupId}));
            resultListener.handleResult(new Result("IE1013",
                    "username或者PIN 参数不合法："  + groupId));
            return;
        }

        // Checked before the message inputs, so a wrong PIN is reported even when plain, nv or bsn
        // are also invalid. verifyPIN can also rewrite a plain-text entry as a salted hash.
        if (!verifyPIN(groupId, userName, PIN)) {  //验证pin码
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:PIN 验证失败", new String[]{groupId});
            XLog.d("groupSignature 失败:PIN 验证失败" + Arrays.toString(new String[]{groupId}));
            resultListener.handleResult(new Result("IE1013",
                    "PIN 验证失败："  + groupId));
            return;
        }

        // plain, nv and bsn must each be non-null and non-empty. Each one's length is passed to
        // the native calls and recorded in the signature JSON.
        if (plain == null || plain.length == 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:plain 参数不合法", new String[]{Arrays.toString(plain)});
            XLog.d("groupSignature 失败:plain 参数不合法" + Arrays.toString(plain));
            resultListener.handleResult(new Result("IE1013",
                    "plain 参数不合法："  + Arrays.toString(plain)));
            return;
        }

        if (nv == null || nv.length == 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:nv 参数不合法", new String[]{Arrays.toString(nv)});
            XLog.d("groupSignature 失败:nv 参数不合法" + Arrays.toString(nv));
            resultListener.handleResult(new Result("IE1013",
                    "nv 参数不合法："  + Arrays.toString(nv)));
            return;
        }

        if (bsn == null || bsn.length == 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:bsn 参数不合法", new String[]{Arrays.toString(bsn)});
            XLog.d("groupSignature 失败:bsn 参数不合法" + Arrays.toString(bsn));
            resultListener.handleResult(new Result("IE1013",
                    "bsn 参数不合法："  + Arrays.toString(bsn)));
            return;
        }

        // A native handle lasts only as long as the process, so it is made anew from the group
        // parameters stored by getGroupInfo or createGroup.
        SM9 sm9 = new SM9();
        // The nine group parameters come from preferences. A parameter never stored for this
        // groupId is passed as null.
        int groupInitParaHandle = sm9.groupInitParaHandle(retrieveByteArray(context, groupId, "a"), retrieveByteArray(context, groupId, "b"),
                retrieveByteArray(context, groupId, "q"), retrieveByteArray(context, groupId, "t"), retrieveByteArray(context, groupId, "p"),
                retrieveByteArray(context, groupId, "P1_x"), retrieveByteArray(context, groupId, "P1_y"),
                retrieveByteArray(context, groupId, "P2_x"), retrieveByteArray(context, groupId, "P2_y"), handleArray);
        if (groupInitParaHandle != 0) {
            XLog.e("groupInitParaHandle 失败：" + groupInitParaHandle);
            resultListener.handleResult(new Result("IE1013", "groupInitParaHandle 失败：" + groupInitParaHandle));
            return;
        }
        // The handle from index 0 is copied once and used for all three native steps below.
        long handle = handleArray[0];
        // Derives the point J from bsn. J_x and J_y are instance output buffers that the native
        // code fills in place.
        int groupSignGenJ = sm9.groupSignGenJ(handle, bsn, bsn.length, J_x, J_y);
        if (groupSignGenJ != 0) {
            XLog.e("groupSignGenJ 失败：" + groupSignGenJ);
            resultListener.handleResult(new Result("IE1013",
                    "groupSignGenJ 失败："  + groupSignGenJ));
            return;
        }
        // Member secrets written by publishMemberEndBegin. Without a completed publishMember they
        // are null.
        prikey_f = retrieveByteArray(context, groupId, "prikey_f");
        F_x = retrieveByteArray(context, groupId, "F_x");
        F_y = retrieveByteArray(context, groupId, "F_y");
        // Combines the member secret, bsn, nv and the message with J, and fills c1, s1, K_x and
        // K_y.
        int groupSignGenKc1s1 = sm9.groupSignGenKc1s1(handle, prikey_f, F_x, F_y, bsn, bsn.length, nv, nv.length, plain, plain.length, J_x, J_y, c1, s1, K_x, K_y);
        if (groupSignGenKc1s1 != 0) {
            XLog.e("groupSignGenKc1s1 失败：" + groupSignGenKc1s1);
            resultListener.handleResult(new Result("IE1013",
                    "groupSignGenKc1s1 失败："  + groupSignGenKc1s1));
            return;
        }
        // The opening key and certificate points are reloaded from storage, overwriting the
        // fields, so the signature always uses the values stored for this groupId.
        opk_Q_x = retrieveByteArray(context, groupId, "opk_Q_x");
        opk_Q_y = retrieveByteArray(context, groupId, "opk_Q_y");
        opk_V_x = retrieveByteArray(context, groupId, "opk_V_x");
        opk_V_y = retrieveByteArray(context, groupId, "opk_V_y");
        opk_W_x = retrieveByteArray(context, groupId, "opk_W_x");
        opk_W_y = retrieveByteArray(context, groupId, "opk_W_y");
        A_x = retrieveByteArray(context, groupId, "A_x");
        A_y = retrieveByteArray(context, groupId, "A_y");
        B_x = retrieveByteArray(context, groupId, "B_x");
        B_y = retrieveByteArray(context, groupId, "B_y");
        C_x = retrieveByteArray(context, groupId, "C_x");
        C_y = retrieveByteArray(context, groupId, "C_y");
        D_x = retrieveByteArray(context, groupId, "D_x");
        D_y = retrieveByteArray(context, groupId, "D_y");
        // Fills the eight *_out coordinates and C1 to C3. Any non-zero code stops signing with
        // IE1013.
        int groupSignGenFinal = sm9.groupSignGenFinal(handle,opk_Q_x, opk_Q_y, opk_V_x, opk_V_y, opk_W_x, opk_W_y, F_x, F_y, A_x, A_y, B_x, B_y, C_x, C_y, D_x, D_y, A_out_x, A_out_y, B_out_x, B_out_y, C_out_x, C_out_y, D_out_x, D_out_y, C1_x, C1_y, C2_x, C2_y, C3_x, C3_y);
        if (groupSignGenFinal != 0) {
            XLog.e("groupSignGenFinal 失败：" + groupSignGenFinal);
            resultListener.handleResult(new Result("IE1013",
                    "groupSignGenFinal 失败："  + groupSignGenFinal));
            return;
        }

        // Every output buffer is Base64-encoded in full, so its length in the signature follows
        // the buffer's allocated size.
        String a_out_x = new String(Base64.encode(A_out_x, Base64.NO_WRAP));
        String a_out_y = new String(Base64.encode(A_out_y, Base64.NO_WRAP));
        String b_out_x = new String(Base64.encode(B_out_x, Base64.NO_WRAP));
        String b_out_y = new String(Base64.encode(B_out_y, Base64.NO_WRAP));
        String c_out_x = new String(Base64.encode(C_out_x, Base64.NO_WRAP));
        String c_out_y = new String(Base64.encode(C_out_y, Base64.NO_WRAP));
        String d_out_x = new String(Base64.encode(D_out_x, Base64.NO_WRAP));
        String d_out_y = new String(Base64.encode(D_out_y, Base64.NO_WRAP));

        String k_x = new String(Base64.encode(K_x, Base64.NO_WRAP));
        String k_y = new String(Base64.encode(K_y, Base64.NO_WRAP));

        String j_x = new String(Base64.encode(J_x, Base64.NO_WRAP));
        String j_y = new String(Base64.encode(J_y, Base64.NO_WRAP));

        String c1_x = new String(Base64.encode(C1_x, Base64.NO_WRAP));
        String c1_y = new String(Base64.encode(C1_y, Base64.NO_WRAP));
        String c2_x = new String(Base64.encode(C2_x, Base64.NO_WRAP));
        String c2_y = new String(Base64.encode(C2_y, Base64.NO_WRAP));
        String c3_x = new String(Base64.encode(C3_x, Base64.NO_WRAP));
        String c3_y = new String(Base64.encode(C3_y, Base64.NO_WRAP));

        String c1Base64 = new String(Base64.encode(c1, Base64.NO_WRAP));
        String s1Base64 = new String(Base64.encode(s1, Base64.NO_WRAP));
        String nvBase64 = new String(Base64.encode(nv, Base64.NO_WRAP));
        // Lengths are recorded as decimal strings. For example, an 8-byte nv gives nv_len "8" and
        // a 12-character nv value.
        String nv_len = String.valueOf(nv.length);
        String bsnBase64 = new String(Base64.encode(bsn, Base64.NO_WRAP));
        String bsn_len = String.valueOf(bsn.length);
        String plainBase64 = new String(Base64.encode(plain, Base64.NO_WRAP));
        String m_len = String.valueOf(plain.length);

        // These key names are the signature format. verifyGroupSignature and openGroupSignature
        // send the resulting string to the server without changing it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("A_out_x", a_out_x);
            jsonObject.put("A_out_y", a_out_y);
            jsonObject.put("B_out_x", b_out_x);
            jsonObject.put("B_out_y", b_out_y);
            jsonObject.put("C_out_x", c_out_x);
            jsonObject.put("C_out_y", c_out_y);
            jsonObject.put("D_out_x", d_out_x);
            jsonObject.put("D_out_y", d_out_y);

            jsonObject.put("K_x", k_x);
            jsonObject.put("K_y", k_y);

            jsonObject.put("J_x", j_x);
            jsonObject.put("J_y", j_y);

            jsonObject.put("C1_x", c1_x);
            jsonObject.put("C1_y", c1_y);
            jsonObject.put("C2_x", c2_x);
            jsonObject.put("C2_y", c2_y);
            jsonObject.put("C3_x", c3_x);
            jsonObject.put("C3_y", c3_y);

            jsonObject.put("c1", c1Base64);
            jsonObject.put("s1", s1Base64);

            jsonObject.put("nv", nvBase64);
            jsonObject.put("nv_len", nv_len);
            jsonObject.put("bsn", bsnBase64);
            jsonObject.put("bsn_len", bsn_len);
            // The message is embedded in full, so the signature grows with it. A 900-byte message
            // adds 1200 Base64 characters here and about 1600 after the outer encoding.
            jsonObject.put("m", plainBase64);
            jsonObject.put("m_len", m_len);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Only the latest message and bsn for each group are kept. Each signature overwrites the
        // previous pair.
        storeByteArray(context, groupId, "plain", Base64.encodeToString(plain, Base64.NO_WRAP));
        storeByteArray(context, groupId, "bsn", Base64.encodeToString(bsn, Base64.NO_WRAP));
        // signValue is Base64 of the JSON text. This is the string the verify and open calls
        // expect.
        String signValue = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);
        // On success the result description carries the signature itself.
        Result result = new Result("000000", signValue);
        resultListener.handleResult(result);
        XLog.d("groupSignature 成功");

    }

    /**
     * 验证集团签名
     *
     * @param groupId groupId
     * @param signValue groupSignature 产生的签名值
     * @param plain 签名的明文
     * @param bsn 签名基础，用于计算签名
     * @param resultListener 验证集团签名的结果回调
     */
    public void verifyGroupSignature(@NonNull String groupId, @NonNull String signValue,
                                     byte[] plain, byte[] bsn,
                                     @NonNull final Result.ResultListener resultListener) {
        //校验入参，构建参数值
        final Map<String, String> params = verifyGroupSignatureBegin(groupId, signValue, plain, bsn);
        // Returns IE1013 from verifyGroupSignatureBegin through the listener without a request.
        if (params == null) {
            resultListener.handleResult(getLatestResult());
            return;
        }

        // 发送请求
        IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/group/verifyGroupSignature",
                params,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        // The decoded reply goes through the result-code check only. No local data
                        // changes.
                        resultListener.handleResult(verifyGroupSignatureFinal(jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // IE1007, as in the other asynchronous calls.
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "verifyGroupSignature 失败:" + errorMsg);
                        XLog.d("verifyGroupSignature 失败:" + errorMsg);
                    }

                }
        );
    }

    /**
     * 揭示集团成员签名
     *
     * @param groupId 集团 ID
     * @param signValue 集团成员签名
     * @param userName userName
     * @param authInfo authInfo
     * @param resultListener 揭示集团成员签名的结果回调
     */
    public void openGroupSignature(@NonNull String groupId, @NonNull String signValue, @NonNull String userName,
                                   @NonNull String authInfo,@NonNull final Result.ResultListener resultListener) {
        //校验入参，构建参数值
        final Map<String, String> params = openGroupSignatureBegin(groupId, signValue);
        // Only groupId and signValue are sent. userName and authInfo are not used in the shown
        // code.
        if (params == null) {
            resultListener.handleResult(getLatestResult());
            return;
        }



        // 发送请求
        IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/group/openGroupSignature",
                params,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        // On success the listener receives the whole reply through the result
                        // description.
                        resultListener.handleResult(openGroupSignatureFinal(jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // IE1007 with the transport error text.
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "openGroupSignature 失败:" + errorMsg);
                        XLog.d("openGroupSignature 失败:" + errorMsg);
                    }

                }
        );
    }

    /**
     * 删除群组
     *
     * @param groupId groupId
     * @param resultListener resultListener
     */
    public void deleteGroup(@NonNull final String groupId, @NonNull final Result.ResultListener resultListener) {
        // Validation only checks groupId. The same IE1013 path applies.
        final Map<String, String> params = deleteGroupBegin(groupId);
        if (params == null) {
            resultListener.handleResult(getLatestResult());
            return;
        }

        // 发送请求
        IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/group/deleteGroup",
                params,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        // The caller's groupId is passed along so deleteGroupFinal knows which
                        // file to update.
                        resultListener.handleResult(deleteGroupFinal(groupId,jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // IE1007. On failure no local data is changed.
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "deleteGroup 失败:" + errorMsg);
                        XLog.d("deleteGroup 失败:" + errorMsg);
                    }

                }
        );

    }

    /**
     * 修改集团pin
     *
     * @param groupId groupId
     * @param userName userName
     * @param oldPIN oldPin
     * @param newPIN newPin
     */
    public boolean changePIN(@NonNull String groupId, @NonNull String userName,
                          @NonNull String oldPIN, @NonNull String newPIN){
        // Any empty argument returns false before storage is touched.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(oldPIN) || TextUtils.isEmpty(newPIN)) {
            IMSSdk.mLogger.log(Level.SEVERE, "changePIN 失败:" + "参数为空");
            XLog.d("changePIN 失败:" + "参数为空");
            return false;
        }
        // A wrong old PIN returns false and leaves the stored entry as it was, apart from the
        // plain-text upgrade verifyPIN can perform.
        if (!verifyPIN(groupId, userName, oldPIN)) {  //验证旧pin
            IMSSdk.mLogger.log(Level.SEVERE, "changePIN 失败:" + "PIN验证失败");
            XLog.d("changePIN 失败:" + "PIN验证失败");
            return false;
        }
        // Writes a new salt and hash, replacing the entry checked above.
        storePIN(groupId, userName, newPIN);
        return true;
    }

    //用于groupSignature接口
    byte[] J_x = new byte[32];
    /**
     * Output buffers for the native signing steps. They keep the values of the last signature
     * until the next groupSignature call on this instance overwrites them.
     */
    byte[] J_y = new byte[32];
    byte[] K_x = new byte[32];
    byte[] K_y = new byte[32];
    byte[] c1 = new byte[32];
    byte[] s1 = new byte[32];
    byte[] C1_x = new byte[32];
    byte[] C1_y = new byte[32];
    byte[] C2_x = new byte[32];
    byte[] C2_y = new byte[32];
    byte[] C3_x = new byte[32];
    byte[] C3_y = new byte[32];
    byte[] A_out_x = new byte[32];
    byte[] A_out_y = new byte[32];
    byte[] B_out_x = new byte[32];
    byte[] B_out_y = new byte[32];
    byte[] C_out_x = new byte[32];
    byte[] C_out_y = new byte[32];
    byte[] D_out_x = new byte[32];
    byte[] D_out_y = new byte[32];

    /**
     * Returns IE1048 for a null or empty reply. Otherwise it builds a Result from "resultcode",
     * and on a non-success code it copies "resultmsg" into the description when present. For
     * example, {"resultcode":"000000"} gives a success Result with no description.
     */
    protected Result checkResponseData(JSONObject responseData) throws JSONException {
        //校验响应
        if (responseData == null || responseData.length() <= 0) {
            String errorDesc = "responseData is null";
            // The reply object itself is passed as the log parameter.
            IMSSdk.mLogger.log(Level.SEVERE, "错误的响应数据", responseData);
            XLog.d("请求失败 " + errorDesc);
            return new Result("IE1048", errorDesc);
        }

        // getString throws JSONException when resultcode is absent. Each caller catches that and
        // returns IE1008 with the raw reply.
        Result result = new Result(responseData.getString("resultcode"));
        if (!TextUtils.equals("000000", result.getResultID())) {//结果码不是000000
            XLog.d("请求失败 resultID = " + result.getResultID());
            // The message is optional. Without it, a failing Result has no description from the
            // server.
            if (responseData.has("resultmsg"))
                result.setResultDesc(responseData.getString("resultmsg"));
        } else {
            XLog.d("请求成功");
        }
        return result;
    }
}
