/*
 * Writes framed diagnostic output to standard output, placing each message between a header line
 * and a dashed trailer line. The header carries a fixed title and the current time. Three public
 * static flags control the output: isDebug enables the debug string, array, map and hex-dump
 * methods, isSave enables writing byte arrays to files, and isPrintST adds stack traces to
 * exception logs. All state is static, and a single shared Date and formatter are reused for every
 * header.
 */
package cn.com.brivotia.jce.logger;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class ConsoleLogger {

    private static Date now = new Date();
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Whether to print the stack trace
     */
    public static boolean isPrintST = true;

    /**
     * Whether to print debug info
     */
    public static boolean isDebug = false;

    /**
     * Whether to save binary input to file
     */
    public static boolean isSave = false;

    /**
     * Filter for logString(String, int). At its value 0, only messages tagged 0 print, while a
     * negative value would let every tag through.
     */
    private static int projectID = 0;

    private static final String title = "ISFJ";

    private static void printHead() {
        // Resets the shared Date to the current clock before formatting, so the header shows the
        // time of the call and not the time the class was loaded.
        now.setTime(System.currentTimeMillis());
        String tmp = format.format(now);
        StringBuilder sb = new StringBuilder();
        sb.append("---------------").append(title).append("(").append(tmp)
                .append(")---------------");
        System.out.println(sb);
    }

    private static void printTail() {
        StringBuilder sb = new StringBuilder();
        sb.append("--------------------------------------------------")
                .append("----");
        System.out.println(sb);
    }

    public static void logException(Throwable e, String description) {
        printHead();
        System.out.println(description);
        System.out.println("An exception catched: " + e.toString());
        if (isPrintST) {
            System.out.println("Full stacktrace as below:");
            // Printing to System.out instead of the default System.err keeps the trace between the
            // head and tail lines.
            e.printStackTrace(System.out);
            System.out.flush();
        }
        printTail();
    }

    public static void logException(Throwable e) {
        printHead();
        System.out.println("An Exception catched:" + e.toString());
        if (isPrintST) {
            System.out.println("Full stacktrace as below:");
            e.printStackTrace(System.out);
            System.out.flush();
        }
        printTail();
    }

    /**
     * Prints content as lowercase two-digit hex after the description and byte count. A null array
     * is shown with a length of 0.
     */
    public static void logBinary(String description, byte[] content) {
        if (!isDebug) {
            return;
        }
        printHead();
        if (content != null) {
            System.out.println(description + "(" + content.length + "):");
            int tmp = 0;
            for (int i = 0; i < content.length; i++) {
                // Masking turns the signed byte into 0..255, so byte -1 prints as ff and not as a
                // negative number. Values under 16 get a leading zero, so 10 prints as 0a.
                tmp = 0x000000FF & content[i];
                if (tmp < 16) {
                    System.out.print("0" + Integer.toString(tmp, 16) + " ");
                } else {
                    System.out.print(Integer.toString(tmp, 16) + " ");
                }
                // Breaks the line after every 32nd byte, at i = 31, 63 and so on. When the length
                // is a multiple of 32, the final newline then follows a finished line.
                if ((i + 1) % 32 == 0) {
                    System.out.print("\n");
                }
            }
            System.out.print("\n");
        } else {
            System.out.println(description + "(0):");
        }
        printTail();
    }

    /**
     * Overwrites fileName with content only when isSave is set. A write failure goes to
     * logException, which prints its own head and tail nested inside this one, and errors on close
     * are ignored.
     */
    public static void saveBinary(String fileName, byte[] content) {
        if (!isSave) {
            return;
        }
        printHead();
        System.out.println("Binary stream saved to file:" + fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            out.write(content);
            out.flush();
        } catch (Exception e) {
            logException(e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception E) {
            }
        }
        printTail();
    }

    public static void saveReaded(String fileName, byte[] readed, byte[] length,
            byte packetType) {
        if (!isSave) {
            return;
        }
        printHead();
        System.out.println("Binary readed stream saved to file:" + fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            // The file starts with the packet type followed by the length bytes, so a 4-byte
            // length gives a 5-byte header written before the readed data.
            byte[] lengthBuf = new byte[length.length + 1];
            lengthBuf[0] = packetType;
            System.arraycopy(length, 0, lengthBuf, 1, length.length);
            out.write(lengthBuf);
            out.write(readed);
            out.flush();
        } catch (Exception e) {
            logException(e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception E) {
            }
        }
        printTail();
    }

    /**
     * Prints regardless of isDebug, unlike the logString overloads.
     */
    public static void logStringForce(String msg) {
        printHead();
        System.out.println(msg);
        printTail();
    }

    public static void logString(byte[] b) {
        if (!isDebug) {
            return;
        }
        printHead();
        // Decodes the bytes with the platform default charset.
        System.out.println(new String(b));
        printTail();
    }

    public static void logString(String msg) {
        if (!isDebug) {
            return;
        }
        printHead();
        System.out.println(msg);
        printTail();
    }

    public static void logString(String msg, int projectID) {
        if (!isDebug) {
            return;
        }
        if (projectID == ConsoleLogger.projectID || ConsoleLogger.projectID < 0) {
            printHead();
            System.out.println(msg);
            printTail();
        }
    }

    public static void logArray(Object[] array) {
        if (!isDebug) {
            return;
        }
        printHead();
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < array.length; i++) {
            // Each element is printed through its toString inside quotes, so elements a and 1
            // print as [ "a" "1"].
            sb.append(" \"").append(array[i].toString()).append("\"");
        }
        sb.append("]");
        System.out.println(sb.toString());
        printTail();
    }

    public static void logMap(Map m) {
        if (!isDebug) {
            return;
        }
        printHead();
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        Iterator i = m.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            // Entries follow the keySet iteration order as quoted key=value pairs, and each value
            // is looked up again with get.
            sb.append(" \"").append(key.toString()).append("=").append(
                    m.get(key).toString()).append("\"");
        }
        sb.append("]");
        System.out.println(sb.toString());
        printTail();
    }
}
