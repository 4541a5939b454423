/*
 * Contract for certificate lookup, saving, status queries and a check of stored filenames against
 * files on disk.
 */
package com.example.demomoocpppk_courses.services.certificate;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface CertificateService {

  Optional<Certificate> findByFilename(String filename);

  Certificate save(Certificate certificate);

  List<Certificate> findByStatusWithLimit(Integer status, Integer limit);

  // File checking functionality
  Map<String, Object> checkCertificateFileExists(String uploadDir);

  /**
   * Status and limit may be null; the result is a map of counts plus details of missing files.
   */
  Map<String, Object> checkCertificateFileExists(String uploadDir, Integer status, Integer limit);
}
