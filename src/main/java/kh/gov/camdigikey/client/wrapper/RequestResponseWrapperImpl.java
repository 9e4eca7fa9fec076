/*
 * Wraps outgoing request maps into a signed, encrypted envelope, and verifies and then decrypts
 * incoming response envelopes. wrapRequest serializes the map to JSON, AES-encrypts it and
 * Base64-encodes the result as params, then HMAC-signs the clientId and params together.
 * unwrapResponse checks an HMAC over the decoded data before it decrypts that data and parses it
 * back into a map. Both methods depend on the injected configuration, AES helper, HMAC helper and
 * ObjectMapper.
 */
package kh.gov.camdigikey.client.wrapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kh.gov.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdigikey.client.crypto.AesHelper;
import kh.gov.camdigikey.client.crypto.HmacHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequestResponseWrapperImpl implements RequestResponseWrapper {

	@Autowired
	private CamDigiKeyConfiguration camDigiKeyConfiguration;

	@Autowired
	private AesHelper aesHelper;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private HmacHelper hmacHelper;

	@Override
	public HashMap<String, Object> wrapRequest(HashMap<String, Object> request) throws NoSuchAlgorithmException,
			JsonProcessingException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchProviderException {

		// Null or empty input yields null rather than an envelope, so callers must null-check the
		// result.
		if (request != null && !request.isEmpty()) {
			HashMap<String, Object> wrapRequest = new HashMap<>();
			wrapRequest.put("clientId", this.camDigiKeyConfiguration.getClientId());
			// The JSON bytes are encrypted first and then Base64-encoded, so the ciphertext
			// travels as a string, and that exact string is what gets signed next.
			String params = Base64.getEncoder()
					.encodeToString(this.aesHelper.encrypt(this.objectMapper.writeValueAsBytes(request)));
			wrapRequest.put("params", params);
			// signature is the HMAC of "<clientId>.<params>"
			wrapRequest.put("signature", Base64.getEncoder().encodeToString(this.hmacHelper
					.calculateHmacSignature(String.format("%s.%s", camDigiKeyConfiguration.getClientId(), params).getBytes())));
			return wrapRequest;
		}

		return null;

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public HashMap<String, Object> unwrapResponse(HashMap<String, Object> response)
			throws InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchPaddingException, IOException, NoSuchProviderException {

		// A null or empty response returns null, and so does a signature mismatch below; the
		// caller cannot tell these two cases apart.
		if (response != null && !response.isEmpty()) {
			// Both entries are cast to String, so a value of any other type throws
			// ClassCastException.
			String cipherData = (String) response.get("data");
			String signature = (String) response.get("signature");

			// only decrypt when the HMAC over the raw cipher bytes matches the signature
			if (MessageDigest.isEqual(signature.getBytes(), Base64.getEncoder().encodeToString(this.hmacHelper
					.calculateHmacSignature(Base64.getDecoder().decode(cipherData.getBytes()))).getBytes())) {
				// The data is Base64-decoded a second time because the bytes decoded for the check
				// are not kept; the decrypted JSON is then read into a raw HashMap.
				return this.objectMapper.readValue(
						this.aesHelper.decrypt(Base64.getDecoder().decode(cipherData.getBytes())), HashMap.class);
			} else {
				return null;
			}
		}

		return null;

	}

}
