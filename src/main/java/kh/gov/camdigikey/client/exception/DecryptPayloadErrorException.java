/*
 * Exception carrying the DECRYPT_PAYLOAD_ERROR code; the second constructor keeps the underlying
 * throwable for the stack trace.
 */
package kh.gov.camdigikey.client.exception;

public class DecryptPayloadErrorException extends BaseException {

	public DecryptPayloadErrorException(String message) {
		super(message, ExceptionCode.DECRYPT_PAYLOAD_ERROR);
	}
	
	public DecryptPayloadErrorException(String message, Throwable cause) {
		super(message, cause, ExceptionCode.DECRYPT_PAYLOAD_ERROR);
	}

}
