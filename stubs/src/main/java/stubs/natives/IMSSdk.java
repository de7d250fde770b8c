/*
 * Stand-in for the IMSSdk natives of the SDK's native library libInfosecMSSL.so: the Java side that
 * its entry points (stubs/src/main/c/InfosecMSSL/IMSSdk.c) call. It keeps what every other native
 * stand-in reads: the state directory (the app's files dir) and the device id.
 */
package stubs.natives;

import java.io.File;

public final class IMSSdk {

    private static volatile File stateDir;
    private static volatile String device;
    private static volatile boolean output;

    private IMSSdk() {
    }

    public static String getVersionNative(Object clazz) {
        return "InfosecMSSL stand-in 1.0";
    }

    /** Keeps the app's files dir (context.getFilesDir()) and the device id. */
    public static boolean initializationNative(Object clazz, Object context, String device) {
        try {
            File dir = (File) context.getClass().getMethod("getFilesDir").invoke(context);
            dir.mkdirs();
            stateDir = dir;
            IMSSdk.device = device;
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("initializationNative: no files dir", e);
        }
    }

    public static void enableOutputNative(Object clazz, boolean enable) {
        output = enable;
    }

    /** The directory where the native stand-ins keep their state (the app's files dir). */
    public static File stateDir() {
        File dir = stateDir;
        if (dir == null) throw new IllegalStateException("IMSSdk.initializationNative was not called");
        return dir;
    }

    /** The device id given to initializationNative. */
    public static String device() {
        return device;
    }

    /** Native log output, as enableOutputNative switches it: printed to stderr when on. */
    public static void log(String message) {
        if (output) System.err.println("[native] " + message);
    }
}
