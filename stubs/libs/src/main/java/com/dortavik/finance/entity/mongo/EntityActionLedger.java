// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.entity.mongo;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A stored state change of an entity (the approval ledger).
 */
@Data
@Document(collection = "entityActionLedger")
public class EntityActionLedger {

  @Id
  private String id;

  private String entityCode;

  private String entityType;

  private String fromStateCode;

  private String toStateCode;

  private String remarks;

  private String createdBy;

  private Long createdTimestamp;
}
