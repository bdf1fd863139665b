/*
 * Base for procurement tests that act as the buyer user rather than the admin. buy checks for a
 * 2xx answer like call does, but signs as the buyer. createPurchaseRequest posts a one-line
 * request for office chairs and finds it again by a requester location unique to the call. mails
 * and mail read the outgoing mail held by the outside service and match it on subject.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public abstract class ProcurementTestBase extends InvoicingTestBase {

  protected static final String BUYER = "ops.maker@dortavik.example";
  protected static final String VENDOR = "V-C00003";
  protected static final String VENDOR_NAME = "Suraksha Manpower";
  /**
   * An item fragment without braces, spliced into a component object; delivery dates are epoch
   * milliseconds.
   */
  protected static final String CHAIR = json("'itemType':'GOODS','itemCode':'ITM-000001',"
      + "'itemName':'Office Chair','subCategory1':'Furniture','subCategory2':'Seating',"
      + "'unitOfMeasurement':'UNIT','taxRecoverable':true,'deliveryStartDate':1790000000000,"
      + "'deliveryEndDate':1791000000000");

  protected JsonNode buy(HttpMethod method, String path, Object body) {
    ResponseEntity<String> answer = exchange(BUYER, method, path, body);
    assertTrue(path + " answered " + answer.getStatusCode() + ": " + answer.getBody(),
        answer.getStatusCode().is2xxSuccessful());
    return read(answer.getBody());
  }

  protected String createPurchaseRequest(int quantity) {
    // A fresh location code makes the filter below match only this request, so content[0] is the
    // one just created.
    String requesterLocation = newCode("OU");
    buy(HttpMethod.POST, "/purchase-request", json("{'department':'IT','lineOfBusiness':'CORPORATE',"
        + "'requesterLocation':'%s','deliveryLocation':'DELPC1','deliveryLineOfBusiness':'ZOOM',"
        + "'expenseComponent':'Housekeeping','expenseNature':'OPEX','currency':'INR',"
        + "'purchaseRequestComponents':[{%s,'preferredVendor':'%s','rate':1000,'gstPercentage':18,"
        + "'attributionType':'LOCATION','attributionValues':['DELPC1'],'quantity':%d}],"
        + "'vendorDTOs':[{'vendorCode':'%s','vendorName':'%s','documents':[]}],"
        + "'documentMetaDataDTOS':[],'remarks':[]}", requesterLocation, CHAIR, VENDOR_NAME, quantity,
        VENDOR, VENDOR_NAME));
    return buy(HttpMethod.POST, "/purchase-request/filter",
        json("{'requesterLocation':['%s']}", requesterLocation)).path("content").path(0)
        .path("prCode").asText();
  }

  protected List<JsonNode> mails(String subjectPart) {
    List<JsonNode> found = new ArrayList<>();
    // Fetches the whole outbox and keeps the mails whose subject contains subjectPart, in outbox
    // order.
    for (JsonNode mail : read(new RestTemplate().getForObject(OUTSIDE + "/_outbox", String.class))) {
      if (mail.path("subject").asText().contains(subjectPart)) {
        found.add(mail);
      }
    }
    return found;
  }

  protected JsonNode mail(String subjectPart) {
    List<JsonNode> found = mails(subjectPart);
    // Returns the last match, or JSON null when none match, so callers' path lookups give missing
    // values instead of throwing.
    return found.isEmpty() ? read(null) : found.get(found.size() - 1);
  }
}
