/*
 * Sends client requests to the configured server and checks access and account tokens locally.
 * Every server call goes through requestToServer, which wraps a request map, posts it and unwraps
 * the reply, returning null on any failure. Token checks split the token at its dots and verify
 * the signature over the first two parts with the signer certificate's public key. They then
 * decrypt the second part with the AES key and IV kept in PayloadKeyRepository and test the
 * decrypted claims. The payload key is fetched from the server only while the repository holds
 * none.
 */
package kh.gov.camdigikey.client.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import kh.gov.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdigikey.client.crypto.AesHelper;
import kh.gov.camdigikey.client.crypto.AesHelperImpl;
import kh.gov.camdigikey.client.crypto.DigestHelper;
import kh.gov.camdigikey.client.crypto.SignatureHelper;
import kh.gov.camdigikey.client.crypto.SignatureHelperImpl;
import kh.gov.camdigikey.client.exception.AccessTokenIdEmptyException;
import kh.gov.camdigikey.client.exception.DecryptPayloadErrorException;
import kh.gov.camdigikey.client.exception.DisabledAccessTokenException;
import kh.gov.camdigikey.client.exception.ExpiredAccessTokenException;
import kh.gov.camdigikey.client.exception.InvalidAccessTokenTypeException;
import kh.gov.camdigikey.client.exception.InvalidAccountTokenTypeException;
import kh.gov.camdigikey.client.exception.InvalidClientDomainException;
import kh.gov.camdigikey.client.exception.InvalidTokenSignatureException;
import kh.gov.camdigikey.client.model.PayloadKey;
import kh.gov.camdigikey.client.repository.PayloadKeyRepository;
import kh.gov.camdigikey.client.utility.ErrorLogUtility;
import kh.gov.camdigikey.client.wrapper.RequestResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

@Component
public class AuthenticationServiceImpl implements AuthenticationService {

    private final static Logger log = LoggerFactory.getLogger(AuthenticationServiceImpl.class);
    /**
     * Value of the "status" field in a token-status reply that marks the token as active; any
     * other value, or no reply at all, makes validateTokenStatus return false.
     */
    public final static int STATUS_ACCESS_TOKEN_ACTIVE = 1;
    /**
     * These values are compared exactly, case included, with the "type" claim of a decrypted
     * payload; PROFILE_LOOKUP is the only type verifyAccountToken accepts.
     */
    private static String JWT_TYPE_ORGANIZATION = "ORGANIZATION";
    private static String JWT_TYPE_USER = "USER";
    private static String JWT_TYPE_PROFILE_LOOKUP = "PROFILE_LOOKUP";

    @Autowired
    private SignerCertificateService signerCertificateService;

    @Autowired
    private DigestHelper digestHelper;

    @Autowired
    private ClientDomainService clientDomainService;

    /**
     * The payload-key and token-status lookups inside this class are made through this injected
     * AuthenticationService bean rather than directly on this instance.
     */
    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private CamDigiKeyConfiguration camDigiKeyConfiguration;

    @Autowired
    private RequestResponseWrapper requestResponseWrapper;

    @Autowired
    private WebClientFactory webClientFactory;

    @Autowired
    private PayloadKeyRepository payloadKeyRepository;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ErrorLogUtility errorLogUtility;

    /**
     * Requests an organization token for the configured client, with requestedDate as the current
     * epoch time in milliseconds; the result is the unwrapped reply, or null if the call fails in
     * any way.
     */
    @Override
    public HashMap<String, Object> getOrganizationAccessToken() {
        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        request.put("requestedDate", new Date().getTime());
        return requestToServer(request, camDigiKeyConfiguration.getOrganizationTokenUrl());
    }

    /**
     * Builds the same clientId, domain and requestedDate body as the organization token request
     * and differs only in the target URL.
     */
    @Override
    public HashMap<String, Object> getQRCode() {
        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        request.put("requestedDate", new Date().getTime());
        return requestToServer(request, camDigiKeyConfiguration.getQrCodeUrl());
    }

    /**
     * Exchanges the scanned code, sent as authCode, for a user token; unlike most requests here,
     * this body carries no domain or requestedDate.
     */
    @Override
    public HashMap<String, Object> getUserAccessToken(String qrCode) {
        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("authCode", qrCode);
        return requestToServer(request, camDigiKeyConfiguration.getAccessTokenUrl());
    }

