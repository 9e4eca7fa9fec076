/*
 * Exception fixed to the EXPIRED_ACCESS_TOKEN code, with constructors for a message alone or a
 * message plus cause.
 */
package kh.gov.camdigikey.client.exception;

public class ExpiredAccessTokenException extends BaseException {

	public ExpiredAccessTokenException(String message) {
		super(message, ExceptionCode.EXPIRED_ACCESS_TOKEN);
	}
	
	public ExpiredAccessTokenException(String message, Throwable cause) {
		super(message, cause, ExceptionCode.EXPIRED_ACCESS_TOKEN);
	}

}
