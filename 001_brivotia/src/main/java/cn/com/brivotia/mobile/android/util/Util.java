/*
 * Device and request helpers for the SDK: a lasting random device id, the active network's type
 * name, a per-minute token for API calls, and recursive deletion.
 */
package cn.com.brivotia.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.algorithm.SM3;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class Util {

    private static final String DEVICE_IDENTIFIER = "IMSSDK_DEVICE_IDENTIFIER";

    /**
     * The device id sent as "imei": made once and kept in the app's default preferences, so it
     * stays the same across runs.
     */
    public static synchronized String getIdentifier(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String identifier = sp.getString(DEVICE_IDENTIFIER, null);
        // This runs under the method's lock, so two first calls can't each create and store a
        // different id.
        if (TextUtils.isEmpty(identifier)) {
            identifier = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(DEVICE_IDENTIFIER, identifier).commit();
        }
        return identifier;
    }

    /**
     * @return "WIFI", "MOBILE", ... for the active network, "NONE" without one
     */
    public static String getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    /**
     * The OTP of API check type 1: GUOMI over the app secret, the current time in seconds, step
     * 60, 6 digits, no challenge.
     */
    public static String getAuthToken() {
        byte[] key = IMSSdk.appSecretKey.getBytes(StandardCharsets.UTF_8);
        // Minutes since the epoch, so the token changes every 60 seconds and both sides must agree
        // on the minute.
        long t = System.currentTimeMillis() / 1000 / 60;
        // SM3 over the secret's UTF-8 bytes followed by the minute as an 8-byte big-endian long.
        byte[] s = new SM3().digest(ByteBuffer.allocate(key.length + 8).put(key).putLong(t).array());
        ByteBuffer words = ByteBuffer.wrap(s);
        long od = 0;
        for (int i = 0; i < 8; i++) {
            // Adds up the 32-byte hash as eight unsigned big-endian words. The sum stays below
            // 2^35, so the long can't overflow.
            od += words.getInt() & 0xFFFFFFFFL;
        }
        // Takes the low 32 bits mod 10^6, padded to six digits; for example, a low part of 1234567
        // gives "234567".
        return String.format(Locale.US, "%06d", (od & 0xFFFFFFFFL) % 1000000);
    }

    /**
     * Deletes a file or a folder with everything in it.
     */
    public static boolean deleteFolder(File file) {
        // listFiles gives null for a plain file or an unreadable folder, so either goes straight
        // to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        // The children's results are ignored, but any child left behind makes this delete fail, so
        // the result still reports it.
        return file.delete();
    }
}
