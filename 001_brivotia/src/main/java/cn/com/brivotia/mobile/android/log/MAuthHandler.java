/*
 * Forwards every record that passes the level and filter checks straight to the SDK. Nothing is
 * buffered, so flush and close have nothing to do.
 */
package cn.com.brivotia.mobile.android.log;

import cn.com.brivotia.mobile.android.IMSSdk;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Sends each log record, formatted, to the server through IMSSdk.transferLogRecord. A record
 * goes as one line, without the formatter's line end, so that the backup file of unsent records
 * keeps one record per line.
 */
public class MAuthHandler extends Handler {

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // A formatter must be set before records arrive, because its result is used without a null
        // check.
        String text = getFormatter().format(record);
        if (text != null) {
            IMSSdk.transferLogRecord(text.trim());
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
