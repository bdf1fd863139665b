/*
 * Persists a run sheet row in run_sheet, with its service, vendor, OU and ODA fields and the list
 * of its RunSheetComponent rows. The components hold the run_sheet_id foreign key, so this side
 * only reads them back through mappedBy. Cascade ALL passes persist, merge and remove from a run
 * sheet on to its components. Instances come from the no-args constructor, which JPA needs, or
 * from the builder.
 */
package com.dortavik.expense.billing.entity.mysql.bp;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.vms.enums.ExpenseType;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Where;

/**
 * toString leaves out runSheetComponents, so logging a run sheet does not initialize the lazy
 * collection, which would need an open session.
 */
@Entity
@Table(name = "run_sheet")
@Getter
@Setter
@ToString(exclude = "runSheetComponents")
@NoArgsConstructor
public class RunSheet extends BaseAuditableEntity {

  /**
   * Enums here are stored by constant name, so renaming a constant of PartnerServiceType, ODAType
   * or ExpenseType makes existing rows with the old name fail to map.
   */
  @Column(name = "service_type")
  @Enumerated(EnumType.STRING)
  private PartnerServiceType partnerServiceType;

  @Column(name = "code")
  private String code;

  @Column(name = "vendor_code")
  private String vendorCode;

  @Column(name = "ou_code")
  private String ouCode;

  @Column(name = "run_sheet_oda_type")
  @Enumerated(EnumType.STRING)
  private ODAType runSheetOdaType;

  @Column(name = "expense_type")
  @Enumerated(EnumType.STRING)
  private ExpenseType expenseType;

  @Column(name = "run_sheet_oda_amount")
  private BigDecimal runSheetODAAmount;

  @Column(name = "run_sheet_oda_applied_amount")
  private BigDecimal runSheetODAAppliedAmount;

  @Column(name = "run_sheet_timestamp")
  private Long runSheetTimestamp;

  @OneToMany(mappedBy = "runSheet", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<RunSheetComponent> runSheetComponents;

  @Builder
  @ConstructorProperties({"partnerServiceType", "code", "vendorCode", "ouCode", "runSheetOdaType",
      "expenseType", "runSheetODAAmount", "runSheetODAAppliedAmount", "runSheetTimestamp",
      "runSheetComponents"})
  public RunSheet(final PartnerServiceType partnerServiceType, final String code,
      final String vendorCode, final String ouCode, final ODAType runSheetOdaType,
      final ExpenseType expenseType, final BigDecimal runSheetODAAmount,
      final BigDecimal runSheetODAAppliedAmount, final Long runSheetTimestamp,
      final List<RunSheetComponent> runSheetComponents) {
    this.partnerServiceType = partnerServiceType;
    this.code = code;
    this.vendorCode = vendorCode;
    this.ouCode = ouCode;
    this.runSheetOdaType = runSheetOdaType;
    this.expenseType = expenseType;
    this.runSheetODAAmount = runSheetODAAmount;
    this.runSheetODAAppliedAmount = runSheetODAAppliedAmount;
    this.runSheetTimestamp = runSheetTimestamp;
    this.runSheetComponents = runSheetComponents;
  }
}
