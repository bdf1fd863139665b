/*
 * Uploads a CSV of manual estimates through the import endpoint and checks the outcome. Two rows
 * share one invoice number and must become one estimate holding both line items. A third row with
 * an impossible date is rejected and written to an error log, which is fetched by its storage key.
 * The import-log listing is also checked to refuse page 0.
 */
package com.dortavik.expense.invoicing;

import static com.dortavik.expense.invoicing.EstimateCreationTest.assertAmount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class ManualEstimateImportTest extends InvoicingTestBase {

  private static final String HEADER = "Vendor code,Site code,Dortavik State,LOB,Department,"
      + "Location,Invoice Number,Expense Component,Invoice Date (dd-MM-yyyy),Due Date (dd-MM-yyyy),"
      + "From Billing Period (dd-MM-yyyy),To Billing Period (dd-MM-yyyy),Description,HSN/SAC code,"
      + "UOM,Invoice Qty,Rate,Discount %,GST %\n";
  /**
   * Columns follow HEADER; the %s slots are invoice number, invoice date and description, the %d
   * slots quantity and rate, with IN-KA as the state and 18% GST.
   */
  private static final String ROW = "V-A00001,V-A00001-S-0002,IN-KA,ZOOM,OPERATIONS,BLRPC1,%s,"
      + "Equipment Rent,%s,15-03-2025,01-02-2025,28-02-2025,%s,997319,UNIT,%d,%d,0,18\n";

  @Test
  public void rowsOfAnInvoiceBecomeOneManualEstimateAndBadRowsAreLogged() throws Exception {
    String invoiceNumber = newCode("INV");
    // The first two rows share invoiceNumber; the third gets its own code and the date 31-02-2025,
    // which does not exist.
    String csv = HEADER + String.format(ROW, invoiceNumber, "01-02-2025", "Forklift hire", 2, 5000)
        + String.format(ROW, invoiceNumber, "01-02-2025", "Pallet jack hire", 1, 1000)
        + String.format(ROW, newCode("INV"), "31-02-2025", "Forklift hire", 2, 5000);
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("file", file("manual-estimates.csv", csv.getBytes(StandardCharsets.UTF_8)));
    form.add("importtype", "MANUAL_ESTIMATE");

    JsonNode importLog = call(HttpMethod.POST, "/imports", form).path("response");

    // Two good rows and one bad one give PARTIAL_SUCCESS with two successful rows.
    assertEquals("PARTIAL_SUCCESS", importLog.path("status").asText());
    assertEquals(2, importLog.path("successRows").asInt());
    String errors = exchange(ADMIN, HttpMethod.GET,
        "/imports/files?key=" + importLog.path("errorLogS3Key").asText(), null).getBody();
    // The bad row is reported as row 4 because the header counts as row 1.
    assertTrue(errors, errors.contains("4,Column Invoice Date (dd-MM-yyyy) has invalid date"));
    ResponseEntity<String> refused = exchange(ADMIN, HttpMethod.GET,
        "/imports/importlogs?importtype=MANUAL_ESTIMATE&page=0", null);
    // Page numbers start at 1, so page=0 is refused with a 400.
    assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
    assertEquals("Page number cannot be less than 1", read(refused.getBody()).path("errorMessage")
        .asText());
    JsonNode numbers = call(HttpMethod.GET, "/manual/estimate-list?invoice-number=" + invoiceNumber,
        null).path("response");
    // Rows with the same invoice number are grouped, so exactly one estimate number is listed.
    assertEquals(1, numbers.size());
    JsonNode estimate = call(HttpMethod.GET, "/manual/" + numbers.path(0).asText(), null)
        .path("response");
    assertEquals("PENDING_DOC_UPLOAD", estimate.path("estimateStatus").asText());
    assertEquals(Arrays.asList("Forklift hire", "Pallet jack hire"),
        estimate.path("lineItems").findValuesAsText("description"));
    // 2 x 5000 + 1000, 18% GST within Karnataka
    assertAmount("990", estimate.path("cgst"));
    // Worked: 10000 + 1000 = 11000 taxable; CGST and SGST are 9% each, 990 apiece, so the total is
    // 11000 + 1980 = 12980.
    assertAmount("12980", estimate.path("totalAmount"));
  }
}
