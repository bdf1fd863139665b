/*
 * End-to-end tests of trigger endpoints and data intake: SFTP clean-up, matching a debit
 * transaction to a batch, replaying a failed Kafka estimate event and importing TDS from CSV. The
 * sftp helper seeds and lists a local SFTP server directly, while the application deletes through
 * its trigger endpoints, so the test sees both sides. Replay and import services are injected to
 * drive those flows directly.
 */
package com.dortavik.expense.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.payment.entity.mongo.ReplayContainerLog;
import com.dortavik.expense.payment.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.expense.payment.entity.mysql.DebitTransactionStatus;
import com.dortavik.expense.payment.entity.mysql.PayableEntity;
import com.dortavik.expense.payment.enums.DebitTransactionMatchedStatus;
import com.dortavik.expense.payment.enums.ReplayContainerStatus;
import com.dortavik.expense.payment.repository.mongo.ReplayContainerLogRepository;
import com.dortavik.expense.payment.repository.mongo.ReplayLogKeyMetadataRepository;
import com.dortavik.expense.payment.repository.mysql.DebitTransactionStatusRepository;
import com.dortavik.expense.payment.repository.mysql.PayableEntityRepository;
import com.dortavik.expense.payment.repository.mysql.PaymentBatchRepository;
import com.dortavik.expense.payment.schedule.ReplayConsumerTask;
import com.dortavik.expense.payment.service.ReplayContainerLogService;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.enums.ImportStatus;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.imports.ImportJobService;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.mock.web.MockMultipartFile;

public class TriggersAndIntakeTest extends PaymentTestBase {

  @Autowired
  private DebitTransactionStatusRepository debitTransactionStatusRepository;

  @Autowired
  private PaymentBatchRepository paymentBatchRepository;

  @Autowired
  private PayableEntityRepository payableEntityRepository;

  @Autowired
  private ImportJobService importJobService;

  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;

  @Autowired
  private ReplayConsumerTask replayConsumerTask;

  @Autowired
  private ReplayContainerLogService replayContainerLogService;

  @Autowired
  private ReplayContainerLogRepository replayContainerLogRepository;

  @Autowired
  private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;

  @Value("${estimate.payment.event.topic}")
  private String estimateTopic;

