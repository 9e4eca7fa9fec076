/*
 * Hashes bytes with SHA-512, taking a new MessageDigest on each call, so no digest state is shared
 * between calls.
 */
package kh.gov.camdigikey.client.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestHelperImpl implements DigestHelper {

	private static final String ALGORITHM = "SHA-512";

	@Override
	public byte[] digest(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(ALGORITHM).digest(data);
	}

}
