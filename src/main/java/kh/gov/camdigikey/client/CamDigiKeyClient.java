package kh.gov.camdigikey.client;

import java.util.HashMap;

import kh.gov.camdigikey.client.exception.DecryptPayloadErrorException;

/**
 * Every call returns its result as a map keyed by string. In the shown implementation, only
 * validateJwt and verifyAccountToken turn a failure into a map with is_valid false and a null
 * payload. The other calls pass service exceptions straight through.
 */
public interface CamDigiKeyClient {
	
	/**
	 * Validate a JWT token
	 * @param accessToken
	 * @return
	 */
	HashMap<String,Object> validateJwt(String accessToken);
	
	/**
	 * Retrieve an organization access token who uses this client library.
	 * @return
	 */
	HashMap<String,Object> getOrganizationAccessToken();

	/**
	 * Retrieve a QR-code for a user to scan by the scanner.
	 * @return
	 */
	HashMap<String,Object> getQRCode();

	/**
	 * Retrieve a user access token by a QR-code. The QR-code is from getQRCode()
	 * @param qrCode
	 * @return
	 */
	HashMap<String,Object> getUserAccessToken(String qrCode);

	/**
	 * Get a new user access token from the previous user access token.
	 * @param accessToken
	 * @return
	 */
	HashMap<String,Object> refreshUserAccessToken(String accessToken);

	/**
	 * Logout the user by logging out its user access token.
	 * @param accessToken
	 * @return
	 * @throws DecryptPayloadErrorException
	 */
	HashMap<String,Object> logoutAccessToken(String accessToken) throws DecryptPayloadErrorException;

	/**
	 * Look up other users profile by their personal code.
	 * @param userAccessToken
	 * @param personalCode
	 * @return
	 */
	HashMap<String,Object> lookupAccountByPersonalCode(String userAccessToken, String personalCode);
	
	/**
	 * Verify Account Token
	 */
	HashMap<String,Object> verifyAccountToken(String accountToken);
	
}
