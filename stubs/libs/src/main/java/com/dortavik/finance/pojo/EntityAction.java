// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.pojo;

import com.dortavik.finance.constants.EntityType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A state change of an entity to record in the approval ledger.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntityAction {

  private EntityType entityType;

  private String entityCode;

  private String fromStateCode;

  private String toStateCode;

  private String remarks;

  private String currentUser;
}