    @Override
    public HashMap<String, Object> refreshUserAccessToken(String accessToken) {
        HashMap<String, Object> request = new HashMap<>();
        request.put("accessToken", accessToken);
        return requestToServer(request, camDigiKeyConfiguration.getRefreshAccessTokenUrl());
    }

    /**
     * Shared transport for every server call: the target is the configured base URL with the given
     * path appended. Null is returned for a missing or non-2xx response, an empty body and any
     * exception, so callers cannot tell these cases apart.
     */
    private HashMap<String, Object> requestToServer(HashMap<String, Object> request, String url) {
        try {
            // The plain map is wrapped by RequestResponseWrapper before sending, and the reply is
            // unwrapped by it at the end, so both directions use its format.
            HashMap<String, Object> wrapRequest = requestResponseWrapper.wrapRequest(request);
            WebClient webClient = webClientFactory.getWebClient(String.format("%s%s", camDigiKeyConfiguration.getServerBasedUrl(), url));
            WebClient.RequestBodyUriSpec requestBodyUriSpec = webClient.post();
            requestBodyUriSpec.body(BodyInserters.fromValue(wrapRequest));
            ClientResponse clientResponse = requestBodyUriSpec.exchange().block();

            if (clientResponse == null
                    || !clientResponse.statusCode().is2xxSuccessful()) {
                if (clientResponse != null) {
                    // The unread body of a failed response is released so the connection is not
                    // left holding unconsumed data.
                    clientResponse.releaseBody().block();
                }
                return null;
            }

            String responseStr = clientResponse.bodyToMono(String.class).block();
            if (responseStr == null) {
                return null;
            }

            HashMap<String, Object> wrapResponse = objectMapper.readValue(responseStr, HashMap.class);

            return requestResponseWrapper.unwrapResponse(wrapResponse);
        } catch (Exception e) {
            log.error(errorLogUtility.getErrorStackTrace(e));
            return null;
        }
    }

    /**
     * Returns the first stored payload key by id order. Only when the table is empty does it ask
     * the server, store the returned key and IV with validDate set to now, and return them.
     * validDate is not read here, so a stored key is reused on every later call.
     */
    @Override
    public PayloadKey getPayloadKeyAndIVParam() {

        PayloadKey payloadKey = payloadKeyRepository.getFirstByOrderById();

        if (payloadKey == null) {

            HashMap<String, Object> request = new HashMap<>();
            request.put("clientId", camDigiKeyConfiguration.getClientId());
            request.put("requestedDate", new Date().getTime());
            request.put("domain", camDigiKeyConfiguration.getClientDomain());
            HashMap<String, Object> response = requestToServer(request, camDigiKeyConfiguration.getPayloadKeyAndIvParamUrl());

            payloadKey = new PayloadKey();
            // Key and IV are stored as the strings received; decryptAccessTokenPayload
            // Base64-decodes both when it uses them.
            payloadKey.setIvParam(response.get("payloadIVParam").toString());
            payloadKey.setPayloadKey(response.get("payloadKey").toString());
            payloadKey.setValidDate(new Timestamp(new Date().getTime()));

            // The row is written at once, and later calls read it through getFirstByOrderById
            // instead of contacting the server.
            payloadKeyRepository.saveAndFlush(payloadKey);
        }

        return payloadKey;
    }

    @Override
    public HashMap<String, Object> getAccessTokenStatus(String jwtId) {
        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("jwtId", jwtId);
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        return requestToServer(request, camDigiKeyConfiguration.getAccessTokenStatusUrl());
    }

    @Override
    public HashMap<String, Object> getOrganizationAccessTokenStatus(String jwtId) {
        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("jwtId", jwtId);
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        return requestToServer(request, camDigiKeyConfiguration.getOrganizationAccessTokenStatusUrl());
    }

