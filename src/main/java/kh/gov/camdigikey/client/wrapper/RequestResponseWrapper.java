/*
 * Declares the contract for exchanging maps with a remote service. wrapRequest turns an outgoing
 * parameter map into a transport map, and unwrapResponse turns a received map back into plain
 * data. Both methods pass the checked crypto and JSON exceptions on to the caller instead of
 * handling them.
 */
package kh.gov.camdigikey.client.wrapper;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface RequestResponseWrapper {

	public HashMap<String, Object> wrapRequest(HashMap<String, Object> request) throws NoSuchAlgorithmException,
			JsonProcessingException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchProviderException;

	public HashMap<String, Object> unwrapResponse(HashMap<String, Object> response)
			throws InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchPaddingException, IOException, NoSuchProviderException;

}
