/*
 * Persists a payload key and its ivParam in the payload_key table; both are required and left out
 * of JPA updates, while validDate is optional, and Lombok generates accessors, equals and
 * hashCode.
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
@Table(name = "payload_key")
@Data
public class PayloadKey {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    @Column(nullable = false, updatable = false)
    private String payloadKey;
    @Column(nullable = false, updatable = false)
    private String ivParam;
    private Timestamp validDate;
}
