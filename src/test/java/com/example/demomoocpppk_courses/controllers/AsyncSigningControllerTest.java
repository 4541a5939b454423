/*
 * Integration tests that drive the signing endpoints through MockMvc against a MariaDB test
 * database and a separately launched fake sign server. Before the Spring context starts, a
 * temporary upload folder is created and the server is started on a free port. Both are passed in
 * as the upload.dir and signer.url properties. Each test begins with an empty certificate table.
 * Because signing runs in the background, the tests poll the table until a row reaches the
 * expected status code.
 */
package com.example.demomoocpppk_courses.controllers;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest(properties = "spring.datasource.url="
    + "jdbc:mariadb://localhost:3306/demomoocpppk_courses_test?createDatabaseIfNotExist=true")
@AutoConfigureMockMvc
class AsyncSigningControllerTest {

  /**
   * Prefix shared by every endpoint these tests call.
   */
  private static final String BASE = "/760JBK6vawB5";
  /**
   * The only account the fake server is started with, paired with the passphrase password123.
   */
  private static final String NIK = "1234567890123456";

  /**
   * Static because it is set in the static property hook, before any test instance exists.
   */
  private static Path uploadDir;
  private static Process signServer;

  @Autowired
  private MockMvc mvc;

  @Autowired
  private CertificateRepository certificateRepository;

  /**
   * Runs once before the context is built. Port 0 lets the OS choose a free port, and the source
   * path is resolved against the directory the tests run from. readLine blocks until the server
   * prints its first line, such as Listening on port 40123, so the port is known before any
   * request. Stripping every non-digit from that line leaves 40123.
   */
  @DynamicPropertySource
  static void properties(DynamicPropertyRegistry registry) throws Exception {
    uploadDir = Files.createTempDirectory("uploads");
    signServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/SignServer.java", "0", NIK + ":password123").start();
    String listening = new BufferedReader(new InputStreamReader(signServer.getInputStream())).readLine();
    registry.add("upload.dir", uploadDir::toString);
    registry.add("signer.url", () -> "http://localhost:" + listening.replaceAll("\\D", ""));
  }

  /**
   * Stops the server process once every test in the class has finished.
   */
  @AfterAll
  static void stopSignServer() {
    signServer.destroy();
  }

  /**
   * Certificates are matched by filename, so rows left by an earlier test with the same name could
   * satisfy or upset the status polls.
   */
  @BeforeEach
  void clean() {
    certificateRepository.deleteAll();
  }

  /**
   * The example payload must carry the test NIK and a second certificate named certificate_002,
   * and the plain-text endpoint must echo its body.
   */
  @Test
  void examplePayloadAndEcho() throws Exception {
    mvc.perform(post(BASE + "/example-payload"))
        .andExpect(jsonPath("$.nik").value(NIK))
        .andExpect(jsonPath("$.certificates[1].filename").value("certificate_002"));
    mvc.perform(post(BASE + "/path-post-method-name").contentType(MediaType.TEXT_PLAIN).content("hello"))
        .andExpect(content().string("hello"));
  }

  /**
   * Four entries are sent. a.pdf and b.pdf exist and are signed (5), and gone.pdf has no file and
   * fails (6). The ../ entry escapes the upload folder and also fails. here.pdf's id is sent with
   * gone.pdf, but the here.pdf row keeps status 3, which shows the id is ignored. b.pdf being
   * signed after two failures shows that the batch carries on.
   */
  @Test
  void batchSignSignsEachFileAndGoesOnPastAFailure() throws Exception {
    Files.writeString(uploadDir.resolve("a.pdf"), "%PDF a\n");
    Files.writeString(uploadDir.resolve("b.pdf"), "%PDF b\n");
    // Created in the default temp folder, which also holds uploadDir, so ../ plus its name points
    // at this file.
    Path outside = Files.createTempFile("outside", ".pdf");
    Integer id = saveCertificate("here.pdf", 3).getId();
    mvc.perform(json(post(BASE + "/batch-sign"), "{\"nik\":\"" + NIK + "\",\"passphrase\":\"password123\","
        + "\"certificates\":[{\"filename\":\"a.pdf\"},{\"id\":" + id + ",\"filename\":\"gone.pdf\"},"
        + "{\"filename\":\"../" + outside.getFileName() + "\"},{\"filename\":\"b.pdf\"}]}"))
        .andExpect(status().isOk());

    awaitStatus("a.pdf", 5);
    awaitStatus("gone.pdf", 6);
    awaitStatus("../" + outside.getFileName(), 6);
    awaitStatus("b.pdf", 5);
    awaitStatus("here.pdf", 3);
    // Still empty, because the path check rejected the entry before anything was sent or written.
    assertEquals(0, Files.size(outside));
    for (String name : new String[] {"a", "b"}) {
      String signed = Files.readString(uploadDir.resolve(name + ".pdf"));
      // The server keeps the original text and appends a blank line plus a Signed-By-NIK line with
      // the NIK and a Base64 signature.
      assertTrue(signed.matches("%PDF " + name + "\n\n%Signed-By-NIK: " + NIK + " Signature: \\S+\n"));
    }
  }

