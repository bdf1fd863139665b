/*
 * Maps a row of estimate_change_log. For one estimate it holds the id, the number, a difference
 * amount and a count of logs not yet applied to a note.
 */
package com.dortavik.expense.invoicing.entity.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "estimate_change_log")
public class EstimateChangeLog extends BaseAuditableEntity {

  @Column(name = "estimate_id", nullable = false)
  private Long estimateId;

  @Column(name = "estimate_number", nullable = false)
  private String estimateNumber;

  @Column(name = "difference_amount", nullable = false)
  private BigDecimal differenceAmount;

  /**
   * A primitive int, so a new entity starts at zero rather than null.
   */
  @Column(name = "unconsumed_logs")
  private int unconsumedLogs; //number of logs against estimates not used to update note yet.
}
