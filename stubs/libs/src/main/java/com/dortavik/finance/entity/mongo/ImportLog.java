// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.ImportStatus;
import com.dortavik.finance.enums.ImportType;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Record of one import: what was imported, by whom, how it went, and the stored files (the imported
 * file and, when rows failed, the error log) by their S3 keys.
 */
@Data
@Document(collection = "importLog")
public class ImportLog {

  @Id
  private String id;

  private ImportType importType;

  private String additionalParam;

  private String fileName;

  private ImportStatus status;

  private Integer totalRows;

  private Integer successRows;

  private Integer failedRows;

  private String importedFileS3Key;

  private String importedFileS3Url;

  private String errorLogS3Key;

  private String createdBy;

  private Long createdTimestamp;
}
