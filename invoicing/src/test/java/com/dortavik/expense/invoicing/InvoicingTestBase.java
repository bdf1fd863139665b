/*
 * Shared base for the invoicing integration tests: it boots the application on a random port and
 * gives subclasses helpers that call its REST API as a named user. Each request carries a bearer
 * token fetched from the token service at the fixed outside address, at most once per user, and
 * cached for the JVM. call signs as the admin user, requires a 2xx answer and parses the body with
 * read. Codes from newCode are unique per run and per call, so tests don't meet data left by
 * earlier runs, and await polls for work the application finishes asynchronously.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortavik.expense.invoicing.app.ExpenseInvoicingApp;
import com.dortavik.expense.invoicing.config.PropertySourceConfig;
import com.dortavik.oauth2.resource.config.OAuth2ResourceConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = {ExpenseInvoicingApp.class, OAuth2ResourceConfig.class,
    PropertySourceConfig.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class InvoicingTestBase {

  protected static final String OUTSIDE = "http://127.0.0.1:8090";
  protected static final String ADMIN = "expense-admin";
  protected static final String VIEWER = "expense-viewer";
  // Base-36 of the start time in milliseconds, upper-cased, giving each JVM run its own short tag.
  protected static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
  private static final AtomicInteger SEQUENCE = new AtomicInteger();
  // Per-user token cache shared by every test in the JVM.
  private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

  @Autowired
  protected TestRestTemplate rest;

  @Autowired
  protected ObjectMapper objectMapper;

  protected static String json(String singleQuoted, Object... args) {
    // Quotes are swapped before formatting, so only the template's single quotes become double
    // quotes and arguments keep theirs; that is why callers convert nested fragments with json
    // first. A literal percent sign needs %%.
    return String.format(singleQuoted.replace('\'', '"'), args);
  }

  protected static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  // Overrides getFilename so the multipart part is sent as a named file upload.
  protected static ByteArrayResource file(String fileName, byte[] content) {
    return new ByteArrayResource(content) {
      @Override
      public String getFilename() {
        return fileName;
      }
    };
  }

  protected static String newCode(String prefix) {
    // For example INV-<run tag>-7 for the seventh code of the run; the counter is atomic, so
    // concurrent tests still get distinct codes.
    return prefix + "-" + RUN + "-" + SEQUENCE.incrementAndGet();
  }

  protected static String token(String username) {
    return TOKENS.computeIfAbsent(username, user -> {
      MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
      form.add("username", user);
      form.add("password", "expense");
      // Password grant posted as a form to the outside token service; only response.access_token
      // is kept.
      JsonNode answer = new RestTemplate().postForObject(OUTSIDE + "/sso/token", form, JsonNode.class);
      return answer.path("response").path("access_token").asText();
    });
  }

  protected ResponseEntity<String> exchange(String user, HttpMethod method, String path, Object body) {
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token(user));
    // A MultiValueMap body gets no content type so the form converter can choose multipart; any
    // other non-null body is sent as JSON.
    if (body != null && !(body instanceof MultiValueMap)) {
      headers.setContentType(MediaType.APPLICATION_JSON);
    }
    // Error answers are returned too, so callers can assert a 400 or 401 themselves.
    return rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
  }

  protected JsonNode call(HttpMethod method, String path, Object body) {
    ResponseEntity<String> answer = exchange(ADMIN, method, path, body);
    assertTrue(path + " answered " + answer.getStatusCode() + ": " + answer.getBody(),
        answer.getStatusCode().is2xxSuccessful());
    return read(answer.getBody());
  }

  protected JsonNode read(String body) {
    try {
      // A null body is parsed as JSON null, so callers' path lookups find nothing instead of
      // throwing.
      return objectMapper.readTree(body == null ? "null" : body);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  protected static void await(String what, Callable<Boolean> condition) throws Exception {
    // Checks up to 120 times, 500 ms apart, about a minute in all, then fails with the
    // description; a null result counts as not yet.
    for (int i = 0; i < 120; i++) {
      if (Boolean.TRUE.equals(condition.call())) {
        return;
      }
      Thread.sleep(500);
    }
    fail("Timed out waiting for " + what);
  }

  protected static byte[] scan(String... lines) throws Exception {
    // Draws each line in bold 48-point sans serif on a white page 900 wide and 100 plus 80 per
    // line high; two lines give a 260-high page with baselines at 90 and 170. The page is returned
    // as PNG bytes.
    BufferedImage page = new BufferedImage(900, 100 + 80 * lines.length, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = page.createGraphics();
    graphics.setColor(Color.WHITE);
    graphics.fillRect(0, 0, page.getWidth(), page.getHeight());
    graphics.setColor(Color.BLACK);
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
    for (int i = 0; i < lines.length; i++) {
      graphics.drawString(lines[i], 40, 90 + 80 * i);
    }
    graphics.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(page, "PNG", png);
    return png.toByteArray();
  }
}
