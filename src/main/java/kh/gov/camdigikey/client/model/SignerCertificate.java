/*
 * Persists a certificate and its certificate chain as TEXT columns in signer_certificates, with an
 * optional validDate that SignerCertificateRepository filters on.
 */
package kh.gov.camdigikey.client.model;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "signer_certificates")
@Data
public class SignerCertificate {
    /**
     * The identity strategy has the database assign the id on insert; an unsaved entity holds 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    @Column(columnDefinition = "TEXT", nullable = false, updatable = false)
    private String certificateChain;
    @Column(columnDefinition = "TEXT", nullable = false, updatable = false)
    private String certificate;
    private Timestamp validDate;
}
