/*
 * Implements CertificateService by passing lookups and saves to CertificateRepository, and
 * compares the database with the file system. The file check loads certificates by status, tests
 * whether each filename exists under the upload directory and records details of those that do
 * not. It sets their is_active to 0, saves them in one saveAll and returns a map of counts.
 */
package com.example.demomoocpppk_courses.services.certificate;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;
import com.example.demomoocpppk_courses.services.signer.SigningStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CertificateServiceImpl implements CertificateService {

  @Autowired
  private CertificateRepository certificateRepository;

  @Override
  public Optional<Certificate> findByFilename(String filename) {
    return certificateRepository.findByFilename(filename);
  }

  @Override
  public Certificate save(Certificate certificate) {
    return certificateRepository.save(certificate);
  }

  @Override
  public List<Certificate> findByStatusWithLimit(Integer status, Integer limit) {
    // A null, zero or negative limit becomes 999999, so the SQL LIMIT always gets a positive
    // number; e.g. limit 0 returns up to 999999 rows, not none.
    if (limit != null && limit > 0) {
      return certificateRepository.findByStatusWithLimit(status, limit);
    }
    return certificateRepository.findByStatusWithLimit(status, 999999); // Default high limit
  }

  @Override
  public Map<String, Object> checkCertificateFileExists(String uploadDir) {
    // Null status and limit select the default three statuses with the 999999 cap.
    return checkCertificateFileExists(uploadDir, null, null);
  }

  @Override
  public Map<String, Object> checkCertificateFileExists(String uploadDir, Integer status, Integer limit) {
    Map<String, Object> response = new HashMap<>();

    // Get certificates based on criteria
    List<Certificate> activeCertificates = new ArrayList<>();

    // Here only a null limit is replaced; zero or negative values reach the query unchanged.
    if (status != null) {
      // Filter by specific status
      activeCertificates.addAll(
          certificateRepository.findByStatusWithLimit(status, limit != null ? limit : 999999)
      );
    } else {
      // Default behavior - certificates with is_active = 3
      activeCertificates.addAll(
          certificateRepository.findByStatusWithLimit(SigningStatus.WAITING.code, limit != null ? limit : 999999)
      );

      // Also certificates with is_active = 4, 5
      activeCertificates.addAll(
          certificateRepository.findByStatusWithLimit(SigningStatus.SIGNING.code, limit != null ? limit : 999999)
      );
      // The limit applies to each status query separately, so with limit 10 the default branch can
      // gather up to 30 certificates.
      activeCertificates.addAll(
          certificateRepository.findByStatusWithLimit(SigningStatus.SIGNED.code, limit != null ? limit : 999999)
      );
    }

    int totalChecked = 0;
    int filesFound = 0;
    int filesNotFound = 0;
    List<Map<String, String>> missingFiles = new ArrayList<>();
    List<Certificate> certificatesToUpdate = new ArrayList<>();

    for (Certificate cert : activeCertificates) {
      // Null or empty filenames are skipped and not counted, so total_checked can be lower than
      // the number of certificates loaded.
      if (cert.getFilename() != null && !cert.getFilename().isEmpty()) {
        totalChecked++;

        // Construct file path
        String filePath = uploadDir + "/" + cert.getFilename();
        // File.exists() is also true when a directory has that name.
        File file = new File(filePath);

        if (file.exists()) {
          filesFound++;
        } else {
          filesNotFound++;

          // Add to missing files list
          Map<String, String> missingFileInfo = new HashMap<>();
          missingFileInfo.put("id", String.valueOf(cert.getId()));
          missingFileInfo.put("filename", cert.getFilename());
          missingFileInfo.put("nip", cert.getNip());
          // Read before setIsActive(0) below, so the reported status is the one the row had before
          // this check.
          missingFileInfo.put("current_status", String.valueOf(cert.getIsActive()));
          missingFiles.add(missingFileInfo);

          // Add to list for batch update
          cert.setIsActive(0); // Set to inactive
          // The change is only in memory until the saveAll call after the loop.
          certificatesToUpdate.add(cert);
        }
      }
    }

    // Batch update all non-existent file certificates status to is_active = 0
    if (!certificatesToUpdate.isEmpty()) {
      // One batch save, skipped when every file was found.
      certificateRepository.saveAll(certificatesToUpdate);
    }

    // Build response
    response.put("success", true);
    // total_checked equals files_found plus files_not_found, and certificates_updated equals
    // files_not_found; e.g. 5 checked with 2 missing gives 3 found and 2 updated.
    response.put("total_checked", totalChecked);
    response.put("files_found", filesFound);
    response.put("files_not_found", filesNotFound);
    response.put("missing_files", missingFiles);
    response.put("certificates_updated", certificatesToUpdate.size());

    return response;
  }
}
