/*
 * Shared setup for the payment integration tests. It boots the application on a random port and
 * gets a token from an outside service. Its helpers build JSON, call the API with a bearer token,
 * create payables and schedule them into batches. Ids and payment days come from one static
 * counter, joined with a per-run prefix or a random day offset, so they differ between runs.
 * Results that appear later are covered by polling with await.
 */
package com.dortavik.expense.payment;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortavik.expense.payment.app.ExpensePaymentApp;
import com.dortavik.expense.payment.config.PropertySourceConfig;
import com.dortavik.oauth2.resource.config.OAuth2ResourceConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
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
@SpringBootTest(classes = {ExpensePaymentApp.class, OAuth2ResourceConfig.class, PropertySourceConfig.class},
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class PaymentTestBase {

  // Base address of the outside services the tests reach directly, the token endpoint and the
  // audit store. The application under test is reached through rest instead.
  protected static final String OUTSIDE = "http://127.0.0.1:8090";
  // Current time in base 36, uppercased, giving each JVM run its own id fragment.
  protected static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
  protected static final String VENDOR = "V-A00001";
  protected static final String ACCOUNT = "DTV-MAIN-01";
  // Shared by newId and paymentDay, so every id and every payment day drawn in a run is distinct.
  private static final AtomicInteger SEQUENCE = new AtomicInteger();
  // Random offset of 1 to 10000 days that moves this run's payment days away from those of other
  // runs.
  private static final int DAY_BASE = 1 + new Random().nextInt(10000);
  private static String token;

  @Autowired
  protected TestRestTemplate rest;

  @Autowired
  protected ObjectMapper objectMapper;

  // Swaps single quotes for double before formatting, so arguments go in untouched:
  // json("{'a':'%s'}", "x") gives {"a":"x"}. A literal single quote therefore cannot stay in the
  // template.
  protected static String json(String singleQuoted, Object... args) {
    return String.format(singleQuoted.replace('\'', '"'), args);
  }

  protected ResponseEntity<String> exchange(HttpMethod method, String path, String body) {
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token());
    headers.setContentType(MediaType.APPLICATION_JSON);
    return rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
  }

  // Fails the test with the status and body on any non-2xx answer, then parses the body.
  protected JsonNode call(HttpMethod method, String path, String body) {
    ResponseEntity<String> answer = exchange(method, path, body);
    assertTrue(path + " answered " + answer.getStatusCode() + ": " + answer.getBody(),
        answer.getStatusCode().is2xxSuccessful());
    return read(answer.getBody());
  }

  // A null body is parsed as the JSON literal null. Its path lookups then return missing nodes
  // instead of throwing.
  protected JsonNode read(String body) {
    try {
      return objectMapper.readTree(body == null ? "null" : body);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  // noteType is written as a bare null or a quoted string. The vendor address is built as
  // VENDOR:VENDOR-S-0001, the site code the tests expect. approvalDate is always the current time.
  protected static String estimate(String id, String type, String noteType, int amount, long dueDate) {
    return json("{'estimateIdentifier':'%s','estimateType':'%s','noteType':%s,'dueDate':%d,'approvalDate':%d,"
            + "'totalAmount':%d,'vendorCode':'%s','vendorAddressCode':'%s:%s-S-0001','expenseType':'OFFICE_RENT'}",
        id, type, noteType == null ? "null" : "\"" + noteType + "\"", dueDate, System.currentTimeMillis(),
        amount, VENDOR, VENDOR, VENDOR);
  }

  protected static String newId(String prefix) {
    return prefix + "-" + RUN + "-" + SEQUENCE.incrementAndGet();
  }

  // The id prefix is the type's first two letters, so INVOICE gives IN. A due date 1000 ms after
  // the epoch makes the payable due at once.
  protected String createPayable(String type, String noteType, int amount) {
    String id = newId(type.substring(0, 2));
    call(HttpMethod.POST, "/test/payable-create", estimate(id, type, noteType, amount, 1000L));
    return id;
  }

  // For example, DAY_BASE 40 with the counter moving to 7 gives 47 days before or after now.
  protected static long paymentDay(boolean past) {
    int days = DAY_BASE + SEQUENCE.incrementAndGet();
    return (past ? DateTime.now().minusDays(days) : DateTime.now().plusDays(days)).getMillis();
  }

  // Bulk-schedules just this payable on the given day. It then lists the batches that contain the
  // payable and takes the first identifier.
  protected String schedule(String payableId, long paymentDate) {
    call(HttpMethod.POST, "/payment/api/schedule/bulk", json("{'requestDTO':{'entityIds':['%s'],"
        + "'dueStatus':'DUE','excludeScheduled':true},'paymentDate':%d}", payableId, paymentDate));
    return call(HttpMethod.POST, "/payment/api/batch/list", json("{'payableEntityIdentifiers':['%s']}", payableId))
        .path("content").path(0).path("identifier").asText();
  }

  protected JsonNode batch(String batchId) {
    return call(HttpMethod.GET, "/payment/api/batch/" + batchId, null).path("response");
  }

  // Checks up to 120 times with 500 ms pauses, about a minute, before failing.
  protected static void await(String what, Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 120; i++) {
      if (Boolean.TRUE.equals(condition.call())) {
        return;
      }
      Thread.sleep(500);
    }
    fail("Timed out waiting for " + what);
  }

  // Synchronized and cached in a static field, so one token is fetched on first use and reused by
  // every test class in the JVM. A plain RestTemplate is used because the endpoint is outside the
  // application.
  private static synchronized String token() {
    if (token == null) {
      MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
      form.add("username", "expense-admin");
      form.add("password", "expense");
      JsonNode answer = new RestTemplate().postForObject(OUTSIDE + "/sso/token", form, JsonNode.class);
      token = answer.path("response").path("access_token").asText();
    }
    return token;
  }
}
