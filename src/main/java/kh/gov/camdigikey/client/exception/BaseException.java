/*
 * Checked exception that carries an ExceptionCode next to its message and optional cause; the code
 * is fixed when the exception is built.
 */
package kh.gov.camdigikey.client.exception;

public class BaseException extends Exception {

	private final ExceptionCode code;

	public BaseException(String message, ExceptionCode code) {
		super(message);
		this.code = code;
	}

	public BaseException(String message, Throwable cause, ExceptionCode code) {
		super(message, cause);
		this.code = code;
	}

}
