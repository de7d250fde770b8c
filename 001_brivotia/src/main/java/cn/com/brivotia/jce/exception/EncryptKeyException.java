/*
 * Checked exception carrying a message, told apart from its siblings only by its type.
 */
package cn.com.brivotia.jce.exception;

public class EncryptKeyException extends Exception {

    public EncryptKeyException(String msg) {
        super(msg);
    }
}
