/*
 * Supplies the certificate used to verify token signatures, cached in SignerCertificateRepository
 * until it expires. On a cache miss it downloads a JSON array of PEM certificates and parses each
 * one. It then checks that the chain leads to the injected trusted root and that the first
 * certificate is currently valid, and stores that certificate's PEM, the raw response and its
 * notAfter time. On a hit it only parses the stored PEM.
 */
package kh.gov.camdigikey.client.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import kh.gov.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdigikey.client.exception.InvalidCertificateChainException;
import kh.gov.camdigikey.client.model.SignerCertificate;
import kh.gov.camdigikey.client.repository.SignerCertificateRepository;

import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

@Component
public class SignerCertificateServiceImpl implements
        SignerCertificateService {

    @Autowired
    private WebClientFactory webClientFactory;

    @Autowired
    private CamDigiKeyConfiguration camDigiKeyConfiguration;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private X509Certificate trustedRootCert;

    @Autowired
    private SignerCertificateRepository signerCertificateRepository;

    @Override
    public X509Certificate signerCertificate() throws
            JsonProcessingException,
            NoSuchAlgorithmException,
            KeyStoreException,
            CertificateException,
            SSLException,
            UnrecoverableEntryException,
            InvalidNameException,
            InvalidCertificateChainException {

        // validDate holds the certificate's notAfter time, so this finds a stored entry that has
        // not yet expired; finding none leads to a fresh download.
        SignerCertificate signerCertificate = signerCertificateRepository
                .getFirstSignerCertificateByValidDateAfter(new Timestamp(new Date().getTime()));

        X509Certificate signerCert;

        if (signerCertificate == null) {
            HashMap<String, Object> result = getCertificateFromCamDigiKey();

            signerCertificate = new SignerCertificate();
            signerCert = (X509Certificate) result.get("signer_cert");
            // The first chain element is the signer. Its PEM is stored on its own, while the whole
            // response text is kept as the chain.
            signerCertificate.setCertificate((String) ((ArrayList) result.get("cert_chain")).get(0));
            signerCertificate.setCertificateChain((String) result.get("cert_chain_str"));
            signerCertificate.setValidDate(new Timestamp(signerCert.getNotAfter().getTime()));
            signerCertificateRepository.save(signerCertificate);
        } else {
            // The chain was verified when this entry was stored, so a cached certificate is only
            // parsed here.
            signerCert = loadX509CertificateFromPem(signerCertificate.getCertificate());
        }

        return signerCert;
    }

    private HashMap<String, Object> getCertificateFromCamDigiKey() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, SSLException, JsonProcessingException, CertificateException, InvalidNameException, InvalidCertificateChainException {
        WebClient connection = webClientFactory.getWebClient(camDigiKeyConfiguration.getServerBasedUrl() + camDigiKeyConfiguration.getServerSignerCertUrlPath());
        String responseStr = connection.get().retrieve().bodyToMono(String.class).block();
        ArrayList<String> responseList = objectMapper.readValue(responseStr, ArrayList.class);
        // Array positions follow the response order, so index 0 is the signer certificate.
        X509Certificate[] signerCertChain = new X509Certificate[responseList.size()];
        int i = 0;
        HashMap<String, Object> result = new HashMap<>();
        result.put("cert_chain", responseList);
        result.put("cert_chain_str", responseStr);
        for (String pemStr : responseList
        ) {
            signerCertChain[i] = loadX509CertificateFromPem(pemStr);
            i++;
        }

        if (verifyCertificateChain(trustedRootCert, signerCertChain)) {
            // Runs only after the chain check passes; an expired or not-yet-valid signer throws a
            // CertificateException subclass to the caller.
            signerCertChain[0].checkValidity();
            result.put("signer_cert", signerCertChain[0]);
            return result;
        } else {
            throw new InvalidCertificateChainException("Invalid certificate chain validation of signer certificate");
        }

    }

    /**
     * Parses one certificate from PEM text with the BouncyCastle factory; used for both downloaded
     * and stored certificates.
     */
    public X509Certificate loadX509CertificateFromPem(String pemContent)
            throws CertificateException
    {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(pemContent.getBytes());
        CertificateFactory certificateFactory = new CertificateFactory();
        return (X509Certificate) certificateFactory.engineGenerateCertificate(byteArrayInputStream);
    }

    /**
     * Compares two distinguished names as sets of RDNs, ignoring order. "CN=A,O=B" and "O=B,CN=A"
     * both have two RDNs and each holds the other's, so they match; a different count fails at
     * once.
     */
    private boolean compareTwoPrincipal(X500Principal principal1, X500Principal principal2) throws InvalidNameException {
        List<Rdn> rdn1 = new LdapName(principal1.getName()).getRdns();
        List<Rdn> rdn2 = new LdapName(principal2.getName()).getRdns();

        if(rdn1.size() != rdn2.size()){
            return false;
        }

        return rdn1.containsAll(rdn2);
    }

    /**
     * Accepts each certificate only if its issuer equals the trusted root's subject and the root's
     * key verifies it, or equals the subject of a later certificate in the array whose key
     * verifies it. For [signer, intermediate], the signer is verified with the intermediate's key
     * at j = 1, and the intermediate with the root's key. A certificate with no such issuer, or
     * any exception such as a failed verify, returns false.
     */
    private boolean verifyCertificateChain(X509Certificate trustedRootCert, X509Certificate[] certificates) throws InvalidNameException {

        int validCount = 0;
        try {

            for (int i = 0; i < certificates.length; i++) {
                boolean found = false;
                for (int j = 0; j < certificates.length; j++) {
                    if (compareTwoPrincipal(trustedRootCert.getSubjectX500Principal(), certificates[i].getIssuerX500Principal())) {
                        certificates[i].verify(trustedRootCert.getPublicKey());
                        validCount++;
                        found = true;
                        break;
                    }
                    else if (j > i && compareTwoPrincipal(certificates[j].getSubjectX500Principal(), certificates[i].getIssuerX500Principal())) {
                        certificates[i].verify(certificates[j].getPublicKey());
                        validCount++;
                        found = true;
                        break;
                    }
                }
                if(!found){
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return validCount == certificates.length;
    }
}
