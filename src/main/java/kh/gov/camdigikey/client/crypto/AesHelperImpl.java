/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using one key and one
 * IV fixed at construction. Each call gets a new Cipher, so the object keeps no cipher state
 * between calls, and the same input always encrypts to the same output.
 */
package kh.gov.camdigikey.client.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesHelperImpl implements AesHelper {

	private static final String ALGORITHM = "AES";
	
	private static final String CIPHER_NAME = "AES/CBC/PKCS5PADDING";

	private SecretKey secretKey;
	
	private IvParameterSpec ivParameterSpec;

	/**
	 * The key must be 16, 24 or 32 bytes and the IV 16 bytes; wrong sizes are not caught here but
	 * make cipher.init throw.
	 */
	public AesHelperImpl(byte[] secretKeyData, byte[] ivParameterSpecData) {
		this.secretKey = new SecretKeySpec(secretKeyData, ALGORITHM);
		this.ivParameterSpec = new IvParameterSpec(ivParameterSpecData);
	}

	public byte[] encrypt(byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchProviderException {
		Cipher cipher = Cipher.getInstance(CIPHER_NAME);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
		// Padding always adds 1 to 16 bytes: 20 bytes of input give 32 bytes out, and 16 bytes
		// also give 32.
		return cipher.doFinal(data);
	}

	public byte[] decrypt(byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchProviderException {
		Cipher cipher = Cipher.getInstance(CIPHER_NAME);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
		return cipher.doFinal(data);
	}

	public AesHelperImpl(final SecretKey secretKey, final IvParameterSpec ivParameterSpec) {
		super();
		this.secretKey = secretKey;
		this.ivParameterSpec = ivParameterSpec;
	}
	
	
}
