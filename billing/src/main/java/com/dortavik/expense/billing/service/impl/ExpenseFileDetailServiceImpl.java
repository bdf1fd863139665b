/*
 * Manages uploaded expense files: their content lives in a temporary S3 bucket under a new
 * time-based UUID, and their metadata rows live in the repository. upload combines uploadFileOnS3
 * and createFileDetail but does not save the row, leaving that to save or createAndSave. Lookups
 * turn rows into DTOs through convert, which maps null to null. downloadFileByFileHash reads
 * content back by that UUID and turns S3 and IO failures into ExpenseBillingException with
 * bad-request or internal-error codes.
 */
package com.dortavik.expense.billing.service.impl;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.compass.vendorcontractapi.exceptions.VendorContractException;
import com.dortavik.expense.billing.dto.ExpenseFileDetailDTO;
import com.dortavik.expense.billing.entity.mysql.ExpenseFileDetail;
import com.dortavik.expense.billing.enums.ExpenseFileType;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.ExpenseFileDetailRepository;
import com.dortavik.expense.billing.service.ExpenseFileDetailService;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.service.abstracts.AbstractDocumentsUpload;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.finance.utils.TimeUUID;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ExpenseFileDetailServiceImpl extends AbstractDocumentsUpload
    implements ExpenseFileDetailService {

  private static final Logger log = LoggerFactory.getLogger(ExpenseFileDetailServiceImpl.class);

  @Autowired
  private ExpenseFileDetailRepository expenseFileDetailRepository;

  @Override
  public ExpenseFileDetail upload(MultipartFile file, String bucket) {
    // Checked here, before the try block, so the specific message reaches the caller instead of
    // the generic upload error.
    if (file == null) {
      throw new ExpenseBillingException("Cannot upload empty file.");
    }
    // Any failure inside, such as an S3 error, is logged with its full stack trace and rethrown as
    // a generic ExpenseBillingException, so the cause's message is not passed on to the caller.
    try {
      String fileHash = uploadFileOnS3(file, bucket);
      ExpenseFileDetail expenseFileDetail = createFileDetail(file);
      // The returned detail carries only the file name and hash; entity identifier and file type
      // are left unset.
      expenseFileDetail.setFileHash(fileHash);
      return expenseFileDetail;
    } catch (Exception exception) {
      log.error("{}", ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseBillingException("Error while uploading file.");
    }
  }

  @Override
  public String uploadFileOnS3(MultipartFile file, String bucket) throws IOException {
    if (file == null) {
      throw new ExpenseBillingException("file empty in upload request");
    }
    // A new time-based UUID string is used both as the stored fileHash and as the name passed to
    // the temp-S3 upload. downloadFileByFileHash later passes the same value to
    // getSupportingDocumentFromTempS3.
    String fileHashcode = TimeUUID.createUUID().toString();
    uploadDocumentToTempS3(bucket, file, fileHashcode);
    return fileHashcode;
  }

  @Override
  public ExpenseFileDetailDTO convert(ExpenseFileDetail expenseFileDetail) {
    if (expenseFileDetail == null) {
      return null;
    }
    // uploadedBy and uploadedAt come from the row's createdBy and createdTimestamp audit fields.
    return ExpenseFileDetailDTO.builder()
        .entityIdentifier(expenseFileDetail.getEntityIdentifier())
        .fileName(expenseFileDetail.getFileName())
        .fileHash(expenseFileDetail.getFileHash())
        .fileType(expenseFileDetail.getFileType())
        .uploadedBy(expenseFileDetail.getCreatedBy())
        .uploadedAt(expenseFileDetail.getCreatedTimestamp())
        .build();
  }

  @Override
  public ExpenseFileDetail createFileDetail(MultipartFile file) {
    // Only the client's original file name is copied; a null file throws NullPointerException
    // here.
    return ExpenseFileDetail.builder()
        .fileName(file.getOriginalFilename())
        .build();
  }

  @Override
  public ExpenseFileDetailDTO createAndSave(ExpenseFileDetail expenseFileDetail) {
    if (expenseFileDetail == null) {
      throw new ExpenseBillingException("Cannot save empty file detail.");
    }
    return convert(expenseFileDetailRepository.save(expenseFileDetail));
  }

  @Override
  public ExpenseFileDetail save(ExpenseFileDetail expenseFileDetail) {
    if (expenseFileDetail == null) {
      throw new ExpenseBillingException("Cannot save empty file detail.");
    }
    return expenseFileDetailRepository.save(expenseFileDetail);
  }

  @Override
  public ExpenseFileDetailDTO getByEntityIdentifierAndFileType(String entityIdentifier,
      ExpenseFileType expenseFileType) {
    ExpenseFileDetail fileDetail = expenseFileDetailRepository
        .findByEntityIdentifierAndFileType(entityIdentifier, expenseFileType);
    return convert(fileDetail);
  }

  @Override
  public List<ExpenseFileDetailDTO> getByEntityIdentifier(String entityIdentifier) {
    List<ExpenseFileDetail> fileDetails = expenseFileDetailRepository
        .findByEntityIdentifier(entityIdentifier);
    List<ExpenseFileDetailDTO> fileDetailsDTO = new ArrayList<>();
    // An empty lookup result returns a new empty list, never null.
    if (CollectionUtils.isEmpty(fileDetails)) {
      return fileDetailsDTO;
    }
    // One DTO is added per row, in the repository's order.
    fileDetails.forEach(file -> fileDetailsDTO.add(convert(file)));
    return fileDetailsDTO;
  }

  @Override
  public ExpenseFileDetailDTO getByFileHash(String fileHash) {
    return convert(expenseFileDetailRepository.findByFileHash(fileHash));
  }

  @Override
  public ExpenseFileDetail getFileByFileHash(String fileHash) {
    return expenseFileDetailRepository.findByFileHash(fileHash);
  }

  @Override
  public void archiveFiles(String entityIdentifier) {
    // Calls the repository's delete-by-identifier method for all rows of the entity; S3 content is
    // not touched here.
    expenseFileDetailRepository.deleteExpenseFileByIdentifier(entityIdentifier);
  }

  @Override
  public byte[] downloadFileByFileHash(String fileHash, String bucket) {
    try {
      // The hash is normalised with trimString before it is used both as the S3 lookup key and in
      // error messages.
      fileHash = StringUtils.trimString(fileHash);
      S3Object s3Object = getSupportingDocumentFromTempS3(bucket, fileHash);
      // Thrown as a VendorContractException, which is not one of the exception types caught below.
      if (s3Object.getObjectContent() == null) {
        throw new VendorContractException(
            "S3 content is not present. File might be unreadable or corrupted");
      }
      byte[] byteArray = IOUtils.toByteArray(s3Object.getObjectContent());
      // A zero-length download is reported as NOT_FOUND, while a missing S3 key ends in the
      // AmazonS3Exception branch with BAD_REQUEST.
      if (byteArray == null || byteArray.length <= 0) {
        throw new ExpenseBillingException(ResponseStatus.NOT_FOUND.getErrorCode(),
            String.format("File not found in specified path: %s", fileHash));
      }
      return byteArray;
    } catch (FileNotFoundException fnfe) {
      log.error("file not found for  fileHash: {} error: {}", fileHash,
          ExceptionUtils.getFullStackTrace(fnfe));
      throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          String.format("File not found in specified path: %s", fileHash));
    } catch (IOException e) {
      log.error("IO exception for fileHash: {} error: {}", fileHash,
          ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          String.format("Some error occurred when reading file content. File: %s ", fileHash));
    } catch (AmazonS3Exception amzse) {
      log.error("Key not found on s3 for fileHash: {} error: {}", fileHash,
          ExceptionUtils.getFullStackTrace(amzse));
      throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          String.format("File not found in specified path: %s", fileHash));
    }
  }

  @Override public ExpenseFileDetail getById(Long id) {
    // An unknown id gives null rather than an exception.
    return expenseFileDetailRepository.findById(id).orElse(null);
  }
}
