/*
 * Builds a mutual-TLS WebClient for a given base URL from the protocols, client key entry and
 * single trusted certificate passed to the constructor. Each getWebClient call makes a new
 * SslContext, HttpClient and WebClient, so nothing is cached between calls.
 */
package kh.gov.camdigikey.client.connection;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

public class WebClientFactoryImpl implements WebClientFactory {

	private String[] protocols;

	private PrivateKeyEntry privateKeyEntry;

	private X509Certificate trustCert;

	@Override
	public WebClient getWebClient(String url) throws SSLException {

		// The server is trusted only if its chain leads to trustCert, and the client presents the
		// entry's private key with its chain, which must hold X.509 certificates for the cast to
		// succeed.
		SslContextBuilder sslContextBuilder = 
				SslContextBuilder.forClient()
				.protocols(protocols)
				.trustManager(trustCert)
				.keyManager(privateKeyEntry.getPrivateKey(), 
						(X509Certificate[])privateKeyEntry.getCertificateChain() );

		SslContext sslContext = sslContextBuilder.build();

		HttpClient httpClient = HttpClient.create()
				.secure(sslContextSpec -> sslContextSpec.sslContext(sslContext));

		ClientHttpConnector clientHttpConnector = new ReactorClientHttpConnector(httpClient);
		
		return WebClient.builder()
				.clientConnector(clientHttpConnector)
				.baseUrl(url)
				.build();
	}
	
	
	public WebClientFactoryImpl(final String[] protocols, final PrivateKeyEntry privateKeyEntry,
			final X509Certificate trustCert) {
		super();
		this.protocols = protocols;
		this.privateKeyEntry = privateKeyEntry;
		this.trustCert = trustCert;
	}

}
