/*
 * Drives the request-for-quotation flow over HTTP. The first test creates an RFQ for an existing
 * vendor and a new one, pulls each vendor's link UUID out of the invitation mails, and has both
 * vendors quote. It then checks which documents each link may read, confirms the cheaper rate is
 * picked as optimal, and raises a purchase request from the RFQ. The second test checks that a
 * vendor's second answer is refused and its first rate is kept. Vendor answers are built by answer
 * and sent by respond.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class RfqTest extends ProcurementTestBase {

  @Test
  public void vendorsQuoteThroughTheirLinksAndTheCheapestIsFound() {
    String newVendor = newCode("Chairs");
    long cutoff = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3);
    MultiValueMap<String, Object> boqForm = new LinkedMultiValueMap<>();
    boqForm.add("document", file("boq.txt", "bill of quantities".getBytes()));
    // The upload's fileHash is what the RFQ body cites in actualDocument and what a vendor later
    // downloads by.
    String boq = buy(HttpMethod.POST, "/documents/local-upload", boqForm).path("response")
        .path("fileHash").asText();
    // Two vendors: one by existing code VENDOR in state IN-DL, and one known only by the fresh
    // name newVendor in IN-MH; the single line item asks for 10 of CHAIR.
    JsonNode rfq = buy(HttpMethod.POST, "/rfq", json("{'name':'Priya','email':'%s',"
        + "'contactNumber':'9000000004','expenseComponent':'Housekeeping','deliveryLocation':'DELPC1',"
        + "'quotationCutoffDate':%d,'actualDocument':[{'fileHash':'%s'}],'rfqLineItemList':[{%s,"
        + "'quantity':10}],'rfqVendorResponseList':[{'vendorCode':'%s','vendorName':'%s','name':"
        + "'Delhi desk','email':'delhi@surakshamanpower.example','state':'IN-DL'},{'vendorName':'%s',"
        + "'name':'Sales','email':'sales@chairs.example','state':'IN-MH'}]}", BUYER, cutoff, boq,
        CHAIR, VENDOR, VENDOR_NAME, newVendor)).path("response");
    String code = rfq.path("code").asText();
    long lineItem = rfq.path("rfqLineItemList").path(0).path("lineItemId").asLong();

    Map<String, String> links = new HashMap<>();
    // Each invitation mail is keyed by its first recipient, with the UUID captured from its
    // rfq/view/vendor/ link as the value; that UUID identifies the vendor in all later vendor
    // calls.
    for (JsonNode mail : mails("Request for quotation " + code)) {
      Matcher link = Pattern.compile("rfq/view/vendor/([0-9a-f-]+)").matcher(mail.path("body").asText());
      assertTrue(link.find());
      links.put(mail.path("to").path(0).asText(), link.group(1));
    }
    String supplier = links.get("delhi@surakshamanpower.example");
    String newcomer = links.get("sales@chairs.example");
    JsonNode view = buy(HttpMethod.POST, "/rfq/view/vendor/" + supplier, null).path("response");
    assertEquals(code, view.path("rfqCode").asText());
    assertEquals("Delhi", view.path("stateDisplayName").asText());

    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("document", file("rate-card.txt", "rate card".getBytes()));
    String quote = buy(HttpMethod.POST, "/rfq/documents/upload/" + supplier + "/", form)
        .path("response").path("fileHash").asText();
    // The supplier quotes 900 per unit and attaches the rate card it just uploaded through its own
    // link.
    respond(supplier, code, lineItem, 900, ",'vendorDocument':[{'fileHash':'" + quote + "'}]");
    // a vendor's link reads the rfq's documents, and not another vendor's quote
    assertEquals("bill of quantities", new String(Base64.getDecoder().decode(buy(HttpMethod.GET,
        "/rfq/documents/download/" + newcomer + "/?file-hash=" + boq, null).path("response")
        .asText())));
    // Asking through the newcomer's link for a file that belongs to the supplier's quote is
    // rejected with 400.
    assertEquals(400, exchange(BUYER, HttpMethod.GET, "/rfq/documents/download/" + newcomer
        + "/?file-hash=" + quote, null).getStatusCodeValue());
    // The newcomer undercuts at 850, so it is the expected optimal vendor.
    respond(newcomer, code, lineItem, 850, "");

    JsonNode table = buy(HttpMethod.GET, "/rfq/view/tabular/" + code, null).path("response");
    JsonNode quotes = table.path("lineItemDTOList").path(0).path("vendorResponseList");
    assertEquals(2, quotes.size());
    // Reply order is not assumed: if the first quote's rate is 850 its vendorId is taken,
    // otherwise the second's, so rates [900, 850] pick index 1.
    String cheapest = quotes.path(0).path("rate").asInt() == 850 ? quotes.path(0).path("vendorId")
        .asText() : quotes.path(1).path("vendorId").asText();
    assertEquals(cheapest, table.path("optimalVendor").asText());
    assertEquals(2, table.path("documents").size());
    assertEquals("rate-card.txt", buy(HttpMethod.GET, "/rfq/documents/" + code, null)
        .path("response").path(0).path("originalFileName").asText());

    // Validates the RFQ for purchase-request use, then raises one against the same line item at
    // the winning 850 rate with newVendor as preferred vendor.
    buy(HttpMethod.GET, "/rfq/validate-for-pr/" + code, null);
    buy(HttpMethod.POST, "/purchase-request", json("{'rfqCode':'%s','department':'IT',"
        + "'lineOfBusiness':'CORPORATE','requesterLocation':'DELPC1','deliveryLocation':'DELPC1',"
        + "'deliveryLineOfBusiness':'ZOOM','expenseComponent':'Housekeeping','expenseNature':'CAPEX',"
        + "'currency':'INR','purchaseRequestComponents':[{%s,'lineItemId':%d,'preferredVendor':'%s',"
        + "'rate':850,'gstPercentage':18,'attributionType':'LOCATION','attributionValues':['DELPC1'],"
        + "'quantity':10}],'vendorDTOs':[{'vendorName':'%s','documents':[]}],"
        + "'documentMetaDataDTOS':[],'remarks':[]}", code, CHAIR, lineItem, newVendor, newVendor));
    // Raising the request is expected to flag the RFQ as prCreated.
    assertTrue(buy(HttpMethod.GET, "/rfq/view/" + code, null).path("response").path("prCreated")
        .asBoolean());
  }

  /**
   * A vendor answering a second time through the same link gets 400 with an already-responded
   * message, and the stored rate stays at the first answer, 700 rather than 600.
   */
  @Test
  public void secondAnswerOfAVendorIsRefused() {
    long cutoff = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2);
    JsonNode rfq = buy(HttpMethod.POST, "/rfq", json("{'name':'Priya','email':'%s',"
        + "'expenseComponent':'Housekeeping','deliveryLocation':'DELPC1','quotationCutoffDate':%d,"
        + "'actualDocument':[],'rfqLineItemList':[{%s,'quantity':1}],'rfqVendorResponseList':["
        + "{'vendorName':'%s','name':'Sales','email':'sales@chairs.example','state':'IN-MH'}]}",
        BUYER, cutoff, CHAIR, newCode("Chairs"))).path("response");
    String code = rfq.path("code").asText();
    long lineItem = rfq.path("rfqLineItemList").path(0).path("lineItemId").asLong();
    Matcher link = Pattern.compile("rfq/view/vendor/([0-9a-f-]+)")
        .matcher(mail("Request for quotation " + code).path("body").asText());
    assertTrue(link.find());
    respond(link.group(1), code, lineItem, 700, "");

    ResponseEntity<String> again = exchange(BUYER, HttpMethod.POST, "/rfq/vendor/response",
        answer(link.group(1), code, lineItem, 600, ""));

    assertEquals(400, again.getStatusCodeValue());
    assertTrue(again.getBody(), again.getBody().contains("already responded"));
    assertEquals(700, buy(HttpMethod.GET, "/rfq/view/tabular/" + code, null).path("response")
        .path("lineItemDTOList").path(0).path("vendorResponseList").path(0).path("rate").asInt());
  }

  /**
   * Sends the answer through buy; the refused repeat in the second test goes through exchange
   * instead so its status can be read.
   */
  private void respond(String uuid, String code, long lineItem, int rate, String more) {
    buy(HttpMethod.POST, "/rfq/vendor/response", answer(uuid, code, lineItem, rate, more));
  }

  /**
   * Builds a vendor answer for one line item of quantity 10 with gst 18, with vendorCode '-' and
   * cutoff 1 fixed. The link uuid and rfqCode tie the answer to the RFQ, and more is passed
   * through json and appended after the line items, such as a vendorDocument entry.
   */
  private static String answer(String uuid, String code, long lineItem, int rate, String more) {
    return json("{'uuid':'%s','vendorCode':'-','rfqCode':'%s','expenseType':'Housekeeping',"
        + "'deliveryLocation':'DELPC1','quotationCutoffDate':1,'rfqLineItemList':[{%s,"
        + "'lineItemId':%d,'quantity':10,'rate':%d,'gst':18}]%s}", uuid, code, CHAIR, lineItem, rate,
        json(more));
  }
}
