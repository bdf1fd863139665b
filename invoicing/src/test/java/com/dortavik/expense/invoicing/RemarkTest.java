/*
 * Exercises remarks on a purchase request: creating them with and without a file, listing them,
 * downloading the file, mailing them as a request for information and deleting one. The remark
 * helper posts a multipart form, and the mail is read from the outside service's outbox.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class RemarkTest extends InvoicingTestBase {

  @Test
  public void remarksAreListedMailedAsRequestForInformationAndArchived() throws Exception {
    // A fresh code keeps this run's remarks apart from any others.
    String code = newCode("PR");
    byte[] quote = "Rate card 2025: 420 a unit".getBytes(StandardCharsets.UTF_8);
    JsonNode withFile = remark(code, "Please confirm the rate", quote);
    JsonNode plain = remark(code, "And the delivery date", null);

    JsonNode listed = call(HttpMethod.GET, "/remarks/" + code + "?entity-type=PURCHASE_REQUEST",
        null).path("response");
    // Both remarks are listed, the first one under ADMIN's name.
    assertEquals(2, listed.size());
    assertEquals(ADMIN, listed.path(0).path("username").asText());
    assertEquals("rate-card.txt", withFile.path("originalFileName").asText());
    // The stored file is downloaded by its hash and must match the uploaded bytes.
    assertEquals(new String(quote, StandardCharsets.UTF_8), new String(call(HttpMethod.GET,
        "/remarks/download?file-hash=" + withFile.path("fileHash").asText(), null)
        .path("response").binaryValue(), StandardCharsets.UTF_8));

    String remarks = json("[{'id':%d},{'id':%d}]", withFile.path("id").asLong(),
        plain.path("id").asLong());
    // An empty recipient list is refused with a validation message.
    ResponseEntity<String> nobody = exchange(ADMIN, HttpMethod.POST, "/remarks/rfi-email",
        json("{'remarkDTO':%s,'emailTo':[],'entityIdentifier':'%s'}", remarks, code));
    assertEquals(400, nobody.getStatusCodeValue());
    assertEquals("Email To: must not be empty",
        read(nobody.getBody()).path("errorMessage").asText());
    call(HttpMethod.POST, "/remarks/rfi-email", json("{'remarkDTO':%s,"
        + "'emailTo':['accounts@kiranestates.example'],'entityIdentifier':'%s'}", remarks, code));
    JsonNode mail = null;
    // The whole outbox is scanned and the last message with this subject is kept.
    for (JsonNode message : read(new RestTemplate().getForObject(OUTSIDE + "/_outbox",
        String.class))) {
      if (message.path("subject").asText().equals("Information requested on " + code)) {
        mail = message;
      }
    }
    assertTrue("no RFI mail of " + code, mail != null);
    assertTrue(mail.path("body").asText(),
        mail.path("body").asText().contains("Please confirm the rate,And the delivery date"));
    // Replies are directed to the admin address.
    assertEquals("[\"expense-admin@dortavik.example\"]", mail.path("replyTo").toString());
    assertEquals("rate-card.txt", mail.path("attachments").path(0).path("name").asText());
    // The file of the first remark is attached to the mail with its content intact.
    assertEquals(new String(quote, StandardCharsets.UTF_8), new String(
        mail.path("attachments").path(0).path("content").binaryValue(), StandardCharsets.UTF_8));

    // Deletion is a PUT on the remark id; afterwards only the remark with the file is listed.
    call(HttpMethod.PUT, "/remarks/delete/" + plain.path("id").asLong(), null);
    listed = call(HttpMethod.GET, "/remarks/" + code + "?entity-type=PURCHASE_REQUEST", null)
        .path("response");
    assertEquals(1, listed.size());
    assertEquals(withFile.path("id"), listed.path(0).path("id"));
  }

  /**
   * Sends entityName, entityIdentifier and remark as form fields, adds the attachment part only
   * when bytes are given, and returns the created remark.
   */
  private JsonNode remark(String code, String text, byte[] attachment) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("entityName", "PURCHASE_REQUEST");
    form.add("entityIdentifier", code);
    form.add("remark", text);
    if (attachment != null) {
      form.add("attachment", file("rate-card.txt", attachment));
    }
    return call(HttpMethod.POST, "/remarks/create", form).path("response");
  }
}
