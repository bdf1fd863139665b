/*
 * Maps one run_sheet_component row, which links a RunSheet to a ConsignmentDetails record and
 * carries the ODA type recorded for that consignment on the sheet. It owns the run_sheet_id
 * foreign key that RunSheet.runSheetComponents reads back.
 */
package com.dortavik.expense.billing.entity.mysql.bp;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "run_sheet_component")
@Getter
@Setter
@NoArgsConstructor
public class RunSheetComponent extends BaseAuditableEntity {

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "run_sheet_id")
  private RunSheet runSheet;

  /**
   * The join uses the cnote column in both tables instead of the ConsignmentDetails id, so each
   * cnote value must match a single consignment row.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "cnote", referencedColumnName = "cnote")
  private ConsignmentDetails consignmentDetails;

  @Column(name = "run_sheet_component_oda_type")
  @Enumerated(EnumType.STRING)
  private ODAType runSheetComponentOdaType;

  /**
   * Related entities are passed to CommonUtils.getEntityIdOrNull instead of being concatenated, so
   * their own toString methods are never called. createdBy and lastUpdatedBy come from
   * BaseAuditableEntity.
   */
  @Override
  public String toString() {
    return "RunSheetComponent{" +
        "runSheetId=" + CommonUtils.getEntityIdOrNull(runSheet) +
        ", consignmentDetailsId=" + CommonUtils.getEntityIdOrNull(consignmentDetails) +
        ", runSheetComponentOdaType=" + runSheetComponentOdaType +
        ", createdBy='" + createdBy + '\'' +
        ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
        '}';
  }

  /**
   * The builder and constructor set only the three mapped fields. The RunSheet passed in supplies
   * run_sheet_id when the row is saved.
   */
  @Builder
  @ConstructorProperties({"runSheet", "consignmentDetails", "runSheetComponentOdaType"})
  public RunSheetComponent(final RunSheet runSheet,
      final ConsignmentDetails consignmentDetails,
      final ODAType runSheetComponentOdaType) {
    this.runSheet = runSheet;
    this.consignmentDetails = consignmentDetails;
    this.runSheetComponentOdaType = runSheetComponentOdaType;
  }
}
