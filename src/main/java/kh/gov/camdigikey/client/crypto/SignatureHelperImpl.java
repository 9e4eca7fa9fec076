/*
 * Verifies SHA512withECDSA signatures against the public key given at construction, with a new
 * Signature object per call.
 */
package kh.gov.camdigikey.client.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class SignatureHelperImpl implements SignatureHelper {

	private static final String JWT_SIGNATURE_ALGORITHM = "SHA512withECDSA";
	
	private PublicKey publicKey;

	@Override
	public boolean validateSignature(byte[] data, byte[] signatureData)
			throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {
		Signature signature = Signature.getInstance(JWT_SIGNATURE_ALGORITHM);
		signature.initVerify(publicKey);
		signature.update(data);
		// The JCA expects DER-encoded signature bytes here; a mismatch returns false, while
		// malformed bytes can throw SignatureException.
		return signature.verify(signatureData);
	}

	public SignatureHelperImpl(final PublicKey publicKey) {
		super();
		this.publicKey = publicKey;
	}

}
