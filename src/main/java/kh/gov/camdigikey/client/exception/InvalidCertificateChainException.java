/*
 * Exception fixed to the INVALID_CERTIFICATE_CHAIN code, constructed with a message alone or a
 * message with its cause.
 */
package kh.gov.camdigikey.client.exception;

public class InvalidCertificateChainException extends BaseException {

	public InvalidCertificateChainException(String message) {
		super(message, ExceptionCode.INVALID_CERTIFICATE_CHAIN);
	}
	
	public InvalidCertificateChainException(String message, Throwable cause) {
		super(message, cause, ExceptionCode.INVALID_CERTIFICATE_CHAIN);
	}

}
