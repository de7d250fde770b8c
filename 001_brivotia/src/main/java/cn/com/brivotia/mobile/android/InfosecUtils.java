package cn.com.brivotia.mobile.android;

import android.support.annotation.Keep;

/**
 * Native helpers of libInfosecMSSL.
 */
@Keep
public class InfosecUtils {

    /**
     * Derives the complex password of PC OS login from its plain form.
     */
    @Keep
    public static native byte[] deriveKeyFromPlainNative(byte[] plain, int keySize);
}
