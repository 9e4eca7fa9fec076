/*
 * A plain stand-in for the CamDigiKey server, the government sign-in service, which can't be had
 * here. It is a real HTTPS server on localhost that asks for a client certificate (mutual TLS) and
 * answers the calls of the CamDigiKey client library at the paths of its camdigikey.properties, for
 * one registered client: the example application's (example/application.properties).
 * It has no phone to scan a QR code: a QR code it issued signs in the first user of its own small
 * user list (USERS below). Its keystores are made by stubs/make-keystores.sh.
 *
 * Start (from the project's root; port from -Dcamdigikey.stub.port, 8443 by default):
 *   mvn -B test-compile exec:java -Dexec.mainClass=kh.gov.camdigikey.stub.CamDigiKeyServer
 */
package kh.gov.camdigikey.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class CamDigiKeyServer {

	// the registered client, as the example application sets it
	private static final String CLIENT_ID = "example-client";
	public static final String CLIENT_DOMAIN = "example.local";
	private static final byte[] HMAC_KEY = Base64.getDecoder().decode(
			"pe0FWwL3Yo1/HSb/8c5JwUm5roVnQytOTNBLLmLq4u3QUZceFhWof6PXHF5qg7BegAm//DXDKFtD64RlHudqeQ==");
	private static final byte[] AES_KEY = Base64.getDecoder().decode("cAhRNLUlZOl9VEhwh1d36NkWuNJ5M1KucQYp0Vb5b6s=");
	private static final byte[] AES_IV = Base64.getDecoder().decode("JsCg3mfHAEx5fOy1sjfuNQ==");
	public static final List<String> CLIENT_DOMAINS = List.of(CLIENT_DOMAIN, "other.local");

	// personal code -> name; a QR code signs in the first one
	private static final Map<String, String> USERS = Map.of("010101010", "Sok Dara", "020202020", "Chan Sophea");
	public static final String SIGNED_IN_USER = "010101010";

	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final long TOKEN_LIFETIME = 3_600_000L;

	private final ObjectMapper json = new ObjectMapper();
	private final Map<String, String> names = new HashMap<>(); // path -> its camdigikey.* key
	private final byte[] payloadKey = random(32);
	private final byte[] payloadIv = random(16);
	private final Map<String, Boolean> active = new ConcurrentHashMap<>(); // jti -> not logged out
	private final Map<String, Map<String, Object>> issued = new ConcurrentHashMap<>(); // token -> payload
	private final Set<String> qrCodes = ConcurrentHashMap.newKeySet();
	private PrivateKey signerKey;
	private Certificate[] signerChain;

	public static void main(String[] args) throws Exception {
		int port = new CamDigiKeyServer().start(Integer.getInteger("camdigikey.stub.port", 8443));
		System.out.println("CamDigiKey stand-in server on https://localhost:" + port);
	}

	/** Starts serving on the port (0: any free one) and returns the port. */
	public int start(int port) throws Exception {
		Properties properties = new Properties();
		properties.load(getClass().getResourceAsStream("/camdigikey.properties"));
		properties.forEach((key, path) -> names.put((String) path, ((String) key).substring("camdigikey.".length())));

		KeyStore signer = load("stubs/signer.p12");
		signerKey = (PrivateKey) signer.getKey("signer", PASSWORD);
		signerChain = signer.getCertificateChain("signer");

		KeyStore tls = load("stubs/tls.p12");
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
		keyManagers.init(tls, PASSWORD);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
		trustManagers.init(tls);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = ssl.getDefaultSSLParameters();
				parameters.setNeedClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** Issues a token signed by the signer, its payload encrypted under the payload key. */
	public String token(String type, String domain, String personalCode, long exp) throws Exception {
		Map<String, Object> payload = new HashMap<>();
		String jti = UUID.randomUUID().toString();
		payload.put("jti", jti);
		payload.put("type", type);
		payload.put("domain", domain);
		payload.put("exp", exp);
		if (personalCode != null) {
			payload.put("personalCode", personalCode);
		}
		String data = b64(json.writeValueAsBytes(Map.of("alg", "ES512", "typ", "JWT"))) + "."
				+ b64(aes(Cipher.ENCRYPT_MODE, payloadKey, payloadIv, json.writeValueAsBytes(payload)));
		Signature signature = Signature.getInstance("SHA512withECDSA");
		signature.initSign(signerKey);
		signature.update(MessageDigest.getInstance("SHA-512").digest(data.getBytes()));
		String token = data + "." + b64(signature.sign());
		active.put(jti, true);
		issued.put(token, payload);
		return token;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		try {
			String name = names.get(exchange.getRequestURI().getPath());
			Object answer = "GET".equals(exchange.getRequestMethod()) ? get(name) : post(name, exchange.getRequestBody().readAllBytes());
			body = json.writeValueAsBytes(answer);
		} catch (IllegalArgumentException e) {
			status = 400;
			body = e.getMessage().getBytes();
		} catch (Exception e) {
			status = 500;
			body = e.toString().getBytes();
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Object get(String name) throws Exception {
		if ("server-client-domain-path".equals(name)) {
			return CLIENT_DOMAINS;
		}
		if (!"server-signer-cert-url-path".equals(name)) {
			throw new IllegalArgumentException("unknown path");
		}
		List<String> pems = new ArrayList<>(); // the signer's certificate, then the root's
		for (Certificate certificate : signerChain) {
			pems.add("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes())
					.encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n");
		}
		return pems;
	}

	@SuppressWarnings("unchecked")
	private Object post(String name, byte[] body) throws Exception {
		Map<String, String> wrapped = json.readValue(body, Map.class);
		String params = wrapped.get("params");
		if (!CLIENT_ID.equals(wrapped.get("clientId"))
				|| !b64(hmac((CLIENT_ID + "." + params).getBytes())).equals(wrapped.get("signature"))) {
			throw new IllegalArgumentException("unknown client or bad signature");
		}
		Map<String, Object> request = json.readValue(
				aes(Cipher.DECRYPT_MODE, AES_KEY, AES_IV, Base64.getDecoder().decode(params)), Map.class);
		byte[] cipher = aes(Cipher.ENCRYPT_MODE, AES_KEY, AES_IV, json.writeValueAsBytes(answer(name, request)));
		return Map.of("data", b64(cipher), "signature", b64(hmac(cipher)));
	}

	private Map<String, Object> answer(String name, Map<String, Object> request) throws Exception {
		String jwtId = (String) request.get("jwtId");
		switch (String.valueOf(name)) {
		case "organization-token-url":
			return Map.of("accessToken", token("ORGANIZATION", CLIENT_DOMAIN, null, expiry()));
		case "qr-code-url":
			String qrCode = UUID.randomUUID().toString();
			qrCodes.add(qrCode);
			return Map.of("qrCode", qrCode);
		case "access-token-url":
			if (!qrCodes.remove((String) request.get("authCode"))) {
				throw new IllegalArgumentException("unknown or used QR code");
			}
			return Map.of("accessToken", token("USER", CLIENT_DOMAIN, SIGNED_IN_USER, expiry()));
		case "refresh-access-token-url":
			String personalCode = (String) activeUser(request.get("accessToken")).get("personalCode");
			return Map.of("accessToken", token("USER", CLIENT_DOMAIN, personalCode, expiry()));
		case "payload-key-and-iv-param-url":
			return Map.of("payloadKey", b64(payloadKey), "payloadIVParam", b64(payloadIv));
		case "access-token-status-url":
		case "organization-access-token-status-url":
			return Map.of("status", active.getOrDefault(jwtId, false) ? 1 : 0);
		case "logout-access-token-url":
		case "logout-organization-access-token-url":
			if (jwtId == null || active.replace(jwtId, false) == null) {
				throw new IllegalArgumentException("unknown token");
			}
			return Map.of("status", 0);
		case "lookup-profile-url":
			activeUser(request.get("jwtToken"));
			String code = (String) request.get("personalCode");
			if (code == null || !USERS.containsKey(code)) {
				throw new IllegalArgumentException("unknown personal code");
			}
			return Map.of("personalCode", code, "name", USERS.get(code),
					"accountToken", token("PROFILE_LOOKUP", CLIENT_DOMAIN, code, expiry()));
		default:
			throw new IllegalArgumentException("unknown path");
		}
	}

	private Map<String, Object> activeUser(Object token) {
		Map<String, Object> payload = issued.get(String.valueOf(token));
		if (payload == null || !"USER".equals(payload.get("type")) || !active.get(payload.get("jti"))
				|| (long) payload.get("exp") < System.currentTimeMillis()) {
			throw new IllegalArgumentException("not an active user access token");
		}
		return payload;
	}

	private static long expiry() {
		return System.currentTimeMillis() + TOKEN_LIFETIME;
	}

	private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	private static byte[] hmac(byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA512");
		mac.init(new SecretKeySpec(HMAC_KEY, "HmacSHA512"));
		return mac.doFinal(data);
	}

	private static KeyStore load(String file) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			keyStore.load(in, PASSWORD);
		}
		return keyStore;
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
