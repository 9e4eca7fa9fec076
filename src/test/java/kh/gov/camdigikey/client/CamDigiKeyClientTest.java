package kh.gov.camdigikey.client;

import static kh.gov.camdigikey.stub.CamDigiKeyServer.CLIENT_DOMAIN;
import static kh.gov.camdigikey.stub.CamDigiKeyServer.CLIENT_DOMAINS;
import static kh.gov.camdigikey.stub.CamDigiKeyServer.SIGNED_IN_USER;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import kh.gov.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdigikey.client.exception.InvalidCertificateChainException;
import kh.gov.camdigikey.client.repository.ClientDomainRepository;
import kh.gov.camdigikey.client.repository.SignerCertificateRepository;
import kh.gov.camdigikey.client.schedule.RefreshClientDomainSchedule;
import kh.gov.camdigikey.client.service.ClientDomainService;
import kh.gov.camdigikey.client.service.SignerCertificateService;
import kh.gov.camdigikey.client.wrapper.RequestResponseWrapper;
import kh.gov.camdigikey.stub.CamDigiKeyServer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/** The jobs of the library through the example application's context, against the stand-in server. */
@SpringBootTest
class CamDigiKeyClientTest {

	private static final CamDigiKeyServer SERVER = new CamDigiKeyServer();

	@Autowired
	private CamDigiKeyClient client;

	@Autowired
	private ClientDomainService clientDomainService;

	@Autowired
	private ClientDomainRepository clientDomainRepository;

	@Autowired
	private RefreshClientDomainSchedule refreshClientDomainSchedule;

	@Autowired
	private ScheduledTaskHolder scheduledTaskHolder;

	@Autowired
	private SignerCertificateService signerCertificateService;

	@Autowired
	private SignerCertificateRepository signerCertificateRepository;

	@Autowired
	private RequestResponseWrapper requestResponseWrapper;

	@Autowired
	private CamDigiKeyConfiguration camDigiKeyConfiguration;

	@DynamicPropertySource
	static void startServer(DynamicPropertyRegistry registry) throws Exception {
		int port = SERVER.start(0);
		registry.add("camdigikey.server-based-url", () -> "https://localhost:" + port);
	}

	@Test
	void organizationAccessTokenIsValidUntilLoggedOut() throws Exception {
		String token = (String) client.getOrganizationAccessToken().get("accessToken");

		assertThat(payload(client.validateJwt(token)))
				.containsEntry("type", "ORGANIZATION").containsEntry("domain", CLIENT_DOMAIN);
		// After logout the same, still unexpired token is reported as not valid, so validateJwt's
		// answer depends on the server's status and not only on the signature and expiry.
		assertThat(client.logoutAccessToken(token)).isNotNull();
		assertThat(client.validateJwt(token)).containsEntry("is_valid", false);
	}

	@Test
	void qrCodeGivesAUserAccessTokenValidUntilLoggedOut() throws Exception {
		String qrCode = (String) client.getQRCode().get("qrCode");
		String token = (String) client.getUserAccessToken(qrCode).get("accessToken");

		// payload first asserts is_valid true, so a refused token fails here rather than with a
		// null map.
		assertThat(payload(client.validateJwt(token)))
				.containsEntry("type", "USER").containsEntry("personalCode", SIGNED_IN_USER);
		assertThat(client.logoutAccessToken(token)).isNotNull();
		assertThat(client.validateJwt(token)).containsEntry("is_valid", false);
	}

	@Test
	void refreshUserAccessTokenGivesANewTokenForTheSameUser() {
		String token = userAccessToken();
		String refreshed = (String) client.refreshUserAccessToken(token).get("accessToken");

		assertThat(refreshed).isNotEqualTo(token);
		assertThat(payload(client.validateJwt(refreshed))).containsEntry("personalCode", SIGNED_IN_USER);
	}

	@Test
	void lookupAccountByPersonalCodeGivesAVerifiableAccountToken() {
		HashMap<String, Object> account = client.lookupAccountByPersonalCode(userAccessToken(), "020202020");

		assertThat(account).containsEntry("personalCode", "020202020");
		assertThat(client.verifyAccountToken((String) account.get("accountToken")))
				.containsEntry("type", "PROFILE_LOOKUP").containsEntry("personalCode", "020202020");
	}

	@Test
	void clientDomainsAreRefreshedFromTheServerAtStartAndDaily() throws Exception {
		// The domain is already stored before any manual refresh, so the rows were loaded while
		// the context started; deleting them shows that the refresh call alone refills them.
		assertThat(clientDomainService.existsClientDomain(CLIENT_DOMAIN)).isTrue();
		clientDomainRepository.deleteAll();

		refreshClientDomainSchedule.refreshClientDomain();

		assertThat(CLIENT_DOMAINS).allMatch(clientDomainService::existsClientDomain);
		assertThat(clientDomainService.existsClientDomain("unknown.local")).isFalse();
		// Only proves that some scheduled task is registered, not its timing.
		assertThat(scheduledTaskHolder.getScheduledTasks()).isNotEmpty();
	}

