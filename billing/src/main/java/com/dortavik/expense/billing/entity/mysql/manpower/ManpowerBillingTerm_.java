/*
 * Exposes ManpowerBillingTerm's persistent attributes as static metamodel fields, so Criteria
 * queries can name them with type checking instead of strings. The JPA provider fills these fields
 * when the persistence unit starts, so they are null before that.
 */
package com.dortavik.expense.billing.entity.mysql.manpower;

import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.vms.enums.ExpenseType;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManpowerBillingTerm.class)
public abstract class ManpowerBillingTerm_ extends BaseAuditableEntity_ {

  /**
   * Each field name must match the entity field exactly, since the provider binds them by name.
   */
  public static volatile SingularAttribute<ManpowerBillingTerm, String> contractCode;
  public static volatile SingularAttribute<ManpowerBillingTerm, String> vendorCode;
  public static volatile SingularAttribute<ManpowerBillingTerm, Long> creditPeriod;
  public static volatile SingularAttribute<ManpowerBillingTerm, BillingCycle> billingCycle;
  public static volatile SingularAttribute<ManpowerBillingTerm, Long> effectiveDate;
  public static volatile SingularAttribute<ManpowerBillingTerm, Long> expiryDate;
  /**
   * Typed as a ListAttribute because the entity field is a List, which lets Criteria joins reach
   * the mappings.
   */
  public static volatile ListAttribute<ManpowerBillingTerm, ManpowerBillingOuChargeMapping> manpowerBillingOuChargeMappingList;
  public static volatile SingularAttribute<ManpowerBillingTerm, ExpenseType> expenseType;
  public static volatile SingularAttribute<ManpowerBillingTerm, VendorContractStatus> status;

}
