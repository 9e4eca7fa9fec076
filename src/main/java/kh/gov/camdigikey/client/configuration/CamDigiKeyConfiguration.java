/*
 * Binds the camdigikey.* entries of camdigikey.properties into string fields and turns them into
 * Spring beans for the AES, HMAC and digest helpers and an HTTP client factory. The static block
 * registers BouncyCastle as a security provider when the class loads, before any bean here is
 * built. The trusted root certificate is read from the trust store and passed by qualifier into
 * the web client factory. The factory also gets the client private key entry from a second
 * keystore.
 */
package kh.gov.camdigikey.client.configuration;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import kh.gov.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdigikey.client.connection.WebClientFactoryImpl;
import kh.gov.camdigikey.client.crypto.AesHelper;
import kh.gov.camdigikey.client.crypto.AesHelperImpl;
import kh.gov.camdigikey.client.crypto.DigestHelper;
import kh.gov.camdigikey.client.crypto.DigestHelperImpl;
import kh.gov.camdigikey.client.crypto.HmacHelper;
import kh.gov.camdigikey.client.crypto.HmacHelperImpl;

import lombok.Data;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Lombok's generated setters let the prefix binding fill each field from the matching camdigikey.*
 * key.
 */
@Data
@Configuration
@EnableScheduling
@PropertySource("classpath:camdigikey.properties")
@ConfigurationProperties(prefix = "camdigikey")
public class CamDigiKeyConfiguration {
	static {
		// Register BouncyCastle Security Provider
		Security.addProvider(new BouncyCastleProvider());
	}

	/*
	 * Credential Properties
	 */
	private String clientId;
	/**
	 * Base64 text, decoded into raw key bytes for the HMAC helper.
	 */
	private String hmacKey;
	private String aesSecretKey;
	/**
	 * Base64 text, decoded alongside aesSecretKey when the AES helper bean is built.
	 */
	private String aesIvParams;
	private String clientDomain;

	/*
	 * Http Client Servers
	 */
	private String organizationTokenUrl;
	private String qrCodeUrl;
	private String accessTokenUrl;
	private String refreshAccessTokenUrl;
	private String logoutAccessTokenUrl;
	private String userProfileUrl;
	private String payloadKeyAndIvParamUrl;
	private String accessTokenStatusUrl;
	private String organizationAccessTokenStatusUrl;
	private String logoutOrganizationAccessTokenUrl;
	private String lookupProfileUrl;

	/*
	 * TLS configuration
	 */
	private String clientKeystoreType;
	private String clientKeystoreFile;
	private String clientKeystoreFilePassword;
	private String clientKeystoreClientKeyEntryName;
	private String clientKeystoreClientKeyEntryPassword;
	/**
	 * Comma-separated list split with no trimming, so "TLSv1.2,TLSv1.3" gives two entries, while
	 * "TLSv1.2, TLSv1.3" keeps a leading space in the second.
	 */
	private String protocols;
	private String clientTrustStoreFile;
	private String clientTrustStoreFilePassword;
	private String clientTrustStoreTrustedRootCertEntryName;

	/*
	 * Server Configuration
	 */
	private String serverBasedUrl;
	private String serverSignerCertUrlPath;
	private String serverClientDomainPath;

	@Bean
	@Qualifier("camdigikey_trusted_root_cert")
	public X509Certificate getTrustedRootCa() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		final KeyStore tlsTrustStore = this.loadKeyStore(this.clientTrustStoreFile, this.clientTrustStoreFilePassword);
		// KeyStore.getCertificate returns null when the alias is absent, so a wrong entry name
		// yields a null certificate rather than an error here.
		return (X509Certificate) tlsTrustStore.getCertificate(this.clientTrustStoreTrustedRootCertEntryName);
	}

	private KeyStore loadKeyStore(final String path, final String password) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
		// The one keystore type serves both the trust store and the client keystore, so both files
		// must share that format.
		final KeyStore keyStore = KeyStore.getInstance(this.clientKeystoreType);
		// The path is resolved on the classpath, not the filesystem; a null password throws
		// NullPointerException before loading.
		keyStore.load(new ClassPathResource(path).getInputStream(), password.toCharArray());
		return keyStore;
	}

	@Bean
	public AesHelper getAesHelper() {
		// Base64 is ASCII, so the default-charset getBytes calls yield the same bytes on any
		// platform.
		final Base64.Decoder decoder = Base64.getDecoder();
		return new AesHelperImpl(
				decoder.decode(this.getAesSecretKey().getBytes()),
				decoder.decode(this.getAesIvParams().getBytes()));
	}

	@Bean
	public HmacHelper getHmacHelper() {
		return new HmacHelperImpl(Base64.getDecoder().decode(this.getHmacKey().getBytes()));
	}

	@Bean
	public DigestHelper getDigestHelper() {
		return new DigestHelperImpl();
	}

	/**
	 * The certificate parameter is filled from getTrustedRootCa through the shared qualifier, so
	 * the trust store is loaded before the client keystore.
	 */
	@Bean
	public WebClientFactory getWebClientFactory(
			@Autowired
			@Qualifier("camdigikey_trusted_root_cert")
					X509Certificate trustedCert
	) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableEntryException {

		final KeyStore tlsKeyStore = this.loadKeyStore(this.clientKeystoreFile, this.clientKeystoreFilePassword);

		// Unlocked with the entry password, not the store password. A missing alias returns null,
		// and an alias holding a non-private-key entry makes the cast throw ClassCastException.
		KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) tlsKeyStore.getEntry(
				this.clientKeystoreClientKeyEntryName, new KeyStore.PasswordProtection(this.clientKeystoreClientKeyEntryPassword.toCharArray()));

		return new WebClientFactoryImpl(this.protocols.split(","), privateKeyEntry, trustedCert);
	}

}
