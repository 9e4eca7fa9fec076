package kh.gov.camdigikey;

import java.util.HashMap;

import kh.gov.camdigikey.client.CamDigiKeyClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The shortest Spring Boot application that signs its users in through CamDigiKey with this library.
 * Its application.properties points the library at the server (the stand-in of stubs/ on localhost);
 * it calls each job of CamDigiKeyClient in turn and prints what comes back.
 */
@SpringBootApplication
public class CamDigiKeyExample {

	public static void main(String[] args) throws Exception {
		// Closing the context at the end stops its beans, so the program ends after the last
		// print.
		try (ConfigurableApplicationContext context = SpringApplication.run(CamDigiKeyExample.class, args)) {
			CamDigiKeyClient client = context.getBean(CamDigiKeyClient.class);

			HashMap<String, Object> organization = client.getOrganizationAccessToken();
			print("organization access token", organization);
			print("validateJwt(organization access token)", client.validateJwt((String) organization.get("accessToken")));

			HashMap<String, Object> qrCode = client.getQRCode();
			print("QR code", qrCode);
			// Each QR code is asked for once and spent on one user access token.
			String userToken = (String) client.getUserAccessToken((String) qrCode.get("qrCode")).get("accessToken");
			print("user access token", userToken);
			print("validateJwt(user access token)", client.validateJwt(userToken));
			print("refreshUserAccessToken", client.refreshUserAccessToken(userToken));

			HashMap<String, Object> account = client.lookupAccountByPersonalCode(userToken, "020202020");
			print("lookupAccountByPersonalCode(020202020)", account);
			// The server refuses this personal code, so this prints null.
			print("lookupAccountByPersonalCode(999999999)", client.lookupAccountByPersonalCode(userToken, "999999999"));
			// account is null when the lookup above is refused, and this line then throws.
			print("verifyAccountToken", client.verifyAccountToken((String) account.get("accountToken")));

			print("logoutAccessToken(user access token)", client.logoutAccessToken(userToken));
			// The token was logged out just above, so this should print is_valid false.
			print("validateJwt(logged-out user access token)", client.validateJwt(userToken));
		}
	}

	private static void print(String what, Object result) {
		System.out.println(what + ": " + result);
	}
}
