/*
 * JPA entity mapped to client_domains: one non-null domain string per row, with the id taken from
 * the database's identity column and accessors generated by Lombok's @Data.
 */
package kh.gov.camdigikey.client.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "client_domains")
@Data
public class ClientDomain {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    @Column(nullable = false)
    private String domain;
}
