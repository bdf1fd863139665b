/*
 * Maps a row of batch_charge_metadata, holding a contract code, an optional route code, a
 * BatchChargeMetadataType, the start and end timestamps of a batch, and dirty and processed flags.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.enums.BatchChargeMetadataType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "batch_charge_metadata")
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class BatchChargeMetadata extends BaseAuditableEntity {

  @Column(name = "contract_code", nullable = false)
  private String contractCode;

  @Column(name = "route_code")
  private String routeCode;

  /**
   * Stored as the constant's name, so renaming a BatchChargeMetadataType constant leaves existing
   * rows unreadable, while reordering constants is harmless.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "type", nullable = false)
  private BatchChargeMetadataType type;

  @Column(name = "batch_start_timestamp", nullable = false)
  private Long batchStartTimestamp;

  @Column(name = "batch_end_timestamp", nullable = false)
  private Long batchEndTimestamp;

  /**
   * These boxed flags are not declared nullable=false, so a row may hold null as well as true or
   * false.
   */
  @Column(name = "is_dirty")
  private Boolean isDirty;

  @Column(name = "processed")
  private Boolean processed;
}
