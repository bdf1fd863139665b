/*
 * Checks that adding an adjustment charge to a daily rent book produces a change-log event on the
 * invoicing topic only once that book is flagged BILLED. The test activates a two-day office rent
 * contract, finds its two books through the billing search, and marks the first as billed. It then
 * adjusts both books and reads the published record by the billed book's code. Finally it checks
 * that no record carries the other book's code.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;

public class ChangeLogPublishingTest extends BillingTestBase {

  /**
   * Topic that the change-log events are read from. It is resolved from the test configuration.
   */
  @Value("${expense.invoicing.event.topic}")
  private String invoicingTopic;

  /**
   * Posts one WATER adjustment charge of the given whole amount against a book. The JSON is
   * written with single quotes and passed to the base class's json helper, so the format is that
   * helper's.
   */
  private void adjust(String book, int amount) {
    call(HttpMethod.POST, "/office_rent/adjustment-charge/", ExpenseType.OFFICE_RENT, json(
        "{'bookCode':'%s','adjustmentChargeDTOS':[{'reason':'WATER','chargeAmount':%d,"
            + "'remarks':'water bill'}]}", book, amount));
  }

  @Test
  public void j30_changeLogOfBilledBookPublished() throws Exception {
    JsonNode contract = activateRentContract("C-OR-000001", ExpenseType.OFFICE_RENT, 2);
    JsonNode books = call(HttpMethod.POST, "/expense-billing/search", ExpenseType.OFFICE_RENT,
        json("{'createdFrom':%d,'createdTo':%d,'contractCodes':['%s']}",
            contract.path("effectiveDate").asLong(), contract.path("expiryDate").asLong(),
            contract.path("code").asText())).path("content");
    // The search returns the contract's books in content. Only the first book gets the BILLED
    // flag, so the second stays unbilled.
    String billed = books.path(0).path("expenseBookCode").asText();
    String unbilled = books.path(1).path("expenseBookCode").asText();
    call(HttpMethod.POST, "/estimate/change-status-billing-flag", ExpenseType.OFFICE_RENT,
        json("{'componentCodes':['%s'],'changeStatus':true,'toStatus':'BILLED'}", billed));

    // The unbilled book is adjusted first. By the time the billed book's later record has arrived,
    // the unbilled adjustment has already been handled, which makes the emptiness check at the end
    // meaningful.
    adjust(unbilled, 700);
    adjust(billed, 500);

    // The filter is the book code wrapped in double quotes, as it appears as a JSON string in the
    // record.
    ConsumerRecord<String, String> record = awaitRecord(invoicingTopic, "\"" + billed + "\"");
    assertEquals(billed, record.key());
    assertEquals(0, record.partition());
    assertEquals("CHANGE_LOG_CREATED", header(record, "payload_type"));
    JsonNode changeLog = read(record.value());
    assertEquals("OFFICE_RENT", changeLog.path("expenseType").asText());
    // compareTo, not equals, so a scale such as 500.00 still matches 500.
    assertEquals(0, new BigDecimal("500").compareTo(changeLog.path("changeAmount").decimalValue()));
    // the provision code of a rent book: the part of its lease reference between the first two dashes
    assertEquals(RUN, changeLog.path("provisionCode").asText());
    assertTrue(changeLog.path("changeLogId").asLong() > 0);
    assertTrue(records(invoicingTopic, "\"" + unbilled + "\"").isEmpty());
  }
}
