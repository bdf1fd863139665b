/*
 * Checks the HSN master through its REST endpoints. A random code is stored with a GST rate, read
 * back, and found by a partial search; once deleted, a read is refused with a 400 naming it. The
 * GST distribution endpoint is also checked for how it splits the rate between two state codes.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class HsnMasterTest extends InvoicingTestBase {

  /**
   * Builds a ten-digit code starting with 99; the random part lies between 10000000 and 99999999,
   * so it always has eight digits and reruns rarely meet a stored code.
   */
  private static String hsnCode() {
    return "99" + (10000000 + ThreadLocalRandom.current().nextInt(90000000));
  }

  @Test
  public void hsnCodeKeepsItsGstAndTheStatesSplitIt() {
    String code = hsnCode();
    call(HttpMethod.POST, "/hsn/", json("{'%s':18}", code));

    // compareTo rather than equals, so 18 and 18.00 both pass.
    assertEquals(0, call(HttpMethod.GET, "/hsn/" + code, null).path("response").decimalValue()
        .compareTo(BigDecimal.valueOf(18)));
    // Searches from the code's fifth character on, i.e. its last six digits, so a partial search
    // must still find the full code.
    assertTrue(call(HttpMethod.GET, "/hsn/search/" + code.substring(4), null).path("response")
        .toString().contains(code));

    // Shares are fractions of the rate: one state splits it half CGST and half SGST, two different
    // states put all of it in IGST, and IN-CH reports its half as UGST instead of SGST.
    assertGst("IN-MH", "IN-MH", 0.5, 0.5, 0, 0);
    assertGst("IN-MH", "IN-KA", 0, 0, 1, 0);
    assertGst("IN-CH", "IN-CH", 0.5, 0, 0, 0.5);
  }

  @Test
  public void deletedHsnCodeIsRefused() {
    String code = hsnCode();
    call(HttpMethod.POST, "/hsn/", json("{'%s':5}", code));
    call(HttpMethod.DELETE, "/hsn/", json("['%s']", code));

    ResponseEntity<String> answer = exchange(ADMIN, HttpMethod.GET, "/hsn/" + code, null);
    assertEquals(400, answer.getStatusCodeValue());
    assertTrue(answer.getBody(), read(answer.getBody()).path("errorMessage").asText().contains(code));
  }

  private void assertGst(String state1, String state2, double cgst, double sgst, double igst,
      double ugst) {
    JsonNode gst = call(HttpMethod.GET,
        "/hsn/gst-distribution?state1=" + state1 + "&state2=" + state2, null).path("response");
    String split = state1 + "/" + state2 + ": " + gst;
    assertEquals(split, cgst, gst.path("cgst").asDouble(), 0.001);
    assertEquals(split, sgst, gst.path("sgst").asDouble(), 0.001);
    assertEquals(split, igst, gst.path("igst").asDouble(), 0.001);
    assertEquals(split, ugst, gst.path("ugst").asDouble(), 0.001);
  }
}
