/*
 * Checked exception that either carries a message or wraps the Throwable that caused the failure.
 */
package cn.com.brivotia.mobile.android.framework.crypto;

/**
 * The failure of an HSM or CipherUtil operation, with a message or the exception that caused it.
 */
public class CryptoException extends Exception {

	public CryptoException(String message) {
		super(message);
	}

	/**
	 * The cause's toString becomes the message, and getCause returns the original.
	 */
	public CryptoException(Throwable cause) {
		super(cause);
	}
}
