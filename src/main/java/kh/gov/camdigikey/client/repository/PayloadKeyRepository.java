/*
 * Spring Data repository for PayloadKey rows.
 */
package kh.gov.camdigikey.client.repository;

import kh.gov.camdigikey.client.model.PayloadKey;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PayloadKeyRepository extends JpaRepository<PayloadKey, Long> {
    /**
     * Derived query returning the row with the lowest id, or null when the table is empty.
     */
    public PayloadKey getFirstByOrderById();
}
