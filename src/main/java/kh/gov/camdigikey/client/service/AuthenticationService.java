/*
 * Declares the client's authentication operations: fetching organization and user access tokens
 * and a QR code, token refresh, status lookups, profile lookup by personal code, token
 * verification and logout. Most results come back as HashMap<String, Object>, so callers read
 * fields by key with no compile-time types; only the two verify methods and logout declare checked
 * exceptions.
 */
package kh.gov.camdigikey.client.service;

import java.util.HashMap;

import kh.gov.camdigikey.client.exception.AccessTokenIdEmptyException;
import kh.gov.camdigikey.client.exception.DecryptPayloadErrorException;
import kh.gov.camdigikey.client.exception.DisabledAccessTokenException;
import kh.gov.camdigikey.client.exception.ExpiredAccessTokenException;
import kh.gov.camdigikey.client.exception.InvalidAccessTokenTypeException;
import kh.gov.camdigikey.client.exception.InvalidAccountTokenTypeException;
import kh.gov.camdigikey.client.exception.InvalidClientDomainException;
import kh.gov.camdigikey.client.exception.InvalidTokenSignatureException;
import kh.gov.camdigikey.client.model.PayloadKey;

public interface AuthenticationService {

    public HashMap<String, Object> getOrganizationAccessToken();

    public HashMap<String, Object> getQRCode();

    public HashMap<String, Object> getUserAccessToken(String authorizationCode);

    public HashMap<String, Object> refreshUserAccessToken(String accessToken);

    /**
     * Returns the entity rather than a map, so callers reach payloadKey and ivParam through typed
     * getters.
     */
    public PayloadKey getPayloadKeyAndIVParam();

    public HashMap<String, Object> getAccessTokenStatus(String jwtId);

    public HashMap<String, Object> getOrganizationAccessTokenStatus(String jwtId);

    public HashMap<String, Object> lookupUserProfileByPersonalCode(String accessToken, String personalCode);

    /**
     * Each failure of access token checking surfaces as its own checked exception, so callers can
     * answer an expired token differently from a bad signature.
     */
    public HashMap<String, Object> verifyAccessToken(String accessToken) throws InvalidTokenSignatureException, InvalidClientDomainException, ExpiredAccessTokenException,
            DisabledAccessTokenException, DecryptPayloadErrorException, AccessTokenIdEmptyException, InvalidAccessTokenTypeException;

    public HashMap<String, Object> verifyAccountToken(String token) throws InvalidTokenSignatureException, DecryptPayloadErrorException, ExpiredAccessTokenException,
            InvalidClientDomainException, InvalidAccountTokenTypeException;

    public HashMap<String, Object> logoutAccessToken(String accessToken) throws DecryptPayloadErrorException;

}