	@Test
	void tokensThatBreakARuleAreNotValid() throws Exception {
		long now = System.currentTimeMillis();
		String[] signed = SERVER.token("USER", CLIENT_DOMAIN, SIGNED_IN_USER, now + 60_000).split("\\.");
		String[] other = SERVER.token("USER", CLIENT_DOMAIN, SIGNED_IN_USER, now + 60_000).split("\\.");
		// Both tokens carry identical claims but different jti values and ciphertexts, so the
		// second signature does not match the first token's header and payload.
		String tampered = signed[0] + "." + signed[1] + "." + other[2];

		assertThat(client.validateJwt(tampered)).containsEntry("is_valid", false);
		// exp one second in the past, so the token is expired.
		assertThat(client.validateJwt(SERVER.token("USER", CLIENT_DOMAIN, SIGNED_IN_USER, now - 1_000)))
				.containsEntry("is_valid", false);
		// The domain is not among the server's client domains.
		assertThat(client.validateJwt(SERVER.token("USER", "unknown.local", SIGNED_IN_USER, now + 60_000)))
				.containsEntry("is_valid", false);
		assertThat(client.validateJwt(SERVER.token("PROFILE_LOOKUP", CLIENT_DOMAIN, SIGNED_IN_USER, now + 60_000)))
				.containsEntry("is_valid", false);
		assertThat(client.verifyAccountToken(SERVER.token("USER", CLIENT_DOMAIN, SIGNED_IN_USER, now + 60_000)))
				.containsEntry("is_valid", false);
	}

	@Test
	void signerChainNotIssuedByTheTrustedRootIsRefused() throws Exception {
		X509Certificate trustedRoot = (X509Certificate) ReflectionTestUtils.getField(signerCertificateService, "trustedRootCert");
		// Makes the signer's own certificate the trusted root; the chain the server sends (signer,
		// then root) cannot end in it, and with the repository emptied there is no stored
		// certificate to fall back on.
		ReflectionTestUtils.setField(signerCertificateService, "trustedRootCert", signerCertificateService.signerCertificate());
		signerCertificateRepository.deleteAll();
		try {
			assertThrows(InvalidCertificateChainException.class, signerCertificateService::signerCertificate);
		} finally {
			// The service bean is shared with the other tests, so the real root must be restored
			// even when the assertion fails.
			ReflectionTestUtils.setField(signerCertificateService, "trustedRootCert", trustedRoot);
		}

		// a self-signed certificate under the signer's name (keytool -genkeypair), beside a copy of the root
		X509Certificate selfSigned = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(getClass().getResourceAsStream("/self-signed-signer.pem"));
		// The self-signed certificate as leaf is refused because the root did not sign it, and in
		// the issuer position it is refused because it is not the trusted root.
		assertThat(verifyChain(trustedRoot, selfSigned, trustedRoot)).isFalse();
		assertThat(verifyChain(trustedRoot, trustedRoot, selfSigned)).isFalse();
	}

	private Boolean verifyChain(X509Certificate trustedRoot, X509Certificate... chain) {
		// Calls the private method by reflection, passing the varargs chain as a single array
		// argument.
		return ReflectionTestUtils.invokeMethod(signerCertificateService, "verifyCertificateChain", trustedRoot, chain);
	}

	@Test
	void tokenWhoseStatusTheServerDoesNotGiveIsNotValid() {
		String token = userAccessToken();
		assertThat(client.validateJwt(token)).containsEntry("is_valid", true);
		String statusUrl = camDigiKeyConfiguration.getAccessTokenStatusUrl();
		camDigiKeyConfiguration.setAccessTokenStatusUrl("/unknown");
		try {
			assertThat(client.validateJwt(token)).containsEntry("is_valid", false);
		} finally {
			camDigiKeyConfiguration.setAccessTokenStatusUrl(statusUrl);
		}
	}

	@Test
	void responseWhoseHmacDoesNotMatchIsDropped() throws Exception {
		HashMap<String, Object> request = new HashMap<>(Map.of("jwtId", "1"));
		HashMap<String, Object> wrapped = requestResponseWrapper.wrapRequest(request);

		// Feeds a request's own params and signature back in as a response; that signature does
		// not match the HMAC checked over the data, so unwrapResponse drops the response and
		// returns null.
		HashMap<String, Object> response = new HashMap<>(Map.of("data", wrapped.get("params"), "signature", wrapped.get("signature")));
		assertThat(requestResponseWrapper.unwrapResponse(response)).isNull();
	}

	@Test
	void callsTheServerRefusesComeBackAsNull() {
		assertThat(client.getUserAccessToken("unknown-qr-code")).isNull();
		assertThat(client.lookupAccountByPersonalCode(userAccessToken(), "999999999")).isNull();
	}

	private String userAccessToken() {
		// Asks for a new QR code each time, because a code already exchanged is refused.
		return (String) client.getUserAccessToken((String) client.getQRCode().get("qrCode")).get("accessToken");
	}

	/**
	 * The validation map holds the payload as a plain Object, hence the unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> payload(HashMap<String, Object> validation) {
		assertThat(validation).containsEntry("is_valid", true);
		return (Map<String, Object>) validation.get("payload");
	}
}
