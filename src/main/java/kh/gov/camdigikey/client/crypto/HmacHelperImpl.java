/*
 * Computes an HMAC-SHA512 over the given bytes with the key bytes held since construction,
 * creating a new Mac and key object on each call; the result is always 64 bytes.
 */
package kh.gov.camdigikey.client.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class HmacHelperImpl implements HmacHelper {

	private final static String ALGORITHM = "HmacSHA512";

	private byte[] hmacKeyData;

	public byte[] calculateHmacSignature(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
		Mac hmac = Mac.getInstance(ALGORITHM);
		SecretKey hmacKey = new SecretKeySpec(hmacKeyData, ALGORITHM);
		hmac.init(hmacKey);

		return hmac.doFinal(data);
	}

	public HmacHelperImpl(final byte[] hmacKeyData) {
		super();
		this.hmacKeyData = hmacKeyData;
	}

}
