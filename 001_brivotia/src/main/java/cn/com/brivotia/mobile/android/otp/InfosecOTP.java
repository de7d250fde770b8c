/*
 * Java side of a native OTP store keyed by name. The usual order is getPubKey for the entry's SM2
 * key, then encrypting the seed to that key elsewhere, then writeSeed under a PIN, then getOTP
 * with that PIN from time, an optional challenge, digits and step. verifyPINNative,
 * changePINNative and checkSeedNative are called directly. The public wrappers only add @NonNull
 * contracts over the private natives. @Keep holds all these members through code shrinking, so the
 * native bindings still find them.
 */
package cn.com.brivotia.mobile.android.otp;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * OTP seeds held natively, per name, protected by a PIN. A seed arrives SM2-encrypted to the
 * entry's public key.
 */
@Keep
public class InfosecOTP {

    /**
     * @param time      time in seconds
     * @param challenge optional challenge
     * @return the OTP, empty or null on failure
     */
    public String getOTP(@NonNull String name, @NonNull String PIN, @NonNull String algorithm, long time, String challenge,
                         int digits, int step) {
        return getOTPNative(name, PIN, algorithm, time, challenge, digits, step);
    }

    /**
     * @param encSeed Base64 seed encrypted to {@link #getPubKey(String)} of the same name
     */
    public boolean writeSeed(@NonNull String name, @NonNull String encSeed, @NonNull String PIN) {
        return writeSeedNative(name, encSeed, PIN);
    }

    /**
     * @return Base64 SM2 public key of the entry, made on first use
     */
    public String getPubKey(@NonNull String name) {
        return getPubKeyNative(name);
    }

    public boolean clearData(@NonNull String name) {
        return clearDataNative(name);
    }

    @Keep
    public native String getOTPNative(String name, String PIN, String algorithm, long time, String challenge, int digits, int step);

    @Keep
    public native boolean changePINNative(String name, String oldPIN, String newPIN);

    @Keep
    public native boolean checkSeedNative(String name);

    /**
     * @return 10000: right; above 0: tries left; 0: no tries left; below 0: error
     */
    @Keep
    public native int verifyPINNative(String name, String PIN);

    /**
     * Private, so callers come through writeSeed, which documents the seed's encoding.
     */
    @Keep
    private native boolean writeSeedNative(String name, String encSeed, String PIN);

    @Keep
    private native String getPubKeyNative(String name);

    @Keep
    private native boolean clearDataNative(String name);
}
