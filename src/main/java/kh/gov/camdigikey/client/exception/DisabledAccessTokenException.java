/*
 * Exception fixed to the DISABLED_ACCESS_TOKEN code; as a BaseException, validateJwt turns it into
 * an invalid result when the service throws it.
 */
package kh.gov.camdigikey.client.exception;

public class DisabledAccessTokenException extends BaseException {
	
	public DisabledAccessTokenException(String message) {
		super(message, ExceptionCode.DISABLED_ACCESS_TOKEN);
	}
	
	public DisabledAccessTokenException(String message, Throwable cause) {
		super(message, cause, ExceptionCode.DISABLED_ACCESS_TOKEN);
	}

}
