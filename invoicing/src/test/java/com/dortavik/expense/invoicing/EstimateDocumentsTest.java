/*
 * Checks the two documents of a two-day rent estimate: the PDF, which is waited for until its
 * download succeeds, and the CSV annexure, which is generated by a POST first. Both come back as
 * base64 zip content. download unpacks that content into a map from file name to bytes, which the
 * test then reads as PDF text or as UTF-8 CSV.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.util.StreamUtils;

public class EstimateDocumentsTest extends EstimateFixtures {

  private static final ExpenseType RENT = ExpenseType.MAINTENANCE_RENT;

  @Test
  public void estimatePdfAndAnnexureAreDownloadedAsZips() throws Exception {
    String number = createEstimate(RENT, rentBooks("C-MR-000002", RENT, RENT, 2))
        .path("estimateNumber").asText();

    // The download is retried until it answers 2xx, and only then is the content fetched.
    await("the estimate's PDF", () -> exchange(ADMIN, HttpMethod.GET, "/estimate/download/PDF"
        + "?estimate-number=" + number, null).getStatusCode().is2xxSuccessful());
    byte[] pdf = download("PDF", number).get("ESTIMATE-" + number + ".pdf");
    String text;
    try (PDDocument document = PDDocument.load(pdf)) {
      text = new PDFTextStripper().getText(document);
    }
    assertTrue(text, text.contains("Estimate (" + number + ")"));
    assertTrue(text, text.contains("Kiran Estates Private Limited"));
    assertTrue(text, text.contains("GSTIN: 29AAKCK4821M1Z9"));
    // The pre-tax 2,580.64 is two days at 1290.32; 9% CGST on it is 232.2576, shown as 232.26.
    assertTrue(text,
        text.contains("Maintenance Rent Charges as per annexure attached Rs. 2,580.64"));
    assertTrue(text, text.contains("CGST Rs. 232.26"));

    // The annexure is generated by this POST before it can be downloaded.
    call(HttpMethod.POST, "/estimate/annexure/" + number, null);
    String annexure = new String(download("ANNEXURE", number).get("ANNEXURE-" + number + ".csv"),
        StandardCharsets.UTF_8);
    assertTrue(annexure, annexure.contains("Estimate ID," + number));
    for (String day : new String[] {"01/01/2025", "02/01/2025"}) {
      assertTrue(annexure,
          annexure.contains(day + ",Bengaluru Hoskote PC,BLRPC1,1290.32,0.00,1290.32"));
    }
    assertTrue(annexure, annexure.contains("Total Amount,3045.16"));
  }

  /**
   * Fetches a document zip and returns its entries in zip order, keyed by entry name.
   */
  private Map<String, byte[]> download(String documentType, String number) throws Exception {
    byte[] zip = call(HttpMethod.GET, "/estimate/download/" + documentType + "?estimate-number="
        + number, null).path("response").path("content").binaryValue();
    Map<String, byte[]> files = new LinkedHashMap<>();
    try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Copies only the current entry, because the zip stream reports end of data at each entry
        // boundary until getNextEntry moves on.
        StreamUtils.copy(entries, content);
        files.put(entry.getName(), content.toByteArray());
      }
    }
    return files;
  }
}