    /**
     * Decrypts the payload part to read the token's type and jti, then asks the server to end that
     * token. USER goes to the user logout URL and every other type to the organization logout URL.
     * A decryption failure throws before any request is sent.
     */
    @Override
    public HashMap<String, Object> logoutAccessToken(String accessToken) throws DecryptPayloadErrorException {
        String[] chunks = accessToken.split("\\.");
        HashMap<String, Object> payload = decryptAccessTokenPayload(chunks[1]);
        String accessTokenType = payload.get("type").toString();
        String jti = payload.get("jti").toString();

        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("jwtId", jti);
        request.put("domain", camDigiKeyConfiguration.getClientDomain());

        if (accessTokenType.compareTo(JWT_TYPE_USER) == 0) {
            return requestToServer(request, camDigiKeyConfiguration.getLogoutAccessTokenUrl());
        } else {
            return requestToServer(request, camDigiKeyConfiguration.getLogoutOrganizationAccessTokenUrl());
        }
    }

    /**
     * Forwards the caller's access token as jwtToken together with the personal code; the server
     * performs the lookup.
     */
    @Override
    public HashMap<String, Object> lookupUserProfileByPersonalCode(String accessToken, String personalCode) {
        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        request.put("personalCode", personalCode);
        request.put("jwtToken", accessToken);
        return requestToServer(request, camDigiKeyConfiguration.getLookupProfileUrl());
    }

    /**
     * Hashes the signed bytes with DigestHelper and checks the signature over that hash with the
     * signer certificate's public key. Any exception, including failure to obtain the certificate,
     * is logged and reported as false, which the callers turn into InvalidTokenSignatureException.
     */
    private Boolean validateTokenSignature(byte[] data, byte[] signature) {
        try {
            // verify signature
            byte[] shaData = digestHelper.digest(data);
            X509Certificate signerCertificate = signerCertificateService.signerCertificate();
            SignatureHelper signatureHelper = new SignatureHelperImpl(signerCertificate.getPublicKey());

            return signatureHelper.validateSignature(shaData, signature);
        } catch (Exception e) {
            log.error(errorLogUtility.getErrorStackTrace(e));
            return false;
        }
    }

    /**
     * Checks a user or organization access token in a fixed order: signature, payload decryption,
     * client domain, expiry, then server-side status. Because the status request comes last, a
     * token that fails an earlier check never causes it. On success it returns is_valid true and
     * the decrypted payload under "payload"; every failure is an exception.
     */
    @Override
    public HashMap<String, Object> verifyAccessToken(String accessToken) throws InvalidTokenSignatureException, InvalidClientDomainException, ExpiredAccessTokenException, DisabledAccessTokenException, DecryptPayloadErrorException, AccessTokenIdEmptyException, InvalidAccessTokenTypeException {

        Base64.Decoder b64Decoder = Base64.getDecoder();

        // Expects three dot-separated parts: the first two are the signed data, and the third is
        // the signature in standard Base64.
        String[] chunks = accessToken.split("\\.");

        // The signature covers the encoded header and payload joined by a dot, exactly as they
        // appear in the token, not their decoded content.
        String data = chunks[0].concat(".").concat(chunks[1]);
        byte[] signatureData = b64Decoder.decode(chunks[2].getBytes());

        HashMap<String, Object> result = new HashMap<>();

        // Validate signature
        if (!validateTokenSignature(data.getBytes(), signatureData)) {
            throw new InvalidTokenSignatureException("Invalid user access token signature.");
        }

        // Decode payload
        HashMap<String, Object> payload = decryptAccessTokenPayload(chunks[1]);

        if (!validateClientDomain(payload)) {
            throw new InvalidClientDomainException("Invalid client domain in access token.");
        }

        if (!validateExpiration(payload)) {
            throw new ExpiredAccessTokenException("Access token is expired.");
        }

        if (!validateTokenStatus(payload)) {
            throw new DisabledAccessTokenException("Access token has been disabled.");
        }

        result.put("is_valid", true);
        result.put("payload", payload);

        return result;
    }

    /**
     * exp is epoch milliseconds, compared with Date.getTime(), and a token is still valid at the
     * exact exp instant: exp 5000 with now 5000 gives true, and now 5001 gives false. A payload
     * without exp counts as expired.
     */
    private Boolean validateExpiration(HashMap<String, Object> payload) {

        if (payload.containsKey("exp")) {
            long now = new Date().getTime();
            return now <= (long) payload.get("exp");
        }

        return false;
    }

    /**
     * True only if the type claim is present and equals the given type exactly.
     */
    private Boolean validateType(HashMap<String, Object> payload, String type) {

        return payload.containsKey("type")
                && type.compareTo((String) payload.get("type")) == 0;
    }

