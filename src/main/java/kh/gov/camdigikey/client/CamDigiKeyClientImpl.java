/*
 * Spring component that fulfils the client interface by handing each call to the injected
 * AuthenticationService and returning its map unchanged. Only validateJwt and verifyAccountToken
 * catch BaseException: they log the error text from ErrorLogUtility and return a fresh map with
 * is_valid false and payload null, so callers of those two see a failure as a result rather than
 * an exception. Every other method passes on whatever the service throws. Both collaborators are
 * field-injected, so the class works only when Spring creates it.
 */
package kh.gov.camdigikey.client;

import java.util.HashMap;

import kh.gov.camdigikey.client.exception.BaseException;
import kh.gov.camdigikey.client.exception.DecryptPayloadErrorException;
import kh.gov.camdigikey.client.service.AuthenticationService;
import kh.gov.camdigikey.client.utility.ErrorLogUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CamDigiKeyClientImpl implements CamDigiKeyClient {

	private static final Logger log = LoggerFactory.getLogger(CamDigiKeyClientImpl.class);

	@Autowired
	private ErrorLogUtility errorLogUtility;
	
	@Autowired
	private AuthenticationService authenticationService;

	@Override
	public HashMap<String, Object> validateJwt(String accessToken) {
		try {
			return authenticationService.verifyAccessToken(accessToken);
		} catch (BaseException e) {
			log.error(errorLogUtility.getErrorStackTrace(e));
			// The fallback map has just these two keys, so a caller reading any other key from a
			// failed validation gets null.
			HashMap<String, Object> result = new HashMap<>();
			result.put("is_valid", false);
			result.put("payload", null);
			return result;
		}
	}

	@Override
	public HashMap<String, Object> getOrganizationAccessToken() {
		return authenticationService.getOrganizationAccessToken();
	}

	@Override
	public HashMap<String, Object> getQRCode() {
		return authenticationService.getQRCode();
	}

	@Override
	public HashMap<String, Object> getUserAccessToken(String qrCode) {
		return authenticationService.getUserAccessToken(qrCode);
	}

	@Override
	public HashMap<String, Object> refreshUserAccessToken(String accessToken) {
		return authenticationService.refreshUserAccessToken(accessToken);
	}

	@Override
	public HashMap<String, Object> logoutAccessToken(String accessToken) throws DecryptPayloadErrorException {
		return authenticationService.logoutAccessToken(accessToken);
	}

	@Override
	public HashMap<String, Object> lookupAccountByPersonalCode(String userAccessToken, String personalCode) {
		// The interface method name says account, but the call goes to the service's user-profile
		// lookup with both arguments in the same order.
		return authenticationService.lookupUserProfileByPersonalCode(userAccessToken, personalCode);
	}

	@Override
	public HashMap<String, Object> verifyAccountToken(String accountToken) {
		try {
			return authenticationService.verifyAccountToken(accountToken);
		} catch (BaseException e) {
			log.error(errorLogUtility.getErrorStackTrace(e));
			HashMap<String, Object> result = new HashMap<>();
			result.put("is_valid", false);
			result.put("payload", null);
			return result;
		}
	}
}
