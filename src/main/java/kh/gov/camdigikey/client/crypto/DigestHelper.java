/*
 * Contract for hashing a byte array into a fixed-size digest.
 */
package kh.gov.camdigikey.client.crypto;

import java.security.NoSuchAlgorithmException;

public interface DigestHelper {

	public byte[] digest(byte[] data) throws NoSuchAlgorithmException;
	
}
