/*
 * Entity for the mg_duration table. Each row ties a vendor code, OU code, expense type and
 * duration, with its durationId, to an isAllowed flag.
 */
package com.dortavik.expense.billing.entity.mysql.bp;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.vms.enums.ExpenseType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "mg_duration")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class MinimumGuaranteeDurationAllowed extends BaseAuditableEntity {

  @Column(name = "vendor_code", nullable = false)
  private String vendorCode;

  @Column(name = "ou_code", nullable = false)
  private String ouCode;

  /**
   * Both enums are stored by constant name. Renaming an ExpenseType or Duration constant breaks
   * reading existing rows, but reordering constants does not.
   */
  @Column(name = "expense_type", nullable = false)
  @Enumerated(EnumType.STRING)
  private ExpenseType expenseType;

  @Column(name = "duration", nullable = false)
  @Enumerated(EnumType.STRING)
  private Duration duration;

  @Column(name = "duration_id", nullable = false)
  private Integer durationId;

  @Column(name = "is_allowed", nullable = false)
  private Boolean isAllowed;
}
