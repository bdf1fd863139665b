package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.invoicing.schedule.DocumentDeleteTask;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Drives the document store through HTTP and through the /estimateProcessing WebSocket. After
 * registering a matching session, the test expects pushes for the support file already uploaded,
 * for a new hard copy along with its OCR flag, and for that hard copy's deletion. Once the socket
 * is closed, running the delete task directly makes the file impossible to download.
 */
public class DocumentStoreTest extends InvoicingTestBase {

  /**
   * This is the random port of the embedded server, used to build the WebSocket URL.
   */
  @LocalServerPort
  private int port;

  /**
   * The scheduled delete task is injected so the test can run it directly instead of waiting for
   * its schedule.
   */
  @Autowired
  private DocumentDeleteTask documentDeleteTask;

  @Test
  public void uploadedDocumentsArePushedToTheSocketDownloadedAndDeleted() throws Exception {
    String session = newCode("MATCHING");
    // The support file is tied to the session through entity-identifier before the socket is
    // opened.
    String support = upload("ESTIMATE_MATCHING_SUPPORT", "&entity-identifier=" + session,
        "support.txt", bytes("delivery challan"));
    byte[] scan = bytes("hard copy " + session);
    // Declared outside the try block so the hash is still available for the download check after
    // the socket has closed.
    String hardCopy;
    BlockingQueue<JsonNode> pushed = new LinkedBlockingQueue<>();
    // Each text frame is parsed into JSON and queued, so the test thread reads the pushes in the
    // order they arrived.
    WebSocketSession socket = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
      @Override
      protected void handleTextMessage(WebSocketSession from, TextMessage message) {
        pushed.add(read(message.getPayload()));
      }
    }, "ws://127.0.0.1:" + port + "/estimateProcessing").get(10, TimeUnit.SECONDS);
    try {
      // Registering the session makes the server push the support file uploaded earlier, as the
      // next assertion expects.
      socket.sendMessage(new TextMessage(json("{'sessionIdentifier':'%s',"
          + "'entityType':'ESTIMATE_MATCHING_SUPPORT'}", session)));
      assertEquals(support, next(pushed).path("fileHash").asText());

      hardCopy = upload("ESTIMATE_MATCHING", "&session-identifier=" + session,
          "hard-copy.pdf", scan);
      JsonNode checked = next(pushed);
      assertEquals(hardCopy, checked.path("fileHash").asText());
      // not a readable PDF: OCR cannot read it
      assertEquals("SUSPICIOUS", checked.path("flag").asText());
      // binaryValue decodes the base64 text in the response, so the downloaded bytes can be
      // compared with the uploaded ones.
      assertArrayEquals(scan, call(HttpMethod.GET, "/documents/download?file-hash=" + hardCopy,
          null).path("response").binaryValue());

      call(HttpMethod.DELETE, "/documents/delete?file-hash=" + hardCopy + "&session-identifier="
          + session, null);
      JsonNode deleted = next(pushed);
      assertEquals(hardCopy, deleted.path("fileHash").asText());
      // A delete event comes as a push with delete set to true, not as a removal of the earlier
      // message.
      assertTrue(deleted.path("delete").asBoolean());
    } finally {
      socket.close();
    }

    // Deleting through the API is expected to leave the file downloadable until this task runs;
    // after it runs, the download fails with 400.
    documentDeleteTask.deletePendingDocuments();
    ResponseEntity<String> gone =
        exchange(ADMIN, HttpMethod.GET, "/documents/download?file-hash=" + hardCopy, null);
    assertEquals(400, gone.getStatusCodeValue());
    assertEquals("File not found", read(gone.getBody()).path("errorMessage").asText());
  }

  private String upload(String entityType, String params, String name, byte[] content) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("document-list", file(name, content));
    return call(HttpMethod.POST, "/documents/upload?entity-type=" + entityType + params, form)
        .path("response").path(0).path("fileHash").asText();
  }

  private static JsonNode next(BlockingQueue<JsonNode> pushed) throws InterruptedException {
    // Waits up to 60 seconds for a push, and fails with a clear message rather than passing a null
    // on to later assertions.
    JsonNode message = pushed.poll(60, TimeUnit.SECONDS);
    assertNotNull("nothing pushed over the socket", message);
    return message;
  }
}
