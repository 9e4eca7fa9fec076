/*
 * Exception fixed to the INVALID_ACCOUNT_TOKEN_TYPE code; verifyAccountToken's handler catches it
 * as a BaseException if the service throws it.
 */
package kh.gov.camdigikey.client.exception;

public class InvalidAccountTokenTypeException extends BaseException {

	public InvalidAccountTokenTypeException(String message) {
		super(message, ExceptionCode.INVALID_ACCOUNT_TOKEN_TYPE);
	}
	
	public InvalidAccountTokenTypeException(String message, Throwable cause) {
		super(message, cause, ExceptionCode.INVALID_ACCOUNT_TOKEN_TYPE);
	}

}
