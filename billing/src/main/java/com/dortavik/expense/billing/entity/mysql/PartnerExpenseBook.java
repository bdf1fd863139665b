/*
 * Shared JPA mapping for partner expense book rows. As a mapped superclass it is never queried or
 * stored on its own. Each concrete subclass table gets the consignment, vendor, billing term, run
 * sheet, timestamp and ODA columns declared here, on top of those from ExpenseBook.
 */
package com.dortavik.expense.billing.entity.mysql;

import static lombok.AccessLevel.PRIVATE;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.utils.CommonUtils;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Lombok's all-args constructor takes only the six fields declared here, in declaration order;
 * ExpenseBook's fields are left to its no-argument constructor.
 */
@FieldDefaults(level = PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
@MappedSuperclass
@Getter
@Setter
public abstract class PartnerExpenseBook extends ExpenseBook {

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "cn_details_id")
  private ConsignmentDetails consignmentDetails;

  @Column(name = "vendor_code")
  private String vendorCode;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "partner_billing_term_id")
  private PartnerBillingTerm partnerBillingTerm;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "run_sheet_id")
  private RunSheet runSheet;

  @Column(name = "book_timestamp")
  private Long bookTimestamp;

  /**
   * Stored by enum name, so renaming an ODAType constant breaks reading rows that hold the old
   * name.
   */
  @Column(name = "oda_type")
  @Enumerated(EnumType.STRING)
  private ODAType odaType;

  @Override
  public String toString() {
    // The three associations are printed through CommonUtils.getEntityIdOrNull rather than through
    // their own toString.
    return "PartnerExpenseBook{" +
        "consignmentDetailsId=" + CommonUtils.getEntityIdOrNull(consignmentDetails) +
        ", vendorCode='" + vendorCode + '\'' +
        ", partnerBillingTermId=" + CommonUtils.getEntityIdOrNull(partnerBillingTerm) +
        ", runSheetId=" + CommonUtils.getEntityIdOrNull(runSheet) +
        ", bookTimestamp=" + bookTimestamp +
        ", odaType=" + odaType +
        ", createdBy='" + createdBy + '\'' +
        ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
        '}';
  }
}
