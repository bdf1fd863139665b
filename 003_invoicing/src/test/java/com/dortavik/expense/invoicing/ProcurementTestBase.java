package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Purchase requests, orders and quotations, made by a buyer of the stand-in data whose user name
 * is his mail address (as the procurement mails go to the user recorded as an entity's creator).
 */
public abstract class ProcurementTestBase extends InvoicingTestBase {

  /** Every role; user name = mail address. */
  protected static final String BUYER = "ops.maker@dortavik.example";
  /** Housekeeping supplier of the stand-in data, site in Delhi. */
  protected static final String VENDOR = "V-C00003";
  protected static final String VENDOR_NAME = "Suraksha Manpower";
  protected static final String CHAIR = json("'itemType':'GOODS','itemCode':'ITM-000001',"
      + "'itemName':'Office Chair','subCategory1':'Furniture','subCategory2':'Seating',"
      + "'unitOfMeasurement':'UNIT','taxRecoverable':true,'deliveryStartDate':1790000000000,"
      + "'deliveryEndDate':1791000000000");

  /** Calls the service as {@link #BUYER}, failing on a refusal. */
  protected JsonNode buy(HttpMethod method, String path, Object body) {
    ResponseEntity<String> answer = exchange(BUYER, method, path, body);
    assertTrue(path + " answered " + answer.getStatusCode() + ": " + answer.getBody(),
        answer.getStatusCode().is2xxSuccessful());
    return read(answer.getBody());
  }

  /** A purchase request of {@code quantity} chairs at 1000 + 18% GST; returns its code. */
  protected String createPurchaseRequest(int quantity) {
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

  /** The mails of the stand-in outbox whose subject holds the text, oldest first. */
  protected List<JsonNode> mails(String subjectPart) {
    List<JsonNode> found = new ArrayList<>();
    for (JsonNode mail : read(new RestTemplate().getForObject(OUTSIDE + "/_outbox", String.class))) {
      if (mail.path("subject").asText().contains(subjectPart)) {
        found.add(mail);
      }
    }
    return found;
  }

  /** The newest mail whose subject holds the text, or a null node. */
  protected JsonNode mail(String subjectPart) {
    List<JsonNode> found = mails(subjectPart);
    return found.isEmpty() ? read(null) : found.get(found.size() - 1);
  }
}