  /**
   * The fake server answers 400 to a wrong passphrase, so the row ends as FAILED and the file
   * keeps its original bytes.
   */
  @Test
  void singleSignWithWrongPassphraseFailsAndLeavesFile() throws Exception {
    Files.writeString(uploadDir.resolve("c.pdf"), "%PDF c\n");
    mvc.perform(json(post(BASE + "/single-sign").param("nik", NIK).param("passphrase", "wrong"),
        "{\"filename\":\"c.pdf\"}")).andExpect(status().isOk());

    awaitStatus("c.pdf", 6);
    assertEquals("%PDF c\n", Files.readString(uploadDir.resolve("c.pdf")));
  }

  /**
   * Four names are queried: three stored rows plus one that is not stored. Counts are by label,
   * and 1 of 4 signed gives 100.0 * 1 / 4 = 25.0. The global count sees the three stored rows,
   * with c.pdf's code 3 counted as waiting.
   */
  @Test
  void progressAndStatusAllCountTheStatuses() throws Exception {
    saveCertificate("a.pdf", 5);
    saveCertificate("b.pdf", 6);
    saveCertificate("c.pdf", 3);

    mvc.perform(get(BASE + "/progress").param("filenames", "a.pdf,b.pdf,c.pdf,unknown.pdf"))
        .andExpect(jsonPath("$.certificates[0].label").value("SIGNED"))
        .andExpect(jsonPath("$.certificates[3].label").value("NOT_FOUND"))
        .andExpect(jsonPath("$.counts.FAILED").value(1))
        .andExpect(jsonPath("$.percentage_signed").value(25.0));
    mvc.perform(get(BASE + "/status/all"))
        .andExpect(jsonPath("$.waiting").value(1))
        .andExpect(jsonPath("$.signing").value(0))
        .andExpect(jsonPath("$.total").value(3));
  }

  /**
   * Each batch body lacks one required piece: it has an empty certificate list, a blank NIK or an
   * empty passphrase. The single-sign body has no filename. All of them must give 400.
   */
  @Test
  void rejectsIncompleteRequests() throws Exception {
    String certificates = "\"certificates\":[{\"filename\":\"a.pdf\"}]";
    for (String batch : new String[] {"\"nik\":\"1\",\"passphrase\":\"p\",\"certificates\":[]",
        "\"nik\":\" \",\"passphrase\":\"p\"," + certificates, "\"nik\":\"1\",\"passphrase\":\"\"," + certificates}) {
      mvc.perform(json(post(BASE + "/batch-sign"), "{" + batch + "}")).andExpect(status().isBadRequest());
    }
    mvc.perform(json(post(BASE + "/single-sign").param("nik", NIK).param("passphrase", "p"), "{}"))
        .andExpect(status().isBadRequest());
  }

  /**
   * The status parameter narrows the check to rows with code 3, so only here.pdf is checked.
   * Without it both rows are checked, and the row whose file is missing is set to 0.
   */
  @Test
  void checkFilesDeactivatesCertificatesWhoseFileIsGone() throws Exception {
    Files.writeString(uploadDir.resolve("here.pdf"), "%PDF\n");
    saveCertificate("here.pdf", 3);
    Integer goneId = saveCertificate("gone.pdf", 5).getId();

    mvc.perform(get(BASE + "/check-files").param("status", "3"))
        .andExpect(jsonPath("$.total_checked").value(1));
    mvc.perform(get(BASE + "/check-files"))
        .andExpect(jsonPath("$.total_checked").value(2))
        .andExpect(jsonPath("$.files_found").value(1))
        .andExpect(jsonPath("$.missing_files[0].filename").value("gone.pdf"));
    assertEquals(0, certificateRepository.findById(goneId).get().getIsActive());
  }

  private MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
    return request.contentType(MediaType.APPLICATION_JSON).content(body);
  }

  /**
   * Writes a row straight through the repository with a raw status code, bypassing the services.
   */
  private Certificate saveCertificate(String filename, int status) {
    Certificate certificate = new Certificate();
    certificate.setFilename(filename);
    certificate.setIsActive(status);
    return certificateRepository.save(certificate);
  }

  /**
   * Polls up to 100 times at 100 ms intervals, about ten seconds in all, until a row with that
   * filename has the status. It then asserts once more, so a timeout fails with the actual value;
   * if no row exists, get throws instead.
   */
  private void awaitStatus(String filename, int status) throws InterruptedException {
    for (int i = 0; i < 100 && certificateRepository.findByFilename(filename)
        .filter(c -> c.getIsActive() == status).isEmpty(); i++) {
      Thread.sleep(100);
    }
    assertEquals(status, certificateRepository.findByFilename(filename).get().getIsActive());
  }
}
