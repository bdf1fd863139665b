/*
 * Checks the CSV import of adjustment charges against a two-day office rent contract's books. The
 * test downloads the sample header, uploads one good and one bad row, checks the import log and
 * the charge stored on the first book, finds the log through the listing, and confirms a VIEWER
 * upload is refused. The book codes come from the billing search so the file names real books.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ImportsTest extends BillingTestBase {

  /**
   * Import type shared by the sample download, the uploads and the log listing.
   */
  private static final String TYPE = "EXPENSE_OTHER_ADJUSTMENT_UPLOAD";

  @Test
  public void j13_uploadSampleAndImportLogs() {
    JsonNode contract = activateRentContract("C-OR-000001", ExpenseType.OFFICE_RENT, 2);
    JsonNode books = call(HttpMethod.POST, "/expense-billing/search", ExpenseType.OFFICE_RENT,
        json("{'createdFrom':%d,'createdTo':%d,'contractCodes':['%s']}",
            contract.path("effectiveDate").asLong(), contract.path("expiryDate").asLong(),
            contract.path("code").asText())).path("content");
    String day1 = books.path(0).path("expenseBookCode").asText();
    String day2 = books.path(1).path("expenseBookCode").asText();

    String sample = exchange(ADMIN, HttpMethod.GET, "/imports/sample?importtype=" + TYPE, null, null)
        .getBody();
    assertEquals("Book Code,Adjustment Reason,Adjustment Charge,Remarks\n", sample);

    // The file starts with the sample header itself, so the columns match the importer. The second
    // row's reason is unknown and is the one that fails.
    String file = sample + day1 + ",Water,1200.50,water bill\n" + day2 + ",Gold,10,no such reason\n";
    ResponseEntity<String> answer = upload(ADMIN, TYPE, ExpenseType.OFFICE_RENT, null, "adj.csv", file);
    assertEquals(HttpStatus.OK, answer.getStatusCode());
    JsonNode importLog = read(answer.getBody()).path("response");
    assertEquals("PARTIAL_SUCCESS", importLog.path("status").asText());
    assertEquals(2, importLog.path("totalRows").asInt());
    assertEquals(1, importLog.path("failedRows").asInt());
    // The expense type sent with the upload is kept as the log's additional parameter, and the
    // listing filters on it.
    assertEquals("OFFICE_RENT", importLog.path("additionalParam").asText());
    // A failed row leaves an error log, so its storage key is expected to be set.
    assertNotNull(importLog.path("errorLogS3Key").textValue());

    JsonNode charges = call(HttpMethod.GET, "/office_rent/adjustment-charge/" + day1,
        ExpenseType.OFFICE_RENT, null).path("response").path("adjustmentChargeDTOS");
    assertEquals(1, charges.size());
    // The reason "Water" in the file is stored as WATER.
    assertEquals("WATER", charges.path(0).path("reason").asText());
    assertEquals(0, new BigDecimal("1200.50").compareTo(charges.path(0).path("chargeAmount").decimalValue()));

    JsonNode logs = call(HttpMethod.GET, "/imports/importlogs?importtype=" + TYPE
        + "&additionalparam=OFFICE_RENT&page=1&size=5", null, null);
    // The newest import is expected first in the listing, matching the log just returned.
    assertEquals(importLog.path("id").asText(), logs.path("content").path(0).path("id").asText());

    // Unlike the 401 answers elsewhere, a VIEWER upload comes back as 400 with "Access denied" in
    // the body.
    ResponseEntity<String> refused = upload(VIEWER, TYPE, ExpenseType.OFFICE_RENT, null, "adj.csv", file);
    assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
    assertTrue(refused.getBody().contains("Access denied"));
  }
}
