/*
 * Base mapping for expense book headers: a code, a total amount, a status stored as text, three
 * nullable Boolean flags and a lazy link to a billing address detail. It extends
 * BaseAuditableEntity, so its rows get creator, updater and timestamps stamped on insert and
 * update. Lombok supplies accessors and both constructors.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;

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

@MappedSuperclass
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"code", "totalCharges", "status",
    "billingFlag", "autoInvoicingFlag", "isOrphan", "billingAddressDetail"})))
public abstract class ExpenseBook extends BaseAuditableEntity {

  @Column(name = "code")
  private String code;

  // The total_amount column is reached in queries through the field name totalCharges.
  @Column(name = "total_amount")
  private BigDecimal totalCharges;

  // Stored as the constant name, so renaming a BookStatus constant leaves existing rows with
  // values that no longer map.
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private BookStatus status;

  @Column(name = "billing_flag")
  private Boolean billingFlag;

  @Column(name = "auto_invoicing_flag")
  private Boolean autoInvoicingFlag;

  @Column(name = "is_orphan")
  private Boolean isOrphan;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "billing_address_detail_id")
  private BillingAddressDetail billingAddressDetail;

  @Override
  public String toString() {
    // Prints the address by id through CommonUtils rather than through the address's own toString.
    // It includes the audit names but not the id, version or timestamps from BaseEntity.
    return "ExpenseBook{" +
      "code='" + code + '\'' +
      ", totalCharges=" + totalCharges +
      ", status=" + status +
      ", billingFlag=" + billingFlag +
      ", autoInvoicingFlag=" + autoInvoicingFlag +
      ", isOrphan=" + isOrphan +
      ", billingAddressDetailId=" + CommonUtils.getEntityIdOrNull(billingAddressDetail) +
      ", createdBy='" + createdBy + '\'' +
      ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
      '}';
  }
}
