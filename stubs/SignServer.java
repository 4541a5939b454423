// Stand-in for the e-signature server, which can't be had here.
// It serves POST /api/sign/pdf only, and signs with a key pair made at start.
// Start: java stubs/SignServer.java 8081 1234567890123456:password123 (the port, 0 for any free one, then NIK:passphrase accounts)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class SignServer {

  public static void main(String[] args) throws Exception {
    Map<String, String> accounts = new HashMap<>();
    for (int i = 1; i < args.length; i++) {
      String[] account = args[i].split(":", 2);
      accounts.put(account[0], account[1]);
    }
    KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();

    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.createContext("/api/sign/pdf", exchange -> {
      Map<String, String> parts = parseMultipart(exchange);
      String nik = parts.get("nik");
      String passphrase = accounts.get(nik);
      if (passphrase == null || !passphrase.equals(parts.get("passphrase")) || !parts.containsKey("file")) {
        reply(exchange, 400, "{\"error\":\"unknown NIK, wrong passphrase or no file\"}".getBytes());
        return;
      }
      try {
        String document = parts.get("file");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(document.getBytes(StandardCharsets.ISO_8859_1));
        String line = "\n%Signed-By-NIK: " + nik + " Signature: "
            + Base64.getEncoder().encodeToString(signature.sign()) + "\n";
        reply(exchange, 200, (document + line).getBytes(StandardCharsets.ISO_8859_1));
      } catch (java.security.GeneralSecurityException e) {
        reply(exchange, 500, "{\"error\":\"signing failed\"}".getBytes());
      }
    });
    server.start();
    System.out.println("Listening on port " + server.getAddress().getPort());
  }

  // Parts of a multipart/form-data body by name, bytes as ISO-8859-1 characters
  static Map<String, String> parseMultipart(HttpExchange exchange) throws java.io.IOException {
    Map<String, String> parts = new HashMap<>();
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
      int headerEnd = part.indexOf("\r\n\r\n");
      int nameStart = part.indexOf("name=\"");
      if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
        continue;
      }
      String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
      parts.put(name, part.substring(headerEnd + 4, part.length() - 2));
    }
    return parts;
  }

  static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
    exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/pdf" : "application/json");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
