// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.dto;

import lombok.Data;

/**
 * One recorded state change of an entity, as {@code EntityApprovalService.getEntityLedger} returns it.
 */
@Data
public class EntityActionLedgerDTO {

  private String fromStateCode;

  private String fromStateName;

  private String toStateCode;

  private String toStateName;

  private String remarks;

  private String createdBy;

  private Long createdTimestamp;
}
