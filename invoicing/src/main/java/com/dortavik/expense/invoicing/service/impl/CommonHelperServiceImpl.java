/*
 * Uploads an in-memory byte array to the configured S3 bucket under the key uploadPath plus
 * fileName, and returns the stored object's URL as a string. Each failure is turned into an
 * ExpenseInvoicingException.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.CommonHelperService;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.service.s3.IS3Service;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CommonHelperServiceImpl implements CommonHelperService {

  private static final Logger log = LoggerFactory.getLogger(CommonHelperServiceImpl.class);

  /**
   * Bucket name read from the finance.aws.bucket property; every upload made here goes to this one
   * bucket.
   */
  @Value("${finance.aws.bucket}")
  private String FINANCE_BUCKET;

  @Autowired
  private IS3Service s3Service;

  @Override
  public String uploadFile(String fileName, String uploadPath, byte[] byteArr) {

    // Null content is rejected first and without an error code; an empty array passes and is
    // uploaded as an empty object.
    if (byteArr == null)
      throw new ExpenseInvoicingException("No content for file");

    InputStream inputStream;
    try {
      inputStream = new ByteArrayInputStream(byteArr);
    } catch (Exception e) {
      throw new ExpenseInvoicingException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "Multipart file IO error");
    }

    // StringUtils.isEmpty rejects both null and "" names.
    if (StringUtils.isEmpty(fileName))
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Attachment FileName cannot be null/empty");

    // The key is plain concatenation with no separator added: "invoices/" and "a.pdf" give
    // "invoices/a.pdf", but "invoices" would give "invoicesa.pdf".
    String keyName = uploadPath.concat(fileName);
    URL fileUrl;
    try {
       // Only FileNotFoundException is caught here and rethrown as INTERNAL_ERROR; other unchecked
       // exceptions from the upload propagate unchanged.
       fileUrl = s3Service.uploadFile(FINANCE_BUCKET, inputStream, keyName);

    } catch (FileNotFoundException e) {
      log.error("Error in uploading invoice, key {}, error: {}", keyName, ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException(
              ResponseStatus.INTERNAL_ERROR.getErrorCode(), "S3 Upload Failed");
    }

    // A null URL counts as a failed upload even when no exception was thrown.
    if (fileUrl == null) {
      log.error("Failed to get uploaded invoice url from S3 for file {}", keyName);
      throw new ExpenseInvoicingException(
              ResponseStatus.INTERNAL_ERROR.getErrorCode(), "S3 Upload Failed : File Url is null.");
    }

    return fileUrl.toString();
  }

}
