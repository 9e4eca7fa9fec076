/*
 * Contract for obtaining a reactive WebClient bound to a base URL; building the TLS material may
 * fail, hence the key-store and SSL exceptions.
 */
package kh.gov.camdigikey.client.connection;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

import javax.net.ssl.SSLException;

import org.springframework.web.reactive.function.client.WebClient;

public interface WebClientFactory {

	WebClient getWebClient(String url) throws SSLException, UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException ;

}
