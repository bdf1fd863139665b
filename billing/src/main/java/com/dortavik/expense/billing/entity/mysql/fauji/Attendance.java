/*
 * JPA entity for the attendance table. Each row records an attendance amount for one vendor code
 * and OU code on one day, tagged with charge, expense and input types.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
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

/**
 * JPA uses the no-args constructor, and the builder needs the all-args one. Fields left unset on
 * the builder stay null.
 */
@Entity
@Table(name = "attendance")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Attendance extends BaseAuditableEntity {

  @Column(name = "vendor_code")
  private String vendorCode;

  @Column(name = "ou_code")
  private String ouCode;

  /**
   * The Java name dateId differs from the column days_since_epoch, so JPA queries use dateId while
   * native SQL uses the column name.
   */
  @Column(name = "days_since_epoch")
  private Integer dateId;

  @Column(name = "attendance")
  private BigDecimal attendance;

  @Column(name = "file_key")
  private String fileKey;

  /**
   * The enum is stored by constant name, so renaming a ManpowerChargeType constant leaves existing
   * rows unreadable.
   */
  @Column(name = "charge_type")
  @Enumerated(EnumType.STRING)
  private ManpowerChargeType chargeType;

  @Column(name = "expense_type")
  @Enumerated(EnumType.STRING)
  private ExpenseType expenseType;

  @Column(name = "input_type")
  @Enumerated(EnumType.STRING)
  private InputType inputType;

}
