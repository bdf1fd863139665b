// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.ImportType;

import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The columns an import file of one type carries (the sample file's header line).
 */
@Data
@Document(collection = "importTemplate")
public class ImportTemplate {

  @Id
  private String id;

  private ImportType type;

  private List<ImportColumn> columns;

  @Data
  public static class ImportColumn {

    private String name;

    private boolean required;
  }
}
