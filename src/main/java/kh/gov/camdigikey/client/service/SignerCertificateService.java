/*
 * Supplies the X.509 certificate whose public key verifies token signatures; its single method
 * declares the JSON, key-store, TLS, certificate, name and chain errors that obtaining it may
 * raise.
 */
package kh.gov.camdigikey.client.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.net.ssl.SSLException;

import kh.gov.camdigikey.client.exception.InvalidCertificateChainException;

public interface SignerCertificateService {
    X509Certificate signerCertificate() throws
            JsonProcessingException,
            NoSuchAlgorithmException,
            KeyStoreException,
            CertificateException,
            SSLException,
            UnrecoverableEntryException,
            InvalidNameException,
            InvalidCertificateChainException;
}
