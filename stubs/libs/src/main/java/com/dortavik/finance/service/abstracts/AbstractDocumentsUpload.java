// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.abstracts;

import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.finance.service.s3.IS3Service;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;

/**
 * Base of the services' document services: puts uploaded documents into S3 and reads them back.
 */
public abstract class AbstractDocumentsUpload {

  @Autowired
  private IS3Service s3Service;

  protected void uploadDocumentToTempS3(String bucket, MultipartFile file, String key)
      throws IOException {
    try (InputStream inputStream = file.getInputStream()) {
      s3Service.uploadFile(bucket, inputStream, key);
    }
  }

  protected S3Object getSupportingDocumentFromTempS3(String bucket, String key) {
    return s3Service.viewDocumentFromS3(bucket, key);
  }
}
