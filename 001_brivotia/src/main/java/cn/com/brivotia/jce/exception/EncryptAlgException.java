/*
 * Checked exception built from a message alone; it adds no fields or behaviour.
 */
package cn.com.brivotia.jce.exception;

public class EncryptAlgException extends Exception {

    public EncryptAlgException(String msg) {
        super(msg);
    }
}
