/*
 * Exception fixed to the INVALID_ACCESS_TOKEN_TYPE code, passing the message and any cause up to
 * BaseException unchanged.
 */
package kh.gov.camdigikey.client.exception;

public class InvalidAccessTokenTypeException extends BaseException {

	public InvalidAccessTokenTypeException(String message) {
		super(message, ExceptionCode.INVALID_ACCESS_TOKEN_TYPE);
	}
	
	public InvalidAccessTokenTypeException(String message, Throwable cause) {
		super(message, cause, ExceptionCode.INVALID_ACCESS_TOKEN_TYPE);
	}

}
