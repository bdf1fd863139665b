/*
 * Holds one counter row per pair of expense type and estimate type in the sequence table. Unlike
 * the other entities it extends no base class, so it has no audit users, timestamps, active flag
 * or version column.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.vms.enums.ExpenseType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "sequence")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Sequence {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Enumerated(EnumType.STRING)
  @Column(name = "expense_type", nullable = false)
  private ExpenseType expenseType;

  /**
   * Stored as free text, unlike expenseType, which is persisted by enum name.
   */
  @Column(name = "estimate_type", nullable = false)
  private String estimateType;

  @Column(name = "count", nullable = false)
  private Long count;

}
