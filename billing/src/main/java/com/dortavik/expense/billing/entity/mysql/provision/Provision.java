/*
 * JPA entity for the provision table, keyed in practice by reference, expense type and month
 * number, and holding several BigDecimal amounts plus an opening and a closing balance.
 * calculateClosingBalance derives the closing balance from three of those amounts. Callers must
 * invoke it after changing them, because the setters do not recompute the closing balance.
 */
package com.dortavik.expense.billing.entity.mysql.provision;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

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
@Table(name = "provision")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class Provision extends BaseAuditableEntity {

  @Column(name = "reference")
  private String reference;

  /**
   * Stored as the enum constant's name, so renaming a constant breaks reading existing rows, while
   * reordering constants does not.
   */
  @Column(name = "expense_type")
  @Enumerated(EnumType.STRING)
  private ExpenseType expenseType;

  @Column(name = "month_since_epoch")
  private Integer monthSinceEpoch;

  @Column(name = "provision_books_amount")
  private BigDecimal provisionBooksAmount;

  @Column(name = "manual_provision_amount")
  private BigDecimal manualProvisionAmount;

  @Column(name = "estimate_amount")
  private BigDecimal estimateAmount;

  @Column(name = "change_log_amount")
  private BigDecimal changeLogAmount;

  @Column(name = "opening_balance")
  private BigDecimal openingBalance;

  @Column(name = "closing_balance")
  private BigDecimal closingBalance;

  /**
   * Sums the books, manual and change-log amounts; the opening balance and the estimate take no
   * part. If getNonNull passes non-null inputs through unchanged, 100.00 + 20.0 + (-5) gives
   * 115.00, since BigDecimal.add keeps the larger scale.
   */
  public void calculateClosingBalance() {
    closingBalance = CommonUtils.getNonNull(provisionBooksAmount)
        .add(CommonUtils.getNonNull(manualProvisionAmount))
        .add(CommonUtils.getNonNull(changeLogAmount));
  }

}
