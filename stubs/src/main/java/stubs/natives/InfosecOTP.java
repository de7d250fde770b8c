/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.otp.InfosecOTP in the SDK's native
 * library libInfosecMSSL.so: the Java side that its entry points
 * (stubs/src/main/c/InfosecMSSL/InfosecOTP.c) call, over the seed store (SeedStore). A failure
 * fills the SDK's IMSError fields.
 */
package stubs.natives;

public final class InfosecOTP {

    private InfosecOTP() {
    }

    public static String getOTPNative(Object self, String name, String PIN, String algorithm, long time, String challenge, int digits, int step) {
        String otp = SeedStore.otp(name, PIN, algorithm, time, challenge, digits, step);
        return otp != null ? otp : error(self, null, -2, "getOTP failed: " + name);
    }

    public static boolean changePINNative(Object self, String name, String oldPIN, String newPIN) {
        return SeedStore.changePIN(name, oldPIN, newPIN) || error(self, false, -3, "changePIN failed: " + name);
    }

    public static boolean checkSeedNative(Object self, String name) {
        return SeedStore.exists(name);
    }

    public static int verifyPINNative(Object self, String name, String PIN) {
        int r;
        try {
            r = SeedStore.verifyPIN(name, PIN);
        } catch (RuntimeException e) {
            r = -1; // not 0, the entry point's answer to an exception, which means "locked"
        }
        return r >= 0 ? r : error(self, r, -1, "no seed: " + name);
    }

    public static boolean writeSeedNative(Object self, String name, String encSeed, String PIN) {
        return SeedStore.write(name, encSeed, PIN) || error(self, false, -4, "writeSeed failed: " + name);
    }

    public static String getPubKeyNative(Object self, String name) {
        return SeedStore.pubKey(name);
    }

    public static boolean clearDataNative(Object self, String name) {
        return SeedStore.clear(name);
    }

    /** Sets IMSError.errCode/errMessage (of the SDK's class loader) and returns the value. */
    static <T> T error(Object self, T value, int code, String message) {
        try {
            Class<?> e = Class.forName("cn.com.brivotia.mobile.android.IMSError", true, self.getClass().getClassLoader());
            e.getField("errCode").setInt(null, code);
            e.getField("errMessage").set(null, message);
        } catch (ReflectiveOperationException ignored) {
            // no SDK error fields to fill
        }
        IMSSdk.log(message);
        return value;
    }
}
