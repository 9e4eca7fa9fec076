/*
 * Keeps the repository's ClientDomain rows in step with the domain list served by the configured
 * server, and answers domain lookups from those rows so token checks need no request per domain.
 */
package kh.gov.camdigikey.client.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;
import javax.transaction.Transactional;

import kh.gov.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdigikey.client.model.ClientDomain;
import kh.gov.camdigikey.client.repository.ClientDomainRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

@Service
@Transactional
public class ClientDomainServiceImpl implements
        ClientDomainService {

    @Autowired
    private CamDigiKeyConfiguration camDigiKeyConfiguration;

    @Autowired
    private WebClientFactory webClientFactory;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ClientDomainRepository clientDomainRepository;

    @Override
    public void refreshClientDomains() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, SSLException, JsonProcessingException {
        // The GET blocks until the body arrives; retrieve() signals an error for 4xx and 5xx
        // replies, and block() raises it.
        WebClient connection = webClientFactory.getWebClient(camDigiKeyConfiguration.getServerBasedUrl() + camDigiKeyConfiguration.getServerClientDomainPath());
        String responseStr = connection.get().retrieve().bodyToMono(String.class).block();
        // The reply must be a JSON array of domain strings. It is parsed before anything is
        // deleted, so unparsable input leaves the old list in place.
        ArrayList<String> clientDomainStrList = objectMapper.readValue(responseStr, ArrayList.class);
        clientDomainRepository.deleteAll();
        clientDomainRepository.flush();
        for (String clientDomainStr : clientDomainStrList
                ) {
            ClientDomain clientDomain = new ClientDomain();
            clientDomain.setDomain(clientDomainStr);
            clientDomainRepository.saveAndFlush(clientDomain);
        }
        clientDomainRepository.findAll();
    }

    @Override
    public boolean existsClientDomain(String domain) {
        // Answers from stored rows only, without contacting the server, so a domain added on the
        // server is seen only after refreshClientDomains.
        return clientDomainRepository.existsClientDomainByDomain(domain);
    }
}
