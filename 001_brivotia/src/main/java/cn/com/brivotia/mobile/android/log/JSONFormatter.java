/*
 * Turns each java.util.logging record into one line of JSON: a local timestamp, device and app
 * details read through IMSSdk.mContext, an optional user block taken from a "userName:" parameter,
 * the record's own fields, and any thrown exception's stack spread over numbered keys. format is
 * the only entry point, and it uses the two private helpers to build the date string.
 * IMSSdk.mContext must be set before any record is formatted, because most sections read it.
 */
package cn.com.brivotia.mobile.android.log;

import android.content.pm.PackageManager;
import android.os.Build;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFormatter extends Formatter {
    /**
     * Left-pads to two digits, so 7 becomes "07" and 12 stays "12"; only used for the non-negative
     * calendar fields below.
     */
    private void appendTwoDigits(StringBuilder out, int aNumber) {
        if (aNumber < 10)
            out.append('0');
        out.append(aNumber);
    }

    /**
     * Writes year-month-dayThh:mm:ss in the device's default time zone, with no milliseconds and
     * no zone offset, so the separate "millis" field carries the exact instant.
     */
    private void appendISO8601(StringBuilder out, long aMillis) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(aMillis);

        out.append(cal.get(Calendar.YEAR));
        out.append('-');
        // Calendar.MONTH counts from 0, so January (0) is written as "01".
        appendTwoDigits(out, 1 + cal.get(Calendar.MONTH));
        out.append('-');
        appendTwoDigits(out, cal.get(Calendar.DAY_OF_MONTH));
        out.append('T');
        appendTwoDigits(out, cal.get(Calendar.HOUR_OF_DAY));
        out.append(':');
        appendTwoDigits(out, cal.get(Calendar.MINUTE));
        out.append(':');
        appendTwoDigits(out, cal.get(Calendar.SECOND));
    }

    @Override
    public String format(LogRecord record) {
        // Only JSONException and NameNotFoundException are caught here; any other exception, such
        // as one from a null context, propagates out of format.
        try {
            JSONObject json = new JSONObject();

            StringBuilder date = new StringBuilder();
            appendISO8601(date, record.getMillis());
            json.put("date", date.toString());
            json.put("millis", record.getMillis());

            JSONObject device = new JSONObject();
            device.put("identifier", Util.getIdentifier(IMSSdk.mContext));
            device.put("brand", Build.BRAND);
            device.put("model", Build.MODEL);
            device.put("network_type", Util.getNetWorkType(IMSSdk.mContext));
            device.put("platform", "Android");
            device.put("sys_version", Build.VERSION.SDK_INT);
            json.put("device", device);

            JSONObject app = new JSONObject();
            app.put("app_version", IMSSdk.mContext.getPackageManager().
                    getPackageInfo(IMSSdk.mContext.getPackageName(), PackageManager.GET_ACTIVITIES).versionName);
            app.put("packageName", IMSSdk.mContext.getPackageName());
            app.put("sdk_version", "3.0.13.2");
            app.put("core_sdk_version", IMSSdk.version());
            json.put("app", app);

            // Scans every parameter for a string starting with "userName". For example,
            // "userName:u1" splits into ["userName","u1"], and "u1" becomes user_name. A string
            // with no ':' is skipped, and a later match replaces an earlier user block.
            Object[] args = record.getParameters();
            if (args != null && args.length > 0) {
                for (Object obj : args) {
                    if (obj instanceof String) {
                        String str = (String) obj;

                        if (str.startsWith("userName")) {
                            String[] segs = str.split(":");
                            if (segs.length >= 2) {
                                String userName = segs[1];
                                JSONObject user = new JSONObject();
                                user.put("user_name", userName);
                                // The certificate field is looked up for each record through a new
                                // CertManager built on the SDK context.
                                user.put("cert_dn", new CertManager(IMSSdk.mContext).getCertField(userName, 0));
                                json.put("user", user);
                            }
                        }
                    }
                }
            }

            json.put("sequence", record.getSequenceNumber());
            String name = record.getLoggerName();
            if (name != null) {
                json.put("mLogger", name);
            }

            json.put("level", record.getLevel().toString());
            if (record.getSourceClassName() != null) {
                json.put("class", record.getSourceClassName());
            }
            if (record.getSourceMethodName() != null) {
                json.put("method", record.getSourceMethodName());
            }
            json.put("thread", record.getThreadID());
            // formatMessage applies the record's resource bundle and parameters to the raw message
            // before it is stored.
            if (record.getMessage() != null) {
                json.put("message", formatMessage(record));
            }
            ResourceBundle catalog = record.getResourceBundle();
            if (catalog != null) {
                try {
                    // A key missing from the bundle, or a null message, makes getString throw;
                    // that exception is swallowed, so key and catalog are simply left out.
                    if (catalog.getString(record.getMessage()) != null) {
                        json.put("key", record.getMessage());
                        json.put("catalog", record.getResourceBundleName());
                    }
                } catch (Exception ignored) {
                }
            }
            args = record.getParameters();
            // Parameters get their own param_0, param_1 entries only when the message has no '{'.
            // Otherwise the message is treated as a pattern that formatMessage already filled from
            // them. A userName parameter is repeated here too.
            if (args != null && args.length != 0
                    && (record.getMessage() == null || record.getMessage().indexOf("{") == -1)) {
                for (int i = 0; i < args.length; i++) {
                    json.put("param_" + i, String.valueOf(args[i]));
                }
            }
            Throwable t = record.getThrown();
            if (t != null) {
                // The throwable's toString replaces any message written above.
                json.put("message", t.toString());
                StackTraceElement[] stack = t.getStackTrace();
                for (int i = 0; i < stack.length; i++) {
                    StackTraceElement el = stack[i];
                    json.put("class_" + i, el.getClassName());
                    json.put("method_" + i, el.getMethodName());
                    // StackTraceElement reports a negative line for unknown or native frames, so
                    // line_i is omitted for those while class_i and method_i are kept.
                    if (el.getLineNumber() >= 0) {
                        json.put("line_" + i, el.getLineNumber());
                    }
                }
            }
            // The trailing newline gives one record per line. On a caught exception, the stack
            // trace is printed and null is returned instead.
            return json.toString() + "\n";
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