    /**
     * The domain claim must be one of the domains held by ClientDomainService; a payload without
     * it fails.
     */
    private Boolean validateClientDomain(HashMap<String, Object> payload) {
        if (payload.containsKey("domain")) {
            return clientDomainService.existsClientDomain((String) payload.get("domain"));
        }

        return false;
    }

    /**
     * Requires a non-empty jti, then asks the server whether that token is still active, using the
     * endpoint that matches its type. A null reply from any failed request counts as inactive.
     * Types other than USER and ORGANIZATION throw, so a PROFILE_LOOKUP token cannot pass
     * verifyAccessToken.
     */
    private Boolean validateTokenStatus(HashMap<String, Object> payload) throws AccessTokenIdEmptyException, InvalidAccessTokenTypeException {

        String jti = payload.containsKey("jti") ? payload.get("jti").toString() : null;
        String accessTokenType = payload.get("type").toString();
        if (jti == null || jti.isEmpty()) {
            throw new AccessTokenIdEmptyException("Access token ID must not be null or empty.");
        }

        if (accessTokenType.compareTo(JWT_TYPE_USER) == 0) {
            // Check if access token is active on the server
            HashMap<String, Object> response = authenticationService.getAccessTokenStatus(jti);
            return response != null && (int) response.get("status") == STATUS_ACCESS_TOKEN_ACTIVE;
        } else if (accessTokenType.compareTo(JWT_TYPE_ORGANIZATION) == 0) {
            // Check if organization access token is active on the server
            HashMap<String, Object> response = authenticationService.getOrganizationAccessTokenStatus(jti);
            return response != null && (int) response.get("status") == STATUS_ACCESS_TOKEN_ACTIVE;
        } else {
            throw new InvalidAccessTokenTypeException("Invalid access token type.");
        }
    }

    /**
     * Base64-decodes the stored key, the IV and the payload part, decrypts with AES, and parses
     * the plaintext as a JSON object. Every failure along the way, including getting the key, is
     * logged and rethrown as DecryptPayloadErrorException.
     */
    private HashMap<String, Object> decryptAccessTokenPayload(String payload) throws DecryptPayloadErrorException {
        try {
            PayloadKey payloadKey = authenticationService.getPayloadKeyAndIVParam();

            Base64.Decoder decoder = Base64.getDecoder();
            AesHelper aesHelper = new AesHelperImpl(decoder.decode(payloadKey.getPayloadKey().getBytes()), decoder.decode(payloadKey.getIvParam().getBytes()));

            return objectMapper.readValue(aesHelper.decrypt(decoder.decode(payload.getBytes())), HashMap.class);
        } catch (Exception e) {
            log.error(errorLogUtility.getErrorStackTrace(e));
            throw new DecryptPayloadErrorException("Unable to decrypt the payload in access token.");
        }
    }

    /**
     * Checks a profile-lookup account token: signature, payload decryption, type PROFILE_LOOKUP,
     * expiry, then client domain. Unlike verifyAccessToken, it makes no status request and returns
     * the decrypted payload itself rather than a result map.
     */
    @Override
    public HashMap<String, Object> verifyAccountToken(String accountToken)
            throws InvalidTokenSignatureException,
            DecryptPayloadErrorException,
            ExpiredAccessTokenException,
            InvalidClientDomainException,
            InvalidAccountTokenTypeException {

        Base64.Decoder b64Decoder = Base64.getDecoder();

        String[] chunks = accountToken.split("\\.");

        String data = chunks[0].concat(".").concat(chunks[1]);
        byte[] signatureData = b64Decoder.decode(chunks[2].getBytes());

        // Validate signature
        if (!validateTokenSignature(data.getBytes(), signatureData)) {
            throw new InvalidTokenSignatureException("Invalid account token signature.");
        }

        // Decode payload
        HashMap<String, Object> payload = decryptAccessTokenPayload(chunks[1]);
        // Check type of token
        if (!validateType(payload, JWT_TYPE_PROFILE_LOOKUP)) {
            throw new InvalidAccountTokenTypeException("Invalid account token type.");
        }

        // Check expiration
        if (!validateExpiration(payload)) {
            throw new ExpiredAccessTokenException("Account token is expired.");
        }

        // Check client domain
        if (!validateClientDomain(payload)) {
            throw new InvalidClientDomainException("Invalid account token client domain.");
        }

        return payload;
    }
}
