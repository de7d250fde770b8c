/*
 * Checked exception holding just a message; no cause or extra data travels with it.
 */
package cn.com.brivotia.jce.exception;

public class DecryptKeyException extends Exception {

    public DecryptKeyException(String msg) {
        super(msg);
    }
}
