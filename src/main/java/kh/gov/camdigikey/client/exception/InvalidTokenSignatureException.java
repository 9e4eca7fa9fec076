/*
 * Exception fixed to the INVALID_TOKEN_SIGNATURE code, built from a message and, when wrapping
 * another error, its cause.
 */
package kh.gov.camdigikey.client.exception;

public class InvalidTokenSignatureException extends BaseException {

	public InvalidTokenSignatureException(String message) {
		super(message, ExceptionCode.INVALID_TOKEN_SIGNATURE);
	}
	
	public InvalidTokenSignatureException(String message, Throwable cause) {
		super(message, cause, ExceptionCode.INVALID_TOKEN_SIGNATURE);
	}

}
