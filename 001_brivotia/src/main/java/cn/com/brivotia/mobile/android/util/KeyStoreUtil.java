/*
 * Guards against copied app data by storing, per user, the device id from Util.getIdentifier. The
 * first initCheck writes it and later ones compare against it. getInstance returns a new object on
 * each call, holding only the Context.
 */
package cn.com.brivotia.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.brivotia.mobile.android.result.Result;

/**
 * Anti-copy check: a user's data is bound to this device on first use, and found under another
 * device id it is refused with IE1065.
 */
public class KeyStoreUtil {

    private static final String DEVICE_BINDING = "IMSSDK_DEVICE_BINDING";

    private final Context context;

    private KeyStoreUtil(Context context) {
        this.context = context;
    }

    public static KeyStoreUtil getInstance(Context context) {
        return new KeyStoreUtil(context);
    }

    /**
     * @return 000000 when the user's data belongs to this device, IE1065 when it was copied from
     * another one
     */
    public Result initCheck(String userName) {
        // Each user has a preferences file named after userName, so the bindings of several users
        // on one device stay apart.
        SharedPreferences sp = context.getSharedPreferences(userName, Context.MODE_PRIVATE);
        String device = Util.getIdentifier(context);
        String bound = sp.getString(DEVICE_BINDING, null);
        if (bound == null) {
            // commit writes to disk before it returns.
            sp.edit().putString(DEVICE_BINDING, device).commit();
        } else if (!bound.equals(device)) {
            return new Result(Result.ILLEGAL_COPYING_ERROR);
        }
        return new Result(Result.OPERATION_SUCCEED);
    }
}
