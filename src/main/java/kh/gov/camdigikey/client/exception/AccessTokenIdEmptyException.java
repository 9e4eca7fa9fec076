/*
 * Exception tying the ACCESS_TOKEN_ID_EMPTY code to BaseException, built with a message and
 * optionally a cause.
 */
package kh.gov.camdigikey.client.exception;

public class AccessTokenIdEmptyException extends BaseException {

	public AccessTokenIdEmptyException(String message) {
		super(message, ExceptionCode.ACCESS_TOKEN_ID_EMPTY);
	}
	
	public AccessTokenIdEmptyException(String message, Throwable cause) {
		super(message, cause, ExceptionCode.ACCESS_TOKEN_ID_EMPTY);
	}

}
