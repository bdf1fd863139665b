/*
 * Filter for audit lookups by app, asset, class, owner, date range, nested predicates and path.
 */
package com.dortavik.expense.payment.dto;

import java.util.Map;

import javax.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
@ToString
public class AuditServiceFilterDTO {

  /**
   * Only a validator enforces this, so the builder still accepts a null appId.
   */
  @NotNull
  private String appId;
  private String assetId;
  private String assetClass;
  private String ownerAssetId;
  private Long fromDate;
  private Long toDate;
  private Map<String, String> nestedPredicates;
  private String path;

}
