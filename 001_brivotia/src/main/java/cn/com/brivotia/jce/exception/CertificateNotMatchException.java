/*
 * Checked exception that carries only a message string, with no cause attached.
 */
package cn.com.brivotia.jce.exception;

public class CertificateNotMatchException extends Exception {

    public CertificateNotMatchException(String msg) {
        super(msg);
    }
}
