/*
 * Stores, lists and archives remarks tied to an entity by an EntityType and an identifier string,
 * each with an optional file kept in S3 under the "remark" folder of the configured bucket.
 * Deletion is soft: remarks are set inactive and saved again. For ESTIMATE_MATCHING entities, the
 * matching service validates the document update first, so an exception from it stops the archive.
 * Remarks with a blank identifier can later be linked to an entity through associateDocuments,
 * which refuses to move a remark that is already tied to a different identifier.
 * associateAndSendEmail performs that linking, mails the remark texts and files as an RFI, and
 * stamps each remark with the message id and the recipients.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.compass.vendorcontractapi.dto.RemarkDTO;
import com.dortavik.compass.vendorcontractapi.exceptions.VendorContractException;
import com.dortavik.expense.invoicing.entity.mysql.Remark;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.RemarkRepository;
import com.dortavik.expense.invoicing.service.DocumentService;
import com.dortavik.expense.invoicing.service.MatchingService;
import com.dortavik.expense.invoicing.service.RemarkService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.notification.common.dto.AttachmentDto;
import com.dortavik.notification.common.response.SendEmailResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class RemarkServiceImpl implements RemarkService {

  /**
   * Sub-folder appended to the bucket name by getRemarkBucket for both upload and download.
   */
  private static final String REMARK_FOLDER = "remark";
  @Autowired private RemarkRepository remarkRepository;

  @Autowired private DocumentService documentService;

  @Autowired private MatchingService matchingService;

  @Autowired private NotificationService notificationService;

  /**
   * Bucket name read from the finance.aws.bucket property; getRemarkBucket appends the remark
   * folder to it.
   */
  @Value("${finance.aws.bucket}")
  private String S3_BUCKET;

  @Override
  public List<RemarkDTO> getByEntityTypeAndEntityIdentifier(
      EntityType entityType, String entityIdentifier, Integer pageNumber, Integer resultsPerPage) {
    // PageRequest pages are zero-based and sorted newest first by createdTimestamp, e.g.
    // pageNumber 1 with resultsPerPage 10 returns the 11th to 20th newest remarks.
    Pageable pageableRequest =
        PageRequest.of(pageNumber, resultsPerPage, new Sort(Sort.Direction.DESC, "createdTimestamp"));
    List<Remark> remarks =
        remarkRepository.findByEntityTypeInAndEntityIdentifier(
            entityType, entityIdentifier, pageableRequest);
    // Lists.newArrayList copies the converted remarks into a new ArrayList before returning them.
    return Lists.newArrayList(convertListFrom(remarks));
  }

  @Override
  public RemarkDTO create(RemarkDTO remarkDTO) {
    // A remark needs at least its text or an attachment; only when both are null is the request
    // rejected as BAD_REQUEST.
    if (remarkDTO.getAttachment() == null && remarkDTO.getRemark() == null) {
      throw new VendorContractException(
          Integer.valueOf(ResponseStatus.BAD_REQUEST.getErrorCode()), "Remark can't be empty");
    }
    // EntityType.valueOf needs the exact constant name in entityName; an unknown name throws
    // IllegalArgumentException before any upload.
    Remark remark =
        Remark.builder()
            .remark(remarkDTO.getRemark())
            .entityType(EntityType.valueOf(remarkDTO.getEntityName()))
            .entityIdentifier(remarkDTO.getEntityIdentifier())
            .build();
    try {
      MultipartFile supportingDocument = remarkDTO.getAttachment();
      // The file is uploaded before the row is saved, and the hash returned by the upload is
      // stored so that downloadFile can fetch the file again from the same bucket path.
      if (supportingDocument != null) {
        String fileHash =
            documentService.uploadFileOnS3(supportingDocument, getRemarkBucket());
        remark.setFileHash(fileHash);
        remark.setOriginalFileName(supportingDocument.getOriginalFilename());
      }
    } catch (IOException e) {
      throw new VendorContractException("couldn't save remark.");
    }
    // The instance returned by save is used, so the DTO carries the stored id.
    remark = remarkRepository.save(remark);
    RemarkDTO created = convertFrom(remark);
    return created;
  }

  @Override
  public Boolean delete(Long remarkId) {
    Remark remark =
        remarkRepository
            .findById(remarkId)
            .orElseThrow(() -> new ExpenseInvoicingException("Remark not found"));
    // For estimate matching remarks, the identifier is parsed as a Long matching id and validated
    // before the archive; a non-numeric identifier throws NumberFormatException.
    if (remark.getEntityType().equals(EntityType.ESTIMATE_MATCHING)) {
      matchingService.validateDocumentUpdate(Long.valueOf(remark.getEntityIdentifier()));
    }
    // Soft delete: the row stays in the table and only its active flag is cleared.
    remark.setActive(false);
    log.info("Remark archived for id:" + remarkId);
    remarkRepository.save(remark);
    return true;
  }

  @Override
  public void delete(List<EntityType> entityType, String entityIdentifier) {
    // The matching check runs only when ESTIMATE_MATCHING is among the requested types, and it
    // runs once for the shared identifier, before any remark is loaded.
    if (entityType.contains(EntityType.ESTIMATE_MATCHING)) {
      matchingService.validateDocumentUpdate(Long.valueOf(entityIdentifier));
    }
    List<Remark> remarks =
        remarkRepository.findByEntityTypeInAndEntityIdentifier(entityType, entityIdentifier);
    // Every remark of any listed type for this identifier is archived in one saveAll call.
    remarks.forEach(remark -> remark.setActive(false));
    remarkRepository.saveAll(remarks);
  }

  @Override
  public byte[] downloadFile(String fileHash) {
    return documentService.downloadFileFromS3(fileHash, getRemarkBucket());
  }

  /**
   * No save is called here; the identifier changes on the loaded remarks rely on the surrounding
   * transaction, and an exception for one remark stops the loop.
   */
  @Override
  @Transactional
  public void associateDocuments(List<RemarkDTO> remarkDTOS, String entityIdentifier) {
    // Ids that match no row are simply absent from the findAllById result and are skipped without
    // an error.
    remarkRepository
        .findAllById(
            remarkDTOS
                .stream()
                .map(RemarkDTO::getId)
                .collect(Collectors.toList()))
        .forEach(
            documentMetaData -> {
              // A remark with a blank identifier, or one already tied to this identifier, is
              // assigned to it; one tied to any other identifier aborts the whole call.
              if (StringUtils.isNotBlank(documentMetaData.getEntityIdentifier())
                  && !entityIdentifier.equals(documentMetaData.getEntityIdentifier())) {
                throw new ExpenseInvoicingException(
                    "Document already added to "
                        + documentMetaData.getEntityType()
                        + " with ID:  "
                        + documentMetaData.getEntityIdentifier());
              }
              documentMetaData.setEntityIdentifier(entityIdentifier);
            });
  }

  @Override
  @Transactional
  public void associateAndSendEmail(
      List<RemarkDTO> remarkDTO, String entityIdentifier, List<String> to) {
    // A null or empty recipient list is rejected before any remark is loaded or any file is
    // downloaded.
    if (CollectionUtils.isEmpty(to)) {
      throw new ExpenseInvoicingException("No email added for notification");
    }
    List<Remark> remarks =
        remarkRepository.findAllById(
            remarkDTO.stream().map(RemarkDTO::getId).collect(Collectors.toList()));
    // Non-blank remark texts are joined with commas, e.g. texts "a", "" and "b" give "a,b".
    String remarkString =
        remarks
            .stream()
            .filter(remark -> StringUtils.isNotBlank(remark.getRemark()))
            .map(Remark::getRemark)
            .collect(Collectors.joining(","));
    // Each remark with a file hash becomes one attachment, with its bytes downloaded from S3 into
    // memory under its original file name.
    List<AttachmentDto> remarkAttachment =
        remarks
            .stream()
            .filter(remark -> StringUtils.isNotBlank(remark.getFileHash()))
            .map(
                remark -> {
                  AttachmentDto attachmentDto = new AttachmentDto();
                  attachmentDto.setName(remark.getOriginalFileName());
                  attachmentDto.setData(downloadFile(remark.getFileHash()));
                  return attachmentDto;
                })
            .collect(Collectors.toList());
    // Linking runs before the mail is sent, so a remark already tied to another identifier aborts
    // the call before any email goes out.
    associateDocuments(remarkDTO, entityIdentifier);
    // The send response may be null; each remark then gets "-" as its request id instead of a
    // message id.
    SendEmailResponse sendEmailResponse =
        notificationService.sendRfiNotification(
            remarkString, remarkAttachment, to, entityIdentifier);
    // Errors while stamping the remarks are only logged, because the email has already been sent;
    // like associateDocuments, these changes are not saved explicitly.
    try {
      remarks.forEach(
          remark -> {
            remark.setRequestId(
                sendEmailResponse != null
                    ? CommonUtils.getNonNull(sendEmailResponse.getMessageId())
                    : "-");
            remark.setSendTo(String.join(",", to));
          });
    } catch (Exception e) {
      log.error("Exception for RFI for code " + entityIdentifier);
      log.error(ExceptionUtils.getFullStackTrace(e));
    }
  }

  /**
   * Builds "bucket/remark", e.g. bucket "fin" gives "fin/remark".
   */
  private String getRemarkBucket() {
    return new StringBuilder().append(S3_BUCKET).append("/").append(REMARK_FOLDER).toString();
  }

  private List<RemarkDTO> convertListFrom(List<Remark> remarks) {
    return remarks.stream().map(this::convertFrom).collect(Collectors.toList());
  }

  /**
   * A null remark converts to null; the entity type is exposed by its enum name and the creator as
   * the username.
   */
  private RemarkDTO convertFrom(Remark source) {
    if (source != null) {
      return RemarkDTO.builder()
          .id(source.getId())
          .entityName(source.getEntityType().name())
          .entityIdentifier(source.getEntityIdentifier())
          .remark(source.getRemark())
          .fileHash(source.getFileHash())
          .originalFileName(source.getOriginalFileName())
          .username(source.getCreatedBy())
          .createdAt(source.getCreatedTimestamp())
          .build();
    }
    return null;
  }
}
