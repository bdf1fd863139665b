/*
 * Manages documents stored in S3 under random UUID keys, with metadata rows kept through
 * DocumentMetaDataRepository. An upload first pushes the bytes to S3 and builds metadata carrying
 * a SHA hash of the content. Files whose content already exists for the same entity type are
 * flagged, and then everything is saved; estimate-matching uploads start OCR checks after commit.
 * Deletion is soft: rows are marked inactive and later marked deleted by id, and matching
 * documents are first checked with MatchingService. Other methods attach documents to entities,
 * copy them under new keys, and read them back.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.entity.mysql.DocumentMetaData;
import com.dortavik.expense.invoicing.enums.DocumentFlag;
import com.dortavik.expense.invoicing.enums.DocumentSubType;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.DocumentMetaDataRepository;
import com.dortavik.expense.invoicing.service.DocumentHelperService;
import com.dortavik.expense.invoicing.service.DocumentService;
import com.dortavik.expense.invoicing.service.MatchingService;
import com.dortavik.expense.invoicing.service.OCRService;
import com.dortavik.expense.invoicing.service.socket.EstimateWebSocketHandler;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.service.s3.IS3Service;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DocumentServiceImpl implements DocumentService {

  private static final Logger log = LoggerFactory.getLogger(DocumentServiceImpl.class);

  /**
   * Header line returned as the template BOQ CSV: twelve column names and a trailing newline, with
   * no data rows.
   */
  private static final String SAMPLE_BOQ = "Item Type,Item Code,Item Name,Subcategory-1,"
      + "Subcategory-2,Manufacturing Catalog,Description,Unit Of Measurement,Tax Recoverable,"
      + "Delivery Start Date,Delivery End Date,Qty\n";

  /**
   * Entity types whose never-attached documents markPendingDeletionManualEstimateDocumentsInactive
   * deactivates.
   */
  private static final List<EntityType> MANUAL_ESTIMATE_TYPES = Arrays.asList(
      EntityType.MANUAL_INVOICE_ESTIMATE, EntityType.MANUAL_INVOICE_ESTIMATE_SUPPORT,
      EntityType.MANUAL_NOTE_ESTIMATE, EntityType.MANUAL_NOTE_ESTIMATE_SUPPORT);

  /**
   * Bucket used for every transfer in this class except the explicit-bucket methods uploadFileOnS3
   * and downloadFileFromS3.
   */
  @Value("${finance.aws.bucket}")
  private String S3_BUCKET;

  @Autowired
  private DocumentMetaDataRepository documentMetaDataRepository;

  @Autowired
  private DocumentHelperService documentHelperService;

  @Autowired
  private IS3Service s3Service;

  @Autowired
  private OCRService ocrService;

  @Autowired
  private MatchingService matchingService;

  @Autowired
  private EstimateWebSocketHandler estimateWebSocketHandler;

  @Override
  public byte[] downloadBase64FileByFileHash(String fileHash) {
    // Returns the stored bytes exactly as read from S3; no Base64 encoding is applied here.
    return downloadFileFromS3(fileHash, S3_BUCKET);
  }

  @Override
  public byte[] getSampleBoq() {
    // String.getBytes uses the platform default charset, and the header is plain ASCII, so the
    // result is the same under common charsets.
    return SAMPLE_BOQ.getBytes();
  }

  @Override
  public byte[] getBoqFile(String fileHash) {
    return downloadFileFromS3(fileHash, S3_BUCKET);
  }

  @Override
  @Transactional
  public List<DocumentMetaDataDTO> uploadDocument(MultipartFile[] files, String identifier,
      EntityType entityType, DocumentSubType subType, String sessionIdentifier) {
    // Runs before any file reaches S3, so a rejected matching update uploads nothing.
    validateMatchingDocumentUpdate(entityType, identifier);
    List<DocumentMetaData> documents = new ArrayList<>();
    Map<String, byte[]> fileMap = new HashMap<>();
    // Each file gets its own UUID key, so uploading the same file twice produces two S3 objects
    // and two rows, the second of which is flagged suspicious.
    for (MultipartFile file : files) {
      byte[] content = getContent(file);
      DocumentMetaData document = store(file.getOriginalFilename(), content);
      document.setEntityType(entityType);
      document.setSubType(subType);
      document.setEntityIdentifier(identifier);
      documents.add(document);
      // Keeps the bytes under each new key so the OCR step can use them without downloading from
      // S3 again.
      fileMap.put(document.getFileHash(), content);
    }
    // the same content uploaded again for the same kind of entity is suspicious
    Set<String> knownShaHashes = documentMetaDataRepository
        .findByEntityTypeAndShaHashInAndIsActiveIsTrue(entityType,
            documents.stream().map(DocumentMetaData::getShaHash).collect(Collectors.toList()))
        .stream().map(DocumentMetaData::getShaHash).collect(Collectors.toSet());
    // Matches only rows already saved and active for this entity type. Two identical files in the
    // same request are not flagged against each other, because neither is saved yet when the query
    // runs.
    documents.stream().filter(document -> knownShaHashes.contains(document.getShaHash()))
        .forEach(document -> document.setFlag(DocumentFlag.SUSPICIOUS));
    // The helper's returned list, not documents, is the one handed to OCR and converted to DTOs.
    List<DocumentMetaData> saved = documentHelperService.saveDocument(documents);
    if (EntityType.ESTIMATE_MATCHING.equals(entityType)) {
      // the scan saves the documents again with its flag: start it once they are committed
      TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
        @Override
        public void afterCommit() {
          // Runs after the commit, so an exception thrown here cannot roll back the saved
          // documents. The captured entityType, identifier and session identifier are the ones
          // passed to this upload.
          ocrService.performChecks(saved, fileMap, entityType, identifier, sessionIdentifier);
        }
      });
    }
    return documentHelperService.convertFrom(saved);
  }

  @Override
  @Transactional
  public DocumentMetaDataDTO localUploadDocument(MultipartFile file) {
    // No entity type or identifier is set, so the document stays unattached until attachDocument
    // or setIdentifier assigns them.
    DocumentMetaData document = store(file.getOriginalFilename(), getContent(file));
    return documentHelperService.convertFromSingleton(documentHelperService.saveDocument(document));
  }

  @Override
  @Transactional
  public void attachDocument(List<String> fileHashes, EntityType entityType, String identifier) {
    // Delegates to setIdentifier with the arguments reordered; a null or empty hash list does
    // nothing.
    setIdentifier(fileHashes, identifier, entityType);
  }

  @Override
  @Transactional
  public void deleteDocument(String fileHash, String sessionIdentifier) {
    DocumentMetaData document = documentMetaDataRepository.findByFileHash(fileHash);
    // A missing file hash becomes an error before any validation or change is made.
    if (document == null) {
      throw new ExpenseInvoicingException("Document not found");
    }
    // Matching documents are checked against their matching record before the soft delete.
    validateMatchingDocumentUpdate(document.getEntityType(), document.getEntityIdentifier());
    // Soft delete only: the S3 object stays, and the row then appears in
    // getPendingDeletionInactiveDocuments until markDocumentsDeleted flags it.
    document.setActive(false);
    documentMetaDataRepository.save(document);
    // A websocket deletion notice goes out only when the caller passes a non-blank session
    // identifier.
    if (StringUtils.isNotBlank(sessionIdentifier)) {
      estimateWebSocketHandler.sendDeletionMessage(sessionIdentifier, document);
    }
  }

  @Override
  public String uploadFileOnS3(MultipartFile multipartFile, String bucket) throws IOException {
    // A fresh UUID key is returned to the caller, who needs it to find the file again in the given
    // bucket.
    String fileHash = newFileHash();
    // Here an IOException from getBytes reaches the caller unchanged, whereas getContent wraps it
    // in ExpenseInvoicingException.
    upload(bucket, fileHash, multipartFile.getBytes());
    return fileHash;
  }

  @Override
  public byte[] downloadFileFromS3(String key, String bucket) {
    S3Object s3Object;
    try {
      // Any failure to fetch, including a key that does not exist, is reported as BAD_REQUEST with
      // the message File not found.
      s3Object = s3Service.viewDocumentFromS3(bucket, key);
    } catch (Exception e) {
      log.error("Could not read {} from {}: {}", key, bucket, ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "File not found");
    }
    // s3Object is non-null here, because a failed fetch has already thrown. The finally block
    // closes it whether or not the read succeeds.
    try {
      return IOUtils.toByteArray(s3Object.getObjectContent());
    } catch (IOException e) {
      log.error("Could not read {} from {}: {}", key, bucket, ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException("Could not read file");
    } finally {
      s3Service.close(s3Object);
    }
  }

  @Override
  public DocumentMetaDataDTO getDocumentByFileHash(String fileHash) {
    return documentHelperService.convertFromSingleton(
        documentMetaDataRepository.findByFileHash(fileHash));
  }

  @Override
  @Transactional
  public void deleteDocument(EntityType entityType, List<String> identifiers) {
    // Only active documents of the given type are deactivated; an empty identifier list leaves
    // nothing to save.
    List<DocumentMetaData> documents = getDocumentsByIdentifierIn(entityType, identifiers);
    documents.forEach(document -> document.setActive(false));
    documentMetaDataRepository.saveAll(documents);
  }

  @Override
  @Transactional
  public void deleteDocumentByTypeAndIdentifier(List<EntityType> documentTypes, String identifier) {
    // When matching documents are included, the identifier must parse as a Long, or Long.valueOf
    // throws NumberFormatException before anything is changed.
    if (documentTypes.contains(EntityType.ESTIMATE_MATCHING)) {
      matchingService.validateDocumentUpdate(Long.valueOf(identifier));
    }
    List<DocumentMetaData> documents =
        documentHelperService.getExistingDocuments(documentTypes, identifier);
    documents.forEach(document -> document.setActive(false));
    documentMetaDataRepository.saveAll(documents);
  }

  @Override
  public List<DocumentMetaDataDTO> getDocumentByTypeAndIdentifier(List<EntityType> documentTypes,
      String identifier) {
    return documentHelperService.convertFrom(
        documentHelperService.getExistingDocuments(documentTypes, identifier));
  }

  @Override
  public List<DocumentMetaDataDTO> getDocumentIdentifierIn(EntityType entityType,
      List<String> uniqueKeyCodes) {
    return documentHelperService.convertFrom(getDocumentsByIdentifierIn(entityType, uniqueKeyCodes));
  }

  @Override
  public List<DocumentMetaData> getDocumentsByIdentifierIn(EntityType entityType,
      List<String> identifiers) {
    return documentMetaDataRepository
        .findByEntityTypeIsAndEntityIdentifierInAndIsActiveIsTrue(entityType, identifiers);
  }

  @Override
  public List<DocumentMetaData> getPendingDeletionInactiveDocuments() {
    // Inactive rows not yet marked deleted; markDocumentsDeleted closes them out by id.
    return documentMetaDataRepository.findByIsActiveIsFalseAndIsDeletedFalse();
  }

  @Override
  public List<DocumentMetaData> getByIdIn(List<Long> ids) {
    // findAllById skips ids that have no row, so the result can be shorter than the input.
    return documentMetaDataRepository.findAllById(ids);
  }

  @Override
  public List<DocumentMetaData> saveAll(Collection<DocumentMetaData> documents) {
    return documentMetaDataRepository.saveAll(documents);
  }

  @Override
  @Transactional
  public void markPendingDeletionManualEstimateDocumentsInactive() {
    // Loads every active document that has no identifier and filters the type in memory, so the
    // whole unattached set is read first.
    List<DocumentMetaData> documents =
        documentMetaDataRepository.findByEntityIdentifierIsNullAndIsActiveIsTrue().stream()
            .filter(document -> MANUAL_ESTIMATE_TYPES.contains(document.getEntityType()))
            .collect(Collectors.toList());
    documents.forEach(document -> document.setActive(false));
    documentMetaDataRepository.saveAll(documents);
    log.info("marked {} unattached manual estimate documents inactive", documents.size());
  }

  @Override
  @Transactional
  public void markDocumentsDeleted(List<Long> ids) {
    // Only isDeleted changes; the active flag is left as it is.
    List<DocumentMetaData> documents = documentMetaDataRepository.findAllById(ids);
    documents.forEach(document -> document.setIsDeleted(true));
    documentMetaDataRepository.saveAll(documents);
  }

  @Override
  @Transactional
  public void setIdentifier(List<String> fileHashes, String identifier, EntityType entityType) {
    // Null or empty input returns early, which avoids a repository query with an empty IN list.
    if (fileHashes == null || fileHashes.isEmpty()) {
      return;
    }
    // Hashes with no row are skipped silently. Each row found gets the new type and identifier,
    // replacing any earlier link.
    List<DocumentMetaData> documents = documentMetaDataRepository.findAllByFileHashIn(fileHashes);
    documents.forEach(document -> {
      document.setEntityType(entityType);
      document.setEntityIdentifier(identifier);
    });
    documentMetaDataRepository.saveAll(documents);
  }

  @Override
  @Transactional
  public void associateDocuments(List<DocumentMetaDataDTO> documents, String identifier) {
    // Rows are looked up by DTO id, and ids with no row are skipped without error.
    documentMetaDataRepository
        .findAllById(
            documents.stream().map(DocumentMetaDataDTO::getId).collect(Collectors.toList()))
        .forEach(
            documentMetaData -> {
              // A document already linked to a different identifier aborts the whole call, and the
              // unchecked exception rolls back changes made to earlier documents. Linking again to
              // the same identifier is allowed.
              if (StringUtils.isNotBlank(documentMetaData.getEntityIdentifier())
                  && !identifier.equals(documentMetaData.getEntityIdentifier())) {
                throw new ExpenseInvoicingException(
                    "Document already added to "
                        + documentMetaData.getEntityType()
                        + " with ID:  "
                        + documentMetaData.getEntityIdentifier());
              }
              // There is no save call: the rows are managed in this transaction, so dirty checking
              // writes the new identifier at commit.
              documentMetaData.setEntityIdentifier(identifier);
            });
  }

  @Override
  @Transactional
  public void duplicateDocuments(List<DocumentMetaDataDTO> documents) {
    // Null or empty input returns before any lookup or upload.
    if (documents == null || documents.isEmpty()) {
      return;
    }
    // Keyed by file hash; if the repository returns duplicate hashes, the merge function keeps the
    // first.
    Map<String, DocumentMetaData> sources = documentMetaDataRepository
        .findByFileHashIn(documents.stream().map(DocumentMetaDataDTO::getFileHash)
            .collect(Collectors.toList()))
        .stream()
        .collect(Collectors.toMap(DocumentMetaData::getFileHash, source -> source, (a, b) -> a));
    List<DocumentMetaData> copies = new ArrayList<>();
    documents.forEach(document -> {
      DocumentMetaData source = sources.get(document.getFileHash());
      // An unknown hash aborts the call before the save, so no copy rows are written.
      if (source == null) {
        throw new ExpenseInvoicingException("Document " + document.getFileHash() + " not found");
      }
      // Each copy gets a new S3 key and its own uploaded bytes, so deactivating or deleting the
      // copy leaves the source file in place.
      String fileHash = newFileHash();
      upload(S3_BUCKET, fileHash, downloadFileFromS3(source.getFileHash(), S3_BUCKET));
      // The copy keeps the source's SHA hash, subtype, name and flag, and no suspicious check runs
      // for it. The entity type falls back to the source's when the DTO gives none, while the
      // identifier always comes from the DTO and may be null.
      copies.add(DocumentMetaData.builder()
          .entityType(document.getEntityType() != null ? document.getEntityType()
              : source.getEntityType())
          .entityIdentifier(document.getEntityIdentifier())
          .subType(source.getSubType())
          .originalFileName(source.getOriginalFileName())
          .shaHash(source.getShaHash())
          .fileHash(fileHash)
          .flag(source.getFlag())
          .isDeleted(false)
          .build());
    });
    documentHelperService.saveDocument(copies);
  }

  private void validateMatchingDocumentUpdate(EntityType entityType, String identifier) {
    // A blank identifier skips the check; a non-numeric one throws NumberFormatException from
    // Long.valueOf.
    if (EntityType.ESTIMATE_MATCHING.equals(entityType) && StringUtils.isNotBlank(identifier)) {
      matchingService.validateDocumentUpdate(Long.valueOf(identifier));
    }
  }

  private byte[] getContent(MultipartFile file) {
    try {
      return file.getBytes();
    } catch (IOException e) {
      // A failure to read the uploaded part is reported as BAD_REQUEST.
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Multipart file IO error");
    }
  }

  /**
   * Uploads first, so the returned metadata always points at an S3 object that exists. The SHA
   * hash is computed over the content, while fileHash is only the random storage key.
   */
  private DocumentMetaData store(String originalFileName, byte[] content) {
    String fileHash = newFileHash();
    upload(S3_BUCKET, fileHash, content);
    return DocumentMetaData.builder()
        .originalFileName(originalFileName)
        .shaHash(CommonUtils.getSHAHash(content))
        .fileHash(fileHash)
        .isDeleted(false)
        .build();
  }

  private void upload(String bucket, String fileHash, byte[] content) {
    try {
      // Only FileNotFoundException is caught and mapped to INTERNAL_ERROR; unchecked exceptions
      // from the S3 service propagate unchanged.
      s3Service.uploadFile(bucket, new ByteArrayInputStream(content), fileHash);
    } catch (FileNotFoundException e) {
      log.error("Error in uploading document {}: {}", fileHash, ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "S3 Upload Failed");
    }
  }

  private String newFileHash() {
    // Keys are random and do not depend on content, so identical content is detected through the
    // SHA hash rather than the key.
    return UUID.randomUUID().toString();
  }
}
