/*
 * Spring Data repository for SignerCertificate rows.
 */
package kh.gov.camdigikey.client.repository;

import java.sql.Timestamp;

import kh.gov.camdigikey.client.model.SignerCertificate;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SignerCertificateRepository extends JpaRepository<SignerCertificate, Long> {
    /**
     * Returns a row whose validDate is strictly after the argument, or null if none; with several
     * matches and no ordering given, which one comes back is not fixed.
     */
    public SignerCertificate getFirstSignerCertificateByValidDateAfter(Timestamp date);
}
