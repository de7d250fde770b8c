/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.InfosecUtils in the SDK's native
 * library libInfosecMSSL.so: the Java side that its entry points
 * (stubs/src/main/c/InfosecMSSL/InfosecUtils.c) call. The PC side derives the same key
 * (stubs.crypto.SM3.kdf).
 */
package stubs.natives;

import stubs.crypto.SM3;

public final class InfosecUtils {

    private InfosecUtils() {
    }

    /** keySize bytes derived from plain by the SM3 KDF. */
    public static byte[] deriveKeyFromPlainNative(Object self, byte[] plain, int keySize) {
        return SM3.kdf(plain, keySize);
    }
}
