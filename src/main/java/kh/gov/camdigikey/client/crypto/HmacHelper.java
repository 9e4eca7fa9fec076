/*
 * Contract for computing a keyed HMAC signature over a byte array.
 */
package kh.gov.camdigikey.client.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public interface HmacHelper {

	public byte[] calculateHmacSignature(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException;
}
