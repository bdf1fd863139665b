// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.ExportStatus;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Record of one export: who asked, who receives the file (comma separated e-mails), the stored
 * file's S3 key and how it went.
 */
@Data
@Document(collection = "exportJob")
public class ExportJob {

  @Id
  private String id;

  private ExportStatus status;

  private String createdBy;

  private String recipients;

  private String fileS3Key;

  private String error;

  private Long createdTimestamp;
}
