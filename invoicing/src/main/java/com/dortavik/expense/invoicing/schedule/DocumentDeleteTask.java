/*
 * Daily cleanup of document files in S3. One job takes the documents that DocumentService reports
 * as pending deletion and inactive, and removes each file, keyed by its hash, from the configured
 * bucket. It then marks only the documents whose removal succeeded as deleted, in a single call. A
 * second daily job only asks DocumentService to mark manual-estimate documents that are pending
 * deletion as inactive. It does not touch S3.
 */
package com.dortavik.expense.invoicing.schedule;

import com.dortavik.expense.invoicing.service.DocumentService;
import com.dortavik.finance.service.s3.IS3Service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class DocumentDeleteTask {

  private static final Logger log = LoggerFactory.getLogger(DocumentDeleteTask.class);

  @Autowired
  private DocumentService documentService;

  @Autowired
  private IS3Service s3Service;

  /**
   * Bucket name comes from the finance.aws.bucket property.
   */
  @Value("${finance.aws.bucket}")
  private String S3_BUCKET;

  @Scheduled(fixedDelay = 1000 * 60 * 60 * 24)
  public void deletePendingDocuments() {
    log.info("running task for deleting pending s3 documents");
    // Collects ids only for documents whose S3 removal returned true.
    List<Long> deletedDocuments = new ArrayList<>();
    documentService.getPendingDeletionInactiveDocuments().forEach( documentMetaData -> {
      // Each document has its own try block, so a failure is logged and the loop moves on; that
      // document's id is not collected and it is not marked deleted in this run.
      try {
        if (s3Service.removeDocumentFromS3(S3_BUCKET, documentMetaData.getFileHash())) {
          deletedDocuments.add(documentMetaData.getId());
        }
      } catch (Exception ex) {
        log.error("deleting pending s3 documents something went wrong {}.", ExceptionUtils.getFullStackTrace(ex));
      }
    });
    // Skips the update call when no file was removed.
    if (!CollectionUtils.isEmpty(deletedDocuments)) {
      documentService.markDocumentsDeleted(deletedDocuments);
    }
  }

  /**
   * Runs on the same daily delay as the job above, but Spring does not order the two jobs against
   * each other.
   */
  @Scheduled(fixedDelay = 1000 * 60 * 60 * 24)
  public void deleteManualEstimateInactiveDocuments() {
    log.info("running task for deleting pending s3 documents");
    documentService.markPendingDeletionManualEstimateDocumentsInactive();
  }

}
