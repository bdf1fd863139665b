/*
 * Removes files from a configured SFTP directory, and marks a debit transaction as matched to a
 * payment batch after setting that batch to paid. Each SFTP method passes a small action to
 * withSftp. withSftp opens a new SSH client, session and SFTP channel for that one call and runs
 * the action. It returns TRUE on success, or logs the IOException and returns FALSE. Connection
 * settings come from the sftp.* properties, and every remove builds its target with path.
 */
package com.dortavik.expense.payment.sftp;

import com.dortavik.expense.payment.entity.mysql.DebitTransactionStatus;
import com.dortavik.expense.payment.enums.DebitTransactionMatchedStatus;
import com.dortavik.expense.payment.enums.PaymentEntityStatus;
import com.dortavik.expense.payment.repository.mysql.DebitTransactionStatusRepository;
import com.dortavik.expense.payment.service.impl.PaymentBatchService;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SftpHelperService {

  private static final Logger log = LoggerFactory.getLogger(SftpHelperService.class);

  /**
   * Each wait uses this timeout separately, so connecting and then authenticating can take up to
   * twice this before the action runs.
   */
  private static final long TIMEOUT_SECONDS = 30;

  @Autowired
  private DebitTransactionStatusRepository debitTransactionStatusRepository;

  @Autowired
  private PaymentBatchService paymentBatchService;

  @Value("${sftp.host}")
  private String host;

  @Value("${sftp.port}")
  private int port;

  @Value("${sftp.username}")
  private String username;

  @Value("${sftp.password}")
  private String password;

  @Value("${sftp.directory}")
  private String directory;

  /**
   * The cutoff is now minus seven days. deleteFiles removes files modified at or after it, so
   * files changed in the last seven days go and older ones stay.
   */
  public Boolean deleteFilesFromLastSevenDays() {
    long since = DateTime.now().minusDays(7).getMillis();
    return deleteFiles(since);
  }

  /**
   * Long.MIN_VALUE makes the modify-time test pass for every regular file in the directory.
   */
  public Boolean deleteAllFiles() {
    return deleteFiles(Long.MIN_VALUE);
  }

  /**
   * The name is resolved against the configured directory. A remove that throws an IOException is
   * logged, and the method returns FALSE.
   */
  public Boolean deleteFile(String fileName) {
    return withSftp(sftp -> {
      sftp.remove(path(fileName));
      log.info("Deleted {} from the SFTP folder", fileName);
    });
  }

  /**
   * The active transaction is looked up first, so an unknown identifier returns FALSE without
   * touching the batch. The batch id and MATCHED status are written and saved only after the batch
   * update to PAID succeeds. Both FALSE paths return normally rather than throwing.
   */
  @Transactional
  public Boolean updateDebitTransactionStatus(Long paymentBatchId, String uniqueIdentifier) {
    Optional<DebitTransactionStatus> transaction =
        debitTransactionStatusRepository.findByUniqueIdentifierAndIsActiveIsTrue(uniqueIdentifier);
    if (!transaction.isPresent()) {
      log.warn("No debit transaction {}", uniqueIdentifier);
      return Boolean.FALSE;
    }
    if (!paymentBatchService.updateStatus(paymentBatchId, PaymentEntityStatus.PAID)) {
      log.warn("No payment batch {} for debit transaction {}", paymentBatchId, uniqueIdentifier);
      return Boolean.FALSE;
    }
    transaction.get().setBatchId(paymentBatchId);
    transaction.get().setStatus(DebitTransactionMatchedStatus.MATCHED);
    debitTransactionStatusRepository.save(transaction.get());
    return Boolean.TRUE;
  }

  /**
   * Only regular files are considered, so subdirectories and other entries are skipped. The
   * comparison is inclusive, so a file modified exactly at modifiedSince is removed.
   */
  private Boolean deleteFiles(long modifiedSince) {
    return withSftp(sftp -> {
      for (SftpClient.DirEntry entry : sftp.readDir(directory)) {
        SftpClient.Attributes attributes = entry.getAttributes();
        if (attributes.isRegularFile() && attributes.getModifyTime().toMillis() >= modifiedSince) {
          sftp.remove(path(entry.getFilename()));
          log.info("Deleted {} from the SFTP folder", entry.getFilename());
        }
      }
    });
  }

  /**
   * Avoids a doubled or missing slash: directory "/in/" or "/in" with "a.txt" both give
   * "/in/a.txt".
   */
  private String path(String fileName) {
    return directory.endsWith("/") ? directory + fileName : directory + "/" + fileName;
  }

  /**
   * The client is started for each call and stopped in finally, whatever happens. The session and
   * SFTP channel close through try-with-resources before that. Only IOException turns into FALSE;
   * runtime exceptions from the action reach the caller.
   */
  private Boolean withSftp(SftpAction action) {
    SshClient client = SshClient.setUpDefaultClient();
    client.start();
    try (ClientSession session = client.connect(username, host, port)
        .verify(TIMEOUT_SECONDS, TimeUnit.SECONDS).getSession()) {
      session.addPasswordIdentity(password);
      session.auth().verify(TIMEOUT_SECONDS, TimeUnit.SECONDS);
      try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
        action.run(sftp);
      }
      return Boolean.TRUE;
    } catch (IOException e) {
      log.error("SFTP operation on {}:{}{} failed", host, port, directory, e);
      return Boolean.FALSE;
    } finally {
      client.stop();
    }
  }

  /**
   * Gives the lambdas in the public methods a shape that may throw IOException, which the
   * java.util.function types do not allow.
   */
  private interface SftpAction {

    void run(SftpClient sftp) throws IOException;
  }
}
