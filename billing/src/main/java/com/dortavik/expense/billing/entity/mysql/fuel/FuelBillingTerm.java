/*
 * Maps one row of the fuel_billing_term table to a JPA entity that holds the terms of a fuel
 * vendor contract for a site. These terms are the codes, status, credit period, billing cycle,
 * effective and expiry window, pump type, discount basis and the active bill details. Lombok
 * supplies the constructors, builder, accessors and toString, and the audit columns come from
 * BaseAuditableEntity.
 */
package com.dortavik.expense.billing.entity.mysql.fuel;

import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.compass.vendorcontractapi.enums.fuel.FuelCriteria;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import org.hibernate.annotations.Where;

/**
 * Entity to store billing terms of a fuel vendor contract
 */
@Entity
@Table(name = "fuel_billing_term")
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@ToString
@Getter
@Setter
public class FuelBillingTerm extends BaseAuditableEntity {

  @Column(name = "contract_code")
  String contractCode;

  @Column(name = "vendor_code")
  String vendorCode;

  @Column(name = "site_code")
  String siteCode;

  /**
   * The value is stored as the constant's name, so renaming a VendorContractStatus constant leaves
   * existing rows unreadable, while reordering the constants does no harm.
   */
  @Column(name = "status")
  @Enumerated(value = EnumType.STRING)
  VendorContractStatus status;

  @Column(name = "credit_period")
  Long creditPeriod;

  @Column(name = "billing_cycle")
  @Enumerated(value = EnumType.STRING)
  BillingCycle billingCycle;

  @Column(name = "effective_date")
  Long effectiveDate;

  @Column(name = "expiry_date")
  Long expiryDate;

  @Column(name = "pump_type")
  String pumpType;

  @Column(name = "discount_basis")
  @Enumerated(value = EnumType.STRING)
  FuelCriteria discountBasis;

  /**
   * This list is fetched on first access. The Where clause limits it to rows with is_active = 1,
   * and orphanRemoval deletes a detail row once it is dropped from the list.
   */
  @OneToMany(fetch = FetchType.LAZY, orphanRemoval = true)
  @Where(clause = "is_active = 1")
  List<FuelBillDetail> fuelBillDetailList;
}
