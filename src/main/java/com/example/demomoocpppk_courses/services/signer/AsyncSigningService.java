/*
 * Signs certificate PDFs in the upload folder. Each file is posted with the NIK and passphrase as
 * a multipart form to the external signer, and the returned bytes are written over the file. The
 * row's status is saved as SIGNING before the call and as SIGNED or FAILED after it, so progress
 * queries can follow a run. Both public methods are @Async, so calls through the Spring proxy
 * return at once, and the batch method signs its list in order within one task.
 */
package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.services.certificate.CertificateService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class AsyncSigningService {

  @Autowired
  private CertificateService certificateService;

  @Value("${upload.dir}")
  private String uploadDir;

  @Value("${signer.url}")
  private String signerUrl;

  private final RestTemplate restTemplate = new RestTemplate();

  @Async
  public void processMultipleCertificatesAsync(List<Certificate> certificates, String nik, String passphrase) {
    // Signing errors are caught inside signCertificate, so one bad file does not stop the rest of
    // the list.
    for (Certificate certificate : certificates) {
      signCertificate(certificate, nik, passphrase);
    }
  }

  @Async
  public void signSingleCertificateAsync(Certificate certificate, String nik, String passphrase) {
    signCertificate(certificate, nik, passphrase);
  }

  private void signCertificate(Certificate requested, String nik, String passphrase) {
    // The caller's id is dropped so it cannot point the save at another row. The row is found by
    // filename instead, or the request object is inserted as new.
    requested.setId(null);
    Certificate certificate = certificateService.findByFilename(requested.getFilename()).orElse(requested);
    certificate.setIsActive(SigningStatus.SIGNING.code);
    // Saved before the HTTP call so readers see SIGNING while the signer works. The returned
    // entity carries the generated id for the final save.
    certificate = certificateService.save(certificate);

    try {
      Path folder = Paths.get(uploadDir).toAbsolutePath().normalize();
      Path file = folder.resolve(certificate.getFilename()).normalize();
      // Both paths are normalized first, so a name like ../x.pdf resolves outside the folder, is
      // rejected here and ends as FAILED.
      if (!file.startsWith(folder)) {
        throw new IllegalArgumentException("File is outside the upload folder");
      }
      MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
      body.add("file", new FileSystemResource(file));
      body.add("nik", nik);
      body.add("passphrase", passphrase);
      body.add("tampilan", "invisible");
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.MULTIPART_FORM_DATA);

      // A non-2xx reply makes RestTemplate throw, so the file is overwritten only after a
      // successful signing.
      byte[] signed = restTemplate.postForObject(
          signerUrl + "/api/sign/pdf", new HttpEntity<>(body, headers), byte[].class
      );
      Files.write(file, signed);
      certificate.setIsActive(SigningStatus.SIGNED.code);
    } catch (Exception e) {
      certificate.setIsActive(SigningStatus.FAILED.code);
    }
    // Sits outside the try so the final status is stored on both success and failure.
    certificateService.save(certificate);
  }
}
