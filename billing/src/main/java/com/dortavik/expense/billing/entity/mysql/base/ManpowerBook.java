/*
 * Mapped superclass that adds manpower attendance columns to ExpenseBook: links to a billing OU
 * charge mapping and to an attendance sheet, plus a day index and an attendance amount. Subclass
 * entities inherit these columns into their own tables.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import com.dortavik.expense.billing.entity.mysql.fauji.AttendanceSheet;
import com.dortavik.expense.billing.entity.mysql.manpower.ManpowerBillingOuChargeMapping;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@MappedSuperclass
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public abstract class ManpowerBook extends ExpenseBook {

  /**
   * Lazy association, so toString prints only its id through CommonUtils.getEntityIdOrNull, not
   * the entity itself.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "manpower_billing_ou_id")
  private ManpowerBillingOuChargeMapping manpowerBillingOuChargeMapping;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "manpower_attendance_sheet_id")
  private AttendanceSheet attendanceSheet;

  /**
   * The field is named dateId but is stored in days_since_epoch. JPA queries use dateId, while
   * native SQL uses the column name.
   */
  @Column(name = "days_since_epoch")
  private Integer dateId;

  @Column(name = "attendance")
  private BigDecimal attendance;

  @Override
  public String toString() {
    // createdBy and lastUpdatedBy are inherited fields. Both associations appear by id only.
    return "ManpowerBook{" +
            "manpowerBillingOuChargeMappingId=" + CommonUtils.getEntityIdOrNull(manpowerBillingOuChargeMapping) +
            ", attendanceSheetId=" + CommonUtils.getEntityIdOrNull(attendanceSheet) +
            ", dateId=" + dateId +
            ", attendance=" + attendance +
            ", createdBy='" + createdBy + '\'' +
            ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
            '}';
  }
}
