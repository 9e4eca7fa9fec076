/*
 * Spring Data repository over ClientDomain rows keyed by Long ids.
 */
package kh.gov.camdigikey.client.repository;

import kh.gov.camdigikey.client.model.ClientDomain;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ClientDomainRepository extends JpaRepository<ClientDomain, Long> {
    /**
     * Derived query: true when any row's domain equals the argument exactly.
     */
    public boolean existsClientDomainByDomain(String domain);
    public void deleteAll();
}
