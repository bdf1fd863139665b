/*
 * Covers estimate creation from billing books in three cases: a normal rent estimate with its tax
 * split, a request the vendor master forbids, and a fallback task that returns books to billing.
 * Books come from rentBooks. Their statuses are read back through billing's search and compared as
 * lists in the order billing returns them.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;

import com.dortavik.expense.invoicing.dto.EstimateFallbackPayload;
import com.dortavik.expense.invoicing.service.EstimateFallbackService;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class EstimateCreationTest extends EstimateFixtures {

  private static final ExpenseType RENT = ExpenseType.MAINTENANCE_RENT;

  /**
   * Injected directly so the fallback test can start a task without going through HTTP.
   */
  @Autowired
  private EstimateFallbackService estimateFallbackService;

  @Autowired
  private MongoTemplate mongoTemplate;

  @Test
  public void booksOfOneAddressBecomeOneTaxedEstimate() throws Exception {
    List<String> books = rentBooks("C-MR-000002", RENT, RENT, 3);
    String request = json("{'componentCodes':%s}", list(books));
    // The count endpoint reports how many estimates the books would produce; books of one vendor
    // address give one.
    assertEquals(1,
        call(HttpMethod.POST, "/estimate/count", RENT, request).path("response").asInt());

    JsonNode estimate = createEstimate(RENT, books);

    assertEquals("PENDING_OPS_APPROVAL", estimate.path("status").asText());
    assertEquals(3, estimate.path("numberOfComponents").asInt());
    // 40000 a month for 3 of January's 31 days; Karnataka to Karnataka: 9% CGST and 9% SGST
    assertAmount("3870.96", estimate.path("preTaxAmount"));
    // 9% of 3870.96 is 348.3864, which rounds to 348.39. The total is then 3870.96 + 348.39 +
    // 348.39 = 4567.74.
    assertAmount("348.39", estimate.path("cgst"));
    assertAmount("348.39", estimate.path("sgst"));
    assertAmount("0", estimate.path("igst"));
    assertAmount("4567.74", estimate.path("totalAmount"));
    assertEquals(Arrays.asList("BILLING_IN_PROGRESS", "BILLING_IN_PROGRESS", "BILLING_IN_PROGRESS"),
        bookStatuses(RENT, books));
  }

  @Test
  public void refusedEstimateHandsItsBooksBackToBilling() throws Exception {
    // the vendor's Andheri site serves parking but may not be invoiced for it
    List<String> books =
        rentBooks("C-OR-000001", ExpenseType.OFFICE_RENT, ExpenseType.PARKING_RENT, 1);

    // createEstimates returns the raw response, unlike createEstimate, so the 400 status and its
    // error body can be checked.
    ResponseEntity<String> refused = createEstimates(ADMIN, ExpenseType.PARKING_RENT, books);

    assertEquals(400, refused.getStatusCodeValue());
    assertEquals("Invoicing disabled in vendor master for address codes : V-A00001:V-A00001-S-0001",
        read(refused.getBody()).path("errorMessage").asText());
    // Polled with await, so the books may be released after the refusal has already been answered.
    await("the book ready for billing again", () -> Collections.singletonList("READY_FOR_BILLING")
        .equals(bookStatuses(ExpenseType.PARKING_RENT, books)));
  }

  @Test
  public void fallbackTaskHandsBooksBackToBilling() throws Exception {
    List<String> books = rentBooks("C-MR-000002", RENT, RENT, 1);
    // Puts the book into BILLING_IN_PROGRESS directly through billing, without creating an
    // estimate, so the fallback has something to hand back.
    billing(HttpMethod.POST, "/estimate/component", RENT, json("{'componentCodes':%s,"
        + "'changeStatus':true,'toStatus':'BILLING_IN_PROGRESS','changeBillingFlag':true,"
        + "'toBillingFlag':true}", list(books)));
    assertEquals(Collections.singletonList("BILLING_IN_PROGRESS"), bookStatuses(RENT, books));

    ScheduleTask task = estimateFallbackService
        .createEstimateFallbackTask(new EstimateFallbackPayload(books, RENT.name()));

    // The task is reread from Mongo on each check, and the test goes on only once the task reports
    // SUCCESS.
    await("the fallback task", () -> TaskStatus.SUCCESS.equals(
        mongoTemplate.findById(task.getId(), ScheduleTask.class).getTaskStatus()));
    assertEquals(Collections.singletonList("READY_FOR_BILLING"), bookStatuses(RENT, books));
  }

  /**
   * Compares with BigDecimal.compareTo, so scale is ignored: "0" matches 0.00 and "3045.16"
   * matches 3045.160. The failure message shows the actual JSON node.
   */
  static void assertAmount(String expected, JsonNode actual) {
    assertEquals(actual.toString(), 0, new BigDecimal(expected).compareTo(actual.decimalValue()));
  }
}
