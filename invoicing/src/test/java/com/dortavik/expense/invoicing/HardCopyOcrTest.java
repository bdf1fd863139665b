/*
 * Uploads an image of "INVOICE" and a random number as a hard copy, then checks the OCR result
 * stored for it: the words read back, a mean confidence, and a flag on the document's metadata.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.invoicing.entity.mongo.TessResult;
import com.dortavik.expense.invoicing.repository.mongo.TessResultRepository;
import com.dortavik.expense.invoicing.repository.mysql.DocumentMetaDataRepository;
import com.dortavik.expense.invoicing.utils.CommonUtils;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class HardCopyOcrTest extends InvoicingTestBase {

  @Autowired
  private TessResultRepository tessResultRepository;

  @Autowired
  private DocumentMetaDataRepository documentMetaDataRepository;

  @Test
  public void uploadedHardCopyTextIsReadBack() throws Exception {
    // A six-digit number from 100000 to 999999, so words left by earlier runs are unlikely to
    // match.
    String number = String.valueOf(100000 + ThreadLocalRandom.current().nextInt(900000));
    byte[] image = scan("INVOICE " + number);
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("document-list", file("hard-copy.png", image));

    // Uploaded under a session identifier instead of an entity identifier; the response gives the
    // stored document's fileHash.
    String fileHash = call(HttpMethod.POST, "/documents/upload?entity-type=ESTIMATE_MATCHING"
        + "&session-identifier=" + newCode("S"), form).path("response").path(0).path("fileHash")
        .asText();

    // The OCR result is looked up by the SHA hash of the image bytes computed here, while the
    // metadata below is looked up by the fileHash from the response.
    String shaHash = CommonUtils.getSHAHash(image);
    await("the OCR result", () -> tessResultRepository.findByFileHash(shaHash) != null);
    TessResult result = tessResultRepository.findByFileHash(shaHash);
    List<String> words = result.getTessResultWords().stream().map(TessResult.TessResultWord::getWord)
        .collect(Collectors.toList());
    assertTrue(words.toString(), words.contains("INVOICE"));
    assertTrue(words.toString(), words.contains(number));
    await("the document's flag", () -> documentMetaDataRepository.findByFileHash(fileHash)
        .getFlag() != null);
    assertNotNull(result.getMeanConfidence());
  }
}
