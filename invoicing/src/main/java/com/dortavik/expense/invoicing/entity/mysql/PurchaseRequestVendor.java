/*
 * Persists one vendor attached to a purchase request in the purchase_request_vendor table, holding
 * only the vendor's code and name. The id, timestamps, active flag, version and audit users come
 * from BaseAuditableEntity and BaseEntity.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "purchase_request_vendor")
public class PurchaseRequestVendor extends BaseAuditableEntity {

  /**
   * Lazy, so the parent request is fetched only when first read.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "purchase_request_id")
  private PurchaseRequest purchaseRequest;

  @Column(name = "vendor_code")
  private String vendorCode;

  @Column(name = "vendor_name")
  private String vendorName;

  @Override
  public String toString() {
    // Prints only vendorCode and the inherited fields, so printing never touches the lazy
    // purchaseRequest.
    return "PurchaseRequestVendor{" + "vendorCode='" + vendorCode + '\'' + "} " + super.toString();
  }
}
