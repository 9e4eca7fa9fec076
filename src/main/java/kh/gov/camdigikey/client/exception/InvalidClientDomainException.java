/*
 * Exception fixed to the INVALID_CLIENT_DOMAIN code; both constructors only forward their
 * arguments and that code to BaseException.
 */
package kh.gov.camdigikey.client.exception;

public class InvalidClientDomainException extends BaseException {

	public InvalidClientDomainException(String message) {
		super(message, ExceptionCode.INVALID_CLIENT_DOMAIN);
	}
	
	public InvalidClientDomainException(String message, Throwable cause) {
		super(message, cause, ExceptionCode.INVALID_CLIENT_DOMAIN);
	}

}
