/*
 * Drives manual invoices and notes through the /manual endpoints as the admin user. Posting an
 * invoice without an estimate number creates one in PENDING_MAKER2_APPROVAL. Posting it again with
 * that number replaces its lines and moves it to PENDING_OPS_APPROVAL, which the audit trail
 * records as its last transition. A note against the invoice is worked out from the difference in
 * line items and gives the same result when resent under its own number. While it is unapproved,
 * any other new note on the invoice is refused.
 */
package com.dortavik.expense.invoicing;

import static com.dortavik.expense.invoicing.EstimateCreationTest.assertAmount;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class ManualEstimateTest extends InvoicingTestBase {

  /**
   * Slots: actual invoice number, then the estimate number as raw JSON (null for a new invoice, a
   * quoted number to update one), then the line items. Dates are epoch milliseconds, and both
   * state codes are IN-KA, so tax is split into CGST and SGST.
   */
  private static final String INVOICE = "{'actualNumber':'%s','actualDate':1738348200000,"
      + "'dueDate':1740767400000,'estimateType':'INVOICE','vendorCode':'V-A00001',"
      + "'vendorAddressCode':'V-A00001:V-A00001-S-0002','vendorName':'Kiran Estates',"
      + "'expenseType':'EQUIPMENT_RENT','billedFrom':1738348200000,'billedTo':1740681000000,"
      + "'dortavikStateCode':'IN-KA','vendorStateCode':'IN-KA','lineOfBusiness':'ZOOM',"
      + "'expenseComponent':'Equipment Rent','costCenter':'OPERATIONS','locationCode':['BLRPC1'],"
      + "'invoiceEstimateNumber':%s,'lineItems':[%s]}";
  /**
   * Slots: note number, invoice number, the invoice's estimate number and the note's line items.
   */
  private static final String NOTE = "{'actualNumber':'%s','actualDate':1740767400000,"
      + "'estimateType':'NOTE','vendorCode':'V-A00001',"
      + "'vendorAddressCode':'V-A00001:V-A00001-S-0002',"
      + "'invoiceNumber':'%s','invoiceEstimateNumber':'%s','documentMetaDataDTOs':[],"
      + "'remarkDTOs':[],'lineItems':[%s]}";

  @Test
  public void secondMakerSendsTheManualInvoiceToApproval() {
    String invoiceNumber = newCode("INV");
    // With null this creates a new estimate, whose number is then looked up by the actual invoice
    // number.
    call(HttpMethod.POST, "/manual", json(INVOICE, invoiceNumber, "null", forkliftHire(2)));

    String number = call(HttpMethod.GET, "/manual/estimate-list?invoice-number=" + invoiceNumber,
        null).path("response").path(0).asText();
    JsonNode estimate = call(HttpMethod.GET, "/manual/" + number, null).path("response");
    assertEquals("PENDING_MAKER2_APPROVAL", estimate.path("estimateStatus").asText());
    assertEquals("29AAKCK4821M1Z9", estimate.path("vendorGstin").asText());
    // 2 x 1000 less 10%, 18% GST within Karnataka
    assertAmount("162", estimate.path("cgst"));
    // Worked: 2 × 1000 = 2000, less 10% is 1800 taxable, and 9% of that is 162 each for CGST and
    // SGST; IGST stays 0 because both states match.
    assertAmount("162", estimate.path("sgst"));
    assertAmount("0", estimate.path("igst"));

    // The quoted number makes this post an update of the same estimate rather than a new one.
    call(HttpMethod.POST, "/manual",
        json(INVOICE, invoiceNumber, '"' + number + '"', forkliftHire(3)));

    estimate = call(HttpMethod.GET, "/manual/" + number, null).path("response");
    assertEquals("PENDING_OPS_APPROVAL", estimate.path("estimateStatus").asText());
    // Lines are replaced, not added: one line remains, now for three forklifts, 2700 taxable and
    // 243 CGST.
    assertEquals(1, estimate.path("lineItems").size());
    assertAmount("243", estimate.path("cgst"));
    JsonNode trail = call(HttpMethod.GET, "/estimate/audit/" + number, null).path("response");
    // The last audit entry is the transition caused by the second post.
    JsonNode last = trail.path(trail.size() - 1);
    assertEquals("PENDING_MAKER2_APPROVAL", last.path("fromStateCode").asText());
    assertEquals("PENDING_OPS_APPROVAL", last.path("toStateCode").asText());
  }

  @Test
  public void noteOfTheDifferenceIsMadeOnceAtATime() {
    String invoiceNumber = newCode("INV");
    call(HttpMethod.POST, "/manual", json(INVOICE, invoiceNumber, "null", forkliftHire(3)));
    String number = call(HttpMethod.GET, "/manual/estimate-list?invoice-number=" + invoiceNumber,
        null).path("response").path(0).asText();

    String noteNumber = newCode("CN");
    call(HttpMethod.POST, "/manual/note", json(NOTE, noteNumber, invoiceNumber, number, forkliftHire(2)));

    JsonNode listed = call(HttpMethod.GET, "/estimate?type=NOTE&actual-number=" + noteNumber
        + "&created-from=0&created-to=" + System.currentTimeMillis(), null).path("content").path(0);
    JsonNode note = call(HttpMethod.GET, "/manual/note/" + listed.path("noteNumber").asText(), null)
        .path("response");
    // one forklift less: 1000 less the 10% discount, and 18% GST on that
    assertEquals("DEBIT", note.path("noteType").asText());
    // Worked: three forklifts invoiced and two in the note leave 1000 less 10%, 900 taxable, plus
    // 162 GST, giving 1062.
    assertAmount("1062", note.path("noteAmount"));
    // sent again by its number, the note is worked out the same way and not kept negative
    ObjectNode again = (ObjectNode) read(json(NOTE, noteNumber, invoiceNumber, number, forkliftHire(2)));
    // Setting noteEstimateNumber resends the existing note instead of creating another.
    call(HttpMethod.POST, "/manual/note", again.put("noteEstimateNumber", listed.path("noteNumber").asText()));
    note = call(HttpMethod.GET, "/manual/note/" + listed.path("noteNumber").asText(), null)
        .path("response");
    assertEquals("DEBIT", note.path("noteType").asText());
    assertAmount("1062", note.path("noteAmount"));
    // A second note while the first is unapproved is refused with this message.
    ResponseEntity<String> refused = exchange(ADMIN, HttpMethod.POST, "/manual/note",
        json(NOTE, newCode("CN"), invoiceNumber, number, forkliftHire(1)));
    assertEquals("Reference Invoice has unapproved Notes",
        read(refused.getBody()).path("errorMessage").asText());
  }

  /**
   * One line of forklift hire at 1000 a unit, 10% discount and 18% GST; only the quantity varies.
   */
  private static String forkliftHire(int quantity) {
    return json("{'description':'Forklift hire','hsnCode':'997319','unitOfMeasurement':'UNIT',"
        + "'rate':1000,'quantity':%d,'discountInPercentage':10,'gstPercentage':18,"
        + "'attributionType':'LOCATION','attributionValues':['BLRPC1']}", quantity);
  }
}
