/*
 * Declares how the list of accepted client domains is reloaded and how a single domain is checked
 * against it.
 */
package kh.gov.camdigikey.client.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

import javax.net.ssl.SSLException;

public interface ClientDomainService {
    void refreshClientDomains() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, SSLException, JsonProcessingException;
    boolean existsClientDomain(String domain);
}
