/*
 * Checked exception with a message-only constructor, so callers must catch or declare it.
 */
package cn.com.brivotia.jce.exception;

public class DecryptDataException extends Exception {

    public DecryptDataException(String msg) {
        super(msg);
    }
}
