/*
 * Holds the last error in static code, message and detail fields shared process-wide; toString
 * joins them as code:message:detail.
 */
package cn.com.brivotia.mobile.android;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public class IMSError {
    @Keep
    public static int errCode;
    @Keep
    public static String errMessage;
    @Keep
    public static String errDetail;

    @NonNull
    @Override
    public String toString() {
        return String.valueOf(errCode).concat(":").concat(errMessage).concat(":").concat(String.valueOf(errDetail));
    }
}
