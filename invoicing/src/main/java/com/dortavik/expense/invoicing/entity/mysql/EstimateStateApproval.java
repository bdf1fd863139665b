/*
 * Defines the JPA entity for estimate_state_approval, whose rows pair a from_state string with a
 * required permission. Each pair is scoped by finance EntityType and ExpenseType, and all four
 * columns are non-null.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.finance.constants.EntityType;
import com.dortavik.vms.enums.ExpenseType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "estimate_state_approval")
public class EstimateStateApproval {

  /**
   * With IDENTITY generation, MySQL assigns the id on insert. This entity does not extend
   * BaseAuditableEntity, so it has no inherited columns.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Enumerated(EnumType.STRING)
  @Column(name = "entity_type", nullable = false)
  private EntityType entityType;

  @Enumerated(EnumType.STRING)
  @Column(name = "expense_type", nullable = false)
  private ExpenseType expenseType;

  @Column(name = "from_state", nullable = false)
  private String fromState;

  @Column(name = "required_permission", nullable = false)
  private String requiredPermission;
}
