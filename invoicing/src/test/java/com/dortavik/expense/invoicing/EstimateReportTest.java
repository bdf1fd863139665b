/*
 * Asks for a CSV report of the estimates that match a filter and checks that it arrives by mail
 * with the estimate's row. It also checks that an unknown estimate number is refused.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class EstimateReportTest extends EstimateFixtures {

  private static final ExpenseType RENT = ExpenseType.MAINTENANCE_RENT;

  @Test
  public void reportOfTheFilteredEstimatesIsMailedAsCsv() throws Exception {
    String number = createEstimate(RENT, rentBooks("C-MR-000002", RENT, RENT, 2))
        .path("estimateNumber").asText();
    String filter = "/estimate/download?expense-type=" + RENT + "&created-from=0&created-to="
        + System.currentTimeMillis() + "&estimate-number=";

    // The GET only triggers the report; its content is looked for in the outbox below.
    call(HttpMethod.GET, filter + number, null);

    JsonNode mail = mail("the report", message -> message.path("to").toString()
        .contains("expense-admin@dortavik.example") && csv(message).contains(number));
    assertTrue(mail.path("attachments").path(0).path("name").asText().endsWith(".csv"));
    // Two components, then 0.00, then 2580.64 before tax, 464.52 of tax (18% of 2580.64 is
    // 464.5152) and the 3045.16 total.
    assertTrue(csv(mail), csv(mail).contains(number + ",Maintenance Rent,Invoice,"
        + "Kiran Estates Private Limited,V-A00001,,,01/01/2025 - 02/01/2025,2,0.00,2580.64,464.52,"
        + "3045.16,"));

    // newCode yields a number that no estimate has, so the filter matches nothing.
    ResponseEntity<String> refused = exchange(ADMIN, HttpMethod.GET, filter + newCode("ES"), null);
    assertEquals("No Such Estimate / Note exists",
        read(refused.getBody()).path("errorMessage").asText());
  }

  private static String csv(JsonNode mail) {
    // Decodes the first attachment's base64 content as UTF-8 text.
    String content = mail.path("attachments").path(0).path("content").asText("");
    return new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
  }
}
