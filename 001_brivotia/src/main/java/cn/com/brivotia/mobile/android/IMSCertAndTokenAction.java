/*
 * Extends certificate requests so they also carry an OTP public key and install OTP seeds from the
 * reply. Each Begin override adds "sm2pubkey" to the parent's parameter map. Each Final override
 * lets the parent handle the certificate first, then stores the returned seeds through InfosecOTP
 * and records their IDs in the account's preferences.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSCertAndTokenAction extends IMSCertAction {

    /**
     * Holds the OTP key material; one instance serves every account this action handles.
     */
    private InfosecOTP infosecOTP;

    public IMSCertAndTokenAction(Context context) {
        super(context);

        this.infosecOTP = new InfosecOTP();
    }

    /**
     * A non-success result from the parent passes through unchanged. "seed" is required, and its
     * absence gives IE1008. The seed is stored under "account_seedId" when seedId is present, the
     * old seed under "account_oldSeedId" when both old fields are present, and the seed always
     * under the bare account. Only that last write decides success.
     */
    private Result checkAndImportSeed(@NonNull String account, @NonNull String PIN, JSONObject responseData, Result result) {
        try {
            if (!TextUtils.equals("000000", result.getResultID())) return result;
            String seed = responseData.getString("seed");
            //保存
            String seedId = responseData.optString("seedId");
            if (!TextUtils.isEmpty(seedId)) {
                // Example: account "a1" and seedId "7" give the storage name "a1_7".
                infosecOTP.writeSeed(account.concat("_").concat(seedId), seed, PIN);
                //保存seedids
                Set<String> oldSeedIdSet = getUserSP(account).getStringSet("SEED_IDS", null);
                // A new set is built because the set returned by getStringSet must not be modified
                // in place; copying the old IDs keeps earlier seeds listed.
                Set<String> saveSeedIds = new HashSet<>();
                //老的seedids
                if (oldSeedIdSet != null && oldSeedIdSet.size() > 0) {
                    saveSeedIds.addAll(oldSeedIdSet);
                }
                //现在的seedId
                saveSeedIds.add(seedId);
                getUserSP(account).edit().putStringSet("SEED_IDS", saveSeedIds).apply();
            }
            String oldSeed = responseData.optString("oldSeed");
            String oldSeedId = responseData.optString("oldSeedId");
            //导入旧的seed
            if (!TextUtils.isEmpty(oldSeed) && (!TextUtils.isEmpty(oldSeedId))) {
                infosecOTP.writeSeed(account.concat("_").concat(oldSeedId), oldSeed, PIN);
                //保存seedids
                Set<String> oldSeedIdSet = getUserSP(account).getStringSet("SEED_IDS", null);
                Set<String> saveSeedIds = new HashSet<>();
                //老的seedids
                if (oldSeedIdSet != null && oldSeedIdSet.size() > 0) {
                    saveSeedIds.addAll(oldSeedIdSet);
                }
                //现在的seedId
                saveSeedIds.add(oldSeedId);

                getUserSP(account).edit().putStringSet("SEED_IDS", saveSeedIds).apply();
            }

            String resultID;
            // IE1004 when the bare-account write fails; otherwise the reply's resultcode is
            // returned.
            if (!infosecOTP.writeSeed(account, seed, PIN)) {
                resultID = "IE1004";
            } else {
                resultID = responseData.getString("resultcode");
            }
            return new Result(resultID);
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:JSON异常", e);
            XLog.d("申请种子失败:JSON异常" + e);
            return new Result("IE1008", responseData.toString());
        }
    }

    /**
     * @param account             account name
     * @param consolidatedParameter request parameters
     * @return data to be send
     */
    private Map<String, String> reorganizeRequestParams(String account, Map<String, String> consolidatedParameter) {
        // Mutates and returns the same map given by the parent.
        consolidatedParameter.put("sm2pubkey", infosecOTP.getPubKey(account));

        return consolidatedParameter;
    }

    @Override
    public Map<String, String> collaborateCertBegin(@NonNull String account, @NonNull String PIN, JSONObject responseData) {
        Map<String, String> consolidatedParameter = super.collaborateCertBegin(account, PIN, responseData);
        // A null from the parent means no request should be sent and is returned as is.
        if (consolidatedParameter == null) return consolidatedParameter;
        return reorganizeRequestParams(account, consolidatedParameter);
    }

    @Override
    public Map<String, String> certBegin(@NonNull String account, @NonNull String PIN) {
        Map<String, String> consolidatedParameter = super.certBegin(account, PIN);
        return consolidatedParameter == null ? null : reorganizeRequestParams(account, consolidatedParameter);
    }

    @Override
    public Result collaborateCertFinal(@NonNull String account, @NonNull String PIN, JSONObject responseData) {
        Result result = super.collaborateCertFinal(account, PIN, responseData);
        // The seed import runs only after the parent's certificate step has succeeded.
        return checkAndImportSeed(account, PIN, responseData, result);
    }

    @Override
    public Result certFinal(@NonNull String account, @NonNull String PIN, JSONObject responseData) {
        Result result = super.certFinal(account, PIN, responseData);
        return checkAndImportSeed(account, PIN, responseData, result);
    }

}
