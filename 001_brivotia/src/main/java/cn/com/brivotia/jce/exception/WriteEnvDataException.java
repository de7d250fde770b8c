/*
 * Checked exception with a single message constructor, so no cause can be attached.
 */
package cn.com.brivotia.jce.exception;

public class WriteEnvDataException extends Exception {

    public WriteEnvDataException(String msg) {
        super(msg);
    }
}
