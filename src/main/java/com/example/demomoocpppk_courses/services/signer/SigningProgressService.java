/*
 * Builds status reports as plain maps from the certificate rows. One report covers a given list of
 * filenames with per-file labels and a signed percentage. The other gives row counts for each
 * signing status.
 */
package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.services.certificate.CertificateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SigningProgressService {

  @Autowired
  private CertificateService certificateService;

  /**
   * Each filename is looked up on its own. A missing row gets a null status and the label
   * NOT_FOUND, and a row whose code is outside the enum gets UNKNOWN. Counts are keyed by label,
   * and a repeated filename is counted each time. The percentage divides the SIGNED count by the
   * list size, so 1 of 4 gives 25.0. An empty list gives NaN, because the division is done in
   * double.
   */
  public Map<String, Object> getSigningProgress(List<String> filenames) {
    List<Map<String, Object>> certificates = new ArrayList<>();
    Map<String, Integer> counts = new HashMap<>();

    for (String filename : filenames) {
      Optional<Certificate> certificate = certificateService.findByFilename(filename);
      Integer status = certificate.map(Certificate::getIsActive).orElse(null);
      String label = certificate.isPresent() ? SigningStatus.label(status) : "NOT_FOUND";

      Map<String, Object> item = new HashMap<>();
      item.put("filename", filename);
      item.put("status", status);
      item.put("label", label);
      certificates.add(item);
      counts.merge(label, 1, Integer::sum);
    }

    Map<String, Object> response = new HashMap<>();
    response.put("certificates", certificates);
    response.put("total", filenames.size());
    response.put("counts", counts);
    response.put("percentage_signed", 100.0 * counts.getOrDefault("SIGNED", 0) / filenames.size());
    return response;
  }

  /**
   * Keys are the lowercase status names (waiting, signing, signed, failed). The total sums only
   * these four, so rows with any other code, such as 0, are left out.
   */
  public Map<String, Object> getAllSigningStatus() {
    Map<String, Object> response = new HashMap<>();
    int total = 0;

    for (SigningStatus status : SigningStatus.values()) {
      int count = certificateService.findByStatusWithLimit(status.code, null).size();
      response.put(status.name().toLowerCase(), count);
      total += count;
    }

    response.put("total", total);
    return response;
  }
}
