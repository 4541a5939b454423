/*
 * JPA entity for the certificate table, with one row per uploaded certificate file; Lombok
 * generates its accessors, equals and hashCode.
 */
package com.example.demomoocpppk_courses.models;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import org.hibernate.annotations.CreationTimestamp;

@Data
@Entity
@Table(name = "certificate")
public class Certificate {

  /**
   * Assigned by the database on insert, so a null id makes save insert a new row.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer id;

  private String filename;

  private String nama;

  private String nip;

  /**
   * Holds a SigningStatus code (3 to 6); the tests also expect 0 once a check finds the row's file
   * missing.
   */
  private Integer isActive;

  private Boolean isDeleted = false;

  @CreationTimestamp
  private LocalDateTime createdAt;

}
