/*
 * Contract for checking a signature over data, returning true only when the signature matches.
 */
package kh.gov.camdigikey.client.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

public interface SignatureHelper {

	public boolean validateSignature(byte[] data, byte[] signatureData)
			throws InvalidKeyException, SignatureException, NoSuchAlgorithmException;
}
