/*
 * Maps a charge_aggregation_task row that ties a task type to a partner billing term and, when
 * set, to a run sheet and a duration id. The isDirty flag and the task type are kept together on
 * each row. Both associations load lazily, so reading the row does not pull in the linked term or
 * run sheet.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.ChargeAggregationTaskType;
import com.dortavik.expense.billing.utils.CommonUtils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "charge_aggregation_task")
@Builder
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
public class ChargeAggregationTask extends BaseAuditableEntity {

  @Column(name = "duration_id")
  private Integer durationId;

  /**
   * The type is stored by enum name, so renaming a ChargeAggregationTaskType constant breaks
   * reading existing rows.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "task_type", nullable = false)
  private ChargeAggregationTaskType taskType;

  /**
   * The column is declared not null, so a value must be set before the task is saved.
   */
  @Column(name = "is_dirty", nullable = false)
  private Boolean isDirty;

  /**
   * The partner_billing_term_id column is mapped as not null, so every task needs a term. The link
   * is not cascaded, so the term must already be persisted.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "partner_billing_term_id", nullable = false)
  private PartnerBillingTerm partnerBillingTerm;

  /**
   * The run sheet link may be left null.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "run_sheet_id")
  private RunSheet runSheet;

  @Override
  public String toString() {
    // The two associations are printed through CommonUtils.getEntityIdOrNull rather than their own
    // toString, so printing a task does not have to load the lazy term or run sheet.
    return "ChargeAggregationTask{"
        + "durationId=" + durationId
        + ", taskType=" + taskType
        + ", isDirty=" + isDirty
        + ", partnerBillingTerm=" + CommonUtils.getEntityIdOrNull(partnerBillingTerm)
        + ", runSheet=" + CommonUtils.getEntityIdOrNull(runSheet)
        + ", createdBy='" + createdBy + '\''
        + ", lastUpdatedBy='" + lastUpdatedBy + '\''
        + '}';
  }
}
