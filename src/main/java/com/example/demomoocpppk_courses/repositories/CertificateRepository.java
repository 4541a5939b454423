/*
 * Spring Data JPA repository for Certificate rows keyed by Integer id, with a derived filename
 * lookup and one native status query.
 */
package com.example.demomoocpppk_courses.repositories;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface CertificateRepository extends JpaRepository<Certificate, Integer> {

  Optional<Certificate> findByFilename(String filename);

  /**
   * Matches is_active equal to status, skips rows marked is_deleted, orders newest created_at
   * first and returns at most limit rows.
   */
  @Query(value = "SELECT * FROM certificate c WHERE c.is_active = :status AND c.is_deleted = false ORDER BY c.created_at DESC LIMIT :limit", nativeQuery = true)
  List<Certificate> findByStatusWithLimit(@Param("status") Integer status, @Param("limit") Integer limit);

}
