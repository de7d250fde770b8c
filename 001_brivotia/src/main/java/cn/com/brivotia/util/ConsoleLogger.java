/*
 * Static helpers print timestamped blocks to System.out, each framed by a header line and a
 * closing dashed line, and two of them also write bytes to files. Every method reuses the one
 * static Date and SimpleDateFormat for its header, so all calls share that mutable state. The
 * public static flags decide what runs: isDebug gates the debug output, isSave gates file writing,
 * and isPrintST adds stack traces. Errors in file writing go to logException rather than to the
 * caller.
 */
package cn.com.brivotia.util;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class ConsoleLogger {
    /**
     * Each method first resets this single Date to the current time and then formats it, rather
     * than creating a new Date per call.
     */
    private static Date now = new Date();
    private static SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Only logException reads this flag, to choose whether the full stack trace follows the
     * one-line exception summary.
     */
    public static boolean isPrintST = true;

    /**
     * Gates logBinary, all logString overloads, logArray and logMap; logException and
     * logStringForce print whatever its value.
     */
    public static boolean isDebug = true;

    /**
     * Gates saveBinary and saveReaded; when false, nothing is printed and no file is touched.
     */
    public static boolean isSave = true;

    /**
     * Used only by logString(msg, pid): with the value 0, only pid 0 is printed, and any negative
     * value lets every pid through.
     */
    private static int projectID = 0;

    public static void logException(Throwable th, String hint) {

        now.setTime(System.currentTimeMillis());
        String nowString = format.format(now);

        System.out
                .println("---------------Infosec(" + nowString + ")----------------");
        System.out.println(hint);
        System.out.println("An exception catched: " + th.toString());
        if (isPrintST) {
            System.out.println("Full stacktrace as below:");
            th.printStackTrace(System.out);
            System.out.flush();
        }
        System.out
                .println("-----------------------------------------------------------");
    }

    public static void logException(Throwable th) {

        now.setTime(System.currentTimeMillis());
        String nowString = format.format(now);

        System.out
                .println("---------------Infosec(" + nowString + ")----------------");
        System.out.println("An Exception catched:" + th.toString());
        if (isPrintST) {
            System.out.println("Full stacktrace as below:");
            th.printStackTrace(System.out);
            System.out.flush();
        }
        System.out
                .println("----------------------------------------------------------");
    }

    public static void logBinary(String hint, byte[] out) {
        if (!isDebug) {
            return;
        }

        now.setTime(System.currentTimeMillis());
        String nowString = format.format(now);

        System.out
                .println("---------------Infosec(" + nowString + ")----------------");

        if (out != null) {
            System.out.println(hint + "(" + out.length + "):");
            for (int i = 0, n = out.length; i < n; i++) {
                // Maps the signed byte to the range 0 to 255, so -1 becomes 255 and is printed as
                // "ff".
                int v = out[i] >= 0 ? out[i] : 256 + out[i];
                // Pads to two hex digits so that columns line up; the value 10 prints as "0a"
                // rather than "a".
                if (v < 16) {
                    System.out.print("0" + Integer.toString(v, 16) + " ");
                } else {
                    System.out.print(Integer.toString(v, 16) + " ");
                }
                if ((i + 1) % 32 == 0) {
                    System.out.print("\n");
                }
            }
            System.out.print("\n");
        } else {
            // A null array is reported with length 0 instead of being dereferenced.
            System.out.println(hint + "(0):");
        }
        System.out
                .println("----------------------------------------------------------");
    }

    public static void saveBinary(String fn, byte[] out) {

        if (!isSave) {
            return;
        }

        now.setTime(System.currentTimeMillis());
        String nowString = format.format(now);

        System.out
                .println("---------------Infosec(" + nowString + ")----------------");
        System.out.println("Binary stream saved to file:" + fn);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fn);
            fos.write(out);
            fos.flush();
        } catch (Exception e) {
            // The exception is printed here and not rethrown, so the caller can't tell that the
            // file was not written; the closing frame is still printed.
            logException(e);
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
            }
        }

        System.out
                .println("----------------------------------------------------------");
    }

    public static void saveReaded(String fn, byte[] content, byte[] length,
            byte type) {
        if (!isSave) {
            return;
        }

        now.setTime(System.currentTimeMillis());
        String nowString = format.format(now);

        System.out
                .println("---------------Infosec(" + nowString + ")----------------");
        System.out.println("Binary readed stream saved to file:" + fn);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fn);
            // The file holds one type byte, then the length bytes as given, then the content. For
            // example, type 0x04, length {0x03} and 3 content bytes give a 5-byte file.
            byte[] tmp = new byte[1 + length.length];
            tmp[0] = type;
            System.arraycopy(length, 0, tmp, 1, length.length);
            fos.write(tmp);
            fos.write(content);
            fos.flush();
        } catch (Exception e) {
            logException(e);
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
            }
        }

        System.out
                .println("----------------------------------------------------------");
    }

    /**
     * Prints even when isDebug is false.
     */
    public static void logStringForce(String msg) {
        now.setTime(System.currentTimeMillis());
        String nowString = format.format(now);

        // The whole block is built in one buffer and printed with a single call.
        StringBuffer sb = new StringBuffer();
        sb.append("---------------Infosec(" + nowString + ")----------------")
                .append("\n");
        sb.append(msg).append("\n");
        sb
                .append(
                        "----------------------------------------------------------")
                .append("\n");
        System.out.print(sb.toString());
    }

    public static void logString(byte[] msg) {
        if (!isDebug) {
            return;
        }

        now.setTime(System.currentTimeMillis());
        String nowString = format.format(now);

        StringBuffer sb = new StringBuffer();
        sb.append("---------------Infosec(" + nowString + ")----------------")
                .append("\n");
        // The bytes are decoded with the platform default charset.
        sb.append(new String(msg)).append("\n");
        sb
                .append(
                        "----------------------------------------------------------")
                .append("\n");
        System.out.print(sb.toString());
    }

    public static void logString(String msg) {
        if (!isDebug) {
            return;
        }

        now.setTime(System.currentTimeMillis());
        String nowString = format.format(now);

        StringBuffer sb = new StringBuffer();
        sb.append("---------------Infosec(" + nowString + ")----------------")
                .append("\n");
        sb.append(msg).append("\n");
        sb
                .append(
                        "----------------------------------------------------------")
                .append("\n");
        System.out.print(sb.toString());
    }

    public static void logString(String msg, int pid) {
        if (!isDebug) {
            return;
        }

        // With a projectID of 0, a call with pid 5 returns here; a call with pid 0 goes on to
        // print.
        if (pid != projectID && projectID >= 0) {
            return;
        }

        now.setTime(System.currentTimeMillis());
        String nowString = format.format(now);

        System.out
                .println("---------------Infosec(" + nowString + ")----------------");
        System.out.println(msg);

        System.out
                .println("----------------------------------------------------------");
    }

    public static void logArray(Object[] a) {
        if (!isDebug) {
            return;
        }

        now.setTime(System.currentTimeMillis());
        String nowString = format.format(now);

        System.out
                .println("---------------Infosec(" + nowString + ")----------------");
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < a.length; i++) {
            // Each element is written through toString inside quotes, so a null element throws
            // NullPointerException.
            sb.append(" \"").append(a[i].toString()).append("\"");
        }
        sb.append("]");
        System.out.println(sb.toString());

        System.out
                .println("----------------------------------------------------------");
    }

    public static void logMap(Map m) {
        if (!isDebug) {
            return;
        }

        now.setTime(System.currentTimeMillis());
        String nowString = format.format(now);

        System.out
                .println("---------------Infosec(" + nowString + ")----------------");
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        // Entries come in the map's own iteration order, and each value is fetched by a get on its
        // key.
        Iterator it = m.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Object value = m.get(key);

            // Key and value are printed as key=value inside one pair of quotes, and a null key or
            // value throws NullPointerException.
            sb.append(" \"").append(key.toString()).append("=").append(
                    value.toString()).append("\"");
        }
        sb.append("]");
        System.out.println(sb.toString());

        System.out
                .println("----------------------------------------------------------");
    }

}
