/*
 * Maps one row of the estimate_change_component table. Each row records a component's amount,
 * expense type and status, and links to an estimate change log through estimateChangeLogId and to
 * a component log through componentChangeLogId. Lombok generates accessors, and equality also
 * includes the inherited fields.
 */
package com.dortavik.expense.invoicing.entity.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.ChangeLogStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "estimate_change_component")
public class EstimateChangeComponent extends BaseAuditableEntity {

  @Column(name = "estimate_change_log_id", nullable = false)
  private Long estimateChangeLogId;

  @Column(name = "note_number")
  private String noteNumber;

  @Column(name = "component_code", nullable = false)
  private String componentCode;

  @Column(name = "provision_code")
  private String provisionCode;

  /**
   * Stored as the constant's name, so renaming a constant in ExpenseType leaves existing rows with
   * no constant to map to.
   */
  @Column(name = "expense_type", nullable = false)
  @Enumerated(EnumType.STRING)
  private ExpenseType expenseType;

  @Column(name = "status", nullable = false)
  @Enumerated(EnumType.STRING)
  private ChangeLogStatus status;

  @Column(name = "component_change_log_id", nullable = false)
  private Long componentChangeLogId;

  /**
   * Lombok equality compares this with BigDecimal.equals, which counts scale, so amounts of 5.0
   * and 5.00 make two entities unequal.
   */
  @Column(name = "amount", nullable = false)
  private BigDecimal amount;
}
