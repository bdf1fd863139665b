/*
 * Drives a purchase order through the procurement HTTP API, from an approved purchase request to
 * vendor approval and goods receipt, and checks the amounts, mails, attached PDF and status at
 * each step. Each order is built by createOrder on a request that createApprovedRequest has
 * already approved, and status re-reads the order after each action. The notification task is
 * called directly, so the pending-approval mail is sent without waiting for a schedule. pdfText
 * joins the PDF's text layer with OCR of its first page, so wording drawn as an image can also be
 * matched.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.invoicing.schedule.ProcurementEmailTask;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bytedeco.leptonica.PIX;
import org.bytedeco.leptonica.global.lept;
import org.bytedeco.tesseract.TessBaseAPI;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class PurchaseOrderTest extends ProcurementTestBase {

  @Autowired
  private ProcurementEmailTask procurementEmailTask;

  /**
   * Directory of Tesseract's language data; pdfText needs the "eng" data in it.
   */
  @Value("${tess.data.path}")
  private String tessDataPath;

  @Test
  public void approvedOrderIsMailedAsPdfAndItsGoodsReceived() throws Exception {
    String code = createOrder(createApprovedRequest(), 4);
    JsonNode order = buy(HttpMethod.GET, "/purchase-order/" + code, null).path("response");
    // Four units at a rate of 950 give 3800, and 18% GST on that is 684, so the total is 4484.00;
    // compareTo ignores the scale of the decimal.
    assertEquals(0, order.path("totalAmount").decimalValue().compareTo(new BigDecimal("4484.00")));
    // Buyer and vendor are both in IN-DL, so the GST is split and CGST carries half of 684, that
    // is 342.00.
    assertEquals(0, order.path("cgst").decimalValue().compareTo(new BigDecimal("342.00")));
    // A viewer's approval is refused with 400, and the order stays open for the buyer's approval
    // below.
    assertEquals(400, exchange(VIEWER, HttpMethod.GET, "/purchase-order/APPROVE/" + code, null)
        .getStatusCodeValue());
    // Run by hand so the pending-approval mail goes out now; await then polls until a mail body
    // names this order.
    procurementEmailTask.sendPurchaseOrderNotifications();
    await("the pending-approval mail", () -> mail("Purchase Order").path("body").asText()
        .contains(code));

    buy(HttpMethod.GET, "/purchase-order/APPROVE/" + code, null);
    // The approval mail with the PDF is only looked up once the order has reached
    // PENDING_VENDOR_APPROVAL.
    await("the PO PDF", () -> "PENDING_VENDOR_APPROVAL".equals(status(code)));
    JsonNode mail = mail("Purchase order " + code + " approved");
    assertTrue(mail.path("to").toString().contains("delhi@surakshamanpower.example"));
    // The first attachment's content is Base64 text in the mail JSON and is decoded to the raw PDF
    // bytes.
    byte[] pdf = Base64.getDecoder().decode(mail.path("attachments").path(0).path("content").asText());
    String text = pdfText(pdf);
    assertTrue(text, text.contains("Suraksha Manpower Services Private Limited"));
    // The total of 4484 written out in words.
    assertTrue(text, text.contains("Four Thousand Four Hundred Eighty Four"));
    // Rendered from the order's single payment slab of 100% at 30 days counted from the invoice
    // date.
    assertTrue(text, text.contains("100.00% within 30 days from Invoice Date"));

    // The vendor's key is the hex-and-hyphen path segment after master/purchase-order/ in the mail
    // body.
    Matcher link = Pattern.compile("master/purchase-order/([0-9a-f-]+)")
        .matcher(mail.path("body").asText());
    assertTrue(link.find());
    // The vendor's approval goes through rest rather than buy, with only the key from the mail.
    rest.getForObject("/master/purchase-order/vendor/change-status/" + link.group(1) + "/APPROVE",
        String.class);
    assertEquals("APPROVED", status(code));
    assertEquals(code, buy(HttpMethod.GET, "/purchase-order/item-history/ITM-000001", null)
        .path("response").path("purchaseOrderCode").asText());

    // Component id of the order's only line, needed to book goods against it.
    long line = order.path("purchaseOrderComponents").path(0).path("orderComponentId").asLong();
    // 3 received plus 1 damaged make up the 4 units ordered; the invoice number embeds the order
    // code, so it differs per order.
    buy(HttpMethod.POST, "/purchase-order/grn/share", json("{'componentId':%d,'received':3,"
        + "'damaged':1,'invoiceNumber':'INV-%s','invoiceDate':1790500000000,'documentMetaDataList':[]}",
        line, code));
    JsonNode grn = buy(HttpMethod.GET, "/purchase-order/grn/filter?po-code=" + code, null)
        .path("response").path(0);
    assertTrue(grn.path("code").asText().startsWith("GN"));
    assertEquals(3, grn.path("received").asInt());
    // With the whole ordered quantity accounted for, the order is closed.
    assertEquals("CLOSED", status(code));
    JsonNode requested = buy(HttpMethod.GET, "/purchase-order/line-items/?po-code=" + code
        + "&invoice-number=INV-" + code, null).path("response").path(0);
    // The damaged count is reported on the line item found by order code and invoice number.
    assertEquals(1, requested.path("grnDamaged").asInt());
  }

  @Test
  public void receiptBeyondTheOrderedQuantityIsRefused() {
    // Two units are ordered, so receiving 3 goes beyond the order.
    String code = createOrder(createApprovedRequest(), 2);
    long line = buy(HttpMethod.GET, "/purchase-order/" + code, null).path("response")
        .path("purchaseOrderComponents").path(0).path("orderComponentId").asLong();

    ResponseEntity<String> answer = exchange(BUYER, HttpMethod.POST, "/purchase-order/grn/share",
        json("{'componentId':%d,'received':3,'invoiceNumber':'X','documentMetaDataList':[]}", line));

    assertEquals(400, answer.getStatusCodeValue());
    assertTrue(answer.getBody(), answer.getBody().contains("exceeds order quantity"));
    // The refusal leaves no GRN behind for this order.
    assertTrue(buy(HttpMethod.GET, "/purchase-order/grn/filter?po-code=" + code, null)
        .path("response").size() == 0);
  }

  /**
   * Creates a purchase request of four and approves it as the buyer, returning the request code.
   */
  private String createApprovedRequest() {
    String request = createPurchaseRequest(4);
    buy(HttpMethod.GET, "/purchase-request/APPROVE/" + request, null);
    return request;
  }

  /**
   * Posts an order for the request's first line at rate 950 with the given quantity, then finds
   * the new order's code by filtering orders on the request code and taking the first entry, so
   * the request must have only this order.
   */
  private String createOrder(String request, int quantity) {
    long requestLine = buy(HttpMethod.GET, "/purchase-request/" + request, null).path("response")
        .path("components").path(0).path("id").asLong();
    // The vendor address code is formed from the vendor code twice, as VENDOR:VENDOR-S-0001.
    buy(HttpMethod.POST, "/purchase-order", json("{'vendorAddressCode':'%s:%s-S-0001',"
        + "'dortavikStateCode':'IN-DL','vendorStateCode':'IN-DL','vendorCode':'%s',"
        + "'vendorName':'%s','expenseComponent':'Housekeeping','deliveryState':'IN-DL',"
        + "'currency':'INR','type':'STANDARD','terms':{'warrantyPeriod':12,"
        + "'warrantyStart':'DELIVERY_DATE','isOnSite':true,'freightTerms':'BASE_PRICE',"
        + "'isPostFacto':false,'isInsuranceVendor':true,'specialInstruction':['Dock 3'],"
        + "'isAdvanced':false,'nonAdvanceTerms':{'purchaseOrderDateType':'INVOICE_DATE',"
        + "'paymentSlabs':[{'percentage':100,'period':30}]}},'purchaseOrderComponents':[{"
        + "'purchaseRequestComponentId':%d,'manufacturingCatalog':'OC-200','itemDescription':'Mesh',"
        + "'unitOfMeasurement':'UNIT','rate':950,'hsnCode':'940130','quantity':%d,'gstPercentage':18,"
        + "'taxRecoverable':true,'deliveryStartDate':1790000000000,'deliveryLocation':'DELPC1',"
        + "'deliveryLineOfBusiness':'ZOOM','deliveryEndDate':1791000000000,"
        + "'attributionType':'LOCATION','attributionValues':['DELPC1']}],'remarks':[],'documents':[]}",
        VENDOR, VENDOR, VENDOR, VENDOR_NAME, requestLine, quantity));
    JsonNode listed = buy(HttpMethod.POST, "/purchase-order/filter",
        json("{'prCode':['%s']}", request)).path("content");
    return listed.path(0).path("poCode").asText();
  }

  /**
   * Reads the order afresh on each call, so it can be polled inside await.
   */
  private String status(String code) {
    return buy(HttpMethod.GET, "/purchase-order/" + code, null).path("response").path("status")
        .asText();
  }

  /**
   * Returns the text layer of the whole document followed by the OCR text of page 0 rendered at
   * 300 DPI.
   */
  private String pdfText(byte[] pdf) throws Exception {
    try (PDDocument document = PDDocument.load(pdf)) {
      StringBuilder text = new StringBuilder(new PDFTextStripper().getText(document));
      BufferedImage page = new PDFRenderer(document).renderImageWithDPI(0, 300);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // The page is encoded as PNG in memory because Leptonica reads the image from bytes here.
      ImageIO.write(page, "PNG", png);
      byte[] image = png.toByteArray();
      TessBaseAPI tesseract = new TessBaseAPI();
      tesseract.Init(tessDataPath, "eng");
      PIX pix = lept.pixReadMem(image, image.length);
      tesseract.SetImage(pix);
      text.append(tesseract.GetUTF8Text().getString());
      // The Leptonica image and the Tesseract engine hold native memory, so they are released
      // explicitly before returning.
      lept.pixDestroy(pix);
      tesseract.End();
      return text.toString();
    }
  }
}
