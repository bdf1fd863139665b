/*
 * Builder-made request holding asset identifiers, old and new state, changed property details and
 * creator for one audit entry.
 */
package com.dortavik.expense.billing.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
public class AuditLogRequestDto {

  private String appId;
  private String assetId;
  private String ownerAssetId;
  private String assetClass;
  /**
   * Lombok getters and setters hand these arrays out as they are, without copying.
   */
  private Object[] assetOldState;
  private Object[] assetNewState;
  private int[] assetDirtyProperties;
  private String[] assetDirtyPropertyDatatypes;
  private String[] assetPropertyNames;
  /**
   * Boxed, so it stays null when the builder leaves it unset.
   */
  private Long createdAt;
  private String createdBy;
  private Long createdById;
}
