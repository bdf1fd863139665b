/*
 * Helpers shared by the estimate tests, built on InvoicingTestBase. rentBooks clones a contract
 * from the outside service, republishes it on the contract topic and waits until billing has one
 * book per day of its term; the returned codes then feed createEstimate or createEstimates.
 * bookStatuses and books read results back from billing, while call and exchange reach the
 * invoicing API with a bearer token and an Expense header. mail polls the outbox for a message
 * that a test describes with a predicate.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.web.client.RestTemplate;

public abstract class EstimateFixtures extends InvoicingTestBase {

  /**
   * One day in milliseconds. rentBooks multiplies it by an int day count, which is widened to long
   * first, so the product cannot overflow an int.
   */
  protected static final long DAY = 86_400_000L;

  @Value("${expense.billing.feign.url}")
  private String billingUrl;

  @Value("${vcms.events.topic:vcms.events}")
  private String contractTopic;

  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;

  /**
   * Clones the contract read under standInCode and gives the copy a new code and reference, the
   * given expense type and a term of exactly the given number of days. It then publishes the copy
   * and returns the codes of the books billing makes for it.
   */
  protected List<String> rentBooks(String standInCode, ExpenseType standInExpense,
      ExpenseType expense, int days) throws Exception {
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token(ADMIN));
    headers.set("expense", standInExpense.name());
    ObjectNode contract = (ObjectNode) read(new RestTemplate().exchange(
        OUTSIDE + "/contract/view/" + standInCode, HttpMethod.GET, new HttpEntity<>(headers),
        String.class).getBody()).path("response");
    String code = newCode(standInCode);
    contract.put("code", code);
    contract.put("reference", newCode("REF"));
    contract.put("expenseType", expense.name());
    // The expiry is one millisecond before effectiveDate + days × DAY. With days = 2, the term
    // covers two whole days and ends just before the third begins.
    contract.put("expiryDate", contract.path("effectiveDate").asLong() + days * DAY - 1);
    ((ObjectNode) contract.path("rentContractCommercialDTO")).put("propertyPossession", true);
    ProducerRecord<String, String> record =
        new ProducerRecord<>(contractTopic, code, contract.toString());
    record.headers().add("payload_type", "VENDOR_CONTRACT_UPDATE".getBytes(StandardCharsets.UTF_8));
    record.headers().add("expense_type", expense.name().getBytes(StandardCharsets.UTF_8));
    // get() blocks until the send is acknowledged, so the await below starts only after the
    // contract is on the topic.
    kafkaTemplate.send(record).get();
    // The book search is repeated until it finds exactly the given number of books, and a second
    // search then collects their codes.
    await("billing's books of " + code, () -> books(expense, code).size() == days);
    List<String> codes = new ArrayList<>();
    books(expense, code).forEach(book -> codes.add(book.path("expenseBookCode").asText()));
    return codes;
  }

  protected JsonNode books(ExpenseType expense, String contractCode) {
    // Searches all books created from time zero to now for one contract code, returning at most
    // the 100 entries of the first page.
    return billing(HttpMethod.POST, "/expense-billing/search?page=1&size=100", expense,
        json("{'createdFrom':0,'createdTo':%d,'contractCodes':['%s']}",
            System.currentTimeMillis(), contractCode)).path("content");
  }

  protected List<String> bookStatuses(ExpenseType expense, List<String> bookCodes) {
    List<String> statuses = new ArrayList<>();
    // The results follow billing's order, not the order of bookCodes, and a code that billing does
    // not find adds no entry.
    JsonNode found = billing(HttpMethod.POST, "/expense-billing/search?page=1&size=100", expense,
        json("{'createdFrom':0,'createdTo':%d,'expenseBookCodes':%s}", System.currentTimeMillis(),
            list(bookCodes))).path("content");
    found.forEach(book -> statuses.add(book.path("status").asText()));
    return statuses;
  }

  /**
   * Calls the billing service directly as ADMIN and parses the reply; an error status is left to
   * RestTemplate, which throws.
   */
  protected JsonNode billing(HttpMethod method, String path, ExpenseType expense, String body) {
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token(ADMIN));
    headers.set("Expense", expense.name());
    headers.setContentType(MediaType.APPLICATION_JSON);
    return read(new RestTemplate().exchange(billingUrl + path, method,
        new HttpEntity<>(body, headers), String.class).getBody());
  }

  protected ResponseEntity<String> exchange(String user, HttpMethod method, String path,
      ExpenseType expense, Object body) {
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token(user));
    headers.set("Expense", expense.name());
    headers.setContentType(MediaType.APPLICATION_JSON);
    // Unlike billing, this goes through rest and returns the response whatever its status, so
    // callers can check refusals.
    return rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
  }

  protected JsonNode call(HttpMethod method, String path, ExpenseType expense, Object body) {
    ResponseEntity<String> answer = exchange(ADMIN, method, path, expense, body);
    assertTrue(path + " answered " + answer.getStatusCode() + ": " + answer.getBody(),
        answer.getStatusCode().is2xxSuccessful());
    return read(answer.getBody());
  }

  protected ResponseEntity<String> createEstimates(String user, ExpenseType expense,
      List<String> bookCodes) {
    return exchange(user, HttpMethod.POST, "/estimate", expense,
        json("{'componentCodes':%s}", list(bookCodes)));
  }

  protected JsonNode createEstimate(ExpenseType expense, List<String> bookCodes) {
    ResponseEntity<String> answer = createEstimates(ADMIN, expense, bookCodes);
    assertTrue(answer.getBody(), answer.getStatusCode().is2xxSuccessful());
    return read(answer.getBody()).path("response").path(0);
  }

  protected JsonNode estimate(ExpenseType expense, String estimateNumber) {
    // The list filter covers all creation times up to now. The first hit is the estimate, or a
    // missing node if none matched.
    return call(HttpMethod.GET, "/estimate?expense-type=" + expense + "&estimate-number="
        + estimateNumber + "&created-from=0&created-to=" + System.currentTimeMillis(), null)
        .path("content").path(0);
  }

  protected JsonNode mail(String what, Predicate<JsonNode> matches) throws Exception {
    // A one-slot array lets the lambda store the matching message, because a local variable it
    // captures cannot be reassigned.
    JsonNode[] found = new JsonNode[1];
    await(what, () -> {
      // Each check rereads the whole outbox and keeps the first message that matches.
      for (JsonNode message : read(new RestTemplate().getForObject(OUTSIDE + "/_outbox",
          String.class))) {
        if (matches.test(message)) {
          found[0] = message;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  protected static String list(List<String> values) {
    StringBuilder list = new StringBuilder("[");
    for (String value : values) {
      // A comma is added once the builder holds more than the opening bracket. So a and b become
      // ["a","b"], and an empty list gives [].
      list.append(list.length() > 1 ? "," : "").append('"').append(value).append('"');
    }
    return list.append(']').toString();
  }
}
