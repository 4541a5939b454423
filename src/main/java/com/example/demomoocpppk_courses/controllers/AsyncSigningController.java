/*
 * Exposes HTTP endpoints that check signing requests and pass them to AsyncSigningService,
 * answering with a text message once that call returns. Progress and status reads go to
 * SigningProgressService. The file check goes to CertificateService together with the configured
 * upload directory. The signing, progress, status and file-check endpoints catch any exception and
 * answer 500 with its message: as plain text for signing, and under an "error" key for the
 * map-returning reads.
 */
package com.example.demomoocpppk_courses.controllers;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.payloads.requests.AsyncSigningRequest;
import com.example.demomoocpppk_courses.services.certificate.CertificateService;
import com.example.demomoocpppk_courses.services.signer.AsyncSigningService;
import com.example.demomoocpppk_courses.services.signer.SigningProgressService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/760JBK6vawB5")
public class AsyncSigningController {

  @Autowired
  private AsyncSigningService asyncSigningService;

  @Autowired
  private SigningProgressService signingProgressService;

  @Autowired
  private CertificateService certificateService;

  /**
   * Comes from the upload.dir property; the file check appends each certificate filename to it
   * after a slash.
   */
  @Value("${upload.dir}")
  private String uploadDir;

  @PostMapping("/batch-sign")
  public ResponseEntity<String> batchSignCertificates(
      @RequestBody AsyncSigningRequest request
  ) {
    // Checks run in order (list, then NIK, then passphrase), and the first failure returns 400
    // with only its own message. A NIK or passphrase made only of spaces counts as missing because
    // of trim. Entries inside the list are not checked here.
    if (request.getCertificates() == null || request.getCertificates().isEmpty()) {
      return ResponseEntity.badRequest().body("Certificate list cannot be empty");
    }

    if (request.getNik() == null || request.getNik().trim().isEmpty()) {
      return ResponseEntity.badRequest().body("NIK is required");
    }

    if (request.getPassphrase() == null || request.getPassphrase().trim().isEmpty()) {
      return ResponseEntity.badRequest().body("Passphrase is required");
    }

    // Only exceptions thrown by this call reach the catch below; the ok reply is built as soon as
    // the call returns.
    try {
      // Call the async method
      asyncSigningService.processMultipleCertificatesAsync(
          request.getCertificates(),
          request.getNik(),
          request.getPassphrase()
      );

      // The count is the size of the submitted list, e.g. two entries give "started for 2
      // certificates", whether or not each one is later signed.
      return ResponseEntity.ok(
          String.format("Batch signing process started for %d certificates. " +
                  "The process will run asynchronously. Check individual certificate status for progress.",
              request.getCertificates().size())
      );

    } catch (Exception e) {
      return ResponseEntity.internalServerError()
          .body("Failed to start batch signing process: " + e.getMessage());
    }
  }

  @PostMapping("/single-sign")
  public ResponseEntity<String> signSingleCertificate(
      @RequestBody Certificate certificate,
      @RequestParam String nik,
      @RequestParam String passphrase
  ) {
    // Only the filename is required on the certificate body, because the reply quotes it; NIK and
    // passphrase come as query parameters.
    if (certificate == null || certificate.getFilename() == null) {
      return ResponseEntity.badRequest().body("Certificate with valid filename is required");
    }

    if (nik == null || nik.trim().isEmpty()) {
      return ResponseEntity.badRequest().body("NIK is required");
    }

    if (passphrase == null || passphrase.trim().isEmpty()) {
      return ResponseEntity.badRequest().body("Passphrase is required");
    }

    try {
      // Call the async method
      asyncSigningService.signSingleCertificateAsync(certificate, nik, passphrase);

      return ResponseEntity.ok(
          String.format("Signing process started for certificate: %s. " +
              "The process will run asynchronously. Check certificate status for progress.",
              certificate.getFilename())
      );

    } catch (Exception e) {
      return ResponseEntity.internalServerError()
          .body("Failed to start signing process: " + e.getMessage());
    }
  }

  /**
   * Builds a fixed two-certificate request body as a sample of the batch-sign format; nothing is
   * saved or signed.
   */
  @PostMapping("/example-payload")
  public ResponseEntity<AsyncSigningRequest> getExamplePayload() {
    AsyncSigningRequest example = new AsyncSigningRequest();
    example.setNik("1234567890123456");
    example.setPassphrase("password123");

    Certificate cert1 = new Certificate();
    cert1.setFilename("certificate_001");
    cert1.setNama("John Doe");
    cert1.setNip("198001012005011001");

    Certificate cert2 = new Certificate();
    cert2.setFilename("certificate_002");
    cert2.setNama("Jane Smith");
    cert2.setNip("198502022006022002");

    example.setCertificates(Arrays.asList(cert1, cert2));

    return ResponseEntity.ok(example);
  }

  /**
   * Spring binds the list from repeated filenames parameters or from one comma-separated value.
   */
  @GetMapping("/progress")
  public ResponseEntity<Map<String, Object>> getSigningProgress(
      @RequestParam List<String> filenames
  ) {
    try {
      Map<String, Object> progress = signingProgressService.getSigningProgress(filenames);
      return ResponseEntity.ok(progress);
    } catch (Exception e) {
      Map<String, Object> errorMap = new HashMap<>();
      errorMap.put("error", "Failed to get progress: " + e.getMessage());
      return ResponseEntity.internalServerError().body(errorMap);
    }
  }

  @GetMapping("/status/all")
  public ResponseEntity<Map<String, Object>> getAllSigningStatus() {
    try {
      Map<String, Object> status = signingProgressService.getAllSigningStatus();
      return ResponseEntity.ok(status);
    } catch (Exception e) {
      Map<String, Object> errorMap = new HashMap<>();
      errorMap.put("error", "Failed to get status: " + e.getMessage());
      return ResponseEntity.internalServerError().body(errorMap);
    }
  }

  /**
   * Both parameters are optional and are passed on as null when absent. Although this is a GET,
   * the service sets missing-file certificates to inactive in the database.
   */
  @GetMapping("/check-files")
  public ResponseEntity<Map<String, Object>> checkCertificateFiles(
      @RequestParam(required = false) Integer status,
      @RequestParam(required = false) Integer limit
  ) {
    try {
      Map<String, Object> result = certificateService.checkCertificateFileExists(uploadDir, status, limit);
      return ResponseEntity.ok(result);
    } catch (Exception e) {
      Map<String, Object> errorMap = new HashMap<>();
      errorMap.put("error", "Failed to check files: " + e.getMessage());
      return ResponseEntity.internalServerError().body(errorMap);
    }
  }

  /**
   * Returns the raw request body unchanged.
   */
  @PostMapping("/path-post-method-name")
  public String postMethodName(@RequestBody String entity) {
      return entity;
  }

  @GetMapping("/path-get-method-name")
  public String getMethodName(@RequestParam String param) {
      // Returns an empty string whatever the parameter holds.
      return new String();
  }

}