  /**
   * Uploads each named file to the server root with fixed content and backdates names starting
   * with old- by ten days. It then returns every name now in the root; called with no names, it
   * only lists.
   */
  private Set<String> sftp(String... newFiles) throws Exception {
    SshClient client = SshClient.setUpDefaultClient();
    client.start();
    try (ClientSession session = client.connect("expense", "127.0.0.1", 2222).verify(30, TimeUnit.SECONDS)
        .getSession()) {
      session.addPasswordIdentity("expense");
      session.auth().verify(30, TimeUnit.SECONDS);
      try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
        for (String file : newFiles) {
          try (OutputStream out = sftp.write("/" + file)) {
            out.write("debit advice".getBytes(StandardCharsets.UTF_8));
          }
          // Only modifyTime is set, which puts the old file outside the seven-day window of the
          // delete endpoint.
          if (file.startsWith("old-")) {
            sftp.setStat("/" + file, new SftpClient.Attributes().modifyTime(
                FileTime.fromMillis(DateTime.now().minusDays(10).getMillis())));
          }
        }
        Set<String> names = new HashSet<>();
        sftp.readDir("/").forEach(entry -> names.add(entry.getFilename()));
        return names;
      }
    } finally {
      client.stop();
    }
  }

  /**
   * The seven-day delete removes the fresh file and keeps the ten-day-old one, because it removes
   * files modified within the last week. The named delete then removes the old file. The all-files
   * delete must leave no .txt in the root.
   */
  @Test
  public void j12_sftpFileCleanUp() throws Exception {
    String fresh = "fresh-" + RUN + ".txt";
    String old = "old-" + RUN + ".txt";
    sftp(fresh, old);
    assertTrue(call(HttpMethod.DELETE, "/trigger/sftp/delete/seven-days-files", null).path("response").asBoolean());
    Set<String> left = sftp();
    assertFalse(left.contains(fresh));
    assertTrue(left.contains(old));
    assertTrue(call(HttpMethod.DELETE, "/trigger/sftp/delete/" + old, null).path("response").asBoolean());
    // Uploading another file while listing shows the old file is gone and leaves a file for the
    // all-files delete.
    assertFalse(sftp("another-" + RUN + ".txt").contains(old));
    assertTrue(call(HttpMethod.DELETE, "/trigger/sftp/delete/all-files", null).path("response").asBoolean());
    assertFalse(sftp().stream().anyMatch(name -> name.endsWith(".txt")));
  }

  /**
   * Saves an UNMATCHED transaction of 900 under a new id. An unknown id returns false. The real id
   * returns true and must store the batch's database id and MATCHED status, and leave the batch
   * PAID.
   */
  @Test
  public void j13_debitTransactionStatusMatchesBatch() {
    String batchId = schedule(createPayable("INVOICE", null, 1000), paymentDay(false));
    Long batchDbId = paymentBatchRepository.findByIdentifier(batchId).getId();
    String utr = newId("UTR");
    debitTransactionStatusRepository.save(DebitTransactionStatus.builder().uniqueIdentifier(utr)
        .amount(new BigDecimal("900")).description("NEFT debit").paymentDate(System.currentTimeMillis())
        .status(DebitTransactionMatchedStatus.UNMATCHED).build());
    // The endpoint takes the batch's numeric database id, not its identifier string.
    String path = "/trigger/sftp/debit-transaction-status?payment-batch-id=" + batchDbId + "&unique-identifier=";
    assertFalse(call(HttpMethod.PUT, path + "NO-" + utr, null).path("response").asBoolean());
    assertTrue(call(HttpMethod.PUT, path + utr, null).path("response").asBoolean());
    DebitTransactionStatus matched = debitTransactionStatusRepository.findByUniqueIdentifierAndIsActiveIsTrue(utr).get();
    assertEquals(DebitTransactionMatchedStatus.MATCHED, matched.getStatus());
    assertEquals(batchDbId, matched.getBatchId());
    assertEquals("PAID", batch(batchId).path("paymentStatus").asText());
  }

  /**
   * An unparseable payload is expected to be recorded under its key for replay, with skipRestAll
   * false. Running the replay container then fails it again, sets skipRestAll and stores the
   * parser's message in the stack trace.
   */
  @Test
  public void j17_failedEstimateEventIsReplayed() throws Exception {
    String key = newId("BAD");
    ProducerRecord<String, String> record = new ProducerRecord<>(estimateTopic, 0, key, "{not an estimate");
    record.headers().add(new RecordHeader("payload_type", "ESTIMATE_APPROVED".getBytes()));
    kafkaTemplate.send(record);
    await("the failure to be kept for replay", () -> metadata(key) != null);
    assertFalse(metadata(key).getSkipRestAll());

    ReplayContainerLog replayLog = replayContainerLogService.get();
    if (replayLog.getStatus() == ReplayContainerStatus.COMPLETE) { // the last replay ran long enough ago
      // Backdating the start is what lets startReplayContainer begin a new run, after which the
      // test expects RUNNING.
      replayLog.setStartTimestamp(DateTime.now().minusDays(2).getMillis());
      replayContainerLogRepository.save(replayLog);
    }
    replayConsumerTask.startReplayContainer();
    assertEquals(ReplayContainerStatus.RUNNING, replayContainerLogService.get().getStatus());
    await("the replayed event to fail again", () -> metadata(key).getSkipRestAll());
    assertTrue(metadata(key).getStackTrace().contains("Unreadable approved estimate"));
  }

  /**
   * Replay metadata is found by the record key, with the payload_type value as group key.
   */
  private ReplayLogKeyMetadata metadata(String key) {
    return replayLogKeyMetadataRepository.findFirstByKeyAndGroupKey(key, "ESTIMATE_APPROVED");
  }

  /**
   * One row names the invoice and one an unknown id, so the import is a partial success with one
   * failed row. The imported 25.50 replaces the 100 TDS as the cleared amount, leaving 974.50 of
   * the 1000 unscheduled.
   */
  @Test
  public void j18_tdsAmountImport() {
    String invoice = createPayable("INVOICE", null, 1000);
    String file = "Document Number,TDS Amount\n" + invoice + ",25.50\nNO-" + invoice + ",3\n";
    ImportLog importLog = importJobService.executeImport(new MockMultipartFile("file", "tds.csv", "text/csv",
        file.getBytes(StandardCharsets.UTF_8)), ImportType.EXPENSE_PAYMENT_TDS, null);
    assertEquals(ImportStatus.PARTIAL_SUCCESS, importLog.getStatus());
    assertEquals(1, importLog.getFailedRows().intValue());
    PayableEntity payable = payableEntityRepository.findByEntityIdentifier(invoice);
    assertEquals(0, new BigDecimal("25.50").compareTo(payable.getClearedAmount()));
    assertEquals(0, new BigDecimal("974.50").compareTo(payable.getUnscheduledAmount()));
  }
}
